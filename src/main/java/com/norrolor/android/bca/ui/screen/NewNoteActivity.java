/*
 * Shows a dialog-style screen where the user picks a quick-note text or types one, picks a color,
 * and saves it as a note. onCreate copies intent extras into fields, then showNewNoteDialog binds
 * the views and listeners. The Save button runs processOk, which reads both radio groups and calls
 * createNote. createNote attaches the note to nothing, an address book id, an activity id or the
 * current call's number, syncs it through BcmSyncUtils and sends an analytics event. An optional
 * countdown re-posts itself once a second and finishes the screen unless a selection change or a
 * tap on the edit text sets m_bTerminateCountdown; onPause cancels pending ticks and finishes.
 */
package com.norrolor.android.bca.ui.screen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.MyContact;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.util.BCAConstants;
import com.norrolor.android.bca.util.BcmGoogleAnalytics;
import com.norrolor.android.bca.util.OutgoingCallUtils;
import com.norrolor.api.vr.VRNote;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

/**
 * A dialog-style screen for taking a new note.  The quick note options come from the
 * preferences, and the user can also type a note of their own.
 */
public class NewNoteActivity extends AuthenticatedActivity implements View.OnClickListener, View.OnTouchListener {
	private static final String TAG = "NewNoteAct";
	
	/**
	 * Result code passed to setResult together with the "created" extra, so the calling screen can
	 * tell that a customer note was saved.
	 */
	private static int ACTIVITY_RESULT_CREATE_NEW_NOTE = 3;

	/**
	 * When true, showNewNoteDialog starts the auto-close countdown of START_COUNT_DOWN_TIMER
	 * seconds; read from the "autoclosetimer" extra.
	 */
	private boolean m_bCancelNoteTimer = false; //countdown to automatically close
	/**
	 * Set by the radio group listeners, onClick and onTouch; the next countdown tick sees it,
	 * hides the label and stops rescheduling.
	 */
	private boolean m_bTerminateCountdown = false; //abort the countdown when touched
	private boolean m_bFromRecentActivity = false;  //when create new note from Recent Activity
	/**
	 * Checked first in createNote, so a self-standing note ignores any address book id or activity
	 * id that was also passed.
	 */
	private boolean m_bCreateNewSelfStandingNote = false;
	
	/**
	 * Bundle.getInt returns 0 for a missing "addrbkid" extra, so the field becomes 0 rather than
	 * -1; both values fail the > 0 test in createNote.
	 */
	private int m_iAddrbkId = -1;  //we are creating customer note if this is > 0
	private String m_sActivityID = null;
	private String m_sTNum = null;
	private String m_sNoteTxt = null;
	/**
	 * Static, so the last chosen color is kept across instances; processOk sets it by parsing the
	 * tag of the checked color button.
	 */
	private static int m_iColor = 0;  //color/time code of the note
	/**
	 * Chooses the analytics value: 2 for typed text, 1 for a quick-note option.
	 */
	private boolean m_bGoogleAnalyticsIsCustom = false;  //customizable or canned comments - used with Google Analytics
	
	/**
	 * Option texts from the preferences; populateChoices only displays them when there are one to
	 * three.
	 */
	private String[] note_options = null;
	private String custom_string = "";
	
	private AppCompatTextView neverShowDialogTextView;
	private AppCompatTextView countdownnTextView = null;
	private AppCompatEditText newNoteEditText = null;
	private AppCompatRadioButton firstQuickNoteRadioButton;
	private AppCompatRadioButton secondQuickNoteRadioButton;
	private AppCompatRadioButton thirdQuickNoteRadioButton;
	private AppCompatRadioButton addOwnNoteCheckBox;
	private AppCompatButton newNoteSaveButton;
	private AppCompatButton newNoteCancelButton;
	private RadioGroup noteTimeRadioGroup;
	private RadioGroup quickNoteRadioGroup;

