/*
 * Shows the stored BCA account and lets the user pick a custom ringtone. onCreate inflates the
 * main layout. When an AANUM is stored, it looks up the number, PIN and version views and fills
 * them; otherwise they keep their layout text. The ringtone button opens the system ringtone
 * picker, and onActivityResult stores the picked URI through BCAUtils.setCustomRingtone. onStart
 * reports a screen view.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.ui.component.OptionsMenu;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

public class BusinessCallingAssistantActivity extends Activity
{
    private static final String TAG = "BusinessCallingAssistantActivity";

    // Constant
    public static final int ACTIVITY_RESULT_RINGTONE_PICKER = 999;

    // Controls
    TextView m_tvBCANumber;
    TextView m_tvBCAPin;
    TextView m_tvVersion;

    // Misc
    private OptionsMenu m_optionsMenu;

    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        m_optionsMenu = new OptionsMenu(this);
        
        setContentView(R.layout.main);

        // Reading stored account info
        String sAanum = BCAPreference.getAANUM(this);
        String sPIN = BCAPreference.getPIN(this);

        // An empty or missing AANUM skips findViews entirely, so the three TextView fields stay
        // null and nothing is written to them.
        if (!MyUtils.isEmpty(sAanum))
        {
            if (MyLog.DEBUG)
                MyLog.d(TAG, "onCreate(): sAanum=" + sAanum);

            findViews();

            // Update screen values.
            if (m_tvBCANumber != null)
                m_tvBCANumber.setText("Your BCA number is: " + sAanum);

            // The PIN is shown as stored, even when empty, because only AANUM is checked.
            if (m_tvBCAPin != null)
                m_tvBCAPin.setText("Your PIN is: " + sPIN);

            if (m_tvVersion != null)
            {
                String sVersionName = AndroidUtils.getAppVersionName(this);
                if (!MyUtils.isEmpty(sVersionName))
                    m_tvVersion.setText("build version: " + sVersionName);
            }
        }

        Button btnSetRingtone;
        // The button lookup sits outside the AANUM check, so the picker can be reached without an
        // account number. The cast assumes setringtone is a Button in the main layout.
        btnSetRingtone = (Button) findViewById(R.id.setringtone);

        btnSetRingtone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getResources().getString(R.string.select_bcm_ringtone_title));
                // With Silent hidden, the picker cannot return the silent choice. Choosing Default
                // returns the system default ringtone URI rather than null.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

                Uri ringtoneUri = BCAUtils.getCurrentRingtone(BusinessCallingAssistantActivity.this);
                // Preselects the current ringtone in the picker. When BCAUtils returns null, the
                // extra is left out.
                if (ringtoneUri != null)
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) ringtoneUri);

                startActivityForResult(intent, ACTIVITY_RESULT_RINGTONE_PICKER);
            }
        });
    }

    private void findViews()
    {
        // findViewById returns null for a missing id, which the null checks in onCreate handle.
        // The catch covers a failed cast, after which any fields set before it keep their views.
        try
        {
            // Init all UI controls
            m_tvBCANumber = (TextView) findViewById(R.id.bcanum);
            m_tvBCAPin = (TextView) findViewById(R.id.bcapin);
            m_tvVersion = (TextView) findViewById(R.id.appversion);
        } catch (Exception e)
        {
            if (MyLog.ERROR)
                MyLog.e(TAG, "findViews(): Unable to find View:" + e.toString());
        }
    }

    @Override
    protected void onActivityResult(int iRequestCode, int iResultCode, Intent intentData)
    {
        super.onActivityResult(iRequestCode, iResultCode, intentData);

        // A cancelled picker (any result other than RESULT_OK) or any other request code leaves
        // the stored ringtone unchanged.
        if (iResultCode == RESULT_OK)
        {
            // Check which request we're responding to
            switch (iRequestCode) {
                case BusinessCallingAssistantActivity.ACTIVITY_RESULT_RINGTONE_PICKER:
                    Uri uriRingtone = intentData.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    // A null picked URI is ignored rather than stored.
                    if (uriRingtone != null) {
                        if (MyLog.DEBUG)
                            MyLog.d(TAG, "onActRes:ringtone=" + uriRingtone);

                        // Set as custom ringtone.
                        BCAUtils.setCustomRingtone(this, uriRingtone);
                    }
                    break;
            }
        }
    }

    @Override
    public void onStart() 
    {
        super.onStart();
        // Get tracker.
        BcmApp bcmapp = (BcmApp) getApplication();

        GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), getClass().getSimpleName());
    }
    
    @Override
    public void onStop()
    {
        super.onStop();;
    }
}
