/*
 * Shows the FAQ page, whose address is read from the stored preferences, in a WebView with
 * JavaScript, DOM storage and plugins on and the app cache off. The WebView client shows a
 * progress dialog while each page loads and an alert when the SSL check fails. The toolbar's up
 * arrow acts as back.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.utils.MyLog;

/**
 * @description Displays the FAQ page in a web view.
 */
public class FAQsActivity extends AuthenticatedActivity {

	private WebView faqsWebview;
	private ProgressDialog progressDialog;
	private String TAG = "FAQsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faqs);
		setActionBar();
		faqsWebview = (WebView) findViewById(R.id.faqs_webview);
		faqsWebview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				MyLog.d(TAG, "starting page load");
				// Any dialog still showing from an earlier load is dismissed first, so a new load
				// that starts before the last one finished does not stack dialogs.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = new ProgressDialog(FAQsActivity.this);
				progressDialog.setMessage(getString(R.string.loading_indicator_text));
				progressDialog.show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				MyLog.d(TAG, "page ended");
				// Dismissed only while showing; the dialog object is replaced on the next page
				// start.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				MyLog.e(TAG, "error received: " + error.toString());
				// The base WebViewClient cancels the load on an SSL error, so the page is not
				// shown and the alert only informs the user; its Cancel button just closes the
				// alert.
				super.onReceivedSslError(view, handler, error);
				AlertDialog.Builder builder = new AlertDialog.Builder(FAQsActivity.this);
				builder.setMessage(R.string.ssl_certificate_error);
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				final AlertDialog dialog = builder.create();
				dialog.show();
			}
		});

		// These settings are applied before loadUrl so that the first page load uses them.
		WebSettings webSettings = faqsWebview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAppCacheEnabled(false);
		webSettings.setPluginState(PluginState.ON);
		webSettings.setDomStorageEnabled(true);
		Log.e("qweqwe", BCAPreference.getAppFAQUrl(this));

		faqsWebview.loadUrl(BCAPreference.getAppFAQUrl(this));
	}

	private void setActionBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setSubtitle(null);
		this.setSupportActionBar(toolbar);
		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setDisplayShowTitleEnabled(true);
		actionbar.setHomeAsUpIndicator(R.drawable.arrow_left);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
		// The up arrow behaves like the back key and closes the screen.
		case android.R.id.home:
			super.onBackPressed();
			break;
		default:
			consumed = false;
			break;
		}
		return consumed;
	}
}
