/*
 * Shows the account screen: the account number, the current and pending subscription, the minute
 * and text balance, and rows that open the upgrade, buy-minutes, update-info, cancel and timezone
 * flows. onResume registers the refresh receiver, then getData parses cached plan, offer and
 * credit JSON from BCAPreference, and init sets row visibility and text from the account state and
 * the matched plan. init starts GetMinutesLeftTask, which fetches the balance off the UI thread
 * and hands it to displayMinutesLeft. Each completed OFFERS sync broadcast reruns getData and
 * init. findViews must have bound the view fields before init runs. Undoing a pending plan change
 * goes through BcmRunAsyncTask, for which this fragment supplies runAsync and done.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.BCARequest;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.service.IRunAsync;
import com.norrolor.android.bca.service.SyncService;
import com.norrolor.android.bca.ui.component.OptionsMenu;
import com.norrolor.android.bca.ui.screen.UpgradeIntroActivity.PlanInfo;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.api.vr.VRRemovePendingOfferResponse;
import com.norrolor.misc.SyncConstants;
import com.norrolor.net.NetworkUtils;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements IFinishResultListener so FlexMainActivity can forward activity results (registered in
 * onStart, removed in onDestroy), and IRunAsync for removing a pending offer.
 */
public class AccountFragment extends Fragment implements IFinishResultListener,IRunAsync{

