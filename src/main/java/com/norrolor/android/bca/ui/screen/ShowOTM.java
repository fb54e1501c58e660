/*
 * Shows the announcements carried in the stored app configuration that apply to the installed
 * client version, once per message, in a dialog that steps through them with Next. The constructor
 * loads the config and the ids already shown, filters the messages, and opens the dialog at once
 * if any are left. Close records every loaded id so those messages are skipped from then on; a
 * dismissal for any other reason reopens the dialog, because button presses also dismiss it.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.BCMAppConfigsResponse;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.util.BcmGoogleAnalytics;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class ShowOTM implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    private static final String tag = "showonetimemessage";
    private Context c = null;
    private ArrayList<MsgData> messages = new ArrayList<MsgData>();
    private String bld = "";
    /**
     * Number of messages displayed so far, which is also the index of the next one.
     */
    private int count = 0;
    private AlertDialog alertDialog = null;
    private boolean cancelled       = false;
    /**
     * Ids of messages already closed, read from preferences and written back by showClose.
     */
    private ArrayList<String> old   = null;

    private TextView title;
    private TextView tcnt;
    private TextView tctt;

    public ShowOTM(Context context) {
        super();
        c= context;
        bld = AndroidUtils.getClientVersion(context); 
        old = BCAPreference.getOTM(context);
        populate();
        show();
    }

    public boolean isAvailable() {
        return !messages.isEmpty();
    }

    private void populate() {
        BCMAppConfigsResponse conf = BCAPreference.getAppRes(c);
        String vpref = "";
        if (conf != null)
            vpref = conf.getM_messages();

        ArrayList<MsgData> udata = null;
        if (!MyUtils.isEmpty(vpref)) {
            try  
            {  
                Gson g = new Gson();
                MsgData[] vdata = g.fromJson(vpref, MsgData[].class);
                if(vdata != null) udata=new ArrayList<MsgData>(Arrays.asList(vdata));
            }  
            catch (Exception e)   
            {  
                if (MyLog.ERROR) MyLog.e(tag, "MESSAGE DATA cannot be decoded" + ": " + e.toString());
            }  
        }

        if (udata != null && !udata.isEmpty()) {
            if (old == null) old = new ArrayList<String>(); 
            for(MsgData m : udata) {
                // A message is kept if it has no build or its build text occurs anywhere in the
                // client version, so build "2.3" matches client "2.3.1". Ids already in old are
                // skipped, and old is made non-null above so that showClose can append to it.
                if (m.build != null && bld.contains(m.build) || MyUtils.isEmpty(m.build)) {
                    if (!old.contains(m.id)) messages.add(m);
                }
            }
        }
    }

    private void show() {
        if(messages.isEmpty()) return;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);
        View ttl     = ((Activity)c).getLayoutInflater().inflate(R.layout.whatsnew_title, null);
        View content = ((Activity)c).getLayoutInflater().inflate(R.layout.whatsnew_content, null);

        title         = (TextView)ttl.findViewById(R.id.text);
        tcnt          = (TextView)content.findViewById(R.id.count);
        tctt          = (TextView)content.findViewById(R.id.content);

        alertDialogBuilder.setCustomTitle(ttl);
        alertDialogBuilder.setView(content);
        // Back cannot cancel the dialog. Only Close ends it: AlertDialog runs a button's listener
        // before it dismisses, so showClose sets cancelled before onDismiss checks it.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setNeutralButton("Next", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                showNext();
            }
        });

        alertDialogBuilder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                showClose();
            }
        });
        
        alertDialog = alertDialogBuilder.create();
        alertDialog.setOnCancelListener(this);
        alertDialog.setOnDismissListener(this);
        alertDialog.show();

        // Fills in the first message right after the dialog is shown.
        showNext();
    }

    protected void showClose() {
        cancelled = true;
        
        // Every loaded message is marked, including ones never reached with Next. old is non-null
        // here because messages can only be non-empty after populate has created it.
        if (messages != null && !messages.isEmpty()) {
            for(MsgData m : messages) {
                old.add(m.id);
            }
            BCAPreference.setOTM(c, old);
        }
        try {
            BcmApp bcmapp = (BcmApp) (c.getApplicationContext());
            BcmGoogleAnalytics.trackEvent(bcmapp.getTracker(),
                    "whatsnew", "close", "");
        } catch (Exception e) {
            if (MyLog.ERROR) MyLog.e( tag, "showNext: trackEvent ex=" + e.toString());
        }
    }

    protected void showNext() {
        if (count < messages.size()) {
            // For the first of three messages, count is 0, which gives "1 of 3".
            String scnt = (count+1) + " of " + messages.size();
            MsgData md  =  messages.get(count);
            
            try {
                BcmApp bcmapp = (BcmApp) (c.getApplicationContext());
                BcmGoogleAnalytics.trackEvent(bcmapp.getTracker(),
                        "whatsnew", "next", md.id);
            } catch (Exception e) {
                if (MyLog.ERROR) MyLog.e( tag, "showNext: trackEvent ex=" + e.toString());
            }
            
            if (title != null) title.setText(md.title);
            if (tctt != null) tctt.setText(md.text);
            if (tcnt != null) tcnt.setText(scnt);

            count++;
            // After the last message Next is disabled, leaving Close as the only way out.
            if (messages.size() == count) {
                Button b = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                if (b != null) b.setEnabled(false);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        cancelled = true;
    }

    @Override
    public void onDismiss(DialogInterface arg0) {
        // Next dismisses the dialog like any button, so the dialog is shown again here until
        // cancelled is set.
        if (!cancelled) alertDialog.show();
    }

    /**
     * Gson fills these fields by name from each element of the config's messages JSON array.
     */
    public class MsgData {
        String title = "";
        String build = "";
        String id    = "";
        String text  = "";
    }
}
