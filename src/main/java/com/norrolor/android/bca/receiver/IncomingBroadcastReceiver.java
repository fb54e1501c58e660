/*
 * Follows phone-call state broadcasts. While a business number rings it shows a caller-information
 * toast, and it reports call transitions for business numbers in the background. After an answered
 * business call ends, it opens a quick-note screen and schedules an activity sync. onReceive first
 * records the number and updates m_iLastCallState, then makes a second pass over the same state
 * string that drives the toast and the after-call steps. Static fields carry the call state, the
 * toast and the activity id from one broadcast to the next, so the order of RINGING, OFFHOOK and
 * IDLE broadcasts decides the outcome.
 */
package com.norrolor.android.bca.receiver;

import static com.norrolor.utils.MyUtils.STR;
import static com.norrolor.utils.MyUtils.notEmpty;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.model.MyCall;
import com.norrolor.android.bca.model.VRSettings;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.service.SyncService;
import com.norrolor.android.bca.ui.component.CustomToast;
import com.norrolor.android.bca.ui.screen.NewNoteActivity;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.android.bca.util.BcmGoogleAnalytics;
import com.norrolor.android.bca.util.OutgoingCallUtils;
import com.norrolor.api.vr.Extension;
import com.norrolor.api.vr.VRNote;
import com.norrolor.misc.SyncConstants;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.Hashtable;

public class IncomingBroadcastReceiver extends BroadcastReceiver {

	/****************** flags ****************************************************************************/
	public final static boolean DISABLE_MUTE_RINGER_PLAY_MEDIA_STREAM_MODE = true;
	
	
	/****************** constants ************************************************************************/
	private final static String TAG = "InBrRcvr";
	/**
	 * Sends one call event for a number through BCAUtils.sendEvent on a background thread.
	 * onReceive uses event 10 when a ringing call goes offhook and event 11 when a call reaches
	 * idle without having been offhook.
	 */
	public static class SendEventTask extends AsyncTask<Void, Void, Boolean> {
		private static final String TAG = "SendEventTask";
		
		Context m_context = null;
		String num;
		int event;
		
		public SendEventTask(Context context, String in_num, int in_event) {
			m_context = context;
			num = in_num;
			event = in_event;
		}
		
		@Override
	    protected Boolean doInBackground(Void... params) {
			
			if ( MyLog.DEBUG ) MyLog.d(TAG, "dobkgnd");
			
			// A failure is only logged, and the task returns true either way, so its result does
			// not tell a failed send from a successful one.
			try {
				BCAUtils.sendEvent(m_context, num, event);
			} catch ( Exception ex ) {
				if ( MyLog.ERROR ) MyLog.e(TAG, "Failed to send sendEvent: "+MyUtils.getStackTrace(ex,true));
			}
			return true;
		}
	}
	
	/****************** variables ************************************************************************/
	private static MediaPlayer m_mediaPlayer = null;
	/**
	 * RINGING with a number sets 1, OFFHOOK sets 2 and IDLE sets 0. A RINGING broadcast that has
	 * no number leaves the value unchanged.
	 */
	private static int m_iLastCallState = 0; // 0=idle,1="ringing",2="offhook" 
	/**
	 * Set only when a broadcast carries a non-empty cleaned number, and not cleared by this class.
	 * Later broadcasts that arrive without a number fall back to it.
	 */
	private static String m_sLastValidNumber = "";
	private Context m_cContext = null;
	private static boolean m_bToastCreated = false;
	private static boolean m_bToastShowing = false;
	/**
	 * Set on any OFFHOOK and cleared when a business call rings. At IDLE it chooses between the
	 * after-call handling and simply hiding the toast.
	 */
	private static boolean m_bPhoneAnswered = false;
	private static boolean m_bRingerMuted = false;
	private static boolean m_bHasAudibleRinger = false;
	private static boolean m_bCheckRinger = true;
	private static CustomToast m_ctToast;
	/**
	 * Written only when a broadcast carries a number. Broadcasts without a number therefore reuse
	 * the previous value, until IDLE after an answered call clears it.
	 */
	private static boolean m_bIsBCMCall = false;
	/**
	 * Activity id for the current call. It is passed to the note screen as activityID and cleared
	 * after the note prompt.
	 */
	private static String m_sActivityID = null;
	private Intent m_Intent = null;
	
