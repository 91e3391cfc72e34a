/*
 * Holds one book of a volume and its chapter count. compareTo orders books by the edition letter
 * taken from dam_id, with "O" before "N", then by book number; equals compares every field.
 */
package com.mitemex.android.in.bibleis.utility;

public class Book implements Comparable<Book>
{
    public String name;
    public String book_id;
    public int number;
    public String dam_id;
    public int chapterCount;
    
    /**
     * Returns the seventh character of dam_id as a string, or an empty string when dam_id is null
     * or shorter than seven characters.
     */
    public String getEdition()
    {
    	String edition = "";
    	
    	if (dam_id != null && dam_id.length() > 6)
    		edition = String.valueOf(dam_id.charAt(6));
    	
    	return edition;
    }
    public String toString()
    {
        return name;
    }
    
    @Override
    public boolean equals(Object obj) 
    {
    	boolean equal = false;
    	
    	if (obj instanceof Book)
    	{
    		Book b = (Book)obj;
    		
    		// Throws NullPointerException if the other book's name, book_id or dam_id is null;
    		// hashCode is not overridden to match.
    		if (b.name.equals(name) && b.book_id.equals(book_id) && b.dam_id.equals(dam_id) && b.number == number && b.chapterCount == chapterCount)
    			equal = true;
    	}
    	
    	return equal;
    }
    
    /**
     * Edition "O" sorts before "N" whatever the numbers: an "O" book numbered 40 against an "N"
     * book numbered 1 gives -1. Any other pairing, including equal or empty editions, falls back
     * to number, and equal numbers give 0.
     */
    @Override
    public int compareTo(Book another) 
    {
    	int result = 0;
    	
    	String edition = getEdition();
		String another_edition = another.getEdition();
		
		if (edition.equals("O") && another_edition.equals("N"))
			result = -1;
		else if (edition.equals("N") && another_edition.equals("O"))
			result = 1;
		else if (number < another.number)
			result = -1;
		else if (number > another.number)
			result = 1;
    	
    	return result;
    }
}
