/*
 * Shows Jesus Film videos for one language, either all of them or only those linked to one book
 * chapter, and opens a chosen video in VideoActivity. onCreate works out the filters from the
 * launching intent and stored preferences, and onResume starts an UpdateFilmsTask. That task reads
 * films from the local database and can also fetch more from the server, sending each row to the
 * UI thread. There each row is merged into a list the ListView adapter shares. Clicking the
 * special see-all row reruns the task without the chapter filter, and a language picked in
 * FilmLanguageListActivity reruns it with a server refresh.
 */
package com.mitemex.android.in.bibleis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mitemex.android.in.bibleis.utility.LB_DBStore;
import com.mitemex.android.in.bibleis.utility.Language;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * A list view of Jesus Film videos, implemented as a ListActivity hosting a
 * single ListView.
 *
 */
public class FilmListActivity extends BibleIsListActivity implements View.OnClickListener {

	/**
	 * Language name used to query films; resolved in onCreate and replaced when a language is
	 * picked in onActivityResult.
	 */
	String mLanguage = null;
	/**
	 * Book and chapter filters are only set together from the intent; if either is null the task
	 * lists every film for the language.
	 */
	String mBookId = null;
	String mDamId = null;
	Integer mChapter = null;

	/**
	 * This AsyncTask is used to update the list data.
	 *
	 * It pulls from the database first, and then, if requested, pulls new
	 * films from the server using a web request and stores them in the
	 * database.
	 */
	UpdateFilmsTask m_update_films_task = null;

