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

/**
 * AccountInfoDialogFragment.java
 * Dialog that lets the user go on to the upgrade screens or back to the home screen.
 */
public class AccountInfoDialogFragment extends DialogFragment {

	private String TAG = "ACCOUNTINFODIALOGFRAGMENT";


	/**
	 * Null means "use the default string resource" and is filled in onCreate. Values passed to the
	 * setters live only in these fields, so a recreated fragment falls back to the defaults and
	 * the default listeners.
	 */
	String title;
	String message;
	String btnAccountInfoText;
	String btnNotNowText;

	TextView tvTitle;
	TextView tvMessage;

	Button btnAccountInfo;
	Button btnNotNow;


	/**
	 * onClickListener of btnAccountInfo
	 */
	private View.OnClickListener btnAccountInfoOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Opens the upgrade flow the same way AccountActivity does, with number selection off
			// and the stored number passed on. The host activity is then finished.
			Intent intent = new Intent().setClass(getActivity(), UpgradeIntroActivity.class);
            intent.putExtra("num_select_mode", false);
            intent.putExtra("num_select_number", BCAPreference.getAANUM(getActivity()));
            startActivity(intent);
            //disable current activity.
            getActivity().finish();
			
			BCAUtils.finishActivity("tab_layout_activity");
		}
	};

	/**
	 * onClickListener of btnNotNow
	 */
	private View.OnClickListener btnNotNowOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			//we should bring user back to homescreen
			Intent homeIntent = new Intent()
					.setClass(getActivity(), FlexMainActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			homeIntent.putExtra("disable_next_activity",true);
			// CLEAR_TOP returns to an existing FlexMainActivity and removes the screens above it;
			// the host is finished as well.
			startActivity(homeIntent);
			getActivity().finish();
		}
	};

	/**
	 * contruct the fragment
	 * @return AccountInfoDialogFragment
	 */
	public static AccountInfoDialogFragment newInstance() {
		AccountInfoDialogFragment fragment = new AccountInfoDialogFragment();
		// The arguments bundle stays empty; no setter value is kept in it.
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* set text if empty */
		if(title == null) {
			// Only fields still null get the default, so setters called before onCreate win.
			title = getString(R.string.dialog_account_info_title);
		}

		if(message == null) {
			message = getString(R.string.dialog_account_info_message);
		}

		if(btnAccountInfoText == null) {
			btnAccountInfoText = getString(R.string.dialog_account_info_account_info_button_text);
		}

		if(btnNotNowText == null) {
			btnNotNowText = getString(R.string.dialog_account_info_not_now_button_text);
		}
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState){

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(),R.style.BCDialog);

		/* inflate the dialog view */
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_account_info, null);

		/* find views */
		tvTitle = (TextView) dialogView.findViewById(R.id.tvTitle);
		// The fields are read only here, so setters take effect only if called before the dialog
		// is created.
		tvTitle.setText(title);
		tvMessage = (TextView) dialogView.findViewById(R.id.tvMessage);
		tvMessage.setText(message);
		btnAccountInfo = (Button) dialogView.findViewById(R.id.btnAccountInfo);
		btnAccountInfo.setText(btnAccountInfoText);
		// The listener is bound once here; a later call to its setter does not change a dialog
		// already built.
		btnAccountInfo.setOnClickListener(btnAccountInfoOnClickListener);
		btnNotNow = (Button) dialogView.findViewById(R.id.btnNotNow);
		btnNotNow.setText(btnNotNowText);
		btnNotNow.setOnClickListener(btnNotNowOnClickListener);

		/* set view into dialog view */
		dialogBuilder.setCancelable(false);
		setCancelable(false);
		dialogBuilder.setView(dialogView);

		// Create the AlertDialog object and return it
		return dialogBuilder.create();
	}

	/**
	 * set btnNotNowOnClickListener
	 * @param btnNotNowOnClickListener
	 */
	public void setBtnNotNowOnClickListener(View.OnClickListener btnNotNowOnClickListener) {
		this.btnNotNowOnClickListener = btnNotNowOnClickListener;
	}

	/**
	 * set btnAccountInfoOnClickListener
	 * @param btnAccountInfoOnClickListener
	 */
	public void setBtnAccountInfoOnClickListener(View.OnClickListener btnAccountInfoOnClickListener) {
		this.btnAccountInfoOnClickListener = btnAccountInfoOnClickListener;
	}

	/**
	 * set title of the dialog
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * set message of the dialog
	 * @param message
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * set text of btnAccountInfo
	 */
	public void setAccountInfoButtonText(String text) {
		this.btnAccountInfoText = text;
	}

	/**
	 * set text of btnNotNow
	 */
	public void setNotNowButtonText(String text) {
		this.btnNotNowText = text;
	}
}
