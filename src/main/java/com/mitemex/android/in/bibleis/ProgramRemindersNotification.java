/*
 * Lets the user edit one reminder's notification settings: vibrate, flashing LED and sound. The
 * settings arrive as a serialized HashMap under "notifications", together with a "reminder_id".
 * fillSettingsList turns the map into three rows in fixed order, and NotificationListAdapter draws
 * the first two with checkboxes and the sound row as two lines of text. Checkbox changes and
 * ringtone picker results are written straight into the same map, and pressing back returns the
 * map and id to the caller with RESULT_OK.
 */
package com.mitemex.android.in.bibleis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgramRemindersNotification extends Activity
                implements AdapterView.OnItemClickListener {
    
    /**
     * The keys are "sound" (a ringtone uri string, empty for none), "vibrate" and "led"
     * (Booleans). The map is shared by the row listeners, the picker result and the back handler,
     * and it is null when the intent has no such extra.
     */
    private HashMap<String, Object> m_notification_settings = null;
    /**
     * This is -1 when the intent carries no reminder id.
     */
    private Integer m_reminder_id = null;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.program_reminders_notification );

        Intent i = getIntent();
        m_reminder_id = i.getIntExtra("reminder_id", -1);
        m_notification_settings = (HashMap<String, Object>) i.getSerializableExtra("notifications");

        fillSettingsList();
    }

    @Override
    public void onBackPressed() {
        // The user might be hitting back after making changes so return the new settings back
        // to the calling activity
        Intent result_intent = new Intent()
        .putExtra("notifications", m_notification_settings)
        .putExtra("reminder_id", m_reminder_id);

        setResult(RESULT_OK, result_intent);
        super.onBackPressed();
    }

    /**
     * This returns an empty name when RingtoneManager finds no ringtone for the uri. An empty uri
     * string gets the silent label, but only when getRingtone still returned a ringtone for it.
     */
    public static String getRingtoneName(Context context, String ringtone_uri_str) {
        Uri ringtone_uri = Uri.parse(ringtone_uri_str);
        Ringtone ringtone = RingtoneManager.getRingtone(context, ringtone_uri);
        String ringtone_name = "";
        if (ringtone != null){
            if(ringtone_uri.toString().equals("")){
                ringtone_name = context.getString(R.string.txt_silent);
            }
            else {
                ringtone_name = ringtone.getTitle(context);
            }
        }
        return ringtone_name;
    }

    protected void fillSettingsList() {

        // A value left null means its key is absent, so that row is shown without secondary text.
        String sound_name = null;
        Boolean vibrate = null;
        Boolean led = null;

        if (m_notification_settings != null){
            if (m_notification_settings.containsKey("sound")) {
                sound_name = ProgramRemindersNotification.getRingtoneName(this, (String)m_notification_settings.get("sound"));
            }
            if (m_notification_settings.containsKey("vibrate")) {
                vibrate = (Boolean)m_notification_settings.get("vibrate");
            }
            if (m_notification_settings.containsKey("led")) {
                led = (Boolean)m_notification_settings.get("led");
            }
        }

        ListView list_notification_settings = (ListView)findViewById(R.id.list_notification_settings);
        ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();

        // The row order is fixed: onItemClick treats position 2 as the sound row, and the
        // adapter's background choice depends on position.
        Map<String, String> m = new HashMap<String, String>();
        m.put("main_text", getString(R.string.txt_vibrate));
        if (vibrate != null){
            // The Boolean is stored as "true" or "false"; the adapter checks the box only for the
            // text equal to String.valueOf(true).
            m.put("secondary_text", String.valueOf(vibrate));
        }
        data.add(m);

        m = new HashMap<String, String>();
        m.put("main_text", getString(R.string.txt_flash_led));
        if (led != null){
            m.put("secondary_text", String.valueOf(led));
        }
        data.add(m);

        m = new HashMap<String, String>();
        m.put("main_text", getString(R.string.txt_sound));
        if (sound_name != null){
            m.put("secondary_text", sound_name);
        }
        data.add(m);


        NotificationListAdapter adapter = new NotificationListAdapter(this, data);
        list_notification_settings.setAdapter(adapter);
        list_notification_settings.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        // Only the sound row opens the picker here. The vibrate and LED rows are changed through
        // their checkboxes in the adapter.
        if (position == 2) {
            String current_ringtone = null;
            Uri ringtone_uri;

            if (m_notification_settings.containsKey("sound")){
                current_ringtone = (String)m_notification_settings.get("sound");
            }

            // With no stored sound, the picker opens on the default notification tone. A stored
            // empty string is parsed as an empty uri instead.
            if (current_ringtone == null){
                ringtone_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            else{
                ringtone_uri = Uri.parse(current_ringtone);
            }

            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            // The picker lists both ringtones and notification sounds.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE | RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.txt_sound));
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtone_uri);
            // The request code 0x1100 must match the case in onActivityResult.
            startActivityForResult(intent, 0x1100);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            switch(requestCode) {
                case 0x1100:
                    Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    // When the picker returns no uri (silent), an empty string is stored. The list
                    // is rebuilt so the sound row shows the new name.
                    m_notification_settings.put("sound", (uri == null) ? "" : uri.toString());
                    fillSettingsList();
                    break;
            }
        }
    }

    // Gives us list items with either one or two text views for configuring the notifications
    public class NotificationListAdapter extends SimpleAdapter{

        Activity mContext = null;
        /**
         * SimpleAdapter is told to bind "main_text" and "secondary_text" to two text views, but
         * getView below inflates and fills every row itself.
         */
        public NotificationListAdapter(Activity context, List<Map<String, String>> data) {
            super(context, data, R.layout.list_item,
               new String[] {"main_text", "secondary_text"},
               new int[] {R.id.list_item_text_1, R.id.list_item_text_2});
            mContext = context;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is replaced whenever the item has main text, so each of those calls
            // inflates a new row instead of reusing one.
            View row = convertView;
            final Map<String, String> item = (Map<String, String>)getItem(position);

            String main_text = null;
            if (item.containsKey("main_text")){
                main_text = item.get("main_text");
            }

            String secondary_text = null;
            if (item.containsKey("secondary_text")){
                secondary_text = item.get("secondary_text");
            }

            LayoutInflater inflater = getLayoutInflater();
            if (main_text != null) {
                // The row style is chosen by comparing the main text with the localized sound
                // label, since the map holds no other row type.
                if (main_text.equals(getString(R.string.txt_sound))) {
                    // This is the SOUND so two text items in 1 list cell
                    row = inflater.inflate(R.layout.list_item, null);
                    TextView text_view = (TextView)row.findViewById(R.id.list_item_text_1);
                    if (text_view != null) {
                        text_view.setText(main_text);
                    }

                    text_view = (TextView)row.findViewById(R.id.list_item_text_2);
                    if (text_view != null) {
                        text_view.setText(secondary_text);
                        // Any later change to the secondary text is copied into the settings map
                        // under "sound".
                        text_view.addTextChangedListener(new TextWatcher() {
                            public void afterTextChanged(Editable s) {
                                m_notification_settings.put("sound", s.toString());
                            }
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                            public void onTextChanged(CharSequence s, int start, int before, int count) {}
                        });
                    }
                }
                else {
                    // These are VIBRATE and FLASH LED so they are single text items with a checkbox
                    row = inflater.inflate(R.layout.list_item_checkbox, null);
                    TextView text_view = (TextView)row.findViewById(R.id.list_item_text);
                    if (text_view != null) {
                        text_view.setText(main_text);
                    }
                    CheckBox check_box = (CheckBox)row.findViewById(R.id.list_item_checkbox);
                    if (check_box != null){
                        // The box is checked only when the secondary text is exactly "true", so a
                        // missing setting shows as unchecked.
                        check_box.setChecked((secondary_text != null) && secondary_text.equals(String.valueOf(true)));
                        // The label is kept as the tag so the listener can tell which setting the
                        // checkbox controls.
                        check_box.setTag(main_text);

                        check_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                Object tag = buttonView.getTag();
                                if (tag instanceof String){
                                    String tag_str = (String)tag;
                                    if (tag_str.equals(getString(R.string.txt_vibrate))) {
                                        m_notification_settings.put("vibrate", isChecked);
                                    }
                                    else if (tag_str.equals(getString(R.string.txt_flash_led))) {
                                        m_notification_settings.put("led", isChecked);
                                    }
                                }
                            }
                        });
                    }
                }

            }


            // With three rows, position 0 gets the top background, position 2 the bottom one, and
            // position 1 the middle one.
            if (position == 0) {
                row.setBackgroundResource(R.drawable.list_bg_top);
            } else if (position == getCount() - 1) {
                row.setBackgroundResource(R.drawable.list_bg_btm);
            } else {
                row.setBackgroundResource(R.drawable.list_bg_mid);
            }

            return row;
        }

    }

}
