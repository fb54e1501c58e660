/*
 * Chooses and opens the next screen from stored preferences: the PIN, the registered flag, the PIN
 * state and an integer account state. A missing PIN, an unregistered app or the PIN state
 * "pin_changed" leads to the account wall. Otherwise a switch on the account state either shows
 * the account wall, starts FlexMainActivity with clear-top and finishes the caller, or opens
 * AreaCodeSelectionActivity. The caller passes one of the ACTIVITY_ constants to say which screen
 * it is on, and several states act differently for it, most often by doing nothing when it is
 * ACTIVITY_MESSAGE_LIST.
 */
package com.norrolor.android.bca.ui.component;

import android.app.Activity;
import android.content.Intent;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.ui.screen.AccountWallActivity;
import com.norrolor.android.bca.ui.screen.AreaCodeSelectionActivity;
import com.norrolor.android.bca.ui.screen.FlexMainActivity;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

/**
 * Decides which activity to start next, based on the stored PIN,
 * registration and account state.
 */
public class ActivitySwitchController
{
	private static final String TAG = "ActivitySwitchController";
	/**
	 * Values for nCurrentActivity that name the caller's screen; ACTIVITY_NA matches none of the
	 * caller checks below.
	 */
	public static final int ACTIVITY_NA = 0;
	public static final int ACTIVITY_STARTUP = 1;
	public static final int ACTIVITY_MESSAGE_LIST = 2;
	public static final int ACTIVITY_STARTUP_PICKUP = 3;
	public static final int TAB_LAYOUT_ACTIVITY = 4;
	public static final int ACTIVITY_STARTUP_EMAIL_ALERT = 5;
	public static final int ACCOUNT_PIN_CHANGED = 13;

	@SuppressWarnings("unused")
	public static void startNextActivity(Activity oActivity)
	{
		// With ACTIVITY_NA, account state 0 or 11 reaches the last else-if branch and opens
		// FlexMainActivity.
		startNextActivity(oActivity, ACTIVITY_NA);
	}

