package com.norrolor.api.csf;

/**
 * A phone number of a device contact: the contact's id, the number type (1 home, 2 mobile,
 * 3 work, 4 other, 0 custom with a label), the label and the number.
 */
public class MyNumber {

	private int m_iId = 0;
	private int m_iType = 0;
	private String m_sLabel = null;
	private String m_sNumber = null;

	public MyNumber() {
	}

	public MyNumber(int iType, String sNumber) {
		m_iType = iType;
		m_sNumber = sNumber;
	}

	public void init(int iId, int iType, String sLabel, String sNumber) {
		m_iId = iId;
		m_iType = iType;
		m_sLabel = sLabel;
		m_sNumber = sNumber;
	}

	public int getId() { return m_iId; }
	public int getType() { return m_iType; }
	public String getLabel() { return m_sLabel; }
	public String getNumber() { return m_sNumber; }
}
