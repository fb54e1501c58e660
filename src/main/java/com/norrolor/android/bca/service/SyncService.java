package com.norrolor.android.bca.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.norrolor.misc.SyncConstants;
import com.norrolor.service.UniqueIntentService;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

/**
 * This is the service that runs sync operations
 */
public class SyncService extends UniqueIntentService
{
	private static final String tag = "SyncSvc";

	/**
	 * Created once per service instance and sent after each handled intent.
	 */
	private Intent intent_completed=new Intent("DATASET CHANGED INTENT");

	/**
	 * Decides whether a new intent merges with one already queued. Intents missing either extra
	 * count as having no operation and no element, so two such intents are equal. A queued FETCH
	 * of ALL absorbs any new FETCH or FETCH_RECENT, whatever its element. Otherwise both operation
	 * and element must match.
	 */
	@Override
	protected boolean isEqual(Intent newIntent, Intent queueIntent)
	{
		if ((newIntent == null) && (queueIntent == null))
			return true;

		if ((newIntent == null) || (queueIntent == null))
			return false;

		boolean okay = true; // default behavior is so equal
		{
			SyncConstants.SyncOperation newOper = null;
			SyncConstants.SyncElement newEle = null;
			String sNewOper = newIntent.getStringExtra("ServiceOperation");
			String sNewEle = newIntent.getStringExtra("ServiceElement");
			if( !MyUtils.isEmpty(sNewOper) && !MyUtils.isEmpty(sNewEle) )
			{
				// valueOf throws IllegalArgumentException for a name that is not an enum constant.
				newOper= SyncConstants.SyncOperation.valueOf(sNewOper);
				newEle= SyncConstants.SyncElement.valueOf(sNewEle);
			}

			SyncConstants.SyncOperation queueOper = null;
			SyncConstants.SyncElement queueEle = null;
			String sQueueOper = queueIntent.getStringExtra("ServiceOperation");
			String sQueueEle = queueIntent.getStringExtra("ServiceElement");
			if( !MyUtils.isEmpty(sQueueOper) && !MyUtils.isEmpty(sQueueEle) )
			{
				queueOper= SyncConstants.SyncOperation.valueOf(sQueueOper);
				queueEle= SyncConstants.SyncElement.valueOf(sQueueEle);
			}

			// the psuedo logic to filter or make equal while in queue so they get merged
			if( queueOper!=null && queueEle != null && newOper != null && newEle != null )
			{
				switch(queueOper)
				{
					// if we are looking at a queue of fetches
					case FETCH:
					{
						// if the queue element is all and the new ones is a normal ole fetch then equal it so it doesnt get thru
						if( queueEle==SyncConstants.SyncElement.ALL && (newOper==SyncConstants.SyncOperation.FETCH
								||newOper==SyncConstants.SyncOperation.FETCH_RECENT) )
							{if( MyLog.ERROR_LOCAL ) {MyLog.le(tag,"isEqual we have a fetch all in queue, so block all fetche with newele="+ MyUtils.STR(sNewEle));} return okay;}
					}
				}
			}

			if( newOper != queueOper || newEle != queueEle )
			{
				okay = false;
				if( MyLog.ERROR_LOCAL ) {MyLog.le(tag,"isEqual FALSE: oper="+ MyUtils.STR(sNewOper) +" ele="+ MyUtils.STR(sNewEle));}
			}
			else
			{
				if( MyLog.ERROR_LOCAL ) {MyLog.le(tag,"isEqual TRUE: oper="+ MyUtils.STR(sQueueOper) +" ele="+ MyUtils.STR(sQueueEle));}
			}
		}
		return okay;
	}

	/**
	 * Intents lacking an operation or element return early without the completed broadcast. Every
	 * other intent sends it after the work, even when the work failed.
	 */
	@Override
	protected void onHandleUniqueIntent(Intent intent)
	{
		lowerPriority();

		String soper = intent.getStringExtra("ServiceOperation");
		String sele = intent.getStringExtra("ServiceElement");
		String sCaller = intent.getStringExtra("ServiceCaller");

		if( MyLog.INFO ) MyLog.i(tag, "onHandInt soper=" + MyUtils.STR(soper) + " elmt=" + MyUtils.STR(sele)+" caller="+MyUtils.STR(sCaller));

		if( MyUtils.isEmpty(soper) || MyUtils.isEmpty(sele) )
			return;

		SyncConstants.SyncOperation oper= SyncConstants.SyncOperation.valueOf(soper);
		SyncConstants.SyncElement ele= SyncConstants.SyncElement.valueOf(sele);
		if( oper!=null && ele!=null )
		{
			workOnIntent(oper, ele);
		}

		if(null != intent_completed)
			sendBroadcast(intent_completed);
	}

