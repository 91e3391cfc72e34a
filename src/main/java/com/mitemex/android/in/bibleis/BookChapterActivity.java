/*
 * Shows a two-tab picker: the book tab lists a DAM id's books, and tapping a book sets mBookId and
 * switches to the chapter tab. The tab listener then starts PopulateChapterListTask, which
 * resolves the DAM id, downloads chapter data when it is missing and a connection exists, and
 * streams chapter names into the list through publishProgress. Tapping a chapter saves the DAM id,
 * book and chapter number to shared preferences and opens BibleActivity. mDamId, mBookId and
 * mHasNetworkConn are shared by the click handler, the tab listener and the background task.
 */
package com.mitemex.android.in.bibleis;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;

import com.mitemex.android.in.bibleis.utility.Book;
import com.mitemex.android.in.bibleis.utility.Chapter;
import com.mitemex.android.in.bibleis.utility.LB_DBStore;
import com.mitemex.android.in.bibleis.utility.Language;

import java.util.ArrayList;
import java.util.Map;

import org.amr.arabic.ArabicUtilities;
import org.json.simple.JSONArray;

public class BookChapterActivity extends BibleIsTabActivity
                                 implements AdapterView.OnItemClickListener {

    private String mDamId = null;
    private String mBookId = null;
    /**
     * These tags name the tab specs, and onItemClick compares the current tab against them to
     * decide what a row click means.
     */
    private final String BOOK_TAB = "BookSelectionTab";
    private final String CHAPTER_TAB = "ChapterSelectionTab";
    /**
     * Replaced in each task's onPreExecute and bound to the chapter list's adapter;
     * onProgressUpdate appends to it on the UI thread.
     */
    ArrayList<String> m_chapter_names;
    /**
     * The chapter list's latest task; a new one cancels it, so its rows and its end do not reach
     * the new list.
     */
    private PopulateChapterListTask m_chapter_task = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_chapter_selection);
        try
        {
            mDamId = getIntent().getStringExtra("dam_id");
            mBookId = getIntent().getStringExtra("book_id");
            // The lookup is tried first with the flag true, the same flag the task sets from a 'T'
            // at index 9 of the id, and is tried again with false when it returns null or empty.
            String new_dam_id = BibleIs.getDamIdFromRoot(this, mDamId, mBookId, true);
            if (new_dam_id == null || new_dam_id.equals("")) {
            	new_dam_id = BibleIs.getDamIdFromRoot(this, mDamId, mBookId, false);
            }
            mDamId = new_dam_id;
            createTabs();
            ((ListView)findViewById(R.id.book_list)).setOnItemClickListener(this);
            // Both the book list and the chapter list share this click handler.
            ((ListView)findViewById(R.id.chapter_list)).setOnItemClickListener(this);
            // If the lookup gives no DAM id, the book list stays empty.
            if (mDamId != null) {
                populateBookList(mDamId);
            }
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
    }

    @Override
	protected void onResume() {
        super.onResume();
		// Checked on every resume, so the task and the options menu see the current connectivity.
		mHasNetworkConn = BibleIs.checkForNetworkConnectivity(this);
		if (!mHasNetworkConn) {
	    	// Without a network connection, reset the from_program_composition value to false.
			getIntent().putExtra("from_program_composition",false);
		}
	}

    private void createTabs() {
        TabHost tab_host = getTabHost();
        tab_host.setup(getLocalActivityManager());
        TabHost.TabSpec tab_spec = tab_host.newTabSpec(BOOK_TAB);
        tab_spec.setIndicator(ArabicUtilities.reshape(getString(R.string.txt_book)));
        tab_spec.setContent(R.id.book_list);
        tab_host.addTab(tab_spec);
        tab_spec = tab_host.newTabSpec(CHAPTER_TAB);
        tab_spec.setIndicator(ArabicUtilities.reshape(getString(R.string.txt_chapter)));
        tab_spec.setContent(R.id.chapter_list);
        tab_host.addTab(tab_spec);
        // Only the chapter tab starts work, and each switch to it starts a new task that rebuilds
        // the list from the mDamId and mBookId current at that moment.
        tab_host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(final String tab_id) {
                if (tab_id == CHAPTER_TAB) {
                    if (m_chapter_task != null) m_chapter_task.cancel(false);
                    m_chapter_task = new PopulateChapterListTask();
                    m_chapter_task.execute(mDamId, mBookId);
                }
            }
        });
    }

    private void populateBookList(final String dam_id) {
        if (dam_id != null) {
            ListView list_view = (ListView)findViewById(R.id.book_list);
            if (list_view != null) {
                // The copy is shallow, so the reshaped names are written onto the Book objects the
                // store returned; each row shows the Book's toString().
                ArrayList<Book> books = new ArrayList<Book>(LB_DBStore.getBooks(this, dam_id));
                for (Book book : books) {
                    book.name = ArabicUtilities.reshape(book.name);
                }
                list_view.setAdapter(new ArrayAdapter<Book>(this,
                                                            android.R.layout.simple_list_item_1,
                                                            books));
            }
        }
    }

    /**
     * Takes (dam_id, book_id) as parameters and publishes progress as (String chapter name,
     * Integer progress, Integer max).
     */
    public class PopulateChapterListTask extends AsyncTask<String, Object, Void>
    {
        /**
         * Callback handed to LB_DBStore.getChapterNames; run publishes the stored name and
         * progress, and does nothing until a chapter name has been set.
         */
        public class UpdateProgressRunnable implements Runnable {

            private String m_chapter_name = null;
            private Integer m_progress = 0;
            private Integer m_max = 0;

            public void setChapterName(String chapter_name) {
                m_chapter_name = chapter_name;
            }

            public void setProgress(Integer progress, Integer max) {
                m_progress = progress;
                m_max = max;
            }

            @Override
            public void run() {
                // Schedule a UI update with the latest chapter name and progress.
                if (m_chapter_name != null)
                    publishProgress(m_chapter_name, m_progress, m_max);
            }

        }

        @Override
        protected Void doInBackground(String... params) {
            // Both a DAM id and a book id are needed, and the id must be longer than nine
            // characters so charAt(9) is in range. Otherwise the task ends without adding any
            // rows.
            if (params.length > 1) {
                String dam_id = params[0];
                String book_id = params[1];
                if (book_id != null && dam_id != null && dam_id.length() > 9) {
                    // For example, an id with 'T' at index 9 gives text = true, and its first six
                    // characters are used as the root for the lookup.
                    boolean text = (dam_id.charAt(9) == 'T');
                    String new_dam_id = BibleIs.getDamIdFromRoot(BookChapterActivity.this, dam_id.substring(0,6), book_id, text);
                    if (new_dam_id != null && !new_dam_id.equals("")) {
                    	dam_id = new_dam_id;
                    }
                    boolean get_chapters_from_db = true;
                    // The download only runs when the chapters are missing and the activity is
                    // online; if the download runs, the names are then read back from the
                    // database.
                    if (!LB_DBStore.areChaptersDownloaded(BookChapterActivity.this, dam_id, book_id)) {
                        if (mHasNetworkConn) {
                            // Download necessary chapter information.
                            downloadChapterInfo(dam_id, book_id);
                        } else {
                            // Offline with no stored chapters, the names are built locally in the
                            // else branch below.
                            get_chapters_from_db = false;
                        }
                    }

                    if (get_chapters_from_db) {
                        // Get chapter names from the library database and update the UI accordingly.
                        UpdateProgressRunnable progress_callback = new UpdateProgressRunnable();
                        LB_DBStore.getChapterNames(BookChapterActivity.this, dam_id, book_id, progress_callback);
                    } else {
                        // Offline and the chapters are not downloaded: build chapter names from the
                        // book name and the translated chapter numbers.
                        Language lang_info = LB_DBStore.getLanguageInformationByDamId(BookChapterActivity.this, dam_id);
                        // getTranslatedNumber runs on this background thread, so the first call
                        // may fill mTranslatedDigits here.
                        String book_name = ArabicUtilities.reshape(LB_DBStore.getBookName(BookChapterActivity.this, dam_id, book_id));
                        int n_chapters = LB_DBStore.getNChapters(BookChapterActivity.this, dam_id, book_id);
                        for (int i=0; i < n_chapters; ++i) {
                            // Chapters are numbered from 1. With three chapters, (name 1, 0, 3),
                            // (name 2, 1, 3) and (name 3, 2, 3) are published, so the bar finishes
                            // one step short of its maximum.
                            String translated_number = getTranslatedNumber(i+1, lang_info.languageISO);
                            String chapter_name = book_name + " " + translated_number;
                            publishProgress(chapter_name, i, n_chapters);
                        }
                    }
                }
            }
            return null;
        }

        private void downloadChapterInfo(String dam_id, String book_id) {
            JSONArray chapters = RestClient.CallFunction(BookChapterActivity.this,
                                                         "library/chapter",
                                                         new String[] {"dam_id", "book_id"},
                                                         new String[] {dam_id, book_id});
            // The JSON result is stored as returned, with no check here.
            LB_DBStore.storeChaptersByBook(BookChapterActivity.this, dam_id, book_id, chapters);
        }

        @Override
        protected void onPreExecute() {
            LinearLayout chapters_list_loading;
            chapters_list_loading = (LinearLayout)findViewById(R.id.chapters_list_loading);
            if (chapters_list_loading != null) {
                chapters_list_loading.setVisibility(View.VISIBLE);
            }
            ProgressBar chapters_loading_progress;
            chapters_loading_progress = (ProgressBar)findViewById(R.id.chapters_loading_progress);
            if (chapters_loading_progress != null) {
                // The bar is reset so a previous run's values do not show while the new list
                // loads.
                chapters_loading_progress.setMax(0);
                chapters_loading_progress.setProgress(0);
            }
            // A new list for each run; the adapter holds this same list, so later appends appear
            // once notifyDataSetChanged is called.
            m_chapter_names = new ArrayList<String>();
            ListView list_view = (ListView)findViewById(R.id.chapter_list);
            if (list_view != null) {
                list_view.setAdapter(new ArrayAdapter<String>(BookChapterActivity.this,
                                                              android.R.layout.simple_list_item_1,
                                                              m_chapter_names));
            }
        }

        @Override
        protected void onProgressUpdate(Object... chapter_name_progress) {
            ListView list_view;
            list_view = (ListView)findViewById(R.id.chapter_list);
            // A cancelled task's rows, already queued, belong to the list it replaced.
            if (list_view != null && chapter_name_progress.length > 0 && !isCancelled()) {
                if (chapter_name_progress[0] instanceof String) {
                    m_chapter_names.add((String)chapter_name_progress[0]);
                }
                // The bar only changes when both progress and max arrive as Integers; the adapter
                // is notified either way.
                if (chapter_name_progress.length > 2 && chapter_name_progress[1] instanceof Integer && chapter_name_progress[2] instanceof Integer) {
                    ProgressBar chapters_loading_progress;
                    chapters_loading_progress = (ProgressBar)findViewById(R.id.chapters_loading_progress);
                    if (chapters_loading_progress != null) {
                        chapters_loading_progress.setMax((Integer)chapter_name_progress[2]);
                        chapters_loading_progress.setProgress((Integer)chapter_name_progress[1]);
                    }
                }
                ((ArrayAdapter<String>)list_view.getAdapter()).notifyDataSetChanged();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            LinearLayout chapters_list_loading;
            chapters_list_loading = (LinearLayout)findViewById(R.id.chapters_list_loading);
            if (chapters_list_loading != null) {
                // Only the loading row is hidden; the chapter rows that were filled stay visible.
                chapters_list_loading.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One handler serves both lists, and it tells them apart by the current tab tag.
     */
    public void onItemClick(AdapterView<?> adapter_view,
                            final View view,
                            final int position,
                            final long id) {
        final String current_tab = getTabHost().getCurrentTabTag();
        if (current_tab.equals(BOOK_TAB)) {
            Book book = (Book)adapter_view.getItemAtPosition(position);
            // mBookId is set before the tab switch because the switch fires the listener, which
            // starts the task with mBookId.
            mBookId = book.book_id;
            getTabHost().setCurrentTabByTag(CHAPTER_TAB);
        } else if (current_tab.equals(CHAPTER_TAB)) {
            // A value of -1 means no chapter was resolved, so nothing is saved or launched.
            int chapter_number = -1;
            if (LB_DBStore.areChaptersDownloaded(this, mDamId, mBookId)) {
                Map<Integer, Chapter> chapters_map;
                chapters_map = LB_DBStore.getChapters(this, mDamId, mBookId);
                // The row position indexes the map's values in their iteration order; a position
                // beyond the map's size leaves -1.
                ArrayList<Chapter> chapters = new ArrayList<Chapter>(chapters_map.values());
                if (position < chapters.size())
                    chapter_number = chapters.get(position).chapter_id;
            } else {
                // Without stored chapters the rows were built as chapters 1 to n, so position 0
                // maps to chapter 1.
                chapter_number = position+1;
            }
            if (chapter_number >= 0) {
                SharedPreferences.Editor sp_edit = getSharedPreferences("bibleis_preferences", MODE_PRIVATE).edit();
                sp_edit.putString("dam_id", mDamId);
                sp_edit.putString("book_id", mBookId);
                sp_edit.putString("book_name", LB_DBStore.getBookName(this, mDamId, mBookId));
                sp_edit.putInt("chapter_number", chapter_number);
                // commit writes synchronously, so the values are saved before BibleActivity is
                // started.
                sp_edit.commit();
                Intent i = new Intent(this, BibleActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is delegated to MenuItemManager, and the superclass's result is what gets
        // returned.
        MenuItemManager.onPrepareOptionsMenu(menu, true, this, mHasNetworkConn);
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

}
