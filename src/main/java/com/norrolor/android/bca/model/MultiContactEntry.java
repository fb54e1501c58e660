/*
 * Wraps a CustomerEntry together with the name and phone number that a contact search matched,
 * plus the index ranges to highlight in each. The static methods drive the search.
 * fetchCustomerEntries loads one wrapper per database contact. getT9Matches turns keypad digits
 * into a regex, and getMatches compiles cleaned text directly. Both hand every contact to
 * addMatches, which clones the wrapper once for each qualifying number into the result list.
 * buildMatches lists every number unfiltered. addMatches writes the name match into the source
 * wrapper before cloning, so each source entry's match fields change with every search that
 * touches it.
 */
package com.norrolor.android.bca.model;

import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.api.vr.VRCustomer;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance holds at most one matched name and one matched number, so a contact with several
 * numbers appears as several clones in a result list.
 */
public class MultiContactEntry {

    /**
     * Entry kind codes returned by getType; only CUSTOMER_ENTRY is ever assigned, by the
     * constructor.
     */
    public final static int UNDEFINED = 0;
    public final static int CUSTOMER_ENTRY = 1;
    public final static int DIRECTORY_ENTRY = 2;

    /**
     * Phone type codes stored in m_iMatchingPhoneType. getMatchingPhoneTypeAsString maps all five
     * to labels, while getFirstNumber handles only 1 to 4.
     */
    public static final int NUMBER_TYPE_MOBILE = 1;
    public static final int NUMBER_TYPE_HOME = 2;
    public static final int NUMBER_TYPE_WORK = 3;
    public static final int NUMBER_TYPE_OTHER = 4;
    public static final int NUMBER_TYPE_DIRECTORY = 5;

    public static final String TAG = "MCE";

    /******************************************************************************
	 * FIELDS
	 *****************************************************************************/
    CustomerEntry m_customerEntry = null;

    /**
     * Private with no setter, so after construction it is always CUSTOMER_ENTRY.
     */
    private int m_iType = UNDEFINED;

    /**
     * Highlight ranges come from Matcher.start and Matcher.end, so start is inclusive and end
     * exclusive; -1 in both means no highlight.
     */
    public int m_iNameHighlightStart = -1;
    public int m_iNameHighlightEnd = -1;
    public int m_iMatchingPhoneHighlightStart = -1;
    public int m_iMatchingPhoneHighlightEnd = -1;
    /**
     * Set to the contact's display name (never left null by addMatches, which passes it through
     * MyUtils.STR) or copied by clone.
     */
    public String m_sMatchingName = null;
    public String m_sMatchingPhone = null;
    /**
     * -1 means no phone match yet; getMatchingPhoneTypeAsString returns an empty string for it.
     */
    public int m_iMatchingPhoneType = -1;

    /**
     * Indexed by digit value, each entry a regex character class for that keypad key; 0 also
     * accepts plus and space. Concatenating classes for "23" gives "[abc2][def3]", which
     * case-insensitively finds "Ad" at 0 to 2 in "Adam".
     */
    private final static String[] T9_KEYCODES = {
            "[0+ ]",            /* 0 */
            "[1]",              /* 1 */
            "[abc2]",           /* 2 */
            "[def3]",     	 	/* 3 */
            "[ghi4]",         	/* 4 */
            "[jkl5]",        	/* 5 */
            "[mno6]",			/* 6 */
            "[pqrs7]",          /* 7 */
            "[tuv8]",      		/* 8 */
            "[wxyz9]"           /* 9 */
    };
    /**
     * Minimum input lengths for name and number lookup. They are not final, so callers can change
     * them at runtime, and every check reads them at call time.
     */
    public static int MIN_COUNT_NUMBER_LOOKUP = 2;
    public static int MIN_COUNT_NAME_LOOKUP = 2;

    /******************************************************************************
     * LIFECYCLE
     *****************************************************************************/

