/*
 * Holds a fun-facts title and three fact strings, set once in the constructor and read through
 * getters; it is Serializable so instances can pass through Java serialization.
 */
package com.cyvotro.adelaide_uni.item_models;

import java.io.Serializable;

public class FunFactData implements Serializable
{
	private String title;
	private String fact1;
	private String fact2;
	private String fact3;
	
	public FunFactData(String _title, String _fact1, String _fact2, String _fact3)
	{
		this.title = _title;
		this.fact1 = _fact1;
		this.fact2 = _fact2;
		this.fact3 = _fact3;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public String getFact1()
	{
		return fact1;
	}
	
	public String getFact2()
	{
		return fact2;
	}
	
	public String getFact3()
	{
		return fact3;
	}
}
