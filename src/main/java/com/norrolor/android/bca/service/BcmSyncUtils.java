/*
 * Keeps the local BCMDB store and preferences in step with the cloud services. Fetch methods pull
 * calls, SMS threads, notes, contacts, settings, greetings and voicemail state through VRRequest,
 * VvmRequest, CSFRequest and BCARequest, then reconcile them into the database. Push methods send
 * changes that the edit helpers staged locally, as state numbers or sync flags, and clear them
 * once the server accepts. Most methods take the shared BCMDB singleton and open and close it
 * around their work. They announce each stage with "REFRESH STARTED"/"REFRESH ENDED" broadcasts
 * tagged by SyncElement name, and read the login number and PIN from BCAPreference on each call.
 * Nested AsyncTask classes wrap registration, settings and greeting saves, outdial, and area-code
 * and number lookups: they show a loading dialog before the background step and hand the result to
 * a listener, the context or a fragment afterwards.
 */
package com.norrolor.android.bca.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ScaleXSpan;
import android.text.style.StyleSpan;
import android.view.View;

import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.AttachEntry;
import com.norrolor.android.bca.model.BCARequest;
import com.norrolor.android.bca.model.CSFGreetings;
import com.norrolor.android.bca.model.FetchAreaCodeTaskListener;
import com.norrolor.android.bca.model.FetchNumberTaskListener;
import com.norrolor.android.bca.model.MyCall;
import com.norrolor.android.bca.model.MyGreetings;
import com.norrolor.android.bca.model.VRSettings;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.ui.component.ActivitySwitchController;
import com.norrolor.android.bca.ui.component.ErrorDialog;
import com.norrolor.android.bca.ui.component.IAsyncListener;
import com.norrolor.android.bca.ui.component.MediaGetter;
import com.norrolor.android.bca.ui.screen.AccountWallActivity;
import com.norrolor.android.bca.ui.screen.AreaCodeSelectionActivity;
import com.norrolor.android.bca.ui.screen.WalkThroughActivity;
import com.norrolor.android.bca.ui.screen.util.AttachDownloadHelper;
import com.norrolor.android.bca.ui.screen.util.BCANotifications;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.android.bca.util.MediaManager;
import com.norrolor.android.bca.util.OutgoingCallUtils;
import com.norrolor.api.MySettings;
import com.norrolor.api.csf.CSFCreateUpdateGreetingResponse;
import com.norrolor.api.csf.CSFFetchAreaCodesResponse;
import com.norrolor.api.csf.CSFFetchNumbersResponse;
import com.norrolor.api.csf.CSFGreetingListResponse;
import com.norrolor.api.csf.CSFRequest;
import com.norrolor.api.csf.MyNumberPool;
import com.norrolor.api.vr.VRActivity;
import com.norrolor.api.vr.VRActivityListResponse;
import com.norrolor.api.vr.VRAttachment;
import com.norrolor.api.vr.VRCustomer;
import com.norrolor.api.vr.VRCustomersResponse;
import com.norrolor.api.vr.VRNote;
import com.norrolor.api.vr.VRNotesResponse;
import com.norrolor.api.vr.VRRequest;
import com.norrolor.api.vr.VRResponse;
import com.norrolor.api.vr.VRSettingsResponse;
import com.norrolor.api.vr.VRSms;
import com.norrolor.api.vr.VRSmsThread;
import com.norrolor.api.vr.VRSmsThreadResponse;
import com.norrolor.api.vr.VRSmsThreadsResponse;
import com.norrolor.api.vr.VRUploadFile;
import com.norrolor.api.vr.VRUploadFileResponse;
import com.norrolor.api.vvm.VvmMessage;
import com.norrolor.api.vvm.VvmMessageListResponse;
import com.norrolor.api.vvm.VvmRequest;
import com.norrolor.api.vvm.VvmUpdateMessageResponse;
import com.norrolor.misc.SyncConstants;
import com.norrolor.misc.SyncConstants.SyncElement;
import com.norrolor.misc.SyncConstants.SyncOperation;
import com.norrolor.misc.SyncConstants.SyncState;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;
import com.norrolor.utils.SyncUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;

import org.json.JSONObject;

public class BcmSyncUtils extends SyncUtils {

	private static final String TAG = "BcmSyncU";

	/**
	 * Treats a null response combined with a last response code of 401 as a changed PIN: it
	 * records "pin_changed" in preferences and returns true. A non-null response never triggers
	 * this, even when it reports failure. Every caller in this class ignores the return value and
	 * relies only on the preference side effect.
	 */
	public static boolean checkForAuthError(Context contextIn, VRResponse vrResp) {
        boolean retVal = false;
        if( vrResp == null && VRRequest.getLastResponseCode() == 401 ){
            BCAPreference.setPINstate(contextIn, "pin_changed");
            retVal = true;
        }
        return retVal;
	}

	/**
	 * Fires the three "DATASET CHANGING" intents for the recent, notes and contacts lists.
	 * fetchAll_NO_UI repeats this between stages when asked to, so listeners are nudged several
	 * times during one full sync rather than once at the end.
	 */
	private static void sendStartBroadcastToAll(Context ctx) {
		Intent intent = new Intent("DATASET CHANGING INTENT RECENT");
		ctx.sendBroadcast(intent);
		intent = new Intent("DATASET CHANGING INTENT NOTES");
		ctx.sendBroadcast(intent);
		intent = new Intent("DATASET CHANGING INTENT CONTACTS");
		ctx.sendBroadcast(intent);
	}

	/**
	 * Receivers tell stages apart by the "ELEMENT" extra, which carries the SyncElement name. Each
	 * fetch stage sends start=true before its request and start=false once it has handled the
	 * response.
	 */
	public static void Broadcast(Context ctx, boolean start, String element) {
		Intent intent = new Intent(start?"REFRESH STARTED":"REFRESH ENDED");
		intent.putExtra("ELEMENT", element);
		MyLog.le(TAG, "broadcast:"+MyUtils.STR(element) + " start:" + start );
		ctx.sendBroadcast(intent);
	}

	/**
	 * Runs the full sync without the intermediate dataset-changing broadcasts.
	 */
	public static boolean fetchAll_NO_UI(Context ctx) {
		boolean bSendBroadcast = false;
		return fetchAll_NO_UI(ctx, bSendBroadcast);
	}

	/**
	 * Runs every fetch stage in a fixed order. Config, offers and number status come first, then
	 * customers, calls, voicemail, notes, settings, SMS, greetings, pre-notes and transcribe
	 * status. Afterwards app logs are synced and the sync alarms are rescheduled, whatever the
	 * outcome.
	 */
	public static boolean fetchAll_NO_UI(Context ctx, boolean bSendBroadcast) {
		boolean bRecentOnly = false;
		boolean bForce = false;
		boolean retval = true;
		// The results of these first three stages are discarded, so a failed config, offers or
		// number-status fetch never makes the full sync report failure.
		fetchAppConfigs_NO_UI(ctx);
		fetchOffers_NO_UI(ctx);
		fetchStatusAANUM_NO_UI(ctx);
		if( bSendBroadcast ) { sendStartBroadcastToAll(ctx); }

		// The &= operator always evaluates its right side, so each later stage still runs after an
		// earlier one failed; the caller only learns that at least one stage returned false.
		retval &= fetchCustomers_NO_UI(ctx, bForce);
		if( bSendBroadcast ) { sendStartBroadcastToAll(ctx); }
		retval &= fetchCalls_NO_UI(ctx, bRecentOnly);
		retval &= fetchMessageList_NO_UI(ctx);
		if( bSendBroadcast ) { sendStartBroadcastToAll(ctx); }
		retval &= fetchNoteList_NO_UI(ctx);
		if( bSendBroadcast ) { sendStartBroadcastToAll(ctx); }
		retval &= fetchSettings_NO_UI(ctx, bForce);
		if( bSendBroadcast ) { sendStartBroadcastToAll(ctx); }
		retval &= fetchSms_NO_UI(ctx, bRecentOnly);
		retval &= fetchGreetings_NO_UI(ctx, bForce);
		retval &= fetchStatusPreNotesArray_NO_UI(ctx);
		retval &= fetchTranscribeStatus(ctx);
		BCAUtils.syncAppLogs(ctx);
		// Alarms are rescheduled through a fresh NewSyncService object after every stage has run,
		// so this happens even when retval is false.
		NewSyncService.checkAndscheduleAlarms(new NewSyncService(), ctx, false);
		return retval;
	}

	public static boolean fetchAppConfigs_NO_UI(Context ctx){
		return BCAUtils.getAppConfigs(ctx);
	}

	/**
	 * Wraps the offers fetch in OFFERS start and end broadcasts. The minimum plan balance request
	 * runs whatever the offers result was. Any exception it throws is logged and swallowed, so the
	 * end broadcast is still sent and only the offers result is returned.
	 */
	public static boolean fetchOffers_NO_UI(Context ctx){
		Broadcast(ctx, true, SyncElement.OFFERS.toString());
		boolean bFetchOffersResult = BCAUtils.getOffers(ctx);
		if (bFetchOffersResult) {
			MyLog.d(TAG, "SyncUitls:fetchOffers_NO_UI:Offers Fetched Successsfully!");
		} else {
			MyLog.d(TAG, "SyncUitls:fetchOffers_NO_UI:Failed to fetch offers...");
		}
		try {
			//TODO: move this somewhere else:
			BCARequest.getMinPlanBalance(ctx);
		} catch(Exception e ) {
			MyLog.e(TAG, "getMinPlanBalance" + e.toString());
		}
		Broadcast(ctx, false, SyncElement.OFFERS.toString());
		return bFetchOffersResult;
	}

    /**
     * Fetches the AANUM list and hands it to BCAUtils.checkBCMNumber. Its start and end broadcasts
     * reuse the OFFERS element, so receivers see this as part of the offers stage. It returns
     * false only when the list is null; an empty list counts as success.
     */
    public static boolean fetchStatusAANUM_NO_UI(Context ctx){
        boolean z = true;
        Broadcast(ctx, true, SyncElement.OFFERS.toString());
        ArrayList<String> sa_AANUM = BCARequest.getAANumArray(ctx);
        if (sa_AANUM != null) {
            MyLog.d(TAG, "featchStatusAANUM_NO_UI: sa_AANUM = " + sa_AANUM.toString());
            BCAUtils.checkBCMNumber(ctx,sa_AANUM);
        } else {
            MyLog.d(TAG, "SyncUitls:fetchStatusAANUM_NO_UI:Failed to fetch status to retreive AANUM array...");
        }
        Broadcast(ctx, false, SyncElement.OFFERS.toString());
        return sa_AANUM == null ? false : z;
    }

	/**
	 * Checks only that the pre-notes list could be retrieved; the list itself is not kept here. A
	 * null result gives false, and anything else, even an empty list, gives true.
	 */
	public static boolean fetchStatusPreNotesArray_NO_UI(Context ctx){
		ArrayList<String> sa_preNotes = BCARequest.getPreNotesArray(ctx);
		if (sa_preNotes == null ) {
			MyLog.d(TAG, "SyncUitls:fetchStatus_NO_UI:Failed to fetch preNotes...");
		}
		return sa_preNotes == null ? false : true;
	}

    /**
     * Copies the server's transcribe flag into preferences and always returns true, so this stage
     * never lowers the result of fetchAll_NO_UI.
     */
    public static boolean fetchTranscribeStatus(Context ctx){
        String un = BCAPreference.getNumber(ctx);
        String pw = BCAPreference.getPIN(ctx);
        boolean transcribe = BCARequest.getTranscribeStatus(ctx);
        BCAPreference.setTranscribeState(ctx, transcribe);
        return true;
    }

	/**
	 * With a null activity id, the three-argument version requests a list, either all calls or the
	 * recent window, instead of a single activity.
	 */
	public static boolean fetchCalls_NO_UI(Context ctx, boolean bRecentOnly) {
		String sActivityId = null;
		return fetchCalls_NO_UI(ctx, bRecentOnly, sActivityId);
	}

