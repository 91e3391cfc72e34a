package com.mitemex.android.in.bibleis;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.mitemex.android.in.bibleis.utility.LB_AlertDialog;
import com.mitemex.android.in.bibleis.utility.LB_DBStore;
import com.mitemex.android.in.bibleis.utility.Language;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.amr.arabic.ArabicUtilities;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Listens to its own spinner, so spinner selections come back to onItemSelected.
 */
public class CopyrightActivity extends BibleIsActivity implements AdapterView.OnItemSelectedListener{

	/**
	 * Dialog id passed to showDialog by linked organization rows and matched in onCreateDialog.
	 */
	private final int DIALOG_LEAVE_APP = 439;

	/**
	 * Maps each associated id to the metadata array fetched for it. It stays null until the
	 * background task assigns it, and fillSpinner, showCopyrightInfo and parseCopyrightInfo all
	 * read it.
	 */
	Map<String, JSONArray> m_copyright_data = null;
	/**
	 * Link waiting for confirmation in the leave-app dialog; set when a linked organization row is
	 * tapped and cleared by Cancel.
	 */
	protected Uri m_copyright_external_url = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.copyright);

		((Spinner)findViewById(R.id.SpinnerCopyright)).setOnItemSelectedListener(this);

		// The load runs off the UI thread, and the spinner gets no entries until it finishes, so
		// selections only arrive after m_copyright_data has been filled.
		new LoadCopyrightInfoTask().execute(getIntent().getStringExtra("dam_id"));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}

	private void fillSpinner()
	{
		ArrayList<CharSequence> adapter_array = new ArrayList<CharSequence>();
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item, adapter_array);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		boolean has_text = false;
		boolean has_audio = false;
		// An id ending in 'T' marks text and one ending in 'A' marks audio; any other ending adds
		// nothing. When both kinds exist, the spinner lists Audio first, then Text.
		for(String dam_id : m_copyright_data.keySet()){
			char last_char = dam_id.charAt(dam_id.length()-1);
			if(last_char == 'T'){
				has_text = true;
			}else if(last_char == 'A'){
				has_audio = true;
			}
		}

		if(has_audio){
			// Labels are stored reshaped, and onItemSelected compares against the same reshaped
			// strings, so the two places must change together.
			adapter_array.add(ArabicUtilities.reshape(getString(R.string.txt_audio)));
		}

		if(has_text){
			adapter_array.add(ArabicUtilities.reshape(getString(R.string.txt_text)));
		}

		((Spinner)findViewById(R.id.SpinnerCopyright)).setAdapter(adapter);
	}

	/**
	 * audio decides which ids count: those ending in 'A' when true, 'T' when false. The character
	 * at index 6 then sorts each one into the Old ('O') or New ('N') slot. If several ids fall
	 * into one slot, the one the map's iteration visits last wins.
	 */
	protected void showCopyrightInfo(boolean audio){

		String ot_dam_id = "";
		String nt_dam_id = "";
		String stats = "copyright?";

		for(String dam_id : m_copyright_data.keySet()){
			if(audio && dam_id.charAt(dam_id.length()-1) == 'A') {
				if(dam_id.charAt(6) == 'O') {
					ot_dam_id = dam_id;

				}else if(dam_id.charAt(6) == 'N'){
					nt_dam_id = dam_id;
				}
			}else if(!audio && dam_id.charAt(dam_id.length()-1) == 'T'){
				if(dam_id.charAt(6) == 'O'){
					ot_dam_id = dam_id;

				}else if(dam_id.charAt(6) == 'N'){
					nt_dam_id = dam_id;
				}
			}
		}

		if(!ot_dam_id.equals("")){
			stats += "version="+ot_dam_id;
		}else if(!nt_dam_id.equals("")){
			stats += "version="+nt_dam_id;
		}
		trackPageView(stats);

		Language lang;
		String title_text = "";
		Map<String, Object> org_info = new HashMap<String, Object>();

		// Rows from an earlier selection are removed first; otherwise switching between Audio and
		// Text would stack both sets in the same layout.
		clearOrganizationEntries(R.id.layout_ot_orgs);

		if(!ot_dam_id.equals("")){

			lang = LB_DBStore.getLanguageInformationByDamId(this, ot_dam_id);
			title_text += lang.versionCode;
			if(!lang.versionName.equals("")){
				title_text += " - " + lang.getDisplayName(this);
			}

			((TextView)findViewById(R.id.TextCopyrightTitle)).setText(ArabicUtilities.reshape(title_text.trim()));
			// Without an OT id, org_info stays the empty map created above, so every OT section
			// below keeps its default value and is hidden.
			org_info = parseCopyrightInfo(ot_dam_id);

		}

		String copyright_ot = "";
		ArrayList<String> organization_ot = new ArrayList<String>();
		ArrayList<String> organization_ot_url = new ArrayList<String>();

		// If a value has an unexpected type, the cast fails and the defaults set above are kept.
		try{
			if(org_info.containsKey("mark")){
				copyright_ot = (String) org_info.get("mark");
			}
			if(org_info.containsKey("organization")){
				organization_ot = (ArrayList<String>) org_info.get("organization");
			}
			if(org_info.containsKey("organization_url")){
				organization_ot_url = (ArrayList<String>) org_info.get("organization_url");
			}
		}catch(ClassCastException e){
			e.printStackTrace();
		}catch(NullPointerException e){
			e.printStackTrace();
		}

		if(copyright_ot.equals("")){
			((TextView)findViewById(R.id.txt_ot_title)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.txt_ot_copyright)).setVisibility(View.GONE);
		}else{
			((TextView)findViewById(R.id.txt_ot_title)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.txt_ot_copyright)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.txt_ot_copyright)).setText(ArabicUtilities.reshape(copyright_ot));
		}

		if(organization_ot == null || organization_ot.isEmpty()){
			((TextView)findViewById(R.id.txt_ot_brought_by)).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.layout_ot_orgs)).setVisibility(View.GONE);
		}else{
			((TextView)findViewById(R.id.txt_ot_brought_by)).setVisibility(View.VISIBLE);
			((LinearLayout)findViewById(R.id.layout_ot_orgs)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.txt_ot_brought_by)).setText((audio ? getString(R.string.msg_audio_brought_to_you_by) : getString(R.string.msg_text_brought_to_you_by))
					+ ":");

			// Rows are added only when names and URLs have equal counts, because index i is read
			// from both lists. Otherwise the header stays visible with no rows under it.
			if(organization_ot.size() == organization_ot_url.size()){
				for(int i=0; i<organization_ot.size(); i++){
					addOrganizationEntry(R.id.layout_ot_orgs, organization_ot.get(i), organization_ot_url.get(i));
				}
			}
		}

		/*
		 * Repeat above for NT.
		 */
		clearOrganizationEntries(R.id.layout_nt_orgs);

		// The title comes from the NT id only when there is no OT id; the NT sections are always
		// filled from the NT id, and left empty when there is none.
		if(!nt_dam_id.equals("")){

			lang = LB_DBStore.getLanguageInformationByDamId(this, nt_dam_id);
			if(title_text.equals("")){
				title_text += lang.versionCode;
				if(!lang.versionName.equals("")){
					title_text += " - " + lang.getDisplayName(this);
				}

				((TextView)findViewById(R.id.TextCopyrightTitle)).setText(ArabicUtilities.reshape(title_text));
			}
		}
		// This runs even with an empty NT id. parseCopyrightInfo then finds no entry and returns
		// an empty mark and empty lists, which hides the NT sections.
		org_info = parseCopyrightInfo(nt_dam_id);

		String copyright_nt = "";
		ArrayList<String> organization_nt = new ArrayList<String>();
		ArrayList<String> organization_nt_url = new ArrayList<String>();

		try{
			if(org_info.containsKey("mark")){
				copyright_nt = (String) org_info.get("mark");
			}
			if(org_info.containsKey("organization")){
				organization_nt = (ArrayList<String>) org_info.get("organization");
			}
			if(org_info.containsKey("organization_url")){
				organization_nt_url = (ArrayList<String>) org_info.get("organization_url");
			}
		}catch(ClassCastException e){
			e.printStackTrace();
		}catch(NullPointerException e){
			e.printStackTrace();
		}

		if(copyright_nt.equals("")){
			((TextView)findViewById(R.id.txt_nt_title)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.txt_nt_copyright)).setVisibility(View.GONE);
		}else{
			((TextView)findViewById(R.id.txt_nt_title)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.txt_nt_copyright)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.txt_nt_copyright)).setText(ArabicUtilities.reshape(copyright_nt));
		}

		if(organization_nt == null || organization_nt.isEmpty()){
			((TextView)findViewById(R.id.txt_nt_brought_by)).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.layout_nt_orgs)).setVisibility(View.GONE);
		}else{
			((TextView)findViewById(R.id.txt_nt_brought_by)).setVisibility(View.VISIBLE);
			((LinearLayout)findViewById(R.id.layout_nt_orgs)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.txt_nt_brought_by)).setText((audio ? getString(R.string.msg_audio_brought_to_you_by) : getString(R.string.msg_text_brought_to_you_by))
					+ ":");

			if(organization_nt.size() == organization_nt_url.size()){
				for(int i=0; i<organization_nt.size(); i++){
					addOrganizationEntry(R.id.layout_nt_orgs, organization_nt.get(i), organization_nt_url.get(i));
				}
			}
		}
	}

	/**
	 * Does nothing if no view with this id is in the current layout.
	 */
	private void clearOrganizationEntries(int layout_id){
		LinearLayout org_layout = (LinearLayout)findViewById(layout_id);
		if(org_layout != null){
			org_layout.removeAllViews();
		}
	}

	/**
	 * Inflates one organization row and appends it to the given layout. If the layout or any
	 * needed child view is missing, no row is added.
	 */
	private void addOrganizationEntry(int layout_id, String org_name, String org_url){
		Uri org_url_final = null;
		LinearLayout org_layout = (LinearLayout)findViewById(layout_id);
		if(org_layout != null){

			View view = getLayoutInflater().inflate(R.layout.organization_item, null);
			if(view != null && view instanceof RelativeLayout){

				try{
					RelativeLayout organization_item = (RelativeLayout) view;
					if(organization_item != null){

						// If the URL is "null", then assume it is not really a URL
						if(!org_url.equals("null")){
							// Any other value is parsed as a link; with "null" the row is shown as
							// plain text.
							org_url_final = Uri.parse(org_url);
						}

						TextView org_title = (TextView) organization_item.findViewById(R.id.org_title);
						if(org_title != null){

							ImageView link_icon = (ImageView) organization_item.findViewById(R.id.link_icon);
							if(link_icon != null){

								// Unlinked rows get black text and an icon made INVISIBLE, not
								// GONE, so it still takes its space and names line up with linked
								// rows.
								if(org_url_final == null){
									org_title.setText(org_name);
									org_title.setTextColor(Color.parseColor("#000000"));
									link_icon.setVisibility(View.INVISIBLE);

								}else{
									org_title.setText(Html.fromHtml("<u>" + org_name + "</u>"));
									org_title.setTextColor(Color.parseColor("#7c0b1c"));
									link_icon.setVisibility(View.VISIBLE);
									// Copied into a final local so the click listener can capture
									// it.
									final Uri uri = org_url_final;
									organization_item.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											// Kept in the field because the dialog's OK button
											// reads it at press time, not when the dialog was
											// built.
											m_copyright_external_url = uri;
											showDialog(DIALOG_LEAVE_APP);
										}
									});
								}

								org_layout.addView(organization_item);
							}
						}
					}

				}catch(NullPointerException e){
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Always returns "mark" (a String) plus "organization" and "organization_url" (lists of
	 * String), filled from the first object of the metadata array for dam_id. An unknown or empty
	 * id yields "" and two empty lists.
	 */
	private Map<String, Object> parseCopyrightInfo(String dam_id){

		Map<String, Object> org_info = new HashMap<String, Object>();
		org_info.put("mark", "");
		org_info.put("organization", new ArrayList<String>());
		org_info.put("organization_url", new ArrayList<String>());
		JSONObject org_obj;
		JSONArray org_array = new JSONArray();
		JSONObject copyright_data = new JSONObject();

		if(m_copyright_data.containsKey(dam_id)){
			JSONArray top_level_array = m_copyright_data.get(dam_id);
			if(top_level_array.size() > 0){
				try{
					copyright_data = (JSONObject)top_level_array.get(0);
				}catch(ClassCastException e){
					e.printStackTrace();
				}catch(NullPointerException e){
					e.printStackTrace();
				}
			}
		}

		// Process mark string
		if(copyright_data.containsKey("mark")){
			String copyright = copyright_data.getString("mark");

			// The HTML entities become their symbols, while the sign ℗ is written out as "(P)".
			copyright = copyright.replace("&copy;", "©");
			copyright = copyright.replace("&reg;", "®");
			copyright = copyright.replace("℗", "(P)");

			org_info.put("mark", copyright);
		}

		if(copyright_data.containsKey("organization")){
			try{
				org_array = (JSONArray) copyright_data.get("organization");
			}catch(ClassCastException e){
				e.printStackTrace();
			}catch(NullPointerException e){
				e.printStackTrace();
			}
		}

		ArrayList<String> organization = new ArrayList<String>();
		ArrayList<String> organization_url = new ArrayList<String>();

		// Only holders and licensors are listed
		for(int i=0; i<org_array.size(); i++){
			try{
				// A malformed entry is skipped by the catches below, and the loop moves on to the
				// next one.
				org_obj = (JSONObject) org_array.get(i);
				if(org_obj.containsKey("organization_role")){
					String organization_role = org_obj.getString("organization_role");
					if(organization_role.equals("holder") || organization_role.equals("licensor")){
						// Name and URL are appended independently, so an organization missing one
						// of them leaves the two lists with different lengths.
						if(org_obj.containsKey("organization")){
							organization.add(org_obj.getString("organization"));
						}
						if(org_obj.containsKey("organization_url")){
							organization_url.add(org_obj.getString("organization_url"));
						}
					}
				}
			}catch(ClassCastException e){
				e.printStackTrace();
			}catch(NullPointerException e){
				e.printStackTrace();
			}
		}

		org_info.put("organization", organization);
		org_info.put("organization_url", organization_url);

		return org_info;
	}

	@Override
	public void onItemSelected(AdapterView<?> adapter_view, View view, int position, long id) {
		// Matches on the shown label rather than the position, because the order depends on which
		// kinds exist: position 0 is Audio when audio ids exist, otherwise Text.
		if(view instanceof TextView){
			String text = ((TextView)view).getText().toString();
			if(text.equals(ArabicUtilities.reshape(getString(R.string.txt_audio)))){
				showCopyrightInfo(true);

			}else if(text.equals(ArabicUtilities.reshape(getString(R.string.txt_text)))){
				showCopyrightInfo(false);
			}
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> adapter_view) {
	}

	/**
	 * onPreExecute shows a progress dialog, doInBackground fetches on a worker thread, and
	 * onPostExecute hides the dialog and fills the spinner back on the UI thread.
	 */
	private class LoadCopyrightInfoTask extends AsyncTask<String, Void, Void>{

		@Override
	    protected Void doInBackground(String... params){

			// With no id passed, nothing is fetched and m_copyright_data is left as it was.
			if(params.length > 0){
				Set<String> dam_ids = LB_DBStore.getAssociatedDamIds(CopyrightActivity.this, params[0]);
				m_copyright_data = new HashMap<String, JSONArray>();

				for(String dam_id : dam_ids){

					String[] param_keys = {"dam_id"};
					String[] param_values = {dam_id};
					// Makes one request per associated id, one after another; the result is stored
					// under that id, and parseCopyrightInfo later reads only its first element.
					JSONArray result = RestClient.CallFunction(CopyrightActivity.this, "library/metadata", param_keys, param_values);

					m_copyright_data.put(dam_id, result);
				}
			}

			return null;
	    }

	    protected void onPreExecute(){
	    	LB_AlertDialog.showProgressDialog(CopyrightActivity.this, null, getString(R.string.msg_getting_copyright));
	    }

	    protected void onPostExecute(Void result) {

	    	LB_AlertDialog.hideProgressDialog();
	    	fillSpinner();
	    }
	}

	/**
	 * Android's managed dialogs create this once through showDialog and then reuse it, which is
	 * why the buttons read m_copyright_external_url when pressed.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id){
		case DIALOG_LEAVE_APP:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.ttl_warning_exclamation)
				.setMessage(R.string.msg_question_leave_app)
				.setCancelable(false)
				.setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// When no link is stored, OK does nothing and leaves the dialog open.
						if(m_copyright_external_url != null){
							Intent i = new Intent(Intent.ACTION_VIEW, m_copyright_external_url);
							startActivity(i);
							dialog.cancel();
						}
					}
				})
				.setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Clearing the link stops a later OK from opening a URL the user declined.
						m_copyright_external_url = null;
						dialog.cancel();
					}
				});
			dialog = builder.create();
			break;
		}

		return dialog;
	}
}
