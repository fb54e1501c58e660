/*
 * Drives a status bar in the host activity that shows trial or plan text and a buy/upgrade button,
 * chosen from an integer account state kept in preferences. Construction and refresh look up the
 * views, parse stored plan and offer JSON to pick the current plan, schedule a periodic refresh
 * for states 0 and 11, then call checkBuyFlowTicker. Balance text comes from AsyncTasks that fetch
 * a colon-separated plan balance in the background and update views in onPostExecute. The
 * scheduled task runs on a pool thread, sometimes starts a balance fetch, and posts showRandomText
 * through a Handler. The executor is static and shared by all instances, and cleanup stops it and
 * clears pending handler posts.
 */
package com.norrolor.android.bca.ui.screen.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.BCARequest;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.ui.screen.AddMinutesActivity;
import com.norrolor.android.bca.ui.screen.UpgradeIntroActivity;
import com.norrolor.android.bca.ui.screen.WebViewActivity;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FlexTickerBar {
	
	
	private static final String TAG = "flextickerbar";
	
	boolean m_bBuyFlowTickerVisible = true;
	boolean m_bViewResized = false;
	/**
	 * Set true once showRandomText has written text; while true, state 0 in checkBuyFlowTicker
	 * leaves the ticker text alone.
	 */
	boolean m_bRandomTextOn = false;
	
	LinearLayout m_llTrialInGrace = null;
	TextView m_tvBuyNow = null;
	TextView tvTrialInGrace = null;
	
	/**
	 * Written by GetMinutesLeftTask in whole minutes (balance seconds / 60) and estimated days;
	 * displayMinutesLeft prefers submin over mins.
	 */
	int mins, overage, submin, dayslft;
	
	/**
	 * plan is parsed from stored plan JSON and hasoffers holds offer ids; current is the first
	 * plan whose id appears in hasoffers, or stays null if none match.
	 */
	private ArrayList<UpgradeIntroActivity.PlanInfo> plan;
	private ArrayList<String> hasoffers,availoffers;
	private UpgradeIntroActivity.PlanInfo current=null;

	/**
	 * Created with no looper argument, so it posts to the looper of the thread that built this
	 * object; it carries showRandomText back from the executor thread.
	 */
	private Handler mHandler = new Handler();
	
	private Activity activity;
	private Context context;
	/**
	 * Static, so all instances share one reference: each init replaces it with a new executor, and
	 * cleanup shuts down only the one currently held.
	 */
	private static ScheduledThreadPoolExecutor m_schedThreadPoolExe = null;
	
	public FlexTickerBar(Activity a){
	
		activity = a;
		// The cast means the passed Activity must be a FragmentActivity or construction throws
		// ClassCastException.
		context = (FragmentActivity)a;
		findViews();
		init();
	}
	
	public void refresh() {
		// cleanup must run first so the previous scheduled refresh stops before init schedules a
		// new one; otherwise two refresh loops would update the same views.
		cleanup();
		findViews();
		init();
	}
	//to get the trial sring status
	String trialstat=""; 
	private void init() {
		Gson gson = new Gson();
		try{
			// Any exception here, such as malformed JSON, is logged and leaves current as it was.
			// Example: plans A and B with B's id in the offers list gives current = B.
			plan = gson.fromJson(BCAPreference.getPlanInfo(context),
					new TypeToken<ArrayList<UpgradeIntroActivity.PlanInfo>>() {}.getType());
			hasoffers = gson.fromJson(BCAPreference.getHasOffersStr(context),new TypeToken<ArrayList<String>>() {}.getType());
			if(plan!=null){
				for(UpgradeIntroActivity.PlanInfo p:plan){
					if(hasoffers.contains(p.id)){
						current=p;
						break;
					}
				}
			}//if plan is not null
		}catch(Exception e){
			if(MyLog.ERROR)MyLog.e(TAG, "Exception in parsing ftrs resource json.. "+e.toString());
		}
		try {
				  m_schedThreadPoolExe= new ScheduledThreadPoolExecutor(2);
		} catch (Exception e) {
			 m_schedThreadPoolExe = null;
		}
		
		// With scheduleWithFixedDelay the first run comes 120 s after init and each later run 120
		// s after the previous one ends.
		int tticker_to_remove_ad = 120;//refresh rate of bar in seconds=2 mins
		
		int nInitialDelay = 120;
		
		int iAccountState =	BCAPreference.getIntPref(activity, "intAccountstate");
		// refresh the ticker text periodically only for trial accounts
		if (iAccountState == 0 || iAccountState == 11) {
			m_schedThreadPoolExe.scheduleWithFixedDelay(
	    			new RefreshBuyFlowTickerTextThread(), nInitialDelay, tticker_to_remove_ad, TimeUnit.SECONDS);
		}

		checkBuyFlowTicker();

	}
	
	private void findViews() {
		m_llTrialInGrace = (LinearLayout) activity.findViewById(R.id.ll_trial_in_grace);
		m_tvBuyNow = (TextView) activity.findViewById(R.id.id_tv_account_info_buy_now);

		// The button may be absent from the layout, so no listener is attached when the lookup
		// returns null.
		if(m_tvBuyNow != null) {
			m_tvBuyNow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent goToUpgradeIntent =null;
					// State 7 opens WebViewActivity; every other state opens UpgradeIntroActivity
					// with number-selection mode off and the stored number passed along.
					if (BCAPreference.getIntPref(activity, "intAccountstate") == 7) {
						goToUpgradeIntent = new Intent().setClass(activity, WebViewActivity.class);
					}else{
						goToUpgradeIntent = new Intent().setClass(activity, UpgradeIntroActivity.class);
						goToUpgradeIntent.putExtra("num_select_mode", false);
						goToUpgradeIntent.putExtra("num_select_number", BCAPreference.getAANUM(activity));
					}
					activity.startActivity(goToUpgradeIntent);
				}
			});
		}
		
		tvTrialInGrace = (TextView) activity.findViewById(R.id.trial_in_grace_period);
	}

	
	
	

	/*
	 * Show random ticker text for buy flow ticker bar
	 */
	public void showRandomText(){
		try {
			// The list gets exactly one entry, either the cached balance text or a day-count
			// message, so nextInt(1) always returns 0 and picks it.
			List<String> strMessages = new ArrayList<String>();
			if (!MyUtils.isEmpty(trialstat))
			{
				strMessages.add(trialstat);
			}else{
				String strialstat = "Your free trial has " + BCAPreference.getEstimatedDaysLeft(activity)
				+ " days left. Its easy to sign up. No contracts, no added fees.";
				strMessages.add(strialstat);
			}

			Random random = new Random();
			int n = strMessages.size();
			String sRandomText = strMessages.get(random.nextInt(n));
			tvTrialInGrace.setText(sRandomText);
			m_bRandomTextOn = true;

		} catch (Exception e) {
			if (MyLog.ERROR) MyLog.e(TAG, "Error showing rand string: "+e.toString());
		}
	}
	
	boolean overridetext = false;
	public void checkBuyFlowTicker(){
		int iDaysLeft = BCAPreference.getEstimatedDaysLeft(activity);
		// The state preference is recomputed before it is read; when the key is absent, the read
		// falls back to 11.
		BCAPreference.setAccountState(activity);
		int iAccountState = BCAPreference.getIntPref(activity, "intAccountstate", 11);
		switch(iAccountState){
			case 0:
				if (MyLog.INFO) MyLog.i(TAG, "ACCOUNT STATE: TRIAL ACTIVE");
				 m_bBuyFlowTickerVisible = true;
				 m_llTrialInGrace.setVisibility(View.VISIBLE);
				 m_tvBuyNow.setText(activity.getString(R.string.service_textview_button_buy));
				if (tvTrialInGrace != null && m_bRandomTextOn == false){
					
	
					
						// With no cached balance text, a fetch starts and the day-only message
						// shows meanwhile; when the fetch finishes, displayMinutesLeft overwrites
						// it.
						if(MyUtils.isEmpty(trialstat)){
							GetMinutesLeftTask gmt=new GetMinutesLeftTask();
							gmt.execute();
						}

						tvTrialInGrace.setText(MyUtils.isEmpty(trialstat)
								?"Your free trial will expire in "+iDaysLeft+" days. It's easy to sign up, no contracts ever"
								:trialstat);
				}
				break;
				
			case 1:
				if (MyLog.INFO) MyLog.i(TAG, "ACCOUNT STATE: TRIAL IN GRACE PERIOD");
				m_bBuyFlowTickerVisible = true;
				m_llTrialInGrace.setVisibility(View.VISIBLE);
				m_tvBuyNow.setText(activity.getString(R.string.service_textview_button_buy));
				if(tvTrialInGrace != null){
					  overridetext=true;
			         
					// The fetch starts before the static expiry message is set, so once it
					// completes on the UI thread, displayMinutesLeft replaces that message with
					// the minutes and days text.
					GetMinutesLeftTask gmt=new GetMinutesLeftTask();
					gmt.execute();
					m_llTrialInGrace.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.shape_red_gradient));
					tvTrialInGrace.setTextColor(activity.getResources().getColor(R.color.bg_white));
					tvTrialInGrace.setText(MyUtils.STR("Your free trial is expiring tomorrow. Sign up now to get full service."));

				}
				break;
			case 2:
			case 3:
				 if (MyLog.INFO) MyLog.i(TAG, "ACCOUNT STATE TRIAL CANCELED||EXPIRED");
					m_bBuyFlowTickerVisible = true;
					m_llTrialInGrace.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.shape_red_gradient));
					tvTrialInGrace.setTextColor(activity.getResources().getColor(R.color.bg_white));
					m_llTrialInGrace.setVisibility(View.VISIBLE);
					m_tvBuyNow.setText(activity.getString(R.string.service_textview_button_upgrade));
					
				 if(tvTrialInGrace != null){
					 tvTrialInGrace.setText(activity.getString(R.string.buyflow_trial_canceled_ticker));
				 }
	
				break;
			case 5:
			case 8:
				if (MyLog.INFO) MyLog.i(TAG, "ACCOUNT_STATE_SUBSCRIPTION_CANCELED");
				m_bBuyFlowTickerVisible = true;
				
				m_llTrialInGrace.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.shape_red_gradient));
				tvTrialInGrace.setTextColor(activity.getResources().getColor(R.color.bg_white));
				m_llTrialInGrace.setVisibility(View.VISIBLE);
				m_tvBuyNow.setText(activity.getString(R.string.service_textview_button_upgrade));
				
				 if(tvTrialInGrace != null){
					 tvTrialInGrace.setText(activity.getString(R.string.buyflow_subscription_expired_double_jeopardy));
					 
				 }
	
				break;
			case 7:
				 if (MyLog.INFO) MyLog.i(TAG, "ACCOUNT STATE: SUBSCRIPTION IN JEOPARDY");
					m_bBuyFlowTickerVisible = true;
					m_llTrialInGrace.setVisibility(View.VISIBLE);
					m_tvBuyNow.setText(activity.getString(R.string.service_textview_button_account_info));
				 if(tvTrialInGrace != null){
					 m_llTrialInGrace.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.shape_red_gradient));
					 tvTrialInGrace.setTextColor(activity.getResources().getColor(R.color.bg_white));
					 tvTrialInGrace.setText(activity.getString(R.string.buyflow_subscription_injeopardy));
				 }
				break;
			case 4:
				 if (MyLog.INFO) MyLog.i(TAG, "ACCOUNT STATE: IN ACTIVE...Setting Trial Ticker to GONE");
					m_bBuyFlowTickerVisible = false;
					// For a plan of type "limited", bar visibility is decided later in
					// GetMinutesLeftTaskTicker.onPostExecute from the fetched balance; any other
					// plan, or no matched plan, hides the bar now.
					if(current!=null && current.type.equalsIgnoreCase("limited")){
						  
						  GetMinutesLeftTaskTicker gmt=new GetMinutesLeftTaskTicker();
						  gmt.execute();
					 
					}else{
						m_llTrialInGrace.setVisibility(View.GONE);
					}
				break;
			case 11:
				if (MyLog.INFO) MyLog.i(TAG, "ACCOUNT STATE: TRIAL UNLIMITED");
				m_bBuyFlowTickerVisible = true;
				// The bar is hidden but its text is still set, and the periodic refresh scheduled
				// for state 11 keeps updating that hidden text.
				m_llTrialInGrace.setVisibility(View.GONE);
				m_tvBuyNow.setText(activity.getString(R.string.service_textview_button_upgrade));
				if (tvTrialInGrace != null){
					tvTrialInGrace.setText("Your free trial will expire in "+iDaysLeft+" days. It's easy to sign up, no contracts ever");
				}
				break;
				
			default:
				 if (MyLog.INFO) MyLog.i(TAG, "ACCOUNT STATE: IN DEFAULT...Setting Trial Ticker to GONE");
					m_bBuyFlowTickerVisible = false;
					
					m_llTrialInGrace.setVisibility(View.GONE);
				break;
		}
	}
	/**
	 * Builds trialstat from the fetched fields: submin if positive, else mins if positive, else 0,
	 * with negative days clamped to 0. Example: submin=0, mins=42, dayslft=5 gives "42 minutes or
	 * 5 days left".
	 */
	public void displayMinutesLeft(){
		try{	
			 int mi=submin>0?submin:(mins>0?mins:0);
			 int dl=dayslft > 0?dayslft:0;

			  trialstat="Your free trial has "+mi+" minutes or "+dl+" days left. Its easy to sign up. No contracts, no added fees.";

			  if (tvTrialInGrace != null){
				tvTrialInGrace.setText(trialstat);
			  }
              overridetext=false;
		} catch (Exception e) {
          if(MyLog.ERROR)MyLog.e(TAG, "displayMinutesLeft: Failed to set display - total minutes left");
		}

		
	}
	
