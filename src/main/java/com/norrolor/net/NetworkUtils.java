package com.norrolor.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norrolor.utils.MyUtils;

import java.net.InetAddress;
import java.net.URL;

/**
 * Static network helpers: connectivity state, URL check and diagnostics.
 */
public class NetworkUtils {

	@SuppressWarnings("deprecation")
	private static NetworkInfo getActiveNetworkInfo(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		return (cm == null) ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * True when the active network is connected.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isOnline(Context ctx) {
		NetworkInfo ni = getActiveNetworkInfo(ctx);
		return ni != null && ni.isConnected();
	}

	@SuppressWarnings("deprecation")
	public static boolean isWifi(Context ctx) {
		NetworkInfo ni = getActiveNetworkInfo(ctx);
		return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
	}

	@SuppressWarnings("deprecation")
	public static boolean isMobileNetwork(Context ctx) {
		NetworkInfo ni = getActiveNetworkInfo(ctx);
		return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * True for an http or https URL with a host.
	 */
	public static boolean isValidUrl(String sUrl) {
		if (MyUtils.isEmpty(sUrl)) {
			return false;
		}
		try {
			URL url = new URL(sUrl);
			String sProtocol = url.getProtocol();
			return ("http".equals(sProtocol) || "https".equals(sProtocol)) && MyUtils.notEmpty(url.getHost());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The active network as text, for diagnostics.
	 */
	public static String getConnectionInfo(Context ctx) {
		NetworkInfo ni = getActiveNetworkInfo(ctx);
		return (ni == null) ? "no active network" : ni.toString();
	}

	/**
	 * The host's addresses as text, or the lookup error. Does network I/O.
	 */
	public static String getStringInfoFromHost(String sHost) {
		try {
			StringBuilder sb = new StringBuilder();
			for (InetAddress addr : InetAddress.getAllByName(sHost)) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(addr.getHostAddress());
			}
			return MyUtils.STR(sHost) + "=" + sb;
		} catch (Exception e) {
			return MyUtils.STR(sHost) + ":" + e;
		}
	}
}
