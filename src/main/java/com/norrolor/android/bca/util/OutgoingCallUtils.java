/*
 * Decides how an outgoing call is routed, using preferences and static flags that other code sets
 * beforehand and that persist between calls. getNumberToCall returns the stored BCA access number
 * when the call-BCA flag is set or the dialed number equals that access number. Otherwise it saves
 * the number and call type and weighs the making-calls option, number validity, account hold state
 * and the force flag. It then either starts OutDialActivity for a business customer or lets the
 * dialed number through. The remaining static methods set and read these shared values.
 */
package com.norrolor.android.bca.util;

import android.content.Context;
import android.content.Intent;

import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.ui.component.CustomToast;
import com.norrolor.android.bca.ui.screen.OutDialActivity;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

public class OutgoingCallUtils {

    private static final String TAG = "OutBrRcvr";

    private static boolean m_bToastCreated = false;
    private static boolean m_bToastShowing = false;
    private static boolean m_bCallBCA = false;
    private static boolean m_bDO_NO_USE_BCA = false;
    private static boolean m_bAskAllTheTime = false;
    private static boolean m_bForceTheCall = false;
    private static boolean m_bBusinessCall = false;
    private static CustomToast m_ctToast;

    // this variable is used to save the next outgoing number
    private static String m_sTNumber = null;

    /**
     * Paired with the saved number; getNumberToCall sets it to "outbound" and resetCallType clears
     * it.
     */
    private static String m_sCallType = null;

    private Context m_cContext = null;

    private Intent m_Intent = null;

    private int TOAST_DISPLAY_DURATION = 10;


    /**
     * While true, getNumberToCall skips all routing and returns the stored access number; the flag
     * stays set until set again.
     */
    public static void setCallBCANumber(boolean bCallBCA) {
        m_bCallBCA = bCallBCA;
    }

    /**
     * One-shot: while true, getNumberToCall takes the direct branch, which clears the flag again.
     */
    public static void setForceTheCall(boolean bForce) {
        if (MyLog.DEBUG)
            MyLog.d(TAG, "setForceTheCall: " + bForce);
        m_bForceTheCall = bForce;
    }

    public static void setIsBusinessCall(boolean bBusinessCall) {
        m_bBusinessCall = bBusinessCall;
    }

    public static boolean isBusinessCall() {
        return m_bBusinessCall;
    }

    /**
     * Holds one number for the whole process; each save overwrites it and resetTNumber clears it.
     */
    public static void saveTNumber(String sTNumber) {
        if (MyLog.DEBUG)
            MyLog.d(TAG, "saveOutgoingNumber: pnum=" + sTNumber);
        m_sTNumber = sTNumber;
    }

    public static String getTNumber() {
        return m_sTNumber;
    }

    public static void resetTNumber() {
        m_sTNumber = null;
    }

    public static void saveCallType(String sCallType) {
        m_sCallType = sCallType;
    }

    public static String getCallType() {
        return m_sCallType;
    }

    public static void resetCallType() {
        m_sCallType = null;
    }

