/*
 * Lists candidate contacts to merge with one customer and commits the merge the user picks.
 * onCreate reads the customer id and name from the intent and starts a query task. Through the
 * IRunQuery callbacks, setupQuery builds a ContactMerger for that id, and finishedQuery fills the
 * list from its matches. A row tap reaches onSelectCustomer, which asks for confirmation, stores
 * the pick in selected and starts an async task. That task's runAsync commits the merge, and done
 * either reports a failed merge or starts a contacts fetch and closes the screen.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.service.IRunAsync;
import com.norrolor.android.bca.service.IRunQuery;
import com.norrolor.android.bca.service.SyncService;
import com.norrolor.android.bca.ui.component.ContactMerger;
import com.norrolor.api.vr.VRCustomer;
import com.norrolor.misc.SyncConstants;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;

public class MergeListActivity extends AuthenticatedActivity 
	implements View.OnClickListener, IRunQuery, IRunAsync
{	
	private static final String TAG = "MergeListActivity";
	
	private enum State
	{
		INIT,
		MERGE,
		COMMIT
	};
	
	private VRCustomer input;
	private VRCustomer selected;
	private VRCustomer merged;
	
	private ContactMerger mMerge;
	private ArrayList<VRCustomer> list;
	private MergeListAdapter mList;
	
	/**
	 * Customer id taken from the vrinpcustobj extra, or -1 when the extra is absent; it is handed
	 * to ContactMerger.
	 */
	private int vrCustinput = -1;
	/**
	 * Display name taken from the vrinpcustname extra; when it is empty the confirmation message
	 * leaves it out.
	 */
	private String custName="";
	private State currState = State.INIT;
	
	ListView listViewCustomers;
	private BcmSyncUtils mSy;
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mSy = new BcmSyncUtils();
										
		MyLog.d(TAG, "onCreate");
		setContentView(R.layout.customer_merge_layout);
		setActionBar();
		listViewCustomers = (ListView) findViewById(R.id.listViewCustomers);
		configureParams();
		// The task is an inner class of BcmSyncUtils, so it is created through the mSy instance,
		// and this activity is passed in as its query callbacks.
		BcmSyncUtils.RunQueryTask qtask = mSy.new RunQueryTask(this, true);
		qtask.execute((Void[])null);
	}
	
	private void setActionBar()
	{
	    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	    toolbar.setSubtitle(null);

	    setSupportActionBar(toolbar);
	    ActionBar actionbar = getSupportActionBar();

	    actionbar.setDisplayHomeAsUpEnabled(true);
	    actionbar.setDisplayShowTitleEnabled(true);
	    actionbar.setHomeAsUpIndicator(R.drawable.arrow_left);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId()) 
	    {
	        case android.R.id.home:
	            onBackPressed();
	            return true;
            
	        default:
	            return false;
	    }
	}
	
	private void configureParams()
	{
		vrCustinput = getIntent().getIntExtra("vrinpcustobj", -1);		
		custName = getIntent().getStringExtra("vrinpcustname");
	}
	
	/**
	 * Does nothing until setupQuery has created the merger and the merger returns a non-null match
	 * list; until then the list view has no adapter.
	 */
	private void setUpAdapter()
	{
		if(mMerge != null)
		{
			list = mMerge.getMatches();
			
			if(list != null)
			{
				mList = new MergeListAdapter(this, R.layout.merge_list_item, list);
				listViewCustomers.setAdapter(mList);
			}
		}
	}
	
	@Override
	public void setupQuery() 
	{
		mMerge = new ContactMerger(this, vrCustinput);		
	}

	@Override
	public void finishedQuery(String flag) 
	{
		MyLog.d(TAG, "Finished query async");
		setUpAdapter();
	}

	@Override
	public void onClick(View v) 
	{
	    switch (v.getId())
	    {
	    case R.id.back_btn:
	        onBackPressed();
	        break;

	    }
	}
	
	/**
	 * Called by MergeListAdapter when a row is tapped; a null customer shows nothing. The customer
	 * is stored in selected only on OK, just before the task that reads it in runAsync starts.
	 */
	protected void onSelectCustomer(final VRCustomer vc)
	{
		if(vc != null)
		{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("Merging Contacts");
			if( !MyUtils.isEmpty(custName) )
			{
				alertDialog.setMessage("Merge contact: " + custName + " with contact: " + getName(vc) + "?");
			}
			else
			{
				alertDialog.setMessage("Merge with contact: " + getName(vc) + "?");
			}

			alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() 
			{
		    	
			    public void onClick(DialogInterface dialog, int which) 
			    {
			    	selected = vc;
			    	BcmSyncUtils.BcmRunAsyncTask rtask = mSy.new BcmRunAsyncTask(MergeListActivity.this, true, false);
			    	rtask.execute((Void[])null);
			    	dialog.cancel();
			    }
			});

			alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
			    {
			        dialog.cancel();
			    }
			});
			
			AlertDialog alert = alertDialog.create();
			alert.show();
		}
	}
	
	/**
	 * Builds "First, Last", or either name alone; for example, Ann and Lee give "Ann, Lee". With
	 * no name it falls back to the first phone number formatted by MyUtils, and with neither it
	 * returns an empty string.
	 */
	private String getName(VRCustomer vc)
	{
		String name = "";
		if(!MyUtils.isEmpty(vc.getFirstName()) )
		{
			name = vc.getFirstName();
		}
		if(!MyUtils.isEmpty(vc.getLastName()) )
		{
			if( !MyUtils.isEmpty(name) )
			{
				name = name + ", ";
			}
			name = name + vc.getLastName();
		}
		if( MyUtils.isEmpty(name))
		{
			ArrayList<String> nums = vc.getAllNumbers();
			if(nums != null && !nums.isEmpty())
			{
				name = MyUtils.formatPhoneNumber2(nums.get(0), true);
			}
		}
		
		return name;
	}
		
    @Override
	public void onStart()
    {
    	super.onStart();
		
		BcmApp bcmapp = (BcmApp) getApplication();		
		GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), this.getClass().getSimpleName());
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		GoogleAnalyticsUtils.activityStop(this);
	}
	
	/**
	 * Runs from the async task started in onSelectCustomer and needs both mMerge and selected to
	 * be set; its result is passed to done.
	 */
	@Override
	public boolean runAsync() 
	{
		return mMerge.commitMerge(selected);
	}

	@Override
	public void done(boolean result) 
	{
		// A false result keeps the screen open with a message, so the user can edit the contact
		// and pick again.
		if(result == false)
		{
			AndroidUtils.showGenericDialog(this, "Customer Merge", 
					"Selected customer cannot be merged as there are more than 5 phone numbers to merge.\n Please edit and try again.", true);
		}
		else
		{
			processMerged();
		}
		
	}
	
	/**
	 * Starts a contacts fetch in SyncService so the merged data is reloaded, then closes this
	 * screen.
	 */
	private void processMerged()
	{
		SyncService.startSyncService(this, 
				SyncConstants.SyncOperation.FETCH, SyncConstants.SyncElement.CONTACTS, "CustListAct:fetchCustList");
		finish();
	}
}