	/**
	 * just optimizing the cpu
	 */
	protected void lowerPriority()
	{
		android.os.Process.myTid();
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
	}

	/**
	 * workOnIntent figures out what we should do and does it
	 */
	private void workOnIntent(SyncConstants.SyncOperation oper, SyncConstants.SyncElement ele)
	{
		switch(oper)
		{
			case FETCH:
				RunFetch(ele);
				break;

			case DELETE:
				RunDelete(ele);
				break;

			case FETCH_RECENT:
				RunFetchRecent(ele);
				break;

			case CREATE:
				RunCreate(ele);
				break;

			case UPDATE:
				RunUpdate(ele);
				break;

		}
	}

	/**
	 * Pushes all pending local changes first. If that push fails, nothing is fetched and false is
	 * returned. The &= operator still runs every later fetch after one fails, and the result is
	 * false if any step failed.
	 */
	private boolean RunFetch(SyncConstants.SyncElement ele)
	{
		boolean bForce=false;
		boolean bSendBroadcast=true;

		// fetch everything try to pull down
		boolean bRecentOnly=false;
		boolean retval;

		// push our local changes to server first
		retval = BcmSyncUtils.pushAllPendingChanges(getApplicationContext());

		if( retval )
		{
			switch(ele)
			{
				case SMS:
					retval &= BcmSyncUtils.fetchSms_NO_UI(getApplicationContext(),bRecentOnly);
					break;

				case CALLS:
					// Listeners get a changing broadcast before the fetch; the changed broadcast
					// follows in onHandleUniqueIntent.
					sendStartBroadcast("DATASET CHANGING INTENT RECENT");
					retval &= BcmSyncUtils.fetchCalls_NO_UI(getApplicationContext(), bRecentOnly);
					retval &= BcmSyncUtils.fetchMessageList_NO_UI(getApplicationContext());
					retval &= BcmSyncUtils.fetchSms_NO_UI(getApplicationContext(), bRecentOnly);
					break;
				case ACTIVITIES:
					sendStartBroadcast("DATASET CHANGING INTENT RECENT");
					retval &= BcmSyncUtils.fetchAll_NO_UI(getApplicationContext(),bSendBroadcast);
					break;
				case CONTACTS:
					sendStartBroadcast("DATASET CHANGING INTENT CONTACTS");
					retval &= BcmSyncUtils.fetchCustomers_NO_UI(getApplicationContext(),bForce);
					break;
				case SETTINGS:
					retval &= BcmSyncUtils.fetchSettings_NO_UI(getApplicationContext(), bForce);
					break;
				case NOTES:
					retval &= BcmSyncUtils.fetchNoteList_NO_UI(getApplicationContext());
					break;
				case GREETINGS:
					retval &= BcmSyncUtils.fetchGreetings_NO_UI(getApplicationContext(),bRecentOnly);
					break;
				case ALL:
					sendStartBroadcast("DATASET CHANGING INTENT RECENT");
					sendStartBroadcast("DATASET CHANGING INTENT NOTES");
					sendStartBroadcast("DATASET CHANGING INTENT CONTACTS");
					retval &= BcmSyncUtils.fetchAll_NO_UI(getApplicationContext(),bSendBroadcast);
					break;
				case APP_CONFIGS:
					retval &= BcmSyncUtils.fetchAppConfigs_NO_UI(getApplicationContext());
					// do this by default
					retval &= BcmSyncUtils.fetchOffers_NO_UI(getApplicationContext());
					break;

				case OFFERS:
					retval &= BcmSyncUtils.fetchOffers_NO_UI(getApplicationContext());
					retval &= BcmSyncUtils.fetchStatusAANUM_NO_UI(getApplicationContext());
					break;
			}
		}
		else
		{
			if( MyLog.ERROR ) MyLog.e(tag, "Push All Failed, unable to run fetch");
		}

		return retval;
	}