/**
 * shutdownNow interrupts any running refresh and drops queued ones;
 * removeCallbacksAndMessages(null) drops any showRandomText post not yet run.
 */
public void cleanup() {
		try{
			if (m_schedThreadPoolExe != null){
				 m_schedThreadPoolExe.shutdownNow();
			}
			if(mHandler!=null)
				mHandler.removeCallbacksAndMessages(null);
		}catch(Exception e){
			if(MyLog.ERROR) MyLog.e(TAG, "Error cleaning up "+e.toString());
		}
	}

/*
 * AsyncTask to get Minutes left for ticker
 * 
 */
private class GetMinutesLeftTaskTicker extends AsyncTask<Void, Void, Void> {

  
    /**
     * Minutes from balance fields 0, 1 and 2 respectively; each stays 0 if its field is negative
     * or parsing stops before it.
     */
    int smin=0,fmin=0,omin=0;
    @Override
    protected void onPreExecute() {
    	
    	
    }

    @Override
    protected void onPostExecute(Void param) {
    	
    	 // Thresholds on fmin+smin: 15 or more hides the bar; 1 to 14 shows an expiring warning; 0
    	 // or less shows a zero-balance message. Example: 10+3=13 gives the warning. Both shown
    	 // cases replace the button listener so a tap opens AddMinutesActivity.
    	 if (fmin+smin>=15) {
				  m_llTrialInGrace.setVisibility(View.GONE);
				  
			  } else if (fmin+smin>0) {
				  m_bBuyFlowTickerVisible = true;
					
					m_llTrialInGrace.setVisibility(View.VISIBLE);
					m_tvBuyNow.setText("Buy Minutes");
			        m_tvBuyNow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent goToUpgradeIntent =null;
							
								goToUpgradeIntent = new Intent().setClass(context, AddMinutesActivity.class);
							
							
							context.startActivity(goToUpgradeIntent);
						}
					});
			        if(tvTrialInGrace != null){
						m_llTrialInGrace.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.shape_red_gradient));
						tvTrialInGrace.setTextColor(activity.getResources().getColor(R.color.bg_white));
						tvTrialInGrace.setText("Your plan minutes will expire soon. Add more minutes to your plan.");
					
				 
					}
					
			  }
			 else if (fmin+smin<=0) {
					m_bBuyFlowTickerVisible = true;
					
					m_llTrialInGrace.setVisibility(View.VISIBLE);
					m_tvBuyNow.setText("Buy Minutes");
			        m_tvBuyNow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent goToUpgradeIntent =null;
							
								goToUpgradeIntent = new Intent().setClass(context, AddMinutesActivity.class);
							
							
							context.startActivity(goToUpgradeIntent);
						}
					});
			        if(tvTrialInGrace != null){
				    
						m_llTrialInGrace.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.shape_red_gradient));
						tvTrialInGrace.setTextColor(activity.getResources().getColor(R.color.bg_white));
						tvTrialInGrace.setText("Your plan balance is 0. Buy minutes now to restore BusinessCall service.");
					
				 
					}
					
			  }
    }
    @Override
    protected Void doInBackground(Void... params) {
        try{
        
        // Expects "a:b:c" in seconds, each divided by 60 with truncation, so "900:0:125" gives
        // smin 15, omin 0, fmin 2. Fewer than three parts or a non-number throws; the exception is
        // logged and fields parsed so far keep their values.
        String[] arPlanBalance = MyUtils.STR(BCARequest.getMinPlanBalance(context)).split(":");
        
         int iValue = Integer.parseInt(arPlanBalance[0]);
		 if (iValue > -1)
		 {
			smin = iValue/60;
		 }
		
		 iValue = Integer.parseInt(arPlanBalance[1]);
		 if (iValue > -1)
		 {
			omin = iValue/60;
		 }
		 
		 iValue = Integer.parseInt(arPlanBalance[2]);
		 if (iValue < 0) {
			 fmin = 0;
		 } else {
			fmin = iValue/60;
		 }
		 
        }catch(Exception e){
        	if(MyLog.ERROR) MyLog.e(TAG, "Exception in getmintask: "+MyUtils.getStackTrace(e, true));
        }
        return null;
    }
}
/*
 * AsyncTask to get Minutes left
 * 
 */
