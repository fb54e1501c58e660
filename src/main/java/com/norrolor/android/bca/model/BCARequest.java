/*
 * Wraps the app's server calls as static methods that fetch the stored number and PIN, call the
 * matching request on VRRequest, VRStatus or CSFRequest, and, on a successful response, copy
 * selected fields into BCAPreference for other screens to read. Most methods hand the response
 * back unchanged, so callers must handle null and unsuccessful results themselves. Credentials
 * come from BCAUtils.getLogin/getPassword in most methods, but acceptOffer, acceptOfferLite,
 * removePendingOffer and getEventFeed read them from BCAPreference instead. getAppConfigs builds
 * its own RestClient request, waits for its JSON result and records the response codes in two
 * static fields. Methods that change server-side status call VRStatus.refreshStatus after success
 * so later status reads reflect the change.
 */
package com.norrolor.android.bca.model;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.ui.screen.UpgradeIntroActivity;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.api.ApiConfig;
import com.norrolor.api.MySettings;
import com.norrolor.api.csf.CSFInjectEventResponse;
import com.norrolor.api.csf.CSFPlayPersonalGreetingResponse;
import com.norrolor.api.csf.CSFRequest;
import com.norrolor.api.vr.VRAcceptOfferResponse;
import com.norrolor.api.vr.VRCreateUpdateCustomerResponse;
import com.norrolor.api.vr.VRCreateUpdateNoteResponse;
import com.norrolor.api.vr.VRCustomer;
import com.norrolor.api.vr.VRDeleteActResponse;
import com.norrolor.api.vr.VREventFeedResponse;
import com.norrolor.api.vr.VRNote;
import com.norrolor.api.vr.VROfferResponse;
import com.norrolor.api.vr.VROutdialResponse;
import com.norrolor.api.vr.VRRegisterResponse;
import com.norrolor.api.vr.VRRemovePendingOfferResponse;
import com.norrolor.api.vr.VRRequest;
import com.norrolor.api.vr.VRSMSThreadDeleteResponse;
import com.norrolor.api.vr.VRSendPinResponse;
import com.norrolor.api.vr.VRSendSmsResponse;
import com.norrolor.api.vr.VRSetClientIdResponse;
import com.norrolor.api.vr.VRSettingsResponse;
import com.norrolor.api.vr.VRStatus;
import com.norrolor.api.vr.VRStatusResponse;
import com.norrolor.api.vr.VRTestCallResponse;
import com.norrolor.net.NetworkUtils;
import com.norrolor.net.RestClient;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static and the class declares no instance fields; calls to the base class are
 * written out as VRRequest.x so it is clear which layer does the network work.
 */
public class BCARequest extends VRRequest {
	private static final String TAG = "BCAReq";
	
	/**
	 * Written by getAppConfigs from RestClient.getHttpResponseCode after each execution. Being
	 * static, it holds whatever the most recently finished call stored, and it stays 0 until
	 * getAppConfigs has run once.
	 */
	private static int m_nLastHttpResponseCode = 0;
	
	/**
	 * Written alongside the HTTP code from RestClient.getResponseCode; this is the value
	 * getAppConfigs compares with 200 and 400 to decide between success and the two error log
	 * forms.
	 */
	private static int m_nLastResponseCode = 0;
	
	/*--------------------------------------------------------------------------------------------*/
	public static VRRegisterResponse register(Context context)
	/*--------------------------------------------------------------------------------------------*/
	{
		String sPrefNum = "";
		// Forwards to the two-argument overload so both entry points share the same preference
		// updates on success and failure.
		return register(context, sPrefNum);
	}

	/*--------------------------------------------------------------------------------------------*/
	public static VRRegisterResponse register(Context context, String sPrefNum)
	/*--------------------------------------------------------------------------------------------*/
	{
		if (MyLog.DEBUG) { MyLog.d(TAG,"register"); }
		// The same "bca" domain is sent by getOffers, isAccountRegistered and getAppConfigs, and
		// "gp" is also the store value in getAppConfigs; changing one without the others would
		// make registration and the later lookups disagree.
		String sAppDomain = "bca";
		String sAppStore = "gp";
		// This number, not the login from BCAUtils.getLogin, is both sent to the server and saved
		// by setRegInfo on success.
		String sNumber = BCAUtils.getMyNumber(context);
		String sClientVersion = AndroidUtils.getClientVersion(context);
		String sOs = AndroidUtils.getOS(context);
		String sClientId = AndroidUtils.getClientId(context);
		// The stored store-referrer value is sent as the app id argument of the registration call.
		String sAppId = BCAPreference.getAppStoreReferrer(context);
		// The argument order follows VRRequest.register, which takes the client id before the OS,
		// unlike the order the locals are built in.
		VRRegisterResponse oRegResp = VRRequest.register(sAppDomain, sAppStore, sNumber, sClientVersion, sClientId, sOs, sPrefNum, sAppId); 
		// A null response skips every preference change and is returned as null, so the CID state
		// kept from an earlier attempt is left as it was.
		if (oRegResp != null){
			if (oRegResp.isSuccess()) {
				// Success stores the number together with the server-assigned person id, PIN,
				// aanum and the already-registered flag in one call.
				BCAPreference.setRegInfo(context, 
						sNumber,  
						oRegResp.getPersonId(), 
						oRegResp.getPIN(), 
						oRegResp.getAanum(), oRegResp.isAlreadyRegistered());
			}else{
				int iErrorCode = oRegResp.getErrorCode();
				String sErrorMessage = oRegResp.getErrorMessage();
				if (MyLog.DEBUG){ MyLog.d(TAG,"registerLocal:error message:"+sErrorMessage); }
				// Both the code and the message must match: only code 202 with message "badcid"
				// stores "badcid". Code 202 with "badcode", or a message of "badcid" under any
				// other code such as 500, falls through and clears the state to "".
				if (iErrorCode == 202 && MyUtils.isEqual(oRegResp.getErrorMessage(), "badcid")) {
					if (MyLog.WARNING){ MyLog.w(TAG,"register:error code=202:" + oRegResp.getErrorMessage()); }
					BCAPreference.setCIDstate(context, "badcid");
				}else if (iErrorCode == 202 && MyUtils.isEqual(oRegResp.getErrorMessage(), "badcode")) {
					BCAPreference.setCIDstate(context, "");
					if (MyLog.DEBUG){ MyLog.d(TAG,"registerLocal: error code is 202 | error message=" + oRegResp.getErrorMessage() + " | need to verify phone number before registering..."); }
				}else {
					// Every other failure also resets the CID state to "", whatever the error
					// code.
					BCAPreference.setCIDstate(context, "");
					if (MyLog.DEBUG){ MyLog.d(TAG,"registerLocal: error code is 202 but it's not badcid!...error message=" + oRegResp.getErrorMessage()); }
				}
			}
		}
		return oRegResp;
	}

