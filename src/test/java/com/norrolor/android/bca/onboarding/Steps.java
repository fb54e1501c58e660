package com.norrolor.android.bca.onboarding;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.ui.screen.StartupActivity;

import org.robolectric.shadows.ShadowToast;

/**
 * What a user of the onboarding screens does, step by step: taps views, types texts, and reads
 * the code or PIN the service texted to the mobile (the stand-in's admin call).
 */
final class Steps {
	private Steps() {
	}

	/** The activity in front, after tapping a view of it and letting the app settle. */
	static Activity tap(int iId) {
		Host.top().findViewById(iId).performClick();
		return Host.settle();
	}

	static Activity type(int iId, String sText) {
		((EditText) Host.top().findViewById(iId)).setText(sText);
		return Host.top();
	}

	/** Taps row i of a list of the screen in front. */
	static Activity row(int iListId, int i) {
		((RecyclerView) Host.top().findViewById(iListId)).getChildAt(i).performClick();
		return Host.settle();
	}

	static String shown() {
		return Host.texts(Host.top().getWindow().getDecorView());
	}

	static String toast() {
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** The last text of a kind ("code", "pin") the service sent to a mobile. */
	static String texted(String sMobile, String sKind) throws Exception {
		return Host.admin("GET", "/admin/texted?number=" + sMobile).get(sKind).getAsString();
	}

	/** The dialog of a dialog fragment shown by the screen in front. */
	static Dialog dialog(String sTag) {
		return ((DialogFragment) Host.top().getFragmentManager().findFragmentByTag(sTag)).getDialog();
	}

	static void tap(Dialog d, int iId) {
		d.findViewById(iId).performClick();
		Host.settle();
	}

	/** First start: agree to the privacy policy and enter the mobile number; the code screen is in front. */
	static Activity startAndRequestCode(String sMobile) {
		Host.launch(StartupActivity.class);
		tap(R.id.agreeButton);
		type(R.id.loginScreenPhoneNumberEditText, sMobile);
		return tap(R.id.loginScreenNextButton);
	}

	static Activity enterCode(String sCode) {
		int[] aiBoxes = { R.id.activationCodeDigit0, R.id.activationCodeDigit1, R.id.activationCodeDigit2,
				R.id.activationCodeDigit3 };
		for (int i = 0; i < sCode.length(); i++)
			type(aiBoxes[i], sCode.substring(i, i + 1));
		return tap(R.id.codeActivationScreenVerifyButton);
	}

	/** First start up to the mobile verified with the texted code. */
	static Activity startAndVerify(String sMobile) throws Exception {
		startAndRequestCode(sMobile);
		return enterCode(texted(sMobile, "code"));
	}

	/** On the welcome screen of a picked number: Next, confirm the mobile, and enter the texted code. */
	static Activity confirmMobile(String sMobile, String sCode) throws Exception {
		tap(R.id.btnNext);
		tap(dialog("ConfirmMobileNumberDialogFragment"), R.id.btnNext);
		Dialog d = dialog("CONFIRMMOBILENUMBERDIALOGFRAGMENT");
		((EditText) d.findViewById(R.id.etPin)).setText(sCode == null ? texted(sMobile, "code") : sCode);
		tap(d, R.id.btnConfirmCode);
		return Host.top();
	}

	/** A new user from the first start to the registered free number (the first of the first area). */
	static Activity signUp(String sMobile) throws Exception {
		startAndVerify(sMobile);
		row(R.id.recyclerViewAreaCodes, 0);
		row(R.id.recyclerViewNumbers, 0);
		return confirmMobile(sMobile, null);
	}
}
