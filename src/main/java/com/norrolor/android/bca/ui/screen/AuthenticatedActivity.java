package com.norrolor.android.bca.ui.screen;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.utils.MyUtils;

/**
 * Base for screens that need a registered account with a non-empty PIN. Otherwise it starts
 * StartupActivity and finishes itself, so the subclass screen is not kept on the back stack.
 */
public abstract class AuthenticatedActivity extends AppCompatActivity
{
    //============================================
    // Methods
    //============================================

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean bRegistered = BCAPreference.isRegistered(this);
        String sPIN = BCAPreference.getPIN(this);

        // Check if info is set.
        if (MyUtils.isEmpty(sPIN) || !bRegistered)
        {
            // Redirect to Startup screen.
            startActivity(new Intent(this, StartupActivity.class));
            finish();
        }
    }
}
