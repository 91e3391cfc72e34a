/*
 * Lets the user search scripture text. A query that names a known book plus a chapter, or a
 * chapter and verse, is checked and then opened in BibleActivity. Any other query goes to the text
 * search API through a background SearchTask. Results show as one row per verse
 * (SearchResultsListAdapter) or as one row per book with a hit count (SearchResultsBookAdapter).
 * Tapping a book row searches within that book and relaunches this activity with the
 * DISPLAY_SEARCH_RESULTS action to list those verses. The click handlers, the task and both
 * adapters share the paging and cache fields; a reset of mOffset and mSearchResult forces a fresh
 * API call.
 */
package com.mitemex.android.in.bibleis;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.mitemex.android.in.bibleis.utility.LB_AlertDialog;
import com.mitemex.android.in.bibleis.utility.LB_DBStore;
import com.mitemex.android.in.bibleis.utility.Verse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.amr.arabic.ArabicUtilities;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Listens to its own button, spinner and text box; the text-change callbacks do nothing.
 */
public class SearchActivity extends BibleIsListActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, TextWatcher { 

	/**
	 * Holds the last query that was searched or passed in. It is reused for paging, when the sort
	 * mode changes, and as the query of the per-book search.
	 */
	private String mQuery = "";
	/**
	 * Index of the first result requested from the API. It grows by mNResults for each "load more"
	 * and returns to 0 on a new search or mode change.
	 */
	private int mOffset = 0;
	private int mNResults = N_RESULTS;
	/**
	 * Total hit count taken from the first element of a non-book search reply. It stays null until
	 * such a reply has been parsed.
	 */
	private Integer mNTotalResults = null;
	/**
	 * Cached result array. While it is null, the next SearchTask calls the API and shows the
	 * progress bar. Otherwise the task reuses it unless a book id is given.
	 */
	private JSONArray mSearchResult = null;
	private boolean mHasNetworkConn = false;
	/**
	 * When true, both adapters add one trailing "load more" row, and onListItemClick treats that
	 * last position as a request for the next page.
	 */
	private boolean mMoreResults = false;
	
	/**
	 * Page size sent as the API limit; for example, the second page starts at offset 20.
	 */
	private static final int N_RESULTS = 20;

	/**
	 * BOOK compiles the search results by the book and LIST displays them each verse individually in a list
	 */
	private enum SearchMode {
		/**
		 * SearchTask picks BOOK for the grouped text/searchgroup call and LIST for the per-verse
		 * text/search call.
		 */
		BOOK, LIST
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.mitemex.android.in.bibleis.BibleIsListActivity#onCreate(android.os.Bundle)
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search);

		//add listeners to the search submit button, search sort, and the query text box
		((EditText)findViewById(R.id.search_submit)).addTextChangedListener(this);
		((EditText)findViewById(R.id.search_submit)).setSelectAllOnFocus(true);
		((Button)findViewById(R.id.search_button)).setOnClickListener(this);
		Spinner spinner = (Spinner) findViewById(R.id.search_sort_spinner);
		// Fixes the spinner positions: index 0 is the list label and index 1 is the book label.
		// SearchTask and getSearchMode compare against these same localized strings.
		CharSequence[] adapter_array = {getString(R.string.txt_list), getString(R.string.txt_book)};
		mNResults = N_RESULTS;
		
		// check to see whether a query already exists - this could be passed in from search intent
		Intent intent = getIntent();
		String action = intent.getAction();
		// With no action, mQuery stays empty and nothing is searched at start.
		if (action != null) {
		    // A typed query arrives as SearchManager.QUERY and a chosen suggestion as
		    // EXTRA_DATA_KEY. Neither is searched here; onItemSelected runs startSearch with
		    // mQuery when the spinner reports a selection.
		    if (action.equals(Intent.ACTION_SEARCH))
		        mQuery = intent.getStringExtra(SearchManager.QUERY);
			else if (action.equals(Intent.ACTION_VIEW))
			    mQuery = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
			else if (action.equals("com.mitemex.android.in.bibleis.DISPLAY_SEARCH_RESULTS")) {
			    // A DISPLAY_SEARCH_RESULTS launch shows the verses found in one book.
			    // bookResultsMode hides the header and spinner, so getSearchMode reports list mode
			    // and taps open verses directly.
			    bookResultsMode();
			    
				// the full query results are passed back to the activity to be parsed for the list view
				String search_results_str = intent.getStringExtra("search_results");
				if (search_results_str != null) {
				    // If parsing fails, or the text is not a JSON array, no adapter is set and the
				    // list stays empty.
				    JSONParser parser = new JSONParser();
				    try {
                        Object obj = parser.parse(search_results_str);
                        // The string is the per-book verse array that SearchTask.onPostExecute
                        // wrote with toJSONString.
                        if (obj instanceof JSONArray)
                            setListAdapter(new SearchResultsListAdapter((JSONArray)obj));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
				}
			}
		}
		
		//set up the spinner for list or book display
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, adapter_array);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Book view is the default. In the DISPLAY_SEARCH_RESULTS case this overrides
		// bookResultsMode's selection and reattaches the listener. getSearchMode still returns
		// list there because the spinner layout is hidden, and onItemSelected searches nothing
		// because mQuery stays empty.
		spinner.setSelection(1);
		spinner.setOnItemSelectedListener(this);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	protected void onResume() {
		super.onResume();
		
		// move focus to the dummy layout rather than the search input box
		((LinearLayout)findViewById(R.id.dummy_layout)).requestFocus();
	}
	
