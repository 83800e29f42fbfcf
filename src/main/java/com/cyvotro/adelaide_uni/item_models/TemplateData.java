/*
 * Sorts an item's labelled template entries into title, heading, summary, description, caption and
 * fun-fact fields in one pass over the array. Each entry's "label" picks the field and its "value"
 * fills it, and a later entry with the same label overwrites an earlier one. The getters replace a
 * null text with an empty string, except getTitle, which falls back to the heading.
 */
package com.cyvotro.adelaide_uni.item_models;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

public class TemplateData
{
	private String title; // Item title, can be null; if heading is also null then there's no item title.
	private String heading; // Item title
	private String summary;
	
	private String description; // Text (html) item is marked as html or not.
	private boolean descriptionIsHtml = false;
	
	private String caption; // Text (html) item is marked as html or not.
	private boolean captionIsHtml = false;
	
	// These four fields define the fun facts for the item. ("Fun Facts").
	private String funFactsTitle = "";
	private String funFact1 = "";
	private String funFact2 = "";
	private String funFact3 = "";
	
	public TemplateData(NSArray thisTemplateData)
	{
		for (int i = 1; i <= thisTemplateData.count(); i++)
		{
			// Labels are compared exactly and with case; an entry with no label reads as "null"
			// and matches nothing.
			String labelCheck = String.valueOf(((NSDictionary)thisTemplateData.objectAtIndex(i-1)).objectForKey("label"));
			
			if (labelCheck.equals("Title"))
			{
				this.title = String.valueOf(((NSDictionary)thisTemplateData.objectAtIndex(i-1)).objectForKey("value"));
			
			}
			else if (labelCheck.equals("Heading"))
			{
				this.heading = String.valueOf(((NSDictionary)thisTemplateData.objectAtIndex(i-1)).objectForKey("value"));
			}
			else if (labelCheck.equals("Summary"))
			{
				this.summary = String.valueOf(((NSDictionary)thisTemplateData.objectAtIndex(i-1)).objectForKey("value"));
			}
			else if (labelCheck.equals("Description"))
			{
				this.description = String.valueOf(((NSDictionary)thisTemplateData.objectAtIndex(i-1)).objectForKey("value"));
				
				String isHtml = String.valueOf(((NSDictionary)thisTemplateData.objectAtIndex(i-1)).objectForKey("isHtml"));
				// Text not marked as HTML has each carriage return replaced with "<br/>", so "A",
				// a carriage return, then "B" becomes "A<br/>B". A missing isHtml counts as false.
				if (Boolean.parseBoolean(isHtml))
				{
					this.descriptionIsHtml = true;
				}
				else
				{
					description = description.replaceAll("\r", "<br/>");
					this.descriptionIsHtml = false;
				}
			}
			else if (labelCheck.equals("Details"))
			{
				this.caption = String.valueOf(((NSDictionary)thisTemplateData.objectAtIndex(i-1)).objectForKey("value"));
				
				String isHtml = String.valueOf(((NSDictionary)thisTemplateData.objectAtIndex(i-1)).objectForKey("isHtml"));
				if (Boolean.parseBoolean(isHtml))
				{
					this.captionIsHtml = true;
				} else {
					caption = caption.replaceAll("\r", "<br/>");
					this.captionIsHtml = false;
				}
			}
			else if (labelCheck.contains("Fun Facts"))
			{
				String meaningCheck = String.valueOf(((NSDictionary)thisTemplateData.objectAtIndex(i-1)).objectForKey("meaning"));
				if (meaningCheck.equals("fun_facts_title"))
				{
					this.funFactsTitle = String.valueOf(((NSDictionary)thisTemplateData.objectAtIndex(i-1)).objectForKey("value"));
				}
				else if (meaningCheck.equals("fun_facts1"))
				{
					this.funFact1 = String.valueOf(((NSDictionary)thisTemplateData.objectAtIndex(i-1)).objectForKey("value"));
				}
				else if (meaningCheck.equals("fun_facts2"))
				{
					this.funFact2 = String.valueOf(((NSDictionary)thisTemplateData.objectAtIndex(i-1)).objectForKey("value"));
				}
				else if (meaningCheck.equals("fun_facts3"))
				{
					this.funFact3 = String.valueOf(((NSDictionary)thisTemplateData.objectAtIndex(i-1)).objectForKey("value"));
				}
			}
		}
	}
	/**
	 * Return summary or empty string if not set.
	 */
	public String getSummary()
	{
		return summary == null ? "" : summary;
	}
	
	/**
	 * Return title, or heading if title is not set (may be null).
	 */
	public String getTitle()
	{
		return title == null ? heading : title;
	}
	
	public String getHeading()
	{
		return heading == null ? "" : heading;
	}
	
	public String getDescription()
	{
		return description == null ? "" : description;
	}
	
	public boolean isDescriptionIsHtml()
	{
		return descriptionIsHtml;
	}
	
	public String getCaption()
	{
		return caption == null ? "" : caption;
	}
	
	public boolean isCaptionIsHtml()
	{
		return captionIsHtml;
	}
	
	public String getFunFactsTitle()
	{
		// The fun-fact getters return the stored text as it is; the fields start as "", so a
		// missing entry leaves them empty rather than null.
		return funFactsTitle;
	}
	
	public String getFunFact1()
	{
		return funFact1;
	}
	
	public String getFunFact2()
	{
		return funFact2;
	}
	
	public String getFunFact3()
	{
		return funFact3;
	}
}