	/**
	 * Unlike RunFetch, the fetch runs even when the push fails. Elements without a case here, such
	 * as GREETINGS, OFFERS or APP_CONFIGS, only push.
	 */
	private boolean RunFetchRecent(SyncConstants.SyncElement ele)
	{
		// fetch only the recent changes
		boolean bRecentOnly=true;
		boolean retval;
		boolean bForce=false;

		// for SMS only push the pending SMS changes, otherwise push everything pending
		if(ele==SyncConstants.SyncElement.SMS)
			retval = BcmSyncUtils.pushAllPendingSmsChanges(getApplicationContext());
		else
			retval = BcmSyncUtils.pushAllPendingChanges(getApplicationContext());

		switch(ele)
		{
			case CALLS:
				sendStartBroadcast("DATASET CHANGING INTENT RECENT");
				retval &= BcmSyncUtils.fetchCalls_NO_UI(getApplicationContext(),bRecentOnly);
				retval &= BcmSyncUtils.fetchMessageList_NO_UI(getApplicationContext());
				break;
			case NOTES:
				sendStartBroadcast("DATASET CHANGING INTENT NOTES");
				retval &= BcmSyncUtils.fetchNoteList_NO_UI(getApplicationContext());
				break;
			case CONTACTS:
				sendStartBroadcast("DATASET CHANGING INTENT CONTACTS");
				retval &= BcmSyncUtils.fetchCustomers_NO_UI(getApplicationContext(),bForce);
				break;
			case ACTIVITIES:
				sendStartBroadcast("DATASET CHANGING INTENT RECENT");
				retval &= BcmSyncUtils.fetchAll_NO_UI(getApplicationContext());
				break;
			case SETTINGS:
				retval &= BcmSyncUtils.fetchSettings_NO_UI(getApplicationContext(), bForce);
				break;
			case SMS:
				retval &= BcmSyncUtils.fetchSms_NO_UI(getApplicationContext(),bRecentOnly);
				break;
			case ALL:
				sendStartBroadcast("DATASET CHANGING INTENT RECENT");
				sendStartBroadcast("DATASET CHANGING INTENT NOTES");
				sendStartBroadcast("DATASET CHANGING INTENT CONTACTS");
				retval &= BcmSyncUtils.fetchAll_NO_UI(getApplicationContext());
				break;
		}
		return retval;
	}

	private void sendStartBroadcast(String evt)
	{
		Intent intt = new Intent(evt);
		sendBroadcast(intt);
	}
	/**
	 * Same pushes as RunDelete, so ACTIVITIES also pushes activity changes, which RunCreate does
	 * not.
	 */
	private void RunUpdate(SyncConstants.SyncElement ele)
	{
		// for now we just do same as delete
		RunDelete(ele);
	}

	/**
	 * Push results are ignored, and elements without a case do nothing.
	 */
	private void RunDelete(SyncConstants.SyncElement ele)
	{
		// do any local changes to server
		switch(ele)
		{
			case ACTIVITIES:
				BcmSyncUtils.pushMessageStateChanges(getApplicationContext());
				BcmSyncUtils.pushActivityChanges(getApplicationContext());
				break;

			case NOTES:
				BcmSyncUtils.pushNoteChanges(getApplicationContext());
				break;

			case CONTACTS:
				BcmSyncUtils.pushContactChanges(getApplicationContext());
				break;

			case SMS:
				BcmSyncUtils.pushSMSChanges(getApplicationContext());
				BcmSyncUtils.pushLocalSms(getApplicationContext());
				break;

			case ALL:
				BcmSyncUtils.pushAllPendingChanges(getApplicationContext());
				break;
		}
	}

	private void RunCreate(SyncConstants.SyncElement ele)
	{
		// do any local changes to server
		switch(ele)
		{
			case ACTIVITIES:
				BcmSyncUtils.pushMessageStateChanges(getApplicationContext());
				break;

			case NOTES:
				BcmSyncUtils.pushNoteChanges(getApplicationContext());
				break;

			case CONTACTS:
				BcmSyncUtils.pushContactChanges(getApplicationContext());
				break;

			case SMS:
				BcmSyncUtils.pushLocalSms(getApplicationContext());
				break;

			case ALL:
				BcmSyncUtils.pushAllPendingChanges(getApplicationContext());
				break;
		}
	}