	/**
	 * Syncs call activities into BCMDB. With bRecentOnly the request covers only activities since
	 * the last call sync time. Otherwise the whole list is requested, and local call ids missing
	 * from it are deleted afterwards. A non-empty sActivityId requests just that activity. Returns
	 * true only when the server reports success.
	 */
	public static boolean fetchCalls_NO_UI(Context ctx, boolean bRecentOnly,
			String sActivityId) {
		boolean retval = false;
		// Local activity deletions are sent to the server before anything is fetched, and a failed
		// push aborts the whole fetch with false. Without this order, a full fetch could write
		// back calls the user had just deleted on the device.
		if( pushActivityChanges(ctx) == false ){ return retval;}
		Broadcast(ctx, true, SyncElement.CALLS.toString());
		ArrayList<VRActivity> arActivityList = new ArrayList<VRActivity>();
		VRActivityListResponse oActListResp;
		String sNumber = BCAPreference.getNumber(ctx);
		String sPIN = BCAPreference.getPIN(ctx);
		long lMillis = 0L;
		String sLastSyncISO8601 = null;
		if( bRecentOnly ) {
			lMillis = BCAPreference.getLastSyncCalls(ctx);
			sLastSyncISO8601 = MyUtils.getISO8601Date(lMillis, true);
		}

		// The time is taken before the request is sent and is stored as the last call sync time.
		// Activities that reach the server while the request is in flight therefore fall inside
		// the next recent window instead of being skipped.
		long ctime = System.currentTimeMillis();
		// Restricts the list to inbound and outbound calls, with "fmt=amr" passed along as given.
		String sArgTypes = "type=callin&type=callout" + "&fmt=amr";
		if (MyUtils.notEmpty(sActivityId)) {
			oActListResp = VRRequest.getActivity(sNumber, sPIN, sActivityId);
		} else {
			oActListResp = VRRequest.getActivityList(sNumber, sPIN,
					sLastSyncISO8601, sArgTypes);
		}
		// Called only for its side effect: a null response with a 401 marks the PIN as changed.
		checkForAuthError(ctx, oActListResp);
		long ctimeResp = System.currentTimeMillis();
		if (oActListResp == null) {
			MyLog.i(TAG,
					"Failed to submit recent activity list request http error code:"
							+ VRRequest.getLastHttpResponseCode());
			retval = false;
		} else {
			int idx = 0;
			String sType;
			MyLog.d(TAG, ":activitylistResp:Success:"
					+ oActListResp.isSuccess() + " errcode:"
					+ oActListResp.getErrorCode() + " errmsg:"
					+ oActListResp.getErrorMessage());
			BCMDB bcmDb = BCMDB.getInstance(ctx);
			bcmDb.open();
			if (oActListResp.isSuccess()) {
				int state = -1;
				int stack;
				arActivityList = oActListResp.getActivityList();
				// In a full fetch this list starts as every call id in the database. Each id seen
				// in the response is removed below, and whatever remains was not returned by the
				// server and is deleted. In a recent fetch the list stays empty, so nothing is
				// deleted.
				ArrayList<String> existingCalls = new ArrayList<String>();
				if (!bRecentOnly) {
					existingCalls = bcmDb.fetchAllCallIDs();
				}
				if (arActivityList != null && arActivityList.size() > 0) {
					for (VRActivity vrAct : arActivityList) {
						idx++;
						sType = MyUtils.STR(vrAct.getType());
						// A row is stored only when stack is 0 or less and the activity either has
						// a positive address-book id or a TNum of "private" or "unknown" in any
						// case. For example, stack 0 with address-book id 0 and TNum "Private" is
						// stored, while any activity with stack 1 is skipped.
						stack = vrAct.getStack();
						//Only handle messages at the top of stack or private or unknown
						//Private numbers may have an addrbkId as well
						if( stack<=0 && ( vrAct.getAddrBkId()>0 ||
							( vrAct.getTNum() != null && 
							(vrAct.getTNum().equalsIgnoreCase("private") || vrAct.getTNum().equalsIgnoreCase("unknown"))))){
							if (sType.equals("callin") || sType.equals("callout")) {
								// Every call written in this path gets state 0, whatever state the
								// local row had before.
								state = 0;
								bcmDb.replaceCall(vrAct, state);
							} else if (sType.equals("sms")) {
								MyLog.d(TAG,
										"activitylistResp:Skipping sms messages");
							} else {
								MyLog.e(TAG,
										"fetchRctActLst:Unknown type: "
												+ vrAct.toJSONString());
							}
						}
						// This runs for skipped activities too, so a sub-stack call that already
						// exists locally is not deleted by the cleanup below. The match is String
						// equality on the trimmed id, so a database id must equal it exactly to
						// survive.
						if (!MyUtils.isEmpty(vrAct.getActId()) && !bRecentOnly) {
							existingCalls.remove(vrAct.getActId().trim());
						}
					}
				}
				if (!bRecentOnly && !existingCalls.isEmpty()) {
					bcmDb.deleteCallsInternal(existingCalls);
				}
				// The last call sync time advances only on a successful response. A failed
				// response leaves the next recent fetch starting from the older time.
				BCAPreference.setLastSyncCalls(ctx, ctime);
				retval = true;
			}
			// The database is closed and the end broadcast sent whenever a response arrived,
			// whether or not it reported success.
			bcmDb.close();
			Broadcast(ctx, false, SyncElement.CALLS.toString());
		}
		return retval;
	}

	/**
	 * Fetches every activity type, since no type filter is passed. A call is written with state 0
	 * only when it is missing locally or its stored state is 3 or 6; other stored calls are left
	 * as they are. SMS entries are only logged. Recent mode uses its own last-activities
	 * timestamp. The return value says whether any call row was written, not whether the request
	 * succeeded.
	 */
	public static boolean fetchActivities_NO_UI_NOT_USED_YET(Context ctx, boolean bRecentOnly, String sActivityId) {
		boolean bChanged = false;
		ArrayList<VRActivity> arActivityList = new ArrayList<VRActivity>();
		VRActivityListResponse oActListResp;
		String sNumber = BCAPreference.getNumber(ctx);
		String sPIN = BCAPreference.getPIN(ctx);
		long lMillis = 0L;
		String sLastSyncISO8601 = null;
		if( bRecentOnly ) {
			lMillis = BCAPreference.getLastSyncActivities(ctx);
			sLastSyncISO8601 = MyUtils.getISO8601Date(lMillis, true);
		}

		String sArgTypes = null;
		if (MyUtils.notEmpty(sActivityId)) {
			oActListResp = VRRequest.getActivity(sNumber, sPIN, sActivityId);
		} else {
			oActListResp = VRRequest.getActivityList(sNumber, sPIN,
					sLastSyncISO8601, sArgTypes);
		}
		long lCurSyncTime = System.currentTimeMillis();
		
		if (oActListResp == null) {
			MyLog.e(TAG,
					"Failed to submit recent activity list request http error code:"
							+ VRRequest.getLastHttpResponseCode());
		} else {
			int idx = 0;
			String sType;
			MyLog.d(TAG, ":activitylistResp:Success:"
					+ oActListResp.isSuccess() + " errcode:"
					+ oActListResp.getErrorCode() + " errmsg:"
					+ oActListResp.getErrorMessage());
			BCMDB bcmDb = BCMDB.getInstance(ctx);
			bcmDb.open();
			if (oActListResp.isSuccess()) {
				int state = 0;
				int stack;
				arActivityList = oActListResp.getActivityList();
				if (arActivityList != null && arActivityList.size() > 0) {
					boolean bNewOnly = false;
					// Loads the stored state of every call, keyed by call id (bNewOnly is false),
					// so each activity can be checked with a table lookup instead of a query per
					// activity.
					Hashtable<String, Integer> htCallStates = bcmDb.fetchCallStates(bNewOnly);
					boolean bFound;
					for (VRActivity vrAct : arActivityList) {
						idx++;
						sType = MyUtils.STR(vrAct.getType());
						stack = vrAct.getStack();
						if (stack > 0) {
							// skip sub-stack, but could set a flag to show
							// alternative CallSummary screen
						} else {
							if (sType.equals("callin") || sType.equals("callout")) {
								String sCallId = MyUtils.STR(vrAct.getActId());
								Integer callState = null;
								if( MyUtils.notEmpty(sCallId) && htCallStates != null){
									callState = htCallStates.get(sCallId);
								}
								// Example: a call id absent from the table is written; one stored
								// with state 3 is rewritten; one stored with state 1 is left
								// untouched and does not set bChanged.
								if( callState != null ) {
									bFound = true;
								} else {
									bFound = false;
								}
								if( !bFound ) {
									bChanged = true;
									bcmDb.replaceCall(vrAct, state);
								} else if ( callState == 3 || callState==6 ) {
									bChanged = true;
									bcmDb.replaceCall(vrAct, state);
								}
							} else if (sType.equals("sms")) {
								MyLog.d(TAG,"activitylistResp:Found sms messages");
								String sActId = MyUtils.STR(vrAct.getActId());
								if( MyUtils.notEmpty(sActId) ) {
								}
							} else {
								MyLog.e(TAG, "fetchRctActLst:Unknown type: "+ vrAct.toJSONString());
							}
						}
					}
				}
				// Saved only on success, using the time taken after the response arrived rather
				// than before the request.
				BCAPreference.setLastSyncActivities(ctx, lCurSyncTime);
			}
			bcmDb.close();
		}
		return bChanged;
	}

	/**
	 * Mirrors the server's note list locally. Each returned note is created or updated depending
	 * on whether its id exists in the database, and local note ids absent from the response are
	 * deleted. An empty or missing list returns false and touches no rows, so local notes are not
	 * wiped when the server returns none.
	 */
	public static boolean fetchNoteList_NO_UI(Context ctx) {
		Broadcast(ctx, true, SyncElement.NOTES.toString());
		ArrayList<VRNote> arNoteList = new ArrayList<VRNote>();
		VRNotesResponse oNoteListResp;
		String sNumber = BCAPreference.getNumber(ctx);
		String sPIN = BCAPreference.getPIN(ctx);
		boolean bChanged = false;

		long lCurSyncTime = System.currentTimeMillis();
		oNoteListResp = VRRequest.getNotes(sNumber, sPIN);
		checkForAuthError(ctx, oNoteListResp);

		if (oNoteListResp == null) {
			MyLog.i(TAG,
					"Failed to submit notes list request http error code:"
							+ VRRequest.getLastHttpResponseCode());
			bChanged = false;
		} else {
			int idx = 0;
			MyLog.d(TAG, ":notelistResp:Success:" + oNoteListResp.isSuccess()
					+ " errcode:" + oNoteListResp.getErrorCode() + " errmsg:"
					+ oNoteListResp.getErrorMessage());
			BCMDB bcmDb = BCMDB.getInstance(ctx);
			bcmDb.open();
			if (oNoteListResp.isSuccess()) {
				arNoteList = oNoteListResp.getNotes();
				if (arNoteList != null && arNoteList.size() > 0)
					bChanged = true;
				else
					bChanged = false;
				if (bChanged) {
					// Holds every local note id; ids seen in the response are taken out, and the
					// remainder is deleted after the loop.
					ArrayList<Integer> existingNotes = bcmDb.fetchAllNoteIDs();
					for (VRNote vrNote : arNoteList) {
						idx++;
						MyLog.d(TAG, ":notelistResp:Note[" + idx + "] json:"
								+ vrNote.toJSONString());
						// hasNote is its own query, separate from existingNotes, so the
						// create-or-update choice still works when the id list could not be
						// loaded.
						boolean bFound = bcmDb.hasNote(vrNote.getNoteId());
						if( existingNotes != null &&
								existingNotes.contains(vrNote.getNoteId()) ) {
							// Integer.valueOf makes this call remove(Object), which drops the
							// matching id. Passing the int directly would call remove(int) and
							// drop whatever element sits at that position.
							existingNotes.remove(Integer.valueOf(vrNote.getNoteId()));
						}
						MyLog.d(TAG, "notelistAddstatus: " + (!bFound));
						if (!bFound) {
							bcmDb.createNote(vrNote);
						} else {
							bcmDb.updateNote(vrNote);
						}
					}
					if(existingNotes != null && existingNotes.size()>0) {
						// The delete result is ANDed in, so a failed delete turns the return value
						// false even though the creates and updates already happened.
						bChanged &= bcmDb.deleteNotesInternal(existingNotes);
					}
				}
			}
			bcmDb.close();
			Broadcast(ctx, false, SyncElement.NOTES.toString());
			// The notes sync time is stored whenever any response arrived, including one where
			// isSuccess was false.
			BCAPreference.setLastSyncNotes(ctx, lCurSyncTime);
		}
		return bChanged;
	}

	/********************************************************************************
	 *		fetchMessageList_NO_UI
	 ********************************************************************************/
	public static boolean fetchMessageList_NO_UI(Context ctx) {
		// Pulls the voicemail list with empty filters and -1 passed through as given. Each message
		// with an id gets its local state set: "new" in any case maps to 3, anything else,
		// including a missing state, maps to 1. A null or unsuccessful response leaves retval
		// true, so only failed database writes make this return false.
		ArrayList<VvmMessage> alMessageList = new ArrayList<VvmMessage>();
		VvmMessageListResponse cResp;
		String sNumber = BCAPreference.getNumber(ctx);
		String sPIN = BCAPreference.getPIN(ctx);
        boolean retval = true;
		cResp = VvmRequest.getMessageList(sNumber, sPIN, "", "", "", -1);
		if( cResp != null && cResp.getSuccess() ) {
			BCMDB bcmDb = BCMDB.getInstance(ctx);
			bcmDb.open();
			ArrayList<VvmMessage> list = cResp.getMsgList(null);
			HashMap<String,String> mlist = new HashMap<String,String>();
			if( list != null && !list.isEmpty() ) {
				String msgid, state, annot;
				for( VvmMessage m : list ) {
					msgid = m.getID();
					annot = m.getAnnotation();
					state = m.getState();

					// A null state becomes "" so the equalsIgnoreCase test below cannot throw;
					// such a message is then marked with state 1.
					if (MyUtils.isEmpty(state)) {
						state = "";
					}
					// A message without an id is skipped before it is written or annotated,
					// because both the state row and the annotation map are keyed by that id.
					if (MyUtils.isEmpty(msgid)) {
						continue;
					}
					// immediate=false to disable update of message_state in CallList.
					retval &= bcmDb.setMessageState(msgid, state.equalsIgnoreCase("new")?3:1, false);
					mlist.put(msgid, annot);
				}
			}
			// This also runs when the list was empty, in which case preferences receive an empty
			// map.
			setMessageAnnotation(ctx, mlist);
		}
		return retval;
	}

	/**
	 * Guards only against null; an empty map is still passed on to preferences.
	 */
	private static void setMessageAnnotation(Context f, HashMap<String,String> mlist) {
		if( mlist != null ) {
			BCAPreference.setMessageAnnotation(f, mlist);
		}
	}

