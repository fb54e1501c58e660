/*
 * Shows a settings screen whose rows each open another screen or the system ringtone picker, and
 * keeps two summary labels in line with the saved choices. onCreate finds the views and registers
 * this activity as the click listener for all of them. It then fills the making-call label from
 * preferences and the ringtone label from the current ringtone's title. onClick routes by view id,
 * and two of the rows are launched for a result, which onActivityResult stores before refreshing
 * the matching label. onResume re-reads the making-call preference each time the screen returns,
 * back press goes to the main tab screen, and start and stop are reported to analytics.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.ui.component.OptionsMenu;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;

public class SettingsActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "StngsAct";

	/**
	 * Clickable rows; each one is null-checked before use, so a layout without one of them simply
	 * leaves that row inert.
	 */
	View m_rlMakeCall, m_rlCallerChoices, m_rlEmailDelivery, m_rlDefaultCallOption, m_rlImportContacts, m_rlSetRingtone,
			m_rlNoteOptions, m_rlWhisperOption;
	TextView m_tvMakeCallLabel, m_tvSetRingtoneLabel, m_numchoice, m_paid_choice;
	View vgreeting;

	/**
	 * Request code matched in onActivityResult to read the making-call choice.
	 */
	private static final int ACTIVITY_RESULT_EDIT_MAKE_CALL = 10;
	/**
	 * Request code matched in onActivityResult to read the ringtone picker's result.
	 */
	public static final int ACTIVITY_RESULT_RINGTONE_PICKER = 999;
	private OptionsMenu m_optionsMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_view);

		m_optionsMenu = new OptionsMenu(this);

		// findViews must run before setData and the ringtone lookup, because both write to labels
		// it assigns.
		findViews();
		setData();

		// Set current ringtone title
		Uri uRingtone = BCAUtils.getCurrentRingtone(this);
		// The label is updated only when both the URI and the Ringtone are non-null; otherwise it
		// keeps the text from the layout.
		Ringtone ringtone = RingtoneManager.getRingtone(this, uRingtone);
		if (uRingtone != null && ringtone != null) {

			if (MyLog.DEBUG)
				MyLog.d(TAG, "onCreate:ringtone=" + uRingtone);
			String strRingtoneTitle = ringtone.getTitle(this);
			if (strRingtoneTitle != null) {
				if (MyLog.DEBUG)
					MyLog.d(TAG, "onCreate:ringtone title=" + strRingtoneTitle);
				m_tvSetRingtoneLabel.setText(strRingtoneTitle);
			} else {
				// We could not get title for ringtone. So, set the label empty
				if (MyLog.ERROR)
					MyLog.e(TAG, "onCreate: ringtone title is null");
				// A ringtone with no title clears the label instead of leaving the layout's
				// placeholder text.
				m_tvSetRingtoneLabel.setText("");
			}
		}
	}

	/**
	 * Runs from both onCreate and onResume, so on first launch the label is written twice.
	 */
	private void setData() {

		// Show the saved making-call option
		int iMkngCallsOptions = BCAPreference.getMakingCallOption(this);
		// Stored values 1, 2 and 3 pick their own label; any other value, for example 0, shows the
		// same ask-every-time text as 3.
		switch (iMkngCallsOptions) {
		case 1:

			m_tvMakeCallLabel.setText(getResources().getString(R.string.make_call_use_bcm));
			break;

		case 2:
			m_tvMakeCallLabel.setText(getResources().getString(R.string.make_call_donot_use_bcm));
			break;

		case 3:
			m_tvMakeCallLabel.setText(getResources().getString(R.string.make_call_ask_every_time));
			break;

		default:
			m_tvMakeCallLabel.setText(getResources().getString(R.string.make_call_ask_every_time));
			break;
		}

	}

	/**
	 * Caches pointers to various views in the container.
	 */
	public void findViews() {
	    
		// This is Settings view for making calls
		m_rlMakeCall = findViewById(R.id.making_calls_layout);
		// A missing row is skipped rather than causing a null dereference.
		if (m_rlMakeCall != null)
			m_rlMakeCall.setOnClickListener(this);

		m_tvMakeCallLabel = (TextView) findViewById(R.id.making_calls_txt_desc);

		// This is Settings view for ringtone
		m_rlSetRingtone = findViewById(R.id.ringtone_layout);
		if (m_rlSetRingtone != null)
			m_rlSetRingtone.setOnClickListener(this);

		m_tvSetRingtoneLabel = (TextView) findViewById(R.id.ringtone_txt_desc);

		// This is Settings view for CallerChoices
		m_rlCallerChoices = findViewById(R.id.callerchoices_layout);
		if (m_rlCallerChoices != null)
			m_rlCallerChoices.setOnClickListener(this);

		// This is Settings view for EmailDeliverySetting
		m_rlEmailDelivery = findViewById(R.id.email_layout);
		if (m_rlEmailDelivery != null)
			m_rlEmailDelivery.setOnClickListener(this);
		
		m_numchoice = (TextView) findViewById(R.id.number_choice);
		// Unlike the rows around them, these two labels are used without a null check, so the
		// layout must contain number_choice and number_choice_paid.
		m_numchoice.setOnClickListener(this);
		
		m_paid_choice = (TextView) findViewById(R.id.number_choice_paid);
		m_paid_choice.setOnClickListener(this);
		
		// This is for contact import option
		m_rlImportContacts = findViewById(R.id.contact_import);
		if (m_rlImportContacts != null) {
			m_rlImportContacts.setOnClickListener(this);
		}
		
		// Load Note Options activity
		m_rlNoteOptions = findViewById(R.id.note_option);
		if (m_rlNoteOptions != null)
			m_rlNoteOptions.setOnClickListener(this);

		// This is Settings view for Wisper option
		m_rlWhisperOption = findViewById(R.id.whisper_option);
		if (m_rlWhisperOption != null)
			m_rlWhisperOption.setOnClickListener(this);
		
        // This is Settings view for greeting change
        vgreeting = findViewById(R.id.vgreet);
        
        if (vgreeting != null)
            vgreeting.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
	    
		// Each case matches an id registered in findViews; a click from any other id falls through
		// with no action.
		switch (v.getId()) {
	
		case R.id.contact_import:

			if (MyLog.DEBUG)
				MyLog.d(TAG, "onClick: importcontacts...");

			Intent i1 = new Intent().setClass(this, SelectExistingContactsActivity.class);
			// The contact import screen is opened outside the walkthrough, with a label for its
			// finishing step.
			i1.putExtra("nexttext", "DONE");
			i1.putExtra("iswalkthrough", false);
			startActivity(i1);
			break;

		case R.id.email_layout:

			Intent emailDeliveryIntent = new Intent().setClass(this, EmailDeliverySetting.class);
			startActivity(emailDeliveryIntent);
			break;
		// Load Making Calls activity
		case R.id.making_calls_layout:

			if (MyLog.DEBUG)
				MyLog.d(TAG, "onClick: starting MakingCallSettings activity for result");

			Intent calltypeintend = new Intent().setClass(SettingsActivity.this, MakingCallSettings.class);
			// Launched for a result so the chosen option comes back to onActivityResult under
			// ACTIVITY_RESULT_EDIT_MAKE_CALL.
			calltypeintend.setAction("android.intent.action.EDIT");
			startActivityForResult(calltypeintend, ACTIVITY_RESULT_EDIT_MAKE_CALL);
			break;

		// Set Ringtone option
		case R.id.ringtone_layout:

			if (MyLog.DEBUG)
				MyLog.d(TAG, "onClick: Setting Ringtone...");

			Intent ringToneintend = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			ringToneintend.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getResources().getString(R.string.select_businesscall_ringtone_title));
			// The picker offers a Default entry but no Silent entry, and it is limited to phone
			// ringtones.
			ringToneintend.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
			ringToneintend.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			ringToneintend.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			Uri uExistingUri = BCAUtils.getCurrentRingtone(this);

			// The current ringtone is passed only when one exists, so the picker can preselect it.
			if (uExistingUri != null) {
				ringToneintend.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uExistingUri);
			}
			startActivityForResult(ringToneintend, ACTIVITY_RESULT_RINGTONE_PICKER);
			break;

		// Select number by area code
		case R.id.number_choice:

			if (MyLog.DEBUG)
				MyLog.d(TAG, "onClick: numChoices...");

			Intent chosenAreaCodeintent = new Intent().setClass(this, AreaCodeSelectionActivity.class);
			// Both number rows send the same number; the mode flag is true for area-code selection
			// and false for the paid walkthrough screen.
			chosenAreaCodeintent.putExtra("num_select_mode", true);
			chosenAreaCodeintent.putExtra("num_select_number", "5555550100");
			startActivity(chosenAreaCodeintent);
			
		break;
		case R.id.number_choice_paid:

			if (MyLog.DEBUG)
				MyLog.d(TAG, "onClick: numChoices...");

			Intent paidnumberintent = new Intent().setClass(this, WalkThroughActivity.class);
			paidnumberintent.putExtra("num_select_mode", false);
			paidnumberintent.putExtra("num_select_number", "5555550100");
			startActivity(paidnumberintent);
			
			break;

		// Load Caller Choices activity
		case R.id.callerchoices_layout:

			if (MyLog.DEBUG)
				MyLog.d(TAG, "onClick: Setting CallerChoices...");

			Intent callerchoicesintend = new Intent().setClass(SettingsActivity.this, CallerChoiceActivity.class);
			startActivity(callerchoicesintend);

			break;

		// Load greeting activity
		case R.id.vgreet:

			if (MyLog.DEBUG)
				MyLog.d(TAG, "onClick: personal vm option...");

			Intent i = new Intent().setClass(this, GreetingActivity.class);
			i.putExtra("greetingext", -6);
			startActivity(i);
			
			break;
			
		// Load Note Options activity
		case R.id.note_option:

			if (MyLog.DEBUG)
				MyLog.d(TAG, "onClick: note options...");
			
			Intent intentNoteOptions = new Intent().setClass(this, NoteOptionsActivity.class);
			startActivity(intentNoteOptions);
			break;
			
		// Load Wisper Options activity
		case R.id.whisper_option:

			if (MyLog.DEBUG)
				MyLog.d(TAG, "onClick: Whisper option...");
			
			Intent intentWhisperOption = new Intent().setClass(this, WhisperSettingActivity.class);
			startActivity(intentWhisperOption);
			break;
		}
	}

	/**
	 * Persists the option; it is called only from onActivityResult, after the value has matched
	 * case 1, 2 or 3.
	 */
	private void setMakingTheCallPref(int iChoice) {

		BCAPreference.setMakingCallOption(this, iChoice);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (MyLog.DEBUG)
			MyLog.d(TAG, "OnActivityResult:reqCode=" + requestCode + " resCode=" + resultCode);
		switch (requestCode) {

		case ACTIVITY_RESULT_EDIT_MAKE_CALL:
			// resultCode is only logged; whether the result is applied depends only on data and
			// its extras being present.
			if (data != null) {
				if (MyLog.INFO)
					MyLog.i(TAG, "Intent data=" + data.toString());

				Bundle extras = data.getExtras();
				if (extras != null) {
					// getInt yields 0 when the key is absent, and 0 matches no case, so the
					// preference and label stay unchanged.
					int iSelectedOption = extras.getInt("make_call_settings");
					if (MyLog.DEBUG)
						MyLog.d(TAG, "iSelectedOption=" + iSelectedOption);
					switch (iSelectedOption) {
					case 1:

						setMakingTheCallPref(iSelectedOption);
						// onResume runs after this callback and setData then rewrites the label
						// from the stored option using the string resources.
						m_tvMakeCallLabel.setText("Always call using business number");
						break;

					case 2:

						setMakingTheCallPref(iSelectedOption);
						m_tvMakeCallLabel.setText("Always call using mobile number");
						break;

					case 3:

						setMakingTheCallPref(iSelectedOption);
						m_tvMakeCallLabel.setText("Ask every time I call a business customer");
						break;

					}
				}
			}
			break;

		case ACTIVITY_RESULT_RINGTONE_PICKER:
			if (data != null) {
				// A null picked URI leaves the saved ringtone and the label unchanged.
				Uri uPickedRingtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				Ringtone ringtone = RingtoneManager.getRingtone(this, uPickedRingtone);
				if (uPickedRingtone != null) {

					if (MyLog.DEBUG)
						MyLog.d(TAG, "onActRes:ringtone=" + uPickedRingtone);
					// Saved before the title lookup, so the choice is kept even when its title
					// can't be read.
					BCAUtils.setCustomRingtone(this, uPickedRingtone);
					// The title is read only when a Ringtone was obtained, and a null Ringtone is
					// treated like a missing title.
					String strRingtoneTitle = ringtone != null ? ringtone.getTitle(this) : null;
					if (strRingtoneTitle != null) {
						if (MyLog.DEBUG)
							MyLog.d(TAG, "onActRes:ringtone title=" + strRingtoneTitle);
						m_tvSetRingtoneLabel.setText(strRingtoneTitle);
					} else {
						if (MyLog.ERROR)
							MyLog.e(TAG, "onActRes: ringtone title is null");
						m_tvSetRingtoneLabel.setText("");
					}
				}
			} else {
				// A null result, such as from a cancelled picker, is only logged.
				if (MyLog.ERROR)
					MyLog.e(TAG, "onActRes RINGTONE_PICKER: intent data is null");
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {

		// Return to the main screen
		Intent mainScreenintent = new Intent(this, TabLayoutActivity.class);			
		// CLEAR_TOP reuses an existing main screen by removing the activities above it, and finish
		// then closes this screen as well.
		mainScreenintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainScreenintent);
		
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the label after returning from any child screen, including MakingCallSettings.
		setData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The "settings" argument identifies this screen to the shared menu helper.
		boolean retValue = m_optionsMenu.onCreateOptionsMenu(menu, "settings");

		return retValue;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		return m_optionsMenu.onOptionsItemSelected(item);
	}
	
	@Override
	public void onStart() {
	    
	    // Send analytics data to analytics server
	    super.onStart();
	    BcmApp bcmapp = (BcmApp) getApplication();
	    // Each screen view is reported under the activity's simple class name.
	    GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), getClass().getSimpleName());
	  }
	
	@Override
	public void onStop() {
	    
	    // Notify analytics that the activity stopped
	    super.onStop();	    
	    // Pairs with the screen view sent in onStart.
	    GoogleAnalyticsUtils.activityStop(this);
	  }
}
