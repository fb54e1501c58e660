/*
 * Shows one SMS conversation read from the app's local database and lets the user compose and send
 * a new message with at most one attachment, either into that thread or, when no thread id arrives
 * in the intent, to a recipient typed or picked in a "To" field. onCreate opens the database,
 * reads the thread id and wires the views. onResume registers a broadcast receiver, starts a
 * one-minute event-feed timer and runs a RunQueryTask, which calls back setupQuery to load
 * contacts and the thread cursor and finishedQuery to swap that cursor into the list while keeping
 * the user's scroll position. Sending goes from the send button through isValidInput and sendSms
 * to a BcmRunAsyncTask, whose runAsync saves the attachment and SMS rows and whose done resets the
 * form and requeries. Text typed in the recipient field drives a contact-match popup through
 * afterTextChanged.
 */
package com.norrolor.android.bca.ui.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.AttachEntry;
import com.norrolor.android.bca.model.MultiContactEntry;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.service.IRunAsync;
import com.norrolor.android.bca.service.IRunQuery;
import com.norrolor.android.bca.service.SyncService;
import com.norrolor.android.bca.ui.component.ShowAlertDialog;
import com.norrolor.android.bca.ui.component.SmsThreadCursorAdapter;
import com.norrolor.android.bca.ui.screen.util.AttachHelper;
import com.norrolor.android.bca.ui.screen.util.IAttachListener2;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.android.bca.util.MediaManager;
import com.norrolor.android.bca.util.PermissionUtils;
import com.norrolor.api.vr.VRSms;
import com.norrolor.misc.SyncConstants;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own click, item, text-change, attachment, popup-dismiss and contact-popup
 * listener, so each callback below dispatches on the view or state it is handed and shares the
 * fields declared here.
 */