    public MultiContactEntry(CustomerEntry contactEntry) {
        m_iType = CUSTOMER_ENTRY;
        m_customerEntry = contactEntry;
    }

    /**
     * Builds a new wrapper around the same CustomerEntry reference and copies the match and
     * highlight fields, without super.clone. It returns null for a non-customer entry, which
     * addMatches relies on never happening.
     */
    @Override
    public MultiContactEntry clone() {
        MultiContactEntry mce = null;
        if (isCustomerEntry()) {
            mce = new MultiContactEntry(m_customerEntry);
            mce.setNameMatch(m_sMatchingName,
                    m_iNameHighlightStart, m_iNameHighlightEnd);
            mce.setPhoneMatch(m_sMatchingPhone, m_iMatchingPhoneType,
                    m_iMatchingPhoneHighlightStart, m_iMatchingPhoneHighlightEnd);
        }
        return mce;
    }

    /******************************************************************************
	 * SET/GET
	 *****************************************************************************/
    public boolean isCustomerEntry() {
        return (m_iType == CUSTOMER_ENTRY);
    }

    public boolean isDirectoryEntry() {
        return (m_iType == DIRECTORY_ENTRY);
    }

    public int getType() {
        return m_iType;
    }

    public CustomerEntry getCustomerEntry() {
        return m_customerEntry;
    }

    public void setNameHighlightStart(int iStart) {
        m_iNameHighlightStart = iStart;
    }

    public void setNameHighlightEnd(int iEnd) {
        m_iNameHighlightEnd = iEnd;
    }

    public int getNameHighlightStart() {
        return m_iNameHighlightStart;
    }

    public int getNameHighlightEnd() {
        return m_iNameHighlightEnd;
    }

    public void setMatchingName(String sName) {
        m_sMatchingName = sName;
    }

    public String getMatchingName() {
        return m_sMatchingName;
    }

    public void setPhoneHighlightStart(int iStart) {
        m_iMatchingPhoneHighlightStart = iStart;
    }

    public void setPhoneHighlightEnd(int iEnd) {
        m_iMatchingPhoneHighlightEnd = iEnd;
    }

    public int getPhoneHighlightStart() {
        return m_iMatchingPhoneHighlightStart;
    }

    public int getPhoneHighlightEnd() {
        return m_iMatchingPhoneHighlightEnd;
    }

    public void setMatchingPhone(String sPhone) {
        m_sMatchingPhone = sPhone;
    }

    public String getMatchingPhone() {
        return m_sMatchingPhone;
    }

    public void setMatchingPhoneType(int iPhoneType) {
        m_iMatchingPhoneType = iPhoneType;
    }

    /**
     * Any code outside the five known types, including the initial -1, yields an empty string.
     */
    public String getMatchingPhoneTypeAsString() {
        String sType = "";
        switch (m_iMatchingPhoneType) {
            case NUMBER_TYPE_MOBILE:
                sType = "Mobile";
                break;
            case NUMBER_TYPE_HOME:
                sType = "Home";
                break;
            case NUMBER_TYPE_WORK:
                sType = "Work";
                break;
            case NUMBER_TYPE_OTHER:
                sType = "Other";
                break;
            case NUMBER_TYPE_DIRECTORY:
                sType = "Directory";
                break;
            default:
                break;
        }
        return sType;
    }

    public int getMatchingPhoneType() {
        return m_iMatchingPhoneType;
    }

    /**
     * Clears the name highlight to -1/-1 while recording the name, so a previous search's range
     * does not linger.
     */
    public void setNameMatch(String sName) {
        int iHighlightStart = -1;
        int iHighlightEnd = -1;
        setNameMatch(sName, iHighlightStart, iHighlightEnd);
    }

    public void setNameMatch(String sName, int iHighlightStart, int iHighlightEnd) {
        m_sMatchingName = sName;
        m_iNameHighlightStart = iHighlightStart;
        m_iNameHighlightEnd = iHighlightEnd;
    }