	/**
	 * Each new receiver instance clears the outgoing-call flags in OutgoingCallUtils.
	 */
	public IncomingBroadcastReceiver() {
		// Constructor
		if ( MyLog.DEBUG ) MyLog.d(TAG,"Constructor: Custom Toast Created: "+m_bToastCreated);
		OutgoingCallUtils.setCallBCANumber(false);
		OutgoingCallUtils.setForceTheCall(false);
	}
	
	/**
	 * Builds the caller toast but does not show it. While the account is on hold nothing is built,
	 * so m_bToastCreated keeps its earlier value.
	 */
	private void createToastNew(Context context, String sName, String sNumber, String sExtension, String sLocation, String sNote, final boolean bFavorite) {
		// check if account is on HOLD
		final boolean bAccntOnHold = BCAUtils.isAccountStateOnHold();
		if ( !bAccntOnHold ) {
			try {
				if ( MyLog.INFO ) MyLog.i(TAG,"Creating Toast...num="+MyUtils.STR(sNumber)+" ext="+MyUtils.STR(sExtension)+" name="+MyUtils.STR(sName)+" loc="+MyUtils.STR(sLocation)+" note: "+MyUtils.STR(sNote));
				
				// Placement preference for the toast, with 1 passed as the default.
				int iCalleridLocation = BCAPreference.getCalleridLocation(context,1);
				
				// The toast is built from the wrapper's base context. If the context is not a
				// ContextWrapper, the cast fails and the catch below marks the toast as not
				// created.
				m_ctToast = new CustomToast(((ContextWrapper)context).getBaseContext());        
	                
				
				m_ctToast.init(sName, sNumber, sExtension, sLocation, sNote, bFavorite, iCalleridLocation);
				
				m_bToastCreated = true; // any additional toasts from an incoming call don't matter
			} catch ( Exception ex ) {
				if ( MyLog.ERROR ) MyLog.e(TAG,"createToastNew(): unable to create toast...:"+ex);
				m_bToastCreated = false;
			}
			
			// Tracking has its own try block, so a tracking failure does not undo a toast that was
			// already created.
			try {
			    BcmApp bcmapp = (BcmApp) context.getApplicationContext();

				BcmGoogleAnalytics.trackEvent(bcmapp.getTracker(), "Call", "Incoming", "Visper");
			} catch ( Exception ex ) {
				if ( MyLog.ERROR ) MyLog.e(TAG, "CreateNewToast:Failed to Track Event ex="+ex.toString());
			}
		}
	}
	
	private void showToast() {
		if ( MyLog.INFO ) MyLog.i(TAG, "showToast(): showing toast created="+m_bToastCreated);
		if ( m_bToastCreated ) {
			if ( MyLog.DEBUG ) MyLog.d(TAG, "showToast(): toast created: "+m_bToastCreated);
            // The Handler binds to the looper of the thread running onReceive, and the show runs
            // 500 ms later on that looper.
            final Handler mHandler = new Handler();
            
            mHandler.postDelayed(new Runnable() {
			    @Override
			    public void run() {
			    	if ( MyLog.DEBUG ) MyLog.d(TAG, "showing toast...");
					// The duration is set on every run, but resetState and show run only once
					// until m_bToastShowing is cleared.
					m_ctToast.setDuration(CustomToast.TOAST_TOTAL_DISPLAY_DURATION_SECS);
			    	if ( !m_bToastShowing ) { 
			    		if ( MyLog.DEBUG ) MyLog.d(TAG, "showToast(): updating toast before showing");
			    		m_ctToast.resetState();  // clear any dirty values from a prior call and start anew
			    		m_ctToast.show();
			    		m_bToastShowing = true;
			    	}
			    }
            }, 500);	
		}
	}
	private void hideToast() {
		if ( MyLog.DEBUG ) MyLog.d(TAG, "hideToast(): cancelling Toast...");
		// Cancels the toast but leaves the created and showing flags set.
		if ( m_ctToast != null ) m_ctToast.cancel();
	}
	/**
	 * Apart from a failed toast build, this is the only place these flags are cleared. Until it
	 * runs, RINGING broadcasts neither build a new toast nor show one again.
	 */
	public static void resetStaticBooleans() {
		if ( MyLog.DEBUG ) MyLog.d(TAG, "resetStaticBooleans()...");
		m_bToastCreated = false;
		m_bToastShowing = false;
	}
	public static void setCallId(String sId) {
		if ( MyLog.INFO ) MyLog.i(TAG, "setCallId: "+sId);
		m_sActivityID = sId;
	}
	public static String getCallId() {
		if ( MyLog.INFO ) MyLog.i(TAG, "getCallId: "+m_sActivityID);
		return m_sActivityID;
	}
	
