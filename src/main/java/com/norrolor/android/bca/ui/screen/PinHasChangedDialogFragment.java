/*
 * Asks the user to enter a verification code sent to their own number, as returned by
 * BCAUtils.getMyNumber, and checks it with the VR API. onCreate reads the arguments set by
 * newInstance and requests a code on first creation only, then onCreateDialog builds a
 * non-cancellable dialog. "Resend" requests a new code with SendVeficiationCode. "Confirm" runs
 * CheckCode, which on a match saves the number as the alternate mobile number. Free accounts then
 * register through BcmSyncUtils.RegisterTask, and others open WebViewActivity with the plan
 * details. The setters take effect only if called before the lifecycle methods that read those
 * fields.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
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
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.api.vr.VRCheckCodeResponse;
import com.norrolor.api.vr.VRRequest;
import com.norrolor.api.vr.VRVerifyNumberResponse;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

public class PinHasChangedDialogFragment extends DialogFragment{
    private String TAG = "PINHASCHANGEDDIALOGFRAGMENT";
    String title, message, btnConfirmCodeText, btnResendCodeText;
    /**
     * Boxed types; onCreate fills them from primitive Bundle reads, so they are non-null after
     * onCreate.
     */
    Boolean isFree, accountPickupStatus, cidChangedStatus, pinChangedStatus;
    String bcmNumber = "";
    String bcmId= "";
    String selectedPlan = "";

    TextView tvTitle, tvMessage;
    EditText etPin;
    Button btnConfirmCode, btnResendCode;

    /**
     * Default constructor
     */
    public PinHasChangedDialogFragment() {}

    /**
     * new instance method.
     * @return instance with empty arguments
     */
    public static PinHasChangedDialogFragment newInstance() {
        // Empty arguments leave onCreate on its defaults: isFree true, empty strings and false
        // statuses.
        PinHasChangedDialogFragment f = new PinHasChangedDialogFragment();

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    /**
     * new instance method.
     * @param isFree
     * @param bcmNumber
     * @param bcmId
     * @param selectedPlan
     * @return with arguments
     */
    public static PinHasChangedDialogFragment newInstance(Boolean isFree, String bcmNumber, String bcmId, String selectedPlan) {
        PinHasChangedDialogFragment f = new PinHasChangedDialogFragment();

        Bundle args = new Bundle();
        // putBoolean takes a primitive, so a null isFree throws NullPointerException when unboxed.
        args.putBoolean("isfree", isFree);
        args.putString("bcmnumber", bcmNumber);
        args.putString("bcmid", bcmId);
        args.putString("selectedplan", selectedPlan);
        f.setArguments(args);

        return f;
    }


    public static PinHasChangedDialogFragment newInstance (Boolean isFree
            , String bcmNumber
            , String bcmId
            , String selectedPlan
            , Boolean pinChangedStatus
            , Boolean accountPickupStatus
            , Boolean cidChangedStatus) {

        PinHasChangedDialogFragment f = new PinHasChangedDialogFragment();

        Bundle args = new Bundle();
        // Each Boolean argument is unboxed here, so passing null for any of them throws
        // NullPointerException.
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

        Bundle bundle = getArguments();
        // The default true makes a fragment created without "isfree" follow the registration path
        // after a successful check.
        isFree = bundle.getBoolean("isfree", true);
        bcmNumber = bundle.getString("bcmnumber", "");
        bcmId = bundle.getString("bcmid", "");
        selectedPlan = bundle.getString("selectedplan", "");
        pinChangedStatus = bundle.getBoolean("pinChangedStatus", false);
        accountPickupStatus = bundle.getBoolean("accountPickupStatus", false);
        cidChangedStatus = bundle.getBoolean("cidChangedStatus", false);

        // Text set through the setters before onCreate is kept; only unset fields get the string
        // resources.
        if(title == null){
            title = getString(R.string.dialog_pin_has_changed_title);
        }

        if(message == null){
            message = getString(R.string.dialog_pin_has_changed_message);
        }

        if(btnConfirmCodeText == null){
            btnConfirmCodeText = getString(R.string.dialog_pin_has_changed_ok_button_text);
        }

        if(btnResendCodeText == null){
            btnResendCodeText = getString(R.string.dialog_pin_has_changed_resend_button_text);
        }

        // A code is requested when the fragment is first created, not again when it is recreated.
        if (savedInstanceState == null) {
            new SendVeficiationCode().execute();
        }
    }


    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fields kept here are the views that the listeners and
        // setResendCodeButtonOnClickListener use later.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.BCDialog);
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_pin_has_changed, null);
        tvTitle = (TextView) dialogView.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        tvMessage = (TextView) dialogView.findViewById(R.id.tvMessage);
        tvMessage.setText(message);
        etPin = (EditText) dialogView.findViewById(R.id.etPin);
        btnConfirmCode = (Button) dialogView.findViewById(R.id.btnConfirmCode);
        btnConfirmCode.setText(btnConfirmCodeText);
        btnConfirmCode.setOnClickListener(btnConfirmCodeOnClickListener);
        btnResendCode = (Button) dialogView.findViewById(R.id.btnResendCode);
        btnResendCode.setText(btnResendCodeText);
        btnResendCode.setOnClickListener(btnResendCodeOnClickListener);
        dialog.setCancelable(false);
        // The fragment's own flag is what blocks back and outside taps for a DialogFragment.
        // Neither button closes the dialog either.
        setCancelable(false);
        dialog.setView(dialogView);

        return dialog.create();
    }

    /**
     * Held in fields so the setters can replace them, but they are attached in onCreateDialog, so
     * a replacement must come before that.
     */
    private View.OnClickListener btnConfirmCodeOnClickListener =new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MyLog.d(TAG,"Clicked confirm code button");
            String sPIN = etPin.getText().toString();
            // An empty entry never reaches the server; it only shows a toast.
            if (!MyUtils.isEmpty(sPIN)) {
                new CheckCode(sPIN).execute();
            } else {
                Toast.makeText(getActivity(), "Please enter your PIN"
                        , Toast.LENGTH_SHORT).show();
            }
        }
    };

    private View.OnClickListener btnResendCodeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MyLog.d(TAG,"onclick: resend code button pressed.");
            new SendVeficiationCode().execute();
        }
    };

    public void setBtnResendCodeOnClickListener(View.OnClickListener listener){
        btnResendCodeOnClickListener = listener;
    }

    public void setBtnConfirmCodeOnClickListener(View.OnClickListener listener){
        btnConfirmCodeOnClickListener = listener;
    }

    public void setTitle(String text){
        title = text;
    }

    public void setMessage(String text){
        message = text;
    }

    public void setConfirmCodeButtonText(String text){
        btnConfirmCodeText = text;
    }

    public void setResendCodeButtonText(String text){
        btnResendCodeText = text;
    }

    /**
     * Sets the listener on the button directly, so it works only after onCreateDialog has created
     * btnResendCode.
     */
    public void setResendCodeButtonOnClickListener(View.OnClickListener onClickListener){
        btnResendCode.setOnClickListener(onClickListener);
    }

    /**
     *  Check code by sending pin is validated
     *
     */
    public class CheckCode extends AsyncTask<Void, Void, Integer> {
        // Pin
        private String pin;

        public CheckCode(String pin) {
            this.pin = pin;
        }

        @Override
        protected void onPreExecute() {
            MyLog.d("CheckCode", "CheckCode:pre execute");
            BCAUtils.showLoadingDialog(getFragmentManager(), "Please wait...");
        }

        @Override
        protected Integer doInBackground(Void... params) {
            if (MyLog.DEBUG) {
                MyLog.e("CheckCode", "CheckCode: doInBackground...");
            }

            boolean retval = false;
            // Checks the entered PIN against the user's own number, with empty strings for the
            // first two arguments.
            VRCheckCodeResponse resp = VRRequest.checkCode("", "", BCAUtils.getMyNumber(getActivity()), pin);
            if (resp != null) {
                retval = resp.getSuccess();
                // Success needs both flags. For example, success true with match false gives
                // false, which maps to -1 and the "incorrect" toast.
                retval &= resp.getMatch();
                if ( !resp.getMatch() && resp.getSuccess() ) {
                    //Wrong verification code
                }
            }

            // A null response, for example when the request fails, also gives -1 and is reported
            // as an incorrect code.
            return (retval) ? 0 : -1;
        }

        @Override
        protected void onPostExecute(Integer iRegResult) {
            MyLog.d("CheckCode", "CheckCode:post execute");
            BCAUtils.dismissLoadingDialog();
            // A fragment detached meanwhile, as by a rotation, has no activity left to go on with.
            if (!isAdded()) {
                return;
            }
            if (iRegResult >= 0) {
                // code is valid.
                Toast.makeText(getActivity(), "The code has been verified successfully", Toast.LENGTH_LONG).show();

                // Save verified alternate mobile no
                String sMobileNumber = MyUtils.cleanPhoneNumber(BCAUtils.getMyNumber(getActivity()));
                // The number is cleaned with MyUtils.cleanPhoneNumber before it is stored.
                BCAPreference.setAlternateMobileNumber(getActivity(), sMobileNumber);
                // isFree chooses between registering the BCM number in the background and opening
                // WebViewActivity with the ID, number and plan.
                if (isFree) {
                    BcmSyncUtils sy = new BcmSyncUtils();
                    BcmSyncUtils.RegisterTask rtask = sy.new RegisterTask(getActivity(),bcmNumber);
                    rtask.execute((Void[])null);
                } else {
                    Intent numberIntent = new Intent().setClass(getActivity(), WebViewActivity.class);
                    numberIntent.putExtra("num_select_mode", false);
                    numberIntent.putExtra("num_select_number", bcmId);
                    numberIntent.putExtra("num_select_extra_num", bcmNumber);
                    numberIntent.putExtra("planid", selectedPlan);
                    startActivity(numberIntent);
                }
            } else {
                // Invalid code
                Toast.makeText(getActivity(), "The code you entered was incorrect.  Please try again.", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Sending Verification code for the given mobile no
     */
    private class SendVeficiationCode extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            MyLog.d(TAG, "SendVeficiationCode:pre execute");
            BCAUtils.showLoadingDialog(getFragmentManager(), "Please wait...");
        }

        @Override
        protected Integer doInBackground(Void... params) {
            MyLog.e(TAG,"SendVeficiationCode: doInBackground...");

            boolean retval = false;
            // Asks the server to send a code to the user's own number. Only the success flag is
            // read.
            VRVerifyNumberResponse resp = VRRequest.verifyNumber("", "", BCAUtils.getMyNumber(getActivity()));
            if (resp != null) {
                retval = resp.getSuccess();
            }

            // 0 means sent. A null response or a false success flag gives -1 and the "unable to
            // send" toast.
            return (retval) ? 0 : -1;
        }

        @Override
        protected void onPostExecute(Integer iRegResult) {
            MyLog.d(TAG,"SendVeficiationCode:post execute");
            BCAUtils.dismissLoadingDialog();
            // The application context, as the fragment may have been detached meanwhile (a rotation).
            if (iRegResult >= 0) {
                Toast.makeText(BcmApp.getMyContext(), "Verification code has been sent.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(BcmApp.getMyContext(), "Unable to send verification code at this time.  Please try again."
                        , Toast.LENGTH_LONG).show();
            }
        }
    }
}