    /**
     * Records the number and type with the highlight reset to -1/-1, used when the number is
     * listed because the name matched rather than the number.
     */
    public void setPhoneMatch(String sMatchingPhone, int iPhoneType) {
        int iHighlightStart = -1;
        int iHighlightEnd = -1;
        setPhoneMatch(sMatchingPhone, iPhoneType, iHighlightStart, iHighlightEnd);
    }

    public void setPhoneMatch(String sMatchingPhone, int iPhoneType, int iHighlightStart, int iHighlightEnd) {
        m_sMatchingPhone = sMatchingPhone;
        m_iMatchingPhoneType = iPhoneType;
        m_iMatchingPhoneHighlightStart = iHighlightStart;
        m_iMatchingPhoneHighlightEnd = iHighlightEnd;
    }

    public String getName() {
        // Reads displayname directly, so the result may be null if the CustomerEntry has none.
        return (isCustomerEntry()) ? m_customerEntry.displayname : null;
    }

    /**
     * Returns the first number of the requested type, or null for a non-customer entry, an empty
     * list, NUMBER_TYPE_DIRECTORY or any unknown code.
     */
    public String getFirstNumber(int iNumberType) {
        if (isCustomerEntry()) {
            ArrayList<String> alNumbers = null;
            switch (iNumberType) {
                case NUMBER_TYPE_MOBILE:
                    alNumbers = m_customerEntry.sc_entry.getMobile();
                    break;
                case NUMBER_TYPE_HOME:
                    alNumbers = m_customerEntry.sc_entry.getHome();
                    break;
                case NUMBER_TYPE_WORK:
                    alNumbers = m_customerEntry.sc_entry.getWork();
                    break;
                case NUMBER_TYPE_OTHER:
                    alNumbers = m_customerEntry.sc_entry.getOther();
                    break;
            }
            if (alNumbers != null) {
                // The loop returns on its first iteration and serves only to fetch element 0
                // without an index bounds check.
                for (String number : alNumbers) {
                    return number;
                }
            }
        }
        return null;
    }

    /******************************************************************************
     * METHODS
     *****************************************************************************/
    public static void fetchCustomerEntries(BCMDB btDb, ArrayList<MultiContactEntry> alContacts) {
        // Appends to the caller's list without clearing it, so calling twice duplicates every
        // contact.
        VRCustomer scCust = null;
        ArrayList<VRCustomer> alScCustomer = btDb.getAllContacts();
        for (Iterator<VRCustomer> it = alScCustomer.iterator(); it.hasNext(); ) {
            scCust = it.next();
            CustomerEntry cEntry = new CustomerEntry(scCust);
            alContacts.add(new MultiContactEntry(cEntry));
        }
    }

    /**
     * Returns a case-insensitive regex with one keypad class per digit, or null when the input has
     * no digits.
     */
    public static Pattern getT9Pattern(String sInputDigits) {
        Pattern regExp = null;
        String sPattern = "";
        // Non-digit characters make parseInt throw and are skipped. For example "2*3" yields
        // "[abc2][def3]", the same as "23".
        for (int i = 0; i < sInputDigits.length(); i++) {
            String sChar = "" + sInputDigits.charAt(i);
            try {
                int iNum = Integer.parseInt(sChar);
                sPattern += T9_KEYCODES[iNum];
            } catch (Exception e) {
                sPattern += "";
            }
        }
        // An empty pattern would match everything, so no pattern is built and the caller gets
        // null.
        if (!MyUtils.isEmpty(sPattern)) {
            regExp = Pattern.compile(sPattern, Pattern.CASE_INSENSITIVE);
        }
        return regExp;
    }