	public static void resetCallId() {
		m_sActivityID = null;
	}


	/**
	 * Looks up the stored call for the number and gathers the name, location, favorite flag,
	 * extension text and latest note, then passes them to createToastNew. The database is opened
	 * here and closed only after the toast is built.
	 */
	public void createToast(Context context, String sNumber) {
		if ( MyLog.INFO ) {
			final String msg = "createToast: created="+m_bToastCreated+" answered="+m_bPhoneAnswered+" toastShowing="+m_bToastShowing+" lastCallState="+m_iLastCallState;
			MyLog.i(TAG, msg);
		}
		String name = "";
		String ext = "";
		String location = "";
		String note = "";
		// Stays 0 when no call is found, and only a positive id triggers the note lookup below.
		int abid = 0;
		boolean favorite = false;
		BCMDB db = BCMDB.getInstance(context);
		db.open();
		MyCall mycall = db.fetchMyCallByNumber(sNumber);
		if ( mycall != null ) {
			final boolean expired = mycall.isExpired(); 
			name = mycall.getRelevantName();
			final String fname = mycall.getFirstName();
			final String lname = mycall.getLastName();
			location = mycall.getLocation();
			favorite = mycall.getFavorite();
			abid = mycall.getAddrBkId();
			mycall.getCallId();
			final long start = mycall.getStartEpoch();
			// ext starts as "" but becomes null for any call that is found. It stays null when the
			// call is expired, has no extensions, or its extension is missing from the settings or
			// disabled.
			ext = null;
			if ( !expired ) {
				int[] exts = mycall.getExtension();
				if ( exts != null && exts.length > 0 ) {
					// get the last in the list 
					int extid = exts[exts.length-1];
					final VRSettings vrSettings = BCAPreference.getSettings(context);
					if ( vrSettings != null ) {
						Hashtable<Integer,Extension> htExts = vrSettings.getExtensions();
						// The int id is autoboxed to Integer. An id that is absent from the
						// settings yields null, so no extension text is set.
						Extension ext2 = htExts.get(extid);
						if ( ext2 != null ) {
							if ( ext2.isEnabled() ) {
								ext = "Selected "+ext2.getName();
							}
						}
					} else {
						// Without saved settings the raw id is shown, for example "Selected
						// Extension:7".
						ext = "Selected Extension:"+extid;
					}
				}
			} 
			
			if ( MyLog.INFO ) MyLog.i(TAG,"createToast()numberInfo:expired="+expired+" name="+MyUtils.STR(fname)+" "+MyUtils.STR(lname)+" fullname: "+MyUtils.STR(name)+" loc="+MyUtils.STR(location)+" fav="+favorite+" abid="+abid+" start="+start+" ext="+MyUtils.STR(ext));
		} else {
			if ( MyLog.INFO ) MyLog.i(TAG,"createToast():fetch("+MyUtils.STR(sNumber)+") call not found");
		}
		// try to get the last note
		if ( abid > 0 ) {
			final VRNote vrNote = db.fetchLastNoteByAddrBkId(abid);
			if ( vrNote != null ) {
				final String noteTxt = vrNote.getTxt();
				if ( notEmpty(noteTxt) ) {
					if ( MyLog.INFO ) MyLog.i(TAG,"createToast():note="+STR(noteTxt));
					note = noteTxt;
				}
			}
		}
		// Runs whether or not the number was found, so an unknown caller still gets a toast that
		// holds only the number, unless the account is on hold.
		createToastNew(context, name, sNumber, ext, location,note,favorite);
		db.close();
	}

