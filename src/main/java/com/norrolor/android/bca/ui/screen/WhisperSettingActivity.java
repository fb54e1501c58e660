/*
 * Lets the user turn the whisper setting on or off and save it to the server. On each resume the
 * settings are loaded on a background task and then shown on the switch; flipping the switch has
 * no effect until Done is chosen. Done keeps the previous value, writes the switch state into the
 * settings and starts a sync task with this activity. runAsync() saves the settings on the server,
 * and done() either closes the screen or restores the previous value and shows an error.
 */
package com.norrolor.android.bca.ui.screen;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.VRSettings;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.service.IRunAsync;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.api.MySettings;
import com.norrolor.api.vr.VRRequest;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyUtils;

/**
 * Setting screen for the whisper feature.
 * 
 */
public class WhisperSettingActivity extends AuthenticatedActivity implements CompoundButton.OnCheckedChangeListener, IRunAsync {
	private static final String tag = "WhisperSettingActivity";
	private MySettings settings = null;
	private TextView nameText = null;
	private String myNumber = "";
	private Switch onoffbtn = null;
	/**
	 * Whisper value from before the last Done, written back into settings when the save fails.
	 */
	private int backupsetting = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.whisper_setting_view);
		setActionBar();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Google Analytics - start
		BcmApp bcmapp = (BcmApp) getApplication();
		GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), getClass().getSimpleName());
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalyticsUtils.activityStop(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Views are looked up again on each resume, which re-registers the switch listener.
		findViews();
		// load the settings in the background; populateViews() depends on them
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// settings is assigned on the background thread and read in onPostExecute() on the
				// main thread through populateViews().
				settings = VRSettings.getSettings(WhisperSettingActivity.this);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				populateViews();
			}
		}.execute();
		myNumber = BCAUtils.getMyNumber(this);
		// A non-empty number is passed through MyUtils.cleanPhoneNumber(); an empty or missing one
		// becomes "".
		myNumber = !MyUtils.isEmpty(myNumber) ? MyUtils.cleanPhoneNumber(myNumber) : "";
	}

	private void setActionBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setSubtitle(null);
		setSupportActionBar(toolbar);

		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setDisplayShowTitleEnabled(true);
		actionbar.setHomeAsUpIndicator(R.drawable.arrow_left);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.whisper_settings_action_bar_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.done:
			processDone();
			return true;

		case android.R.id.home:
			// Home uses the base class's back handling, not the onBackPressed() override below.
			super.onBackPressed();
			return true;

		default:
			return false;
		}
	}

	private void findViews() {
		nameText = (TextView) findViewById(R.id.header_title);
		if (nameText != null) {
			nameText.setText(R.string.accept_incoming_calls_tag);
			nameText.setBackgroundColor(Color.WHITE);
		}

		onoffbtn = (Switch) findViewById(R.id.onoffbutton);
		if (onoffbtn != null) {
			onoffbtn.setOnCheckedChangeListener(this);
		}

	}

	private void populateViews() {
		if (onoffbtn != null) {
			// The switch is on only when the loaded whisper value is exactly 1; settings that have
			// not loaded yet, or any other value, leave it off.
			onoffbtn.setChecked((settings != null) ? (settings.getWhisper() == 1 ? true : false) : false);
		}
	}

	private void processDone() {
		// Choosing Done before the settings have loaded does nothing.
		if (settings != null) {
			if (onoffbtn != null) {
				backupsetting = settings.getWhisper();
				settings.setWhisper(onoffbtn.isChecked() ? 1 : 0);
			}
			BcmSyncUtils syncUtils = new BcmSyncUtils();
			BcmSyncUtils.BcmRunAsyncTask asyncTask = syncUtils.new BcmRunAsyncTask(WhisperSettingActivity.this, true, true);
			asyncTask.execute((Void[]) null);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Toggling is deliberately ignored here; the switch state is read only in processDone().
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	@Override
	public boolean runAsync() {
		// The result of the server save decides what done() does.
		return BCAUtils.saveSettingsOnServer(WhisperSettingActivity.this, settings);
	}

	@Override
	public void done(boolean result) {
		// On failure the in-memory settings get their previous whisper value back before the error
		// dialog is shown.
		if (!result && settings != null) {
			settings.setWhisper(backupsetting);
		}
		if (!result) {
			BCAUtils.showErrorDialog(WhisperSettingActivity.this,
					AndroidUtils.interpretLastResponseCode(VRRequest.getLastResponseCode()), "SaveSettings");
		} else {
			finish();
		}
	}
}
