/*
 * Keeps the app's local data in one SQLite database: the language and volume catalogue, books,
 * chapter lists, verse text, bookmarks, notes and highlights, audio bookmarks, reading programs
 * with their daily compositions, reminders, messages, films, downloaded audio files and
 * per-language digit translations. Each public static method opens its own connection through
 * DatabaseHelper, runs SQL built from the constant strings below, and closes that connection
 * before it returns. Overloads that take a SQLiteDatabase let a caller run several lookups on one
 * open connection. Most methods are static synchronized, so those calls are serialised on the
 * class within one process. Tables are created by checkDBTables rather than by the helper's
 * onCreate, so it must run on a fresh database before the other calls, and many lookups match a
 * dam id by a LIKE prefix of its first six, seven or eight characters plus "%".
 */
package com.mitemex.android.in.bibleis.utility;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.mitemex.android.in.bibleis.BibleIs;
import com.mitemex.android.in.bibleis.BookChapterActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Holds no instance state; every member is static, and the class's only job is to group the
 * schema, the query text and the access methods around the shared database file.
 */
public class LB_DBStore
{
    public static final String LOG_TAG = "LB_DBStore";
    public static final int ACTION_COMPLETED = 2000;

    // Database information
    public static final int DATABASE_VER = 6;
    
    // TABLE (language_table) INFO
    public static final String TABLE_LANG = "language_table";
    /**
     * One row per volume from storeVolumes, keyed in practice by dam_id; storeLanguages also adds
     * placeholder rows that carry only a name and an ISO code, with an empty dam_id and empty
     * media fields.
     */
    private static final String CREATE_TABLE_LANG = "create table IF NOT EXISTS " + TABLE_LANG +
        " (" +
        "_id integer primary key autoincrement, " +
        "language_name text not null, " +
        "language_name_english text not null, " +
        "language_iso text, " +
        "media text, " +
        "media_type text, " +
        "version_code text, " +
        "version_name text, " +
        "volume_name text, " +
        "right_to_left text, " +
        "dam_id text not null, " + 
        "isdownloaded int not null);";
    /**
     * Has the same columns as the main language table, so moveTempTableToLanguages can swap it in
     * by renaming.
     */
    public static final String TABLE_LANG_TEMP = "language_table_temp";
    private static final String CREATE_TABLE_LANG_TEMP = "create table IF NOT EXISTS " + TABLE_LANG_TEMP +
        " (" +
        "_id integer primary key autoincrement, " +
        "language_name text not null, " +
        "language_name_english text not null, " +
        "language_iso text, " +
        "media text, " +
        "media_type text, " +
        "version_code text, " +
        "version_name text, " +
        "volume_name text, " +
        "right_to_left text, " +
        "dam_id text not null, " + 
        "isdownloaded int not null);";
    public static final String COL_LANG_NAME = "language_name";
    private static final String COL_LANG_ISO = "language_iso";
    private static final String COL_LANG_MEDIA = "media";
    private static final String COL_LANG_MEDIA_TYPE = "media_type";
    private static final String COL_LANG_VER_CODE = "version_code";
    private static final String COL_LANG_VER_NAME = "version_name";
    private static final String COL_LANG_VOL_NAME = "volume_name";
    private static final String COL_LANG_RIGHT_LEFT = "right_to_left";
    public static final String COL_LANG_NAME_ENGLISH = "language_name_english";
    /**
     * The three family keys are not columns of the schema above; storeVolumes reads them from each
     * volume's JSON, and checkDBTables adds a column with this English-family name when it
     * upgrades an older table.
     */
    private static final String COL_LANG_FAMILY_ENGLISH = "language_family_english";
    private static final String COL_LANG_FAMILY_ISO = "language_family_iso";
    private static final String COL_LANG_FAMILY_NAME = "language_family_name";
    private static final String COL_LANG_DAM_ID = "dam_id";
    private static final String COL_LANG_IS_DOWNLOADED = "isdownloaded";
    /**
     * Columns that storeVolumes copies from each volume object; three of them are read from the
     * family keys instead of their own names, and the rest are read under the same key as the
     * column.
     */
    private static String[] LANG_COL_NAMES = {COL_LANG_NAME, COL_LANG_NAME_ENGLISH, COL_LANG_ISO, COL_LANG_MEDIA,
        COL_LANG_MEDIA_TYPE, COL_LANG_VER_CODE, COL_LANG_VER_NAME, COL_LANG_VOL_NAME, COL_LANG_IS_DOWNLOADED,
        COL_LANG_RIGHT_LEFT, COL_LANG_DAM_ID};
    /**
     * Returns every column, so getLangNameToCodeMap reads values by column name rather than by
     * position.
     */
    private static final String QUERY_GET_ALL_LANG_INFO =
        "SELECT * FROM " + TABLE_LANG;
    /**
     * Pairs are distinct on both name and ISO code, so a name that has two codes is counted twice
     * by getNLanguages.
     */
    private static final String QUERY_GET_DISTINCT_LANG =
        "SELECT DISTINCT " + COL_LANG_NAME + ", " + COL_LANG_ISO +
        " FROM " + TABLE_LANG +
        " ORDER BY " + COL_LANG_NAME + " ASC";
    /**
     * Fallback for a database whose language table still has an older column in place of
     * language_name; getNLanguages uses it only when the current query fails with "no such
     * column".
     */
    private static final String QUERY_GET_DISTINCT_LANG_BACK_COMPAT =
        "SELECT DISTINCT enlanguage" +
        " FROM " + TABLE_LANG +
        " ORDER BY enlanguage ASC";
    private static final String QUERY_GET_LANG_NAMES =
        "SELECT DISTINCT " + COL_LANG_NAME + ", " + COL_LANG_NAME_ENGLISH +
        " FROM " + TABLE_LANG +
        " ORDER BY " + COL_LANG_NAME + " ASC";
    /**
     * Takes a LIKE pattern such as "ABCDEFO2%" and keeps only rows whose media is audio.
     */
    private static final String QUERY_GET_AUDIO_DAM_ID =
        "SELECT " + COL_LANG_DAM_ID + " FROM " +
            TABLE_LANG + " WHERE " + COL_LANG_DAM_ID +
            " LIKE ? and MEDIA='audio'";
    /**
     * The placeholder sits inside double quotes, where SQLite reads it as literal text, so
     * getLanguagesBySearch swaps that quoted piece for a bare "?" before running the query.
     */
    private static final String QUERY_GET_LANG_NAME_BY_SEARCH =
        "SELECT DISTINCT " + COL_LANG_NAME + ", " + COL_LANG_NAME_ENGLISH +
        " FROM " + TABLE_LANG +
        " WHERE " + COL_LANG_NAME + " LIKE \"?%\"" +
        " ORDER BY " + COL_LANG_NAME + " ASC";
    /**
     * Returns every dam id stored under an exact native language name, including the empty dam id
     * of placeholder rows.
     */
    private static final String QUERY_GET_DAM_IDS_FOR_LANGUAGE = "SELECT DISTINCT " +
        COL_LANG_DAM_ID + " FROM " + TABLE_LANG + " WHERE " + COL_LANG_NAME + "=?";
    /**
     * Used with a pattern built as six characters, "%", the eighth character and "%", so both
     * testaments of one version match.
     */
    private static final String QUERY_GET_DAM_IDS_FOR_ROOT = "SELECT DISTINCT " +
        COL_LANG_DAM_ID + " FROM " + TABLE_LANG + " WHERE " + COL_LANG_DAM_ID + " LIKE ?";
    /**
     * The second placeholder is either "text" or "audio", chosen by getDamIdFromRoot.
     */
    private static final String QUERY_GET_DAM_ID_FOR_ROOT = "SELECT DISTINCT " +
        COL_LANG_DAM_ID + " FROM " + TABLE_LANG + " WHERE " + COL_LANG_DAM_ID + " LIKE ? AND " +
        COL_LANG_MEDIA + "=?";
    /**
     * Same SQL as the next query; both expect a LIKE pattern rather than a full dam id.
     */
    private static final String QUERY_GET_VERSIONS_FOR_DAM_ID =
        "SELECT * FROM " + TABLE_LANG + " WHERE " + COL_LANG_DAM_ID + " LIKE ?";
    private static final String QUERY_GET_LANGUAGE_INFO_BY_DAM_ID =
        "SELECT * FROM " + TABLE_LANG + " WHERE " + COL_LANG_DAM_ID + " LIKE ?";
    /**
     * Rows whose downloaded flag is 1, which updateBibleVersionDownloaded and setDownloaded set
     * only on text rows.
     */
    private static final String QUERY_GET_DOWNLOADED_BIBLES =
        "SELECT DISTINCT " + COL_LANG_DAM_ID + ", " + COL_LANG_VOL_NAME +
        " FROM " + TABLE_LANG + " where " + COL_LANG_IS_DOWNLOADED + "=1";
    /**
     * Matches any row whose media is audio under the given pattern; getCount above zero is read as
     * "audio exists".
     */
    private static final String QUERY_CHECK_IF_HAS_AUDIO =
        "SELECT * FROM " + TABLE_LANG +
        " WHERE " + COL_LANG_DAM_ID + " LIKE ? AND " + COL_LANG_MEDIA + "='audio'";
    private static final String QUERY_GET_LANG_FROM_CODE =
        "SELECT " + COL_LANG_NAME + " FROM " + TABLE_LANG +
        " WHERE " + COL_LANG_ISO + "=?";
    private static final String QUERY_GET_CODE_FROM_LANG =
        "SELECT " + COL_LANG_ISO + " FROM " + TABLE_LANG +
        " WHERE " + COL_LANG_NAME + "=?";
    /**
     * Compares the dam id with "=", so a full dam id is required here and a pattern with "%" would
     * match nothing.
     */
    private static final String QUERY_IS_BIBLE_DOWNLOADED =
        "SELECT " + COL_LANG_NAME + " FROM " + TABLE_LANG +
        " WHERE " + COL_LANG_IS_DOWNLOADED + "=1 AND " + COL_LANG_DAM_ID + "=?";
    private static final String QUERY_GET_DAM_IDS_FOR_ISO_LANGUAGE =
        "SELECT " + COL_LANG_DAM_ID + " FROM " + TABLE_LANG +
        " WHERE " + COL_LANG_ISO + "=?";

    // TABLE (book_table) INFO
    private static final String TABLE_BOOK = "book_table";
    /**
     * dam_id here holds only the first seven characters of a volume's dam id, as storeBooks
     * truncates it; queries match it with LIKE on a six- or seven-character prefix.
     */
    private static final String CREATE_TABLE_BOOK = "create table IF NOT EXISTS " + TABLE_BOOK +
        " (" +
        "_id integer primary key autoincrement, " +
        "book_order int not null, " +
        "number_of_chapters int not null, " +
        "book_name text not null, " +
        "book_id int not null, " +
        "dam_id text not null);";
    private static final String COL_BOOK_NUMBER = "book_order";
    private static final String COL_BOOK_NAME = "book_name";
    private static final String COL_BOOK_ID = "book_id";
    private static final String COL_BOOK_CHAPTERS = "number_of_chapters";
    private static final String COL_BOOK_DAM_ID = "dam_id";
    private static final String QUERY_GET_BOOKS =
        "SELECT * FROM " + TABLE_BOOK + " WHERE " + COL_BOOK_DAM_ID + " LIKE ?" +
        " ORDER BY " + COL_BOOK_NUMBER + " ASC";
    private static final String QUERY_GET_BOOK_NAME_BY_ID_AND_NUMBER =
        "SELECT " + COL_BOOK_NAME + " FROM " + TABLE_BOOK +
        " WHERE " + COL_BOOK_DAM_ID + " LIKE ? AND " + COL_BOOK_NUMBER + "=?";
    private static final String QUERY_GET_BOOK_ID_FROM_NUMBER =
        "SELECT " + COL_BOOK_ID + " FROM " + TABLE_BOOK +
        " WHERE " + COL_BOOK_NUMBER + "=? AND " + COL_BOOK_DAM_ID + " LIKE ?";
    /**
     * COLLATE NOCASE makes the book-name comparison ignore ASCII case, so "genesis" finds
     * "Genesis".
     */
    private static final String QUERY_GET_BOOK_ID_FROM_NAME =
        "SELECT " + COL_BOOK_ID + " FROM " + TABLE_BOOK +
        " WHERE " + COL_BOOK_NAME + "=? COLLATE NOCASE AND " + COL_BOOK_DAM_ID + " LIKE ?";
    private static final String QUERY_GET_BOOK_NUMBER_BY_ID_AND_BOOK_ID =
        "SELECT " + COL_BOOK_NUMBER + " FROM " + TABLE_BOOK +
        " WHERE " + COL_BOOK_DAM_ID + " LIKE ? AND " + COL_BOOK_ID + "=?";
    private static final String QUERY_GET_BOOK_NAME_BY_ID_AND_BOOK_ID =
        "SELECT " + COL_BOOK_NAME + " FROM " + TABLE_BOOK +
        " WHERE " + COL_BOOK_DAM_ID + " LIKE ? AND " + COL_BOOK_ID + "=?";
    /**
     * This query and the two after it list distinct values across every dam id in the table; they
     * serve as column-existence probes and as counts for hasAllBookIds.
     */
    private static final String QUERY_CHECK_BOOK_NUMBERS =
        "SELECT DISTINCT " + COL_BOOK_NUMBER + " FROM " + TABLE_BOOK;
    private static final String QUERY_CHECK_DAM_ID_ROOT =
        "SELECT DISTINCT " + COL_BOOK_DAM_ID + " FROM " + TABLE_BOOK;
    private static final String QUERY_CHECK_BOOK_IDS =
        "SELECT DISTINCT " + COL_BOOK_ID + " FROM " + TABLE_BOOK;
    private static final String QUERY_CHECK_BOOK_ID_FOR_DAM =
        "SELECT * FROM " + TABLE_BOOK +
        " WHERE " + COL_BOOK_DAM_ID + " LIKE ? AND " + COL_BOOK_ID + "=?";
    private static final String QUERY_GET_DAM_IDS_FROM_BOOK_ID =
        "SELECT DISTINCT " + COL_BOOK_DAM_ID + " FROM " + TABLE_BOOK +
        " WHERE " + COL_BOOK_DAM_ID + " LIKE ? AND " + COL_BOOK_ID + "=?";
    /**
     * Used only after a probe query fails with "no such column", to bring a book table from an
     * older schema up to date; SQLite allows a column with no declared type.
     */
    private static final String ALTER_ADD_BOOK_IDS =
        "ALTER TABLE " + TABLE_BOOK + " ADD COLUMN " + COL_BOOK_ID;
    private static final String ALTER_ADD_DAM_ID_ROOT =
        "ALTER TABLE " + TABLE_BOOK + " ADD COLUMN " + COL_BOOK_DAM_ID;

    // TABLE (chapters_table) INFO
    private static final String TABLE_CHAP = "chapters_table";
    /**
     * One row per dam id and book id, whose chapter_data is the JSON array of that book's chapter
     * objects written by storeChaptersByBook.
     */
    private static final String CREATE_TABLE_CHAP = "create table IF NOT EXISTS " + TABLE_CHAP +
        " (" +
        "_id integer primary key autoincrement, " +
        "dam_id text not null, " +
        "book_id text not null, " +
        "chapter_data text not null);";
    private static final String COL_CHAP_DATA = "chapter_data";
    private static final String COL_CHAP_DAM_ID = "dam_id";
    private static final String COL_CHAP_BOOK_ID = "book_id";
    private static final String QUERY_GET_CHAPTERS =
        "SELECT " + COL_CHAP_DATA +
        " FROM " + TABLE_CHAP +
        " WHERE " + COL_CHAP_DAM_ID + " LIKE ? AND " + COL_CHAP_BOOK_ID + "=?";
    /**
     * Reads the chapter count from the book table, not from chapters_table, so it works before any
     * chapter list has been stored.
     */
    private static final String QUERY_GET_N_CHAPTERS =
        "SELECT " + COL_BOOK_CHAPTERS +
        " FROM " + TABLE_BOOK +
        " WHERE " + COL_BOOK_DAM_ID + " LIKE ? AND " + COL_BOOK_ID + "=?";
    
    // TABLE (bookmark_table) INFO
    private static final String TABLE_BMRK = "bookmark_table";
    /**
     * dam_id is declared int but receives text dam ids; SQLite keeps non-numeric text in an
     * integer-affinity column as text, so LIKE on the id still works.
     */
    private static final String CREATE_TABLE_BMRK = "create table IF NOT EXISTS " + TABLE_BMRK +
        " (" +
        "_id integer primary key autoincrement, " +
        "dam_id int not null, " +
        "book_name text not null, " +
        "book_number int not null, " +
        "chapter_number int not null, " +
        "verse_number int not null, " +
        "verse text not null, " +
        "timestamp date);";
    private static final String COL_BMRK_DAM_ID = "dam_id";
    private static final String COL_BMRK_BOOK_NAME = "book_name";
    private static final String COL_BMRK_BOOK_NUMBER = "book_number";
    private static final String COL_BMRK_CHAPTER_NUMBER = "chapter_number";
    private static final String COL_BMRK_VERSE_NUMBER = "verse_number";
    private static final String COL_BMRK_VERSE = "verse";
    private static final String COL_BMRK_TIMESTAMP = "timestamp";
    private static final String QUERY_GET_BOOKMARKS = "SELECT * FROM " + TABLE_BMRK +
        " ORDER BY _id ASC";
    /**
     * Bound with a seven-character dam id prefix plus "%", so a bookmark made in one volume shows
     * up in any volume sharing that prefix.
     */
    private static final String QUERY_IS_BOOKMARK = "SELECT * FROM " + TABLE_BMRK +
        " WHERE " + COL_BMRK_DAM_ID +
            " LIKE ? AND " + COL_BMRK_BOOK_NUMBER +
            "=? AND " + COL_BMRK_CHAPTER_NUMBER +
            "=? AND " + COL_BMRK_VERSE_NUMBER + "=?";
            
    /**
     * Holds only a WHERE clause, passed to db.delete; deleteNote reuses it on note_table because
     * both tables use the same column names.
     */
    private static final String QUERY_DELETE_BOOKMARK =
        COL_BMRK_DAM_ID +
        " LIKE ? AND " + COL_BMRK_BOOK_NUMBER +
        "=? AND " + COL_BMRK_CHAPTER_NUMBER +
        "=? AND " + COL_BMRK_VERSE_NUMBER + "=?";
        
    // TABLE (note_table) INFO
    private static final String TABLE_NOTE = "note_table";
    /**
     * Holds both notes and highlights: one row per verse, where note_text is the note (possibly
     * empty) and note_color the highlight colour (possibly empty).
     */
    private static final String CREATE_TABLE_NOTE = "create table IF NOT EXISTS " + TABLE_NOTE +
        " (" +
        "_id integer primary key autoincrement, " + 
        "dam_id int not null, " +
        "book_name text not null, " +
        "book_number int not null, " + 
        "chapter_number int not null, " +
        "verse_number int not null, " +
        "note_text text not null, " +
        "note_color text not null, " +
        "timestamp date);";
    private static final String COL_NOTE_NOTETEXT = "note_text", COL_NOTE_COLOR = "note_color";
    private static final String COL_NOTE_DAM_ID = "dam_id";
    private static final String COL_NOTE_BOOK_NAME = "book_name";
    private static final String COL_NOTE_BOOK_NUMBER = "book_number";
    private static final String COL_NOTE_CHAPTER_NUMBER = "chapter_number";
    private static final String COL_NOTE_VERSE_NUMBER = "verse_number";
    private static final String COL_NOTE_TIMESTAMP = "timestamp";
    /**
     * SELECT * keeps the column order of the CREATE statement, which getNoteColors depends on:
     * index 5 is verse_number and index 7 is note_color.
     */
    private static final String QUERY_GET_NOTES = "SELECT * FROM " + TABLE_NOTE +
        " WHERE " + COL_NOTE_DAM_ID +
        " LIKE ? AND " + COL_NOTE_BOOK_NUMBER +
        "=? AND " + COL_NOTE_CHAPTER_NUMBER + "=?";
    private static final String QUERY_GET_ALL_NOTES = 
        "SELECT * FROM " + TABLE_NOTE + " WHERE " + COL_NOTE_NOTETEXT + " IS NOT NULL";
    /**
     * Column order fixes the indexes getHighlights reads: 0 dam id, 1 book name, 2 book number, 3
     * chapter, 4 verse, 5 colour, 6 timestamp.
     */
    private static final String QUERY_GET_ALL_HIGHLIGHTS = "SELECT " +
        COL_NOTE_DAM_ID + ", " + COL_NOTE_BOOK_NAME + ", " +
        COL_NOTE_BOOK_NUMBER + ", " + COL_NOTE_CHAPTER_NUMBER + ", " +
        COL_NOTE_VERSE_NUMBER + ", " + COL_NOTE_COLOR + ", " + COL_NOTE_TIMESTAMP +
        " FROM " + TABLE_NOTE;
    private static final String QUERY_GET_NOTE = "SELECT * FROM " + TABLE_NOTE +
        " WHERE " + COL_NOTE_DAM_ID +
            " LIKE ? AND " + COL_NOTE_BOOK_NUMBER +
            "=? AND " + COL_NOTE_CHAPTER_NUMBER +
            "=? AND " + COL_NOTE_VERSE_NUMBER + "=?";
    
