/*
 * Shows the device's SMS conversation threads in a list backed by a database cursor, and opens a
 * thread or a new-message screen on tap. Each load goes through runQTask, which hands this
 * fragment, as the IRunQuery, to a BcmSyncUtils.RunQueryTask; setupQuery fetches the threads
 * cursor and finishedQuery puts it into the list. Loads start when the view is created, on every
 * resume, on swipe-to-refresh, and when a broadcast reports that an SMS sync refresh has ended.
 * The broadcast receiver is registered in onResume and unregistered in onPause, and cursors are
 * closed when they are replaced or when the fragment is destroyed.
 */
package com.norrolor.android.bca.ui.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.service.IRunQuery;
import com.norrolor.android.bca.ui.component.SmsThreadsListCursorAdapter;
import com.norrolor.misc.SyncConstants;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.LinkedHashMap;

public class SmsThreadsListFragment extends Fragment implements IRunQuery, AdapterView.OnItemClickListener
{
	private static final String TAG = "SmsThrListFrag";
	private BCMDB m_btDb = null;
	
	private SmsThreadsListCursorAdapter m_SmsThreadsListCursorAdapter = null;
	/**
	 * Cursor written by setupQuery; it may be newer than the one the list currently shows.
	 */
	private Cursor m_cSmsThreads;
	/**
	 * Cursor the list adapter currently uses, tracked separately so it can be closed once it is
	 * replaced.
	 */
	private Cursor m_cSmsThreadsShown;
	private View m_view;

	private BcmSyncUtils.RunQueryTask m_rqTask;
	BcmSyncUtils.RunQueryTask mTask;
	private static final LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
	static 
	{
		map.put("", "Business Text");
	}
	
	private ListView listViewSms;
	private FloatingActionButton fabNewMessage;
	
	BCMDB m_BtDb;
	Cursor m_cSmsConv = null;
	private SwipeRefreshLayout swipeRefreshLayout;
	
	public SmsThreadsListFragment()
	{
		// Field initializers run before this body, so intent_filter already exists here and ends
		// up matching both "REFRESH STARTED" and "REFRESH ENDED".
		intent_filter.addAction("REFRESH ENDED");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		 m_view = (View) inflater.inflate(R.layout.bt_sms_threads_list_view, container, false);
		 
		 listViewSms = (ListView) m_view.findViewById(R.id.listViewSms);
		 listViewSms.setOnItemClickListener(this);
		 
		 listViewSms.setEmptyView(m_view.findViewById(R.id.emptyLayout));
		 
		 fabNewMessage = (FloatingActionButton) m_view.findViewById(R.id.fabNewMessage);
		 fabNewMessage.setOnClickListener(fabNewMessageClickListener);
		 
		 
		 swipeRefreshLayout = (SwipeRefreshLayout) m_view.findViewById(R.id.sms_threads_list_swipe_refresh_layout);
		 swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() 
	  	 {
	        @Override
	        public void onRefresh() 
	        {
				runQTask(false, "");
	        }
	  	 });
		 
		 setHasOptionsMenu(true); 	
		 
