package com.norrolor.android.bca.ui.screen.util;

import android.content.Context;
import android.content.Intent;

import com.norrolor.android.bca.model.MyContact;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.ui.screen.SmsThreadListActivity;
import com.norrolor.android.bca.ui.screen.StartupActivity;
import com.norrolor.android.bca.util.NotificationUtils;
import com.norrolor.api.vr.VRSms;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

/**
 * Util to show notifications
 */
public class BCANotifications extends NotificationUtils {
	// log tag
	private static final String TAG = "NotifUtls";

	// notification id
	private static final int m_iNotificationID = 1;

	// startup activity
	private static final Class<StartupActivity> m_cStartupActivity = StartupActivity.class;

	// sms convo list activity
	private static final Class<SmsThreadListActivity> m_cSMSConvListActivity = SmsThreadListActivity.class;

	/**
	 * Reset Startup time to now.
	 * @param context application context
	 */
	public static void initNotifications(final Context context) {
		BCAPreference.setStartupTimeMs(context);
	}

	/**
	 * Show Sms notification.
	 * @param context application context
	 * @param vrSms vr sms object
	 */
	public static void showSMSNotification(final Context context, final VRSms vrSms) {
		if (vrSms == null) {
			if (MyLog.INFO) {
				MyLog.i(TAG, "showSmsNot:null");
			}
			return;
		}
		// The epoch is in seconds. The long literal keeps the product in long arithmetic:
		// 1,700,000,000 s gives 1,700,000,000,000 ms.
		final long lSmsDateMs = vrSms.getDateEpoch() * 1000L;
		final long lNowMs = System.currentTimeMillis();
		final long lMaxNewSmsMs = BCAPreference.getMaxAgeSmsMs(context);
		
		// reset
		if (BCAPreference.getStartupTimeMs(context) == 0L) {
			BCAPreference.setStartupTimeMs(context, lNowMs);
		}

		// skip notification for old sms
		if (lMaxNewSmsMs > 0L &&
			lNowMs - lSmsDateMs > lMaxNewSmsMs) {
			if (MyLog.INFO) {
				MyLog.li(TAG, "fetchSms:Skip Notif:old sms date="+
						MyUtils.getShortDate(vrSms.getDateEpoch(), true));
			}
			return;
		}

		// thread id
		String sThreadId = vrSms.getThreadId();
		BCMDB bcmDb = BCMDB.getInstance(context);
		bcmDb.open();

		// contact name
		String sContact = "";
		// The thread id is looked up as a phone number. With no contact or an empty display name,
		// the formatted number is used.
		if (MyUtils.notEmpty(sThreadId)) {
			final MyContact myContact = bcmDb.fetchContactByNumber(sThreadId);
			if (myContact != null) {
				sContact = myContact.getDisplayName();
			}
		}
		if (MyUtils.isEmpty(sContact)) {
			sContact = MyUtils.formatPhoneNumber2(sThreadId, true);
		}

		// notification
		final String sNotification = MyUtils.notEmpty(sContact) ? 
				"Business text from "+sContact : "Business text";

		// content text
		final CharSequence csContentTitle = sContact; 
		final CharSequence csContentText ="New Business Text Messages";

		// aggregation tag
		final String sAggregationTag = MyUtils.cleanPhoneNumber(sThreadId);

		// intent to open when user clicks on the notification
		final Intent intentSms = new Intent(context, m_cSMSConvListActivity);
		intentSms.putExtra("number", sAggregationTag);
		intentSms.putExtra("threadid", sAggregationTag);
		intentSms.putExtra("noparent", true);
		intentSms.setAction(sAggregationTag);
		showMessageNotification(context, sAggregationTag, sNotification, csContentTitle, csContentText, intentSms);
	}

	/**
	 * Show default new message notification that opens the app
	 */
	public static void showNewMessageNotification(final Context context, final String sPhoneNumber) {
		BCMDB bcmDb = BCMDB.getInstance(context);
		bcmDb.open();
		final MyContact myContact = bcmDb.fetchContactByNumber(sPhoneNumber);
		String sContact = "";
		if (myContact != null) {
			sContact = myContact.getDisplayName();
		}
		if (MyUtils.isEmpty(sContact)) {
			sContact = MyUtils.formatPhoneNumber2(sPhoneNumber, true);
		}
		final String sNotification = MyUtils.notEmpty(sContact) ? 
				"Business voicemail from "+sContact : "Business voicemail";
		
		final CharSequence csContentTitle = sContact; 
		final CharSequence csContentText ="New Business Voice Message";
		final Intent intent = new Intent(context, m_cStartupActivity);
		showMessageNotification(context, sNotification, csContentTitle, csContentText);
		if (MyLog.WARNING) {
			MyLog.w(TAG, "showNewMsgNot:num="+MyUtils.STR(sContact));
		}
	}

	/**
	 * Show Alert notifications
	 */
	public static void showAlertNotification
		(final Context context, final String sNotificationText,
		 final String sContentTitle, final String sContentText)
	{
		final Intent intent = new Intent(context, m_cStartupActivity);
		showMessageNotification(context, sNotificationText, sContentTitle, sContentText);
	}

	/**
	 * Show Simple Message Notification that is opened by default component activity
	 */
	public static void showMessageNotification
		(final Context context, final CharSequence csTickerText,
		 final CharSequence csContentTitle, final CharSequence csContentText)
	{
		// Every overload here passes the same notification id, m_iNotificationID (1).
		showMessageNotification(context, m_iNotificationID, csTickerText,
				csContentTitle, csContentText, m_cStartupActivity);
	}

	/**
	 * Show Simple Message Notification with an aggregation tag that is opened
	 * by the given activity.
	 */
	public static void showMessageNotification
		(final Context context, final String sAggregationTag,
		 final CharSequence csTickerText, final CharSequence csContentTitle,
		 final CharSequence csContentText, final Class cStartupActivity)
	{
		showMessageNotification(context, m_iNotificationID, sAggregationTag,
				csTickerText, csContentTitle, csContentText, cStartupActivity);
	}


	/**
	 * Show Simple Message Notification that is opened by the given intent.
	 */
	public static void showMessageNotification
		(final Context context, final String sAggregationTag, final CharSequence csTickerText,
		final CharSequence csContentTitle, final CharSequence csContentText, 
		final Intent notificationIntent) {
		showMessageNotification(context, m_iNotificationID, sAggregationTag,
				csTickerText, csContentTitle, csContentText, notificationIntent);	
	}
}
