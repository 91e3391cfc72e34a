/*
 * Identifies one chapter by DAM id, book id and chapter number; validate accepts it once those
 * three are non-null, whatever chapter_name holds, and toString gives a debug line.
 */
package com.mitemex.android.in.bibleis.utility;

public class Chapter
{
	public String dam_id = null;
	public Integer chapter_id = null;
	public String book_id = null;
	public String chapter_name = "";
	
	public boolean validate()
	{
		boolean is_valid = true;
		if (dam_id == null || book_id == null || chapter_id == null)
			is_valid = false;
		
		return is_valid;
	}
	
	public String toString()
	{
		return "DAM ID: " + dam_id + "Name: " + chapter_name + " Number: " + chapter_id + " Book: " + book_id;
	}
}
