/*
 * Groups the view holders of one media slot and hands the slot to a handler for its content type.
 * The constructor runs initialize, then resize, then attach. attach looks only at the first
 * element of contents to choose between the picture, video and file handlers, so the list is
 * expected to hold one kind of holder.
 */
package com.norrolor.android.bca.ui.screen.util;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrolor.android.bca.model.AttachEntry;

import java.util.ArrayList;

public class MediaSlotHandler {

    private static final String tag = "mediaslthdlr";
    private static final int OUTER_WIDTH_FRACTION = 3;
    /**
     * Codes that attach stores in state; state stays -1 until a handler is chosen.
     */
    private static final int PIC = 11;
    private static final int VID = 12;
    private static final int AUD = 13;
    private static final int FIL = 14;

    private Activity activity;
    private Context context;
    private MediaSlot mediaSlot;
    private Object slothandler;

    private int state = -1;
    private int width;
    private int height;
    private int outerWidth;
    
    /**
     * Each nested holder pairs one layout's views with its attachment in mdata. contents is a raw
     * list of these holders, and the handlers cast its elements to the type of the first one.
     */
    public static class MediaSlot {
        
        public static class MediaAud {
            public RelativeLayout slot;
            public ImageView btn;
            public ProgressBar progress;
            public TextView heading;
            public TextView desc;
            public TextView time;
            public TextView size;
            public AttachEntry mdata; // media data
        }
        
        public static class MediaVid {
            public RelativeLayout slot;
            public ImageView thumb;
            public ProgressBar progress;
            public TextView heading;
            public TextView desc;
            public TextView time;
            public TextView size;
            public AttachEntry mdata; // media data
        }
        
        public static class MediaPic {
            public RelativeLayout slot;
            public ImageView thumb;
            public ProgressBar progress;
            public TextView heading;
            public TextView desc;
            public TextView time;
            public TextView size;
            public AttachEntry mdata; // media data
        }
        
        public static class MediaFile {
            public RelativeLayout slot;
            public ProgressBar progress;
            public TextView heading;
            public TextView desc;
            public TextView time;
            public TextView size;
            public AttachEntry mdata; // media data
        }
        
        public RelativeLayout anchor;
        public RelativeLayout outanchor;
        public TextView outdesc;
        public ArrayList contents = new ArrayList();
        public RelativeLayout slot;
    }
    
    /**
     * The handler instances are not kept here; they act through the listeners they install on the
     * slot's views. A null slot, an empty list or an unrecognised first element leaves state at -1
     * and attaches nothing.
     */
    private void attach(){
        if(mediaSlot!=null && !mediaSlot.contents.isEmpty()){
            Object cnt = mediaSlot.contents.get(0);
            if(cnt instanceof MediaSlot.MediaPic){
                state = PIC;
                new PicSlotHandler(activity, mediaSlot);
            } else if(cnt instanceof MediaSlot.MediaVid){
                state = VID;
                new VidSlotHandler(activity, mediaSlot);
            } else if(cnt instanceof MediaSlot.MediaFile){
                state = FIL;
                new FileSlotHandler(activity, mediaSlot);
            }
        }
    }
    
    public void initialize() {
        
    }

    private void resize(){
        
    }
    
    /**
     * The order matters: attach runs last, after the fields are set.
     */
    public MediaSlotHandler(Activity activity, MediaSlot mediaSlot) {
        this.activity = activity;
        this.context = activity;
        this.mediaSlot = mediaSlot;
        initialize();
        resize();
        attach();
    }


}