	/*****************************************************************************************************
	 * BroacastReciever override
	 *****************************************************************************************************/
	@Override
	public void onReceive(Context context, final Intent intent) {
		
		// Instance fields keep only the current context and intent. Everything that must last
		// until the next broadcast is static.
		m_cContext = context;
        m_Intent = intent;
        
        if ( MyLog.DEBUG ) MyLog.d(TAG,"onReceive():ToastCreated(" + m_bToastCreated + ") PhoneAnswered = " +m_bPhoneAnswered);
		

		final String sState  = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		String sNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		// Cleaning happens before the empty check, so the cached number and both business lookups
		// use the cleaned form.
		sNumber = MyUtils.cleanPhoneNumber(sNumber);
		
		if ( MyLog.INFO ) MyLog.i(TAG,"onRcv:num("+STR(sNumber)+")State("+STR(sState)+")last("+m_iLastCallState+")isBcm("+(m_bIsBCMCall?"T":"F")+")toast(Crtd,Shwng)("+(m_bToastCreated?"T":"F")+","+(m_bToastShowing?"T":"F")+")ans("+(m_bPhoneAnswered?"T":"F")+")");
		
		if ( notEmpty(sNumber) ) { // warning we're entering num into static var.
			m_sLastValidNumber = sNumber;
		}
		if ( notEmpty(sNumber) ) {
			
			// Repeated on every broadcast that has a number, and it overwrites m_bIsBCMCall, which
			// the triage below reads.
			final boolean bIsBCMCall = BCAUtils.isBusinessCustomerLite(context, sNumber);
			m_bIsBCMCall = bIsBCMCall;
			
			
			if ( sState != null && sState.equals(TelephonyManager.EXTRA_STATE_RINGING) ) {
				
				// On RINGING the number is saved for the outgoing-call utilities and the toast is
				// built at most once. Showing it is left to the triage below.
				BCAUtils.startEventReader(context, "IncomingBroadcastRecv");
				
				if ( MyLog.INFO ) MyLog.i(TAG,"OnRcv:isbcmCall="+bIsBCMCall+" num="+MyUtils.STR(sNumber));
				// 1. save the number for outgoing stream
				OutgoingCallUtils.saveTNumber(sNumber);
				
				m_iLastCallState = 1; // 0=idle,1="ringing",2="offhook"
				if ( !m_bToastCreated ) {
					
					// 2. create the toast
					createToast(context, sNumber);
				}
				
			} else if ( sState != null && sState.equals(TelephonyManager.EXTRA_STATE_IDLE) ) {
				// IDLE without a prior OFFHOOK sends event 11. RINGING then IDLE goes state 1,
				// then event 11, then 0. RINGING, OFFHOOK, IDLE sends event 10 at OFFHOOK and
				// nothing at IDLE.
				if ( bIsBCMCall && m_iLastCallState != 2 ) {

					SendEventTask st = new SendEventTask(context,sNumber,11);
					st.execute();
				}
				m_iLastCallState = 0;
				
			} else if ( sState != null && sState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) ) {
				
				// Event 10 is sent only on the step from RINGING to OFFHOOK, so an OFFHOOK that
				// follows IDLE sends nothing.
				if ( bIsBCMCall && m_iLastCallState == 1 ) {

					SendEventTask st = new SendEventTask(context,sNumber,10);
					st.execute();
				}
    			// TODO convert this to state machines
    			m_iLastCallState = 2; // 0=idle,1=ringing,2=offhook
				
			} else if ( MyLog.INFO ) {
				MyLog.i(TAG,"onReceive:Got valid number("+sNumber+"), but unknown state("+STR(sState)+") isBcmCall="+m_bIsBCMCall);
			}
			
		} else if ( notEmpty(m_sLastValidNumber) ) {

			/* sometimes a state is received without a number;
			* in these cases, if a last number is cached, assume that it was
			* for the same number */

			final boolean bLastNumIsBCMCall = BCAUtils.isBusinessCustomer(context, m_sLastValidNumber);

			
			if ( MyLog.INFO ) MyLog.i(TAG,"onReceive:lastnum("+m_sLastValidNumber+") telMgrState("+STR(sState)+") lastCallState("+m_iLastCallState+") LastNumIsBcmCall("+bLastNumIsBCMCall+")");
			
    		// RINGING without a number is only logged and leaves m_iLastCallState unchanged.
    		if ( sState != null && sState.equals(TelephonyManager.EXTRA_STATE_RINGING) ) {
    			
    			if ( MyLog.INFO ) MyLog.i(TAG,"EXTRA_STATE=RINGING but missing EXTRA_INCOMING_NUMBER lastNum="+m_sLastValidNumber);
    		} else if ( sState != null && sState.equals(TelephonyManager.EXTRA_STATE_IDLE) ) {
				if ( bLastNumIsBCMCall && m_iLastCallState != 2 ) {

					SendEventTask st = new SendEventTask(context,m_sLastValidNumber,11);
					st.execute();
				}
    			// TODO convert this to state machines
    			m_iLastCallState = 0;
    		} else if ( sState != null && sState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) ) {
    			
				if ( bLastNumIsBCMCall && m_iLastCallState == 1 ) {

					SendEventTask st = new SendEventTask(context,m_sLastValidNumber,10);
					st.execute();
				}    			
				// TODO convert this to state machines
    			m_iLastCallState = 2; // 0=idle,1=ringing,2=offhook
    		} else if ( MyLog.WARNING ) {
    			MyLog.w(TAG, "onRcv:Unknown STATE:lastValidNum("+MyUtils.STR(m_sLastValidNumber)+") State("+MyUtils.STR(sState)+") lastState("+m_iLastCallState+") lastNumisBcm("+bLastNumIsBCMCall+") toast(Created,Showing)("+m_bToastCreated+","+m_bToastShowing+") answered("+m_bPhoneAnswered+")");
    		}
			
		}
		
		if ( MyLog.INFO ) {
			MyLog.i(TAG, "onRcv:num("+MyUtils.STR(sNumber)+") State("+MyUtils.STR(sState)+") lastState("+m_iLastCallState+") isBcm("+m_bIsBCMCall+") toast(Created,Showing)("+m_bToastCreated+","+m_bToastShowing+") answered("+m_bPhoneAnswered+")");
		}
		
		
		// triages here
		if ( sState != null && sState.equals(TelephonyManager.EXTRA_STATE_RINGING) ) {
			
			if (!m_bIsBCMCall) {
				if ( MyLog.DEBUG ) MyLog.i(TAG,"onReceive():!bcm and didn't find new call ignoring:num="+MyUtils.STR(sNumber));
				
			}else {
				// A new business ring clears the answered flag, so the check just below always
				// passes for a business call.
				m_bPhoneAnswered = false;
			
			if ( !m_bPhoneAnswered ) {
				try {
						
					// showToast checks this flag again. A toast that was not built on this ring or
					// an earlier one is never shown.
					if ( m_bToastCreated ) {
			            showToast();
					}
				} catch ( Exception ex ) {
					if ( MyLog.ERROR ) MyLog.e(TAG, "onReceive(): Failed to showToast(): " + ex.toString());
				}
			} 
			
			if ( MyLog.INFO ) MyLog.i(TAG,"onReceive(): EXTRA_STATE_RINGING");
			
			
			}
		} else if ( sState != null && sState.equals(TelephonyManager.EXTRA_STATE_IDLE) ) {

			if ( MyLog.DEBUG ) MyLog.d(TAG,"onReceive(): EXTRA_STATE_IDLE");
			
			if ( MyLog.DEBUG ) MyLog.d(TAG,"EXTRA_STATE_IDLE: m_bPhoneAnswered="+m_bPhoneAnswered);
			
			
			if ( m_bPhoneAnswered ) { // idle is only processed after the phone went offhook
				
				// While the account is on hold, IDLE does nothing here: no flags are reset and no
				// sync is scheduled.
				final boolean bAccntOnHold = BCAUtils.isAccountStateOnHold();
				if ( !bAccntOnHold ) {

					// A call counts as business if either the outgoing-call utilities marked it or
					// the incoming lookup did.
					if (OutgoingCallUtils.isBusinessCall() || m_bIsBCMCall) {
						
						// The call is a Business call...
						
						if ( MyLog.DEBUG ) {
							MyLog.d(TAG,"Business Call - prompt to create a note: sNumber=" + sNumber);
							AndroidUtils.LogExtras(TAG, intent);
						}
						
						// With no test value stored, the note path runs. Otherwise the
						// test_call_ani preference is removed and no note is offered.
						if ( MyUtils.isEmpty(BCAPreference.getTestCallANI(context)) ) {
						
							// Ui for entering a quick note about the call
							// First check the global note toggle pref setting
						    if ( BCAPreference.getNoteToggleState(context) ) {
								
						    	Intent intentNewNote = new Intent(context,NewNoteActivity.class);
						    	// NEW_TASK is required because the activity is started from a
						    	// receiver context, not from an activity.
						    	intentNewNote.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						    	
						    	// only add CallId if its not empty
						    	if(!MyUtils.isEmpty(STR(getCallId()))){
						    		if ( MyLog.DEBUG ) MyLog.d(TAG,"Associating note with m_sActivityID:"+STR(getCallId()));
						    		intentNewNote.putExtra("activityID", STR(getCallId()));
						    	}
						    	intentNewNote.putExtra("autoclosetimer", true);
								
						    	context.startActivity(intentNewNote);
						    	
						    	try {
							        // analytics tracking
						            BcmApp bcmapp = (BcmApp) context.getApplicationContext();

								    BcmGoogleAnalytics.trackEvent(bcmapp.getTracker(), "Note");
							    } catch ( Exception ex ) {
							    	if ( MyLog.ERROR ) MyLog.e(TAG, "onRcv:Note:Failed to Track Event ex="+ex.toString());
							    }
						    }
						    // reset the active call after we're done with it.
							m_bIsBCMCall = false;
							// Together with the line above, this clears the business markers and
							// the call id whether or not the note screen opened.
							OutgoingCallUtils.setIsBusinessCall(false);
							resetCallId();
						    
						} else {
							// in the case the pref is present but wasn't actually used then remove it here
							
							BCAPreference.removePref(context, "test_call_ani");
							m_bIsBCMCall = false;
							OutgoingCallUtils.setIsBusinessCall(false);
						}
						
						// The delayed activity fetch is scheduled for every business call that
						// ends while the account is not on hold, in both the note branch and the
						// test-value branch.
						final int iDelayInMilliseconds = 2000; // 2 seconds
						
						// fetch the relevant activity for the call just ended
						SyncService.startSyncServiceDelayed(
								context, 
								SyncConstants.SyncOperation.FETCH, 
								SyncConstants.SyncElement.ACTIVITIES,
								"inBrRcvr:call_ended",
								iDelayInMilliseconds);
	
					} else {
						m_bIsBCMCall = false;
						OutgoingCallUtils.setIsBusinessCall(false);
					}
					
				}

			}else { // !m_bPhoneAnswered
				
				// The flag is already false in this branch, so the only effect is hiding any
				// toast.
				m_bPhoneAnswered = false;
				
				try {
					
					hideToast();
					
				} catch (Exception ex) {
					
					if ( MyLog.ERROR ) MyLog.e(TAG, "onReceive(): EXTRA_STATE_IDLE: Exception hiding toast ocurred: " + ex.toString());
				}
			}

		} else if (sState != null && sState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
			
			if ( MyLog.DEBUG ) MyLog.d(TAG,"onReceive: EXTRA_STATE_OFFHOOK");
			
			
			// Set for any OFFHOOK, business or not, so the next IDLE runs the after-call handling
			// instead of only hiding the toast.
			m_bPhoneAnswered = true;
			
			// ensure that toast is hidden when 
			// EXTRA_STATE_OFFHOOK is caught
			try {
				
				// Cancelling here keeps the caller toast from covering the screen once the call is
				// answered or placed.
				hideToast(); 
				
			} catch (Exception ex) {
				
				if ( MyLog.ERROR ) MyLog.e(TAG, "onReceive(): EXTRA_STATE_OFFOOK: Exception ocurred: " + ex.toString());
				
			}
			
		}
		else {
			if ( MyLog.DEBUG ) MyLog.d(TAG, "onReceive: STATE="+sState);
		}
	}
}