	//for a simple list results search
	public static JSONArray searchAPI(Context context, String dam_id, String query) {
		// Runs an ungrouped text/search with no book filter, limit or offset.
		return searchAPI(context, dam_id, null, query, null, null, false);
	}
	
	/**
	 * Runs an API call to get results. Checks all parameters besides context to prevent API call with no parameters.
	 * 
	 * @param context
	 * @param dam_id
	 * @param book_id
	 * @param query
	 * @param n_results
	 * @param offset
	 * @param group
	 * @return
	 */
	public static JSONArray searchAPI(Context context, String dam_id, String book_id, String query, Integer n_results, Integer offset, boolean group) {
	    
		// Starts empty, so an id of seven characters or fewer returns an empty array without an
		// API call or a saved suggestion.
		JSONArray result = new JSONArray();
		ArrayList<String> paramNames = new ArrayList<String>();
		ArrayList<String> paramVals = new ArrayList<String>();

		// Only the first seven characters are given to BibleIs.getDamIdFromRoot, and the id it
		// returns is what the API receives.
		if (dam_id.length() > 7) {
			String damIdFromRoot = BibleIs.getDamIdFromRoot(context, dam_id.substring(0, 7), true);
			
			paramNames.add("dam_id");
			paramVals.add(damIdFromRoot);
			paramNames.add("query");
			paramVals.add(query);
			
			// Limit, offset and book_id are sent only for ungrouped searches; a grouped call
			// always sends just dam_id and query.
			if (!group && n_results != null) {
				paramNames.add("limit");
				paramVals.add(String.valueOf(n_results));
			}
			if (!group && offset != null) {
				paramNames.add("offset");
				paramVals.add(String.valueOf(offset));
			}
			if (!group && book_id != null) {
				paramNames.add("book_id");
				paramVals.add(String.valueOf(book_id));
			}
			
			String[] pn = paramNames.toArray(new String[0]);
			String[] pv = paramVals.toArray(new String[0]);
			// SearchTask expects element 0 of the reply to be an array whose first object holds
			// total_results, and element 1 to be the results array.
			result = RestClient.CallFunction(context, group ? "text/searchgroup" : "text/search", pn, pv);
			
			// save the query and so it shows up in the search suggestions box
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(context,
					SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE);
		    suggestions.saveRecentQuery(query, null);
		}
		
		return result;
	}
	
