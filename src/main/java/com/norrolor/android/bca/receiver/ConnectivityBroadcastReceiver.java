/*
 * Watches connectivity-change broadcasts. When the device is online and the forced-SMS-sync
 * preference is set, it asks SyncService to fetch recent SMS and restarts attachment downloads.
 * Other actions, an offline device or an unset preference lead to no work.
 */
package com.norrolor.android.bca.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.service.SyncService;
import com.norrolor.android.bca.ui.screen.util.AttachDownloadHelper;
import com.norrolor.misc.SyncConstants;
import com.norrolor.net.NetworkUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver {
	
	private final static String TAG = "ConnBrRcvr";
	
	public ConnectivityBroadcastReceiver() {
		
		// Constructor
		super();
		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if ( MyLog.DEBUG ) MyLog.d(TAG,"onReceive:");
		
		final String sIntentAction = intent.getAction(); 
        if ( MyLog.DEBUG ) MyLog.d(TAG,"sIntentAction = " + MyUtils.STR(sIntentAction)); 
        
        // Only CONNECTIVITY_ACTION is acted on, and the online state is checked fresh through
        // NetworkUtils rather than read from the intent's extras.
        if ( sIntentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION) ) {
        	if ( MyLog.ERROR_LOCAL ) MyLog.le(TAG,"onReceive:Network changed");
        	
        	final boolean bIsOnline = NetworkUtils.isOnline(context);
        	
        	if ( bIsOnline ) {
        		boolean bForceSyncSms = BCAPreference.getForceSyncSms(context);
        		// The SMS sync and the download restart depend on the same preference, so when it
        		// is false, going online triggers neither of them.
        		if ( bForceSyncSms ) {
            		
            		// here we only sync SMS if forced to do so
            		
            		// send a request to the SyncService for recent SMS sync
                	SyncService.startSyncService(
                			context, 
                			SyncConstants.SyncOperation.FETCH_RECENT, 
                			SyncConstants.SyncElement.SMS, 
                			TAG);
                	
                	AttachDownloadHelper.restart(context);
            		
            	}
        	}
        }
        
	}

}
