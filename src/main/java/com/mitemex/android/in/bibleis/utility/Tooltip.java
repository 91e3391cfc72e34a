/*
 * Holds one tip's text and placement, plus its 1-based position and tip count.
 */
package com.mitemex.android.in.bibleis.utility;

public class Tooltip {
	public String vertical;
	public String horizontal;
	public String tip;
	public int number,ntips;
}