	/**
	 * Two-level fetch: first the thread list (all threads, or only those since the last recent SMS
	 * sync), then one request per thread, with each message handed to processSms. In a full fetch,
	 * local SMS ids not seen in any thread are deleted, but only when every thread request
	 * succeeded. The force-sync preference is set on any failure and cleared only on complete
	 * success, so a later run knows to try again.
	 */
	public static boolean fetchSms_NO_UI(Context ctx, boolean bRecentOnly){
		boolean bSuccess = true;
		Broadcast(ctx, true, SyncElement.SMS.toString());
		ArrayList<VRSmsThread> arSmsThreadList = null;
		VRSmsThreadsResponse oSmsThreadsResp;
		String sNumber = BCAPreference.getNumber(ctx);
		String sPIN = BCAPreference.getPIN(ctx);

		long lMillis = 0L;
		String sLastSync = null;
		boolean bAllThreadsOk = true;
		ArrayList<String> existingSMS;
		if( bRecentOnly ) {
			lMillis = BCAPreference.getLastSyncSmsRecent(ctx);
			sLastSync = MyUtils.getISO8601Date(lMillis, true);
			MyLog.d(TAG, "fetchSms lMillis=" + lMillis + " epoch=" + (lMillis/1000) + " iso8601=" + sLastSync );
		}
		oSmsThreadsResp = VRRequest.getSmsThreads(sNumber, sPIN, sLastSync);
		checkForAuthError(ctx, oSmsThreadsResp);

		// Taken after the thread list returned but before the per-thread requests; it is used for
		// both the recent and the full SMS sync times.
		long lCurSyncTime = System.currentTimeMillis();
		if( oSmsThreadsResp == null ) {
			MyLog.w(TAG, "Failed to fetch sms threads http error code:" + VRRequest.getLastHttpResponseCode() );
			bSuccess = false;
			// A missing or failed thread list sets the force-sync flag and returns false before
			// the database is opened.
			BCAPreference.setForceSyncSms(ctx, true);
		} else if( !oSmsThreadsResp.isSuccess() ) {
			MyLog.w(TAG, "fetchSmsThreadsResp:errcode:"+ oSmsThreadsResp.getErrorCode() + " errmsg:" + oSmsThreadsResp.getErrorMessage());
			BCAPreference.setForceSyncSms(ctx, true);
			bSuccess = false;
		} else {
			int idx = 0;
			BCMDB bcmDb = BCMDB.getInstance(ctx);
			bcmDb.open();
			bSuccess = true;
			bAllThreadsOk = true;
			java.util.HashSet<String> l = bcmDb.fetchAllContactNumbers();
			boolean bHaveThreadsToProcess = false;
			arSmsThreadList = oSmsThreadsResp.getThreads();

			if( arSmsThreadList != null && arSmsThreadList.size()>0 ) {
				bHaveThreadsToProcess = true;
			}
			// Same reconcile pattern as calls. In full mode it starts as every local SMS id,
			// processed ids are removed, and the remainder is deleted at the end. In recent mode
			// it stays empty.
			existingSMS = new ArrayList<String>();
			if( !bRecentOnly ) {
				existingSMS = bcmDb.fetchAllSMSIDs();
			}

			if( bHaveThreadsToProcess ) {
				VRSmsThreadResponse oSmsThreadResp;
				ArrayList<VRSms> arSmsList;
				String sThreadId, sLocation;
				boolean bFetchSmsThreadLocation;
				int iLength;
				int jidx;

				idx = 0;
				for(VRSmsThread vrSmsThread : arSmsThreadList ) {
					bFetchSmsThreadLocation = true;
					sLocation = null;
					idx++;
					MyLog.d(TAG,":smsThreadResp:Thread["+idx+"] json:"+vrSmsThread.toJSONString());
					// The thread's number serves as the thread id: it is both the key sent to
					// getSmsThread and the value stamped onto every message of that thread.
					sThreadId = vrSmsThread.getNumber();
					iLength = vrSmsThread.getLength();
					MyLog.d(TAG, "smsThreadListResp:ThreadInfo num=" + sThreadId + " len=" + iLength);
					oSmsThreadResp = VRRequest.getSmsThread(sNumber, sPIN, sThreadId);

					if( oSmsThreadResp != null && oSmsThreadResp.isSuccess() ) {
						arSmsList = oSmsThreadResp.getThread();
						MyLog.d(TAG, "fetchSms recent="+bRecentOnly+" thrCnt="+arSmsThreadList.size()+" ThrNum="+MyUtils.STR(sThreadId) + " smscnt="+arSmsList.size());
						jidx = 0;
						for( VRSms vrSms2 : arSmsList ) {
							jidx++;
							vrSms2.setThreadId(sThreadId);
							MyLog.d(TAG, ":fetchSms:Thread["+idx+"] sms["+jidx+"] json:"+vrSms2.toJSONString());
							if(!bRecentOnly && !MyUtils.isEmpty(vrSms2.getId()))
								existingSMS.remove(vrSms2.getId().trim());
							// The lookup uses the thread id set on the first message just above,
							// and the resulting location is then reused for every later message in
							// the same thread.
							if( bFetchSmsThreadLocation ) {
								//The location is looked up once per thread
								sLocation = getLocationForSMS(vrSms2.getId(), vrSms2.getThreadId(), ctx);
								bFetchSmsThreadLocation = false;
							}

							processSms(ctx, bcmDb, vrSms2, sLocation);
						}
					} else {
						// A single failed thread marks the whole run incomplete. The recent sync
						// time is then not advanced, the full-sync deletion is skipped, and the
						// force-sync flag stays set.
						bAllThreadsOk = false;
						if( MyLog.WARNING ) {
							String sErr = "";
							if( oSmsThreadResp != null ) {
								sErr = " errcode:"+oSmsThreadResp.getErrorCode() + " errmsg:" + oSmsThreadResp.getErrorMessage();
							}
							MyLog.w(TAG, "fetchSms:err retrieving thread:"+sThreadId + " http errcode:" + VRRequest.getLastHttpResponseCode() + sErr );
						}
					}
				}
			}
			// With every thread fetched, the recent timestamp advances even in a full fetch, so
			// the next recent fetch starts from this run.
			if( bAllThreadsOk ) {
				BCAPreference.setLastSyncSmsRecent(ctx, lCurSyncTime);
			}
			if(!bRecentOnly) { //Full fetch
				if( !bHaveThreadsToProcess ) {
					MyLog.w(TAG, "fetchSms full sync, but no threads returned");
				}
				if( bAllThreadsOk ) { //Everything could be fetched. Delete threads not returned
					MyLog.i(TAG, "fetchSms deleting " + existingSMS.size() + " sms's");
					// The full SMS sync time is written only here, in a full fetch where every
					// thread succeeded.
					BCAPreference.setLastSyncSmsFull(ctx, lCurSyncTime);
					bcmDb.deleteSmsInternal(existingSMS);
				}
			}

			bcmDb.close();
			// The final result needs the thread list and every thread to have succeeded.
			// fetchAttachChanges always returns true, so in practice the outcome rests on the
			// thread requests.
			bSuccess &= bAllThreadsOk;
			bSuccess &= fetchAttachChanges(ctx);
			Broadcast(ctx, false, SyncElement.SMS.toString());
			BCAPreference.setForceSyncSms(ctx, !bSuccess);
		}
		return bSuccess;
	}

	/**
	 * Queues a thumbnail download job for each attachment the database lists as needing download,
	 * such as the rows processSms creates with state 10. An exception for one attachment is logged
	 * and the loop moves on to the next. The method always returns true.
	 */
	public static boolean fetchAttachChanges(Context ctx) {
		boolean retval = true;
		BCMDB bcmDb = BCMDB.getInstance(ctx);
		bcmDb.open();
		ArrayList<AttachEntry> attachs = bcmDb.fetchAttachmentsToDownload();
		if( attachs != null && !attachs.isEmpty() ) {
			for(AttachEntry ae : attachs) {
				try {
					MyLog.le( TAG, "fetchAttachChanges" +
							" name=" + MyUtils.STR(ae.name) + 
							" url=" + MyUtils.STR(ae.url) + 
							" state=" + ae.state + 
							" handle:" + MyUtils.STR(ae.handle) );

					AttachDownloadHelper ah = AttachDownloadHelper.getPhotoDownloadHelper(ctx);
					ah.addJob(ctx, ae, AttachEntry.DownloadType.DOWNLOAD_THUMB);
				} catch(Exception e) {
					MyLog.e(TAG, "Verifying file state failed.. exception: " + e.toString() );
				}
			}
		}
		bcmDb.close();
		return retval;
	}

	/**
	 * Refreshes one thread, passing -1, the SMS id and null to getSmsThread as given. Each
	 * returned message goes through processSms with an empty location rather than the per-thread
	 * lookup used by fetchSms_NO_UI. No local messages are deleted here. Failures are only logged
	 * and the method always returns true, after queuing attachment downloads.
	 */
	public static boolean fetchSmsThread(Context ctx, String sThreadId, String sSmsId) {
		String sNumber = BCAPreference.getNumber(ctx);
		String sPin = BCAPreference.getPIN(ctx);
		VRSmsThreadResponse oSmsThreadResp;
		ArrayList<VRSms> arSmsList;
		String sLocation = "";
		BCMDB bcmDb = BCMDB.getInstance(ctx);
		bcmDb.open();
		oSmsThreadResp = VRRequest.getSmsThread(sNumber, sPin, sThreadId, -1, sSmsId, null);

		if (oSmsThreadResp != null && oSmsThreadResp.isSuccess()) {
			arSmsList = oSmsThreadResp.getThread();

			for (VRSms vrSms2 : arSmsList) {
				vrSms2.setThreadId(sThreadId);
				processSms(ctx, bcmDb, vrSms2, sLocation);
			}
		} else if (MyLog.WARNING) {
			String sErr = "";
			if (oSmsThreadResp != null) {
				sErr = " errcode:" + oSmsThreadResp.getErrorCode() + " errmsg:" + oSmsThreadResp.getErrorMessage();
			}
			MyLog.w(TAG, "fetchSms:err retrieving thread:" + sThreadId + " http errcode:" + VRRequest.getLastHttpResponseCode() + sErr);
		}
		bcmDb.close();

		fetchAttachChanges(ctx);

		return true;
	}


	/**
	 * Reconciles one server message with its local row. If there is no local row, it is inserted
	 * as SYNCED with state 3, its attachments are added for download, and a notification is shown
	 * if the message is incoming. If the local row is PARTIAL, either the single attachment's URL
	 * is patched or the attachments are rebuilt when the server has more. Otherwise the row is
	 * rebuilt only when the attachment counts differ. An existing message with equal counts that
	 * is not PARTIAL is left unchanged.
	 */
	public static void processSms(Context ctx, BCMDB bcmDb, VRSms vrSms, String sLocation) {
		if( vrSms == null ) {
			MyLog.w(TAG, "processSms:missing sms info");
			return;
		}
		VRSms vrDbSms = bcmDb.fetchSms(vrSms.getId());
		// These two counts pick the branch below. For example, a synced row with 1 local and 2
		// server attachments is rebuilt, while 1 and 1 is left alone.
		int iLocalNumAttachs = bcmDb.numAttachments(vrSms.getId()); //Attachs we already have on the device
		int iNewNumAttachs = vrSms.numAttachments(); //Attachs we've been informed of from the cloud

		//This sms doesn't exist...
		if( vrDbSms == null ) {
			vrSms.setLocation(sLocation);
			vrSms.setState(3);
			vrSms.setSyncState(SyncConstants.SyncState.SYNCED);
			boolean bCreated = bcmDb.createSms(vrSms);

			// get new attachs
			if( bCreated ) { //Check for photos
				ArrayList<VRAttachment> alAttachments = vrSms.getAttachments();
				if( alAttachments != null ) {
					for(int k=0; k<alAttachments.size(); ++k ) {
						VRAttachment smsAttachment = alAttachments.get(k);
						String sSmsId = vrSms.getId();

						AttachEntry aent = new AttachEntry( smsAttachment, sSmsId);
						aent.attachid = bcmDb.getUniqueAttachmentId();
						aent.state = 10; //This will trigger the attachment sync and start an async download
						bcmDb.createAttach(aent);
					}
				}
			}

			// The notification and new-item broadcast are for incoming messages only; outgoing
			// messages arriving from the server are stored without either.
			if( bCreated && vrSms.isIncoming() ) {
				BCANotifications.showSMSNotification(ctx, vrSms);
				BroadcastNewItem(ctx, SyncElement.SMS.name());
			}
		} else if( vrDbSms != null && vrDbSms.hasSyncState(SyncState.PARTIAL) ) {
			//Special logic to let us "patch in" the full photo, once it gets re-uploaded
			if( iLocalNumAttachs==1 && iNewNumAttachs==1 ) {
				String sUrl, sSmsId;
				ArrayList<VRAttachment> alAttachments = vrSms.getAttachments();
				if( alAttachments != null ) {
					for(int k=0; k<alAttachments.size(); ++k ) {
						VRAttachment smsAttachment = alAttachments.get(k);
						sUrl = smsAttachment.url; //Our existing url will be corrupted partial size...
						sSmsId = vrSms.getId();
						int iAttachId;
						// The URL is written only when exactly one local attachment exists for
						// this SMS; the inner loop keeps the last id, which is that single entry.
						ArrayList<AttachEntry> attachments = bcmDb.fetchAttachByActArray(sSmsId);
						if( attachments != null && attachments.size()==1) {
							iAttachId=0;
							for (AttachEntry ae: attachments) {
								iAttachId = ae.attachid; //Only one
							}
							bcmDb.updateAttachmentUrl(iAttachId, sUrl);
							bcmDb.setSmsSyncParam(sSmsId, SyncConstants.SyncState.SYNCED);
						}
					}
				}
			} else if( iNewNumAttachs>iLocalNumAttachs ){
				MyLog.lw(TAG, "processSms:PARITIAL:download atts:"+vrSms.getId()+
						" text="+MyUtils.STR(vrSms.getTxt())+ " syncparam=" + vrDbSms.getSyncState());
				vrSms.setSyncState(SyncState.SYNCED);
				vrSms.setLocation(sLocation);
				vrSms.setState(3);
				String sSmsId = vrSms.getId();
				// The old attachment is removed only when exactly one local entry exists for this
				// SMS; all server attachments are then created again as new rows with state 10.
				ArrayList<AttachEntry> attachments = bcmDb.fetchAttachByActArray(sSmsId);
				if( attachments != null && attachments.size()==1) {
					int iAttachId;
					for (AttachEntry ae: attachments) {
						iAttachId = ae.attachid; //Only one
						//Assume that because we are in sync, all the non-existent ones will be included
						bcmDb.deleteEntryByAttachID(iAttachId);
						// Removes the stored media file for the same SMS and attachment id, along
						// with the database row deleted just above.
						MediaManager.deleteAttachment(ctx, sSmsId, iAttachId);
					}
				}
				// get new attachs
				ArrayList<VRAttachment> alAttachments = vrSms.getAttachments();
				if( alAttachments != null ) {
					for(int k=0; k<alAttachments.size(); ++k ) {
						VRAttachment smsAttachment = alAttachments.get(k);
						AttachEntry aent = new AttachEntry( smsAttachment, sSmsId);
						aent.attachid = bcmDb.getUniqueAttachmentId();
						aent.state = 10; //This will trigger the attachment sync and start an async download
						bcmDb.createAttach(aent);
					}
				}
				bcmDb.updateSms(vrSms.getId(), vrSms);
				BroadcastNewItem(ctx, SyncElement.SMS.name());
				// The ATTACH end broadcast lets attachment views refresh after the rows have
				// changed.
				Broadcast(ctx, false, SyncElement.ATTACH.toString());
			} else {
				MyLog.li(TAG, "processSms:PARITIAL:but we don't have any attachments, so we can't update");
			}
		} else if( iNewNumAttachs!=iLocalNumAttachs ){ //Needs update: attachment count differs
			// Reached for an existing, non-PARTIAL message whose attachment count differs from the
			// server's. Example: 1 local and 2 server attachments deletes the single local row and
			// its file, then creates two new rows with state 10 to be downloaded.
			MyLog.d(TAG, "processSms:OUT OF SYNC:smsId:"+vrSms.getId()+ " text="+MyUtils.STR(vrSms.getTxt()));
			MyLog.e(TAG, "processSms" + 
					" smsId=" + vrSms.getId() +
					" DB syncParams:" + vrDbSms.getSyncState() +
					" #atts:" + vrDbSms.numAttachments() + 
					" NEW syncParams:" + vrSms.getSyncState() +
					" #Atts:" + vrSms.numAttachments() );

			vrSms.setSyncState(SyncState.SYNCED);
			vrSms.setLocation(sLocation);
			vrSms.setState(3);
			//Remove old attachments
			String sSmsId = vrSms.getId();
			ArrayList<AttachEntry> attachments = bcmDb.fetchAttachByActArray(sSmsId);
			if( attachments != null && attachments.size()==1) {
				int iAttachId;
				for (AttachEntry ae: attachments) {
					iAttachId = ae.attachid; //Only one
					bcmDb.deleteEntryByAttachID(iAttachId);
					MediaManager.deleteAttachment(ctx, sSmsId, iAttachId);
				}
			}

			// get new attachs
			ArrayList<VRAttachment> alAttachments = vrSms.getAttachments();
			if( alAttachments != null ) {
				for(int k=0; k<alAttachments.size(); ++k ) {
					VRAttachment smsAttachment = alAttachments.get(k);
					AttachEntry aent = new AttachEntry( smsAttachment, sSmsId);
					aent.attachid = bcmDb.getUniqueAttachmentId();
					aent.state = 10; //This will trigger the attachment sync and start an async download
					MyLog.le(TAG, "processSms add attach[" + k+"] smsId="+vrSms.getId()+" attid:" + aent.attachid);
					bcmDb.createAttach(aent);
				}
			}
			bcmDb.updateSms(vrSms.getId(), vrSms);
			BroadcastNewItem(ctx, SyncElement.SMS.name());
			Broadcast(ctx, false, SyncElement.ATTACH.toString());
		}
	}

