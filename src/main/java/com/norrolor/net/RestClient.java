package com.norrolor.net;

import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * One GET of a JSON document from host:port + uri. After execute(): getResponseCode() is 200 on
 * success and 400 when the server answered with another HTTP status (that status is in
 * getHttpResponseCode()); any other value (-1) means the request or the parsing failed, with the
 * reason in getExceptionString().
 */
public class RestClient {
	private static final String TAG = "RestClient";

	private static final int CONNECT_TIMEOUT_MS = 30000;
	private static final int READ_TIMEOUT_MS = 60000;

	private final String m_sHost;
	private final int m_iPort;
	private final boolean m_bUseSsl;
	private final boolean m_bUseGzip;
	private final String m_sUri;

	private int m_iResponseCode = 0;
	private int m_iHttpResponseCode = 0;
	private String m_sException = "";

	public RestClient(String sHost, int iPort, boolean bUseSsl, boolean bUseGzip, String sUri) {
		m_sHost = sHost;
		m_iPort = iPort;
		m_bUseSsl = bUseSsl;
		m_bUseGzip = bUseGzip;
		m_sUri = sUri;
	}

	/**
	 * Sends the GET and returns the parsed reply, or null when the codes say it failed.
	 */
	public JSONObject execute() {
		m_iResponseCode = -1;
		m_iHttpResponseCode = 0;
		m_sException = "";
		HttpURLConnection conn = null;
		try {
			URL url = new URL(m_bUseSsl ? "https" : "http", m_sHost, m_iPort, MyUtils.STR(m_sUri));
			if (MyLog.DEBUG) MyLog.d(TAG, "execute:GET " + url);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);
			conn.setRequestProperty("Accept", "application/json");
			if (m_bUseGzip) {
				conn.setRequestProperty("Accept-Encoding", "gzip");
			}
			m_iHttpResponseCode = conn.getResponseCode();
			boolean bOk = (m_iHttpResponseCode == HttpURLConnection.HTTP_OK);
			InputStream in = bOk ? conn.getInputStream() : conn.getErrorStream();
			String sBody = "";
			if (in != null) {
				if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
					in = new GZIPInputStream(in);
				}
				sBody = readAll(in);
			}
			if (!bOk) {
				m_iResponseCode = 400;
				m_sException = MyUtils.STR(conn.getResponseMessage()) + " " + sBody;
				return null;
			}
			JSONObject json = new JSONObject(sBody);
			m_iResponseCode = 200;
			return json;
		} catch (Exception e) {
			m_iResponseCode = -1;
			m_sException = e.toString();
			if (MyLog.ERROR) MyLog.e(TAG, "execute:failed " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String readAll(InputStream in) throws java.io.IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] abBuf = new byte[8192];
			int iRead;
			while ((iRead = in.read(abBuf)) > 0) {
				out.write(abBuf, 0, iRead);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	public int getResponseCode() {
		return m_iResponseCode;
	}

	public int getHttpResponseCode() {
		return m_iHttpResponseCode;
	}

	public String getExceptionString() {
		return m_sException;
	}
}