    // TABLE (audio_bookmark_table) INFO
    private static final String TABLE_ADBM = "audio_bookmark_table";
    /**
     * Audio bookmarks keep a playback position in the time column and a dam id in stocknumber, so
     * one chapter can have several bookmarks at different times.
     */
    private static final String CREATE_TABLE_ADBM = "create table IF NOT EXISTS " + TABLE_ADBM +
        " (" +
        "_id integer primary key autoincrement, " +
        "stocknumber int not null, " +
        "book_name text not null, " +
        "book_number int not null, " +
        "chapter_number int not null, " +
        "time int not null, " +
        "timestamp date);";
    private static final String COL_ADBM_BOOK_NAME = "book_name";
    private static final String COL_ADBM_BOOK_NUMBER = "book_number";
    private static final String COL_ADBM_CHAPTER_NUMBER = "chapter_number";
    private static final String COL_ADBM_TIME = "time";
    /**
     * Column order here fixes the indexes that getAudioBookmarks reads: 0=dam id, 1=book name,
     * 2=book number, 3=chapter, 4=time.
     */
    private static final String QUERY_GET_AUDIO_BOOKMARKS = "SELECT stocknumber, " +
        COL_ADBM_BOOK_NAME + ", " + COL_ADBM_BOOK_NUMBER + ", " + COL_ADBM_CHAPTER_NUMBER + ", " +
        COL_ADBM_TIME + ", " + COL_BMRK_TIMESTAMP + " FROM " + TABLE_ADBM +
        " ORDER BY _id ASC";
    /**
     * Four placeholders, with stocknumber (the bookmark's dam id) first.
     */
    private static final String QUERY_DELETE_AUDIO_BOOKMARK = "stocknumber=? AND " + COL_ADBM_BOOK_NUMBER +
        "=? AND " + COL_ADBM_CHAPTER_NUMBER +
        "=? AND " + COL_ADBM_TIME + "=?";
    
    // TABLE (verse_table) INFO
    private static final String TABLE_VRSE = "verse_table";
    /**
     * One row per downloaded chapter; verses holds the JSON array of that chapter's verse objects
     * written by storeVerses.
     */
    private static final String CREATE_TABLE_VRSE = "create table IF NOT EXISTS " + TABLE_VRSE +
        " (" +
        "_id integer primary key autoincrement, " +
        "dam_id int not null, " +
        "book_id text not null, " +
        "book_order int not null, " +
        "chapter_id int not null, " +
        "verses text not null);";
    private static final String COL_VRSE_DAM_ID = "dam_id";
    private static final String COL_VRSE_BOOK_ID = "book_id";
    private static final String COL_VRSE_BOOK_NUMBER = "book_order";
    private static final String COL_VRSE_CHAPTER_NUMBER = "chapter_id";
    private static final String COL_VRSE_VERSES = "verses";
    /**
     * DISTINCT collapses rows holding identical verse text; callers read only the first remaining
     * row.
     */
    private static final String QUERY_GET_VERSES =
        "SELECT DISTINCT " + COL_VRSE_VERSES +
        " FROM " + TABLE_VRSE +
        " WHERE " + COL_VRSE_DAM_ID + " LIKE ? AND " + COL_VRSE_BOOK_ID + "=? AND " +
        COL_VRSE_CHAPTER_NUMBER +
        "=?";
    /**
     * Matches the full dam id with "=", so each row counts as one locally stored chapter of
     * exactly that volume.
     */
    private static final String QUERY_GET_LOCAL_CHAPTERS = "SELECT * FROM " + TABLE_VRSE +
        " WHERE " + COL_VRSE_DAM_ID + "=?";
    private static final String QUERY_GET_VERSE_DAM_IDS =
        "SELECT DISTINCT " + COL_VRSE_DAM_ID + " FROM " + TABLE_VRSE;
    private static final String QUERY_GET_LOCAL_CHAPTERS_FOR_BOOK = "SELECT * FROM " + TABLE_VRSE +
        " WHERE " + COL_VRSE_DAM_ID + "=? AND " + COL_VRSE_BOOK_NUMBER + "=?" +
        " ORDER BY " + COL_VRSE_CHAPTER_NUMBER + " ASC";
    /**
     * Distinct book numbers in ascending order, so moveToLast yields the highest book number and
     * getCount the number of books.
     */
    private static final String QUERY_GET_LOCAL_BOOKS = 
        "SELECT DISTINCT " + COL_VRSE_BOOK_NUMBER + " FROM " + TABLE_VRSE +
        " WHERE " + COL_VRSE_DAM_ID + "=?" +
        " ORDER BY " + COL_VRSE_BOOK_NUMBER + " ASC";
    /**
     * book_order is NOT NULL, so COALESCE always yields it and rows are ordered by book number
     * alone; within a book, the chapter order is left to SQLite.
     */
    private static final String QUERY_GET_BOOK_AND_CHAPTER_NUMBERS =
        "SELECT " + COL_VRSE_BOOK_ID + ", " + COL_VRSE_BOOK_NUMBER + ", " + COL_VRSE_CHAPTER_NUMBER +
        " FROM " + TABLE_VRSE +
        " WHERE " + COL_VRSE_DAM_ID + " LIKE ?" +
        " ORDER BY COALESCE(" + COL_VRSE_BOOK_NUMBER + ", " + COL_VRSE_CHAPTER_NUMBER + ") ASC";
    
    // TABLE (composition_table) INFO
    private static final String TABLE_COMP = "composition_table";
    /**
     * One row per reading assignment (program, day, book, chapter); _id follows insertion order,
     * which getNextComposition and getPrevComposition step through by adding or subtracting one.
     */
    private static final String CREATE_TABLE_COMP = "create table IF NOT EXISTS " + TABLE_COMP +
        " (" +
        "_id integer primary key autoincrement, " +
        "program_id int not null, " +
        "day int not null, " +
        "book_id text not null, " +
        "chapter_id int not null, " +
        "completed int not null);";
    private static final String COL_COMP_PROGRAM_ID = "program_id";
    private static final String COL_COMP_PROGRAM_DAY = "day";
    private static final String COL_COMP_BOOK_ID = "book_id";
    private static final String COL_COMP_CHAPTER_NUMBER = "chapter_id";
    private static final String COL_COMP_COMPLETED = "completed";
    private static final String QUERY_GET_COMP_BY_ID =
        "SELECT * FROM " + TABLE_COMP + " WHERE _id=?";
    private static final String QUERY_GET_PROG_COMPS_FOR_DAY = "SELECT * FROM " + TABLE_COMP +
        " WHERE " + COL_COMP_PROGRAM_ID +
        "=? AND " + COL_COMP_PROGRAM_DAY +
        "=? ORDER BY _id ASC";
    private static final String QUERY_GET_PROG_COMPS_FOR_PROGRAM = "SELECT * FROM " + TABLE_COMP +
        " WHERE " + COL_COMP_PROGRAM_ID +
        "=?";
    /**
     * completed is 0 or 1, so this selects the readings still to do across the whole program.
     */
    private static final String QUERY_GET_INCOMPLETE_PROG_COMPS = "SELECT * FROM " + TABLE_COMP +
        " WHERE " + COL_COMP_PROGRAM_ID + "=? AND " + COL_COMP_COMPLETED + "=0";
    private static final String QUERY_GET_TOTAL_DAYS_FOR_COMP = "SELECT DISTINCT " + COL_COMP_PROGRAM_DAY +
        " FROM " + TABLE_COMP + " WHERE " + COL_COMP_PROGRAM_ID + "=?";
    private static final String QUERY_GET_INCOMPLETE_DAYS_FOR_COMP = "SELECT DISTINCT " + COL_COMP_PROGRAM_DAY +
        " FROM " + TABLE_COMP + " WHERE " + COL_COMP_COMPLETED + "=0 AND " + COL_COMP_PROGRAM_ID + "=?";
    private static final String QUERY_GET_INCOMPLETE_PROG_COMPS_FOR_DAY = "SELECT * FROM " + TABLE_COMP +
        " WHERE " + COL_COMP_PROGRAM_ID + "=? AND " + COL_COMP_PROGRAM_DAY + "=? AND " +
        COL_COMP_COMPLETED + "=0";
    /**
     * Several rows with the same program, day and chapter number would all match;
     * getPrevComposition uses the first returned.
     */
    private static final String QUERY_GET_COMP_ID = "SELECT _id FROM " + TABLE_COMP +
        " WHERE " + COL_COMP_PROGRAM_ID + "=? AND " + COL_COMP_PROGRAM_DAY + "=? AND " +
        COL_COMP_CHAPTER_NUMBER + "=?";
    
    // TABLE (programs_table) INFO
    private static final String TABLE_PROGRAMS = "programs_table";
    /**
     * program_id is the server's id for the program, distinct from the row's own _id.
     */
    private static final String CREATE_TABLE_PROGRAMS = "create table IF NOT EXISTS " + TABLE_PROGRAMS +
        " (" +
        "_id integer primary key autoincrement, " +
        "program_id int not null, " +
        "name text, " + 
        "description text, " + 
        "days int);";
    public static final String COL_PROGRAM_ID = "program_id";
    public static final String COL_PROGRAM_NAME = "name";
    public static final String COL_DESCRIPTION = "description";
    public static final String COL_PROGRAM_DAYS = "days";
    private static final String QUERY_GET_PROGRAM = "SELECT * FROM " + TABLE_PROGRAMS +
        " WHERE " + COL_PROGRAM_ID + "=?";
    private static final String QUERY_GET_ALL_PROGRAMS = "SELECT * FROM " + TABLE_PROGRAMS +
        " ORDER BY " + COL_PROGRAM_ID + " ASC";
    
    // TABLE (message_table) INFO
    private static final String TABLE_MSG = "message_table";
    private static final String COL_MSG_ID = "message_id";
    private static final String COL_MSG_TITLE = "message_title";
    private static final String COL_MSG_SUMMARY = "message_summary";
    private static final String COL_MSG_BODY = "message_body";
    private static final String COL_MSG_DATE = "message_date";
    private static final String COL_MSG_READ = "message_read";
    private static final String COL_MSG_DELETED = "message_deleted";
    /**
     * The message table has no query constants; its SQL is built inline in the message methods,
     * and message_deleted marks hidden messages without removing them.
     */
    private static final String CREATE_TABLE_MSG = "create table IF NOT EXISTS " + TABLE_MSG +
        " (" +
        "_id integer primary key autoincrement, " +
        COL_MSG_ID + " int not null, " +
        COL_MSG_TITLE + " text, " + 
        COL_MSG_SUMMARY + " text, " + 
        COL_MSG_BODY + " text, " + 
        COL_MSG_DATE + " date, " + 
        COL_MSG_READ + " int, " +
        COL_MSG_DELETED + " int);";
    
    // TABLE (film_table) INFO
    private static final String TABLE_FILM = "film_table";
    private static final String COL_FILM_ID = "film_id";
    private static final String COL_FILM_TITLE = "film_title";
    private static final String COL_FILM_LANG = "film_language";
    private static final String COL_FILM_CHAPTERS = "film_chapters";
    private static final String COL_FILM_URL = "film_url";
    private static final String COL_FILM_VIEWED = "film_viewed";
    /**
     * film_chapters holds a JSON object mapping a book id to an object that maps a chapter number
     * to an array, which getFilmsForChapter parses.
     */
    private static final String CREATE_TABLE_FILM = "create table IF NOT EXISTS " + TABLE_FILM +
        " (" +
        "_id integer primary key autoincrement, " +
        COL_FILM_ID + " int not null, " +
        COL_FILM_TITLE + " text, " + 
        COL_FILM_LANG + " text, " + 
        COL_FILM_CHAPTERS + " text, " + 
        COL_FILM_URL + " text, " + 
        COL_FILM_VIEWED + " int);";
    /**
     * The LIKE pattern "%book_id%" is only a text prefilter on the JSON; getFilmsForChapter then
     * parses each match to confirm the chapter.
     */
    private static final String QUERY_GET_FILMS_FOR_BOOK = "SELECT " + COL_FILM_ID + ", " +
        COL_FILM_CHAPTERS + " FROM " + TABLE_FILM +
        " WHERE " + COL_FILM_CHAPTERS + " LIKE ? AND " + COL_FILM_LANG + "=?";
    private static final String QUERY_GET_FILM_IDS_FOR_LANGUAGE = "SELECT " + COL_FILM_ID +
        " FROM " + TABLE_FILM + " WHERE " + COL_FILM_LANG + "=?";
    private static final String QUERY_GET_FILM_BY_LANGUAGE_AND_ID = "SELECT * FROM " + TABLE_FILM +
        " WHERE " + COL_FILM_LANG + "=? AND " + COL_FILM_ID + "=?";
    
    // TABLE (audio_table) INFO
    private static final String TABLE_AUDIO = "audio_table";
    private static final String COL_AUDIO_DAM_ID = "audio_dam_id";
    private static final String COL_AUDIO_BOOK_ID = "audio_book_id";
    private static final String COL_AUDIO_CHAPTER = "audio_chapter";
    private static final String COL_AUDIO_FILENAME = "audio_filename";
    /**
     * One row per downloaded audio chapter file, with the chapter's dam id and book id as stored
     * by storeAudioFile.
     */
    private static final String CREATE_TABLE_AUDIO = "create table IF NOT EXISTS " + TABLE_AUDIO +
        " (" +
        "_id integer primary key autoincrement, " +
        COL_AUDIO_DAM_ID + " text, " +
        COL_AUDIO_BOOK_ID + " text, " + 
        COL_AUDIO_CHAPTER + " int, " + 
        COL_AUDIO_FILENAME + " text);";
    /**
     * The dam id is matched by an eight-character prefix plus "%", built in getAudioFile.
     */
    private static final String QUERY_GET_AUDIO_FILENAME = "SELECT " + COL_AUDIO_FILENAME +
        " FROM " + TABLE_AUDIO +
        " WHERE " + COL_AUDIO_DAM_ID + " LIKE ?" +
        "  AND " + COL_AUDIO_BOOK_ID + "=?" +
        "  AND " + COL_AUDIO_CHAPTER + "=?";
    private static final String QUERY_GET_DOWNLOADED_AUDIO_CHAPTERS = "SELECT * FROM " +
        TABLE_AUDIO;
    private static final String QUERY_GET_AUDIO_DAM_IDS =
        "SELECT DISTINCT " + COL_AUDIO_DAM_ID + " FROM " + TABLE_AUDIO;
    
    // TABLE (numbers_table) INFO
    private static final String TABLE_NUMBERS = "numbers_table";
    private static final String COL_NUMBER_NUMBER = "number";
    private static final String COL_NUMBER_NUMBER_TRANSLATED = "number_translated";
    private static final String COL_NUMBER_LANG_CODE = "lang_code";
    /**
     * Each row maps one ASCII digit ("0" to "9") to its written form for one language code; a full
     * set is exactly ten rows.
     */
    private static final String CREATE_TABLE_NUMBERS = "create table IF NOT EXISTS " + TABLE_NUMBERS +
        " (" +
        "_id integer primary key autoincrement, " +
        COL_NUMBER_NUMBER + " text, " +
        COL_NUMBER_NUMBER_TRANSLATED + " text, " +
        COL_NUMBER_LANG_CODE + " text);";
    /**
     * Reverse lookup from a translated digit back to its ASCII digit, used one character at a time
     * by getOriginalDigit.
     */
    private static final String QUERY_GET_ORIGINAL_NUMBER_FOR_LANGUAGE = "SELECT " + COL_NUMBER_NUMBER +
        " FROM " + TABLE_NUMBERS +
        " WHERE " + COL_NUMBER_NUMBER_TRANSLATED + "=? AND " + COL_NUMBER_LANG_CODE + "=?";
    private static final String QUERY_GET_ALL_NUMBERS_FOR_LANGUAGE =
        "SELECT * FROM " + TABLE_NUMBERS + " WHERE " + COL_NUMBER_LANG_CODE + "=?";
    
    // TABLE (program_reminders_table) INFO
    private static final String TABLE_PROGRAM_REMINDERS = "program_reminders_table";
    private static final String COL_REMINDER_PROG_ID = "program_id";
    private static final String COL_REMINDER_TIME = "time";
    private static final String COL_REMINDER_REPEAT = "repeat";
    private static final String COL_REMINDER_NOTIFY_VIBRATE = "notify_vibrate";
    private static final String COL_REMINDER_NOTIFY_LED = "notify_led";
    private static final String COL_REMINDER_NOTIFY_SOUND = "notify_sound";
    /**
     * notify_sound is declared int but storeProgramReminder writes a string into it; SQLite keeps
     * such text as text.
     */
    private static final String CREATE_TABLE_PROGRAM_REMINDERS = "create table IF NOT EXISTS " +
        TABLE_PROGRAM_REMINDERS + " (_id integer primary key autoincrement, " +
        COL_REMINDER_PROG_ID + " int, " +
        COL_REMINDER_TIME + " int, " +
        COL_REMINDER_REPEAT + " int, " +
        COL_REMINDER_NOTIFY_VIBRATE + " int, " +
        COL_REMINDER_NOTIFY_LED + " int, " +
        COL_REMINDER_NOTIFY_SOUND + " int);";
    private static final String QUERY_GET_ALL_REMINDER_IDS = "SELECT _id FROM " +
        TABLE_PROGRAM_REMINDERS;
    private static final String QUERY_GET_REMINDER_IDS_FOR_PROGRAM = "SELECT _id FROM " +
        TABLE_PROGRAM_REMINDERS + " WHERE " + COL_REMINDER_PROG_ID + "=?";
    private static final String QUERY_GET_PROGRAM_REMINDER = "SELECT * FROM " +
        TABLE_PROGRAM_REMINDERS + " WHERE  _id=?";
   
    // DATABASE HELPER
    public static class DatabaseHelper extends SQLiteOpenHelper {
        
        /**
         * Opens the main database file; every access method here creates a fresh helper and closes
         * the database it returns.
         */
        public DatabaseHelper(Context context){
            super(context, "bibleis_db", null, DATABASE_VER);
            // DO NOT CREATE OR UPGRADE TABLES HERE
            Log.d("SOMEStuff", context.getClass().getSimpleName());
        }
        
        /**
         * Opens a database under another name in the app's database directory; reloadDefaultData
         * uses it for its temporary copy.
         */
        public DatabaseHelper(Context context, String db_name){
            super(context, db_name, null, DATABASE_VER);
            // DO NOT CREATE OR UPGRADE TABLES HERE
            Log.d("SOMEStuff", context.getClass().getSimpleName());
        }
        