	/*--------------------------------------------------------------------------------------------*/
	public static VROutdialResponse outdial(Context context, String sOutdialNumer) {
		/*--------------------------------------------------------------------------------------------*/
		if (MyLog.DEBUG){ MyLog.d(TAG,"outdial"); }
		// The login and password are fetched again on each call rather than cached, so a new
		// registration takes effect on the next request.
		String sNumber = BCAUtils.getLogin(context);
		String sPIN = BCAUtils.getPassword(context);
		VROutdialResponse oOutdialResp = VRRequest.outdial(sNumber,sPIN,sOutdialNumer);
		// Success is only logged; the dial number is not stored, and the caller reads it from the
		// returned response.
		if (oOutdialResp != null && oOutdialResp.isSuccess()) {
			if (MyLog.INFO){ MyLog.i(TAG,"outdial response:success"); }
			String sDialPhoneNumber = oOutdialResp.getDialPhoneNumber();
			if (MyLog.DEBUG){ MyLog.d(TAG, "sDialPhoneNumber=" + sDialPhoneNumber); }
		}
		return oOutdialResp;
	}

	/*--------------------------------------------------------------------------------------------*/
	public static VRCreateUpdateCustomerResponse updateCustomerFavorite(Context context, int iAddrbkId, boolean bFavorite) {
		/*--------------------------------------------------------------------------------------------*/
		if (MyLog.DEBUG){ MyLog.d(TAG,"updateCustomerFavorite"); }
		String sNumber = BCAUtils.getLogin(context);
		String sPIN = BCAUtils.getPassword(context);
		// Sends the address-book id and favorite flag; on success the id, flag and update time
		// echoed by the server are logged but not stored locally.
		VRCreateUpdateCustomerResponse oUpdateCustFavResp = VRRequest.updateCustomerFavorite(sNumber,sPIN, iAddrbkId, bFavorite);
		if (oUpdateCustFavResp != null && oUpdateCustFavResp.isSuccess()) {
			if (MyLog.INFO){ MyLog.i(TAG,"updateCustomerFavorite response:success"); }
			int iAbId = oUpdateCustFavResp.getAbId();
			boolean bFav = oUpdateCustFavResp.getFavorite();
			String sDateUpdated = oUpdateCustFavResp.getUpdated();
			if (MyLog.DEBUG){ MyLog.d(TAG, "abid=" + iAbId + " favorite=" + bFav + " updated=" + sDateUpdated); }
		}
		return oUpdateCustFavResp;
	}

	/*--------------------------------------------------------------------------------------------*/
	public static VRCreateUpdateNoteResponse createNote(Context context, String sTxt, String sCallId, int iAddrbkId,	int iColor) {
		/*--------------------------------------------------------------------------------------------*/
		if (MyLog.DEBUG){ MyLog.d(TAG,"createNote"); }
		String sNumber = BCAUtils.getLogin(context);
		String sPIN = BCAUtils.getPassword(context);
		// This overload ties the note to a call id and an address-book id along with its text and
		// color.
		VRCreateUpdateNoteResponse oCreateNoteResp = VRRequest.createNote(sNumber,sPIN, sTxt, sCallId, iAddrbkId, iColor);
		if (oCreateNoteResp != null && oCreateNoteResp.isSuccess()) {
			if (MyLog.INFO){ MyLog.i(TAG,"createNote response:success"); }
			int iNoteId = oCreateNoteResp.getNoteId();
			if (MyLog.DEBUG){ MyLog.d(TAG,"NoteId=" + iNoteId); }
		}
		return oCreateNoteResp;
	}

	/*--------------------------------------------------------------------------------------------*/
	public static VRCreateUpdateNoteResponse createNote(Context context, String sTxt, String sActivityID, int iColor) {
		/*--------------------------------------------------------------------------------------------*/
		if (MyLog.DEBUG){ MyLog.d(TAG,"createNote"); }
		String sNumber = BCAUtils.getLogin(context);
		String sPIN = BCAUtils.getPassword(context);
		// This overload attaches the note to an activity id instead of a call id and address-book
		// id.
		VRCreateUpdateNoteResponse oCreateNoteResp = VRRequest.createNote(sNumber,sPIN, sTxt, sActivityID, iColor);
		if (oCreateNoteResp != null && oCreateNoteResp.isSuccess()) {
			if (MyLog.INFO){ MyLog.i(TAG,"createNote response:success"); }
			int iNoteId = oCreateNoteResp.getNoteId();
			if (MyLog.DEBUG){ MyLog.d(TAG,"NoteId=" + iNoteId); }
		}
		return oCreateNoteResp;
	}
	/*--------------------------------------------------------------------------------------------*/
	public static VRCreateUpdateNoteResponse createNote(Context ctx, VRNote note) {
		/*--------------------------------------------------------------------------------------------*/
		if (MyLog.DEBUG){ MyLog.d(TAG,"createNote"); }
		String sNumber = BCAUtils.getLogin(ctx);
		String sPIN = BCAUtils.getPassword(ctx);
		// This overload sends a prepared VRNote object, leaving its field mapping to
		// VRRequest.createNote.
		VRCreateUpdateNoteResponse oCreateNoteResp = VRRequest.createNote(sNumber,sPIN,note);
		if (oCreateNoteResp != null && oCreateNoteResp.isSuccess()) {
			if (MyLog.INFO){ MyLog.i(TAG,"createNote response:success"); }
			int iNoteId = oCreateNoteResp.getNoteId();
			if (MyLog.DEBUG){ MyLog.d(TAG,"NoteId=" + iNoteId); }
		}
		return oCreateNoteResp;
	}

	/*--------------------------------------------------------------------------------------------*/
	public static VRCreateUpdateNoteResponse createNote(Context context, String sTxt, String sActivityID, int iColor, String sTNum) {
		/*--------------------------------------------------------------------------------------------*/
		if (MyLog.DEBUG){ MyLog.d(TAG,"createNote"); }
		String sNumber = BCAUtils.getLogin(context);
		String sPIN = BCAUtils.getPassword(context);
		// Same as the activity-id overload with an extra sTNum value passed through as the last
		// argument.
		VRCreateUpdateNoteResponse oCreateNoteResp = VRRequest.createNote(sNumber,sPIN, sTxt, sActivityID, iColor,sTNum);
		if (oCreateNoteResp != null && oCreateNoteResp.isSuccess()) {
			if (MyLog.INFO){ MyLog.i(TAG,"createNote response:success"); }
			int iNoteId = oCreateNoteResp.getNoteId();
			if (MyLog.DEBUG){ MyLog.d(TAG,"NoteId=" + iNoteId); }
		}
		return oCreateNoteResp;
	}

	/*--------------------------------------------------------------------------------------------*/
	public static VRCreateUpdateNoteResponse updateDeleteNote(Context context, String sNoteId) {
		/*--------------------------------------------------------------------------------------------*/
		if (MyLog.DEBUG){ MyLog.d(TAG,"updateDeleteNote"); }
		String sNumber = BCAUtils.getLogin(context);
		String sPIN = BCAUtils.getPassword(context);
		// Sends a delete for the given note id through VRRequest.deleteNote and returns the same
		// response type the create calls use, so callers test isSuccess in the same way.
		VRCreateUpdateNoteResponse oDeleteNoteResp = VRRequest.deleteNote(sNumber,sPIN, sNoteId);
		if (oDeleteNoteResp != null && oDeleteNoteResp.isSuccess()) {
			if (MyLog.INFO){ MyLog.i(TAG,"createNote response:success"); }
			int iNoteId = oDeleteNoteResp.getNoteId();
			if (MyLog.DEBUG){ MyLog.d(TAG,"NoteId=" + iNoteId); }
		}
		return oDeleteNoteResp;
	}
	