	/**
	 * Parses a search query to fill certain fields such as book_name, chapter, or verse, if they are present.
	 * 
	 * @param context
	 * @param query
	 * @return
	 */
	public static Map<String, Object> parseSearchQuery(Context context, String dam_id, String query) {

		String bookName = null;
		String bookId = null;
		Integer chapter = null;
		Integer verse = null;
		Map<String, Object> parsed_query = new HashMap<String, Object>();
		// Splits on single spaces, so a double space yields an empty token.
		String[] split_arr = query.split(" ");
		
		//treat the first two words as one book name
		if (split_arr.length > 2) {
			ArrayList<String> al = new ArrayList<String>();
			al.add(split_arr[0] + " " + split_arr[1]);
			al.add(split_arr[2]);
			split_arr = new String[0];
			split_arr = al.toArray(split_arr);
		}
		// A one-word query never enters this block and yields an empty map.
		if (split_arr != null && split_arr.length > 1) {
			try {
				bookName = split_arr[0];
				// An unknown name clears bookName, but an empty bookId is still stored below.
				// Because startSearch needs bookName, such a query becomes a text search.
				bookId = LB_DBStore.getBookId(context, dam_id, bookName);
				if (bookId == null || bookId.equals("")) {
					bookName = null;
				}
				
				// "3:16" gives chapter 3 and verse 16; "3:" splits to ["3"] and gives chapter 3
				// only.
				if (split_arr[1].contains(":")) {
					String[] chapter_verse = split_arr[1].split(":");
					chapter = Integer.parseInt(chapter_verse[0]);
					if (chapter_verse.length > 1) {
						verse = Integer.parseInt(chapter_verse[1]);
					}
				}
				else if (split_arr.length > 2) {
					chapter = Integer.parseInt(split_arr[1]);
					verse = Integer.parseInt(split_arr[2]);
				}
				else {
					// For example, "Genesis 5" gives chapter 5 with no verse.
					chapter = Integer.parseInt(split_arr[1]);
				}
			} catch (NumberFormatException e) {}
		}
		
		//add full results to the parsed_query hashmap
		if (bookName != null)
			parsed_query.put("bookName", bookName);
		if (bookId != null)
			parsed_query.put("bookId", bookId);
		if (chapter != null)
			parsed_query.put("chapter", chapter);
		if (verse != null)
			parsed_query.put("verse", verse);
		
		return parsed_query;
	}
	
