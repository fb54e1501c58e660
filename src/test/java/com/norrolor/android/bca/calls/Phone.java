package com.norrolor.android.bca.calls;

import android.app.Activity;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.norrolor.android.bca.Host;

/** The phone's side of a call: the call-state broadcasts the system sends. */
final class Phone {
	private Phone() {
	}

	/** Sends PHONE_STATE with the state and, if any, the other party's number; settles. */
	static Activity state(String sState, String sNumber) throws Exception {
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intent.putExtra(TelephonyManager.EXTRA_STATE, sState);
		if (sNumber != null)
			intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, sNumber);
		return Host.systemBroadcast(intent);
	}
}