        /**
         * Creates no tables; on a fresh file the tables appear only once checkDBTables runs.
         */
        @Override
        public void onCreate(SQLiteDatabase db){
            Log.d(LOG_TAG, "Creating BibleIs database.");
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops and recreates only the language and film tables; other tables keep their rows,
            // and any that are missing are created later by checkDBTables.
            Log.d(LOG_TAG, "Upgrading BibleIs database from version " + oldVersion + " to version " + newVersion);
            // onCreate only logs, so this call adds no tables.
            onCreate(db);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_LANG);
            db.execSQL(CREATE_TABLE_LANG);
            
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILM);
            db.execSQL(CREATE_TABLE_FILM);
            // The fixed default dam id is cut to its first six characters plus "%", so verse and
            // book rows of both testaments of that version are removed.
            String default_dam_id_root = "INZNTVO2ET".substring(0, 6) + "%";
            db.delete(TABLE_VRSE, COL_VRSE_DAM_ID + " LIKE ?", new String[] {default_dam_id_root});
            db.delete(TABLE_BOOK, COL_BOOK_DAM_ID + " LIKE ?", new String[] {default_dam_id_root});
        }
        
    }
   
    /**
     * Opening through the helper first runs onCreate or onUpgrade as needed, so the version read
     * is the one the file holds afterwards.
     */
    public static synchronized int getDBVer(Context context){
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        int ver = db.getVersion();
        db.close();
        return ver;
    }
    
    /**
     * Convenience wrapper that opens a writable connection, creates or updates the tables, and
     * closes it.
     */
    public static synchronized void checkDBTables(Context context) {
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        checkDBTables(db);
        db.close();
    }
    
    /**
     * Every CREATE uses IF NOT EXISTS, so this can run on each start without touching existing
     * rows.
     */
    public static synchronized void checkDBTables(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_LANG);
        try {
            // Probe query: selecting the English-name column throws SQLiteException on a language
            // table from an older schema, which triggers the ALTER statements below.
            Cursor c = db.rawQuery("SELECT " + COL_LANG_NAME_ENGLISH + " FROM " + TABLE_LANG, new String[] {});
            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "Updating Language Table");
            // Adds the English name and the English family columns; the probe only checked the
            // first, so both are added together.
            db.execSQL("ALTER TABLE " + TABLE_LANG + " ADD COLUMN " + COL_LANG_NAME_ENGLISH + " TEXT;");
            db.execSQL("ALTER TABLE " + TABLE_LANG + " ADD COLUMN " + COL_LANG_FAMILY_ENGLISH + " TEXT;");
        }
        db.execSQL(CREATE_TABLE_BOOK);
        
        db.execSQL(CREATE_TABLE_CHAP);
        // Removes a table named chapter_table, which is distinct from the chapters_table created
        // just above.
        db.execSQL("DROP TABLE IF EXISTS chapter_table");
        db.execSQL(CREATE_TABLE_BMRK);
        db.execSQL(CREATE_TABLE_NOTE);
        db.execSQL(CREATE_TABLE_ADBM);
        db.execSQL(CREATE_TABLE_COMP);
        db.execSQL(CREATE_TABLE_PROGRAMS);
        db.execSQL(CREATE_TABLE_MSG);
        db.execSQL(CREATE_TABLE_FILM);
        db.execSQL(CREATE_TABLE_AUDIO);
        db.execSQL(CREATE_TABLE_NUMBERS);
        db.execSQL(CREATE_TABLE_PROGRAM_REMINDERS);
        db.execSQL(CREATE_TABLE_VRSE);
    }
    
    /**
     * Empties the language table by dropping and recreating it, which also resets the
     * autoincrement _id.
     */
    public static synchronized void deleteAllLanguages(Context context) {
        String dSQL = "DROP TABLE IF EXISTS " + TABLE_LANG;
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        db.execSQL(dSQL);
        db.execSQL(CREATE_TABLE_LANG);
        db.close();
    }
    
    /**
     * Opens a writable connection for the overload that does the merging.
     */
    public static synchronized void storeLanguages(Context context, JSONArray languages) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        storeLanguages(db, languages);
        db.close();
    }
    
    /**
     * Merges a language list from the API into the language table without touching rows that
     * already match. It builds native name to ISO codes from the API, compares it with the stored
     * name to codes map, inserts a placeholder row for each new (name, code) pair, then deletes
     * stored pairs the API no longer lists. Example: API {A: x, y}, stored {A: x; B: z} inserts
     * (A, y) and deletes (B, z).
     */
    @SuppressWarnings("unchecked")
    public static synchronized void storeLanguages(SQLiteDatabase db, JSONArray languages) {
        // getLanguageNames keeps only names that have both a native and an English name, so a
        // stored name lacking an English name is not in this set and its pairs are inserted again.
        Set<String> stored_language_names = getLanguageNames(db).keySet();
        Map<String,Set<String>> api_lang_map = new TreeMap<String,Set<String>>();
        Map<String,String> english_names = new HashMap<String,String>();
        // A null or empty array leaves api_lang_map empty, which also skips the cleanup below, so
        // such input never deletes rows.
        for (int i = 0; languages != null && i < languages.size(); i++) {
            JSONObject language = (JSONObject)languages.get(i);
            if (language != null) {
                String language_name;
                // Family fields win over the plain ones, so volumes of one family are grouped
                // under the family name and code.
                if (language.containsKey("language_family_name")) {
                    language_name = language.getString("language_family_name");
                } else {
                    language_name = language.getString("language_name");
                }
                String language_iso;
                if (language.containsKey("language_family_iso")) {
                    language_iso = language.getString("language_family_iso");
                } else {
                    language_iso = language.getString("language_iso");
                }
                // Entries that lack language_family_english store an empty English name, as the
                // column may not be null.
                String english_name = language.getString("language_family_english");
                english_names.put(language_name, english_name != null ? english_name : "");
                // An entry with no name or no ISO code still records an English name above but
                // adds no pair, so it produces no row.
                if (language_name != null && language_iso != null) {
                    Set<String> iso_codes; 
                    if (api_lang_map.containsKey(language_name)) {
                        iso_codes = api_lang_map.get(language_name);
                    } else {
                        iso_codes = new TreeSet<String>();
                    }
                    iso_codes.add(language_iso);
                    api_lang_map.put(language_name, iso_codes);
                }
            }
        }
        // Read after the API loop from the current table, including placeholder and volume rows;
        // the cleanup deletes by name and code from this snapshot.
        Map<String,Set<String>> name_map = LB_DBStore.getLangNameToCodeMap(db);
        ContentValues values = new ContentValues();
        for (String language_name : api_lang_map.keySet()) {
            Set<String> api_lang_codes = api_lang_map.get(language_name);
            for (String language_iso : api_lang_codes) {
                boolean add_language = true;
                // Only a name already in stored_language_names can be skipped, and only when its
                // stored codes already contain this code.
                if (stored_language_names.contains(language_name)) {
                    Set<String> codes;
                    if (name_map.containsKey(language_name)) {
                        codes = name_map.get(language_name);
                    } else {
                        codes = new TreeSet<String>();
                    }
                    if (!codes.contains(language_iso)) {
                        add_language = true;
                    } else {
                        add_language = false;
                    }
                }
                if (add_language) {
                    // The same ContentValues object is reused for each row and cleared after each
                    // insert, so no value carries into the next row.
                    values.put(COL_LANG_NAME, language_name);
                    if (english_names.containsKey(language_name)) {
                        values.put(COL_LANG_NAME_ENGLISH, english_names.get(language_name));
                    }
                    values.put(COL_LANG_ISO, language_iso);
                    // Volume-specific columns are left empty; storeVolumes later adds real rows
                    // for the volumes of each language.
                    values.put(COL_LANG_MEDIA, "");
                    values.put(COL_LANG_MEDIA_TYPE, "");
                    values.put(COL_LANG_VER_CODE, "");
                    values.put(COL_LANG_VER_NAME, "");
                    values.put(COL_LANG_VOL_NAME, "");
                    values.put(COL_LANG_IS_DOWNLOADED, 0);
                    values.put(COL_LANG_RIGHT_LEFT, false);
                    values.put(COL_LANG_DAM_ID, "");
                    // insertOrThrow raises SQLiteException on a constraint failure, which aborts
                    // the rest of the merge and is not caught here.
                    db.insertOrThrow(TABLE_LANG, null, values);
                    values.clear();
                }
            }
        }
        // Cleanup: remove stored languages that the API no longer lists
        if (!api_lang_map.isEmpty()) {
            for (String language_name : stored_language_names) {      
                Set<String> stored_codes;
                if (name_map.containsKey(language_name)) {
                    stored_codes = name_map.get(language_name);
                } else {
                    stored_codes = new TreeSet<String>();
                }
                // api_codes is null when the API lacks this name; the containsKey check in the
                // condition below is evaluated first, so contains is not called on null.
                Set<String> api_codes = api_lang_map.get(language_name);
                for (String iso : stored_codes) {
                    if (!(api_lang_map.containsKey(language_name) && api_codes.contains(iso))) {
                        // Deletes every row with this exact name and code, including volume rows
                        // added by storeVolumes.
                        db.delete(TABLE_LANG, COL_LANG_NAME + "=? AND " + COL_LANG_ISO + "=?", new String[] {language_name, iso});
                    }
                }
            }
        }
        db.close();
    }
    
    /**
     * Writes into the main language table rather than the temporary one.
     */
    public static void storeVolumes(Context context, JSONArray volumes, boolean delete_invalid) throws SQLiteDiskIOException {
        LB_DBStore.storeVolumes(context, volumes, delete_invalid, false);
    }
    
    /**
     * Groups volumes by family name, optionally clears each language's rows first, then inserts
     * one row per volume whose status is "live", copying the LANG_COL_NAMES values. Unlike most
     * methods this one is not synchronized; each delete and insert goes through a synchronized
     * helper that opens its own connection. With temp_table true, rows go to language_table_temp
     * and no per-dam-id delete is done.
     */
    @SuppressWarnings("unchecked")
    public static void storeVolumes(Context context, JSONArray volumes, boolean delete_invalid, boolean temp_table) throws SQLiteDiskIOException {
        Map<String,JSONArray> language_map = new HashMap<String,JSONArray>();
        // volumes must not be null, and each element is cast to JSONObject.
        for (int i = 0; i < volumes.size(); i++) {
            JSONObject volume = (JSONObject)volumes.get(i);
            String lang_name = volume.getString(COL_LANG_FAMILY_NAME);
            if (!language_map.containsKey(lang_name)) {
                language_map.put(lang_name, new JSONArray());
            }
            JSONArray volumes_arr = language_map.get(lang_name);
            volumes_arr.add(volume);
        }
        ContentValues values = new ContentValues();
        for (String lang_name : language_map.keySet()) { 
            if (delete_invalid) {
                // With delete_invalid, every row under this family name goes before its volumes
                // are re-added, so volumes the API no longer lists disappear.
                LB_DBStore.deleteLanguage(context, lang_name);
            }
            JSONArray volumes_arr = language_map.get(lang_name);
            for (int i = 0; i < volumes_arr.size(); i++) {
                JSONObject volume = (JSONObject)volumes_arr.get(i);
                if (volume != null) {
                    // Puts an Integer 0 into the caller's JSON object so the copy below stores
                    // isdownloaded as 0 for each new row.
                    volume.put(COL_LANG_IS_DOWNLOADED, 0);
                    if (!temp_table) {
                        try {
                            String dam_id = volume.getString("dam_id");
                            // Removing rows with the same dam id first keeps one row per dam id
                            // when a volume is stored again.
                            LB_DBStore.deleteDamId(context, dam_id);
                        } catch (SQLiteException e){
                            e.printStackTrace();
                        }
                    }
                    String status_key_name;
                    String status_val_name;
                    // The two literals differ, so this is never true and volumes are always
                    // filtered on status equal to "live".
                    if ("2".equals("1")) {
                        status_key_name = "enabled";
                        status_val_name = "true";
                    } else {
                        status_key_name = "status";
                        status_val_name = "live";
                    }
                    try {
                        // A status that is not a String throws ClassCastException, which is not
                        // caught here.
                        String status = (String)volume.get(status_key_name);
                        if (status != null && status.equals(status_val_name)) {
                            for (int j = 0; j < LANG_COL_NAMES.length; j++){
                                String col_name = LANG_COL_NAMES[j];
                                String input_col_name;
                                if (col_name.equals(COL_LANG_NAME)) {
                                    input_col_name = COL_LANG_FAMILY_NAME;
                                } else if (col_name.equals(COL_LANG_ISO)) {
                                    input_col_name = COL_LANG_FAMILY_ISO;
                                } else if (col_name.equals(COL_LANG_NAME_ENGLISH)) {
                                    input_col_name = COL_LANG_FAMILY_ENGLISH;
                                } else {
                                    input_col_name = col_name;
                                }
                                // Values that are neither null, String nor Integer, such as Long
                                // or Boolean, leave that column unset for this row.
                                Object col_val = volume.get(input_col_name);
                                if (col_val == null) {
                                   // A missing key stores an empty string, which satisfies the NOT
                                   // NULL columns such as dam_id.
                                   values.put(col_name, ""); 
                                } else if (col_val instanceof String) {
                                    values.put(col_name, (String)col_val);
                                } else if (col_val instanceof Integer) {
                                    values.put(col_name, (Integer)col_val);
                                }
                            }
                            // Each row opens and closes its own connection; with temp_table true
                            // the temporary table is created on first use.
                            LB_DBStore.insertVolume(context, values, temp_table);
                            values.clear();
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    
    /**
     * Replaces the language table with the temporary one; call it only after storeVolumes with
     * temp_table true has inserted at least one row, since that is where the temporary table is
     * created.
     */
    public static synchronized void moveTempTableToLanguages(Context context) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        db.execSQL("DROP TABLE " + TABLE_LANG);
        db.execSQL("ALTER TABLE " + TABLE_LANG_TEMP + " RENAME TO " + TABLE_LANG);
        db.close();
    }
    
    /**
     * Removes every row with this exact native name, whether it is a placeholder or a volume.
     */
    private static synchronized void deleteLanguage(Context context, String language_name) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        db.delete(TABLE_LANG, COL_LANG_NAME + "=?", new String[] {language_name});
        db.close();
    }
    
    private static synchronized void deleteDamId(Context context, String dam_id) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        db.delete(TABLE_LANG, COL_LANG_DAM_ID + "=?", new String[] {dam_id});
        db.close();
    }
    
    /**
     * Opens a connection per call; when writing to the temporary table it first creates that table
     * if it does not exist.
     */
    private static synchronized void insertVolume(Context context, ContentValues values, boolean temp_table) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        String table_name = temp_table ? TABLE_LANG_TEMP : TABLE_LANG;
        if (temp_table) {
            db.execSQL(LB_DBStore.CREATE_TABLE_LANG_TEMP);
        }
        db.insertOrThrow(table_name, null, values);
        db.close();
    }
    
    /**
     * Returns the native name of the first row with this ISO code, or "English" when no row
     * matches or the query throws SQLiteException.
     */
    public static synchronized String getLangNameFromCode(Context context, String iso3_code) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        String language = "English";
        try {
            Cursor c = db.rawQuery(QUERY_GET_LANG_FROM_CODE, new String[] {iso3_code});
            if (c.moveToFirst()){
                language = c.getString(0);
            }
            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        db.close();
        return language;
    }
    
    /**
     * Builds native name to sorted ISO codes from every row, using the caller's connection without
     * closing it; a query error yields whatever was built before it, usually an empty map.
     */
    public static synchronized Map<String,Set<String>> getLangNameToCodeMap(SQLiteDatabase db){
        Map<String,Set<String>> name_map = new TreeMap<String,Set<String>>();
        try {
            Cursor c = db.rawQuery(QUERY_GET_ALL_LANG_INFO, new String[] {});
            while (c.moveToNext()){
                String lang_name = c.getString(c.getColumnIndex(COL_LANG_NAME));
                String lang_iso = c.getString(c.getColumnIndex(COL_LANG_ISO));
                Set<String> codes;
                if (name_map.containsKey(lang_name)){
                    codes = name_map.get(lang_name);
                } else {
                    codes = new TreeSet<String>();
                }
                codes.add(lang_iso);
                name_map.put(lang_name, codes);
            }
            c.close();
        } catch (SQLiteException e){
            e.printStackTrace();
        }
        return name_map;
    }
    
    /**
     * Returns every ISO code stored under this exact native name, sorted; an empty set when none
     * match or the query fails.
     */
    public static synchronized Set<String> getLangCodesFromName(Context context, String language_name) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Set<String> codes = new TreeSet<String>();
        try {
            Cursor c = db.rawQuery(QUERY_GET_CODE_FROM_LANG, new String[] {language_name});
            while (c.moveToNext()){
                codes.add(c.getString(0));
            }
            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        db.close();
        return codes;
    }
    
    /**
     * Only the keys are used; each key is a dam id prefix. Example: key "ABCDEFO" marks every text
     * row whose dam id starts with it as downloaded; audio rows stay unchanged.
     */
    public static synchronized void setDownloaded(Context context, Map<String,String> downloaded) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        for (String dam_id_root : downloaded.keySet()) {
            // The value put is the same on each pass, so the ContentValues is set up again inside
            // the loop without harm.
            values.put(COL_LANG_IS_DOWNLOADED, 1);
            db.update(TABLE_LANG, values, COL_LANG_DAM_ID + " LIKE ? AND " +
                    COL_LANG_MEDIA + "='text'", new String[] {dam_id_root + "%"});
        }
        db.close();
    }
    
    /**
     * Counts distinct (native name, ISO code) pairs. A "no such column" error retries with the
     * older query; a missing table leaves c null and the NullPointerException from getCount is
     * caught, giving 0; any other SQLiteException is rethrown after closing.
     */
    @SuppressWarnings("deprecation")
    public static synchronized int getNLanguages(Context context){
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        
        Cursor c = null;
        try {
            c = db.rawQuery(QUERY_GET_DISTINCT_LANG, null);
        } catch (SQLiteException e) {
            if (e.getMessage().contains("no such column")) {
                c = db.rawQuery(QUERY_GET_DISTINCT_LANG_BACK_COMPAT, null);
            } else if (e.getMessage().contains("no such table")) {
                e.printStackTrace();
            } else {
                db.close();
                throw e;
            }
        }
        int size = 0;
        try {
            size = c.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (c != null) {
            c.close();
        }
        db.close();
        return size;
    }
    
    /**
     * Opens a connection for the overload that reads the names and closes it afterwards.
     */
    public static synchronized Map<String, String> getLanguageNames(Context context){
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Map<String, String> language_names = LB_DBStore.getLanguageNames(db);
        db.close();
        return language_names;
    }
    
    /**
     * Maps native name to English name, skipping rows where either is null or empty. A missing
     * table returns an empty map; other SQLite errors are rethrown as a new SQLiteException
     * without the first message. The cursor is not closed on the early return.
     */
    public static synchronized Map<String, String> getLanguageNames(SQLiteDatabase db){
        Map<String, String> languages = new TreeMap<String, String>();
        Cursor c;
        try {
            c = db.rawQuery(QUERY_GET_LANG_NAMES, null);
            while (c.moveToNext()){
                String lang_name = c.getString(c.getColumnIndex(COL_LANG_NAME));
                String english_name = c.getString(c.getColumnIndex(COL_LANG_NAME_ENGLISH));
                // Skip languages without both a native name and an English name
                if (lang_name != null && english_name != null && !lang_name.equals("") && !english_name.equals("")) {
                    languages.put(lang_name, english_name);
                }
            }
        } catch (SQLiteException e) {
            if (e.getMessage().contains("no such table")) {
                return languages;
            } else {
                throw new SQLiteException();
            }
        }
        c.close();
        return languages;
    }
    
    /**
     * Maps native name to ISO code, skipping empty values; when one name has several codes, the
     * row read last replaces earlier ones.
     */
    @SuppressWarnings("deprecation")
    public static synchronized Map<String, String> getDistinctLanguages(Context context){
        Map<String, String> toRet = new TreeMap<String, String>();
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(QUERY_GET_DISTINCT_LANG, null);
            while (c.moveToNext()){
                String lang_name = c.getString(0);
                String lang_iso = c.getString(1);
                if(lang_name != null && lang_iso != null && !lang_name.equals("") && !lang_iso.equals("")) {
                    toRet.put(lang_name, lang_iso);
                }
            }
        } catch (SQLiteException e) {
            if (e.getMessage().contains("no such table")){
                return toRet;
            } else {
                throw new SQLiteException();
            }
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }
        db.close();
        return toRet;
    }
    
    /**
     * Matches native names that start with the trimmed search text; SQLite's LIKE ignores ASCII
     * case, so " fr " matches names starting "Fr". Errors are printed and give the partial or
     * empty result.
     */
    public static synchronized Map<String, String> getLanguagesBySearch(Context context, String search){
        Map<String, String> languages = new TreeMap<String, String>();
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = null;
        try {
            // Turns the quoted literal in the query into a real placeholder so the bound search
            // argument is used.
            String query = QUERY_GET_LANG_NAME_BY_SEARCH.replace("\"?%\"", "?");
            c = db.rawQuery(query, new String[] {search.trim() + "%"});
            while (c.moveToNext()){
                String lang_name = c.getString(0);
                String english_name = c.getString(1);
                if (!lang_name.equals("")){
                    languages.put(lang_name, english_name);
                }
            }
        } catch (SQLiteException e){
            e.printStackTrace();
        }
        if (c != null) {
            c.close();
        }
        db.close();
        return languages;
    }
    
    /**
     * Opens a connection for the overload and closes it afterwards.
     */
    public static synchronized TreeMap<String, String> getDownloadedBibles(Context context, boolean from_lang_table){
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        TreeMap<String, String> downloaded_bibles = LB_DBStore.getDownloadedBibles(db, from_lang_table);
        db.close();
        return downloaded_bibles;
    }
    
    /**
     * Lists downloaded versions in two forms. From the language table: key is six characters, "%",
     * the eighth character, "%" and value the volume name, so "ABCDEFO2ET" gives "ABCDEF%2%". From
     * the verse table: value is that pattern and key its first eight characters, "ABCDEF%2". Each
     * dam id read must be at least eight characters long.
     */
    public static synchronized TreeMap<String, String> getDownloadedBibles(SQLiteDatabase db, boolean from_lang_table){
        TreeMap<String, String> toRet = new TreeMap<String, String>();
        try {
            if (from_lang_table) {
                Cursor c = db.rawQuery(LB_DBStore.QUERY_GET_DOWNLOADED_BIBLES, new String[] {});
                while (c.moveToNext()) {
                    String dam_id = c.getString(0).substring(0, 6) + "%" + c.getString(0).charAt(7) + "%";
                    toRet.put(dam_id, c.getString(1));
                }
                c.close();
            } else {
                Cursor c = db.rawQuery(QUERY_GET_VERSE_DAM_IDS, null);
                while (c.moveToNext()) {
                    String dam_id = c.getString(0);
                    if (dam_id != null) {
                        dam_id = dam_id.substring(0, 6) + "%" + dam_id.charAt(7) + "%";
                        toRet.put(dam_id.substring(0, 8), dam_id);
                    }
                }
                c.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        db.close();
        return toRet;
    }
    
    /**
     * A complete delete removes both testaments of the version.
     */
    public static synchronized void deleteBible(Context context, String damId) {
        LB_DBStore.deleteBible(context, damId, true);
    }
    
    /**
     * Deletes a downloaded version's book and verse rows and clears its downloaded flag. complete
     * gives "ABCDEF%2%" from "ABCDEFO2ET", covering both testaments; otherwise "ABCDEFO%" covers
     * only that testament. Dam ids of seven characters or fewer delete nothing.
     */
    public static synchronized void deleteBible(Context context, String damId, boolean complete) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        if (damId.length() > 7) {
            String damIdRoot;
            if (complete) {
                damIdRoot = damId.substring(0, 6) + "%" + damId.substring(7, 8) + "%"; // DAM_ID%[VN]%
            } else {
                damIdRoot = damId.substring(0, 7) + "%"; // DAMID%
            }
            db.execSQL("DELETE FROM " + TABLE_BOOK + " WHERE " + COL_BOOK_DAM_ID + " LIKE ?", new Object[] {damIdRoot});
            db.execSQL("DELETE FROM " + TABLE_VRSE + " WHERE " + COL_VRSE_DAM_ID + " LIKE ?", new Object[] {damIdRoot});
            // The pattern is passed on as a dam id: "ABCDEF%2%" becomes "ABCDEF%2" plus "%" again,
            // and "ABCDEFO%" becomes "ABCDEFO%%", both matching the same rows.
            updateBibleVersionDownloaded(db, damIdRoot, false);
        }
        db.close();
    }
    
    /**
     * Returns one Language per matching row, each describing a single text or audio volume of the
     * version; dam ids of nine characters or fewer return an empty list without opening the
     * database.
     */
    public static synchronized ArrayList<Language> getVersionsForDamId(Context context, String damId) {
        ArrayList<Language> toRet = new ArrayList<Language>();
        if (damId.length() > 9) {
            String damIdRoot = damId.substring(0, 6) + "%" + damId.substring(7, 8) + "%"; // DAM_ID%[VN]%
            SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
            Cursor c = db.rawQuery(QUERY_GET_VERSIONS_FOR_DAM_ID, new String[] {damIdRoot});
            while(c.moveToNext()) {
                Language li = new Language();
                li.versionCode = c.getString(c.getColumnIndex(LB_DBStore.COL_LANG_VER_CODE));
                li.volumeName = c.getString(c.getColumnIndex(LB_DBStore.COL_LANG_VOL_NAME));
                li.versionName = c.getString(c.getColumnIndex(LB_DBStore.COL_LANG_VER_NAME));
                li.damId = c.getString(c.getColumnIndex(LB_DBStore.COL_LANG_DAM_ID));
                li.languageName = c.getString(c.getColumnIndex(LB_DBStore.COL_LANG_NAME));
                
                String media = c.getString(c.getColumnIndex(LB_DBStore.COL_LANG_MEDIA));
                boolean isOT;
                // The seventh character of the dam id decides the testament: 'O' sets the OT
                // flags, any other character the NT flags.
                if (li.damId.charAt(6) == 'O') {
                    isOT = true;
                } else { // if 'N'
                    isOT = false;
                }
                // Only one flag pair is set per row, according to its media; rows with other media
                // values get no scripture or audio flags.
                if (media.equals("text")) {
                    li.hasOTScripture = isOT;
                    li.hasNTScripture = !isOT;
                } else if (media.equals("audio")) {
                    li.hasOTAudio = isOT ? true : false;
                    li.hasNTAudio = !isOT ? true : false;
                }
                toRet.add(li);
            }
            c.close();
            db.close();
        }
        return toRet;
    }
    
    /**
     * Cuts the dam id to at most eight characters and appends "%", so "ABCDEFO2ET" looks up audio
     * rows starting "ABCDEFO2".
     */
    public static synchronized ArrayList<String> getAudioDamId(Context context, String damId) {
        ArrayList<String> toRet = new ArrayList<String>();
        if (damId.length() > 8) {
            damId = damId.substring(0, 8);
        }
        damId += "%";
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(QUERY_GET_AUDIO_DAM_ID, new String[] {damId});
        while(c.moveToNext()) {
            toRet.add(c.getString(0));
        }
        c.close();
        db.close();
        return toRet;
    }
    
    /**
     * Opens a writable connection for the overload and closes it afterwards.
     */
    public static synchronized void updateBibleVersionDownloaded(Context context, String damId, boolean downloaded){
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        LB_DBStore.updateBibleVersionDownloaded(db, damId, downloaded);
        db.close();
    }
    
    /**
     * Sets or clears the downloaded flag on text rows under the first eight characters plus "%";
     * ids of seven characters or fewer change nothing. It uses the caller's connection and does
     * not close it.
     */
    public static synchronized void updateBibleVersionDownloaded(SQLiteDatabase db, String damId, boolean downloaded){
        ContentValues values = new ContentValues();
        if (damId.length() > 7) {
            String dam_id_root = damId.substring(0, 8) + "%";
            values.put(LB_DBStore.COL_LANG_IS_DOWNLOADED, downloaded ? 1 : 0);
            String whereClause = LB_DBStore.COL_LANG_DAM_ID + " LIKE ? AND " +
                    LB_DBStore.COL_LANG_MEDIA + "=?";
            String[] whereArgs = new String[] {dam_id_root, "text"};
            db.update(LB_DBStore.TABLE_LANG, values, whereClause, whereArgs);
        }
    }
    
    /**
     * True when a row with exactly this dam id has its downloaded flag set; false otherwise,
     * including when the id is a pattern.
     */
    public static synchronized boolean isBibleVersionDownloaded(Context context, String damId){
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(QUERY_IS_BIBLE_DOWNLOADED, new String[] {damId});
        boolean toRet;
        if (c.getCount() > 0) {
            toRet = true;
        } else {
            toRet = false;
        }
        c.close();
        db.close();
        return toRet;
    }
    
    /**
     * True only when the book table is not empty and has as many distinct book ids as distinct
     * book numbers, counted across all dam ids. A table without the book_id column leaves nBookIds
     * at 0 and gives false.
     */
    public static synchronized boolean hasAllBookIds(Context context) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(QUERY_CHECK_BOOK_NUMBERS, new String[] {});
        int nBooks = c.getCount();
        c.close();
        int nBookIds = 0;
        try {
            c = db.rawQuery(QUERY_CHECK_BOOK_IDS, new String[] {});
            nBookIds = c.getCount();
            c.close();
        } catch (SQLiteException e) {
        
        }
        db.close();
        return nBooks > 0 && nBookIds == nBooks ? true : false;
    }
    
    /**
     * Checks whether a book id exists under the dam id's first six characters, so either testament
     * edition counts; any error gives false.
     */
    public static synchronized boolean hasBookId(Context context, String dam_id, String bookId) {
        boolean rVal = false;
        String dam_id_root = dam_id.substring(0, 6) + "%";
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        try {
            Cursor c = db.rawQuery(QUERY_CHECK_BOOK_ID_FOR_DAM, new String[] {dam_id_root, bookId});
            if (c.getCount() > 0) {
                rVal = true;
            } else {
                rVal = false;
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();
        return rVal;
    }
    
    /**
     * Drops and recreates the book table with the current columns; the table must exist, as the
     * DROP has no IF EXISTS.
     */
    public static synchronized void clearBookTable(Context context) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        db.execSQL("DROP TABLE " + TABLE_BOOK);
        db.execSQL(CREATE_TABLE_BOOK);
        db.close();
    }
    
    /**
     * Adds the book_id column when missing, then writes each map entry's id to every row with that
     * book number, across all dam ids in the table.
     */
    public static synchronized void storeBookIds(Context context, Map<Integer,String> bookIds) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
            Cursor c = db.rawQuery(QUERY_CHECK_BOOK_IDS, new String[] {});
            c.close();
        } catch (SQLiteException e) {
            // Only the "no such column" error adds the column; other probe errors are swallowed
            // and the updates below are still attempted.
            if (e.getLocalizedMessage().contains("no such column: " + COL_BOOK_ID)) {
                db.execSQL(ALTER_ADD_BOOK_IDS);
            }
        }
        try {
            for (Integer book_number : bookIds.keySet()) {
                values.put(COL_BOOK_ID, bookIds.get(book_number));
                db.update(TABLE_BOOK, values, COL_BOOK_NUMBER + "=?", new String[] {String.valueOf(book_number)});
                values.clear();
            }
        } catch (SQLiteException e) {
            Log.d(LOG_TAG, "Exception: " + e.getLocalizedMessage());
        }
        db.close();
    }
    
    public static synchronized String getBookId(Context context, String dam_id, int book_number) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        String book_id = LB_DBStore.getBookId(db, dam_id, book_number);
        db.close();
        return book_id;
    }
    
    /**
     * Uses the caller's connection and returns the book id for a book number under the dam id's
     * six-character prefix, or null when no row matches or the query fails; dam_id must be at
     * least six characters.
     */
    public static synchronized String getBookId(SQLiteDatabase db, String dam_id, int book_number) {
        String book_id = null;
        String dam_id_root = dam_id.substring(0, 6) + "%";
        try {
            Cursor c = db.rawQuery(QUERY_GET_BOOK_ID_FROM_NUMBER, new String[] {String.valueOf(book_number), dam_id_root});
            if (c.getCount() > 0) {
                c.moveToNext();
                book_id = c.getString(0);
            }
            c.close();
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, e.getClass().getCanonicalName());
            Log.e(LOG_TAG, e.getLocalizedMessage());
        }
        return book_id;
    }
    
    /**
     * Opens a connection for the name lookup and closes it afterwards.
     */
    public static synchronized String getBookId(Context context, String dam_id, String book_name) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        String book_id = LB_DBStore.getBookId(db, dam_id, book_name);
        db.close();
        return book_id;
    }
    
    /**
     * Returns the book id whose name matches ignoring ASCII case, under the six-character prefix;
     * returns "" when dam_id is null, no row matches or the query fails. book_id starts as "", so
     * the first half of the check is always true.
     */
    public static synchronized String getBookId(SQLiteDatabase db, String dam_id, String book_name) {
        String book_id = "";
        if (book_id != null && dam_id != null) {
            String dam_id_root = dam_id.substring(0, 6) + "%";
            try {
                Cursor c = db.rawQuery(QUERY_GET_BOOK_ID_FROM_NAME, new String[] {book_name, dam_id_root});
                if (c.moveToNext()) {
                    book_id = c.getString(0);
                }
                c.close();
            } catch (SQLiteException e) {
                Log.e(LOG_TAG, e.getClass().getCanonicalName());
                Log.e(LOG_TAG, e.getLocalizedMessage());
            }
        }
        return book_id;
    }
    
    /**
     * An unknown name gives "" from getBookId, and getBookNumber then finds no row and returns 0.
     */
    public static synchronized int getBookNumberFromName(Context context, String dam_id, String book_name) {
        String book_id = LB_DBStore.getBookId(context, dam_id, book_name);
        return LB_DBStore.getBookNumber(context, dam_id, book_id);
    }
    
    /**
     * Example: with 50 chapters recorded, 0 and 51 are invalid and 1 to 50 are valid; a book
     * missing from the book table has 0 chapters, so every chapter is invalid.
     */
    public static synchronized boolean isValidChapter(Context context, String dam_id, String book_id, int chapter) {
        int nChapters = LB_DBStore.getNChapters(context, dam_id, book_id);
        return chapter > 0 && chapter <= nChapters ? true : false;
    }
    
    /**
     * The verse count comes from the stored verse JSON, so a chapter that has not been downloaded
     * has 0 verses and every verse in it is invalid.
     */
    public static synchronized boolean isValidVerse(Context context, String dam_id, String book_id, int chapter, int verse) {
        int nVerses = LB_DBStore.getNVerses(context, dam_id, book_id, chapter);
        return verse > 0 && isValidChapter(context, dam_id, book_id, chapter) && verse <= nVerses ? true : false;
    }
    
    /**
     * Opens a connection for the overload and closes it afterwards.
     */
    public static synchronized int getBookNumber(Context context, String damId, String bookId) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        int book_number = LB_DBStore.getBookNumber(db, damId, bookId);
        db.close();
        return book_number;
    }
    
    /**
     * Uses the caller's connection; returns the book number for a book id under the upper-cased
     * six-character prefix, or 0 when no row matches or the query fails. damId must be at least
     * six characters, as it is cut before the null check.
     */
    public static synchronized int getBookNumber(SQLiteDatabase db, String damId, String bookId) {
        int toRet = 0;
        String dam_id_root = damId.toUpperCase().substring(0, 6) + "%";
        if (damId != null && bookId != null) {
            try {
                Cursor c = db.rawQuery(QUERY_GET_BOOK_NUMBER_BY_ID_AND_BOOK_ID, new String[] {dam_id_root, bookId});
                if (c.moveToFirst()) {
                    toRet = c.getInt(0);
                }
                c.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
        return toRet;
    }
    
    /**
     * Returns the name for a book number under the six-character prefix, or "" when none matches.
     */
    public static synchronized String getBookName(Context context, String damId, int bookNumber) {
        String toRet = "";
        String dam_id_root = damId.toUpperCase().substring(0, 6) + "%";
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(QUERY_GET_BOOK_NAME_BY_ID_AND_NUMBER, new String[] {dam_id_root, String.valueOf(bookNumber)});
        if (c.moveToFirst()) {
            toRet = c.getString(0);
        }
        c.close();
        db.close();
        return toRet;
    }
    
    /**
     * Opens a connection for the overload and closes it afterwards.
     */
    public static synchronized String getBookName(Context context, String damId, String bookId) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        String book_name = LB_DBStore.getBookName(db, damId, bookId);
        db.close();
        return book_name;
    }

    /**
     * Uses the caller's connection without closing it; "" when no row matches.
     */
    public static synchronized String getBookName(SQLiteDatabase db, String damId, String bookId) {
        String toRet = "";
        String dam_id_root = damId.toUpperCase().substring(0, 6) + "%";
        Cursor c = db.rawQuery(QUERY_GET_BOOK_NAME_BY_ID_AND_BOOK_ID, new String[] {dam_id_root, bookId});
        if (c.moveToFirst()) {
            toRet = c.getString(0);
        }
        c.close();
        return toRet;
    }
    
    /**
     * Merges every row matching a pattern such as "ABCDEF%1ET" into one Language: descriptive
     * fields come from the first row, the downloaded and media flags are ORed across rows, and
     * damId ends as the last OT row's id, or the first row's when there is none. Example: rows
     * "ABCDEFN1ET" then "ABCDEFO1ET", both text, set both scripture flags and damId "ABCDEFO1ET".
     * Returns null when nothing matches.
     */
    public static synchronized Language getVersionInformationByDamId(SQLiteDatabase db, String damId) {
        Language toRet = null;
        Cursor c = db.rawQuery(LB_DBStore.QUERY_GET_LANGUAGE_INFO_BY_DAM_ID, new String[] {damId});
        while (c.moveToNext()) {
            if (c.isFirst()) {
                toRet = new Language();
                toRet.damId = null; // Filled in from the matching rows below
                toRet.versionCode = c.getString(c.getColumnIndexOrThrow(COL_LANG_VER_CODE));
                toRet.versionName = c.getString(c.getColumnIndexOrThrow(COL_LANG_VER_NAME));
                toRet.volumeName = c.getString(c.getColumnIndexOrThrow(COL_LANG_VOL_NAME));
                toRet.languageName = c.getString(c.getColumnIndexOrThrow(COL_LANG_NAME));
                toRet.languageISO = c.getString(c.getColumnIndexOrThrow(COL_LANG_ISO));
                toRet.mediaType = c.getString(c.getColumnIndexOrThrow(COL_LANG_MEDIA_TYPE));
                // Only the stored text "true" sets right-to-left; any other value leaves it false.
                toRet.isRightToLeft = c.getString(c.getColumnIndex(LB_DBStore.COL_LANG_RIGHT_LEFT)).equals("true");
            }
            if (toRet.isDownloaded == false) {
                toRet.isDownloaded = c.getInt(c.getColumnIndexOrThrow(COL_LANG_IS_DOWNLOADED)) == 1 ? true : false;
            }
            
            boolean isOT;
            String dam_id = c.getString(c.getColumnIndexOrThrow(LB_DBStore.COL_LANG_DAM_ID));
            // Any seventh character other than 'O' counts as New Testament.
            if (dam_id.charAt(6) == 'O') {
                isOT = true;
            } else {
                isOT = false;
            }
            
            boolean is_text = c.getString(c.getColumnIndexOrThrow(COL_LANG_MEDIA)).equals("text");
            // Each flag is only ever raised, never cleared, so once a row sets it later rows
            // cannot undo it.
            if (toRet.hasOTAudio == false) {
                toRet.hasOTAudio = isOT && !is_text;
            }
            if (toRet.hasNTAudio == false) {
                toRet.hasNTAudio = !isOT && !is_text;
            }
            if (toRet.hasOTScripture == false) {
                toRet.hasOTScripture = isOT && is_text;
            }
            if (toRet.hasNTScripture == false) {
                toRet.hasNTScripture = !isOT && is_text;
            }
            // An OT row always overwrites damId, while an NT row writes only into an empty one, so
            // OT ids are preferred.
            if (isOT || toRet.damId == null) {
                toRet.damId = dam_id;
            }
           
        }
        c.close();
        return toRet;
    }
    
    /**
     * Builds a pattern from the dam id and merges all matching rows like
     * getVersionInformationByDamId, but always returns a Language object, with default fields and
     * a null damId when nothing matches.
     */
    public static synchronized Language getLanguageInformationByDamId(Context context, String damId) {
        Language toRet = new Language();
        String dam_id_root = "";
        // Length seven gives "ABCDEF%"; eight or more gives "ABCDEF%2%" from "ABCDEFO2ET"; six or
        // fewer leave the pattern empty, which LIKE matches only against an empty dam id.
        if (damId.length() > 6) {
            dam_id_root = damId.substring(0, 6) + "%";
        }
        if (damId.length() > 7) {
            dam_id_root += damId.substring(7, 8) + "%"; // DAM_ID%[VN]%
        }
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(LB_DBStore.QUERY_GET_LANGUAGE_INFO_BY_DAM_ID, new String[] {dam_id_root});
        toRet.damId = null; // Filled in from the matching rows below
        while (c.moveToNext()) {
            if (c.isFirst()) {
                toRet.versionCode = c.getString(c.getColumnIndexOrThrow(LB_DBStore.COL_LANG_VER_CODE));
                toRet.versionName = c.getString(c.getColumnIndexOrThrow(LB_DBStore.COL_LANG_VER_NAME));
                toRet.volumeName = c.getString(c.getColumnIndexOrThrow(LB_DBStore.COL_LANG_VOL_NAME));
                toRet.languageName = c.getString(c.getColumnIndexOrThrow(LB_DBStore.COL_LANG_NAME));
                toRet.languageISO = c.getString(c.getColumnIndexOrThrow(LB_DBStore.COL_LANG_ISO));
                toRet.mediaType = c.getString(c.getColumnIndexOrThrow(LB_DBStore.COL_LANG_MEDIA_TYPE));
                toRet.isRightToLeft = c.getString(c.getColumnIndex(LB_DBStore.COL_LANG_RIGHT_LEFT)).equals("true");
            }
            if (toRet.isDownloaded == false) {
                toRet.isDownloaded = c.getInt(c.getColumnIndexOrThrow(COL_LANG_IS_DOWNLOADED)) == 1 ? true : false;
            }
            
            boolean isOT = true;
            // With a dam id of six characters or fewer every row counts as OT, since the row's
            // testament is never read.
            if (damId.length() > 6) {
                isOT = c.getString(c.getColumnIndexOrThrow(LB_DBStore.COL_LANG_DAM_ID)).substring(6, 7).equals("O") ? true : false;
            }
            if (isOT || toRet.damId == null) {
                toRet.damId = c.getString(c.getColumnIndexOrThrow(LB_DBStore.COL_LANG_DAM_ID));
            }
            
            boolean is_text = c.getString(c.getColumnIndexOrThrow(COL_LANG_MEDIA)).equals("text");
            if (toRet.hasOTAudio == false) {
                toRet.hasOTAudio = isOT && !is_text;
            }
            if (toRet.hasNTAudio == false) {
                toRet.hasNTAudio = !isOT && !is_text;
            }
            if (toRet.hasOTScripture == false) {
                toRet.hasOTScripture = isOT && is_text;
            }
            if (toRet.hasNTScripture == false) {
                toRet.hasNTScripture = !isOT && is_text;
            }
        }
        c.close();
        db.close();
        return toRet;
    }
    
    /**
     * Lists every stored dam id of the same version across both testaments, such as "ABCDEFO2ET"
     * and "ABCDEFN2DA" for "ABCDEFO2ET"; ids of nine characters or fewer give an empty set.
     */
    public static synchronized Set<String> getAssociatedDamIds(Context context, String damId) {
        Set<String> toRet = new TreeSet<String>();
        if (damId.length() > 9) {
            String damIdRoot = damId.substring(0, 6) + "%" + damId.substring(7, 8) + "%"; // DAM_ID%[VN]%
            SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
            Cursor c = db.rawQuery(QUERY_GET_DAM_IDS_FOR_ROOT, new String[] {damIdRoot});
            while(c.moveToNext()) {
                toRet.add(c.getString(0));
            }
            c.close();
            db.close();
        }
        return toRet;
    }
    
    /**
     * Distinct dam ids present in the verse table, meaning volumes with at least one downloaded
     * chapter; null ids are skipped.
     */
    public static synchronized Set<String> getLocalVerseDamIds(Context context) {
        Set<String> dam_ids = new TreeSet<String>();
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(QUERY_GET_VERSE_DAM_IDS, new String[] {});
        while (c.moveToNext()) {
            String dam_id = c.getString(0);
            if (dam_id != null) {
                dam_ids.add(c.getString(0));
            }
        }
        c.close();
        db.close();
        return dam_ids;
    }
    
    /**
     * Finds the book table's stored seven-character dam id holding this book id under the first
     * six characters, or "" when none; the order of several matches is not set by the query.
     */
    public static synchronized String getDamIdFromBookId(Context context, String dam_id_root, String book_id) {
        String dam_id = "";
        if (dam_id_root.length() > 6) {
            dam_id_root = dam_id_root.substring(0, 6);
        }
        dam_id_root += "%";
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(QUERY_GET_DAM_IDS_FROM_BOOK_ID, new String[] {dam_id_root, book_id});
        if (c.moveToFirst()) {
            dam_id = c.getString(0);
        }
        c.close();
        db.close();
        return dam_id;
    }
    
    /**
     * Collects the first three characters of each dam id stored under this native name; ids of
     * three characters or fewer, including empty placeholder ids, are skipped.
     */
    public static synchronized Set<String> getLanguageCodes(Context context, String language) {
        Set<String> lang_codes = new HashSet<String>();
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(QUERY_GET_DAM_IDS_FOR_LANGUAGE, new String[] {language});
        if (c != null) {
            while (c.moveToNext()) {
                String dam_id = c.getString(0);
                if (dam_id != null && dam_id.length() > 3) {
                    lang_codes.add(dam_id.substring(0, 3));
                }
            }
        }
        c.close();
        db.close();
        return lang_codes;
    }
    
    /**
     * Opens a connection for the overload and closes it afterwards.
     */
    public static synchronized String getDamIdFromRoot(Context context, String dam_id_root, boolean text) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        String dam_id = LB_DBStore.getDamIdFromRoot(db, dam_id_root, text);
        db.close();
        return dam_id;
    }
    
    /**
     * Turns a root into a prefix: eight or more characters keep eight, exactly seven keep seven,
     * shorter roots stay whole, then "%" is added; "ABCDEFO2ET" gives "ABCDEFO2%". Returns the
     * first text or audio dam id matching it, or "".
     */
    public static synchronized String getDamIdFromRoot(SQLiteDatabase db, String dam_id_root, boolean text){
        String dam_id = "";
        if (dam_id_root.length() > 7) {
            dam_id_root = dam_id_root.substring(0, 8);
        } else if (dam_id_root.length() > 6) {
            dam_id_root = dam_id_root.substring(0, 7);
        }
        dam_id_root += "%";
        Cursor c = db.rawQuery(QUERY_GET_DAM_ID_FOR_ROOT, new String[] {dam_id_root, text ? "text" : "audio"});
        if (c.moveToFirst()) {
            dam_id = c.getString(0);
        }
        c.close();
        return dam_id;
    }
    
    /**
     * Distinct six-character prefixes of dam ids under this native name; ids of six characters or
     * fewer, such as the placeholders' empty ids, are skipped.
     */
    public static synchronized Set<String> getDamIdRootsForLanguage(SQLiteDatabase db, String languageName) {
        Set<String> toRet = new TreeSet<String>();
        Cursor c = db.rawQuery(QUERY_GET_DAM_IDS_FOR_LANGUAGE, new String[] {languageName});
        while(c.moveToNext()) {
            String dam_id = c.getString(0);
            if (dam_id != null && dam_id.length() > 6) {
                String dam_id_root = dam_id.substring(0, 6);
                toRet.add(dam_id_root);
            }
        }
        c.close();
        return toRet;
    }
    
    /**
     * For each six-character root, looks up the four patterns root+"%1ET", "%2ET", "%1DA" and
     * "%2DA", folds each audio entry's media type and audio flags into a text entry of the same
     * root, and lists what remains. Example: a root with only 1ET and 2DA folds 2DA into 1ET,
     * since 2ET is null, and returns just the enriched 1ET entry. Downloaded entries are left out
     * unless include_downloaded is true.
     */
    public static synchronized ArrayList<Language> getVersionsByLanguageName(SQLiteDatabase db, String languageName, boolean include_downloaded) {
        ArrayList<Language> toRet = new ArrayList<Language>();
        if (languageName != null && !languageName.equals("")) {
            Set<String> dam_id_roots = LB_DBStore.getDamIdRootsForLanguage(db, languageName);
            
            for (String dam_id_root : dam_id_roots) {
                Language l_1t = LB_DBStore.getVersionInformationByDamId(db, dam_id_root + "%1ET");
                Language l_2t = LB_DBStore.getVersionInformationByDamId(db, dam_id_root + "%2ET");
                Language l_1a = LB_DBStore.getVersionInformationByDamId(db, dam_id_root + "%1DA");
                Language l_2a = LB_DBStore.getVersionInformationByDamId(db, dam_id_root + "%2DA");
                // Add media and audio include data
                Language l_t;
                // The 2DA entry prefers the 2ET text entry and falls back to 1ET; once merged it
                // is set to null so it is not listed on its own.
                if (l_2a != null) {
                    l_t = l_2t != null ? l_2t : l_1t;
                    if (l_t != null) {
                        l_t.mediaType = l_2a.mediaType;
                        l_t.hasOTAudio = l_2a.hasOTAudio;
                        l_t.hasNTAudio = l_2a.hasNTAudio;
                        l_2a = null;
                        if (l_2t != null) {
                            l_2t = l_t;
                        } else if (l_1t != null) {
                            l_1t = l_t;
                        }
                    }
                }
                // The 1DA entry prefers the 1ET text entry and falls back to 2ET; an audio entry
                // with no text entry at all stays and is listed separately.
                if (l_1a != null) {
                    l_t = l_1t != null ? l_1t : l_2t;
                    if (l_t != null) {
                        l_t.mediaType = l_1a.mediaType;
                        l_t.hasOTAudio = l_1a.hasOTAudio;
                        l_t.hasNTAudio = l_1a.hasNTAudio;
                        l_1a = null;
                        if (l_1t != null) {
                            l_1t = l_t;
                        } else if (l_2t != null) {
                            l_2t = l_t;
                        }
                    }
                }
                // Add language to output data
                if (l_1t != null && (include_downloaded || !l_1t.isDownloaded)) {
                    toRet.add(l_1t);
                }
                if (l_2t != null && (include_downloaded || !l_2t.isDownloaded)) {
                    toRet.add(l_2t);
                }
                if (l_1a != null && (include_downloaded || !l_1a.isDownloaded)) {
                    toRet.add(l_1a);
                }
                if (l_2a != null && (include_downloaded || !l_2a.isDownloaded)) {
                    toRet.add(l_2a);
                }
            }
        }
        return toRet;
    }
    
    /**
     * Replaces the stored books of one testament edition: it first adds the dam_id and book_id
     * columns if an older table lacks them, then deletes rows under the first book's
     * seven-character prefix and inserts every book with its dam id cut to seven characters. All
     * books are assumed to share that prefix; an empty array only opens and closes the database.
     */
    @SuppressWarnings("unchecked")
    public static synchronized void storeBooks(Context context, JSONArray books) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        if (books.size() > 0) {
            try {
                Cursor c = db.rawQuery(QUERY_CHECK_DAM_ID_ROOT, new String[] {});
                c.close();
            } catch (SQLiteException e) {
                if (e.getLocalizedMessage().contains("no such column: " + COL_BOOK_DAM_ID)) {
                    db.execSQL(ALTER_ADD_DAM_ID_ROOT);
                }
            }
            try {
                Cursor c = db.rawQuery(QUERY_CHECK_BOOK_IDS, new String[] {});
                c.close();
            } catch (SQLiteException e) {
                if (e.getLocalizedMessage().contains("no such column: " + COL_BOOK_ID)) {
                    db.execSQL(ALTER_ADD_BOOK_IDS);
                }
            }
            String dam_id = ((JSONObject)books.get(0)).getString("dam_id");
            if (dam_id != null) {
                // Example: first dam id "ABCDEFO2ET" deletes rows whose stored id starts
                // "ABCDEFO", which is the form written below.
                db.delete(TABLE_BOOK, COL_BOOK_DAM_ID + " LIKE ?", new String[] {dam_id.substring(0, 7) + "%"});
                for (int i = 0; i < books.size(); i++) {
                    JSONObject book = (JSONObject)books.get(i);
                    values.put(COL_BOOK_DAM_ID, book.getString("dam_id").substring(0, 7));
                    values.put(COL_BOOK_ID, book.getString("book_id"));
                    values.put(COL_BOOK_NAME, book.getString("book_name"));
                    values.put(COL_BOOK_NUMBER, book.getInt("book_order"));
                    values.put(COL_BOOK_CHAPTERS, book.getInt("number_of_chapters"));
                    db.insertOrThrow(TABLE_BOOK, null, values);
                    values.clear();
                }
            }
        }
        db.close();
    }
    
    /**
     * With no book id given, each chapter's own book_id groups the data.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static synchronized boolean storeChaptersByBook(Context context, String dam_id, JSONArray chapters) {
        return storeChaptersByBook(context, dam_id, null, chapters);
    }

    /**
     * Groups chapters by book id, taken from each chapter when book_id is null or the given id
     * otherwise, and writes one chapters_table row per book holding that book's chapters as a JSON
     * string. Always returns true; chapters lacking a book id form a null key, which the String
     * check below skips.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static synchronized boolean storeChaptersByBook(Context context, String dam_id, String book_id, JSONArray chapters) {
        JSONObject grouped_chapters = new JSONObject();
        boolean book_id_in_data = book_id == null ? true : false;
        for (int i = 0; i < chapters.size(); i++){
            JSONObject chapter = (JSONObject)chapters.get(i);
            if (book_id_in_data) {
                book_id = chapter.getString("book_id");
            }
            if (!grouped_chapters.containsKey(book_id)){
                grouped_chapters.put(book_id, new JSONArray());
            }
            JSONArray book_chapters = (JSONArray)grouped_chapters.get(book_id);
            book_chapters.add(chapter);
            grouped_chapters.put(book_id, book_chapters);
        }
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        for (Object key : grouped_chapters.keySet()){
            if (key instanceof String) {
                book_id = (String)key;
                JSONArray book_chapters = (JSONArray)grouped_chapters.get(key);
                values.put(COL_CHAP_DAM_ID, dam_id);
                values.put(COL_CHAP_BOOK_ID, book_id);
                values.put(COL_CHAP_DATA, book_chapters.toJSONString());
                // The table has no unique key besides _id, so replace behaves as insert; a book
                // stored again first loses its old row, as getChapters reads only the first.
                db.delete(TABLE_CHAP, COL_CHAP_DAM_ID + "=? AND " + COL_CHAP_BOOK_ID + "=?", new String[] { dam_id, book_id });
                try {
                    // If replace fails with SQLiteException a plain insert is tried; an error from
                    // that insert is not caught.
                    db.replaceOrThrow(TABLE_CHAP, null, values);
                } catch (SQLiteException e) {
                    db.insertOrThrow(TABLE_CHAP, null, values);
                }
                values.clear();
            }
        }
        db.close();
        return true;
    }
    
    /**
     * Picks the testament from the book number: below 40 appends "O" and 40 or above appends "N"
     * to the six-character prefix, so book 40 of "ABCDEFO2ET" checks "ABCDEFN%" for audio rows;
     * any error gives false.
     */
    public static synchronized boolean checkIfChapterHasAudio(Context context, String damId, int book_number){
        boolean toRet = false;
        String dam_id_root = damId.toUpperCase().substring(0, 6) + (book_number < 40 ? "O" : "N") + "%";
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        try {
            Cursor c = db.rawQuery(LB_DBStore.QUERY_CHECK_IF_HAS_AUDIO, new String[] {dam_id_root});
            if (c.getCount() > 0){
                toRet = true;
            } else {
                toRet = false;
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();
        return toRet;
    }
    
    /**
     * Looks up a book by number under the seven-character prefix, so only that testament edition
     * is searched; returns an empty Book when damId is null, shorter than seven characters, or no
     * row matches.
     */
    public static synchronized Book getBook(Context context, String damId, int book_number) {
        Book book = new Book();
        if (damId != null && damId.length() > 6) {
            String dam_id_root = damId.toUpperCase().substring(0, 7) + "%";
            SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();

            String selection = LB_DBStore.COL_BOOK_DAM_ID + " LIKE ? AND " + LB_DBStore.COL_BOOK_NUMBER + "=?";
            String[] selectionArgs = new String[] {dam_id_root, String.valueOf(book_number)};
            Cursor c = db.query(TABLE_BOOK, null, selection, selectionArgs, null, null, null);
            if (c.moveToFirst()){
    	    	book.name = c.getString(c.getColumnIndex(LB_DBStore.COL_BOOK_NAME));
    	    	book.book_id = c.getString(c.getColumnIndex(LB_DBStore.COL_BOOK_ID));
    	    	book.dam_id = c.getString(c.getColumnIndex(LB_DBStore.COL_BOOK_DAM_ID));
    	    	book.number = c.getInt(c.getColumnIndex(LB_DBStore.COL_BOOK_NUMBER));
    	    	book.chapterCount = c.getInt(c.getColumnIndex(LB_DBStore.COL_BOOK_CHAPTERS));
            }
            c.close();
            db.close();
        }
    	return book;
    }
    
    /**
     * Looks up a book by id under the six-character prefix, so both testament editions are
     * searched and the first row found is used; returns an empty Book when nothing matches.
     */
    public static synchronized Book getBook(Context context, String damId, String book_id) {
        Book book = new Book();
        if (damId != null && damId.length() > 5) {
            String dam_id_root = damId.toUpperCase().substring(0, 6) + "%";
            SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();

            String selection = LB_DBStore.COL_BOOK_DAM_ID + " LIKE ? AND " + LB_DBStore.COL_BOOK_ID + "=?";
            String[] selectionArgs = new String[] {dam_id_root, book_id};
            Cursor c = db.query(TABLE_BOOK, null, selection, selectionArgs, null, null, null);
            if (c.moveToFirst()){
                book.name = c.getString(c.getColumnIndex(LB_DBStore.COL_BOOK_NAME));
                book.book_id = c.getString(c.getColumnIndex(LB_DBStore.COL_BOOK_ID));
                book.dam_id = c.getString(c.getColumnIndex(LB_DBStore.COL_BOOK_DAM_ID));
                book.number = c.getInt(c.getColumnIndex(LB_DBStore.COL_BOOK_NUMBER));
                book.chapterCount = c.getInt(c.getColumnIndex(LB_DBStore.COL_BOOK_CHAPTERS));
            }
            c.close();
            db.close();
        }
        return book;
    }
    
    /**
     * Lists both testament editions, not just the one in the dam id.
     */
    public static synchronized TreeSet<Book> getBooks(Context context, String damId) {
        return getBooks(context, damId, false);
    }
    
    /**
     * Collects Book objects from one or both editions into a TreeSet, so their order and duplicate
     * handling follow Book's own ordering; damId must be at least six characters for the default
     * branch and seven when edition is true.
     */
    public static synchronized TreeSet<Book> getBooks(Context context, String damId, boolean edition) {
    	TreeSet<Book> toRet = new TreeSet<Book>();
        if (damId != null && damId.length() > 5){
    	    String[] dam_id_roots;
    	    if (edition) { // only this testament's edition
    	        dam_id_roots = new String[] {damId.toUpperCase().substring(0, 7) + "%"};
    	    } else { // both Old and New Testament editions
    	        dam_id_roots = new String[] {damId.toUpperCase().substring(0, 6) + "O%",
    	                                     damId.toUpperCase().substring(0, 6) + "N%"};
    	    }
    	    SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
    	    for (String dam_id_root : dam_id_roots) {
	            Cursor c = db.rawQuery(LB_DBStore.QUERY_GET_BOOKS,
	                    new String[] {dam_id_root});
	            while (c.moveToNext()){
	    	    	Book bi = new Book();
	    	    	bi.name = c.getString(c.getColumnIndex(LB_DBStore.COL_BOOK_NAME));
	    	    	bi.book_id = c.getString(c.getColumnIndex(LB_DBStore.COL_BOOK_ID));
	    	    	bi.dam_id = c.getString(c.getColumnIndex(LB_DBStore.COL_BOOK_DAM_ID));
	    	    	bi.number = c.getInt(c.getColumnIndex(LB_DBStore.COL_BOOK_NUMBER));
	    	    	bi.chapterCount = c.getInt(c.getColumnIndex(LB_DBStore.COL_BOOK_CHAPTERS));
	    	    	toRet.add(bi);
	            }
	            c.close();
    	    }
    	    db.close();
    	}
    	return toRet;
    }
    
    /**
     * Keys books by name across both editions under the six-character prefix; two books with the
     * same name keep only the one read last.
     */
    public static synchronized TreeMap<String, Book> getBooksByName(Context context, String damId) {
        TreeMap<String, Book> toRet = new TreeMap<String, Book>();
        String dam_id_root = damId.toUpperCase().substring(0, 6);
        dam_id_root += "%";
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(LB_DBStore.QUERY_GET_BOOKS, 
                new String[] {dam_id_root});
        while (c.moveToNext()){
            Book bi = new Book();
            bi.name = c.getString(c.getColumnIndex(LB_DBStore.COL_BOOK_NAME));
            bi.book_id = c.getString(c.getColumnIndex(LB_DBStore.COL_BOOK_ID));
            bi.dam_id = c.getString(c.getColumnIndex(LB_DBStore.COL_BOOK_DAM_ID));
            bi.number = c.getInt(c.getColumnIndex(LB_DBStore.COL_BOOK_NUMBER));
            bi.chapterCount = c.getInt(c.getColumnIndex(LB_DBStore.COL_BOOK_CHAPTERS));
            toRet.put(bi.name, bi);
        }
        c.close();
        db.close();
        return toRet;
    }
    
    /**
     * Counts verse_table rows with exactly this dam id, one per downloaded chapter; errors give 0.
     */
    public static synchronized int getNLocalChapters(Context context, String damId) {
        int nChapters = 0;
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        try {
            Cursor c = db.rawQuery(QUERY_GET_LOCAL_CHAPTERS,
                    new String[] {damId});
            nChapters = c.getCount();
            c.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            db.close();
        }
        return nChapters;
    }
    
    /**
     * The query sorts chapters ascending, so moveToLast gives the highest downloaded chapter of
     * the book, or 0 when none.
     */
    public static synchronized int getLastLocalChapter(Context context, String damId, Integer bookNumber) {
        int chapter = 0;
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        try {
            Cursor c = db.rawQuery(QUERY_GET_LOCAL_CHAPTERS_FOR_BOOK,
                    new String[] {damId, String.valueOf(bookNumber)});
            if (c.moveToLast()) {
                chapter = c.getInt(c.getColumnIndex(LB_DBStore.COL_VRSE_CHAPTER_NUMBER));
            }
            c.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            db.close();
        }
        return chapter;
    }
    
    /**
     * Highest book number with downloaded verse rows for exactly this dam id, or 0 when none.
     */
    public static synchronized int getLastLocalBook(Context context, String damId) {
        int book = 0;
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        try {
            Cursor c = db.rawQuery(QUERY_GET_LOCAL_BOOKS,
                    new String[] {damId});
            if (c.moveToLast()) {
                book = c.getInt(0);
            }
            c.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            db.close();
        }
        return book;
        
    }
    
    /**
     * Number of distinct books with downloaded verse rows for exactly this dam id.
     */
    public static synchronized int getNLocalBooks(Context context, String damId) {
        int nBooks = 0;
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        try {
            Cursor c = db.rawQuery(QUERY_GET_LOCAL_BOOKS,
                    new String[] {damId});
            nBooks = c.getCount();
            c.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            db.close();
        }
        return nBooks;
    }
    
    /**
     * Sums chapter counts over the books of the dam id's own edition only, since getBooks is
     * called with edition true.
     */
    public static synchronized int getNChapters(Context context, String damId) {
    	int nChapters = 0;
        TreeSet<Book> books = getBooks(context, damId, true);
        for (Book book : books) {
            nChapters += getNChapters(context, damId, book.book_id);
        }
        return nChapters;
    }
    
    /**
     * Reads the chapter count from the book table under the six-character prefix; 0 when the book
     * is unknown or the query fails.
     */
    public static synchronized int getNChapters(Context context, String damId, String bookId) {
        int nChapters = 0;
        String dam_id_root = damId.substring(0, 6).toUpperCase();
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        try {
            Cursor c = db.rawQuery(QUERY_GET_N_CHAPTERS,
                    new String[] {dam_id_root + "%", bookId});
            if (c.moveToFirst()) {
                nChapters = c.getInt(0);
            }
            c.close();
            db.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getClass().getCanonicalName());
            Log.e(LOG_TAG, e.getLocalizedMessage());
            db.close();
        }
        return nChapters;
    }
    
    /**
     * Compares the book table's chapter count with the number of chapters in the stored chapter
     * list; a book with 0 recorded chapters and no list also gives true.
     */
    public static synchronized boolean areChaptersDownloaded(Context context, String dam_id, String book_id) {
        boolean result = false;
        try {
            int n_chapters = getNChapters(context, dam_id, book_id);
            int n_chapters_found = getChapters(context, dam_id, book_id).size();
            if (n_chapters_found == n_chapters) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    public static synchronized ArrayList<String> getChapterNames(Context context, String dam_id, String book_id) {
        return getChapterNames(context, dam_id, book_id, null);
    }
    
    /**
     * Builds one "BookName translated-number" label per stored chapter, in ascending chapter
     * order, with digits translated through BibleIs.getTranslatedNumber for the volume's ISO code.
     * If a progress callback is given, it is run on the calling thread after each name with
     * progress 0 up to size minus 1.
     */
    public static synchronized ArrayList<String> getChapterNames(Context context, String dam_id, String book_id, BookChapterActivity.PopulateChapterListTask.UpdateProgressRunnable progress_callback) {
        ArrayList<String> chapter_names = new ArrayList<String>();
        String book_name = LB_DBStore.getBookName(context, dam_id, book_id);
        Language lang_info = LB_DBStore.getLanguageInformationByDamId(context, dam_id);
        TreeMap<Integer,Chapter> chapters = getChapters(context, dam_id, book_id);
        int i = 0;
        int max = chapters.size();
        for (Integer chapter_number : chapters.keySet()) {
            String translated_number = BibleIs.getTranslatedNumber(context, chapter_number, lang_info.languageISO);
            String chapter_name = book_name + " " + translated_number;
            chapter_names.add(chapter_name);
            if (progress_callback != null) {
                progress_callback.setChapterName(chapter_name);
                progress_callback.setProgress(i, max);
                progress_callback.run();
            }
            i++;
        }
        return chapter_names;
    }
    
    /**
     * Reads the first chapters_table row for the book under the six-character prefix and parses
     * its JSON into chapters keyed by chapter_id; a missing row or a parse failure gives an empty
     * map, and non-object elements are skipped.
     */
    @SuppressWarnings({ "unchecked" })
    public static synchronized TreeMap<Integer, Chapter> getChapters(Context context, String damId, String book_id) {
        TreeMap<Integer,Chapter> toRet = new TreeMap<Integer,Chapter>();
        String dam_id_root = damId.toUpperCase().substring(0, 6) + "%";
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(QUERY_GET_CHAPTERS, new String[] {dam_id_root, book_id});
        JSONArray chapters_arr = new JSONArray();
        if (c.moveToFirst()) {
            String chapters_obj_str = c.getString(c.getColumnIndex(COL_CHAP_DATA));
            try {
                chapters_arr = (JSONArray)new JSONParser().parse(chapters_obj_str);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        for (Object obj : chapters_arr) {
            if (obj instanceof JSONObject) {
                JSONObject chapter_obj = (JSONObject)obj;
                Chapter ci = new Chapter();
                ci.dam_id = damId;
                ci.book_id = book_id;
                ci.chapter_id = chapter_obj.getInt("chapter_id");
                ci.chapter_name = chapter_obj.getString("chapter_name");
                toRet.put(ci.chapter_id, ci);
            }
        }
        c.close();
        db.close();
        return toRet;
    }

    /**
     * Stores one chapter's verses as a single verse_table row: book id, book order and chapter
     * come from the first verse, and the whole array is saved as text. A null or empty array
     * writes nothing.
     */
    @SuppressWarnings({ "unchecked" })
    public static synchronized void storeVerses(Context context, String damId, JSONArray verses) throws Exception {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        
        if (verses != null && verses.size() > 0) {
            JSONObject verse = (JSONObject)verses.get(0);
            values.put(COL_VRSE_DAM_ID, damId);
            values.put(COL_VRSE_BOOK_ID, verse.getString("book_id"));
            values.put(COL_VRSE_BOOK_NUMBER, verse.getInt("book_order"));
            values.put(COL_VRSE_CHAPTER_NUMBER, verse.getInt("chapter_id"));
            values.put(COL_VRSE_VERSES, verses.toString());
            try {
                // verse_table has no unique key besides _id, so replace adds a new row each time;
                // readers use DISTINCT text and the first row.
                db.replaceOrThrow(TABLE_VRSE, null, values);
            } catch (SQLiteException e) {
                db.insertOrThrow(TABLE_VRSE, null, values);
            }
            values.clear();
        }
        db.close();
    }
    
    /**
     * Counts the verses in the stored JSON for one chapter under the six-character prefix; a
     * missing chapter or any error gives 0.
     */
    public static synchronized int getNVerses(Context context, String damId, String bookId, int chapterNumber){
        int nVerses = 0;
        String dam_id_root = damId.toUpperCase().substring(0, 6) + "%";
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        try {
            Cursor c = db.rawQuery(QUERY_GET_VERSES, new String[] {dam_id_root, bookId, String.valueOf(chapterNumber)});
            if (c.moveToFirst()) {
                JSONArray verses = (JSONArray)(new JSONParser().parse(c.getString(0)));
                nVerses = verses.size();
            }
            c.close();
            db.close();
        } catch (Exception e){
            db.close();
        }
        return nVerses;
    }
    
    /**
     * True when any verse row exists under the first six characters of the fixed default dam id;
     * errors give false.
     */
    public static synchronized boolean defaultBookExists(Context context) {
        boolean result = false;
        String dam_id_root = "INZNTVO2ET".toUpperCase().substring(0, 6) + "%";
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        try {
            Cursor c = db.query(TABLE_VRSE, new String[] {COL_VRSE_VERSES}, COL_VRSE_DAM_ID + " LIKE ?", new String[] { dam_id_root }, null, null, null);
            if (c.getCount() > 0) {
                result = true;
            } else {
                result = false;
            }
            c.close();
            db.close();
        } catch (Exception e){
            db.close();
        }
        return result;
    }
    
    /**
     * Has BibleIs.extractDatabase write a temporary database, opens it under its own name, and
     * copies its verse, book and chapter rows for the default six-character prefix and all its
     * language rows into the main database. Rows are added with insert, so existing rows are kept
     * alongside the copies. Any exception is printed and ends the copy.
     */
    public static synchronized void reloadDefaultData(Context context) {
        try {
            BibleIs.extractDatabase(context, "bibleis_db_temp"); // Temporary database
            SQLiteDatabase temp_db = new LB_DBStore.DatabaseHelper(context, "bibleis_db_temp").getWritableDatabase();
            SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
            String dam_id_root = "INZNTVO2ET".substring(0, 6) + "%";
            // Refresh Verse Table
            Cursor cursor = temp_db.query(TABLE_VRSE, null, COL_VRSE_DAM_ID + " LIKE ?", new String[] { dam_id_root }, null, null, null);
            ContentValues verse_values = new ContentValues();
            while (cursor.moveToNext()) {
                verse_values.put(COL_VRSE_DAM_ID, cursor.getString(cursor.getColumnIndex(COL_VRSE_DAM_ID)));
                verse_values.put(COL_VRSE_BOOK_ID, cursor.getString(cursor.getColumnIndex(COL_VRSE_BOOK_ID)));
                verse_values.put(COL_VRSE_BOOK_NUMBER, cursor.getInt(cursor.getColumnIndex(COL_VRSE_BOOK_NUMBER)));
                verse_values.put(COL_VRSE_CHAPTER_NUMBER, cursor.getInt(cursor.getColumnIndex(COL_VRSE_CHAPTER_NUMBER)));
                verse_values.put(COL_VRSE_VERSES, cursor.getString(cursor.getColumnIndex(COL_VRSE_VERSES)));
                // A fresh ContentValues follows each insert, so no value from one row reaches the
                // next.
                db.insert(TABLE_VRSE, null, verse_values);
                verse_values = new ContentValues();
            }
            cursor.close();
            
            // Refresh Book Table
            cursor = temp_db.query(TABLE_BOOK, null, COL_BOOK_DAM_ID + " LIKE ?", new String[] { dam_id_root }, null, null, null);
            ContentValues book_values = new ContentValues();
            while (cursor.moveToNext()) {
                book_values.put(COL_BOOK_NUMBER, cursor.getInt(cursor.getColumnIndex(COL_BOOK_NUMBER)));
                book_values.put(COL_BOOK_CHAPTERS, cursor.getInt(cursor.getColumnIndex(COL_BOOK_CHAPTERS)));
                book_values.put(COL_BOOK_NAME, cursor.getString(cursor.getColumnIndex(COL_BOOK_NAME)));
                book_values.put(COL_BOOK_ID, cursor.getString(cursor.getColumnIndex(COL_BOOK_ID)));
                book_values.put(COL_BOOK_DAM_ID, cursor.getString(cursor.getColumnIndex(COL_BOOK_DAM_ID)));
                db.insert(TABLE_BOOK, null, book_values);
                book_values = new ContentValues();
            }
            cursor.close();
            
            // Refresh Chapter Data Table
            cursor = temp_db.query(TABLE_CHAP, null, COL_CHAP_DAM_ID + " LIKE ?", new String[] { dam_id_root }, null, null, null);
            ContentValues chapter_values = new ContentValues();
            while (cursor.moveToNext()) {
                chapter_values.put(COL_CHAP_DATA, cursor.getString(cursor.getColumnIndex(COL_CHAP_DATA)));
                chapter_values.put(COL_CHAP_BOOK_ID, cursor.getString(cursor.getColumnIndex(COL_CHAP_BOOK_ID)));
                chapter_values.put(COL_CHAP_DAM_ID, cursor.getString(cursor.getColumnIndex(COL_CHAP_DAM_ID)));
                db.insert(TABLE_CHAP, null, chapter_values);
                chapter_values = new ContentValues();
            }
            cursor.close();
            
            // Refresh Language Table
            cursor = temp_db.query(TABLE_LANG, null, null, null, null, null, null);
            ContentValues language_values = new ContentValues();
            while (cursor.moveToNext()) {
                language_values.put(COL_LANG_NAME, cursor.getString(cursor.getColumnIndex(COL_LANG_NAME)));
                language_values.put(COL_LANG_NAME_ENGLISH, cursor.getString(cursor.getColumnIndex(COL_LANG_NAME_ENGLISH)));
                language_values.put(COL_LANG_ISO, cursor.getString(cursor.getColumnIndex(COL_LANG_ISO)));
                language_values.put(COL_LANG_MEDIA, cursor.getString(cursor.getColumnIndex(COL_LANG_MEDIA)));
                language_values.put(COL_LANG_MEDIA_TYPE, cursor.getString(cursor.getColumnIndex(COL_LANG_MEDIA_TYPE)));
                language_values.put(COL_LANG_VER_CODE, cursor.getString(cursor.getColumnIndex(COL_LANG_VER_CODE)));
                language_values.put(COL_LANG_VER_NAME, cursor.getString(cursor.getColumnIndex(COL_LANG_VER_NAME)));
                language_values.put(COL_LANG_VOL_NAME, cursor.getString(cursor.getColumnIndex(COL_LANG_VOL_NAME)));
                language_values.put(COL_LANG_RIGHT_LEFT, cursor.getString(cursor.getColumnIndex(COL_LANG_RIGHT_LEFT)));
                language_values.put(COL_LANG_DAM_ID, cursor.getString(cursor.getColumnIndex(COL_LANG_DAM_ID)));
                // The downloaded flag is read as a string; SQLite converts it to the column's
                // integer type on insert.
                language_values.put(COL_LANG_IS_DOWNLOADED, cursor.getString(cursor.getColumnIndex(COL_LANG_IS_DOWNLOADED)));
                db.insert(TABLE_LANG, null, language_values);
                language_values = new ContentValues();
            }
            cursor.close();
            // Close database connections
            db.close();
            temp_db.close();
            BibleIs.deleteFile(context.getDatabasePath("bibleis_db_temp").toString()); // Delete temporary database
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the parsed verse array for one chapter under the six-character prefix, or an empty
     * array when no row matches; book id and chapter are bound as text.
     */
    public static synchronized JSONArray getVerses(Context context, String damId, String bookId, Integer chapterNumber) {
        String dam_id_root = damId.toUpperCase().substring(0, 6) + "%";
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(QUERY_GET_VERSES,
                new String[] {dam_id_root, String.valueOf(bookId), String.valueOf(chapterNumber)});
        JSONArray verses = new JSONArray();
        if (c.moveToFirst()) {
            String verses_str = c.getString(0);
            verses = (JSONArray)JSONValue.parse(verses_str);
        }
        c.close();
        db.close();
        return verses;
    }
    
    /**
     * Takes the first row of the ordered query as the first downloaded chapter; without verse rows
     * the returned Chapter keeps its default fields.
     */
    public static synchronized Chapter getFirstDownloadChapter(Context context, String damId) {
        String dam_id_root = damId.toUpperCase().substring(0, 6) + "%";
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(QUERY_GET_BOOK_AND_CHAPTER_NUMBERS, new String[] {dam_id_root});
        Chapter chapter = new Chapter();
        if (c.moveToFirst()) {
            chapter.dam_id = damId;
            chapter.book_id = c.getString(c.getColumnIndex(COL_VRSE_BOOK_ID));
            chapter.chapter_id = c.getInt(c.getColumnIndex(COL_VRSE_CHAPTER_NUMBER));
        }
        c.close();
        db.close();
        return chapter;
    }
    
    /**
     * A zero threshold keeps every note.
     */
    public static synchronized Map<String,Verse> getNotesMap(Context context) {
        return getNotesMap(context, new Long(0));
    }
    
    /**
     * Maps each non-empty note to a Verse keyed by its location string; notes whose timestamp
     * parses below after_time are skipped. A timestamp that is not a number gives Date(0) and is
     * kept whatever after_time is, and rows with the same location keep the one read last.
     */
    public static synchronized Map<String,Verse> getNotesMap(Context context, Long after_time) {
        Map<String, Verse> toRet = new TreeMap<String,Verse>();
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(QUERY_GET_ALL_NOTES, null);
        while (c.moveToNext()) {
            String note = c.getString(c.getColumnIndex(COL_NOTE_NOTETEXT));
            if (note != null && !note.equals("")) {
                Verse bm = new Verse();
                Date date = new Date(0);
                try {
                    String timestamp_str = c.getString(c.getColumnIndex(COL_NOTE_TIMESTAMP));
                    long timestamp = Long.parseLong(timestamp_str);
                    if (timestamp < after_time) continue;
                    date = new Date(timestamp);
                } catch (NumberFormatException e) {
                    
                }
                bm.timeStamp = date;
                bm.damId = c.getString(c.getColumnIndex(COL_NOTE_DAM_ID));
                bm.bookName = c.getString(c.getColumnIndex(COL_NOTE_BOOK_NAME));
                bm.bookNumber = c.getInt(c.getColumnIndex(COL_NOTE_BOOK_NUMBER));
                bm.chapterNumber = c.getInt(c.getColumnIndex(COL_NOTE_CHAPTER_NUMBER));
                bm.verseNumber = c.getInt(c.getColumnIndex(COL_NOTE_VERSE_NUMBER));
                bm.verse = note;
                toRet.put(bm.getLocationString(), bm);
            }
        }
        c.close();
        db.close();
        return toRet;
    }
    
    /**
     * A zero threshold keeps every highlight.
     */
    @SuppressWarnings("unchecked")
    public static synchronized Map<String,JSONObject> getHighlights(Context context) {
        return getHighlights(context, new Long(0));
    }
    
    /**
     * Builds one JSON object per highlight, keyed "BookName chapter:verse" as in "Genesis 1:1",
     * with dam id, book id, chapter, verse, colour name and update time. Rows whose colour
     * BibleIs.mapColorRGBToName maps to null are skipped, as are rows older than after_time. A
     * SQLiteException ends the scan with what was collected.
     */
    @SuppressWarnings("unchecked")
    public static synchronized Map<String,JSONObject> getHighlights(Context context, Long after_time) {
        Map<String,JSONObject> highlights = new TreeMap<String,JSONObject>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
            c = db.rawQuery(QUERY_GET_ALL_HIGHLIGHTS, new String[] {});
            while (c.moveToNext()) {
                JSONObject val = new JSONObject();
                String dam_id = c.getString(0);
                String book_name = c.getString(1);
                // The book id is looked up on the same open connection, using the row's stored dam
                // id and book number.
                String book_id = LB_DBStore.getBookId(db, dam_id, c.getInt(2));
                String chapter_id = String.valueOf(c.getInt(3));
                String verse_id = String.valueOf(c.getInt(4));
                String color = BibleIs.mapColorRGBToName(c.getString(5));
                if (color != null) {
                    // getLong converts the stored millisecond text to a number; a non-numeric
                    // value reads as 0 and so is kept only when after_time is 0.
                    Long timestamp = c.getLong(6);
                    if (!(timestamp >= after_time)) continue;
                    val.put("dam_id", dam_id);
                    val.put("book_id", book_id);
                    val.put("chapter_id", chapter_id);
                    val.put("verse_id", verse_id);
                    val.put("color", color);
                    val.put("updated", String.valueOf(timestamp));
                    String key = book_name + " " + chapter_id + ":" + verse_id;
                    if (!val.equals("")) {
                        highlights.put(key, val);
                    }
                }
            }
            c.close();
        } catch (SQLiteException e) {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        if (db != null && db.isOpen()) {
            db.close();
        }
        return highlights;
    }
    
    /**
     * Maps verse number to colour for one chapter under the six-character prefix, skipping empty
     * colours; rows with note text but no colour are left out. A caller may pass "ABCDEF%", which
     * is cut back to "ABCDEF" before "%" is added again.
     */
    public static synchronized Map<Integer,String> getNoteColors(Context context, String damId, int bookNumber, int chapterNumber) {
        Map<Integer,String> note_colors = new HashMap<Integer,String>(); // verse number -> color
        if (damId.length() > 6) {
            damId = damId.substring(0, 6);
        }
        damId += "%";
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
            c = db.rawQuery(QUERY_GET_NOTES, new String[] {damId, String.valueOf(bookNumber), String.valueOf(chapterNumber)});
            while (c.moveToNext()) {
                String key = c.getString(5); // Verse number
                String val = c.getString(7); // Color
                if (!val.equals("")) {
                    // The verse number comes back as text and is parsed; it was stored from an
                    // int, so it parses.
                    note_colors.put(Integer.parseInt(key), val);
                }
            }
            c.close();
        } catch (SQLiteException e) {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        if (db != null && db.isOpen()) {
            db.close();
        }
        return note_colors;
    }
    
    /**
     * Resolves the dam id through BibleIs.getDamIdFromRoot first, and writes it back into the
     * passed Verse. The insert is skipped when a bookmark under the same seven-character prefix
     * already exists for that book, chapter and verse. The timestamp is stored as milliseconds
     * text.
     */
    public static synchronized void storeBookmark(Context context, Verse bm) {
        bm.damId = BibleIs.getDamIdFromRoot(context, bm.damId, true);
        if (!isBookmarked(context, bm.damId, bm.bookNumber, bm.chapterNumber, bm.verseNumber)) {
            SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            String timestamp = String.valueOf(new Date().getTime());
            values.put(COL_BMRK_DAM_ID, bm.damId);
            values.put(COL_BMRK_BOOK_NAME, bm.bookName);
            values.put(COL_BMRK_BOOK_NUMBER, bm.bookNumber);
            values.put(COL_BMRK_CHAPTER_NUMBER, bm.chapterNumber);
            values.put(COL_BMRK_VERSE_NUMBER, bm.verseNumber);
            values.put(COL_BMRK_VERSE, bm.verse);
            values.put(COL_BMRK_TIMESTAMP, timestamp);
            db.insertOrThrow(TABLE_BMRK, null, values);
            db.close();
        }
    }
    
    /**
     * Returns the note text of the first row for this verse under the six-character prefix, or ""
     * when none exists or the query fails.
     */
    public static synchronized String getNote(Context context, String damId, int book, int chapter, int verse) {
        String note = "";
        if (damId.length() > 6) {
            damId = damId.substring(0, 6);
        }
        damId += "%";
        SQLiteDatabase db = null;
        try {
            db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
            Cursor c = db.rawQuery(QUERY_GET_NOTE, new String[] {damId, String.valueOf(book), String.valueOf(chapter), String.valueOf(verse)});
            if (c.getCount() > 0) {
                c.moveToNext();
                note = c.getString(c.getColumnIndex(COL_NOTE_NOTETEXT));
            }
            c.close();
        } catch (SQLiteException e) {
        
        }
        if (db != null && db.isOpen()) {
            db.close();
        }
        return note;
    }
    
    /**
     * Replaces the row for one verse: it deletes by exact dam id, book, chapter and verse, then
     * inserts note text and colour with a new timestamp. Lookups elsewhere match on a prefix,
     * while this delete needs the same resolved dam id, which getDamIdFromRoot supplies.
     */
    public static synchronized void storeNote(Context context, Verse bm, String note, String color) {
        bm.damId = BibleIs.getDamIdFromRoot(context, bm.damId, true);
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        db.delete(TABLE_NOTE, COL_NOTE_DAM_ID + "=? AND " + COL_NOTE_BOOK_NUMBER + "=? AND " + COL_NOTE_CHAPTER_NUMBER + "=? AND " + COL_NOTE_VERSE_NUMBER + "=?", new String[] {bm.damId, String.valueOf(bm.bookNumber), String.valueOf(bm.chapterNumber), String.valueOf(bm.verseNumber)});
        ContentValues values = new ContentValues();
        String timestamp = String.valueOf(new Date().getTime());
        values.put(COL_NOTE_DAM_ID, bm.damId);
        values.put(COL_NOTE_BOOK_NAME, bm.bookName);
        values.put(COL_NOTE_BOOK_NUMBER, bm.bookNumber);
        values.put(COL_NOTE_CHAPTER_NUMBER, bm.chapterNumber);
        values.put(COL_NOTE_VERSE_NUMBER, bm.verseNumber);
        values.put(COL_NOTE_NOTETEXT, note);
        values.put(COL_NOTE_COLOR, color);
        values.put(COL_NOTE_TIMESTAMP, timestamp);
        db.insertOrThrow(TABLE_NOTE, null, values);
        
        db.close();
    }
    
    /**
     * Ids longer than seven characters become a seven-character prefix plus "%"; shorter ids are
     * passed to LIKE unchanged and match only themselves.
     */
    public static synchronized boolean isBookmarked(Context context, String damId, int book, int chapter, int verse) {
        boolean bookmarked;
        if (damId.length() > 7) {
            damId = damId.substring(0, 7) + "%";
        }
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(QUERY_IS_BOOKMARK, new String[] {damId, String.valueOf(book), String.valueOf(chapter), String.valueOf(verse)});
        if (c.getCount() > 0) {
            bookmarked = true;
        } else {
            bookmarked = false;
        }
        c.close();
        db.close();
    	return bookmarked;
    }
    
    /**
     * Lists bookmarks with a non-null dam id, resolving each book id on the same connection, then
     * sorts them with Collections.sort, so order follows Verse's own ordering. A timestamp that is
     * not a number becomes Date(0).
     */
    public static synchronized ArrayList<Verse> getBookmarks(Context context) {
        ArrayList<Verse> bookmarks = new ArrayList<Verse>();
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(LB_DBStore.QUERY_GET_BOOKMARKS, null);
        while (c.moveToNext()){
            Verse bm = new Verse();
            String dam_id = c.getString(c.getColumnIndex(LB_DBStore.COL_BMRK_DAM_ID));
            if (dam_id != null) {
                bm.damId = dam_id;
                bm.bookName = c.getString(c.getColumnIndex(LB_DBStore.COL_BMRK_BOOK_NAME));
                bm.bookNumber = c.getInt(c.getColumnIndex(LB_DBStore.COL_BMRK_BOOK_NUMBER));
                bm.bookId = LB_DBStore.getBookId(db, bm.damId, bm.bookNumber);
                bm.chapterNumber = c.getInt(c.getColumnIndex(LB_DBStore.COL_BMRK_CHAPTER_NUMBER));
                bm.verseNumber = c.getInt(c.getColumnIndex(LB_DBStore.COL_BMRK_VERSE_NUMBER));
                bm.verse = c.getString(c.getColumnIndex(LB_DBStore.COL_BMRK_VERSE));
                try {
                    String timestamp_str = c.getString(c.getColumnIndex(LB_DBStore.COL_BMRK_TIMESTAMP));
                    long timestamp = Long.parseLong(timestamp_str);
                    bm.timeStamp = new Date(timestamp);
                } catch (NumberFormatException e) {
                    bm.timeStamp = new Date(0);
                }
                bookmarks.add(bm);
            }
        }
        c.close();
        db.close();
        Collections.sort(bookmarks);
        return bookmarks;
    }
    
    /**
     * A zero threshold keeps every bookmark.
     */
    public static synchronized Map<String,Verse> getBookmarksMap(Context context) {
        return getBookmarksMap(context, new Long(0));
    }
    
    /**
     * Maps bookmarks by location string, skipping those with a numeric timestamp below after_time,
     * and resolves book ids by book name. Rows missing a dam id, book name, book id or verse are
     * logged and left out; a timestamp that is not a number gives Date(0) and is kept.
     */
    public static synchronized Map<String,Verse> getBookmarksMap(Context context, Long after_time) {
        Map<String,Verse> toRet = new TreeMap<String,Verse>();
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(LB_DBStore.QUERY_GET_BOOKMARKS, null);
        while (c.moveToNext()){
            Verse bm = new Verse();
            Date date = new Date(0);
            try {
                String timestamp_str = c.getString(c.getColumnIndex(LB_DBStore.COL_BMRK_TIMESTAMP));
                long timestamp = Long.parseLong(timestamp_str);
                if (timestamp < after_time) continue;
                date = new Date(timestamp);
            } catch (NumberFormatException e) {
            
            }
            bm.timeStamp = date;
            bm.damId = c.getString(c.getColumnIndex(LB_DBStore.COL_BMRK_DAM_ID));
            bm.bookName = c.getString(c.getColumnIndex(LB_DBStore.COL_BMRK_BOOK_NAME));
            bm.bookNumber = c.getInt(c.getColumnIndex(LB_DBStore.COL_BMRK_BOOK_NUMBER));
            bm.chapterNumber = c.getInt(c.getColumnIndex(LB_DBStore.COL_BMRK_CHAPTER_NUMBER));
            bm.verseNumber = c.getInt(c.getColumnIndex(LB_DBStore.COL_BMRK_VERSE_NUMBER));
            bm.verse = c.getString(c.getColumnIndex(LB_DBStore.COL_BMRK_VERSE));
            bm.bookId = LB_DBStore.getBookId(db, bm.damId, bm.bookName);
            if (bm.damId == null || bm.bookName == null || bm.bookId == null || bm.verse == null) {
                Log.e(LOG_TAG, "ERROR: Incomplete bookmark data retrieved from database.");
                Log.e(LOG_TAG, "bookmark = " + bm.toString());
            } else {
                toRet.put(bm.getLocationString(), bm);
            }
        }
        c.close();
        db.close();
        return toRet;
    }
    
    /**
     * stocknumber is NOT NULL in the schema and holds the bookmark's dam id.
     */
    public static synchronized void storeAudioBookmark(Context context, AudioBookmark bm) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        
        values.put("stocknumber", bm.damId);
        values.put(LB_DBStore.COL_ADBM_BOOK_NAME, bm.bookName);
        values.put(LB_DBStore.COL_ADBM_BOOK_NUMBER, bm.bookNumber);
        values.put(LB_DBStore.COL_ADBM_CHAPTER_NUMBER, bm.chapterNumber);
        values.put(LB_DBStore.COL_ADBM_TIME, bm.time);
        
        // No duplicate check is made, and the timestamp column is left null.
        db.insertOrThrow(TABLE_ADBM, null, values);
        db.close();
    }
    
    /**
     * Returns audio bookmarks in insertion order, reading columns by position.
     */
    public static synchronized ArrayList<AudioBookmark> getAudioBookmarks(Context context){
        ArrayList<AudioBookmark> toRet = new ArrayList<AudioBookmark>();
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(LB_DBStore.QUERY_GET_AUDIO_BOOKMARKS, null);
        while (c.moveToNext()){
            AudioBookmark bm = new AudioBookmark();
            bm.damId = c.getString(0);
            bm.bookName = c.getString(1);
            bm.bookNumber = c.getInt(2);
            bm.chapterNumber = c.getInt(3);
            bm.time = c.getInt(4);
            toRet.add(bm);
        }
        c.close();
        db.close();
        return (toRet);
        
    }
    
    /**
     * Any argument whose class is not exactly Verse is cast to AudioBookmark, so a subclass of
     * Verse or another type throws ClassCastException. A Verse matches rows by a seven-character
     * dam id prefix; an AudioBookmark must match dam id, book, chapter and time exactly.
     */
    public static synchronized void deleteBookmark(Context context, Object in){
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        if (in.getClass() == Verse.class) {
            Verse bm = (Verse) in;
            String dam_id = bm.damId.substring(0, 7) + "%";
            db.delete(LB_DBStore.TABLE_BMRK, LB_DBStore.QUERY_DELETE_BOOKMARK, new String[] {dam_id, String.valueOf(bm.bookNumber), String.valueOf(bm.chapterNumber), String.valueOf(bm.verseNumber)});
        } else {
            AudioBookmark bm = (AudioBookmark) in;
            db.delete(LB_DBStore.TABLE_ADBM, LB_DBStore.QUERY_DELETE_AUDIO_BOOKMARK, new String[] {bm.damId, String.valueOf(bm.bookNumber), String.valueOf(bm.chapterNumber), String.valueOf(bm.time)});
        }
        db.close();
    }
    
    /**
     * Deletes the whole note row, text and colour together, for the verse under its
     * seven-character prefix; the argument must be a Verse whose dam id has at least seven
     * characters.
     */
    public static synchronized void deleteNote(Context context, Object in){
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        Verse bm = (Verse)in;
        String dam_id = bm.damId.substring(0, 7) + "%";
        db.delete(LB_DBStore.TABLE_NOTE, LB_DBStore.QUERY_DELETE_BOOKMARK, new String[] {dam_id, String.valueOf(bm.bookNumber), String.valueOf(bm.chapterNumber), String.valueOf(bm.verseNumber)});
        
        db.close();
    }
    
    /**
     * Clears a note's text but keeps the verse's highlight: a colour other than "" or "#FFFFFF" is
     * stored again with empty text, otherwise the row is deleted. A verse with no note row is left
     * unchanged.
     */
    public static synchronized void deleteNoteText(Context context, Object in){
        Verse verse = (Verse)in;
        String damId = verse.damId;
        int bookNumber = verse.bookNumber;
        int chapterNumber = verse.chapterNumber;
        int verseNumber = verse.verseNumber;
        if (damId.length() > 6) {
            damId = damId.substring(0, 6);
        }
        damId += "%";
        Map<Integer,String> note_colors = getNoteColors(context, damId, bookNumber, chapterNumber);
        if (note_colors.containsKey(verseNumber)) {
            String color = note_colors.get(verseNumber);
            if (color != null && !color.equals("") && !color.equals("#FFFFFF")) {
                LB_DBStore.storeNote(context, verse, "", color);
            } else {
                LB_DBStore.deleteNote(context, verse);
            }
        }
    }
    
    /**
     * Removes a verse's highlight but keeps its note: an empty note deletes the row, otherwise the
     * note is stored again with an empty colour. Missing book id and name are filled on the passed
     * Verse first.
     */
    public static synchronized void deleteHighlight(Context context, Object in) {
        Verse verse = (Verse)in;
        String damId = verse.damId;
        int bookNumber = verse.bookNumber;
        int chapterNumber = verse.chapterNumber;
        int verseNumber = verse.verseNumber;
        if (verse.bookId == null) {
            verse.bookId = LB_DBStore.getBookId(context, damId, bookNumber);
        }
        if (verse.bookName == null) {
            verse.bookName = LB_DBStore.getBookName(context, damId, bookNumber);
        }
        if (damId.length() > 6) {
            damId = damId.substring(0, 6);
        }
        damId += "%";
        String note = LB_DBStore.getNote(context, damId, bookNumber, chapterNumber, verseNumber);
        if (note == null || note.equals("")) {
            LB_DBStore.deleteNote(context, verse);
        } else {
            LB_DBStore.storeNote(context, verse, note, "");
        }
    }
    
    /**
     * Inserts one composition row per element, each through its own connection, and broadcasts
     * progress after each; progress counts from 0, so the last broadcast carries n minus 1 with
     * progress_max n. Not synchronized itself; each insert goes through the synchronized helper.
     */
    public static void storeProgramCompositions(Context context, int programId, JSONArray compositions) {
        ContentValues values = new ContentValues();
        Intent broadcast_intent = new Intent("com.mitemex.android.in.bibleis.PROGRAM_START_PROGRESS");
        int n = compositions.size();
        for (int x = 0; x < n; x++) {
            JSONObject comp = (JSONObject)compositions.get(x);
            values.put(COL_COMP_PROGRAM_ID, programId);
            values.put(COL_COMP_PROGRAM_DAY, comp.getInt("day"));
            values.put(COL_COMP_BOOK_ID, comp.getString("book_id"));
            values.put(COL_COMP_CHAPTER_NUMBER, comp.getInt("chapter_id"));
            values.put(COL_COMP_COMPLETED, 0);
            storeProgramComposition(context, values);
            values.clear();
            // Broadcast Program Startup Loading Progress
            broadcast_intent.putExtra("progress", x);
            broadcast_intent.putExtra("progress_max", n);
            context.sendBroadcast(broadcast_intent);
        }
    }
    
    private static synchronized void storeProgramComposition(Context context, ContentValues values) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        db.insertOrThrow(LB_DBStore.TABLE_COMP, null, values);
        db.close();
    }
    
    /**
     * Resolves two fixed roots to text dam ids and passes them as the first and second volume.
     */
    public static synchronized ArrayList<Composition> getProgramCompositionForDay(Context context, int programId, int dayNumber) {
        String dam_id_ot = BibleIs.getDamIdFromRoot(context, "INZNTVO2ET", true);
        String dam_id_nt = BibleIs.getDamIdFromRoot(context, "INZNTVN2ET", true);
        return getProgramCompositionForDay(context, new String[] {dam_id_ot, dam_id_nt}, programId, dayNumber);
    }
    
    /**
     * Needs at least two dam ids, else returns an empty list. Each composition's book number and
     * name come from the first dam id under its six-character prefix, and books numbered below 40
     * get the first id, others the second. DB_OFFSET is the _id of the day's first row, so ids 41,
     * 42 and 43 all get 41.
     */
    public static synchronized ArrayList<Composition> getProgramCompositionForDay(Context context, String[] damIds, int programId, int dayNumber) {
        ArrayList<Composition> toRet = new ArrayList<Composition>();
        if (damIds.length >= 2) {
            SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
            Cursor c = db.rawQuery(QUERY_GET_PROG_COMPS_FOR_DAY, new String[] {String.valueOf(programId), String.valueOf(dayNumber)});
            int db_offset = 0;
            while (c.moveToNext()) {
                Composition comp = new Composition();
                comp.DB_ID = c.getInt(c.getColumnIndex("_id"));
                if(c.isFirst()) db_offset = comp.DB_ID;
                comp.DB_OFFSET = db_offset;
                comp.programId = c.getInt(c.getColumnIndex(LB_DBStore.COL_COMP_PROGRAM_ID));
                comp.dayNumber = c.getInt(c.getColumnIndex(LB_DBStore.COL_COMP_PROGRAM_DAY));
                comp.bookId = c.getString(c.getColumnIndex(LB_DBStore.COL_COMP_BOOK_ID));
                comp.bookNumber = LB_DBStore.getBookNumber(db, damIds[0], comp.bookId);
                comp.bookName = LB_DBStore.getBookName(db, damIds[0], comp.bookId);
                comp.chapterNumber = c.getInt(c.getColumnIndex(LB_DBStore.COL_COMP_CHAPTER_NUMBER));
                comp.hasBeenCompleted = c.getInt(c.getColumnIndex(LB_DBStore.COL_COMP_COMPLETED)) == 0 ? false : true;
                comp.damId = comp.bookNumber < 40 ? damIds[0] : damIds[1];
                toRet.add(comp);
            }
            c.close();
            db.close();
        }
        return toRet;
    }
    
    /**
     * True once any composition row exists for the program.
     */
    public static synchronized boolean hasStartedProgram(Context context, int programId) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(QUERY_GET_PROG_COMPS_FOR_PROGRAM, new String[] {String.valueOf(programId)});
        boolean started = c.getCount() > 0;
        c.close();
        db.close();
        return started;
    }
    
    /**
     * Returns PROGRAM_COMPLETE when the program has no incomplete compositions, which includes a
     * program with none stored; otherwise DAY_COMPLETE when the given day has none left, else
     * NOT_COMPLETE.
     */
    public static synchronized BibleIs.ProgramCompletionState getProgramCompletionState(Context context, int programId, int day) {
        BibleIs.ProgramCompletionState toRet = BibleIs.ProgramCompletionState.NOT_COMPLETE;
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(QUERY_GET_INCOMPLETE_PROG_COMPS, new String[] {String.valueOf(programId)});
        int n_incomplete = c.getCount();
        c.close();
        if (n_incomplete == 0) {
            toRet = BibleIs.ProgramCompletionState.PROGRAM_COMPLETE;
        } else {
            c = db.rawQuery(QUERY_GET_INCOMPLETE_PROG_COMPS_FOR_DAY, new String[] {String.valueOf(programId), String.valueOf(day)});
            if (c.getCount() == 0) {
                toRet = BibleIs.ProgramCompletionState.DAY_COMPLETE;
            }
            c.close();
        }
        db.close();
        return toRet;
    }
    
    /**
     * Collects the day of each incomplete composition into a sorted set, so a day appears once
     * however many readings remain.
     */
    public static synchronized Set<Integer> getIncompleteProgramDays(Context context, int programId) {
        Set<Integer> toRet = new TreeSet<Integer>();
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(QUERY_GET_INCOMPLETE_PROG_COMPS, new String[] {String.valueOf(programId)});
        while (c.moveToNext()) {
            toRet.add(c.getInt(c.getColumnIndex(COL_COMP_PROGRAM_DAY)));
        }
        c.close();
        db.close();
        return toRet;
    }
    
    /**
     * Counts distinct day values among the program's compositions, so a gap in numbering lowers
     * the count.
     */
    public static synchronized int getNumberOfDaysForProgram(Context context, int programId) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(QUERY_GET_TOTAL_DAYS_FOR_COMP, new String[] {String.valueOf(programId)});
        int toRet = c.getCount();
        c.close();
        db.close();
        return toRet;
    }
    
    /**
     * Sorted set of days with at least one incomplete reading; the query returns one column, so
     * the inner loop adds each day once.
     */
    @SuppressWarnings("deprecation")
    public static synchronized Set<Integer> getIncompleteDaysForProgram(Context context, int programId) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(QUERY_GET_INCOMPLETE_DAYS_FOR_COMP, new String[] {String.valueOf(programId)});
        Set<Integer> toRet = new TreeSet<Integer>();
        while(c.moveToNext()){
            for (int i = 0; i < c.getColumnCount(); i++) {
                toRet.add(c.getInt(0));
            }
        }
        c.close();
        db.close();
        return toRet;
    }
    
    /**
     * Fills the day, the program's day count, the number of readings that day, and the 1-based
     * position of the first reading with the same chapter number; e.g. chapters 3, 4, 5 with comp
     * at chapter 4 give position 2. If none matches the position keeps its default.
     */
    public static synchronized BibleIs.CompDayStats getCompDayStats(Context context, Composition comp) {
        BibleIs.CompDayStats stats = new BibleIs.CompDayStats();
        stats.day = comp.dayNumber;
        stats.nDays = getNumberOfDaysForProgram(context, comp.programId);
        ArrayList<Composition> comps = getProgramCompositionForDay(context, comp.programId, comp.dayNumber);
        stats.nComps = comps.size();
        for (int i = 0; i < comps.size(); i++) {
            Composition c = comps.get(i);
            if (c.dayNumber == comp.dayNumber && c.chapterNumber == comp.chapterNumber) {
                stats.comp = i + 1;
                break;
            }
        }
        return stats;
    }
    
    /**
     * Returns the row with _id one higher, which moves in insertion order and may cross into the
     * next day; if no such row exists the current composition is returned, and a negative DB_ID
     * gives null.
     */
    public static synchronized Composition getNextComposition(Context context, Composition this_comp) {
        Composition comp = null;
        int id = this_comp.DB_ID;
        if (id >= 0) {
            id++;
            SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
            comp = getCompByDbId(context, db, id);
            db.close();
            if (comp == null) comp = this_comp;
        }
        return comp;
    }
    
    /**
     * Finds this composition's _id by program, day and chapter, then loads the row with _id one
     * lower; the current composition is returned when that row is missing, and null when no _id is
     * found.
     */
    public static synchronized Composition getPrevComposition(Context context, Composition this_comp) {
        Composition comp = null;
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        
        Cursor c = db.rawQuery(QUERY_GET_COMP_ID, new String[] {String.valueOf(this_comp.programId),
            String.valueOf(this_comp.dayNumber),
            String.valueOf(this_comp.chapterNumber)});
        int id = -1;
        if (c.moveToFirst()) {
            id = c.getInt(0);
        }
        c.close();
        
        if (id >= 0) {
            id--;
            comp = getCompByDbId(context, db, id);
            if (comp == null) comp = this_comp;
        }
        db.close();
        return comp;
    }
    
    /**
     * Loads one composition by _id, resolving book number and name against a fixed OT root and
     * choosing the OT or NT dam id by book number below 40; returns null when no row has that id.
     */
    public static synchronized Composition getCompByDbId(Context context, SQLiteDatabase db, int db_id) {
        Composition comp = null;
        String comp_dam_id_ot = BibleIs.getDamIdFromRoot(context, db, "ENGESVO", true);
        String comp_dam_id_nt = BibleIs.getDamIdFromRoot(context, db, "ENGESVN", true);
        try {
            Cursor c = db.rawQuery(QUERY_GET_COMP_BY_ID, new String[] {String.valueOf(db_id)});
            if (c.moveToFirst()) {
                comp = new Composition();
                comp.DB_ID = c.getInt(c.getColumnIndex("_id"));
                comp.programId = c.getInt(c.getColumnIndex(LB_DBStore.COL_COMP_PROGRAM_ID));
                comp.dayNumber = c.getInt(c.getColumnIndex(LB_DBStore.COL_COMP_PROGRAM_DAY));
                comp.bookId = c.getString(c.getColumnIndex(LB_DBStore.COL_COMP_BOOK_ID));
                comp.bookNumber = LB_DBStore.getBookNumber(db, comp_dam_id_ot, comp.bookId);
                comp.bookName = LB_DBStore.getBookName(db, comp_dam_id_ot, comp.bookId);
                comp.chapterNumber = c.getInt(c.getColumnIndex(LB_DBStore.COL_COMP_CHAPTER_NUMBER));
                comp.hasBeenCompleted = c.getInt(c.getColumnIndex(LB_DBStore.COL_COMP_COMPLETED)) == 0 ? false : true;
                comp.damId = comp.bookNumber < 40 ? comp_dam_id_ot : comp_dam_id_nt;
            }
            c.close();
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, e.getLocalizedMessage());
        }
        db.close();
        return comp;
    }
    
    /**
     * Sets every composition of the program back to incomplete, keeping the rows.
     */
    public static synchronized void resetProgram(Context context, int programId) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(LB_DBStore.COL_COMP_COMPLETED, 0);
        db.update(LB_DBStore.TABLE_COMP, values, LB_DBStore.COL_COMP_PROGRAM_ID + "=?", new String[] {String.valueOf(programId)});
        db.close();
    }
    
    /**
     * Marks all rows with this program, day and chapter number, so two readings sharing those
     * values change together.
     */
    public static synchronized void updateCompositionCompleted(Context context, int programId, int day, int chapter, boolean isCompleted) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(LB_DBStore.COL_COMP_COMPLETED, isCompleted ? 1 : 0);
        db.update(LB_DBStore.TABLE_COMP, values, LB_DBStore.COL_COMP_PROGRAM_ID +
                "=? AND " + LB_DBStore.COL_COMP_PROGRAM_DAY + "=? AND " +
                LB_DBStore.COL_COMP_CHAPTER_NUMBER + "=?", new String[] {
                        String.valueOf(programId), String.valueOf(day), String.valueOf(chapter)});
        db.close();
    }
    
    /**
     * Empties the language, book and chapter-list tables but keeps verse rows and user data such
     * as bookmarks and notes.
     */
    public static synchronized void removeAllLanguages(Context context){
        Log.d(LOG_TAG, "Removing all languages from BibleIs database.");
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        
        db.delete(LB_DBStore.TABLE_LANG, null, null);
        db.delete(LB_DBStore.TABLE_BOOK, null, null);
        db.delete(LB_DBStore.TABLE_CHAP, null, null);
        db.close();
    }
    
    /**
     * Stores a message unless one with the same id, deleted or not, already has an equal or newer
     * date; a newer one replaces it. Example: stored date 1000 and new date 1000 keep the old row.
     * The replacement is stored as not deleted.
     */
    public static synchronized void storeMessage(Context context, int id, String title, String summary, String body, long date, boolean read) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        Set<Integer> msg_ids = getMessageIds(db, 3);
        boolean store_message = true;
        if (msg_ids.contains(id)) {
            // The stored date is read back as text and parsed; it was written from a long, so it
            // parses.
            long existing_date = Long.parseLong(getMessageInfo(db, id).get(COL_MSG_DATE));
            store_message = date > existing_date;
            if (store_message) {
                db.delete(TABLE_MSG, COL_MSG_ID + "=?", new String[] {String.valueOf(id)});
            }
        }
        ContentValues values = new ContentValues();
        if (store_message) {
            values.put(COL_MSG_ID, id);
            values.put(COL_MSG_TITLE, title);
            values.put(COL_MSG_SUMMARY, summary);
            values.put(COL_MSG_BODY, body);
            values.put(COL_MSG_DATE, date);
            values.put(COL_MSG_READ, read ? 1 : 0);
            values.put(COL_MSG_DELETED, 0);
            db.insertOrThrow(TABLE_MSG, null, values);
        }
        db.close();
    }
    
    /**
     * Removes the message row for good, unlike markMessageDeleted, which only flags it.
     */
    public static synchronized void deleteMessage(Context context, int id) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        db.delete(TABLE_MSG, COL_MSG_ID + "=?", new String[] {String.valueOf(id)});
        db.close();
    }
    
    public static synchronized void markMessageDeleted(Context context, int id) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_MSG_DELETED, 1);
        db.update(TABLE_MSG, values, COL_MSG_ID + "=?", new String[] {String.valueOf(id)});
        db.close();
    }
    
    /**
     * Defaults to messages not flagged as deleted.
     */
    public static synchronized Set<Integer> getMessageIds(Context context) {
        return getMessageIds(context, 1);
    }
    
    // indicate 1 for undeleted, 2 for deleted, 3 for all
    public static synchronized Set<Integer> getMessageIds(Context context, int deleted_state) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Set<Integer> msg_ids = getMessageIds(db, deleted_state);
        db.close();
        return msg_ids;
    }
    
    /**
     * Uses the caller's connection without closing it; any state other than 1 or 2 drops the WHERE
     * clause and lists every id.
     */
    public static synchronized Set<Integer> getMessageIds(SQLiteDatabase db, int deleted_state) {
        Set<Integer> ids = new TreeSet<Integer>();
        String query = "SELECT DISTINCT " + COL_MSG_ID + " FROM " + TABLE_MSG + " WHERE " + COL_MSG_DELETED + "=?";
        String[] queryArgs = new String[] {};
        if (deleted_state == 1) {
            queryArgs = new String[] {"0"};
        } else if (deleted_state == 2){
            queryArgs = new String[] {"1"};
        } else {
            query = "SELECT DISTINCT " + COL_MSG_ID + " FROM " + TABLE_MSG;
        }
        Cursor c = db.rawQuery(query, queryArgs);
        while(c.moveToNext()) {
            ids.add(c.getInt(0));
        }
        c.close();
        return ids;
    }
    
    public static synchronized Map<String,String> getMessageInfo(Context context, int id){
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Map<String,String> message_info = getMessageInfo(db, id);
        db.close();
        return message_info;
    }
    
    /**
     * Returns id, title, summary, date and read flag as strings, or an empty map when no row
     * matches; the body is read separately by readMessage.
     */
    public static synchronized Map<String,String> getMessageInfo(SQLiteDatabase db, int id){
        Map<String,String> msg = new HashMap<String,String>();
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_MSG + " WHERE " + COL_MSG_ID + "=?", new String[] {String.valueOf(id)});
        if (c.moveToFirst()){
            msg.put(COL_MSG_ID, String.valueOf(id));
            msg.put(COL_MSG_TITLE, c.getString(c.getColumnIndex(COL_MSG_TITLE)));
            msg.put(COL_MSG_SUMMARY, c.getString(c.getColumnIndex(COL_MSG_SUMMARY)));
            msg.put(COL_MSG_DATE, c.getString(c.getColumnIndex(COL_MSG_DATE)));
            msg.put(COL_MSG_READ, c.getString(c.getColumnIndex(COL_MSG_READ)));
        }
        c.close();
        return msg;
    }
    
    /**
     * Returns the body of the message with this id, or "" when none exists.
     */
    public static synchronized String readMessage(Context context, int id){
        String msg = "";
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT " + COL_MSG_BODY + " FROM " + TABLE_MSG + " WHERE " + COL_MSG_ID + "=?", new String[] {String.valueOf(id)});
        if (c.moveToFirst()) {
            msg = c.getString(0);
        }
        c.close();
        db.close();
        return msg;
    }
    
    public static synchronized void markMessageRead(Context context, int id, boolean read){
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_MSG_READ, read ? 1 : 0);
        db.update(TABLE_MSG, values, COL_MSG_ID + "=?", new String[] {String.valueOf(id)});
        db.close();
    }
    
    // Returns true if the film was stored; an existing entry with the same id and language is replaced
    public static synchronized boolean addFilm(Context context, int id, String title, String language, String chapters, String url) {
        boolean rval = false;
        ContentValues values = new ContentValues();
        values.put(COL_FILM_ID, id);
        values.put(COL_FILM_TITLE, title);
        values.put(COL_FILM_LANG, language);
        values.put(COL_FILM_CHAPTERS, chapters);
        values.put(COL_FILM_URL, url);
        values.put(COL_FILM_VIEWED, 0);
        Set<Integer> film_ids = new TreeSet<Integer>();
        try {
            SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
            if (db != null) {
                try {
                    Cursor c = db.rawQuery(QUERY_GET_FILM_IDS_FOR_LANGUAGE, new String[] {language});
                    while (c.moveToNext()) {
                        film_ids.add(c.getInt(c.getColumnIndex(COL_FILM_ID)));
                    }
                    c.close();
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                
                try {
                    if (film_ids.contains(id) && !db.isDbLockedByOtherThreads() && !db.isDbLockedByCurrentThread()) {
                        db.delete(TABLE_FILM, COL_FILM_ID + "=? AND " + COL_FILM_LANG + "=?", new String[] {String.valueOf(id), language});
                    }
                    if (!db.isDbLockedByOtherThreads() && !db.isDbLockedByCurrentThread()) {
                        db.insertOrThrow(TABLE_FILM, null, values);
                        rval = true;
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                db.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return rval;
    }
    
    /**
     * Removes the film only for this language; the same id in other languages stays.
     */
    public static synchronized void deleteFilm(Context context, int id, String language) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        db.delete(TABLE_FILM, COL_FILM_ID + "=? AND " +
                COL_FILM_LANG + "=?", new String[] {String.valueOf(id), language});
        db.close();
    }
    
    public static synchronized Set<Integer> getFilmIds(Context context, String language) {
        Set<Integer> ids = new TreeSet<Integer>();
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(QUERY_GET_FILM_IDS_FOR_LANGUAGE, new String[] {language});
        while(c.moveToNext()){
            ids.add(c.getInt(c.getColumnIndex(COL_FILM_ID)));
        }
        c.close();
        db.close();
        return ids;
        
    }
    
    public static synchronized JSONObject getFilm(Context context, String language, int id){
        JSONObject film_obj = new JSONObject();
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(QUERY_GET_FILM_BY_LANGUAGE_AND_ID, new String[] {language, String.valueOf(id)});
        if (c.moveToFirst()) {
            film_obj.put(COL_FILM_ID, id);
            film_obj.put(COL_FILM_TITLE, c.getString(c.getColumnIndex(COL_FILM_TITLE)));
            film_obj.put(COL_FILM_CHAPTERS, c.getString(c.getColumnIndex(COL_FILM_CHAPTERS)));
            film_obj.put(COL_FILM_URL, c.getString(c.getColumnIndex(COL_FILM_URL)));
            film_obj.put(COL_FILM_VIEWED, c.getInt(c.getColumnIndex(COL_FILM_VIEWED)));
        }
        c.close();
        db.close();
        return film_obj;
    }
    
    /**
     * Sets the viewed flag on every row with this film id, across all languages.
     */
    public static synchronized void markFilmViewed(Context context, int id) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(COL_FILM_ID, id);
            values.put(COL_FILM_VIEWED, 1);
            String where = COL_FILM_ID + "=?";
            String[] whereArgs = new String[] {String.valueOf(id)};
            db.update(TABLE_FILM, values, where, whereArgs);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        db.close();
    }
    
    /**
     * Prefilters films of this language whose chapter JSON mentions the book id, then parses each
     * and keeps those listing a non-empty array for this chapter. Example: chapters {"B1": {"3":
     * [1, 2]}} keeps the film for book "B1", chapter 3. Unparseable JSON drops only that film.
     */
    @SuppressWarnings("unchecked")
    public static synchronized Set<Integer> getFilmsForChapter(Context context, String book_id, int chapter, String language) {
        Set<Integer> ids = new TreeSet<Integer>();
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(QUERY_GET_FILMS_FOR_BOOK, new String[] {"%" + book_id + "%", language});
        while(c.moveToNext()){
            boolean add = false;
            try {
                String chapter_str = String.valueOf(chapter);
                String chapters_json = c.getString(c.getColumnIndex(COL_FILM_CHAPTERS));
                JSONObject film_chapters = (JSONObject)(new JSONParser().parse(chapters_json));
                if (film_chapters.containsKey(book_id)){
                    JSONObject book_chapters = (JSONObject)film_chapters.get(book_id);
                    if (book_chapters.containsKey(chapter_str)){
                        JSONArray verses_arr = (JSONArray)book_chapters.get(chapter_str);
                        if (verses_arr != null && verses_arr.size() > 0){
                            add = true;
                        }
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (add) {
                ids.add(c.getInt(c.getColumnIndex(COL_FILM_ID)));
            }
        }
        c.close();
        db.close();
        return ids;
    }
    
    /**
     * Builds "first eight dam id characters, book id, chapter" strings for every stored audio
     * file, e.g. "ABCDEFO2 B1 3"; rows whose dam id has seven characters or fewer are skipped.
     */
    public static synchronized Set<String> getDownloadedAudioChapters(Context context) {
        Set<String> chapters = new TreeSet<String>();
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(QUERY_GET_DOWNLOADED_AUDIO_CHAPTERS, new String[] {});
        while(c.moveToNext()) {
            String dam_id = c.getString(c.getColumnIndex(COL_AUDIO_DAM_ID));
            if (dam_id.length() > 7) {
                String book_id = c.getString(c.getColumnIndex(COL_AUDIO_BOOK_ID));
                Integer chapter = c.getInt(c.getColumnIndex(COL_AUDIO_CHAPTER));
                chapters.add(dam_id.substring(0, 8) + " " + book_id + " " + chapter);
            }
        }
        c.close();
        db.close();
        return chapters;
    }
    
    /**
     * True when any audio row has exactly this file name.
     */
    public static synchronized boolean checkForAudioFile(Context context, String filename){
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        String selection = COL_AUDIO_FILENAME + "=?";
        String[] selectionArgs = new String[] {filename};
        Cursor c = db.query(TABLE_AUDIO, new String[] { COL_AUDIO_FILENAME }, selection, selectionArgs, null, null, null);
        boolean result;
        if (c.getCount() > 0) {
            result = true;
        } else {
            result = false;
        }
        c.close();
        db.close();
        return result;
    }
    
    /**
     * Returns the file name for a chapter, matching the dam id by at most eight characters plus
     * "%"; "" when an argument is null, the chapter is not positive, or nothing matches.
     */
    public static synchronized String getAudioFile(Context context, String dam_id, String book_id, Integer chapter){
        String filename = "";
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        if (dam_id != null && book_id != null && chapter != null && chapter > 0) {
            Cursor c = db.rawQuery(QUERY_GET_AUDIO_FILENAME,
                new String[] {(dam_id.length() > 8 ? dam_id.substring(0, 8) : dam_id) + "%", book_id, String.valueOf(chapter)});
            if (c.moveToFirst()) {
                filename = c.getString(0);
            }
            c.close();
        }
        db.close();
        return filename;
    }
    
    /**
     * No duplicate check; an insert error is printed and the row is not stored.
     */
    public static synchronized void storeAudioFile(Context context, String dam_id, String book_id, Integer chapter, String filename){
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_AUDIO_DAM_ID, dam_id);
        values.put(COL_AUDIO_BOOK_ID, book_id);
        values.put(COL_AUDIO_CHAPTER, chapter);
        values.put(COL_AUDIO_FILENAME, filename);
        try {
            db.insertOrThrow(TABLE_AUDIO, null, values);
        } catch (SQLiteException e){
            e.printStackTrace();
        }
        db.close();
    }
    
    /**
     * Builds the WHERE clause from the arguments given: a "%" in the dam id or book id switches
     * that test to LIKE, and a null book id or chapter widens the delete. Example: ("ABCDEFO2%",
     * null, null) removes every audio row whose dam id starts "ABCDEFO2". dam_id must not be null.
     */
    public static synchronized void removeAudioFiles(Context context, String dam_id, String book_id, Integer chapter){
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        String whereClause;
        if (dam_id.indexOf('%') >= 0) {
            whereClause = COL_AUDIO_DAM_ID + " LIKE ?";
        } else {
            whereClause = COL_AUDIO_DAM_ID + "=?";
        }
        if (book_id != null) {
            if (book_id.indexOf('%') >= 0) {
                whereClause += " AND " + COL_AUDIO_BOOK_ID + " LIKE ?";
            } else {
                whereClause += " AND " + COL_AUDIO_BOOK_ID + "=?";
            }
        }
        if (chapter != null) {
            whereClause += " AND " + COL_AUDIO_CHAPTER + "=?";
        }
        // Arguments are added in the same order as their tests in the clause, so each placeholder
        // binds the right value.
        ArrayList<String> where_args_list = new ArrayList<String>();
        where_args_list.add(dam_id);
        if (book_id != null) {
            where_args_list.add(book_id);
        }
        if (chapter != null) {
            where_args_list.add(String.valueOf(chapter));
        }
        String[] whereArgs = where_args_list.toArray(new String[] {});
        db.delete(TABLE_AUDIO, whereClause, whereArgs);
        db.close();
    }
    
    /**
     * Distinct dam ids that have at least one stored audio file; null ids are skipped.
     */
    public static synchronized Set<String> getLocalAudioDamIds(Context context) {
        Set<String> dam_ids = new TreeSet<String>();
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(QUERY_GET_AUDIO_DAM_IDS, new String[] {});
        while (c.moveToNext()) {
            String dam_id = c.getString(0);
            if (dam_id != null) {
                dam_ids.add(c.getString(0));
            }
        }
        c.close();
        db.close();
        return dam_ids;
    }
    
    @SuppressWarnings("unchecked")
    public static synchronized void storeTranslatedNumbers(Context context, String lang_code, JSONObject numbers_obj) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        
        String[] numbers = new String[10];
        if (numbers_obj != null) {
            int i;
            for (i = 0; i < 10; i++) {
                String key = "num_" + String.valueOf(i);
                if (numbers_obj.containsKey(key)) {
                    String translated_number = numbers_obj.getString(key);
                    numbers[i] = translated_number;
                }
            }
            ContentValues values = new ContentValues();
            if (i == 10) {
                for (int j = 0; j < numbers.length; j++) {
                    String translated_number = numbers[j];
                    if (translated_number != null && !translated_number.equals("")) {
                        values.put(COL_NUMBER_NUMBER, String.valueOf(j));
                        values.put(COL_NUMBER_NUMBER_TRANSLATED, translated_number);
                        values.put(COL_NUMBER_LANG_CODE, lang_code);
                        try {
                            db.insertOrThrow(TABLE_NUMBERS, null, values);
                        } catch (SQLiteException e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        db.close();
    }
    
    /**
     * True only when exactly ten digit rows exist for the language code, the full set
     * getTranslatedNumbers needs.
     */
    public static boolean hasTranslatedNumbers(Context context, String lang_code) {
        boolean rval = false;
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(QUERY_GET_ALL_NUMBERS_FOR_LANGUAGE, new String[] {lang_code});
        if (c != null && c.getCount() == 10) {
            rval = true;
        }
        c.close();
        db.close();
        return rval;
    }
    
    /**
     * Starts from the ASCII digits and overlays the stored translations only when exactly ten rows
     * exist; entries stored as the text "null" keep their ASCII digit.
     */
    @SuppressWarnings("deprecation")
    public static String[] getTranslatedNumbers(Context context, String lang_code) {
        String[] numbers = {"0","1","2","3","4","5","6","7","8","9"};
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(QUERY_GET_ALL_NUMBERS_FOR_LANGUAGE, new String[] {lang_code});
        if (c.getCount() == 10) {
            // Extract any available translated numbers
            while(c.moveToNext()){
                try {
                    int i = Integer.parseInt(c.getString(c.getColumnIndex(COL_NUMBER_NUMBER)));
                    if (i < 10) {
                        String translated_number = c.getString(c.getColumnIndex(COL_NUMBER_NUMBER_TRANSLATED));
                        if (translated_number != null && !translated_number.equals("null")) {
                            numbers[i] = translated_number;
                        }
                    }
                } catch (NumberFormatException e) {
                    /* Not a number? */
                }
            }
        }
        c.close();
        db.close();
        return numbers;
    }
    
    /**
     * Maps each character back through getOriginalDigit and parses the result; a two-character
     * string whose characters map to "1" and "2" gives 12. Characters with no mapping stay as they
     * are, so a string that still does not parse gives 0. Each character opens the database once.
     */
    public static Integer getOriginalNumber(Context context, String translated_number, String lang_code){
        char[] digits_array = translated_number.toCharArray();
        String number_str = "";
        for (char c : digits_array) {
            String original_digit = getOriginalDigit(context, String.valueOf(c), lang_code);
            number_str += original_digit;
        }
        Integer number = 0;
        try {
            number = Integer.parseInt(number_str);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return number;
    }
    
    /**
     * Returns the ASCII digit for a translated digit in this language, or the input unchanged when
     * no row matches.
     */
    public static String getOriginalDigit(Context context, String translated_digit, String lang_code){
        String number = translated_digit;
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(QUERY_GET_ORIGINAL_NUMBER_FOR_LANGUAGE, new String[] {translated_digit, lang_code});
        if (c.moveToFirst()) {
            number = c.getString(c.getColumnIndex(COL_NUMBER_NUMBER));
        }
        c.close();
        db.close();
        return number;
    }
    
    /**
     * Expects keys "id" (optional Integer), program_id (Integer), time (Long), repeat (Integer)
     * and "notify" (a map with optional Boolean vibrate and led and a String sound). With an id
     * the row is updated, otherwise inserted. A value of the wrong type throws ClassCastException,
     * and then nothing is stored.
     */
    @SuppressWarnings("unchecked")
    public static synchronized void storeProgramReminder(Context context, Map<String,Object> reminder){
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
            Integer id = reminder.containsKey("id") ? (Integer)reminder.get("id") : null;
            int program_id = (Integer)reminder.get(COL_PROGRAM_ID);
            long time = (Long)reminder.get(COL_REMINDER_TIME);
            int repeat = (Integer)reminder.get(COL_REMINDER_REPEAT);
            Map<String, Object> notify = (Map<String, Object>)reminder.get("notify");
            
            if (id != null) {
                values.put("_id", id);
            }
            values.put(COL_REMINDER_PROG_ID, program_id);
            values.put(COL_REMINDER_TIME, time);
            values.put(COL_REMINDER_REPEAT, repeat);
            
            if (notify.containsKey("vibrate")) {
                values.put(COL_REMINDER_NOTIFY_VIBRATE, (Boolean)notify.get("vibrate") ? 1 : 0);
            }
            if (notify.containsKey("led")) {
                values.put(COL_REMINDER_NOTIFY_LED, (Boolean)notify.get("led") ? 1 : 0);
            }
            if (notify.containsKey("sound")) {
                String sound = (String)notify.get("sound");
                values.put(COL_REMINDER_NOTIFY_SOUND, sound);
            }
            try {
                if (values.containsKey("_id")) {
                    String whereClause = "_id=?";
                    String[] whereArgs = new String[] {values.getAsString("_id")};
                    db.update(TABLE_PROGRAM_REMINDERS, values, whereClause, whereArgs);
                } else {
                    db.insertOrThrow(TABLE_PROGRAM_REMINDERS, null, values);
                }
            } catch (SQLiteException e){
                e.printStackTrace();
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        db.close();
    }
    
    /**
     * A negative program id lists the reminders of all programs.
     */
    public static synchronized Set<Integer> getProgramReminderIds(Context context) {
        return getProgramReminderIds(context, -1);
    }
    
    public static synchronized Set<Integer> getProgramReminderIds(Context context, int program_id) {
        Set<Integer> ids = new TreeSet<Integer>();
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c;
        if (program_id >= 0) {
            c = db.rawQuery(QUERY_GET_REMINDER_IDS_FOR_PROGRAM, new String[] {String.valueOf(program_id)});
        } else {
            c = db.rawQuery(QUERY_GET_ALL_REMINDER_IDS, new String[] {});
        }
        while (c != null && c.moveToNext()) {
            ids.add(c.getInt(0));
        }
        c.close();
        db.close();
        return ids;
    }
    
    /**
     * Returns the reminder in the same shape storeProgramReminder expects, so it can be changed
     * and stored back; an empty map when no row has this id.
     */
    public static synchronized Map<String,Object> getProgramReminder(Context context, int id){
        Map<String,Object> reminder_info = new HashMap<String,Object>();
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(QUERY_GET_PROGRAM_REMINDER, new String[] {String.valueOf(id)});
        while (c.moveToNext()) {
            reminder_info.put("id", id);
            reminder_info.put(COL_PROGRAM_ID, c.getInt(c.getColumnIndex(COL_REMINDER_PROG_ID)));
            reminder_info.put(COL_REMINDER_TIME, c.getLong(c.getColumnIndex(COL_REMINDER_TIME)));
            reminder_info.put(COL_REMINDER_REPEAT, c.getInt(c.getColumnIndex(COL_REMINDER_REPEAT)));
            Map<String,Object> notify_info = new HashMap<String,Object>();
            notify_info.put("led", c.getInt(c.getColumnIndex(COL_REMINDER_NOTIFY_LED)) == 1);
            notify_info.put("vibrate", c.getInt(c.getColumnIndex(COL_REMINDER_NOTIFY_VIBRATE)) == 1);
            notify_info.put("sound", c.getString(c.getColumnIndex(COL_REMINDER_NOTIFY_SOUND)));
            reminder_info.put("notify", notify_info);
        }
        c.close();
        db.close();
        return reminder_info;
    }
    
    public static synchronized void removeProgramReminder(Context context, int id){
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        String whereClause = "_id=?";
        String[] whereArgs = new String[] {String.valueOf(id)};
        db.delete(TABLE_PROGRAM_REMINDERS, whereClause, whereArgs);
        db.close();
    }
    
    /**
     * Inserts a program only when its "active" value is "true"; no check is made for a program
     * already stored under the same id. Errors, such as a missing key, are printed and skip the
     * insert.
     */
    public static synchronized void storeProgram(Context context, JSONObject program) {
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getWritableDatabase();
        if (program != null) {
            try {
                if (program.getString("active").equals("true")) {
                    ContentValues values = new ContentValues();
                    values.put(COL_PROGRAM_ID, program.getInt("id"));
                    values.put(COL_PROGRAM_NAME, program.getString("name"));
                    values.put(COL_DESCRIPTION, program.getString("description"));
                    values.put(COL_PROGRAM_DAYS, program.getInt("days"));
                    db.insertOrThrow(TABLE_PROGRAMS, null, values);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        db.close();
    }
    
    /**
     * Returns all stored programs ordered by program id, with id and days as strings and "active"
     * set to "true", since only active programs are stored.
     */
    @SuppressWarnings("unchecked")
    public static synchronized JSONArray getProgramsAsJSONArray(Context context) {
        JSONArray programs = new JSONArray();
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(QUERY_GET_ALL_PROGRAMS, new String[] {});
        while (c.moveToNext()) {
            JSONObject program = new JSONObject();
            program.put("id", String.valueOf(c.getInt(c.getColumnIndex(COL_PROGRAM_ID))));
            program.put("days", String.valueOf(c.getInt(c.getColumnIndex(COL_PROGRAM_DAYS))));
            program.put("name", c.getString(c.getColumnIndex(COL_PROGRAM_NAME)));
            program.put("description", c.getString(c.getColumnIndex(COL_DESCRIPTION)));
            program.put("active", "true");
            programs.add(program);
        }
        c.close();
        db.close();
        return programs;
    }
    
    /**
     * Returns the program's id, name, description and day count, or an empty map when no row has
     * this program id.
     */
    public static synchronized Map<String,Object> getProgram(Context context, int program_id){
        Map<String,Object> program = new HashMap<String,Object>();
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(QUERY_GET_PROGRAM, new String[] {String.valueOf(program_id)});
        if (c.moveToFirst()){
            program.put(COL_PROGRAM_ID, program_id);
            program.put(COL_PROGRAM_NAME, c.getString(c.getColumnIndex(COL_PROGRAM_NAME)));
            program.put(COL_DESCRIPTION, c.getString(c.getColumnIndex(COL_DESCRIPTION)));
            program.put(COL_PROGRAM_DAYS, c.getInt(c.getColumnIndex(COL_PROGRAM_DAYS)));
        }
        c.close();
        db.close();
        return program;
    }
    
    /**
     * Returns the first three characters of the first dam id stored under this ISO code; when
     * there is none, the code itself upper-cased, so "xyz" with no rows gives "XYZ".
     */
    public static String getDBTLangCodeFromISOLangCode(Context context, String lang_code) {
        String dbt_lang_code = lang_code.toUpperCase();
        SQLiteDatabase db = new LB_DBStore.DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery(QUERY_GET_DAM_IDS_FOR_ISO_LANGUAGE, new String[] {lang_code});
        if (c.moveToFirst()){
            String dam_id = c.getString(c.getColumnIndex(COL_LANG_DAM_ID));
            if(dam_id != null && dam_id.length() > 2){
                dbt_lang_code = dam_id.substring(0, 3);
            }
        }
        c.close();
        db.close();
        return dbt_lang_code;
    }
   
}
