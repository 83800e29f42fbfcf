/*
 * Picks the first location entry that has map positions and keeps its name, its lowercased store
 * target, and the coordinates and id of its first position.
 */
package com.cyvotro.adelaide_uni.item_models;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

public class LocationData
{
	private String mapPointName;
	private String coordX;
	private String coordY;
	private String storeTarget;
	private String coordsOther;
	private Long locationId;

	public LocationData(NSArray thisLocationData)
	{
		for (int c = 1; c <= thisLocationData.count();c++)
		{
			// This field is overwritten on every pass, so when no entry has positions it holds the
			// last entry's target and the other fields stay null.
			this.storeTarget = String.valueOf(((NSDictionary)thisLocationData.getArray()[c-1]).get("storeTarget")).toLowerCase();

			NSArray mapPositions = ((NSArray)((NSDictionary)thisLocationData.getArray()[c-1]).get("mapPositions"));
			if (mapPositions != null)
			{
				this.mapPointName = String.valueOf(((NSDictionary)thisLocationData.objectAtIndex(c-1)).get("name"));
				this.coordX = String.valueOf(((NSDictionary)mapPositions.getArray()[0]).get("coordX"));
				this.coordY = String.valueOf(((NSDictionary)mapPositions.getArray()[0]).get("coordY"));
				this.coordsOther = String.valueOf(((NSDictionary)mapPositions.getArray()[0]).get("coordsOther"));
				// The location id must be a decimal number; a missing key parses as "null" and
				// throws.
				this.locationId = Long.parseLong(String.valueOf(((NSDictionary)mapPositions.getArray()[0]).get("locationId")));
				// Stops at the first match so that later entries cannot override it.
				break;
			}
		}
	}
	
	public String getMapPointName()
	{
		return mapPointName;
	}
	
	public String getCoordX()
	{
		return coordX;
	}
	
	public String getCoordY()
	{
		return coordY;
	}
	
	public Long getLocationId()
	{
		return locationId;
	}
	
	public String getStoreTarget()
	{
		return storeTarget;
	}
	
	public String getCoordsOther()
	{
		return coordsOther;
	}
}
