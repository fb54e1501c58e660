/*
 * Shows a welcome-back dialog that cannot be cancelled. Its title, message and button text default
 * to string resources, and the message names the stored AANUM number when that number formats to
 * non-empty text. Callers can replace any text or the button listener through the setters before
 * the dialog is built; onCreate fills only values still null, and onCreateDialog puts them into
 * the inflated layout. The default button closes the splash and walkthrough activities and opens
 * FlexMainActivity.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.utils.MyUtils;

public class WelcomeBackDialogFragment extends DialogFragment {

    private final String TAG = "WELCOMEBACKDIALOGFRAGMENT";

    String title;
    String message;
    String btnOkText;

    TextView tvTitle;
    TextView tvMessage;
    Button btnOk;

    /**
     * Default action: finishes the activities registered under splash_screen_activity and
     * upgWalkThroughHistStack, starts FlexMainActivity with CLEAR_TOP and disable_next_activity
     * set to true, then finishes the host activity.
     */
    private View.OnClickListener btnOkOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
           BCAUtils.finishActivity("splash_screen_activity");
           BCAUtils.finishActivity("upgWalkThroughHistStack");
           Intent intent = new Intent().setClass(getActivity(), FlexMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
           intent.putExtra("disable_next_activity", true);
           startActivity(intent);
           getActivity().finish();
        }
    };

    public static WelcomeBackDialogFragment newInstance() {
        WelcomeBackDialogFragment welcomeBackDialogFragment = new WelcomeBackDialogFragment();
        // The arguments bundle stays empty; the texts and listener are not stored in it, so a
        // fragment the system recreates goes back to the defaults.
        welcomeBackDialogFragment.setArguments(new Bundle());
        return welcomeBackDialogFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only null fields get defaults, so values passed to the setters before this runs take
        // precedence.
        if (title == null){
            title = getString(R.string.dialog_welcome_back_title);
        }

        if (message == null) {

            // without a phone number, show the message specific to that
            if (MyUtils.isEmpty(MyUtils.formatPhoneNumber2(BCAPreference.getAANUM(getActivity()), true))) {
                // Chosen when the formatted AANUM is empty; otherwise the formatted number fills
                // the placeholder in the message.
                message = getResources().getString(R.string.dialog_welcome_back_no_number_message);
            } else {
                message = getResources().getString(R.string.dialog_welcome_back_message, MyUtils.formatPhoneNumber2(BCAPreference.getAANUM(getActivity()), true));
            }
        }

        if (btnOkText == null) {
            btnOkText = getString(R.string.dialog_welcome_back_ok_button_text);
        }


    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity() , R.style.BCDialog);

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = layoutInflater.inflate(R.layout.dialog_welcome_back, null);

        tvTitle = (TextView) dialogView.findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        tvMessage = (TextView) dialogView.findViewById(R.id.tvMessage);
        tvMessage.setText(message);

        btnOk = (Button) dialogView.findViewById(R.id.btnOk);
        btnOk.setText(btnOkText);
        btnOk.setOnClickListener(btnOkOnClickListener);

        dialogBuilder.setCancelable(false);
        // DialogFragment applies its own cancelable flag to the dialog it shows, so this call is
        // what stops back presses and outside touches from closing it, which leaves the button as
        // the only way out.
        setCancelable(false);

        dialogBuilder.setView(dialogView);
        return dialogBuilder.create();
    }

    /**
     * Takes effect only if called before onCreateDialog attaches the listener to the button;
     * calling it later does not change a dialog already shown.
     */
    public void setBtnOkOnClickListener(View.OnClickListener onClickListener) {
        this.btnOkOnClickListener = onClickListener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOkButtonText(String btnOkText) {
        this.btnOkText = btnOkText;
    }
}
