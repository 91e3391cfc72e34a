package com.mitemex.android.in.bibleis.utility;

import java.io.Serializable;
import java.util.Date;

import org.json.simple.JSONObject;

/**
 * Aggregates verse model used by Bible.is web service.
 * Verse is selected by book, chapter and verse number.
 */
public class Verse implements Serializable, Comparable<Verse> {
	
	/** Serial versionUID */
	private static final long serialVersionUID = 1L;
	
	/** Bible.is identifier. */
	public String damId;

	/** Bible book name. */
	public String bookName;
	
	/** Book identifier. */
	public String bookId;
	
	/** Bible book number. -1 default value.*/
	public int bookNumber = -1;
	
	/** Bible chapter number. */
	public int chapterNumber = -1;
	
	/** Bible verse number. */
	public int verseNumber = -1;
	
	/** Bible Verse string */
	public String verse;
	
	/** The date this object was created. Can be null. */
	public Date timeStamp;
	
	/**
	 * Default constructor.
	 */
	public Verse() {
	}

	/**
	 * Constructor.
	 * JSONObject should contain data in the format produced by Bible.is web service for verses.
	 * 
	 * @param jsonObj - Bible.is API JSON object
	 */
	public Verse(JSONObject jsonObj) {
		if (jsonObj != null) {
			try {
				// Every JSON value is read as a string; numbers are parsed from it.
				if (jsonObj.containsKey("dam_id"))
					damId = jsonObj.getString("dam_id");
				if (jsonObj.containsKey("book_name"))
					bookName = jsonObj.getString("book_name");
				if (jsonObj.containsKey("book_id"))
					bookId = jsonObj.getString("book_id");
				if (jsonObj.containsKey("book_order"))
					bookNumber = Integer.parseInt(jsonObj.getString("book_order"));
				if (jsonObj.containsKey("chapter_id"))
					chapterNumber = Integer.parseInt(jsonObj.getString("chapter_id"));
				if (jsonObj.containsKey("verse_id"))
					verseNumber = Integer.parseInt(jsonObj.getString("verse_id"));
				if (jsonObj.containsKey("verse_text"))
					verse = jsonObj.getString("verse_text");
			} catch (Exception e) {
				// malformed values leave the remaining fields at their defaults
			}
		}
	}
	
	/**
	 * Check if the verse object is valid.
	 * Validated object should have all required fields set.
	 */
	public boolean validate() {
		// timeStamp is never set by the JSON constructor, so a freshly parsed verse fails
		// validation until the caller sets it.
		return damId != null && bookName != null && bookId != null && bookNumber > 0 && chapterNumber > 0 && verseNumber > 0 && verse != null && timeStamp != null;
	}

	@Override
	public String toString() {
		try {
			return damId + ": " + bookId + " " + String.valueOf(chapterNumber) + ":" + String.valueOf(verseNumber) + " (\"" + verse + "\")";
		} catch (Exception e) {
			return super.toString(); 
		}
	}
	
	/**
	 * Returns Bible.is URL for the verse.
	 * @return Bible.is URL pointing to the verse.
	 */
	public String getURL() {
		// Uses the first six characters of damId; a shorter or null damId throws.
		return "http://www.bible.is/" + damId.substring(0, 6) + "/" + bookId + "/" + String.valueOf(chapterNumber) + "/" + String.valueOf(verseNumber);
	}
	
	/**
	 * Returns verse location string.
	 * @return "bookName" "chapterNumber":"verseNumber"
	 */
	public String getLocationString() { 
		return bookName + " " + chapterNumber + ":" + verseNumber;
	}
	
	/**
	 * Checks if the given verse equals to the current verse. 
	 * @param v
	 * @return True if other verse equals to the current verse
	 */
	public boolean isSameVerse(Verse v) {
		// Unlike equals, bookId is not compared here; null fields throw NullPointerException.
		return damId.equals(v.damId) && bookName.equals(v.bookName) && (bookNumber == v.bookNumber) && 
			   (chapterNumber == v.chapterNumber) && (verseNumber == v.verseNumber);
	}

	/**
	 * Checks if the current verse was created (made) before the given verse
	 * @param v
	 * @return True - if verse is made before the given verse
	 */
	public boolean wasMadeBefore(Verse v) {
		// Both timeStamps must be non-null.
		return timeStamp.getTime() < v.timeStamp.getTime();
	}

	@Override
	public boolean equals(Object o) {
		boolean equals = false;
		if (o instanceof Verse) {
			Verse v = (Verse)o;
			equals = (v.damId.equals(this.damId) && v.bookName.equals(this.bookName) && v.bookId.equals(this.bookId) && (v.bookNumber == this.bookNumber) && (v.chapterNumber == this.chapterNumber) && (v.verseNumber == this.verseNumber));
		}
		return equals;
	}

	@Override
	public int hashCode() {
		// Built from numbers that equals compares, so equal verses land in the same hash bucket.
		return (bookNumber * 1000 + chapterNumber) * 1000 + verseNumber;
	}

	@Override
	public int compareTo(Verse another) {
		// Sorts by book, then chapter, then verse number; damId and text are not considered, so
		// compareTo can return 0 where equals returns false.
		int comparison = -1;
		if (bookNumber >= another.bookNumber) {
			if (bookNumber > another.bookNumber) {
				comparison = 1;
			} else if (chapterNumber >= another.chapterNumber) {
				if (chapterNumber > another.chapterNumber) {
					comparison = 1;
				} else if (verseNumber >= another.verseNumber) {
					if (verseNumber > another.verseNumber) {
						comparison = 1;
					} else {
						comparison = 0;
					}
				}
			}
		}
		return comparison;
	}
	
	
}
