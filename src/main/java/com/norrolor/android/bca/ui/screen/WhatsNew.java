/*
 * Shows a one-time, swipeable "what's new" panel built from the message list in the stored app
 * configs. The constructor reads the build number, the seen message ids and the boot and pickup
 * flags, and then populate() keeps only the messages that target this build and have not been seen
 * yet. On a first boot that is not a pickup, those messages are marked as seen without being
 * shown. Otherwise an async task is started with this object: runAsync() downloads each message's
 * image, and done() calls show(), which builds one flipper page and one indicator dot per message.
 * Closing the panel goes through showClose(), which adds the shown ids to the stored seen list so
 * they do not appear again.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.Gson;
import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.BCMAppConfigsResponse;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.service.IRunAsync;
import com.norrolor.android.bca.ui.screen.util.ShowViewHandler;
import com.norrolor.android.bca.util.BcmGoogleAnalytics;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class WhatsNew implements IRunAsync {
	private final static String tag = "showonetimemessage";
	private Context context;
	private boolean isPickup;
	private boolean isNewCust;
	private boolean isFirstBoot;
	private LinearLayout buttonLayout;
	private ViewFlipper flipper;
	/**
	 * Ids of messages already shown, loaded from preferences; populate() prunes it in memory and
	 * showClose() appends to it and saves it.
	 */
	private ArrayList<String> seenIds;
	/**
	 * Messages to display, in config order; an entry's index matches its flipper page, its dot in
	 * pages and its slot in bitmaps.
	 */
	private ArrayList<MsgData> messages = new ArrayList<MsgData>();
	private final GestureDetector detector = new GestureDetector(new SwipeGestureDetector());
	private int buildNum = -1;

	/**
	 * One downloaded image per message, created by runAsync(); a null slot makes addViews() fall
	 * back to the message's text.
	 */
	Bitmap[] bitmaps;
	/**
	 * Minimum horizontal travel in pixels for a fling to turn the page; the velocity threshold
	 * below is in pixels per second and is compared by absolute value, so both directions qualify.
	 */
	private static final int SWIPE_MIN_DISTANCE = 50;
	private static final int SWIPE_THRESHOLD_VELOCITY = 160;
	private ArrayList<ImageView> pages = new ArrayList<ImageView>();
	int curr = 0;

	public WhatsNew(Context context) {
		this.context = context;
		buildNum = AndroidUtils.getAppVersionCode(this.context);
		seenIds = BCAPreference.getOTM(context);
		this.isFirstBoot = BCAPreference.isNewBoot(context);
		this.isPickup = BCAPreference.isPickup(context);
		// The user counts as new only on a first boot that is not a pickup, e.g. isFirstBoot true
		// and isPickup false gives true.
		BCAPreference.setNewCust(this.context, isFirstBoot && !isPickup);
		populate();

		// show message
		if (messages != null && !messages.isEmpty()) {
			if (isFirstBoot && !isPickup) {
				// On a new-customer first boot nothing is displayed, but showClose() still records
				// the ids, so these messages are skipped on later runs.
				showClose();
			} else {
				BcmSyncUtils syncUtils = new BcmSyncUtils();
				BcmSyncUtils.BcmRunAsyncTask asyncTask = syncUtils.new BcmRunAsyncTask(context, this);
				asyncTask.execute();
			}
			// The first-boot flag is reset only inside this branch, so a construction that finds
			// no messages leaves it set.
			BCAPreference.setNewBoot(this.context, false); // reset whether this
															// is the first boot
		}
	}

	/**
	 * Turns horizontal flings on the flipper into page changes: a leftward fling advances, a
	 * rightward one goes back, and each uses its own slide animations before the dots are updated.
	 * E.g. a fling from x=300 to x=200 at -400 px/s travels 100 > 50 and moves to the next page;
	 * shorter or slower flings return false.
	 */
	class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) { // right
					flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.right_to_left));
					flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.right_out));
					flipper.showNext();
					showDisplayedButton(flipper.getDisplayedChild());
					return true;
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) { // left
					flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.left_to_right));
					flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.left_out));
					flipper.showPrevious();
					showDisplayedButton(flipper.getDisplayedChild());
					return true;
				}
			} catch (Exception e) {
				if (MyLog.ERROR) {
					MyLog.e(tag, "Error putting in swipe listener: " + MyUtils.getStackTrace(e, true));
				}
			}
			return false;
		}

	}

	/**
	 * Colours the dot at pos blue and all others grey; pos is the flipper's displayed child index,
	 * which matches the dot index because addViews() adds pages and dots in the same order.
	 */
	private void showDisplayedButton(int pos) {
		try {
			for (int i = 0; i < pages.size(); i++) {
				ImageView pageView = pages.get(i);
				pageView.setImageDrawable(context.getResources().getDrawable((i == pos) ? R.drawable.ball_blue : R.drawable.ball_grey));
			}
		} catch (Exception e) {
			if (MyLog.ERROR) {
				MyLog.e(tag, "Button toggle exception: " + e.toString());
			}
		}
	}

	/**
	 * For each message, adds a dot (only the first is blue) to buttonLayout and a page inflated
	 * from the capsule layout to the flipper at index i.
	 */
	private void addViews() {
		try {
			flipper.removeAllViews();
			pages.clear();
			int i = 0;
			for (MsgData m : messages) {
				ImageView pageImage = new ImageView(context);
				LinearLayout.LayoutParams pageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				pageParams.weight = 1;
				pageParams.gravity = Gravity.CENTER;
				pageImage.setLayoutParams(pageParams);
				pageImage.setImageDrawable(context.getResources().getDrawable((i == 0) ? R.drawable.ball_blue : R.drawable.ball_grey));
				buttonLayout.addView(pageImage);
				pages.add(pageImage);

				View capsule = ((Activity) context).getLayoutInflater().inflate(R.layout.whatsnew_capsule, null);

				RelativeLayout.LayoutParams capsuleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				ImageView image = (ImageView) capsule.findViewById(R.id.image);
				TextView titleView = (TextView) capsule.findViewById(R.id.title);
				TextView textView = (TextView) capsule.findViewById(R.id.text);
				titleView.setText(m.title);
				// Page content priority is downloaded image, then HTML text, then plain text; with
				// none of them the page shows only its title. If bitmaps was never created, the
				// exception is logged and no further pages are added.
				if (bitmaps[i] != null) {
					image.setImageBitmap(bitmaps[i]);
				} else if (!MyUtils.isEmpty(m.htmltext)) {
					textView.setText(Html.fromHtml(m.htmltext));
					textView.setVisibility(View.VISIBLE);
					image.setVisibility(View.GONE);
				} else if (!MyUtils.isEmpty(m.text)) {
					textView.setText(m.text);
					textView.setVisibility(View.VISIBLE);
					image.setVisibility(View.GONE);
				}
				image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				flipper.addView(capsule, i, capsuleParams);
				i++;
			}
		} catch (Exception e) {
			if (MyLog.ERROR) {
				MyLog.e(tag, "Add views exception: " + e.toString());
			}
		}
	}

	/**
	 * True when populate() found at least one unseen message for this build.
	 */
	public boolean isAvailable() {
		return !messages.isEmpty();
	}

	/**
	 * Decodes the configs' message JSON array into MsgData objects with Gson, matching fields by
	 * name. A missing config, an empty string or JSON that fails to decode leaves messages empty.
	 */
	private void populate() {
		// read the app configs and check if there is any entry in the
		// m_messages
		try {
			String prefJson = "";
			BCMAppConfigsResponse conf = BCAPreference.getAppRes(context);
			if (conf != null) {
				prefJson = conf.getM_messages();
			}

			ArrayList<MsgData> userData = null;
			if (!MyUtils.isEmpty(prefJson)) {
				try {
					Gson gson = new Gson();
					MsgData[] parsed = gson.fromJson(prefJson, MsgData[].class);
					if (parsed != null) {
						userData = new ArrayList<MsgData>(Arrays.asList(parsed));
					}
				} catch (Exception e) {
					if (MyLog.ERROR) {
						MyLog.e(tag, "MESSAGE DATA cannot be decoded: " + e.toString());
					}
				}
			}
			if (userData != null && !userData.isEmpty()) {

				if (seenIds == null) {
					seenIds = new ArrayList<String>();
				}

				// if the message id is already seen, then ignore it
				ArrayList<String> remaining = new ArrayList<String>(seenIds);
				for (MsgData m : userData) {
					if (remaining.contains(m.id)) {
						remaining.remove(m.id);
					}
					// Keeps a message that names exactly this build, or that has a positive minver
					// at or below it. E.g. with build 42, specificver 42 passes, minver 40 passes,
					// and specificver 41 with minver -1 is skipped.
					if (!((m.specificver == buildNum) || ((m.minver > 0) && (buildNum >= m.minver)))) {
						continue;
					}
					if (seenIds.contains(m.id)) {
						continue;
					}
					messages.add(m);
				}
				// drop the seen ids that no longer appear in the message data
				seenIds.removeAll(remaining);

			}
		} catch (Exception e) {
			if (MyLog.ERROR) {
				MyLog.e(tag, "Populate exception: " + e.toString());
			}
		}
	}

	/**
	 * Inflates the panel, fills the flipper and dots through addViews(), and hands the view to
	 * ShowViewHandler, whose close callback also runs showClose().
	 */
	private void show() {
		try {
			View content = ((Activity) context).getLayoutInflater().inflate(R.layout.whatsnew_layout, null);
			this.flipper = (ViewFlipper) content.findViewById(R.id.view_flipper);
			this.buttonLayout = (LinearLayout) content.findViewById(R.id.buttons);

			addViews();

			flipper.setInAnimation(context, android.R.anim.slide_in_left);
			flipper.setOutAnimation(context, android.R.anim.slide_out_right);

			final ShowViewHandler showHandler = new ShowViewHandler(((Activity) context), content, new ShowViewHandler.IShow() {
				@Override
				public void onCloseShow() {
					showClose();
				}
			});

			flipper.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Every event goes to the gesture detector, and returning true keeps the
					// flipper receiving the rest of the gesture so flings can be detected.
					detector.onTouchEvent(event);
					return true;
				}
			});

			View close = content.findViewById(R.id.close);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showHandler.stop();
					showClose();
				}
			});
		} catch (Exception e) {
			if (MyLog.ERROR) {
				MyLog.e(tag, "Show exception: " + e.toString());
			}
		}
	}

	/*
	 * store the seen ids when the messages are closed.
	 */
	protected void showClose() {
		// Only ids of messages selected by populate() are added; with none, nothing is written, so
		// the pruning done in populate() is not saved either.
		if (messages != null && !messages.isEmpty()) {
			for (MsgData m : messages) {
				seenIds.add(m.id);
			}
			BCAPreference.setOTM(this.context, seenIds);
		}
		try {
			// Assumes the application object is a BcmApp; a failed cast or tracking error is only
			// logged.
			BcmApp bcmapp = (BcmApp) context.getApplicationContext();
			BcmGoogleAnalytics.trackEvent(bcmapp.getTracker(), "whatsnew", "close", "");
		} catch (Exception e) {
			if (MyLog.ERROR) {
				MyLog.e(tag, "showClose: trackevent ex=" + e.toString());
			}
		}

	}

	@Override
	public boolean runAsync() {
		// Downloads each message's image from its url in list order; i advances for every message,
		// even one without a url, so bitmaps stays aligned with messages. A bad URL or a read
		// failure leaves that slot null, and the method returns true in every case.
		try {
			// fetch the icons
			bitmaps = new Bitmap[messages.size()];
			int i = 0;
			for (MsgData m : messages) {
				if (!MyUtils.isEmpty(m.url)) {
					try {
						// The content of the URL is used as a stream, decoded into a bitmap, and
						// closed in the finally block even when decoding throws.
						InputStream in = (InputStream) new URL(m.url).getContent();
						try {
							bitmaps[i] = BitmapFactory.decodeStream(in);
						} finally {
							in.close();
						}
					} catch (MalformedURLException e) {
						if (MyLog.ERROR) {
							MyLog.e(tag, "Async exception 1: " + e.toString());
						}
					} catch (IOException e) {
						if (MyLog.ERROR) {
							MyLog.e(tag, "Async exception 2: " + e.toString());
						}
					}
				}
				i++;
			}
		} catch (Exception e) {
			if (MyLog.ERROR) {
				MyLog.e(tag, "Async exception: " + e.toString());
			}
		}
		return true;
	}

	@Override
	public void done(boolean result) {
		// runAsync() never reports failure, so the panel is always shown once this runs.
		if (result) {
			show();
		}
	}

	/**
	 * One message entry decoded from the config JSON; fields absent from the JSON keep these
	 * defaults. With specificver and minver both -1, the message is selected only if the build
	 * number itself is -1.
	 */
	public class MsgData {
		String title = "";
		String build = "";
		String id = "";
		int specificver = -1;
		int minver = -1;
		String text = "";
		String htmltext = "";
		String url = "";
	}
}
