/*
 * Holds one address-book contact: its id, lookup key, display name, four phone numbers, photo id
 * and social status, all set and read through plain accessors. First and last names are not stored
 * but derived by splitting the display name on spaces. Number lookups share one fixed priority of
 * home, mobile, work, then other. The URI helpers build ContactsContract contact URIs from the
 * stored or a given id.
 */
package com.norrolor.android.bca.model;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.ContactsContract;

import com.norrolor.utils.MyUtils;

public class Member {
    /**
     * Defaults to 0, which is used as is when a URI is built before setContactId is called.
     */
    private long m_lContactId = 0;
    private String m_sLookupKey = null;

    private String m_sDisplayName = null;
    private String m_sHomePhone = null;
    private String m_sWorkPhone = null;
    private String m_sMobilePhone = null;
    private String m_sOtherPhone = null;

    private long m_lPhotoId = 0;
    private String m_sSocialStatus = null;

    public void setContactId(long lContactId) {
        m_lContactId = lContactId;
    }

    public long getContactId() {
        return m_lContactId;
    }

    public String getContactIdString() {
        return ""+m_lContactId;
    }

    public void setLookupKey(String sLookupKey) {
        m_sLookupKey = sLookupKey;
    }

    public String getLookupKey() {
        return m_sLookupKey;
    }

    public void setDisplayName(String sDisplayName) {
        m_sDisplayName = sDisplayName;
    }

    public String getDisplayName() {
        return m_sDisplayName;
    }

    public String getFirstName() {
        String s = null;
        if (!MyUtils.isEmpty(m_sDisplayName)) {
            // Splits on each single space, so "Mary Ann Lee" gives "Mary" here, and a leading
            // space gives an empty string.
            String asNames[] = m_sDisplayName.split(" ");
            if (asNames != null && asNames.length > 0) {
                s = asNames[0];
            }
        }
        return s;
    }

    public String getLastName() {
        String s = null;
        if (!MyUtils.isEmpty(m_sDisplayName)) {
            String asNames[] = m_sDisplayName.split(" ");
            // Requires at least two words and takes the last one, so "Mary Ann Lee" gives "Lee"
            // and a single word such as "Cher" gives null.
            if (asNames != null && asNames.length > 1) {
                s = asNames[asNames.length - 1];
            }
        }
        return s;
    }

    public void setHomePhone(String sHomePhone) {
        m_sHomePhone = sHomePhone;
    }

    public String getHomePhone() {
        return m_sHomePhone;
    }

    public void setWorkPhone(String sWorkPhone) {
        m_sWorkPhone = sWorkPhone;
    }

    public String getWorkPhone() {
        return m_sWorkPhone;
    }

    public void setMobilePhone(String sMobilePhone) {
        m_sMobilePhone = sMobilePhone;
    }

    public String getMobilePhone() {
        return m_sMobilePhone;
    }

    public void setOtherPhone(String sOtherPhone) {
        m_sOtherPhone = sOtherPhone;
    }

    public String getOtherPhone() {
        return m_sOtherPhone;
    }

    public long getPhotoId() {
        return m_lPhotoId;
    }

    public void setPhotoId(long lPhotoId) {
        m_lPhotoId = lPhotoId;
    }

    public String getSocialStatus() {
        return m_sSocialStatus;
    }

    public void setSocialStatus(String sSocialStatus) {
        m_sSocialStatus = sSocialStatus;
    }

    public String getNameNumber() {
        // Prefers the display name, then the first non-empty phone in the order home, mobile,
        // work, other, and returns "" when all are empty.
        return (!MyUtils.isEmpty(m_sDisplayName)) ? m_sDisplayName : 
            ((!MyUtils.isEmpty(m_sHomePhone)) ? m_sHomePhone : 
                (!MyUtils.isEmpty(m_sMobilePhone)) ? m_sMobilePhone : 
                (!MyUtils.isEmpty(m_sWorkPhone)) ? m_sWorkPhone : 
                    (!MyUtils.isEmpty(m_sOtherPhone)) ? m_sOtherPhone : "");
    }

    public String getNumber() {
        // Uses the same order as getNameNumber but skips the display name; hasNumber below is true
        // exactly when this returns a non-empty value.
        return  (!MyUtils.isEmpty(m_sHomePhone)) ? m_sHomePhone : 
                (!MyUtils.isEmpty(m_sMobilePhone)) ? m_sMobilePhone : 
                (!MyUtils.isEmpty(m_sWorkPhone)) ? m_sWorkPhone : 
                    (!MyUtils.isEmpty(m_sOtherPhone)) ? m_sOtherPhone : "";
    }
    
    public boolean hasNumber() {
        return  (!MyUtils.isEmpty(m_sHomePhone)) ||
                (!MyUtils.isEmpty(m_sMobilePhone)) ||
                (!MyUtils.isEmpty(m_sWorkPhone)) ||
                    (!MyUtils.isEmpty(m_sOtherPhone));
    }

    public Uri getContactUri() {
        // ContentUris appends the id as a numeric path segment, e.g. id 7 gives the contacts
        // content URI ending in /7.
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, m_lContactId);
        return uri;
    }
    
    public static Uri getContactUri(int nContactId) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, nContactId);
        return uri;
    }
    
    public static Uri getContactUri(String sContactId) {
        // Appends the given text as a path segment, encoded by Uri.withAppendedPath, without
        // checking that it holds a number.
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, sContactId);
        return uri;
    }

    public Uri getMSID() {
        // Lookup URI built from the contact id and its lookup key.
        String sLookUpKey = m_sLookupKey;
        Uri lookupUri = ContactsContract.Contacts.getLookupUri(m_lContactId, sLookUpKey);
        return lookupUri;
    }

    public String getMSIDString() {
        Uri lookUpUri = getMSID();
        // Maps a null lookup URI to an empty string so callers always get text.
        return (lookUpUri != null) ? lookUpUri.toString() : "";
    }
}
