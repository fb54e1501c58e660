/*
 * Edits one caller choice, which is a saved extension number from 1 to 9 tied to an action such as
 * "dial", "dial#" or "ann". onCreate reads the "callerextension" extra, where -1 means a new
 * choice. buildEditOptions then walks the extensions saved in VRSettings to load the current
 * choice and the numbers still free, and both spinners are filled from editOps. Save from the menu
 * and delete from the confirm dialog both go through processChoices, with state 1 and 0.
 * processChoices rewrites the extension list and starts SaveSettingsTask, which uploads the
 * greeting and settings, restores the backup on failure and broadcasts the outcome. The
 * GreetingActivity result feeds msgEmpty, msgSave, filePath and fileId, which the save path reads
 * later.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.CSFGreetings;
import com.norrolor.android.bca.model.MyGreetings;
import com.norrolor.android.bca.model.VRSettings;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.util.BCAConstants;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.api.MySettings;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

public class CallerChoiceEditActivity extends AuthenticatedActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, TextWatcher {
	private final static String tag = "CallerChoiceEdit";
	/**
	 * Extra keys under which onActivityResult reads the GreetingActivity result. They are public,
	 * so other classes can use the same names.
	 */
	public static final String EMPTYMSG = "emptymsg";
	public static final String SAVEMSG = "savemsg";
	public static final String FILEPATH = "filepath";
	public static final String FILEID = "fileId";
	/**
	 * Request code for GreetingActivity. onActivityResult reads the result extras only when the
	 * request code matches this one.
	 */
	private static final int STT_MSG_ACT = 1000;
	//
	private Spinner spinnerButton, spinnerAction;
	private LinearLayout llNumber;
	private EditText etNumber, etTypeInChoice;
	private Button btnDelete, btnManageRecordedMessage;
	/**
	 * Extension number from the "callerextension" extra, where -1 means a new choice.
	 * buildEditOptions compares each saved extension against it.
	 */
	int m_settingExtension = -1;
	boolean isNew = false;
	/**
	 * Built during field initialisation, before onCreate runs. That is why its constructor gets
	 * preferences through BcmApp.getMyContext() and not through this activity.
	 */
	private EditOptions editOps = new EditOptions();
	private int currExt = -1;
	/**
	 * Set true when "ann" is picked for a choice that was not already "ann". While it is true,
	 * processChoices refuses a save with state 1. A GreetingActivity result overwrites it.
	 */
	private boolean msgEmpty = false;
	/**
	 * When this is true, or when deleting, SaveSettingsTask uploads the file at filePath under
	 * fileId.
	 */
	private boolean msgSave = false;
	private boolean isMsgExistingOption = false;
	private String filePath = "";
	/**
	 * processChoices always recomputes this as "aaext" plus the chosen extension. For example,
	 * extension 3 gives "aaext3", which replaces any value taken from the greeting result.
	 */
	private String fileId = "";

	/**
	 * Appended to the "filter_caller_choice_save" action, so the broadcast reaches only a receiver
	 * registered with the same tag.
	 */
	String receiverTag;
	private int operation = -1;
	//
	private ArrayList<MySettings.Extensions> backupExtensions = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_caller_choice_edit);
		setActionBar();
		findViews();
		Intent intent = getIntent();
		receiverTag = intent.getStringExtra("editBroadcastReceiver");
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				try {
					// Bundle.getInt returns 0 when the key is absent, so a missing extra does not
					// mark the choice as new.
					m_settingExtension = extras.getInt("callerextension");
					if (m_settingExtension == -1) {
						isNew = true;
						setTitle(MyUtils.STR(getString(R.string.edit_caller_choice_screen_title_for_new)));
					}
				} catch (Exception e) {
					MyLog.e(tag, "Exception while retrieving extras");
				}
			}
		}
		buildEditOptions();
		// This second pass runs once isNew and editOps are known. It fills the choice name and
		// hides the delete button for a new choice.
		findViews();
		/**
		 * If there are no available extensions, finish.
		 */
		if (editOps.availableExt.isEmpty()) {
			finish();
		}
		// The action spinner shows the display values of CALLER_CHOICE_ACTION_MAP.
		// getKeyFromSelection maps a displayed value back to its key.
		final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, editOps.availableActions);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		MyLog.d(tag, "onCreate: this.editOps.availableActions=" + editOps.availableActions.toString());
		spinnerAction.setAdapter(spinnerArrayAdapter);
		final ArrayAdapter<Integer> extArrayAdapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, editOps.availableExt);
		extArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerButton.setAdapter(extArrayAdapter);
		// currentChoice is empty for a new choice, so the action spinner stays at position 0.
		// "dial#" exists only on screen; it is saved as type "dial" with the typed number in tnum.
		if (!MyUtils.isEmpty(editOps.currentChoice)) {
			spinnerAction.setSelection(getCurrentChoiceIndex());
			if (editOps.currentChoice.equals("dial#") && etNumber != null) {
				llNumber.setVisibility(View.VISIBLE);
				etNumber.setText(editOps.tnum);
			}
		}

		if (editOps.currentExt != -1) {
			// The adapter holds Integers, so the saved extension number is turned into a position
			// by getCurrentExtensionIndex.
			spinnerButton.setSelection(getCurrentExtensionIndex());
		}
	}

	private void setActionBar() {
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setSubtitle(null);//not needed in this activity
		this.setSupportActionBar(toolbar);
		final ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setDisplayShowTitleEnabled(true);
		actionbar.setHomeAsUpIndicator(R.drawable.arrow_left);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		this.getMenuInflater().inflate(R.menu.caller_choice_edit_action_bar_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final boolean handled = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.caller_choice_edit_save_button:
				// State 1 saves the choice; deleteChoice uses state 0 for the same path.
				processChoices(1);
				break;
			default:
				// Returning false lets menu items not handled here fall through to other handlers.
				return false;
		}
		return handled;
	}

	/**
	 * findViews.
	 */
	private void findViews() {
		etTypeInChoice = (EditText) findViewById(R.id.etTypeInChoice);
		if (etTypeInChoice != null && !isNew) {
			etTypeInChoice.setText(editOps.currtext);
		}
		spinnerButton = (Spinner) findViewById(R.id.spinnerButton);
		if (spinnerButton != null) {
			spinnerButton.setOnItemSelectedListener(this);
		}
		llNumber = (LinearLayout) findViewById(R.id.llNumber);
		// The number row stays hidden until "dial#" is chosen, either in onItemSelected or in
		// onCreate for an existing typed-in number.
		llNumber.setVisibility(View.GONE);
		etNumber = (EditText) findViewById(R.id.etNumber);
		if (etNumber != null) {
			etNumber.addTextChangedListener(this);
		}
		spinnerAction = (Spinner) findViewById(R.id.spinnerAction);
		if (spinnerAction != null) {
			spinnerAction.setOnItemSelectedListener(this);
		}
		btnManageRecordedMessage = (Button) findViewById(R.id.btnManageRecordedMessage);
		if (btnManageRecordedMessage != null) {
			btnManageRecordedMessage.setOnClickListener(this);
			// The recorded-message button is hidden until onItemSelected sees "ann".
			btnManageRecordedMessage.setVisibility(View.GONE);
		}
		btnDelete = (Button) findViewById(R.id.btnDelete);
		if (btnDelete != null) {

			if (isNew) {
				btnDelete.setVisibility(View.GONE);
			} else {
				// The inner btn_delete view found inside btnDelete gets the same listener as
				// btnDelete.
				final Button dbutton = (Button) btnDelete.findViewById(R.id.btn_delete);
				btnDelete.setOnClickListener(this);
				if (dbutton != null) {
					dbutton.setOnClickListener(this);
				}
			}
		}
	}


	/**
	 * buildEditOptions.
	 */
	private void buildEditOptions() {
		// For each saved extension, a match with m_settingExtension loads the current data; any
		// other extension has its number removed from availableExt, so two choices never share a
		// number. Example: saved 2 and 5 while editing 5 leaves 1, 3, 4, 5, 6, 7, 8 and 9. For a
		// new choice (-1), every saved number is removed.
		MyLog.d(tag, "buildEditOptions");
		final MySettings settings = VRSettings.getSettings(this);
		final ArrayList<MySettings.Extensions> A_ext = settings.getExt();
		MyLog.d(tag, "buildEditOptions: settings.getExt()=" + settings.getExt());
		if ((A_ext != null) && (A_ext.size() > 0)) {
			for (final MySettings.Extensions e : A_ext) {
				final int eint = e.getExt();
				MyLog.d(tag, "buildEditOptions: eint=" + eint);
				if (eint == m_settingExtension) {
					editOps.currentExt = eint;
					editOps.currentChoice = e.getAction().getType();
					//to check whether this is a manually typed in choice or not.
					if ((editOps.currentChoice != null) && (editOps.currentChoice.equals("dial"))) {
						final MySettings.Action eact = e.getAction();
						if (eact != null) {
							final MySettings.Params ep = eact.getParams();
							if (ep != null) {
								final String tnum = ep.getTnum();
								if (!MyUtils.isEmpty(tnum) && !MyUtils.isEqual(tnum, MyUtils.cleanPhoneNumber(BCAUtils.getMyNumber(this)))) {
									editOps.currentChoice = "dial#";
									editOps.tnum = tnum;
								}
							}
						}
					} else if (editOps.currentChoice != null && editOps.currentChoice.equals("ann")) {
						// An existing "ann" choice already has a message, so selecting "ann" does
						// not set msgEmpty.
						isMsgExistingOption = true;
					}
					//
					editOps.currtext = e.getName();
				} else {
					MyLog.d(tag, "buildEditOptions: e.getName()=" + e.getName());
					// Boxing to Integer makes remove act on the value. remove(int) would instead
					// remove by position.
					editOps.availableExt.remove(Integer.valueOf(eint));
				}
			}
		}
	}

	/**
	 * processChoices.
	 *
	 * @param state caller choice state
	 */
	private void processChoices(final int state) {
		// A name is required for both save and delete. Without one, nothing is changed.
		if (MyUtils.isEmpty(etTypeInChoice.getText().toString())) {
			AndroidUtils.showToastMsg(this, getString(R.string.no_caller_choices_entered));
			return;
		}
		final MySettings settings = VRSettings.getSettings(this);
		final ArrayList<MySettings.Extensions> A_ext = settings.getExt();
		//backup some settings for failed save fallback
		backupExtensions = settings.getCopyExt();
		//
		MySettings.Extensions nExt;
		nExt = settings.getNewExtension();
		MySettings.Extensions toremove = null;
		if (nExt != null) {
			nExt.setExt((Integer) spinnerButton.getSelectedItem());
			fileId = "aaext&".replace("&", "" + spinnerButton.getSelectedItem());
			// The state is stored as the bool string "1" or "0", so a delete still writes an entry
			// for the chosen number.
			nExt.setBool("" + state);
			nExt.setName(etTypeInChoice.getText().toString());
			MySettings.Action nAct;
			nAct = nExt.getNewAction();
			// The type comes from the display value through getKeyFromSelection. The "dial#"
			// branch below then replaces it with "dial".
			nAct.setType(getKeyFromSelection("" + spinnerAction.getSelectedItem()));
			MySettings.Params nParams;
			nParams = nAct.getNewParams();
			if (spinnerAction.getSelectedItem() != null && spinnerAction.getSelectedItem().equals(BCAConstants.CALLER_CHOICE_ACTION_MAP.get("dial#"))) {
				final String manualnumber = MyUtils.cleanPhoneNumber(etNumber.getText().toString());
				// An empty or invalid typed number returns here, before the settings list is
				// modified.
				if (MyUtils.isEmpty(manualnumber) || !MyUtils.isValidPhoneNumber(manualnumber)) {
					AndroidUtils.showToastMsg(this, getString(R.string.dial_phone_block));
					return;
				} else {
					nParams.setTnum(MyUtils.cleanPhoneNumber(etNumber.getText().toString()));
					nAct.setType("dial");
				}
			} else if (spinnerAction.getSelectedItem() != null && spinnerAction.getSelectedItem().equals(BCAConstants.CALLER_CHOICE_ACTION_MAP.get("dial"))) {
				// A plain "dial" gets the cleaned own number as tnum.
				nParams.setTnum(MyUtils.cleanPhoneNumber(BCAUtils.getMyNumber(this)));
			}

			if (spinnerAction.getSelectedItem() != null && spinnerAction.getSelectedItem().equals(BCAConstants.CALLER_CHOICE_ACTION_MAP.get("ann"))) {
				// An "ann" choice with no message cannot be saved. A delete (state 0) still
				// passes.
				if (msgEmpty && (state != 0)) {
					AndroidUtils.showToastMsg(this, getString(R.string.delete_message_block));
					return;
				}
			}

			nAct.setParams(nParams);
			nExt.setAction(nAct);

			if (A_ext != null) {
				if (!isNew) {
					// The selected item is an Integer, parsed through Double. For example, "3"
					// becomes 3.
					final String sExt = "" + spinnerButton.getSelectedItem();
					final int mExt = (int) Double.parseDouble(sExt);
					for (final MySettings.Extensions e : A_ext) {
						final int eint = e.getExt();
						// toremove keeps the last entry whose number matches either the chosen
						// extension or the original one.
						if (eint == mExt || eint == editOps.currentExt) {
							toremove = e;
						}
					}
					// If the number changed, the old number gets an entry with bool "0". Example:
					// moving a choice from 4 to 6 adds 4 with "0" and then the new 6 entry.
					if (editOps.currentExt != mExt) {
						final MySettings.Extensions cExt = settings.getNewExtension();
						cExt.setExt(editOps.currentExt);
						cExt.setBool("0");
						A_ext.add(cExt);
					}
				}
				if (toremove != null) {
					A_ext.remove(toremove);
				}
				A_ext.add(nExt);
				settings.commit();
				settings.setExt(A_ext);
				VRSettings.setSettings(settings);
			}
		}
		//Save to server. and update local Stuff!!


		new Thread(new Runnable() {
			@Override
			public void run() {
				final SaveSettingsTask task = new SaveSettingsTask(CallerChoiceEditActivity.this, settings, state);
				task.execute((Void[]) null);
				setResult(3000);
				CallerChoiceEditActivity.this.finish();
			}
		}).start();
	}

	/**
	 * getKeyFromSelection.
	 *
	 * @param selection selection
	 * @return result
	 */
	private String getKeyFromSelection(final String selection) {
		// Reverse lookup in CALLER_CHOICE_ACTION_MAP. It returns the first key whose value equals
		// the selection, or "" for an empty or unknown selection.
		MyLog.d(tag, "getKeyFromSelection: selection=" + selection);
		if (MyUtils.isEmpty(selection) || !BCAConstants.CALLER_CHOICE_ACTION_MAP.containsValue(selection)) {
			return "";
		}
		for (final Map.Entry<String, String> e : BCAConstants.CALLER_CHOICE_ACTION_MAP.entrySet()) {
			if (e.getValue().equals(selection)) {
				return e.getKey();
			}
		}
		return "";
	}

	private int getCurrentChoiceIndex() {
		// Finds the position of the action whose key equals currentChoice. Returns 0, the first
		// action, when none matches.
		for (int i = 0; i < editOps.availableActions.length; i++) {
			if (editOps.currentChoice.equals(this.getKeyFromSelection(editOps.availableActions[i]))) {
				MyLog.d(tag, "getCurrentChoiceIndex: i=" + i + " | key=" + editOps.currentChoice.equals(this.getKeyFromSelection(editOps.availableActions[i])));
				return i;
			}
		}
		return 0;
	}

	private int getCurrentExtensionIndex() {
		// Finds the position of currentExt in availableExt, or returns 0 when it is absent.
		for (int i = 0; i < editOps.availableExt.size(); i++) {
			if (editOps.currentExt == editOps.availableExt.get(i).intValue()) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public void onClick(final View v) {
		MyLog.d(tag, "onClick: view=" + v.getId());
		if (v.getId() == R.id.btnDelete) {
			deleteChoice();
		} else if (v.getId() == R.id.btnManageRecordedMessage) {
			//call  greeting activity for the  corresponding caller extension.
			final Intent itt = new Intent();
			itt.setClass(this, GreetingActivity.class);
			// The selected extension is passed so GreetingActivity works on that number. Its
			// result comes back through onActivityResult with STT_MSG_ACT.
			itt.putExtra("greetingext", (Integer) spinnerButton.getSelectedItem());
			startActivityForResult(itt, STT_MSG_ACT);
		}
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Both spinners use this listener, but only the action spinner changes which rows are
		// shown.
		if (parent.getId() == R.id.spinnerAction) {
			if (parent.getItemAtPosition(position).equals(BCAConstants.CALLER_CHOICE_ACTION_MAP.get("dial#"))) {
				llNumber.setVisibility(View.VISIBLE);
				btnManageRecordedMessage.setVisibility(View.GONE);
			} else if (parent.getItemAtPosition(position).equals(BCAConstants.CALLER_CHOICE_ACTION_MAP.get("ann"))) {
				llNumber.setVisibility(View.GONE);
				btnManageRecordedMessage.setVisibility(View.VISIBLE);

				// This is reset on every "ann" selection: true for a choice that was not "ann"
				// before, false for an existing "ann" choice.
				msgEmpty = (isMsgExistingOption) ? false : true;
			} else {
				llNumber.setVisibility(View.GONE);
				btnManageRecordedMessage.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * failedSaveFallback.
	 */
	private void failedSaveFallback() {
		// Puts the backup list into the settings object from VRSettings. Nothing happens if no
		// backup was taken.
		if (backupExtensions != null) {
			final MySettings s = VRSettings.getSettings(this);
			if (s != null) {
				s.setExt(backupExtensions);
			}
		}
	}

	@Override
	public void onNothingSelected(final AdapterView<?> arg0) {
		// Do not remove method.
	}

	/**Deletes the choice
	 *
	 */
	private void deleteChoice() {
		MyLog.d(tag, "deleteChoice:");
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.edit_caller_choice_deleting_dialog_title));
		alertDialog.setMessage(getResources().getString(R.string.delete_callerchoice_confirm));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.edit_caller_choice_deleting_dialog_positive_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Confirming runs the save path with state 0, which still requires a non-empty
				// name.
				CallerChoiceEditActivity.this.processChoices(0);// delete pressed.
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.edit_caller_choice_deleting_dialog_negative_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				MyLog.d(tag, "CANCEL button pressed");
				alertDialog.cancel();
			}
		});
		alertDialog.show();
	}

	//This is a class which will hold different type Of Options for user to select
	private class EditOptions {
		/**
		 * Starts at -1 and keeps that value for a new choice. availableExt is narrowed by
		 * buildEditOptions, and availableActions holds the display values shown in the action
		 * spinner.
		 */
		int currentExt = -1;
		ArrayList<Integer> availableExt = new ArrayList<Integer>();
		String[] availableActions;
		String currentChoice;
		String currtext;
		String tnum;

		private EditOptions() {
			if (MyLog.DEBUG) {
				MyLog.d(tag, "EditOptions inner class constructor...");
			}
			final String sCapabilities = BCAPreference.getOfferCapabilities(BcmApp.getMyContext());
			if (MyLog.DEBUG) {
				MyLog.d(tag, "EditOptions: sCapabilities=" + sCapabilities);
			}
			if (sCapabilities != null && sCapabilities.length() > 0) {
				try {
					final JSONArray jaCapabilities = new JSONArray(sCapabilities);

					for (int i = 0; i < jaCapabilities.length(); i++) {
						final String sVal = MyUtils.STR(jaCapabilities.getString(i));
						MyLog.i(tag, "iterating jaCapabilities: " + sVal);

						// A "P2" capability calls addCallerChoice before availableActions is
						// copied from CALLER_CHOICE_ACTION_MAP, so any entry it adds to that map
						// is offered in the spinner.
						if (sVal.equals("P2")) {
							if (MyLog.DEBUG) {
								MyLog.d(tag, "offer capability P1 exists, let's hide caller choices...");
							}
							BCAConstants.addCallerChoice("dialall", "Dial All");

						}
					}
				} catch (Exception e) {
					if (MyLog.ERROR) {
						// A capabilities string that fails to parse is only logged, and the number
						// and action lists are still built.
						MyLog.e(tag, "Failed to convert String capabilities to JSON Array");
					}
				}
			} else {
				if (MyLog.DEBUG) {
					MyLog.d(tag, "EditOptions: this offer doesn't have capabilities...");
				}
			}

			// All extension numbers from 1 to 9 start as available.
			for (int i = 1; i <= 9; i++) {
				if (MyLog.DEBUG) {
					MyLog.d(tag, "EditOptions: i=" + i);
				}
				availableExt.add(i);
			}
			availableActions = new String[BCAConstants.CALLER_CHOICE_ACTION_MAP.values().size()];
			// The array follows the map's iteration order, and spinner positions match that order.
			availableActions = BCAConstants.CALLER_CHOICE_ACTION_MAP.values().toArray(availableActions);
			if (MyLog.DEBUG) {
				for (int i = 0; i < availableActions.length; i++) {
					MyLog.d(tag, "EditOptions...availableActions[" + i + "] = " + availableActions[i]);
				}
			}
			currentChoice = "";
			currtext = "";
			tnum = "";
		}
	}

	/**
	 * SaveSettingsTask.
	 */
	public class SaveSettingsTask extends AsyncTask<Void, Void, Boolean> {
		private static final String TAG = "SaveSettingsTask";
		Context context;
		MySettings s;
		int state = -1;
		ProgressDialog m_dialogProgress = null;

		/**
		 * constructor.
		 *
		 * @param c     context
		 * @param sIn   settings
		 * @param stt   state
		 */
		public SaveSettingsTask(final Context c, final MySettings sIn, final int stt) {
			context = c;
			s = sIn;
			this.state = stt;
		}

		@Override
		protected void onPreExecute() {
			MyLog.i(TAG, "onPreExecute");
		}

		@Override
		protected void onPostExecute(final Boolean bResult) {
			MyLog.i(TAG, "onPostExecute");
			if (!bResult) {
				failedSaveFallback();
			}
			// The broadcast is sent whether the save succeeded or failed.
			final Intent intent = new Intent("filter_caller_choice_save" + receiverTag);
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

		}

		@Override
		protected Boolean doInBackground(final Void... params) {
			MyLog.d(TAG, "doInBack");
			// Stays -1 when no greetings exist. It becomes 1 when there is no "aamain" greeting,
			// otherwise that greeting's version.
			int greetingversion = -1;

			final MyGreetings mygreetings = CSFGreetings.getGreetings(context, false);
			if (mygreetings != null) {
				final MyGreetings.Greeting g = mygreetings.getGreetingForID("aamain");
				if (g != null) {
					greetingversion = g.version;
				} else {
					greetingversion = 1;

				}
			}
			// A delete (state 0) uploads the file at filePath even when msgSave is false.
			if (msgSave || state == 0) {
				final File file = new File(filePath);
				BcmSyncUtils.saveGreetingOnServer(context, file, fileId);
			}
			final boolean retval = BCAUtils.saveSettingsOnServer(context, s);
			if (retval) {
				final MySettings mysettings = VRSettings.getSettings(context);
				// After a successful save with a known version, the expected main version is
				// raised by one, for example from 4 to 5, and an update is marked outstanding.
				if (mygreetings != null && mysettings != null && greetingversion > 0) {
					mygreetings.setOutstandingUpdate(true);
					++greetingversion;
					mygreetings.setExpectedMainVersion(greetingversion);
				}
			}
			return retval;
		}
	}

	@Override
	public void afterTextChanged(final Editable s) {
		if (s != null) {
			// Lengths 10 and 11 are checked with isValidPhoneNumber and turn red if invalid.
			// Longer input is red, and shorter input is black. For example, 9 digits are black and
			// 12 are red.
			if (s.length() == 10 || s.length() == 11) {
				if (!MyUtils.isValidPhoneNumber(s.toString())) {
					if (etNumber != null) {
						etNumber.setTextColor(Color.RED);
					}
				} else if (etNumber != null) {
					etNumber.setTextColor(Color.BLACK);
				}
			} else if (s.length() > 10) {
				if (etNumber != null) {
					etNumber.setTextColor(Color.RED);
				}
			} else if (etNumber != null) {
				etNumber.setTextColor(Color.BLACK);
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		MyLog.d(tag, "OnActivityResult:reqCode=" + requestCode + " resCode=" + resultCode);
		Bundle extras = null;
		if (data != null) {
			extras = data.getExtras();
		}
		// Results from other requests, or results with no extras, leave the message state
		// unchanged. getBoolean gives false for a missing key.
		if (extras != null && requestCode == STT_MSG_ACT) {
			msgEmpty = extras.getBoolean(CallerChoiceEditActivity.EMPTYMSG);
			msgSave = extras.getBoolean(CallerChoiceEditActivity.SAVEMSG);
			filePath = extras.getString(CallerChoiceEditActivity.FILEPATH);
			fileId = extras.getString(CallerChoiceEditActivity.FILEID);
		}
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
	}

	@Override
	public void onStart() {
		super.onStart();
		final BcmApp bcmapp = (BcmApp) getApplication();
		// Reports a screen view named by the class's simple name to the app's analytics tracker.
		GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), this.getClass().getSimpleName());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
