/*
 * Lists the Bibles stored on the device and lets the user open them, download more, or delete
 * them. onResume refreshes the network state and calls updateListView. That method merges local
 * verse and audio ids, groups them by a root key, and gives the sorted roots and display names to
 * DownloadAdapter. In edit mode each row shows a delete button, which records its position in
 * mToDelete and shows a confirm dialog. The dialog's Yes runs DeleteBibleTask in the background,
 * and the task rebuilds the list when it finishes. A tooltip is shown on each visit until its
 * close button stores a preference flag.
 */
package com.mitemex.android.in.bibleis;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitemex.android.in.bibleis.utility.LB_AlertDialog;
import com.mitemex.android.in.bibleis.utility.LB_DBStore;
import com.mitemex.android.in.bibleis.utility.Language;
import com.mitemex.android.in.bibleis.utility.Tooltip;
import com.mitemex.android.in.bibleis.utility.TooltipParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.amr.arabic.ArabicUtilities;

public class DownloadsActivity extends BibleIsActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Id passed to showDialog and matched in onCreateDialog; any other id makes onCreateDialog
     * return null.
     */
    private static final int DIALOG_CONFIRM_DELETE = 182;

    /**
     * Roots built by updateListView in TreeMap key order and handed to DownloadAdapter; indexed by
     * mToDelete when a delete is confirmed. It starts as an empty array so toArray has a typed
     * array to fill.
     */
    private String[] mDamIds = new String[0];
    /**
     * Row position chosen for deletion; -1 means none, and the Yes handler starts the task only
     * when it is zero or more.
     */
    private int mToDelete = -1;
    /**
     * Connectivity cached at the last onResume; it feeds the options menu and the Download More
     * button, and decides how a tapped row is opened.
     */
    private boolean mHasNetwork = false;
    /**
     * While true, rows show delete buttons, Download More is disabled and row taps are ignored.
     */
    private boolean m_edit_mode = false;

    /**
     * Created only in onCreate when the tooltip preference is unset, so it stays null once the
     * tooltip has been closed.
     */
    private TooltipParser m_tooltip_parser;

    /**
     * Switches the list between normal and edit mode, in which the
     * delete buttons of the list items are shown.
     * @param edit_mode
     */
    private void setEditMode(boolean edit_mode) {
        // Change the input text of the edit button
        Button button_edit_downloads = (Button) findViewById(R.id.button_edit_downloads);
        // The label switches between Done and Edit, so the same button both enters and leaves edit
        // mode through onClick.
        if (button_edit_downloads != null) {
            button_edit_downloads.setText(edit_mode ? R.string.txt_done : R.string.txt_edit);
        }

        // set the edit mode state
        m_edit_mode = edit_mode;

        // Turn the more button on or off
        Button button_download_more = (Button) findViewById(R.id.button_download_more);
        // Download More is disabled while editing and enabled again on leaving.
        // notifyDataSetChanged then makes the adapter call getView again, which reads m_edit_mode
        // to show or hide each row's delete button.
        if (button_download_more != null) {
            button_download_more.setEnabled(!edit_mode);
        }

        // change the list view
        ((DownloadAdapter) ((ListView) findViewById(R.id.downloads_list)).getAdapter()).notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackPageView("downloads_list");
        setContentView(R.layout.downloads);

        // The flag is written only by the tooltip close handler in onClick, so the tooltip appears
        // on every creation until the user closes it once.
        SharedPreferences prefs = this.getSharedPreferences("bibleis_preferences", MODE_PRIVATE);
        boolean prefs_download_tooltip = prefs.getBoolean("tooltip_viewed_download_view", false);

        if (prefs_download_tooltip == false) {
            // The parser is keyed by this activity's local class name. If it yields no first
            // tooltip, the panel keeps its layout's default visibility.
            m_tooltip_parser = new TooltipParser(this, this.getLocalClassName());
            Tooltip tooltip = m_tooltip_parser.getFirstTooltip();
            if (tooltip != null) {
                tooltipVisible(true);
                // The tip number and count decide whether tooltipText shows the counter and the
                // back and next buttons.
                tooltipText(tooltip.tip, tooltip.number, tooltip.ntips);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked again on every resume because connectivity can change while the activity is in
        // the background.
        mHasNetwork = BibleIs.checkForNetworkConnectivity(this);

        Button button_download_more = (Button) findViewById(R.id.button_download_more);
        // Listeners are set on every resume rather than once; each set call replaces the previous
        // listener.
        button_download_more.setOnClickListener(this);
        button_download_more.setEnabled(mHasNetwork);

        Button button_edit_downloads = (Button) findViewById(R.id.button_edit_downloads);
        button_edit_downloads.setOnClickListener(this);

        ((ListView) findViewById(R.id.downloads_list)).setOnItemClickListener(this);
        ((ImageButton) findViewById(R.id.tooltip_button_close)).setOnClickListener(this);

        // Rebuilding on each resume picks up Bibles downloaded or deleted on other screens.
        updateListView();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The cached network flag is passed so network-dependent menu items can be adjusted before
        // the menu shows.
        MenuItemManager.onPrepareOptionsMenu(menu, true, this, mHasNetwork);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItemManager.onCreateOptionsMenu(this, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Versions and Programs are started here and every other item goes to MenuItemManager; the
        // superclass is called for all items.
        if (item.getItemId() == R.id.main_menu_versions) {
            startActivity(new Intent(this, VersionsActivity.class));
        } else if (item.getItemId() == R.id.main_menu_programs) {
            startActivity(new Intent(this, ProgramsActivity.class));
        } else {
            MenuItemManager.onOptionsItemSelected(this, item);
        }
        return super.onOptionsItemSelected(item);
    }

    private void tooltipVisible(boolean visible) {
        RelativeLayout downloads_tooltip = (RelativeLayout) findViewById(R.id.downloads_tooltip);

        if (downloads_tooltip != null) {
            // Visibility changes only when it differs from the requested state. Hiding uses GONE,
            // so the panel also gives up its layout space.
            if (visible && downloads_tooltip.getVisibility() != View.VISIBLE) {
                downloads_tooltip.setVisibility(View.VISIBLE);
            } else if (!visible && downloads_tooltip.getVisibility() == View.VISIBLE) {
                downloads_tooltip.setVisibility(View.GONE);
            }
        }
    }

    private void tooltipText(String text, Integer tip, Integer ntips) {
        RelativeLayout downloads_tooltip = (RelativeLayout) findViewById(R.id.downloads_tooltip);

        if (downloads_tooltip != null) {
            TextView tooltip_text = (TextView) downloads_tooltip.findViewById(R.id.tooltip_text);
            // A null text keeps whatever the tooltip view already shows.
            if (tooltip_text != null && text != null) {
                tooltip_text.setText(text);
            }

            TextView tooltip_number_text = (TextView) downloads_tooltip.findViewById(R.id.tooltip_number_text);
            if (tooltip_number_text != null) {
                TextView tooltip_button_back = (TextView) downloads_tooltip.findViewById(R.id.tooltip_button_back);
                TextView tooltip_button_next = (TextView) downloads_tooltip.findViewById(R.id.tooltip_button_next);
                // The counter and navigation buttons appear only when both numbers are present and
                // there is more than one tip. Otherwise they become INVISIBLE, which keeps their
                // space.
                if (tip != null && ntips != null && ntips != 1) {
                    tooltip_number_text.setVisibility(View.VISIBLE);
                    String txt_of = getString(R.string.txt_of);
                    // The localized template holds {REPL1} for the current tip and {REPL2} for the
                    // total. For tip 2 of 5 they become "2" and "5" before the text is reshaped
                    // for Arabic display.
                    txt_of = txt_of.replace("{REPL1}", String.valueOf(tip));
                    tooltip_number_text.setText(ArabicUtilities.reshape(txt_of.replace("{REPL2}", String.valueOf(ntips))));

                    if (tooltip_button_back != null) {
                        tooltip_button_back.setVisibility(View.VISIBLE);
                    }

                    if (tooltip_button_next != null) {
                        tooltip_button_next.setVisibility(View.VISIBLE);
                    }
                } else {
                    tooltip_number_text.setText("");
                    tooltip_number_text.setVisibility(View.INVISIBLE);

                    if (tooltip_button_back != null) {
                        tooltip_button_back.setVisibility(View.INVISIBLE);
                    }

                    if (tooltip_button_next != null) {
                        tooltip_button_next.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Called from a row's delete button. The position goes into a field because onCreateDialog
     * builds the dialog once and reuses it, so its Yes handler must read the target when clicked.
     */
    public void deleteBible(int position) {
        mToDelete = position;
        showDialog(DIALOG_CONFIRM_DELETE);
    }

    private void updateListView() {
        // Obtain the version information from the local database
        Set<String> local_dam_ids = LB_DBStore.getLocalVerseDamIds(this);
        Set<String> local_audio_dam_ids = LB_DBStore.getLocalAudioDamIds(this);
        local_dam_ids.addAll(local_audio_dam_ids);

        // Find all of the unique local bibleis version id
        TreeMap<String, String> downloadedBibles = new TreeMap<String, String>();
        // One map per new root, with the language display name as main_text and an empty
        // secondary_text, is handed to RoundedListAdapter.
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        mDamIds = new String[0];
        for (String dam_id : local_dam_ids) {

            // Group dam ids that share the same root
            String dam_id_root = dam_id.substring(0, 6) + "%" + dam_id.charAt(7) + "%";

            // Only the first id seen for a root adds a row. Later ids with that root are skipped,
            // including the downloaded-flag update.
            if (!downloadedBibles.containsKey(dam_id_root)) {
                Language lang = LB_DBStore.getLanguageInformationByDamId(this, dam_id);

                // When the database has no language row for this id,
                // VersionsActivity.storeVersions runs for it and the lookup is repeated. The
                // second result is used as it comes back.
                if (lang.damId == null) {
                    // No language information stored yet; store the versions and look it up again
                    VersionsActivity.storeVersions(this, dam_id, true);
                    lang = LB_DBStore.getLanguageInformationByDamId(this, dam_id);
                }

                downloadedBibles.put(dam_id_root, lang.getDisplayName(this));
                Map<String, String> m = new HashMap<String, String>();
                m.put("main_text", lang.getDisplayName(this));
                m.put("secondary_text", "");
                // Rows go in root order, as mDamIds does below.
                data.add(downloadedBibles.headMap(dam_id_root).size(), m);

                // Marks as downloaded the id that created the row.
                LB_DBStore.updateBibleVersionDownloaded(this, dam_id, true);
            }
        }
        // TreeMap keys are sorted, so mDamIds is in ascending root order.
        mDamIds = downloadedBibles.keySet().toArray(mDamIds);

        // Show the list of the versions
        ListView list_view = (ListView) findViewById(R.id.downloads_list);
        list_view.setOnItemClickListener(this);
        // A new adapter is set on every rebuild instead of updating the old one.
        list_view.setAdapter(new DownloadAdapter(this, mDamIds, data));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_CONFIRM_DELETE:
            // Because showDialog caches the dialog, this builder runs once per activity instance;
            // its listeners read mToDelete and mDamIds at click time.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setTitle(ArabicUtilities.reshape(getString(R.string.ttl_warning_exclamation)))
                    .setMessage(ArabicUtilities.reshape(getString(R.string.msg_question_delete_bible)))
                    .setCancelable(false)
                    .setPositiveButton(ArabicUtilities.reshape(getString(R.string.lbl_yes)),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (mToDelete >= 0) {
                                        // The third argument true makes DeleteBibleTask both
                                        // remove audio files and show its progress dialog. The
                                        // root string, not a full id, is passed as the id.
                                        new DeleteBibleTask().execute(
                                                DownloadsActivity.this,
                                                mDamIds[mToDelete],
                                                true);
                                    }
                                }
                            }).setNegativeButton(ArabicUtilities.reshape(getString(R.string.lbl_no)),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cancelling leaves mToDelete unchanged; the next delete
                                    // button overwrites it.
                                    dialog.cancel();
                                }
                            });
            dialog = builder.create();
            break;
        }
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button_download_more:
            // The extra tells VersionsActivity it was started from this screen.
            startActivity(new Intent(this, VersionsActivity.class).putExtra("from_download_activity", true));
            break;
        case R.id.button_edit_downloads:
            setEditMode(!m_edit_mode);
            break;
        case R.id.tooltip_button_close:
            tooltipVisible(false);
            // Saving the flag with commit stops onCreate from building the tooltip on later
            // visits.
            SharedPreferences prefs = this.getSharedPreferences("bibleis_preferences", MODE_PRIVATE);
            SharedPreferences.Editor prefs_editor = prefs.edit();
            prefs_editor.putBoolean("tooltip_viewed_download_view", true);
            prefs_editor.commit();
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> av, View view, int position, long id) {
        Adapter adapter = av.getAdapter();
        // Taps are ignored in edit mode, where rows act as delete targets.
        if (!(m_edit_mode) && adapter instanceof DownloadAdapter) {
            // The id is read from the adapter's own array, so it matches the adapter that produced
            // the tapped row.
            String dam_id = ((DownloadAdapter) adapter).getDamId(position);
            Language li = LB_DBStore.getLanguageInformationByDamId(this, dam_id);
            // With a network, the language goes as JSON to DownloadSegmentedActivity, and a null
            // lookup does nothing. Without a network, li is handed to
            // VersionsActivity.OpenVersionTask even if it is null.
            if (mHasNetwork) {
                if (li != null) {
                    startActivity(new Intent(this, DownloadSegmentedActivity.class).putExtra("language", li.toJSONString()));
                }
            } else {
                new VersionsActivity.OpenVersionTask(this).execute(li, null, 1, false);
            }
        }
    }

    /**
     * Non-static inner class, so getView can read the activity's m_edit_mode and call deleteBible.
     */
    private class DownloadAdapter extends RoundedListAdapter {
        /**
         * Hides the activity's field of the same name; holds the array given at construction, and
         * updateListView supplies a new one on each rebuild.
         */
        String[] mDamIds = null;

        public DownloadAdapter(Activity activity, String[] dam_ids, List<Map<String, String>> data) {
            super(activity, R.layout.list_item_x_button, data);
            mDamIds = dam_ids;
        }

        public String getDamId(int position) {
            return mDamIds[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows may be recycled through convertView, so visibility and listener are set on
            // every call, not only for new rows.
            View row = super.getView(position, convertView, parent);
            ImageButton item_delete_button = (ImageButton) row.findViewById(R.id.item_delete_button);

            if (item_delete_button != null) {
                // A final copy lets the anonymous listener capture this row's position.
                final int position_final = position;
                item_delete_button.setVisibility(m_edit_mode ? View.VISIBLE : View.GONE);
                item_delete_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteBible(position_final);
                    }
                });
            }
            return row;
        }
    }

    /**
     * Static, so it keeps no activity reference beyond the Context in its params. The params are a
     * Context, an id String, an optional Boolean for audio removal and the dialog, and an optional
     * Boolean passed on to LB_DBStore.deleteBible.
     */
    public static class DeleteBibleTask extends AsyncTask<Object, Context, Context> {
        private boolean m_dialog = true;
        /**
         * Run in onPostExecute, after any list refresh.
         */
        private Runnable m_complete_callback = null;

        DeleteBibleTask() {

        }

        DeleteBibleTask(Runnable complete_callback) {
            m_complete_callback = complete_callback;
        }

        @Override
        protected Context doInBackground(Object... params) {
            Context context = null;
            boolean complete = true;
            // Without a leading Context and String nothing is deleted and null is returned.
            // onPostExecute still hides the dialog and runs the callback.
            if (params.length > 1 && params[0] instanceof Context && params[1] instanceof String) {
                context = (Context) params[0];
                String dam_id = (String) params[1];
                boolean delete_audio = false;
                // The same third param sets both delete_audio and m_dialog, so audio removal and
                // the progress dialog always go together.
                if (params.length > 2 && params[2] instanceof Boolean) {
                    delete_audio = (Boolean) params[2];
                }
                if (params.length > 2 && params[2] instanceof Boolean) {
                    m_dialog = (Boolean) params[2];
                }
                if (params.length > 3 && params[3] instanceof Boolean) {
                    // complete defaults to true and is passed to LB_DBStore.deleteBible.
                    complete = (Boolean) params[3];
                }

                if (context != null) {
                    // publishProgress makes onProgressUpdate show the progress dialog on the UI
                    // thread before deletion starts.
                    publishProgress(context);

                    // This code is needed to not delete bundled versions
                    String bundled_dam_id = "";
                    // The literal is non-empty, so its first six characters become the protected
                    // prefix.
                    if (!"INZNTVO2ET".equals("")) {
                        bundled_dam_id = "INZNTVO2ET".substring(0, 6);
                    } else if (!"INZNTVN2ET".equals("")) {
                        bundled_dam_id = "INZNTVN2ET".substring(0, 6);
                    }

                    // An id containing that prefix keeps its Bible data and downloaded flag, but
                    // the audio removal below still runs when requested.
                    if (dam_id.indexOf(bundled_dam_id) < 0) {
                        LB_DBStore.deleteBible(context, dam_id, complete);
                        LB_DBStore.updateBibleVersionDownloaded(context, dam_id, false);
                    }

                    if (delete_audio) {
                        LB_DBStore.removeAudioFiles(context, dam_id, null, null);
                    }
                }
            }
            return context;
        }

        @Override
        protected void onProgressUpdate(Context... progress) {
            // The dialog shows only when the third param was true; progress[0] is the Context
            // published in doInBackground.
            if (m_dialog && progress.length > 0 && progress[0] != null) {
                Context context = progress[0];
                LB_AlertDialog.showProgressDialog(context, context.getString(R.string.ttl_please_wait),
                        context.getString(R.string.msg_deleting_bible));
            }
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Context result) {
            // m_dialog defaults to true, so the hide call also runs when no progress was
            // published.
            if (m_dialog) {
                LB_AlertDialog.hideProgressDialog();
            }

            // Only a DownloadsActivity context has its list rebuilt; any other caller only gets
            // the callback.
            if (result != null && result instanceof DownloadsActivity) {
                ((DownloadsActivity) result).updateListView();
            }

            if (m_complete_callback != null) {
                m_complete_callback.run();
            }
        }
    }
}
