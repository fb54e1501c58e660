/*
 * Dashboard screen for business call setup: it wires every tappable section to the screen that
 * edits it and manages play buttons for the "extended" and "aamain" greetings. setPlayVisibility
 * decides the button state from CSFGreetings. When greetings are ready and their audio file is
 * present locally, it builds a GreetingPlayer per button. When an update is still outstanding, it
 * starts WaitForGreetingTask and shows a spinning refresh icon; the task's onPostExecute calls
 * resultWaitingForGreeting, which on success runs setPlayVisibility again. onResume,
 * onWindowFocusChanged and that result all re-run setPlayVisibility, while onPause and onStop
 * close both players and onStop also cancels the task.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.CSFGreetings;
import com.norrolor.android.bca.model.MyGreetings;
import com.norrolor.android.bca.model.VRSettings;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.ui.component.GreetingPlayer;
import com.norrolor.android.bca.ui.component.MediaGetter;
import com.norrolor.android.bca.ui.component.OptionsMenu;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;

/**
 * One listener serves every clickable view; onClick dispatches on the view id, so several ids can
 * share one destination.
 */
public class BusinessSetupActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "BusinessSetupActivity";
	private OptionsMenu m_optionsMenu;
	private static final float ROTATE_FROM = 0.0f;
	private static final float ROTATE_TO = 360.0f;
	/**
	 * Built once in onCreate and started on both play buttons while greetings are being fetched.
	 */
	private RotateAnimation mRoto = null;

	View m_rlWelcomeGreeting;
	View m_rlChoicesMenu;
	View m_rlBusinessHours;
	View m_rlEmergency;
	View m_rlCallerExp;

	TextView m_tvBCMNumber = null;
	ImageView m_ivGreetingEdit = null;
	ImageView m_ivChoicesMenuEdit = null;
	ImageView m_ivEmergencyBreakthrough = null;
	Button m_bNormalHours = null;
	Button m_bAfterHours = null;

	ImageButton playGreeting = null;
	/**
	 * The row parents are handed to GreetingPlayer, and the play buttons are looked up inside
	 * them.
	 */
	View gParent = null;
	ImageButton playExtensions = null;
	View eParent = null;

	/**
	 * gPlayer plays the "extended" greeting and ePlayer plays "aamain". These fields are not
	 * cleared between setPlayVisibility calls, so a player built earlier survives a later call
	 * that skips building one.
	 */
	GreetingPlayer gPlayer = null;
	GreetingPlayer ePlayer = null;
	MyGreetings greetings = null;
	/**
	 * At most one task is kept; setPlayVisibility replaces it only once it is cancelled or
	 * finished.
	 */
	WaitForGreetingTask wtask = null;

	TextView m_tvWelcomeGreetingTitle = null;
	TextView m_tvChoicesMenuTitle = null;
	TextView m_tvEmergencyBreakTitle = null;

	/**
	 * True only for the first getGreetings call after onCreate or onResume; setPlayVisibility
	 * clears it, so focus changes and task results read greetings with false.
	 */
	private boolean refreshFlag = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// Class.forName initializes AsyncTask on the calling thread, and onCreate runs on the
			// UI thread.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
		}
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_business_dashboard);
		m_optionsMenu = new OptionsMenu(this);
		populateRotateAnim();
		findViews();
		refreshData();

		// The number line is only set when a number is stored and the layout has the text view.
		String sBCMNum = BCAPreference.getAANUM(this);
		if ((!MyUtils.isEmpty(sBCMNum)) && (m_tvBCMNumber != null))
			m_tvBCMNumber.setText("When someone calls you at \n"
					+ MyUtils.formatPhoneNumber2(sBCMNum, true));

	}

	private void refreshData() {

		VRSettings.getSettings(this);

	}

	/**
	 * Each lookup is null-checked, so a layout lacking any of these views still loads. Every
	 * destination screen is reachable from an edit icon, a title and a whole section.
	 */
	private void findViews() {
		m_tvBCMNumber = (TextView) findViewById(R.id.tv_bcm_number_text);

		m_ivGreetingEdit = (ImageView) findViewById(R.id.iv_normal_hours_greeting_edit);
		if (m_ivGreetingEdit != null)
			m_ivGreetingEdit.setOnClickListener(this);

		m_ivChoicesMenuEdit = (ImageView) findViewById(R.id.iv_normal_hours_chocies_menu_edit);
		if (m_ivChoicesMenuEdit != null)
			m_ivChoicesMenuEdit.setOnClickListener(this);

		m_ivEmergencyBreakthrough = (ImageView) findViewById(R.id.iv_emergency_breakthrough);
		if (m_ivEmergencyBreakthrough != null)
			m_ivEmergencyBreakthrough.setOnClickListener(this);

		m_bNormalHours = (Button) findViewById(R.id.btn_edit_normal_hours);
		if (m_bNormalHours != null)
			m_bNormalHours.setOnClickListener(this);

		m_bAfterHours = (Button) findViewById(R.id.btn_edit_after_hours);
		if (m_bAfterHours != null)
			m_bAfterHours.setOnClickListener(this);

		m_tvWelcomeGreetingTitle = (TextView) findViewById(R.id.tv_title);
		if (m_tvWelcomeGreetingTitle != null)
			m_tvWelcomeGreetingTitle.setOnClickListener(this);
		m_tvChoicesMenuTitle = (TextView) findViewById(R.id.tv_title2);
		if (m_tvChoicesMenuTitle != null)
			m_tvChoicesMenuTitle.setOnClickListener(this);
		m_tvEmergencyBreakTitle = (TextView) findViewById(R.id.tv_title_emergency_break);
		if (m_tvEmergencyBreakTitle != null)
			m_tvEmergencyBreakTitle.setOnClickListener(this);

		// Runs between the icon and section lookups, so the play buttons and greeting state are
		// set up during onCreate too.
		setPlayVisibility();

		try {
			m_rlWelcomeGreeting = findViewById(R.id.welcome_greeting_layout);
			if (m_rlWelcomeGreeting != null)
				m_rlWelcomeGreeting.setOnClickListener(this);

			m_rlChoicesMenu = findViewById(R.id.choices_menu_layout);
			if (m_rlChoicesMenu != null)
				m_rlChoicesMenu.setOnClickListener(this);

			m_rlBusinessHours = findViewById(R.id.business_hours_layout);
			if (m_rlBusinessHours != null)
				m_rlBusinessHours.setOnClickListener(this);

			m_rlEmergency = findViewById(R.id.emergency_breakthrough_layout);
			if (m_rlEmergency != null)
				m_rlEmergency.setOnClickListener(this);

			m_rlCallerExp = findViewById(R.id.caller_experience_layout);
			if (m_rlCallerExp != null)
				m_rlCallerExp.setOnClickListener(this);
		} catch (Exception e) {
			// layout sections are optional; missing ones are ignored
		}
	}

	/**
	 * Example: greetings available with no outstanding update, the "extended" file present and the
	 * "aamain" file missing gives a visible greeting button with a new gPlayer and a hidden
	 * choices button.
	 */
	private void setPlayVisibility() {

		gParent = (TableRow) findViewById(R.id.title_anchor_greeting);
		if (gParent != null) {
			playGreeting = (ImageButton) gParent
					.findViewById(R.id.ib_welcome_greeting_play_pause);
		}

		eParent = (TableRow) findViewById(R.id.title_anchor_extension);
		if (eParent != null) {
			playExtensions = (ImageButton) eParent
					.findViewById(R.id.ib_choice_menu_play_pause);
		}

		if (playGreeting != null) {

			playGreeting.setImageResource(R.drawable.play_black);
			playGreeting.setOnClickListener(this);
			playGreeting.clearAnimation();
		}
		if (playExtensions != null) {
			playExtensions.setImageResource(R.drawable.play_black);
			playExtensions.setOnClickListener(this);
			playExtensions.clearAnimation();
		}

		if (MyLog.DEBUG)
			MyLog.d(TAG, "debug ref flag: " + refreshFlag);
		// Passes true only on the first call after onCreate or onResume.
		greetings = CSFGreetings.getGreetings(this, refreshFlag);

		refreshFlag = false;

		if (MyLog.DEBUG)
			MyLog.d(TAG, "isgreetavail: "
					+ (greetings == null ? "greet null" : greetings
							.isAvailable()) + " ref flag: " + refreshFlag);
		if (MyLog.DEBUG)
			MyLog.d(TAG, "isoutstandingupdate: "
					+ (greetings == null ? "greet null" : greetings
							.isOutstandingUpdate()));

		if (greetings != null) {

			// Players are built only when greetings are available and no update is pending; any
			// other non-null state goes to the waiting branch.
			if (greetings.isAvailable() && !greetings.isOutstandingUpdate()) {

				MyGreetings.Greeting gwel = greetings
						.getGreetingForID("extended");
				ArrayList<MyGreetings.Greeting> gPlaylist = new ArrayList<MyGreetings.Greeting>();
				boolean wGAvailable = false;

				if (MyLog.DEBUG)
					MyLog.d(TAG, "setPlayVisible 2");
				if (gwel != null) {
					gPlaylist.add(gwel);
					// Only the local file check decides whether the welcome play button is shown
					// and a player is built.
					MediaGetter temp = new MediaGetter(this, "",
							gwel.greetingFileName, "greetingfolder");
					wGAvailable = temp.isFileAvailable();
				}

				if (MyLog.DEBUG)
					MyLog.d(TAG, "setPlayVisible 3");
				if (wGAvailable) {

					gPlayer = new GreetingPlayer(this, gParent,
							GreetingPlayer.BUTTON_TYPE.WELCOME_GREETING, gPlaylist,
							"greetingfolder");
					if (playGreeting != null)
						playGreeting.setVisibility(View.VISIBLE);

				} else {

					if (playGreeting != null)
						playGreeting.setVisibility(View.INVISIBLE);
				}

				if (MyLog.DEBUG)
					MyLog.d(TAG, "setPlayVisible 4");

				MyGreetings.Greeting gext = greetings
						.getGreetingForID("aamain");
				ArrayList<MyGreetings.Greeting> ePlaylist = new ArrayList<MyGreetings.Greeting>();
				boolean eGAvailable = false;

				if (MyLog.DEBUG)
					MyLog.d(TAG, "setPlayVisible 5");
				if (gext != null) {
					ePlaylist.add(gext);

					MediaGetter mtemp = new MediaGetter(this, "",
							gext.greetingFileName, "greetingfolder");
					eGAvailable = mtemp.isFileAvailable();
				}

				if (MyLog.DEBUG)
					MyLog.d(TAG, "setPlayVisible 6");
				if (eGAvailable) {

					ePlayer = new GreetingPlayer(this, eParent,
							GreetingPlayer.BUTTON_TYPE.CHOICE_MENU, ePlaylist,
							"greetingfolder");
					if (playExtensions != null)
						playExtensions.setVisibility(View.VISIBLE);
				} else {

					if (playExtensions != null)
						playExtensions.setVisibility(View.INVISIBLE);
				}
				if (MyLog.DEBUG)
					MyLog.d(TAG, "setPlayVisible 7");
				// Each player is linked to the other, in both directions, only when both exist.
				if (ePlayer != null && gPlayer != null) {
					ePlayer.addSharedPlayer(gPlayer);

				}

				if (MyLog.DEBUG)
					MyLog.d(TAG, "setPlayVisible 8");
				if (gPlayer != null && ePlayer != null) {
					gPlayer.addSharedPlayer(ePlayer);

				}

			} else {

				if (MyLog.DEBUG)
					MyLog.d(TAG, "setPlayVisible 1");

				// A task that is still running is left alone, so repeated focus changes do not
				// stack tasks.
				if (wtask != null) {
					try {
						if (wtask.isCancelled()
								|| wtask.getStatus() == AsyncTask.Status.FINISHED) {
							wtask = new WaitForGreetingTask(this, greetings);
							wtask.execute((Void[]) null);
						}
					} catch (Exception e) {
						if (MyLog.ERROR)
							MyLog.e(TAG, "wtask perception failed"
									+ e.toString());
					}
				} else {
					wtask = new WaitForGreetingTask(this, greetings);
					wtask.execute((Void[]) null);
				}

				// The spinner is shown whether or not a new task was started.
				showWaitingForGreeting();

			}

		} else {

			// With no greetings at all, both buttons get the cancel icon and lose their listener,
			// so taps do nothing.
			if (playGreeting != null) {
				playGreeting.setOnClickListener(null);
				playGreeting.setImageResource(R.drawable.cancel_grey);
			}
			if (playExtensions != null) {
				playExtensions.setOnClickListener(null);
				playExtensions.setImageResource(R.drawable.cancel_grey);
			}

		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Makes the following setPlayVisibility call ask CSFGreetings with the refresh flag set.
		refreshFlag = true;

		setPlayVisibility();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Players are closed whenever the screen leaves the foreground.
		resetPlayers();

	}

	@Override
	public void onStart() {
		super.onStart();
		// Get tracker.
		BcmApp bcmapp = (BcmApp) getApplication();

		GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), this
				.getClass().getSimpleName());
	}

	@Override
	public void onStop() {
		super.onStop();
		if (wtask != null) {
			// cancel(true) interrupts the sleep in doInBackground; AsyncTask does not call
			// onPostExecute for a cancelled task, so resultWaitingForGreeting is skipped.
			wtask.cancel(true);
			wtask = null;
		}
		resetPlayers();
	}

	@Override
	public void onWindowFocusChanged(boolean bHasFocus) {
		super.onWindowFocusChanged(bHasFocus);
		// Regaining focus re-runs setPlayVisibility, normally with refreshFlag already false.
		if (bHasFocus)
			setPlayVisibility();
	}

	@Override
	public void onBackPressed() {

		// CLEAR_TOP removes activities above an existing TabLayoutActivity instead of stacking a
		// new one; this screen then finishes.
		Intent i = new Intent(BusinessSetupActivity.this, TabLayoutActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_normal_hours_greeting_edit:
		case R.id.tv_title:
		case R.id.welcome_greeting_layout:
			if (MyLog.DEBUG)
				MyLog.d(TAG, "onClick: Welcome Greeting...");

			if (MyLog.DEBUG)
				MyLog.d(TAG, "onClick: Business Hours...");
			Intent intent = new Intent().setClass(
					BusinessSetupActivity.this,
					GreetingActivity.class);
			// GreetingActivity receives -3 under "greetingext".
			intent.putExtra("greetingext", -3);
			startActivity(intent);

			break;
		case R.id.choices_menu_layout:
		case R.id.iv_normal_hours_chocies_menu_edit:
		case R.id.tv_title2:
			if (MyLog.DEBUG)
				MyLog.d(TAG, "onClick: Caller Choices ...");

			intent = new Intent().setClass(
					BusinessSetupActivity.this,
					CallerChoiceActivity.class);
			startActivity(intent);
			break;
		case R.id.emergency_breakthrough_layout:
		case R.id.iv_emergency_breakthrough:
		case R.id.tv_title_emergency_break:
			if (MyLog.DEBUG)
				MyLog.d(TAG, "onClick: Setting Emergency Breakthrough...");

			intent = new Intent().setClass(
					BusinessSetupActivity.this,
					EmergencyActivity.class);
			startActivity(intent);
			break;
		case R.id.caller_experience_layout:
			if (MyLog.DEBUG)
				MyLog.d(TAG, "onClick: Caller experience...");
			// Caller experience taps are only logged; no screen opens.
			break;
		case R.id.ib_choice_menu_play_pause:

			// Both players are closed, then ePlayer is re-initialized and relinked before the
			// click is replayed on its button.
			resetPlayers();

			ePlayer.initialize();
			ePlayer.addSharedPlayer(gPlayer);

			if (playExtensions != null)
				playExtensions.performClick();

			break;

		case R.id.ib_welcome_greeting_play_pause:

			if (MyLog.DEBUG)
				MyLog.d(TAG, "onClick: Play greeting...");

			// The welcome button does the same in the opposite order: it links to ePlayer first,
			// then initializes.
			resetPlayers();
			gPlayer.addSharedPlayer(ePlayer);
			gPlayer.initialize();

			if (playGreeting != null)
				playGreeting.performClick();
			break;
		case R.id.btn_edit_after_hours:
		case R.id.btn_edit_normal_hours:
		case R.id.business_hours_layout:
			if (MyLog.DEBUG)
				MyLog.d(TAG, "onClick: Business Hours...");
			intent = new Intent().setClass(
					BusinessSetupActivity.this,
					BusinessHoursActivity.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Either player may be null, so each is closed only if it exists.
	 */
	private void resetPlayers() {
		if (gPlayer != null) {
			gPlayer.close();
		}

		if (ePlayer != null) {
			ePlayer.close();
		}

	}

	// /////////////////////////////////////////////////////////////////////
	// Options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return m_optionsMenu.onCreateOptionsMenu(menu,
				"settings");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return m_optionsMenu.onOptionsItemSelected(item);
	}

	/**
	 * Listeners are removed while spinning, so taps during the wait are ignored until
	 * resultWaitingForGreeting restores them.
	 */
	void showWaitingForGreeting() {

		if (playGreeting != null) {
			playGreeting.setVisibility(View.VISIBLE);
			playGreeting.setImageResource(R.drawable.menu_ico_refresh_small);
			if (mRoto != null)
				playGreeting.startAnimation(mRoto);

			playGreeting.setOnClickListener(null);

		}

		if (playExtensions != null) {
			playExtensions.setVisibility(View.VISIBLE);
			playExtensions.setImageResource(R.drawable.menu_ico_refresh_small);
			if (mRoto != null)
				playExtensions.startAnimation(mRoto);
			playExtensions.setOnClickListener(null);

		}
	}

	/**
	 * true restores the play icons and listeners, then rebuilds everything through
	 * setPlayVisibility. false leaves the cancel icon with no listener, because
	 * showWaitingForGreeting already removed it.
	 */
	void resultWaitingForGreeting(boolean state) {

		if (state) {

			if (playGreeting != null) {
				playGreeting.clearAnimation();
				playGreeting.setImageResource(R.drawable.play_black);
				playGreeting.setOnClickListener(this);
			}

			if (playExtensions != null) {
				playExtensions.clearAnimation();
				playExtensions.setImageResource(R.drawable.play_black);
				playExtensions.setOnClickListener(this);

			}
			setPlayVisibility();
		} else {
			if (playGreeting != null) {
				playGreeting.clearAnimation();
				playGreeting.setImageResource(R.drawable.cancel_grey);

			}

			if (playExtensions != null) {
				playExtensions.clearAnimation();
				playExtensions.setImageResource(R.drawable.cancel_grey);

			}

		}

	}

	private void populateRotateAnim() {
		// Spins about the view's centre, one full turn every 2000 ms, repeating forever at
		// constant speed.
		mRoto = new RotateAnimation(ROTATE_FROM, ROTATE_TO,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mRoto.setDuration(2000);
		mRoto.setRepeatCount(RotateAnimation.INFINITE);
		mRoto.setInterpolator(this, android.R.anim.linear_interpolator);

	}

	/**
	 * Inner, non-static class, so onPostExecute can call the activity's resultWaitingForGreeting.
	 */
	public class WaitForGreetingTask extends AsyncTask<Void, Void, Boolean> {

		MyGreetings myGreet = null;
		Context context;
		private static final String tag = "Waitingforgreetingtask";
		private static final String TAG = "WaitForGreetingTask";
		/**
		 * 60 seconds, in milliseconds.
		 */
		private static final int fetchTimeout = 60 * 1000;

		/**
		 * Created during construction, which setPlayVisibility does on the UI thread, so posted
		 * runnables run there.
		 */
		Handler handler = new Handler();
		boolean isforce = false;

		/**
		 * Expected versions; values of 0 or below mean no version is expected.
		 */
		int gver = -1;
		int mver = -1;
		long timeoutperiod = System.currentTimeMillis() + fetchTimeout;

		public WaitForGreetingTask(Context c, MyGreetings greet) {
			context = c;
			myGreet = greet;
			// greet must be non-null; setPlayVisibility only creates the task when greetings is
			// non-null.
			gver = myGreet.getExpectedGreetVersion();
			mver = myGreet.getExpectedMainVersion();
		}

		@Override
		protected void onPreExecute() {
			if (MyLog.INFO)
				MyLog.i(TAG, "onPreExecute");
		}

		@Override
		protected void onPostExecute(Boolean bResult) {

			if (MyLog.DEBUG)
				MyLog.d(TAG, "onPostExecute: result" + bResult);

			if (bResult == false) {
				if (MyLog.ERROR)
					MyLog.e(TAG, "failed fetch");
			} else {
				// On success the pending-update flag is cleared and both expected versions reset
				// to -1, so the next setPlayVisibility can take the ready branch.
				myGreet.setOutstandingUpdate(false);
				myGreet.setExpectedGreetVersion(-1);
				myGreet.setExpectedMainVersion(-1);

			}

			// Runs on the UI thread for both outcomes.
			resultWaitingForGreeting(bResult);

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (MyLog.DEBUG)
				MyLog.d(TAG, "doInBack");

			// Restarts the 60 second window when background work begins rather than at
			// construction.
			timeoutperiod = System.currentTimeMillis() + fetchTimeout;

			if (myGreet.isOutstandingUpdate()) {
				// A forced fetch happens only when an update is still pending.
				forcedFetchGreeting();
			}

			// wait until greetings are available or the timeout expires
			while ((myGreet.isAvailable() == false || isforce)
					&& (timeoutperiod < System.currentTimeMillis())) {

				try {
					Log.e(tag, "sleeping: force: " + isforce + " avail: "
							+ myGreet.isAvailable());

					// Polls every 500 ms. An interrupt, as from cancel(true), ends the task with
					// false; other exceptions are logged and polling continues.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					if (MyLog.ERROR)
						MyLog.e(TAG, "Therad sleep exception" + e.toString());
					return false;
				} catch (Exception e) {
					if (MyLog.ERROR)
						MyLog.e(TAG, "Therad sleep exception" + e.toString());
				}

			}

			// The result is true exactly when the current time has not passed timeoutperiod.
			if (timeoutperiod < System.currentTimeMillis()) {

				return false;
			} else
				return true;
		}

		/**
		 * Fetches greetings with the flag true, then compares the stored greetings against the
		 * expected versions. The runnable calls this method again 2000 ms later and isforce is set
		 * true when both greetings exist, one of them is behind its expected version, and the
		 * deadline check holds. Example: gver 5 with the welcome greeting at version 4 counts as
		 * behind; gver -1 with mver 3 and the main greeting at 3 sets isforce false.
		 */
		private void forcedFetchGreeting() {
			BcmSyncUtils
					.fetchGreetings_NO_UI(context, true);

			Runnable notification = new Runnable() {
				@Override
				public void run() {
					forcedFetchGreeting();
				}
			};

			// With neither version above zero, isforce keeps its current value.
			if ((gver > 0) || (mver > 0)) { // valid expected version exists

				MyGreetings.Greeting gmain = myGreet
						.getGreetingForID("aamain");
				MyGreetings.Greeting gwel = myGreet
						.getGreetingForID("extended");

				// A missing greeting for either id also sets isforce false.
				if ((gmain != null) && (gwel != null)
						&& (((gver > 0) && (gwel.version < gver)) || ((mver > 0) && (gmain.version < mver)))
						&& (timeoutperiod < System.currentTimeMillis())) {

					handler.postDelayed(notification, 2 * 1000);

					isforce = true;
				} else {
					isforce = false;

				}

			}

		}
	}

}