	/**
	 * Number of seconds the auto-close countdown starts from.
	 */
	private int START_COUNT_DOWN_TIMER = 10;
	/**
	 * From the INTENT_EXTRA_ACTIVITY_FOR_RESULT extra; when true, a successful save returns the
	 * "created" result to the caller.
	 */
	private boolean m_bCreateNewCustomerNote = false;
	/**
	 * Replaced with a new Handler on every countdown tick, so onPause clears the callbacks of the
	 * most recent one.
	 */
	private Handler mHandler = new Handler();


	/**
	 * Returns the result of BcmSyncUtils.createNote, or false when there is no text to save. The
	 * branch order decides what the note is linked to: self-standing first, then an address book
	 * id above zero, then an activity id, and otherwise the current call.
	 */
	protected Boolean createNote() {
		MyLog.i(TAG, "createNoteTask: inBackground " + 
							"createSelfStanding=" + m_bCreateNewSelfStandingNote +
							" addrbId="+ m_iAddrbkId + " actId=" + MyUtils.STR(m_sActivityID) +
							" txt=" + MyUtils.STR(m_sNoteTxt));

		// The text is URL-encoded before the empty check, and the encoded form is what is stored
		// on the note.
		String sEncodedNoteTxt = Uri.encode(m_sNoteTxt);
		Boolean ret = false;
		BcmApp bcmapp = (BcmApp) getApplication();
		// Empty text only shows a warning toast and returns false, which keeps the dialog open.
		if(MyUtils.isEmpty(sEncodedNoteTxt)) {
			String sMsg = getString(R.string.new_note_text_missing_warning_message);
			Toast.makeText(getApplicationContext(), sMsg, Toast.LENGTH_SHORT).show();
		} else {
			VRNote note = new VRNote();
			note.setColor(m_iColor);
			note.setTxt(sEncodedNoteTxt);
			
			if(m_bCreateNewSelfStandingNote) {
				ret = BcmSyncUtils.createNote(getApplicationContext(), note, true);
				// Each branch sends the same event with its own label; the value is 2 for typed
				// text and 1 for a quick note.
				if (m_bGoogleAnalyticsIsCustom) {
					BcmGoogleAnalytics.trackEvent(bcmapp.getTracker(), "Note", "Create", "Free", (long)2);
				} else {
					BcmGoogleAnalytics.trackEvent(bcmapp.getTracker(), "Note", "Create", "Free", (long)1);
				}
			}
			else if (m_iAddrbkId > 0) {
				note.setAddrBkId(m_iAddrbkId);
				ret = BcmSyncUtils.createNote(getApplicationContext(), note, true);
				if (m_bGoogleAnalyticsIsCustom) {
					BcmGoogleAnalytics.trackEvent(bcmapp.getTracker(), "Note", "Create", "Customer", (long)2);
				} else {
					BcmGoogleAnalytics.trackEvent(bcmapp.getTracker(), "Note", "Create", "Customer", (long)1);
				}
			}
			else {
				MyLog.i(TAG, "createNoteTask: missing addrbkId=" + m_iAddrbkId);
				if (m_sActivityID != null) {
					MyLog.i(TAG, "createNoteTask: missing addrbkId but we have actId");
					note.setActivityId(m_sActivityID);
					ret = BcmSyncUtils.createNote(getApplicationContext(), note, true);
					if (m_bGoogleAnalyticsIsCustom) {
						BcmGoogleAnalytics.trackEvent(bcmapp.getTracker(), "Note", "Create", "Activity", (long)2);
					} else {
						BcmGoogleAnalytics.trackEvent(bcmapp.getTracker(), "Note", "Create", "Activity", (long)1);
					}
				}
				else {
					MyLog.i(TAG, "createNoteTask: missing addrbkId and actId");
					// Uses the call type recorded by OutgoingCallUtils and defaults to "inbound"
					// when none was recorded.
					String sCallType = OutgoingCallUtils.getCallType();
					if(null == sCallType)
						sCallType = "inbound";
					note.setCallType(sCallType);
					note.setTNum(m_sTNum);
					//let's see if we can find our contact from the DB
					if(MyUtils.notEmpty(m_sTNum)) {
						BCMDB bcmdb = BCMDB.getInstance(this);
						MyContact pContact = bcmdb.fetchContactByNumber(m_sTNum);
						if(null != pContact) {
							int iAddrBkId = pContact.getAddrBkId();
							note.setAddrBkId(iAddrBkId);
						}
					}
					ret = BcmSyncUtils.createNote(getApplicationContext(), note, true);
					// Clears the stored call type so that a later note does not reuse it.
					OutgoingCallUtils.resetCallType();

					
					// sCallType is never null here because of the default above; any type other
					// than "inbound" is counted as CallOut.
					if(null != sCallType && sCallType.equalsIgnoreCase("inbound")) {
						if (m_bGoogleAnalyticsIsCustom) {
							BcmGoogleAnalytics.trackEvent(bcmapp.getTracker(), "Note", "Create", "CallIn", (long)2);
						} else {
							BcmGoogleAnalytics.trackEvent(bcmapp.getTracker(), "Note", "Create", "CallIn", (long)1);
						}
					}
					else {
						if (m_bGoogleAnalyticsIsCustom) {
							BcmGoogleAnalytics.trackEvent(bcmapp.getTracker(), "Note", "Create", "CallOut", (long)2);
						} else {
							BcmGoogleAnalytics.trackEvent(bcmapp.getTracker(), "Note", "Create", "CallOut", (long)1);
						}
					}
				}
			}		
		}
		return ret;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_note_layout);

