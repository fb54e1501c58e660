/*
 * Handles push messages from the C2DM service. onRegistered reports a new registration id to the
 * application server with the stored account number, PIN and client version, and saves it only if
 * the server echoes the same id. onMessage dispatches each message on its type extra. Depending on
 * the type, it writes calls or SMS into the BCMDB database, updates preferences, shows
 * notifications, dials a number or starts background fetches. The newcall and sms branches end by
 * broadcasting an intent, and the newmsg branch broadcasts when a message is found. Any exception
 * in onMessage is caught and logged.
 */
package com.norrolor.android.bca;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.ui.screen.util.BCANotifications;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.api.csf.CSFRegistrationIdResponse;
import com.norrolor.api.csf.CSFRequest;
import com.norrolor.api.vr.VRActivity;
import com.norrolor.api.vr.VRActivityListResponse;
import com.norrolor.api.vr.VRRequest;
import com.norrolor.api.vr.VRSms;
import com.norrolor.misc.SyncConstants;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;

//
// CLASS: C2DMReceiver - receives C2DM messages from server
//
public class C2DMReceiver extends C2DMBaseReceiver {
	
	/**
	 * Log tag for every log call here; Log.isLoggable also checks it before the sync debug line.
	 */
	static final String TAG = "C2DMReceiver";
	
	/**
	 * Constructor.
	 */	
	public C2DMReceiver() {
		// The base receiver is given the sender account defined in Config.
		super(Config.C2DM_SENDER);
		if (MyLog.INFO) MyLog.i(TAG, "C2DMReceiver:Constructed");
	}
	
