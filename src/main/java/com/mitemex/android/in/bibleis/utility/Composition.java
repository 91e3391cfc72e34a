/*
 * Describes one chapter entry of a reading program, identified by program, day, book and chapter,
 * plus a completion flag and two database numbers. It round-trips through a JSON string:
 * toJSONString writes every field under its own name and the string constructor reads them back in
 * the same order. equals looks only at the identifying fields.
 */
package com.mitemex.android.in.bibleis.utility;

import org.json.JSONException;
import org.json.JSONObject;

public class Composition 
{
	public boolean hasBeenCompleted;
	public int DB_ID;
	public int DB_OFFSET;
	public int programId;
	public int dayNumber;
	public int bookNumber;
	public int chapterNumber;
	public String damId;
	public String bookName;
	public String bookId;
	
	public Composition()
	{
		
	}
	
	/**
	 * hasBeenCompleted, DB_ID, DB_OFFSET and bookName are ignored, so an entry matches itself
	 * before and after completion; damId and bookId must be non-null on this object.
	 */
	@Override
	public boolean equals(Object obj) 
	{
		boolean equal = false;
		
		if (obj instanceof Composition)
		{
			Composition comp = (Composition)obj;
			
			if (programId == comp.programId && dayNumber == comp.dayNumber && bookNumber == comp.bookNumber && chapterNumber == comp.chapterNumber && damId.equals(comp.damId) && bookId.equals(comp.bookId))
				equal = true;
			else
				equal = false;
		}
		
		return equal;
	}
	
	/**
	 * A null string leaves every field at its default. Keys are read in order and a missing or
	 * mistyped one stops reading, so later fields keep defaults; a missing damId, for example,
	 * also leaves bookName and bookId null.
	 */
	public Composition(String obj_str)
	{
		if (obj_str != null)
		{
			try 
			{
				JSONObject obj = new JSONObject(obj_str);
				
				hasBeenCompleted = obj.getBoolean("hasBeenCompleted");
				DB_ID = obj.getInt("DB_ID");
				DB_OFFSET = obj.getInt("DB_OFFSET");
				programId = obj.getInt("programId");
				dayNumber = obj.getInt("dayNumber");
				bookNumber = obj.getInt("bookNumber");
				chapterNumber = obj.getInt("chapterNumber");
				damId = obj.getString("damId");
				bookName = obj.getString("bookName");
				bookId = obj.getString("bookId");
				
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A null damId, bookName or bookId is left out of the JSON, which the string constructor then
	 * reads as a missing key.
	 */
	public String toJSONString()
	{
		JSONObject obj = new JSONObject();
		
		try 
		{
			obj.put("hasBeenCompleted", hasBeenCompleted);
			obj.put("DB_ID", DB_ID);
			obj.put("DB_OFFSET", DB_OFFSET);
			obj.put("programId", programId);
			obj.put("dayNumber", dayNumber);
			obj.put("bookNumber", bookNumber);
			obj.put("chapterNumber", chapterNumber);
			obj.put("damId", damId);
			obj.put("bookName", bookName);
			obj.put("bookId", bookId);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		return obj.toString();
	}
}
