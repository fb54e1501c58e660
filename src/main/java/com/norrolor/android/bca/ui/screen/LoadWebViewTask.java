/*
 * Shows a web page in a dialog over the given activity, with a spinner and a progress label from
 * the web_view layout. doInBackground polls the web view's progress until it reaches 100, and any
 * exception ends the poll. onPostExecute then builds the dialog through displayAlertDialog. A
 * WebViewClient keeps every link inside the same web view, shows the dialog once resources start
 * loading, and hides the spinner when a page finishes with no redirect pending. The flags
 * m_bLoadingFinished and m_bRedirect are shared across those callbacks to tell a redirect hop
 * apart from a finished page.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrolor.android.bca.R;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

public class LoadWebViewTask  extends AsyncTask<Void, Void, Void>
{
	private static final String TAG = "LoadWebViewTask";  
	
	Activity m_activity = null;
	String m_URL = null;
	String m_dialogTitle = null;
	
	WebView m_wvWebView = null;
	TextView m_tvLoading = null;	
	
	/**
	 * Last progress read from the web view, 0 to 100; the background loop stops once it reaches
	 * 100.
	 */
	private int m_iProgressStatus = 0;
	/**
	 * True between loads; set false when a URL or resource starts loading, and set back to true by
	 * onPageFinished only when no redirect is pending.
	 */
	boolean m_bLoadingFinished = true;
	/**
	 * Set when a new URL is requested before the previous load finished, so the next
	 * onPageFinished is treated as the end of a redirect hop rather than of the page.
	 */
	boolean m_bRedirect = false;	
	
	public LoadWebViewTask()
	{
		
	}
	
	/**
	 * Keeps the host activity, the URL to open and an optional dialog title; a null title leaves
	 * the dialog untitled.
	 */
	public LoadWebViewTask(Activity activity, String URL, String dialogTitle)
	{
		m_activity = activity;
		m_URL = URL;
		m_dialogTitle = dialogTitle;
	}
	
	@Override
	protected void onPreExecute() 
	{
	}
	
	@Override
	protected Void doInBackground(Void... params) 
	{
		try
		{
			// Polls without sleeping, and on each pass the label shows the progress through
			// MyUtils.STR.
			while (m_iProgressStatus < 100) 
			{
				m_iProgressStatus = m_wvWebView.getProgress();				
				m_tvLoading.setText(MyUtils.STR("Loading...", m_iProgressStatus));			
			}
		}
		catch(Exception e)
		{
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) 
	{
		displayAlertDialog();
	}
	
	/**
	 * Inflates the web_view layout, configures the web view and starts loading it, then builds the
	 * dialog without showing it; showing waits for the first onLoadResource callback.
	 */
	private void displayAlertDialog()
	{
		Context mContext = m_activity.getApplicationContext();
		Activity m_activity = this.m_activity;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.web_view, (ViewGroup) m_activity.findViewById(R.id.webview_container_layout));
			
		final RelativeLayout pbSpinner = (RelativeLayout) layout.findViewById(R.id.progress_spinner);
		m_tvLoading = (TextView)layout.findViewById(R.id.tv_loading);
	    m_wvWebView = (WebView)layout.findViewById(R.id.webview);
	        
	    // JavaScript, plugins and DOM storage are turned on and the app cache is turned off, but
	    // only when the web view returns settings.
	    WebSettings webSettings = m_wvWebView.getSettings();
	    
	    if (webSettings != null) 
	    {
		    webSettings.setJavaScriptEnabled(true);
		    webSettings.setAppCacheEnabled(false);
		    webSettings.setPluginState(WebSettings.PluginState.ON);
		    webSettings.setDomStorageEnabled(true);
	    }
	    
	    m_wvWebView.loadUrl(m_URL);	    	    	
	    m_wvWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	            
	    AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
	    builder.setView(layout);
	    final AlertDialog alertDialog2 = builder.create();
	    // Requests hardware acceleration for the dialog window on API levels above 11.
	    if (Build.VERSION.SDK_INT > 11) 
	    {    			
	    	final int FLAG_HARDWARE_ACCELERATED = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED; 			
	    	alertDialog2.getWindow().setFlags(FLAG_HARDWARE_ACCELERATED, FLAG_HARDWARE_ACCELERATED);
	    }
	    
	    // ============================================================================
		// OK button: pause the web view and close the dialog
		// ============================================================================
		alertDialog2.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener()
		{
			// Calls WebView.onPause through reflection and logs any failure, then cancels the
			// dialog, so the page is paused when the user closes it.
			public void onClick(DialogInterface dialog, int which)
			{		        		
				try
				{
					Class.forName("android.webkit.WebView")
						.getMethod("onPause", (Class[]) null)
							.invoke(m_wvWebView, (Object[]) null);
				} 
				catch(Exception e)
				{
					if (MyLog.ERROR)
					{
						MyLog.e(TAG, "onClick:error pausing webview:" + e);
					}
				}
				
		        alertDialog2.cancel();
		    }
		});	    
	    			
		// Prevent opening of external browser to load the html
		m_wvWebView.setWebViewClient(new WebViewClient()
		{			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{			
				// A request that arrives while the previous load is still in progress is marked as
				// a redirect; for example, A redirecting to B sets m_bRedirect before A's
				// onPageFinished.
				if (!m_bLoadingFinished) 
				{
					m_bRedirect = true;
				}
				
				m_bLoadingFinished = false;				
				m_wvWebView.loadUrl(url);
				
				// Returning true tells the WebView the URL was handled here, because it has
				// already been loaded into this same view rather than passed to an outside app.
				return true;
			}
			
			// Each resource load sets the title, if one was given, and shows the dialog, so the
			// dialog appears only after content begins arriving.
			public void onLoadResource(WebView view, String url)
			{
				m_bLoadingFinished = false;
				
				if(m_dialogTitle != null)
				{
					alertDialog2.setTitle(m_dialogTitle);
				}
				
		        alertDialog2.show();
			}			
						
			
			public void onPageFinished(WebView view, String url) 
			{
				// With a redirect pending, the finish belongs to an intermediate page: the flag is
				// cleared and the spinner stays up until the next onPageFinished, which then hides
				// it.
				if (!m_bRedirect) 
				{
					m_bLoadingFinished = true;
				}
				
				if (m_bLoadingFinished && !m_bRedirect) 
				{
					pbSpinner.setVisibility(View.GONE);
				}
				else 
				{
					m_bRedirect = false;
				}
			}		
			
			@Override
		    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
		    {
		        // Any certificate error cancels the load, and the user only gets a message dialog
		        // with a cancel button; there is no way to proceed.
		        handler.cancel();
		        
		        AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
		        builder.setMessage(R.string.ssl_certificate_error);
		        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener()
		        {
		            @Override
		            public void onClick(DialogInterface dialog, int which)
		            {
		                dialog.dismiss();
		            }
		        });
		        
		        final AlertDialog dialog = builder.create();
		        dialog.show();
		    }
			
		});
		
		
		// Give the web view focus, and take it again on touch.
		m_wvWebView.requestFocus(View.FOCUS_DOWN);
		m_wvWebView.setOnTouchListener(new View.OnTouchListener()		
		{
			public boolean onTouch(View v, MotionEvent event) 
			{
				// Down and up events give the view focus back if it has lost it, so the page can
				// receive key input; returning false lets the web view handle the touch as usual.
				switch (event.getAction()) 
				{
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus())
						{
							v.requestFocus();
						}
						
					break;
				}
				return false;
			}
		});
	}
}
