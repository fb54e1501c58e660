/*
 * Shows a chooser for an outgoing call to the number passed in the launching intent and places the
 * call as a personal call or through BCAUtils.dialNumberWithBCM. onCreate reads the stored
 * making-call option: option 3, a false "bcacall" extra or an exception shows the chooser, while a
 * true extra dials through BCM at once. The chooser runs an eight-second countdown through the
 * shared handler and, if nothing is tapped, dials the personal call itself. Tapping an option
 * stops the countdown, and the buttons then dial the selected way. Every path that clears the
 * handler stops any pending automatic dial.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ScaleXSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.android.bca.util.OutgoingCallUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

public class OutDialActivity extends Activity implements
		DialogInterface.OnCancelListener {
	private static final String TAG = "OutDialAct";

	private static final int DIALOG_PERSONAL_CHECK = 1;
	private static final int DIALOG_OUTDIAL_FAILED = 2;

	/**
	 * Set from the "number" extra in onCreate; static, so it is shared by all instances and each
	 * onCreate replaces it. Every dial path builds its "tel:" URI from it.
	 */
	private static String m_sNumber;
	private static boolean m_bForceCall = false;
	private boolean m_bBCACall = false;
	/**
	 * Vibration length in milliseconds, used each time onCreate shows the chooser.
	 */
	private int mVibrationLength = 500; // ms
	private Vibrator mVibrator = null;

	/**
	 * Carries the countdown's one-second posts from dialogUpdater. Button clicks, option taps and
	 * onStop clear it so that a pending post cannot dial after the user has acted.
	 */
	private Handler handler = new Handler();
	/**
	 * Set true by either option tap. dialogUpdater checks it before posting the next tick, so the
	 * countdown also ends when a tick is already running.
	 */
	private boolean notimeout = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		m_sNumber = getIntent().getStringExtra("number");
		if (MyLog.INFO) {
			MyLog.i(TAG, "onCreate number=" + MyUtils.STR(m_sNumber));
		}

		// Only option 3 sends every call to the chooser; any other value falls to the "bcacall"
		// extra below.
		int iMkngCallsOptions = BCAPreference.getMakingCallOption(this);
		if (MyLog.INFO) {
			MyLog.i(TAG, "Making Outgoing Calls: " + iMkngCallsOptions);
		}
		if (iMkngCallsOptions == 3) {
			/*
			 * Ask user to make personal call.
			 */
			m_bForceCall = true;
			showDialog(DIALOG_PERSONAL_CHECK);
			mVibrator.vibrate(mVibrationLength);
		} else {
			m_bForceCall = false;
			try {
				// A missing extra reads as false and also leads to the chooser.
				m_bBCACall = getIntent().getBooleanExtra("bcacall", false);
				if (m_bBCACall) {
					BCAUtils.dialNumberWithBCM(this, m_sNumber, true);
				} else {
					showDialog(DIALOG_PERSONAL_CHECK);
					mVibrator.vibrate(mVibrationLength);
				}
			} catch (Exception e) {
				// Tell user to make personal call.
				showDialog(DIALOG_PERSONAL_CHECK);
				mVibrator.vibrate(mVibrationLength);
			}
		}
	}// END. onCreate()

	@Override
	protected Dialog onCreateDialog(int iDialogID) {
		super.onCreateDialog(iDialogID);
		Dialog dialog = null;
		switch (iDialogID) {

		case DIALOG_PERSONAL_CHECK:
			// The custom title and body layouts supply the cell and bcm option views, the timer
			// text and the timeout view that the listeners below hide.
			View ttl = getLayoutInflater()
					.inflate(R.layout.timeout_title, null);
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setOnCancelListener(this);
			builder1.setCustomTitle(ttl);

			View layout = getLayoutInflater().inflate(
					R.layout.dialog_timeout_layout, null);

			final View cell = layout.findViewById(R.id.cell);
			final View bcm = layout.findViewById(R.id.bcm);
			final View timeout = layout.findViewById(R.id.timeout);

			builder1.setCancelable(true)
					.setPositiveButton("Always",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									int choice;
									// Cell starts selected (set further down), so pressing a
									// button without tapping an option takes this personal-call
									// branch. "Always" stores 2 for cell and 1 for BCM, and "Just
									// Once" stores nothing.
									if (cell.isSelected()) {
										choice = 2;
										BCAPreference.setMakingCallOption(
												OutDialActivity.this, choice);
										try {
											OutgoingCallUtils
													.setForceTheCall(true);
											OutgoingCallUtils
													.setIsBusinessCall(false);
										} catch (Exception e) {
											if (MyLog.ERROR) {
												MyLog.e(TAG,
														"BCA check:NO:exception saving personal number e=",
														e);
											}
										}
										// The call intent goes straight to the number; failures in
										// setting the flags above are only logged and do not stop
										// the call.
										Uri phoneCall = Uri.parse("tel:"
												+ m_sNumber);
										Intent intentCall = new Intent(
												Intent.ACTION_CALL, phoneCall);
										startActivity(intentCall);
										finish();
									} else {
										choice = 1;
										BCAPreference.setMakingCallOption(
												OutDialActivity.this, choice);
										BCAUtils.dialNumberWithBCM(
												OutDialActivity.this,
												m_sNumber, true);
									}
									// Clears the pending countdown tick so it cannot also dial
									// once this choice has been handled.
									if (handler != null) {
										handler.removeCallbacksAndMessages(null);
									}
								}
							})
					.setNegativeButton("Just Once",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									if (cell.isSelected()) {
										try {
											OutgoingCallUtils
													.setForceTheCall(true);
											OutgoingCallUtils
													.setIsBusinessCall(false);
										} catch (Exception e) {
											if (MyLog.ERROR) {
												MyLog.e(TAG,
														"BCA check:NO:exception saving personal number e=",
														e);
											}
										}
										Uri phoneCall = Uri.parse("tel:"
												+ m_sNumber);
										Intent intentCall = new Intent(
												Intent.ACTION_CALL, phoneCall);
										startActivity(intentCall);
										finish();
									} else {
										BCAUtils.dialNumberWithBCM(
												OutDialActivity.this, m_sNumber,
												true);
									}

									if (handler != null) {
										handler.removeCallbacksAndMessages(null);
									}
								}
							});
			// Default selection; it matches what the countdown dials when it runs out.
			cell.setSelected(true);
			cell.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					cell.setSelected(true);
					bcm.setSelected(false);
					timeout.setVisibility(View.INVISIBLE);
					// Hides the timer and ends the countdown: after any tap, only a button press
					// places the call.
					notimeout = true;

					if (handler != null) {
						handler.removeCallbacksAndMessages(null);
					}
				}
			});

			bcm.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					cell.setSelected(false);
					bcm.setSelected(true);
					notimeout = true;
					timeout.setVisibility(View.INVISIBLE);

					if (handler != null) {
						handler.removeCallbacksAndMessages(null);
					}
				}
			});

			builder1.setView(layout);
			dialog = builder1.create();
			// Shown here so that the dialog's content, including the timer view, is in place when
			// dialogUpdater looks it up.
			dialog.show();
			final Dialog fdialog = dialog;
			// Starts at step 0, which displays " 8 ".
			dialogUpdater(fdialog, 0);
			break;

		case DIALOG_OUTDIAL_FAILED:
			SpannableStringBuilder ssBuilder = new SpannableStringBuilder(
					getResources().getString(
							R.string.businesscall_not_available_alert));
			StyleSpan stlSpan = new StyleSpan(Typeface.NORMAL);

			// The same span object is applied to both the title and the message text.
			ScaleXSpan sclXSpan = new ScaleXSpan(0.9f);

			ssBuilder.setSpan(stlSpan, 0, ssBuilder.length(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			ssBuilder.setSpan(sclXSpan, 0, ssBuilder.length(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setOnCancelListener(this);
			builder.setTitle(ssBuilder);
			builder.setIcon(R.drawable.alert41x41);

			SpannableStringBuilder ssBuilder1 = new SpannableStringBuilder(
					"Would you like to make a personal call? Mobile number will be used as caller ID");
			ssBuilder1.setSpan(sclXSpan, 0, ssBuilder1.length(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			builder.setMessage(ssBuilder1)
					.setCancelable(true)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									OutgoingCallUtils.setForceTheCall(true);
									OutgoingCallUtils.setIsBusinessCall(false);

									Uri phoneCall = Uri.parse("tel:"
											+ m_sNumber);
									Intent intentCall = new Intent(
											Intent.ACTION_CALL, phoneCall);
									startActivity(intentCall);
									finish();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
								}
							});
			dialog = builder.create();
			break;
		} // END.switch
		return dialog;
	}

	/**
	 * Counts down the dialog timer once a second and dials the personal
	 * call when it runs out, unless the user has made a choice.
	 */
	private void dialogUpdater(final Dialog d, final int i) {

		// Trace: step 0 shows " 8 ", step 7 shows " 1 ", and the run posted one second later has
		// inc 8, so it dismisses the dialog and dials. That is about eight seconds with no tap.
		final int inc = i + 1;
		TextView tv = (TextView) d.findViewById(R.id.timer);
		tv.setText(" " + (8 - i) + " ");
		if (MyLog.DEBUG)
			MyLog.d(TAG, "outdial dialog countdown: " + i);
		Runnable notification = new Runnable() {

			@Override
			public void run() {
				if (inc < 8) {
					dialogUpdater(d, inc);
				} else {

					d.dismiss();
					dialByDefaultMedium();

				}
			}
		};

		// The next tick is posted only while no option has been tapped. Each tick posts at most
		// one follow-up.
		if (!notimeout)
			handler.postDelayed(notification, 1000);
	}

	/**
	 * Does the same as the cell branch of the buttons but stores no preference. It is reached only
	 * when the countdown expires.
	 */
	private void dialByDefaultMedium() {
		try {
			OutgoingCallUtils.setForceTheCall(true);
			OutgoingCallUtils.setIsBusinessCall(false);
		} catch (Exception e) {
			if (MyLog.ERROR) {
				MyLog.e(TAG, "BCA check:NO:exception saving personal number e=",
						e);
			}
		}

		Uri phoneCall = Uri.parse("tel:" + m_sNumber);
		Intent intentCall = new Intent(Intent.ACTION_CALL, phoneCall);
		startActivity(intentCall);
		finish();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling either dialog, for example with back, closes the activity without dialing.
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Get tracker.
		BcmApp bcmapp = (BcmApp) getApplication();
		GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), this
				.getClass().getSimpleName());
	}

	@Override
	public void onStop() {
		super.onStop();
		// Leaving the screen drops any pending tick, so the automatic dial does not fire in the
		// background.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		GoogleAnalyticsUtils.activityStop(this);
	}
}