	//
	// METHOD:onError
	//
	@Override
	public void onError(Context ctx, String errorId) {
		// Registration errors are only logged; nothing is retried or stored here.
		if (MyLog.INFO) MyLog.i(TAG, "onError:Messaging registration error:" + MyUtils.STR(errorId));		
	}

	
	//
	// METHOD: onMessage
	//
	@Override
	protected void onMessage(Context ctx, Intent intent) {
		if (MyLog.INFO) MyLog.i(TAG, "onMessage:");
		// A null intent is logged and ignored. A non-null intent without extras makes getExtras()
		// return null, and the resulting NullPointerException ends in the catch at the bottom.
		if (intent == null) {
			Log.d(TAG, "onMessage invalid intent\n");
		} else {
			String msgType = null;
			String account = "";
			// These defaults are read only by the newcall branch, which overwrites them from the
			// extras.
			String callId="", callTime="", ani="", dnis="";
			String sEventFeed="", sCallerName="", sCallerLocation="";
			String sAddrBkId="";
			int iAddrBkId             = 0;

			try {
				if (MyLog.DEBUG) AndroidUtils.LogExtras("C2MDRecv", intent); 

				account = intent.getExtras().getString(Config.C2DM_ACCOUNT_EXTRA);
				String message = intent.getExtras().getString(Config.C2DM_MESSAGE_EXTRA);
				// The account and message extras only feed this debug line, which runs only when
				// debug logging is enabled for TAG; they do not affect the dispatch below.
				if(Config.C2DM_MESSAGE_SYNC.equals(message) && account != null && Log.isLoggable(TAG, Log.DEBUG)) {
						Log.d(TAG,"Messaging request received for account " + account);
				}
        
				// proceed with message processing...
        
				msgType = intent.getExtras().getString(Config.C2DM_MESSAGE_TYPE_EXTRA);
				// Every type other than newcall, including handled ones such as sms, is logged at
				// warning level before dispatch.
				if (msgType != null && !msgType.equals(Config.C2DM_MESSAGE_TYPE_NEW_CALL)) {
					if (MyLog.WARNING) MyLog.w(TAG, "onMessage: msgtype=" + MyUtils.STR(msgType));
				} 
				
				// Without a type extra no branch runs.
				if (msgType == null) {
					if (MyLog.INFO) MyLog.i(TAG, "Missing message type skip processing");
				} 
				
				//
				// NEW CALL: Create a new call object for review
				//
				else if (msgType.equals(Config.C2DM_MESSAGE_TYPE_NEW_CALL)) {
					callTime     = intent.getExtras().getString(Config.C2DM_MESSAGE_TIME_EXTRA);
					callId       = intent.getExtras().getString(Config.C2DM_CALL_ID_EXTRA);
					// Keep only the first 14 characters of the call id
					if (callId != null && callId.length() > 14) {
						String before = callId;
						// Ids longer than 14 characters are cut to their first 14; a 20-character
						// id keeps characters 0 to 13. The truncated id is used both for the
						// duplicate check and as the stored activity id.
						callId = callId.substring(0,14);
						if (MyLog.INFO) MyLog.d(TAG, "newCall:Shrinking callId:" + before + " after:" + callId);
					}
					
					ani          = intent.getExtras().getString(Config.C2DM_ANI_EXTRA);
					dnis         = intent.getExtras().getString(Config.C2DM_DNIS_EXTRA);
					sEventFeed   = intent.getExtras().getString(Config.C2DM_EVENT_FEED_EXTRA);
					sCallerName  = intent.getExtras().getString(Config.C2DM_NAME_EXTRA);
					sAddrBkId    = intent.getExtras().getString(Config.C2DM_ADDRBKID_EXTRA);
					// The address book id arrives as a string; it is parsed to a long and cast to
					// int for setAddrBkId.
					iAddrBkId    = (int)MyUtils.getLong(sAddrBkId);
					sCallerLocation = intent.getExtras().getString(Config.C2DM_LOCATION_EXTRA);
					if (MyLog.WARNING) MyLog.w(TAG, "onMsg:newcall ani=" + MyUtils.STR(ani) + " dnis=" + MyUtils.STR(dnis) + " callid=" + MyUtils.STR(callId) );
					if (MyLog.INFO) MyLog.i(TAG, "newCall: callTime="+MyUtils.STR(callTime) + " callId=" + MyUtils.STR(callId) + " ani" + MyUtils.STR(ani) + 
							 			" dnis="+MyUtils.STR(dnis) + " evtFeed="+ MyUtils.STR(sEventFeed) + " callerName="+MyUtils.STR(sCallerName) + 
							 			" iAddrbk=" + iAddrBkId + " sAddrbk="+ MyUtils.STR(sAddrBkId) +  " callLoc="+MyUtils.STR(sCallerLocation));
					
					// Create a call activity from the pushed data
					VRActivity oActivity = new VRActivity();
					// The pushed time string is parsed to a long and stored unchanged as the
					// activity start.
					long lSecs = MyUtils.getLong(callTime);
					oActivity.setStart(lSecs);
					oActivity.setAID(callId);
					oActivity.setTNUM(ani);
					oActivity.setCallerLocation(sCallerLocation);
					oActivity.setCustomerName(sCallerName);
					// Pushed calls are always recorded with type callin.
					oActivity.setType("callin");
					oActivity.setAddrBkId(iAddrBkId);
					int iState = 3;  // initially
			 		BCMDB oDB = BCMDB.getInstance(ctx);
			 		oDB.open();
			 		// Checking first keeps a repeated push for the same call id from creating a
			 		// second row. A duplicate still goes through the address book, event reader
			 		// and broadcast steps below.
			 		boolean hasCall = oDB.hasCall(callId);
			 		if (!hasCall) {
			 			oDB.createCall(oActivity, iState);
			 		}
			 		// The database is closed once the insert check is done, before the steps that
			 		// do not use it.
			 		oDB.close();
			 		
			 		//
			 		// Add the customer to the address book.
			 		//
			 		BCAUtils.addCustomerToAddressBook(ctx, ani);
			 		
		 			// start the event reader
		 			BCAUtils.startEventReader(ctx, "C2dmRcvr");
			 		// notify listeners of the new call
			        Intent callBroadcast = new Intent("com.norrolor.android.bca.intent.NEW_CALL");
		            // The broadcast carries no extras; the call data reaches other code only
		            // through the database.
		            ctx.sendBroadcast(callBroadcast);
		            
				} 
				
				//
				// PING: server ping message
				//
				else if (msgType.equals(Config.C2DM_MESSAGE_TYPE_PING)) {
					// Pings are only logged, and only at debug level.
					if (MyLog.DEBUG) MyLog.d(TAG, "PING");
				} 
				
				//
				// REPORT: only logged
				//
				else if (msgType.equals(Config.C2DM_MESSAGE_TYPE_REPORT)) {
					// Report messages are logged and nothing else.
					if (MyLog.WARNING) MyLog.w(TAG, "Reporting");
				} 
				
				//
				// STAT: account status update, ignored
				//
				else if (msgType.equals(Config.C2DM_MESSAGE_TYPE_STAT)) {
				} 
				
				//
				// ALERT: Send the alert notification and store the dialog info if supplied
				//
				else if (msgType.equals(Config.C2DM_MESSAGE_TYPE_ALERT)) {
					String sNotificationText = intent.getExtras().getString(Config.C2DM_ALERT_NOTIFICATION_TEXT);
					String sContentTitle     = intent.getExtras().getString(Config.C2DM_ALERT_CONTENT_TITLE);
					String sContentText      = intent.getExtras().getString(Config.C2DM_ALERT_CONTENT_TEXT);
					String sAppDialogTitle   = intent.getExtras().getString(Config.C2DM_ALERT_APP_DIALOG_TITLE);
					String sAppDialogText    = intent.getExtras().getString(Config.C2DM_ALERT_APP_DIALOG_TEXT);
					// The dialog info is stored only when both its title and text are present.
					// This check is independent of the notification check below, so one message
					// can trigger either, both or neither.
					if (MyUtils.notEmpty(sAppDialogTitle) && MyUtils.notEmpty(sAppDialogText)) {
						BCAPreference.setAlertDialogInfo(ctx, sAppDialogTitle, sAppDialogText);
					}
					// The notification needs all three of its strings to be non-empty.
					if (MyUtils.notEmpty(sNotificationText) && MyUtils.notEmpty(sContentTitle) && MyUtils.notEmpty(sContentText)) {
						BCANotifications.showAlertNotification(ctx, sNotificationText, sContentTitle, sContentText);
					}
				}
				
				//
				// FWDOFF: Dial out the new unfwd digits if supplied, else the stored unforward digits
				//
				else if (msgType.equals(Config.C2DM_MESSAGE_TYPE_FWDOFF)) {
					// The pushed number takes priority; when it is empty, the unforward digits
					// stored in preferences are used.
					String sUnFwdNumber      = intent.getExtras().getString(Config.C2DM_UNFWD_EXTRA);
					if (MyUtils.isEmpty(sUnFwdNumber)) {
						if (MyLog.DEBUG) MyLog.d(TAG, "FwdOff missing new unfwd");
						sUnFwdNumber = BCAPreference.getUnFwdDigits(ctx);
					}
					// When both sources are empty, nothing is dialed.
					if (!MyUtils.isEmpty(sUnFwdNumber)) {
						if (MyLog.DEBUG) MyLog.d(TAG, "dialing unfwd=" + sUnFwdNumber);
						// Uri.encode escapes characters such as '#', which would otherwise be read
						// as a URI fragment in the tel: URI.
						String sEncodedPhone = Uri.encode(sUnFwdNumber);
						// ACTION_CALL places the call directly and needs the CALL_PHONE
						// permission. NEW_TASK is required because the activity is started from a
						// service rather than an activity.
						startActivity(new Intent(Intent.ACTION_CALL, 
							       	       Uri.parse("tel:"+sEncodedPhone)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					} else {
						if (MyLog.DEBUG) MyLog.d(TAG, "FwdOff couldn't find a valid unfwd #");
					}
				}
				
				//
				// SMS: Store the new sms and send out a notification.
				//
				else if (msgType.equals(Config.C2DM_MESSAGE_TYPE_SMS)) {
 					// The force-sync flag is set before any extras are parsed, so it is recorded
 					// even if later steps fail.
 					BCAPreference.setForceSyncSms(ctx, true);
 					
					// Send out notification of new sms
 					String sSmsText  = intent.getExtras().getString(Config.C2DM_TXT_EXTRA);
 					String sThreadInfo = intent.getExtras().getString(Config.C2DM_THREAD_EXTRA);
 					int iNumAtts = 0;
 					// Any exception while reading or parsing the na extra leaves the attachment
 					// count at 0 instead of aborting the branch.
 					try {
 						String sNumAtts  = intent.getExtras().getString("na");
 						iNumAtts = MyUtils.getInt(sNumAtts, 0);
 					} catch (Exception ex) {
 						if (MyLog.DEBUG) MyLog.d(TAG, "Sms:missing num attachs");
 					}
 					
 					// Without both text and thread info nothing is stored locally, and only the
 					// fetches below run.
 					if (MyUtils.notEmpty(sSmsText) && MyUtils.notEmpty(sThreadInfo)) {
 						if (MyLog.WARNING) MyLog.w(TAG, "onMesg:newsms:creating:threadinfo="+MyUtils.STR(sThreadInfo));
 						// Multiple thread groups are separated by ':'
 						String[] asThreads = sThreadInfo.split(":");
 						// Only thread info with exactly one ':'-separated group is stored. For
 						// example, 'a,b,c:d,e,f' gives 2 groups and is only logged.
 						if (asThreads != null && asThreads.length == 1) {
 							sThreadInfo = asThreads[0];
 							// The group is split on commas. For example, '555,123,77' gives phone
 							// 555, date 123 and id 77; further fields are ignored.
 							String[] asThreadInfo = sThreadInfo.split(","); 
 							// length > 2 means at least the three fields phone, date and id are
 							// present.
 							if (asThreadInfo != null && asThreadInfo.length > 2) {
 								// Make sure we have at least number, epoch date and message id
 								String sPhone   = asThreadInfo[0];
 								String sEpochDate = asThreadInfo[1];
 								String sId      = asThreadInfo[2];
 								// Phone and id must be non-empty. An empty date is allowed and
 								// leaves epochDate at 0.
 								if (MyUtils.notEmpty(sPhone) && MyUtils.notEmpty(sId)) {
 									// Make sure date is valid
 									long epochDate = 0;
 									if (MyUtils.notEmpty(sEpochDate)) {
 										epochDate = MyUtils.getLong(sEpochDate);
 									}
 									// Create and database an SMS 
 									VRSms oSms = new VRSms();
 									// Fixed values passed to init for a pushed SMS: empty
 									// location, direction 0 and call state 3.
 									String sSmsLocation = "";
 									int    iSmsDirection = 0;
 									int    iSmsCallState = 3;
 									SyncConstants.SyncState syncState = SyncConstants.SyncState.SYNCED;
 									// Any attachment marks the SMS PARTIAL instead of SYNCED; for
 									// example, na='2' gives PARTIAL.
 									if (iNumAtts > 0) syncState = SyncConstants.SyncState.PARTIAL;
 									oSms.init(sId, epochDate, iSmsDirection, sSmsText, sPhone, sSmsLocation, iSmsCallState, syncState);
 									
					 				BCMDB oDB = BCMDB.getInstance(ctx);
					 				oDB.open();
										// The notification is shown only after a successful
										// insert, so it refers to an SMS that is already stored.
										boolean bResult = oDB.createSms(oSms);
										if (bResult) {
											// Display the notification now that we've inserted
											BCANotifications.showSMSNotification(ctx, oSms);
										} else {
											if (MyLog.WARNING) MyLog.w(TAG, "onMesg:SMS:couldn't create sms threadinfo=" + MyUtils.STR(sThreadInfo));
										}
 								} else {
 									if (MyLog.WARNING) MyLog.w(TAG, "onMesg:SMS:couldn't create sms threadinfo=" + MyUtils.STR(sThreadInfo));
 								}
 							} else {
 								if (MyLog.WARNING) MyLog.w(TAG, "onMesg:SMS:missing number/id threadinfo=" + MyUtils.STR(sThreadInfo));
 							}
 						} else {
 							if (MyLog.WARNING) MyLog.w(TAG, "onMesg:SMS:couldn't parse threads=" + MyUtils.STR(sThreadInfo));
 						}
 					} else {
 						if (MyLog.WARNING) MyLog.w(TAG, "onMesg:newsms:fetching:threadinfo="+MyUtils.STR(sThreadInfo));
 					}
 					
 					//
 					// Fetch the recent SMS list and the customers.
 					//
 						BcmSyncUtils.fetchSms_NO_UI(ctx, true);
 						// This fetch and the SMS fetch above run for every sms push, even when
 						// nothing was stored locally. The SMS fetch passes true and the customer
 						// fetch passes false as the second argument.
 						BcmSyncUtils.fetchCustomers_NO_UI(ctx, false);
					
 					// start the event reader
 					BCAUtils.startEventReader(ctx, "onMsg:newsms");

 					// notify listeners of the new SMS
 					Intent smsIntent = new Intent("com.norrolor.android.bca.intent.NEW_SMS");
 					// The broadcast carries no extras and is sent after the fetches are started.
 					ctx.sendBroadcast(smsIntent);
				} 
				
				
				//
				// SYNC: Something from the server has updated on server, download
				//
				else if (msgType.equals(Config.C2DM_MESSAGE_TYPE_SYNC)) {
					boolean bForceSync   = true;
					// bForceSync (true) goes to the settings, greeting and customer fetches;
					// bDeleteBefore (false) goes to the call and SMS fetches.
					boolean bDeleteBefore = false;
					String mode = intent.getExtras().getString(Config.C2DM_MODE_EXTRA);
					// A missing or empty mode counts as a full sync. A mode matching none of the
					// checks below does nothing.
					if (MyUtils.isEmpty(mode) || mode.equals(Config.C2DM_MODE_FULL)) {
						// Fetch all information 
						BcmSyncUtils.fetchAll_NO_UI(ctx);
					} else if (mode.equals(Config.C2DM_MODE_SETTINGS)) {
						BcmSyncUtils.fetchSettings_NO_UI(ctx, bForceSync);
					} else if (mode.equals(Config.C2DM_MODE_STATUS)) {
						BcmSyncUtils.fetchStatusAANUM_NO_UI(ctx);
						// Status mode runs two fetches in a row.
						BcmSyncUtils.fetchStatusPreNotesArray_NO_UI(ctx);
					} else if (mode.equals(Config.C2DM_MODE_GREETING)) {
						BcmSyncUtils.fetchGreetings_NO_UI(ctx, bForceSync);
					} else if (mode.equals(Config.C2DM_MODE_CALL)) {
						BcmSyncUtils.fetchCalls_NO_UI(ctx, bDeleteBefore);
						// Call mode also refreshes the message list, passing the application
						// context instead of ctx.
						BcmSyncUtils.fetchMessageList_NO_UI(getApplicationContext());
					} else if (mode.equals(Config.C2DM_MODE_SMS)) {
						BcmSyncUtils.fetchSms_NO_UI(ctx, bDeleteBefore);
					} else if (mode.equals(Config.C2DM_MODE_NOTE)) {
						BcmSyncUtils.fetchNoteList_NO_UI(ctx);
					} else if (mode.equals(Config.C2DM_MODE_CUST)) {
						BcmSyncUtils.fetchCustomers_NO_UI(ctx, bForceSync);
					}
				} 
				
				//
				// NEW_MESSAGE: Received push to fetch a new message
				//
				else if (msgType.equals(Config.C2DM_MESSAGE_TYPE_NEW_MESSAGE)) {
					String sActivityId = intent.getExtras().getString(Config.C2DM_MESSAGE_ACTIVITY_ID_EXTRA);
					String sMesgId = intent.getExtras().getString(Config.C2DM_MESSAGE_ID_EXTRA);
					String sCallerId = intent.getExtras().getString(Config.C2DM_CALLER_ID_EXTRA);
					if (MyLog.INFO) MyLog.i(TAG, "newMsg: actId=" + MyUtils.STR(sActivityId) + " msgid=" + MyUtils.STR(sMesgId) + " callerId" +MyUtils.STR(sCallerId)) ;
					// Fetch the activity details and save the recording
					boolean bFound = false;
					// Without an activity id nothing is fetched, so bFound stays false and no
					// notification follows.
					if (MyUtils.notEmpty(sActivityId)) {
						String sAccount = BCAPreference.getNumber(ctx);
						String sPIN     = BCAPreference.getPIN(ctx);
						// The activity is requested synchronously, using the stored account number
						// and PIN.
						VRActivityListResponse oActListResp = VRRequest.getActivity(sAccount, sPIN, sActivityId);
						if (oActListResp != null) {
							ArrayList<VRActivity> arList = oActListResp.getActivityList();
							if (arList != null && arList.size() > 0) {
								for (VRActivity act : arList) {
									String sType = MyUtils.STR(act.getType());
									// Only activities with a stack value of 0 or less are saved.
									// Each replaces the stored call for that activity, with 0 as
									// the second argument.
									if (act.getStack() <= 0) {
										String sId = MyUtils.STR(act.getActId());
										String sUrl = MyUtils.STR(act.getAudioURL());
										// bFound becomes true if any saved activity has a
										// non-empty audio URL.
										if (MyUtils.notEmpty(sUrl)) bFound = true;
										BCMDB oDB = BCMDB.getInstance(ctx);
										oDB.open();
										oDB.replaceCall(act, 0);
									}
								}
							}
						}
					}
					// If found, notify for pop & alert
					if (MyUtils.notEmpty(sCallerId) && bFound) {
						// Show notification
						BCANotifications.showNewMessageNotification(ctx, sCallerId);
						
						// The notification and broadcast need both a caller id and a saved
						// activity with audio; otherwise only the log line below runs.
						Intent newMessageIntent = new Intent("com.norrolor.android.bca.intent.NEW_MESSAGE");
						ctx.sendBroadcast(newMessageIntent);
					} else {
						if (MyLog.INFO) MyLog.i(TAG, "newMsg Error callerID=" + MyUtils.STR(sCallerId) + "found="+bFound);
					}
				} 
				
				//
				// DEBUG: Receive request to turn up debug level on client
				//
				else if (msgType.equals(Config.C2DM_MESSAGE_TYPE_DEBUG)) {
					String sData = intent.getExtras().getString(Config.C2DM_DEBUG_LEVEL_EXTRA_INT);
					int iDebugLevel = MyUtils.getInt(sData);
					if (iDebugLevel > 0) {
						if (MyLog.WARNING) MyLog.w(TAG, "debug:enabling debug level="+iDebugLevel);
					} else {
						if (MyLog.WARNING) MyLog.w(TAG, "debug:disabling debug level="+iDebugLevel);
					}
					// The parsed level is stored whether it enables (above 0) or disables (0 or
					// below) debugging.
					BCAPreference.setDebugLevel(ctx, iDebugLevel);
				}
				
				
				else {
					// Types defined in Config but handled by no branch, such as newnum, newfwd and
					// transc, are only logged here.
					if (MyLog.INFO) MyLog.i(TAG, "Unhandled message type="+msgType);
				}
			}
			catch (Exception ex) {
				// Catches exceptions from every branch above, including a missing extras bundle,
				// so one bad message is logged instead of propagating.
				if (MyLog.ERROR) MyLog.e(TAG,"Trouble recv message MT=" + MyUtils.STR(msgType) + " ex=" + ex);
			}
		}
	}
	 
	//
	// METHOD: onNewMessage
	//
	public void onNewMessage(Context ctx) {
		// Does not override the base receiver. It only logs, unconditionally and at error level,
		// without checking the MyLog flags.
		MyLog.e(TAG, "NewMessage");
		
	}

	//
	// METHOD: onRegistered
	//
	@Override
	public void onRegistered(Context ctx, String sRegId) {
		// The stored account number and PIN are sent to the server with the new id.
		String sAccount = BCAPreference.getNumber(ctx);
		String sPIN = BCAPreference.getPIN(ctx);
		
		// Retrieve version code to send to the application server.
		String clientVersion = AndroidUtils.getClientVersion(ctx);
		
		// The request is synchronous. A null response is treated as a failed request, and the last
		// HTTP response code is logged.
		CSFRegistrationIdResponse oRegIdResp = CSFRequest.setRegistrationId(sAccount, sPIN, sRegId, clientVersion); 
		if (oRegIdResp == null) {
			if (MyLog.ERROR) MyLog.e(TAG, "Failed to set RegistrationId:" + CSFRequest.getLastHttpResponseCode());
		} else {
			if (oRegIdResp.isSuccess()) { 
				String sTmpRegId = oRegIdResp.getRegistrationId();
				// The id is saved only when the server returns exactly the id it was sent; a
				// mismatch is logged and nothing is stored.
				if (sTmpRegId.equals(sRegId)) {
					BCAPreference.setRegistrationId(ctx, sRegId);
				} else {
					if (MyLog.ERROR) MyLog.e(TAG, "RegId ["+sRegId+"]!=["+sTmpRegId+"]");
				}
			} else {
				// An unsuccessful response is logged with its error code and message, and the id
				// is not stored.
				if (MyLog.ERROR) MyLog.e(TAG, ":regIdResp:Success:" + oRegIdResp.isSuccess() + " errcode:" + oRegIdResp.getErrorCode() + " errmsg:" + oRegIdResp.getErrorMessage());
			}
		}	
	}

	//
	// METHOD: onUnRegistered
	//
	public void onUnRegistered(Context ctx, String sRegistrationId) {
		// Unregistration is only logged; the stored registration id is left as it is.
		if (MyLog.INFO) MyLog.i(TAG, ":onUnReg:regid:" + MyUtils.STR(sRegistrationId));
	}	
	
}