	/**
	 * Ignores nCurrentActivity, bFinish and all stored state: it always opens FlexMainActivity
	 * with the disable_next_activity extra and finishes the caller.
	 */
	@SuppressWarnings("unused")
	public static void startNextActivity(Activity oActivity, int nCurrentActivity, boolean bFinish)
	{
		// FLAG_ACTIVITY_CLEAR_TOP removes activities stacked above an existing FlexMainActivity in
		// the task.
		Intent iIntent = new Intent(oActivity, FlexMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		iIntent.putExtra("disable_next_activity", true);

		oActivity.startActivity(iIntent);
		oActivity.finish();
	}

	public static void startNextActivity(Activity oActivity, int nCurrentActivity)
	{
		// get accountstate from preferences
		int mIAccountState = BCAPreference.getIntPref(oActivity, "intAccountstate");
		MyLog.i(TAG, "m_iAccountState = " + mIAccountState);

		boolean brgtch = BCAPreference.isRegistered(oActivity);
		String aCountpwd= BCAPreference.getPIN(oActivity);
		// The PIN state is read through the context from BcmApp, not through the activity passed
		// in.
		String sPINstate = BCAPreference.getPINstate(BcmApp.getMyContext());
		// Any one of these three conditions sends the user to the account wall before the account
		// state is looked at.
		if(MyUtils.isEmpty(aCountpwd) || !brgtch || MyUtils.isEqual(sPINstate, "pin_changed"))
		{
			//************************************************************
			//  STARTUP/ACCOUNT PICKUP WITH NEW NUMBER
			//************************************************************
			MyLog.d(TAG, "sPIN empty:" + MyUtils.isEmpty(aCountpwd) + ":\t New Account or Account Pickup.\nStarting EnableServiceActivity.");
			AccountWallActivity oAccountWall = new AccountWallActivity(oActivity);
			// The fourth argument is true only when the caller is the pickup splash screen, and
			// only then is the splash screen added to history.
			oAccountWall.display(null, true, null, nCurrentActivity == ACTIVITY_STARTUP_PICKUP, null);
			if(nCurrentActivity == ACTIVITY_STARTUP_PICKUP)
				BCAUtils.addToHistory("splash_screen_activity", oActivity);

		}
		else
		{
			AccountWallActivity oAccountWall = new AccountWallActivity(oActivity);
			MyLog.d(TAG, "sPINstate = "+ sPINstate);
			if(MyUtils.isEqual(sPINstate, "pin_changed"))
			{
				MyLog.d(TAG, "PIN Changed!");
				Boolean accountPickUp=null;
				if(nCurrentActivity== ACTIVITY_STARTUP_PICKUP)
				{
					accountPickUp=true;
				}
				oAccountWall.display(null, true, null, accountPickUp, null);
				if(nCurrentActivity== ACTIVITY_STARTUP_PICKUP)
					BCAUtils.addToHistory("splash_screen_activity", oActivity);	

			}

			else
			{
				//************************************************************
				//  CATCH ANY OTHER ACCOUNT STATE
				//************************************************************
				switch (mIAccountState)
				{
					// States 0 and 11 depend on the caller: pickup shows the account wall, the tab
					// layout and any other caller except the message list open FlexMainActivity,
					// the email alert caller also sets collectemail, and the message list caller
					// stays where it is.
					case 0:
					case 11:
					{
						if(nCurrentActivity == ACTIVITY_STARTUP_PICKUP)
						{
							oAccountWall.display(null, null, null, true, null);
						}
						else if(nCurrentActivity == TAB_LAYOUT_ACTIVITY)
						{
							Intent iIntent = new Intent(oActivity, FlexMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							iIntent.putExtra("disable_next_activity", true);

							oActivity.startActivity(iIntent);
							oActivity.finish();
						}
						else if(nCurrentActivity == ACTIVITY_STARTUP_EMAIL_ALERT)
						{
							Intent iIntent = new Intent(oActivity, FlexMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							iIntent.putExtra("disable_next_activity", true);
							iIntent.putExtra("collectemail", true);

							oActivity.startActivity(iIntent);
							oActivity.finish();
						}
						else if(nCurrentActivity != ACTIVITY_MESSAGE_LIST)
						{
							Intent iIntent = new Intent(oActivity, FlexMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							iIntent.putExtra("disable_next_activity", true);

							oActivity.startActivity(iIntent);
							oActivity.finish();
						}
						break;
					}
					case 1:
					case 2:
					case 3:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9://intermediate state
					{
						// History gets tab_layout_activity before the account wall is shown with
						// all-null arguments.
						BCAUtils.addToHistory("tab_layout_activity", oActivity);
						oAccountWall.display(null, null, null, null, null);
						break;
					}
					//  BLOCKED ACTIVITIES
					//************************************************************
					case 4:
					{
						// State 4 opens FlexMainActivity unless the caller is the message list;
						// for example, from TAB_LAYOUT_ACTIVITY (4, not 2) it opens and the caller
						// finishes.
						if(nCurrentActivity != ACTIVITY_MESSAGE_LIST)
						{
							Intent iAccountPickupActivity = new Intent(oActivity, FlexMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							iAccountPickupActivity.putExtra("disable_next_activity", true);

							oActivity.startActivity(iAccountPickupActivity);
							oActivity.finish();
						}
						break;
					}

					case 12:
					{
						if(nCurrentActivity != ACTIVITY_MESSAGE_LIST)
						{
							// State 12 opens area code selection in number-select mode, again
							// skipped for the message list caller.
							Intent iAreaCodeSelectionActivity =
									new Intent(oActivity, AreaCodeSelectionActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							iAreaCodeSelectionActivity.putExtra("num_select_mode", true);

							oActivity.startActivity(iAreaCodeSelectionActivity);
							oActivity.finish();
						}
						break;
					}


					// Unlisted values such as 10 or 13 also land here and show the account wall.
					case -1:
					default:
					{
						// *****************************************************************
						//  DEFAULT ACTIVITIES
						//*****************************************************************
						oAccountWall.display(null, null, null, null, null);

						break;
					}

				}// switch
			}
		}
	}
}
