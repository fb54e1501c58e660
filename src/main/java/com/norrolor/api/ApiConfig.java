package com.norrolor.api;

import com.norrolor.utils.MyLog;

import java.io.InputStream;
import java.util.Properties;

/**
 * Host, port and scheme of the service's REST server and web server. They come from
 * server.properties, which ships with the app next to this class on the class path; a missing
 * key falls back to localhost:18080 without SSL.
 */
public class ApiConfig {

	private static final String TAG = "ApiConfig";

	private static final String PROPERTIES_FILE = "server.properties";

	private static Properties m_oProps = null;

	private ApiConfig() {
	}

	private static synchronized Properties getProps() {
		if (m_oProps == null) {
			m_oProps = new Properties();
			InputStream in = ApiConfig.class.getResourceAsStream(PROPERTIES_FILE);
			if (in == null) {
				if (MyLog.ERROR) MyLog.e(TAG, "getProps:missing " + PROPERTIES_FILE);
			} else {
				try {
					m_oProps.load(in);
					in.close();
				} catch (Exception e) {
					if (MyLog.ERROR) MyLog.e(TAG, "getProps:failed to read " + PROPERTIES_FILE + " e=" + e);
				}
			}
		}
		return m_oProps;
	}

	private static String getString(String sKey) {
		return getProps().getProperty(sKey, "localhost").trim();
	}

	private static int getInt(String sKey) {
		try {
			return Integer.parseInt(getProps().getProperty(sKey, "18080").trim());
		} catch (NumberFormatException e) {
			if (MyLog.ERROR) MyLog.e(TAG, "getInt:bad " + sKey);
			return 18080;
		}
	}

	private static boolean getBool(String sKey) {
		return Boolean.parseBoolean(getProps().getProperty(sKey, "false").trim());
	}

	public static String getRestServer() {
		return getString("rest.host");
	}

	public static int getRestServerPort() {
		return getInt("rest.port");
	}

	public static boolean getRestServerUseSsl() {
		return getBool("rest.ssl");
	}

	public static String getWebServer() {
		return getString("web.host");
	}

	public static int getWebServerPort() {
		return getInt("web.port");
	}

	public static boolean getWebServerUseSsl() {
		return getBool("web.ssl");
	}
}