	private static final LinkedHashMap<String, String> map;
	static {
		map = new LinkedHashMap<String, String>();
		map.put("","Account");
	}
	/**
	 * Divisor that turns balance minutes into a text count. It stays 1 (one text per minute) until
	 * a credits entry with an "sms" key replaces it. For example, 600 seconds with smscredit 0.5
	 * gives 600/0.5/60 = 20 texts.
	 */
	double smscredit=1;
	private static final String TAG = "AccountFragrment";
	/**
	 * Request code for every screen started from here for a result; onFinishResult acts only on
	 * this code.
	 */
	private static final int BUY_ACT_RESULT=525;
	/**
	 * Listens for both "REFRESH STARTED" and, once the constructor adds it, "REFRESH ENDED"; the
	 * receiver acts only on the second.
	 */
	private IntentFilter intent_filter = new IntentFilter("REFRESH STARTED");
	private View v;
	private OptionsMenu m_optionsMenu;
	private View minprog,border_pln;
	private View m_rlBuyNow=null;
	private View m_vBuyNowBorder=null; 
	private View m_rlMinutes=null;
	private View m_vMinutesBorder=null; 
	private View m_rlUpgrade=null;
	private View m_vUpgradeBorder=null; 
	private View m_rlUpdateInfo=null;
	private View m_vUpdateInfoBorder=null;
	private View m_rlCancelTrial=null;
	private View m_rlCancelTrialBorder=null; 
	private View m_rlBuyMinutesBorder=null; 
	private View account_timezone=null;
	private TextView m_tvCancel=null;
	private TextView m_tvCancelDescription=null;
	private TextView m_tvBCMNum=null;
	private TextView m_tvSubMinutesDesc=null;
	private TextView m_tvMinutesLeft = null;
	/**
	 * -1 means not fetched yet; GetMinutesLeftTask overwrites these only with non-negative server
	 * values.
	 */
	private int m_iSecondsLeft = -1;
	private int m_iMinutesLeft = -1;
	/**
	 * submin stays -1 until a balance is parsed, after which it is clamped to at least 0.
	 */
	private int m_iOverage = -1;private int submin=-1;
	private Activity m_ParentActivity = null;
	private View buy_mins,change_plan;
	/**
	 * Deserialized plan list; current and pending are picked from it by matching ids in hasoffers
	 * and pendingoffers.
	 */
	private ArrayList<PlanInfo> plan;
	private ArrayList<String> hasoffers;
	private ArrayList<String> pendingoffers;
	private ArrayList<String>availoffers;
	private PlanInfo pending;
	/**
	 * Pending offer id that runAsync removes; the pending-change dialog sets it before starting
	 * the task.
	 */
	private String removeid;
	/**
	 * Renewal day formatted "MMM dd", counted from today; left unchanged when the stored day count
	 * is negative.
	 */
	private PlanInfo current;private String renewdate="";
	private int currbld=-1;
	private String id="";
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context arg0, Intent arg1) 
		{
			String action = arg1.getAction();
			String subaction = arg1.getStringExtra("ELEMENT");
			if (!MyUtils.isEmpty(action) && !MyUtils.isEmpty(subaction)) 
			{
				// Only the end of an OFFERS refresh reloads the screen; start broadcasts and other
				// sync elements are ignored. Both checks are case-insensitive.
				if (action.equalsIgnoreCase("REFRESH ENDED") && subaction.equalsIgnoreCase(SyncConstants.SyncElement.OFFERS.name())) 
				{
					getData();
					init();
				}
			}
		}
	};
	public AccountFragment() 
	{
		// Adds the second action so the same filter, registered in onResume, catches refresh
		// completion.
		intent_filter.addAction("REFRESH ENDED");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.account_view, container, false);
		setHasOptionsMenu(true);
		// Starts an offers sync right away; its completion broadcast redraws the screen once the
		// receiver is registered in onResume.
		refreshOffers();
		// Binds the view fields here, but they are filled only in onResume, after data has been
		// read.
		findViews();
		return v;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears the menu so no activity menu items show on this screen.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	
	private void getData()
	{
		// Reset first so a plan that is no longer offered does not stay selected from an earlier
		// call.
		current=null;pending=null;
		Gson gson= new Gson();
		// Any parse failure skips the remaining steps. Fields set before the failure keep their
		// new values, and later ones keep their previous values.
		try
		{
			plan=gson.fromJson(BCAPreference.getPlanInfo(getActivity()), new TypeToken<ArrayList<PlanInfo>>() {}.getType());
			availoffers=gson.fromJson(BCAPreference.getAvailableOffersStr(getActivity()), new TypeToken<ArrayList<String>>() {}.getType());
			hasoffers=gson.fromJson(BCAPreference.getHasOffersStr(getActivity()), new TypeToken<ArrayList<String>>() {}.getType());
			pendingoffers=gson.fromJson(BCAPreference.getPendingOffersStr(getActivity()), new TypeToken<ArrayList<String>>() {}.getType());
			currbld=AndroidUtils.getAppVersionCode(getActivity());
			int days = BCAPreference.getDaysLeft(getActivity());
			// A day count of 0 gives today's month and day; a negative count leaves renewdate as
			// it was.
			if (days > -1)
			{
				Calendar c = GregorianCalendar.getInstance();
				SimpleDateFormat fr = new SimpleDateFormat("MMM dd",Locale.US);
				c.add(Calendar.DAY_OF_YEAR, days);
				renewdate=fr.format(c.getTime());
			}
			if (hasoffers != null && !hasoffers.isEmpty() && plan!=null) 
			{
				// The loop does not stop at the first match, so if several plan ids appear in
				// hasoffers, the last one in plan order becomes current.
				for (PlanInfo p : plan) 
				{
					MyLog.d(TAG, "getData: p.id="+p.id);
					if (hasoffers.contains(p.id))
					{
						current=p;
					}
				}
			}
			if (pendingoffers != null && !pendingoffers.isEmpty()&& plan!=null) 
			{
				// Same last-match rule as above for the pending plan.
				for (PlanInfo p : plan) 
				{
					if (pendingoffers.contains(p.id))
					{
						pending=p;
					}
				}
			}
			// The first credits object with an "sms" key sets smscredit. With no such entry, the
			// previous value is kept.
			JSONArray js=BCAPreference.getCredits(getActivity());
			if(js!=null && js.length()>0)
			{
				for(int i=0;i<js.length();i++)
				{
					// A non-object element throws here, which the catch below turns into a log
					// entry.
					JSONObject j=(JSONObject) js.get(i);
					if(j!=null&&j.has("sms"))
					{
						smscredit=j.getDouble("sms");
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			MyLog.e(TAG, "Exception in parsing ftrs resource json.. "+e.toString());
		}
	}
	
	
	/**
	 * Applies account state and plan data to the views. It dereferences several view fields
	 * without null checks, so findViews must run first.
	 */
	private void init(){
		
		//Sets account number text view with the permanent number selected by user.
		String sAanum = BCAPreference.getAANUM(getActivity());
		if( (!MyUtils.isEmpty(sAanum)) && (m_tvBCMNum != null) )
		{
			m_tvBCMNum.setText(MyUtils.formatPhoneNumber2(sAanum, true));
		}
		
		//Account State
		int iAccountState = BCAPreference.getIntPref(getActivity(), "intAccountstate");
		MyLog.d(TAG, "init: iAccountState=" + iAccountState);
		
		// A state not listed here leaves visibility as the layout or an earlier init call set it.
		switch(iAccountState)
		{
			case 4:
				m_rlBuyNow.setVisibility(View.GONE);
				m_vBuyNowBorder.setVisibility(View.GONE);
			    m_tvCancel.setText("Cancel Service");
			    m_tvCancelDescription.setText("Cancel my BusinessCall subscription");
				break;
			
			case 5:
			case 11:
			case 2:
			    m_rlUpdateInfo.setVisibility(View.GONE);
				m_vUpdateInfoBorder.setVisibility(View.GONE);
				m_rlBuyNow.setVisibility(View.GONE);
				m_vBuyNowBorder.setVisibility(View.GONE);
				m_rlUpgrade.setVisibility(View.VISIBLE);
				m_vUpgradeBorder.setVisibility(View.VISIBLE);
				m_rlCancelTrial.setVisibility(View.GONE);
				m_rlCancelTrialBorder.setVisibility(View.GONE);
				break;
			// These two states hide update-info but, unlike the case above, leave buy-now and
			// cancel-trial as they are.
			case 1:
			case 0:
				m_rlUpdateInfo.setVisibility(View.GONE);
				m_vUpdateInfoBorder.setVisibility(View.GONE); 
				m_rlUpgrade.setVisibility(View.VISIBLE);
				m_vUpgradeBorder.setVisibility(View.VISIBLE); 
				break;
		}
		{
			 // The minutes row is hidden for a plan with minutes of -1 or for states 2 and 5.
			 // Otherwise, with a current plan, the balance is fetched and the row shown. With no
			 // current plan, neither branch runs here, and the final else below still starts the
			 // fetch.
			 if ((current != null && current.minutes==-1) || iAccountState == 2 || iAccountState == 5)
				{
					if (m_rlMinutes != null){
						m_rlMinutes.setVisibility(View.GONE);
					}
					if (m_vMinutesBorder != null){
						m_vMinutesBorder.setVisibility(View.GONE);
					}
				}
			else if (current != null) 
			{
			 new GetMinutesLeftTask().execute();
				if (m_rlMinutes != null){
					m_rlMinutes.setVisibility(View.VISIBLE);
				}
				if (m_vMinutesBorder != null){
					m_vMinutesBorder.setVisibility(View.VISIBLE);
				}
				// Buy-minutes is shown for any current plan whose id is not "trial" and is never
				// hidden here, so it keeps whatever visibility it had before.
				if(!current.id.equalsIgnoreCase("trial"))
				{
					buy_mins.setVisibility(View.VISIBLE);m_rlBuyMinutesBorder.setVisibility(View.VISIBLE);
				}
			}
		}
		if (current != null)
		{
			 MyLog.d(TAG, "init: current!=null: desc="+current.desc );
			if(border_pln!=null){
				border_pln.setVisibility(View.VISIBLE);
			}
			if(change_plan.getVisibility() != View.VISIBLE)
				change_plan.setVisibility(View.VISIBLE);
			TextView ttl= (TextView) change_plan.findViewById(R.id.upgrade_title);
			TextView desc= (TextView) change_plan.findViewById(R.id.upgrade_desc);
			TextView desc2= (TextView) change_plan.findViewById(R.id.desc2);
			TextView desc3= (TextView) change_plan.findViewById(R.id.desc3);
			if(ttl!=null)
				ttl.setText("Current Subscription "+(current.type.equalsIgnoreCase("unlimited")?"Unlimited Calling/Texts":current.title));
			else
				MyLog.e(TAG, "AccountFrag:ttl missing");
			if(desc!=null)
			{
				desc.setText(current.desc);desc.setVisibility(current.type.equalsIgnoreCase("unlimited")?View.GONE:View.VISIBLE);
			}
			else
				MyLog.e(TAG, "AccountFrag:desc missing");
			if(desc2!=null)
				desc2.setText("Renews "+"on "+renewdate+(pending==null||pending.id.equalsIgnoreCase(current.id)?" (at "+current.pricestring+")":" "));
			else
				MyLog.e(TAG, "AccountFrag:desc2 missing");
			if(desc3!=null)
				desc3.setText((pending!=null&&!pending.id.equals(current.id)? "Subscription renewal set to "+pending.title:"Click here to change subscription"));
			else
				MyLog.e(TAG, "AccountFrag:desc3 missing");
			if(desc2!=null)
				desc2.setVisibility(View.VISIBLE);
			else
				MyLog.e(TAG, "AccountFrag:desc2 missing can't set visibility");
			// Clicking now explains the pending change instead of opening UpgradePaidActivity;
			// otherwise the default listener is restored.
			if(pending!=null && !pending.id.equals(current.id))
			{
				// The click listener is replaced on every init call, so it always matches the
				// latest pending state.
				change_plan.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						removeid=pending.id;
						View content=getActivity().getLayoutInflater().inflate(R.layout.alert_content, null);
						TextView t1=(TextView) content.findViewById(R.id.t1);t1.setText("You have a pending subscription change to "+pending.title+", "+pending.desc+".");
						TextView t2=(TextView) content.findViewById(R.id.t2);t2.setText("Click 'Ok' to undo this change and pick a new plan.");
					     AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.BCDialog);
					     builder.setView(content);
					     builder.setTitle("Pending Plan Change");
					     	builder.setCancelable(true)
					       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int id) {
					        	dialog.dismiss();
					        	BcmSyncUtils sy= new BcmSyncUtils();
					        	// Hands this fragment to BcmRunAsyncTask as its IRunAsync, so
					        	// runAsync removes removeid and done then reloads the screen.
					        	BcmSyncUtils.BcmRunAsyncTask rt=sy.new BcmRunAsyncTask(getActivity(), AccountFragment.this, true);
					        	rt.execute((Void[])null);
					              }
					        	})
					               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					        	           public void onClick(DialogInterface dialog, int id) {
					        	                dialog.dismiss();
					        	           }
					        	       });
					       Dialog dialog=builder.create();
					       dialog.show();
			        }
				});
			}
			else
			{
				change_plan.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
					Intent intent3 = new Intent().setClass(getActivity(), UpgradePaidActivity.class);
					getActivity().startActivityForResult(intent3, BUY_ACT_RESULT);
				}
			});
			}
		}
		else
		{
			// With no matched plan, the plan row is hidden, but the balance is still fetched, so
			// displayMinutesLeft uses its no-plan format.
			if(border_pln!=null){
				border_pln.setVisibility(View.GONE);
			}
			if(change_plan.getVisibility() != View.GONE)
				change_plan.setVisibility(View.GONE);
		      new GetMinutesLeftTask().execute();
		     
		}
		
		
	}
    /**
     * Looks up each view once per call. A missing id yields null, and most listener setups are
     * guarded against that. Called from onCreateView and again from done.
     */
    private void findViews()
	{
       	
			m_tvBCMNum=(TextView)v.findViewById(R.id.bca_number_txt_lbl);
			minprog=v.findViewById(R.id.minprog);
			border_pln=v.findViewById(R.id.border_pln);
			m_rlBuyNow=v.findViewById(R.id.buyflow_buynow_layout);
			if(m_rlBuyNow !=null){
				// These rows all route to onViewClick, which dispatches by view id.
				m_rlBuyNow.setOnClickListener(new OnClickListener()
	            {
				  @Override
			      public void onClick(View v) {
			         onViewClick(v);
			      }
	            });
			}
			m_vBuyNowBorder =v.findViewById(R.id.border_buynow);
			
			m_rlUpgrade= v.findViewById(R.id.buyflow_buynow_layout_upgrade);
			if(m_rlUpgrade !=null){
				m_rlUpgrade.setOnClickListener(new OnClickListener()
	            {
				  @Override
			      public void onClick(View v) {
			         onViewClick(v);
			      }
	            });
			}
			m_vUpgradeBorder =v.findViewById(R.id.border_buynow_upgrade);
			
			m_rlUpdateInfo= v.findViewById(R.id.buyflow_updateaccntinfo_layout);
			if(m_rlUpdateInfo !=null){
				m_rlUpdateInfo.setOnClickListener(new OnClickListener()
	            {
				  @Override
			      public void onClick(View v) {
			         onViewClick(v);
			      }
	            });
			}
			m_vUpdateInfoBorder =v.findViewById(R.id.border_update);
			m_rlCancelTrial = v.findViewById(R.id.buyflow_canceltrial_layout);
			if(m_rlCancelTrial !=null){
				m_rlCancelTrial.setOnClickListener(new OnClickListener()
	            {
				  @Override
			      public void onClick(View v) {
			         onViewClick(v);
			      }
	            });
			}
			
			buy_mins=v.findViewById(R.id.buy_mins);
			m_rlBuyMinutesBorder=v.findViewById(R.id.border_buy_minutes);
			if(buy_mins!=null)
			{
				// Opens AddMinutesActivity with the shared request code, so its result reaches
				// onFinishResult.
				buy_mins.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
					Intent intent3 = new Intent().setClass(getActivity(), AddMinutesActivity.class);
					getActivity().startActivityForResult(intent3, BUY_ACT_RESULT);
				}
			});
			}
			change_plan=v.findViewById(R.id.upgrade_plan);
			if(change_plan!=null){
				// Default plan-row action; init replaces it while a different plan is pending.
				change_plan.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
					Intent intent3 = new Intent().setClass(getActivity(), UpgradePaidActivity.class);
					getActivity().startActivityForResult(intent3, BUY_ACT_RESULT);
				}
			});
			}
			
			m_rlMinutes= v.findViewById(R.id.buyflow_minutes_layout);
			if(m_rlMinutes != null) 
			{
 				BCAPreference.getIntPref(getActivity(), "intAccountstate"); 
			}
			m_vMinutesBorder =v.findViewById(R.id.border_minutes);
			
			m_tvCancel = (TextView)v.findViewById(R.id.cancel_txt_lbl);
			m_tvCancelDescription = (TextView)v.findViewById(R.id.cancel_txt_desc);
			
			m_rlCancelTrialBorder=v.findViewById(R.id.border_cancel);
			m_tvMinutesLeft = (TextView)v.findViewById(R.id.minutes_txt_desc);
			m_tvSubMinutesDesc=(TextView)v.findViewById(R.id.sub);
			account_timezone=v.findViewById(R.id.timezone_change);
			if(account_timezone!=null){
				account_timezone.setOnClickListener(new OnClickListener()
                {
				  @Override
			      public void onClick(View v) {
			         onViewClick(v);
			      }
                }); 
			}
	}
   
    /**
     * Dispatches row clicks by view id; ids not listed below do nothing.
     */
    public void onViewClick(View v)
    {
       switch (v.getId())
       {
           case R.id.buyflow_buynow_layout:
           case R.id.buyflow_buynow_layout_upgrade:
                 // Both buy-now rows open UpgradeIntroActivity with number selection off and the
                 // stored account number passed along.
                 Intent intent3 = new Intent().setClass(getActivity(), UpgradeIntroActivity.class);
 	        	 intent3.putExtra("num_select_mode", false);
 	        	 String sAANUM = BCAPreference.getAANUM(getActivity());
	        	 intent3.putExtra("num_select_number", sAANUM);
 	        	 
				// Started through the activity, so the result arrives at FlexMainActivity, which
				// forwards it to onFinishResult.
				getActivity().startActivityForResult(intent3, BUY_ACT_RESULT);
           break;
           case R.id.buyflow_updateaccntinfo_layout:
        	   
        		          
        	   // Checks connectivity first; when offline, an error dialog replaces the web view.
        	   if (!NetworkUtils.isOnline(getActivity())) 
       		{
   			   showNoNetworkErrorDialog("WebViewUpdt");
       		}
   		   else
      		{
   	        Intent intent=new Intent().setClass(getActivity(), WebViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
   	        startActivity(intent);
      		}
               break;
           case R.id.buyflow_canceltrial_layout:
	            cancelService();
	           break;
           case R.id.timezone_change:
               changeTimezone();
           break;
       }
    }
   
    /**
     * Asks for confirmation; the message varies with account state 4. OK checks connectivity again
     * before CancelServiceTask runs.
     */
    public void cancelService()
    {
		final AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.BCDialog).create();
		alertDialog.setTitle("Cancel Service");
		
		if (BCAPreference.getIntPref(getActivity(), "intAccountstate") == 4)
		{
			alertDialog.setMessage(getResources().getString(R.string.cancel_service_paid_text));
		}
		else
		{
			alertDialog.setMessage(getResources().getString(R.string.cancel_service_text));
		}
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				if (!NetworkUtils.isOnline(getActivity()))
				{
					showNoNetworkErrorDialog("Cancel");
				}
				else
				{
					new CancelServiceTask().execute();
				}
            }
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				alertDialog.cancel();
			}
		});
		alertDialog.show();
	  
    }
    
	/**
	 * Shows a progress dialog, accepts the "onhold" offer in the background, and on success marks
	 * the account on hold and restarts the app.
	 */
	public class CancelServiceTask extends AsyncTask<Void, Void, Boolean>
	{
		ProgressDialog m_dialogProgress = null;
		String m_sUnFwdNum ;
		@Override
		protected void onPreExecute ()
		{ 
			MyLog.d(TAG, "cancelServiceTask:pre execute");
			try{
				// A failure to show the dialog is only logged, leaving the field null, which
				// onPostExecute handles.
				m_dialogProgress = ProgressDialog.show(getActivity(), "", "Please wait ...", true);
			} catch(Exception e) {
				MyLog.e(TAG, "cancelServiceTask:Couldn't create dialog e:"+e);
			}
		}
		
		@Override
		protected void onPostExecute (Boolean bSuccess)
		{
			//Clean up the progress dialog
			MyLog.d(TAG, "cancelService:post execute");
			if (m_dialogProgress != null) 
			{
				try{
					m_dialogProgress.dismiss();
				} catch(Exception ex) {
					MyLog.e(TAG, "cancelService:Couldn't dismiss dialog e:"+ex);
				}
			}
			else
			{
				MyLog.e(TAG, "cancelService:dialog==null");
			}
			//Restart on success, otherwise display a failure message
			if(bSuccess)
			{  
				// Local state is updated before restart so the relaunched app starts in the
				// on-hold state.
				BCAPreference.setAccountStateToOnHold(getActivity()); 
				restart();
			}
			else
			{
				Toast.makeText(getActivity(), "We were unable to Cancel you account at this time.  Please try again later.", Toast.LENGTH_LONG).show();
			}
			// On success, restart ends the process first, so this refresh only takes effect after
			// a failure.
			refreshOffers();
			
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0)
		{
			MyLog.d(TAG, "cancelService:background");
			String sBCMNumId = null; 
			// The result of accepting "onhold" is returned unchanged as the task result.
			boolean bAcceptOffer = BCAUtils.acceptOffer(getActivity(), "onhold", sBCMNumId);
			if(bAcceptOffer)
    		{
				return true;
    		}
			else
			{
			   return false;
			}
			
		} 
		
	}

	
	private void showNoNetworkErrorDialog(String sActionLabel)
	{
		MyLog.e(TAG,"showNoNetworkDialog():no network");
		// Builds the shared error dialog with code 1 and the given action label; OK only dismisses
		// it.
		final AlertDialog m_dialogErrorNoNetwork = BCAUtils.getErrorDialog(getActivity(), 1, sActionLabel);
		m_dialogErrorNoNetwork.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() 
		{
			  public void onClick(DialogInterface dialog, int which) {
	        	m_dialogErrorNoNetwork.cancel();
	          }
		});
		m_dialogErrorNoNetwork.show();
	}
	
   
	private void changeTimezone()
	{
		Intent intent= new Intent().setClass(getActivity(), TimeZoneActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Schedules a one-shot launch of StartupActivity one second later with AlarmManager, then ends
	 * the process with exit code 2 so the alarm relaunches a fresh app.
	 */
	private void restart()
    {
	    AlarmManager mgr = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
	    PendingIntent restartIntent = PendingIntent.getActivity(getActivity().getBaseContext(), 0, new Intent(getActivity(),StartupActivity.class), PendingIntent.FLAG_ONE_SHOT);
	    mgr.set(AlarmManager.RTC, System.currentTimeMillis()+1000, restartIntent);
	    System.exit(2);
    }
    /**
     * Asks SyncService to fetch offers; the completion broadcast triggers getData and init while
     * the receiver is registered.
     */
    private void refreshOffers() {
		SyncService.startSyncService(getActivity(), SyncConstants.SyncOperation.FETCH, SyncConstants.SyncElement.OFFERS, "SyncUtils:AccountFragrment");    	
    }
	
	
	/**
	 * Same fetch as refreshOffers, but scheduled 8000 ms in the future.
	 */
	private void refreshOffersDelayed() {
		int iMillisecondsInFuture = 8000;
		SyncService.startSyncServiceDelayed(getActivity(), SyncConstants.SyncOperation.FETCH, SyncConstants.SyncElement.OFFERS, "SyncUtils:AccountFragrment", iMillisecondsInFuture);
	}
	
	/**
	 * Formats the balance fields set by GetMinutesLeftTask. For example, 1800 seconds, overage 0,
	 * smscredit 1 and a current plan give "30 Minutes or 30 Texts left". With no plan and submin
	 * 3000 it gives "50 Minutes or 50 Texts", plus " Expiring <renewdate>" when that date is set
	 * and minutes exceed 0.
	 */
	public void displayMinutesLeft()
	{
		 
		 MyLog.d(TAG, "displayMinutesLeft");

		//Set minutes left
		try
		{
			if (m_tvMinutesLeft != null)
			{
				// The balance shows only when seconds are known and overage is exactly 0. Overage
				// still at -1 gives the placeholder text, and a positive overage shows minutes
				// over the limit.
				if ((m_iSecondsLeft > -1) && (m_iOverage == 0))
				{		 		
						m_iMinutesLeft = m_iSecondsLeft/60;
						 MyLog.d(TAG, "displayMinutesLeft: m_iMinutesLeft="+m_iMinutesLeft);
										
						 // Both results truncate. For example, 150 seconds gives 2 minutes, and
						 // with smscredit 0.5 gives 150/0.5/60 = 5 texts.
						 int stxt=(int) (m_iSecondsLeft/smscredit/60);
						if(current!=null)
						{
							 	MyLog.d(TAG, "displayMinutesLeft: current != null... setting text to: " + m_iMinutesLeft + " Minutes or "+stxt+" Texts left");   
								m_tvMinutesLeft.setText(m_iMinutesLeft + " Minutes or "+stxt+" Texts left");  
										
						}
						else
						  {
						          int min=submin/60;
						          int txt=(int) (submin/60.0/smscredit);
								  MyLog.d(TAG, "displayMinutesLeft: current == null... setting text to: " + min + " Minutes or "+txt+" Texts");
							      m_tvMinutesLeft.setText(min+ " Minutes or "+txt+" Texts"+(!MyUtils.isEmpty(renewdate)&&min>0?" Expiring "+renewdate:""));
						   }
				} 
				else if (m_iOverage == -1)
						{
				 				m_tvMinutesLeft.setText("You have ... Minutes left");
						}
				 	    else
				 	    {
				 	    	 	int iOverageMin = m_iOverage/60;
				 	    		m_tvMinutesLeft.setText("You have used " + iOverageMin + " Minutes over your limit");
				 	    }
				     
				  // The sub line is hidden when submin is 0 or there is no current plan. For
				  // example, submin 600 with smscredit 1 reads "10 Forever Minutes or 10 Forever
				  // Texts".
				  TextView stv=(TextView) m_rlMinutes.findViewById(R.id.sub);
				  if(submin ==0)
					stv.setVisibility(View.GONE);
				  else
				  {
					  int min=submin/60;
			          int txt=(int) (submin/60.0/smscredit);
				  		stv.setText(min+" Forever Minutes"+" or "+txt+" Forever Texts");
                        stv.setVisibility(View.VISIBLE);
						if(current==null)
							stv.setVisibility(View.GONE);
				  }
			}
		}
		catch (Exception e)
		{
			MyLog.e(TAG, "displayMinutesLeft: Failed to set display - total minutes left"); 
		}
	}


	  /**
	   * Shows the spinner, reads the balance in doInBackground into the fragment fields, then
	   * hides the spinner and calls displayMinutesLeft on the UI thread.
	   */
	  private class GetMinutesLeftTask extends AsyncTask<Void, Void, Void>
		{
			
			@Override
			protected void onPreExecute()
			{
				try
				{
					if (minprog != null){
						minprog.setVisibility(View.VISIBLE);
					}
				}
				catch (Exception e)
				{
					MyLog.e(TAG, "GetMinutesLeftTask: onPreExecute - failed to showProgressBar");	 
				}
			}

			@Override
			protected void onPostExecute(Void param)
			{
				if (minprog != null)
				{
					// INVISIBLE rather than GONE keeps the spinner's space, so the layout does not
					// shift.
					minprog.setVisibility(View.INVISIBLE);
				}
				displayMinutesLeft();
			}

			@Override
			protected Void doInBackground(Void... params) 
			{
	        	try 
	        	{
	        		 
	        		//Retrieve the Minutes Left 
	        		String sPlanBalance = MyUtils.STR(BCARequest.getMinPlanBalance(getActivity()));
	        		 
	        		MyLog.d(TAG, "GetMinutesLeftTask: doInBackground: sPlanBalance=" + sPlanBalance);
	        		
	        		// Expects "balance:overage:sub" in seconds. For example, "1800:0:600" gives
	        		// 1800 seconds left, overage 0 and submin 600. A short or non-numeric reply
	        		// throws, and fields parsed before the failure keep their new values.
	        		String [] arPlanBalance = sPlanBalance.split(":");
	        		int iBalance = Integer.parseInt(arPlanBalance[0]);
	        		if (iBalance > -1)
	        		{ 
	        			m_iSecondsLeft = iBalance; 
	        		}
					
	        		int iOverage = Integer.parseInt(arPlanBalance[1]);
	        		if (iOverage > -1)
	        		{ 	
	        			m_iOverage = iOverage;
	        		}
	        		submin=Integer.parseInt(arPlanBalance[2]);
	        		// Negative extra minutes become 0, which hides the sub line in
	        		// displayMinutesLeft.
	        		if(submin<0)
	        		submin=0;
	        	}
	        	catch (Exception e)
	        	{
	        		MyLog.e(TAG, e.toString()); 
	        	}
				return null; 
			}
		}
	  
	  @Override
		public void onViewCreated(View view, Bundle savedInstanceState){
			super.onViewCreated(view, savedInstanceState);
			// Sets the title once the view exists; onResume sets it again whenever the screen
			// returns.
			setHeader();
		}
	  
		private void setHeader() {
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.account_fragment_title);
		}
		
		@Override
		public void onResume() {
			// Registers the receiver and reloads from cache on every resume, so returning from a
			// purchase screen shows fresh data. Pairs with the unregister in onPause.
			super.onResume();
			setHeader();
	        if (broadcastReceiver != null) 
	        {
	    		getActivity().registerReceiver(broadcastReceiver, intent_filter);
	    	}
			getData();
			init();
		}
		
		@Override
		public void onPause() {
			super.onPause();
	    	if (broadcastReceiver != null) 
			{
	    		getActivity().unregisterReceiver(broadcastReceiver);
			}
		}
		
	   @Override
		public void onStart() {
			super.onStart();
			// Reports the screen view, then registers for forwarded results. The cast requires the
			// host to be FlexMainActivity.
			BcmApp bcmapp = (BcmApp) getActivity().getApplication();
			GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), this.getClass().getSimpleName());
			((FlexMainActivity)getActivity()).setListener(this);
		}
		
	   @Override
		public void onDestroy() {
		   super.onDestroy();
		   MyLog.e(TAG, "DESTROY");
		   ((FlexMainActivity)getActivity()).removeListener(this);
	   }
	   
		@Override
		public void onFinishResult(int reqcode, int rescode, Intent i) {
			// Only this request code with result code 100 switches to the recent activities
			// screen; every other result is ignored.
			if(reqcode==BUY_ACT_RESULT){
				if(rescode==100){
					((FlexMainActivity)getActivity()).loadFragmentById(R.id.nav_recent_activities);
				}
			}
		}
		
		@Override
		public boolean runAsync()
	    {
			// Only reached from the pending-change dialog, which records the pending offer id
			// before the task starts.
			VRRemovePendingOfferResponse resp = BCARequest.removePendingOffer(getActivity(), removeid);
			// On success, offers are fetched directly so done sees updated cache. A null or
			// unsuccessful response returns false.
			if (resp != null && resp.isSuccess()) 
			{
				BcmSyncUtils.fetchOffers_NO_UI(getActivity());
				return true;
			}
			return false;
	    }
		
	    @Override
		public void done(boolean bSuccessful)
		{   
	    	 refreshOffers();
	         findViews();
	         getData();
		     init();
		}

}