	/*--------------------------------------------------------------------------------------------*/
	public static boolean deleteActivities(Context context, ArrayList<String> asActivityIds) {
		/*--------------------------------------------------------------------------------------------*/
		if (MyLog.DEBUG){ MyLog.d(TAG,"deleteActivities"); }
		String sNumber = BCAUtils.getLogin(context);
		String sPIN = BCAUtils.getPassword(context);
		// The response is reduced to a boolean: true only when it is non-null and successful, so
		// callers cannot tell a failed network call from a rejection by the server.
		VRDeleteActResponse oDeleteNoteResp = VRRequest.deleteActivities(sNumber,sPIN, asActivityIds);
		if (oDeleteNoteResp != null && oDeleteNoteResp.isSuccess()) {
			if (MyLog.INFO){ MyLog.i(TAG,"deleteActivities response:success"); }
			return true;
		}
		return false;
	}
	
	/*--------------------------------------------------------------------------------------------*/
	public static boolean deleteSMSThread(Context context, String sNoteId) {
		/*--------------------------------------------------------------------------------------------*/
		if (MyLog.DEBUG){ MyLog.d(TAG,"deleteActivities"); }
		String sNumber = BCAUtils.getLogin(context);
		String sPIN = BCAUtils.getPassword(context);
		// The id passed in is handed to VRRequest.deleteSMS, and the result is reduced to true or
		// false in the same way as deleteActivities.
		VRSMSThreadDeleteResponse oDeleteNoteResp = VRRequest.deleteSMS(sNumber,sPIN, sNoteId);
		if (oDeleteNoteResp != null && oDeleteNoteResp.isSuccess()) {
			if (MyLog.INFO){ MyLog.i(TAG,"deleteActivities response:success"); }
			return true;
		}
		return false;
	}
	

	/*--------------------------------------------------------------------------------------------*/
	public static VRSendSmsResponse sendSms(Context context, String sNumberTo, String sNumberFrom, String sTxt, ArrayList<String> alAttachmentHandles) {
		/*--------------------------------------------------------------------------------------------*/
		if (MyLog.DEBUG){ MyLog.d(TAG,"SendSms"); }
		String sNumber = BCAUtils.getLogin(context);
		String sPIN = BCAUtils.getPassword(context);
		// Nothing is checked or stored here; the sender number, text and attachment handles go
		// through unchanged and the caller inspects the response.
		VRSendSmsResponse oSendSmsResp = VRRequest.sendSms(sNumber,sPIN, sNumberTo, sNumberFrom, sTxt, alAttachmentHandles);
		return oSendSmsResp;
	}

	
	/*--------------------------------------------------------------------------------------------*/
	public static VRSetClientIdResponse setCID(Context context) 
	/*--------------------------------------------------------------------------------------------*/
	{
		if(MyLog.DEBUG){MyLog.d(TAG,"setCID");}
		String sNumber   = BCAUtils.getLogin(context);
		String sPIN    = BCAUtils.getPassword(context);
		String sClientID = AndroidUtils.getClientId(context);
		// Sends the client id that AndroidUtils reports for this device, so the server's record
		// follows the current install.
		VRSetClientIdResponse oCIDResponse = VRRequest.setCID(sNumber, sPIN, sClientID);
		return oCIDResponse;
	}
	
	/*--------------------------------------------------------------------------------------------*/
	public static VRSendPinResponse sendPIN(Context context)
	/*--------------------------------------------------------------------------------------------*/
	{
		if(MyLog.DEBUG){MyLog.d(TAG,"sendPIN");}
		String sNumber = BCAUtils.getLogin(context);
		// Only the login number is sent; no PIN is read for this request.
		VRSendPinResponse oSendPinResponse = VRRequest.sendPIN(sNumber);
		if(oSendPinResponse!=null){
			if(oSendPinResponse.isSuccess()){
				// On success the source phone number from the response is saved as the SMS-from
				// number; null or failed responses leave the stored value alone.
				BCAPreference.setSMSFromNumber(context, oSendPinResponse.getPhoneSrc());
			}
		}
		return oSendPinResponse;
	}
	
	/*--------------------------------------------------------------------------------------------*/
	public static VRAcceptOfferResponse acceptOffer(Context context, String sOfferName, String sBCMNumber)
	/*--------------------------------------------------------------------------------------------*/
	{
		if(MyLog.DEBUG){MyLog.d(TAG,"acceptOffer");}
		String sNumber = BCAPreference.getNumber(context);
		String sPIN = BCAPreference.getPIN(context);
		VRAcceptOfferResponse oAcceptOfferResp = VRRequest.acceptOffer(sNumber, sPIN, sOfferName, sBCMNumber);
		if(oAcceptOfferResp!=null){
			if(oAcceptOfferResp.isSuccess()){
				// On success the person id and the has-offers and pending-offers lists from the
				// response are stored together with the number and PIN used for the request.
				BCAPreference.acceptOfferInfo(context,
						sNumber,
						sPIN, 
						oAcceptOfferResp.getPersonID(), 
						oAcceptOfferResp.getHasOffers(), 
						oAcceptOfferResp.getPendingOffers()
					 ); 
			}
		}
		return oAcceptOfferResp;
	}
	
	/*--------------------------------------------------------------------------------------------*/
	public static VRAcceptOfferResponse acceptOfferLite(Context context, String sOfferName)
	/*--------------------------------------------------------------------------------------------*/
	{
		if(MyLog.DEBUG){MyLog.d(TAG,"acceptOffer");}
		String sNumber = BCAPreference.getNumber(context);
		String sPIN = BCAPreference.getPIN(context);
		// Passes null for the BCM number and stores nothing, so any preference update after
		// accepting is left to the caller.
		VRAcceptOfferResponse oAcceptOfferResp = VRRequest.acceptOffer(sNumber, sPIN, sOfferName, null);		
		return oAcceptOfferResp;
	}
	
