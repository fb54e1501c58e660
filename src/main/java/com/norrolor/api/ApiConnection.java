package com.norrolor.api;

import com.norrolor.utils.MyLog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One call to the REST server (ApiConfig): a GET with a query, a form POST, or a POST of a file
 * body. The reply must be a JSON object. After the call, getResponseCode() is -1 when no reply
 * came or a 200 reply could not be read as a JSON object, the HTTP status when it was not 200,
 * the "error" code of a 200 reply carrying one, and
 * 200 otherwise; getHttpResponseCode() is the plain HTTP status (0 when no reply came).
 */
public class ApiConnection {

	private static final String TAG = "ApiConn";

	private static final int CONNECT_TIMEOUT_MS = 30000;
	private static final int READ_TIMEOUT_MS = 60000;
	private static final String BOUNDARY = "----bcaFormBoundary7MA4YWxkTrZu0gW";

	private int m_iResponseCode = 0;
	private int m_iHttpResponseCode = 0;

	public int getResponseCode() {
		return m_iResponseCode;
	}

	public int getHttpResponseCode() {
		return m_iHttpResponseCode;
	}

	/**
	 * "name=value&..." from name/value pairs, URL-encoded (UTF-8). Pairs whose value is null are
	 * left out.
	 */
	public static String query(String... asNameValue) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < asNameValue.length; i += 2) {
			if (asNameValue[i + 1] == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(encode(asNameValue[i])).append('=').append(encode(asNameValue[i + 1]));
		}
		return sb.toString();
	}

	public static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * GET path?query. sQuery may be null or empty.
	 */
	public JSONObject get(String sPath, String sQuery) {
		String sUri = (sQuery == null || sQuery.length() == 0) ? sPath : sPath + "?" + sQuery;
		return send("GET", sUri, null, null);
	}

	/**
	 * POST of an application/x-www-form-urlencoded body.
	 */
	public JSONObject post(String sPath, String sForm) {
		byte[] abBody = (sForm == null ? "" : sForm).getBytes(java.nio.charset.StandardCharsets.UTF_8);
		return send("POST", sPath, "application/x-www-form-urlencoded; charset=UTF-8", abBody);
	}

	/**
	 * POST of raw bytes (sContentType) to path?query.
	 */
	public JSONObject postBytes(String sPath, String sQuery, String sContentType, byte[] abData) {
		return send("POST", sPath + "?" + sQuery, sContentType, abData == null ? new byte[0] : abData);
	}

	/**
	 * POST to path?query of a multipart/form-data body holding one file part.
	 */
	public JSONObject postFile(String sPath, String sQuery, String sPartName, String sFileName, String sType, byte[] abData) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			String sHead = "--" + BOUNDARY + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + sPartName + "\"; filename=\"" + sFileName + "\"\r\n"
					+ "Content-Type: " + sType + "\r\n\r\n";
			out.write(sHead.getBytes("UTF-8"));
			out.write(abData);
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			return send("POST", sPath + "?" + sQuery, "multipart/form-data; boundary=" + BOUNDARY, out.toByteArray());
		} catch (Exception e) {
			if (MyLog.ERROR) MyLog.e(TAG, "postFile:failed e=" + e);
			m_iResponseCode = -1;
			m_iHttpResponseCode = 0;
			return null;
		}
	}

	private JSONObject send(String sMethod, String sUri, String sContentType, byte[] abBody) {
		m_iResponseCode = -1;
		m_iHttpResponseCode = 0;
		HttpURLConnection conn = null;
		// the query holds the pin, so only the path is logged
		String sLogPath = sMethod + " " + sUri.split("\\?")[0];
		try {
			URL url = new URL(ApiConfig.getRestServerUseSsl() ? "https" : "http", ApiConfig.getRestServer(),
					ApiConfig.getRestServerPort(), sUri);
			if (MyLog.DEBUG) MyLog.d(TAG, sLogPath);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);
			conn.setRequestMethod(sMethod);
			conn.setRequestProperty("Accept", "application/json");
			if (abBody != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", sContentType);
				conn.setFixedLengthStreamingMode(abBody.length);
				OutputStream os = conn.getOutputStream();
				os.write(abBody);
				os.close();
			}
			m_iHttpResponseCode = conn.getResponseCode();
			m_iResponseCode = m_iHttpResponseCode;
			if (m_iHttpResponseCode != HttpURLConnection.HTTP_OK) {
				if (MyLog.WARNING) MyLog.w(TAG, sLogPath + " http=" + m_iHttpResponseCode);
				return null;
			}
			JSONObject joResp = new JSONObject(readAll(conn.getInputStream()));
			JSONObject joError = joResp.optJSONObject("error");
			if (joError != null && !joResp.has("success")) {
				m_iResponseCode = joError.optInt("code", m_iHttpResponseCode);
			}
			if (MyLog.VERBOSE) MyLog.v(TAG, "reply=" + joResp);
			return joResp;
		} catch (Exception e) {
			if (MyLog.WARNING) MyLog.w(TAG, sLogPath + " failed e=" + e);
			m_iResponseCode = -1;
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static byte[] readBytes(InputStream in) throws java.io.IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] abBuf = new byte[8192];
			int iRead;
			while ((iRead = in.read(abBuf)) > 0) {
				out.write(abBuf, 0, iRead);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static String readAll(InputStream in) throws java.io.IOException {
		return new String(readBytes(in), "UTF-8");
	}
}
