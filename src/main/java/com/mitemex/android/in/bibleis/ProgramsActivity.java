/*
 * Lists reading programs grouped by the user's progress, then opens ProgramStartActivity for the
 * one tapped. When the flag is set, onResume starts LoadProgramsTask if nothing is loaded yet. The
 * task first shows programs cached in LB_DBStore. It then fetches the list from the server, stores
 * each program and replaces the cache if the result is not empty. populateListView groups programs
 * into my, more and completed using the same rules as ProgramStartActivity. It also hands each
 * program's name and id to ProgramsListAdapter.
 */
package com.mitemex.android.in.bibleis;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.mitemex.android.in.bibleis.utility.LB_AlertDialog;
import com.mitemex.android.in.bibleis.utility.LB_DBStore;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ProgramsActivity extends BibleIsListActivity {
	/**
	 * Decides between the program list and the coming-soon layout; onResume loads programs only
	 * when this is true.
	 */
	boolean mAllowPrograms = true;
	/**
	 * Checked once in onCreate and passed to the adapter on each rebuild.
	 */
	boolean mHasNetwork = true;
	/**
	 * Stays null until the first load, which is how onResume knows whether to fetch or just
	 * rebuild the list.
	 */
	JSONArray mPrograms = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
   		mAllowPrograms = "in".equals("");
    	trackPageView("programs_list");
    	mHasNetwork = BibleIs.checkForNetworkConnectivity(this);

    	if (mAllowPrograms) setContentView(R.layout.programs);
    	else                setContentView(R.layout.programs_coming_soon);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
	}
	 
	@Override
	protected void onResume() {
		super.onResume();
		if (mAllowPrograms) {
			// Later resumes reuse the loaded array and only re-group it, so changes in progress
			// show without a network call.
			if (mPrograms == null) {
				LoadProgramsTask lpt = new LoadProgramsTask();
				lpt.execute();
			}
			else {
				populateListView();
			}
		}
	}

	
	//////////////////////////////////////
	// Menu Handling
	//////////////////////////////////////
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
    public boolean onOptionsItemSelected(MenuItem item){
		MenuItemManager.onOptionsItemSelected(this, item);
		return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Synchronized on the activity; it is called from onResume, onProgressUpdate and
	 * onPostExecute.
	 */
	private synchronized void populateListView() {
		String my_programs_str = getString(R.string.ttl_my_programs);
		String more_programs_str = getString(R.string.ttl_more_programs);
		String completed_str = getString(R.string.ttl_completed);
		// Orders the group headers as my programs, then more programs, then completed, whatever
		// their translated text; other keys fall back to plain string order.
		Comparator<String> key_comparator = new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				int rc = 0;
				
				if (lhs.equals(getString(R.string.ttl_my_programs))) {
					if (!rhs.equals(getString(R.string.ttl_my_programs))) {
						rc = -1;
					}
				}
				else if (lhs.equals(getString(R.string.ttl_more_programs))) {
					if (rhs.equals(getString(R.string.ttl_my_programs))) {
						rc = 1;
					}
					else if (rhs.equals(getString(R.string.ttl_completed))) {
						rc = -1;
					}
				}
				else if (lhs.equals(getString(R.string.ttl_completed))) {
					if (!rhs.equals(getString(R.string.ttl_completed))) {
						rc = 1;
					}
				}
				else rc = lhs.compareTo(rhs);
				return rc;
			}
		};
		// Outer key is the group title; inner map sends program name to id, plus one "_ICON" entry
		// holding that group's drawable.
		Map<String, Map<String, Integer>> data = new TreeMap<String, Map<String, Integer>>(key_comparator);
		for (int i=0; i<mPrograms.size();++i) {
			JSONObject program = (JSONObject)mPrograms.get(i);
			if (program != null) {
				Integer program_id = program.getInt("id");
				String program_name = program.getString("name");
				if (program_id != null && program_name != null) {

					ProgramStartActivity.CompletionState completion_state;
			    	// The same started and incomplete-day checks as ProgramStartActivity.init, so
			    	// a program lands in the same state on both screens.
			    	boolean hasStarted = LB_DBStore.hasStartedProgram(this, program_id);
			    	if (hasStarted) {
			    		Set<Integer> incompleteDays = LB_DBStore.getIncompleteDaysForProgram(this, program_id);
			    		completion_state = (incompleteDays.isEmpty() ? ProgramStartActivity.CompletionState.FINISHED : ProgramStartActivity.CompletionState.STARTED);
			    	}
			    	else {
			    		completion_state = ProgramStartActivity.CompletionState.NOT_STARTED;
			    	}

			    	String key = null;
					Integer icon_resource = null;
					if (completion_state == ProgramStartActivity.CompletionState.NOT_STARTED) {
						key = more_programs_str;
						icon_resource = R.drawable.programs_more_icon;
					}
					else if (completion_state == ProgramStartActivity.CompletionState.STARTED) {
						key = my_programs_str;
						icon_resource = R.drawable.programs_my_programs_icon;
					}
					else if (completion_state == ProgramStartActivity.CompletionState.FINISHED) {
						key = completed_str;
						icon_resource = R.drawable.programs_checkmark_icon;
					}

					if (key != null && icon_resource != null) {
						Map<String, Integer> programs_map;
						if (data.containsKey(key)) {
							programs_map = data.get(key);
						}
						else {
							// The icon entry is added only when a group is first created, so each
							// group holds one icon.
							programs_map = new TreeMap<String, Integer>();
							programs_map.put("_ICON", icon_resource);
						}
						// Names are keys, so two programs with the same name in one group keep
						// only the later id.
						programs_map.put(program_name, program_id);
						data.put(key, programs_map);
					}
				}
			}
		}
       	setListAdapter(new ProgramsListAdapter(this, data, mHasNetwork));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// The adapter maps the row position to a program id; the loop below then finds the full
		// program object by that id.
		int program_id = ((ProgramsListAdapter)getListAdapter()).getProgramId(position);

		JSONObject program = null;
		for (int i=0; i<mPrograms.size();++i) {
			JSONObject obj = (JSONObject)mPrograms.get(i);
			if (obj != null) {
				Integer stored_prog_id = obj.getInt("id");
				if (stored_prog_id != null && stored_prog_id == program_id) {
					program = obj;
					break;
				}
			}
		}
		if (program != null) {
			String programName = program.getString("name");
			String programDesc = program.getString("description");
			// REORDER_TO_FRONT brings an existing start screen forward; its onNewIntent then takes
			// the new extras.
			Intent i = new Intent(this, ProgramStartActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			i.putExtra("program_id", program_id);
			i.putExtra("program_title", programName);
			i.putExtra("program_description", programDesc);
			startActivity(i);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////
	//  Load Program List AsyncTask
	////////////////////////////////////////////////////////////////////////////////////////
	private class LoadProgramsTask extends AsyncTask<Void, String, JSONArray> {

		public LoadProgramsTask() {
			super();
		}
		
		@Override
		protected JSONArray doInBackground(Void ... params) {
			// Publishing with no values makes onProgressUpdate draw the cached list before the
			// network call returns.
			publishProgress();
			JSONArray programs = RestClient.CallFunction(ProgramsActivity.this, "programs/list");
			// A null result becomes an empty array, which onPostExecute treats as "keep the cached
			// list".
			if (programs == null) {
				programs = new JSONArray();
			}
			else {
				for (int i=0; i<programs.size(); ++i) {
					try {
						JSONObject program = (JSONObject)programs.get(i);
						// One entry with a "fail" key drops the whole result; programs stored
						// before it stay in the database.
						if (program.containsKey("fail")) {
							programs = new JSONArray();
							return programs;
						}
						LB_DBStore.storeProgram(ProgramsActivity.this, program);
					}
					catch (ClassCastException cce) {
						cce.printStackTrace();
					}
				}
			}
			return programs;
		}

		@Override 
		protected void onPreExecute() {
			// Loaded on the UI thread before doInBackground starts, so the early list draw has
			// data.
			mPrograms = LB_DBStore.getProgramsAsJSONArray(ProgramsActivity.this);
			LinearLayout programs_list_loading = (LinearLayout)findViewById(R.id.programs_list_loading);
			if (programs_list_loading != null) {
				programs_list_loading.setVisibility(View.VISIBLE);
			}
		}
		
		protected void onProgressUpdate(String ... progress) {
			// An empty call means "draw the cached list"; a string equal to the network-error
			// message closes the progress dialog and shows an alert.
			if (progress.length==0) {
				populateListView();
			}
			else {
				String status = progress[0];
				if (status.equals(getString(R.string.msg_network_error))) {
					LB_AlertDialog.hideProgressDialog();
			    	LB_AlertDialog.showSimpleAlertDialog(ProgramsActivity.this, 
			    			getString(R.string.ttl_error), 
			    			getString(R.string.msg_network_error), 
			    			getString(R.string.lbl_ok));
				}
			}
		} 

		@Override
		protected void onPostExecute(JSONArray result) {
			// Example: if the server yields nothing, mPrograms keeps the database copy from
			// onPreExecute and the list is redrawn from it.
			if (!result.isEmpty()) {
				mPrograms = result;
			}
			populateListView();
			LinearLayout programs_list_loading = (LinearLayout)findViewById(R.id.programs_list_loading);
			if (programs_list_loading != null) {
				programs_list_loading.setVisibility(View.GONE);
			}
		}
	}
}