	/*--------------------------------------------------------------------------------------------*/
	public static VRRemovePendingOfferResponse removePendingOffer(Context context, String sOfferName)
	/*--------------------------------------------------------------------------------------------*/
	{
		if(MyLog.DEBUG){MyLog.d(TAG,"removePendingOffer");}
		String sNumber = BCAPreference.getNumber(context);
		String sPIN = BCAPreference.getPIN(context);
		VRRemovePendingOfferResponse oRemovePendingOfferResp = VRRequest.removePendingOffer(sNumber, sPIN, sOfferName);
		if(oRemovePendingOfferResp!=null){
			if(oRemovePendingOfferResp.isSuccess()){
				// Mirrors acceptOffer: on success the server's updated has-offers and
				// pending-offers lists replace the stored ones through removePendingOfferInfo.
				BCAPreference.removePendingOfferInfo(context,
						sNumber,
						sPIN, 
						oRemovePendingOfferResp.getPersonID(), 
						oRemovePendingOfferResp.getHasOffers(), 
						oRemovePendingOfferResp.getPendingOffers()
					 ); 
			}
		}
		return oRemovePendingOfferResp;
	}

	
	/*--------------------------------------------------------------------------------------------*/
	public static VROfferResponse getOffers(Context context)
	/*--------------------------------------------------------------------------------------------*/
	{
		if(MyLog.DEBUG){MyLog.d(TAG,"getOffers");}
		String sNumber = BCAUtils.getLogin(context);
		String sPIN = BCAUtils.getPassword(context);
		String sAppDomain = "bca";
		VROfferResponse oOfferResp = VRRequest.getOffers(sNumber, sPIN, sAppDomain);
		// Preferences are written only when the response succeeded and carries a non-zero person
		// id; a successful response with person id 0 is still returned but changes nothing.
		if (oOfferResp != null && oOfferResp.isSuccess() && oOfferResp.getPersonID()!=0){
			if(MyLog.DEBUG){MyLog.d(TAG,"Setting OFFERS Preference for PersonID = "+oOfferResp.getPersonID());}
			long lTimeStamp = System.currentTimeMillis();
			// Stores the time of this successful fetch in milliseconds since the epoch under
			// "getofferstimestamp", so other code can tell how old the stored offers are.
			BCAPreference.setLongPref(context, "getofferstimestamp", lTimeStamp);
			JSONArray jaHasOffers = oOfferResp.getHasOffers();
			JSONArray jaHadOffers = oOfferResp.getHadOffers();
			JSONArray jaAvailableOffers = oOfferResp.getAvailableOffers();
			JSONArray jaPendingOffers = oOfferResp.getPendingOffers();
			JSONArray jAlacarte = oOfferResp.getM_alacarte();
			JSONArray jCredits = oOfferResp.getM_credits();

			int iDaysLeft = oOfferResp.getDaysLeft();
			boolean bInJeopardy = oOfferResp.getInJeopardy();
			String sAccountState = oOfferResp.getAccountState();
			
			// look into account state for account sub-state
			try {
				// The sub-state is the second comma-separated part of the account state and is
				// only logged: "a,b" gives "b". With no comma, result has one element and
				// result[1] throws; a null state throws on split; both land in the catch and only
				// log.
				String[] result = sAccountState.split(",");
				String sAccountSubState = result[1];
				if(MyLog.DEBUG){MyLog.d(TAG, "account sub-state: "+sAccountSubState);}
			} catch (Exception e) {
				if(MyLog.INFO){MyLog.i(TAG, "account sub-state doesn't exist.  Account State = "+sAccountState);}
			}
			
			// All six offer lists, the days left, the jeopardy flag and the full account state
			// string (sub-state included) are stored together.
			BCAPreference.setOffersInfo(context,
					 sNumber,
					 sPIN, 
					 oOfferResp.getPersonID(), 
					 jaHasOffers,
					 jaHadOffers,
					 jaAvailableOffers,
					 jaPendingOffers,
					 jAlacarte,
					 jCredits,
					 iDaysLeft,
					 bInJeopardy,
					 sAccountState
				 ); 
			// Capabilities are stored separately from the offer lists.
			BCAPreference.setOfferCapabilities(context, oOfferResp.getCapabilities());
					
			// The account state is written again from a subset of the same values (has, had and
			// available offers, without pending offers, a-la-carte or credits).
			BCAPreference.setAccountState(context,
					 jaHasOffers,
					 jaHadOffers,
					 jaAvailableOffers,
					 iDaysLeft,
					 bInJeopardy,
					 sAccountState
				 ); 
		}
		return oOfferResp;
	}//getOffers()

	//=========================================================================================
	public static boolean isAccountRegistered(Context context)
	//=========================================================================================
	{
		if (MyLog.DEBUG){MyLog.d(TAG, "isAccountRegistered");}
		String sNumber = BCAUtils.getLogin(context);
		String sPIN = BCAUtils.getPassword(context);
		String sAppDomain = "bca";
		// The fourth argument is passed as null; the result comes back as a plain boolean with no
		// response object to inspect.
		boolean bIsRegistered = VRRequest.isAccountRegistered(sNumber, sPIN, sAppDomain, null);
		return bIsRegistered;
	}

	
	/*--------------------------------------------------------------------------------------------*/
	public static BCMAppConfigsResponse getAppConfigs(Context context)
	/*--------------------------------------------------------------------------------------------*/
	{
		// This BEGIN marker is paired with one of the END markers below, whose suffix ("err",
		// "Success" or "Fail") records how the call ended.
		MyUtils.TimeStamp(MyUtils.TIMESTAMP,"BEGIN:getAppConfigs");
		if(MyLog.DEBUG){MyLog.d(TAG,"getAppConfigs");}
		String sAppDomain = "bca";
		String sAppStore = "gp";
		String sLogin = BCAUtils.getLogin(context);
		String sClientVersion = AndroidUtils.getClientVersion(context);
		String sOs = AndroidUtils.getOS(context);
		String sClientId = AndroidUtils.getClientId(context);
		String sManufacturer = Build.MANUFACTURER;
		String sModel = Build.MODEL;
		String sProduct = Build.PRODUCT;
		String sBrand = Build.BRAND;

		// The phone number is sent only once registration is recorded; before that pnum goes out
		// empty while the login is still sent.
		String sNumber="";
		boolean isRegister   = BCAPreference.isRegistered(context);
		if (isRegister)
		{
			sNumber = BCAUtils.getMyNumber(context);
		}
		
		// Each value passes through MyUtils.STR and then URLEncoder.encode, so spaces and symbols
		// are escaped: a model of "Pixel 7" is sent as mod=Pixel+7. The app domain is the one
		// value added without URL encoding.
		String sQuery = "?" + "appdomain=" + MyUtils.STR(sAppDomain)+ "&as=" +  java.net.URLEncoder.encode(MyUtils.STR(sAppStore))+ "&pnum=" +  java.net.URLEncoder.encode(MyUtils.STR(sNumber))+  "&login=" +   java.net.URLEncoder.encode(MyUtils.STR(sLogin)) + "&client=" +  java.net.URLEncoder.encode(MyUtils.STR(sClientVersion))+ "&os=" +  java.net.URLEncoder.encode(MyUtils.STR(sOs))+ "&cid=" +  java.net.URLEncoder.encode(MyUtils.STR(sClientId)) + "&mfg=" +  java.net.URLEncoder.encode(MyUtils.STR(sManufacturer)) + "&mod=" +  java.net.URLEncoder.encode(MyUtils.STR(sModel)) + "&bra=" +  java.net.URLEncoder.encode(MyUtils.STR(sBrand)) + "&prod=" +  java.net.URLEncoder.encode(MyUtils.STR(sProduct));
		
		// The query string is appended to a fixed resource path; the web server settings used
		// below differ from the REST server settings that the error logs elsewhere report.
		String sURI = "/m/bcm/android"+"/res.json" + sQuery;
		if(MyLog.VERBOSE){ MyLog.v(TAG,"reg:URI:" + sURI); }
		boolean bUseGzip =true;
		// Gzip is requested for this response.
		RestClient oRest = new RestClient(ApiConfig.getWebServer(), ApiConfig.getWebServerPort(), ApiConfig.getWebServerUseSsl(), bUseGzip, sURI);
		if (oRest == null){
			if (MyLog.ERROR){ MyLog.e(TAG,"getAppConfigs:null RestClient"); }
			return null;
		}
		// The request runs here and the result must arrive before anything below continues.
		JSONObject oJsonResp = oRest.execute();
		// Both codes are recorded before the success check, so the static fields also reflect
		// failed attempts.
		m_nLastHttpResponseCode = oRest.getHttpResponseCode();
		m_nLastResponseCode = oRest.getResponseCode();
		// Any response code other than 200 returns null without touching preferences; a 400
		// additionally logs the HTTP status code next to the exception text.
		if (oRest.getResponseCode() != 200){
			if (oRest.getResponseCode() == 400){
				if (MyLog.ERROR){ MyLog.e(TAG,"getAppConfigs:HTTP_ERROR:(" +  oRest.getHttpResponseCode() + "):" + oRest.getExceptionString()); }
			}else{
				if (MyLog.ERROR){ MyLog.e(TAG,"getAppConfigs:ERROR:" + oRest.getExceptionString()); }
			}
			MyUtils.TimeStamp(MyUtils.TIMESTAMP,"END:getAppConfigs:err");
			return null;
		}
		// The JSON body is wrapped in a BCMAppConfigsResponse and handed to
		// BCAPreference.setAppRes before anything else is read back.
		BCMAppConfigsResponse oAppCfgResp = new BCMAppConfigsResponse(oJsonResp);
		if (oAppCfgResp != null){
			BCAPreference.setAppRes(context,oAppCfgResp);
			MyUtils.TimeStamp(MyUtils.TIMESTAMP,"END:getAppConfigs:Success");
            // These polling and SMS-age values are read back through BCAPreference after
            // setAppRes, so the log line shows what the preferences hold now.
            long lPollingRetryIntervalMs = BCAPreference.getPollingRetryIntervalMs(context);
            long lPollingIntervalRecentMs = BCAPreference.getPollingIntervalRecentMs(context);
            long lPollingIntervalFullMs = BCAPreference.getPollingIntervalFullMs(context); 
            long lMaxAgeNewSmsMs = BCAPreference.getMaxAgeSmsMs(context);
            // A recent-poll interval under 60000 ms (one minute) is reported as polling disabled,
            // and a maximum new-SMS age under 300000 ms (five minutes) as notify-on-all; for
            // example 30000 ms gives PollDisabled=true. Both flags are used only in the log line
            // below.
            boolean bPollingDisabled  = ( lPollingIntervalRecentMs < 60000L ) ? true : false;
            boolean bNotifyOnAllSms   = ( lMaxAgeNewSmsMs  < 300000L ) ? true : false; 
            int iDebugLevel = BCAPreference.getDebugLevel(context);
            
            // A debug level above 0 turns MyLog app logging on and any other value turns it off,
            // so the server configuration controls how much later calls log.
            if (iDebugLevel > 0){
            	MyLog.enableAppLogs();
            }else{
            	MyLog.disableAppLogs();
            }
            
            // The minute figures use integer division, so they are truncated: 90000 ms shows as 1
            // min and 59999 ms as 0 min.
            if (MyLog.WARNING){ MyLog.w(TAG,"getAppCfgs:pollRetry=" + lPollingRetryIntervalMs + "ms " + (lPollingRetryIntervalMs/1000/60) + "min pollRecent=" + lPollingIntervalRecentMs + "ms " + (lPollingIntervalRecentMs/1000/60) + "min pollFull=" + lPollingIntervalFullMs + "ms " + (lPollingIntervalFullMs/1000/60) + "min maxAgeNewSms=" + lMaxAgeNewSmsMs + "ms " + (lMaxAgeNewSmsMs/1000/60) + "min PollDisabled=" + bPollingDisabled + " NotifyOnAllSms=" + bNotifyOnAllSms + " debugLevel=" + iDebugLevel); }
            
            
		}else{
			if (MyLog.WARNING){ MyLog.w(TAG,"getAppConfigs:error parsing appConfigResponse"); }
			MyUtils.TimeStamp(MyUtils.TIMESTAMP,"END:getAppConfigs:Fail");
		}
		return oAppCfgResp;
	}
	
