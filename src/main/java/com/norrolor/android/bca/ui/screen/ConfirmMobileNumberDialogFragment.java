/*
 * Asks the user to confirm or correct a mobile number, prefilled from BCAUtils.getMyNumber, and
 * requests a verification code for it. The Next button cleans and validates the entry, then runs
 * SendVeficiationCode. That task shows a loading dialog, calls VRRequest.verifyNumber off the main
 * thread and maps the response to 0 or -1. On success the number is stored as the alternate mobile
 * number, and this dialog is replaced by a PinHasChangedDialogFragment that receives the same
 * isFree, bcmNumber, bcmId and selectedPlan values. The setters take effect only when called
 * before onCreateDialog, which reads the fields.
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

import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.api.vr.VRRequest;
import com.norrolor.api.vr.VRVerifyNumberResponse;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

/**
 * This class is for the dialog to confirm client's mobile number for sending a confirmation code
 */
public class ConfirmMobileNumberDialogFragment extends DialogFragment {

    private String           TAG;
    String                   title;
    TextView                 tvTitle;
    String                   message;
    TextView                 tvMessage;
    String                   confirmMobileNumberMessage;
    TextView                 tvConfirmMobileNumberMessage;
    EditText                 etMobileNumber;
    String                   btnNextText;
    Button                   btnNext;
    View.OnClickListener     btnNextOnClickListener;

    /**
     * Boxed here, but newInstance passes it to putBoolean, which unboxes it, so callers must not
     * pass null.
     */
    Boolean                  isFree;
    /**
     * These stay empty strings until onCreate copies the arguments in; they are forwarded
     * unchanged to the PIN dialog.
     */
    String                   bcmNumber              = "";
    String                   bcmId                  = "";
    String                   selectedPlan           = "";


    public static ConfirmMobileNumberDialogFragment newInstance() {
        ConfirmMobileNumberDialogFragment confirmMobileNumberDialogFragment = new ConfirmMobileNumberDialogFragment();

        Bundle arguments = new Bundle();
        confirmMobileNumberDialogFragment
                .setArguments(arguments);

        return confirmMobileNumberDialogFragment;
    }
    /**
     * Stores the four values as fragment arguments, which the framework keeps when it recreates
     * the fragment; the texts from the setters are held only in fields.
     */
    public static ConfirmMobileNumberDialogFragment newInstance(Boolean isFree, String bcmNumber, String bcmId, String selectedPlan) {
        ConfirmMobileNumberDialogFragment confirmMobileNumberDialogFragment = new ConfirmMobileNumberDialogFragment();

        Bundle args = new Bundle();
        args.putBoolean("isfree",isFree);
        args.putString("bcmnumber",bcmNumber);
        args.putString("bcmid",bcmId);
        args.putString("selectedplan",selectedPlan);
        confirmMobileNumberDialogFragment
                .setArguments(args);

        return confirmMobileNumberDialogFragment;
    }


