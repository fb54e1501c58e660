/*
 * Shows the app's settings screen: it inflates the settings layout, sends every row's click to one
 * dispatcher that opens the matching settings activity, and fills the row labels from stored
 * preferences when the view is created and again on each resume. The voicemail row appears only
 * when the stored offer capabilities include "P1". The making-calls and caller-id screens are
 * started through the host activity. The fragment registers itself with the host as a result
 * listener between onStart and onStop, and onFinishResult updates preferences and labels from the
 * returned data. Contact permission is requested from setData, and request code 2018 ties the
 * denial alert, the app-settings screen and the re-request together.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.android.bca.util.PermissionUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.LinkedHashMap;

import org.json.JSONArray;

public class SettingsFragment extends Fragment implements IFinishResultListener {
	private final static String TAG = "StngsFrag";
	private final static LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

	static {
		map.put("", "Preferences");
	}

	private View rootView;
	TextView m_numchoice, m_paid_choice, m_tvCalleridDesc, m_tvMakeCallLabel, m_tvSetRingtoneLabel;
	View m_rlMakeCall, m_rlImportContacts, m_rlSetRingtone, m_rlNoteOptions, m_rlCallerChoices,
			m_rlEmailDelivery, m_rlCallerid, m_rlWhisperOption, vgreeting, m_rlVoicemail;
	PermissionUtils permissionUtils;
	/**
	 * Set the first time setData asks for contact permission. setData runs on both create and
	 * resume, so this limits the request to once per fragment instance; a new instance starts at
	 * false and may ask again.
	 */
	private boolean bPermissionRequested;
	/**
	 * Request codes passed to the host activity's startActivityForResult and matched again in
	 * onFinishResult.
	 */
	private static final int ACTIVITY_RESULT_EDIT_MAKE_CALL = 10;
	private static final int ACTIVITY_RESULT_CALLERID_LOCATION = 100;
	public static final int ACTIVITY_RESULT_RINGTONE_PICKER = 999;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Created before setData, which checks contact permission through it.
		permissionUtils = new PermissionUtils(getActivity());
		rootView = inflater.inflate(R.layout.settings_view, container, false);
		setHasOptionsMenu(true);
		// findViews must run before setData, because setData writes into the label views that
		// findViews looks up.
		findViews();
		setData();
		String sCapabilities = BCAPreference.getOfferCapabilities(getActivity());
		MyLog.d(TAG, "onCreateView: sCapabilities=" + sCapabilities);
		// The stored capabilities are a JSON array of strings. For ["P1","X"], the loop reaches
		// "P1" and shows the voicemail row and its border. A null or empty string, a parse failure
		// or an array without "P1" leaves both as the layout set them.
		if (sCapabilities != null && sCapabilities.length() > 0) {
			try {
				JSONArray jaCapabilities = new JSONArray(sCapabilities);
				for (int i = 0; i < jaCapabilities.length(); i++) {
					String sVal = MyUtils.STR(jaCapabilities.getString(i));
					MyLog.i(TAG, "iterating jaCapabilities: " + sVal);
					if (sVal.equals("P1")) {
						MyLog.d(TAG, "offer capability P1 exists, let's show voicemail...");
						m_rlVoicemail.setVisibility(View.VISIBLE);
						rootView.findViewById(R.id.border_voicemail).setVisibility(View.VISIBLE);
					}
				}
			}
			catch (Exception e) {
				MyLog.e(TAG, "Failed to convert String capabilities to JSON Array");
			}
		}
		else {
			MyLog.d(TAG, "onCreateView: this offer doesn't have capabilities...");
		}
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Drops any items already in the menu, so this screen adds none of its own before the
		// superclass call.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Looks up the row views and gives each one a listener that forwards to onViewClick. Most rows
	 * are null-checked, so a layout without them still works.
	 */
	private void findViews() {
		m_rlMakeCall = rootView.findViewById(R.id.making_calls_layout);
		if (m_rlMakeCall != null) {
			m_rlMakeCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onViewClick(view);
				}
			});
		}
		m_tvMakeCallLabel = (TextView) rootView.findViewById(R.id.making_calls_txt_desc);

		m_rlSetRingtone = rootView.findViewById(R.id.ringtone_layout);
		if (m_rlSetRingtone != null) {
			m_rlSetRingtone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onViewClick(view);
				}
			});
		}
		m_tvSetRingtoneLabel = (TextView) rootView.findViewById(R.id.ringtone_txt_desc);
		m_rlCallerid = rootView.findViewById(R.id.callerid_layout);
		if (m_rlCallerid != null) {
			m_rlCallerid.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onViewClick(view);
				}
			});
		}
		m_tvCalleridDesc = (TextView) rootView.findViewById(R.id.tvCalleridDesc);
		m_rlCallerChoices = rootView.findViewById(R.id.callerchoices_layout);
		if (m_rlCallerChoices != null) {
			m_rlCallerChoices.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onViewClick(view);
				}
			});
		}
		m_rlEmailDelivery = rootView.findViewById(R.id.email_layout);
		if (m_rlEmailDelivery != null) {
			m_rlEmailDelivery.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onViewClick(view);
				}
			});
		}
		// Unlike the other rows, the two number-choice views are not null-checked, so
		// settings_view must contain them.
		m_numchoice = (TextView) rootView.findViewById(R.id.number_choice);
		m_numchoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onViewClick(v);
			}
		});
		m_paid_choice = (TextView) rootView.findViewById(R.id.number_choice_paid);
		m_paid_choice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onViewClick(v);
			}
		});
		m_rlImportContacts = rootView.findViewById(R.id.contact_import);
		if (m_rlImportContacts != null) {
			m_rlImportContacts.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onViewClick(view);
				}
			});
		}
		m_rlNoteOptions = rootView.findViewById(R.id.note_option);
		if (m_rlNoteOptions != null) {
			m_rlNoteOptions.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onViewClick(view);
				}
			});
		}

		m_rlWhisperOption = rootView.findViewById(R.id.whisper_option);
		if (m_rlWhisperOption != null) {
			m_rlWhisperOption.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onViewClick(view);
				}
			});
		}
		vgreeting = rootView.findViewById(R.id.vgreet);
		if (vgreeting != null) {
			vgreeting.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onViewClick(view);
				}
			});
		}
		m_rlVoicemail = rootView.findViewById(R.id.voicemail);
		if (m_rlVoicemail != null) {
			m_rlVoicemail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onViewClick(view);
				}
			});
		}
	}

	/**
	 * Chooses the screen to open from the clicked view's id; an id not listed here does nothing.
	 * Only the making-calls and caller-id rows expect a result. Every other screen is opened with
	 * startActivity, and changes made there show up through setData in onResume.
	 */
	public void onViewClick(View view) {
		Intent intent = null;
		switch (view.getId()) {
			case R.id.contact_import:
				MyLog.d(TAG, "onClick: importcontacts...");
				Intent intent5 = new Intent().setClass(getActivity(), SelectExistingContactsActivity.class);
				intent5.putExtra("nexttext", "DONE");
				intent5.putExtra("iswalkthrough", false);
				startActivity(intent5);
				break;
			case R.id.making_calls_layout:
				MyLog.d(TAG, "onClick: starting MakingCallSettings activity for result");
				Intent intent2 = new Intent().setClass(getActivity(), MakingCallSettings.class);
				intent2.setAction(Intent.ACTION_EDIT);
				// Started on the activity rather than the fragment, so the activity receives the
				// result with the plain request code 10; onFinishResult then handles it here.
				getActivity().startActivityForResult(intent2, ACTIVITY_RESULT_EDIT_MAKE_CALL);
				break;
			case R.id.callerid_layout:
				MyLog.d(TAG, "onClick: Setting Callerid location...");
				Intent intentCallerid = new Intent().setClass(getActivity(), CalleridSettingActivity.class);
				intentCallerid.setAction(Intent.ACTION_EDIT);
				getActivity().startActivityForResult(intentCallerid, ACTIVITY_RESULT_CALLERID_LOCATION);
				break;
			case R.id.ringtone_layout:
				MyLog.d(TAG, "onClick: Setting Ringtone...");
				Intent intent7 = new Intent().setClass(getActivity(), RingtoneSettingActivity.class);
				startActivity(intent7);
				break;
			case R.id.number_choice:
				MyLog.d(TAG, "onClick: numChoices...");
				Intent intent3 = new Intent().setClass(getActivity(), NumberSelectionActivity.class);
				// This row and the paid row send the same two extras but open different
				// activities, with num_select_mode true here and false there.
				intent3.putExtra("num_select_mode", true);
				intent3.putExtra("num_select_number", "2015550123");
				startActivity(intent3);
				break;
			case R.id.number_choice_paid:
				MyLog.d(TAG, "onClick: numChoices...");
				Intent intent4 = new Intent().setClass(getActivity(), WalkThroughActivity.class);
				intent4.putExtra("num_select_mode", false);
				intent4.putExtra("num_select_number", "2015550123");
				startActivity(intent4);
				break;
			case R.id.note_option:
				MyLog.d(TAG, "onClick: note options...");
				Intent intent6 = new Intent().setClass(getActivity(), NoteOptionsActivity.class);
				startActivity(intent6);
				break;
			case R.id.callerchoices_layout:
				MyLog.d(TAG, "onClick: Setting CallerChoices...");
				Intent intent2a = new Intent().setClass(getActivity(), CallerChoiceActivity.class);
				startActivity(intent2a);
				break;
			case R.id.email_layout:
				intent = new Intent().setClass(getActivity(), EmailDeliverySetting.class);
				startActivity(intent);
				break;
			case R.id.whisper_option:
				MyLog.d(TAG, "onClick: Whisper option...");
				Intent intent10 = new Intent().setClass(getActivity(), WhisperSettingActivity.class);
				startActivity(intent10);
				break;
			case R.id.vgreet:
				MyLog.d(TAG, "onClick: personal vm option...");
				Intent intent11new = new Intent().setClass(getActivity(), GreetingActivity.class);
				intent11new.putExtra("greetingext", -6);
				startActivity(intent11new);
				break;
			case R.id.voicemail:
				MyLog.d(TAG, "onClick: Business Voicemail pressed...");
				Intent intentVoicemail = new Intent().setClass(getActivity(), VoicemailSettingActivity.class);
				startActivity(intentVoicemail);
				break;
		}
	}

	/**
	 * Fills the making-calls, ringtone and caller-id labels from stored preferences. The
	 * making-calls option maps 1 to use-business, 2 to do-not-use and 3 to ask-every-time; any
	 * other value, such as 0, also shows ask-every-time.
	 */
	private void setData() {
		int iMkngCallsOptions = BCAPreference.getMakingCallOption(getActivity());
		switch (iMkngCallsOptions) {
			case 3:
				m_tvMakeCallLabel
						.setText(getResources().getString(R.string.make_call_ask_every_time));
				break;
			case 2:
				m_tvMakeCallLabel.setText(getResources().getString(R.string.make_call_donot_use_bcm));
				break;
			case 1:
				m_tvMakeCallLabel.setText(getResources().getString(R.string.make_call_use_bcm));
				break;
			default:
				m_tvMakeCallLabel.setText(getResources().getString(R.string.make_call_ask_every_time));
				break;
		}
		// Without contact permission, this requests it once and leaves the ringtone label as it was.
		if (!permissionUtils.isContactPermissionsAllowed()) {
			if (!bPermissionRequested) {
				bPermissionRequested = true;
				permissionUtils.requestPermissions();
			}
		}
		else {
			Uri uriRingtone = BCAUtils.getCurrentRingtone(getActivity());
			Ringtone ringtone = RingtoneManager
					.getRingtone(getActivity(), uriRingtone);
			// Both a stored URI and a resolvable Ringtone are needed, or the label is left
			// unchanged. The title is shown only when the business ringtone is enabled; otherwise
			// the label is cleared.
			if (uriRingtone != null && ringtone != null) {
				if (MyLog.DEBUG)
					MyLog.d(TAG, "onCreate:ringtone=" + uriRingtone);
				boolean bEnableBusinessRingtone = BCAPreference
						.getBusinessRingtone(getActivity());
				String sRingtoneTitle = ringtone
						.getTitle(getActivity());
				if (sRingtoneTitle != null && bEnableBusinessRingtone) {
					MyLog.d(TAG, "onCreate:ringtone title=" + sRingtoneTitle);
					m_tvSetRingtoneLabel.setText(sRingtoneTitle);
				}
				else {
					MyLog.e(TAG, "onCreate: ringtone title is null or enable=" + bEnableBusinessRingtone);
					m_tvSetRingtoneLabel.setText("");
				}
			}
		}
		// The 1 passed in is the fallback value. 1 shows Top, 2 Center and 3 Bottom, and any other
		// stored value also shows Top.
		int iCalleridLocation = BCAPreference.getCalleridLocation(getActivity(), 1);
		switch (iCalleridLocation) {
			case 1:
				m_tvCalleridDesc.setText("Top");
				break;
			case 2:
				m_tvCalleridDesc.setText("Center");
				break;
			case 3:
				m_tvCalleridDesc.setText("Bottom");
				break;
			default:
				m_tvCalleridDesc.setText("Top");
				break;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setHeader();
	}

	/**
	 * Assumes the host is an AppCompatActivity with a support action bar; otherwise the cast or
	 * getSupportActionBar fails.
	 */
	private void setHeader() {
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.preferences_fragment_title);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs again on resume so the title and labels reflect changes made in activities opened
		// with plain startActivity.
		setHeader();
		setData();
	}

	@Override
	public void onStart() {
		// Registering with the host here and removing in onStop means onFinishResult is only
		// called while the fragment is started; the host must be a FlexMainActivity for the cast
		// to work.
		super.onStart();
		BcmApp bcmapp = (BcmApp) getActivity().getApplication();
		// Reports a screen view under the class's simple name, through the tracker held by the
		// BcmApp application object.
		GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), this.getClass().getSimpleName());
		(((FlexMainActivity) getActivity())).setListener(this);
	}

	@Override
	public void onStop() {
		// Paired with the setListener call in onStart, so the host keeps no reference to a stopped
		// fragment.
		super.onStop();
		(((FlexMainActivity) getActivity())).removeListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLog.e(TAG, "DESTROY");
	}

	@Override
	public void onFinishResult(int requestCode, int resultCode, Intent data1) {
		// resultCode is logged but never checked; only the returned Intent and its extras decide
		// what changes.
		MyLog.d(TAG, "OnActivityResult:reqCode=" + requestCode + " resCode=" + resultCode);
		Intent intent = data1;
		switch (requestCode) {
			case (ACTIVITY_RESULT_EDIT_MAKE_CALL): {
				if (intent != null) {
					MyLog.i(TAG, "Intent data=" + intent.toString());
					Bundle extras = intent.getExtras();
					// Without extras the option is 0 and nothing happens. For options 1 to 3, the
					// choice is saved and the label is set to fixed text. Any other value leaves
					// both the preference and the label as they were.
					int iSelectedOption = extras != null ? extras.getInt("make_call_settings") : 0;
					MyLog.d(TAG, "iSelectedOption=" + iSelectedOption);
					if (extras != null) {
						switch (iSelectedOption) {
							case 3:
								setMakingTheCallPref(iSelectedOption);
								m_tvMakeCallLabel.setText("Ask every time I call a business customer");
								break;
							case 2:
								setMakingTheCallPref(iSelectedOption);
								m_tvMakeCallLabel.setText("Always call using mobile number");
								break;
							case 1:
								setMakingTheCallPref(iSelectedOption);
								m_tvMakeCallLabel.setText("Always call using business number");
								break;
							default:
								break;
						}
					}
				}
				break;
			}
			case ACTIVITY_RESULT_RINGTONE_PICKER: {
				if (intent != null) {
					// getRingtone is called before the URI null check; its result is only used
					// once the URI is known to be non-null.
					Uri uriRingtone = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					Ringtone ringtone = RingtoneManager
							.getRingtone(getActivity(), uriRingtone);
					if (uriRingtone != null) {
						MyLog.d(TAG, "onActRes:ringtone=" + uriRingtone);
						// The picked URI is stored before its title is looked up, so a missing
						// title clears the label but keeps the choice.
						BCAUtils.setCustomRingtone(getActivity(), uriRingtone);
						String sRingtoneTitle = ringtone != null ? ringtone
								.getTitle(getActivity()) : null;
						if (sRingtoneTitle != null) {
							MyLog.d(TAG, "onActRes:ringtone title=" + sRingtoneTitle);
							m_tvSetRingtoneLabel.setText(sRingtoneTitle);
						}
						else {
							MyLog.e(TAG, "onActRes: ringtone title is null");
							m_tvSetRingtoneLabel.setText("");
						}
					}//uriRingtone != null
				}
				else {
					MyLog.e(TAG, "onActRes RINGTONE_PICKER: intent data is null");
				}
				// falls through
			}
			// Also reached after the ringtone case, with the same Intent. A picker result has no
			// "callerid_location" extra, so getInt returns 0, the default branch runs and the
			// label stays the same.
			case ACTIVITY_RESULT_CALLERID_LOCATION:{
				if (intent != null){
					MyLog.i(TAG, "Intent data=" + intent.toString());
					Bundle extras = intent.getExtras();
					int iSelectedOption = extras != null ? extras.getInt("callerid_location") : 0;
					MyLog.d(TAG, "iSelectedOption=" + iSelectedOption);
					if (extras != null){
						// CalleridSettingActivity has saved the location; only its label changes here.
						switch (iSelectedOption){
							case 3:
								m_tvCalleridDesc.setText("Bottom");
								break;
							case 2:
								m_tvCalleridDesc.setText("Center");
								break;
							case 1:
								m_tvCalleridDesc.setText("Top");
								break;
							default:
								break;

						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Stores the making-calls choice that setData later reads back to pick the label.
	 */
	private void setMakingTheCallPref(int iChoice) {
		BCAPreference.setMakingCallOption(getActivity(), iChoice);
	}

	/**
	 * Shows an alert that cannot be dismissed with the back button, so one of its two buttons must
	 * be tapped. The positive button finishes the host activity. The negative button opens this
	 * app's system details screen with request code 2018, so onActivityResult checks permission
	 * again on return.
	 */
	private void showPermissionsAlert() {
		AlertDialog.Builder permissionAlert = new AlertDialog.Builder(getActivity());
		permissionAlert.setMessage(getString(R.string.contacts_and_phone_permissions_warning_text));
		permissionAlert.setCancelable(false);
		permissionAlert.setPositiveButton(getString(R.string.permission_dialog_exit_button_text),
				new DialogInterface.OnClickListener() {
					public void onClick(android.content.DialogInterface dialog, int id) {
						dialog.cancel();
						getActivity().finish();
					}
				});
		permissionAlert.setNegativeButton(getString(R.string.permission_dialog_settings_button_text),
				new DialogInterface.OnClickListener() {
					public void onClick(android.content.DialogInterface dialog, int id) {
						Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri
								.parse("package:" + getActivity().getPackageName()));
						dialog.cancel();
						startActivityForResult(myAppSettings, 2018);
					}
				}
		);
		AlertDialog alert = permissionAlert.create();
		alert.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only code 2018 is handled. The first result that is not granted shows the alert once and
		// stops the loop. An empty grantResults array shows nothing.
		if (requestCode == 2018) {
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					showPermissionsAlert();
					break;
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On return from the app details screen, contact permission is requested again if it is
		// still not allowed, so the user keeps being asked until it is granted or the activity is
		// finished from the alert.
		if (requestCode == 2018) {
			if (!permissionUtils.isContactPermissionsAllowed()) {
				permissionUtils.requestPermissions();
			}
		}
	}
}