private class GetMinutesLeftTask extends AsyncTask<Void, Void, Void> {

  

    @Override
    protected void onPreExecute() {
   
    }

    @Override
    protected void onPostExecute(Void param) {
      
    	displayMinutesLeft();
    	
    }
    @Override
    protected Void doInBackground(Void... params) {
       
        try{
	
	        // Same parsing as the ticker task but into the outer fields. After a failure,
	        // onPostExecute still calls displayMinutesLeft with whatever values the fields hold.
	        String[] arPlanBalance = MyUtils.STR(BCARequest.getMinPlanBalance(context)).split(":");
	        
	    
	         int iValue = Integer.parseInt(arPlanBalance[0]);
			 if (iValue > -1)
			 {
				mins = iValue/60;
			 }
			
			 iValue = Integer.parseInt(arPlanBalance[1]);
			 if (iValue > -1)
			 {
				overage = iValue/60;
			 }
			 
			 iValue = Integer.parseInt(arPlanBalance[2]);
			 if (iValue < 0) {
				 submin = 0;
			 } else {
				submin = iValue/60;
			 }
	        // Days left is re-read here so displayMinutesLeft shows minutes and days from the same
	        // fetch.
	        dayslft=BCAPreference.getEstimatedDaysLeft(activity);
        }catch(Exception e){
        	if(MyLog.ERROR) MyLog.e(TAG, "Exception in getminlefttask: "+MyUtils.getStackTrace(e, true));
        }
        return null;
    }
}