	//
	// these are the public entry points for the rest of the app
	// this should be the only global way to use this SyncService
	//
	public static void startSyncService(Context context, SyncConstants.SyncOperation syncOperation, SyncConstants.SyncElement syncElement, String sTag)
	{
		// A null operation or element leaves its extra out, and the service then drops the intent.
		// On Android 8.0 and later the work is enqueued under job id 2001, which
		// startSyncServiceDelayed shares.
		if( MyLog.WARNING_LOCAL ) MyLog.lw(tag, "startSyncService["+ MyUtils.STR(sTag)+"]:op="+String.valueOf(syncOperation));

		Intent msgIntent = new Intent(context, SyncService.class);
		msgIntent.setAction("android.intent.action.SYNC");
		if( syncOperation!=null )
			msgIntent.putExtra("ServiceOperation",syncOperation.toString());
		if( syncElement!=null )
			msgIntent.putExtra("ServiceElement",syncElement.toString());
		msgIntent.putExtra("ServiceCaller",sTag);

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			// android 8.0 and above: enqueue the work instead of starting the service
			enqueueWork(context, SyncService.class, 2001, msgIntent);
		}
		else
			context.startService(msgIntent);
	}

	public static void startSyncServiceDelayed(final Context context, final SyncConstants.SyncOperation syncOperation, final SyncConstants.SyncElement syncElement, final String sTag, int iMillisecondsInFuture)
	{
		// Arms a one-shot RTC alarm at now plus iMillisecondsInFuture, which does not wake the
		// device. The sync runs only when the alarm fires.
		if( MyLog.WARNING_LOCAL ) MyLog.lw(tag, "startSyncServiceDelayed:op="+String.valueOf(syncOperation));

		Intent msgIntent = new Intent(context, SyncService.class);
		msgIntent.setAction("android.intent.action.SYNC");
		if( syncOperation!=null )
			msgIntent.putExtra("ServiceOperation",syncOperation.toString());
		if( syncElement!=null )
			msgIntent.putExtra("ServiceElement",syncElement.toString());
		msgIntent.putExtra("ServiceCaller",sTag);


		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			// android 8.0 and above ignores startService for this service: the alarm enqueues the work
			mgr.set(AlarmManager.RTC, System.currentTimeMillis()+iMillisecondsInFuture, tag, new AlarmManager.OnAlarmListener() {
				public void onAlarm() { startSyncService(context, syncOperation, syncElement, sTag); }
			}, null);
		}
		else
		{
			PendingIntent delayedintent = PendingIntent.getService(context, 0, msgIntent, PendingIntent.FLAG_ONE_SHOT);
			mgr.set(AlarmManager.RTC, System.currentTimeMillis()+iMillisecondsInFuture, delayedintent);
		}
	}

	/**
	 * this is the new use model of this object, static startup in the the rest of the app so that the other code
	 * doesnt need to know anything abotu the bcasyncutils or andrioder sync adapter or anything more than the
	 * tag and the  type of action sync
	 *
	 * @param context
	 */
	public static void syncSms(Context context, String sTag)
	{
		if( MyLog.WARNING_LOCAL ) MyLog.lw(tag, "startSyncSms:"+ MyUtils.STR(sTag));
		// The caller tag reaches the service as SyncUtils: followed by sTag.
		startSyncService(context, SyncConstants.SyncOperation.FETCH, SyncConstants.SyncElement.SMS, "SyncUtils:"+sTag);
	}

	/**
	 * this is the new use model of this object, static startup in the the rest of the app so that the other code
	 * doesnt need to know anything abotu the bcasyncutils or andrioder sync adapter or anything more than the
	 * tag and the  type of action sync
	 *
	 * @param context
	 */
	public static void syncRecentSms(Context context, String sTag)
	{
		if( MyLog.WARNING_LOCAL ) MyLog.lw(tag, "startSyncRecentSms:"+ MyUtils.STR(sTag));
		// Same as syncSms, but FETCH_RECENT pushes only pending SMS changes before fetching.
		startSyncService(context, SyncConstants.SyncOperation.FETCH_RECENT, SyncConstants.SyncElement.SMS,"SyncUtils:"+sTag);
	}
}