		MyLog.d(TAG, "onCreate:");

		// Extras must be read before showNewNoteDialog runs, because it depends on
		// m_bCancelNoteTimer.
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				try {
					m_sActivityID = extras.getString("activityID");
					
					m_sTNum = extras.getString("number");
					// With no activity id and no number passed in, falls back to the number stored
					// by OutgoingCallUtils, then clears it so it is used only once.
					if(null == m_sActivityID) {
						MyLog.i(TAG, "m_sActivityID is NULL");
						if(null == m_sTNum) {
							m_sTNum = OutgoingCallUtils.getTNumber();
							MyLog.d(TAG, "onCreate: tnum found from brdcastrcvr:" + m_sTNum);
							OutgoingCallUtils.resetTNumber();
						}
						else {
							MyLog.d(TAG, "onCreate: tnum:passed in " + m_sTNum);
						}
					}
					MyLog.d(TAG, "Note to be associated with Activity ID:" + m_sActivityID);
				}
				catch(Exception e) {
					MyLog.e(TAG,"Failed to get Activity ID from the intent");
				}
				try {
					// getBoolean returns false for a missing key, so an absent extra leaves the
					// flag false; the catch blocks only log.
					m_bCancelNoteTimer = extras.getBoolean("autoclosetimer");
				} catch (Exception e) {
					MyLog.e(TAG,"Intent Extra for Auto Close Timer does not exist");
				}
				
				try {
					m_bFromRecentActivity = extras.getBoolean("recent");
				} catch (Exception e) {
					MyLog.e(TAG,"Intent Extra: here from recent activity: false");
				}	
				try {
					m_bCreateNewSelfStandingNote = extras.getBoolean("createnewnote");
					if(m_bCreateNewSelfStandingNote) {
						MyLog.d(TAG,"Let's create new self-standing note...");
					}
					else {
						MyLog.d(TAG,"we are NOT creating self-standing note...");
					}
				} catch (Exception e) {
					MyLog.e(TAG,"Intent Extra: Create New Self-Standing Note is false");
				}	
				
