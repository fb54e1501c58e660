/*
 * Holds a contact's identifiers, name parts, favorite and sync flags, and a list of phone numbers.
 * The constructor creates an empty number list, and the two addNumber overloads append to it. The
 * type field is meant to hold TYPE_BUSINESS or TYPE_PERSONAL, and -1 means not set.
 */
package com.norrolor.android.bca.model;

import com.norrolor.api.csf.MyNumber;

import java.util.ArrayList;

/**
 * Contact
 *
 */
public class MyContact {

    private final static String TAG = "Contact";

    /**
     * Values for m_iType. Nothing in this class checks that a set type is one of them.
     */
    public final static int TYPE_BUSINESS = 1;
    public final static int TYPE_PERSONAL = 2;

    private int m_iType = -1;
    private int m_iContactId = -1;
    private int m_iAddrBkId = -1;
    private String m_sDisplayName = null;
    private String m_sFirstName = null;
    private String m_sMiddleName = null;
    private String m_sLastName = null;
    private boolean m_bFavorite = false;
    private String m_sLastMod = null;
    private boolean m_bSynched = false;

    /**
     * The list is public, so outside code can replace it or set it to null. After that, both
     * addNumber overloads quietly drop new numbers.
     */
    public ArrayList<MyNumber> m_arNumbers = null;

    public MyContact() {
        m_arNumbers = new ArrayList<MyNumber>();
    }

    public void setType(int iType) {
        m_iType = iType;
    }

    public void setContactId(int iContactId) {
        m_iContactId = iContactId;
    }

    public void setAddrBkId(int iAddrBkId) {
        m_iAddrBkId = iAddrBkId;
    }

    public void setDisplayName(String sDisplayName) {
        m_sDisplayName = sDisplayName;
    }

    public void setFirstName(String sFirstName) {
        m_sFirstName = sFirstName;
    }

    public void setMiddleName(String sMiddleName) {
        m_sMiddleName = sMiddleName;
    }

    public void setLastName(String sLastName) {
        m_sLastName = sLastName;
    }

    public void setFavorite(boolean bFavorite) {
        m_bFavorite = bFavorite;
    }

    public void setSynched(boolean bSynched) {
        m_bSynched = bSynched;
    }

    /**
     * Wraps the type and number in a new MyNumber and appends it. Duplicates are not filtered, and
     * the list keeps insertion order.
     */
    public void addNumber(Integer iType, String sNumber) {
        if (m_arNumbers != null) {
            MyNumber myNumber = new MyNumber(iType, sNumber);
            m_arNumbers.add(myNumber);
        }
    }

    public void addNumber(MyNumber myNumber) {
        if (m_arNumbers != null) {
            m_arNumbers.add(myNumber);
        }
    }

    /**
     * Returns the live list rather than a copy, so changes made through it show up in this
     * contact.
     */
    public ArrayList<MyNumber> getNumbers() {
        return m_arNumbers;
    }

    public int getType() {
        return m_iType;
    }

    public int getContactId() {
        return m_iContactId;
    }

    public int getAddrBkId() {
        return m_iAddrBkId;
    }

    public String getDisplayName() {
        return m_sDisplayName;
    }

    public String getFirstName() {
        return m_sFirstName;
    }

    public String getMiddleName() {
        return m_sMiddleName;
    }

    public String getLastName() {
        return m_sLastName;
    }

    public boolean getFavorite() {
        return m_bFavorite;
    }

    public String getLastMod() {
        return m_sLastMod;
    }

    public boolean getSynched() {
        return m_bSynched;
    }

}
