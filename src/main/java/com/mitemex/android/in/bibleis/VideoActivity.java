/*
 * Plays a video from the intent's "video_url" extra in a VideoView with a MediaController. The
 * activity itself acts as the controller's MediaPlayerControl, forwarding each call to the
 * VideoView and tying keep-screen-on to start and pause. streamVideo broadcasts a request to pause
 * audio, wires up the view and waits for preparation; cueVideo then seeks and either starts
 * playback or holds the video paused. A screen-off receiver, registered in onCreate and removed in
 * onDestroy, pauses playback. Any player error hides the progress dialog and shows a dialog that
 * closes the activity.
 */
package com.mitemex.android.in.bibleis;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.mitemex.android.in.bibleis.utility.LB_AlertDialog;

public class VideoActivity extends Activity implements MediaController.MediaPlayerControl, MediaPlayer.OnErrorListener {

	private static final int DIALOG_VIDEO_ERROR = 543;
	
	private ScreenReceiver mScreenReceiver = null;
	/**
	 * Set once the receiver is registered, so onDestroy unregisters only then; unregistering a
	 * receiver that was never registered throws.
	 */
	private boolean mIsScreenReceiverRegistered = false;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_view);

        if (!mIsScreenReceiverRegistered) {
        	mScreenReceiver = new ScreenReceiver();
        	IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        	registerReceiver(mScreenReceiver, filter);
        	mIsScreenReceiverRegistered = true;
        }
        
        String video_url = getIntent().getStringExtra("video_url");
        if (video_url != null) {
        	int pos = 0;
        	boolean play = true;
        	// The progress dialog stays up until the player is prepared or reports an error; both
        	// paths hide it.
        	LB_AlertDialog.showProgressDialog(this, getString(R.string.ttl_please_wait), getString(R.string.msg_loading_video));
        	KeyguardManager kgMgr = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        	// While the keyguard is restricting input, the video is prepared but left paused
        	// instead of starting behind the lock screen.
        	streamVideo(video_url, pos, kgMgr.inKeyguardRestrictedInputMode() ? false : play);
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
    protected void onDestroy() {
    	if (mIsScreenReceiverRegistered) {
    		unregisterReceiver(mScreenReceiver);
    		mScreenReceiver = null;
    		mIsScreenReceiverRegistered = false;
    	}
    	super.onDestroy();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }

	@Override
	public boolean canPause() {
		VideoView video = (VideoView)findViewById(R.id.video_view);
		// These getters return false or 0 when the video view can't be found, so the controller
		// sees an idle player instead of a null reference.
		return video != null ? video.canPause() : false;
	}

	@Override
	public boolean canSeekBackward() {
		VideoView video = (VideoView)findViewById(R.id.video_view);
		return video != null ? video.canSeekBackward() : false;
	}

	@Override
	public boolean canSeekForward() {
		VideoView video = (VideoView)findViewById(R.id.video_view);
		return video != null ? video.canSeekForward() : false;
	}

	@Override
	public int getBufferPercentage() {
		VideoView video = (VideoView)findViewById(R.id.video_view);
		return video != null ? video.getBufferPercentage() : 0;
	}

	public int getAudioSessionId() {
		VideoView video = (VideoView)findViewById(R.id.video_view);
		return video != null ? video.getAudioSessionId() : 0;
	}

	@Override
	public int getCurrentPosition() {
		VideoView video = (VideoView)findViewById(R.id.video_view);
		return video != null ? video.getCurrentPosition() : 0;
	}

	@Override
	public int getDuration() {
		VideoView video = (VideoView)findViewById(R.id.video_view);
		return video != null ? video.getDuration() : 0;
	}

	@Override
	public boolean isPlaying() {
		VideoView video = (VideoView)findViewById(R.id.video_view);
		return video != null ? video.isPlaying() : false;
	}

	@Override
	public void pause() {
		VideoView video = (VideoView)findViewById(R.id.video_view);
		LinearLayout layout = (LinearLayout)findViewById(R.id.video_view_layout);
		// Lets the screen sleep again while paused; start sets the flag back so the display stays
		// on during playback.
		layout.setKeepScreenOn(false);
		video.pause();
	}

	@Override
	public void seekTo(int pos) {
		VideoView video = (VideoView)findViewById(R.id.video_view);
		video.seekTo(pos);
	}

	@Override
	public void start() {
		VideoView video = (VideoView)findViewById(R.id.video_view);
		LinearLayout layout = (LinearLayout)findViewById(R.id.video_view_layout);
		layout.setKeepScreenOn(true);
		video.start();
	}
	
	protected void streamVideo(String url, int pos, boolean play) {
		//pause audio if it's playing
		sendBroadcast(new Intent("com.mitemex.android.in.bibleis.PAUSE_AUDIO"));
		
		Uri uri = Uri.parse(url);
		final VideoView video = (VideoView)findViewById(R.id.video_view);

		MediaController mediaController = new MediaController(this);
		// The controller drives playback through this activity's MediaPlayerControl methods rather
		// than the VideoView directly, so its play and pause buttons also toggle keep-screen-on.
		mediaController.setMediaPlayer(this);
		mediaController.setAnchorView(video);
		video.setMediaController(mediaController);
		video.setOnErrorListener(this);
		video.setVideoURI(uri);

		final int final_pos = pos;
		final boolean final_play = play;
		// The position and play flag are copied into finals so this callback, which runs later
		// once the stream is prepared, can use them.
		video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				LB_AlertDialog.hideProgressDialog();
				cueVideo(final_pos, final_play);
			}
		});
	}
	
	protected void cueVideo(int pos, boolean play) {
		final VideoView video = (VideoView)findViewById(R.id.video_view);
		
		// Position 0 needs no seek; a positive value, in milliseconds, is sought before playback
		// starts.
		if (pos > 0) {
			video.seekTo(pos);
		}

		video.start();

		// With play false the video is started and at once paused, leaving it paused at the cued
		// position.
		if (!play) {
			video.pause();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case DIALOG_VIDEO_ERROR:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(R.string.ttl_sorry)
	        	   .setMessage(R.string.msg_video_error)
	        	   .setCancelable(false)
	        	   .setNeutralButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
	        		   public void onClick(DialogInterface dialog, int id) {
	        			   dialog.dismiss();
	        			   // Dismissing the error dialog also closes the activity, since there is
	        			   // nothing to play.
	        			   finish();
	        		   }
	        	   });
    	    dialog = builder.create();
    	    break;
		}
		
		return dialog;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		LB_AlertDialog.hideProgressDialog();
		showDialog(DIALOG_VIDEO_ERROR);
		// Returning true tells MediaPlayer the error was handled here.
		return true;
	}

	   public class ScreenReceiver extends BroadcastReceiver {

	        @Override
	        public void onReceive(Context context, Intent intent) {
	           // Pausing goes through the activity's pause so keep-screen-on is cleared too;
	           // nothing happens if the video is not playing.
	           if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
	        	   if (isPlaying()) {
	        		   pause();
	        	   }
	           }
	        }

	    }
}