	public static String getLocationForSMS(String aid, String num, Context ctx){
		// Reads the location stored for the given number, opening and closing the shared BCMDB
		// around that single query.
		String location;
		BCMDB bcmDb = BCMDB.getInstance(ctx);
		bcmDb.open();
		location = bcmDb.getLocationFromNumber(num);
		bcmDb.close();
		return location;
	}

	public static boolean fetchCustomers_NO_UI(Context ctx, boolean bRecentOnly_NOT_USED_YET) {
		// Always requests changes since the last customer sync time, whatever the flag says. Each
		// returned customer is created or updated by address-book id. When business ringtones are
		// enabled, every mobile, home, work and other number is also added to the device address
		// book. Local contacts absent from the response are deleted, but only when the response
		// has at least one customer; an empty list returns false and deletes nothing.
		Broadcast(ctx, true, SyncElement.CONTACTS.toString());
		ArrayList<VRCustomer> arCustomers = new ArrayList<VRCustomer>();
		VRCustomersResponse oCustomersResp;
		long lCurSyncTime = System.currentTimeMillis();
		String sNumber = BCAPreference.getNumber(ctx);
		String sPIN = BCAPreference.getPIN(ctx);
		int iOffset = -1;
		long lMillis = BCAPreference.getLastSyncCustomers(ctx);
		String sLastSync = MyUtils.getISO8601Date(lMillis, true);
		MyLog.d(TAG, "fetchCusts lMillis=" + lMillis + " epoch=" + (lMillis/1000) + " iso8601=" + sLastSync );
		String sAddrBkId = null;
		
		boolean bSuccess = false;
		oCustomersResp = VRRequest.getCustomers(sNumber, sPIN, iOffset, sAddrBkId, sLastSync);
		checkForAuthError(ctx, oCustomersResp);

		
		if (oCustomersResp == null) {
			MyLog.i(TAG, "Failed to fetch customers http error code:"
					+ VRRequest.getLastHttpResponseCode());
			bSuccess = false;
		} else {
			// Every contact written here is stored with type 1, the same type the favorite helpers
			// pass to updateCustomer.
			int iType = 1;
			boolean bEnableCustomRingtone = BCAPreference.getBusinessRingtone(ctx);
			BCMDB bcmDb;
			bcmDb = BCMDB.getInstance(ctx);
			bcmDb.open();
			int idx = 0;
			if (oCustomersResp.isSuccess()) {
				arCustomers = oCustomersResp.getCustomers();
				// Starts as all local contact ids. Each id in the response is removed by value via
				// Integer.valueOf, and whatever remains is deleted after the loop.
				ArrayList<Integer> currentCustomers = bcmDb.fetchAllContactIDs();
				if (MyLog.INFO) {
					int iCustCount = 0;
					if (arCustomers != null)
						iCustCount = arCustomers.size();
					MyLog.i(TAG, "fetchCust:add/update " + iCustCount
							+ " customers");
				}
				if (arCustomers != null && arCustomers.size() > 0) {
					bSuccess = true;
				} else {
					bSuccess = false;
				}
				if (bSuccess) {
					idx = 0;
					// The ringtone preference was read once above and gates the loop below; this
					// constant false is passed to every address-book call.
					final boolean bCheckBusRingtoneSetting = false;
					// The raw contact id is read once before the loop and reused for every number
					// of every customer.
					long lRawContactID = BCAUtils.getRawContactID(ctx);
					ArrayList<String> nums;
					for (VRCustomer vrCustomer : arCustomers) {
						if( currentCustomers != null ) {
							currentCustomers.remove(Integer.valueOf(vrCustomer.getAbId()));
						}

						idx++;
						nums = vrCustomer.getMobile();

						boolean bFound = bcmDb.hasContact(vrCustomer.getAbId(), iType);
						if (!bFound) {
								bcmDb.createContact(vrCustomer, iType);
						} else {
							bcmDb.updateContact(vrCustomer, iType);
						}
						if (bEnableCustomRingtone) {// Custom ringtone for business
															// call logic
							for (String num : nums) {
									BCAUtils.addCustomerToAddressBook(ctx,lRawContactID,bcmDb, num, bCheckBusRingtoneSetting);
							}
							for (String num : vrCustomer.getHome()) {
								BCAUtils.addCustomerToAddressBook(ctx,lRawContactID,bcmDb, num, bCheckBusRingtoneSetting);
							}
							for (String num : vrCustomer.getWork()) {
								BCAUtils.addCustomerToAddressBook(ctx,lRawContactID,bcmDb, num, bCheckBusRingtoneSetting);
							}
							for (String num : vrCustomer.getOther()) {
								BCAUtils.addCustomerToAddressBook(ctx,lRawContactID,bcmDb, num, bCheckBusRingtoneSetting);
							}
						}
					}
					if( currentCustomers != null && !currentCustomers.isEmpty() ) {
						// This deletes anything from BCMDB that's no longer in cloud response
						// Using our DB rows as master, we can then clean-up any contacts that don't have rows anymore
						bcmDb.deleteContactsInternal(currentCustomers);
						// Database rows are deleted first so that the address-book cleanup, which
						// uses these rows as the master list, sees the reduced set.
						BCAUtils.removeOldCustomersFromAddressBook(ctx);
					}
					// Only a successful, non-empty response advances the customer sync time.
					BCAPreference.setLastSyncCustomers(ctx, lCurSyncTime);
				}
			} else {
				MyLog.w(TAG, ":fetchCust:Failed: errcode:"+ oCustomersResp.getErrorCode() + 
						" errmsg:" + oCustomersResp.getErrorMessage());
				bSuccess = false;
			}
			bcmDb.close();
			Broadcast(ctx, false, SyncElement.CONTACTS.toString());
		}

		return bSuccess;
	}

	/**
	 * Stores the settings JSON in preferences and then has VRSettings re-read it. Returns true
	 * only for a non-null, successful response.
	 */
	public static boolean fetchSettings_NO_UI(Context ctx, boolean bForce) {
		boolean bFetched = false;
		VRSettingsResponse oSR;
		oSR = BCARequest.getSettings(ctx);
		checkForAuthError(ctx, oSR);
		if( oSR==null || !oSR.isSuccess() ) {
			MyLog.i(TAG, ":fetchSettings:failed");

		} else {
			JSONObject joSettings = oSR.getSettings();
			BCAPreference.setSettings(ctx, joSettings);

			VRSettings.refresh(ctx);
			bFetched = true;
		}
		return bFetched;
	}

	/**
	 * Succeeds when the response and its JSON body are both present. The JSON is stored in
	 * preferences before CSFGreetings.refresh, so the refresh reads the new data.
	 */
	public static boolean fetchGreetings_NO_UI(Context ctx, boolean bForce) {
		MyLog.d(TAG, "Fetch greeting cALLED");
		String sNumber = BCAPreference.getNumber(ctx);
		String sPIN = BCAPreference.getPIN(ctx);
		boolean bSuccess;
		CSFGreetingListResponse jaGreetings = CSFRequest.greetings(sNumber, sPIN);
		if( jaGreetings==null || jaGreetings.joResp==null ) {
			bSuccess = false;
		} else {
			bSuccess = true;
			BCAPreference.setGreetings(ctx, jaGreetings.joResp);
			CSFGreetings.refresh(ctx);
		}
		return bSuccess;
	}


	/**
	 * Overload that keeps a cached internal copy of the file.
	 */
	public static boolean createAttachment(Context ctx, AttachEntry post) {
		boolean bCacheFiles = true;
		return createAttachment(ctx, post, bCacheFiles);
	}

	/**
	 * The entry gets state 7 before it is inserted, so it goes down the upload path rather than
	 * the download path. With caching on, the file is imported into app storage after the insert.
	 * The import is skipped when the insert failed, and the result is false if either step fails.
	 */
	public static boolean createAttachment(Context ctx, AttachEntry post,
			boolean bCacheFiles) {
		boolean bRetVal;
		post.state = 7; //Going to do our own upload
		BCMDB bcmDb = BCMDB.getInstance(ctx);
		bcmDb.open();
		if (bCacheFiles) {
			File fLocalFile = new File(post.url);
			MediaManager.getMediaType(post.url, fLocalFile);
		}
		bRetVal = bcmDb.createAttach(post);

		bcmDb.close();
		if ( bRetVal && bCacheFiles) {
			//Store an internal version of file
			bRetVal = MediaManager.importFile(ctx, post);
		}
		return bRetVal;

	}

	/**
	 * Stages a note locally with state 3, which getOperationfromState maps to CREATE. If the
	 * linked call has a non-zero address-book id, that id is copied onto the note. The note gets a
	 * random id not yet used locally. With isImmediate, a NOTES CREATE sync is started to push it.
	 */
	public static boolean createNote(Context ctx, VRNote note, boolean isImmediate) {
		boolean retval = false;
		note.setState(3);
		BCMDB bcmDb = BCMDB.getInstance(ctx);
		bcmDb.open();
		if( !MyUtils.isEmpty(note.getActivityId())) {
			MyCall callinfo = bcmDb.fetchCallByCallId(note.getActivityId());
			if( callinfo!=null && callinfo.getAddrBkId()!=0 ) {
				note.setAddrBkId(callinfo.getAddrBkId());
			}
		}
		note.setNoteId(getUniqueNoteId(ctx));
		retval = bcmDb.createNote(note);
		bcmDb.close();
		if( isImmediate ) {
			SyncService.startSyncService(ctx, SyncOperation.CREATE,
					SyncElement.NOTES, "SyncUtils:CreateNote");
		}
		return retval;
	}

	/**
	 * Draws random ints until one has no matching note in the database, and returns that value.
	 * The starting -1 is only a placeholder, so any int, including zero or a negative value, can
	 * come back.
	 */
	private static int getUniqueNoteId(Context ctx) {
		int id;
		boolean isUnique =  false;
		VRNote note;
		Random rand = new Random();
		BCMDB bcmDb = BCMDB.getInstance(ctx);
		bcmDb.open();
		for(id = -1; ;) {
			if( isUnique )
				break;
			id = rand.nextInt();
			note = bcmDb.fetchNoteByNoteId(id);
			if( note == null )
				break;
		}
		bcmDb.close();
		return id;
	}

	/**
	 * Like getUniqueNoteId, but it also requires id > 0, so address-book ids created on the device
	 * are always positive. For example, a draw of -5 is rejected even if no contact uses it. It
	 * works on the BCMDB passed in and does not open or close it.
	 */
	private static int getUniqueAddrBkId(BCMDB bcmDb) {
		int id;
		boolean isUnique =  false;
		VRCustomer customer;
		Random rand = new Random();
		for(id = -1; ;) {
			if( isUnique ) //TODO: add booleanize/check the max addrBkId size as well
				break;
			id = rand.nextInt();
			customer = bcmDb.fetchContactByAddrbkId(id);
			if( customer == null && id>0)
				break;
		}
		return id;
	}

