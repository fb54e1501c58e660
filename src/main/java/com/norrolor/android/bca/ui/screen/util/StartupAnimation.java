/*
 * Bounces the launcher icon around this ImageView. The first draw places the icon's top-left
 * corner at the view centre. Each later draw moves it by the velocities, 10 and 5 pixels, and
 * flips a velocity when the icon crosses an edge. Every draw schedules another invalidate after
 * FRAME_RATE milliseconds, so the animation keeps running while the view is drawn.
 */
package com.norrolor.android.bca.ui.screen.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norrolor.android.bca.R;

public class StartupAnimation extends ImageView {

	private static final String tag = "startupanim";
	private Context ctx;

	int posX = -1;
	int posY = -1;

	private int xVelocity = 10;
	private int yVelocity = 5;
	/**
	 * Used as a delay of 30 milliseconds between redraws, not as a count of frames per second.
	 */
	private final int FRAME_RATE = 30;
	private Handler handler;

	public StartupAnimation(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		handler = new Handler();
		
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		BitmapDrawable ball = (BitmapDrawable)(ctx.getResources().getDrawable(R.drawable.ic_launcher));
		
		// Both positions at -1 mean the icon has not been placed yet.
		if(posX < 0 && posY < 0){
			posX = this.getWidth() / 2;
			posY = this.getHeight() / 2;
		}
		
		 
		else{
			posX += xVelocity;
			posY += yVelocity;
			// The velocity flips only after the move, so the icon can pass an edge by up to one
			// step before it heads back.
			if ((posX > this.getWidth() - ball.getBitmap().getWidth()) || (posX < 0)){
				xVelocity *= -1;
			}
			if ((posY > this.getHeight() - ball.getBitmap().getHeight()) || (posY < 0)){
				yVelocity *= -1;
			}
		}
		
		
		canvas.drawBitmap(ball.getBitmap(), posX, posY, null);
		handler.postDelayed(redrawTask , FRAME_RATE);
	}

	private Runnable redrawTask = new Runnable() {
		public void run() {
			invalidate();
		}
	};
}
