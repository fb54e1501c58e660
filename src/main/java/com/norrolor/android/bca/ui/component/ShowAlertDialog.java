package com.norrolor.android.bca.ui.component;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A message dialog with an OK button. It shows itself when constructed.
 */
public class ShowAlertDialog {

	private final AlertDialog m_dialog;

	public ShowAlertDialog(Context context, String sMessage) {
		m_dialog = new AlertDialog.Builder(context)
				.setMessage(sMessage)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		m_dialog.show();
	}
}