	/*--------------------------------------------------------------------------------------------*/
	public static VREventFeedResponse getEventFeed(Context context)
	/*--------------------------------------------------------------------------------------------*/
	{
		if(MyLog.DEBUG){MyLog.d(TAG,"getEventFeed");}
		String sNumber = BCAPreference.getNumber(context);
		String sPIN = BCAPreference.getPIN(context);
		VREventFeedResponse oVREvtFdResp = VRRequest.getEventFeed(sNumber, sPIN);
		// When BcmSyncUtils.checkForAuthError reports an auth problem, null is returned instead of
		// the response, so callers see an auth failure the same way they see a missing response.
		if (BcmSyncUtils.checkForAuthError(context, oVREvtFdResp)) 
		{
			oVREvtFdResp = null;
		}
		else if(oVREvtFdResp==null || !oVREvtFdResp.isSuccess()){
			if (MyLog.ERROR) {
				// The diagnostics query the network state and resolve the REST server host; the
				// try keeps any exception from that lookup from escaping, so the feed result is
				// still returned.
				try{
					MyLog.e(TAG, "getEvtFeed netInfo:" + NetworkUtils.getConnectionInfo(context));
					String sHostInfo = NetworkUtils.getStringInfoFromHost(ApiConfig.getRestServer());
					MyLog.e(TAG, "getEvtFeed err: "+ "ssl:" +	ApiConfig.getRestServerUseSsl() + " server=" + ApiConfig.getRestServer() + " port=" + ApiConfig.getRestServerPort() 
							+ " hostinfo:"
							+sHostInfo
							+" online:" + NetworkUtils.isOnline(context) + " mobile:"
							+ NetworkUtils.isMobileNetwork(context) + " wifi:"
							+ NetworkUtils.isWifi(context)
							);
				}catch(Exception ex){
					MyLog.e(TAG,"NetworkUtils error");
				}
			}//if MLog.ERR
		}
		return oVREvtFdResp;
	}


	
	/*--------------------------------------------------------------------------------------------*/
	public static VRSettingsResponse getSettings(Context context)
	/*--------------------------------------------------------------------------------------------*/
	{
		if(MyLog.DEBUG){MyLog.d(TAG,"getSettings");}
		String sNumber = BCAUtils.getLogin(context);
		String sPIN = BCAUtils.getPassword(context);
		VRSettingsResponse oVRSettingsResp = VRRequest.getSettings(sNumber, sPIN);
		// Uses the same auth check as getEventFeed: on an auth error null is returned in place of
		// the response.
		if (BcmSyncUtils.checkForAuthError(context, oVRSettingsResp)) 
		{
			oVRSettingsResp = null;
		}
		else if(oVRSettingsResp!=null){
			if(oVRSettingsResp.isSuccess()){				
			}
		}
		return oVRSettingsResp;
	}
	
	/*--------------------------------------------------------------------------------------------*/
	public static VRCreateUpdateCustomerResponse createUpdateCustomer(Context context, VRCustomer cust)
	/*--------------------------------------------------------------------------------------------*/
	{
		if (MyLog.DEBUG){MyLog.d(TAG, "createupdateCustomer");}
		String sNumber = BCAUtils.getLogin(context);
		String sPIN = BCAUtils.getPassword(context);
		// The customer object is sent as a create or update, with VRRequest deciding which one
		// applies.
		VRCreateUpdateCustomerResponse oCreateCustResp = VRRequest.createUpdateCustomer(sNumber,sPIN, cust);
		if (oCreateCustResp != null && oCreateCustResp.isSuccess()) {
			if (MyLog.INFO){ MyLog.i(TAG,"createupdateCust response:success"); }
			int iAddrId = oCreateCustResp.getAbId();
			if (MyLog.DEBUG){ MyLog.d(TAG,"ABID=" + iAddrId); }
		}else if (MyLog.ERROR) {
			try{
				MyLog.e(TAG, "createCust netInfo:" + NetworkUtils.getConnectionInfo(context));
				String sHostInfo = NetworkUtils.getStringInfoFromHost(ApiConfig.getRestServer());
				MyLog.e(TAG, "createCust err: "+ "ssl:" +	ApiConfig.getRestServerUseSsl() + " server=" + ApiConfig.getRestServer() + " port=" + ApiConfig.getRestServerPort() 
						+ " hostinfo:"
						+sHostInfo
						+" online:" + NetworkUtils.isOnline(context) + " mobile:"
						+ NetworkUtils.isMobileNetwork(context) + " wifi:"
						+ NetworkUtils.isWifi(context)
						);
			}catch(Exception ex){
				MyLog.e(TAG,"NetworkUtils error");
			}
		}		
		return oCreateCustResp;
	}
	
