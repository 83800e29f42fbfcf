/*
 * Builds one item node from a property-list dictionary, copying its text fields and turning nested
 * child entries into strips. ElockerItem and PinboardItemStrip call each other's constructors, so
 * a nested dictionary becomes a tree of items and strips, built depth first in array order.
 * Template and location entries are handed to TemplateData and LocationData, whose public fields
 * stay null when the matching key is absent.
 */
package com.cyvotro.adelaide_uni.item_models;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.List;

public class ElockerItem
{

	private String name;  // Item Name
	private	String previewUrl;
	private	String fileViewUrl;
	private	String thumbnailUrl;
	private	String remoteFilePath;
	private boolean isFolder = false;

	private	List<PinboardItemStrip> stripItemsList = new ArrayList<PinboardItemStrip>();

	public TemplateData templateData; // Title, summary, description and fun facts
	public LocationData locationData; // Map point name and coordinates

	public ElockerItem(NSDictionary _elockerObjectDictionary)
	{
		NSDictionary thisElockerItemDictionary;

		// Accepts either a wrapper that holds the item under "eLockerItem" or the item dictionary
		// itself; the field reads below use the unwrapped one.
		if (_elockerObjectDictionary.getHashMap().get("eLockerItem") != null)
		{
			thisElockerItemDictionary = (NSDictionary) _elockerObjectDictionary.getHashMap().get("eLockerItem");
		}
		else
		{
			thisElockerItemDictionary = _elockerObjectDictionary;
		}

		// String.valueOf turns a null lookup into the text "null", so a missing key gives that
		// text rather than a null field.
		this.name = String.valueOf(thisElockerItemDictionary.objectForKey("name"));
		this.previewUrl = String.valueOf(thisElockerItemDictionary.objectForKey("previewUrl"));
		this.fileViewUrl = String.valueOf(thisElockerItemDictionary.objectForKey("fileViewUrl"));
		this.thumbnailUrl = String.valueOf(thisElockerItemDictionary.objectForKey("thumbnailUrl"));
		this.remoteFilePath = String.valueOf(thisElockerItemDictionary.objectForKey("remoteFilePath"));
		// parseBoolean is true only for "true" in any case; a missing key reads as "null" and so
		// gives false.
		this.isFolder = Boolean.parseBoolean(String.valueOf(thisElockerItemDictionary.get("isFolder")));

		NSArray resourceStripArray = (NSArray) thisElockerItemDictionary.getHashMap().get("childItems");
		if (resourceStripArray != null)
		{
			for (int i = 1; i <= resourceStripArray.count(); i++)
			{
				NSDictionary testStrip = (NSDictionary) resourceStripArray.objectAtIndex(i-1);
				// Children without their own "childItems" key are skipped, so only entries that
				// hold children become strips.
				if (testStrip.containsKey("childItems"))
				{
					stripItemsList.add(new PinboardItemStrip(testStrip));
				}
			}
		}

		NSArray thisTemplateData = (NSArray) thisElockerItemDictionary.getHashMap().get("templateData");

		if (thisTemplateData != null)
		{
			this.templateData = new TemplateData(thisTemplateData);
		}
		
		// Locations are read from the outer dictionary, not the unwrapped one, so for a wrapped
		// item they sit beside the "eLockerItem" entry.
		NSArray thisItemLocations = (NSArray) _elockerObjectDictionary.getHashMap().get("locations");

		if (thisItemLocations != null)
		{
			this.locationData = new LocationData(thisItemLocations);
		}
	}

	public String getName()
	{
		return name;
	}
	
	public String getPreviewUrl()
	{
		return previewUrl;
	}
	
	public String getFileViewUrl()
	{
		return fileViewUrl;
	}
	
	public String getThumbnailUrl()
	{
		return thumbnailUrl;
	}
	
	public String getRemoteFilePath()
	{
		return remoteFilePath;
	}
	
	public boolean isFolder()
	{
		return isFolder;
	}
	
	public List<PinboardItemStrip> getStripItemsList()
	{
		return stripItemsList;
	}
}
