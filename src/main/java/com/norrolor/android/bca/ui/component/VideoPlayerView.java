/*
 * A VideoView whose measured size comes only from two stored width/height pairs, one for ORIGINAL
 * mode and one for FULL mode, picked by screenMode in onMeasure. Callers fill the pairs through
 * the setters, setAspect or the context-only constructor, and switch between them with changeMode
 * or toggleMode. A mode change takes effect on the next measure pass.
 */
package com.norrolor.android.bca.ui.component;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.VideoView;

import com.norrolor.utils.MyLog;

public class VideoPlayerView extends VideoView {

    private SurfaceView video;
    /**
     * Sizes in pixels for ORIGINAL (o_) and FULL (f_) mode. These defaults hold until a setter,
     * setAspect or the context-only constructor replaces them.
     */
    private float o_height = 720,o_width = 960,f_height=720,f_width=560;
    private float aspect;

    private DisplayMode screenMode = DisplayMode.ORIGINAL;

    private int height=0;
    private int width=0;


    public enum DisplayMode {
        ORIGINAL, FULL
    }

    private Context context=null;
    public VideoPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        video = new SurfaceView( context );

        getHolder().setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        video = new SurfaceView( context );

        getHolder().setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
    }

    public VideoPlayerView(Context context) {
        super(context);
        this.context=context;
        video = new SurfaceView( context );

        // Needs an Activity context; any other Context makes this cast throw ClassCastException.
        Display display =  ((Activity)context).getWindowManager().getDefaultDisplay();

        height = display.getHeight();
        width =  display.getWidth();

        o_height=height;
        f_height=height;

        // aspect is still 0 during construction, so the else branch runs here and below, and both
        // widths become the display width.
        if (aspect>0)
            o_width=((int)aspect)*width;
        else
            o_width=width;


        if (aspect>0)
            f_width=((int)aspect)*width;
        else
            f_width=width;


        getHolder().setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
    }

    public void setOriginalDimensions(int width, int height) {
        o_width = width;
        o_height = height;
    }

    public void setFullDimensions(int width, int height) {
        f_width = width;
        f_height = height;
    }

    public void changeMode(DisplayMode m) {
        screenMode = m;
    }

    public void toggleMode() {
        screenMode = screenMode == DisplayMode.FULL ? DisplayMode.ORIGINAL :
                DisplayMode.FULL;
    }

    public void changeVideoSize() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The parent's measure specs are not consulted; the view reports the stored pair for the
        // current mode.
        if( screenMode == DisplayMode.ORIGINAL )
            setMeasuredDimension((int) o_width, (int) o_height);
        else
            setMeasuredDimension((int) f_width, (int) f_height);
    }

    public void setAspect(float ar, int w, int h)
    {
        aspect=ar;
        // Width is w divided by the ratio: ar 0.75 with w 480 gives 640. A ratio of 0 or less
        // keeps w unchanged. Both modes get the same width, and both heights are set to h.
        if (aspect>0)
            o_width=(1/aspect)*w;
        else
            o_width=w;

        o_height=h;
        f_height=h;

        if (aspect>0)
            f_width=(1/aspect)*w;
        else
            f_width=w;


        if(MyLog.DEBUG)MyLog.d("VideoPlayerView", "Resolution is: "+o_width+" "+o_height+"  "+aspect+"  "+w);
    }
}
