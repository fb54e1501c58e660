/*
 * Shows an incoming-call popup as a toast and keeps it on screen by showing it again once a second
 * from a countdown timer. An init overload fills the caller fields either from its arguments or
 * from the call database through updateFromDb. updateView then writes those fields into the
 * inflated layout, and mySetGravity places it at the top, middle or bottom of the screen. show
 * starts the timer on its first call; each tick refreshes the data and shows the toast again.
 * cancel stops the repeating, and init has to run before show so that a view is set.
 */
package com.norrolor.android.bca.ui.component;

import android.content.Context;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.MyCall;
import com.norrolor.android.bca.model.VRSettings;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.receiver.IncomingBroadcastReceiver;
import com.norrolor.api.vr.Extension;
import com.norrolor.api.vr.VRNote;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.Hashtable;

/**
 * a subclass of Toast.
 * This class is extended solely for make the toast popup show for as long as user
 * wants it to show, not just a couple seconds that is standard on Android
 */
public class CustomToast extends Toast {
	private static final String TAG = "CustomToast";
	/**
	 * Total seconds the popup should stay up; setDuration never stores less than 2.
	 */
	private int m_iDuration;
	/**
	 * This and the next two fields are static, so every instance shares one showing flag, one
	 * keep-showing flag and one timer, and a second toast's show() sees the first one's state.
	 */
	private static boolean m_bShowing = false;
	private static boolean m_bKeepShowing = true;
	private static CountDownTimer m_countDownTimer;
	/**
	 * Default total display time in seconds, which the constructor copies into m_iDuration.
	 */
	public static int TOAST_TOTAL_DISPLAY_DURATION_SECS = 40;

	private Context m_context = null;
	/**
	 * cancel passes this to setDuration, where it is raised to 2.
	 */
	private int TOAST_CANCEL_SHOW_DURATION = 0;
	/**
	 * Seconds taken by the system's own short toast; they are subtracted from the total before the
	 * timer starts.
	 */
	private int TOAST_DEFAULT_SHOW_DURATION = 2;

	private TextView tvHeader;
	private TextView tvCallerName;
	private TextView tvCallerExtension;
	private TextView tvLocation;
	private TextView tvNote;
	private ImageView imgStar;

	private String m_sIncomingNumber = null;
	private String m_sName = null;
	private String m_sLocation = null;
	private String m_sExtension = null;
	private boolean m_bFavorite = false;
	private int m_iCalleridLocation = 0;
	private String m_sNote = null;

	/**
	 * Extension settings keyed by extension number, used to turn the number from a call record
	 * into a name.
	 */
	private Hashtable<Integer, Extension> m_htExts = null;

	public CustomToast(Context context) {
		super(context);
		m_context = context;
		m_iDuration = TOAST_TOTAL_DISPLAY_DURATION_SECS;
		// The system duration is always LENGTH_SHORT, and the real display length comes from the
		// timer.
		super.setDuration(Toast.LENGTH_SHORT);
		// Resets the shared static flags, so constructing a new toast clears any showing state
		// left by an earlier one.
		resetState();
	}

	/**
	 * Fills the popup from the number alone, so every caller detail comes from updateFromDb.
	 */
	public void init(String sIncomingNumber) {
		MyLog.i(TAG, "init1:num="+MyUtils.STR(m_sIncomingNumber)+" ext="+MyUtils.STR(m_sExtension));
		// Reads the placement preference, passing 1, which mySetGravity treats as top.
		m_iCalleridLocation = BCAPreference.getCalleridLocation(m_context, 1);

		m_sIncomingNumber = sIncomingNumber;

		View viewToast = inflateView();
		findViews(viewToast);

		VRSettings oVRSettings = BCAPreference.getSettings(m_context);
		if (oVRSettings != null) {
			m_htExts = oVRSettings.getExtensions();
		} else {
			MyLog.i(TAG, "init1:vrSettings failed");
		}

		// Each step is guarded on its own, so a database failure still lets the view be drawn from
		// whatever fields are already set.
		try {
			updateFromDb();
		} catch (Exception e) {
			MyLog.w(TAG, "init1:updateFromDb failed e="+e);
		}
		try {
			updateView();
		} catch (Exception e) {
			MyLog.w(TAG, "init1:updateView failed e="+e);
		}
		mySetGravity();
		setView(viewToast);
	}