    public ConfirmMobileNumberDialogFragment() {
        // The default Next action is built in the constructor, so setBtnNextOnClickListener can
        // replace it any time before onCreateDialog attaches it.
        btnNextOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String VERIFY_MOBILE_NUMBER_STRING = etMobileNumber.getText().toString();
                // The number is cleaned before validation and before sending, so the request and
                // the stored alternate number use the cleaned form rather than the formatted text
                // shown in the field.
                VERIFY_MOBILE_NUMBER_STRING = MyUtils.cleanPhoneNumber(VERIFY_MOBILE_NUMBER_STRING);

                // First make sure it is a valid mobile number
                if(MyUtils.isValidPhoneNumber(VERIFY_MOBILE_NUMBER_STRING)) {
                    new SendVeficiationCode(VERIFY_MOBILE_NUMBER_STRING).execute();
                } else {
                    Toast.makeText(getActivity(), "Please enter a valid number", Toast.LENGTH_SHORT).show();
                }
            }
        };
        TAG = "CONFIRMMOBILENUMBERDIALOGFRAGMENT";
     }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both newInstance methods set a bundle; the no-argument one leaves it empty, so the
        // defaults apply: isFree is true and the rest are empty strings.
        Bundle bundle = this.getArguments();
        this.isFree = bundle.getBoolean("isfree", true);
        this.bcmNumber = bundle.getString("bcmnumber","");
        this.bcmId = bundle.getString("bcmid", "");
        this.selectedPlan = bundle.getString("selectedplan","");

        // Only texts not already set through the setters are filled from resources, so custom text
        // set earlier wins.
        if(title == null) {
            title = getString(R.string.dialog_confirm_mobile_number_title);
        }
        if(message == null) {
            message = getString(R.string.dialog_confirm_mobile_number_message);
        }
        if(confirmMobileNumberMessage == null) {
            confirmMobileNumberMessage = getString(R.string.dialog_confirm_mobile_number_confirm_mobile_number_message);
        }
        if(btnNextText == null) {
            btnNextText = getString(R.string.dialog_confirm_mobile_number_next_button_text);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.BCDialog);
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = layoutInflater.inflate(R.layout.dialog_confirm_mobile_number, null);

        tvTitle = (TextView) dialogView.findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        tvMessage = (TextView) dialogView.findViewById(R.id.tvMessage);
        tvMessage.setText(message);

        tvConfirmMobileNumberMessage = (TextView) dialogView.findViewById(R.id.tvConfirmMobileNumberMessage);
        tvConfirmMobileNumberMessage.setText(confirmMobileNumberMessage);

        etMobileNumber = (EditText) dialogView.findViewById(R.id.etMobileNumber);
        // The field is prefilled with the formatted form of BCAUtils.getMyNumber; the Next handler
        // cleans the formatting again before use.
        etMobileNumber.setText(MyUtils.formatPhoneNumber2(BCAUtils.getMyNumber(this.getActivity()), true));

        btnNext = (Button) dialogView.findViewById(R.id.btnNext);
        btnNext.setText(btnNextText);
        // Attaches whichever listener the field holds at this moment; a listener set after this
        // call does not reach the button.
        btnNext.setOnClickListener(btnNextOnClickListener);

        dialogBuilder.setView(dialogView);

        return dialogBuilder.create();
    }

    public void setBtnNextOnClickListener(View.OnClickListener btnNextOnClickListener) {
        this.btnNextOnClickListener = btnNextOnClickListener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setConfirmMobileNumberMessage(String confirmMobileNumberMessage) {
        this.confirmMobileNumberMessage = confirmMobileNumberMessage;
    }

    public void setNextButtonText(String text) {
        this.btnNextText = text;
    }

    private class SendVeficiationCode extends AsyncTask<Void, Void, Integer> {
        String VERIFY_MOBILE_NUMBER_STRING;

        public SendVeficiationCode(String verify_mobile_number_string) {
            this.VERIFY_MOBILE_NUMBER_STRING = verify_mobile_number_string;
        }

        @Override
        protected void onPreExecute() {
            MyLog.d(TAG, "SendVeficiationCode:pre execute");
            BCAUtils.showLoadingDialog(getFragmentManager(), "Please wait...");
        }

        @Override
        protected Integer doInBackground(Void... params) {
            MyLog.e(TAG, "SendVeficiationCode: doInBackground...");
            int retval = -1;
            boolean req_ret = false;

            // Runs on a background thread. A null response counts as failure, so the result is 0
            // only when the response reports success and -1 otherwise.
            VRVerifyNumberResponse resp = VRRequest.verifyNumber("", "", VERIFY_MOBILE_NUMBER_STRING);
            if (resp != null) {
                req_ret = resp.getSuccess();
            }
            retval = req_ret ? 0 : -1;
            return retval;
        }

        @Override
        protected void onPostExecute(Integer iRegResult) {
            MyLog.d(TAG, "SendVeficiationCode:post execute");
            // The loading dialog is dismissed before the isAdded check, so it closes even when
            // this fragment is gone.
            BCAUtils.dismissLoadingDialog();
            // A fragment detached meanwhile, as by a rotation, has no activity left to go on with.
            if (!isAdded()) {
                return;
            }

            if (iRegResult >= 0) {
                // the PIN dialog sends and checks the code for this number, which may have been edited
                BCAPreference.setAlternateMobileNumber(getActivity(), VERIFY_MOBILE_NUMBER_STRING);
                // This dialog is dismissed before the PIN dialog is shown, so only one of them is
                // on screen.
                dismiss();
                Toast.makeText(getActivity(), "Verification code has been sent.", Toast.LENGTH_LONG).show();
                PinHasChangedDialogFragment pinHasChangedDialogFragment = PinHasChangedDialogFragment
                        .newInstance(isFree, bcmNumber, bcmId, selectedPlan);
                pinHasChangedDialogFragment.setMessage("Please enter activation code we just sent to you via SMS:");
                pinHasChangedDialogFragment.show(getFragmentManager(), TAG);
            } else {
                // On failure this dialog stays open with the entered number, so the user can try
                // again.
                Toast.makeText(
                        getActivity(),
                        "Unable to send verification code at this time.  Please try again.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

}
