/*
 * Receives push-message broadcasts and hands each one to BcmGcmIntentService: the intent is
 * retargeted at that service class, passed to its static runIntentInService, and the broadcast
 * result is then set to OK.
 */
package com.norrolor.android.bca.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norrolor.android.bca.service.BcmGcmIntentService;

public class BcmGcmBroadcastReceiver extends BroadcastReceiver {
	
	/**
     * Tag for logging
     */
    static final String TAG = "GcmRcvr";
    
	/**
     * GCM Intent Service Name
     */
    static final String GCM_INTENT_SERVICE = "com.norrolor.android.bca.service.BcmGcmIntentService";

	
	@Override
    public void onReceive(Context context, Intent intent) {
		
            intent.setClass(context, BcmGcmIntentService.class);
            BcmGcmIntentService.runIntentInService(context, intent);
            // Reports the broadcast as handled to any ordered-broadcast chain that reads the
            // result code.
            setResultCode(Activity.RESULT_OK);
            
    }

}
