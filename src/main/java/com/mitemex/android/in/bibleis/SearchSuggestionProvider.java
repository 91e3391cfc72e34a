/*
 * Supplies one row of quick search suggestions for the system search UI, while recent-query
 * storage comes from SearchRecentSuggestionsProvider as set up in the constructor. query takes the
 * typed text from the first selection argument, and search turns it into a row. The row's length
 * then decides which suggestion columns the cursor gets. A query parsed as book plus chapter
 * becomes a plain shortcut row; anything else is sent to the search API and the row shows its
 * result count.
 */
package com.mitemex.android.in.bibleis;

import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.text.NumberFormat;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
	public final static String AUTHORITY = "com.mitemex.android.in.bibleis.SearchSuggestionProvider";
	public final static int MODE = DATABASE_MODE_QUERIES;

	public SearchSuggestionProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}

	@Override
	public boolean onCreate() {
		return super.onCreate();
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = null;

		// Returns a null cursor when no selection arguments arrive.
		if (selectionArgs.length > 0) {
			String query = selectionArgs[0];
			Object[] row = search(query);
			// A five-value row carries a result count for suggest_text_2; the four-value shortcut
			// row has no second line, so the column count always matches the row length.
			if (row.length > 4) {
				cursor = new MatrixCursor(new String[] {"_id", "suggest_icon_1", "suggest_text_1", "suggest_text_2", "suggest_intent_extra_data"});
			}
			else {
				cursor = new MatrixCursor(new String[] {"_id", "suggest_icon_1", "suggest_text_1", "suggest_intent_extra_data"});
			}

			cursor.addRow(row);
		}
		
		return cursor;
	}

	protected Object[] search(String query) {
		Context context = getContext();
		final SharedPreferences sp = context.getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE);
		String dam_id = sp.getString("dam_id", "INZNTVO2ET");
		
		String bookName = null;
		Integer chapter = null;
		Integer verse = null;
		
		int n_results = 0;

		// The parsed map holds only the keys it found, so absent parts leave these locals null.
		Map<String, Object> s = SearchActivity.parseSearchQuery(context, dam_id, query);
		if (s.containsKey("bookName")) {
			bookName = (String)s.get("bookName");
		}
		if (s.containsKey("chapter")) {
			chapter = (Integer)s.get("chapter");
		}
		if (s.containsKey("verse")) {
			verse = (Integer)s.get("verse");
		}

		boolean direct_chapter = false;

		// A book with a chapter, e.g. "John 3", needs no API call; whether a verse is present or
		// not, the result is the same shortcut row.
		if ((bookName != null) && (chapter != null)) {
			if (verse == null) {
				direct_chapter = true;
			}
			else {
				direct_chapter = true;
			}
		}
		else {
			//query the search API to show number of results
			JSONArray result = SearchActivity.searchAPI(context, dam_id, query);
			String n_results_str = "";

			try {
				// Reads total_results as a string from the first object of the first nested array;
				// any missing level, failed cast or non-numeric text leaves n_results at 0, so the
				// row then shows "0" verses.
				n_results_str = (String)((JSONObject)((JSONArray)result.get(0)).get(0)).get("total_results");
				n_results = Integer.parseInt(n_results_str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Object[] row = null;

		if (direct_chapter) {
			row = new Object[] {
					1,
					R.drawable.launcher_icon,
					context.getString(R.string.app_name) + ": \"" + query + "\"",
					query};
		}
		else {
			NumberFormat nf = NumberFormat.getInstance();
			// Formats in the default locale, so 1234 results become "1,234" under US formatting
			// before the verses label is appended.
			String num_str = nf.format(n_results);

			row = new Object[] {
					1,
					R.drawable.launcher_icon,
					context.getString(R.string.app_name) + ": \"" + query + "\"",
					num_str + " " + context.getString(R.string.txt_verses),
					query};
		}

		return row;
	}
	
	@Override
	public String getType(Uri uri) {
		return null;
	}
}
