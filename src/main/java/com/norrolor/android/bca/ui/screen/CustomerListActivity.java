/*
 * Shows customers in a ListActivity driven by a tab parent, listing recent customers and then all
 * customers through one merged cursor. runQTask starts a BcmSyncUtils.RunQueryTask with this
 * activity as its IRunQuery. Its setupQuery builds the cursors, and its finishedQuery binds them
 * to a new CustomerListCursorAdapter. The FETCH flag also asks SyncService to fetch contacts,
 * while NOFETCH only rebinds. Resume, window focus and a dataset-changed broadcast run the query
 * again with NOFETCH. The parent set through registerParentActivity shows the progress bar and
 * receives back presses.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.service.IRunQuery;
import com.norrolor.android.bca.service.SyncService;
import com.norrolor.android.bca.ui.component.CustomerListCursorAdapter;
import com.norrolor.misc.SyncConstants;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

public class CustomerListActivity extends ListActivity implements View.OnClickListener, IRunQuery {
	
	/**
	 * Flags carried through RunQueryTask to finishedQuery: FETCH binds and requests a contacts
	 * sync, and NOFETCH only binds.
	 */
	private static final String FETCH = "Fetch";
	private static final String NOFETCH = "NoFetch";
	
	private static final String TAG = "CstmrListAct";
	
	CustomerListCursorAdapter mCustomerListCursorAdapter;
	
	/**
	 * m_cCustomer is the merge of m_cRecentCustomer and m_cCustBook, so setupQuery replaces all
	 * three together.
	 */
	Cursor m_cCustomer = null;
	Cursor m_cRecentCustomer = null;
	Cursor m_cCustBook = null;
	Button m_btnRecent = null;
	Button m_btnCustomers = null;
	Button m_btnNotes = null;	
	BCMDB m_bcmDb = null;
	Intent m_intent = null;
	
	/**
	 * mTask keeps the last started task so that runQTask can skip starting another while it runs.
	 */
	BcmSyncUtils mSy = null;
	BcmSyncUtils.RunQueryTask mTask = null;
	
    Activity m_ParentActivity = null;
    
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// A null or empty action stays empty and matches neither branch below.
        	String action = "";
            if(!MyUtils.isEmpty(intent.getAction())) {
                action = intent.getAction();
            }
            if (action.equals("DATASET CHANGED INTENT")){
            	// The dataset changed, so the list is queried again without a sync and the
            	// parent's progress bar is hidden.
            	updateUIData();
            }
            else if (action.equals("DATASET CHANGING INTENT CONTACTS")){
            	// A contacts change has begun, so the parent shows its progress bar.
            	showProgressBar();
            }
        }
    };
    
    IntentFilter intent_filter = new IntentFilter("DATASET CHANGED INTENT");

    public CustomerListActivity() {
        // Completes the filter so that both dataset actions reach the receiver.
        intent_filter.addAction("DATASET CHANGING INTENT CONTACTS");
    }
    
    private void updateUIData() {
    	try {
            runQTask(false, NOFETCH);
            if(mCustomerListCursorAdapter != null)
				mCustomerListCursorAdapter.rebuildMap();
    	}
        catch (Exception e) {
        	if(MyLog.ERROR)
        		MyLog.e(TAG, "Exception when merging cursors in widfocuschg: " + e.toString());
        }
        if(mCustomerListCursorAdapter != null){
			mCustomerListCursorAdapter.rebuildMap();
        }
        // Needs a registered TabLayoutActivity parent, because hideProgressBar casts
        // m_ParentActivity.
        hideProgressBar();
    }
    
    private void runQTask(boolean isblocking, String flag) {
        // An AsyncTask can execute only once, so each request builds a new task. A request made
        // while the previous task is RUNNING is dropped, not queued.
        if (mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING) {
            mTask = mSy.new RunQueryTask(this, isblocking, flag);

            if (MyLog.DEBUG) {
            	MyLog.d(TAG, "Running query async");
            }
            mTask.execute((Void[]) null);
        }
    }
    
    @Override
    public void setupQuery(){
		// Opens the shared database, then fetches all customers and recent customers and merges
		// them. Each block locks on the cursor object the field held before it is replaced.
		m_bcmDb = BCMDB.getInstance(this);
		m_bcmDb.open();

		if (m_cCustBook != null) {
			synchronized (m_cCustBook) {
				m_cCustBook = m_bcmDb.fetchCustomer();
			}
		} else {
			m_cCustBook = m_bcmDb.fetchCustomer();
		}

		if (m_cRecentCustomer != null) {
			synchronized (m_cRecentCustomer) {
				m_cRecentCustomer = m_bcmDb.fetchRecentCustomers();
			}
		} else {
			m_cRecentCustomer = m_bcmDb.fetchRecentCustomers();
		}
		if (m_cCustomer != null) {
			synchronized (m_cCustomer) {
				m_cCustomer = mergeCursors(m_cRecentCustomer, m_cCustBook);
			}
		} else {
			m_cCustomer = mergeCursors(m_cRecentCustomer, m_cCustBook);
		}
    }
    
    @Override
    public void finishedQuery(String flag){
        if (MyLog.DEBUG) {
        	MyLog.d(TAG, "Finished query async");
        }
        // FETCH routes to assignCursors, which also requests a sync. Any other flag only rebinds
        // the cursors. An adapter replaced here has its merged cursor, and with it the two
        // cursors merged into it, closed.
        CustomerListCursorAdapter oldAdapter = mCustomerListCursorAdapter;
        if(MyUtils.isEqual(flag, FETCH)){
            assignCursors();
        }
        else{
            assignCursorsNoFetch();
        }
        // The old merged cursor is first removed from the activity's managed cursors, so the
        // activity no longer requeries or closes it, and then closed.
        if (oldAdapter != null && oldAdapter != mCustomerListCursorAdapter && oldAdapter.getCursor() != m_cCustomer) {
            stopManagingCursor(oldAdapter.getCursor());
            oldAdapter.getCursor().close();
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // mSy must exist before runQTask, which builds each task from it.
        mSy = new BcmSyncUtils();
        
        if (MyLog.DEBUG) MyLog.d(TAG, "onCreate");
        
		setContentView(R.layout.customer_list_view);
        
        // The blocking FETCH query is started. assignCursors then binds whatever cursors are set
        // at that moment and requests a sync, and finishedQuery binds again when the task reports
        // back.
        runQTask(true, FETCH);
        assignCursors();
        
    }
    
    private void assignCursors() {
		// Rebuild case: with no customer rows or no merged rows, such as m_cCustBook.getCount() of
		// 0, a sync is requested. Both source cursors are requeried and merged again, and a new
		// managed adapter is set. If m_cCustomer is null, no adapter is made here.
		if ((m_cCustBook == null) || (m_cCustBook.getCount() < 1) || (m_cCustomer == null) || (m_cCustomer.getCount() < 1) ){
			fetchCustomerList();
			if (m_cCustomer != null) {
				if (m_cCustBook != null)
					m_cCustBook.requery();
				if (m_cRecentCustomer != null)
					m_cRecentCustomer.requery();
				m_cCustomer = mergeCursors(m_cRecentCustomer, m_cCustBook);

				startManagingCursor(m_cCustomer);

				mCustomerListCursorAdapter = new CustomerListCursorAdapter(this,
						m_cCustomer, m_cRecentCustomer);

				mCustomerListCursorAdapter.setAdapterView(getListView());
				setListAdapter(mCustomerListCursorAdapter);
			} else {
				if(MyLog.WARNING)
					MyLog.w(TAG, "assignCursors:Failed to load cursor");
			}
		} else {
			// Data case: the current merged cursor is bound as it is, and a sync is still
			// requested to refresh it.
			startManagingCursor(m_cCustomer);
			mCustomerListCursorAdapter = new CustomerListCursorAdapter(this,
					m_cCustomer, m_cRecentCustomer);
			setListAdapter(mCustomerListCursorAdapter);
			fetchCustomerList();
		}
		
		// Also runs when no new adapter was made, reattaching the header and list view to the
		// adapter already held.
		if(mCustomerListCursorAdapter != null) {
			mCustomerListCursorAdapter.setMainHeader((FrameLayout)findViewById(R.id.main_header_anchor_custlist));
			mCustomerListCursorAdapter.setAdapterView(getListView());
		}
	}
	
    private void assignCursorsNoFetch() {
		// Same checks as assignCursors, but no sync is requested and the merged cursor is not
		// passed to startManagingCursor.
		if ((m_cCustBook == null) || (m_cCustBook.getCount() < 1) || (m_cCustomer == null) || (m_cCustomer.getCount() < 1) ){
			if (m_cCustomer != null) {
				if (m_cCustBook != null)
					m_cCustBook.requery();
				if (m_cRecentCustomer != null)
					m_cRecentCustomer.requery();
				m_cCustomer = mergeCursors(m_cRecentCustomer, m_cCustBook);
				
				mCustomerListCursorAdapter = new CustomerListCursorAdapter(this,
						m_cCustomer, m_cRecentCustomer);
				
				mCustomerListCursorAdapter.setAdapterView(getListView());
				setListAdapter(mCustomerListCursorAdapter);
			} else {
				if(MyLog.ERROR)
					MyLog.e(TAG, "assignCursorsNoFetch:Failed to load cursor");
			}
		} else {
			mCustomerListCursorAdapter = new CustomerListCursorAdapter(this,
					m_cCustomer, m_cRecentCustomer);
			setListAdapter(mCustomerListCursorAdapter);
		}
		
		if(mCustomerListCursorAdapter != null) {
			mCustomerListCursorAdapter.setMainHeader((FrameLayout)findViewById(R.id.main_header_anchor_custlist));
			mCustomerListCursorAdapter.setAdapterView(getListView());
		}
	}
    
	/**
	 * Each source and then the merged cursor are requeried before moving to the first row, so
	 * every merge reloads from the database. A null source adds no rows, and on any exception the
	 * error is logged and null is returned.
	 */
	private Cursor mergeCursors(Cursor recent, Cursor contacts) {
		Cursor retval = null;
        try {
        	if (recent != null) {
        		recent.requery();
	        	recent.moveToFirst();
        	}
        	if (contacts != null) {
        		contacts.requery();
        		contacts.moveToFirst();
        	}
        	Cursor[] merged = { recent, contacts };
	        retval = new MergeCursor(merged);
	        if (retval != null) {
	        	retval.requery();
	        	retval.moveToFirst();
	        }
        } catch (Exception e) {
        	if (MyLog.ERROR) MyLog.e(TAG, "Exception merging cursors: " + e.toString());
        }
        return retval;
	}
	
	// fetch customerList
	public void fetchCustomerList(){
		// Starts a contacts FETCH through SyncService; a failure to start is logged only at debug
		// level and is otherwise ignored.
		if(MyLog.INFO)
			MyLog.i(TAG, "fetchCustomerList");
        try{
        	SyncService.startSyncService(this, 
						SyncConstants.SyncOperation.FETCH,
						SyncConstants.SyncElement.CONTACTS,
						"CustListAct:fetchCustList");
        }
        catch(Exception e){
        	if (MyLog.DEBUG)
        		MyLog.d(TAG,"failed to fetchcustomer:" + e);
        }
    }
    
	public void selectNavItem(Boolean reset, Button button) {
		// With reset true, all three nav buttons are deselected first. The given button is then
		// selected, so a null button after a reset leaves none selected.
		if (reset) {
			if (m_btnRecent != null)
				m_btnRecent.setSelected(false);
			if (m_btnCustomers != null)
				m_btnCustomers.setSelected(false);
			if (m_btnNotes != null)
				m_btnNotes.setSelected(false);
		}
		if (button != null) {
			if (!button.isSelected())
				button.setSelected(true);
		}
	}
    @Override
    public void onResume() {
    	super.onResume();
    	if(MyLog.INFO)
    		MyLog.i(TAG, "onResume");
    	
        try{
            // The NOFETCH query runs asynchronously, so rebuildMap here works on the adapter bound
            // before this call.
            runQTask(false, NOFETCH);
            if(mCustomerListCursorAdapter != null)
            	mCustomerListCursorAdapter.rebuildMap();
        }
        catch (Exception e) {
        	if(MyLog.ERROR)
        		MyLog.e(TAG, "Exception when merging cursors in widfocuschg: " + e.toString());
        }
        
        // Paired with the unregister in onPause, so broadcasts are handled only while the activity
        // is resumed.
        if(this.broadcastReceiver != null) {
            this.registerReceiver(this.broadcastReceiver, this.intent_filter);
        }
    }
    

    @Override
    public void onPause() {
        super.onPause();
        
        if(broadcastReceiver != null) {
            this.unregisterReceiver(broadcastReceiver);
        }
    }
    
    @Override
    public void onBackPressed() {
    	// Back is forwarded only to a registered parent; with none set, the press is ignored
    	// because super is never called.
    	if (m_ParentActivity != null)
    		m_ParentActivity.onBackPressed();
	}

    @Override
    public void onClick(View v) {
    	switch (v.getId()){
	    	case R.id.btn_recent:
				m_intent = new Intent();
				// Opens the recent list and finishes this activity, so pressing back does not
				// return here.
				m_intent.setClass(this, RecentListActivity.class);
				startActivity(m_intent);
				finish();
	    		break;
	    	case R.id.btn_customers:
	    		selectNavItem(true, m_btnCustomers);
	    		break;
	    	case R.id.btn_notes:
	    		selectNavItem(true, m_btnNotes);
	    		break;
	    	default:
	    			break;
    	}
    }

    /**
     * Needs a parent that is a TabLayoutActivity, set through registerParentActivity; otherwise
     * the cast or the call fails.
     */
    private void showProgressBar() {
    	((TabLayoutActivity)m_ParentActivity).showProgressBar();
    }

    private void hideProgressBar() {
    	((TabLayoutActivity)m_ParentActivity).hideProgressBar();
    }

    public void registerParentActivity(Activity parent) {
    	if (MyLog.INFO)
    		MyLog.i(TAG, "registerParentActivity");
    	m_ParentActivity = parent;
    }
        
	@Override
	public void onWindowFocusChanged(boolean bHasFocus) {
		super.onWindowFocusChanged(bHasFocus);
		// On regaining focus, for example after another activity or a dialog closes, the list is
		// queried again without a sync.
		if(bHasFocus){
			runQTask(false, NOFETCH);
			if(mCustomerListCursorAdapter != null)
				mCustomerListCursorAdapter.rebuildMap();
		}
	}
	
	    
    @Override
    public void onStart() {
    	super.onStart();

    	// Assumes the application object is a BcmApp; the screen name sent is
    	// CustomerListActivity.
    	BcmApp bcmapp = (BcmApp) getApplication();
        
        // Set screen name.
        GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
    	super.onStop();
    	cleanCursors();
    }
    
    private void cleanCursors() {
    }
}
