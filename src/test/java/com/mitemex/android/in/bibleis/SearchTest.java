/*
 * Drives SearchActivity with ACTION_SEARCH intents against the server StandInServer.use selects,
 * with dam_id fixed in the preferences. A query that parses as a reference opens BibleActivity and
 * stores book_id and chapter_number, or shows an alert when the chapter or verse does not exist. A
 * word query lists books with hit counts, a book opens its verses, and list mode pages twenty
 * verses at a time behind a "Load more" row. One test runs its own HttpServer to check the marks
 * cleaned from a later page. Failed calls, offline use and the suggestion provider follow.
 */
package com.mitemex.android.in.bibleis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Search: references, word search by book and by verse, paging, no hits, suggestions (issue 10). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private Application context;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		BibleIs.extractDatabase(context);
		StandInServer.use(context);
		prefs = context.getSharedPreferences("bibleis_preferences", 0);
		prefs.edit().putString("dam_id", "INZNTVO2ET").commit();
	}

	/**
	 * setup runs the whole create-to-resume lifecycle, so the search starts at once; callers idle
	 * or wait for its results.
	 */
	private SearchActivity search(String query) {
		Intent intent = new Intent(context, SearchActivity.class).setAction(Intent.ACTION_SEARCH)
				.putExtra(SearchManager.QUERY, query);
		return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
	}

	@Test
	public void referenceToLastChapterOrVerseOpensTheReaderThere() {
		// The activity writes the preferences, starts the reader and finishes itself; the started
		// intent is then opened to check the reader's title.
		SearchActivity activity = search("Yohanes 3");
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(BibleActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("John", prefs.getString("book_id", null));
		assertEquals(3, prefs.getInt("chapter_number", 0));
		assertTrue(activity.isFinishing());
		assertEquals("Yohanes 3", AppStart.title(AppStart.open(next)));

		activity = search("Keluaran 2:5");
		shadowOf(Looper.getMainLooper()).idle();
		next = shadowOf(activity).getNextStartedActivity();
		assertEquals(BibleActivity.class.getName(), next.getComponent().getClassName());
		// A verse reference also passes the verse as an extra; the chapter still goes into the
		// preferences.
		assertEquals(5, next.getIntExtra("verse_number", 0));
		assertEquals("Exod", prefs.getString("book_id", null));
		assertEquals(2, prefs.getInt("chapter_number", 0));
	}

	@Test
	public void referencePastTheEndIsRefusedAndTheStandInIsAskedForAMissingVerse() {
		SearchActivity activity = search("Yohanes 4");
		shadowOf(Looper.getMainLooper()).idle();
		// A reference past the end starts nothing, and the alert quotes the query as typed,
		// lowercase included.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("The chapter 'Yohanes 4' does not exist.", AppStart.alert());

		activity = search("yohanes 3:6");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("The verse 'yohanes 3:6' does not exist.", AppStart.alert());
	}

	/**
	 * Builds the row fresh through getView and reads one of its TextViews; String.valueOf turns a
	 * null text into "null" instead of failing.
	 */
	private static String rowText(ListView list, int position, int id) {
		return String.valueOf(((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText());
	}

	@Test
	public void wordSearchListsBooksWithCountsThenVersesOfABook() {
		SearchActivity activity = search("roti");
		ListView list = activity.getListView();
		// Word search runs in the background, so the test waits for the adapter to fill.
		AppStart.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.append(rowText(list, i, R.id.search_item_book_name)).append(" ")
					.append(rowText(list, i, R.id.search_item_n_results)).append("; ");
		// A count of 1 is written in the singular: "1 result" against "2 results".
		assertEquals("Kejadian 1 result; Keluaran 1 result; Matius 1 result; Lukas 2 results; Yohanes 2 results; ",
				rows.toString());

		// Position 3, counting from 0, is the Lukas row, which has two verses.
		shadowOf(list).performItemClick(3);
		AppStart.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.mitemex.android.in.bibleis.DISPLAY_SEARCH_RESULTS", next.getAction());
		SearchActivity verses = Robolectric.buildActivity(SearchActivity.class, next).setup().get();
		ListView verseList = verses.getListView();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, verseList.getAdapter().getCount());
		assertEquals("Lukas 1:3", rowText(verseList, 0, R.id.search_item_description));
		assertEquals("Seorang janda memberinya air dan sepotong roti.", rowText(verseList, 1, R.id.search_item_verse));
	}

	@Test
	public void listModePagesTwentyAtATime() {
		SearchActivity activity = search("dan");
		ListView list = activity.getListView();
		AppStart.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// Robolectric's setSelection(int) calls the listener at once and again after the spinner's layout,
		// starting a second list search; this form, as a device does, selects once, through the layout.
		((Spinner) activity.findViewById(R.id.search_sort_spinner)).setSelection(0, false);
		// 21 rows are the first 20 verses plus the "Load more" row at position 20.
		AppStart.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 21);
		assertEquals("Load more", rowText(list, 20, R.id.search_item_description));
		assertEquals("Kejadian 1:4", rowText(list, 0, R.id.search_item_description));
		assertEquals("Akhirnya awan berkumpul dan hujan mulai turun.", rowText(list, 5, R.id.search_item_verse));

		shadowOf(list).performItemClick(20);
		// Clicking "Load more" replaces the list with the next page, here 8 rows, the first from
		// Lukas 1:3.
		AppStart.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 8);
		assertEquals("Lukas 1:3", rowText(list, 0, R.id.search_item_description));
		// The last row of that page opens the reader in John.
		shadowOf(list).performItemClick(7);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(BibleActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("John", prefs.getString("book_id", null));
	}

	@Test
	public void listModeCleansTheMarksOfEveryVerseOnALaterPage() throws Exception {
		// A server of the test's own: one book with 22 hits, the last two carrying marks in braces.
		HttpServer server = AppStart.serve(exchange -> {
			// Requests with offset=20 in the query get the second page, verses 21 and 22; other
			// requests get verses 1 to 20.
			boolean second = exchange.getRequestURI().getQuery().contains("offset=20");
			StringBuilder page = new StringBuilder();
			// A comma goes before every entry except those with v % 20 == 1, verses 1 and 21, the
			// first of each page, so each page is a valid JSON list.
			for (int v = second ? 21 : 1; v <= (second ? 22 : 20); v++)
				page.append(v % 20 == 1 ? "" : ",").append("{\"dam_id\":\"INZNTVO2ET\",\"book_id\":\"Matt\",\"book_name\":"
						+ "\"Matius\",\"book_order\":\"40\",\"chapter_id\":\"1\",\"verse_id\":\"" + v
						+ "\",\"verse_text\":\"Ayat " + v + (v > 20 ? "{a} akhir" : "") + ".\"}");
			// The searchgroup path answers one book, Matius, with 22 results; any other path
			// answers a total of 22 and the page built above.
			byte[] body = (exchange.getRequestURI().getPath().endsWith("searchgroup")
					? "[[{\"total_results\":\"1\"}],[{\"book_id\":\"Matt\",\"book_name\":\"Matius\",\"results\":\"22\"}]]"
					: "[[{\"total_results\":\"22\"}],[" + page + "]]").getBytes("UTF-8");
			AppStart.reply(exchange, 200, body);
		});
		try {
			SearchActivity activity = search("ayat");
			ListView list = activity.getListView();
			AppStart.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
			((Spinner) activity.findViewById(R.id.search_sort_spinner)).setSelection(0, false);
			AppStart.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 21);
			shadowOf(list).performItemClick(20);
			// The second page holds verses 21 and 22, so the list has just those two rows with no
			// "Load more" row.
			AppStart.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
			// The "{a}" mark is removed from the text sent as "Ayat 21{a} akhir.", leaving "Ayat
			// 21 akhir."; the same must hold for the last verse of the page.
			assertEquals("Ayat 21 akhir.", rowText(list, 0, R.id.search_item_verse));
			assertEquals("Ayat 22 akhir.", rowText(list, 1, R.id.search_item_verse));
		} finally {
			// Stopped in finally so the port is freed even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void noHitsOrAFailedCallGivesTheFailedMessageAndOfflineSearchIsRefused() {
		// A word with no hits ends in the failed message.
		search("zebra");
		AppStart.waitFor(() -> "The search failed.".equals(AppStart.alert()));
		// A call that fails (the path answers 404) gets the same message.
		Dialog noHits = ShadowDialog.getLatestDialog();
		// StandInServer.use gives the base URL; "/none" is added to it so the search calls fail.
		prefs.edit().putString("api_base_url", StandInServer.use(context) + "/none").commit();
		search("roti");
		AppStart.waitFor(() -> ShadowDialog.getLatestDialog() != noHits && "The search failed.".equals(AppStart.alert()));
		// Points the app back at the server's base URL before the offline part.
		StandInServer.use(context);

		// With the network off, the search is refused at once; the alert's neutral button opens
		// the reader and finishes the search screen.
		AppStart.network(false);
		SearchActivity activity = search("roti");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Searching needs a network connection.", AppStart.alert());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BibleActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void suggestionRowShowsHitCountForWordsAndIsPlainForAReference() {
		Uri uri = Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		// The query text is passed in selectionArgs, with " ?" as selection, as the search
		// framework sends it.
		Cursor words = context.getContentResolver().query(uri, null, " ?", new String[] { "roti" }, null);
		assertTrue(words.moveToFirst());
		assertEquals(1, words.getCount());
		assertEquals(context.getString(R.string.app_name) + ": \"roti\"", words.getString(words.getColumnIndex("suggest_text_1")));
		// Seven verses is the sum of the book counts listed for "roti" in the word search test: 1
		// + 1 + 1 + 2 + 2.
		assertEquals("7 verses", words.getString(words.getColumnIndex("suggest_text_2")));
		assertEquals("roti", words.getString(words.getColumnIndex("suggest_intent_extra_data")));
		words.close();
		// The word search saved "roti" among the recent queries; clearing it finds it there.
		Uri recent = Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/suggestions");
		boolean[] cleared = { false };
		// The recent query is saved in the background, so the delete is retried until it removes
		// exactly one row; the or-ed flag stays true once that has happened.
		AppStart.waitFor(() -> cleared[0] |= context.getContentResolver().delete(recent, "query=?", new String[] { "roti" }) == 1);

		Cursor reference = context.getContentResolver().query(uri, null, " ?", new String[] { "Matius 2" }, null);
		assertTrue(reference.moveToFirst());
		// A reference row has no second text column at all, so the index is -1.
		assertEquals(-1, reference.getColumnIndex("suggest_text_2"));
		String picked = reference.getString(reference.getColumnIndex("suggest_intent_extra_data"));
		reference.close();

		// Picking the suggestion sends its extra data with the searchable's intent action.
		Intent view = new Intent(context, SearchActivity.class).setAction(Intent.ACTION_VIEW)
				.putExtra(SearchManager.EXTRA_DATA_KEY, picked);
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, view).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BibleActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Matt", prefs.getString("book_id", null));
		assertEquals(2, prefs.getInt("chapter_number", 0));
	}
}
