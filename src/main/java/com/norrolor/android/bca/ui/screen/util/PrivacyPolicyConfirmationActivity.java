/*
 * Shows a privacy policy confirmation screen. The agree button records consent through
 * BCAPreference, returns result code 3 to the caller and finishes. Tapping the agreement text
 * opens the full policy screen. Back sends the task to the background instead of finishing, so it
 * cannot dismiss the screen without agreement.
 */
package com.norrolor.android.bca.ui.screen.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.ui.screen.PrivacyPolicyActivity;

public class PrivacyPolicyConfirmationActivity extends Activity {

    private Button agreeButton;
    private TextView agreementTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy_confirmation);
        initViews();
    }

    private void initViews(){
        agreeButton = (Button) findViewById(R.id.agreeButton);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // user agreed to privacy policy. Therefore, we change the preference
                BCAPreference.confirmPrefPrivacyPolicyAgreement(getApplicationContext());
                Intent intent = new Intent();
                // The result is set before finish so the caller receives code 3 with an empty
                // intent.
                setResult(3, intent);
                finish();
            }
        });

        // The user has an option to go to the privacy page to read more about it
        agreementTextView = (TextView) findViewById(R.id.tv_privacyPolicyAgreement);
        agreementTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PrivacyPolicyConfirmationActivity.this, PrivacyPolicyActivity.class);
                // If the policy screen is already in the task, the activities above it are cleared
                // and that instance is reused.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        // Lets clickable links inside the agreement text respond to taps.
        agreementTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onBackPressed() {
        // Moves the whole task to the background; this activity is not finished and no result is
        // set.
        moveTaskToBack(true);
    }
}
