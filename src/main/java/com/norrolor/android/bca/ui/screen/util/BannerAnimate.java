package com.norrolor.android.bca.ui.screen.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Over the animation, the view grows from 0 toward the end height, shrinks back, and is finally
 * hidden.
 */
public class BannerAnimate extends Animation
{
    private View mAnimatedView;
    private int mEndHeight;

    /**
     * Constructor
     * @param view  the view to be animated
     * @param duration  the duration of the animation
     * @param infheight the height the banner should end up
     */
    public BannerAnimate(View view, int duration, int infheight)
    {
        setDuration(duration);
        mAnimatedView = view;
	// A non-positive infheight falls back to the current layout height. This must be read before
	// the next line sets it to 0.
	mEndHeight = (infheight > 0) ? infheight : mAnimatedView.getLayoutParams().height;
        // Set VISIBLE to work. Set the height to 0 however so the view will grow
        mAnimatedView.getLayoutParams().height = 0;
        mAnimatedView.setVisibility(View.VISIBLE);
        }
        
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation)
    {
        super.applyTransformation(interpolatedTime, transformation);
	// First half: with an end height of 100, t=0.25 gives 50 and t just under 0.5 gives about 100.
	if (interpolatedTime < .5f) {
        	// Set the height to grow
		mAnimatedView.getLayoutParams().height = (int)(2*mEndHeight * interpolatedTime);
        	mAnimatedView.requestLayout();
	 } else if (interpolatedTime < 1.f) {
		// With an end height of 100, t=0.75 gives 50, moving toward 0 at t=1.
		mAnimatedView.getLayoutParams().height = (int) (2*mEndHeight * (1.f - interpolatedTime));
        	mAnimatedView.requestLayout();
	 } else  {
		 mAnimatedView.getLayoutParams().height = 0;
		 mAnimatedView.setVisibility(View.GONE);
		 mAnimatedView.requestLayout();
	 }
    }
}
