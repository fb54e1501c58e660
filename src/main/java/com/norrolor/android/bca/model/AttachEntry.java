/*
 * Holds one attachment's metadata plus its download-queue state: priority, fail count, download
 * type and media quality. An entry is built from defaults, from a database cursor row, or from a
 * VRAttachment paired with an activity id. Identity rests only on attachid, which both equals and
 * hashCode use. compareTo ranks entries by effective priority, adding a fixed bump to file
 * downloads so they outrank thumbnails.
 */
package com.norrolor.android.bca.model;

import android.database.Cursor;

import com.norrolor.android.bca.persistance.Attachments;
import com.norrolor.android.bca.ui.screen.util.AttachDownloadHelper;
import com.norrolor.android.bca.util.MediaManager;
import com.norrolor.api.vr.VRAttachment;
import com.norrolor.utils.MyLog;

public class AttachEntry implements Comparable<AttachEntry> {
    public enum DownloadType { DOWNLOAD_THUMB, DOWNLOAD_FILE }

    private static final String tag = "attachentry";

    public int _id;     // record id if present in the database
    public int attachid;
    public String aid;
    public String name;
    public long size;
    public String mime;
    public String type;
    public String url;
    public String thumburl;
    public String handle;
    public int rotation;
    public int state;
    public int m_iDownloadPriority;
    public int m_iDownloadFailCount;
    /**
     * Decides whether compareTo adds the file bump; every constructor sets DOWNLOAD_FILE.
     */
    public DownloadType m_DownloadType;
    
    public AttachDownloadHelper.IShowAttach iattach;
    
    public MediaManager.MediaQuality m_mediaQuality;
    

    public AttachEntry() {
    	_id = -1;
    	attachid = -1;
    	aid = "";
    	name = "";
    	size = -1;
    	mime = "";
    	type = "";
    	url = "";
    	thumburl = "";
    	handle = "";
    	rotation = -1;
    	state = 10;
    	m_iDownloadPriority = 0;
    	m_iDownloadFailCount = 0;
    	m_DownloadType = DownloadType.DOWNLOAD_FILE;
    	m_mediaQuality = MediaManager.MediaQuality.HIGH;
    }

    public AttachEntry(Cursor c) {
    	_id = -1;
    	attachid = -1;
    	aid = "";
    	name = "";
    	size = -1;
    	mime = "";
    	type = "";
    	url = "";
    	thumburl = "";
    	handle = "";
    	rotation = -1;
    	state = 10;
    	m_iDownloadPriority = 0;
    	m_iDownloadFailCount = 0;
    	m_DownloadType = DownloadType.DOWNLOAD_FILE;
    	m_mediaQuality = MediaManager.MediaQuality.HIGH;

    	// A null cursor leaves every field at the defaults set just above.
    	if (c!=null) {
    		try {
    			// Column indices come from the ordinals of Attachments.COLUMN_INDEX, so the
    			// cursor's columns must appear in that enum's order.
    			_id = c.getInt(Attachments.COLUMN_INDEX._ID.ordinal());
    			attachid =  c.getInt(Attachments.COLUMN_INDEX.ATTACHID.ordinal());
    			aid =  c.getString(Attachments.COLUMN_INDEX.AID.ordinal());
    			name =  c.getString(Attachments.COLUMN_INDEX.NAME.ordinal());
    			mime =  c.getString(Attachments.COLUMN_INDEX.MIME.ordinal());
    			type =  c.getString(Attachments.COLUMN_INDEX.TYPE.ordinal());
    			handle =  c.getString(Attachments.COLUMN_INDEX.HANDLE.ordinal());
    			url =  c.getString(Attachments.COLUMN_INDEX.URL.ordinal());
    			thumburl =  c.getString(Attachments.COLUMN_INDEX.THUMBURL.ordinal());
    			size =  c.getInt(Attachments.COLUMN_INDEX.SIZE.ordinal());
    			rotation =  c.getInt(Attachments.COLUMN_INDEX.ROTATION.ordinal());
    			state =  c.getInt(Attachments.COLUMN_INDEX.STATE.ordinal());
    		}
    		catch (Exception e) {
    			// A failing read stops the copy. Columns read before it keep their values, and the
    			// rest keep the defaults.
    			if (MyLog.ERROR)
    				MyLog.e(tag, "Error retrieving data from cursor: " + e.toString());
    		}
    	}
    }

