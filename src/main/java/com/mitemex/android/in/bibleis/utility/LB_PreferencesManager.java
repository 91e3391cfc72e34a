/*
 * Lazily creates one shared instance on first call; later calls return that instance and ignore
 * the context they pass.
 */
package com.mitemex.android.in.bibleis.utility;

import android.content.Context;

public class LB_PreferencesManager 
{
	private static LB_PreferencesManager me = null;
	
	public static LB_PreferencesManager getPreferencesManager(Context context)
	{
		if (me == null)
			me = new LB_PreferencesManager(context);
		
		return me;
	}
	
	private LB_PreferencesManager(Context context)
	{
		
	}
}
