/*
 * A MediaController subclass whose constructor only passes the context to the base class.
 */
package com.mitemex.android.in.bibleis.utility;

import android.content.Context;
import android.widget.MediaController;

public class LB_MediaController extends MediaController 
{
	Context mContext;

	public LB_MediaController(Context context)
	{
		super(context);
	}
}
