package com.norrolor.android.bca.ui.component;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

import com.norrolor.utils.MyLog;

/**
 * Finds the email address of an account on the device.
 */
public class UserEmailExtractor {

	private static final String TAG = "UserEmailExtractor";

	/**
	 * The first account name that is an email address, or null when there is none or the
	 * accounts cannot be read.
	 */
	public static String getEmail(Context context) {
		try {
			for (Account account : AccountManager.get(context).getAccounts()) {
				if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
					return account.name;
				}
			}
		} catch (SecurityException e) {
			if (MyLog.WARNING) MyLog.w(TAG, "getEmail:" + e.toString());
		}
		return null;
	}
}