    /**
     * c is dereferenced directly, so it must not be null; type and handle start empty, and aid
     * comes from the second argument.
     */
    public AttachEntry(VRAttachment c, String aid) {

    	this._id = -1;
    	this.attachid = -1;
    	this.name = c.name;
    	this.size = c.size;
    	this.mime = c.mime;
    	this.type = "";
    	this.url = c.url;
    	this.thumburl = c.thumbnail;
    	this.handle = "";
    	this.state = 10;
    	this.rotation= -1;
    	this.aid = aid;
    	this.m_iDownloadPriority = 0;
    	this.m_iDownloadFailCount = 0;
    	this.m_DownloadType = DownloadType.DOWNLOAD_FILE;
    	this.m_mediaQuality = MediaManager.MediaQuality.HIGH;
    	
    }
    
    public void setMediaQuality(MediaManager.MediaQuality mediaQuality) {
    	m_mediaQuality = mediaQuality;
    }
    
    public MediaManager.MediaQuality getMediaQuality() {
    	return m_mediaQuality;
    }
    
    @Override
    public boolean equals(Object o) {
    	boolean bEqual = false;
    	// Only attachid is compared. Two entries not yet given an attachid both hold -1 and so
    	// count as equal.
    	if (o instanceof AttachEntry) {
    		AttachEntry aeCompare = (AttachEntry)o;
    		if (aeCompare.attachid == attachid) {
    			bEqual = true;
    		}
    	}
    	return bEqual;
    }
    
    @Override
    public int hashCode() {
    	return attachid;
    }
    
    public int getPriority() {
    	return m_iDownloadPriority;
    }
    
    public void setPriority(int iPriority) {
    	m_iDownloadPriority = iPriority;
    }
    
    public void incrementPriority(){
    	increasePriority(1);
    }
    
    public void increasePriority(int iIncr){
    	// The add is skipped only when the priority sits exactly at Integer.MAX_VALUE; any other
    	// value takes the full iIncr.
    	if (m_iDownloadPriority != Integer.MAX_VALUE) {
    		m_iDownloadPriority += iIncr;
    	}
    }
    
    public void decrementPriority(){
    	decreasePriority(1);
    }
    
    public void decreasePriority(int iDecr){
    	// The subtract is skipped only when the priority sits exactly at Integer.MIN_VALUE.
    	if (m_iDownloadPriority != Integer.MIN_VALUE) {
    		m_iDownloadPriority -= iDecr;
    	}
    }

    public int getFailCount() {
    	return m_iDownloadFailCount;
    }
    
    public void setFailCount(int iFailCount) {
    	m_iDownloadFailCount = iFailCount;
    }
    
    public void incrementFailCount(){
    	increaseFailCount(1);
    }
    
    public void increaseFailCount(int iIncr){
    	// This uses the same exact-limit guard as the priority counters, applied to the fail
    	// count.
    	if (m_iDownloadFailCount != Integer.MAX_VALUE) {
    		m_iDownloadFailCount += iIncr;
    	}
    }
    
    public void decrementFailCount(){
    	decreaseFailCount(1);
    }
    
    public void decreaseFailCount(int iDecr){
    	if (m_iDownloadFailCount != Integer.MIN_VALUE) {
    		m_iDownloadFailCount -= iDecr;
    	}
    }
    

	// downloads files before thumbnails
    @Override
	public int compareTo(AttachEntry ae) {
		// Each side gets 10000 added if it is a file download, and the result is the difference.
		// For example, a file at priority 0 against a thumbnail at priority 5 gives 10000 - 5 =
		// 9995, so this entry compares greater. Two entries of the same type compare by raw
		// priority alone.
		int iDownloadPriority = m_iDownloadPriority;
		int iDownloadPriorityIn = ae.m_iDownloadPriority;
		int iDownloadFilePriorityBump = 10000;
		if (m_DownloadType == DownloadType.DOWNLOAD_FILE){
			iDownloadPriority += iDownloadFilePriorityBump;
		} 
		if (ae.m_DownloadType == DownloadType.DOWNLOAD_FILE){
			iDownloadPriorityIn += iDownloadFilePriorityBump;
		} 
		
		int nRetVal = (iDownloadPriority - iDownloadPriorityIn);
		return nRetVal;
	}
}
