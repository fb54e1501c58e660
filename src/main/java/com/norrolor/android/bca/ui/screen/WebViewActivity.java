/*
 * Posts the user's stored login and chosen plan to the configured web server's login CGI and shows
 * the returned pages in a full-screen WebView, which the page drives through a JavaScript bridge
 * named AndroidApp. onCreate reads the plan id from the intent, looks up its price in the stored
 * plan list, derives the buy-or-update mode from the saved account state, and builds the POST body
 * from these. The bridge lets the page read the plan values, accept the offer, check connectivity
 * and close the screen with a code that picks the next screen. Bridge calls that touch the UI are
 * posted to mHandler so that work runs on the main thread. The static fields are set in onCreate
 * and read later by the bridge callbacks.
 */
package com.norrolor.android.bca.ui.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.service.SyncService;
import com.norrolor.android.bca.ui.component.ActivitySwitchController;
import com.norrolor.android.bca.ui.component.ErrorDialog;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.api.ApiConfig;
import com.norrolor.misc.SyncConstants;
import com.norrolor.net.NetworkUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;

/*
 * Logs in to the web server and shows its pages
 */
public class WebViewActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "WebViewActivity";
	/**
	 * Codes the page passes to closeWebViewActivity; each one selects what happens when the screen
	 * closes.
	 */
	private static final int START_PREVIOUS_ACTIVITY = -1;
	private static final int START_ENABLE_SERVICE_ACTIVITY = 0;
	private static final int START_WIZARD_ACTIVITY = 1;
	private static final int START_MESSAGE_LIST_ACTIVITY = 2;
	private static final int FINISH_ACTIVITY = 3;
	/**
	 * Request code matched in onActivityResult, where it leads to no action.
	 */
	private static final int ACTIVITY_RESULT_FORWARD = 1;

	/**
	 * Static, so these values outlive this instance and are shared with any other instance; every
	 * onCreate resets the account state, the accept flag and the buy-or-update mode.
	 */
	private static boolean m_bAcceptOffer = false;
	private static int m_nAccountState = -1;
	private static String m_sBuyOrUpdate = null;

	/**
	 * Set from the intent extras only when extras exist; without extras they keep whatever an
	 * earlier instance stored. m_sNewBCMNumber drives the brandover value and the AANUM updates.
	 */
	private static String m_sBCMNumberId = null;
	private static String m_sNewBCMNumber = null;
	private static int SCREEN_HEIGHT = 0;

	WebView m_wvWebView = null;
	TextView m_tvLoading = null;
	/**
	 * Last entry in the stored plan list whose id matches the intent's planid; stays null if none
	 * matches.
	 */
	private UpgradeIntroActivity.PlanInfo selected;
	/**
	 * Created on the main thread along with the activity, so posting to it moves bridge callbacks,
	 * which the WebView delivers on a background thread, onto the UI thread.
	 */
	private Handler mHandler = new Handler();
	Activity mActivity = this;
	// values passed to the web page
	private String id = "";
	private String price = "";
	private String pricestring = "";

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles only the back key. Because onPageFinished clears the history after every load,
		// canGoBack is usually false once a page is shown, so back normally finishes the activity;
		// other keys get the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (MyLog.DEBUG)
					MyLog.d(TAG, "onKeyDown(): KEYCODE_BACK event fired");

				if (m_wvWebView.canGoBack()) {
					m_wvWebView.goBack();
					return true;
				} else {
					finish();
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Enables remote inspection of WebView contents, which exists only from API 19 on; onCreate
	 * calls it only in debug builds.
	 */
	@SuppressLint("NewApi")
	public void turnOnDebugging() {

		if (Build.VERSION.SDK_INT >= 19) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_full);

		// capture values for inserting into url
		Time time = new Time();
		// Formatted below with %Y%m%d%H%M%S into a 14-digit local timestamp, year through seconds,
		// for the time parameter.
		time.setToNow();

		// save selected values and and price options
		Intent intent = getIntent();

		if (intent != null) {
			Bundle b = intent.getExtras();

			// getStringExtra returns null when the extra is absent, so id can be null from here
			// on.
			id = intent.getStringExtra("planid");

			if (!MyUtils.isEmpty(id)) {

				Gson gson = new Gson();
				// The plan list is stored in preferences as JSON. The loop has no break, so if
				// several entries share the id the last one wins, and price and pricestring become
				// its values as strings.
				ArrayList<UpgradeIntroActivity.PlanInfo> planInfoArray = gson.fromJson(BCAPreference.getPlanInfo(this), new TypeToken<ArrayList<UpgradeIntroActivity.PlanInfo>>() {
				}.getType());
				for (UpgradeIntroActivity.PlanInfo pi : planInfoArray) {
					if (pi.id.equals(id)) {
						selected = pi;
						price = "" + pi.price;
						pricestring = "" + pi.pricestring;
					}
				}

			}

			if (b != null) {
				try {

					// Bundle.getString returns null for a missing key, so these become null rather
					// than throwing; the catch only logs.
					m_sBCMNumberId = b.getString("num_select_number");
					m_sNewBCMNumber = b.getString("num_select_extra_num");
				} catch (Exception e) {
					if (MyLog.DEBUG)
						MyLog.d(TAG, "onCreate: m_sBCMNumber is null");
				}
			}
		}

		// The stored account state picks the offer mode: 0, 1, 2, 3 and 5 mean buy, 7 and 8 mean
		// update, and any other value turns acceptOffer off. For example, state 7 puts
		// PT=[bca,update] and ws=update into the login body.
		m_nAccountState = BCAPreference.getIntPref(this, "intAccountstate");

		switch (m_nAccountState) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 5:
			m_bAcceptOffer = true;
			m_sBuyOrUpdate = "buy";
			break;
		case 7:
		case 8:
			m_bAcceptOffer = true;
			m_sBuyOrUpdate = "update";
			break;
		default:
			m_bAcceptOffer = false;
			m_sBuyOrUpdate = "";
			break;
		}

		m_wvWebView = (WebView) findViewById(R.id.webview);
		final RelativeLayout pbSpinner = (RelativeLayout) findViewById(R.id.progress_spinner);
		m_tvLoading = (TextView) findViewById(R.id.tv_loading);
		WebSettings webSettings = m_wvWebView.getSettings();

		if (MyLog.DEBUG)
			turnOnDebugging();

		// The WebView stores no passwords or form data; JavaScript has to be on for the page
		// scripts and the AndroidApp bridge.
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webSettings.setAppCacheEnabled(false);
		m_wvWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// The anonymous subclass keeps the silent alert handling and ignores progress updates; the
		// spinner is hidden in onPageFinished instead.
		m_wvWebView.setWebChromeClient(new MyWebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// nothing
			}
		});

		// Page scripts reach the JavaScriptInterface methods as AndroidApp.name(); from API 17 on,
		// only methods marked @JavascriptInterface are exposed.
		m_wvWebView.addJavascriptInterface(new JavaScriptInterface(), "AndroidApp");

		String sLogin = MyUtils.cleanPhoneNumber(BCAPreference.getNumber(this));

		String sPassword = BCAPreference.getPIN(this);

		// brandover is 5 only when a new number was passed in and differs from the stored AANUM;
		// otherwise it is 0.
		int iBrandOver = 0;
		if (MyUtils.notEmpty(m_sNewBCMNumber)) {
			if (!MyUtils.isEqual(m_sNewBCMNumber, BCAPreference.getAANUM(this))) {
				iBrandOver = 5;
			}
		}

		// Login form body: the fixed parameters go as written, PT and ws carry the buy-or-update
		// mode, and planid and price come from the matched plan. login is the cleaned stored
		// number, and passwd is the stored PIN, placed last.
		String sHTTPdata = "time=" + time.format("%Y%m%d%H%M%S") + "&domain=" + "sdom1" + "&rememberID=0&errfile=/home/httpd/html/login.50.html&badpasswd=Incorrect Password&tsover=388&styleover=-1"
				+ "&PT=[" + "bca" + "," + m_sBuyOrUpdate + "]&app=" + "bca" + "&planid=" + id + "&price=" + price + "&ws=" + m_sBuyOrUpdate + "&brandover=" + iBrandOver + "&login=" + sLogin
				+ "&passwd=" + sPassword;

		String sLoginUrl = "";

		// use HTTPS when configured
		if (ApiConfig.getWebServerUseSsl()) {
			sLoginUrl = "https://" + ApiConfig.getWebServer() + ":" + ApiConfig.getWebServerPort() + "/cgi-bin/login";
		} else {
			sLoginUrl = "http://" + ApiConfig.getWebServer() + ":" + ApiConfig.getWebServerPort() + "/cgi-bin/login";
		}

		// keep the password out of the log
		String sHTTPdataForLog = sHTTPdata.replace("&passwd=" + sPassword, "&passwd=****");

		// Since passwd is the last parameter, the replacement masks exactly the PIN; only this
		// masked body reaches the debug log, both raw and URL-encoded.
		if (MyLog.DEBUG)
			MyLog.d(TAG, "Authenticating " + sLoginUrl + "\nHTTP Request: " + sHTTPdataForLog);

		if (MyLog.DEBUG) {
			String sEncodedUrlDataForDebug = MyUtils.encode(sHTTPdataForLog);
			MyLog.d(TAG, "urlencoded data sEncodedUrlDataForDebug" + sEncodedUrlDataForDebug);
		}

		// The first page is requested by POST with the body as bytes; the WebViewClient set just
		// below handles all later loads.
		m_wvWebView.postUrl(sLoginUrl, EncodingUtils.getBytes(sHTTPdata, "BASE64"));

		m_wvWebView.setWebViewClient(new WebViewClient() {
			// override so link right in the webview
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loads every link in this same WebView and returns true, so no other app is asked
				// to open it.
				MyLog.d(TAG, "webviewclient:shouldoverrideurl: url=" + MyUtils.STR(url) + " calling acceptoffer(0)");

				m_wvWebView.loadUrl(url);
				return true;
			}

			public void onLoadResource(WebView view, String url) {
				MyLog.d(TAG, "webviewclient:onLdRes:url=" + MyUtils.STR(url));
			}

			// hide the spinner when page has finished loading
			public void onPageFinished(WebView view, String url) {
				// Runs after every finished page: clears the back history, redraws the WebView and
				// re-lays out it and its parent, then hides the spinner even if that step threw.
				try {
					MyLog.d(TAG, "webviewclient:onPgFinished: url=" + MyUtils.STR(url));
					m_wvWebView.clearHistory();

					m_wvWebView.invalidate();

					View wview = findViewById(R.id.webview);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					wview.requestLayout();
					wview.getParent().requestLayout();

				} catch (Exception e) {
					if (MyLog.ERROR)
						MyLog.e(TAG, "exception handling wview height: " + e.toString());
				}
				pbSpinner.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				if (MyLog.ERROR)
					MyLog.e(TAG, "webviewclient:onReceivedSslError: " + error);
				// The default WebViewClient handling cancels the load, so the page is not shown;
				// the dialog only informs the user, and its button just dismisses it.
				super.onReceivedSslError(view, handler, error);

				AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);

				builder.setMessage(R.string.ssl_certificate_error);
				builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();

			}

		});

		m_wvWebView.requestFocus(View.FOCUS_DOWN);

		// Makes the WebView take focus on press and release; returning false leaves the touch for
		// the WebView itself, so links and fields still respond.
		m_wvWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				default:
					break;
				}
				return false;
			}
		});
	}

	@Override
	protected void onActivityResult(int nRequestCode, int nResultCode, Intent iData) {
		super.onActivityResult(nRequestCode, nResultCode, iData);

		// Only logs the codes; the switch takes no action for any request code.
		if (nResultCode != RESULT_OK) {
			if (MyLog.DEBUG)
				MyLog.d(TAG, "OnActivityResult:result !=RESULT_OK:" + nResultCode);
		}

		if (MyLog.DEBUG)
			MyLog.d(TAG, "OnActivityResult:requestcode=" + nRequestCode + " resultcode=" + nResultCode);

		switch (nRequestCode) {
			case ACTIVITY_RESULT_FORWARD:
				break;

			default:
				break;
		}
	}

	@Override
	public void onClick(View view) {

	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Every configuration change locks the screen to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onStart() {
		super.onStart();
		// GA.
		BcmApp app = (BcmApp) getApplication();
		// Reports a screen view under the class's simple name; onStop pairs it with activityStop.
		GoogleAnalyticsUtils.sendScreenView(app.getTracker(), getClass().getSimpleName());

	}

	@Override
	public void onStop() {
		super.onStop();
		// GA.
		GoogleAnalyticsUtils.activityStop(this);
	}

	/**
	 * Confirms every JavaScript alert at once and returns true, so no alert dialog appears; the
	 * text is only logged in debug builds.
	 */
	class MyWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			if (MyLog.DEBUG)
				MyLog.d(TAG, "onJsAlert()...URL = " + url + "\nMessage = " + message + "\njsResult = " + result);
			result.confirm();
			return true;
		}
	}

	/**
	 * 
	 * Bridging methods of webview and method in android
	 *
	 */
	final class JavaScriptInterface {

		@JavascriptInterface
		public void closeWebViewActivity(final int iIndex) {
			// Runs on the main thread through mHandler. Every code first calls the page's
			// AndroidDoIt function. Then -1 marks the account paid for this plan and goes on to
			// the call-forwarding flow or the walkthrough, 3 just finishes, 0 returns to
			// StartupActivity, 2 opens TabLayoutActivity, and 1 or any other value stays on this
			// screen.
			mHandler.post(new Runnable() {
				public void run() {
					Intent intent = null;

					if (MyLog.DEBUG)
						MyLog.d(TAG, "closeWebViewActivity: starting intent = " + iIndex);

					m_wvWebView.loadUrl("javascript:AndroidDoIt('Back in the app...')");
					if (iIndex == START_PREVIOUS_ACTIVITY) {
						try {

							BCAPreference.setAccountStateToPaid(WebViewActivity.this, id);

							intent = getIntent();
							// If the intent has no extras, getExtras is null and the catch
							// finishes the activity; a missing EnableCallForwarding key reads as
							// false, which picks the walkthrough.
							boolean toEnableCallForwarding = intent.getExtras().getBoolean("EnableCallForwarding");

							if (toEnableCallForwarding)  {
								ActivitySwitchController.startNextActivity(WebViewActivity.this);
								finish();
							} else {
								if (MyLog.DEBUG)
									MyLog.d(TAG, "closeWebViewActivity: Starting onBoarding WalkThrough...");
								startOnBoardingWalkThrough();
							}

						} catch (Exception e) {
							if (MyLog.ERROR)
								MyLog.e(TAG, "closeWebViewActivity() error: + " + e);
							finish();
						}
					}

					else if (iIndex == FINISH_ACTIVITY) {
						
						if (MyLog.DEBUG)
							MyLog.d(TAG, "FINISH_ACTIVITY: calling finish()...");

						finish();
					} else if (iIndex == START_ENABLE_SERVICE_ACTIVITY) {
						if (MyLog.DEBUG)
							MyLog.d(TAG, "Closing WebView...GET OFFERS");
						// AccountWallActivity is a helper, not an Activity: the start screen routes to it by account state
						Intent backToOffersIntent = new Intent(WebViewActivity.this, StartupActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						// CLEAR_TOP removes the activities above an existing StartupActivity in
						// the task before it is shown.
						startActivity(backToOffersIntent);
						finish();
					} else if (iIndex == START_WIZARD_ACTIVITY) {
						// nothing to do
					} else if (iIndex == START_MESSAGE_LIST_ACTIVITY) {
						Intent backToPhoneMessageIntent = new Intent(WebViewActivity.this, TabLayoutActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(backToPhoneMessageIntent);
						finish();
					}
				}
			});
		}

		@JavascriptInterface
		public String getPlanId() {

			// These getters return an empty string for a null value, for example when the intent
			// had no planid, so the page never receives null.
			if (id != null) {
				return id;
			} else {
				return "";
			}
		}

		@JavascriptInterface
		public String getPrice() {
			if (price != null) {
				return price;
			} else {
				return "";
			}
		}

		@JavascriptInterface
		public String getPriceString() {
			if (pricestring != null) {
				return pricestring;
			} else {
				return "";
			}
		}

		@JavascriptInterface
		public void acceptOffer(final int iIndex) {

			if (MyLog.DEBUG)
				MyLog.d(TAG, "acceptOffer: iIndex=" + iIndex + " | m_bAcceptOffer=" + m_bAcceptOffer);

			// Only code 0 does anything, and only when onCreate's account-state check turned
			// offers on.
			mHandler.post(new Runnable() {
				public void run() {

					if (MyLog.DEBUG)
						MyLog.d(TAG, "acceptOffer: starting intent = " + iIndex);
					if (iIndex == 0) {

						if (m_bAcceptOffer) {
							if (MyLog.DEBUG)
								MyLog.d(TAG, "Accepting offer...");

							// BCAUtils.acceptOffer runs on a new thread, not the UI thread. On
							// success the thread stores the new number as AANUM if it differs,
							// marks the account paid, schedules an offers fetch after 8000 ms,
							// stores 300000 ms under gofrd, and finishes the activity registered
							// as upgWalkThroughHistStack; on failure nothing happens.
							Thread thread = new Thread(new Runnable() {
								public void run() {

									boolean bResult = BCAUtils.acceptOffer(WebViewActivity.this, id, m_sBCMNumberId);

									if (bResult) {
										if (MyLog.DEBUG)
											MyLog.d(TAG, "acceptOffer(): setting account state to Paid Active");

										if (MyUtils.notEmpty(m_sNewBCMNumber)) {

											if (MyLog.DEBUG)
												MyLog.d(TAG, "acceptOffer (success case): Updating AANUM preference with new BCM Number: " + MyUtils.STR(m_sNewBCMNumber));

											if (!MyUtils.isEqual(m_sNewBCMNumber, BCAPreference.getAANUM(WebViewActivity.this)))
												BCAPreference.setAANUM(WebViewActivity.this, m_sNewBCMNumber);

										}

										BCAPreference.setAccountStateToPaid(WebViewActivity.this, id);

										int iDelayInMilliSeconds = 1000 * 8;

										// Delay offers fetch by 8 seconds
										try {

											SyncService.startSyncServiceDelayed(WebViewActivity.this, SyncConstants.SyncOperation.FETCH, SyncConstants.SyncElement.OFFERS, "SyncUtils:WebViewActivity",
													iDelayInMilliSeconds);

										} catch (Exception e) {
											if (MyLog.ERROR)
												MyLog.e(TAG, "Error firing intent to offers fetch: " + e.toString());
										}

										// 5 minutes
										BCAPreference.setLongPref(WebViewActivity.this, "gofrd", (1000 * 60 * 5));

										BCAUtils.finishActivity("upgWalkThroughHistStack");

									}
								}
							});
							thread.start();

						}

					}
				}
			});

		}

		@JavascriptInterface
		public void startOnBoardingWalkThrough() {
			// Stores walkthrough state NONE, opens WalkThroughActivity with CLEAR_TOP and closes
			// this screen; closeWebViewActivity also calls it for code -1.
			BCAPreference.setWalkthroughState(WebViewActivity.this, WalkThroughActivity.WalkThroughState.NONE.toString());
			Intent intentWalkthrough = new Intent().setClass(WebViewActivity.this, WalkThroughActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentWalkthrough);
			finish();
		}

		@JavascriptInterface
		public void showToast(String toast) {

			if (MyLog.INFO)
				MyLog.i(TAG, "Toast:" + toast);

			Toast.makeText(WebViewActivity.this, toast, Toast.LENGTH_LONG).show();
		}

		@JavascriptInterface
		public void checkNetworkConnection() {

			if (MyLog.DEBUG)
				MyLog.d(TAG, "checkNetworkConnection: checking network connection");

			// Check network
			if (!NetworkUtils.isOnline(WebViewActivity.this)) {
				// Offline shows the error dialog with code 1. Online raises the AANUM-change flag
				// when a new number was passed in and differs from the stored one, the same test
				// onCreate uses for brandover.
				MyLog.e(TAG, "checkNetworkConnection():no network");
				ErrorDialog.getInstance(WebViewActivity.this, 1, null, null).show(getFragmentManager(), TAG);

			} else {

				if (MyUtils.notEmpty(m_sNewBCMNumber)) {
					if (MyLog.DEBUG)
						MyLog.d(TAG, "checkNetworkConnection: Setting flag bcm number changed: new BCM Number: " + MyUtils.STR(m_sNewBCMNumber));

					if (!MyUtils.isEqual(m_sNewBCMNumber, BCAPreference.getAANUM(WebViewActivity.this))) {
						BCAPreference.setChangeAANUMFlag(WebViewActivity.this, true);
					}
				}
			}
		}

	}
}
