/*
 * Handles a broadcast that carries a referrer extra. It stores the referrer string in preferences
 * when it is non-empty, logs it and parses it into name/value pairs. The same intent is then
 * passed on to the analytics library's CampaignTrackingReceiver so that the library can record the
 * campaign.
 */
package com.norrolor.android.bca.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

public class MyBroadcastReceiver extends BroadcastReceiver {
    
    private final static String TAG = "CampaignBcastRcvr";

    @Override
    public void onReceive(Context context, Intent intent) {
        String s = null;
        String stringReferrer = intent.getExtras().getString("referrer");
        final String sPairSep = "&";
        final String sNameValueSep = "=";

            AndroidUtils.LogExtras(TAG, intent);
        
        stringReferrer = MyUtils.STR(stringReferrer);
        
        // Only a non-empty referrer is written, so an empty one leaves any earlier stored value in
        // place.
        if ( !MyUtils.isEmpty(stringReferrer) ) {
            BCAPreference.setAppStoreReferrer(context, stringReferrer);
        }

        if ( MyLog.INFO ) MyLog.i(TAG, "onRecv:referer = " + stringReferrer);
        
        // The referrer is split with "&" between pairs and "=" between name and value. From
        // "utm_source=a&utm_campaign=b" the lookup returns "b".
        s = (String) MyUtils.parseNVPairs(sPairSep, sNameValueSep, stringReferrer).get("utm_campaign");
        
        // Any failure in the analytics receiver is only logged, so it cannot undo the referrer
        // already saved above.
        try {
            CampaignTrackingReceiver ctRecvr = new CampaignTrackingReceiver();
            ctRecvr.onReceive(context, intent);
        } catch ( Exception ex ) {
            if ( MyLog.ERROR ) MyLog.e(TAG, "onRecv:Failed to instantiate CampaignTrackingRecvr");
        }
        
    }

}