	/*--------------------------------------------------------------------------------------------*/
	public static boolean deleteCustomer(Context context, VRCustomer cust)
	/*--------------------------------------------------------------------------------------------*/
	{
		if (MyLog.DEBUG){MyLog.d(TAG, "deleteCustomer");}
		String sNumber = BCAUtils.getLogin(context);
		String sPIN = BCAUtils.getPassword(context);
		// The result is already a boolean from VRRequest, so there is no response object to check;
		// it is logged and returned.
		boolean oCreateCustResp = VRRequest.deleteCustomer(sNumber,sPIN, cust);
		
		if (MyLog.INFO){ MyLog.i(TAG,"deleteCust response:"+oCreateCustResp); }
		return oCreateCustResp;
	}
	
	/*--------------------------------------------------------------------------------------------*/
	public static boolean saveSettings(Context context, MySettings settings)
	/*--------------------------------------------------------------------------------------------*/
	{
		if (MyLog.DEBUG){MyLog.d(TAG, "saveSettings");}
		String sNumber = BCAUtils.getLogin(context);
		String sPIN = BCAUtils.getPassword(context);
		// A false result is logged as a failed save compare, but the refresh below runs in both
		// cases.
		boolean oCreateCustResp = VRRequest.saveSettings(sNumber,sPIN, settings);
		if (!oCreateCustResp) {
			if (MyLog.INFO){ MyLog.i(TAG,"Save compare failed, refreshing settings::"); }
		}
		//Get full sync...
		VRSettings.refreshSettings(context,true);
		return oCreateCustResp;
	}
	
	/*--------------------------------------------------------------------------------------------*/
	public static String getGreetingUrl(Context context)
	/*--------------------------------------------------------------------------------------------*/
	{
		if (MyLog.DEBUG){MyLog.d(TAG, "getGreetingUrl");}
		String sNumber = BCAUtils.getLogin(context);
		String sPIN = BCAUtils.getPassword(context);
		String playUrl ="";
		// This overload fetches the personal greeting and returns "" on failure, unlike the id
		// overload below, which returns null; callers must handle both forms.
		CSFPlayPersonalGreetingResponse resp = CSFRequest.getPersonalGreetingUrl(sNumber,sPIN);
		if (resp != null && resp.getSuccess()) {
			playUrl = resp.getPlayUrl();
		}else{
			if (MyLog.INFO){ MyLog.i(TAG,"Get greet url failed.."); }
		}
		return playUrl;
	}
	
	/*--------------------------------------------------------------------------------------------*/
	public static String getGreetingUrl(Context context, String id)
	/*--------------------------------------------------------------------------------------------*/
	{
		if (MyLog.DEBUG){MyLog.d(TAG, "getGreetingUrl id:"+id);}
		String sNumber = BCAUtils.getLogin(context);
		String sPIN = BCAUtils.getPassword(context);
		String playUrl =null;
		// Requests the play URL for the given greeting id; a null or failed response leaves
		// playUrl null.
		CSFPlayPersonalGreetingResponse resp = CSFRequest.getGreetingUrl(sNumber,sPIN,id);
		if (resp != null && resp.getSuccess()) {
			playUrl = resp.getPlayUrl();
		}else{
			if (MyLog.INFO){ MyLog.i(TAG,"Get greet url failed.."); }
		}
		return playUrl;
	}
	
	/*--------------------------------------------------------------------------------------------*/
	public static VRStatusResponse getSettingsStatus(Context context) {
		/*--------------------------------------------------------------------------------------------*/
		if (MyLog.DEBUG){ MyLog.d(TAG,"outdial"); }
		String sNumber = BCAUtils.getLogin(context);
		String sPIN = BCAUtils.getPassword(context);
		// The status is fetched with a null third argument; on success only the email address is
		// stored, while the minute balance is logged.
		VRStatusResponse oStatusResponse = VRStatus.getStatus(sNumber, sPIN,null);
		if (oStatusResponse != null && oStatusResponse.isSuccess()) {
			if (MyLog.INFO){ MyLog.i(TAG,"getSettingsStatus response:success"); }
			String sEmailAddress = oStatusResponse.getEmail();
			int iBalanceMinutes = oStatusResponse.getBalanceMinutes();
			BCAPreference.setEmailAddr(context, sEmailAddress);
			if (MyLog.DEBUG){ MyLog.d(TAG, "sEmailAddress=" + sEmailAddress + "| sBalanceMinutes=" + iBalanceMinutes); }
			
		}
		return oStatusResponse;
	}
	
	/*--------------------------------------------------------------------------------------------*/
	public static VRStatusResponse setEmailAddress(Context context, String sEmailAddress) {
		/*--------------------------------------------------------------------------------------------*/
		if (MyLog.DEBUG){ MyLog.d(TAG,"outdial"); }
		String sNumber = BCAUtils.getLogin(context);
		String sPIN = BCAUtils.getPassword(context);
		// After a successful update the status is refreshed, and the email stored locally is the
		// one echoed in the response, not the argument passed in.
		VRStatusResponse oStatusResponse = VRRequest.serviceSettingsStatus(sNumber, sPIN,sEmailAddress);
		if (oStatusResponse != null && oStatusResponse.isSuccess()) {
			if (MyLog.INFO){ MyLog.i(TAG,"getSettingsStatus response:success"); }
			VRStatus.refreshStatus(sNumber, sPIN);
			String sNewEmailAddress = oStatusResponse.getEmail();
			BCAPreference.setEmailAddr(context, sNewEmailAddress);
			if (MyLog.DEBUG){ MyLog.d(TAG, "sEmailAddress=" + sEmailAddress); }
		
		}
		return oStatusResponse;
	}

	/*--------------------------------------------------------------------------------------------*/
	public static VRStatusResponse setAltEmailAddress(Context context, String sEmailAddress) {
		/*--------------------------------------------------------------------------------------------*/
		if (MyLog.DEBUG){ MyLog.d(TAG,"outdial"); }
		String sNumber = BCAUtils.getLogin(context);
		String sPIN = BCAUtils.getPassword(context);
		// Follows the same flow as setEmailAddress through setAltEmail, and the response's email
		// is written to the same email preference.
		VRStatusResponse oStatusResponse = VRRequest.setAltEmail(sNumber, sPIN,sEmailAddress);
		if (oStatusResponse != null && oStatusResponse.isSuccess()) {
			if (MyLog.INFO){ MyLog.i(TAG,"getSettingsStatus response:success"); }
			VRStatus.refreshStatus(sNumber, sPIN);
			String sNewEmailAddress = oStatusResponse.getEmail();
			BCAPreference.setEmailAddr(context, sNewEmailAddress);
			if (MyLog.DEBUG){ MyLog.d(TAG, "sEmailAddress=" + sEmailAddress); }
		
		}
		return oStatusResponse;
	}