	public void init(String sName, String sNumber, String sExtension, String sLocation, String sNote, boolean bFavorite) {
		int iCalleridLocation = BCAPreference.getCalleridLocation(m_context, 1);
		init(sName, sNumber, sExtension, sLocation, sNote, bFavorite, iCalleridLocation);
	}
	/**
	 * Caller details come from the arguments, and the database is consulted only when no name is
	 * given; in that case it may overwrite the location, extension, favorite flag and note.
	 */
	public void init(String sName, String sNumber, String sExtension, String sLocation, String sNote, boolean bFavorite, int iCalleridLocation) {
		m_sName = sName;
		m_sIncomingNumber = sNumber;
		m_sExtension = sExtension;
		m_sLocation = sLocation;
		m_sNote = sNote;
		m_bFavorite = bFavorite;
		m_iCalleridLocation = iCalleridLocation;

		View viewToast = inflateView();
		findViews(viewToast);

		VRSettings oVRSettings = BCAPreference.getSettings(m_context);
		if (oVRSettings != null) {
			m_htExts = oVRSettings.getExtensions();
		} else {
			MyLog.i(TAG, "init:vrSettings failed");
		}
		if(MyUtils.isEmpty(sName)) {
			MyLog.i(TAG, "init:no name calling updateFromDb() num="+MyUtils.STR(m_sIncomingNumber)+" ext="+MyUtils.STR(m_sExtension));
			try {
				updateFromDb();
			} catch (Exception e) {
				if (MyLog.WARNING) MyLog.w(TAG, "init:updateFromDb failed e="+e);
			}
		} else {
			MyLog.i(TAG, "init:num="+MyUtils.STR(m_sIncomingNumber)+" ext="+MyUtils.STR(m_sExtension));
		}
		try {
			updateView();
		} catch (Exception e) {
			MyLog.w(TAG, "init:updateView failed e="+e);
		}
		mySetGravity();
		setView(viewToast);
	}

