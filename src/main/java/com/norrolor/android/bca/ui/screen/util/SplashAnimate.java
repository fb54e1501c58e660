/*
 * Draws a sequence of rounded rectangles that appear one after another in the middle of the
 * screen. Each rectangle is the centred w by h rectangle rotated about its bottom-left corner and
 * has a random colour. A Handler invalidates the view every FRAME_TIME milliseconds while it is
 * attached. Each redraw shows one more rectangle for every quarter second since the first draw, up
 * to steps.
 */
package com.norrolor.android.bca.ui.screen.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;

import java.util.Random;

public class SplashAnimate extends View implements Runnable {

	Handler mHandler = new Handler();
	Paint mPaint, mWhitePaint;
	Bitmap mProgressBitmap, mMaskProgressBitmap, mResultBitmap;
	Canvas mTempCanvas, mMaskCanvas;
	float mProgress = 0;
	long starttime = 0, endtime = 0;
	static final long RUN_TIME = 1000;
	static final long FRAME_TIME = 100;
	RectF[] recs;
	Paint[] paints;
	Bitmap newtri;
	Bitmap bcurrent;
	Canvas current, newTriCanvas;
	Bitmap drawBitmap;
	Bitmap[] bitmaps;
	RectF bounds;
	Canvas draw;

	int steps = 4;

	int w = 100;
	int h = 300;

	int sw = 0;
	int sh = 0;

	int percent = 0;

	public SplashAnimate(Context context, AttributeSet attrs) {

		super(context, attrs);

		Display display = ((Activity) context).getWindowManager()
				.getDefaultDisplay();

		sw = display.getWidth();
		sh = display.getHeight();

		// On a 1080x1920 display this gives top 810, bottom 1110, left 490 and right 590.
		int top = (sh - h) / 2;
		int bottom = top + h;
		int left = (sw - w) / 2;
		int right = left + w;
		Random r = new Random();

		recs = new RectF[steps];
		paints = new Paint[steps];
		for (int i = 0; i < steps; i++) {
			recs[i] = new RectF();
			recs[i].set(left, top, right, bottom);
			Matrix m = new Matrix();
			// Integer division makes the step 90/4 = 22 degrees, so the angles are 0, -22, -44 and
			// -66. mapRect stores the axis-aligned bounds of each rotated rectangle, so the tilted
			// ones come out wider.
			m.postRotate(90 / steps * -1 * i, left, bottom);
			m.mapRect(recs[i]);
			paints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
			paints[i].setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			paints[i].setDither(true);
			// nextInt(255) gives each channel a value from 0 to 254.
			paints[i].setColor(Color.rgb(r.nextInt(255), r.nextInt(255), r.nextInt(255)));
		}
		
		endtime = System.currentTimeMillis() + RUN_TIME;

		// The first frame is scheduled from the constructor; onAttachedToWindow removes and
		// reposts it, so only one callback is pending.
		mHandler.postDelayed(this, FRAME_TIME);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Time is measured from the first draw, not from construction.
		if (starttime == 0)
			starttime = System.currentTimeMillis();

		float elapsed = (float) (System.currentTimeMillis() - starttime) / 1000;

		// For example, 0.6 seconds gives (int)(4 * 0.6) = 2, so the first two rectangles are
		// drawn.
		int s = getStep(elapsed);

		for(int i=0;i < s ;i++)
			canvas.drawRoundRect(recs[i], 10, 10, paints[i]);
	}

	private int getStep(float fraction) {
		float f = fraction * 100;
		// At 1.3 seconds this is (int)5.2 = 5, which the cap cuts to 4, so every rectangle stays
		// drawn from one second on.
		int stp = (int) (steps * fraction);
		if (stp >= steps)
			stp = steps;

		return stp;
	}

	@Override
	public void run() {
		this.invalidate();
		// Reposts itself on every run. The callback is removed when the view is detached.
		mHandler.postDelayed(this, FRAME_TIME);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mHandler.removeCallbacks(this);
		mHandler.postDelayed(this, FRAME_TIME);
	}

	@Override
	protected void onDetachedFromWindow() {
		mHandler.removeCallbacks(this);
		super.onDetachedFromWindow();
	}

}