	/*--------------------------------------------------------------------------------------------*/
	public static int getMinutesLeft_NOT_USED(Context context) {
		/*--------------------------------------------------------------------------------------------*/
		if (MyLog.DEBUG){ MyLog.d(TAG,"outdial"); }
		String sNumber = BCAUtils.getLogin(context);
		String sPIN = BCAUtils.getPassword(context);
		int iBalanceMinutes = -1;
		// Uses the four-argument getStatus with true; -1 is returned when the response is null or
		// failed, otherwise the balance minutes.
		VRStatusResponse oStatusResponse = VRStatus.getStatus(sNumber, sPIN,null,true);
		if (oStatusResponse != null && oStatusResponse.isSuccess()) {
			if (MyLog.INFO){ MyLog.i(TAG,"getSettingsStatus response:success"); }
			iBalanceMinutes = oStatusResponse.getBalanceMinutes();
			int iOverageMinutes = oStatusResponse.getOverageMinutes();
			if (MyLog.DEBUG){ MyLog.d(TAG, "iBalanceMinutes=" + iBalanceMinutes); }
			
		}
		return iBalanceMinutes;
	}
	
	/*--------------------------------------------------------------------------------------------*/
	public static String getMinPlanBalance(Context context) {
		/*--------------------------------------------------------------------------------------------*/
		if (MyLog.DEBUG){ MyLog.d(TAG,"outdial"); }
		String retval="";
		String sNumber = BCAUtils.getLogin(context);
		String sPIN = BCAUtils.getPassword(context);
		int iBalanceMinutes = -1;
		// Same four-argument status call as above; on a null or failed response every preference
		// update is skipped and "" is returned.
		VRStatusResponse oStatusResponse = VRStatus.getStatus(sNumber, sPIN,null,true);
		if (oStatusResponse != null && oStatusResponse.isSuccess()) {
			if (MyLog.INFO){ MyLog.i(TAG,"getMinPlanBal:response:success"); }
			// iBalanceMinutes takes the sub-balance and sub takes the balance minutes; both are
			// summed below and appear in the returned string in that order.
			iBalanceMinutes = oStatusResponse.getM_subbalance();
			int iOverageMinutes = oStatusResponse.getOverageMinutes();
			int sub = oStatusResponse.getBalanceMinutes();
			if (MyLog.DEBUG){ MyLog.d(TAG, "iBalanceMinutes=" + iBalanceMinutes);}
			Gson gson =  new Gson();
			try {
				//Check if we are on limited plan and get the balance.
				ArrayList<UpgradeIntroActivity.PlanInfo> plan = gson.fromJson(BCAPreference.getPlanInfo(context), new TypeToken<ArrayList<UpgradeIntroActivity.PlanInfo>>(){}.getType());
				ArrayList<String> hasoffers = gson.fromJson(BCAPreference.getHasOffersStr(context),new TypeToken<ArrayList<String>>(){}.getType());
				UpgradeIntroActivity.PlanInfo current=null;
				boolean istrial=false;
				if (plan != null)
				{
					// The first plan, in stored list order, whose id appears in has-offers becomes
					// the current plan.
					for(UpgradeIntroActivity.PlanInfo p:plan)
					{
						if ( hasoffers.contains(p.id) )
						{
							current=p;
							break;
						}
					}
				}
				
				// Trial is checked only when no plan matched, so a matched plan and trial are
				// never both set.
				if ( current == null )
				{
					//Its possible we are in trial... check for that one
					if ( hasoffers.contains("trial"))
					{
						istrial = true;
					}
				}
				
				
				double smscredit=0;
				// SMS msg credits.
				JSONArray js = BCAPreference.getCredits(context);
				// The SMS credit rate is taken from the first credits entry that has an "sms" key;
				// with none found it stays 0.
				if ( js != null && js.length() > 0 )
				{
					for ( int i=0;i < js.length();i++ )
					{
						JSONObject j = (JSONObject)js.get(i);
						if ( j != null && j.has("sms"))
						{
							smscredit=j.getDouble("sms");
							break;
						}
					}
				}
				
				int bal=0;
				int sbal=0;
				// Negative or zero balances count as 0, so a debt in one balance does not reduce
				// the total.
				if ( iBalanceMinutes > 0 )
				{
					bal=iBalanceMinutes;
				}
				
				if ( sub > 0 )
				{
					sbal=sub;
				}
				
				int tot=-1;
				// The total is set only on a plan whose type is "limited" (case ignored) or in
				// trial; for example bal 40 and sbal 10 give 50. Every other case stores -1.
				if ((current != null && current.type.equalsIgnoreCase("limited")) || istrial ) 
				{
					tot = bal + sbal;
				}
				
				//Set Preferences for use by other screens...
				BCAPreference.setMinBalance(context, tot);
				BCAPreference.setInTrial(context,istrial);
				// With tot 50 and smscredit 0.5 the SMS balance is 100. If no credit was found,
				// 50/0.0 is Infinity, which the int cast turns into Integer.MAX_VALUE.
				BCAPreference.setSMSBalance(context, ((current != null && current.type.equalsIgnoreCase("limited")) || istrial ? (int)(tot/smscredit) : -1)); // -1 unless on a limited plan or in trial
				
				
			} catch (Exception e) {
				if (MyLog.ERROR){
					MyLog.e(TAG, "Exception in parsing ftrs resource json.. "+e.toString());
				}
			}
			
			// Returns the three raw figures joined by colons, e.g. "120:5:30" for sub-balance,
			// overage and balance; it is still built if the block above threw.
			retval=""+iBalanceMinutes+":"+iOverageMinutes+":"+sub;
		} else {
			if (MyLog.INFO){ MyLog.i(TAG,"getMinPlanBal:invalid response skipping balance update"); }
		}
		

		return retval;
	}
	

