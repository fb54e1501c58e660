/*
 * Shows a non-cancelable dialog in which the user enters a PIN, and asks for a PIN to be sent as
 * soon as the fragment is first created. The factory methods pack the flags and strings into the
 * arguments bundle, and onCreate unpacks them. The confirm button stores the typed PIN and takes
 * one of two paths. When pinChangedStatus is set, it clears the "pin_changed" preference, starts
 * the next activity and finishes the host. Otherwise, when cidChangedStatus is set, it runs
 * SetCIDTask, whose success removes the same preference and finishes the host. Text setters only
 * take effect when called before onCreate and onCreateDialog read the fields.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.ui.component.ActivitySwitchController;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

public class DeviceHasChangedDialogFragment extends DialogFragment {

    /**
     * Log tag passed to every MyLog call in this fragment and its tasks.
     */
    private String TAG = "DEVICEHASCHANGEDDIALOGFRAGMENT";

    /**
     * onCreate fills only the null fields from string resources, so values passed through the
     * setters before onCreate win over the defaults.
     */
    String title, message, btnConfirmCodeText, btnResendCodeText;
    TextView tvTitle, tvMessage;
    EditText etPin;
    Button btnConfirmCode, btnResendCode;

    /**
     * Filled from the arguments in onCreate, with an empty string when a key is absent.
     */
    String bcmNumber = "";
    String bcmId = "";
    String selectedPlan = "";
    Boolean isFree;

    /**
     * Choose the confirm path: pinChangedStatus is tested first, so cidChangedStatus matters only
     * when pinChangedStatus is false.
     */
    Boolean pinChangedStatus, cidChangedStatus, accountPickupStatus;

    /**
     * Provides an instance of a DeviceHasChangedDialogFragment to return.
     * @return DeviceHasChangedDialogFragment
     */
    public static DeviceHasChangedDialogFragment newInstance() {
        // The bundle is empty, so onCreate falls back to its defaults: isFree true, empty strings
        // and all three status flags false. With both flags false, the confirm button stores
        // nothing.
        DeviceHasChangedDialogFragment f = new DeviceHasChangedDialogFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    /**
     * Provides an instance of a DeviceHasChangedDialogFragment to return.
     * @param isFree Boolean true if the BCM number is free.
     * @param bcmNumber String of the BCM number.
     * @param bcmId String of the BCM Id.
     * @param selectedPlan String of the selected plan.
     * @return DeviceHasChangedDialogFragment
     */
    public static DeviceHasChangedDialogFragment newInstance(Boolean isFree, String bcmNumber, String bcmId, String selectedPlan) {
        DeviceHasChangedDialogFragment f = new DeviceHasChangedDialogFragment();
        Bundle args = new Bundle();
        // putBoolean takes a primitive, so a null Boolean here is unboxed and throws
        // NullPointerException; each Boolean argument must be non-null.
        args.putBoolean("isfree", isFree);
        args.putString("bcmnumber", bcmNumber);
        args.putString("bcmid", bcmId);
        args.putString("selectedplan", selectedPlan);
        f.setArguments(args);
        return f;
    }

    /**
     * Provides an instance of a DeviceHasChangedDialogFragment to return.
     * @return DeviceHasChangedDialogFragment
     */
    public static DeviceHasChangedDialogFragment newInstance(Boolean isFree, String bcmNumber, String bcmId, String selectedPlan, Boolean pinChangedStatus, Boolean accountPickupStatus, Boolean cidChangedStatus) {
        // Unlike the four-argument form, this one also sets the status flags that decide what the
        // confirm button does.
        DeviceHasChangedDialogFragment f = new DeviceHasChangedDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("isfree", isFree);
        args.putString("bcmnumber", bcmNumber);
        args.putString("bcmid", bcmId);
        args.putString("selectedplan", selectedPlan);
        args.putBoolean("pinChangedStatus", pinChangedStatus);
        args.putBoolean("accountPickupStatus", accountPickupStatus);
        args.putBoolean("cidChangedStatus", cidChangedStatus);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each newInstance sets a bundle; a fragment built any other way has null arguments and
        // fails on the next line.
        Bundle args = getArguments();
        isFree = args.getBoolean("isfree", true);
        bcmNumber = args.getString("bcmnumber", "");
        bcmId = args.getString("bcmid", "");
        selectedPlan = args.getString("selectedplan", "");
        pinChangedStatus = args.getBoolean("pinChangedStatus", false);
        accountPickupStatus = args.getBoolean("accountPickupStatus", false);
        cidChangedStatus = args.getBoolean("cidChangedStatus", false);

        // The null test keeps a title given through setTitle before the fragment was created.
        if (title == null) {
            title = getString(R.string.dialog_device_has_changed_title);
        }
        if (message == null) {
            message = getString(R.string.dialog_device_has_changed_message);
        }
        if (btnConfirmCodeText == null) {
            btnConfirmCodeText = getString(R.string.dialog_device_has_changed_ok_button_text);
        }
        if (btnResendCodeText == null) {
            btnResendCodeText = getString(R.string.dialog_device_has_changed_resend_button_text);
        }
        // A PIN is requested when the fragment is first created, not only when resend is tapped.
        if (savedInstanceState == null) {
            // Runs the task only on a fresh creation; after a configuration change
            // savedInstanceState is non-null and no second PIN is requested.
            new SendPinTask().execute();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.BCDialog);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent because the AlertDialog hosts the view; all four widgets must
        // exist in this layout or the casts and setText calls fail.
        View layout = inflater.inflate(R.layout.dialog_pin_has_changed, null);
        tvTitle = (TextView) layout.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        tvMessage = (TextView) layout.findViewById(R.id.tvMessage);
        tvMessage.setText(message);

        etPin = (EditText) layout.findViewById(R.id.etPin);
        btnConfirmCode = (Button) layout.findViewById(R.id.btnConfirmCode);
        btnConfirmCode.setText(btnConfirmCodeText);
        // Attaches whatever listener the field holds now, so a replacement set later through
        // setBtnConfirmCodeOnClickListener does not reach this button.
        btnConfirmCode.setOnClickListener(btnConfirmCodeOnClickListener);
        btnResendCode = (Button) layout.findViewById(R.id.btnResendCode);
        btnResendCode.setText(btnResendCodeText);
        btnResendCode.setOnClickListener(btnResendCodeOnClickListener);

        // Both are set because DialogFragment applies its own cancelable flag to the dialog it
        // shows. The user can only leave through a confirm path that finishes the activity.
        dialogBuilder.setCancelable(false);
        setCancelable(false);
        dialogBuilder.setView(layout);
        return dialogBuilder.create();
    }

    private View.OnClickListener btnConfirmCodeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MyLog.d(TAG, "Clicked confirm code button");
            String sPIN = etPin.getText().toString();

            // PIN-changed path: an empty entry only shows a toast and keeps the dialog open.
            if(pinChangedStatus){
                if(!MyUtils.isEmpty(sPIN)) {
                    BCAPreference.setPIN(getActivity(), sPIN);
                    // The flag is cleared only after the new PIN has been saved.
                    BCAPreference.removePref(getActivity(), "pin_changed");
                    if (accountPickupStatus) {
                        // The extra argument 3 is passed only when accountPickupStatus is set;
                        // otherwise the one-argument overload is used.
                        ActivitySwitchController.startNextActivity(getActivity(), 3);
                    } else
                        ActivitySwitchController.startNextActivity(getActivity());
                    // The host is finished after the next activity starts, so the user cannot
                    // return to it.
                    getActivity().finish();
                }else{
                    Toast.makeText(getActivity(), "Please enter your PIN", Toast.LENGTH_SHORT).show();
                }
            }else if(cidChangedStatus){
                // CID path: an empty entry does nothing at all, with no toast.
                if(!MyUtils.isEmpty(sPIN)) {
                    BCAPreference.setPIN(getActivity(), sPIN);
                    // The PIN is saved before the task starts, so it is already in preferences
                    // when setCID runs on the worker thread.
                    new SetCIDTask().execute();
                }
            }
        }
    };

    private View.OnClickListener btnResendCodeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MyLog.d(TAG, "onclick: resend code button pressed.");
            new SendPinTask().execute();
        }
    };

    /**
     * Only has an effect if called before onCreateDialog, because that is where the field is
     * attached to the button.
     */
    public void setBtnResendCodeOnClickListener(View.OnClickListener btnResendCodeOnClickListener) {
        this.btnResendCodeOnClickListener = btnResendCodeOnClickListener;
    }

    public void setBtnConfirmCodeOnClickListener(View.OnClickListener btnConfirmCodeOnClickListner) {
        this.btnConfirmCodeOnClickListener = btnConfirmCodeOnClickListner;
    }

    //<editor-fold desc="Setters">
    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setConfirmCodeButtonText(String text) {
        this.btnConfirmCodeText = text;
    }

    public void setResendCodeButtonText(String text) {
        this.btnResendCodeText = text;
    }

    /**
     * Acts on the button directly, so it needs onCreateDialog to have run; before that
     * btnResendCode is null.
     */
    public void setResendCodeButtonOnClickListener(View.OnClickListener onClickListener) {
        this.btnResendCode.setOnClickListener(onClickListener);
    }
    //</editor-fold>

    public class SendPinTask extends AsyncTask<Void, Void, Boolean> {

        String m_sUnFwdNum;

        @Override
        protected void onPreExecute() {
            MyLog.d(TAG, "SendPinTask:pre execute");
            // Shows a shared loading dialog, which onPostExecute dismisses whatever the result.
            BCAUtils.showLoadingDialog(getFragmentManager(), "Please wait...");
        }

        @Override
        protected void onPostExecute(final Boolean bSuccess) {
            MyLog.d(TAG, "SendPinTask:post execute");
            BCAUtils.dismissLoadingDialog();
            // The application context, as the fragment may have been detached meanwhile (a rotation).
            if (bSuccess) {
                // Rebuilds the message with the sender number read from preferences, then pushes
                // it into the view already on screen.
                setMessage("PIN has been sent to you.  You should receive it via Text Message from " + BCAPreference.getSMSFromNumber(BcmApp.getMyContext()) + ". Please enter it now:");
                tvMessage.setText(message);
            } else {
                Toast.makeText(BcmApp.getMyContext(), "We were unable to send you your PIN this time.  Please try again later.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (MyLog.DEBUG) MyLog.d(TAG, "SendPinTask:background");
            // Runs on the worker thread; the result alone decides between the updated message and
            // the failure toast.
            boolean bSendPinViaSMS = BCAUtils.sendPIN(getActivity());
            return (bSendPinViaSMS) ? true : false;
        }
    }

    public class SetCIDTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            MyLog.d(TAG, "SetCIDTask:pre execute");
            BCAUtils.showLoadingDialog(getFragmentManager(), "Please wait...");
        }

        @Override
        protected void onPostExecute(final Boolean bSuccess) {
            MyLog.d(TAG, "SetCIDTask:post execute");
            BCAUtils.dismissLoadingDialog();
            // A fragment detached meanwhile, as by a rotation, has no activity left to go on with.
            if (!isAdded()) {
                return;
            }
            if (bSuccess) {
                // Success path: the PIN state flag is cleared and the host finishes, which also
                // closes this dialog.
                MyLog.d(TAG, "SetCIDTask:onPostExecute:bSuccess=" + bSuccess);
                BCAPreference.removePref(getActivity(), "pin_changed");
                getActivity().finish();
            } else {
                // On failure the stored PIN state picks the message. While it equals "pin_changed"
                // the user is told the PIN was wrong and can retry; any other state shows the
                // generic error.
                if (MyUtils.isEqual(BCAPreference.getPINstate(BcmApp.getMyContext()), "pin_changed")) {
                    Toast.makeText(getActivity(), "You have entered an incorrect PIN.  Please enter your PIN.", Toast.LENGTH_LONG).show();
                } else {
                    BCAUtils.showErrorMsg(getActivity());
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (MyLog.DEBUG) MyLog.d(TAG, "SendCIDTask:background");
            boolean bSetCID = BCAUtils.setCID(getActivity());
            if (bSetCID) {
                // Cleared on the worker thread before returning, so the "badcid" flag is gone by
                // the time onPostExecute runs.
                BCAPreference.removePref(getActivity(), "badcid"); //remove flag if exists.
                return true;
            }
            return false;
        }
    }

}