/**
 * Run by the executor every refresh period on a pool thread, so it touches views only through
 * mHandler.
 */
private class RefreshBuyFlowTickerTextThread implements Runnable{
	private static final String TAG = "MLA:RefByflowTickTxtThr";

	public RefreshBuyFlowTickerTextThread(){
		
	}

	@Override
	public void run(){

		try{
			// r is 0 to 4, so about one run in five fetches a fresh balance; an empty trialstat
			// forces a fetch every run.
			int r=new Random().nextInt(5);
			if(r==4 || MyUtils.isEmpty(trialstat)){
				//get the mins 
				GetMinutesLeftTask gt=new GetMinutesLeftTask();
				gt.execute();
			}
			// The text update goes through the handler so it runs on the handler's thread rather
			// than the executor thread; the 500 ms delay is fixed and does not wait for the fetch
			// to finish.
			mHandler.postDelayed(mWaitRunnableRefreshBuyFlowTicker, 500);
		
		}catch(Exception ex){
			if(MyLog.DEBUG) MyLog.d(TAG, "RefreshBuyFlowTickerTextThread:run failed exception:"+ex);
			
		}
	}//run

}//RefreshBuyFlowTickerTextThread
  	
 	
 	  
/**
 * Posted by the refresh runnable; it only calls showRandomText, which shows the cached balance
 * text or a day-count fallback.
 */
private Runnable mWaitRunnableRefreshBuyFlowTicker = new Runnable(){
	@Override
	public void run(){
		showRandomText();
	}//run
}; 
}