	/*--------------------------------------------------------------------------------------------*/
	public static ArrayList<String> getAANumArray(Context context) {
		/*--------------------------------------------------------------------------------------------*/
		if (MyLog.DEBUG){ MyLog.d(TAG,"getAANumArray"); }
		String sNumber = BCAUtils.getLogin(context);
		String sPIN = BCAUtils.getPassword(context);
		// Returns null when the status call fails and an empty list when it succeeds with no
		// numbers, so callers can tell the two cases apart.
		VRStatusResponse oStatusResponse = VRStatus.getStatus(sNumber, sPIN,null);
		ArrayList<String> retval = null;
		if (oStatusResponse != null && oStatusResponse.isSuccess()) {
			retval = new ArrayList<String>();
			if (MyLog.INFO){ MyLog.i(TAG,"getAANumArray response:success"); }
			JSONArray retstr = oStatusResponse.getAANums();
			if ( retstr != null && retstr.length() > 0 )
			{
				for(int i=0;i<retstr.length();i++)
				{
					try{
						// An element that cannot be read as a string is logged and skipped, and
						// the loop continues with the rest.
						String s = retstr.getString(i);
						if ( s!= null)
						{
							retval.add(s);
						}
					}catch(Exception e)
					{
						if (MyLog.ERROR){ MyLog.e(TAG,"exception parsing aanum: "+e.toString()); }
					}
				}
			}
		}
		return retval;
	}

	
	/*--------------------------------------------------------------------------------------------*/
	public static ArrayList<String> getPreNotesArray(Context context) {
		/*--------------------------------------------------------------------------------------------*/
		if (MyLog.DEBUG){ MyLog.d(TAG,"getPreNotesArray"); }
		String sNumber = BCAUtils.getLogin(context);
		String sPIN = BCAUtils.getPassword(context);
		VRStatusResponse oStatusResponse = VRStatus.getStatus(sNumber, sPIN,null);
		ArrayList<String> retval = null;
		if (oStatusResponse != null && oStatusResponse.isSuccess()) {
			retval = new ArrayList<String>();
			if (MyLog.INFO){ MyLog.i(TAG,"getPreNotesArray response:success"); }
			JSONArray retstr = oStatusResponse.getPreNotes();
			if ( retstr != null && retstr.length() > 0 )
			{
				for(int i=0;i<retstr.length();i++)
				{
					try{
						String s = retstr.getString(i);
						if ( s!= null)
						{
							// Each server entry may hold several notes separated by commas, and
							// they are flattened: ["a,b","c"] becomes [a, b, c].
							String[] splitstr = s.split(",");
							if ( splitstr!= null && splitstr.length > 0 )
							{
								for(int j=0;j<splitstr.length;j++)
								{
									retval.add(splitstr[j]);
								}
							}
						}
					}catch(Exception e)
					{
						if (MyLog.ERROR){ MyLog.e(TAG,"exception parsing prenotes: "+e.toString()); }
					}
				}
			}
		}
		
		// The flattened list is saved as the note options only after a successful status call; on
		// success with no notes an empty array is stored.
		if ( retval != null )
		{
			String[] retarr = new String[retval.size()];
			retarr = retval.toArray(retarr);
			BCAPreference.setNoteOptions(context, retarr);
		}
		return retval;
	}
	
	public static ArrayList<String> setPreNotesArray(Context context,String[] notes) {
		/*--------------------------------------------------------------------------------------------*/
		if (MyLog.DEBUG){ MyLog.d(TAG,"getPreNotesArray"); }
		String sNumber = BCAUtils.getLogin(context);
		String sPIN = BCAUtils.getPassword(context);
		// Sends the caller's notes and, on success, refreshes the status; the list returned is the
		// server's prenotes taken as they are, without the comma split used in getPreNotesArray.
		VRStatusResponse oStatusResponse = VRRequest.setPreNotes(sNumber, sPIN,notes);
		ArrayList<String> retval = null;
		if (oStatusResponse != null && oStatusResponse.isSuccess()) {
			if (MyLog.INFO){ MyLog.i(TAG,"getPreNotesArray response:success"); }
			//Refresh status on the server
			VRStatus.refreshStatus(sNumber, sPIN);
			JSONArray retstr = oStatusResponse.getPreNotes();
			retval = new ArrayList<String>();
			if ( retstr != null && retstr.length() > 0 )
			{
				for(int i=0;i<retstr.length();i++)
				{
					try{
						String s = retstr.getString(i);
						if ( s!= null)
						{
							retval.add(s);
						}
					}catch(Exception e)
					{
						if (MyLog.ERROR){ MyLog.e(TAG,"exception parsing prenotes: "+e.toString()); }
					}
				}
			}
		}
		
		if ( retval != null )
		{
			// On success the caller's array, not the server's list, is what gets stored as the
			// note options.
			BCAPreference.setNoteOptions(context, notes);
		}
		return retval;
	}
	
	/*--------------------------------------------------------------------------------------------*/
	public static VRStatusResponse getTimeZone(Context context) {
		/*--------------------------------------------------------------------------------------------*/
		if (MyLog.DEBUG){ MyLog.d(TAG,"getTimeZone"); }
		ArrayList<String> retval = new ArrayList<String>();
		String sNumber = BCAUtils.getLogin(context);
		String sPIN = BCAUtils.getPassword(context);
		// The whole status response is returned so callers read the time zone fields themselves; a
		// null or failed result is returned as is.
		VRStatusResponse oStatusResponse = VRStatus.getStatus(sNumber, sPIN,null);
		if (oStatusResponse != null && oStatusResponse.isSuccess()) {
			if (MyLog.INFO){ MyLog.i(TAG,"getTimeZone response:success"); }
		}
		return oStatusResponse;
	}

	/*--------------------------------------------------------------------------------------------*/
	public static boolean getTranscribeStatus(Context context) {
		/*--------------------------------------------------------------------------------------------*/
		if (MyLog.DEBUG){ MyLog.d(TAG,"getTranscribeStatus"); }
		String sNumber = BCAUtils.getLogin(context);
		String sPIN = BCAUtils.getPassword(context);
		boolean istrans =false;
		VRStatusResponse oStatusResponse = VRStatus.getStatus(sNumber, sPIN,null);
		if (oStatusResponse != null && oStatusResponse.isSuccess()) {
			// Returns false when the status call fails, the same as when transcription is off.
			istrans = oStatusResponse.isTranscribe();
			if (MyLog.INFO){ MyLog.i(TAG,"getTranscribeStatus response:success .. setting: "+istrans); }
		}
		return istrans;
	}

	/*--------------------------------------------------------------------------------------------*/
	public static boolean setTimeZone(Context context, String tz,boolean isdst) {
		/*--------------------------------------------------------------------------------------------*/
		if (MyLog.DEBUG){ MyLog.d(TAG,"setTimeZone"); }
		ArrayList<String> retval = new ArrayList<String>();
		String sNumber = BCAUtils.getLogin(context);
		String sPIN = BCAUtils.getPassword(context);
		boolean success = false;
		// Returns true only when the response is non-null and successful, and in that case
		// refreshes the status so later reads see the new zone and DST flag.
		VRStatusResponse oStatusResponse = VRRequest.setTimezone(sNumber, sPIN, tz, isdst);
		if (oStatusResponse != null && oStatusResponse.isSuccess()) {
			VRStatus.refreshStatus(sNumber, sPIN);
			success = oStatusResponse.isSuccess();
		}
		return success;
	}


	/*--------------------------------------------------------------------------------------------*/
	public static VRTestCallResponse testCall(Context context) {
		/*--------------------------------------------------------------------------------------------*/
		if (MyLog.DEBUG){ MyLog.d(TAG,"testCall"); }
		String sNumber = BCAUtils.getLogin(context);
		String sPIN = BCAUtils.getPassword(context);
		VRTestCallResponse oTestCallResponse = VRRequest.testCall(sNumber, sPIN);
		if (oTestCallResponse != null && oTestCallResponse.isSuccess()) {
			String sJobId = oTestCallResponse.getJobId();
			String sAni = oTestCallResponse.getAni();
			// Only the ANI is stored on success; the job id is read but not kept.
			BCAPreference.setTestCallANI(context, sAni);
		}
		return oTestCallResponse;
	}
	
	/*--------------------------------------------------------------------------------------------*/
	public static CSFInjectEventResponse injectEvent(Context context, String sEventData)
	/*--------------------------------------------------------------------------------------------*/
	{
		if(MyLog.DEBUG){MyLog.d(TAG,"injectEvt");}
		String sNumber = BCAUtils.getLogin(context);
		String sPIN = BCAUtils.getPassword(context);
		// Sends the event data string as given through CSFRequest and returns its response without
		// any check or stored value.
		CSFInjectEventResponse oInjectEvtResp = CSFRequest.injectEvent(sNumber, sPIN, sEventData);
		return oInjectEvtResp;
	}


	
}//class
