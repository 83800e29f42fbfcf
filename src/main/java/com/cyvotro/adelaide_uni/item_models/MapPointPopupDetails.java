/*
 * Copies the fields a map-point popup needs out of an ElockerItem, its TemplateData and its
 * LocationData; afterwards only the title and the location id can change.
 */
package com.cyvotro.adelaide_uni.item_models;

public class MapPointPopupDetails
{
	private long locationId;
	private String title;
	private String summary;
	private String previewUrl;
	private String thumbnailUrl;
	private String mapPointName;
	private String coordX;
	private String coordY;
	
	/**
	 * The item must have both templateData and locationData set, with a non-null location id,
	 * because both are dereferenced directly and the Long unboxes into a long. The title may be
	 * null, but the summary is never null.
	 */
	public MapPointPopupDetails(ElockerItem thisItem)
	{
		this.previewUrl = thisItem.getPreviewUrl();
		this.thumbnailUrl = thisItem.getThumbnailUrl();
		this.title = thisItem.templateData.getTitle();
		this.summary = thisItem.templateData.getSummary();
		this.mapPointName = thisItem.locationData.getMapPointName();
		this.coordX = thisItem.locationData.getCoordX();
		this.coordY = thisItem.locationData.getCoordY();
		this.locationId = thisItem.locationData.getLocationId();
	}
	
	public long getLocationId()
	{
		return locationId;
	}
	
	public void setId(long _internalId)
	{
		locationId = _internalId;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public void setTitle(String _title)
	{
		title = _title;
	}
	
	public String getSummary()
	{
		return summary;
	}
	
	public String getCoordX()
	{
		return coordX;
	}
	
	public String getCoordY()
	{
		return coordY;
	}
	
	public String getPreviewUrl()
	{
		return previewUrl;
	}
	
	public String getThumbnailUrl()
	{
		return thumbnailUrl;
	}
	
	public String getMapPointName()
	{
		return mapPointName;
	}
}
