/*
 * Reads a small view of an item from its property-list dictionary: id, thumbnail, remote path,
 * title, caption, zone coordinates and location id, all fixed in the constructor. The zone is set
 * only through setZone, and the title can be replaced later with setTitle.
 */
package com.cyvotro.adelaide_uni.item_models;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.cyvotro.adelaide_uni.globals.ApplicationGlobals;

/**
 * A stripped down item model that only reads the fields needed here.
 */
public class ItemDetail
{
	private	long itemId;
	private String zone;
	private NSDictionary itemXML;
	private ApplicationGlobals appglobals;
	private String thumbnailUrl;
	private String remoteFilePath;
	private String title;
	private String caption;
	private String zoneCoords;
	private	long locationId;
	
	public ItemDetail(NSDictionary _itemXML, ApplicationGlobals _appglobals)
	{
		itemXML = _itemXML;
		appglobals = _appglobals;
		
		// Needs an "itemId" holding a decimal number, since a missing key reaches parseLong as
		// "null" and throws NumberFormatException; an "eLockerItem" dictionary must also be
		// present because it is dereferenced next.
		setId(Long.parseLong(String.valueOf(itemXML.get("itemId"))));
		
		NSDictionary thisELockerItem = (NSDictionary) itemXML.getHashMap().get("eLockerItem");
		
		thumbnailUrl = String.valueOf(thisELockerItem.objectForKey("thumbnailUrl"));
		remoteFilePath = String.valueOf(thisELockerItem.objectForKey("remoteFilePath"));
		
		NSArray thisTemplateData = (NSArray) thisELockerItem.getHashMap().get("templateData");

		if (thisTemplateData != null)
		{
			// A later entry with the same label overwrites an earlier one, and title and caption
			// stay null when no entry carries those labels. Unlike TemplateData, the caption here
			// comes from the label "Caption".
			for (int i = 1; i <= thisTemplateData.count(); i++)
			{
				String labelCheck = String.valueOf(((NSDictionary)thisTemplateData.objectAtIndex(i-1)).objectForKey("label"));
				if (labelCheck.equals("Title"))
				{
					title = String.valueOf(((NSDictionary)thisTemplateData.objectAtIndex(i-1)).objectForKey("value"));
				}
				else if (labelCheck.equals("Caption"))
				{
					caption = String.valueOf(((NSDictionary)thisTemplateData.objectAtIndex(i-1)).objectForKey("value"));
				}
			}
		}
		
		NSArray thisItemLocation = (NSArray) itemXML.getHashMap().get("locations");
		
		if (thisItemLocation != null)
		{
			for (int c = 1; c <= thisItemLocation.count(); c++)
			{
				// Only entries whose storeTarget is "zone" in any case count. The loop does not
				// stop, so the last matching entry with positions wins, and locationId stays 0
				// when none matches.
				if (String.valueOf(((NSDictionary)thisItemLocation.getArray()[c-1]).get("storeTarget")).toLowerCase().equals("zone"))
				{
					NSArray mapPositions = ((NSArray)((NSDictionary)thisItemLocation.getArray()[c-1]).get("mapPositions"));
					if (mapPositions != null)
					{
						
						// Only the first map position is read, so an empty positions array throws.
						zoneCoords = String.valueOf(((NSDictionary)mapPositions.getArray()[0]).get("coordsOther"));
						locationId = Long.parseLong(String.valueOf(((NSDictionary)mapPositions.getArray()[0]).get("locationId")));
					}
				}
			}
		}
	}
	
	public long getItemId()
	{
		return itemId;
	}
	
	public NSDictionary getItemXML()
	{
		return itemXML;
	}
	
	public long getLocationId()
	{
		return locationId;
	}
	
	public String getThumbnailUrl()
	{
		return thumbnailUrl;
	}
	
	public void setId(long _itemId)
	{
		itemId = _itemId;
	}
	
	public void setZone(String _zone)
	{
		zone = _zone;
	}
	
	public String getZone()
	{
		return zone;
	}
	
	public void setTitle(String _title)
	{
		title = _title;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public String getCaption()
	{
		return caption;
	}
	
	public String getZoneCoords()
	{
		return zoneCoords;
	}
}