	/**
	 * Only DELETE changes local data: it marks the activity deleted so pushActivityChanges can
	 * send it later. UPDATE does nothing locally. A CALLS end broadcast goes out in every case,
	 * and isImmediate starts an ACTIVITIES UPDATE sync. The result is false for anything but a
	 * successful DELETE.
	 */
	public static boolean updateActivity(Context ctx, SyncOperation sync,
			String actid, int type, boolean isImmediate) {
		boolean retval = false;
		if (sync == SyncOperation.UPDATE) {
		} else if (sync == SyncOperation.DELETE) {
			BCMDB bcmDb = BCMDB.getInstance(ctx);
			bcmDb.open();
			retval = bcmDb.markActivityDeleted(actid, type);
			bcmDb.close();
		}
		Broadcast(ctx, false, SyncElement.CALLS.toString());
		if (isImmediate) {
			SyncService.startSyncService(ctx, SyncOperation.UPDATE,
					SyncElement.ACTIVITIES, "SyncUtils:updateActivity");
		}
		return retval;
	}
	/**
	 * Same shape as updateActivity, but for SMS threads: DELETE marks the thread locally, an SMS
	 * end broadcast follows, and isImmediate starts an SMS UPDATE sync.
	 */
	public static boolean updateSMSThread(Context ctx, SyncOperation sync,
			String threadid, boolean isImmediate) {
		boolean retval = false;
		if (sync == SyncOperation.UPDATE) {
		} else if (sync == SyncOperation.DELETE) {
			BCMDB bcmDb = BCMDB.getInstance(ctx);
			bcmDb.open();
			retval = bcmDb.markSMSdeleted(threadid);
			bcmDb.close();
		}
		Broadcast(ctx, false, SyncElement.SMS.toString());
		if (isImmediate) {
			SyncService.startSyncService(ctx, SyncOperation.UPDATE,
					SyncElement.SMS, "SyncUtils:updateSms");
		}
		return retval;
	}

	/**
	 * Stages the change through the note's state: 2 for UPDATE and 5 for DELETE, which
	 * getOperationfromState turns back into those operations. A deleted note keeps its row until
	 * pushNoteChanges removes it after the server accepts. Any other operation writes nothing and
	 * returns false.
	 */
	public static boolean updateNote(Context ctx, SyncOperation sync,
			VRNote note, boolean isImmediate) {
		boolean retval = false;
		if (sync == SyncOperation.UPDATE) {
			note.setState(2);
			BCMDB bcmDb = BCMDB.getInstance(ctx);
			bcmDb.open();
			retval = bcmDb.updateNote(note);
			bcmDb.close();
		} else if (sync == SyncOperation.DELETE) {
			note.setState(5);
			BCMDB bcmDb = BCMDB.getInstance(ctx);
			bcmDb.open();
			retval = bcmDb.updateNote(note);
			bcmDb.close();
		}
		if (isImmediate) {

			SyncService.startSyncService(ctx, SyncOperation.UPDATE,
					SyncElement.NOTES, "SyncUtils:UpdateNote");
		}
		return retval;

	}
	/**
	 * Applies updateNote to each note without per-note syncs, then starts at most one NOTES sync,
	 * so a batch produces a single push. An empty list returns false but still starts the sync
	 * when isImmediate is true.
	 */
	public static boolean updateNotes(Context ctx, SyncOperation sync,
			ArrayList<VRNote> note, boolean isImmediate) {
		boolean retval = false;
		if (note.size() > 0) {
			retval = true;
			for (VRNote n : note) {
				retval &= updateNote(ctx, sync, n, false);
			}
		} else {
			MyLog.w(TAG, "updateNotes: notes array is empty");
		}
		if (isImmediate) {
			SyncService.startSyncService(ctx, SyncOperation.UPDATE,
					SyncElement.NOTES, "SyncUtils:updateNotes");
		}
		return retval;
	}

	/**
	 * CREATE sets state 3, assigns a fresh positive address-book id, inserts the contact, and on
	 * success adds its numbers to the device address book. UPDATE sets state 2 and DELETE sets
	 * state 5; both go through updateContact, so a deleted contact keeps its row until
	 * pushContactChanges removes it. Every operation starts a CONTACTS UPDATE sync when
	 * isImmediate is set.
	 */
	public static boolean updateCustomer(Context ctx, SyncOperation sync,
			VRCustomer vrCustomer, int iType, boolean isImmediate) {
		boolean retval = false;

		if (sync == SyncOperation.CREATE) {
			vrCustomer.setState(3);
			BCMDB bcmDb = BCMDB.getInstance(ctx);
			int addrbkId;
			addrbkId = getUniqueAddrBkId(bcmDb);
			vrCustomer.setAbId(addrbkId);
			bcmDb.open();
			retval = bcmDb.createContact(vrCustomer, iType);
			if(retval){
				addCustomerNumToInternalContacts(ctx, vrCustomer);
			}
			bcmDb.close();
		} else if (sync == SyncOperation.UPDATE) {
			vrCustomer.setState(2);
			BCMDB bcmDb = BCMDB.getInstance(ctx);
			bcmDb.open();
			retval = bcmDb.updateContact(vrCustomer, iType);
			bcmDb.close();
		} else if (sync == SyncOperation.DELETE) {
			vrCustomer.setState(5);
			BCMDB bcmDb = BCMDB.getInstance(ctx);
			bcmDb.open();
			retval = bcmDb.updateContact(vrCustomer, iType);
			bcmDb.close();
		}
		if (isImmediate) {
			SyncService.startSyncService(ctx, SyncOperation.UPDATE,
					SyncElement.CONTACTS, "SyncUtils:updateCustomer");
		}
		return retval;

	}
	/**
	 * Adds each of the customer's numbers to the device address book, but only when the business
	 * ringtone preference is on. The raw contact id is read once and reused for every number.
	 */
	private static void addCustomerNumToInternalContacts(Context ctx, VRCustomer vc) {
		if( vc != null ) {
			ArrayList<String> nums = vc.getAllNumbers();
			if( nums != null ) {
				long lRawContactID = BCAUtils.getRawContactID(ctx);
				final boolean bCheckBusRingtoneSetting = false;
				boolean bEnableCustomRingtone = BCAPreference.getBusinessRingtone(ctx);
				BCMDB bcmDb = BCMDB.getInstance(ctx);
				bcmDb.open();
				for (String s : nums) {
					if (bEnableCustomRingtone) {
						BCAUtils.addCustomerToAddressBook(ctx,lRawContactID,bcmDb, s, bCheckBusRingtoneSetting);
					}
				}
			}
		}
	}

	/**
	 * The ACTIVITIES sync starts only when the local write succeeded and isImmediate is true;
	 * every other combination goes to the error log.
	 */
	public static void updateMessageState(Context context, String actId, int state, boolean isImmediate) {
		boolean retval = BCAUtils.setMessageState(context, actId, state);
		if( retval && isImmediate ) {
			SyncService.startSyncService(context, SyncOperation.UPDATE,	SyncElement.ACTIVITIES, "ActicityListAct:PushMessageState");
		} else {
			MyLog.e(TAG, "UpdatemessageState failed with flying colors... "+"" +
					" actid: "+actId + " state: "+state);
		}
	}

	/**
	 * Flips the favorite flag: 0 becomes 1 and any other value becomes 0. The change is staged
	 * through updateCustomer with type 1. An unknown customer id returns false.
	 */
	public static boolean toggleCustomerFavorite(Context ctx, int custId, boolean isImmediate) {
		boolean retval = false;
		BCMDB bcmDb = BCMDB.getInstance(ctx);
		bcmDb.open();
		VRCustomer vc = bcmDb.fetchContactByAddrbkId(custId);
		if( vc!= null ) {
			int fav = vc.getFavorite();
			vc.setFavorite(fav==0?1:0);
			retval = updateCustomer(ctx, SyncOperation.UPDATE, vc, 1, isImmediate);
		}
		return retval;
	}
	/**
	 * Like toggleCustomerFavorite, but sets the flag to 1 or 0 from makefav instead of flipping
	 * it.
	 */
	public static boolean setCustomerFavorite(Context ctx, int custId, boolean makefav, boolean isImmediate) {
		boolean retval = false;
		BCMDB bcmDb = BCMDB.getInstance(ctx);
		bcmDb.open();
		VRCustomer vc = bcmDb.fetchContactByAddrbkId(custId);
		if( vc!= null ) {
			vc.setFavorite(makefav?1:0);
			retval = updateCustomer(ctx, SyncOperation.UPDATE, vc, 1, isImmediate);
		}
		return retval;
	}

	//All like, note changes etc. must happen first locally to stage the
	//changes. Somebody must sync to push the changes into the cloud
	public static boolean pushAllPendingChanges(Context applicationContext) {
		 // Pushes notes, activity deletions, contacts, message states and local SMS in that order.
		 // &= keeps running later pushes after a failure. The force-SMS-sync flag ends up true
		 // when any of these failed, not only the SMS push.
		 boolean retval = pushNoteChanges(applicationContext);
		 if(MyLog.DEBUG && !retval) MyLog.le(TAG, "Push Notes Failed");
		 retval &= pushActivityChanges(applicationContext);
		 if(MyLog.DEBUG && !retval) MyLog.le(TAG, "Push Act Failed");
		 retval &= pushContactChanges(applicationContext);
		 if(MyLog.DEBUG && !retval) MyLog.le(TAG, "Push Contact Failed");
		 retval &= pushMessageStateChanges(applicationContext);
		 if(MyLog.DEBUG && !retval) MyLog.le(TAG, "Push Msg State Failed");
		 if(MyLog.DEBUG && !retval) MyLog.le(TAG, "Push Attach Failed");
		 retval &= pushLocalSms(applicationContext);
		 if(MyLog.DEBUG && !retval) MyLog.le(TAG, "Push SMS Failed");
		 BCAPreference.setForceSyncSms(applicationContext, !retval);
		 return retval;
	}
	/**
	 * Pushes only local SMS and their attachments, and sets the force-SMS-sync flag from that
	 * single result.
	 */
	public static boolean pushAllPendingSmsChanges(Context applicationContext){
		 boolean bSuccess = pushLocalSms(applicationContext);
		 BCAPreference.setForceSyncSms(applicationContext, !bSuccess);
		 if(MyLog.DEBUG && !bSuccess) MyLog.le(TAG, "Push SMS Failed");
		 return bSuccess;
	}

	/**
	 * For each message with a pending state change, sends "New" for state 3 and "Read" for
	 * anything else. A message's local sync flag is reset only while every push so far has
	 * succeeded. After the first failure, later messages are still sent but keep their flags, so
	 * they are pushed again next time.
	 */
	public static boolean pushMessageStateChanges(Context context) {
		boolean retval = true, resp;
		VRActivity v;
		String sNumber, sPIN;
		BCMDB bcmDb = BCMDB.getInstance(context);
		bcmDb.open();
		sNumber = BCAPreference.getNumber(context);
		sPIN = BCAPreference.getPIN(context);
		ArrayList<VRActivity> msgs = bcmDb.fetchChangedMessages();
		if( msgs != null && !msgs.isEmpty() ) {
			VvmUpdateMessageResponse r;
			for (VRActivity v2 : msgs) {
				v = v2;
				r = VvmRequest.updateMessage(sNumber, sPIN, v.getMsgId(), v.getMessageState()==3 ?"New":"Read", false);
				resp = r != null && r.getSuccess();
				retval &= resp;
				if( retval ) {
					retval &= bcmDb.resetSyncParam(v.getMsgId());
				}
			}
		}
		return retval;
	}

	/**
	 * Runs three phases. New notes are created one at a time and the accepted ones are handed over
	 * together. Deleted notes are compiled into one request string and sent in a single call.
	 * Changed notes are sent as one request per color "0", "1" and "2". Rows are reset or removed
	 * only for notes the server accepted, so rejected ones keep their state for the next push. A
	 * rejected server call does not lower retval; only the database bookkeeping does.
	 */
	public static boolean pushNoteChanges(Context applicationContext) {
		boolean retval = true;
		boolean result;
		BCMDB bcmDb = BCMDB.getInstance(applicationContext);
		bcmDb.open();
		// Sync all the New notes
		boolean isNew = false, isUpdate = false, isDelete = false;
		ArrayList<VRNote> newnotes = bcmDb.fetchNewNotes();
		ArrayList<VRNote> workinglist = new ArrayList<VRNote>();
		if (newnotes != null && newnotes.size() > 0) {
			isNew = true;
			workinglist.clear();
			for (VRNote n : newnotes) {
				result = BCAUtils.createNoteOnServer(applicationContext, n);
				if( result ) {
					workinglist.add(n);
				}
				MyLog.i(TAG, "pushNoteChanges  We don't need to update the call here");
			}
		}
		if(!workinglist.isEmpty() &&  isNew) {
			retval&=bcmDb.handlePushedNewNotes(workinglist);
		}

		// Now lets sync the new deletes
		ArrayList<VRNote> notes = bcmDb.fetchDeletedNotes();
		workinglist.clear();
		if (notes != null && notes.size() > 0) {
			isDelete = true;
			String compiledrequest = "";
			for (VRNote n : notes) {
				// Each note's operation comes from its state via getOperationfromState, so a
				// state-5 note is sent as DELETE in the compiled string.
				compiledrequest += BCAUtils.compileNoteRequest(Integer.toString(n.getNoteId()), getOperationfromState(n.getState()),n.getColor());
			}
			result = BCAUtils.deleteNoteOnServer(applicationContext, compiledrequest);
			if( result ) {
				workinglist.addAll(notes);
			}
		}
		if(!workinglist.isEmpty() &&  isDelete) {
			retval&=bcmDb.removePushedDeletes(workinglist);
		}
		
		// Changed notes are fetched color by color, so each request carries only one color. For
		// example, three notes colored 0, 0 and 2 produce two requests. These updates travel
		// through the same deleteNoteOnServer call, with each note's operation inside the compiled
		// string.
		String[] colors = {"0", "1", "2"};
		// Lets Sync the State Updates
		notes = new ArrayList<VRNote>();
		ArrayList<VRNote> pushedNotes = new ArrayList<VRNote>();
		workinglist.clear();
		for (int i = 0; i < colors.length; i++) {
			notes = bcmDb.fetchChangedNotes(colors[i]);
			if (notes != null && notes.size() > 0) {
				isUpdate = true;
				String compiledrequest = "";
				for (VRNote n : notes) {
					pushedNotes.add(n);
					compiledrequest += BCAUtils.compileNoteRequest(Integer.toString(n.getNoteId()), getOperationfromState(n.getState()), n.getColor());
				}
				result = BCAUtils.deleteNoteOnServer(applicationContext, compiledrequest);
				if( result ) {
					workinglist.addAll(notes);
				}
			}
		}
		if(!workinglist.isEmpty() &  isUpdate) {
			retval&=bcmDb.resetNotesPushState(workinglist);
		}
		bcmDb.close();
		return retval;
	}

