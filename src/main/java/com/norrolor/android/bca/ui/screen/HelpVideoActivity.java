/*
 * Lists help videos described by a JSON array stored in the app config, and opens the one whose
 * row is tapped. Each onResume re-reads the config, decodes it with Gson into URLData entries, and
 * then either installs a HelpVideoArrayListAdapter or shows an error dialog that finishes the
 * screen. Rows call back into startVid. It sends low-resolution videos to any installed app that
 * views video/3gpp and high-resolution ones to VideoPlayerActivity.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.gson.Gson;
import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.BCMAppConfigsResponse;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.ui.component.ErrorDialog;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HelpVideoActivity extends ListActivity implements View.OnClickListener {
    private static final String TAG = "HelpVideoActivity";
    private View cancel;
    private HelpVideoArrayListAdapter mAdapter;
    private ArrayList<URLData> udata;
    private URLData vdata[];
    private String vpref = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only the layout is set here; the list is rebuilt on every onResume.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_video_main);

 
    }

    /**
     * Find view controls, set event listeners, etc.
     */
    private void findViews() {

        cancel = (View) findViewById(R.id.back_anchor);
        if (cancel != null) {
            cancel.setOnClickListener(this);
        }

        if (vdata != null && udata != null) {
            setListAdapter(new HelpVideoArrayListAdapter(this, R.layout.help_video_capsule, udata));
        } else if (getFragmentManager().findFragmentByTag(TAG) == null) {
            ErrorDialog.getInstance(HelpVideoActivity.this,
                5,
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HelpVideoActivity.this.finish();
                    }
                }).show(getFragmentManager(), TAG);
        }


    }

    /**
     * If the config is absent, vpref keeps its previous value. A decode failure is logged, and
     * vdata and udata keep what they held, which is null on first use and so leads to the error
     * dialog.
     */
    private void configureParams() {
        BCMAppConfigsResponse conf =  BCAPreference.getAppRes(HelpVideoActivity.this);
        if (conf != null) {
            vpref = conf.getHelpUrls();
        }

        if (!MyUtils.isEmpty(vpref)) {
            try {
                Gson g = new Gson();
                // Expects a JSON array of objects whose keys match URLData's field names.
                vdata = g.fromJson(vpref, URLData[].class);
                if (vdata != null) {
                    udata = new ArrayList<URLData>(Arrays.asList(vdata));
                }
            } catch (Exception e) {
                if (MyLog.ERROR) MyLog.e(TAG, "URL DATA cannot be decoded: " + e.toString());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        configureParams();
        findViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_anchor: {
                finish();
                break;
            }
        }
    }

    public void startVid(String url, String res, boolean isLoRes) {

        if (isLoRes) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(url), "video/3gpp");
            List<ResolveInfo> launchables =
                    getPackageManager().queryIntentActivities(i,
                            PackageManager.GET_INTENT_FILTERS);

            // No app can play the 3gpp stream, so an error dialog appears, and its OK closes this
            // screen.
            if (launchables != null && !launchables.isEmpty()) {
                startActivity(i);
            } else {
                ErrorDialog.getInstance(HelpVideoActivity.this,
                    4,
                    null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            HelpVideoActivity.this.finish();
                        }
                    }).show(getFragmentManager(), TAG);
            }

        } else {
            Intent intent = new Intent().setClass(this, VideoPlayerActivity.class);
            intent.putExtra("help_vid_url", url);
            // The resolution extra is added only when the entry has one.
            if (!MyUtils.isEmpty(res)) {
                intent.putExtra("resolution", res);
            }
            startActivity(intent);
        }

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        BcmApp bcmapp = (BcmApp) getApplication();
        GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Filled by Gson from keys of the same names; the adapter reads the fields directly.
     */
    public class URLData {

        String title = "";
        String type = "";
        String description = "";
        String hiresUrl = "";
        String loresUrl = "";
        String resHi = "";
        String resLo = "";
    }
}