	/**
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.film_list);

		// Set up the info button
		ImageButton infoButton = (ImageButton)findViewById(R.id.btn_film_list_info);
		infoButton.setOnClickListener(this);

		// Set up the language button
		Button languageButton = (Button)findViewById(R.id.btn_film_list_language);
		languageButton.setOnClickListener(this);

		// Check for extras from intent
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null && extras.containsKey("book_id") &&
					extras.containsKey("chapter_number") && extras.containsKey("dam_id") ) {
				// All three extras must be present, so a partial set leaves every filter null and
				// shows all videos.
				mBookId = extras.getString("book_id");
				mChapter = extras.getInt("chapter_number");
				mDamId = extras.getString("dam_id");
			}
		}

		// Set language
		if (mLanguage == null) {
			// Without a dam id from the intent, the stored preference is used, with a fixed
			// fallback value when none is stored.
			if( mDamId == null ) {
				SharedPreferences prefs = getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE);
				mDamId = prefs.getString( "dam_id", "INZNTVO2ET" );
			}
			if( mDamId != null ) {
				// Turns the dam id into a language name; a failed lookup leaves mLanguage null so
				// the app-wide current language is used below.
				Language language = LB_DBStore.getLanguageInformationByDamId(this, mDamId );
				if( language != null ) {
					mLanguage = language.languageName;
				}
			}
		}
		if( mLanguage == null ) {
			mLanguage = BibleIs.getCurrentLanguage(this);
		}

		// Track this activity
		trackPageView("jesusfilm");

	}

	/**
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Update film data using an AsyncTask; a load that onPause cancelled starts again
		if (m_update_films_task == null || m_update_films_task.isCancelled()) {
			m_update_films_task = new UpdateFilmsTask(
					FilmListActivity.this, mLanguage, mDamId, mBookId, mChapter);
			m_update_films_task.execute();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling makes the background loops stop early and makes onProgressUpdate ignore rows
		// still queued.
		m_update_films_task.cancel(true);
	}

	/**
	 * Parses a JSONArray of languages and extracts the language family names
	 * and their language codes into a HashMap. The map of language
	 * codes will be passed to a language selector activity.
	 * @param context
	 * @return HashMap<String, String>
	 */
	public static HashMap<String, String> getFilmLanguages(Context context) {
		// Keyed by family name, so a second volume with the same family name overwrites the
		// earlier code; the result is empty when the call returns nothing.
		HashMap<String, String> lang_map = new HashMap<String, String>();
		String[] pNames = {"version_code"};
		String[] pVals = {"JFV"};
		// Runs the request synchronously on the caller's thread; onClick calls it from a thread of
		// its own before opening the language picker.
		JSONArray langs_arr = RestClient.CallFunction(context, "library/volume", pNames, pVals);
		if (langs_arr != null && langs_arr.size() > 0) {
			for (Object langs_obj: langs_arr ) {
				if (langs_obj instanceof JSONObject) {
					JSONObject langs_json = (JSONObject)langs_obj;
					if (langs_json.containsKey("language_family_name") &&
							langs_json.containsKey("language_code")) {
						String family_name = langs_json.getString("language_family_name");
						String language_code = langs_json.getString("language_code");
						// Entries with an empty family name are skipped so the picker shows no
						// blank label.
						if (!family_name.equals(""))
						lang_map.put(family_name, language_code);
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

	/**
	 * (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		try {
			@SuppressWarnings("unchecked")
			HashMap<String, String> item = (HashMap<String, String>)getListAdapter().getItem(position);
			if (item.containsKey("url")) {
				String url = item.get("url");
				// The see-all row added in chapter mode carries this marker instead of a video
				// URL, so clicking it clears the chapter filters and reloads every film for the
				// current language.
				if (url.equals("all_videos")) {
					mBookId = null;
					mDamId = null;
					mChapter = null;
					m_update_films_task = new UpdateFilmsTask(this, mLanguage);
					m_update_films_task.execute();
				} else {
					// Marks the film viewed in the database only; the row keeps its old
					// film_viewed value until the list is rebuilt.
					Integer film_id = Integer.parseInt(item.get("film_id"));
					// Flag this item as viewed.
					LB_DBStore.markFilmViewed(this, film_id);
					// Track selection for this item
					if (mDamId != null && mDamId.length() > 5 && item.containsKey("title")) {
						// Event label is the dam id's first three characters plus the title, e.g.
						// dam id "ABCDEF" and title "Intro" give "ABC:Intro"; dam ids of five
						// characters or fewer are not tracked.
						String event = mDamId.substring(0,3) + ":" + item.get("title");
						trackEvent("User", "JesusFilm", event, film_id);
					}
					// Open the media player
					startActivity(new Intent(this, VideoActivity.class).putExtra("video_url", url));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The request code is not checked, so any OK result carrying a language extra triggers a
		// reload.
		switch (resultCode) {
		case Activity.RESULT_OK:
			if (data != null && data.hasExtra("language")) {
				mLanguage = data.getStringExtra("language");
				m_update_films_task = new UpdateFilmsTask(
						FilmListActivity.this, mLanguage);
				// After a language change the task also asks the server, so films not yet stored
				// for the new language can appear.
				m_update_films_task.updateFromServer(true);
				m_update_films_task.execute();
			}
			break;

		default:
			break;
		}

	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_film_list_info:
			startActivity(new Intent(this, FilmInfoActivity.class));
			break;

		case R.id.btn_film_list_language:
			// The languages are fetched off the UI thread, and the picker opens on it when they arrive.
			new Thread() {
				public void run() {
					final HashMap<String, String> languages = FilmListActivity.getFilmLanguages(FilmListActivity.this);
					runOnUiThread(new Runnable() {
						public void run() {
							// The language map is passed along with the current language so the picker can show
							// the current choice.
							Intent intent = new Intent(FilmListActivity.this, FilmLanguageListActivity.class)
								.putExtra("language_list", languages).putExtra("language", mLanguage);
							FilmListActivity.this.startActivityForResult(intent, 0);
						}
					});
				}
			}.start();
			break;

		default:
			break;
		}

	}

	/**
	 * An AsyncTask for updating data in the list view.
	 *
	 */
	public static class UpdateFilmsTask extends AsyncTask<Void, Map<String, String>, Void> {

		/**
		 * Fallback used when a constructor gets a null or empty language.
		 */
		String m_language = "English";

		String mBookId = null;
		String mDamId = null;
		Integer mChapter = null;

		Context m_context = null;
		boolean m_update_from_server = false;
		/**
		 * Backing list shared with the adapter created in onPreExecute; it is only changed in
		 * onProgressUpdate on the UI thread.
		 */
		ArrayList<Map<String, String>> m_data = new ArrayList<Map<String, String>>();
		/**
		 * Maps each film id to its index in m_data so a film sent twice, from the database and
		 * again from the server, replaces its row instead of being added again.
		 */
		Map<Integer, Integer> film_id_positions = new TreeMap<Integer, Integer>();

		private Runnable m_complete_callback = null;

		/**
		 * Constructor for UpdateFilmsTask.
		 * @param context
		 */
		public UpdateFilmsTask(Context context) {
			m_context = context;
		}

		/**
		 * Constructor for UpdateFilmsTask.
		 * @param context
		 * @param language
		 */
		public UpdateFilmsTask(Context context, String language) {
			m_context = context;
			// An empty or null language keeps the default rather than querying with an empty name.
			if (language != null && ! language.equals("")) {
				m_language = language;
			}
		}

		/**
		 * Constructor for UpdateFilmsTask.
		 * @param context
		 * @param language
		 * @param complete_callback
		 */
		public UpdateFilmsTask(Context context, String language, Runnable complete_callback) {
			m_context = context;
			if (language != null && ! language.equals("")) {
				m_language = language;
			}
			m_complete_callback = complete_callback;
		}

		/**
		 * Constructor for UpdateFilmsTask.
		 * @param context
		 * @param language
		 * @param dam_id
		 * @param book_id
		 * @param chapter
		 */
		public UpdateFilmsTask(Context context, String language, String dam_id,
				String book_id, Integer chapter) {
			// Each filter is only kept when non-null and non-empty; otherwise it stays null, which
			// fillListView treats as all-videos mode.
			m_context = context;
			if (language != null && ! language.equals("")) {
				m_language = language;
			}
			if (dam_id != null && !dam_id.equals("")) {
				mDamId = dam_id;
			}
			if (book_id != null && !book_id.equals("")) {
				mBookId = book_id;
			}
			if (chapter != null) {
				mChapter = chapter;
			}
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Void doInBackground(Void... params) {

			// Reinitialize data
			film_id_positions = new TreeMap<Integer, Integer>();
			// Pull latest data from database
			if (m_context != null && m_context instanceof FilmListActivity) {
				// Database rows are only read when the context is the list activity, since the
				// rows are only used to fill its adapter.
				fillListView();
			}
			// The server step runs after the database pass, so stored films appear first and
			// fetched ones then replace or follow them.
			if (m_update_from_server) {
				// Pull any new data from the server
				getNewFilms();
			}
			if (isCancelled()) {
				return null;
			}

			return null;
		}

		/*
		 * Makes the task check the server for any new data.
		 * @param update
		 */
		public void updateFromServer(boolean update) {
			m_update_from_server = update;
		}

		/**
		 * Fills the list view with data currently in the database.
		 */
		protected void fillListView() {

			Set<Integer> film_ids = new TreeSet<Integer>();
			// Chapter mode needs both a book and a chapter; a missing one switches to listing all
			// films for the language.
			boolean all_videos = mBookId == null || mChapter == null ? true : false;
			if (all_videos) {
				film_ids = LB_DBStore.getFilmIds(m_context, m_language);
			} else {
				film_ids = LB_DBStore.getFilmsForChapter(m_context, mBookId, mChapter, m_language);
			}
			for (Integer id: film_ids) {
				// Each id is loaded again as a full record, and its stored chapter JSON is turned
				// into readable text for the row subtitle.
				JSONObject film_obj = LB_DBStore.getFilm(m_context, m_language, id);
				Map<String, String> m = new HashMap<String, String>();
				m.put( "film_id",  String.valueOf( (Integer)film_obj.get("film_id") ) );
				m.put( "film_viewed",  String.valueOf( (Integer)film_obj.get("film_viewed") ) );
				m.put( "title", film_obj.getString("film_title"));
				m.put( "url" , film_obj.getString("film_url"));
				m.put( "chapters", readChapterInfo(film_obj.getString("film_chapters")));
				// Each row is sent on its own so the list grows while loading; a cancel stops the
				// loop after the current row.
				publishProgress(m);
				if (isCancelled()) {
					return;
				}
			}
			// Only a filtered list gets the extra see-all row, which has no film_id and so is
			// always appended by onProgressUpdate.
			if (!all_videos) {
				Map<String, String> m = new HashMap<String, String>();
				m.put( "title", m_context.getString(R.string.txt_see_all_videos));
				m.put( "url" , "all_videos");
				m.put( "chapters", "");
				publishProgress(m);
			}
		}

		/**
		 * Pulls new data from the server. Each new film is added to the
		 * database and, if it was stored, passed on to the ListView.
		 */
		private synchronized void getNewFilms() {

			JSONArray films_arr = new JSONArray();

			// Language codes are the lookup keys for the server request; when none are stored,
			// versions are stored first and the lookup is repeated once.
			Set<String> lang_codes = LB_DBStore.getLanguageCodes(m_context, m_language);
			// If no language codes are stored for this language, store the versions and look again
			if( lang_codes.isEmpty() ){
				VersionsActivity.storeVersions(m_context, m_language);
			    lang_codes = LB_DBStore.getLanguageCodes(m_context, m_language);
			}
			Iterator<String> langIterator = lang_codes.iterator();
			// Try each language code until one returns films
			while( langIterator.hasNext() ){
				String lang_code = langIterator.next();
				// Request film data from server
				String[] pNames = {"dam_id", "encoding"};
				// Each code gets the same fixed suffix to form the dam id. The loop stops at the
				// first code that returns films, so if all come back empty films_arr holds the
				// last empty result.
				String[] pVals = {lang_code + "JFVS2DV", "mp4"};
				films_arr = RestClient.CallFunction(m_context, "video/jesusfilm", pNames, pVals);
				if (!films_arr.isEmpty()){
					break;
				}
			}
			Iterator<Object> filmIterator = films_arr.iterator();
			while( filmIterator.hasNext() ) {
				Object obj = filmIterator.next();
				// Error check the retrieved data
				if (! (obj instanceof JSONObject) ) {
					continue;
				}
				JSONObject film_obj = (JSONObject)obj;
				if (!film_obj.containsKey("id") || !film_obj.containsKey("name") ||
						!film_obj.containsKey("filename") || !film_obj.containsKey("verses")) {
					continue;
				}
				try {
					// Store the current item
					Integer id = Integer.parseInt(film_obj.getString("id"));
					String title = film_obj.getString("name");
					String url = film_obj.getString("filename");
					JSONObject chapters_obj = (JSONObject)film_obj.get("verses");
					// Defaults to an empty JSON object string so a missing verses value still
					// stores and shows as an empty chapter list.
					String chapters = new JSONObject().toJSONString();
					if (chapters_obj != null && chapters_obj instanceof JSONObject) {
						chapters = chapters_obj.toJSONString();
					}
					// A row is only sent to the list when addFilm reports it was stored; new films
					// start with film_viewed set to 0.
					if (LB_DBStore.addFilm(m_context, id, title, m_language, chapters, url)) {
						// Pass the current item to onProgressUpdate, to be added to m_data
						if (m_context != null && m_context instanceof FilmListActivity) {
							Map<String, String> m = new HashMap<String, String>();
							m.put( "film_id",  String.valueOf(id));
							m.put( "film_viewed", "0" );
							m.put( "title", title);
							m.put( "url" , url);
							m.put( "chapters", readChapterInfo(chapters));
							publishProgress(m);
						}
					}
				} catch (SQLiteException e) {
					// A database error ends the whole import, while any other error only skips the
					// current film.
					break;
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		/**
		 * Turns stored chapter JSON of the form {book:{chapter:[verse strings]}} into text such as
		 * "MAT 5: 1-3, 7". The verses {"MAT":{"5":["3","1","2","7"]}} sort to 1,2,3,7 and split
		 * into the ranges 1-3 and 7. A null input yields an empty string, as does a parse error.
		 */
		private String readChapterInfo(String chapters_json) {

			String chapters_str = "";
			JSONParser parser=new JSONParser();
			try {
				// Parse the json string received from the server
				JSONObject obj;
				if (chapters_json != null) {
					obj = (JSONObject) parser.parse(chapters_json);
				} else {
					obj = new JSONObject();
				}
				for ( Object o: obj.keySet() ) {
					if (o instanceof String) {
						String book_id = (String)o;
						// Each book starts with its id and a space, and then its chapters follow.
						chapters_str += book_id + " ";
						JSONObject chapter_obj = new JSONObject();
						try {
							chapter_obj = (JSONObject) obj.get(book_id);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						for ( Object o2: chapter_obj.keySet() ) {
							if (o2 instanceof String) {
								String chapter = (String)o2;
								chapters_str += chapter + ": ";
								// Put the verse numbers in an Integer array so they can be sorted
								JSONArray json_arr = (JSONArray) chapter_obj.get(chapter);
								// Verse strings are parsed into Integers so they sort numerically,
								// so 10 sorts after 9 rather than after 1.
								Integer[] verses_arr = new Integer[json_arr.size()];
								for (int i=0; i<json_arr.size(); i++) {
									Object v = json_arr.get(i);
									if (v instanceof String) {
										try {
											Integer verse = Integer.parseInt((String) v);
											verses_arr[i] = verse;
										} catch (NumberFormatException e) {
											e.printStackTrace();
										}
									}
								}
								Arrays.sort(verses_arr);
								// Create a Map of ranges of consecutive verse numbers
								Map<Integer, ArrayList<Integer>> verse_ranges =
										new HashMap<Integer, ArrayList<Integer>>();
								// n numbers the ranges 1, 2, ...; a new range starts whenever a
								// verse is more than one above the previous, so equal neighbours
								// stay in the same range.
								Integer n = 1;
								ArrayList<Integer> verse_range = new ArrayList<Integer>();
								Integer prev_verse = verses_arr.length > 0 ? verses_arr[0] : null;
								// Use a counter to detect the last item in the array
								for (int i=0; i<verses_arr.length; i++) {
									Integer verse = verses_arr[i];
									// Add the consecutive verses to the list
									if (verse - prev_verse > 1) {
										verse_ranges.put(n, verse_range);
										verse_range = new ArrayList<Integer>();
										verse_range.add(verse);
										n++;
									} else {
										verse_range.add(verse);
									}
									// Add the last item to the list
									if (i == verses_arr.length - 1) {
										verse_ranges.put(n, verse_range);
										n++;
									}
									prev_verse = verse;
								}
								// Iterate the Map of consecutive verse ranges and append
								// them to the string
								for (ArrayList<Integer> vr: verse_ranges.values()) {
									// A range of one verse prints as a single number; longer
									// ranges print first-last, e.g. [1,2,3] gives "1-3".
									chapters_str += String.valueOf(vr.get(0));
									if (vr.size() > 1) {
										chapters_str += "-" +
												String.valueOf(vr.get(vr.size()-1));
									}
									chapters_str += ", ";
								}
								// Strips the trailing separator after the last range; the same
								// trim after each chapter and book keeps separators only between
								// entries.
								if ( (chapters_str.length() > 1) &&
										(chapters_str.substring(chapters_str.length()-2).equals(", ")) ) {
									chapters_str = chapters_str.substring(0, chapters_str.length()-2);
								}
							}
							chapters_str += ", ";
						}
						if ( (chapters_str.length() > 1) &&
								(chapters_str.substring(chapters_str.length()-2).equals(", ")) ) {
							chapters_str = chapters_str.substring(0, chapters_str.length()-2);
						}
					}
					chapters_str += ", ";
				}
				if ( (chapters_str.length() > 1) &&
						(chapters_str.substring(chapters_str.length()-2).equals(", ")) ) {
					chapters_str = chapters_str.substring(0, chapters_str.length()-2);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return chapters_str;
		}

		/**
		 * Adds or replaces the published film in the list data and refreshes
		 * the ListView.
		 */
		@Override
		protected void onProgressUpdate(Map<String, String>... progress) {
			// Runs on the UI thread; rows are dropped once the task is cancelled so a paused
			// activity's list is not changed.
			if (m_context instanceof FilmListActivity) {
				FilmListActivity activity = (FilmListActivity)m_context;
				if (!isCancelled()) {
					if (progress != null && progress.length > 0) {
						// Write the most recent data into the ListView
						Map<String, String> film_obj = progress[0];
						int pos = -1;
						if (film_obj.containsKey("film_id")) {
							Integer film_id = Integer.parseInt(film_obj.get("film_id"));
							if (film_id_positions.containsKey(film_id)) {
								pos = film_id_positions.get(film_id);
							} else {
								// New ids get the index the row is about to take at the end of
								// m_data; the map is reset in doInBackground and lives on this
								// task, so a new task starts from empty.
								film_id_positions.put(film_id, m_data.size());
							}
						}
						if (pos >= 0) {
							m_data.set(pos, film_obj);
						} else {
							m_data.add(film_obj);
						}
						// Assumes onPreExecute already installed this task's adapter over m_data;
						// notifying it redraws the rows from the shared list.
						FilmListViewAdapter adapter = (FilmListViewAdapter)activity.getListAdapter();
						adapter.notifyDataSetChanged();
					}
				}
			}
		}


		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, setting the language label and the
			// title: a book name, the chapter and a videos label in chapter mode, otherwise the
			// Jesus Film title.
			if (m_context instanceof FilmListActivity) {
				FilmListActivity activity = (FilmListActivity)m_context;
				TextView title_view = (TextView) activity.findViewById(R.id.film_list_language_label);
				title_view.setText(m_language);

				TextView title_text = (TextView) activity.findViewById(R.id.film_list_title_text);
				if (title_text != null) {
					if (mBookId != null && mChapter != null) {
						String book_name = LB_DBStore.getBookName(m_context, mDamId, mBookId);
						title_text.setText( book_name + " " + mChapter + " " +
								m_context.getString(R.string.txt_videos) );
					} else {
						title_text.setText(R.string.txt_jesus_film);
					}
				}
				activity.applyReshaper();
				// Assign the adapter, mapping the data to the list item views
				FilmListViewAdapter adapter = new FilmListViewAdapter(activity, m_data,
						R.layout.film_list_item,
						new String[]{"title", "chapters"},
						new int[]{R.id.film_item_title_text, R.id.film_item_subtitle_text } );
				activity.setListAdapter(adapter);
			}
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected void onCancelled() {
			// The callback runs whether the task is cancelled or finishes, so a caller that passed
			// one is told about both outcomes.
			if (m_complete_callback != null) {
				m_complete_callback.run();
			}
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Void result) {
			if (m_complete_callback != null) {
				m_complete_callback.run();
			}
		}

		/**
		 * An adapter for displaying list item layouts in the ListView.
		 *
		 */
		private class FilmListViewAdapter extends SimpleAdapter {

			FilmListActivity m_activity = null;

			/**
			 * Constructor for FilmListViewAdapter.
			 * @param activity
			 * @param data
			 * @param resource
			 * @param from
			 * @param to
			 */
			public FilmListViewAdapter(FilmListActivity activity,
					List<? extends Map<String, ?>> data, int resource, String[] from,
					int[] to) {
				super(activity, data, resource, from, to);
				m_activity = activity;
			}

			/**
			 * Checks whether the item at the given position has been viewed,
			 * based on its "film_viewed" value.
			 * @param position
			 * @return viewed
			 */
			private boolean isViewed(int position) {
				// Missing or unparseable film_viewed values count as not viewed; any value above 0
				// counts as viewed.
				boolean is_viewed = false;
				if (m_activity != null) {
					@SuppressWarnings("unchecked")
					HashMap<String, String> item = (HashMap<String, String>)
						m_activity.getListAdapter().getItem(position);
					if (item.containsKey("film_viewed")) {
						try {
							Integer viewed = Integer.parseInt(item.get("film_viewed"));
							if (viewed>0) {
								is_viewed = true;
							} else {
								is_viewed = false;
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
				return is_viewed;
			}

			/*
			 * (non-Javadoc)
			 * @see android.widget.SimpleAdapter#getView(int, android.view.View,
			 * android.view.ViewGroup)
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// SimpleAdapter has already bound the title and chapter text here; the rest only
				// changes the look of the row.
				View row = super.getView(position, convertView, parent);
				// Apply viewed/unviewed background to the row view
				if (m_activity == null) {
					row = null;
				} else {
					if (row == null) {
						LayoutInflater inflater = m_activity.getLayoutInflater();
						row = inflater.inflate(R.layout.film_list_item, parent, false);
					}
					if (row instanceof RelativeLayout) {
						RelativeLayout item_layout = (RelativeLayout) row;
						if (isViewed(position)) {
							item_layout.setBackgroundResource(R.drawable.video_viewed_background);
						} else {
							item_layout.setBackgroundResource(R.drawable.video_unviewed_background);
						}
						// Titles are black, except the see-all row, which is recognised by its
						// text matching the see-all string and gets the light blue color.
						int text_color = m_context.getResources().getColor(android.R.color.black);
						TextView text_view = (TextView) item_layout.findViewById(R.id.film_item_title_text);
						if (text_view != null) {
							String text = text_view.getText().toString();
							if ((text!=null) && (text.equals(m_activity.getString(R.string.txt_see_all_videos)))) {
								text_color = m_context.getResources().getColor(R.drawable.light_blue);
							}
							text_view.setTextColor(text_color);
						}
					}
					if (m_context instanceof FilmListActivity) {
						((FilmListActivity)m_context).applyReshaper(row);
					}
				}
				return row;
			}
		}
	}
}