	/**
	 * Sends every locally deleted activity id in one request, and removes them locally only if
	 * that request succeeded. With nothing to delete it returns true. A CALLS end broadcast is
	 * sent either way, and fetchCalls_NO_UI aborts its fetch when this returns false.
	 */
	public static boolean pushActivityChanges(Context applicationContext) {
		boolean retval = true;
		BCMDB bcmDb = BCMDB.getInstance(applicationContext);
		bcmDb.open();
		ArrayList<String> notes = bcmDb.fetchDeletedActivities();
		if (notes != null && notes.size() > 0) {
			retval &= BCARequest.deleteActivities(applicationContext, notes);
			if( retval ) {
				retval&=bcmDb.removeDeletedActivities(notes);
			}
		}
		Broadcast(applicationContext, false, SyncElement.CALLS.toString());
		bcmDb.close();
		return retval;
	}

	/**
	 * Deletes marked SMS threads with one request each. After the first failure retval stays
	 * false: the remaining threads are still requested on the server but are no longer removed
	 * locally. Broadcasts the CALLS element when done.
	 */
	public static boolean pushSMSChanges(Context applicationContext){
		boolean retval = true;
		BCMDB bcmDb = BCMDB.getInstance(applicationContext);
		bcmDb.open();
		ArrayList<String> notes = bcmDb.fetchAllDeletedSMSThreads();
		if (notes != null && notes.size() > 0) {
			for (String n : notes) {
				retval &= BCARequest.deleteSMSThread(applicationContext, n);
				if( retval ) {
					retval&=bcmDb.deleteSmsThread(n);
				}
			}
		}
		Broadcast(applicationContext, false, SyncElement.CALLS.toString());
		bcmDb.close();
		return retval;
	}

	public static boolean pushLocalSms(Context applicationContext) {
		// Uploads pending attachments first, and if that reports any failure, sends no SMS and
		// returns false, so a message never goes out before its attachments have handles. Each
		// LOCAL SMS that has not passed the five-minute limit in smsHasFailed is then sent with
		// its attachment handles. Any send failure triggers an offers refresh.
		boolean bSent = false;
		//This function will need upgrading for updates too...
		if (pushLocalAttachments(applicationContext)) {
			BCMDB bcmDb = BCMDB.getInstance(applicationContext);
			bcmDb.open();
			bSent = true;

			ArrayList<VRSms> alSms = bcmDb.fetchAllLocalSms();
			if (alSms != null && !alSms.isEmpty()) {
				String sFrom, sMessage, sThreadId, sLocalSmsId;
				for (VRSms vrSms : alSms) {
					sLocalSmsId = vrSms.getId();
					if( smsHasFailed(bcmDb, sLocalSmsId) ) {
						continue;
					}

					// The sender is the stored AANUM, read again for every message.
					sFrom = BCAPreference.getAANUM(applicationContext);
					sThreadId = vrSms.getThreadId();
					sMessage = vrSms.getTxt();

					ArrayList<AttachEntry> attachments = bcmDb.fetchAttachByActArray(sLocalSmsId);
					ArrayList<String> alAttachmentHandles = new ArrayList<String>();
					if (attachments != null && !attachments.isEmpty()) {
						for (AttachEntry ae : attachments) {
							// An attachment with no handle is left out of the send rather than
							// blocking it, and the message goes with the remaining handles.
							if (MyUtils.isEmpty(ae.handle)) {
								if( MyLog.ERROR ) MyLog.e(TAG, "pushLocalSms empty handle");
							} else {
								alAttachmentHandles.add(ae.handle);
							}
						}
					}
					bSent &= BCAUtils.sendLocalSms(applicationContext, sLocalSmsId, sThreadId, sFrom, sMessage, alAttachmentHandles);
				}
			}// if(alSms)
			if( bSent ) {
				Broadcast(applicationContext, false, SyncElement.SMS.name());
			} else { //Sync offers to make sure we are paid up by this point, if we are out of money
				fetchOffers_NO_UI(applicationContext);
			}
			bcmDb.close();
		}
		return bSent;
	}

	//Marks a LOCAL sms as failed once it is more than 5 minutes old
	public static boolean smsHasFailed(BCMDB bcmDb, String sSmsId) {
		// Returns true only for a LOCAL SMS whose date epoch is more than 300 seconds before now;
		// that message is switched to LOCAL_FAILED and each of its attachments to state 9. For
		// example, created at epoch 1000 and checked at 1301 gives 301, so it fails; checked at
		// 1300 it does not. A missing id, missing row or non-LOCAL state returns false.
		if( MyUtils.isEmpty(sSmsId) ) {
			MyLog.e(TAG, "smsHasFailed:invalid smsId=" + MyUtils.STR(sSmsId));
			return false;
		}

		VRSms vrsms = bcmDb.fetchSms(sSmsId);
		if( vrsms == null ) {
			MyLog.e(TAG, "smsHasFailed:not found:smsId=" + MyUtils.STR(sSmsId));
			return false;
		}

		SyncConstants.SyncState syncState = vrsms.getSyncState();
		if( syncState != SyncConstants.SyncState.LOCAL ) {
			MyLog.e(TAG, "smsHasFailed:sms is not LOCAL skipping smsId=" + MyUtils.STR(sSmsId));
			return false;
		}
		long lAttachSize = 0;
		String sAttachType = null;
		long lCreateDateEpoch = vrsms.getDateEpoch();
		long lNowEpoch = System.currentTimeMillis() / 1000;
		long lDelta = lNowEpoch - lCreateDateEpoch;
		if( lDelta > 300 ) {
			bcmDb.setSmsSyncParam(sSmsId, SyncConstants.SyncState.LOCAL_FAILED);
			ArrayList<AttachEntry> attachments = bcmDb.fetchAttachByActArray(sSmsId);
			if(attachments != null) {
				for( AttachEntry ae : attachments ) {
					lAttachSize = ae.size;
					sAttachType = ae.type;
					int iAttachId = ae.attachid;
					bcmDb.updateAttachState(iAttachId, 9);
				}
			}
			MyLog.e(TAG, "smsHasFailed:failed: sms age=" + (lDelta) + "secs attachment size=" + lAttachSize + " type="+ MyUtils.STR(sAttachType));
			return true;
		}
		return false;
	}
	public static boolean retryLocalSms(Context ctx, BCMDB bcmDb, String sSmsId) {
		// Undoes smsHasFailed. Only a LOCAL_FAILED message is set back to LOCAL with date -1
		// passed through, and its attachments go back to state 7, the upload state used by
		// createAttachment. A recent SMS sync is then started so the message is pushed again.
		if( MyUtils.isEmpty(sSmsId) ) {
			MyLog.e(TAG, "retryLocalSms invalid smsId=" + MyUtils.STR(sSmsId));
			return false;
		}
		VRSms vrsms = bcmDb.fetchSms(sSmsId);
		if( vrsms == null ) {
			MyLog.e(TAG, "retryLocalSms not found:smsId=" + MyUtils.STR(sSmsId));
			return false;
		}
		SyncConstants.SyncState syncState = vrsms.getSyncState();
		if( syncState != SyncConstants.SyncState.LOCAL_FAILED ) {
			MyLog.e(TAG, "retryLocalSms is not FAILED skipping smsId=" + MyUtils.STR(sSmsId));
			return false;
		}
		long lEpochDate = -1;
		bcmDb.setSmsSyncParamAndDate(sSmsId, SyncConstants.SyncState.LOCAL, lEpochDate);
		ArrayList<AttachEntry> attachments = bcmDb.fetchAttachByActArray(sSmsId);
		if(attachments!=null) {
			for( AttachEntry ae : attachments ) {
				int iAttachId = ae.attachid;
				bcmDb.updateAttachState(iAttachId, 7);
			}
		}
		MyLog.d(TAG, "retryLocalSms: smsid=" + MyUtils.STR(sSmsId));
		SyncService.syncRecentSms(ctx, "RetrySms");
		return true;
	}

	public static boolean pushLocalAttachments(Context ctx) {
		// Uploads every attachment the database lists for upload, skipping those whose SMS has
		// just been marked failed. Entries whose file is missing or reads as empty are deleted. A
		// successful upload stores the returned handle with state 8, and pushLocalSms later reads
		// that handle. A failed upload sets retval false and moves on. An exception is logged
		// without changing retval.
		BCMDB bcmDb;
		bcmDb = BCMDB.getInstance(ctx);
		bcmDb.open();
		boolean retval = true;
		VRUploadFileResponse resp;
		ArrayList<AttachEntry> attachs = bcmDb.fetchAttachmentsToUpload();
		if( attachs != null && !attachs.isEmpty() ) {
			for(AttachEntry ae : attachs) {
				try {

					String sSmsId = ae.aid;
					if( smsHasFailed(bcmDb, sSmsId) == true ) {
						continue;
					}

					File f = new File(ae.url);
					long lSize = f.length();
					MyLog.le(TAG, "File size " + lSize );
					// Emptiness is judged by getFileSize, which opens the file and reads
					// available(), so a file that cannot be opened also counts as empty and its
					// entry is deleted.
					if( f==null || ( f!=null && !f.exists()) || (f!=null&&(getFileSize(f)<=0)) ) {
						MyLog.e(TAG, "File size is zero or invalid!!!, skipping this attach: " + f.getAbsolutePath() );
						bcmDb.deleteEntry(ae);
						continue;
					}
					String sLogin = BCAPreference.getNumber(ctx);
					String sPin = BCAPreference.getPIN(ctx);
					VRUploadFile params = new VRUploadFile();

					params.uri = Uri.parse(ae.url);
					params.name = ae.name;
					params.partname = "attach";
					if( ae.mime!=null ) {
						params.type = ae.mime;
					} else {
						params.type = (ae.type!=null)? ae.type : "";
					}
					resp = VRRequest.uploadFile(sLogin, sPin, params);
					if( resp==null || !resp.isSuccess() || resp.getResponse()==null ) {
						retval = false;
						continue;
					}

					//Update local record with handle
					retval &= bcmDb.updateHandleAndState(ae.attachid, resp.getResponse().handle, 8);
				} catch(Exception e) {
					MyLog.e(TAG, "Verifying file state failed.. exception: " + e.toString() );
				}
			}
		}
		bcmDb.close();
		return retval;
	}
	
	/**
	 * Opens the file through a file URL and returns the stream's available() count. Any exception
	 * gives 0, and the stream is closed in finally whether or not reading succeeded.
	 */
	private static int getFileSize(File f) {
		InputStream stream = null;
		int retval = 0;
		try {
			URL url = f.toURI().toURL();
			stream = url.openStream();
			retval = stream.available();
		} catch (MalformedURLException e) {
			MyLog.e(TAG, "Error forming size: " + e.toString() );
		} catch (IOException e) {
			MyLog.e(TAG, "Error forming size: " + e.toString() );
		} catch (Exception e) {
			MyLog.e(TAG, "Error forming size: " + e.toString() );
		} finally {
			try {
				if( stream != null ) stream.close();
			} catch (IOException e) {
				MyLog.e(TAG, "Error closing stream: " + e.toString() );
			}
		}
		return retval;
	}

	public static SyncOperation getOperationfromState(int state) {
		
		// Maps staging states to operations: 3 to CREATE, 2 to UPDATE, 5 to DELETE, and any other
		// value to FETCH. createNote, updateNote and updateCustomer stage changes with these same
		// numbers.
		return (state == 3) ? SyncOperation.CREATE
				: (state == 2) ? SyncOperation.UPDATE
						: (state == 5) ? SyncOperation.DELETE
								: SyncOperation.FETCH;
	}

	public static void startContactPush(Context applicationContext) {
		// Starts a CONTACTS UPDATE sync under the same tag that updateCustomer uses.
		SyncService.startSyncService(applicationContext, SyncOperation.UPDATE,
				SyncElement.CONTACTS, "SyncUtils:updateCustomer");
	}
	
