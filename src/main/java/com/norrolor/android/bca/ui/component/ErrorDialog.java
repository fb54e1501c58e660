/*
 * Shows an error as a dialog with a title, a message and one button, through a single shared
 * fragment. The getInstance factories create it once and afterwards only overwrite its title,
 * message, button text and click listener, taking them either from given text or from an error
 * code mapped to string resources. onCreateDialog copies those fields into the inflated layout.
 * The text fields survive recreation through the saved-state bundle, while the listener reverts to
 * the default dismiss. Canceling the dialog also finishes the host activity.
 */
package com.norrolor.android.bca.ui.component;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norrolor.android.bca.R;
import com.norrolor.utils.MyLog;

public class ErrorDialog extends DialogFragment  {

    private static String TAG = "ErrorDialog";

    /**
     * Shared by every getInstance call; creation and updates happen under the class lock.
     */
    private static ErrorDialog instance;

    String title;
    String message;
    String btnOkText;
    TextView tvTitle;
    TextView tvMessage;
    Button btnOk;
    /**
     * Default OK action, which only dismisses; getInstance puts it back when given a null
     * listener.
     */
    private final View.OnClickListener dismissOnOk = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();
        }
    };
    private View.OnClickListener btnOkClickListener = dismissOnOk;

    /**
     * A null button text becomes the default OK string, and a null listener leaves the default
     * dismiss action in place.
     */
    private static ErrorDialog newInstance(Context context, String title, String message, @Nullable String btnOkText, @Nullable View.OnClickListener btnOkClickListener) {
        ErrorDialog fragment = new ErrorDialog();

        fragment.title = title;
        fragment.message = message;

        if (btnOkText == null) {
            btnOkText = context.getString(R.string.error_dialog_ok_button_text);
        }
        fragment.btnOkText = btnOkText;

        if (btnOkClickListener != null) {
            fragment.setBtnOkClickListener(btnOkClickListener);
        }

        return fragment;
    }

    private static ErrorDialog newInstance(Context context, int errorType, @Nullable String btnOkText, @Nullable View.OnClickListener btnOkClickListener) {
        ErrorDialog fragment = new ErrorDialog();

        // The error code decides the title and message; see setTitleAndMessageWithErrorCode.
        fragment = setTitleAndMessageWithErrorCode(context, fragment, errorType);

        if (btnOkText == null) {
            btnOkText = context.getString(R.string.error_dialog_ok_button_text);
        }
        fragment.btnOkText = btnOkText;

        if (btnOkClickListener != null) {
            fragment.setBtnOkClickListener(btnOkClickListener);
        }

        return fragment;
    }


    /**
     * Fields changed on a reused instance reach the screen only when onCreateDialog runs again,
     * that is, on the next show.
     */
    public static synchronized ErrorDialog getInstance(Context context, String title, String message, @Nullable String btnOkText, @Nullable View.OnClickListener btnOkClickListener) {
        if (instance == null) {
            instance = newInstance(context, title, message, btnOkText, btnOkClickListener);
        } else {
            instance.title = title;
            instance.message = message;
            if (btnOkText == null) {
                btnOkText = context.getString(R.string.error_dialog_ok_button_text);
            }
            instance.btnOkText = btnOkText;
            // A null listener puts back the default, which only dismisses.
            instance.setBtnOkClickListener(btnOkClickListener != null ? btnOkClickListener : instance.dismissOnOk);
        }

        return instance;
    }


    public static synchronized ErrorDialog getInstance(Context context, int errorType, @Nullable String btnOkText, @Nullable View.OnClickListener btnOkClickListener) {
        if (instance == null) {
            instance = newInstance(context, errorType, btnOkText, btnOkClickListener);
        } else {
            // On reuse the title, message, button text and listener change.
            instance = setTitleAndMessageWithErrorCode(context, instance, errorType);
            if (btnOkText == null) {
                btnOkText = context.getString(R.string.error_dialog_ok_button_text);
            }
            instance.btnOkText = btnOkText;

            // A null listener puts back the default, which only dismisses.
            instance.setBtnOkClickListener(btnOkClickListener != null ? btnOkClickListener : instance.dismissOnOk);
        }

        return instance;
    }

    /**
     * Only returns an instance made earlier by one of the other factories, and throws before that.
     */
    public static synchronized ErrorDialog getInstance() {
        if (instance == null) {
            throw new IllegalArgumentException("Needs Arguments: Title, Message, btnOkText, btnOkClickListener");
        } else {
            return instance;
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the texts come back from the bundle, but the click listener is not saved,
        // so the button then only dismisses.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            message = savedInstanceState.getString("message");
            btnOkText = savedInstanceState.getString("btnOkText");
        }

        if (btnOkText == null) {
            btnOkText = getString(R.string.error_dialog_ok_button_text);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("message", message);
        outState.putString("btnOkText", btnOkText);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder;
        dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.BCDialog);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the builder hosts the view.
        View dialogView = inflater.inflate(R.layout.bc_error_dialog, null);

        tvTitle = (TextView) dialogView.findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        tvMessage = (TextView) dialogView.findViewById(R.id.tvMessage);
        tvMessage.setText(message);

        btnOk = (Button) dialogView.findViewById(R.id.btnOk);
        btnOk.setText(btnOkText);
        // Holds either the caller's listener or dismissOnOk; a caller's listener replaces the
        // dismiss, so the dialog stays open unless that listener closes it.
        btnOk.setOnClickListener(btnOkClickListener);

        dialogBuilder.setView(dialogView);

        return dialogBuilder.create();
    }


    public void setBtnOkClickListener(View.OnClickListener clickListener) {
        this.btnOkClickListener = clickListener;
    }


    /**
     * Codes 1, 2, 4 and 5 pick the network, service, video and video-unavailable texts; any other
     * code, such as 3, falls back to the service texts. The same fragment is returned.
     */
    private static ErrorDialog setTitleAndMessageWithErrorCode(Context context, ErrorDialog errorDialog, int errorCode) {

                switch (errorCode) {
                    case 1:
                        MyLog.e(TAG, "ERROR_TYPE_NETWORK");
                        errorDialog.title = context.getResources().getString(R.string.error_network_title);
                        errorDialog.message = context.getResources().getString(R.string.error_network_text);
                        break;
                    case 2:
                        MyLog.e(TAG, "ERROR_TYPE_SYSTEM");
                        errorDialog.title = context.getString(R.string.error_service_title);
                        errorDialog.message = context.getString(R.string.error_service_text);
                        break;
                    case 4:
                        MyLog.e(TAG, "ERROR_VIDEO_PLAYBACK");
                        errorDialog.title = context.getString(R.string.error_video_title);
                        errorDialog.message = context.getString(R.string.error_video_text);
                        break;
                    case 5:
                        MyLog.e(TAG, "ERROR_VIDEO_NOTAVAILABLE");
                        errorDialog.title = context.getString(R.string.error_vid_notavail_title);
                        errorDialog.message = context.getString(R.string.error_vid_notavail_text);
                        break;
                    default:
                        errorDialog.title = context.getString(R.string.error_service_title);
                        errorDialog.message = context.getString(R.string.error_service_text);
                        break;
                    }

        return errorDialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {

        // Dismissing a visible instance first lets the shared fragment be shown again with its new
        // texts.
        if (isVisible()) {
            dismiss();
        }

        try {
            // Exceptions from the framework show, such as one thrown after the host has saved its
            // state, are logged and dropped, so the dialog may simply not appear.
            super.show(manager, tag);
        } catch (Exception e) {
            Log.e(TAG, "show : " + e.toString());
        }


    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Canceling, for example with the back key, closes the host activity as well as the
        // dialog.
        getActivity().finish();

    }
}
