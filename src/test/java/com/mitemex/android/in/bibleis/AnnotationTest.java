/*
 * Tests annotations made from the reader: a verse tap goes through the WebView's JavaScript bridge
 * to OverlayActivity, whose buttons store bookmarks, notes and highlight colours in LB_DBStore.
 * The tests then check the stored rows, the bookmark list, the reader page's highlight markup,
 * sharing and audio bookmarks. setUp puts the INZNTVO2ET text at Gen chapter 1 into the
 * preferences, so the reader opens on "Kejadian 1". bookmark stores annotations directly, and
 * bookmarks() registers a real SyncAPIService for bindService before it opens BookmarkActivity.
 */
package com.mitemex.android.in.bibleis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.mitemex.android.in.bibleis.utility.AudioBookmark;
import com.mitemex.android.in.bibleis.utility.LB_DBStore;
import com.mitemex.android.in.bibleis.utility.Verse;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Bookmarks, notes and highlights made on a tapped verse; the bookmark list; sharing (issues 11, 20). */
@RunWith(RobolectricTestRunner.class)
public class AnnotationTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		BibleIs.extractDatabase(app);
		StandInServer.use(app);
		// commit writes the preferences at once, before the first activity reads them.
		app.getSharedPreferences("bibleis_preferences", 0).edit().putString("dam_id", "INZNTVO2ET")
				.putString("book_id", "Gen").putInt("chapter_number", 1).putBoolean("init_bible_selected", true)
				.commit();
	}

	/** Taps a verse of the reader's page the way its script does, and returns the overlay it opens. */
	private ActivityController<OverlayActivity> tapVerse(BibleActivity reader, String vn) throws Exception {
		// Fetches the object the reader registered under the name mJsInterface, the one the page's
		// script calls.
		Object bridge = shadowOf((WebView) reader.findViewById(R.id.bible_webview)).getJavascriptInterface("mJsInterface");
		Method onVerseClicked = bridge.getClass().getMethod("onVerseClicked", String.class);
		// setAccessible lets the reflective call reach the method even when the bridge's class is
		// not public.
		onVerseClicked.setAccessible(true);
		onVerseClicked.invoke(bridge, vn);
		// The tap starts OverlayActivity for a result with request code 4353; the overlay is built
		// from that intent, so it gets the tapped verse.
		ShadowActivity.IntentForResult request = shadowOf(reader).getNextStartedActivityForResult();
		assertEquals(4353, request.requestCode);
		return Robolectric.buildActivity(OverlayActivity.class, request.intent).setup();
	}

	@Test
	public void bookmarkWithNoteAndColourIsStoredListedAndOpensHighlighted() throws Exception {
		BibleActivity reader = AppStart.open(new Intent(app, BibleActivity.class));
		OverlayActivity overlay = tapVerse(reader, "3").get();
		overlay.findViewById(R.id.overlay_bookmark_button).performClick();
		((EditText) overlay.findViewById(R.id.overlay_notetext)).setText("catatan");
		overlay.findViewById(R.id.button_highlight_yellow).performClick();
		overlay.findViewById(R.id.overlay_done_button).performClick();
		assertTrue(overlay.isFinishing());
		assertEquals(315, shadowOf(overlay).getResultCode());
		Intent sync;
		// Other services may have been started first, so the loop skips them until it reaches the
		// sync request.
		do {
			sync = shadowOf(app).getNextStartedService();
		} while (!SyncAPIService.class.getName().equals(sync.getComponent().getClassName()));
		assertTrue(sync.getBooleanExtra("start_sync", false));
		// The toast names the verse by its local book name.
		assertEquals("Bookmark saved for Kejadian 1:3", ShadowToast.getTextOfLatestToast());
		assertEquals(1, LB_DBStore.getBookmarks(app).size());
		assertEquals("catatan", LB_DBStore.getNote(app, "INZNTVO2ET", 1, 1, 3));
		// Returning result 315 to the reader makes it rebuild the page; the wait runs the main
		// looper until the new colour shows.
		shadowOf(reader).receiveResult(new Intent(app, OverlayActivity.class), 315, null);
		AppStart.idleUntil(() -> AppStart.page(reader).contains("FEF75F"));
		// The colour sits in the style attribute of the element whose vn attribute is the tapped
		// verse.
		assertTrue(AppStart.page(reader).contains("background-color:#FEF75F\" vn=\"3\""));

		// The reader is moved to Matt, so opening the bookmark below must take it back to Kejadian
		// from the bookmark's own location.
		app.getSharedPreferences("bibleis_preferences", 0).edit().putString("book_id", "Matt").commit();
		BookmarkActivity bookmarks = bookmarks();
		ListView list = bookmarks.getListView();
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Kejadian 1:3", AppStart.text(row, R.id.search_item_description));
		assertEquals("Burung-burung bernyanyi di pohon tinggi dekat sungai.", AppStart.text(row, R.id.search_item_verse));
		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(bookmarks).getNextStartedActivity();
		// The list opens the reader on the bookmarked verse through the verse_number extra.
		assertEquals(3, open.getIntExtra("verse_number", 0));
		BibleActivity opened = AppStart.open(open);
		assertEquals("Kejadian 1", AppStart.title(opened));
		assertTrue(AppStart.page(opened).contains("background-color:#FEF75F\" vn=\"3\""));
	}

	/**
	 * Stores a bookmark of a Kejadian verse together with the note "catatan" plus the verse number
	 * and the given colour.
	 */
	private Verse bookmark(int chapter, int number, String text, String colour) {
		Verse verse = new Verse();
		verse.damId = "INZNTVO2ET";
		verse.bookName = "Kejadian";
		verse.bookId = "Gen";
		verse.bookNumber = 1;
		verse.chapterNumber = chapter;
		verse.verseNumber = number;
		verse.verse = text;
		LB_DBStore.storeBookmark(app, verse);
		LB_DBStore.storeNote(app, verse, "catatan " + number, colour);
		return verse;
	}

	@Test
	public void removingABookmarkTakesItsNoteAndColourWithIt() throws Exception {
		bookmark(1, 3, "Burung-burung bernyanyi di pohon tinggi dekat sungai.", "#FEF75F");
		bookmark(2, 5, "Ketika terang mulai pudar, semua orang pulang untuk makan roti.", "#7ECEF2");

		// In the overlay: unticking the bookmark asks, then clears the note and colour; Back saves.
		BibleActivity reader = AppStart.open(new Intent(app, BibleActivity.class));
		OverlayActivity overlay = tapVerse(reader, "3").get();
		EditText note = (EditText) overlay.findViewById(R.id.overlay_notetext);
		assertEquals("catatan 3", note.getText().toString());
		// Unticking the bookmark asks for confirmation; confirming empties the note field in the
		// overlay.
		overlay.findViewById(R.id.overlay_bookmark_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", note.getText().toString());
		// Nothing is written until Back: it saves the removal, returns 315 and shows the removal
		// toast.
		overlay.onBackPressed();
		assertEquals(315, shadowOf(overlay).getResultCode());
		assertEquals("Kejadian 1:3 was removed from bookmarks", ShadowToast.getTextOfLatestToast());
		assertFalse(LB_DBStore.isBookmarked(app, "INZNTVO2ET", 1, 1, 3));
		// No colour is left for chapter 1 once the bookmark is gone.
		assertTrue(LB_DBStore.getNoteColors(app, "INZNTVO2ET", 1, 1).isEmpty());

		// In the list: a long press asks, then deletes the bookmark with its note and colour.
		BookmarkActivity bookmarks = bookmarks();
		ListView list = bookmarks.getListView();
		assertEquals(1, list.getAdapter().getCount());
		// The long press goes through the list's own listener, as a user's press would.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(LB_DBStore.getBookmarks(app).isEmpty());
		assertEquals("", LB_DBStore.getNote(app, "INZNTVO2ET", 1, 2, 5));
		assertTrue(LB_DBStore.getNoteColors(app, "INZNTVO2ET", 1, 2).isEmpty());
		// After the deletion the list screen finishes.
		assertTrue(bookmarks.isFinishing());

		// With no bookmark stored the list shows this alert, and its neutral button finishes the
		// screen.
		bookmarks = bookmarks();
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You have no bookmarks yet.", String.valueOf(shadowOf(none).getMessage()));
		none.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(bookmarks.isFinishing());
	}

	@Test
	public void clearingANoteOrUntickingABareBookmarkIsSavedOnBack() throws Exception {
		bookmark(1, 3, "Burung-burung bernyanyi di pohon tinggi dekat sungai.", "");
		// Stores a bookmark at 1:2 and deletes its note, leaving a bookmark with no note.
		LB_DBStore.deleteNote(app, bookmark(1, 2, "Angin sepoi bertiup di atas air.", ""));
		BibleActivity reader = AppStart.open(new Intent(app, BibleActivity.class));
		OverlayActivity overlay = tapVerse(reader, "3").get();
		((EditText) overlay.findViewById(R.id.overlay_notetext)).setText("");
		overlay.onBackPressed();
		assertEquals(315, shadowOf(overlay).getResultCode());
		assertEquals("", LB_DBStore.getNote(app, "INZNTVO2ET", 1, 1, 3));
		assertTrue(LB_DBStore.isBookmarked(app, "INZNTVO2ET", 1, 1, 3));

		overlay = tapVerse(reader, "2").get();
		// Unticking a bookmark that has no note still asks for confirmation, and Back then removes
		// it.
		overlay.findViewById(R.id.overlay_bookmark_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		overlay.onBackPressed();
		assertFalse(LB_DBStore.isBookmarked(app, "INZNTVO2ET", 1, 1, 2));
	}

	@Test
	public void shareFromTheOverlayPostsTheVerseAndItsLink() throws Exception {
		BibleActivity reader = AppStart.open(new Intent(app, BibleActivity.class));
		OverlayActivity overlay = tapVerse(reader, "2").get();
		overlay.findViewById(R.id.overlay_share_button).performClick();
		// The share button starts an activity whose intent carries the tapped Verse as the "verse"
		// extra.
		Intent share = shadowOf(overlay).getNextStartedActivity();
		Verse verse = (Verse) share.getSerializableExtra("verse");
		assertEquals("Kejadian 1:2", verse.getLocationString());
		Robolectric.buildActivity(FacebookActivity.class, share).setup();
		// FacebookActivity asks for confirmation before posting; the post is checked through the
		// message logged under the tag "Facebook".
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String post = ShadowLog.getLogsForTag("Facebook").get(0).msg;
		// The post is the location, a comma, the verse text, a blank line and the verse's URL.
		assertEquals("POST me/feed " + verse.getLocationString() + ", " + verse.verse + "\n\n" + verse.getURL(), post);
		assertTrue(post.contains("Angin sepoi bertiup di atas air."));
	}

	@Test
	public void anAudioBookmarkIsStoredAndDeleted() {
		AudioBookmark ab = new AudioBookmark();
		ab.damId = "INZNTVN2DA";
		ab.bookName = "Matius";
		ab.bookNumber = 40;
		ab.chapterNumber = 1;
		ab.time = 65000;
		LB_DBStore.storeAudioBookmark(app, ab);
		AudioBookmark stored = LB_DBStore.getAudioBookmarks(app).get(0);
		assertEquals("INZNTVN2DA Matius 1 65000", stored.damId + " " + stored.bookName + " " + stored.chapterNumber + " " + stored.time);
		// deleteBookmark also takes an AudioBookmark and removes it from the audio bookmark list.
		LB_DBStore.deleteBookmark(app, stored);
		assertTrue(LB_DBStore.getAudioBookmarks(app).isEmpty());
	}

	/** Opens the bookmark list with SyncAPIService bound for real, as bindService would. */
	private BookmarkActivity bookmarks() {
		Intent intent = new Intent(app, SyncAPIService.class);
		SyncAPIService service = Robolectric.buildService(SyncAPIService.class, intent).create().get();
		// bindService from the list will hand back this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncAPIService.class),
				service.onBind(intent));
		BookmarkActivity list = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
		// Runs the list's posted work, such as filling its rows, before the test reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}
}