				try {
					m_iAddrbkId = extras.getInt("addrbkid");
					MyLog.d(TAG,"Let's create Customer Note addrbkId=" + m_iAddrbkId);
				} catch (Exception e) {
					MyLog.e(TAG,"Intent Extra: Create Customer Note - false!");
				}				
				try {
					// The log line runs whatever the extra's value is, so it does not show whether
					// a customer note was requested.
					m_bCreateNewCustomerNote = extras.getBoolean(BCAConstants.INTENT_EXTRA_ACTIVITY_FOR_RESULT);
					MyLog.d(TAG,"onCreate: We are creating New Customer Note - ActvityForResult");
				} catch (Exception e) {
					MyLog.d(TAG,"onCreate: We are NOT creating new customer note");
				}
				
			}
		}

		showNewNoteDialog();
	}

	/**
	 * Looks up the quick-note buttons and shows one per preference option. For example, two
	 * options fill the first two buttons and hide the third; zero or more than three options hide
	 * all three, leaving only the own-note button.
	 */
	private void populateChoices()
	{
		quickNoteRadioGroup=(RadioGroup)findViewById(R.id.quick_note_select_radio_group);
		firstQuickNoteRadioButton=(AppCompatRadioButton)quickNoteRadioGroup.findViewById(R.id.new_notes_first_quicknote_radio_button);
		secondQuickNoteRadioButton=(AppCompatRadioButton)quickNoteRadioGroup.findViewById(R.id.new_notes_second_quicknote_radio_button);
		thirdQuickNoteRadioButton=(AppCompatRadioButton)quickNoteRadioGroup.findViewById(R.id.new_notes_third_quicknote_radio_button);
		addOwnNoteCheckBox=(AppCompatRadioButton)findViewById(R.id.new_note_add_own_checkbox);

		note_options = BCAPreference.getNoteOptions(this);
		custom_string = getString(R.string.note_option_own);
		
		if(note_options.length == 3){
			firstQuickNoteRadioButton.setText(note_options[0]);
			firstQuickNoteRadioButton.setVisibility(View.VISIBLE);
			secondQuickNoteRadioButton.setText(note_options[1]);
			secondQuickNoteRadioButton.setVisibility(View.VISIBLE);
			thirdQuickNoteRadioButton.setText(note_options[2]);
			thirdQuickNoteRadioButton.setVisibility(View.VISIBLE);
		} else if (note_options.length == 2){
			firstQuickNoteRadioButton.setText(note_options[0]);
			firstQuickNoteRadioButton.setVisibility(View.VISIBLE);
			secondQuickNoteRadioButton.setText(note_options[1]);
			secondQuickNoteRadioButton.setVisibility(View.VISIBLE);
			thirdQuickNoteRadioButton.setVisibility(View.GONE);
		} else if (note_options.length == 1){
			firstQuickNoteRadioButton.setText(note_options[0]);
			firstQuickNoteRadioButton.setVisibility(View.VISIBLE);
			secondQuickNoteRadioButton.setVisibility(View.GONE);
			thirdQuickNoteRadioButton.setVisibility(View.GONE);
		} else {
			firstQuickNoteRadioButton.setVisibility(View.GONE);
			secondQuickNoteRadioButton.setVisibility(View.GONE);
			thirdQuickNoteRadioButton.setVisibility(View.GONE);
		}
		// Any change of quick-note selection stops the auto-close countdown.
		quickNoteRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup arg0, int checkedId) {
				m_bTerminateCountdown = true;

			}
		});

	}

	/**
	 * Registered as the edit text's click listener, so tapping the text field stops the countdown.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.new_note_add_own_edittext:
			m_bTerminateCountdown = true;
			break;
		case R.id.new_note_cancel_button:
			OutgoingCallUtils.resetTNumber();
			//go back to tab app
			Intent i = new Intent(this, TabLayoutActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			
			finish();
			break;
		}
	}

	@Override
	public void onBackPressed () {
		super.onBackPressed();
		//go back to tab app
		Intent i = new Intent(this, TabLayoutActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		
		finish();
	}

	public void showNewNoteDialog(){
		// The countdown label must be bound before dismissDialogCountDown is called below, because
		// each tick writes to it.
		countdownnTextView = (AppCompatTextView) findViewById(R.id.new_note_countdown_timer_textview);

		// handle "never show note dialog" textview
		neverShowDialogTextView = (AppCompatTextView) findViewById(R.id.new_note_never_show_text_view);
		Spanned neverShowDialogText = Html.fromHtml(getString(R.string.notes_dont_show_dialog_message));
		neverShowDialogTextView.setText(neverShowDialogText);
		// Tapping this text turns off the note toggle preference and closes the screen without
		// saving.
		neverShowDialogTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AndroidUtils.showToastMsg(getApplicationContext(), getString(R.string.notes_dialog_option_helper_text));
				BCAPreference.setNoteToggleState(NewNoteActivity.this, false);
				finish();
			}
		});

		MyLog.d(TAG, "m_bCancelNoteTimer:" + m_bCancelNoteTimer);
		if(m_bCancelNoteTimer){
			dismissDialogCountDown(START_COUNT_DOWN_TIMER);
		}
		else{
			countdownnTextView.setVisibility(View.GONE);
		}

		// The never-show text is visible only when the note toggle preference is on and the
		// countdown is running.
		if (!BCAPreference.getNoteToggleState(this) || !m_bCancelNoteTimer){
			neverShowDialogTextView.setVisibility(View.GONE);
		}

		newNoteSaveButton = (AppCompatButton) findViewById(R.id.new_note_save_button);
		newNoteSaveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// processOk returns true only when a note was created; otherwise a toast has been
				// shown and the dialog stays open.
				if(processOk()) {
					try {
						 
				        // The customer result is set here on every successful save, including the
				        // quick-note path in processOk, which has already set it.
				        if(m_bCreateNewCustomerNote) {
							MyLog.d(TAG, "BTN OK: setResult()..new CUSTOMER note was created");
					    	Intent result = new Intent();
					    	Bundle b = new Bundle();
					    	b.putBoolean("created", true);
					    	result.putExtras(b);
					        setResult(ACTIVITY_RESULT_CREATE_NEW_NOTE, result);
					        finish();
				        }
				        else {
					        
					        MyLog.d(TAG, "BTN OK: calling finish()...");
					        finish();
				        }
					} catch (Exception e) {
						MyLog.e(TAG, e.toString());
					}
				}
			}
		});
		newNoteCancelButton = (AppCompatButton) findViewById(R.id.new_note_cancel_button);
		newNoteCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel closes the screen without setting a result.
				finish();
			}
		});

		// set-up quick notes
		populateChoices();
		
		newNoteEditText = (AppCompatEditText) findViewById(R.id.new_note_add_own_edittext);
		if (newNoteEditText != null)
			newNoteEditText.setOnClickListener(this);

		// Touching the text field selects the own-note button, so typed text is what gets saved;
		// returning false lets normal focus and cursor handling continue.
		newNoteEditText.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					if (!addOwnNoteCheckBox.isChecked())
						addOwnNoteCheckBox.setChecked(true);
				} catch (Exception e) {
					MyLog.e(TAG, e.toString());
				}
				return false;
			}
		});

		// Typing any character also selects the own-note button, which covers input that did not
		// start with a touch.
		newNoteEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {
				try {
					if (!addOwnNoteCheckBox.isChecked() && s.length() > 0)
						addOwnNoteCheckBox.setChecked(true);
				} catch (Exception e) {
					MyLog.e(TAG, e.toString());
				}
			}
		});

		noteTimeRadioGroup = (RadioGroup) findViewById(R.id.note_color_selection_radio_group);
		// A color change also stops the countdown; the group is null-checked here, but processOk
		// uses it without a check.
		if (null != noteTimeRadioGroup) {
			noteTimeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup arg0, int checkedId) {
					m_bTerminateCountdown = true;

				}
			});
		}
	}

	/**
	 * Both groups must have a checked button. getCheckedRadioButtonId returns -1 when none is
	 * checked, findViewById then returns null, and the tag-missing toast is shown.
	 */
	private boolean processOk(){
		AppCompatRadioButton rcolor =(AppCompatRadioButton)noteTimeRadioGroup.findViewById(noteTimeRadioGroup.getCheckedRadioButtonId());
		AppCompatRadioButton rtxt = (AppCompatRadioButton)quickNoteRadioGroup.findViewById(quickNoteRadioGroup.getCheckedRadioButtonId());

		boolean bOk = false;

		if(null != rcolor && null != rtxt) {
			// The color button's tag must be a numeric string; for example, a tag of "2" gives
			// m_iColor 2, and a non-numeric tag throws.
			m_iColor = Integer.parseInt((String)rcolor.getTag());
			// Starts with the checked button's label; for the own-note button it is replaced by
			// the typed text below.
			m_sNoteTxt = (String) rtxt.getText();
			if(quickNoteRadioGroup.getCheckedRadioButtonId() == R.id.new_note_add_own_checkbox) {
				m_bGoogleAnalyticsIsCustom = true;
				// The own-note button without typed text gives a warning and returns false without
				// calling createNote.
				if(MyUtils.isEmpty(newNoteEditText.getText().toString())) { 
					String sMsg = getString(R.string.new_note_text_missing_warning_message);
					Toast.makeText(getApplicationContext(), sMsg, Toast.LENGTH_SHORT).show();
				}
				else {
					MyLog.d(TAG, "BTN OK: Type Your Own - creating note...");
					m_sNoteTxt = newNoteEditText.getText().toString();
					bOk = createNote();
				}
			}	
			else {
				m_bGoogleAnalyticsIsCustom = false;
				MyLog.d(TAG, "BTN OK: (else case) creating note...");
				// This path returns what createNote returns, and on success it also sets the
				// customer result for the caller.
				bOk = createNote();
				
		        if(bOk && m_bCreateNewCustomerNote) {
					MyLog.d(TAG, "BTN OK: **setResult()..new CUSTOMER note was created");
			    	Intent result = new Intent();
			    	Bundle b = new Bundle();
			    	b.putBoolean("created", true);
			    	result.putExtras(b);
			        setResult(ACTIVITY_RESULT_CREATE_NEW_NOTE, result);
		        }
			}
		}
		else {
			Toast.makeText(getApplicationContext(),
							getString(R.string.new_note_tag_missing_warning_message),
							Toast.LENGTH_SHORT).show();
		}
		
		return bOk;	
	}


	/**
	 * Each call posts one runnable for a second later, which shows iCountDown - 1 and calls this
	 * method again with one less. Starting from 10, the label counts 9 down to 0 and the call with
	 * 1 finishes the screen, about ten seconds in all.
	 */
	public void dismissDialogCountDown(final int iCountDown) {
		MyLog.d(TAG,"dismissDialogCountDown in: " + iCountDown + " seconds");
		// A fresh Handler replaces the field each tick, so the Handler that onPause clears is the
		// one holding the next tick.
		mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(!m_bTerminateCountdown) {
					countdownnTextView.setText("This window will close in "
							+ (iCountDown - 1));
					if (iCountDown <= 1) {
						NewNoteActivity.this.finish();
						mHandler.removeCallbacks(this);
					} else {
						dismissDialogCountDown(iCountDown - 1);
						mHandler.removeCallbacks(this);
					}
				}
				else { //m_bTerminateCountdown == true
					// INVISIBLE instead of GONE keeps the label's space so the layout does not
					// shift; no new tick is posted on this path.
					countdownnTextView.setVisibility(View.INVISIBLE); //make invisible but must occupy spot
					countdownnTextView.setText("This window will close in " + (iCountDown - 1));
				}
			}
		}, 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(null != this.mHandler)
			this.mHandler.removeCallbacksAndMessages(null);
		finish();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			MyLog.d(TAG, "onTouch: ACTION_DOWN event fired");
			m_bTerminateCountdown = true;
		}
		return false;
	}
	
	@Override
	public void onStart() {
		// Reports a screen view under the class's simple name on every start, including returns to
		// the screen.
		super.onStart();
		BcmApp application = (BcmApp) this.getApplication();
		//[ANALYTICS]
		GoogleAnalyticsUtils.sendScreenView(application.getTracker(),this.getClass().getSimpleName());
	}
}
