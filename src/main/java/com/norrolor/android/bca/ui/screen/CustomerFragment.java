/*
 * Shows the customer list as a fragment, using a MyTaskLoader that is given this fragment as its
 * IMyTask. Its runMyTask reads recent customers and all customers from the database and joins them
 * into one cursor, with the recent rows first. onLoadFinished hands that cursor to
 * CustomerListCursorAdapter, closes the cursor it replaces and picks the status message. A
 * pull-to-refresh asks SyncService to fetch contacts. Sync broadcasts for the CONTACTS element
 * turn the spinner on and off, and the end broadcast forces the loader to run again. The receiver
 * is registered in onResume and removed in onPause.
 */
package com.norrolor.android.bca.ui.screen;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.service.SyncService;
import com.norrolor.android.bca.ui.component.CustomerListCursorAdapter;
import com.norrolor.android.bca.util.MyTaskLoader;
import com.norrolor.misc.SyncConstants;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.LinkedHashMap;

public class CustomerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, MyTaskLoader.IMyTask {

	private static final String TAG = "ContactFrag";
	/**
	 * Loader id used by initLoader, runQTask and onDestroyView; all three must use the same id to
	 * reach the same loader.
	 */
	private static final int LOADER_ID_CONTACTS = 4;
	private CustomerListCursorAdapter m_ActivityListCursorAdapter = null;
	private Cursor c;
	private FloatingActionButton addCustomerFAB;
	private SwipeRefreshLayout swipeRefreshCustomers;
	private View v;
	private ListView listViewCustomers;
	/**
	 * Acts only when both the action and the ELEMENT extra are non-empty and the element is
	 * CONTACTS, compared without case; broadcasts for other elements leave the spinner and list
	 * alone.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	String subaction = intent.getStringExtra("ELEMENT");
        	
        	if((!MyUtils.isEmpty(action))
        			&& (!MyUtils.isEmpty(subaction))) {
        		
        		if((action.equalsIgnoreCase("REFRESH STARTED"))
        				&& (subaction.equalsIgnoreCase(SyncConstants.SyncElement.CONTACTS.name()))) {
        			startedSync(subaction);
        		} else if((action.equalsIgnoreCase("REFRESH ENDED"))
        				&& (subaction.equalsIgnoreCase(SyncConstants.SyncElement.CONTACTS.name()))) {
        			stoppedSync(subaction);
        			// The sync has ended, so the loader is forced to query again and pick up the
        			// new rows.
        			runQTask();
        		}
        	}
        }
    };

	/**
	 * One filter covers both sync actions; the constructor adds REFRESH ENDED, so every instance
	 * listens for both the start and the end of a sync.
	 */
	IntentFilter intent_filter = new IntentFilter("REFRESH STARTED");

	public CustomerFragment() {
		intent_filter.addAction("REFRESH ENDED");
	}
	
	protected void startedSync(String subaction) {
		// Shows the refresh spinner and hides the status message while contacts sync; the
		// subaction argument is not read.
		swipeRefreshCustomers.setRefreshing(true);
		setStatus("", false);
	}
	
	protected void stoppedSync(String subaction) {
		swipeRefreshCustomers.setRefreshing(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The adapter is built once per fragment, before any view exists, with field c as both
		// cursors. Loaded data reaches it later through swapCursor in onLoadFinished, and
		// onCreateView binds this same instance to the list.
		m_ActivityListCursorAdapter = new CustomerListCursorAdapter(getActivity(), c, c);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.bt_contact_layout, container, false);

        listViewCustomers = (ListView) v.findViewById(R.id.listViewCustomers);
		
		swipeRefreshCustomers = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshCustomers);
		
