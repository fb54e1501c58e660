/*
 * Runs event reading as queued JobIntentService work. The label and number of each intent are only
 * logged, and its reconnect flag, false when absent, is passed to BCAUtils.readEvents with a null
 * second argument.
 */
package com.norrolor.android.bca.service;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

public class EventIntentService extends JobIntentService
{
    public static final String TAG = "evtIntSvc";
    public static final String PARAM_LABEL = "label";
    public static final String PARAM_NUMBER = "number";
    public static final String PARAM_BOOLEAN_RECONNECT = "reconnect";

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String sLabel = intent.getStringExtra(PARAM_LABEL);
        String sNumber = intent.getStringExtra(PARAM_NUMBER);
        boolean bRequestReconnect = intent.getBooleanExtra(PARAM_BOOLEAN_RECONNECT,false);

        // The BEGIN and END log lines bracket the readEvents call, so the gap between them spans
        // one read.
        MyLog.i(TAG, "onHandleIntent:BEGIN:start reading events:label=" + MyUtils.STR(sLabel) + " number=" + MyUtils.STR(sNumber));
        Context context = getApplicationContext();
        // A null application context is only logged, and readEvents is still called with it.
        if (context == null) {
            MyLog.w(TAG, "onHandleIntent:CONTEXT == null");
        }
        BCAUtils.readEvents(context, null, bRequestReconnect );
        MyLog.i(TAG, "onHandleIntent:END:done reading events:label=" + MyUtils.STR(sLabel) + " number=" + MyUtils.STR(sNumber));
    }
}
