/*
 * Handles push messages delivered through the GcmIntentService base: onMessage reads the type from
 * the "mt" extra and hands the intent to one handler per type. Handlers turn extras into local
 * records in BCMDB for calls and SMS, fetch data from the server through BcmSyncUtils or
 * VRRequest, post notifications, place a call or store the log level. After a new call or a new
 * message, the handler sends an app-wide broadcast so that screens can refresh. An exception
 * thrown by a handler is caught and logged in onMessage, which ends the handling of that one
 * message.
 */
package com.norrolor.android.bca.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.ui.screen.util.BCANotifications;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.api.vr.VRActivity;
import com.norrolor.api.vr.VRActivityListResponse;
import com.norrolor.api.vr.VRRequest;
import com.norrolor.api.vr.VRSms;
import com.norrolor.misc.SyncConstants;
import com.norrolor.service.GcmIntentService;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;

/**
 * Process messages sent via GCM
 */
public class BcmGcmIntentService extends GcmIntentService
{
	public static String	TAG				= "BtGcmIntSvc";

	public BcmGcmIntentService(String sName)
	{
		super(sName);
		if(MyLog.INFO)MyLog.i(TAG, "Constructed:name="+MyUtils.STR(sName));
	}

	public BcmGcmIntentService()
	{
		if(MyLog.INFO)MyLog.i(TAG, "Constructed");
	}

	/**
	 * The following message types are handled
	 * newcall - When a new call is received
	 * ping - only logged
	 * acctstat - ignored
	 * alert - post an alert notification
	 * fwdoff - dial the unfwd number
	 * sms - new sms threads
	 * sync - sync the part given by the mode, everything by default
	 * newmsg - a new message has arrived
	 * debug - set the debug level
	 */
	@Override
	protected void onMessage(Context context, Intent intent)
	{
		// The base class sees every message first, including messages with no type or an unknown
		// type.
		super.onMessage(context, intent); 
		if(MyLog.INFO)MyLog.i(TAG,"onMessage:");
		if (intent != null)
		{
			String sMsgType = null;

			try
			{
				if(MyLog.DEBUG){
				}
				
				// If the intent has no extras, getExtras() returns null and the resulting
				// NullPointerException lands in the catch below, so the message is only logged.
				sMsgType = intent.getExtras().getString("mt");
				if(MyLog.INFO)MyLog.i(TAG,"onMessage: msgtype="+MyUtils.STR(sMsgType));
				// A message without a type is dropped. Matching below is exact and case-sensitive,
				// so "Sync" falls to the unhandled branch.
				if (sMsgType == null)
				{
					if(MyLog.INFO)MyLog.i(TAG,"Missing message type skip processing");
				}
				else

				if (sMsgType.equals("newcall"))
				{
					newCall(context,intent);
				}
				else
				if (sMsgType.equals("ping"))
				{
					if(MyLog.WARNING)MyLog.w(TAG, "PING");
				}
				else
				if (sMsgType.equals("acctstat"))
				{
					/**
					 * Account status messages are ignored
					 */
				}
				else
				if (sMsgType.equals("alert"))
				{
					/**
					 * Post an alert
					 */
					alert(context,intent);
				}
				else
	                if (sMsgType.equals("fwdoff")) {
	                    forwardOff(context, intent);
	                }
					else
				if (sMsgType.equals("sms"))
				{
					newSms(context,intent);
				} 
				else
				if (sMsgType.equals("sync"))
				{
					sync(context,intent);
				}
				else
				if (sMsgType.equals("newmsg"))
				{
					/**
					 * New message has arrived.
					 */
					newMessage(context,intent);
				}
				else
				if (sMsgType.equals("debug"))
				{
					/**
					 * We are the debug message set the debug level
					 */
					debug(context,intent);
				}
				else
				{
					if(MyLog.INFO)MyLog.i(TAG,"Unhandled message type=" + sMsgType);
				}
			}
			catch (Exception ex)
			{
				// A failure in any handler, such as a missing extra, ends processing of this
				// message only, and the service keeps running for the next one.
				if(MyLog.ERROR)MyLog.e(TAG,"Trouble recv message MT=" + MyUtils.STR(sMsgType) + " ex=" + ex);
			}
		}
	}

