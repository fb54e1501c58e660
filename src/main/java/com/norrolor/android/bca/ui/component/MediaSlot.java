/*
 * Plain holders for the widgets of attachment slots, filled and read elsewhere; none has behaviour
 * beyond creating its list. MediaSlot and MediaSlotAlt describe a whole slot with a list of
 * contents. Each nested entry type holds one view per field for a single attachment.
 */
package com.norrolor.android.bca.ui.component;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrolor.android.bca.model.AttachEntry;

import java.util.ArrayList;

public class MediaSlot {
	public RelativeLayout outanchor;
	public RelativeLayout anchor;
	public RelativeLayout slot;
	public TextView outdesc;
	/**
	 * Raw list, so the element type is unchecked; MediaSlotAlt keeps the same layout with a typed
	 * list of MediaGeneric and general View anchors.
	 */
	public ArrayList contents;
	public MediaSlot() {
		contents = new ArrayList();
	}
	public static class MediaSlotAlt {
		public View outanchor;
		public View anchor;
		public View slot;
		public TextView outdesc;
		public ArrayList<MediaGeneric> contents;
		public MediaSlotAlt() {
			contents = new ArrayList<MediaGeneric>();
		}
		public static class MediaGeneric {
			public View slot;
			public TextView desc;
			public ImageView thumb;
			public ImageView ivPlayOverlay;
			public TextView tvProgress;
			public ProgressBar  progress;
		}
	}
    public static class MediaPic {
    	public RelativeLayout slot;
    	public AttachEntry mdata;
    	public TextView heading;
    	public TextView desc;
    	public ImageView thumb;
    	public ProgressBar progress;
    	public TextView time;
    	public TextView size;
    }
    
    public static class MediaVid {
    	public RelativeLayout slot;
    	public AttachEntry mdata;
    	public TextView heading;
    	public TextView desc;
    	public ImageView thumb;
    	public ProgressBar progress;
    	public TextView time;
    	public TextView size;     
    }

    /**
     * Audio entries carry a button view where picture and video entries carry a thumbnail.
     */
    public static class MediaAud {
    	public RelativeLayout slot;
    	public AttachEntry mdata;
    	public TextView heading;
    	public TextView desc;
    	public ImageView btn;
    	public ProgressBar progress;
    	public TextView time;
    	public TextView size;
    }
    /**
     * Unlike the other entry types, this has no image view.
     */
    public static class MediaFile {
    	public RelativeLayout slot;
    	public AttachEntry mdata;
    	public TextView heading;
    	public TextView desc;
    	
    	public ProgressBar progress;
    	public TextView time;
    	public TextView size;
    }

}