    /**
     * Get number to call.
     */
    public static String getNumberToCall(String dialedNumber, Context context) {

        String numberToDial = dialedNumber;

        if (MyLog.DEBUG)
            MyLog.d(TAG, "onReceive: intercepting outgoing call");

        // The option value selects 2 for direct dialing, 3 for ask every time, and any other value
        // for routing through the access number.
        String sBCANumber = BCAPreference.getAANUM(context);
        String sOutNum = dialedNumber;
        int iMkngCallsOptions = BCAPreference.getMakingCallOption(context);
        if (MyLog.INFO)
            MyLog.i(TAG, "Making Outgoing Calls: " + iMkngCallsOptions + " num2=" + MyUtils.STR(sOutNum) + " useBcm=" + m_bCallBCA);

            // Unless the call was requested through BCM or the number dialed is the BCM one,
            // decide how to route it from the outgoing call option.
            boolean bDialingBcmNumber = false;
            // Both values must be non-empty, so an unset access number never matches.
            if (MyUtils.notEmpty(sBCANumber) && MyUtils.notEmpty(sOutNum) && sBCANumber.equals(sOutNum))
                bDialingBcmNumber = true;
            if (!m_bCallBCA && !bDialingBcmNumber) {
                // m_bDO_NO_USE_BCA is rewritten on every pass through this branch, so a previous
                // call's choice does not carry over.
                if (iMkngCallsOptions == 2) { // direct
                    m_bDO_NO_USE_BCA = true;
                }
                else if (iMkngCallsOptions == 3) { // ask every time
                    m_bAskAllTheTime = true;
                    m_bDO_NO_USE_BCA = false;
                }
                else { // bcm access number
                    m_bDO_NO_USE_BCA = false;
                    m_bAskAllTheTime = false;
                }

                if (MyUtils.notEmpty(sBCANumber) && MyUtils.notEmpty(sOutNum)
                    && sBCANumber.equals(sOutNum)) {
                    if (MyLog.INFO)
                        MyLog.i(TAG, "Call to BCA Service always dial direct num=" + MyUtils.STR(sOutNum));
                    m_bDO_NO_USE_BCA = true;
                }

                // A number that fails validation is always dialed directly, whatever the option
                // says.
                boolean bIsValidNumber = MyUtils.isValidPhoneNumber(sOutNum);
                if (!bIsValidNumber) {
                    m_bDO_NO_USE_BCA = true;
                    if (MyLog.INFO)
                        MyLog.e(TAG, "InvalidNumber always dial direct num=" + MyUtils.STR(sOutNum));
                }

                // save the number dialed and the call type
                saveTNumber(sOutNum);
                // The number and type are saved before routing, so they hold the dialed number on
                // both the BCA and the direct path.
                saveCallType("outbound");
                if (MyLog.INFO)
                    MyLog.i(TAG, "ACTION_NEW_OUTGOING_CALL NUM=" + MyUtils.STR(sOutNum));

                // Dial into BCM if its the AccountState is NOT on Hold or Pause
                boolean bAccntOnHold = BCAUtils.isAccountStateOnHold();
                // Example: option 1, account not on hold, force flag false and a valid number take
                // the BCA path; option 2 or a forced call takes the direct branch. On the BCA
                // path, a number that is not a business customer starts nothing.
                if (!bAccntOnHold && !m_bDO_NO_USE_BCA && !m_bForceTheCall) {
                    if (BCAUtils.isBusinessCustomer(context, sOutNum)) {
                        if (MyLog.DEBUG)
                            MyLog.d(TAG, "OutDial: BCA Number");
                        // Only the number handed to OutDialActivity is cleaned; the value returned
                        // is still the number as dialed.
                        sOutNum = MyUtils.cleanPhoneNumber(sOutNum);
                        Intent intentOutdial = new Intent(context, OutDialActivity.class);
                        intentOutdial.putExtra("number", sOutNum);
                        intentOutdial.putExtra("bcacall", true);
                        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is
                        // not an Activity.
                        intentOutdial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intentOutdial);
                    }
                } else {
                    // Dial the number directly

                    if (MyLog.DEBUG)
                        MyLog.d(TAG, "OutDial: Do NOT use BCA!");
                    if (m_bForceTheCall) {
                        if (MyLog.DEBUG)
                            MyLog.d(TAG, "OutDial: Do NOT use BCA ... Removing ForceCallFlag Flag");
                        m_bForceTheCall = false;
                    }

                    // sOutNum still equals dialedNumber here, so the direct path returns the
                    // number unchanged.
                    numberToDial = sOutNum;
                }
            }
            else {
                if (MyLog.DEBUG)
                    MyLog.d(TAG, "BCA:if sOutNum == sBCANumber just return");
                // The saved number, call type and routing flags are left as they were on this
                // path.
                numberToDial = sBCANumber;
            }

        // On the BCA path numberToDial is never reassigned, so the caller gets the original number
        // while OutDialActivity places the BCA call.
        return  numberToDial;
    }
}