    // 1 = top, 2 = middle, 3 = bottom
    private void mySetGravity() {
        // Any value other than 2 or 3, including 0, falls back to top placement, and
        // FILL_HORIZONTAL stretches the popup across the screen width.
        switch (m_iCalleridLocation) {
            case 1:
                setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
                break;
            case 2:
                setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, 0, 0);
                break;
            case 3:
                setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
                break;
            default:
                setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
                break;
        }
    }

	private View inflateView() {
	    // we'll inflate the view from an xml
	    LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Inflated without a parent; setView in init attaches it to the toast.
	    return inflater.inflate(R.layout.incoming_call_popup, null,false);
	}

	private void findViews(View view) {
		tvHeader = (TextView) view.findViewById(R.id.tvHeader);
		tvCallerName = (TextView) view.findViewById(R.id.tvCallerName);
		tvCallerExtension = (TextView) view.findViewById(R.id.tvCallerExtension);
		tvLocation = (TextView) view.findViewById(R.id.tvLocation);
		tvNote = (TextView) view.findViewById(R.id.tvNote);
		imgStar = (ImageView) view.findViewById(R.id.imgStar);
	}


	/**
	 * Looks up the caller in two passes. The latest call from this number supplies the name (first
	 * plus last name, else the relevant name), location, favorite flag and address-book ID, and if
	 * that call hasn't expired its extension becomes the extension text. If the name or location
	 * is still empty, an earlier call that has a location fills them in, and the last note for the
	 * address-book ID is read.
	 */
	private void updateFromDb() {
		MyLog.i(TAG, "updateFromDb() num=" + MyUtils.STR(m_sIncomingNumber));
		BCMDB bcmDb = null;
		try {
			bcmDb = BCMDB.getInstance(m_context);
			bcmDb.open();

			boolean ispers = bcmDb.isPersonalNumber(m_sIncomingNumber);
			if (ispers) {
				if (tvHeader != null) {
					tvHeader.setText(R.string.incoming_call_popup_mobile_call_header);
				}
			} else {
				if (tvHeader != null) {
					tvHeader.setText(R.string.incoming_call_popup_business_call_header);
				}
			}

			MyLog.i(TAG, "updateFromDb():Calling fetch call by number=" + MyUtils.STR(m_sIncomingNumber));
			MyCall myCall = bcmDb.fetchMyCallByNumber(m_sIncomingNumber);
			int iAddrBkId = 0;
			if (myCall != null) {
				boolean bExpiredCall = myCall.isExpired();
				String sCallId = myCall.getCallId();
				m_sName = MyUtils.STR(myCall.getFirstName()) + " " + MyUtils.STR(myCall.getLastName());
				if (MyUtils.isEmpty(m_sName)) {
					m_sName = myCall.getRelevantName();
				}
				m_sLocation = myCall.getLocation();
				m_bFavorite = myCall.getFavorite();
				iAddrBkId = myCall.getAddrBkId();
				if (!bExpiredCall) {
					int[] aiExtension = myCall.getExtension();
					if (aiExtension != null && aiExtension.length > 0) {
						// The last extension in the array is the one shown. For example, {3, 7}
						// shows extension 7, and if the settings hold an enabled extension 7, its
						// name replaces the number.
						int iExt = aiExtension[aiExtension.length - 1];
						m_sExtension = "Selected Extension:" + iExt;
						if (m_htExts != null) {
							Extension oExt = m_htExts.get(iExt);
							if (oExt != null && oExt.isEnabled()) {
								m_sExtension = "Selected " + oExt.getName();
							}
						}
					}
				} else {
					MyLog.i(TAG, "updateFromDb():couldn't find non-expired call by number=" + MyUtils.STR(m_sIncomingNumber));
				}
				MyLog.i(TAG, "updateFromDb():expired=" + bExpiredCall + " callId=" + MyUtils.STR(sCallId) + " name=" + MyUtils.STR(m_sName) + " loc=" + MyUtils.STR(m_sLocation) + " fav=" + m_bFavorite + " ext=" + m_sExtension + " abid=" + iAddrBkId);
			} else {
				MyLog.i(TAG, "updateFromDb():couldn't find a call by number=" + MyUtils.STR(m_sIncomingNumber));
			}

			if (MyUtils.isEmpty(m_sName) || MyUtils.isEmpty(m_sLocation)) {
				MyCall myCallWithLoc = bcmDb.fetchMyCallByNumberHasLocation(m_sIncomingNumber);
				if (myCallWithLoc != null) {
					String sName = MyUtils.STR(myCallWithLoc.getRelevantName());
					if (MyUtils.notEmpty(sName)) {
						m_sName = sName;
					}
					String sLocation = myCallWithLoc.getLocation();
					if (MyUtils.notEmpty(sLocation)) {
						m_sLocation = sLocation;
					}
					// The located call's address-book ID is used only when the first call gave
					// none, and the note lookup uses whatever ID results; if neither call gives
					// one, it stays 0.
					if (iAddrBkId <= 0) {
						MyLog.i(TAG, "updateFromDb():LOC addrbkId<=0 let's search for another one");
						iAddrBkId = myCallWithLoc.getAddrBkId();
						MyLog.i(TAG, "updateFromDb():LOC addrbkId<=0 let's search for another one found abid="+iAddrBkId);
						MyLog.i(TAG, "updateFromDb():found prev call with location=" + MyUtils.STR(m_sName) + " loc=" + MyUtils.STR(m_sLocation) + " fav=" + m_bFavorite + " abid=" + iAddrBkId);
					}
				}

				MyLog.i(TAG, "updateFromDb():fetchlastnote by addrbId=" + iAddrBkId);
				VRNote vrNote = bcmDb.fetchLastNoteByAddrBkId(iAddrBkId);
				if (vrNote != null) {
					String sNoteTxt = vrNote.getTxt();
					if (MyUtils.notEmpty(sNoteTxt)) {
						MyLog.i(TAG, "updateFromDb():note=" + MyUtils.STR(sNoteTxt));
						m_sNote = sNoteTxt;
					}
				}

				MyLog.i(TAG, "updateFromDb(): num=" + MyUtils.STR(m_sIncomingNumber) + " name=" + MyUtils.STR(m_sName) +  " ext=" + MyUtils.STR(m_sExtension) +" loc=" + MyUtils.STR(m_sLocation) + " note="+MyUtils.STR(m_sNote) +" abid=" + iAddrBkId);
			}
		} catch (Exception e) {
			MyLog.i(TAG, "updateFromDb():Exc:="+e);
		} finally {
			// The database is closed even when a lookup throws.
			if (bcmDb!=null) bcmDb.close();
		}
	}


	/**
	 * Writes the fields into the views. With a known name, the name is the main line and the
	 * formatted number goes in the location line; with no name, the number becomes the main line
	 * and the location line shows the location.
	 */
	private void updateView() {

		if (imgStar != null) {
			if (m_bFavorite) {
				imgStar.setVisibility(View.VISIBLE);
			} else {
				imgStar.setVisibility(View.GONE);
			}
		}

		// Sets the mobile or business header here as well, because updateView also runs on ticks
		// and after init calls that skip updateFromDb.
		BCMDB bcmDb = BCMDB.getInstance(m_context);
		bcmDb.open();
		boolean ispers = bcmDb.isPersonalNumber(m_sIncomingNumber);
		if (ispers) {
			if (tvHeader != null) {
				tvHeader.setText(R.string.incoming_call_popup_mobile_call_header);
			}
		} else {
			if (tvHeader != null) {
				tvHeader.setText(R.string.incoming_call_popup_business_call_header);
			}
		}

		String sNumber = MyUtils.formatPhoneNumber2(MyUtils.STR(m_sIncomingNumber), true);

		if (MyUtils.notEmpty(m_sName)) {
			MyLog.i(TAG, "updateView found name="+m_sName);
			if (tvCallerName != null) {
				tvCallerName.setText(m_sName);
			}
			if (tvLocation != null) {
				if (!MyUtils.isEmpty(sNumber)) {
					tvLocation.setVisibility(View.VISIBLE);
					tvLocation.setText(sNumber);
				} else {
					// INVISIBLE rather than GONE keeps the line's space in the layout.
					tvLocation.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			MyLog.i(TAG, "updateView2 no name number="+sNumber);
			if (tvCallerName != null) {
				tvCallerName.setText(sNumber);
			}
			if (tvLocation != null) {
				if (!MyUtils.isEmpty(m_sLocation)) {
					tvLocation.setVisibility(View.VISIBLE);
					tvLocation.setText(m_sLocation);
				} else {
					tvLocation.setVisibility(View.INVISIBLE);
				}
			}
		}

		MyLog.i(TAG, "updateView ext="+MyUtils.STR(m_sExtension));

		if (tvCallerExtension != null) {
			if (MyUtils.notEmpty(m_sExtension)) {
				MyLog.i(TAG, "updateView found ext make visible show text ext="+m_sExtension);
				tvCallerExtension.setVisibility(View.VISIBLE);
				tvCallerExtension.setText(m_sExtension);
			} else {
				tvCallerExtension.setVisibility(View.INVISIBLE);
			}
		}

		if (tvNote != null) {
			if (!MyUtils.isEmpty(m_sNote)) {
				tvNote.setVisibility(View.VISIBLE);
				// The note text is URL-decoded before display.
				tvNote.setText(MyUtils.STR(Uri.decode(m_sNote)));
			} else {
				tvNote.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Ignores the Toast length constants and stores seconds instead, raising anything below 2 to
	 * 2; for example, 0 becomes 2 and 40 stays 40.
	 */
	@Override
	public void setDuration(int seconds) {
		super.setDuration(Toast.LENGTH_SHORT);
		MyLog.d(TAG, "setDuration() seconds=" + seconds);
		m_iDuration = seconds < 2 ? 2 : seconds;
	}

	@Override
	public void show() {
		super.show();

		// Only a show() made while the shared flag is clear starts a timer, and the timer's own
		// repeated show() calls land in this first branch.
		if (m_bShowing) {
			MyLog.i(TAG, "show():showing");
		} else {
			MyLog.i(TAG, "show() Start showing/creating timer");
			if (m_countDownTimer == null || !m_bShowing) {
				final CustomToast toast = this;
				if (m_countDownTimer != null) m_countDownTimer.cancel();
				// Runs for the total minus the first short toast. With the default 40 seconds it
				// lasts (40 - 2) * 1000 = 38000 ms and ticks about every 1000 ms.
				m_countDownTimer = new CountDownTimer(
						(m_iDuration - TOAST_DEFAULT_SHOW_DURATION) * 1000, 1000) {

					@Override
					public void onTick(long millisUntilFinished) {
						MyLog.i(TAG, "show():onTick time_left:" + millisUntilFinished / 1000 + ", keepshowing:" + m_bKeepShowing + ", ext=" + MyUtils.STR(m_sExtension));
						// Each tick shows the toast again before it can fade. The database is
						// re-read only while no extension is known.
						if (m_bKeepShowing) {
							if (MyUtils.isEmpty(m_sExtension)) {
								updateFromDb();
								updateView();
							} else {
								updateView();
							}
							toast.show();
						}

					}

					// When time runs out, the receiver's static flags and the shared showing flags
					// are reset, so the next call can start a new timer.
					@Override
					public void onFinish() {
						MyLog.i(TAG, "show(): onFinish()");
						IncomingBroadcastReceiver.resetStaticBooleans();
						resetState();
					}

				}.start();
			}
			m_bShowing = true;
		}
	}

	public void resetState() {
		m_bShowing = false;
		m_bKeepShowing = true;
	}

	/**
	 * Stops the shared timer, whichever instance started it, and resets the receiver's static
	 * flags.
	 */
	public void cancelCountDownTimer() {
		MyLog.d(TAG, "rsetCountDownTimer(): Resetting CountDownTimer...");
		if (m_countDownTimer != null)
			m_countDownTimer.cancel();
		
		IncomingBroadcastReceiver.resetStaticBooleans();
	}
	
	/**
	 * Clearing keep-showing stops ticks from showing the toast again, and the timer is cancelled.
	 * m_bShowing stays set until resetState runs, for example from a new toast's constructor.
	 */
	@Override
	public void cancel() {
		super.cancel();
		m_bKeepShowing = false;
		cancelCountDownTimer();
		setDuration(TOAST_CANCEL_SHOW_DURATION);
	}
}