	/***
	 * Process a new call message
	 * 
	 * @param context
	 * @param intent
	 */
	protected void newCall(Context context, Intent intent)
	{
		if(MyLog.ERROR){
		}
		
		
		String sCallTime = intent.getExtras().getString("ti");
		String sCallId14 = intent.getExtras().getString("ci");
		// Only ids longer than 14 characters are cut: a 20-character id keeps its first 14, while
		// an id of 14 characters or fewer, or null, passes unchanged. The result is the key for
		// the duplicate check below.
		if (sCallId14 != null && sCallId14.length() > 14 )
		{
			/**
			 * Keep only the first 14 characters of the call id.
			 */
			String sCallIdBefore = sCallId14; 
			sCallId14 = sCallId14.substring(0, 14);
			if(MyLog.INFO)MyLog.d(TAG, "newCall:Shrinking callId:"+sCallIdBefore+" after:"+sCallId14);
		}
		String sAni = intent.getExtras().getString("ani");
		String sDnis = intent.getExtras().getString("dnis");
		String sEventFeed = intent.getExtras().getString("feed");
		String sCallerName = intent.getExtras().getString("name");
		String sAddrBkId = intent.getExtras().getString("abid");
		// The cast keeps only the low 32 bits of the parsed long, so an id beyond int range wraps
		// around.
		int iAddrBkId = (int)MyUtils.getLong(sAddrBkId);; 
		String sCallerLocation = intent.getExtras().getString("loc");

		if(MyLog.WARNING)MyLog.w(TAG, "onMsg:newcall ani="+MyUtils.STR(sAni)+ " dnis="+MyUtils.STR(sDnis) + " callid="+MyUtils.STR(sCallId14));

		if(MyLog.INFO)MyLog.i(TAG,	
				"newCall: callTime="+MyUtils.STR(sCallTime) +
				" callId="+MyUtils.STR(sCallId14) +
				" ani" + MyUtils.STR(sAni) +
				" dnis="+MyUtils.STR(sDnis)+
				" evtFeed="+MyUtils.STR(sEventFeed)+
				" callerName="+MyUtils.STR(sCallerName)+
				" iAddrbk="+iAddrBkId+
				" sAddrbk="+MyUtils.STR(sAddrBkId)+
				" callLoc="+MyUtils.STR(sCallerLocation)
		);

		VRActivity vrAct = new VRActivity();
		// The "ti" extra is parsed as a number and stored as the start of the activity.
		long lStartEpoch = MyUtils.getLong(sCallTime);
		vrAct.setStart(lStartEpoch);
		vrAct.setAID(sCallId14);
		vrAct.setTNUM(sAni);
		vrAct.setCallerLocation(sCallerLocation);
		vrAct.setCustomerName(sCallerName);
		vrAct.setType("callin");
		vrAct.setAddrBkId(iAddrBkId);

		BCMDB bcmDb = BCMDB.getInstance(context);
		bcmDb.open();

		// The same state value 3 is passed for the SMS records that newSms creates; no other state
		// is chosen here.
		int iState = 3;
		// A repeated push for the same call id leaves the existing row untouched, so duplicate
		// deliveries create only one call.
		boolean bHasCall = bcmDb.hasCall(sCallId14);
		if (bHasCall == false)
		{
			bcmDb.createCall(vrAct, iState);
		}


		// The database is closed before the address book and event reader steps, which do not use
		// this handle.
		bcmDb.close();
		/**
		 * Add the caller to the address book.
		 */
		BCAUtils.addCustomerToAddressBook(context, sAni);

		BCAUtils.startEventReader(context,"C2dmRcvr");
		
		/**
		 * Now we tell people to refresh the incoming calls screen.
		 */
		Intent newCallIntent = new Intent("com.norrolor.android.bca.intent.NEW_CALL");

		context.sendBroadcast(newCallIntent);		

	}