		// A pull gesture only starts a sync; the spinner is turned off by the REFRESH ENDED
		// broadcast or by onLoadFinished.
		swipeRefreshCustomers.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				SyncService.startSyncService(CustomerFragment.this.getActivity(), 
						SyncConstants.SyncOperation.FETCH,
						SyncConstants.SyncElement.CONTACTS,
						"SyncUtils:ContactFrag");
			}
		});
        
        listViewCustomers.setAdapter(m_ActivityListCursorAdapter);
        
        addCustomerFAB = (FloatingActionButton) v.findViewById(R.id.addCustomerFAB);
        
        addCustomerFAB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyLog.d(TAG, "Create New Customer...");
                MyLog.d(TAG, "create new customer: starting activity for result");

                Intent i = new Intent(getActivity(), CustomerEditActivity.class);

                startActivity(i);
            }
        });

		// Required for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
		
		return v;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes the items placed in the menu before this call, so this screen adds no entries of
		// its own.
		menu.clear();
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
        // The loader is set up only once the view exists, because onLoadFinished writes to the
        // list, the swipe layout and the status view.
        buildView();
	}

	private void buildView() {
        initLoader();
		
        runQTask();
	}

	private void initLoader() {
		// The loader lives in the activity's LoaderManager and is destroyed with this fragment's
		// view, and LOADER_ID_CONTACTS must not clash with other loaders in that activity.
		Loader loader = getActivity().getSupportLoaderManager().getLoader(
				LOADER_ID_CONTACTS);
		// A loader left from an earlier view under the same id is restarted so that its callbacks
		// reach this instance; otherwise a new loader is created.
		if (loader != null && !loader.isReset()) {
			getActivity().getSupportLoaderManager().restartLoader(
					LOADER_ID_CONTACTS, null, this);
		} else {
			getActivity().getSupportLoaderManager().initLoader(
					LOADER_ID_CONTACTS, 
					null, 
					this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.customer_fragment_title);
		
		runQTask(); // returns on background thread and calls back with onLoadFinished() event
		
		// Registration here pairs with the unregister in onPause; unregistering a receiver that
		// was never registered throws, so the two must stay in matching callbacks.
		if(this.broadcastReceiver != null) {
            this.getActivity().registerReceiver(this.broadcastReceiver, this.intent_filter);
        }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if(broadcastReceiver != null) {
            getActivity().unregisterReceiver(broadcastReceiver);
         }
	}
	
	@Override
    public void onStart() {
    	super.onStart();
    	
    	// Assumes the application object is a BcmApp; the screen name sent is the class's simple
    	// name, CustomerFragment.
    	BcmApp bcmapp = (BcmApp) getActivity().getApplication();
        
        // Set screen name.
        GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), this.getClass().getSimpleName());
    }
	
	@Override
	public void onDestroyView() {
		// Destroying the loader before the view is torn down stops load callbacks from writing
		// into dead views, and can trigger onLoaderReset, which empties the adapter and closes its
		// cursor.
		getActivity().getSupportLoaderManager().destroyLoader(LOADER_ID_CONTACTS);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLog.e(TAG, "DESTROY");
	}
	
	private void runQTask() {
		// Does nothing until initLoader has created the loader, for example when a broadcast
		// arrives before onViewCreated; forceLoad reloads even when the loader already holds data.
		Loader loader = getActivity().getSupportLoaderManager().getLoader(LOADER_ID_CONTACTS);
		if (loader != null)
			loader.forceLoad();
	}

	/**
	 * Each input is moved to its first row and wrapped in a MergeCursor, recent rows first, and a
	 * null input adds no rows. Any exception is logged and null is returned, which onLoadFinished
	 * handles like a non-empty result by hiding the status.
	 */
	private Cursor mergeCursors(Cursor recent, Cursor contacts) {
		Cursor retval = null;
		try {
			if (recent != null) {
				recent.moveToFirst();
			}
			if (contacts != null) {
				contacts.moveToFirst();
			}
			Cursor[] merged = { recent, contacts };
			retval = new MergeCursor(merged);
			if (retval != null) {
				retval.moveToFirst();
			}
		} catch (Exception e) {
			MyLog.e(TAG, "Exception merging cursors: " + e.toString());
		}
		return retval;
	}
	
	////////////////
	// LoaderCallbacks
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Every loader created here runs this fragment's runMyTask through the IMyTask interface.
		return new MyTaskLoader(getActivity(), this);
	}

	@SuppressLint("NewApi")
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		try {
			// Worked cases: an empty cursor with a last customer sync of 0 shows the loading text
			// with the progress bar. An empty cursor after a sync shows the add-contacts hint
			// without it. A null or non-empty cursor hides the message.
			if((cursor != null)
					&& (cursor.getCount() == 0)){
				long ma = BCAPreference.getLastSyncCustomers(getActivity());
				
				if (ma == 0) {
					setStatus("Loading business contacts. Please wait...", true);
				} else {
					setStatus("Tap the button at the top to add business contacts.", false);
				} 
			} else {
				// Hide status message
				setStatus("", false);
			}
		    
			swipeRefreshCustomers.setRefreshing(false);
			
			// The adapter takes the merged cursor plus rec, the recent-customers cursor from the
			// last runMyTask, and returns the cursor it held before; that old cursor is closed
			// here because the adapter no longer reads it.
			Cursor cr = m_ActivityListCursorAdapter.swapCursor(cursor, rec);
			if (cr != null) {
				try {
					if (!cr.isClosed())
						cr.close();
				} catch (Exception e) {
					MyLog.e(TAG, e.toString());
				}
			}
			// The header anchor is looked up again on each load, and null is passed when the view
			// is gone.
			m_ActivityListCursorAdapter.setMainHeader((FrameLayout)(v != null ? v.findViewById(R.id.main_header_anchor_custlist) : null));
			// Rebinds the list only if it no longer holds this adapter.
			if (listViewCustomers.getAdapter() != m_ActivityListCursorAdapter)
				listViewCustomers.setAdapter(m_ActivityListCursorAdapter);
			
		} catch (Exception e) {
			MyLog.e(TAG, "Exception noted in LOAD FINISHED: " + MyUtils.getStackTrace(e, true));
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Runs when the loader is destroyed or reset; the adapter is emptied and its last cursor
		// closed, since the loader's data must not be read after this point.
		Cursor cr = m_ActivityListCursorAdapter.swapCursor(null);
		if (cr != null) {
			try {
				if (!cr.isClosed())
					cr.close();
			} catch (Exception e) {
				MyLog.e(TAG, e.toString());
			}
		}
	}

	/////////////////
	// IMyTask task and operation
	private BCMDB m_bcmDb;
	/**
	 * Set on each runMyTask; onLoadFinished passes rec to the adapter as the recent-customers
	 * cursor, so each load replaces it.
	 */
	Cursor rec, all;
	
	@Override
	public Cursor runMyTask() {
        // Opens the shared database instance before both queries; the merge puts recent customers
        // ahead of all customers.
        m_bcmDb = BCMDB.getInstance(getActivity());
        m_bcmDb.open();
        rec = m_bcmDb.fetchRecentCustomers();
        all = m_bcmDb.fetchCustomer();
        return mergeCursors(rec, all);
	}

	///////////////
	// Support Operations
	
	private static final LinkedHashMap<String, String> map;
	private static final LinkedHashMap<String, String> redmap;
	static {
		map = new LinkedHashMap<String, String>();
        map.put("", "Customers");
		redmap = new LinkedHashMap<String, String>();
        redmap.put("", "Customers");
	}

	/**
	 * An empty status hides the message view. Otherwise the text is set, the view is shown, and
	 * the progress bar appears only when prog is true. Failures, such as v being null before
	 * onCreateView, are logged and not thrown.
	 */
	private void setStatus(String status, boolean prog) {
		try {
			View mv = v.findViewById(R.id.message);
			if (MyUtils.isEmpty(status)) {
				if (mv != null)
					if (mv.getVisibility() != View.GONE)
						mv.setVisibility(View.GONE);
			} else {
				TextView tv = (TextView) mv.findViewById(R.id.text);
				if (tv != null) {
					tv.setText(status);
					if (mv.getVisibility() != View.VISIBLE)
						mv.setVisibility(View.VISIBLE);
				}
				ProgressBar pg = (ProgressBar) mv.findViewById(R.id.progress);
				if (prog) {
					if (pg != null) 
						if (pg.getVisibility() != View.VISIBLE)
							pg.setVisibility(View.VISIBLE);
				} else {
					if (pg != null)
						if (pg.getVisibility() != View.GONE)
							pg.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			MyLog.e(TAG, "Couldn't set status: " + e.getMessage());
		}
	}
}