    public static ArrayList<MultiContactEntry> getT9Matches(ArrayList<MultiContactEntry> alContacts, String sInputDigits) {
        // This block is empty, so short input still proceeds. addMatches then skips name and
        // number lookup itself when the length is below each minimum, giving an empty list rather
        // than null.
        if (sInputDigits.length() < Math.min(MIN_COUNT_NUMBER_LOOKUP, MIN_COUNT_NAME_LOOKUP)) {

        }
        ArrayList<MultiContactEntry> alMatches = new ArrayList<MultiContactEntry>();
        Pattern regExp = getT9Pattern(sInputDigits);
        // No digit in the input gives a null result instead of an empty list, so callers must tell
        // "no query" from "no hits".
        if (regExp == null) {
            if (MyLog.ERROR)
                MyLog.i(TAG, "isMatching: failed to build regExp digits=" + MyUtils.STR(sInputDigits));
            alMatches = null;

        } else {
            // The length passed on is the raw input length including skipped non-digits, so "2*"
            // counts as 2 and passes the minimum checks.
            for (MultiContactEntry mce : alContacts) {
                addMatches(alMatches, regExp, sInputDigits.length(), mce);
            }
        }
        return alMatches;
    }

    /**
     * Free-text search: the cleaned input is compiled as a case-insensitive regex and searched
     * inside names and numbers.
     */
    public static ArrayList<MultiContactEntry> getMatches(ArrayList<MultiContactEntry> alContacts, String sInput) {
        if (sInput != null) {
            String sAllowableChars = "" ;
            // The cleaned text, not the raw input, is what both the length check and the regex
            // use.
            sInput = MyUtils.cleanAlphaNumString(sInput, sAllowableChars);
        }
        ArrayList<MultiContactEntry> alMatches;
        // Input shorter than the smaller minimum (2 by default) returns null, unlike getT9Matches,
        // which returns an empty list.
        if (sInput == null || sInput.length() < Math.min(MIN_COUNT_NUMBER_LOOKUP, MIN_COUNT_NAME_LOOKUP)) {
            alMatches = null;
        } else {
            alMatches = new ArrayList<MultiContactEntry>();
            Pattern regExp = Pattern.compile(sInput, Pattern.CASE_INSENSITIVE);
            if (regExp == null) {
                if (MyLog.ERROR)
                    MyLog.i(TAG, "isMatching: failed to build regExp digits=" + MyUtils.STR(sInput));
                alMatches = null;

            } else {
                for (MultiContactEntry mce : alContacts) {
                    addMatches(alMatches, regExp, sInput.length(), mce);
                }
            }
        }
        return alMatches;
    }

    /**
     * Produces one wrapper per stored number for every contact, with no filtering and no
     * highlights, for showing the full list.
     */
    public static ArrayList<MultiContactEntry> buildMatches(ArrayList<MultiContactEntry> alContacts) {
        ArrayList<MultiContactEntry> alMatches = new ArrayList<MultiContactEntry>();
        for (MultiContactEntry mce : alContacts) {
            addMatches(alMatches, mce);
        }
        return alMatches;
    }

