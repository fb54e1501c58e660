/*
 * Plays a help video whose URL and optional "WxH" resolution come from Intent extras. onCreate
 * works out the aspect ratio and logs a help-video analytics event. setUri then sets up the video
 * view, registers this activity for error, prepared and completion callbacks, starts playback and
 * shows a cancellable progress dialog. onPrepared and onError dismiss that dialog. The activity
 * ends on completion, on the error dialog's button, on back, or when the progress dialog is
 * cancelled.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.MediaController;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.ui.component.ErrorDialog;
import com.norrolor.android.bca.ui.component.VideoPlayerView;
import com.norrolor.android.bca.util.BcmGoogleAnalytics;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	private static final String TAG = "videoplayeractivity";
	private VideoPlayerView mVid;
	/**
	 * Width divided by height, passed as is to setAspect. It stays 0 when no usable resolution was
	 * given.
	 */
	private float aspect=0.0f;
	private ProgressDialog pg;
	/**
	 * Kept so the progress dialog's cancel listener can report which video was cancelled.
	 */
	private String ur= "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		if (MyLog.DEBUG) {
			MyLog.d(TAG, "onCreate");
		}
		setContentView(R.layout.help_video_layout);
		
		findViews();
		final String url = getIntent().getStringExtra("help_vid_url");
		ur=url;
		final String res = getIntent().getStringExtra("resolution");
		if(!MyUtils.isEmpty(res)){
			// "1280x720" gives 1280/720 ≈ 1.78. A string without "x" splits into one part, so
			// aspect stays 0. Non-numeric parts throw, get logged, and also leave aspect
			// unchanged.
			String[] r = res.split("x");
			if(r!=null && r.length>1){
				try {
					// figure out aspect ratio
					final float width = Float.parseFloat(r[0]);
					final float height= Float.parseFloat(r[1]);
					aspect=width/height;
				} catch(Exception e){
					if (MyLog.ERROR)	MyLog.e(TAG,"error getting resolution floats"+e.toString());
				}
			}
		}
		// Analytics failures are swallowed so they never stop playback from being set up.
		try {
			final BcmApp bcmapp = ((BcmApp) getApplication());
			BcmGoogleAnalytics.trackEvent(bcmapp.getTracker(), "Help", "Help-video", url);
		} catch(Exception e){}
		setUri(url);
	}
	public void setUri(String s) {
		// Screen size in pixels, passed along with the aspect so the view can size itself.
		Display display = getWindowManager().getDefaultDisplay(); 
		int height = display.getHeight();  
		int width = display.getWidth();
		// Stops any current playback before a new URI is set, so setUri can be called again on the
		// same view.
		if (mVid.isPlaying()) {
			mVid.stopPlayback();
		}
		mVid.setVideoURI(Uri.parse(s));
		mVid.setAspect(aspect, width, height);
		mVid.setMediaController(new MediaController(this));
		// Registering this activity sends the three MediaPlayer callbacks below to it.
		mVid.setOnErrorListener(this);
		mVid.setOnPreparedListener(this);
		mVid.setOnCompletionListener(this);
		mVid.requestFocus();
		mVid.start();
		try {
			// Indeterminate and cancellable. Cancelling it, for example with back while loading,
			// logs an event and finishes the activity.
			pg = ProgressDialog.show(this, "Loading help video",  "Please wait...", true, true);
			final VideoPlayerActivity activity = this;

			pg.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface arg0) {
					try {
						final BcmApp bcmapp = ((BcmApp) getApplication());
						BcmGoogleAnalytics.trackEvent(bcmapp.getTracker(), "Help", "Help-video-cancelled", activity.ur);
					} catch(Exception e){}
					try {
						arg0.dismiss();
						activity.finish();
					} catch(Exception e){
						if (MyLog.ERROR)	MyLog.e(TAG,"Exception dismissing cancelled progress bar: "+e.toString());
					}
				}});
		} catch(Exception e) {
			if (MyLog.ERROR)	MyLog.e(TAG,"Exception showing progress bar: "+e.toString());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(MyLog.INFO){
			MyLog.i(TAG, "onResume");
		}
	}
	private void findViews(){
		mVid = (VideoPlayerView) findViewById(R.id.videoView1);
       
	}
	@Override
	public void onPause(){
		super.onPause();
	}
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public void onWindowFocusChanged(boolean bHasFocus) {
		super.onWindowFocusChanged(bHasFocus);
	}
	@Override
	public void onStart() {
		super.onStart();

		final BcmApp bcmapp = ((BcmApp) getApplication());

		GoogleAnalyticsUtils.sendScreenView(
				bcmapp.getTracker(), getClass().getSimpleName());
	}
	@Override
	public void onStop(){
		super.onStop();
	}
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The progress dialog may be null or already gone, so it is checked before dismissing.
		if (pg != null && pg.isShowing()) {
			try {
				pg.dismiss();
			} catch(Exception e){
				if (MyLog.ERROR)	MyLog.e(TAG,"Error dismissing progress after onerror: "+e.toString());
			}
		}
		// Pressing the dialog's button finishes the activity.
		ErrorDialog eDialog = ErrorDialog.getInstance(this, 4, null,new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				finish();
			}});
		eDialog.show(getFragmentManager(), TAG);
		
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}
	@Override
	public void onPrepared(MediaPlayer mp) {
		if (pg != null && pg.isShowing()) {
			try {
				pg.dismiss();
			} catch(Exception e){
				if (MyLog.ERROR)	MyLog.e(TAG,"Error dismissing progress after onprepared: "+e.toString());
			}
		}
	}
	@Override
	public void onCompletion(MediaPlayer arg0) {
		if (MyLog.DEBUG) {
			MyLog.d(TAG,"Playback complete, exiting now");
		}
		finish();
	}
}
