/*
 * Names a strip and builds one ElockerItem for each entry of its "childItems" array, kept in array
 * order.
 */
package com.cyvotro.adelaide_uni.item_models;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.List;

public class PinboardItemStrip
{
	private String name; // Strip name
	
	private List<ElockerItem> childItems = new ArrayList<ElockerItem>();

	public PinboardItemStrip(NSDictionary _thisELockerItemDictionary)
	{
		this.name = String.valueOf(_thisELockerItemDictionary.objectForKey("name"));

		NSArray stripItems = (NSArray) _thisELockerItemDictionary.getHashMap().get("childItems");
		// The array must exist. ElockerItem builds strips only from dictionaries that contain
		// "childItems", and each child item may in turn hold strips of its own.
		for (int c = 1; c <= stripItems.count(); c++)
		{
			NSDictionary stripElockerItem = ((NSDictionary)stripItems.objectAtIndex(c-1));
			childItems.add(new ElockerItem(stripElockerItem));
		}
	}

	public String getName()
	{
		return name;
	}
	
	public List<ElockerItem> getChildItems()
	{
		return childItems;
	}
}