@SuppressLint("NewApi")
public class SmsThreadListActivity extends AuthenticatedActivity
	implements View.OnClickListener, IRunQuery, IRunAsync,
		   	AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, 
		   	IAttachListener2,
		   	TextWatcher,
		   	PopupWindow.OnDismissListener,
		   	MultiContactPopupWindow.IMultiContactPopupWindow
{
	private static final String TAG = "SmsThrListAct";
	
	/**
	 * Intent extra key read by fetchArgs; a non-empty value opens that existing thread, while a
	 * missing or empty one puts the screen in new-message mode with the recipient bar shown.
	 */
	public static final String 	INTENT_EXTRA_STRING_THREAD_ID 	= "threadid";
	
	ListView 				listViewMessages;
	RelativeLayout 			rlNewMessageBar;
	EditText 			 	m_etMessage;
	ImageButton 			btnContacts;
	ImageButton 			btnCustomers;
	/**
	 * Obtained lazily by openDb and closed in onDestroy; every database call checks or reopens it
	 * first.
	 */
	BCMDB 			m_btDb 					= null;
	String 					m_sNumber 				= null;	
	boolean 				m_bNoParentActivity 	= false;
	
	/**
	 * Created in onResume and cancelled in onPause, so the event-feed check only runs while the
	 * screen is in the foreground.
	 */
	Timer 					m_timerCheckEventFeed = null;
	/**
	 * Built on the first showSmsThread call; later refreshes only swap its cursor.
	 */
	private SmsThreadCursorAdapter 	m_SmsThreadCursorAdapter = null;
	/**
	 * Set by setupQuery only when a thread id is known, so in new-message mode it stays null and
	 * showSmsThread draws nothing.
	 */
	Cursor 					m_cSmsThread 			= null;
	
	LayoutInflater 			m_layoutInflater 		= null;
	ImageButton 			m_btnSendSms 			= null;
	ImageButton				m_ibAttach				= null;
	EditText 				m_etTo 					= null;
	Spinner 				m_spinnerFrom 			= null;
	TableLayout 			m_tlAttachments 		= null;
	LinearLayout			m_llAttachments 		= null;
	
	/**
	 * Customer entries grouped by buildMatches, shown in the full-screen picker opened by the
	 * customers button.
	 */
	ArrayList<MultiContactEntry> 	m_alCustomerContacts = new ArrayList<MultiContactEntry>();
	/**
	 * Flat list of cloned entries that afterTextChanged searches with getMatches.
	 */
	ArrayList<MultiContactEntry> 	m_alSearchContacts 	 = new ArrayList<MultiContactEntry>();
	/**
	 * Result of the latest search; the Done key re-shows it in the popup.
	 */
	ArrayList<MultiContactEntry>	m_alMatches 	 	 = new ArrayList<MultiContactEntry>();
	/**
	 * Entry last chosen in the contact popup.
	 */
	MultiContactEntry 				mceSelected 		 = null; 
		
	private AttachHelper m_attachHelper = null;
	
	private IFinishResultListener m_finishListener = null;
	
	private final static int CONTACT_PICKER_RESULT = 5455;
	
	MultiContactPopupWindow m_multiContactPopupWindow = null;
	
	/**
	 * Set just before the code itself writes into the recipient field, so afterTextChanged ignores
	 * that one change instead of reopening the match popup.
	 */
	boolean m_bSkipNextTextChangeEvent = false;
		
	String m_sCompanyNumber = null;
	
	/**
	 * Maps a recipient name typed in the To field to a thread id; isValidInput accepts a name only
	 * when its value is greater than zero.
	 */
	private HashMap<String, Integer> m_hmDirectory = new HashMap<String, Integer>();
	/**
	 * When non-null, finishedQuery re-finds the views and reconfigures the thread header before
	 * drawing the messages.
	 */
	private String[] m_asDirectory = null;
	
	/**
	 * Kept so runQueryTask can refuse to start a second query while this one is still running.
	 */
	private BcmSyncUtils.RunQueryTask m_rqTask = null;
	
	/**
	 * True unless fetchArgs found a thread id; isValidInput only resolves the To field when this
	 * is true.
	 */
	private boolean m_bIsNewThread = false;
	
	private String m_sFrom;
	private String m_sThreadId;			/* Number of the thread */
	private String m_sThreadDisplayName;/* User friendly number aka directory name or property name */
	/**
	 * Message text captured by isValidInput and read later by sendSms and runAsync, so validation
	 * must run before every send.
	 */
	private String m_sMsg;

	/**
	 * Staged attachments; entry i matches row i of m_tlAttachments, which removeAttachment relies
	 * on when deleting both by the same index.
	 */
	private ArrayList<AttachInline> m_alAttachments = new ArrayList<AttachInline>();
	
	/**
	 * Inflated view of the attachment-type chooser, reused as the dialog content.
	 */
	View m_vPopUp = null;
	
	/**
	 * Attachment-type chooser; kept so a second tap does not stack another dialog and so cleanup
	 * can close it.
	 */
	Dialog attachmentDialog;
	
	private PermissionUtils permissionUtils;

	/**
	 * Reads the sub-type from the ELEMENT extra. A finished SMS or ATTACH refresh, or a new SMS
	 * item, triggers a non-blocking requery; both the action and the sub-type are matched ignoring
	 * case.
	 */
	private BroadcastReceiver syncBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String sAction = intent.getAction();
			String sSubaction = intent.getStringExtra("ELEMENT");
			MyLog.le(TAG, "onReceive: " + MyUtils.STR(sAction) + "  SUB: " + MyUtils.STR(sSubaction));
			MyLog.le(TAG, "DBG:onReceive: " + MyUtils.STR(sAction) + "  SUB: " + MyUtils.STR(sSubaction));
				
			if (MyUtils.notEmpty(sAction)) {
				if (MyUtils.notEmpty(sSubaction)) {
					if (sAction.equalsIgnoreCase("REFRESH ENDED") && sSubaction.equalsIgnoreCase(SyncConstants.SyncElement.SMS.name())) {
						stoppedSync(sSubaction);
					
					} else if (sAction.equalsIgnoreCase("REFRESH ENDED") && sSubaction.equalsIgnoreCase(SyncConstants.SyncElement.ATTACH.name())) {
						stoppedSync(sSubaction);
					
					} else if (sAction.equalsIgnoreCase("com.norrolor.NEW_ITEM") && sSubaction.equalsIgnoreCase(SyncConstants.SyncElement.SMS.name())) {
						boolean bIsBlocking = false;
						runQueryTask(bIsBlocking);
					}
				}
				// Checked outside the sub-type test, so a read timeout restarts the event reader
				// in reconnect mode even when the broadcast carries no ELEMENT extra.
				if (sAction.equalsIgnoreCase("com.norrolor.android.bca.model.BCAEvent.EVENT_READ_TIMEOUT")) {
					boolean bIsReconnect = true;
					BCAUtils.startEventReader(context, "SmsConvListActivity", bIsReconnect);
				}
			}
		}
	};
	
	/**
	 * Adds the refresh-ended, new-item and read-timeout actions to the filter that onResume registers.
	 */
	public SmsThreadListActivity() {
		intent_filter.addAction("REFRESH ENDED");
		intent_filter.addAction("com.norrolor.NEW_ITEM");
		intent_filter.addAction("com.norrolor.android.bca.model.BCAEvent.EVENT_READ_TIMEOUT");
	}

	/**
	 * Field initializers run before the constructor body, so this filter already holds its first
	 * action when the constructor adds the other three; onReceive has no branch for this first
	 * action, so it is only logged.
	 */
	IntentFilter intent_filter = new IntentFilter("REFRESH STARTED");
	
	protected void startedSync(String subaction) {

	}
	
	/**
	 * Requeries without blocking once the sync service reports that a refresh of the given element
	 * has ended.
	 */
	protected void stoppedSync(String subaction) {
		boolean bIsBlocking = false;
		runQueryTask(bIsBlocking);
	}
	
	private void latchListView() {

	}
	
	/**
	 * Cancels the notification posted with this number as its tag and id 1.
	 */
	public void cancelNotifications(String sNumber) {
	    String ns = Context.NOTIFICATION_SERVICE;
	    NotificationManager nMgr = (NotificationManager) getSystemService(ns);
	    nMgr.cancel(sNumber, 1);
	}
	
	/**
	 * Public entry point for a non-blocking requery of the thread and contacts.
	 */
	public void refresh() {
		boolean bIsBlocking = false;
		runQueryTask(bIsBlocking);
	}
	@Override
	    public void onResume() {
	        super.onResume();

	        cancelNotifications(m_sNumber);

	        if (syncBroadcastReceiver !=null){
		        registerReceiver(syncBroadcastReceiver, intent_filter);
	        }
			createTimer();
			
			boolean bIsBlocking = true;
			runQueryTask(bIsBlocking);

	        SyncService.startSyncService(this, SyncConstants.SyncOperation.FETCH_RECENT, 
	        		SyncConstants.SyncElement.SMS, "SyncUtils:" + TAG);
	}
	
	@Override
	public void onPause() {
	    super.onPause();
		cancelTimer();
		if (syncBroadcastReceiver !=null){
			unregisterReceiver(syncBroadcastReceiver);
		}
	}
	
	/**
	 * Starts from new-message defaults and only leaves that mode when the intent carries a
	 * non-empty thread id. The sender number is read only when extras exist, and any exception
	 * from either read is logged, leaving the defaults in place.
	 */
	private void fetchArgs() {
		m_bIsNewThread 		= true;
		m_sCompanyNumber 	= null;
		m_sThreadId 		= null;

		// get data via the key
		Intent intent = getIntent();
		m_sThreadId = null;
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				try {
					m_sThreadId = extras.getString(INTENT_EXTRA_STRING_THREAD_ID);
					if (MyUtils.notEmpty(m_sThreadId)) {
						m_bIsNewThread = false;
					}
					m_sFrom = BCAPreference.getAANUM(this);
				} catch (Exception e) {
					MyLog.e(TAG, "fetchArgs:failed to retrieve number");
				}	
			}
		}
	}
	
	/**
	 * Opens the shared database once; later calls do nothing while the field is non-null, so
	 * callers can invoke it freely before any query.
	 */
	public void openDb() {
		if (m_btDb == null) {
			
			m_btDb = BCMDB.getInstance(this);
			if (m_btDb != null) {
				m_btDb.open();
			}
		}
	}

	/**
	 * Each call makes a new Timer whose task runs at once and then every 60000 ms, so cancelTimer
	 * must run before another createTimer or the earlier timer keeps firing.
	 */
	public void createTimer() {
		m_timerCheckEventFeed = new Timer("EventFeedCheck");

		SmsThreadListActivity.CheckEventFeedTimerTask evtFeedTimerTask = new CheckEventFeedTimerTask(this);
		long lInitialDelay = 0;
		m_timerCheckEventFeed.scheduleAtFixedRate(evtFeedTimerTask, lInitialDelay, 60000L);
	}
	
	/**
	 * cancel stops future runs, purge drops the cancelled task, and clearing the field lets
	 * createTimer build a fresh timer on the next resume.
	 */
	public void cancelTimer() {
    	if (m_timerCheckEventFeed != null) {
    		m_timerCheckEventFeed.cancel();
    		m_timerCheckEventFeed.purge();
    		m_timerCheckEventFeed = null;
    	}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openDb();

		fetchArgs();
		MyLog.d(TAG, "onCreate");
		
		m_layoutInflater = (LayoutInflater) getSystemService
				  (Context.LAYOUT_INFLATER_SERVICE);
		
		setContentView(R.layout.bt_sms_conv_list_view);
	    
		setActionBar();
		
		listViewMessages = (ListView) findViewById(R.id.listViewMessages);

		findViews();
		configureThreadView();
		setButtonListeners();
		setTextChangeListeners();

		m_multiContactPopupWindow = new MultiContactPopupWindow(this, this);
		
		latchListView();
		
		permissionUtils = new PermissionUtils(this);
		SyncService.syncSms(this, TAG);
	}
	
	/**
	 * setSupportActionBar must come before getSupportActionBar, which otherwise has no toolbar to
	 * return; the subtitle is cleared so the toolbar starts with only a title.
	 */
	private void setActionBar () {
		Toolbar toolbarSms = (Toolbar) findViewById(R.id.toolbar);
		
		//seting default empty value for the subtitle
		toolbarSms.setSubtitle(null);
		setSupportActionBar(toolbarSms);
		
		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setDisplayShowTitleEnabled(true); 
		
		actionbar.setHomeAsUpIndicator(R.drawable.arrow_left);    		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRetVal = false;
		switch (item.getItemId()) {
		    case android.R.id.home:
			super.onBackPressed();
			bRetVal = true;
			break;
		}

		return bRetVal;
	}

	/**
	 * New-message mode shows the recipient bar and hides the sender spinner; an existing thread
	 * hides the whole bar. The title is the thread id cleaned and then formatted, and any
	 * exception on the way is logged, leaving the title unchanged.
	 */
	private void configureThreadView() {
		try {
			if (MyUtils.isEmpty(m_sThreadId)) {
				rlNewMessageBar.setVisibility(View.VISIBLE);
				m_spinnerFrom.setVisibility(View.GONE);
			} else {
				rlNewMessageBar.setVisibility(View.GONE);
			}
		
			m_sThreadDisplayName = MyUtils.cleanPhoneNumber(m_sThreadId, true);
			m_sThreadDisplayName = MyUtils.formatPhoneNumber2(m_sThreadDisplayName, true);

			if (!m_sThreadDisplayName.isEmpty()) {
				setTitle(MyUtils.STR(m_sThreadDisplayName));
			}
		} catch (Exception e) {
			MyLog.le("SmsThreadListActivity configureThreadView:", e.toString());
		}
	}
	
	/**
	 * The send and attach buttons are optional in the layout, but the contacts and customers
	 * buttons are used without a null check, so the layout must contain them.
	 */
	private void setButtonListeners() {
		if (m_btnSendSms != null) {
			m_btnSendSms.setOnClickListener(this);
		}
		
		if (m_ibAttach != null) {
			m_ibAttach.setOnClickListener(this);
		}
		
		btnCustomers.setOnClickListener(this);
		btnContacts.setOnClickListener(this);
	}
	
	
	/**
	 * Pressing Done in the recipient field re-opens the match popup with the last results, passing
	 * true instead of the false used while typing, or closes the popup when there are no matches.
	 */
	private void setTextChangeListeners() {
		if (m_spinnerFrom != null) {
			m_spinnerFrom.setOnItemSelectedListener(this);
		}
		
		m_etTo.addTextChangedListener(this);
		
		m_etTo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId,
	                KeyEvent event) {
	            boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
	            	if (m_alMatches != null && m_alMatches.size() > 0) {
	            		m_multiContactPopupWindow.showPopupWindowBelowView(
								m_etTo, m_alMatches, true);
	            	}
					else if (m_multiContactPopupWindow.isShowing()) {
						m_multiContactPopupWindow.dismiss();
					}
	            	
	                handled = true;
	            }
	            return handled;
	        }
		});
	}
	
	/**
	 * Looks up every view this screen uses; finishedQuery calls it again, so it must stay free of
	 * side effects beyond assigning fields.
	 */
	private void findViews() {
		rlNewMessageBar = (RelativeLayout) findViewById(R.id.rlNewMessageBar);
		m_etMessage 	= (EditText) findViewById(R.id.message);
		m_btnSendSms 	= (ImageButton) findViewById(R.id.btnSendSms);
		m_ibAttach		= (ImageButton) findViewById(R.id.ibAttach);
		m_tlAttachments = (TableLayout) findViewById(R.id.attach_anchor);
		m_llAttachments	= (LinearLayout) findViewById(R.id.llAttachments);
		m_etTo 			= (EditText) findViewById(R.id.etTo);
		m_spinnerFrom 	= (Spinner) findViewById(R.id.spinnerFrom);
		btnContacts 	= (ImageButton) findViewById(R.id.btnContacts);
		btnCustomers 	= (ImageButton) findViewById(R.id.btnCustomers);
	}
	
	
	/**
	 * An AsyncTask instance can execute only once, so each run builds a new RunQueryTask; while
	 * the previous one is still RUNNING the request is dropped rather than queued.
	 */
	private void runQueryTask(boolean isblocking) {
		String sFlag = null;
		if (m_rqTask == null || m_rqTask.getStatus() != AsyncTask.Status.RUNNING) {
    		BcmSyncUtils mSy = new BcmSyncUtils();
    		m_rqTask = mSy.new RunQueryTask(this, isblocking, sFlag);
			MyLog.d(TAG, "Running query async");
			m_rqTask.execute((Void[]) null);
		}
	}
	
	@Override
	public void setupQuery() {
		openDb();
		
		if (m_btDb != null) {
			try {			
				/* Fetch customer entries */
				m_alCustomerContacts.clear();
				
				ArrayList<MultiContactEntry> alTempDirectoryContacts = new ArrayList<MultiContactEntry>();
				ArrayList<MultiContactEntry> alTempCustomerContacts  = new ArrayList<MultiContactEntry>();
		
				MultiContactEntry.fetchCustomerEntries (m_btDb, alTempCustomerContacts);
				
				m_alSearchContacts.clear();
				
				for (MultiContactEntry mce : alTempDirectoryContacts) {
					m_alSearchContacts.add(mce.clone());
				}
				
				for (MultiContactEntry mce : alTempCustomerContacts) {
					m_alSearchContacts.add(mce.clone());
				}
				
				m_alCustomerContacts = MultiContactEntry.buildMatches (alTempCustomerContacts);
				
				alTempDirectoryContacts.clear();
				alTempCustomerContacts.clear();
				
				if (MyUtils.notEmpty(m_sThreadId)) {
					m_cSmsThread = m_btDb.fetchSmsByNumber(m_sThreadId);
				}
			} catch (Exception e) {
				MyLog.d(TAG, "setupQuery:failed to query thread and directory e=" + e);
			}
		}
		
	}
	
	@Override
	public void finishedQuery(String flag) {
		if (m_asDirectory != null) {
			findViews();
			configureThreadView();
		} else {
			MyLog.i(TAG, "setupQuery:no autocomplete no directory entries");
		}
				
		MyLog.le(TAG, "DBG:finishedQuery:calling showSmsThread");
		showSmsThread();
	}
	
	/**
	 * Collects every key whose value equals the given one; value must be non-null because equals
	 * is called on it. For example {a=1, b=2, c=1} with 1 gives {a, c}.
	 */
	public static <T, E> Set<T> getKeysByValue(Map<T, E> map, E value) {
	    Set<T> keys = new HashSet<T>();
	    for (Map.Entry<T, E> entry : map.entrySet()) {
	        if (value.equals(entry.getValue())) {
	            keys.add(entry.getKey());
	        }
	    }
	    return keys;
	}
	/**
	 * Returns the first matching key in the map's iteration order, or null when none matches; for
	 * a HashMap holding duplicate values, which key comes back is not fixed.
	 */
	public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
	    for (Map.Entry<T, E> entry : map.entrySet()) {
	        if (value.equals(entry.getValue())) {
	            return entry.getKey();
	        }
	    }
	    return null;
	}
	
	/**
	 * Reaches the private scroll-bar object of View through reflection and sets its vertical thumb
	 * drawable. Any missing field or method, or a null along the way, is caught and logged,
	 * leaving the default thumb.
	 */
	public void changeScrollViewThumbDrawable(ListView listView) {
		if (listView != null) {
		    try {
		        Field mScrollCacheField = View.class.getDeclaredField("mScrollCache");
		        mScrollCacheField.setAccessible(true);
		        Object mScrollCache = mScrollCacheField.get(listView);

		        Field scrollBarField = mScrollCache.getClass().getDeclaredField("scrollBar");
		        scrollBarField.setAccessible(true);
		        Object scrollBar = scrollBarField.get(mScrollCache);

		        Method method = scrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable",
		                Drawable.class);
		        method.setAccessible(true);
		        method.invoke(scrollBar, getResources().getDrawable(R.drawable.scrollbar_red));
		    } catch (Exception e) {
		    	MyLog.le(TAG, "changeThumbColor:exception=" + e);
		    }
		}
	}
	
	/**
	 * Redraws the thread while keeping the reader's place: it measures the scroll state before
	 * swapping in the new cursor, then either jumps to the newest message or restores the old
	 * position.
	 */
	private void showSmsThread() {
		int iFirstVisPos  = 0;
		int iFirstVisPosY = 0;
		boolean bAutoScroll = true;
		int iCount = 0;
		
		if (m_cSmsThread != null && !m_cSmsThread.isClosed()) {
		    try {
			    if (m_SmsThreadCursorAdapter != null && listViewMessages != null) {
					int iLastVisPos = listViewMessages.getLastVisiblePosition(); 

					iFirstVisPos  = listViewMessages.getFirstVisiblePosition();
					View viewSelected = listViewMessages.getChildAt(0);
					iFirstVisPosY  = (viewSelected == null) ? 0 : viewSelected.getTop();
					iCount = m_SmsThreadCursorAdapter.getCount();
					
					// Auto-scroll is kept only when the last visible row is at most one short of
					// the count. With 50 rows and row 49 visible, 50 - 49 = 1, so the list follows
					// new messages; with row 40 visible, 10 > 1, so the reader's position is
					// restored instead.
					if (iCount >=1 && ((iCount - iLastVisPos) > 1)) {
						MyLog.le(TAG, "count=" +iCount + " lastpos=" + iLastVisPos);
						bAutoScroll=false;
					}
	
					else {
						bAutoScroll=true;
					}
					MyLog.le(TAG, "DBG:showSmsThread iCount=" + iCount + " iLastVisPos=" + iLastVisPos
							+ " first=" + iFirstVisPos + " iFirstVisPosY" + iFirstVisPosY);
			    } else {
			    	bAutoScroll = true;
			    }
			    
			} catch (Exception e) {
				MyLog.le(TAG, "showSmsThread:exception=" + e);
			}

			if (m_SmsThreadCursorAdapter != null) {
				// swapCursor hands back the previous cursor without closing it, and returns null
				// when the same cursor is passed, so the old cursor is closed here unless it is
				// the one just installed.
				Cursor cclose = m_SmsThreadCursorAdapter.swapCursor(m_cSmsThread);
				
				if (cclose != null && !cclose.equals(m_cSmsThread)) {
					if (!cclose.isClosed()) {
						try {
							cclose.close();
						} catch (Exception e) {
							MyLog.le("SmsThreadListActivity showSmsThread:", e.toString());
						}
					}
				}
				
				
			} else {
				// First draw: the adapter is created around the cursor and attached to the list,
				// with nothing to close.
				m_SmsThreadCursorAdapter = new SmsThreadCursorAdapter(this, m_cSmsThread);
				
				listViewMessages.setAdapter(m_SmsThreadCursorAdapter);
			}
			
			
			try {
				if (m_SmsThreadCursorAdapter != null) {
					// Count is read again after the swap so the scroll decision below uses the new
					// row total.
					iCount = m_SmsThreadCursorAdapter.getCount();
				}
			} 
			catch (Exception e) {
				MyLog.e(TAG, "Error managing cursor: " + e.toString());
			}
			
			onContentChanged();
			MyLog.le(TAG, "DBG:showSmsThread iCount=" + iCount);
			if (iCount > 0)  {
				
				if (bAutoScroll) {
					MyLog.le(TAG, "DBG:showSmsThread AutoScrolling iCount=" + iCount);
					
					// Selecting position iCount, one past the last row index, brings the newest
					// message into view.
					listViewMessages.setSelection(iCount);
					listViewMessages.setScrollbarFadingEnabled(true);
	
				}
				else 
				{
					MyLog.le(TAG, "DBG:showSmsThread NOT Scrolling" + " iCount=" + iCount
							+ " first=" + iFirstVisPos
							+ " iFirstVisPosY" + iFirstVisPosY);
					
					// Restores the first visible row and its pixel offset saved above, so new rows
					// do not move what the user is reading; the scrollbar then stays visible
					// rather than fading.
					listViewMessages.setSelectionFromTop(iFirstVisPos, iFirstVisPosY);
					
					listViewMessages.setScrollbarFadingEnabled(false);
				}
			}
		}
		
		
	}
	
	
	
	/**
	 * Validates the recipient and message and, as a side effect, fills m_sThreadId,
	 * m_sThreadDisplayName and m_sMsg for sendSms and runAsync. In an existing thread the
	 * recipient is always valid; a recipient error is reported before a message error, and only
	 * one toast is shown.
	 */
	private boolean isValidInput() {
		boolean bValidTo  = false;
		boolean bValidMsg = false;
		if (m_bIsNewThread) {
			m_sThreadId = null;
			m_sThreadDisplayName = null;
			if (m_etTo != null) {
				String sTo = m_etTo.getText().toString();
				if (MyUtils.notEmpty(sTo)) {
					if (m_hmDirectory != null) {
						// Names unknown to the directory map get 0, which fails the
						// greater-than-zero test and falls through to the phone-number check.
						Integer IThreadId = m_hmDirectory.get(sTo);
						if (IThreadId == null) { 
							IThreadId = 0;
						}
						
						int iThreadId = IThreadId;
						
						if (iThreadId > 0) {
							m_sThreadId = "" + iThreadId;
							m_sThreadDisplayName = sTo;
							bValidTo = true;
						} 
						else if (MyUtils.isValidPhoneNumber(sTo)) {
							bValidTo = true;
							m_sThreadId = sTo;
							m_sThreadDisplayName = sTo;
						}
						else {
							bValidTo = false;	
						}
					} else {
						MyLog.i(TAG, "isValid:missing directory");
						bValidTo = false;
					}
				}
			}
		} else {
			bValidTo = true;
		}
		
		if (m_etMessage != null) {
			
			m_sMsg = m_etMessage.getText().toString();
			
			if(MyUtils.notEmpty(m_sMsg)) {
				bValidMsg = true;
				MyLog.d(TAG, "isValid:valid input");
			} else if (m_alAttachments != null && !m_alAttachments.isEmpty()) {
				// With no text but staged attachments the body becomes a count, for example 1
				// gives "1 attachment" and 2 gives "2 attachments".
				m_sMsg = m_alAttachments.size() + " attachment" + (m_alAttachments.size() > 1 ? "s" : "");
				bValidMsg = true;
			}
		}
		
		if (!bValidTo) {
			String sMessage = "Enter valid recipient to send a message";
			AndroidUtils.showToastMsg (this, sMessage);
		} else if (!bValidMsg) {
			String sMessage = "Please enter a message";
			AndroidUtils.showToastMsg (this, sMessage);
		}
			
		return bValidTo && bValidMsg;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnSendSms:
			if (isValidInput()) {
				sendSms(); 
			}
			break;
		
		case R.id.ibAttach:
			// Without storage and camera permission the request is made instead;
			// onRequestPermissionsResult opens the chooser once everything is granted.
			if (permissionUtils.isStorageAndCameraPermissionsAllowed()) {
				attachmentButtonAction();
			} else {
				permissionUtils.requestPermissions();
			}
			break;
		case R.id.btnContacts:
			if (m_multiContactPopupWindow != null && m_multiContactPopupWindow.isShowing()) {
				m_multiContactPopupWindow.dismiss();
			}
			// Opens the system contact picker filtered to phone entries; the chosen number arrives
			// in onActivityResult under CONTACT_PICKER_RESULT.
			Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
			    ContactsContract.Contacts.CONTENT_URI);
			contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
			startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
			break;
		
		case R.id.btnCustomers:
			if (m_multiContactPopupWindow != null) {
				if (m_multiContactPopupWindow.isShowing()) {
					m_multiContactPopupWindow.dismiss();
				}
				m_multiContactPopupWindow.showFullScreenPopupWindow(findViewById(android.R.id.content), m_alCustomerContacts);
			}
			break;
		case R.id.btnFile:
			if (permissionUtils.isStorageAndCameraPermissionsAllowed()) {
				cleanup();
			if (m_alAttachments.size() == 1) {
				AndroidUtils.showGenericDialog(this, "Attach a file", "Maximum of 1 attachment allowed, please remove an attachment to proceed.", false);
			} else {
				m_attachHelper = new AttachHelper(this, AttachHelper.AttachType.FILE, this);
				m_attachHelper.execute();
			}
			} else {
				Toast.makeText(this, "Please allow permissions from settings to add attachment", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btnVideo:
			if (permissionUtils.isStorageAndCameraPermissionsAllowed()) {
				cleanup();
			if (m_alAttachments.size() == 1) {
				AndroidUtils.showGenericDialog(this, "Attach a video", "Maximum of 1 attachment allowed, please remove an attachment to proceed.", false);
				break;
			} else {
				m_attachHelper = new AttachHelper(this, AttachHelper.AttachType.VID, this);
				m_attachHelper.execute();
			}
			} else {
				Toast.makeText(this, "Please allow permissions from settings to add attachment", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btnPict:
			if (permissionUtils.isStorageAndCameraPermissionsAllowed()) {
				MyLog.le(TAG, "onClick:btnPict Start attachhelper");
				cleanup();
			if (m_alAttachments.size() == 1) {
				AndroidUtils.showGenericDialog(this, "Attach a picture", "Maximum of 1 attachment allowed, please remove an attachment to proceed.", false);
			} else {
				m_attachHelper = new AttachHelper(this, AttachHelper.AttachType.PIC, this);
				m_attachHelper.execute();
			}
			} else {
				Toast.makeText(this, "Please allow permissions from settings to add attachment", Toast.LENGTH_SHORT).show();
			}
			break;
		}

	}
	
	/**
	 * Disables the attach button while the chooser is being created and shown, then enables it
	 * again.
	 */
	private void attachmentButtonAction() {
		if (m_ibAttach != null) {
			m_ibAttach.setEnabled(false);
		}

		showAttachmentTypeDialog();

		if (m_ibAttach != null) {
			m_ibAttach.setEnabled(true);
		}
	}
	
	/**
	 * Blocks sending when the account is on hold or the balance check fails, and otherwise starts
	 * a BcmRunAsyncTask that calls runAsync and then done.
	 */
	private void sendSms() {
		boolean bIsAcctOnHold=BCAUtils.isAccountStateOnHold();
		int sms = BCAPreference.getSMSBalance(this);
		final boolean istrial=BCAPreference.isInTrial(this);
		//Cannot send SMS as account is on hold
		if(bIsAcctOnHold){
			new ShowAlertDialog(this, getResources()
					.getString(R.string.account_state_on_hold_dial));
		} else {
        	 // A balance of -1 skips this check, while 0 or below blocks the send; trial users are
        	 // offered an upgrade and paid users a minutes purchase, each with a Cancel button.
        	 if (sms!=-1 && sms<=0) {
        		 // Use the Builder class for convenient dialog construction
	    	    final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	    	  
	    	 	alertDialog.setIcon(R.drawable.custom_popup_icon);
	    	 	alertDialog.setTitle("BusinessCall Service");
	    	 	if (istrial) {
	    	    	alertDialog.setMessage("Your trial plan balance is 0. Please upgrade service to use BusinessCall.");
	    	 		final SmsThreadListActivity activity1 = this;
	    	 		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Upgrade Service",new DialogInterface.OnClickListener() {
	    	 			public void onClick(DialogInterface dialog, int which) {
            				
            				alertDialog.cancel();
            				
            				Intent intent = new Intent().setClass(activity1, UpgradeIntroActivity.class);
            				intent.putExtra("num_select_mode", false);
			        		intent.putExtra("num_select_number", BCAPreference.getAANUM(activity1));
            				activity1.startActivity(intent);       
						}
	    	    	  });
	    		} else {
	        		alertDialog.setMessage("Your plan balance is 0. Buy minutes now to restore BusinessCall service.");
	    	 		final SmsThreadListActivity activity1 = this;
	        		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Buy Minutes",new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int which) {
            				alertDialog.cancel();
			        		Intent intent = new Intent().setClass(activity1, AddMinutesActivity.class);
            				activity1.startActivity(intent);
            			}
		    		});
	    		}
        		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				alertDialog.cancel();
        			}
	    	  });
	    	  	alertDialog.show();
        	}
        	else if (!MyUtils.isEmpty(m_sMsg) && !MyUtils.isEmpty(m_sThreadId)) {
        		BcmSyncUtils mSy = new BcmSyncUtils();
            	boolean bIsBlocking = true;
            	
            	// Disabled here and enabled again in done, so a second tap cannot start another
            	// send while one is in flight.
            	if (m_btnSendSms != null) {
            		m_btnSendSms.setEnabled(false);
            	}
				BcmSyncUtils.BcmRunAsyncTask taskSendSms = mSy.new BcmRunAsyncTask(this, bIsBlocking);
				taskSendSms.execute((Void[]) null);
				
        	}
		}
	}
	
	/**
	 * Writes one attachment row per staged item, linked to the SMS by sActivityId. Results are
	 * ANDed, so one failure makes the whole result false while the rest are still written; with
	 * nothing staged it returns true. It needs m_attachHelper to be non-null whenever attachments
	 * are staged.
	 */
	private boolean saveAttachments(String sActivityId) {
		boolean bRetVal=true;

		if (m_alAttachments != null && !m_alAttachments.isEmpty()) {
			
			openDb();
			boolean bCacheFiles = true; 
			for (AttachInline inline : m_alAttachments) {
				
				AttachEntry ae = new AttachEntry();
				if (m_btDb != null) {
					ae.attachid = m_btDb.getUniqueAttachmentId();
				}
				ae.name = inline.name;
				ae.url = m_attachHelper.getRealPathFromContentUri(inline.path);
				
				ContentResolver resolver = getContentResolver();
				
				// The MIME type comes from the content resolver for the stored content URI, not
				// from the file name.
				String mime = resolver.getType(inline.path);
				ae.mime = mime;
				ae.aid = sActivityId;
				ae.rotation = inline.rotation;
				ae.setMediaQuality(inline.mediaQuality);
				
				if (inline.attachType == AttachHelper.AttachType.PIC) {
					ae.type = "image";
				} else if (inline.attachType == AttachHelper.AttachType.VID) {
					ae.type = "video";
				} else if (inline.attachType == AttachHelper.AttachType.FILE) {
					ae.type = "file";
				} else {
					ae.type = "";
				}
				ae.state = 7;
				
				bRetVal &= BcmSyncUtils.createAttachment(this, ae, bCacheFiles);
				
			}
		}
		return bRetVal;
	}
	private void removeAttachments() {
	
		// Each pass removes the first non-null entry through removeAttachment, which also deletes
		// its table row; the for loop is restarted every time because the list changes under it.
		while (m_alAttachments != null && !m_alAttachments.isEmpty()) {
			for (AttachInline inline : m_alAttachments) {
				if (null != inline) {
					removeAttachment(inline.path);
					break;
				}
			}
		}
	}
	
	// And to convert the image URI to the direct file system path of the image file
	private void getRealPathFromURI(Uri contentUri, AttachEntry ae) {

	    // Reads the _data column of the first row; any exception, such as a null cursor or a
	    // missing column, falls back to getRealFilePathFromURI.
	    try {
		String [] proj={"_data"};
		Cursor cursor = managedQuery( contentUri,
		                proj, // Which columns to return
		                null,       // WHERE clause; which rows to return (all rows)
		                null,       // WHERE clause selection arguments (none)
		                null); // Order-by clause (ascending by name)
		int column_index = cursor.getColumnIndexOrThrow("_data");
		cursor.moveToFirst();
		ae.url =  cursor.getString(column_index);
	    } 
	    catch (Exception e)
	    {
	    	ae.url = getRealFilePathFromURI(contentUri, ae);
	    }
	}   

	private String getRealFilePathFromURI(Uri _uri, AttachEntry ae) {
		String filePath = "";
		try {
			if (_uri != null && "content".equals(_uri.getScheme())) {
				Cursor cursor = this.getContentResolver().query(_uri,
						new String[] { android.provider.MediaStore.Images.ImageColumns.DATA }, null, null,
						null);
				cursor.moveToFirst();
				filePath = cursor.getString(0);
				cursor.close();
			} else {
				if (_uri != null)
					filePath = _uri.getPath();
			}
		} catch (Exception e) {
			filePath = "";
		}
		return filePath;
	}
	

	@Override
	public boolean runAsync() {
		boolean bRetVal = false;	

		if (MyUtils.isEmpty(m_sThreadId)) {		
			MyLog.w(TAG, "runAsync:sending sms:missing to");
		} 
		else if (MyUtils.isEmpty(m_sMsg)) {		
			MyLog.w(TAG, "runAsync:sending sms:missing msg");
		}
		else {
			openDb();
			
			if (m_btDb != null) {
				String sUniqueSmsId = m_btDb.getUniqueSmsId();
				
				boolean bAttachmentsCreated = saveAttachments(sUniqueSmsId);
				
				if (! bAttachmentsCreated) {					
						MyLog.w(TAG, "runAsync:failed to create atts");
					} else {
					int iDateEpoch = (int) (System.currentTimeMillis() / 1000);
					int iDirection = 1;
					String sLocation = null;
					String sCleanThreadId = MyUtils.cleanPhoneNumber(m_sThreadId, true);
					VRSms vrSms = new VRSms(
							sUniqueSmsId, 
							iDateEpoch, 
							iDirection, 
							m_sMsg, 
							sCleanThreadId, 
							sLocation,  
							3,
							SyncConstants.SyncState.LOCAL
						);
						bRetVal = m_btDb.createSms(vrSms);
					}
			}
		}
		return bRetVal;
	}

	@Override
	public void done(boolean bResult) {
		m_btnSendSms.setEnabled(true);
		if (bResult) {		
			if (m_etMessage != null) {
				m_etMessage.setText("");
			}
			removeAttachments();
		
			boolean bIsBlocking = false;			
			runQueryTask(bIsBlocking);			
			configureThreadView();	
			SyncService.syncRecentSms (this, TAG);
		} else {
			String sMessage = "Failed to send sms";
			AndroidUtils.showToastMsg (this, sMessage);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parentView, View view, int iPosition, long iId) {
		if (parentView != null) {
			Spinner spinner = (Spinner) parentView;
			m_sFrom = spinner.getItemAtPosition(iPosition).toString();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parentView) {
		MyLog.i(TAG, "onNothingSelected");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
	}

	/**
	 * Compares staged attachments by URI equality and toasts on a match. On a null list or null
	 * path it installs a fresh empty list and reports no duplicate.
	 */
	private boolean duplicateAttachment (Uri path) {
		if (m_alAttachments == null || path == null) {
			m_alAttachments = new ArrayList<AttachInline> ();
			return false;
		}
		for (AttachInline ai : m_alAttachments) {
			if (ai.path.equals(path)) {
				AndroidUtils.showToastMsg (this, "Duplicate attachment.....IGNORED.");
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Finds the URI's index and removes the list entry and the table row at that same index,
	 * hiding the container once nothing is left. If the URI is absent the loop ends with i equal
	 * to the size, remove throws, and the catch logs it, leaving both unchanged.
	 */
	private void removeAttachment(Uri u) {
		try {
			if (m_alAttachments != null) {
				int i;
				for (i=0; i<m_alAttachments.size(); i++) {
					AttachInline ai = m_alAttachments.get(i);
					if (ai.path.equals(u)) {
						break;
					}
				}
				if (i != -1) {
					m_alAttachments.remove(i);
					if (m_tlAttachments != null)
						m_tlAttachments.removeViewAt(i);
				}
				if(m_alAttachments.size() < 1)
					m_llAttachments.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			MyLog.w(TAG, "removeAttach:exception=" + e);
		}
	}
	
	
	@Override
	public void onAttachComplete() {
		MyLog.le(TAG, "onAttachComplete");
		
		if (m_attachHelper == null) {	
			MyLog.i(TAG, "onAttachComplete:attachHelper==null");
			return;
		}
		Uri uriPath = m_attachHelper.getPath();
		if (uriPath == null) {
			MyLog.i(TAG, "onAttachComplete:Missing path");
			return;
		}
		try {
			if(m_attachHelper.getType().equals(AttachHelper.AttachType.FILE)) {
				// Files above this byte count are refused with a toast before anything is staged;
				// videos have their own limit below and pictures have none.
				if(m_attachHelper.getLsize() > 12582912) {
					AndroidUtils.showToastMsg (this, "Selected file size is too large. Please select a file smaller than 10MB.");
					return;
				}
			} else if (m_attachHelper.getType().equals(AttachHelper.AttachType.VID)) {
				if(m_attachHelper.getLsize() > 20971520) {
					AndroidUtils.showToastMsg (this, "Selected video is too large. Please select a video smaller than 20MB.");
					return;
				}
			}
		} catch (Exception e) {
			MyLog.e(TAG, "Attach type error: " + e.toString());
		}
		if (duplicateAttachment(uriPath)) {
			return;
		}
		TableRow tb = new TableRow(this);
		View attach = m_layoutInflater.inflate(R.layout.bt_post_attach_capsule, null, false);
		
		AttachInline ail = new AttachInline();

		ail.path = uriPath;
		ail.name = m_attachHelper.getName();
		ail.realpath = m_attachHelper.getDecodedpath();
		ail.rotation = m_attachHelper.getRotation();
		ail.mediaQuality = m_attachHelper.getMediaQuality();
		ail.size = m_attachHelper.getFileSizeStringForMediaQuality();
		ail.attachType = m_attachHelper.getType();
		m_alAttachments.add(ail);
		
		TextView name = (TextView)attach.findViewById(R.id.name);
		name.setText(m_attachHelper.getName());
		
		TextView size = (TextView)attach.findViewById(R.id.size);
		size.setText(m_attachHelper.getFileSizeStringForMediaQuality());
		
		ImageView thumb = (ImageView)attach.findViewById(R.id.thumb);
		thumb.setImageBitmap(m_attachHelper.getThumb());
		
		TextView date = (TextView)attach.findViewById(R.id.date);
		date.setText("");
		
		ImageView close = (ImageView)attach.findViewById(R.id.close);
		
		attach.setTag(m_attachHelper.getPath());
		// The id grows with the list size, so the first attachment's view gets 1000 and a second
		// would get 2000.
		attach.setId(m_alAttachments.size() * 1000);
		
		TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
		lp.weight = 1;
		tb.setLayoutParams(lp);
		
		// Captured as final so the close button later removes exactly this attachment even after
		// m_attachHelper points at a newer helper.
		final Uri attachUri = m_attachHelper.getPath();
		close.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				MyLog.le(TAG, "removeAttch");
				removeAttachment (attachUri);					
			}
		});
		
		if (tb.getParent() != null) {
			((ViewGroup) tb.getParent()).removeView(tb);
		}
		
		if (attach.getParent() != null) {
			((ViewGroup) attach).removeView(attach);
		}
		
		tb.addView(attach);
		// Stretching every column lets the single capsule fill the row's width.
		m_tlAttachments.setStretchAllColumns(true);
		
		m_tlAttachments.addView(tb);
		
		// Shows the attachment area; removeAttachment hides it again when the list empties.
		m_llAttachments.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAttachCancelled() {		
	
	}

	/**
	 * Opens the home tabs only when this screen was started with no parent activity to return to.
	 */
	public void startParentActivity() {
		//if there was no parent activity, start the home page
		if (m_bNoParentActivity) {
			Intent intent = new Intent(this, TabLayoutActivity.class);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			if (m_SmsThreadCursorAdapter != null) {
				Cursor cAdapter = m_SmsThreadCursorAdapter.getCursor();
				if (cAdapter != null && !cAdapter.isClosed()) {
					cAdapter.close();
				}
			}
			if (m_btDb != null) {
				m_btDb.close();
			}
		} catch (Exception e) {
			MyLog.e(TAG, "onDestroy: Exception " + e.toString());
		}
		
		if(m_timerCheckEventFeed != null)
			m_timerCheckEventFeed.cancel();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed(); 
		finish();
	}
	
	 @Override
	    public void onStart() {
	        super.onStart();
	        BcmApp bcmapp = (BcmApp)getApplication();
	   	    GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), this.getClass().getSimpleName());  
	   }
	 
	@Override
	public void onStop() {
	    super.onStop();
	    if (m_sThreadId != null) {
	    	try {
	    		m_btDb.markSMSread(m_sThreadId);
	    	} catch (Exception e) {
	    		MyLog.e(TAG, "Error marking sms to read " + e.toString());
	    	}
	    }
	    GoogleAnalyticsUtils.activityStop(this);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (s != null) {
			String s1 = s.toString();
		}
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		if (m_bSkipNextTextChangeEvent) {
			m_bSkipNextTextChangeEvent = false;
		} else {
			String sInput = s.toString();
			String sAllowableChars = "";
			sInput = MyUtils.cleanAlphaNumString(sInput, sAllowableChars);
			
			if (sInput.length() > 2) {
				boolean bHasCompleteNumber = false;
				boolean bStripLeading1 = true;
				// The entry counts as a complete number when cleanPhoneNumber, with the strip
				// flag, returns ten characters; the popup is then withheld even if contacts match.
				if (MyUtils.cleanPhoneNumber(sInput, bStripLeading1).length() == 10) {
					bHasCompleteNumber = true;
				}
				
				m_alMatches = MultiContactEntry.getMatches(m_alSearchContacts, sInput);
				if (m_alMatches != null && m_alMatches.size() > 0 && !bHasCompleteNumber ) {
					
					m_multiContactPopupWindow.showPopupWindowBelowView(
							m_etTo, m_alMatches, false);
				} else if (m_multiContactPopupWindow.isShowing()) {
					m_multiContactPopupWindow.dismiss();
				}

				if (bHasCompleteNumber) {
					if (m_spinnerFrom != null) {
						m_spinnerFrom.setVisibility(View.GONE);
					}
					if (m_ibAttach != null) {
						m_ibAttach.setVisibility(View.VISIBLE);
					}
				} else {
					if (m_spinnerFrom != null) {
						m_spinnerFrom.setVisibility(View.GONE);
					}
				}
			} else {
				if (m_alMatches != null && m_alMatches.size() > 0) {
					m_alMatches.clear();
				}
				if (m_multiContactPopupWindow.isShowing()) {
					m_multiContactPopupWindow.dismiss();
				}
				if (m_spinnerFrom != null) {
					m_spinnerFrom.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		if (s != null) {
			String s1 = s.toString();
		}
	}
	@Override
	public void setListener(IFinishResultListener mc) {
		MyLog.le(TAG, "##setListner");
		MyLog.le(TAG, "##setListner NULL?=" + (m_finishListener == null) );
		
		if (m_finishListener != null) {
			MyLog.le(TAG, "##setListner should be NULL");
		}
		m_finishListener = mc;
	}
	@Override
	public void removeListener(IFinishResultListener mc) {
		MyLog.le(TAG, "##removeListener");
		if (m_finishListener == null) {
			MyLog.le(TAG, "##removeListener already removed");
		}
		m_finishListener = null;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MyLog.le(TAG, "###onActivityResult Got a result: result uri is null");
		if (requestCode == CONTACT_PICKER_RESULT && data != null) {
			MyLog.le(TAG, "##onActivityResult contact Picker");
			// handle contact results	
			Uri result = data.getData();
			if (result != null) {
				Cursor cursor = null;
				try {
					cursor = getContentResolver().query(result,null, null, null, null);
					if (cursor!= null && cursor.getCount() > 0) {
						if (cursor.moveToFirst()) {
							String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
							if (!MyUtils.isEmpty(number) && MyUtils.isValidPhoneNumber(number)) {
								m_etTo.setText(MyUtils.cleanPhoneNumber(number, true));
								m_etMessage.requestFocus();
								getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);					
							} else {
								Toast.makeText(this, getString(R.string.contact_select_warning_text), Toast.LENGTH_SHORT).show();									
							}
						}
					}
					// A null cursor leaves the method here, before the close below.
					if (cursor == null) {
						return;
					}
				}
				catch(Exception e) {
					MyLog.e (TAG, "Exception while extern contact picker: " + MyUtils.getStackTrace(e, true));
					return;
				}
				try {
					cursor.close();
				} catch (Exception e) {						
				}
			} else {
				MyLog.w(TAG, "Got a result: result uri is null");
			}
		} else if(m_finishListener != null) {
			MyLog.le(TAG, "###onActivityResult finishlistener");
			int iCnt = 0;
			m_finishListener.onFinishResult(requestCode, resultCode, data);
			MyLog.le(TAG, "###onActivityResult finishlistener DONE icnt=" + iCnt);
			m_finishListener = null;
		}
	}

	/**
	 * Builds a new bottom-sheet dialog only when none is showing, using full width and bottom
	 * gravity. Its content is the freshly inflated chooser view.
	 */
	public void showAttachmentTypeDialog() {
		MyLog.le(TAG, "showAttchDialog");

		if(attachmentDialog == null || !attachmentDialog.isShowing()){

			if(m_layoutInflater != null){
				m_vPopUp = m_layoutInflater.inflate(R.layout.bt_attach_type_popup, null, false);
			}

			attachmentDialog = new Dialog(this, R.style.Theme_Design_BottomSheetDialog);
			attachmentDialog.setContentView(m_vPopUp);
			attachmentDialog.setCancelable(true);
			attachmentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			attachmentDialog.getWindow().setGravity(Gravity.BOTTOM);
			attachmentDialog.show();
		}
	}

	@Override
	public void onDismiss() {
		cleanup();
	}
	
	/**
	 * Dismisses the attachment chooser only when it exists and is showing, so it can be called at
	 * any time.
	 */
	private void cleanup() {
		if(attachmentDialog != null && attachmentDialog.isShowing()){
			attachmentDialog.dismiss();
		}
	}
	
	/**
	 * Dialog fragment offering the three attachment kinds; its host activity must implement
	 * IAttachmentTypeListener.
	 */
	public static class AttachmentTypeDialogFragment extends DialogFragment {
		public interface IAttachmentTypeListener {
			public void onSelected(DialogFragment df);
		}
		
		IAttachmentTypeListener mListener;
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// The cast fails for a host without the interface, and the exception is re-thrown with
			// the host's name in the message.
			try { 
				// Instantiate the IAttachmentTypeListener so we can send events to the host 
				mListener = (IAttachmentTypeListener) activity; 
			} catch (ClassCastException e) { 
				// The activity doesn't implement the interface, throw exception 
				throw new ClassCastException(activity.toString() + " must implement IAttachmentTypeListener"); 
			}
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final CharSequence[] choices = {"Pic", "Vid", "File"};
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			builder
			.setTitle("Attachment Type:")
			.setItems(choices, new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, final int which) {
				}
			});
			
			// Create the AlertDialog object and return it 
			return builder.create(); 
		}
	}
	
	/**
	 * One staged attachment; the defaults are overwritten from AttachHelper in onAttachComplete
	 * before it is added to the list.
	 */
	private class AttachInline {
		Uri 	path;
		String 	name="";
		String	size="";
		String  realpath="";
		int 	rotation=-1;
		MediaManager.MediaQuality mediaQuality = MediaManager.MediaQuality.HIGH; 
		AttachHelper.AttachType 	attachType= AttachHelper.AttachType.PIC;
	}

	// multicontact popup window callback interface INTERFACE
	@Override
	public void onClick_MultiContactPopupWindow() {
		
	}

	@Override
	public void onListItemClicked_MultiContactPopupWindow(
			MultiContactEntry mce) {
		// Customer entries put their cleaned phone number in the To field, focus the message and
		// show the keyboard. Directory entries put their name there instead, which isValidInput
		// later resolves through m_hmDirectory. Both set the skip flag first and close the popup.
		mceSelected = mce;
		
		if (mce.isCustomerEntry()) {
			String sNumber = mce.getMatchingPhone();

			if (!MyUtils.isEmpty(sNumber)) {
				boolean bStripLeading1 = true;
				sNumber = MyUtils.cleanPhoneNumber(sNumber, bStripLeading1);
				if (!MyUtils.isEmpty(sNumber)) {
					
					sNumber.length();
					MyLog.d(TAG, "onCharacterPressed: num=" + sNumber);
					
					if (m_etTo != null) {
						m_bSkipNextTextChangeEvent = true;
						m_etTo.setText(MyUtils.STR(sNumber));
						m_etMessage.requestFocus();
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);					
					}
					if (m_spinnerFrom != null) {
						m_spinnerFrom.setVisibility(View.GONE);
					}
					if (m_multiContactPopupWindow != null) {
						m_multiContactPopupWindow.dismiss();
					}
				}
			}
		} 
		else if (mce.isDirectoryEntry()) {
			String sName = mce.getMatchingName();

			if (m_etTo != null) {
				m_bSkipNextTextChangeEvent = true;
				m_etTo.setText(MyUtils.STR(sName));
			}
			
			if (m_spinnerFrom != null) {
				m_spinnerFrom.setVisibility(View.GONE);
			}
			if (m_ibAttach != null) {
				m_ibAttach.setVisibility(View.VISIBLE);
			}
			if (m_multiContactPopupWindow != null) {
				m_multiContactPopupWindow.dismiss();
			}
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
	                                       @NonNull int[] grantResults) {

		if (requestCode == 2018) {
			boolean allPermissionsAllowed = true;

			for (int permissionResult : grantResults) {
				if (permissionResult != PackageManager.PERMISSION_GRANTED) {
					allPermissionsAllowed = false;
					break;
				}
			}

			if (allPermissionsAllowed) {
				attachmentButtonAction();
			} else {
				showPermissionsAlert();
			}
		}
	}

	/**
	 * Offers Cancel or the app's system settings page; choosing settings starts that page and then
	 * calls permissionUtils.closeApp.
	 */
	private void showPermissionsAlert() {
		AlertDialog.Builder permissionAlert = new AlertDialog.Builder(this);
		permissionAlert.setMessage(getString(R.string.storage_and_camera_permissions_warning_text));
		permissionAlert.setCancelable(true);
		permissionAlert.setNeutralButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		permissionAlert.setNegativeButton("Go to Settings",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.parse("package:" + getPackageName()));
						myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
						myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(myAppSettings);
						dialog.cancel();

						permissionUtils.closeApp();

					}
				});

		AlertDialog alert = permissionAlert.create();
		alert.show();
	}

	/**
	 * Timer task that restarts the event reader for the given activity; it runs on the Timer's own
	 * thread, not the UI thread.
	 */
	public class CheckEventFeedTimerTask extends TimerTask {
	    Activity m_activity;
	    
	    CheckEventFeedTimerTask(Activity activity) {
	    	m_activity = activity;
	    }
	    
		@Override
		public void run() {
			MyLog.i(TAG, "chkEvtFdTmTsk:Starting event feed check");
			BCAUtils.startEventReader(m_activity, "SmsConvListActivity");
		}
	}
	
}
