/*
 * Starts outbound calls with BcmSyncUtils.OutdialTask after checking the target number and the
 * stored number from BCAPreference.getAANUM. dialShort performs only those checks. dial also
 * blocks the call when the account is on hold or the minute balance is zero or less, showing
 * dialogs that lead to the upgrade or buy-minutes screens. showDialog lets the user pick a caller
 * id and then passes it to dial. Dialog paths cast the context to Activity, so callers must pass
 * an Activity.
 */
package com.norrolor.android.bca.ui.screen.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.ui.component.ShowAlertDialog;
import com.norrolor.android.bca.ui.screen.AddMinutesActivity;
import com.norrolor.android.bca.ui.screen.UpgradeIntroActivity;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

public class DialHelper {
	private static final String tag = "DialHelper";
	
	public static void dialShort(final Context context , String to, final int feed, final boolean isint) {
		if(MyUtils.isEmpty(to)) {
			AndroidUtils.showGenericDialog((Activity)context,"Dial", "Unable to dial out, Please try again later.", false);
		} else {
		    String from = BCAPreference.getAANUM(context);
		    if (MyUtils.isEmpty(from)) {
			 AndroidUtils.showGenericDialog((Activity)context,"Dial", "Unable to dial out, Please try again later.", false);
		    } else {
			BcmSyncUtils mSync = new BcmSyncUtils();
			// OutdialTask is an inner class, so it needs a BcmSyncUtils instance. It is given only
			// the target number and false.
			BcmSyncUtils.OutdialTask ost = mSync.new OutdialTask(context,to,false);
			ost.execute((Void[]) null);
		   }
		}
	}
	/**
	 * Formatted numbers are shown in the list, while the raw strings are kept so the clicked index
	 * maps back to the unformatted number passed to dial.
	 */
	private static void showDialog(final Context context, final String[] items, final String to, final int feed ) {
		String deco[] = new String[items.length];
		for(int i = 0 ; i < items.length; i++) {
			deco[i] = MyUtils.formatPhoneNumber2(items[i],true);
		}
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setTitle("Pick a CallerId");
	    builder.setItems(deco, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	        	dial(context, to,items[item],feed,false);
	        }
	    });
	    builder.show();
	}

	public static void dial(final Context context, String to, final String from, final int feed, final boolean isint) {
		if(MyUtils.isEmpty(to)) {
			AndroidUtils.showGenericDialog((Activity)context,"Dial",
					context.getResources().getString(R.string.dial_generic_error), false);
		} else if (MyUtils.isEmpty(from)) {
			AndroidUtils.showGenericDialog((Activity)context,"Dial",
					context.getResources().getString(R.string.dial_generic_error), false);
		} else {
			try{
				boolean bIsAcctOnHold = BCAUtils.isAccountStateOnHold();
				// check for account lock. should be kept first to avoid low minutes
				// dialog in case of account on-hold.
				if (bIsAcctOnHold) {
					new ShowAlertDialog(context, context.getResources().getString(R.string.account_state_on_hold_dial));
					return;
				}
				// The stored number must be present even when a non-empty from was supplied, and
				// otherwise the generic error is shown.
				String sAanum = BCAPreference.getAANUM(context);
				if (MyUtils.isEmpty(sAanum)) {
				   AndroidUtils.showGenericDialog((Activity)context,"Dial",
						context.getResources().getString(R.string.dial_generic_error), false);
				   return;
				  
			    }
				// Example: mins 0 or -3 blocks the call, while -1 or 5 lets it through.
				final int mins = BCAPreference.getMinBalance(context);
				// Chooses the dialog: trial users are offered an upgrade, and everyone else is
				// offered to buy minutes.
				final boolean istrial = BCAPreference.isInTrial(context);
				// if user has 0 minutes DONT ALLOW
				if (mins != -1 && mins <= 0) { // do not restrict for -1 return 
					AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			        alertDialog.setIcon(R.drawable.alert41x41);
			        alertDialog.setTitle("BusinessCall Service");
			        // The button handlers need an Activity to launch screens, so this cast fails
			        // for a non-Activity context.
			        final Activity act = (Activity)context;
			        if (istrial) {
			        	alertDialog.setMessage("Your trial plan balance is 0. Please upgrade service to use BusinessCall.");
						alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"Upgrade Service", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{
							alertDialog.cancel();
							Intent intent3 = new Intent().setClass(act,UpgradeIntroActivity.class);
							intent3.putExtra("num_select_mode", false);
						    // The upgrade screen gets the current stored number with
						    // number-selection mode turned off.
						    intent3.putExtra("num_select_number", BCAPreference.getAANUM(act));
						    act.startActivity(intent3);
				        	
						}}); 
			        } else {
			        	alertDialog.setMessage("Your plan balance is 0. Buy minutes now to restore BusinessCall service.");
						alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"Buy Minutes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{
							alertDialog.cancel();
							Intent intent3 = new Intent().setClass(act,AddMinutesActivity.class);
							act.startActivity(intent3);
						}}); 
			        } 
			        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{ 
							 alertDialog.cancel();
						}}); 
					alertDialog.show(); 
					return; 
				}
			} catch (Exception e) {
				// Any exception thrown during the hold or balance checks is logged and the call
				// then proceeds to outdial.
				if (MyLog.ERROR)
					MyLog.e(tag,"Error with call minutes restriction..." + MyUtils.getStackTrace(e, true));
			}   
			
			// Reached when every check passes or when a check threw, and the outdial starts the
			// same way as in dialShort.
			BcmSyncUtils mSync = new BcmSyncUtils();
			BcmSyncUtils.OutdialTask ost = mSync.new OutdialTask(context,to,false);
			ost.execute((Void[]) null);
		}
	}
}