	/**
	 * Starts the search which could be book ids and verse names, in which case it goes to that verse, or a standard search query which is executed on the API. If the query
	 * could represent a chapter or verse, then it checks if that verse or chapter exists before returning that result. 
	 * 
	 * @param query	The string that the user entered.
	 */
	private void startSearch(String query) {
		
		// The raw query is placed in the tracked page string without encoding.
		String stats = "search?query=" + query;
        trackPageView(stats);
		
		// Offline, even a book and chapter query is refused; pressing OK returns to BibleActivity
		// and closes this screen.
		if (!BibleIs.checkForNetworkConnectivity(this)) {
			LB_AlertDialog.showSimpleAlertDialogWithCallback(this, getString(R.string.ttl_network_connectivity),
				getString(R.string.msg_search_no_network), getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(SearchActivity.this, BibleActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
							Intent.FLAG_ACTIVITY_CLEAR_TOP));
						finish();
					}
				});
		}
		else {
			mQuery = query;
			// An intent extra takes precedence; otherwise the stored preference is used, with a
			// fixed fallback id.
			String dam_id = getIntent().getStringExtra("dam_id");
			if (dam_id == null) {
				SharedPreferences sp = getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE);
				dam_id = sp.getString("dam_id", "INZNTVO2ET");
			}
			Map<String, Object> parsed_query = parseSearchQuery(this, dam_id, query);
			String bookName;
			if (parsed_query.containsKey("bookName"))
				bookName = (String)parsed_query.get("bookName");
			else
				bookName = null;
			String book_id;
			if (parsed_query.containsKey("bookId"))
				book_id = (String) parsed_query.get("bookId");
			else
				book_id = null;
			Integer chapter;
			if (parsed_query.containsKey("chapter"))
				chapter = (Integer) parsed_query.get("chapter");
			else
				chapter = null;
			Integer verse;
			if (parsed_query.containsKey("verse"))
				verse =  (Integer) parsed_query.get("verse");
			else
				verse = null;
			
			// If the query looks like a book / chapter / verse reference, we'll check whether
			// the chapter / verse / book actually exists:
			if (bookName != null && chapter != null) {
				
				// only a chapter: check whether the chapter exists
				if (verse == null) {
					// Chapter existence is answered by the local store alone.
					boolean validChapter = LB_DBStore.isValidChapter(this, dam_id, book_id, chapter);

					if (!validChapter) {
						LB_AlertDialog.showSimpleAlertDialog(this, getString(R.string.ttl_invalid_search),
								getString(R.string.msg_the_chapter) + " '" + query + "' " + getString(R.string.msg_does_not_exist), 
								getString(R.string.lbl_ok));
					}
					else {
						// The book and chapter reach BibleActivity only through these preferences;
						// commit writes them before the activity starts.
						SharedPreferences.Editor sp_edit = getSharedPreferences("bibleis_preferences",
								Context.MODE_PRIVATE).edit();
						sp_edit.putString("dam_id", dam_id);
						sp_edit.putString("book_id", book_id);
						sp_edit.putInt("chapter_number", chapter);
						sp_edit.commit();

						// CLEAR_TOP removes activities stacked above an existing BibleActivity,
						// and finish drops this search screen.
						Intent i = new Intent(this, BibleActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
								Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish();
					}
				}
				
				//if a chapter and verse query was entered split into chapter and verse and check if these values exist
				else {
					
					// The verse is looked up only for a valid chapter. An invalid chapter
					// therefore reaches the "verse does not exist" alert below.
					boolean validChapter = LB_DBStore.isValidChapter(this, dam_id, book_id, chapter);
					boolean validVerse = false;
					
					if (validChapter) {
						validVerse = LB_DBStore.isValidVerse(this, dam_id, book_id, chapter, verse);
					}
					
					// the verse is not in the database: ask the API whether it exists
					if (validChapter && !validVerse) {
						// Asks the API for the single-verse range verse..verse; any non-empty
						// reply counts as the verse existing.
						String[] paramNames = { "dam_id", "book_id", "chapter_id", "verse_start", "verse_end" };
						String chapter_str = String.valueOf(chapter);
						String verse_str = String.valueOf(verse);
						String[] paramVals = { dam_id, book_id, chapter_str, verse_str, verse_str };
						JSONArray resp = RestClient.CallFunction(this, "text/verse", paramNames, paramVals);
						validVerse = !resp.isEmpty();
					}
					
					if (!validVerse) {
						LB_AlertDialog.showSimpleAlertDialog(this, getString(R.string.ttl_invalid_search),
								getString(R.string.msg_the_verse) + " '" + query + "' " + getString(R.string.msg_does_not_exist), 
								getString(R.string.lbl_ok));
					}
					else {
						SharedPreferences.Editor sp_edit = getSharedPreferences("bibleis_preferences",
								Context.MODE_PRIVATE).edit();
						sp_edit.putString("dam_id", dam_id);
						sp_edit.putString("book_id", book_id);
						sp_edit.putInt("chapter_number", chapter);
						sp_edit.commit();

						Intent i = new Intent(this, BibleActivity.class).putExtra("verse_number", verse)
								.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish();
					}
				}
			}
			
			// otherwise, if the query looks like a general search query, we will simply run the
			// query against the API search function:
			else {
				// Runs the full search in the current mode. No fourth parameter is passed, so no
				// book filter is applied.
				new SearchTask().execute(new String[] { query, dam_id, getSearchMode() });
			}
		}
	}
	
	/**
	 * Takes the position that was clicked and uses this to jump to that page and verse.
	 * @param position
	 */
	private void openSearchResult(int position) {
		
		// The mode is a localized label, and a null mode makes a tap do nothing.
		String search_mode = getSearchMode();
		if (search_mode != null) {
			
			//displays only one verse at that location
			if (search_mode.equals(getString(R.string.txt_list))) {
				// In list mode the adapter is a SearchResultsListAdapter; getResult returns null
				// past the verse rows, and nothing opens then.
				Verse verse = ((SearchResultsListAdapter)getListAdapter()).getResult(position);
				
				if (verse != null) {
					SharedPreferences.Editor sp_edit = getSharedPreferences("bibleis_preferences",
							Context.MODE_PRIVATE).edit();
					sp_edit.putString("dam_id", verse.damId);
					sp_edit.putString("book_id", verse.bookId);
					sp_edit.putInt("chapter_number", verse.chapterNumber);
					sp_edit.commit();

					Intent i = new Intent(this, BibleActivity.class).putExtra("verse_number", verse.verseNumber)
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				}
			}
			
			//performs a search using the search query inside of that book and displays the resulting verses
			else if (search_mode.equals(getString(R.string.txt_book))) {
				// A book row starts a list-mode search limited to that book. Because a book id is
				// passed, SearchTask always calls the API and then relaunches this activity to
				// show the verses.
				SearchResultsBookAdapter adapter = (SearchResultsBookAdapter)getListAdapter();
				new SearchTask().execute(new String[] { mQuery, adapter.getDamId(),
						                                getString(R.string.txt_list), 
						                                adapter.getBookId(position) });
			}
		}
	}
	
	/**
	 * @return	The search mode based on what is selected from the dropdown menu. Displays in list or book form.
	 */
	private String getSearchMode() {
		
		// Returns the list label while the spinner layout is hidden, as in the
		// DISPLAY_SEARCH_RESULTS screen. Any exception, such as no selected item, leaves null;
		// SearchTask then keeps BOOK mode and openSearchResult ignores the tap.
		String item_str = null;
		LinearLayout layout_sort_spinner = (LinearLayout)findViewById(R.id.layout_sort_spinner);
		Spinner spinner = (Spinner)findViewById(R.id.search_sort_spinner);
		
		try {
			if (layout_sort_spinner.getVisibility() == View.VISIBLE)
				item_str = spinner.getSelectedItem().toString();
			else
				item_str = getString(R.string.txt_list);
		}
		catch (Exception e) {}
		
		return item_str;
	}
	
	/**
	 * Hides the search header and the mode selection spinner.
	 */
	private void bookResultsMode() {
	    
	    // Detaching the listener before setSelection(0) stops that selection from running a
	    // search.
	    LinearLayout layout_search_header = (LinearLayout)findViewById(R.id.layout_search_header);
	    LinearLayout layout_sort_spinner = (LinearLayout)findViewById(R.id.layout_sort_spinner);
        Spinner spinner = (Spinner)findViewById(R.id.search_sort_spinner);
        
        if (layout_search_header != null && layout_sort_spinner != null) {
            layout_search_header.setVisibility(View.GONE);
            layout_sort_spinner.setVisibility(View.GONE);
        }
        
        if (spinner != null) {
            spinner.setOnItemSelectedListener(null);
            spinner.setSelection(0);
        }
	}
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		
		super.onListItemClick(l, v, position, id);

		// The "load more" row, when present, is the last position. For example, 20 verses plus
		// that row give a count of 21: positions 0–19 open a result and position 20 pages.
		int n_results = (mMoreResults ? getListAdapter().getCount() - 1 : getListAdapter().getCount());
		
		if (position < n_results) 
			openSearchResult(position);
		else {
			// Moves to the next page, for example from offset 0 to 20. Clearing the cache forces
			// an API call, and mMoreResults stays true until the task recomputes it.
			mOffset += mNResults;
			mSearchResult = null;
			mMoreResults = true;
			startSearch(mQuery);
		}
    }

	/*
	 * (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemSelected(AdapterView<?> adapter_view, View view, int position, long id) {
		
		switch(adapter_view.getId()) {
		
			case R.id.search_sort_spinner:
				String dam_id = getIntent().getStringExtra("dam_id");
				if (dam_id == null) {
					SharedPreferences sp = getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE);
					dam_id = sp.getString("dam_id", "INZNTVO2ET");
				}
				// A mode change resets paging and the cache, empties the list, and reruns the
				// current query if there is one. It also starts the search for a query passed in
				// by intent.
				mNResults = N_RESULTS;
				mSearchResult = null;
				mOffset = 0;
				setListAdapter(null);
				if (mQuery != null && !mQuery.equals(""))
					startSearch(mQuery);
				break;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
	 */
	@Override
	public void onNothingSelected(AdapterView<?> adapter_view) {}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
		
			case R.id.search_button:
				// Every button press starts a new search from offset 0 with no cache. The text is
				// trimmed, and an empty query is ignored.
				mSearchResult = null;
				mOffset = 0;
				String query = ((EditText)findViewById(R.id.search_submit)).getText().toString().trim();
				if (!query.equals("") && query != null) {
					startSearch(query);
				}
				break;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */
	@Override
	public void afterTextChanged(Editable s) {}

	/*
	 * (non-Javadoc)
	 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	/*
	 * (non-Javadoc)
	 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Menu contents and item handling come from MenuItemManager; the activity only forwards
		// these callbacks.
		MenuItemManager.onPrepareOptionsMenu(menu, true, this, mHasNetworkConn);
		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuItemManager.onCreateOptionsMenu(this, menu);
		return super.onCreateOptionsMenu(menu);
	}
    
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		// handle each option menu item selection
		MenuItemManager.onOptionsItemSelected(this, item);
		return super.onOptionsItemSelected(item);
	}
	
	//updates the page and displays the remaining search content and the load more box
	private class SearchTask extends AsyncTask<String, String, Object[]> {
		
		/**
		 * Stays BOOK when the mode string is null or unknown. It is set in the background and read
		 * again in onPostExecute.
		 */
		private SearchMode mMode = SearchMode.BOOK;

		//searched on mode and the entered query
		@Override
		protected Object[] doInBackground(String... params) {
			
			JSONArray search_result = null;
			String dam_id = null;
			String book_id = null;
		    
			// Expects query, dam_id, mode and an optional book id. With fewer than three
			// parameters, the result holds nulls and onPostExecute shows the error alert.
			if (params.length > 2) {
				String query = params[0];
				dam_id = params[1];
				String mode_str = params[2];
				if (params.length > 3)
					book_id = params[3];
			
				if (mode_str != null) {
					
					if (mode_str.equals(getString(R.string.txt_list)))
						mMode = SearchMode.LIST;
					else if (mode_str.equals(getString(R.string.txt_book)))
						mMode = SearchMode.BOOK;
				}
				
				// The API is called for any per-book search, or when no cached results exist;
				// otherwise mSearchResult is reused as it is.
				if (book_id != null || (mSearchResult == null && dam_id != null && query != null)) {
					// Shows the query in the text box, which also fills it for queries supplied by
					// intent.
					publishProgress(new String[] { query });
					search_result = SearchActivity.searchAPI(SearchActivity.this,
							                                 dam_id,
							                                 book_id,
							                                 query,
							                                 mNResults,
							                                 mOffset,
		                    								(mMode == SearchMode.BOOK));
					
					if (book_id == null) {
						// Read only for non-book searches, so a per-book search never overwrites
						// the overall total. An empty or short reply is left to the error alert below.
						try {
							String n_total_results_str = (String)((JSONObject)((JSONArray)search_result.get(0)).get(0)).get("total_results");
			                mNTotalResults = Integer.parseInt(n_total_results_str);
			            }
			            catch (Exception e) {}
					}
					
					// The reply is replaced by its second element. A missing or non-array element
					// returns null, and the error alert follows.
					if (search_result.size() > 1) {
						Object result_val = search_result.get(1);
						if (result_val instanceof JSONArray)
						    search_result = (JSONArray)search_result.get(1);
						else
						    return null;
					}
					else
					    return null;
				}
				else
					search_result = mSearchResult;
				
				// For example, with 45 total hits, 20 returned and offset 20, 45 > 40 gives true.
				// At offset 40 with 5 returned, 45 > 45 gives false.
				if (book_id == null)
				    mMoreResults = (mNTotalResults > search_result.size() + mOffset);
				
				if (mMode == SearchMode.LIST) {
					boolean changed = false;
				    // Visits at most one page; the reply holds only the page that starts at mOffset.
				    for (int i = 0; i < search_result.size() && i < mNResults; i++) {
				    	Object obj = search_result.get(i);
				    	if (obj instanceof JSONObject) {
				    		JSONObject result = (JSONObject) obj;
				    		String verse = result.getString("verse_text");
				    		// strip every {...} section from the verse text
				    		while (verse != null && verse.contains("{")) {
						    	changed = true;
				    			int loc = verse.indexOf("{");
				    			int loc2 = verse.indexOf("}", loc) + 1;
				    			String str = verse.substring(loc, loc2);
				    			verse = verse.replace(str, "");
				    		}
				    		if (changed) {
					    		result.put("verse_text", verse);
					    		search_result.set(i, result);
					    	}
				    	}
				    }
				}
			}
			
			// A non-null book_id tells onPostExecute to open a new screen instead of filling this
			// list.
			return new Object[] { search_result, dam_id, book_id };
		}
		
		@Override
		protected void onPreExecute() {
			
			((LinearLayout)findViewById(R.id.dummy_layout)).requestFocus();
			
			// The keyboard is always hidden, but progress is shown and the controls disabled only
			// for uncached searches; onPostExecute re-enables them.
			BibleIs.hideSoftKeyboard(SearchActivity.this, R.id.search_submit);
			
			if (mSearchResult == null) {
				ProgressBar search_progress = (ProgressBar)findViewById(R.id.search_progress);
				EditText search_submit = (EditText)findViewById(R.id.search_submit);
				Spinner search_sort_spinner = (Spinner)findViewById(R.id.search_sort_spinner);
				Button search_button = (Button)findViewById(R.id.search_button);
				
				if (search_progress != null && search_submit != null) {
					search_progress.setVisibility(View.VISIBLE);
					search_submit.setEnabled(false);
				}
				if (search_button != null)
					search_button.setEnabled(false);
				if (search_sort_spinner != null)
					search_sort_spinner.setEnabled(false);
			}
		}
		
		@Override
		protected void onProgressUpdate(String... progress) {
			
			if (progress.length > 0) {
				// Views are updated here because doInBackground runs off the UI thread.
				String query = progress[0];
				
				EditText search_submit = (EditText)findViewById(R.id.search_submit);
				if (search_submit != null)
					search_submit.setText(query);
			}
		}

		@Override
		protected void onPostExecute(Object[] result) {
		    
		    boolean success = false;
		    
		    // A null result, caused by a bad reply shape, or a missing dam_id skips straight to
		    // the error alert.
		    if (result != null && result.length > 1 && result[0] instanceof JSONArray && result[1] instanceof String) {
		        
		        JSONArray result_arr = (JSONArray)result[0];
		        String dam_id = (String)result[1];
		        String book_id = null;
		        if (result.length > 2 && result[2] instanceof String)
		            book_id = (String)result[2];

		        // Any exception while building the list, such as a bad cast, is printed and
		        // reported through the same alert.
		        try {
	    			
	    	    	ProgressBar search_progress = (ProgressBar)findViewById(R.id.search_progress);
	    			EditText search_submit = (EditText)findViewById(R.id.search_submit);
	    			Spinner search_sort_spinner = (Spinner)findViewById(R.id.search_sort_spinner);
	    			Button search_button = (Button)findViewById(R.id.search_button);
	    			
	    			if (search_progress != null && search_submit != null) {
	        			search_progress.setVisibility(View.GONE);
	        			search_submit.setEnabled(true);
	    			}
					if (search_button != null) 
		    			search_button.setEnabled(true);
	        		if (search_sort_spinner != null)
	        			search_sort_spinner.setEnabled(true);
	    			
	    			// An empty result array also ends in the "search failed" alert.
	    			if (result_arr.size() > 0) {

			            if (mMode == SearchMode.LIST) {
			            	
			    			// A full search keeps its results in this activity. A per-book search
			    			// opens a new SearchActivity holding the verses as a JSON string,
			    			// leaving the book list underneath.
			    			if (book_id == null) {
			    				mSearchResult = result_arr;
			    				setListAdapter(new SearchResultsListAdapter(mSearchResult));
			    			}
			    			else {
			    				Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
			    				intent.setAction("com.mitemex.android.in.bibleis.DISPLAY_SEARCH_RESULTS");
			    				intent.putExtra("search_results", result_arr.toJSONString());
			    				SearchActivity.this.startActivity(intent);
			    			}
			    			
			    			success = true;
			            }
			            else if (mMode == SearchMode.BOOK && dam_id != null) {
			            	mSearchResult = result_arr;
			    			setListAdapter(new SearchResultsBookAdapter(mSearchResult, dam_id));
			    			success = true;
			            }
	    			}
	    			
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }
		    
		    if (!success) {
		    	LB_AlertDialog.showSimpleAlertDialog(SearchActivity.this,
		    										getString(R.string.ttl_error),
		    										getString(R.string.msg_search_failed),
		    										getString(R.string.lbl_ok));
		    }
		}
	}
	
	/**
	 * Overrides getCount and getView, so rows come from mListResultsArray rather than the
	 * ArrayAdapter's own items.
	 */
	private class SearchResultsListAdapter extends ArrayAdapter<String> {
		
		private Set<Verse> mListResults = null;
		public ArrayList<Verse> mListResultsArray = null;
		
		/**
		 * Copies the set into a list in the set's iteration order, so that rows can be indexed by
		 * position.
		 */
		public SearchResultsListAdapter(Set<Verse> searchResults) {
			
			super(SearchActivity.this, R.layout.search_item);
			
			if (searchResults != null) {
				mListResults = searchResults;
				mListResultsArray = new ArrayList<Verse>(mListResults);
			}
		}
		
		public SearchResultsListAdapter(JSONArray searchResults) {
			
			super(SearchActivity.this, R.layout.search_item);

            if (searchResults != null) {
                // A TreeSet orders verses and drops duplicates by Verse's own comparison;
                // non-object entries are skipped.
                mListResults = new TreeSet<Verse>();
                for (Object obj : searchResults) {
                	if (obj instanceof JSONObject)
                		mListResults.add(new Verse((JSONObject)obj));
                }
                mListResultsArray = new ArrayList<Verse>(mListResults);
            }
		}
		
		public Verse getResult(int position) {
		    
		    Verse result = null;
		    
		    // The "load more" position, or any other index past the verses, returns null.
		    if (position < mListResults.size())
		        result = mListResultsArray.get(position);
		    
		    return result;
		}

		@Override
		public int getCount() {
			// accounts for "load more" entry
			return (mListResults != null ? mListResults.size() : 0) + (mMoreResults ? 1 : 0);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    
		    View row = convertView;
		    
		    if (row == null) {
		        LayoutInflater inflater = getLayoutInflater();
		        row = inflater.inflate(R.layout.search_item, parent, false);
		    }
		    
		    if (row != null) {
			    TextView text_verse = (TextView)row.findViewById(R.id.search_item_verse);
			    TextView text_description = (TextView)row.findViewById(R.id.search_item_description);
			    
			    if (text_verse != null && text_description != null) {
	
					// Every visible string goes through ArabicUtilities.reshape before it is
					// shown.
					if (mMoreResults && position == getCount() - 1) {
						// this is the "button" to load more search results
						text_description.setText(ArabicUtilities.reshape(getString(R.string.lbl_load_more)));
						text_verse.setText("");
						text_verse.setVisibility(View.GONE);
					}
					
					else {
						// this is a standard row display
						Verse verse = mListResultsArray.get(position);
						
						text_description.setText(ArabicUtilities.reshape(verse.getLocationString()));
						text_verse.setText(ArabicUtilities.reshape(verse.verse));
						// Visibility is set in both branches because a recycled row may have been
						// the "load more" row.
						text_verse.setVisibility(View.VISIBLE);
					}
			    }
		    }
		    
		    return row;
		}
	}
	
	private class SearchResultsBookAdapter extends ArrayAdapter<String> {
		
		/**
		 * Holds the grouped reply, one JSON object per book with book_id, book_name and results
		 * keys.
		 */
		private JSONArray mBookResults = null;
		private String mDamId = null;
		
		public SearchResultsBookAdapter(JSONArray searchResults, String dam_id) {
			super(SearchActivity.this, R.layout.search_item);
			mBookResults = searchResults;
			mDamId = dam_id;
		}
		
		public String getDamId() {
			return mDamId;
		}
		
		/**
		 * Returns null for a position past the array, a non-object entry or a missing key, for
		 * example the "load more" position.
		 */
		public String getBookId(int position) {
			
			Object book;
			
			if (position < mBookResults.size())
				book = mBookResults.get(position);
			else
				book = null;
			
			return (book != null && book instanceof JSONObject && ((JSONObject)book).containsKey("book_id") ?
					((JSONObject)book).getString("book_id") : null);
		}
		
		@Override
		public int getCount() {
			// added one to allow for load more button layout
			return (mBookResults != null ? mBookResults.size() : 0) + (mMoreResults ? 1 : 0);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View row = convertView;
		    
		    if (row == null) {
		        LayoutInflater inflater = getLayoutInflater();
		        row = inflater.inflate(R.layout.search_book_item, parent, false);
		    }
		    
		    if (row != null) {
		    	TextView search_item_book_name = (TextView)row.findViewById(R.id.search_item_book_name);
			    TextView search_item_n_results = (TextView)row.findViewById(R.id.search_item_n_results);
			    ImageView search_item_more_indicator = (ImageView)row.findViewById(R.id.search_item_more_indicator);
			    
			    if (search_item_book_name != null && search_item_n_results != null) {
				    // The "load more" row hides both the count and the arrow.
				    if (mMoreResults && position == getCount() - 1) {
				    	// this is the "load more" button
				    	search_item_book_name.setText(ArabicUtilities.reshape(getString(R.string.lbl_load_more)));
				    	search_item_n_results.setText("");
				    	search_item_n_results.setVisibility(View.GONE);
				    	search_item_more_indicator.setVisibility(View.GONE);
					}
					else {
					
				    	Integer n;
				    	String book_name, n_str;
						Object obj = mBookResults.get(position);
						
						if (obj != null && obj instanceof JSONObject) {
							JSONObject book = (JSONObject)obj;
							int visibility = View.GONE;
    	                    
							// A count of 7 shows "7" plus the plural label, and 1 or 0 takes the
							// singular label. A non-numeric count leaves the count view hidden.
							if (book.containsKey("results")) {
								n_str = book.getString("results");
		                    	try {
		    			            n = Integer.parseInt(n_str);
		    			            String s = (n > 1 ? getString(R.string.txt_results) : getString(R.string.txt_result));
		    			            search_item_n_results.setText(ArabicUtilities.reshape(n + " " + s));
		    			            visibility = View.VISIBLE;
		    			        } catch (NumberFormatException e) {}						
							}
							
							// Both views are reset on every call because convertView may carry
							// another row's state.
							search_item_n_results.setVisibility(visibility);

							visibility = View.GONE;
							
							// The name is shown only when the entry has a results key and a
							// non-null book_name.
							if (book.containsKey("results")) {
								book_name = book.getString("book_name");
								if (book_name != null) {
	    			            	search_item_book_name.setText(ArabicUtilities.reshape(book_name));
	    			            	visibility = View.VISIBLE;
	    			            }
							}
							
							search_item_book_name.setVisibility(visibility);
							
							// The arrow is shown again on every data row, which undoes the hiding
							// done for a recycled "load more" row.
							search_item_more_indicator.setVisibility(View.VISIBLE);
    	                }
					}
			    }
		    }
		    
		    return row;
		}
	}
}
