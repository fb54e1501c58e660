/*
 * Static helpers that connect the app's local database, the device address book, server requests
 * and the UI. One raw contact named BusinessCall holds business customer numbers under the
 * "Customer" label, so its ringtone can set business calls apart. Most contact methods first find
 * that contact's raw id through getRawContactID and treat -1 as "not found". Server wrappers call
 * BCARequest, check isSuccess on the response, and then mirror the change into BCMDB, opened
 * through getInstance and open. readEvents reads the event feed line by line into BCAEvent, and
 * startEventReader starts the service that hosts it; static fields hold per-key activity history
 * and the last error code and message.
 */
package com.norrolor.android.bca.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.support.annotation.Nullable;
import android.support.v4.app.JobIntentService;
import android.widget.Toast;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.AttachEntry;
import com.norrolor.android.bca.model.BCAEvent;
import com.norrolor.android.bca.model.BCARequest;
import com.norrolor.android.bca.model.BCMAppConfigsResponse;
import com.norrolor.android.bca.model.MyContact;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.service.EventIntentService;
import com.norrolor.android.bca.ui.component.ContactIndexer;
import com.norrolor.android.bca.ui.component.LoadingDialog;
import com.norrolor.android.bca.ui.screen.AddMinutesActivity;
import com.norrolor.android.bca.ui.screen.NoteListActivity;
import com.norrolor.android.bca.ui.screen.UpgradeIntroActivity;
import com.norrolor.api.MySettings;
import com.norrolor.api.csf.CSFInjectEventResponse;
import com.norrolor.api.csf.CSFRequest;
import com.norrolor.api.csf.CsfGetPreferenceResponse;
import com.norrolor.api.vr.VRAcceptOfferResponse;
import com.norrolor.api.vr.VRCreateUpdateCustomerResponse;
import com.norrolor.api.vr.VRCreateUpdateNoteResponse;
import com.norrolor.api.vr.VRCustomer;
import com.norrolor.api.vr.VREventFeedResponse;
import com.norrolor.api.vr.VRNote;
import com.norrolor.api.vr.VROfferResponse;
import com.norrolor.api.vr.VROutdialResponse;
import com.norrolor.api.vr.VRRegisterResponse;
import com.norrolor.api.vr.VRSendPinResponse;
import com.norrolor.api.vr.VRSendSmsResponse;
import com.norrolor.api.vr.VRSetClientIdResponse;
import com.norrolor.api.vr.VRSms;
import com.norrolor.misc.SyncConstants;
import com.norrolor.net.NetworkUtils;
import com.norrolor.service.AppLogIntentService;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.ContactManager;
import com.norrolor.utils.GcmUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Every member is static and callers never create an instance. The history map and the last-error
 * fields are therefore shared by all callers in the process.
 */
public class BCAUtils
{
    private static final String TAG = "BCAUtils";

    /**
     * Makes sure the BusinessCall raw contact exists. It returns true only when this call created
     * the contact. When getRawContactID already finds one, nothing is written and the result is
     * false, so false does not mean the contact is missing. Before creating, cleanupContacts
     * deletes every contact that the older lookups still match, so the new one does not sit beside
     * a duplicate.
     */
    public static boolean createContact(Context context)
    {
        String sDisplayName = "BusinessCall";
        String sMobileNumber = null;
        String sHomeNumber = null;
        String sWorkNumber = null;
        String sEmail = null;
        String sCompany = "Example Communications";
        String sJobTitle = null;
        String sCustomNumberLabel1 = null;
        String sCustomNumber1 = null;
        String sCustomNumberLabel2 = null;
        String sCustomNumber2 = null;
        // The splash icon's bytes become the contact photo that the dialer shows for business
        // calls.
        byte[] abPhoto = AndroidUtils.getBytes(context, R.drawable.splash_icon);
        if (MyLog.INFO)
        {
            MyLog.i(TAG, "createContact");
        }

        // The new contact starts with the ringtone RingtoneManager reports as valid, so business
        // calls ring even before the user picks a custom tone.
        Uri uriRingtone = RingtoneManager.getValidRingtoneUri(context);
        // This source id is written on the new contact. getRawContactIDBySourceID and
        // getRawContactID_cleanup search for the same literal, so changing it here alone would
        // stop existing contacts from being found by source id.
        String sSrcId = "bcm_source_id_v1";
        String sBCAAcctType = null;
        String sBCAAcctName = null;
        long lRawContactID;
        // With this flag false, the account type and name stay null. The contact is then created
        // without an account, and the lookup goes through getRawContactID.
        boolean bCreateUnderBCA = false;
        if (bCreateUnderBCA)
        {
            sBCAAcctType = "com.norrolor";
            sBCAAcctName = "bca@account.example";
            lRawContactID = getRawContactIDByAccount(context);
        }
        else
        {
            lRawContactID = getRawContactID(context);
        }
        boolean bcreated = false;
        // -1 is the "not found" value that every lookup in this class returns, so only a missing
        // contact leads to cleanup and creation.
        if (lRawContactID == -1)
        {
            if (MyLog.INFO)
            {
                MyLog.i(TAG, "createContact:Let's cleanup any old contacts that used accounttype and accountname");
            }
            // Cleanup must run before creation. Otherwise the display-name and source-id lookups
            // in getRawContactID_cleanup would also match the contact created next, and a later
            // cleanup would delete it.
            cleanupContacts(context);
            bcreated = ContactManager.createContact(context, sBCAAcctType, sBCAAcctName,
                                                    sSrcId,
                                                    sDisplayName,
                                                    sMobileNumber,
                                                    sHomeNumber,
                                                    sWorkNumber,
                                                    sEmail,
                                                    sCompany,
                                                    sJobTitle,
                                                    sCustomNumberLabel1,
                                                    sCustomNumber1,
                                                    sCustomNumberLabel2,
                                                    sCustomNumber2,
                                                    abPhoto,
                                                    uriRingtone);
            if (MyLog.INFO)
            {
                MyLog.i(TAG, "createContact:done return=" + bcreated);
            }
            // The id is looked up again only to confirm and log the insert. A result below 1
            // counts as a failure, so both -1 and 0 are logged as errors, but the returned value
            // still comes from ContactManager.createContact.
            lRawContactID = getRawContactID(context);
            if (lRawContactID < 1)
            {
                if (MyLog.ERROR)
                {
                    MyLog.e(TAG, "createContact:failed to fetch new contact bcreated=" + bcreated);
                }
            }
            // Verbose logging dumps the raw contact and the account settings. Nothing here changes
            // the result.
            if (MyLog.VERBOSE)
            {
                ContactManager.logRawContact(context, lRawContactID);
                ContactManager.logAccountSettings(context, sBCAAcctType, sBCAAcctName);
            }
        }
        else
        {
            if (MyLog.VERBOSE)
            {
                MyLog.i(TAG, "createContact:contact already exists.");
                ContactManager.logRawContact(context, lRawContactID);
                ContactManager.logAccountSettings(context, sBCAAcctType, sBCAAcctName);
            }
        }
        return bcreated;
    }

    /**
     * Deletes old BusinessCall contacts one at a time until none remain. Each pass finds the id
     * again through getRawContactID_cleanup instead of reusing the first id, because the previous
     * pass deleted it. The loop ends once deleteContact returns false, which happens as soon as
     * the lookup yields -1 or a delete fails. The first lookup only decides whether to enter the
     * loop at all.
     */
    public static void cleanupContacts(Context context)
    {
        long lRawContactID = getRawContactID_cleanup(context);
        int iCnt = 0;
        if (lRawContactID != -1)
        {
            if (MyLog.INFO)
            {
                MyLog.i(TAG, "cleanupContacts:Removing old contacts rawctId=" + lRawContactID);
            }
            boolean bDeleted;
            do
            {
                // The lookup goes through all of its fallbacks on every pass, so contacts matched
                // by different criteria are removed in the order that getRawContactID_cleanup
                // checks them.
                lRawContactID = getRawContactID_cleanup(context);
                bDeleted = deleteContact(context, lRawContactID);
                iCnt++;
            }
            while (bDeleted);
        }
        if (MyLog.INFO)
        {
            MyLog.i(TAG, "cleanupContacts:Removed " + iCnt + " old contacts");
        }
    }

    /**
     * For every number stored in BCMDB, this checks whether the address book has a contact for it
     * other than BusinessCall and collects those numbers as personal. The collected numbers are
     * marked personal in the database in one call. Only when that succeeds does it rename matching
     * customers to the address-book name, set their state to 3, push each update through
     * BcmSyncUtils, and remove the number from the BusinessCall contact.
     */
    public static void filterPersonalContacts_NO_LONGER_NEEDED(Context context)
    {
        BCMDB db = BCMDB.getInstance(context);
        ArrayList<String> alNumbers = db.fetchAllNumbers();
        ArrayList<String> alPersonalNumbers = new ArrayList<String>();
        if (alNumbers != null)
        {
            for (String sNum : alNumbers)
            {
                String sContactNameToIgnore = "BusinessCall";
                // The BusinessCall name is passed as the name to skip, so a number listed only on
                // the BusinessCall contact does not count as personal.
                boolean bHasContact = ContactManager.addressBookHasContact(context, sNum, sContactNameToIgnore);
                if (bHasContact)
                {
                    alPersonalNumbers.add(sNum);
                }
            }
        }
        // A null list from fetchAllNumbers leaves alPersonalNumbers empty, so nothing is marked or
        // synced.
        if (alPersonalNumbers != null && !alPersonalNumbers.isEmpty())
        {
            boolean bMarked = db.markPersonalNumbers(alPersonalNumbers);
            if (bMarked)
            {
                for (String sNum : alPersonalNumbers)
                {
                    String sName = ContactManager.getAddressBookContactName(context, sNum, "BusinessCall");
                    // Numbers whose address-book name comes back empty keep their customer records
                    // unchanged, but they are still removed from the BusinessCall contact below.
                    if (!MyUtils.isEmpty(sName))
                    {
                        ArrayList<VRCustomer> cs = db.fetchCustomerByNumber(sNum);
                        if (cs != null)
                        {
                            for (VRCustomer cv : cs)
                            {
                                cv.setFileAs(sName);
                                cv.setState(3);
                                // The update goes out through BcmSyncUtils as an UPDATE operation
                                // for each customer that shares the number, so one personal number
                                // can cause several server updates.
                                BcmSyncUtils.updateCustomer(context, SyncConstants.SyncOperation.UPDATE, cv, 1, true);
                            }
                        }
                    }
                    removeCustomerFromAddressBook(context, sNum);
                }
            }
        }
    }

    /**
     * Deletes the contact that getRawContactID finds, by display name first and then by source id.
     * It returns false when neither lookup finds one.
     */
    public static boolean deleteContact(Context context)
    {
        long lRawContactID = getRawContactID(context);
        return deleteContact(context, lRawContactID);
    }