	protected void alert(Context context, Intent intent)
	{
		String sNotificationText = intent.getExtras().getString("ntitle");
		String sContentTitle = intent.getExtras().getString("ctitle");
		String sContentText = intent.getExtras().getString("ctxt");
		String sDialogTitle = intent.getExtras().getString("atitle");
		String sDialogText = intent.getExtras().getString("atxt");
		if(MyUtils.notEmpty(sDialogTitle) && MyUtils.notEmpty(sDialogText))
		{
		}

		// Each display field falls back to a default when empty: the app name for the ticker text,
		// "Account Update" for the title and an empty string for the body. A message that carries
		// none of them still shows a notification.
		if(MyUtils.isEmpty(sNotificationText))
		{
			sNotificationText=context.getString(R.string.app_name);
		}
		if(MyUtils.isEmpty(sContentTitle))
		{
			sContentTitle="Account Update";
		}
		if(MyUtils.isEmpty(sContentText))
		{
			sContentText="";
		}		


		BCANotifications.showAlertNotification(context, sNotificationText, sContentTitle, sContentText);

	}


    /**
     * Call the unfwd number
     *
     * @param context
     * @param intent
     */
	protected void forwardOff(Context context, Intent intent)
	{
        // The number in the message wins. The stored unfwd digits from BCAPreference are used only
        // when the message carries none or an empty one.
        String sUnFwd = intent.getExtras().getString("un");
        if (MyUtils.isEmpty(sUnFwd)) {
            // Fall back to the stored unfwd digits
            if (MyLog.DEBUG) MyLog.d(TAG, "FwdOff missing new unfwd");
            sUnFwd = BCAPreference.getUnFwdDigits(context);


        }

        if (!MyUtils.isEmpty(sUnFwd)) {
            if (MyLog.DEBUG) MyLog.d(TAG, "dialing unfwd=" + sUnFwd);
            // Encoding escapes characters such as '#', which would otherwise end the number part
            // of a tel: URI and be read as a fragment.
            String sEncodedUri = Uri.encode(sUnFwd);

            // NEW_TASK is required because an activity is started from a service and not from an
            // activity. ACTION_CALL needs the CALL_PHONE permission, and a SecurityException
            // thrown here is caught in onMessage.
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + sEncodedUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        else {
            if (MyLog.DEBUG) MyLog.d(TAG, "FwdOff couldn't find a valid unfwd #");
        }


	}
	
	/**
	 * New sms, store each new sms of the threads and fetch its attachments if it has any.
	 * 
	 * @param context
	 * @param intent
	 */
	protected void newSms(Context context, Intent intent)
	{
		// The event reader is started for every sms message, before the payload is checked.
		BCAUtils.startEventReader(context,"onMsg:newsms");
		String sThreadInfo = intent.getExtras().getString("thread");
		String sTxt = intent.getExtras().getString("txt");
        /**
         * The attachment count is optional, if we fail to read it we go on without attachments.
         */
		int iNumAtts = 0;
		try
        {
			String sNumAtts = intent.getExtras().getString("na");
            iNumAtts = MyUtils.getInt(sNumAtts, 0);
        }
		catch(Exception ex)
        {
        	if(MyLog.DEBUG)MyLog.d(TAG, "Sms:missing num attachs");
        }

		if(sThreadInfo != null)
		{
			if(MyLog.INFO)MyLog.i(TAG, "onMesg:SMS: threadinfo="+sThreadInfo);

			// One VRSms object is re-initialised by init for each entry instead of a new object
			// being made per entry.
			VRSms vrSms = new VRSms();
			// The "thread" extra is a colon-separated list of entries, each a comma-separated
			// thread id, date and sms id. For example, "t1,500,s9:t2,600,s10" yields records s9
			// and s10. Entries with fewer than three fields are skipped.
			String asThreads[] = sThreadInfo.split(":");
			if(asThreads !=  null && asThreads.length > 0)
			{
				BCMDB bcmDb = BCMDB.getInstance(context);
				bcmDb.open();
				if(MyLog.INFO)MyLog.i(TAG, "onMesg:SMS: threadcount= "+asThreads.length);
				for(int i = 0; i < asThreads.length; i++)
				{
					sThreadInfo = asThreads[i];
					String asThreadInfo[] = sThreadInfo.split(",");
					if(asThreadInfo != null && asThreadInfo.length > 2)
					{
						String sThreadId = asThreadInfo[0];
						String sDateEpoch = asThreadInfo[1];
						// An entry for which getLong yields -1 is skipped without touching the
						// database.
						long lDateEpoch = MyUtils.getLong(sDateEpoch,-1);
						if(lDateEpoch != -1)
						{
							String sSmsId = asThreadInfo[2];

							if(MyUtils.notEmpty(sThreadId))
							{
								String sLocationForThread = BcmSyncUtils.getLocationForSMS(sSmsId,sThreadId, context);
								// The text and the attachment count belong to the whole message,
								// so every entry in it gets the same text and the same SYNCED or
								// PARTIAL state.
								SyncConstants.SyncState syncState = SyncConstants.SyncState.SYNCED;
								if(iNumAtts > 0){
									/**
									 * The attachments still have to be fetched
									 */
									syncState = SyncConstants.SyncState.PARTIAL;
								}
								vrSms.init(sSmsId,lDateEpoch,0,sTxt,sThreadId,sLocationForThread,3, syncState);

								// An id already in the database is left as it is, so a repeated
								// push neither stores the sms again nor starts another attachment
								// fetch.
								VRSms vrDbSms = bcmDb.fetchSms(vrSms.getId());
								if(vrDbSms == null)
								{
									BcmSyncUtils.processSms(context, bcmDb, vrSms, sLocationForThread);
                                    if(iNumAtts > 0){
                                    	// The single-message fetch starts only for newly stored
                                    	// records with a positive attachment count, and it is
                                    	// keyed by thread id and sms id.
                                    	BcmSyncUtils.FetchSingleSMSTask smtask = new BcmSyncUtils.FetchSingleSMSTask(context,sThreadId,sSmsId);
                                    	if(smtask != null){
                                    		smtask.execute((Void[])null);
                                    	}
                                    }
								}
								else
								{
									if(MyLog.ERROR_LOCAL)MyLog.le(TAG,"onMesg:SMS:we already have this sms, ignore it");
								}
							}
						}
					}
				}
				// The handle is closed once, after all entries, because the whole loop shares it.
				bcmDb.close();
			}
		}
	}


    /**
     * An empty or "full" mode fetches everything, each other known mode fetches one area, and an
     * unknown mode does nothing. bForce is passed for settings, customers and greetings, and
     * bRecentOnly false is passed for calls and sms.
     */
    protected void sync(Context context, Intent intent) {
        boolean bForce = true;
        boolean bRecentOnly = false;

        String sMode = intent.getExtras().getString("mode");
        if (MyUtils.isEmpty(sMode) || sMode.equals("full")) {
            BcmSyncUtils.fetchAll_NO_UI(context);
        } else if (sMode.equals("set")) {
            BcmSyncUtils.fetchSettings_NO_UI(context, bForce);
        } else if (sMode.equals("stat")) {
            /**
             * Get latest status
             */
            BcmSyncUtils.fetchStatusAANUM_NO_UI(context);
            /*
             * and with notes too
             */
            BcmSyncUtils.fetchStatusPreNotesArray_NO_UI(context);

        } else if (sMode.equals("cust")) {
            BcmSyncUtils.fetchCustomers_NO_UI(context, bForce);
        } else if (sMode.equals("gre")) {
            BcmSyncUtils.fetchGreetings_NO_UI(context, bForce);
        } else if (sMode.equals("call")) {
            BcmSyncUtils.fetchCalls_NO_UI(context, bRecentOnly);
            BcmSyncUtils.fetchMessageList_NO_UI(getApplicationContext());
        }
        else if (sMode.equals("sms")) {
            BcmSyncUtils.fetchSms_NO_UI(context, bRecentOnly);
        }
        /**
         * If we got a note we should fetch it now
         */
        else if (sMode.equals("note")) {
            BcmSyncUtils.fetchNoteList_NO_UI(context);
        }
    }
	
	protected void newMessage(Context context, Intent intent)
	{
		String sActivityId = intent.getExtras().getString("aid");
		String sMsgId	= intent.getExtras().getString("id");
		String sCallerId = intent.getExtras().getString("ca");

		if(MyLog.INFO)MyLog.i(TAG, "newMsg: actId="+MyUtils.STR(sActivityId)+" msgid="+MyUtils.STR(sMsgId)+" callerId"+MyUtils.STR(sCallerId));
		boolean bFound = false;
		// The server lookup runs only when the message names an activity id, and it authenticates
		// with the stored number and PIN.
		if(MyUtils.notEmpty(sActivityId))
		{
			String sNumber = BCAPreference.getNumber(context);
			String sPIN = BCAPreference.getPIN(context);

			VRActivityListResponse oActListResp = VRRequest.getActivity(sNumber, sPIN, sActivityId);
			if(oActListResp != null )
			{
				ArrayList<VRActivity> arActivityList = oActListResp.getActivityList();
				if(arActivityList != null && arActivityList.size() > 0)
				{
					for(VRActivity vrAct : arActivityList )
					{
						MyUtils.STR(vrAct.getType());
						int iStack = vrAct.getStack();
						// Only activities with a stack of 0 or below are written, each replacing
						// any stored row with state 0.
						if(iStack<=0)
						{
							MyUtils.STR(vrAct.getActId());
							String sAudioUrl = MyUtils.STR(vrAct.getAudioURL());
							if(MyUtils.notEmpty(sAudioUrl))
							{
								// bFound only feeds the log line below; it changes nothing that is
								// stored or shown.
								bFound = true;
							}
							BCMDB bcmDb = BCMDB.getInstance(context);
							bcmDb.open();
							bcmDb.replaceCall( vrAct , 0);
						}
					}
				}
			}
		}
		// The notification and the NEW_MESSAGE broadcast depend only on the caller id extra, not
		// on whether the activity lookup found anything.
		if(MyUtils.notEmpty(sCallerId))
		{
			BCANotifications.showNewMessageNotification(context, sCallerId);
			/**
			 * Now we tell people to refresh the incoming calls screen.
			 */
			Intent newMesgIntent = new Intent("com.norrolor.android.bca.intent.NEW_MESSAGE");

			context.sendBroadcast(newMesgIntent);		
		}
		else 
		{
			if(MyLog.INFO)MyLog.i(TAG,"newMsg Error callerID="+ MyUtils.STR(sCallerId)+"found="+ bFound);
		}
	}
	
	/**
	 * Debug is called with a loglevel, which is stored as the debug level.
	 * @param context
	 * @param intent
	 */
	protected void debug(Context context, Intent intent)
	{
		// A positive level is logged as enabling and zero or a negative level as disabling, but
		// the value is stored either way.
		int iLevel = MyUtils.getInt(intent.getExtras().getString("loglevel"));
		if(iLevel > 0)
		{
			if(MyLog.WARNING)MyLog.w(TAG,"debug:enabling debug level="+iLevel);
		}
		else
		{
			if(MyLog.WARNING)MyLog.w(TAG,"debug:disabling debug level="+iLevel);			
		}
		BCAPreference.setDebugLevel(context, iLevel);
	}
}