		 return m_view;
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
		// Removes every item already in the shared menu, so this screen shows no options items.
		menu.clear();
    	super.onCreateOptionsMenu(menu, inflater);      	
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		buildView();
	}
	
	private void buildView()
	{ 
		runQTask(false, "");
	}
	
	private void runQTask(boolean isblocking,String flag)
	{
		// Starts a new task only when none exists or the last one is PENDING or FINISHED. For
		// example, onViewCreated and onResume both request a load on first display, and the second
		// request is dropped if the first is still running.
		if (m_rqTask == null || m_rqTask.getStatus() != AsyncTask.Status.RUNNING)
		{
			if (swipeRefreshLayout != null)
			{
				swipeRefreshLayout.setRefreshing(true);
			}
			BcmSyncUtils mSy = new BcmSyncUtils();
			m_rqTask = mSy.new RunQueryTask(getActivity(), this, isblocking, flag);
			if(MyLog.DEBUG) MyLog.d(TAG,"Running query async");
			m_rqTask.execute((Void[]) null);
		}
	}

	@Override
	public void setupQuery()
	{
		m_btDb = BCMDB.getInstance(getActivity());
		if (m_btDb != null)
		{
			m_btDb.open();
			m_cSmsThreads = m_btDb.fetchSmsThreads();
		}
	}

	@Override
	public void finishedQuery(String flag)
	{
		if (swipeRefreshLayout != null)
			swipeRefreshLayout.setRefreshing(false);
		
		// Zero for the last full SMS sync selects the loading text; any other value selects the
		// no-threads text.
		long iLastSync = BCAPreference.getLastSyncSmsFull(getActivity());
		TextView tvTitle = (TextView) m_view.findViewById(R.id.tv_title);
		if (iLastSync==0)
		{
			if (tvTitle != null)
				tvTitle.setText(getString(R.string.loading));
		}
		else
		{
			if (tvTitle != null)
				tvTitle.setText(R.string.sms_no_threads);
		}
		assignCursor();
	}
	
	/**
	 * Builds a fresh adapter over the newest cursor and only then closes the previous one, so the
	 * list never holds a closed cursor. For example, on the first load the shown cursor is null
	 * and nothing is closed; on the next load, with A shown and B fetched, A is closed and B
	 * becomes the shown cursor.
	 */
	private void assignCursor() 
	{
		m_SmsThreadsListCursorAdapter = new SmsThreadsListCursorAdapter(getActivity(), m_cSmsThreads);
		listViewSms.setAdapter(m_SmsThreadsListCursorAdapter);
		if (m_cSmsThreadsShown != null && m_cSmsThreadsShown != m_cSmsThreads)
			m_cSmsThreadsShown.close();
		m_cSmsThreadsShown = m_cSmsThreads;
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			String subaction = intent.getStringExtra("ELEMENT");
			// Reacts only to "REFRESH ENDED" carrying the SMS element name, so "REFRESH STARTED"
			// broadcasts and other sync elements are ignored.
			if (!MyUtils.isEmpty(action) && !MyUtils.isEmpty(subaction) 
					&& action.equalsIgnoreCase("REFRESH ENDED")
					&& subaction.equalsIgnoreCase(SyncConstants.SyncElement.SMS.name()))
					{
						runQTask(false, "");
					}
		}
	};
	
	@Override
	public void onResume()
	{
		super.onResume();
		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.sms_threads_list_fragment_title);
		
	    // Registration here is paired with unregistration in onPause, so the receiver is active
	    // only while the fragment is resumed.
	    if (broadcastReceiver != null)
	        getActivity().registerReceiver(broadcastReceiver, intent_filter);	
	    buildView();
	}
	
	IntentFilter intent_filter = new IntentFilter("REFRESH STARTED");
	@Override
	public void onPause()
	{
		super.onPause();
	    if (broadcastReceiver != null)
	        getActivity().unregisterReceiver(broadcastReceiver);

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// If both fields refer to the same cursor, this check skips it so that it is closed only
		// once, below.
		if (m_cSmsThreadsShown != null && m_cSmsThreadsShown != m_cSmsThreads)
			m_cSmsThreadsShown.close();
		if (m_cSmsThreads != null)
			m_cSmsThreads.close();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The item is the adapter's cursor moved to the tapped row.
		Cursor c = (Cursor)parent.getItemAtPosition(position);
		// column 7 of the threads query holds the thread id
		String sThreadId = c.getString(7);
		Intent intent = new Intent(getActivity(), SmsThreadListActivity.class);
		intent.putExtra("threadid", sThreadId);
		startActivity(intent);
	}

	View.OnClickListener fabNewMessageClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(MyLog.DEBUG) MyLog.d(TAG,"OnButtonPress");
			// Starts the thread screen without a "threadid" extra, unlike a list tap.
			Intent intent = new Intent(getActivity(), SmsThreadListActivity.class);
			startActivity(intent);
		}
	};
}