	public static void startFullSync(Context applicationContext, String sTag) {
		// Starts a FETCH of every element, tagged with the caller's label.
		SyncService.startSyncService(applicationContext, SyncOperation.FETCH,
				SyncElement.ALL, sTag);
	}


public static boolean pushContactChanges(Context applicationContext) {
	// Runs three phases like pushNoteChanges, but with one request per contact. New contacts are
	// created, deleted ones are removed on the server and then locally, followed by an
	// address-book cleanup, and changed ones are sent with createUpdateContactOnServer. Only
	// contacts the server accepted have their rows handled or their push state reset.
	boolean retval = true, result;
	BCMDB bcmDb = BCMDB.getInstance(applicationContext);
	bcmDb.open();
	boolean isNew = false, isUpdate = false, isDelete= false;
	ArrayList<VRCustomer> newcontacts = bcmDb.fetchNewContacts();
	ArrayList<VRCustomer> workinglist = new ArrayList<VRCustomer>();
	if(newcontacts != null && newcontacts.size()>0)
	{
		isNew = true;
		workinglist.clear();
		for(VRCustomer c : newcontacts){
			result = BCAUtils.createUpdateContactOnServer(applicationContext, c);
			if( result ) {
				workinglist.add(c);
			}
		}
	}
	if(!workinglist.isEmpty() &&  isNew) {
		retval&=bcmDb.handlePushedNewContacts(workinglist);
	}
	if(MyLog.DEBUG && !retval) MyLog.le(TAG, "Push Ctt New Failed");
	
	ArrayList<VRCustomer> contacts = bcmDb.fetchDeletedContacts();
	workinglist.clear();
	if( contacts != null && contacts.size() > 0 ){
		isDelete = true;
		for( VRCustomer c : contacts ){
			result = BCAUtils.deleteContactOnServer(applicationContext, c);
			if( result ) {
				workinglist.add(c);
			}
		}
	}
	if(!workinglist.isEmpty() &&  isDelete) {
		retval&=bcmDb.removePushedDeleteContacts(workinglist);
		BCAUtils.removeOldCustomersFromAddressBook(applicationContext);
	}
	if(MyLog.DEBUG && !retval) MyLog.le(TAG, "Push Ctt Deleted Failed");

	contacts = bcmDb.fetchChangedContacts();
	workinglist.clear();
	if( contacts != null && contacts.size() > 0 ){
		isUpdate = true;
		for( VRCustomer c : contacts ){
			result = BCAUtils.createUpdateContactOnServer(applicationContext, c);
			MyLog.le(TAG, "Push Ctt internal failed : " + c.getFileAs() );
			if( result ) {
				workinglist.add(c);
			}
		}
	}
	if(!workinglist.isEmpty() &&  isUpdate) {
		retval&=bcmDb.resetContactPushState(workinglist);
		if(MyLog.DEBUG && !retval) MyLog.le(TAG, "Push Ctt internal db upd : " );
	}
	if(MyLog.DEBUG && !retval) MyLog.le(TAG, "Push Ctt Updated Failed");
	bcmDb.close();
	return retval;
}

public static boolean retrieveAnnouncement(Context ctx, String ext, String filename,MediaGetter.MediaDownloadProgress mprog){
	// Downloads the greeting audio for ext into filename. A null URL while the last CSF response
	// code is 200 counts as done: the progress listener is told the file is complete without any
	// download. A null URL with any other code returns false. Otherwise the existing file at the
	// target path is deleted and a fresh download starts, reporting through mprog.
	boolean retval = true;
	String url = BCARequest.getGreetingUrl(ctx,ext);
	if(url == null ){
		if(CSFRequest.getLastResponseCode() == 200){
			if( mprog != null )
				mprog.setDownloadComplete(new File(filename));
		}else
			retval = false;
	}else{
		// This first getter only supplies the complete target path so the old file can be deleted,
		// with any error ignored; a second getter performs the download.
		final MediaGetter dget = new MediaGetter( ctx, url, filename, "announcementfolder" );
		if( dget != null ) {
			try {
				File f = new File(dget.getCompleteFilePath());
				f.delete();
			} catch( Exception e ) {}
		}
		if ( !MyUtils.isEmpty(url) ) {
			MediaGetter mget = new MediaGetter( ctx, url, filename, "announcementfolder" );
			if(mprog != null)
				mget.setDownloadProgress(mprog);
			mget.startDownload();
		} else {
			MyLog.d(TAG, "Url is empty:nothing to get...");
			retval = false;
		}
	}
	return retval;
}


	public static boolean saveGreetingOnServer(Context ctx, File file, String id) {
		// Reads the whole file into an array sized by available() and sends it with the greeting
		// id. On an IOException the array stays null and the request is still made. Returns the
		// response's success flag, or false for a null response.
		byte[] abAudio =null;
		String sNumber = BCAPreference.getNumber(ctx);
		String sPIN = BCAPreference.getPIN(ctx);
		try {
			FileInputStream fis=new FileInputStream(file);
			BufferedInputStream br=new BufferedInputStream(fis);
			abAudio=new byte[br.available()];
			br.read(abAudio);
			br.close();
		} catch(IOException e){
			MyLog.e(TAG, "exception uploading greeting: " + id + " exc: "+ e.getMessage());
		}
		CSFCreateUpdateGreetingResponse resp = CSFRequest.createUpdateGreeting(sNumber, sPIN, abAudio, id);
		return (resp!=null)?resp.getSuccess():false;
	}


/**
 * Checks in the background whether the account is registered, returning 1 for yes and 0 for no.
 * For 0, AreaCodeSelectionActivity opens in number-selection mode; for 1, a RegisterTask runs. As
 * an inner class, it can only be created through a BcmSyncUtils instance.
 */
public class GetOffersTask extends AsyncTask<Void, Void, Integer> {
	Activity mActivity = null;

	public GetOffersTask(Activity ctx) {
		mActivity = ctx;
	}

	@Override
	protected void onPreExecute() {
		BCAUtils.showLoadingDialog(mActivity.getFragmentManager(), "Please wait...");
	}

	@Override
	protected void onPostExecute(Integer nRegResult) {
		BCAUtils.dismissLoadingDialog();
		if (nRegResult == 0) {
			// Not registered yet: let the user pick a number first
			Intent intent3 = new Intent().setClass(mActivity, AreaCodeSelectionActivity.class);
			intent3.putExtra("num_select_mode", true);
			intent3.putExtra("num_select_number", "0000000000");
			mActivity.startActivity(intent3);
			cancel(true);
		} else {
			RegisterTask task = new RegisterTask(mActivity);
			task.execute((Void[]) null);
		}
	}

	@Override
	protected Integer doInBackground(Void... params) {
		return BCAUtils.isAccountRegistered(mActivity) ? 1 : 0;
	}
}

public class RegisterTask extends AsyncTask<Void, Void, Integer> {
	/**
	 * Registers the account, with an optional chosen number, and routes the user afterwards. Any
	 * non-negative result counts as success, with 1 taking the ActivitySwitchController path and
	 * other values the walkthrough. A negative result shows either the account wall or an error
	 * dialog.
	 */
	Activity mActivity = null;
	String number = "";

	public RegisterTask(Activity activity) {
		mActivity = activity;
	}
	public RegisterTask(Activity activity, String num) {
		mActivity = activity;
		number = num;
	}

	@Override
	protected void onPreExecute() {
		BCAUtils.showLoadingDialog(mActivity.getFragmentManager(), "Please wait...");
	}

	@Override
	protected void onPostExecute(Integer nRegResult) {
		BCAUtils.dismissLoadingDialog();
		try{
			// On success, push is initialised with force, device contacts are cleaned up and
			// recreated, and then the next screen is chosen from the result.
			if( nRegResult >= 0 ) {
				final boolean bForce = true;
				BCAUtils.initPush(mActivity, bForce);
				BCAUtils.cleanupContacts(mActivity);
				BCAUtils.createContact(mActivity);
				MyLog.d(TAG, "RegisterTask: onPostExecute: nRegResult=" + nRegResult);
				MyLog.d(TAG, "RegisterTask: Starting next activity...");
				if (nRegResult == 1) {
					ActivitySwitchController.startNextActivity(mActivity,
							3);
				} else {
					Intent intent4 = new Intent(mActivity,
							WalkThroughActivity.class);
					mActivity.startActivity(intent4);
				}
			} else {
				// A "badcid" CID state opens the account wall. Anything else shows an error dialog
				// whose button finishes the calling activity.
				String sCIDstate = BCAPreference.getCIDstate(mActivity);
				MyLog.d(TAG, "RegisterTask:onPostExecute: sCIDstate=" + sCIDstate);
				if (MyUtils.isEqual(sCIDstate, "badcid")) {
					AccountWallActivity accountWallActivity = new AccountWallActivity(
							mActivity);
					accountWallActivity.display(null, null, true, null, null);
				} else {
					ErrorDialog dlg = ErrorDialog.getInstance(mActivity,
							1, null,
									new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									mActivity.finish();
								}
							});
					dlg.show(mActivity.getFragmentManager(), TAG);
				}
			}
		}catch(Exception e){
			MyLog.e(TAG, "onPostEx error e:" + e);
		}
	}

	@Override
	protected Integer doInBackground(Void... params) {
		// A full FETCH of every element is scheduled from the background thread as soon as
		// registration succeeds, before the UI step runs; BCM preferences are loaded only when the
		// result is 1.
		int nRegResult = BCAUtils.register(mActivity, number);
		if (nRegResult >= 0) {
			MyLog.i(TAG, "doInBackground: let's schedule a full refresh");
			SyncService.startSyncService(mActivity, SyncOperation.FETCH,
					SyncElement.ALL, "StartupAct:RegTask:doInBackgrnd");
			if (nRegResult == 1)
				BCAUtils.getBcmPrefs(mActivity);
		}
		return nRegResult;
	}
}

/**
 * If the context implements IRunAsync, its runAsync replaces the default settings save and its
 * done receives the result. Otherwise the current VRSettings are saved to the server. The context
 * must be an Activity for the loading and error dialogs. A failure shows an error built from the
 * last VR response code; success with closeAfter finishes the activity.
 */
public class SaveSettingsTask extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = "SaveSettingsTask";
	Context context;
	boolean closeAfter = false;

	//context is the caller's, and will receive the callback:
	public SaveSettingsTask(Context c) {
		context = c;
	}
	public SaveSettingsTask(Context c, boolean closeAfter) {
		context = c;
		this.closeAfter = closeAfter;
	}

	@Override
	protected void onPreExecute() {
		MyLog.i(TAG, "onPreExecute");
		BCAUtils.showLoadingDialog(((Activity) context).getFragmentManager(), "Please wait...");
	}

	@Override
	protected void onPostExecute(Boolean bResult) {
		MyLog.d(TAG, "onPostExecute: result" + bResult);
		BCAUtils.dismissLoadingDialog();
		if( context!=null &&  context instanceof IRunAsync ) {
			((IRunAsync)context).done(bResult);
		}
		if( bResult==false ) {
			MyLog.e(TAG, "failed save");
			ErrorDialog dlg = ErrorDialog.getInstance(context, AndroidUtils.interpretLastResponseCode(VRRequest.getLastResponseCode()), null,null);
			dlg.show(((Activity) context).getFragmentManager(), TAG);
		} else {
			if (closeAfter && context!=null) {
				((Activity)context).finish();
			}
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		MyLog.d(TAG, "doInBack");
		if(context!=null && context instanceof IRunAsync ) {
			return ((IRunAsync)context).runAsync();
		}
		return BCAUtils.saveSettingsOnServer(context, VRSettings.getSettings(context));
	}
}

/**
 * Uploads a greeting file in the background. On success it flags greetings as having an
 * outstanding update and, when a positive anticipated version and settings exist, records that
 * expected version. It then renames the local file to carry the new version, and with closeAfter
 * clears the cached greetings and finishes the activity.
 */
