/*
 * Serializable record of a saved audio position within one chapter, identified by DAM id, book and
 * chapter numbers.
 */
package com.mitemex.android.in.bibleis.utility;

import java.io.Serializable;

public class AudioBookmark implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String damId;
	public String bookName;
	public int bookNumber;
	public int chapterNumber;
	public int timeStamp;
	public int time;
}
