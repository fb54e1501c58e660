/*
 * Shows a progress dialog that cannot be dismissed by the user, kept as one shared instance that
 * getInstance creates lazily. An optional message can be set before or after the dialog is built:
 * onCreateDialog applies a pending message, and setLoadingMessage updates the view when it exists.
 * show and dismiss both check isAdded, so a repeated call is ignored instead of adding or removing
 * the fragment twice.
 */
package com.norrolor.android.bca.ui.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrolor.android.bca.R;

public class LoadingDialog extends DialogFragment {
    ProgressBar progressBar;
    TextView tvLoadingMessage;
    String loadingMessage;

    /**
     * Guarded by the class lock in both getInstance, which is static synchronized, and onCreate.
     */
    private static LoadingDialog instance = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment restored after recreation becomes the shared instance.
        synchronized (LoadingDialog.class) {
            instance = this;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared with the view, so setLoadingMessage then only stores the text until
        // onCreateDialog builds a new view.
        progressBar = null;
        tvLoadingMessage = null;
    }

    public static synchronized LoadingDialog getInstance() {
        if (instance == null) {
            instance = new LoadingDialog();
        }
        return instance;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.BCDialog);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_loading, null);
        // Set up elements
        tvLoadingMessage = (TextView) v.findViewById(R.id.tvLoadingMessage);
        if (loadingMessage != null) {
            tvLoadingMessage.setText(loadingMessage);
            tvLoadingMessage.setVisibility(View.VISIBLE);
        }
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        // Set up behaviour -- cannot be dismissed
        dialogBuilder.setCancelable(false);

        dialogBuilder.setView(v);

        return dialogBuilder.create();
    }


    /**
     * Avoid Fragment already added exception
     *
     * @param manager
     * @param tag
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        // avoidfragmentalreadyadded exception
        if (this.isAdded())
            return;
        super.show(manager, tag);
        // Set on the fragment as well as on the builder, so back presses and outside touches do
        // not dismiss it.
        this.setCancelable(false);
    }

    @Override
    public void dismiss() {
        if (this.isAdded()) {
            // Hides and clears the message so the next showing of the shared instance starts
            // without text unless setLoadingMessage is called again.
            tvLoadingMessage.setVisibility(View.GONE);
            loadingMessage = null;
            super.dismiss();
        }
    }

    public void setLoadingMessage(String loadingMessage) {
        this.loadingMessage = loadingMessage;
        if (tvLoadingMessage != null) {
            tvLoadingMessage.setText(loadingMessage);
            tvLoadingMessage.setVisibility(View.VISIBLE);
        }
    }
}
