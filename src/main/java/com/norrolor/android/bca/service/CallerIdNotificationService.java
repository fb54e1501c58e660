/*
 * Puts a draggable caller id popup over other apps, filled with fixed values, posts a notification
 * that opens StartupActivity, and shows a CustomToast with similar data. onCreate builds the
 * window parameters and the WindowManager handle before inflateview, which attaches the popup
 * using both. The touch listener then moves the window by editing those same parameters. The
 * Dismiss button calls stopSelf, and onDestroy cancels notification 1 and removes the popup.
 */
package com.norrolor.android.bca.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.ui.component.CustomToast;
import com.norrolor.android.bca.ui.screen.StartupActivity;

/**
 * Shows a draggable caller id popup with sample caller data, a notification and a caller id toast.
 */
public class CallerIdNotificationService extends Service {
	protected boolean foreground = false;
	protected boolean cancelNotification = false;
	protected int id = 0;
	private WindowManager wm;
	private WindowManager.LayoutParams params;
	private View myView;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		Toast.makeText(this.getBaseContext(), "onCreate", Toast.LENGTH_SHORT).show();
		
		// TYPE_PHONE draws over other apps and needs the SYSTEM_ALERT_WINDOW permission. Not
		// focusable keeps key input with the app below, not touch modal lets touches outside the
		// popup reach that app, and watch outside touch reports those touches as ACTION_OUTSIDE.
		params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);
		// Top-left gravity makes x and y plain offsets from the screen corner, which both the
		// centring math and the drag code assume.
		params.gravity = Gravity.TOP | Gravity.LEFT;

	 	wm = (WindowManager)getSystemService(WINDOW_SERVICE);
 
		//To specify the popup size(height or Width)
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		
		// The popup is a square whose side is the screen height divided by 2.5, centred on the
		// screen. On a 1080 by 1920 screen the side is 768, x is (1080 - 768) / 2 = 156 and y is
		// (1920 - 768) / 2 = 576.
		int padding = (int)((double)dm.heightPixels / 2.5);
		params.x = (dm.widthPixels - padding) / 2;
		params.y = (dm.heightPixels - padding) / 2;
		
		params.height = padding;
		params.width = padding;

		// inflateview must run after params and wm are set, since it adds the view with them.
		inflateview();
		
		foregroundNotification(1);
		showCallerId();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		NotificationManager notificationManager =(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Id 1 matches the foregroundNotification(1) call in onCreate.
		notificationManager.cancel(1);
		Toast.makeText(this.getBaseContext(), "onDestroy", Toast.LENGTH_SHORT).show();
		// Clearing myView after removal keeps a later call from removing the same view again.
		if(myView != null)
		{
			WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
			wm.removeView(myView);
			myView = null;
		}

	}

	private Notification notification;
	
	/**
	 * The notification is posted through NotificationManager.notify under the given id and then
	 * returned. startForeground is not called, so the service itself is not placed in the
	 * foreground. Auto-cancel removes the notification once it is tapped.
	 */
	protected Notification foregroundNotification(int notificationId) {
		Notification.Builder builder = new Notification.Builder(this)
			    .setDefaults(Notification.DEFAULT_ALL)
			    .setAutoCancel(true)
			    .setSmallIcon(R.drawable.notification_plain)
				.setTicker("my Notification")
				.setContentIntent(notificationIntent());
		
		//Allways check the api if we have to use do if at runtime, 
		if(Build.VERSION.SDK_INT >= 16)
			notification = builder.build(); //notice that getNotification is deprecated past jelly bean
		else
			notification = builder.getNotification();
		
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, notification);
		
		return notification;
	}

	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and replaces
	 * its extras.
	 */
	private PendingIntent notificationIntent() {
		Intent notificationIntent = new Intent(this, StartupActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(
				this, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}
	
	/**
	 * These fields hold the drag state: the raw touch point and the window position captured at
	 * ACTION_DOWN, which serve as the origin for every move.
	 */
	private int Xdown = 0;
	private int Ydown = 0;
	private int Xstart = 0;
	private int Ystart = 0;
	public void inflateview() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		myView = inflater.inflate(R.layout.incoming_call_popup, null);
		myView.setOnTouchListener(new View.OnTouchListener() 
		{
			public boolean onTouch(View v, MotionEvent event) 
			{
				switch(event.getAction()) 
				{
					case MotionEvent.ACTION_DOWN:
						Xdown = (int)event.getRawX();
						Ydown = (int)event.getRawY();
						Xstart = params.x;
						Ystart = params.y;
					break;
	
					// The window moves by the finger's total travel since the touch went down. A
					// down at raw (100, 200) with the window at (156, 576), then a move to (130,
					// 260), gives dx 30, dy 60 and a new position of (186, 636).
					case MotionEvent.ACTION_MOVE:
						int x = (int)event.getRawX();
						int y = (int)event.getRawY();
						int dx = x - Xdown;
						int dy = y - Ydown;
						params.x = Xstart + dx;
						params.y = Ystart + dy;
						myView.setLayoutParams(params);
						wm.updateViewLayout(myView, params);
					break;
				}
		
				// Consuming every event keeps ACTION_MOVE events arriving after the down.
				return true;
			}
		});

		RelativeLayout rlView = (RelativeLayout)myView.findViewById(R.id.rl_root_layout);
		// The popup is filled and attached to the window only when the root layout is found.
		if(rlView != null)
		{
			TextView tvHeading = (TextView)myView.findViewById(R.id.tv_incoming_bus_call_lbl);
			TextView tvTextCallerName =(TextView)myView.findViewById(R.id.tv_caller);
			TextView tvTextCallerExtension = (TextView) myView.findViewById(R.id.tv_caller_ext);
			TextView view = (TextView) myView.findViewById(R.id.tv_location);
			TextView tvNote = (TextView)myView.findViewById(R.id.tv_note);
			ImageView ivFavorite = (ImageView)myView.findViewById(R.id.star);
			if(tvHeading != null)
			{
				tvHeading.setText(R.string.incoming_business_call_heading);	
			}
			if(tvTextCallerName != null)
			{
				String sCallerName = "Jane Sample";
				tvTextCallerName.setText(sCallerName);	
			}
			if(tvTextCallerExtension != null)
			{
				String sCallerExtension = "Selected: " +"Job Status";
				tvTextCallerExtension.setText(sCallerExtension);
			}
			if(tvNote != null)
			{
				String sNote = "drop off paint samples";
				tvNote.setText(sNote);
			}
			if(ivFavorite != null)
			{		
				ivFavorite.setVisibility(View.VISIBLE);
			}
			// The Dismiss button is built in code and pinned to the bottom centre of the root
			// layout. Its stopSelf leads to onDestroy, which removes the popup.
			Button btnDismiss = new Button(this);
			
			if(btnDismiss != null)
			{
				btnDismiss.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v) {
						stopSelf();
					}
				});
				btnDismiss.setText("Dismiss"); 
				RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				btnDismiss.setLayoutParams(lparams);
				
				rlView.addView(btnDismiss);
			}
			wm.addView(myView, params);
		}
	}
	
	public void showCallerId()
	{
		String sName = "Jane Sample";
		String sNumber = "555-010-0100";
		String sExtension ="Selected: Job Status";
		String sLocation =null;
		String sNote = "drop off paint samples";
		boolean bFavorite = true;
		// The stored caller id location, with 1 passed as the fallback value, is handed to the
		// toast.
		int iCalleridLocation = BCAPreference.getCalleridLocation(this , 1);

		CustomToast ctoast = new CustomToast(this);
		ctoast.init(sName,sNumber,sExtension,sLocation,sNote,bFavorite, iCalleridLocation);
		ctoast.setDuration(2);
		ctoast.show();
	}	
	
}