public class SaveGreetingTask extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = "SaveGreetingTask";
	Context context;
	boolean closeAfter = false;
	File file =  null;
	String id = "";
	ProgressDialog m_dialogProgress = null;
	/**
	 * Stays -1 until setAnticipatedVersion is called. A value of 0 or less skips the
	 * expected-version update but is still appended during the file rename.
	 */
	int anticipatedVersion = -1;

	public SaveGreetingTask(Context c, boolean closeAfter, File file, String id) {
		context = c;
		this.closeAfter = closeAfter;
		this.file = file;
		this.id = id;
	}
	/**
	 * Must be called before execute(), because both doInBackground and the rename in onPostExecute
	 * read this value.
	 */
	public void setAnticipatedVersion(int ver) {
		this.anticipatedVersion = ver;
	}

	@Override
	protected void onPreExecute() {
		MyLog.i(TAG, "onPreExecute");
		m_dialogProgress = ProgressDialog.show(context, "", "Saving ...", true);
	}

	@Override
	protected void onPostExecute(Boolean bResult) {
		MyLog.d(TAG, "onPostExecute: result" + bResult);
		if (m_dialogProgress != null) {
			try {
				m_dialogProgress.dismiss();
			} catch (Exception ex) {
				MyLog.d(TAG, "Couldn't dismiss dialog e:" + ex);
			}
		}
		if( bResult==false ) {
			MyLog.e(TAG, "failed save");
			BCAUtils.showErrorDialog(((Activity) context), AndroidUtils.interpretLastResponseCode(VRRequest.getLastResponseCode()), "SaveGreetings");
		} else {
			//Rename the local file so its version suffix carries the anticipated version
			String existingfilename = file.getAbsolutePath();
			if(!MyUtils.isEmpty(existingfilename)){
				// The path is split on '*' and only the first piece is kept. For example,
				// "/x/greet*2" with anticipated version 3 becomes "/x/greet*3", while a path
				// without '*' is left as it is.
				String[] split = existingfilename.split("\\*");
				if(split.length > 1){
					String newfilename = split[0];
					newfilename = newfilename + "*" +anticipatedVersion;
					file.renameTo(new File(newfilename));
					MyLog.d(TAG, "MyLog filerename swap: "+ newfilename);
				}
			}
		}
		if (bResult && closeAfter && context!=null) {
			CSFGreetings.greetings = null;
			((Activity)context).finish();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		MyLog.d(TAG, "doInBack");
		boolean state = saveGreetingOnServer(context, file, id);
		if(state){			
			MyGreetings mygreetings = CSFGreetings.getGreetings(context);
			if( mygreetings!=null ) {
				mygreetings.setOutstandingUpdate(true);
				if (state && anticipatedVersion>0) {
					MySettings mysettings = VRSettings.getSettings(context);
					if (mygreetings != null && mysettings != null && anticipatedVersion > 0) {
						mygreetings.setOutstandingUpdate(true);
						mygreetings.setExpectedGreetVersion(anticipatedVersion);
					}
				}
			}
		}
		return state;
	}
}


	/**
	 * Chooses the IRunAsync target in priority order: the explicit other, then the fragment, then
	 * the context. It runs that target's runAsync in the background and passes the result to the
	 * same target's done. With no target, or when runAsync throws, the result is false. The
	 * loading dialog appears only when isBlocking is set, but dismissal is always attempted.
	 */
	public class BcmRunAsyncTask extends AsyncTask<Void, Void, Boolean> {
		Context mCtx = null;
		boolean isBlocking = false;
		Fragment m_fragment = null;
		IRunAsync other = null;

		public BcmRunAsyncTask(Context ctx, Fragment fragment, boolean isBlocking) {
			mCtx = ctx;
			m_fragment = fragment;
			this.isBlocking = isBlocking;
		}
		public BcmRunAsyncTask(Context ctx, boolean isBlocking) {
			mCtx = ctx;
			this.isBlocking = isBlocking;
		}
		public BcmRunAsyncTask(Context ctx, IRunAsync o) {
			mCtx = ctx;
			other = o;
		}
		public BcmRunAsyncTask(Context ctx, boolean isBlocking, boolean closeAfter) {
			mCtx = ctx;
			this.isBlocking = isBlocking;
		}

		@Override
		protected void onPreExecute() {
			if( isBlocking ) {
				BCAUtils.showLoadingDialog(((Activity) mCtx).getFragmentManager(), "Please wait...");
			}
		}

		@Override
		protected void onPostExecute(Boolean bResult) {
			try {
				BCAUtils.dismissLoadingDialog();
				if( other!=null ) {
					other.done(bResult);
				} else if (m_fragment!=null && m_fragment instanceof IRunAsync ) {
					((IRunAsync)m_fragment).done(bResult);
				} else if(mCtx instanceof IRunAsync ) {
					((IRunAsync)mCtx).done(bResult);
				}
			} catch(Exception e) {
				MyLog.e(TAG, "AsyncTask POSTEXEC FAILED: "+ MyUtils.getStackTrace(e, true) );
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				if( other!=null ) {
					return other.runAsync();
				} else if(m_fragment!=null && m_fragment instanceof IRunAsync ) {
					return ((IRunAsync) m_fragment).runAsync();
				} else if(mCtx instanceof IRunAsync ) {
					return ((IRunAsync) mCtx).runAsync();
				}
				return false;
			} catch(Exception e) {
				MyLog.e(TAG, "AsyncTask BACKGRND FAILED: "+ e.toString() );
				return false;
			}
		}
	}

	/**
	 * Calls setupQuery in the background, trying the context first and then the fragment, and
	 * later calls finishedQuery with the flag on the same kind of target. IAsyncListener start and
	 * end calls go only to the context. The background step returns true unless setupQuery throws.
	 */
	public class RunQueryTask extends AsyncTask<Void, Void, Boolean> {
		Context mCtx = null;
		String flag = "";

		Fragment f = null;
		boolean isBlocking = false;

		public RunQueryTask(Context ctx, boolean isBlocking) {
			mCtx = ctx;
			this.isBlocking = isBlocking;
		}

		public RunQueryTask(Context ctx, boolean isBlocking, String flag) {
			mCtx = ctx;
			this.isBlocking = isBlocking;
			this.flag = flag;
		}

		public RunQueryTask(Context ctx, Fragment f, boolean isBlocking, String flag) {
			mCtx = ctx;
			this.isBlocking = isBlocking;
			this.flag = flag;
			this.f = f;
		}

		@Override
		protected void onPreExecute() {
			try {
				if (mCtx instanceof IAsyncListener) {
					((IAsyncListener) mCtx).onAsyncStart();
				}
				if (isBlocking) {
					BCAUtils.showLoadingDialog(((Activity) mCtx).getFragmentManager(), "Please wait...");
				}
			} catch (Exception e) {
				MyLog.e(TAG, "Couldn't create dialog e:" + e);
			}
		}

		@Override
		protected void onPostExecute(Boolean nRegResult) {
			try {
				BCAUtils.dismissLoadingDialog();

				if (mCtx == null) {
					MyLog.le(TAG, "RunQueryTask:onPostExec:Context is null");
				}

				if (mCtx != null && mCtx instanceof IRunQuery) {
					((IRunQuery) mCtx).finishedQuery(flag);
				} else if (f != null && f instanceof IRunQuery) {
					((IRunQuery) f).finishedQuery(flag);
				}
				if (mCtx != null && mCtx instanceof IAsyncListener) {
					((IAsyncListener) mCtx).onAsyncEnd();
				}
			} catch (Exception e) {
				MyLog.e(TAG, "RunQueryTask POSTEXEC FAILED: " + e.toString());

			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				if (mCtx instanceof IRunQuery) {
					((IRunQuery) mCtx).setupQuery();
				} else if (f != null && f instanceof IRunQuery) {
					((IRunQuery) f).setupQuery();
				}
				return true;
			} catch (Exception e) {
				MyLog.e(TAG, "RunQueryTask BACKGRND FAILED: " + e.toString());
				return false;
			}
		}
	}

	/**
	 * Defines only the background step, which fetches greetings with bForce true and stores them
	 * through fetchGreetings_NO_UI.
	 */
	public class FetchGreetingTask extends AsyncTask<Void, Void, Boolean> {
		Context mCtx = null;
		boolean isBlocking = false;

		public FetchGreetingTask(Context ctx, boolean isBlocking) {
			mCtx = ctx;
			this.isBlocking = isBlocking;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			MyLog.e(TAG, "start progress");
			return BcmSyncUtils.fetchGreetings_NO_UI(mCtx, true);
		}
	}

	/**
	 * Being static, this task can be created without a BcmSyncUtils instance, unlike the other
	 * tasks here. It refreshes one SMS thread through fetchSmsThread.
	 */
	public static class FetchSingleSMSTask extends AsyncTask<Void, Void, Boolean> {
		Context m_context = null;
		String m_sThreadId = null;
		String m_sSmsId = null;
		private static final String TAG = "FetchSingleSMSTask";

		public FetchSingleSMSTask(Context c, String sThreadId, String sSmsId) {
			m_context = c;
			m_sThreadId = sThreadId;
			m_sSmsId = sSmsId;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			MyLog.d(TAG, "dobkgnd");
			return fetchSmsThread(m_context, m_sThreadId, m_sSmsId);
		}
	}

	// Requests an outdial from the server and then places the call
	public class OutdialTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Asks the server for an outdial in the background and then places the call. On success,
		 * the business-call flags, the outbound type and the target number are saved before
		 * dialing the number that getNumberToCall derives from the AANUM. On failure, a dialog
		 * offers a personal call to the target number instead. The context must be an Activity.
		 */
		Context m_Ctx;
		String m_sNumber = "";
		boolean isfinish = false;
		public OutdialTask(Context ctx, String number, boolean finishOnSuccess) {
			m_Ctx = ctx;
			m_sNumber = number;
			isfinish = finishOnSuccess;
		}
		@Override
		protected void onPreExecute() {
			BCAUtils.showLoadingDialog(((Activity) m_Ctx).getFragmentManager(), "Please wait...");
		}

		@Override
		protected void onPostExecute(Boolean bOutdialResult) {
			MyLog.d(TAG, "OutdialTask: onPostExecute: bOutdialResult=" + bOutdialResult);
			BCAUtils.dismissLoadingDialog();

			if (bOutdialResult) {
				MyLog.d(TAG, "OutdialTask: onPostExecute: Success");
				OutgoingCallUtils.setCallBCANumber(true);
				OutgoingCallUtils.setIsBusinessCall(true);
				// These are to identify the outgoing call in Phone state change receiver
				OutgoingCallUtils.saveCallType( "outbound" );
				OutgoingCallUtils.saveTNumber( m_sNumber );
				try {
					BCAUtils.addCustomerToAddressBook(m_Ctx, m_sNumber);
				} catch(Exception e) {
					MyLog.e(TAG, "OutdialTask:onPostexec:exception storing bca contact e=", e);
				}

				String sBCANumber = BCAPreference.getAANUM(m_Ctx);
				String numberToDial = OutgoingCallUtils.getNumberToCall(sBCANumber, m_Ctx);
				MyLog.d(TAG, "Number to dial is: "+numberToDial);
				Uri phoneCall = Uri.parse("tel:"+numberToDial);
				Intent intentCall = new Intent(Intent.ACTION_CALL, phoneCall);
				m_Ctx.startActivity(intentCall);
				if (isfinish) {
					((Activity) m_Ctx).finish();
				}
			}

			else {
				MyLog.e(TAG, "OutdialTask: onPostExecute: Error");
				CharSequence title1 = m_Ctx.getResources().getString(R.string.businesscall_not_available_alert);
				SpannableStringBuilder ssBuilder1 = new SpannableStringBuilder(title1);
				StyleSpan stlSpan1 = new StyleSpan(Typeface.NORMAL);
				// The same 0.9 horizontal scale span is applied to both the title and the message
				// text.
				ScaleXSpan sclXSpan1 = new ScaleXSpan((float) 0.9);
				ssBuilder1.setSpan(stlSpan1, 0, ssBuilder1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				ssBuilder1.setSpan(sclXSpan1, 0, ssBuilder1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				AlertDialog.Builder builder = new AlertDialog.Builder(m_Ctx);
				builder.setTitle(ssBuilder1);
				builder.setIcon(R.drawable.alert41x41);

				CharSequence title = "Would you like to make a personal call? Mobile number will be used as caller ID";
				SpannableStringBuilder ssBuilder = new SpannableStringBuilder(title);
				ssBuilder.setSpan(sclXSpan1, 0, ssBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				builder.setMessage(ssBuilder)
						.setCancelable(true)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Personal call from the mobile number
								OutgoingCallUtils.setForceTheCall(true);
								OutgoingCallUtils.setIsBusinessCall(false);	//Keep a reminder that this was not a business call.
								Uri phoneCall = Uri.parse("tel:"+m_sNumber);
								Intent intentCall = new Intent(Intent.ACTION_CALL, phoneCall);
								m_Ctx.startActivity(intentCall);
							}
						})
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (isfinish) {
									((Activity) m_Ctx).finish();
								}
							}

						});
				Dialog dialog = builder.create();
				dialog.show();

			}

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean bOutdialResult = BCAUtils.outdial((Activity)m_Ctx, m_sNumber);
			MyLog.d(TAG, "OutdialTask: doInBackground: bOutdialResult=" + bOutdialResult);
			return bOutdialResult;
		}
	}

	/**************************************************
	 * 
	 * FetchAreaCodesTask
	 * 
	 **************************************************/
	public class FetchAreaCodesTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Fetches free-pool or premium area codes depending on isFree. Whenever a pool arrives it
		 * is sorted, even if the response reported failure. The listener gets the area codes on
		 * success and null otherwise.
		 */
		private static final String TAG = "FetchAreacodesTask";
		private MyNumberPool mNumPool = null;
		String user;
		String pin;
		boolean isFree;
		FetchAreaCodeTaskListener fetchAreaCodeTaskListener;

		public FetchAreaCodesTask(String user, String pin, boolean isFree,
				FetchAreaCodeTaskListener listener) {
			MyLog.e(TAG, "FetchAreaCodesTask");
			this.isFree = isFree;
			this.user = user;
			this.pin = pin;
			fetchAreaCodeTaskListener = listener;
		}

		@Override
		protected void onPostExecute(Boolean bResult) {
			MyLog.e(TAG, "onPostExecute: result" + bResult);

			fetchAreaCodeTaskListener
					.onRetrievedAreaCodes(bResult ? mNumPool.getmAreaCodes()
							: null);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			MyLog.e(TAG, "doInBack");
			CSFFetchAreaCodesResponse nResp;
			boolean status = false;
			if (isFree) {
				nResp = CSFRequest.getPoolAreaCodes(user, pin);
			} else {
				nResp = CSFRequest.getPremiumAreaCodes(user, pin);
			}
			if (nResp != null) {
				status = nResp.isSuccess();
				mNumPool = nResp.mNumPool;
			}
			if (mNumPool != null)
				mNumPool.sort();
			return status;
		}
	}

	/**************************************************
	 * 
	 * FetchNumbersTask
	 * 
	 **************************************************/
	public class FetchNumbersTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Fetches up to 25 numbers for the given npa from the free or premium pool, and tags the
		 * returned pool with that npa. The listener gets the available numbers on success and null
		 * otherwise.
		 */
		private static final String TAG = "FetchNumbersTask";
		String user;
		String pin;
		boolean isFree = true;
		String npa;
		/**
		 * Fixed page size sent with every number request, free or premium.
		 */
		private static final int limit = 25;
		private MyNumberPool mNumPool;
		FetchNumberTaskListener fetchNumberTaskResponseListener;

		public FetchNumbersTask(String user, String pin, boolean isFree,
				String npa, FetchNumberTaskListener listener) {
			this.isFree = isFree;
			this.user = user;
			this.pin = pin;
			this.npa = npa;
			fetchNumberTaskResponseListener = listener;
		}

		@Override
		protected void onPostExecute(Boolean bResult) {
			MyLog.d(TAG, "onPostExecute: result" + bResult);
			fetchNumberTaskResponseListener
					.onRetrievedNumbers(bResult ? mNumPool.getmAvailNumbers()
							: null);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			MyLog.d(TAG, "doInBack");
			CSFFetchNumbersResponse nResp;
			boolean status = false;
			if (isFree) {
				nResp = CSFRequest.getPoolNumbers(user, pin, npa, limit);
			} else {
				nResp = CSFRequest.getPremiumNumbers(user, pin, npa, limit);
			}
			if (nResp != null) {
				status = nResp.isSuccess();
				mNumPool = nResp.mNumPool;
				mNumPool.setNpa(npa);
			}

			return status;

		}
	}

}