    /**
     * Two phases. If the input is long enough and the name matches, every number of the contact is
     * listed. Otherwise, if long enough, numbers themselves are searched. Results are appended to
     * alMatches, which must be non-null.
     */
    public static void addMatches(ArrayList<MultiContactEntry> alMatches, Pattern regExp, int iNumDigits, MultiContactEntry mce) {
        if (mce == null || regExp == null || alMatches == null)
            return;
        if (mce.isCustomerEntry()) {
            boolean bFound = false;
            String sName = null;
            MultiContactEntry mceNew = null;
            CustomerEntry cEntry = mce.getCustomerEntry();
            if (MyLog.INFO)
                MyLog.i(TAG, "convertToString: contactEntry:" + cEntry.contactid + " name=" + MyUtils.STR(cEntry.displayname));
            if (cEntry != null && cEntry.sc_entry != null) {
                // Name phase runs only when at least MIN_COUNT_NAME_LOOKUP characters were typed.
                if (iNumDigits >= MIN_COUNT_NAME_LOOKUP) {
                    sName = MyUtils.STR(cEntry.displayname);
                    Matcher matcher = regExp.matcher(sName);
                    // On a name hit the source mce itself takes the name highlight, and each clone
                    // inherits it, paired with one number and no phone highlight.
                    if (matcher.find()) {
                        mce.setNameMatch(sName, matcher.start(), matcher.end());
                        ArrayList<String> alMobile = cEntry.sc_entry.getMobile();
                        for (Iterator<String> it = alMobile.iterator(); it.hasNext(); ) {
                            String sNumber = it.next();
                            // bFound is set only inside the loops, so a matching name with no
                            // numbers at all leaves it false and the number phase still runs.
                            bFound = true;
                            mceNew = mce.clone();
                            mceNew.setPhoneMatch(sNumber, NUMBER_TYPE_MOBILE);
                            alMatches.add(mceNew);
                        }
                        ArrayList<String> alHome = cEntry.sc_entry.getHome();
                        for (Iterator<String> it = alHome.iterator(); it.hasNext(); ) {
                            String sNumber = it.next();
                            bFound = true;
                            mceNew = mce.clone();
                            mceNew.setPhoneMatch(sNumber, NUMBER_TYPE_HOME);
                            alMatches.add(mceNew);
                        }
                        ArrayList<String> alWork = cEntry.sc_entry.getWork();
                        for (Iterator<String> it = alWork.iterator(); it.hasNext(); ) {
                            String sNumber = it.next();
                            bFound = true;
                            mceNew = mce.clone();
                            mceNew.setPhoneMatch(sNumber, NUMBER_TYPE_WORK);
                            alMatches.add(mceNew);
                        }
                        ArrayList<String> alOther = cEntry.sc_entry.getOther();
                        for (Iterator<String> it = alOther.iterator(); it.hasNext(); ) {
                            String sNumber = it.next();
                            bFound = true;
                            mceNew = mce.clone();
                            mceNew.setPhoneMatch(sNumber, NUMBER_TYPE_OTHER);
                            alMatches.add(mceNew);
                        }
                    }
                }
                // Number phase runs only if the name phase added nothing and at least
                // MIN_COUNT_NUMBER_LOOKUP characters were typed.
                if (bFound || iNumDigits < MIN_COUNT_NUMBER_LOOKUP) {
                } else {
                    sName = MyUtils.STR(cEntry.displayname);
                    // Resets the name highlight on the source entry so clones made below do not
                    // carry a range from an earlier search.
                    mce.setNameMatch(sName);
                    ArrayList<String> alMobile = cEntry.sc_entry.getMobile();
                    // Every matching mobile number is added. For example, digits "55" give
                    // "[jkl5][jkl5]", which finds range 2 to 4 in "0455123".
                    for (Iterator<String> it = alMobile.iterator(); it.hasNext(); ) {
                        String sNumber = it.next();
                        Matcher matcher = regExp.matcher(sNumber);
                        if (matcher.find()) {
                            bFound = true;
                            mceNew = mce.clone();
                            mceNew.setPhoneMatch(sNumber, NUMBER_TYPE_MOBILE, matcher.start(), matcher.end());
                            alMatches.add(mceNew);
                        }
                    }
                    // Home numbers are tried only when no mobile matched, and only the first
                    // matching home number is added because of the break.
                    if (!bFound) {
                        ArrayList<String> alHome = cEntry.sc_entry.getHome();
                        for (Iterator<String> it = alHome.iterator(); it.hasNext(); ) {
                            String sNumber = it.next();
                            Matcher matcher = regExp.matcher(sNumber);
                            if (matcher.find()) {
                                bFound = true;
                                mceNew = mce.clone();
                                mceNew.setPhoneMatch(sNumber, NUMBER_TYPE_HOME, matcher.start(), matcher.end());
                                alMatches.add(mceNew);
                                break;
                            }
                        }

                    }
                    // Work numbers are tried only if neither mobile nor home matched; the break
                    // again keeps just the first hit.
                    if (!bFound) {
                        ArrayList<String> alWork = cEntry.sc_entry.getWork();
                        for (Iterator<String> it = alWork.iterator(); it.hasNext(); ) {
                            String sNumber = it.next();
                            Matcher matcher = regExp.matcher(sNumber);
                            if (matcher.find()) {
                                bFound = true;
                                mceNew = mce.clone();
                                mceNew.setPhoneMatch(sNumber, NUMBER_TYPE_WORK, matcher.start(), matcher.end());
                                alMatches.add(mceNew);
                                break;
                            }
                        }
                    }
                    // Other numbers are the last fallback; here every match is added because there
                    // is no break.
                    if (!bFound) {
                        ArrayList<String> alOther = cEntry.sc_entry.getOther();
                        for (Iterator<String> it = alOther.iterator(); it.hasNext(); ) {
                            String sNumber = it.next();
                            Matcher matcher = regExp.matcher(sNumber);
                            if (matcher.find()) {
                                mceNew = mce.clone();
                                mceNew.setPhoneMatch(sNumber, NUMBER_TYPE_OTHER, matcher.start(), matcher.end());
                                alMatches.add(mceNew);
                            }
                        }
                    }
                }
            }
        } else {
            if (MyLog.INFO)
                MyLog.i(TAG, "convertToString: unknownEntry type");
        }
    }

