/*
 * Shows the film language names passed in by the caller as a sorted list, marks the current choice
 * with a checkmark and a highlight color, and returns the tapped name to the caller as the
 * activity result. The names arrive as the keys of a serialized map extra. onCreate turns them
 * into a sorted array, and onResume rebuilds the adapter rows from that array each time the screen
 * comes back. A static helper builds a name-to-code map, ordered by name, from a REST query for
 * volumes with version code JFV.
 */
package com.mitemex.android.in.bibleis;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class FilmLanguageListActivity extends BibleIsListActivity {
	String m_language = null;
	String[] m_languages = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.film_language_list);
		
		m_language = getIntent().getStringExtra("language");
		// Starts empty, not null, so a missing extra or one of the wrong type still gives onResume
		// an array it can loop over and shows an empty list.
		m_languages = new String[] {};
		try {
			@SuppressWarnings("unchecked")
			HashMap<String, String> languages_map = (HashMap<String, String>)getIntent().getSerializableExtra("language_list");
			if (languages_map != null) {
				// Only the map's keys, the language names, are kept; the codes are dropped.
				// Passing the zero-length array makes toArray allocate a new array sized to the
				// key set.
				m_languages = languages_map.keySet().toArray(m_languages);
				Arrays.sort(m_languages);
			}
		}
		catch (ClassCastException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();
		
		// Each row map holds only "name", the single key the adapter binds to the text view.
		for (String language : m_languages) {
			Map<String, String> m;
			m = new HashMap<String, String>();
			m.put("name", language);
			data.add(m);
		}

		FilmLanguageListAdapter adapter = new FilmLanguageListAdapter(this, m_language, data);
		setListAdapter(adapter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@SuppressWarnings("unchecked")
	public static Map<String, String> getFilmLanguages(Context context) {
		// A TreeMap keeps the names sorted. If two volumes share a language name, the code seen
		// last wins.
		Map<String, String> lang_map = new TreeMap<String, String>();
		
		String[] pNames = new String[] {"version_code"};
		String[] pVals  = new String[] {"JFV"};
		JSONArray langs_arr = RestClient.CallFunction(context, "library/volume", pNames, pVals);
		// A null or empty response returns an empty map. Elements that are not objects, or that
		// lack either key, are skipped.
		if (langs_arr != null) {
			if (langs_arr.size() > 0) {
				for (Object langs_obj : langs_arr) {
					if (langs_obj instanceof JSONObject) {
						JSONObject langs_json = (JSONObject) langs_obj;
						if (langs_json.containsKey("language_name") && langs_json.containsKey("language_code")) {
							String key = (String)langs_json.get("language_name");
							String val = (String)langs_json.get("language_code");
							lang_map.put(key, val);
						}
					}
				}
			}
		}
		
		return lang_map;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) { 
		MenuItemManager.onPrepareOptionsMenu(menu, true, this, true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItemManager.onCreateOptionsMenu(this, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MenuItemManager.onOptionsItemSelected(this, true, item);
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		FilmLanguageListAdapter adapter = (FilmLanguageListAdapter)getListAdapter();
		@SuppressWarnings("unchecked")
		Map<String, String> item = (Map<String, String>)adapter.getItem(position);
		if (item != null) {
			if (item.containsKey("name")) {
				// The chosen name goes back under the same "language" key that onCreate reads.
				Intent intent = new Intent().putExtra("language", item.get("name"));
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	private class FilmLanguageListAdapter extends SimpleAdapter {
		String m_language = null;
		
		public FilmLanguageListAdapter(Context context, String language, ArrayList<Map<String, String>> data) {
			super(context, data, R.layout.film_language_list_item, new String[] {"name"}, new int[] {R.id.film_language_list_item_name});
			m_language = language;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// SimpleAdapter has already bound the name text here, so the comparison below sees
			// this row's own language.
			View row = super.getView(position, convertView, parent);
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.film_language_list_item, parent, false);
			}
			TextView textview = (TextView)row.findViewById(R.id.film_language_list_item_name);
			ImageView checkmark = (ImageView)row.findViewById(R.id.film_language_list_item_checkmark);
			// Both branches set the checkmark and the color because recycled rows keep the
			// previous row's state. For example, if m_language is "French", only the "French" row
			// shows the checkmark, and every other row is reset to opaque black.
			if (textview.getText().toString().equals(m_language)) {
				checkmark.setVisibility(View.VISIBLE);
				textview.setTextColor(getResources().getColor(R.drawable.language_color_selected));
			}
			else {
				checkmark.setVisibility(View.INVISIBLE);
				textview.setTextColor(0xff000000);
			}
			applyReshaper(row);
			return row;
		}
	}

}