    /**
     * Deletes one raw contact by id and returns ContactManager's result. An id of -1 returns false
     * without touching the provider.
     */
    public static boolean deleteContact(Context context, long lRawContactID)
    {
        boolean bResult = false;
        if (lRawContactID == -1)
        {
            bResult = false;
        }
        else
        {
            // The account name and type are added as query parameters, and CALLER_IS_SYNCADAPTER
            // is set to true. With that flag the contacts provider removes the row outright
            // instead of only marking it deleted, so a later lookup does not find it again; the
            // cleanup loop relies on this to finish.
            Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, lRawContactID).buildUpon()
                    .appendQueryParameter(RawContacts.ACCOUNT_NAME, "bca@account.example")
                    .appendQueryParameter(RawContacts.ACCOUNT_TYPE, "com.norrolor")
                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                    .build();
            if (MyLog.INFO)
            {
                MyLog.i(TAG, "deleteContact uri=" + rawContactUri.toString());
            }
            bResult = ContactManager.deleteRawContact(context, rawContactUri);
        }
        return bResult;
    }

    /**
     * Builds the RawContacts URI limited to the app's account name and type.
     * getRawContactID_cleanup queries it as one of its fallbacks.
     */
    public static Uri getRawContactContentUri(Context context)
    {
        Uri rawContactContentUri = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, "bca@account.example")
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, "com.norrolor")
                .build();
        return rawContactContentUri;
    }

    /**
     * Finds the BusinessCall contact by display name first and by source id second. The first id
     * that is not -1 wins, and -1 means neither lookup matched. Most contact methods in this class
     * go through this lookup.
     */
    public static long getRawContactID(Context context)
    {
        long lRawContactId = ContactManager.getRawContactIDByDisplayName(context, "BusinessCall");
        if (lRawContactId != -1)
        {
            if (MyLog.DEBUG)
            {
                MyLog.d(TAG, ":grc found by DisplayName id=" + lRawContactId);
            }
        }
        else
        {
            lRawContactId = getRawContactIDBySourceID(context);
            if (lRawContactId != -1)
            {
                if (MyLog.DEBUG)
                {
                    MyLog.d(TAG, ":grc found by Src id=" + lRawContactId);
                }
            }
        }
        return lRawContactId;
    }

    /**
     * Finds the contact by account type and account name, in that order. It returns -1 when no raw
     * contact belongs to that account.
     */
    public static long getRawContactIDByAccount(Context context)
    {
        long lRawContactId = ContactManager.getRawContactIDByAccount(context, "com.norrolor", "bca@account.example");
        if (MyLog.DEBUG)
        {
            MyLog.d(TAG, "getRawContactId:" + lRawContactId);
        }
        return lRawContactId;
    }

    /**
     * Finds the contact by the current source id only. The older source id without the version
     * suffix is searched only by getRawContactID_cleanup.
     */
    public static long getRawContactIDBySourceID(Context context)
    {
        long lRawContactId = ContactManager.getRawContactIDBySourceID(context, "bcm_source_id_v1");
        if (MyLog.DEBUG)
        {
            MyLog.d(TAG, "getRawContactBySourceId:" + lRawContactId);
        }
        return lRawContactId;
    }

    /**
     * Finds any raw contact this app may have created before. It tries seven lookups in order and
     * returns the first id that is not -1: account type and name, the same two values in reversed
     * order, the account-filtered content URI, source id with the version suffix, source id
     * without it, display name BusinessCall, and display name BusinessLine. If all seven miss, it
     * returns -1, which ends the loop in cleanupContacts.
     */
    public static long getRawContactID_cleanup(Context context)
    {
        long lResult = -1;
        long lRawContactId = ContactManager.getRawContactIDByAccount(context, "com.norrolor", "bca@account.example");
        if (lRawContactId != -1)
        {
            if (MyLog.DEBUG)
            {
                MyLog.d(TAG, ":grc_clnp ByAccountType rawctctId:" + lRawContactId);
            }
            lResult = lRawContactId;
        }
        else
        {
            // Same two values as above, passed with their positions swapped.
            lRawContactId = ContactManager.getRawContactIDByAccount(context, "bca@account.example", "com.norrolor");
            if (lRawContactId != -1)
            {
                if (MyLog.DEBUG)
                {
                    MyLog.d(TAG, ":grc_clnp ByAccountName rawctctId:" + lRawContactId);
                }
                lResult = lRawContactId;
            }
            else
            {
                Uri rawContactContentUri = getRawContactContentUri(context);
                // Queries through the account-filtered content URI instead of matching account
                // columns by name.
                lRawContactId = ContactManager.getRawContactID(context, rawContactContentUri);
                if (lRawContactId != -1)
                {
                    if (MyLog.DEBUG)
                    {
                        MyLog.d(TAG, ":grc_clnp bycontacturi rawctctId:" + lRawContactId);
                    }
                    lResult = lRawContactId;
                }
                else
                {
                    lRawContactId = ContactManager.getRawContactIDBySourceID(context, "bcm_source_id_v1");
                    if (lRawContactId != -1)
                    {
                        if (MyLog.DEBUG)
                        {
                            MyLog.d(TAG, ":grc_clnp bySourceId Id:" + lRawContactId);
                        }
                        lResult = lRawContactId;
                    }
                    else
                    {
                        // Source id without the "_v1" suffix. createContact never writes this
                        // value, so only contacts made elsewhere match it.
                        lRawContactId = ContactManager.getRawContactIDBySourceID(context, "bcm_source_id");
                        if (lRawContactId != -1)
                        {
                            if (MyLog.DEBUG)
                            {
                                MyLog.d(TAG, ":grc_clnp bySourceId Id:" + lRawContactId);
                            }
                            lResult = lRawContactId;
                        }
                        else
                        {
                            lRawContactId = ContactManager.getRawContactIDByDisplayName(context, "BusinessCall");
                            if (lRawContactId != -1)
                            {
                                if (MyLog.DEBUG)
                                {
                                    MyLog.d(TAG, ":grc_clnp byDisplayName Id:" + lRawContactId);
                                }
                                lResult = lRawContactId;
                            }
                            else
                            {
                                // A second display name. Like the older source id, createContact
                                // never writes it.
                                lRawContactId = ContactManager.getRawContactIDByDisplayName(context, "BusinessLine");
                                if (lRawContactId != -1)
                                {
                                    if (MyLog.DEBUG)
                                    {
                                        MyLog.d(TAG, ":grc_clnp byDisplayName Id:" + lRawContactId);
                                    }
                                    lResult = lRawContactId;
                                }
                            }
                        }
                    }
                }
            }
        }
        return lResult;
    }

    /**
     * Returns the numbers stored under the "Customer" label on the BusinessCall contact. When the
     * contact is missing, the result is the empty set made above, so callers can loop over it
     * without a null check.
     */
    public static HashSet<String> getAllAddressBookContacts(Context context)
    {
        HashSet<String> hsAll = new HashSet<String>();
        long lRawContactID = getRawContactID(context);
        if (lRawContactID != -1)
        {
            hsAll = ContactManager.getNumbers(context, lRawContactID, "Customer");
        }
        return hsAll;
    }

    /**
     * Convenience form for one number. It finds the contact and opens the database itself, and
     * passes true so the business-ringtone preference is checked first.
     */
    public static boolean addCustomerToAddressBook(Context context, String sNumber)
    {
        long lRawContactID = getRawContactID(context);
        BCMDB bcmDb = BCMDB.getInstance(context);
        bcmDb.open();
        boolean bCheckBusRingtoneSetting = true;
        return addCustomerToAddressBook(context, lRawContactID, bcmDb, sNumber, bCheckBusRingtoneSetting);
    }

    /**
     * Adds one customer number to the BusinessCall contact, unless the number belongs to a
     * personal address-book entry. It returns true only when ContactManager adds the number. It
     * returns false for an empty number, for the ringtone preference being off while
     * bCheckBusRingtoneSetting is true, for a personal number, and for a missing contact (id -1).
     * Callers that loop over many numbers can pass in the database and contact id once and skip
     * the preference check.
     */
    public static boolean addCustomerToAddressBook(Context context, long lRawContactID, BCMDB bcmDb, String sNumber, boolean bCheckBusRingtoneSetting)
    {
        boolean bResult = false;
        if (MyUtils.isEmpty(sNumber))
        {
            if (MyLog.DEBUG)
            {
                MyLog.d(TAG, "addCustToAB:missing number");
            }
        }
        else
        {
            if (bCheckBusRingtoneSetting)
            {
                // With business ringtones off, numbers are kept out of the BusinessCall contact,
                // so business calls ring with the default tone.
                boolean bEnableCustomRingtone = BCAPreference.getBusinessRingtone(context);
                if (bEnableCustomRingtone == false)
                {
                    if (MyLog.DEBUG)
                    {
                        MyLog.d(TAG, "addCustToAB:BusRingtone Disabled");
                    }
                    return false;
                }
            }
            // The number is cleaned before every lookup and store, so the address book, BCMDB and
            // the "Customer" entry all see the same form.
            String sCleanNumber = MyUtils.cleanPhoneNumber(sNumber);
            String sContactNameToIgnore = "BusinessCall";
            // BusinessCall is passed as the name to ignore. A non-null result therefore means
            // another address-book contact has this number, and an empty but non-null name still
            // takes the personal branch.
            String sName = ContactManager.getAddressBookContactName(context, sCleanNumber, sContactNameToIgnore);
            if (sName != null)
            {
                if (MyLog.DEBUG)
                {
                    MyLog.d(TAG, "addCustToAB:Has Personal Contact");
                }
                if (MyUtils.isEmpty(sName) == false)
                {
                    ArrayList<VRCustomer> cs = bcmDb.fetchCustomerByNumber(sCleanNumber);
                    if (cs != null)
                    {
                        for (VRCustomer cv : cs)
                        {
                            cv.setFileAs(sName);
                            // Only customers in state 0 move to state 2. Customers already in
                            // another state keep it and only get the new file-as name.
                            if (cv.getState() == 0)
                            {
                                cv.setState(2);
                            }
                            // This writes only to the local database with flag 1. Unlike
                            // filterPersonalContacts_NO_LONGER_NEEDED, nothing is pushed to the
                            // server here.
                            bcmDb.updateContact(cv, 1);
                        }
                    }
                }
                // The number is marked personal even when the name was empty. bResult stays false
                // on this branch, so the caller cannot tell a personal number from a skipped one.
                bcmDb.markPersonalNumber(sCleanNumber);
            }
            else
            {
                if (MyLog.DEBUG)
                {
                    MyLog.d(TAG, ":customersResp add mobile:" + sCleanNumber);
                }
                if (lRawContactID != -1)
                {
                    String sNumberLabel = "Customer";
                    // The number is stored as a custom-labelled phone entry "Customer" on the
                    // BusinessCall raw contact. removeCustomerFromAddressBook and
                    // BCAContactHasNumber match on the same label.
                    bResult = ContactManager.addCustomNumber(context, lRawContactID, sNumberLabel, sCleanNumber);
                }
                else
                {
                    if (MyLog.INFO)
                    {
                        MyLog.i(TAG, "addNumber:BCA contact missing.");
                    }
                }
            }
        }
        return bResult;
    }

    /**
     * A number counts as a business customer when the BusinessCall contact lists it or BCMDB has a
     * contact for it, and it is not marked personal. For example, a number only in BCMDB gives
     * true, but the same number after markPersonalNumber gives false. An empty cleaned number
     * gives false without any lookup.
     */
    public static boolean isBusinessCustomer(Context context, String sNumber)
    {
        // Check if number itself has an entry in BusinessCall contact in addressbook.
        String sCleanNumber = MyUtils.cleanPhoneNumber(sNumber);
        boolean bResult = false;
        if (!MyUtils.isEmpty(sCleanNumber))
        {
            boolean bIsBCAContact = BCAContactHasNumber(context, sCleanNumber);
            // Then, Let's check if BCMDB has Contact
            BCMDB db = BCMDB.getInstance(context);
            db.open();
            MyContact myContact = db.fetchContactByNumber(sCleanNumber);
            if (myContact != null || bIsBCAContact)
            {
                // if BCAContact has the number then it's BCA Customer.
                // If Database has the number, it's BCA customer, except if that number has
                // been marked personal number.
                if (!db.isPersonalNumber(sCleanNumber))
                {
                    bResult = true;
                }
            }
        }
        return bResult;
    }

    /**
     * Same two lookups as isBusinessCustomer, but without the personal-number check. A number that
     * is marked personal but still stored in BCMDB returns true here and false there.
     */
    public static boolean isBusinessCustomerLite(Context context, String sNumber)
    {
        // Check if number itself has an entry in BusinessCall contact in addressbook.
        String sCleanNumber = MyUtils.cleanPhoneNumber(sNumber);
        boolean bResult = false;
        if (!MyUtils.isEmpty(sCleanNumber))
        {
            boolean bIsBCAContact = BCAContactHasNumber(context, sCleanNumber);
            // Then, Let's check if BCMDB has Contact
            BCMDB db = BCMDB.getInstance(context);
            db.open();
            MyContact myContact = db.fetchContactByNumber(sCleanNumber);
            if (myContact != null || bIsBCAContact)
            {
                // if BCAContact or Database has the number, it's BCA customer.
                bResult = true;
            }
        }
        return bResult;
    }

    /**
     * Returns true when the BusinessCall contact has this number under the "Customer" label. A
     * missing contact returns false and only logs, so the result cannot tell "not listed" from "no
     * contact".
     */
    public static boolean BCAContactHasNumber(Context context, String sNumber)
    {
        boolean bResult = false;
        long lRawContactID = getRawContactID(context);
        if (lRawContactID != -1)
        {
            String sCleanNumber = MyUtils.cleanPhoneNumber(sNumber);
            String sNumberLabel = "Customer";
            bResult = ContactManager.hasNumber(context, lRawContactID, sNumberLabel, sCleanNumber);
        }
        else
        {
            if (MyLog.INFO)
            {
                MyLog.i(TAG, "hasNumber:BCA contact missing.");
            }
        }
        return bResult;
    }

    /**
     * Removes one number's "Customer" entry from the BusinessCall contact, cleaning the number
     * first so it matches the form addCustomerToAddressBook stored. It returns false when the
     * contact is missing.
     */
    public static boolean removeCustomerFromAddressBook(Context context, String sNumber)
    {
        boolean bResult = false;
        if (MyLog.INFO)
        {
            MyLog.i(TAG, "removeNumber:num=" + MyUtils.STR(sNumber));
        }
        long lRawContactID = getRawContactID(context);
        if (lRawContactID != -1)
        {
            bResult = ContactManager.removeCustomNumber(context, lRawContactID, "Customer", MyUtils.cleanPhoneNumber(sNumber));
        }
        else
        {
            if (MyLog.INFO)
            {
                MyLog.i(TAG, "removeNumber:contact not found:num=" + MyUtils.STR(sNumber));
            }
        }
        return bResult;
    }

    /**
     * Strips every "Customer" number from the BusinessCall contact. It returns true whenever the
     * contact exists, even if single removals fail, because the results of removeCustomNumber are
     * ignored.
     */
    public static boolean removeAllCustomersfromAddressBook(Context context)
    {
        HashSet<String> hsAddressBookContacts = getAllAddressBookContacts(context);
        long lRawContactID = getRawContactID(context);
        boolean bResult = false;
        if (lRawContactID == -1)
        {
            if (MyLog.INFO)
            {
                MyLog.i(TAG, "syncCustWithAddrBk:can't sync contacts contact not found");
            }
        }
        else
        {
            // Remove every customer number from the BusinessCall contact
            for (String sNum : hsAddressBookContacts)
            {
                sNum = MyUtils.cleanPhoneNumber(sNum);
                if (MyUtils.notEmpty(sNum))
                {
                    ContactManager.removeCustomNumber(context, lRawContactID, "Customer", sNum);
                }
            }
            bResult = true;
        }
        return bResult;
    }

    /**
     * Brings the BusinessCall contact in line with the preference and the database. With business
     * ringtones off, every number is removed and the result stays false. Otherwise only numbers
     * missing from BCMDB's contact numbers are removed, and the result is true when the contact
     * exists.
     */
    public static boolean removeOldCustomersFromAddressBook(Context context)
    {
        boolean bResult = false;
        boolean bEnableBusinessCallRingtone = BCAPreference.getBusinessRingtone(context);
        if (bEnableBusinessCallRingtone == false)
        {
            removeAllCustomersfromAddressBook(context);
        }
        else
        {
            BCMDB bcmDb = BCMDB.getInstance(context);
            bcmDb.open();
            // The set of database numbers is fetched once before the loop, so each address-book
            // number is checked with a set lookup instead of a query.
            HashSet<String> hsDbContactNumbers = bcmDb.fetchAllContactNumbers();
            HashSet<String> hsAddressBookContacts = getAllAddressBookContacts(context);
            long lRawContactID = getRawContactID(context);
            if (lRawContactID == -1)
            {
                if (MyLog.INFO)
                {
                    MyLog.i(TAG, "syncCustWithAddrBk:can't sync contacts contact not found");
                }
            }
            else
            {
                // Loop through address book contacts that aren't in DB.
                // These contacts should no longer be associated with BCA
                for (String sNum : hsAddressBookContacts)
                {
                    sNum = MyUtils.cleanPhoneNumber(sNum);
                    // Numbers are cleaned before the contains check, so the comparison uses the
                    // same form as the stored numbers.
                    if (MyUtils.notEmpty(sNum) && hsDbContactNumbers.contains(sNum) == false)
                    {
                        ContactManager.removeCustomNumber(context, lRawContactID, "Customer", sNum);
                    }
                }
                bResult = true;
            }
        }
        return bResult;
    }

    /**
     * Reads the ringtone set on the BusinessCall raw contact. The raw contact URI is built from
     * the id found by getRawContactID.
     */
    public static Uri getCurrentRingtone(Context context)
    {
        Uri uriRingtone = null;
        long lRawContactID = getRawContactID(context);
        Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, lRawContactID);
        if (rawContactUri != null)
        {
            uriRingtone = ContactManager.getCurrentRingtone(context, rawContactUri);
        }
        else
        {
            if (MyLog.INFO)
            {
                MyLog.i(TAG, "setCustomRingtone:BCA contact missing.");
            }
        }
        return uriRingtone;
    }

    /**
     * Turns the current ringtone URI into its display title. It returns null when there is no
     * ringtone URI or RingtoneManager cannot load it.
     */
    public static String getCurrentRingtoneTitle(Context context)
    {
        String sRingtoneTitle = null;
        Uri uriRingtone = getCurrentRingtone(context);
        if (uriRingtone != null)
        {
            Ringtone myRingtone = RingtoneManager.getRingtone(context, uriRingtone);
            if (myRingtone != null)
            {
                sRingtoneTitle = myRingtone.getTitle(context);
            }
        }
        return sRingtoneTitle;
    }

    /**
     * Sets the ringtone on the BusinessCall raw contact. Only ids above 0 are used, so both -1 and
     * 0 return false without writing.
     */
    public static boolean setCustomRingtone(Context context, Uri uriRingtone)
    {
        boolean bResult = false;
        long lRawContactID = getRawContactID(context);
        if (lRawContactID > 0)
        {
            bResult = ContactManager.updateCustomRingtone(context, lRawContactID, uriRingtone);
        }
        else
        {
            if (MyLog.INFO)
            {
                MyLog.i(TAG, "setCustomRingtone:BCA contact missing.");
            }
        }
        return bResult;
    }

    /**
     * Sets the system's default ringtone and notification sound to fixed system files, switches
     * the ringer to normal, and for four audio streams sets maximum volume, unmutes them and turns
     * vibration on. Each default-sound write has its own catch, so a failure on one still leaves
     * the rest of the method to run.
     */
    public static void sample_code_not_used_setDefaultRingtone(Context context)
    {
        Uri ruri = Uri.parse("file:///system/media/audio/ringtones/Ring_Digital_02.ogg");
        Uri nuri = Uri.parse("file:///system/media/audio/notifications/F1_New_MMS.ogg");
        try
        {
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, ruri);
        }
        catch (Throwable t) { }
        try
        {
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, nuri);
        }
        catch (Throwable t) { }
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        int targets[] =
        { AudioManager.STREAM_SYSTEM, AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_ALARM };
        // The same three settings are applied to every stream listed in targets, in order.
        for (int stream_type : targets)
        {
            int maxvol = audio.getStreamMaxVolume(stream_type);
            audio.setStreamVolume(stream_type, maxvol, 20);
            audio.setStreamMute(stream_type, false);
            audio.setVibrateSetting(stream_type, AudioManager.VIBRATE_SETTING_ON);
        }
    }

    /**
     * Registers for push messages using the same credentials as the server requests: the login
     * from getLogin, which is the user's number, and the stored PIN as password.
     */
    public static void initPush(Context context, boolean bForce)
    {
        String sLogin = getLogin(context);
        String sPassword = BCAPreference.getPIN(context);
        GcmUtils.initPush(context, bForce,
                          sLogin, sPassword);
    }

    /**
     * Asks the server to place a call to the number and returns true only for a non-null,
     * successful response.
     */
    public static boolean outdial(Activity oActivity, String sOutdialNumber)
    {
        boolean bResult = false;
        VROutdialResponse oOutdialResp = BCARequest.outdial(oActivity, sOutdialNumber);
        if (oOutdialResp != null && oOutdialResp.isSuccess())
        {
            bResult = true;
        }
        return bResult;
    }

    // Update customers info
    public static boolean updateCustomerFavorite(Context context, int iAddrbkId, int iState, boolean bFavorite)
    {
        // Sends the favorite flag to the server first and changes the local row only after a
        // successful response. The local write uses the caller's iState and bFavorite together
        // with the server's update date. A failed or null response leaves the database unchanged
        // and returns false.
        boolean uResult = false;
        if (MyLog.DEBUG)
        {
            MyLog.d(TAG, "updateCustomerFavorite: Customer ID:" + iAddrbkId + "setting Favorite to: " + bFavorite);
        }
        VRCreateUpdateCustomerResponse oUpdateCustFavResponse = BCARequest.updateCustomerFavorite(context, iAddrbkId, bFavorite);
        if (oUpdateCustFavResponse != null && oUpdateCustFavResponse.isSuccess())
        {
            int iAbId = oUpdateCustFavResponse.getAbId();
            boolean bFav = oUpdateCustFavResponse.getFavorite();
            String sDateUpdated = oUpdateCustFavResponse.getUpdated();
            if (MyLog.DEBUG)
            {
                MyLog.d(TAG, "updateCustomerFavorite: abid=" + iAbId + " bFav=" + bFav + " updated=" + sDateUpdated);
            }
            BCMDB bcmDb = BCMDB.getInstance(context);
            bcmDb.open();
            // The result is the database update's result, so a server success followed by a failed
            // local write still returns false.
            uResult = bcmDb.updateCustomerFavorite(iAddrbkId, iState, bFavorite, sDateUpdated);
            bcmDb.close();
        }
        return uResult;
    }

    /**
     * Creates a note for a call activity on the server, then stores it locally under the server's
     * note id and customer id. When the local insert succeeds, the call row is linked to the new
     * note id. A failed link is only logged and does not change the result.
     */
    public static boolean createNoteOnServer(Activity activity, String sTxt, String sActivityID, int iColor)
    {
        boolean bCreated = false;
        if (MyLog.INFO)
        {
            MyLog.i(TAG, "createNote: Note TXT:" + sTxt + "Activity ID:" + sActivityID + "Color: " + iColor);
        }
        VRCreateUpdateNoteResponse oCreateNoteResponse = BCARequest.createNote(activity, sTxt, sActivityID, iColor);
        if (oCreateNoteResponse != null && oCreateNoteResponse.isSuccess())
        {
            int iNoteId = oCreateNoteResponse.getNoteId();
            int iAbId = oCreateNoteResponse.getAbId();
            VRNote vrNote = new VRNote(iNoteId, iAbId, sTxt, sActivityID, iColor);
            BCMDB bcmDb = BCMDB.getInstance(activity);
            bcmDb.open();
            bCreated = bcmDb.createNote(vrNote);
            if (bCreated)
            {
                // The call is found by the caller's activity id, not by any id the server returns.
                boolean bUpdated = bcmDb.updateCallNoteId(sActivityID, iNoteId);
                if (bUpdated == false)
                {
                    if (MyLog.ERROR)
                    {
                        MyLog.e(TAG, "createNote:Failed to update call with new NoteId callId=" + MyUtils.STR(sActivityID));
                    }
                }
            }
            bcmDb.close();
        }
        return bCreated;
    }

    // Creates the note on server and updates the given note with the ids returned by the server
    public static boolean createNoteOnServer(Context context, VRNote note)
    {
        // Unlike the other overloads, this one writes nothing to the database. It only copies the
        // server's note id, customer id and activity id into the given note object, so the caller
        // must save the note afterwards.
        boolean bResult = false;
        if (MyLog.DEBUG)
        {
            MyLog.d(TAG, "createNote: Note TXT:" + note.getTxt() + "Activity ID:" + note.getActivityId() + "Color: " + note.getColor());
        }
        VRCreateUpdateNoteResponse oCreateNoteResponse = BCARequest.createNote(context, note);
        if (oCreateNoteResponse != null && oCreateNoteResponse.isSuccess())
        {
            int iNoteId = oCreateNoteResponse.getNoteId();
            int iAbId = oCreateNoteResponse.getAbId();
            String sActivityId = oCreateNoteResponse.getActivityID();
            note.setNoteId(iNoteId);
            note.setAddrBkId(iAbId);
            note.setActivityId(sActivityId);
            bResult = true;
        }
        return bResult;
    }

    // Create Notes on server. The function takes as note text, activity ID, and the associated Customer ID and creates the note on DB at server end.
    public static boolean createNoteOnServer(Activity activity, String sTxt, String sCallId, int iAddrbkId, int iColor)
    {
        // Creates a note tied to a customer. The call id is sent to the server, but the local note
        // is stored with a null activity id and no call row is linked.
        boolean bCreated = false;
        if (MyLog.DEBUG)
        {
            MyLog.d(TAG, "createNote: Note TXT:" + sTxt + "Customer ID:" + iAddrbkId + "Color: " + iColor);
        }
        VRCreateUpdateNoteResponse oCreateNoteResponse = BCARequest.createNote(activity, sTxt, sCallId, iAddrbkId, iColor);
        if (oCreateNoteResponse != null && oCreateNoteResponse.isSuccess())
        {
            int iNoteId = oCreateNoteResponse.getNoteId();
            int iAbId = oCreateNoteResponse.getAbId();
            String sActivityID = null;
            VRNote vrNote = new VRNote(iNoteId, iAbId, sTxt, sActivityID, iColor);
            BCMDB bcmDb = BCMDB.getInstance(activity);
            bcmDb.open();
            bCreated = bcmDb.createNote(vrNote);
            bcmDb.close();
        }
        return bCreated;
    }

    // This function creates notes on server and requires the following:

    //			sTxt-  NOTE_TEXT
    //			sActivityId- ACTIVITY ID
    //			iColor- COLOR VALUE
    //			sTNum - TRANSFER NUMBER (CONTEXT)
    public static boolean createNoteOnServer(Activity activity, String sTxt, String sActivityID, int iColor, String sTNum)
    {
        // Creates a note for an activity with an extra transfer number sent to the server. The
        // local note and the call link both use the activity id returned by the server, not the
        // one passed in, so the server can correct or assign it.
        boolean createNote = false;

        VRCreateUpdateNoteResponse oCreateNoteResponse = BCARequest.createNote(activity, sTxt, sActivityID, iColor, sTNum);
        if (oCreateNoteResponse != null && oCreateNoteResponse.isSuccess())
        {
            int iNoteId = oCreateNoteResponse.getNoteId();
            String activityID = oCreateNoteResponse.getActivityID();
            int iAbId = oCreateNoteResponse.getAbId();
            if (MyLog.DEBUG)
            {
                MyLog.d(TAG, "createNote: Note ID:" + iNoteId + " | Activity ID:" + activityID + " | txt:" + MyUtils.STR(sTxt) + " | AddrBkId:" + iAbId);
            }
            VRNote vrNote = new VRNote(iNoteId, iAbId, sTxt, activityID, iColor);
            BCMDB bcmDb = BCMDB.getInstance(activity);
            bcmDb.open();
            // Both a failed insert and a failed call link are only logged. The result reflects the
            // insert alone.
            createNote = bcmDb.createNote(vrNote);
            if (createNote)
            {
                boolean bUpdated = bcmDb.updateCallNoteId(activityID, iNoteId);
                if (bUpdated == false)
                {
                    if (MyLog.ERROR)
                    {
                        MyLog.e(TAG, "createNote:Failed to update call with new NoteId callId=" + MyUtils.STR(activityID));
                    }
                }
            }
            else
            {
                if (MyLog.ERROR)
                {
                    MyLog.e(TAG, "createNote:Failed to create not");
                }
            }
            bcmDb.close();
        }
        return createNote;

    }

    //delete note on server.
    public static boolean deleteNoteOnServer(Context activity, String sNoteId)
    {
        // Sends the delete request for one note id and returns true only for a successful
        // response. The local database is not changed here.
        boolean bResult = false;
        VRCreateUpdateNoteResponse oDeleteNoteResponse = BCARequest.updateDeleteNote(activity, sNoteId);
        if (oDeleteNoteResponse != null && oDeleteNoteResponse.isSuccess())
        {
            int iNoteId = oDeleteNoteResponse.getNoteId();
            if (MyLog.DEBUG)
            {
                MyLog.d(TAG, "deleteNote: Note ID:" + iNoteId);
            }
            bResult = true;
        }
        return bResult;
    }

    //compile delete/update request parameters for several notes
    public static String compileNotesRequest(ArrayList<String> list, NoteListActivity.NotesOperation oper, String color)
    {
        // Builds a query fragment that deletes or recolors several notes. Empty ids are skipped.
        // Example: ids ["4", "", "9"] with DELETE give "&nid=4&nid=9&txt=", and with UPDATE and
        // color "2" give "&nid=4&nid=9&color=2". UPDATE with an empty color, a list with only
        // empty ids, or any other operation gives "".
        StringBuilder retval = new StringBuilder();

        if (oper == NoteListActivity.NotesOperation.DELETE)
        {
            for (String s : list)
            {
                if (!MyUtils.isEmpty(s))
                {
                    retval.append("&nid=");
                    retval.append(s);
                }
            }

            // The trailing parameter is added only when at least one id was written, so an
            // all-empty list yields "" instead of a fragment without ids.
            if (retval.length() > 0)
            {
                retval.append("&txt=");
            }
        }
        else if (oper == NoteListActivity.NotesOperation.UPDATE)
        {
            // Without a color an update has nothing to change, so the ids are not written at all.
            if (!MyUtils.isEmpty(color))
            {
                for (String s : list)
                {
                    if (!MyUtils.isEmpty(s))
                    {
                        retval.append("&nid=");
                        retval.append(s);
                    }
                }

                if (retval.length() > 0)
                {
                    retval.append("&color=");
                    retval.append(color);
                }
            }
        }

        return retval.toString();
    }

    //compile create/update/delete notes request in the corresponding bundle format
    public static String compileNoteRequest(String s, SyncConstants.SyncOperation oper, int color)
    {

        // Single-note form of compileNotesRequest. The result starts empty; DELETE always appends
        // "&nid=<id>&txt=", and UPDATE appends "&nid=<id>&color=<n>" only when the color passes
        // checkColorBounds. Example: id "7", UPDATE, color 1 gives "&nid=7&color=1", while color 5
        // gives "". The id is appended as given, even when null or empty.
        StringBuilder retval = new StringBuilder();

        if (oper == SyncConstants.SyncOperation.DELETE)
        {
            retval.append("&nid=");
            retval.append(s);
            retval.append("&txt=");
        }
        else if (oper == SyncConstants.SyncOperation.UPDATE)
        {
            if (checkColorBounds(color))
            {
                retval.append("&nid=");
                retval.append(s);
                retval.append("&color=");
                retval.append(color);
            }
        }
        else if (oper == SyncConstants.SyncOperation.CREATE)
        {
            if (checkColorBounds(color))
            {
            }
        }

        return retval.toString();
    }

    /**
     * Accepts only 0, 1 and 2 as note colors. For example, -1 and 3 are both rejected.
     */
    private static boolean checkColorBounds(int color)
    {
        if (color > -1 && color < 3)
        {
            return true;
        }

        return false;
    }

    /**
     * Sends an SMS through the server and, on success, stores a local copy under the server's SMS
     * id. The result reports only the send. A failed local insert is logged but still returns
     * true.
     */
    public static boolean sendSms(Context context, String sNumberTo, String sNumberFrom, String sTxt, ArrayList<String> alAttachmentHandles)
    {
        boolean bSent = false;
        int iDateEpoch;
        int iDirection;
        String sLocation = null;
        VRSendSmsResponse oSendSmsResponse = BCARequest.sendSms(context, sNumberTo, sNumberFrom, sTxt, alAttachmentHandles);
        if (oSendSmsResponse != null && oSendSmsResponse.isSuccess())
        {
            bSent = true;
            String sSmsId = oSendSmsResponse.getSmsId();
            // Seconds since the epoch, cast to int to match the VRSms date field.
            iDateEpoch = (int) (System.currentTimeMillis() / 1000);
            iDirection = 1;
            // The copy is written as outgoing (direction 1) with state 1 and sync state PARTIAL.
            // The recipient number goes in the field that getSms fills with the thread id.
            VRSms scSms = new VRSms(sSmsId, iDateEpoch, iDirection, sTxt, sNumberTo, sLocation, 1, SyncConstants.SyncState.PARTIAL);
            BCMDB bcmDb = BCMDB.getInstance(context);
            bcmDb.open();
            boolean bCreated = bcmDb.createSms(scSms);
            if (bCreated == false)
            {
                if (MyLog.ERROR)
                {
                    MyLog.e(TAG, "sendSms:Failed to create sms smsId=" + sSmsId);
                }
            }
            bcmDb.close();
        }
        return bSent;
    }

    //	when sending new message
    public static boolean sendLocalSms(Context context, String sLocalSmsId, String sNumberTo, String sNumberFrom, String sTxt, ArrayList<String> alAttachmentHandles)
    {
        // Sends a message that was first saved locally under a temporary id, then moves that row,
        // its attachments and its media to the server's id. On a failed send nothing local
        // changes, so the temporary row stays for a later attempt. The result is true whenever the
        // server accepted the message, even if the local bookkeeping below fails.
        boolean bSent = false;
        int iDateEpoch;
        int iDirection;
        String sLocation = null;
        VRSendSmsResponse oSendSmsResponse = BCARequest.sendSms(context, sNumberTo, sNumberFrom, sTxt, alAttachmentHandles);
        if (oSendSmsResponse != null && oSendSmsResponse.isSuccess())
        {
            bSent = true;
            String sNewSmsId = oSendSmsResponse.getSmsId();
            // The attachment list is logged only for diagnostics. A null or empty list is logged
            // as "N/A".
            if (MyLog.WARNING)
            {
                String sAttachments = "N/A";
                int iCnt = 0;
                if (alAttachmentHandles != null)
                {
                    iCnt = alAttachmentHandles.size();
                    if (iCnt > 0)
                    {
                        sAttachments = alAttachmentHandles.toString();
                    }
                }
                MyLog.w(TAG, "sendLocalSms:Sent localSmsid=" + MyUtils.STR(sLocalSmsId) + " server SmsId=" + MyUtils.STR(sNewSmsId) + " to=" + MyUtils.STR(sNumberTo) + " #atts=" + iCnt + " atts=" + sAttachments);
            }

            iDateEpoch = (int) (System.currentTimeMillis() / 1000);
            iDirection = 1;
            VRSms vrSms = new VRSms(sNewSmsId, iDateEpoch, iDirection, sTxt, sNumberTo, sLocation, 1, SyncConstants.SyncState.PARTIAL);
            BCMDB bcmDb = BCMDB.getInstance(context);
            bcmDb.open();
            // When the temporary row cannot be replaced, it is deleted together with its
            // attachments. The message was already sent, so keeping the row could lead to a second
            // send.
            if (bcmDb.updateSms(sLocalSmsId, vrSms) == false)
            {
                boolean bDeleted = bcmDb.deleteSmsInternal(sLocalSmsId);
                boolean bAttachDeleted = bcmDb.deleteAttachmentsByActId(sLocalSmsId);
                if (MyLog.WARNING)
                {
                    MyLog.w(TAG, "sendLocalSms:failed to update after send deleting Deleted=" + bDeleted + " attachDeleted=" + bAttachDeleted + " localSmsid=" + MyUtils.STR(sLocalSmsId) + " server SmsId=" + MyUtils.STR(sNewSmsId));
                }
            }
            else
            {
                // The attachments are moved to the new id first, because the fetch on the next
                // line looks them up by the server id; swapping the two steps would find nothing.
                bcmDb.updateActId(sLocalSmsId, sNewSmsId);
                ArrayList<AttachEntry> alAttachEntries = bcmDb.fetchAttachByActArray(sNewSmsId);
                if (alAttachEntries != null)
                {
                    for (AttachEntry ae : alAttachEntries)
                    {
                        // Each moved attachment is set to state 12, the value this method gives
                        // attachments once their message has been sent.
                        bcmDb.updateAttachState(ae.attachid, 12);
                    }
                }
                // Media files on disk are renamed from the temporary id to the server id. A failed
                // rename is only logged, and the database rows keep pointing at the new id.
                if (MediaManager.renameActivity(context, sLocalSmsId, sNewSmsId) == false)
                {
                    if (MyLog.WARNING)
                    {
                        MyLog.lw(TAG, "sendLocalSms:rename failed localSmsid=" + MyUtils.STR(sLocalSmsId) + " server SmsId=" + MyUtils.STR(sNewSmsId));
                    }
                }
            }
            bcmDb.close();
        }
        else
        {
            if (MyLog.WARNING)
            {
                int iCnt = 0;
                String sAttachments = "N/A";
                if (alAttachmentHandles != null)
                {
                    iCnt = alAttachmentHandles.size();
                    if (iCnt > 0)
                    {
                        sAttachments = alAttachmentHandles.toString();
                    }
                }
                MyLog.w(TAG, "sendLocalSms:failed localSmsid=" + MyUtils.STR(sLocalSmsId) + " to=" + MyUtils.STR(sNumberTo) + " #atts=" + iCnt + " atts=" + sAttachments);
            }
        }
        return bSent;
    }

    /**
     * Gets an event-feed URL from the server, opens it with HttpClient, and feeds each line to a
     * BCAEvent. Each event that isComplete reports is processed into the database. Reading stops
     * at end of stream or after 20 errors. Every exit path shuts the HTTP client down, and a
     * socket timeout also broadcasts EVENT_READ_TIMEOUT. A reconnect request is turned off when no
     * reconnect URL is known, and a failed reconnect falls back to the normal feed URL.
     */
    public static boolean readEvents(Context context, String sEventFeedUrl, boolean bRequestReconnect)
    {
        boolean bResult = false;
        boolean bContinue = true;
        BCMDB bcmDb = null;
        int iErrCnt = 0;
        // Counts both lines that parseLine rejects and exceptions while handling a line. Reaching
        // 20 ends the read loop.
        int iMaxReadErrCnt = 20;
        if (MyLog.INFO)
        {
            MyLog.i(TAG, "readEvents:recon=" + bRequestReconnect + " eventFeedUrl=" + MyUtils.STR(sEventFeedUrl));
        }

        String sFeedUrl = null;
        String sReconEvtFeedUrl = null;
        // Sent to the server as the "to" query parameter. The client's connect and read timeouts
        // below are 240 seconds, shorter than this value.
        int iTimeoutInSecs = 270;

        if (MyUtils.isEmpty(sFeedUrl))
        {
            if (MyLog.INFO)
            {
                MyLog.i(TAG, "readEvents:fetching eventFeedUrl");
            }
            // A fresh feed URL is requested on every call. A null or failed response ends the call
            // with false and logs CSFRequest's last HTTP code.
            VREventFeedResponse oScEvtFdResp = BCARequest.getEventFeed(context);
            if (oScEvtFdResp != null && oScEvtFdResp.isSuccess())
            {
                // Example: a feed URL ending in "?id=7" becomes "?id=7&to=270". The URL is taken
                // from the response as given, with only this parameter added.
                sFeedUrl = oScEvtFdResp.getUrl() + "&to=" + iTimeoutInSecs;
                // A reconnect without a reconnect URL would have nothing to request, so it is
                // changed into a normal connect.
                if (bRequestReconnect && MyUtils.isEmpty(sReconEvtFeedUrl))
                {
                    if (MyLog.INFO)
                    {
                        MyLog.i(TAG, "readEvents:turn reconnect off, missing reconnect url=" + MyUtils.STR(sReconEvtFeedUrl));
                    }
                    bRequestReconnect = false;
                }
                if ((bRequestReconnect == false) && MyUtils.isEmpty(sFeedUrl))
                {
                    if (MyLog.INFO)
                    {
                        MyLog.i(TAG, "readEvents:invalid url=" + MyUtils.STR(sFeedUrl));
                    }
                    return false;
                }
            }
            else
            {
                if (MyLog.ERROR)
                {
                    MyLog.e(TAG, "readEvents:Failed to get event lastHttpRespCode=" + CSFRequest.getLastHttpResponseCode());
                }
                return false;
            }
        }
        else
        {
            if (MyLog.INFO)
            {
                MyLog.i(TAG, "readEvents:using existing eventFeedUrl=" + sFeedUrl);
            }
        }
        if (MyLog.INFO)
        {
            MyLog.i(TAG, "readEvents:reading from eventFeedUrl=" + MyUtils.STR(sFeedUrl));
        }
        HttpClient httpclient = null;
        URL url;
        BufferedReader buffReader = null;
        // Chooses between HttpClient with explicit timeouts and a plain URL stream without them.
        boolean bUseHttpClient = true;

        //Connect
        connect:
        {
            if (bUseHttpClient)
            {
                HttpParams httpParameters = new BasicHttpParams();
                // Set the timeout in milliseconds until a connection is established.
                int timeoutConnection = 240 * 1000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                int timeoutSocket = 240 * 1000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                // A new client per call. Each return path below shuts its connection manager down
                // so sockets are not left open between reads.
                httpclient = new DefaultHttpClient(httpParameters);
                HttpGet httpget;
                if (bRequestReconnect)
                {
                    httpget = new HttpGet(sReconEvtFeedUrl);
                }
                else
                {
                    httpget = new HttpGet(sFeedUrl);
                }
                HttpResponse response;
                HttpEntity entity;
                try
                {
                    response = httpclient.execute(httpget);
                    if (response == null)
                    {
                        if (MyLog.ERROR_LOCAL)
                        {
                            MyLog.le(TAG, "readEvents:reconnect failed invalid result");
                        }
                        shutdownClient(httpclient);
                        return false;
                    }
                    StatusLine statusLine = response.getStatusLine();
                    if (MyLog.INFO)
                    {
                        MyLog.i(TAG, "readEvents:reponsestatus = " + statusLine.getReasonPhrase());
                    }
                    // Any reconnect status above 400 is retried once against the normal feed URL,
                    // which must then answer 200. A status of exactly 400 is not retried and fails
                    // in the next branch, like any other code that is not 200.
                    if (bRequestReconnect && statusLine.getStatusCode() > 400)
                    {
                        if (MyLog.ERROR_LOCAL)
                        {
                            MyLog.le(TAG, "readEvents:reconnect failed let's try connect url=" + MyUtils.STR(sFeedUrl));
                        }
                        httpget = new HttpGet(sFeedUrl);
                        response = httpclient.execute(httpget);
                        if (response == null)
                        {
                            if (MyLog.ERROR_LOCAL)
                            {
                                MyLog.le(TAG, "readEvents:reconnect failed and so did connect. url=" + MyUtils.STR(sFeedUrl));
                            }
                            shutdownClient(httpclient);
                            return false;
                        }
                        statusLine = response.getStatusLine();
                        if (statusLine.getStatusCode() != 200)
                        {
                            if (MyLog.ERROR_LOCAL)
                            {
                                MyLog.le(TAG, "readEvents:reconnect failed and so did connect. HTTP err=" + statusLine.getReasonPhrase());
                            }
                            shutdownClient(httpclient);
                            return false;
                        }
                    }
                    else if (statusLine.getStatusCode() != 200)
                    {
                        if (MyLog.ERROR_LOCAL)
                        {
                            MyLog.le(TAG, "readEvents:reconnect failed status code=" + statusLine.getStatusCode());
                        }
                        shutdownClient(httpclient);
                        return false;
                    }
                    // The body is the stream of event lines. A response without an entity leaves
                    // the connect block early.
                    entity = response.getEntity();
                    if (entity == null)
                    {
                        break connect;
                    }
                }
                catch (SocketTimeoutException ex)
                {
                    if (MyLog.WARNING)
                    {
                        MyLog.w(TAG, "rdEvts:httpclient exe socket timeout occurred ex=" + ex);
                    }
                    // The timeout broadcast goes out before the client is shut down, so anything
                    // listening for it can react even though this call returns false.
                    broadcastEventReadTimeout(context);
                    shutdownClient(httpclient);
                    return false;
                }
                catch (Exception ex)
                {
                    if (MyLog.WARNING)
                    {
                        MyLog.w(TAG, "httpclient execute failed ex=" + ex);
                    }
                    shutdownClient(httpclient);
                    return false;
                }
                try
                {
                    InputStream instream = entity.getContent();
                    buffReader = new BufferedReader(new InputStreamReader(instream));
                }
                catch (IOException ex)
                {
                    if (MyLog.WARNING)
                    {
                        MyLog.w(TAG, "IO Error opening url stream  url=" + MyUtils.STR(sFeedUrl) + " ex=" + ex);
                    }
                    shutdownClient(httpclient);
                    return false;
                }
                catch (RuntimeException ex)
                {
                    // The request is aborted before the manager shuts down, so the connection is
                    // released and not left mid-read.
                    httpget.abort();
                    if (MyLog.WARNING)
                    {
                        MyLog.w(TAG, "RunTimeException:opening url stream  url=" + MyUtils.STR(sFeedUrl) + " ex=" + ex);
                    }
                    if (httpclient != null)
                    {
                        try
                        {
                            httpclient.getConnectionManager().shutdown();
                        }
                        catch (Exception ex3)
                        {
                            if (MyLog.WARNING)
                            {
                                MyLog.w(TAG, "1:httpclient shutdown failed ex=" + ex);
                            }
                        }
                    }
                    return false;
                }
            }
            else
            {
                try
                {
                    // Plain URL path: a malformed feed URL fails here, before any network access.
                    url = new URL(sFeedUrl);
                }
                catch (Exception e)
                {
                    if (MyLog.WARNING)
                    {
                        MyLog.w(TAG, "invalid eventFeedUrl=" + MyUtils.STR(sFeedUrl) + " exp=" + e);
                    }
                    return false;
                }

                try
                {
                    InputStream instream = url.openStream();
                    buffReader = new BufferedReader(new InputStreamReader(instream));
                }
                catch (Exception ex)
                {
                    if (MyLog.WARNING)
                    {
                        MyLog.w(TAG, "IO Error opening url stream  url=" + MyUtils.STR(sFeedUrl) + " exp=" + ex);
                    }
                    return false;
                }
            }
        }
        // One BCAEvent is reused for the whole stream. parseLine builds up state over several
        // lines, and process runs each time isComplete turns true, so an event may span many
        // lines.
        BCAEvent bcaRTEvent = new BCAEvent();
        String sLine;
        bContinue = true;
        iErrCnt = 0;
        if (MyLog.INFO)
        {
            MyLog.i(TAG, "readEvents:let's read events");
        }
        bResult = false;
        try
        {
            bcmDb = BCMDB.getInstance(context);
            bcmDb.open();
            if (MyLog.INFO)
            {
                MyLog.i(TAG, "readEvents:start reading");
            }
            // readLine runs first in the condition, so one more line is read even when the loop
            // then stops because bContinue is false or the error limit is reached.
            while ((sLine = buffReader.readLine()) != null && bContinue && iErrCnt < iMaxReadErrCnt)
            {
                if (MyLog.VERBOSE)
                {
                    MyLog.v(TAG, "rtEvt:LINE=[" + sLine + "]");
                }
                try
                {
                    // A rejected line still goes on to the isComplete check, since earlier lines
                    // may already have completed an event.
                    if (bcaRTEvent.parseLine(sLine) == false)
                    {
                        iErrCnt++;
                        if (MyLog.INFO)
                        {
                            MyLog.i(TAG, "rtEvt:Can't parse line errCnt[" + iErrCnt + "] skipping...LINE=[" + MyUtils.STR(sLine) + "]");
                        }
                    }
                    if (bcaRTEvent.isComplete())
                    {
                        if (MyLog.INFO)
                        {
                            MyLog.i(TAG, "rdEvts:isComplete = true");
                        }
                        // Processing writes into the database opened above, which stays open until
                        // the cleanup after the loop.
                        bcaRTEvent.process(context, bcmDb);
                    }
                }
                catch (Exception ex)
                {
                    // An exception while handling one line only counts as an error. Reading goes
                    // on with the next line until the limit.
                    iErrCnt++;
                    if (MyLog.WARNING)
                    {
                        MyLog.w(TAG, "rdEvts:invalid input exp=" + ex);
                    }
                }
            }
        }
        catch (SocketTimeoutException ex)
        {
            if (MyLog.WARNING)
            {
                MyLog.w(TAG, "rdEvts:httpclient read timeout occurred ex=" + ex);
            }
            // A read timeout inside the loop also sends the timeout broadcast, just like a timeout
            // while connecting.
            broadcastEventReadTimeout(context);
            bResult = false;
        }
        catch (Exception ex)
        {
            if (MyLog.WARNING)
            {
                MyLog.w(TAG, "rdEvts:invalid read error, exp=" + ex);
            }
            bResult = false;
        }
        // This cleanup runs after normal end of stream and after caught read errors alike: the
        // database closes first, then the reader, then the client. Each close has its own catch,
        // so one failure does not skip the others.
        if (bcmDb != null)
        {
            bcmDb.close();
        }
        if (buffReader != null)
        {
            try
            {
                buffReader.close();
            }
            catch (Exception ex)
            {
                if (MyLog.WARNING)
                {
                    MyLog.w(TAG, "rdEvts:error closing input stream, exp=" + ex);
                }
            }
        }
        if (httpclient != null)
        {
            try
            {
                httpclient.getConnectionManager().shutdown();
            }
            catch (Exception ex)
            {
                if (MyLog.WARNING)
                {
                    MyLog.w(TAG, "2:httpclient shutdown failed ex=" + ex);
                }
            }
        }
        if (MyLog.INFO)
        {
            MyLog.i(TAG, "rdEvts:Done Reading errCnt=" + iErrCnt + " result=" + bResult);
        }
        return bResult;
    }

    /**
     * Shuts down the client's connection manager and logs any failure instead of throwing, so the
     * error returns in readEvents stay single-line.
     */
    private static void shutdownClient(HttpClient httpclient)
    {
        try
        {
            httpclient.getConnectionManager().shutdown();
        }
        catch (Exception ex)
        {
            if (MyLog.WARNING)
            {
                MyLog.w(TAG, "httpclient shutdown failed ex=" + ex);
            }
        }
    }

    /**
     * Checks whether EventIntentService is running, looking it up by its fully qualified class
     * name.
     */
    public static boolean isEventServiceRunning(Context context)
    {
        String sServiceName = EventIntentService.class.getName();
        if (MyLog.INFO)
        {
            MyLog.i(TAG, "startEventRd:checking for existing proc, svcname=" + MyUtils.STR(sServiceName));
        }
        boolean bRunning = AndroidUtils.isServiceRunning(context, sServiceName);
        if (MyLog.INFO)
        {
            MyLog.i(TAG, "startEventRd:isRunning=" + bRunning);
        }
        return bRunning;
    }

    /**
     * Broadcasts the read-timeout action. readEvents sends it from both of its socket-timeout
     * paths.
     */
    public static void broadcastEventReadTimeout(Context context)
    {
        Intent intent = new Intent("com.norrolor.android.bca.model.BCAEvent.EVENT_READ_TIMEOUT");
        if (MyLog.INFO)
        {
            MyLog.li(TAG, "broadcastEventReadEnd");
        }
        context.sendBroadcast(intent);
    }

    /**
     * Starts the event reader without asking for a reconnect.
     */
    public static void startEventReader(Context context, String sLabel)
    {
        boolean bIsReconnect = false;
        startEventReader(context, sLabel, bIsReconnect);
    }

    /**
     * Starts EventIntentService only when it is not already running, so repeated calls do not
     * start a second reader. The label and, when requested, the reconnect flag go along as extras.
     * Any exception is logged and swallowed, so callers never see a failed start.
     */
    public static void startEventReader(Context context, String sLabel, boolean bIsReconnect)
    {
        try
        {
            if (isEventServiceRunning(context) == false)
            {
                if (MyLog.INFO)
                {
                    MyLog.i(TAG, "startEventRd:Service Not running, restarting:label=" + sLabel);
                }
                Intent intentEvents = new Intent(context, EventIntentService.class);
                if (MyUtils.notEmpty(sLabel))
                {
                    // The label is sent only when it is not empty, so an empty label leaves the
                    // extra out.
                    intentEvents.putExtra("label", MyUtils.STR(sLabel));
                }
                if (bIsReconnect)
                {
                    intentEvents.putExtra("reconnect", true);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    // From Android O on, work goes through JobIntentService with job id 2002.
                    // JobIntentService requires the same job id for every enqueue of a given
                    // service class, so any other place that enqueues EventIntentService has to
                    // use 2002 too.
                    JobIntentService.enqueueWork(context, EventIntentService.class, 2002, intentEvents);
                }
                else
                {
                    context.startService(intentEvents);
                }
            }
            else
            {
                if (MyLog.INFO)
                {
                    MyLog.i(TAG, "startEventRd:Service ALREADY running");
                }
            }
        }
        catch (Exception e)
        {
            if (MyLog.WARNING)
            {
                MyLog.w(TAG, "startEventRd:Error starting event service e=" + e);
            }
        }
    }

    // Function to update Customers info on Server
    public static boolean createUpdateContactOnServer(Context context, VRCustomer cust)
    {
        // Creates or updates the customer on the server. On success it copies the server's
        // address-book id and file-as name into the given object. When the server gives a
        // different id, the saved contact index is remapped from the old id to the new one, so
        // lookups by the old id keep working.
        boolean bResult = false;
        VRCreateUpdateCustomerResponse oCreateCustResponse = BCARequest.createUpdateCustomer(context, cust);
        if (oCreateCustResponse != null && oCreateCustResponse.isSuccess())
        {
            int iAbId = oCreateCustResponse.getAbId();
            String fileas = oCreateCustResponse.getFileAs();

            // Update Contact Index in preferences incase abid is different from the one
            // returned by server
            ContactIndexer cI = BCAPreference.getContactIndex(context);
            // A returned id of 0 leaves the index alone. Example: a local id of 57 and a server id
            // of 112 map "57" to "112", and the customer then carries 112.
            if (!(iAbId == 0) && cI != null)
            {
                cI.updateIndex(cust.getAbId() + "", iAbId + "");
            }
            BCAPreference.setContactIndex(context, cI);

            cust.setAbId(iAbId);
            cust.setFileAs(fileas);
            bResult = true;
        }
        return bResult;
    }

    /**
     * Returns BCARequest's result directly, without touching the local database.
     */
    public static boolean deleteContactOnServer(Context context, VRCustomer cust)
    {
        return BCARequest.deleteCustomer(context, cust);
    }

    /**
     * Returns BCARequest's result directly.
     */
    public static boolean saveSettingsOnServer(Context context, MySettings settings)
    {
        return BCARequest.saveSettings(context, settings);
    }

    /**
     * True only for a non-null, successful offers response. The response itself is not kept here.
     */
    public static boolean getOffers(Context context)
    {
        VROfferResponse oOfferResp = BCARequest.getOffers(context);
        boolean iResult = oOfferResp != null && oOfferResp.isSuccess() ? true : false;
        return iResult;
    }

    /**
     * True when any configs response came back. Unlike the other wrappers, it does not check
     * isSuccess.
     */
    public static boolean getAppConfigs(Context context)
    {
        BCMAppConfigsResponse cfgs = BCARequest.getAppConfigs(context);
        return cfgs != null;
    }

    /**
     * Returns BCARequest's registration check unchanged and logs it.
     */
    public static boolean isAccountRegistered(Context context)
    {
        boolean oOfferResp = BCARequest.isAccountRegistered(context);
        if (MyLog.DEBUG)
        {
            MyLog.d(TAG, "isacct reg result: " + oOfferResp);
        }
        return oOfferResp;
    }

    /**
     * True only for a non-null, successful accept-offer response.
     */
    public static boolean acceptOffer(Activity activity, String sOfferName, String sBCMNumber)
    {
        VRAcceptOfferResponse oAcceptOfferResp = BCARequest.acceptOffer(activity, sOfferName, sBCMNumber);
        return oAcceptOfferResp != null && oAcceptOfferResp.isSuccess();
    }

    //Map to store activity History.
    private static HashMap<String, ArrayList<Activity>> mActivityHistoryStack = new HashMap<String, ArrayList<Activity>>();

    /**
     * Appends the activity to the list stored under the key, creating the list on first use. The
     * same activity can be added twice, and finishActivity would then call finish on it twice.
     */
    public static void addToHistory(String key, Activity activity)
    {
        // Guards against the map being null; the same guard appears in clearHistory and
        // getHistory.
        if (mActivityHistoryStack == null)
        {
            mActivityHistoryStack = new HashMap<String, ArrayList<Activity>>();
        }
        ArrayList<Activity> activities = null;
        if (mActivityHistoryStack.containsKey(key))
        {
            activities = mActivityHistoryStack.get(key);
        }
        if (activities == null)
        {
            activities = new ArrayList<Activity>();
        }
        activities.add(activity);
        mActivityHistoryStack.put(key, activities);
    }

    /**
     * Drops the list stored under the key. The activities in it are not finished; finishActivity
     * does that before calling this.
     */
    public static void clearHistory(String key)
    {
        if (mActivityHistoryStack == null)
        {
            mActivityHistoryStack = new HashMap<String, ArrayList<Activity>>();
        }
        else if (mActivityHistoryStack.containsKey(key))
        {
            mActivityHistoryStack.remove(key);
        }
    }

    /**
     * Returns the stored list itself when the key exists, so changes the caller makes show up in
     * the map. For an unknown key it returns a new empty list that is not stored.
     */
    public static ArrayList<Activity> getHistory(String key)
    {
        ArrayList<Activity> list;
        if (mActivityHistoryStack == null)
        {
            mActivityHistoryStack = new HashMap<String, ArrayList<Activity>>();
            list = new ArrayList<Activity>();
        }
        else if (mActivityHistoryStack.containsKey(key))
        {
            list = mActivityHistoryStack.get(key);
        }
        else
        {
            list = new ArrayList<Activity>();
        }
        return list;
    }

    /**
     * Calls finish on every activity stored under the key, then removes the key so later calls
     * start with an empty list. Null entries are skipped.
     */
    public static void finishActivity(String sActivityHashKey)
    {
        ArrayList<Activity> hist = BCAUtils.getHistory(sActivityHashKey);
        Activity a;
        if (hist != null && !hist.isEmpty())
        {
            for (int i = 0; i < hist.size(); i++)
            {
                if (hist.get(i) != null && hist.get(i) instanceof Activity)
                {
                    a = hist.get(i);
                    a.finish();
                }
            }
        }
        BCAUtils.clearHistory(sActivityHashKey);
    }

    // Account states 2, 3, 5 and 8 count as on hold
    public static boolean isAccountStateOnHold()
    {
        // The account state is read from the app's own context, so the method needs no arguments.
        int iAccountState = BCAPreference.getIntPref(BcmApp.getMyContext(), "intAccountstate");
        boolean bOnHold = false;

        switch (iAccountState)
        {
        case 2:
        case 3:
        case 5:
        case 8:
            bOnHold = true;
            break;
        }

        return bOnHold;
    }

    /**
     * Only states 1 and 3 are accepted. Any other value is logged as an error and returns false
     * without opening the database.
     */
    public static boolean setMessageState(Context ctx, String activity, int state)
    {
        boolean retval = false;

        if (state != 3 && state != 1)
        {
            if (MyLog.ERROR)
            {
                MyLog.e(TAG, "Invalid state passed to setMessageState, activity: " + activity + " state: " + state);
            }
        }
        else
        {
            if (MyLog.DEBUG)
            {
                MyLog.d(TAG, "activity message state being changed to : " + state + " for actid: " + activity);
            }

            BCMDB bcmDb = BCMDB.getInstance(ctx);
            bcmDb.open();
            retval = bcmDb.setMessageState(activity, state);
        }

        return retval;
    }

    /**
     * Only the first number in the list is used. An empty list gives "", which is never stored,
     * and a number equal to the stored AANUM is not written again.
     */
    public static void checkBCMNumber(Context context, ArrayList<String> sa_AANUM)
    {
        String sBCMNumber = "";
        if (!sa_AANUM.isEmpty())
        {
            sBCMNumber = sa_AANUM.get(0);
        }
        if (MyLog.DEBUG)
        {
            MyLog.d(TAG, "checkBCMNumber: sBCMNumber=" + sBCMNumber);
        }
        if (MyUtils.notEmpty(sBCMNumber) && (MyUtils.isEqual(sBCMNumber, BCAPreference.getAANUM(context)) == false))
        {
            BCAPreference.setAANUM(context, sBCMNumber);
        }
    }

    /**
     * Reports an accepted or rejected call to the server as a text event. Any event code other
     * than 10 or 11 is only logged. Send failures are logged, and nothing is returned to the
     * caller.
     */
    public static void sendEvent(Context context, String sCallerID, int iEvent)
    {
        if (MyLog.DEBUG)
        {
            MyLog.d(TAG, "sendEvent: sBCMNumber=" + MyUtils.STR(sCallerID) + " event=" + iEvent, new MyLog.SrcLoc());
        }
        String sMyMobileNumber = getMyNumber(context);
        String sEventData = null;

        // 11 - call rejected, 10 - call accepted
        if (iEvent == 11)
        {
            // Lines are separated by "\n" and the key is "aamob/" plus the user's own number. For
            // example, a rejected call from 5551234 ends with "OutCome: reject" and "Ani:5551234".
            // The accept branch differs only in the outcome word.
            sEventData = "MsgType: Event\nKey: aamob/" + sMyMobileNumber + "\nOpType: Disposition\nOutCome: reject\nAni:" + sCallerID;
            CSFInjectEventResponse oInjectEvtResp = BCARequest.injectEvent(context, sEventData);
            if (oInjectEvtResp != null && oInjectEvtResp.isSuccess())
            {
                if (MyLog.WARNING)
                {
                    MyLog.w(TAG, "sendEvent: sMobileNumber=" + MyUtils.STR(sMyMobileNumber) + " event=" + iEvent + " sent.");
                }
            }
            else
            {
                if (MyLog.WARNING)
                {
                    MyLog.w(TAG, "sendEvent: sMobileNumber=" + MyUtils.STR(sMyMobileNumber) + " event=" + iEvent + " failed to send event.");
                }
            }
        }
        else if (iEvent == 10)
        {
            sEventData = "MsgType: Event\nKey: aamob/" + sMyMobileNumber + "\nOpType: Disposition\nOutCome: accept\nAni:" + sCallerID;
            CSFInjectEventResponse oInjectEvtResp = BCARequest.injectEvent(context, sEventData);
            if (oInjectEvtResp != null && oInjectEvtResp.isSuccess())
            {
                if (MyLog.WARNING)
                {
                    MyLog.w(TAG, "sendEvent: sMobileNumber=" + MyUtils.STR(sMyMobileNumber) + " event=" + iEvent + " sent.");
                }
            }
            else
            {
                if (MyLog.WARNING)
                {
                    MyLog.w(TAG, "sendEvent: sMobileNumber=" + MyUtils.STR(sMyMobileNumber) + " event=" + iEvent + " failed to send event.");
                }
            }
        }
        else
        {
            if (MyLog.WARNING)
            {
                MyLog.w(TAG, "sendEvent: sMobileNumber=" + MyUtils.STR(sMyMobileNumber) + " event=" + iEvent + " unsupported event.");
            }
        }
    }

    /**
     * Starts log upload only when the debug level is not 0 and the app is registered. The login
     * passed to the service is the user's number.
     */
    public static void syncAppLogs(Context context)
    {
        int iDebugLevel = BCAPreference.getDebugLevel(context);
        if (iDebugLevel != 0)
        {
            String sLogin = BCAUtils.getLogin(context);
            String sPassword = BCAPreference.getPIN(context);
            boolean isRegister = BCAPreference.isRegistered(context);
            if (isRegister)
            {
                AppLogIntentService.start(context, sLogin);
            }
        }
    }

    /**
     * Shows the loading dialog under the fixed tag "LoadingDialog". A null message skips
     * setLoadingMessage.
     */
    public static void showLoadingDialog(FragmentManager fragmentManager, @Nullable String loadingMessage)
    {
        if (loadingMessage != null)
        {
            LoadingDialog.getInstance().setLoadingMessage(loadingMessage);
        }

        LoadingDialog.getInstance().show(fragmentManager, "LoadingDialog");
    }

    /**
     * A failed dismiss is logged rather than thrown.
     */
    public static void dismissLoadingDialog()
    {
        try
        {
            LoadingDialog.getInstance().dismiss();
        }
        catch (Exception e)
        {
            MyLog.e(TAG, e.toString());
        }
    }

    /**
     * Builds the error dialog through getErrorDialog and adds an OK button that cancels it.
     */
    public static void showErrorDialog(Activity oActivity, int nErrType, String sActionLabel)
    {
        final AlertDialog alertDialog = BCAUtils.getErrorDialog(oActivity, nErrType, sActionLabel);

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                alertDialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * Builds an error dialog without showing it. Being offline always wins: the network title and
     * text are used whatever nErrType is, and no analytics event is sent. Online, each type picks
     * its own title and text and sends one analytics event labelled with sActionLabel.
     */
    public static AlertDialog getErrorDialog(Activity oActivity, int nErrType, String sActionLabel)
    {
        boolean bIsOnline = NetworkUtils.isOnline(oActivity);
        if (MyLog.DEBUG)
        {
            MyLog.d(TAG, "getErrorDialog: isOnline=" + bIsOnline);
        }

        AlertDialog alertDialog = new AlertDialog.Builder(oActivity).create();
        alertDialog.setIcon(R.drawable.alert41x41);
        BcmApp bcmapp = (BcmApp) oActivity.getApplication();
        if (bIsOnline == false)
        {
            alertDialog.setTitle(R.string.error_network_title);
            alertDialog.setMessage(oActivity.getResources().getString(R.string.error_network_text));
        }
        else
        {
            switch (nErrType)
            {
            case ERROR_TYPE_NETWORK:
                alertDialog.setTitle(R.string.error_network_title);
                alertDialog.setMessage(oActivity.getResources().getString(R.string.error_network_text));
                BcmGoogleAnalytics.trackEvent(bcmapp.getTracker(), "Error", "Network", sActionLabel);
                break;
            case ERROR_TYPE_SYSTEM:
                alertDialog.setTitle(R.string.error_service_title);
                alertDialog.setMessage(oActivity.getResources().getString(R.string.error_service_text));
                BcmGoogleAnalytics.trackEvent(bcmapp.getTracker(), "Error", "System", sActionLabel);
                break;
            case ERROR_VIDEO_PLAYBACK:
                if (MyLog.ERROR)
                {
                    MyLog.e(TAG, "ERROR_TYPE_VIDEO");
                }
                alertDialog.setTitle(R.string.error_video_title);
                alertDialog.setMessage(oActivity.getResources().getString(R.string.error_video_text));
                BcmGoogleAnalytics.trackEvent(bcmapp.getTracker(), "Error", "System", sActionLabel);
                break;
            case ERROR_VIDEO_NOTAVAILABLE:
                if (MyLog.ERROR)
                {
                    MyLog.e(TAG, "ERROR_VIDEO_NOTAVAILABLE");
                }
                alertDialog.setTitle(R.string.error_vid_notavail_title);
                alertDialog.setMessage(oActivity.getResources().getString(R.string.error_vid_notavail_text));
                BcmGoogleAnalytics.trackEvent(bcmapp.getTracker(), "Error", "System", sActionLabel);
                break;
            // ERROR_TYPE_UNKNOWN (3) has no case of its own and lands here along with any other
            // value. It is tracked as "Unknown".
            default:
                alertDialog.setTitle(R.string.error_service_title);
                alertDialog.setMessage(oActivity.getResources().getString(R.string.error_service_text));
                BcmGoogleAnalytics.trackEvent(bcmapp.getTracker(), "Error", "Unknown", sActionLabel);
                break;
            }//END SWITCH
        }//END ELSE

        return alertDialog;
    }

    public static void showErrorMsg(Activity oActivity)
    {
        showErrorMsg(oActivity, ERROR_TYPE_SYSTEM);
    }

    /**
     * Shows the error text as a long toast. Offline always shows the network text. Online, a PIN
     * state of "pin_changed" returns before any toast is shown; otherwise the text follows
     * nErrType, the same way as in getErrorDialog.
     */
    public static void showErrorMsg(Activity oActivity, int nErrType)
    {
        boolean bIsOnline = NetworkUtils.isOnline(oActivity);
        if (MyLog.DEBUG)
        {
            MyLog.d(TAG, "showErrorMsg: Activity:" + oActivity.toString() + " isonline=" + bIsOnline);
        }

        String sErrMsg;
        if (bIsOnline == false)
        {
            sErrMsg = oActivity.getResources().getString(R.string.error_network_text);
        }
        else
        {
            String sPINstate = BCAPreference.getPINstate(BcmApp.getMyContext());
            if (MyUtils.isEqual(sPINstate, "pin_changed"))
            {
                //If PIN has been changed, no error, just return.
                return;
            }
            switch (nErrType)
            {
            case ERROR_TYPE_NETWORK:
                if (MyLog.ERROR)
                {
                    MyLog.e(TAG, "ERROR_TYPE_NETWORK");
                }
                sErrMsg = oActivity.getResources().getString(R.string.error_network_text);
                break;
            case ERROR_TYPE_SYSTEM:
                if (MyLog.ERROR)
                {
                    MyLog.e(TAG, "ERROR_TYPE_SYSTEM");
                }
                sErrMsg = oActivity.getResources().getString(R.string.error_service_text);
                break;
            case ERROR_VIDEO_PLAYBACK:
                if (MyLog.ERROR)
                {
                    MyLog.e(TAG, "ERROR_TYPE_VIDEO_PLAYBACK");
                }
                sErrMsg = oActivity.getResources().getString(R.string.error_video_text);
                break;
            case ERROR_VIDEO_NOTAVAILABLE:
                if (MyLog.ERROR)
                {
                    MyLog.e(TAG, "ERROR_TYPE_VIDEO_NOTAVAILABLE");
                }
                sErrMsg = oActivity.getResources().getString(R.string.error_vid_notavail_text);
                break;
            default:
                if (MyLog.ERROR)
                {
                    MyLog.e(TAG, "DEFAULT");
                }
                sErrMsg = oActivity.getResources().getString(R.string.error_service_text);
                break;

            }//END SWITCH
        }//END ELSE
        Toast.makeText(oActivity, sErrMsg, Toast.LENGTH_LONG).show();
    }

    /**
     * The last error code and message are shared by every caller. A new setLastError replaces both
     * values, and clearLastError resets them to null and 0.
     */
    private static String m_sLastErrorMsg = null;
    private static int m_nLastErrorCode = 0;

    public static void clearLastError()
    {
        m_sLastErrorMsg = null;
        m_nLastErrorCode = 0;
    }

    public static void setLastError(int nCode, String sMsg)
    {
        m_nLastErrorCode = nCode;
        m_sLastErrorMsg = sMsg;
    }

    /**
     * The message is passed through MyUtils.STR before it is returned, not given back raw.
     */
    public static String getLastErrorMsg()
    {
        return MyUtils.STR(m_sLastErrorMsg);
    }

    public static int getLastErrorCode()
    {
        return m_nLastErrorCode;
    }

    // Returns 0 for a new registration, 1 if already registered, -1 on failure
    public static int register(Activity activity)
    {
        // The registered preference is saved as true on success and false on failure, so it always
        // follows the last attempt.
        int iResult = 0;
        VRRegisterResponse oRegResp = BCARequest.register(activity);
        if (oRegResp != null && oRegResp.isSuccess())
        {
            BCAPreference.setRegistered(activity, true);
            if (oRegResp.isAlreadyRegistered())
            {
                iResult = 1;
            }
        }
        else
        {
            BCAPreference.setRegistered(activity, false);
            iResult = -1;
        }
        return iResult;
    }

    /**
     * Same as register(Activity), but registers the given number. The preference is updated the
     * same way and the same result codes are returned.
     */
    public static int register(Activity activity, String number)
    {
        int iResult = 0;
        VRRegisterResponse oRegResp = BCARequest.register(activity, number);
        if (oRegResp != null && oRegResp.isSuccess())
        {
            BCAPreference.setRegistered(activity, true);
            if (oRegResp.isAlreadyRegistered())
            {
                iResult = 1;
            }
        }
        else
        {
            BCAPreference.setRegistered(activity, false);
            iResult = -1;
        }
        return iResult;
    }

    /**
     * True only for a non-null, successful set-client-id response.
     */
    public static boolean setCID(Activity activity)
    {
        VRSetClientIdResponse oSetCIDResp = BCARequest.setCID(activity);
        return oSetCIDResp != null && oSetCIDResp.isSuccess();
    }

    /**
     * True only for a non-null, successful send-PIN response.
     */
    public static boolean sendPIN(Activity activity)
    {
        VRSendPinResponse oSendPinResp = BCARequest.sendPIN(activity);
        return oSendPinResp != null && oSendPinResp.isSuccess();
    }

    /**
     * Dials through the business line without finishing the calling activity afterwards.
     */
    public static boolean dialNumberWithBCM(Activity oActivity, String sNumber)
    {
        boolean bFinishOnSuccess = false;
        return dialNumberWithBCM(oActivity, sNumber, bFinishOnSuccess);
    }

    /**
     * Dials a number through the business line by starting an OutdialTask in the background. It
     * returns true once the task has started, not when the call is placed. A null or empty number
     * returns false. So does a balance of 0 or less, which shows a dialog instead: upgrade during
     * a trial, buy minutes otherwise.
     */
    public static boolean dialNumberWithBCM(Activity oActivity, String sNumber, boolean finishOnSuccess)
    {
        boolean bResult = false;
        if (sNumber == null || sNumber.length() == 0)
        {
            if (MyLog.DEBUG)
            {
                MyLog.d(TAG, "dialNumber: invalid number");
            }
        }
        else
        {
            try
            {
                int mins = BCAPreference.getMinBalance(oActivity);
                boolean istrial = BCAPreference.isInTrial(oActivity);
                // -1 skips the balance check entirely, so only known balances of 0 or less block
                // the call.
                if (mins != -1 && mins <= 0)
                {
                    final AlertDialog alertDialog = new AlertDialog.Builder(oActivity).create();
                    alertDialog.setIcon(R.drawable.alert41x41);
                    alertDialog.setTitle("BusinessCall Service");
                    final Activity act = oActivity;
                    if (istrial)
                    {
                        alertDialog.setMessage("Your trial plan balance is 0. Please upgrade service to use BusinessCall.");
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Upgrade Service", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                alertDialog.cancel();

                                Intent intent3 = new Intent().setClass(act, UpgradeIntroActivity.class);
                                intent3.putExtra("num_select_mode", false);
                                intent3.putExtra("num_select_number", BCAPreference.getAANUM(act));
                                act.startActivity(intent3);
                            }
                        });
                    }
                    else
                    {
                        alertDialog.setMessage("Your plan balance is 0. Buy minutes now to restore BusinessCall service.");
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Buy Minutes", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                alertDialog.cancel();

                                Intent intent3 = new Intent().setClass(act, AddMinutesActivity.class);
                                act.startActivity(intent3);
                            }
                        });
                    }

                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            alertDialog.cancel();
                        }
                    });

                    alertDialog.show();
                    // Returning here stops the outdial task from starting. The dialog's buttons
                    // decide what happens next.
                    return bResult;
                }
            }
            catch (Exception e)
            {
                // An error while reading the balance is only logged, and dialing continues as if
                // the balance were fine.
                if (MyLog.ERROR)
                {
                    MyLog.e(TAG, "Error with call minutes restriction..." + MyUtils.getStackTrace(e, true));
                }
            }

            String s = MyUtils.cleanPhoneNumber(sNumber);
            BcmSyncUtils syncUtils = new BcmSyncUtils();
            // OutdialTask is an inner class, so it is created through an instance of BcmSyncUtils.
            BcmSyncUtils.OutdialTask outdialTask = syncUtils.new OutdialTask(oActivity, s, finishOnSuccess);
            outdialTask.execute((Void[]) null);
            bResult = true;
        }
        return bResult;
    }

    /**
     * Dials the stored forwarding code through dialNumber, so the activity gets the result under
     * nActivityRequestCode. Empty stored digits do nothing.
     */
    public static void dialFwdDigits(Activity oActivity, int nActivityRequestCode)
    {
        String sFwdDigits = BCAPreference.getFwdDigits(oActivity);
        if (!MyUtils.isEmpty(sFwdDigits))
        {
            dialNumber(oActivity, sFwdDigits, nActivityRequestCode);
        }
    }

    /**
     * Digits passed in take priority over the cached code. When both are empty, nothing is dialed.
     */
    public static void dialUnFwdDigits(Activity oActivity, String sUnFwdDigits, int nActivityRequestCode)
    {
        if (!MyUtils.isEmpty(sUnFwdDigits))
        {
            if (MyLog.INFO)
            {
                MyLog.i(TAG, "Disabling call forwarding:" + sUnFwdDigits);
            }
            dialNumber(oActivity, sUnFwdDigits, nActivityRequestCode);
        }
        else
        {
            String unFwdDigits = BCAPreference.getUnFwdDigits(oActivity);
            if (MyLog.INFO)
            {
                MyLog.i(TAG, "Disabling call forwarding using cached num:" + unFwdDigits);
            }
            if (!MyUtils.isEmpty(unFwdDigits))
            {
                dialNumber(oActivity, unFwdDigits, nActivityRequestCode);
            }
        }
    }

    /**
     * Dials with request code -1, so no result comes back to the activity.
     */
    public static boolean dialNumber(Activity oActivity, String sNumber)
    {
        int nActivityRequestCode = -1;//Note: -1 to indicate that none is expecting result from it.
        return dialNumber(oActivity, sNumber, nActivityRequestCode);
    }

    /**
     * Places a direct call through the phone app. It returns true for any non-empty number,
     * including when starting the call throws, since that failure is only logged. Only a null or
     * empty number returns false.
     */
    public static boolean dialNumber(Activity oActivity, String sNumber, int nActivityRequestCode)
    {
        boolean bResult = false;
        if (MyLog.DEBUG)
        {
            MyLog.d(TAG, "Calling forwardCalls");
        }
        if (sNumber == null || sNumber.length() == 0)
        {
            if (MyLog.DEBUG)
            {
                MyLog.d(TAG, "dialNumber: invalid number");
            }
        }
        else
        {
            // Calling Number
            String sEncodedUri = Uri.encode(MyUtils.cleanPhoneNumber(sNumber));

            try
            {
                // ACTION_CALL dials without asking the user and needs the CALL_PHONE permission.
                // Without it, startActivityForResult throws and the catch below only logs it.
                Intent dialintent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + sEncodedUri));
                oActivity.startActivityForResult(dialintent, nActivityRequestCode);
            }
            catch (Exception e)
            {
                if (MyLog.DEBUG)
                {
                    MyLog.d(TAG, "forwardCalls: call failed" + e.toString());
                }
            }
            bResult = true;
        }
        return bResult;
    }

    /**
     * Builds a VRSms from one SMS row, reading it by fixed column positions: id 1, date 2,
     * direction 3, text 4, state 6, thread 7 and sync parameters 10. Changing the table's column
     * order breaks this mapping. Location is always null.
     */
    public static VRSms getSms(Cursor cSms)
    {
        String sSmsId;
        int iEpochDate;
        int iDirection;
        String sTxt;
        String sThreadId;
        int iState;
        String sLocation = null;
        SyncConstants.SyncState syncState;

        sSmsId = DBUtils.getString(cSms, 1);
        iEpochDate = DBUtils.getInt(cSms, 2);
        iDirection = DBUtils.getInt(cSms, 3);
        sTxt = DBUtils.getString(cSms, 4);
        iState = DBUtils.getInt(cSms, 6);
        sThreadId = DBUtils.getString(cSms, 7);
        sLocation = null;
        String sSyncParams = DBUtils.getString(cSms, 10);
        // The sync state is decoded from the stored parameter string instead of being a column of
        // its own.
        syncState = SyncConstants.getSyncState(sSyncParams);
        VRSms vrSms = new VRSms(sSmsId, iEpochDate, iDirection, sTxt, sThreadId, sLocation, iState, syncState);
        return vrSms;
    }

    public static String getLogin(Context context)
    {
        String sLogin = getMyNumber(context);
        return sLogin;
    }

    /**
     * Returns the stored number, or the alternate mobile number when the stored one is empty and
     * the alternate one passes validation. Otherwise it returns the stored value as it is, which
     * may be empty.
     */
    public static String getMyNumber(Context context)
    {
        String sNumber = BCAPreference.getNumber(context);
        if (MyUtils.isEmpty(sNumber))
        {
            String alternateMobile = BCAPreference.getAlternateMobileNumber(context);
            if (!MyUtils.isEmpty(alternateMobile) && MyUtils.isValidPhoneNumber(alternateMobile))
            {
                sNumber = alternateMobile;
            }
        }
        return sNumber;
    }

    public static String getPassword(Context context)
    {
        String sPassword = BCAPreference.getPIN(context);
        return sPassword;
    }

    ////////////////////////////////////
    //	BCAUtils for persisting user preferences
    public static String APP_PREFS_NAME = "app_prefs";
    /**
     * saveBcmPrefs writes these JSON keys and getBcmPrefs reads the same keys back, so renaming
     * one would break reading preferences saved earlier. The fields are not final, so any code can
     * reassign them.
     */
    public static String APP_PREF_MAKE_CALL_OPTION = "makeCallOpt";
    public static String APP_PREF_BUSINESS_RINGTONE = "busRingtone";

    /**
     * Saves three user preferences to the server on a background AsyncTask: the call option, the
     * business-ringtone flag and the caller-id location, with 1 as the location's default. They
     * are written as JSON, encoded with MyUtils.encode and stored under "app_prefs". Any failure
     * is logged and dropped, and the caller is not told.
     */
    public static void saveBcmPrefs(Context context)
    {
        final Context c = context;
        (new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                int iMakeCallOption = BCAPreference.getMakingCallOption(c);
                boolean bBusRingtone = BCAPreference.getBusinessRingtone(c);
                int iCalleridLocation = BCAPreference.getCalleridLocation(c, 1);
                try
                {
                    JSONObject jPrefs = new JSONObject();
                    jPrefs.put(APP_PREF_MAKE_CALL_OPTION, (int) iMakeCallOption);
                    jPrefs.put(APP_PREF_BUSINESS_RINGTONE, (boolean) bBusRingtone);
                    jPrefs.put("callerid_location", (int) iCalleridLocation);
                    String sPrefs = MyUtils.encode(jPrefs.toString());
                    String sLogin = getLogin(c);
                    String sPassword = getPassword(c);
                    if (MyLog.INFO)
                    {
                        MyLog.i(TAG, "saveBcmPrefs prefs=" + sPrefs);
                    }
                    // The server request runs inside doInBackground, off the calling thread.
                    CSFRequest.setPreference(sLogin, sPassword, APP_PREFS_NAME, sPrefs);
                }
                catch (Exception e)
                {
                    if (MyLog.INFO)
                    {
                        MyLog.i(TAG, "saveBcmPrefs failed to get prefs e:" + e);
                    }
                }
                return null;
            }
        }).execute();
    }

    /**
     * Loads the "app_prefs" preference from the server in the background, decodes it and applies
     * the three values locally. Any exception is only logged. A missing key makes its getter
     * throw, so values applied before that key stay set and the ones after it are skipped.
     */
    public static void getBcmPrefs(Context context)
    {
        final Context c = context;
        (new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                try
                {
                    String sLogin = getLogin(c);
                    String sPassword = getPassword(c);
                    CsfGetPreferenceResponse gpr = CSFRequest.getPreference(sLogin, sPassword, APP_PREFS_NAME);
                    String sPrefs = gpr.getPreference();
                    // The decoding must undo MyUtils.encode from saveBcmPrefs, or the JSON parser
                    // throws and nothing is applied.
                    JSONObject jPrefs = new JSONObject(MyUtils.decode(sPrefs));
                    int iMakeCallOption = jPrefs.getInt(APP_PREF_MAKE_CALL_OPTION);
                    BCAPreference.setMakingCallOption(c, iMakeCallOption);
                    boolean bBusRingtone = jPrefs.getBoolean(APP_PREF_BUSINESS_RINGTONE);
                    BCAPreference.setBusinessRingtone(c, bBusRingtone);
                    int iCalleridLocation = jPrefs.getInt("callerid_location");
                    BCAPreference.setCalleridLocation(c, iCalleridLocation);
                    if (MyLog.INFO)
                    {
                        MyLog.i(TAG, "getBcmPrefs prefs=" + sPrefs);
                    }
                }
                catch (Exception e)
                {
                    if (MyLog.INFO)
                    {
                        MyLog.i(TAG, "getBcmPrefs failed to get prefs e:" + e);
                    }
                }
                return null;
            }
        }).execute();
    }

    public static final int REFRESH_RESULT_SUCCESS = 0;
    public static final int REFRESH_RESULT_FAILURE = 0;
    public static final int REFRESH_RESULT_COMM_FAILURE = 0;

    /**
     * Error types used by getErrorDialog and showErrorMsg. ERROR_TYPE_UNKNOWN has no case of its
     * own in either method and gets the default service text.
     */
    public static final int ERROR_TYPE_NETWORK = 1;
    public static final int ERROR_TYPE_SYSTEM = 2;
    public static final int ERROR_TYPE_UNKNOWN = 3;
    public static final int ERROR_VIDEO_PLAYBACK = 4;
    public static final int ERROR_VIDEO_NOTAVAILABLE = 5;

    public static HashSet<String> m_hsPersonalNumbers_GUY = null;

////////////////////////////////////////////////

}//End BCAUtils Class