    /**
     * Unfiltered variant used by buildMatches: one clone per number across mobile, home, work and
     * other, in that order.
     */
    public static void addMatches(ArrayList<MultiContactEntry> alMatches, MultiContactEntry mce) {
        if (mce == null || alMatches == null)
            return;
        if (mce.isCustomerEntry()) {
            String sName = null;
            MultiContactEntry mceNew = null;
            CustomerEntry cEntry = mce.getCustomerEntry();
            if (cEntry != null && cEntry.sc_entry != null) {
                sName = MyUtils.STR(cEntry.displayname);
                // Clears any highlight the source entry kept from an earlier search before the
                // clones copy its name fields.
                mce.setNameMatch(sName);
                ArrayList<String> alMobile = cEntry.sc_entry.getMobile();
                for (Iterator<String> it = alMobile.iterator(); it.hasNext(); ) {
                    String sNumber = it.next();
                    mceNew = mce.clone();
                    mceNew.setPhoneMatch(sNumber, NUMBER_TYPE_MOBILE);
                    alMatches.add(mceNew);
                }
                ArrayList<String> alHome = cEntry.sc_entry.getHome();
                for (Iterator<String> it = alHome.iterator(); it.hasNext(); ) {
                    String sNumber = it.next();
                    mceNew = mce.clone();
                    mceNew.setPhoneMatch(sNumber, NUMBER_TYPE_HOME);
                    alMatches.add(mceNew);
                }
                ArrayList<String> alWork = cEntry.sc_entry.getWork();
                for (Iterator<String> it = alWork.iterator(); it.hasNext(); ) {
                    String sNumber = it.next();
                    mceNew = mce.clone();
                    mceNew.setPhoneMatch(sNumber, NUMBER_TYPE_WORK);
                    alMatches.add(mceNew);
                }
                ArrayList<String> alOther = cEntry.sc_entry.getOther();
                for (Iterator<String> it = alOther.iterator(); it.hasNext(); ) {
                    String sNumber = it.next();
                    mceNew = mce.clone();
                    mceNew.setPhoneMatch(sNumber, NUMBER_TYPE_OTHER);
                    alMatches.add(mceNew);
                }
            }
        } else {
            if (MyLog.INFO)
                MyLog.i(TAG, "convertToString: unknownEntry type");
        }
    }

}
