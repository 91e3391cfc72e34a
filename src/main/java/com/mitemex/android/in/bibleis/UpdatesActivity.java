/*
 * Lists stored update messages, newest first, and lets the user open or delete them. onCreate
 * shows a progress dialog and starts GetMessagesTask. displayMessages launches
 * DisplayMessagesTask, which reads every message from LB_DBStore on a background thread and builds
 * a MessageViewAdapter. Back on the UI thread it installs the adapter, hides the progress dialog
 * and clears a notification. The adapter keeps a position-to-id map that click, long click and
 * delete all rely on to turn list positions into database ids. A long click stores the id in
 * mToDelete; confirming the dialog deletes that message and reloads the list.
 */
package com.mitemex.android.in.bibleis;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.mitemex.android.in.bibleis.utility.GetMessagesTask;
import com.mitemex.android.in.bibleis.utility.LB_AlertDialog;
import com.mitemex.android.in.bibleis.utility.LB_DBStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class UpdatesActivity extends BibleIsListActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private static final int TITLE_LENGTH_CUTOFF = 30;

	private final int DIALOG_CONFIRM_DELETE_MSG = 337;
	
	/**
	 * Id of the message awaiting delete confirmation; -1 means none is pending.
	 */
	private int mToDelete = -1;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updates);
        
        ListView lv = getListView();
        lv.setOnItemLongClickListener(this);
        
        LB_AlertDialog.showProgressDialog(this, getString(R.string.ttl_please_wait), getString(R.string.msg_loading_messages));
        
        trackPageView("updates");
        
        //load updates from feed
        new GetMessagesTask(this).execute(-1, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	boolean has_network = BibleIs.checkForNetworkConnectivity(this);
    	MenuItemManager.onPrepareOptionsMenu(menu, true, this, has_network);
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuItemManager.onCreateOptionsMenu(this, menu);
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MenuItemManager.onOptionsItemSelected(this, false, item);
        return super.onOptionsItemSelected(item);
	}
	
	public void displayMessages() {
		// Creates a new task on every call, since an AsyncTask instance can be executed only once.
		new DisplayMessagesTask().execute(this);
	}
	
	private void openMessage(int id) {
		Intent i = new Intent(this, MessageViewerActivity.class).putExtra("message_id", id);
		startActivity(i);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		// showDialog builds this dialog once and reuses it, so the yes handler reads mToDelete
		// when clicked instead of capturing a value at creation.
		case DIALOG_CONFIRM_DELETE_MSG:
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(R.string.ttl_delete_message)
	        	   .setMessage(R.string.msg_question_delete_message)
	        	   .setCancelable(false)
	        	   .setPositiveButton(R.string.lbl_yes, new DialogInterface.OnClickListener() {
	        		   public void onClick(DialogInterface dialog, int id) {
	        			   // Ignores the click when no id is pending; after deleting, the id
	        			   // resets to -1 and the list is rebuilt from the database.
	        			   if (mToDelete >= 0) {
	        				   LB_DBStore.markMessageDeleted(UpdatesActivity.this, mToDelete);
	        				   mToDelete = -1;
	        				   displayMessages();
	        			   }
	        		   }
	        	   })
	        	   .setNegativeButton(R.string.lbl_no, new DialogInterface.OnClickListener() {
	        		   public void onClick(DialogInterface dialog, int id) {
	        			   dialog.cancel();
	        		   }
	        	   });
    	    dialog = builder.create();
    	    break;
		}
		
		return dialog;
	}
	
	/**
	 * Adds per-row read state on top of SimpleAdapter's binding of title, date and summary text.
	 */
	private class MessageViewAdapter extends SimpleAdapter {
		/**
		 * Maps list position to message id, filled once from the data order; position 0 holds the
		 * newest message.
		 */
		Map<Integer, Integer> m_msg_ids;
		/**
		 * Maps message id to the unread icon of the row most recently rendered for it; messages
		 * whose rows were never drawn have no entry.
		 */
		Map<Integer, ImageView> m_unread_markers;
		
		public MessageViewAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);

			m_msg_ids = new TreeMap<Integer, Integer>();
			m_unread_markers = new TreeMap<Integer, ImageView>();

			int i = 0;
			for (Map<String, ?> msg : data) {
				// Each row's "id" must be a numeric string; a missing or non-numeric id throws
				// here and the whole adapter fails to build.
				m_msg_ids.put(i, Integer.parseInt((String) msg.get("id")));
				++i;
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);
			
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.message_item_layout, parent, false);
			}
			
			ImageView unread_marker = (ImageView)row.findViewById(R.id.img_message_unread_icon);
			m_unread_markers.put(getMessageId(position), unread_marker);
			
			// Read state is queried from the database on every bind, so a message marked read
			// elsewhere shows correctly when its row is redrawn.
			Map<String, String> msg_info = LB_DBStore.getMessageInfo(UpdatesActivity.this, getMessageId(position));
			if ((msg_info != null) && (msg_info.containsKey("message_read") && msg_info.get("message_read").equals("1"))) {
				unread_marker.setVisibility(View.INVISIBLE);
				row.setBackgroundResource(R.drawable.message_read_background);
			}
			else {
				unread_marker.setVisibility(View.VISIBLE);
				row.setBackgroundResource(R.drawable.message_unread_background);
			}
			
			return row;
		}
		
		/**
		 * Has an effect only for messages whose rows have already been rendered; others are
		 * silently ignored.
		 */
		public void setMessageRead(int id, boolean read) {
			ImageView unread_marker = null;
			
			if (m_unread_markers.containsKey(id)) {
				unread_marker = m_unread_markers.get(id);
			}
			
			if (unread_marker != null) {
				unread_marker.setVisibility(read ? View.INVISIBLE : View.VISIBLE);
			}
		}
		
		public int getMessageId(int position) {
			// Returns -1 for positions outside the map, the same "none" value used by mToDelete.
			int id = -1;
			if (m_msg_ids.containsKey(position)) {
				id = m_msg_ids.get(position).intValue();
			}
			return id;
		}
	}
	
	private class DisplayMessagesTask extends AsyncTask<Context, Void, MessageViewAdapter> {
		Context m_context = null;

		@Override
		protected MessageViewAdapter doInBackground(Context... params) {
			m_context = params[0];

			ArrayList<Map<String, String>> messages = new ArrayList<Map<String, String>>();
			Set<Integer> msg_ids = LB_DBStore.getMessageIds(m_context);
			SimpleDateFormat sdf = new SimpleDateFormat("M/d/yy", Locale.US);
			
			// Keying by the zero-padded message_date and then the id makes iteration run oldest to
			// newest; two messages with the same timestamp keep a key each.
			TreeMap<String, Map<String, String>> date_sorted_msgs = new TreeMap<String, Map<String, String>>();
			for (Integer id : msg_ids) {
				// A message whose info is missing or whose date is not a number is logged and
				// skipped instead of aborting the load.
				try {
					Map<String, String> msg_obj = LB_DBStore.getMessageInfo(m_context, id);
					date_sorted_msgs.put(String.format(Locale.US, "%019d %d", Long.parseLong(msg_obj.get("message_date")), id), msg_obj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			for (String date : date_sorted_msgs.keySet()) {
				try {
					Map<String, String> msg_obj = date_sorted_msgs.get(date);
					Map<String, String> m = new HashMap<String, String>();
					String title = msg_obj.get("message_title");
					// E.g. a 45-character title is cut to its first 30 characters followed by
					// "...".
					if (title.length() > TITLE_LENGTH_CUTOFF) {
						title = title.substring(0, TITLE_LENGTH_CUTOFF) + "...";
					}
					m.put("title", title);
					// message_date is read as epoch milliseconds and formatted as
					// month/day/two-digit year with US symbols.
					String date_str = sdf.format(new Date(Long.parseLong(msg_obj.get("message_date"))));
					m.put("date", date_str);
					m.put("read", msg_obj.get("message_read"));
					m.put("id", msg_obj.get("message_id"));
					String summary = msg_obj.get("message_summary");
					if (summary == null) {
						summary = "";
					}
					m.put("summary", summary);

					// Inserting at index 0 reverses the ascending date order, so the newest
					// message ends up first.
					messages.add(0, m);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			MessageViewAdapter adapter = new MessageViewAdapter(m_context, messages, R.layout.message_item_layout,
					new String[] {"title", "date", "summary"},
					new int[] {
					R.id.txt_message_title,
					R.id.txt_message_date,
					R.id.txt_message_summary
			});

			return adapter;
		}

		@Override
		protected void onPostExecute(MessageViewAdapter adapter) {
			ListView lv = getListView();
			lv.setAdapter(adapter);
			// The task is executed with the activity itself as context, which is how the
			// activity's item click handler gets attached.
			if (m_context != null && m_context instanceof AdapterView.OnItemClickListener) {
				lv.setOnItemClickListener((AdapterView.OnItemClickListener)m_context);
			}
			LB_AlertDialog.hideProgressDialog();
			
			NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			// Clears a posted notification by its fixed id once the list is on screen.
			notificationManager.cancel(204);
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Hides the unread marker right away as feedback; the read flag in the database is not
		// changed here.
		ImageView unread_marker = (ImageView)view.findViewById(R.id.img_message_unread_icon);
		if (unread_marker != null) {
			unread_marker.setVisibility(View.INVISIBLE);
		}
		
		openMessage(getMessageId(position));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Stored before the dialog is shown because the dialog's yes handler reads it later.
		mToDelete = getMessageId(position);
		showDialog(DIALOG_CONFIRM_DELETE_MSG);
		return true;
	}
	
	public static String getUpdateURL(int id) {
		// Builds the update address by appending the decimal id to a fixed base.
		return "http://updates.example/update/" + String.valueOf(id);
	}
	
	private int getMessageId(int position) {
		int id = -1;
		try {
			// Any failure here, such as no adapter installed yet, is logged and yields -1.
			id = ((MessageViewAdapter)getListView().getAdapter()).getMessageId(position);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}
}
