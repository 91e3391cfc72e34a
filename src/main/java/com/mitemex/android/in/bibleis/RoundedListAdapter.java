package com.mitemex.android.in.bibleis;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * A list drawn as one rounded block: the first row gets the top background, the last the bottom
 * one, the rows between the middle one, and a single row the single background. Each map's
 * "main_text" and "secondary_text" go to list_item_text_1 and list_item_text_2 of the row layout.
 */
public class RoundedListAdapter extends SimpleAdapter {

	public RoundedListAdapter(Activity activity, int layoutResId, List<Map<String, String>> data) {
		super(activity, data, layoutResId,
			new String[] {"main_text", "secondary_text"},
			new int[] {R.id.list_item_text_1, R.id.list_item_text_2});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		if (getCount() == 1) {
			row.setBackgroundResource(R.drawable.list_bg_single);
		} else if (position == 0) {
			row.setBackgroundResource(R.drawable.list_bg_top);
		} else if (position == getCount() - 1) {
			row.setBackgroundResource(R.drawable.list_bg_btm);
		} else {
			row.setBackgroundResource(R.drawable.list_bg_mid);
		}
		return row;
	}
}
