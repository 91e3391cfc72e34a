package com.mitemex.android.in.bibleis;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import org.amr.arabic.ArabicUtilities;

/**
 * The programs list: for each group (my programs, more programs, completed) a header row with the
 * group's title and icon, then one row per program name. Each group's map holds program name to
 * id plus the "_ICON" entry with the group's drawable, which is not a program. Header rows cannot
 * be clicked and have no program id.
 */
public class ProgramsListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/** Per row: the text shown, the program id (null for a header) and the group's icon. */
	private ArrayList<String> mTitles = new ArrayList<String>();
	private ArrayList<Integer> mIds = new ArrayList<Integer>();
	private ArrayList<Integer> mIcons = new ArrayList<Integer>();

	/**
	 * The rows are the same with or without a network connection.
	 */
	public ProgramsListAdapter(Context context, Map<String, Map<String, Integer>> data, boolean hasNetwork) {
		mInflater = LayoutInflater.from(context);
		for (String group : data.keySet()) {
			Map<String, Integer> programs = data.get(group);
			Integer icon = programs.get("_ICON");
			addRow(group, null, icon);
			for (String name : programs.keySet()) {
				if (!name.equals("_ICON")) addRow(name, programs.get(name), icon);
			}
		}
	}

	private void addRow(String title, Integer id, Integer icon) {
		mTitles.add(title);
		mIds.add(id);
		mIcons.add(icon);
	}

	/**
	 * The id of the program in this row, or -1 for a header row.
	 */
	public int getProgramId(int position) {
		Integer id = mIds.get(position);
		return id == null ? -1 : id;
	}

	@Override
	public int getCount() {
		return mTitles.size();
	}

	@Override
	public Object getItem(int position) {
		return mTitles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return mIds.get(position) == null ? 0 : 1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return mIds.get(position) != null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		boolean header = mIds.get(position) == null;
		View row = convertView;
		if (row == null) {
			row = mInflater.inflate(header ? R.layout.programs_list_header : R.layout.programs_list_item, parent, false);
		}
		TextView title = (TextView) row.findViewById(header ? R.id.list_header_title : R.id.list_item_title);
		if (title != null) {
			title.setText(ArabicUtilities.reshape(mTitles.get(position)));
		}
		ImageView icon = (ImageView) row.findViewById(header ? R.id.prg_header_icon : R.id.programs_icon);
		if (icon != null && mIcons.get(position) != null) {
			icon.setImageResource(mIcons.get(position));
		}
		return row;
	}
}
