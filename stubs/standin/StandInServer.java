package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the service's REST server (/urest1.0/vr, csf and vvm calls) and its web server
 * (/m/bcm/android/res.json, the /cgi-bin/login checkout, FAQ, terms and privacy pages), which
 * cannot be had. One JDK HttpServer on localhost serves both, in the wire format of
 * stubs/README.md, and keeps the accounts, number pool, offers, settings, customers, notes, calls,
 * voicemail, sms, uploads, greetings and event feeds in memory; every answer is computed from
 * what the client sends. The phone network's side (a customer calls or texts the business number,
 * the codes texted to a mobile, the account's billing state) comes in through the /admin/ calls
 * that stubs/README.md §7 lists. Billing is not rebuilt: nothing here makes an account paid, only
 * setPaid() from test code does.
 * Uses the JDK and gson only, so it also runs alone:
 * java -cp target/classes:<gson jar> standin.StandInServer [port]
 */
public class StandInServer {

	private static final String TAG = "StandIn";
	private static final boolean DEBUG = Boolean.getBoolean("standin.debug");

	// the service's terms, as res.json states them
	private static final int TRIAL_DAYS = 14;
	private static final int TRIAL_MINUTES = 100;
	private static final String APP_PRICE = "$9.99";
	private static final String SUPPORT_NUMBER = "8885550199";
	/** the number the service texts codes and PINs from */
	private static final String SMS_SOURCE = "8885550190";
	private static final int CODE_LEN = 4;
	private static final int DEFAULT_FEED_SECS = 270;
	private static final int KEEPALIVE_MS = 60000;
	private static final String[] NUMBER_KEYS = {"mobile", "home", "work", "other"};

	private static final Gson s_gson = new GsonBuilder().disableHtmlEscaping().create();
	private static final SecureRandom s_random = new SecureRandom();

	private final Object m_oLock = new Object();
	private HttpServer m_oServer;
	private ExecutorService m_oExecutor;
	private int m_iPort;
	private String m_sBase;
	private volatile boolean m_bRunning = false;
	/** false while the phone is offline (test code): the app's requests get no answer */
	private volatile boolean m_bReachable = true;

	// state (guarded by m_oLock)
	private final LinkedHashMap<String, Account> m_hmAccounts = new LinkedHashMap<>();
	private final HashMap<String, String> m_hmCodes = new HashMap<>();
	private final HashSet<String> m_hsVerified = new HashSet<>();
	/** texts the service sent to each mobile (codes and PINs) */
	private final HashMap<String, ArrayList<String[]>> m_hmTexted = new HashMap<>();
	private final ArrayList<PoolNumber> m_alPool = new ArrayList<>();
	private final HashMap<String, Upload> m_hmUploads = new HashMap<>();
	private final HashMap<String, Act> m_hmVoicemail = new HashMap<>();
	private final HashMap<String, Feed> m_hmFeeds = new HashMap<>();
	private int m_iNextId = 1000;

	//--------------------------------------------------------------------------------------------
	// model
	//--------------------------------------------------------------------------------------------
	static class Account {
		String sLogin, sPin, sCid = "", sAanum, sMediaToken;
		int iPersonId;
		ArrayList<String> alHas = new ArrayList<>(), alHad = new ArrayList<>(), alAvail = new ArrayList<>(),
				alPending = new ArrayList<>();
		long lTrialEnd;
		boolean bJeopardy = false, bPaid = false;
		String sState = "active";
		int iPlanMinutes = TRIAL_MINUTES, iBought = 0, iUsed = 0;
		String sEmail = "", sAltEmail = "", sTz = "-0500";
		boolean bDst = false;
		JsonArray jaPreNotes = new JsonArray();
		JsonObject joSettings;
		LinkedHashMap<Integer, JsonObject> hmCustomers = new LinkedHashMap<>();
		LinkedHashMap<Integer, JsonObject> hmNotes = new LinkedHashMap<>();
		LinkedHashMap<String, Act> hmActs = new LinkedHashMap<>();
		TreeMap<String, ArrayList<JsonObject>> hmThreads = new TreeMap<>();
		LinkedHashMap<String, Greeting> hmGreetings = new LinkedHashMap<>();
		HashMap<String, String> hmPrefs = new HashMap<>();
		String sRegId = "", sAppLog = "", sOutdialTarget = null, sOutdialAid = null, sAppId = "";
		JsonArray jaNetworkOut = new JsonArray(), jaScreening = new JsonArray(), jaTestCalls = new JsonArray();
		ArrayList<String> alEvents = new ArrayList<>();
		int iDelivered = 0;
	}

	static class Act {
		String sAid, sType, sTNum, sResult, sExt = "", sMsgId, sLocation = "", sAudioType;
		long lStart, lUpdated;
		int iDuration, iAbId, iMsgState;
		byte[] abAudio;
	}

	static class Greeting {
		int iVersion = 1;
		byte[] abAudio;
		String sType;
	}

	static class Upload {
		String sHandle, sName, sMime;
		byte[] abData, abThumb;
	}

	static class PoolNumber {
		String sId, sKind, sNpa, sState, sStateLong, sCity, sNumber;
		boolean bTaken;
	}

	static class Feed {
		Account oAccount;
		int iCursor;
	}

	static class Reply {
		int iStatus;
		String sType;
		byte[] abBody;
		boolean bGzip;

		Reply(int iStatus, String sType, byte[] abBody) {
			this.iStatus = iStatus;
			this.sType = sType;
			this.abBody = abBody;
		}
	}

	static class Fail extends Exception {
		Reply oReply;

		Fail(Reply oReply) {
			this.oReply = oReply;
		}
	}

	/** One request: its path, its parameters in order (query, then form body) and its body. */
	static class Req {
		HttpExchange ex;
		String sMethod, sPath;
		ArrayList<String[]> alParams = new ArrayList<>();
		byte[] abBody;

		String get(String sName) {
			for (String[] as : alParams) {
				if (as[0].equals(sName)) {
					return as[1];
				}
			}
			return null;
		}

		String get(String sName, String sDefault) {
			String s = get(sName);
			return s == null ? sDefault : s;
		}

		String need(String sName) throws Fail {
			String s = get(sName);
			if (s == null) {
				throw new Fail(badRequest());
			}
			return s;
		}

		ArrayList<String> all(String sName) {
			ArrayList<String> al = new ArrayList<>();
			for (String[] as : alParams) {
				if (as[0].equals(sName)) {
					al.add(as[1]);
				}
			}
			return al;
		}

		int getInt(String sName, int iDefault) throws Fail {
			String s = get(sName);
			if (s == null || s.length() == 0) {
				return iDefault;
			}
			try {
				return Integer.parseInt(s.trim());
			} catch (NumberFormatException e) {
				throw new Fail(badRequest());
			}
		}
	}

	//--------------------------------------------------------------------------------------------
	// start and stop
	//--------------------------------------------------------------------------------------------
	/**
	 * Starts a server on localhost:iPort (0 = any free port, see getPort()).
	 */
	public static StandInServer start(int iPort) throws IOException {
		StandInServer oServer = new StandInServer();
		oServer.open(iPort);
		return oServer;
	}

	/**
	 * Starts a server on the port of the app's setting com/norrolor/api/server.properties.
	 */
	public static StandInServer start() throws IOException {
		return start(configuredPort());
	}

	public static void main(String[] asArgs) throws Exception {
		StandInServer oServer = start(asArgs.length > 0 ? Integer.parseInt(asArgs[0]) : configuredPort());
		System.out.println(TAG + ": serving " + oServer.m_sBase + " (stop with Ctrl-C)");
		synchronized (oServer.m_oLock) {
			while (oServer.m_bRunning) {
				oServer.m_oLock.wait();
			}
		}
	}

	/**
	 * rest.port of server.properties, from the class path or from src/main/resources; 18080 without.
	 */
	static int configuredPort() {
		Properties props = new Properties();
		try (InputStream in = openData("/com/norrolor/api/server.properties", "src/main/resources/com/norrolor/api/server.properties")) {
			if (in != null) {
				props.load(in);
			}
		} catch (IOException e) {
			log("configuredPort:" + e);
		}
		return Integer.parseInt(props.getProperty("rest.port", "18080").trim());
	}

	private static InputStream openData(String sResource, String sFile) throws IOException {
		InputStream in = StandInServer.class.getResourceAsStream(sResource);
		if (in == null && new File(sFile).exists()) {
			in = new FileInputStream(sFile);
		}
		return in;
	}

	private void open(int iPort) throws IOException {
		loadPool();
		m_oServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), iPort), 50);
		m_iPort = m_oServer.getAddress().getPort();
		m_sBase = "http://localhost:" + m_iPort;
		m_oExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, TAG);
			t.setDaemon(true);
			return t;
		});
		m_oServer.setExecutor(m_oExecutor);
		m_oServer.createContext("/", this::handle);
		m_bRunning = true;
		m_oServer.start();
		if (DEBUG) log("open:" + m_sBase + " pool=" + m_alPool.size());
	}

	public void stop() {
		synchronized (m_oLock) {
			m_bRunning = false;
			m_oLock.notifyAll();
		}
		m_oServer.stop(0);
		m_oExecutor.shutdownNow();
	}

	public int getPort() {
		return m_iPort;
	}

	/**
	 * For test code only: while false the phone is offline, so every request but the admin calls
	 * (the outside world) is dropped without an answer.
	 */
	public void setReachable(boolean bReachable) {
		m_bReachable = bReachable;
	}

	/**
	 * For test code only (no HTTP call does this): the account sLogin has paid for the plan
	 * sPlanId, so it is subscribed to it and paid offers are accepted.
	 */
	public void setPaid(String sLogin, String sPlanId) {
		synchronized (m_oLock) {
			Account a = m_hmAccounts.get(sLogin);
			if (a == null) {
				throw new IllegalArgumentException("no account " + sLogin);
			}
			JsonObject joPlan = findOffer(planInfo(), sPlanId);
			a.bPaid = true;
			addOnce(a.alHad, a.alHas);
			a.alHas = list(sPlanId);
			// the other plans, so the plan can be changed, and onhold, so it can be cancelled
			a.alAvail = ids(planInfo());
			a.alAvail.remove(sPlanId);
			a.alAvail.add("onhold");
			a.alPending.clear();
			a.bJeopardy = false;
			a.sState = "active";
			a.iPlanMinutes = joPlan == null ? 0 : joPlan.get("minutes").getAsInt();
			a.iUsed = 0;
		}
	}

	private void loadPool() throws IOException {
		try (InputStream in = openData("numbers.txt", System.getProperty("standin.numbers", "stubs/standin/numbers.txt"))) {
			if (in == null) {
				throw new IOException("standin: numbers.txt not found (run from the project folder or set -Dstandin.numbers)");
			}
			for (String sLine : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
				String[] as = sLine.trim().split("\\|");
				if (sLine.startsWith("#") || as.length < 6) {
					continue;
				}
				PoolNumber p = new PoolNumber();
				p.sKind = as[0];
				p.sNpa = as[1];
				p.sState = as[2];
				p.sStateLong = as[3];
				p.sCity = as[4];
				p.sNumber = as[5];
				p.sId = "n" + p.sNumber;
				m_alPool.add(p);
			}
		}
	}

	//--------------------------------------------------------------------------------------------
	// HTTP plumbing
	//--------------------------------------------------------------------------------------------
	private void handle(HttpExchange ex) throws IOException {
		Reply oReply;
		boolean bGzipOk = false;
		try {
			Req r = readRequest(ex);
			bGzipOk = String.valueOf(ex.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip");
			if (DEBUG) log(r.sMethod + " " + r.sPath);
			if (!m_bReachable && !r.sPath.startsWith("/admin/")) {
				ex.close();
				return;
			}
			if (r.sPath.equals("/urest1.0/vr/events")) {
				streamEvents(r);
				return;
			}
			synchronized (m_oLock) {
				if (r.sPath.startsWith("/urest1.0/")) {
					oReply = rest(r);
				} else if (r.sPath.startsWith("/media/")) {
					oReply = media(r);
				} else if (r.sPath.startsWith("/admin/")) {
					oReply = admin(r);
				} else {
					oReply = web(r);
				}
			}
		} catch (Fail f) {
			oReply = f.oReply;
		} catch (Exception e) {
			log("handle:" + ex.getRequestURI().getPath() + " failed " + e);
			oReply = new Reply(500, "text/plain; charset=UTF-8", ("error: " + e).getBytes(StandardCharsets.UTF_8));
		}
		byte[] ab = oReply.abBody;
		if (oReply.bGzip && bGzipOk) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
				gz.write(ab);
			}
			ab = out.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", oReply.sType);
		ex.sendResponseHeaders(oReply.iStatus, ab.length == 0 ? -1 : ab.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(ab);
		}
	}

	private static Req readRequest(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.ex = ex;
		r.sMethod = ex.getRequestMethod();
		r.sPath = ex.getRequestURI().getRawPath();
		r.abBody = ex.getRequestBody().readAllBytes();
		parseForm(ex.getRequestURI().getRawQuery(), r.alParams);
		String sType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
		if (r.sMethod.equals("POST") && (sType.startsWith("application/x-www-form-urlencoded") || sType.equals("null"))) {
			parseForm(new String(r.abBody, StandardCharsets.UTF_8), r.alParams);
		}
		return r;
	}

	private static void parseForm(String s, ArrayList<String[]> alParams) {
		if (s == null) {
			return;
		}
		for (String sPair : s.split("&")) {
			if (sPair.length() > 0) {
				int i = sPair.indexOf('=');
				alParams.add(new String[] {decode(i < 0 ? sPair : sPair.substring(0, i)), decode(i < 0 ? "" : sPair.substring(i + 1))});
			}
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private static Reply json(int iStatus, JsonElement je) {
		return new Reply(iStatus, "application/json; charset=UTF-8", s_gson.toJson(je).getBytes(StandardCharsets.UTF_8));
	}

	private static Reply ok(JsonElement jePayload) {
		JsonObject jo = new JsonObject();
		jo.add("success", jePayload);
		return json(200, jo);
	}

	private static Reply ok() {
		return ok(new JsonPrimitive(true));
	}

	private static JsonObject errorObject(int iCode, String sHuman) {
		return obj("error", obj("code", iCode, "human", sHuman));
	}

	/** an error reply: HTTP 200 with {"error": {"code", "human"}} */
	private static Reply error(int iCode, String sHuman) {
		return json(200, errorObject(iCode, sHuman));
	}

	private static Reply badRequest() {
		return json(400, errorObject(400, "badrequest"));
	}

	private static Reply notFound() {
		return json(404, errorObject(404, "notfound"));
	}

	private static Reply page(String sTitle, String sBody) {
		String s = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(sTitle) + "</title></head>\n<body>\n<h2>" + esc(sTitle) + "</h2>\n" + sBody + "\n</body></html>\n";
		return new Reply(200, "text/html; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static String esc(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/** a JsonObject from name/value pairs (String, Number, Boolean or JsonElement values; null is left out) */
	private static JsonObject obj(Object... ao) {
		JsonObject jo = new JsonObject();
		for (int i = 0; i + 1 < ao.length; i += 2) {
			Object o = ao[i + 1];
			String sName = (String) ao[i];
			if (o instanceof JsonElement) {
				jo.add(sName, (JsonElement) o);
			} else if (o instanceof Number) {
				jo.addProperty(sName, (Number) o);
			} else if (o instanceof Boolean) {
				jo.addProperty(sName, (Boolean) o);
			} else if (o != null) {
				jo.addProperty(sName, o.toString());
			}
		}
		return jo;
	}

	private static JsonArray strs(List<String> al) {
		JsonArray ja = new JsonArray();
		for (String s : al) {
			ja.add(s);
		}
		return ja;
	}

	private static ArrayList<String> list(String... as) {
		ArrayList<String> al = new ArrayList<>();
		for (String s : as) {
			al.add(s);
		}
		return al;
	}

	private static void addOnce(List<String> alTo, List<String> alFrom) {
		for (String s : alFrom) {
			if (!alTo.contains(s)) {
				alTo.add(s);
			}
		}
	}

	private static String str(JsonObject jo, String sKey) {
		JsonElement je = jo.get(sKey);
		return je == null || je.isJsonNull() ? "" : je.isJsonPrimitive() ? je.getAsString() : je.toString();
	}

	private static boolean bool(JsonObject jo, String sKey) {
		String s = str(jo, sKey);
		return s.equalsIgnoreCase("true") || (s.matches("-?[0-9.]+") && Double.parseDouble(s) != 0);
	}

	private static JsonObject parseObject(String s) throws Fail {
		try {
			return JsonParser.parseString(s).getAsJsonObject();
		} catch (Exception e) {
			throw new Fail(badRequest());
		}
	}

	private static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	private int nextId() {
		return ++m_iNextId;
	}

	private static String randomDigits(int iLen) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < iLen; i++) {
			sb.append((char) ('0' + s_random.nextInt(10)));
		}
		return sb.toString();
	}

	private static String randomToken() {
		return Long.toString(Math.abs(s_random.nextLong()), 36);
	}

	/** the digits of a number, without a leading US 1 */
	private static String digits(String s) {
		String sDigits = String.valueOf(s).replaceAll("[^0-9]", "");
		return sDigits.length() == 11 && sDigits.startsWith("1") ? sDigits.substring(1) : sDigits;
	}

	/** epoch seconds of the ISO 8601 "since" (or plain epoch seconds); -1 when absent */
	private static long since(Req r) throws Fail {
		return time(r.get("since"), -1);
	}

	private static long time(String s, long lDefault) throws Fail {
		if (s == null || s.trim().length() == 0) {
			return lDefault;
		}
		s = s.trim().replace(' ', '+');
		try {
			return s.matches("[0-9]+") ? Long.parseLong(s) : OffsetDateTime.parse(s).toEpochSecond();
		} catch (Exception e) {
			throw new Fail(badRequest());
		}
	}

	private static void log(String s) {
		System.err.println(TAG + ": " + s);
	}

	//--------------------------------------------------------------------------------------------
	// REST: /urest1.0/...
	//--------------------------------------------------------------------------------------------
	private Account auth(Req r) throws Fail {
		Account a = m_hmAccounts.get(r.get("login", ""));
		if (a == null || !a.sPin.equals(r.get("pin"))) {
			throw new Fail(json(401, errorObject(401, "badpin")));
		}
		return a;
	}

	private Reply rest(Req r) throws Fail {
		String sPath = r.sPath.substring("/urest1.0/".length());
		if (sPath.startsWith("vr/sms/thread/")) {
			return smsThread(auth(r), r, decode(sPath.substring("vr/sms/thread/".length())));
		}
		boolean bGet = r.sMethod.equals("GET");
		switch (sPath) {
		// account, no auth
		case "vr/verify":
			return verify(r);
		case "vr/checkcode":
			return checkCode(r);
		case "vr/register":
			return register(r);
		case "vr/sendpin":
			return sendPin(r);
		case "vr/isregistered":
			return ok(obj("registered", m_hmAccounts.containsKey(r.get("login", ""))));
		// number pool, pin not checked
		case "csf/pool/areacodes":
			return areaCodes("free");
		case "csf/premium/areacodes":
			return areaCodes("premium");
		case "csf/pool/numbers":
			return poolNumbers("free", r);
		case "csf/premium/numbers":
			return poolNumbers("premium", r);
		default:
			break;
		}
		Account a = auth(r);
		switch (sPath) {
		case "vr/setcid":
			a.sCid = r.get("cid", "");
			return ok(obj("cid", a.sCid));
		case "vr/applog":
			a.sAppLog = r.get("log", "");
			return ok();
		case "vr/activity":
			return bGet ? activities(a, r) : notFound();
		case "vr/activity/delete":
			return deleteActivities(a, r);
		case "vr/outdialprep":
			return outdial(a, r);
		case "vr/testcall":
			return testCall(a);
		case "vr/sms/threads":
			return smsThreads(a, r);
		case "vr/sms/send":
			return sendSms(a, r);
		case "vr/sms/delete":
			a.hmThreads.remove(r.need("thread"));
			return ok();
		case "vr/upload":
			return upload(a, r);
		case "vr/customers":
			return customers(a);
		case "vr/customer":
			return customer(a, r);
		case "vr/customer/delete":
			deleteCustomer(a, r.getInt("abid", 0));
			return ok();
		case "vr/customer/merge":
			return mergeCustomers(a, r.getInt("to", 0), r.getInt("from", 0));
		case "vr/notes":
			return notes(a);
		case "vr/note":
			return createNote(a, r);
		case "vr/note/update":
			return updateNotes(a, r);
		case "vr/offers":
			return ok(offers(a));
		case "vr/offers/accept":
			return acceptOffer(a, r.need("offer"), r.get("numberid"));
		case "vr/offers/removepending":
			a.alPending.remove(r.need("offer"));
			return ok(offerChange(a));
		case "vr/status":
			return bGet ? ok(status(a)) : setStatus(a, r);
		case "vr/settings":
			return bGet ? ok(a.joSettings) : saveSettings(a, r);
		case "vr/eventurl":
			return eventUrl(a);
		case "vvm/messages":
			return vvmMessages(a, r);
		case "vvm/message":
			return vvmUpdate(a, r);
		case "csf/greetings":
			return greetings(a);
		case "csf/greeting":
			return saveGreeting(a, r);
		case "csf/greetingurl":
			return greetingUrl(a, r.need("id"));
		case "csf/preference":
			if (bGet) {
				String sName = r.need("name");
				return ok(obj("name", sName, "value", a.hmPrefs.getOrDefault(sName, "")));
			}
			a.hmPrefs.put(r.need("name"), r.get("value", ""));
			return ok();
		case "csf/registrationid":
			a.sRegId = r.get("regid", "");
			return ok(obj("regid", a.sRegId));
		case "csf/event":
			return injectEvent(a, r.need("event"));
		default:
			return notFound();
		}
	}

	//--------------------------------------------------------------------------------------------
	// accounts
	//--------------------------------------------------------------------------------------------
	/** the service "texts" sText to the mobile sNumber; sKind is "code", "pin" or "sms" */
	private void text(String sNumber, String sKind, String sValue, String sText) {
		m_hmTexted.computeIfAbsent(sNumber, k -> new ArrayList<>()).add(new String[] {sKind, sValue, sText});
	}

	private Reply verify(Req r) throws Fail {
		String sNumber = r.need("number");
		String sCode = randomDigits(CODE_LEN);
		m_hmCodes.put(sNumber, sCode);
		text(sNumber, "code", sCode, "Your verification code is " + sCode);
		return ok(obj("pinlen", String.valueOf(CODE_LEN)));
	}

	private Reply checkCode(Req r) throws Fail {
		String sNumber = r.need("number");
		boolean bMatch = r.need("code").equals(m_hmCodes.get(sNumber));
		if (bMatch) {
			m_hsVerified.add(sNumber);
		}
		return ok(obj("match", bMatch));
	}

	private Reply sendPin(Req r) throws Fail {
		String sNumber = r.need("number");
		Account a = m_hmAccounts.get(sNumber);
		if (a == null) {
			return error(404, "noaccount");
		}
		text(sNumber, "pin", a.sPin, "Your PIN is " + a.sPin);
		return ok(obj("phonesrc", SMS_SOURCE));
	}

	private Reply register(Req r) throws Fail {
		String sNumber = r.need("number");
		String sCid = r.get("cid", "");
		Account a = m_hmAccounts.get(sNumber);
		if (a != null) {
			if (a.sCid.length() > 0 && !a.sCid.equals(sCid)) {
				return error(202, "badcid");
			}
			a.sCid = sCid;
			return ok(obj("personid", a.iPersonId, "pin", a.sPin, "aanum", a.sAanum, "pickup", true, "offer", a.alHas.isEmpty() ? "" : a.alHas.get(0)));
		}
		if (!m_hsVerified.contains(sNumber)) {
			return error(202, "badcode");
		}
		PoolNumber pTake = null;
		for (PoolNumber p : m_alPool) {
			if (!p.bTaken && p.sKind.equals("free") && (pTake == null || p.sNumber.equals(r.get("prefnum")))) {
				pTake = p;
			}
		}
		if (pTake == null) {
			return error(404, "nonumber");
		}
		pTake.bTaken = true;
		a = new Account();
		a.sLogin = sNumber;
		a.sPin = randomDigits(4);
		a.sCid = sCid;
		a.sAanum = pTake.sNumber;
		a.iPersonId = nextId();
		a.sMediaToken = randomToken();
		a.sAppId = r.get("appid", "");
		setTrial(a, TRIAL_DAYS);
		a.joSettings = obj("action", obj("type", "dial", "params", obj("tnum", sNumber, "ringtime", 20, "noanswer", "vm")),
				"menuplays", 1, "whisper", 0, "schedule", JsonParser.parseString("[[\"yyyyyyy\",\"0000\",\"0000\"]]"),
				"extensions", new JsonArray(), "emergency", new JsonArray(), "usevm", "true");
		for (String sId : new String[] {"extended", "aamain", "personal1"}) {
			a.hmGreetings.put(sId, new Greeting());
		}
		menuPrompt(a, 1);
		m_hmAccounts.put(sNumber, a);
		if (DEBUG) log("register:" + sNumber + " aanum=" + a.sAanum);
		return ok(obj("personid", a.iPersonId, "pin", a.sPin, "aanum", a.sAanum, "pickup", false, "offer", "trial"));
	}

	//--------------------------------------------------------------------------------------------
	// number pool
	//--------------------------------------------------------------------------------------------
	private Reply areaCodes(String sKind) {
		LinkedHashMap<String, JsonObject> hm = new LinkedHashMap<>();
		for (PoolNumber p : m_alPool) {
			if (!p.bTaken && p.sKind.equals(sKind)) {
				JsonObject jo = hm.computeIfAbsent(p.sNpa, k -> obj("npa", p.sNpa, "state", p.sState, "statelong", p.sStateLong, "cities", new JsonArray()));
				if (!jo.getAsJsonArray("cities").contains(new JsonPrimitive(p.sCity))) {
					jo.getAsJsonArray("cities").add(p.sCity);
				}
			}
		}
		JsonArray ja = new JsonArray();
		hm.values().forEach(ja::add);
		return ok(ja);
	}

	private Reply poolNumbers(String sKind, Req r) throws Fail {
		String sNpa = r.need("npa");
		int iLimit = r.getInt("limit", 25);
		JsonArray ja = new JsonArray();
		for (PoolNumber p : m_alPool) {
			if (!p.bTaken && p.sKind.equals(sKind) && p.sNpa.equals(sNpa) && ja.size() < iLimit) {
				ja.add(obj("id", p.sId, "number", p.sNumber, "loc", p.sCity + ", " + p.sState));
			}
		}
		return ok(ja);
	}

	//--------------------------------------------------------------------------------------------
	// offers and status
	//--------------------------------------------------------------------------------------------
	private static JsonArray planInfo() {
		JsonArray ja = new JsonArray();
		ja.add(obj("title", "Business Line", "type", "limited", "id", "bcaplan300", "price", 9.99, "pricestring", "$9.99/month",
				"desc", "300 minutes and 500 texts a month", "text", 500, "minutes", 300, "disc", "", "minver", 0,
				"capabilities", strs(list("P1"))));
		ja.add(obj("title", "Business Line Unlimited", "type", "unlimited", "id", "bcaplanunl", "price", 19.99, "pricestring", "$19.99/month",
				"desc", "Unlimited minutes and texts", "text", -1, "minutes", -1, "disc", "Best value", "minver", 0,
				"capabilities", strs(list("P1", "P2"))));
		return ja;
	}

	private static JsonArray minuteInfo() {
		JsonArray ja = new JsonArray();
		ja.add(obj("title", "100 minutes", "id", "bcamin100", "minutes", 100, "minver", 0, "text", 100, "price", 4.99,
				"pricestring", "$4.99", "desc", "100 more minutes, kept until used", "disc", ""));
		ja.add(obj("title", "500 minutes", "id", "bcamin500", "minutes", 500, "minver", 0, "text", 500, "price", 19.99,
				"pricestring", "$19.99", "desc", "500 more minutes, kept until used", "disc", "Save 20%"));
		return ja;
	}

	private static JsonObject findOffer(JsonArray ja, String sId) {
		for (JsonElement je : ja) {
			if (str(je.getAsJsonObject(), "id").equals(sId)) {
				return je.getAsJsonObject();
			}
		}
		return null;
	}

	private static ArrayList<String> ids(JsonArray ja) {
		ArrayList<String> al = new ArrayList<>();
		for (JsonElement je : ja) {
			al.add(str(je.getAsJsonObject(), "id"));
		}
		return al;
	}

	/** the free trial with iDays left (0 or less: in grace), as a new account has it */
	private static void setTrial(Account a, int iDays) {
		a.alHas = list("trial");
		a.alAvail = ids(planInfo());
		a.alAvail.add("onhold");
		a.alPending.clear();
		a.lTrialEnd = now() + iDays * 86400L;
		a.bJeopardy = false;
		a.bPaid = false;
		a.sState = "active";
		a.iPlanMinutes = TRIAL_MINUTES;
	}

	private static int daysLeft(Account a) {
		return a.alHas.contains("trial") ? (int) Math.ceil((a.lTrialEnd - now()) / 86400.0) : 0;
	}

	private static JsonObject offers(Account a) {
		JsonArray jaCredits = new JsonArray();
		jaCredits.add(obj("sms", 1.0));
		// the capabilities of the plans the account has (a paid plan's; none in the trial)
		JsonArray jaCaps = new JsonArray();
		for (String sOffer : a.alHas) {
			JsonObject joPlan = findOffer(planInfo(), sOffer);
			if (joPlan != null) {
				jaCaps.addAll(joPlan.getAsJsonArray("capabilities"));
			}
		}
		return obj("personid", a.iPersonId, "hasoffers", strs(a.alHas), "hadoffers", strs(a.alHad), "availableoffers", strs(a.alAvail),
				"pendingoffers", strs(a.alPending), "alacarte", strs(ids(minuteInfo())), "credits", jaCredits, "daysleft", daysLeft(a),
				"injeopardy", a.bJeopardy, "accountstate", a.sState, "capabilities", jaCaps);
	}

	private static JsonObject offerChange(Account a) {
		return obj("personid", a.iPersonId, "hasoffers", strs(a.alHas), "pendingoffers", strs(a.alPending));
	}

	private Reply acceptOffer(Account a, String sOffer, String sNumberId) {
		if (sOffer.equals("onhold")) {
			addOnce(a.alHad, a.alHas);
			a.alHas = list("onhold");
			a.alPending.clear();
			a.alAvail = ids(planInfo());
			a.sState = "suspended,unsubscribed";
			return ok(offerChange(a));
		}
		JsonObject joPlan = findOffer(planInfo(), sOffer);
		JsonObject joMinutes = findOffer(minuteInfo(), sOffer);
		if (joPlan == null && joMinutes == null) {
			return error(404, "notfound");
		}
		if (!a.bPaid) {
			return error(402, "unpaid");
		}
		if (joMinutes != null) {
			a.iBought += joMinutes.get("minutes").getAsInt();
		} else if (!a.alPending.contains(sOffer) && !a.alHas.contains(sOffer)) {
			a.alPending.add(sOffer);
		}
		for (PoolNumber p : m_alPool) {
			if (p.sId.equals(sNumberId) && !p.bTaken) {
				releaseNumber(a.sAanum);
				p.bTaken = true;
				a.sAanum = p.sNumber;
			}
		}
		return ok(offerChange(a));
	}

	private void releaseNumber(String sNumber) {
		for (PoolNumber p : m_alPool) {
			if (p.sNumber.equals(sNumber)) {
				p.bTaken = false;
			}
		}
	}

	private static JsonObject status(Account a) {
		// an unlimited plan (minutes -1) has no plan balance and no overage
		int iSub = a.iPlanMinutes < 0 ? 0 : Math.max(0, a.iPlanMinutes - a.iUsed);
		int iBeyond = a.iPlanMinutes < 0 ? 0 : Math.max(0, a.iUsed - a.iPlanMinutes);
		// the app reads the balances in seconds (AccountFragment), and a trial's minutes as the
		// balance that expires with the trial
		boolean bTrial = a.alHas.contains("trial");
		return obj("email", a.sEmail, "altemail", a.sAltEmail, "balance", 60 * (Math.max(0, a.iBought - iBeyond) + (bTrial ? iSub : 0)),
				"overage", 60 * Math.max(0, iBeyond - a.iBought), "subbalance", 60 * (bTrial ? 0 : iSub), "aanums", strs(list(a.sAanum)),
				"prenotes", a.jaPreNotes, "transcribe", false, "tz", a.sTz, "dst", a.bDst);
	}

	private Reply setStatus(Account a, Req r) throws Fail {
		if (r.get("prenotes") != null) {
			try {
				a.jaPreNotes = JsonParser.parseString(r.get("prenotes")).getAsJsonArray();
			} catch (Exception e) {
				return badRequest();
			}
		}
		a.sTz = r.get("tz", a.sTz);
		a.bDst = r.get("dst") == null ? a.bDst : Boolean.parseBoolean(r.get("dst"));
		a.sEmail = r.get("email", a.sEmail);
		a.sAltEmail = r.get("altemail", a.sAltEmail);
		return ok(status(a));
	}

	private Reply saveSettings(Account a, Req r) throws Fail {
		JsonObject jo = parseObject(r.need("settings"));
		if (jo.has("extensions")) {
			// one entry per key: a later entry for the same digit wins (a choice moved to another key
			// comes with its old key switched off)
			LinkedHashMap<String, JsonElement> hmByDigit = new LinkedHashMap<>();
			for (JsonElement je : jo.getAsJsonArray("extensions")) {
				hmByDigit.put(je.getAsJsonArray().get(0).getAsString(), je);
			}
			JsonArray ja = new JsonArray();
			hmByDigit.values().forEach(ja::add);
			jo.add("extensions", ja);
		}
		for (String sKey : jo.keySet()) {
			a.joSettings.add(sKey, jo.get(sKey));
		}
		if (jo.has("extensions")) {
			menuPrompt(a, a.hmGreetings.get("aamain").iVersion + 1);
		}
		return ok(a.joSettings);
	}

	/** the service builds the main menu announcement "aamain" from the caller choices: a new version with audio */
	private static void menuPrompt(Account a, int iVersion) {
		Greeting g = a.hmGreetings.get("aamain");
		g.iVersion = iVersion;
		g.abAudio = amr(2);
		g.sType = "audio/amr";
	}

	//--------------------------------------------------------------------------------------------
	// customers
	//--------------------------------------------------------------------------------------------
	private static JsonObject customerOf(Account a, String sNumber) {
		String sKey = digits(sNumber);
		for (JsonObject jo : a.hmCustomers.values()) {
			for (String sType : NUMBER_KEYS) {
				for (JsonElement je : jo.getAsJsonArray(sType)) {
					if (sKey.length() > 0 && digits(je.getAsString()).equals(sKey)) {
						return jo;
					}
				}
			}
		}
		return null;
	}

	/** the abid of the customer of sNumber; bCreate makes one when there is none */
	private int abidOf(Account a, String sNumber, String sName, boolean bCreate) {
		if (sNumber == null || sNumber.equalsIgnoreCase("private") || sNumber.equalsIgnoreCase("unknown")) {
			return 0;
		}
		JsonObject jo = customerOf(a, sNumber);
		if (jo == null && bCreate) {
			String[] asName = String.valueOf(sName == null ? "" : sName).trim().split(" ", 2);
			JsonObject joNew = obj("firstname", asName[0], "lastname", asName.length > 1 ? asName[1] : "", "mobile", strs(list(sNumber)));
			jo = storeCustomer(a, joNew, null);
		}
		if (jo != null) {
			jo.addProperty("touched", now());
		}
		return jo == null ? 0 : jo.get("abid").getAsInt();
	}

	private JsonObject storeCustomer(Account a, JsonObject joIn, JsonObject joOld) {
		long lNow = now();
		int iAbId = joOld != null ? joOld.get("abid").getAsInt() : nextId();
		JsonObject jo = obj("abid", iAbId, "fileas", str(joIn, "fileas").trim(), "firstname", str(joIn, "firstname"),
				"lastname", str(joIn, "lastname"), "favorite", bool(joIn, "favorite") ? 1 : 0);
		String sFirstNumber = "";
		for (String sType : NUMBER_KEYS) {
			JsonArray ja = new JsonArray();
			if (joIn.get(sType) != null && joIn.get(sType).isJsonArray()) {
				for (JsonElement je : joIn.getAsJsonArray(sType)) {
					if (!je.isJsonNull() && je.getAsString().length() > 0) {
						ja.add(je.getAsString());
						sFirstNumber = sFirstNumber.length() > 0 ? sFirstNumber : je.getAsString();
					}
				}
			}
			jo.add(sType, ja);
		}
		if (str(jo, "fileas").length() == 0) {
			String sName = (str(jo, "firstname") + " " + str(jo, "lastname")).trim();
			jo.addProperty("fileas", sName.length() > 0 ? sName : sFirstNumber);
		}
		jo.addProperty("created", joOld != null ? joOld.get("created").getAsLong() : lNow);
		jo.addProperty("updated", lNow);
		jo.addProperty("touched", joOld != null ? joOld.get("touched").getAsLong() : lNow);
		a.hmCustomers.put(iAbId, jo);
		touchActivities(a, iAbId);
		return jo;
	}

	private static void touchActivities(Account a, int iAbId) {
		for (Act act : a.hmActs.values()) {
			if (act.iAbId == iAbId) {
				act.lUpdated = now();
			}
		}
	}

	private Reply customers(Account a) {
		JsonArray ja = new JsonArray();
		a.hmCustomers.values().forEach(ja::add);
		return ok(ja);
	}

	private Reply customer(Account a, Req r) throws Fail {
		if (r.get("customer") == null) {
			JsonObject jo = a.hmCustomers.get(r.getInt("abid", 0));
			if (jo == null) {
				return error(404, "notfound");
			}
			jo.addProperty("favorite", "1".equals(r.need("favorite")) || "true".equals(r.get("favorite")) ? 1 : 0);
			jo.addProperty("updated", now());
			touchActivities(a, jo.get("abid").getAsInt());
			return ok(jo);
		}
		JsonObject joIn = parseObject(r.get("customer"));
		int iAbId;
		try {
			iAbId = joIn.get("abid") == null ? 0 : joIn.get("abid").getAsInt();
		} catch (Exception e) {
			return badRequest();
		}
		return ok(storeCustomer(a, joIn, a.hmCustomers.get(iAbId)));
	}

	private static void deleteCustomer(Account a, int iAbId) {
		a.hmCustomers.remove(iAbId);
	}

	private Reply mergeCustomers(Account a, int iTo, int iFrom) {
		JsonObject joTo = a.hmCustomers.get(iTo);
		JsonObject joFrom = a.hmCustomers.get(iFrom);
		if (joTo == null || joFrom == null) {
			return error(404, "notfound");
		}
		if (iTo == iFrom) {
			return ok(joTo);
		}
		for (String sType : NUMBER_KEYS) {
			for (JsonElement je : joFrom.getAsJsonArray(sType)) {
				if (!joTo.getAsJsonArray(sType).contains(je)) {
					joTo.getAsJsonArray(sType).add(je);
				}
			}
		}
		for (JsonObject joNote : a.hmNotes.values()) {
			if (joNote.get("abid").getAsInt() == iFrom) {
				joNote.addProperty("abid", iTo);
				joNote.addProperty("lastmod", now());
			}
		}
		for (Act act : a.hmActs.values()) {
			if (act.iAbId == iFrom) {
				act.iAbId = iTo;
				act.lUpdated = now();
			}
		}
		a.hmCustomers.remove(iFrom);
		joTo.addProperty("updated", now());
		return ok(joTo);
	}

	//--------------------------------------------------------------------------------------------
	// notes
	//--------------------------------------------------------------------------------------------
	private Reply notes(Account a) {
		JsonArray ja = new JsonArray();
		a.hmNotes.values().forEach(ja::add);
		return ok(ja);
	}

	private Reply createNote(Account a, Req r) throws Fail {
		String sAid = r.get("aid", "");
		String sTNum = r.get("tnum", "");
		int iAbId = r.getInt("abid", 0);
		Act act = a.hmActs.get(sAid);
		if (act == null && sAid.length() == 0 && sTNum.length() > 0) {
			for (Act actNum : a.hmActs.values()) {
				if (digits(actNum.sTNum).equals(digits(sTNum)) && (act == null || actNum.lStart >= act.lStart)) {
					act = actNum;
				}
			}
			if (act == null) {
				iAbId = abidOf(a, sTNum, null, false);
			}
		}
		if (act != null) {
			iAbId = act.iAbId;
			act.lUpdated = now();
		}
		int iNid = nextId();
		JsonObject jo = obj("nid", iNid, "txt", r.get("txt", ""), "aid", act == null ? null : act.sAid, "abid", iAbId,
				"color", r.getInt("color", 0), "lastmod", now());
		a.hmNotes.put(iNid, jo);
		return ok(obj("nid", iNid, "aid", act == null ? "" : act.sAid, "abid", iAbId));
	}

	/** groups of nid followed by one change: txt= deletes them, color= recolours them */
	private Reply updateNotes(Account a, Req r) throws Fail {
		ArrayList<Integer> alGroup = new ArrayList<>();
		int iLast = 0;
		for (String[] as : r.alParams) {
			if (as[0].equals("nid")) {
				try {
					alGroup.add(Integer.parseInt(as[1].trim()));
				} catch (NumberFormatException e) {
					return badRequest();
				}
			} else if (as[0].equals("txt") || as[0].equals("color")) {
				for (int iNid : alGroup) {
					JsonObject jo = as[0].equals("txt") ? a.hmNotes.remove(iNid) : a.hmNotes.get(iNid);
					if (jo == null) {
						continue;
					}
					if (as[0].equals("color")) {
						try {
							jo.addProperty("color", Integer.parseInt(as[1].trim()));
						} catch (NumberFormatException e) {
							return badRequest();
						}
						jo.addProperty("lastmod", now());
					}
					if (jo.get("aid") != null && a.hmActs.get(str(jo, "aid")) != null) {
						a.hmActs.get(str(jo, "aid")).lUpdated = now();
					}
					iLast = iNid;
				}
				alGroup.clear();
			}
		}
		return ok(obj("nid", iLast));
	}

	//--------------------------------------------------------------------------------------------
	// activities and voicemail
	//--------------------------------------------------------------------------------------------
	private Act newActivity(Account a, String sType, String sTNum, int iAbId) {
		Act act = new Act();
		act.sAid = String.format("A%013d", nextId());
		act.sType = sType;
		act.sTNum = sTNum;
		act.iAbId = iAbId;
		act.lStart = now();
		act.lUpdated = act.lStart;
		act.sResult = "missed";
		a.hmActs.put(act.sAid, act);
		return act;
	}

	private JsonObject activityRecord(Account a, Act act, boolean bAmr) {
		JsonObject joCust = a.hmCustomers.get(act.iAbId);
		JsonObject joNote = null;
		for (JsonObject jo : a.hmNotes.values()) {
			if (act.sAid.equals(str(jo, "aid"))) {
				joNote = jo;
			}
		}
		return obj("aid", act.sAid, "type", act.sType, "tnum", act.sTNum, "start", act.lStart,
				"starttime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(act.lStart * 1000L)), "duration", act.iDuration,
				"abid", act.iAbId, "result", act.sResult, "ext", act.sExt.length() > 0 ? act.sExt : null, "msgid", act.sMsgId,
				"audiourl", act.sMsgId == null ? null : m_sBase + "/media/vm/" + act.sMsgId + (bAmr ? ".amr" : ".wav"),
				"name", joCust == null ? "" : str(joCust, "fileas"), "location", act.sLocation,
				"favorite", joCust != null && bool(joCust, "favorite"), "nid", joNote == null ? 0 : joNote.get("nid").getAsInt(),
				"note", joNote == null ? "" : str(joNote, "txt"), "msgstate", act.iMsgState, "stack", 0);
	}

	private Reply activities(Account a, Req r) throws Fail {
		boolean bAmr = "amr".equals(r.get("fmt"));
		JsonArray ja = new JsonArray();
		if (r.get("aid") != null) {
			Act act = a.hmActs.get(r.get("aid"));
			if (act == null) {
				return error(404, "notfound");
			}
			ja.add(activityRecord(a, act, bAmr));
			return ok(ja);
		}
		long lSince = since(r);
		ArrayList<String> alTypes = r.all("type");
		for (Act act : a.hmActs.values()) {
			if (act.lUpdated >= lSince && (alTypes.isEmpty() || alTypes.contains(act.sType))) {
				ja.add(activityRecord(a, act, bAmr));
			}
		}
		return ok(ja);
	}

	private Reply deleteActivities(Account a, Req r) {
		for (String sAid : r.all("aid")) {
			Act act = a.hmActs.remove(sAid);
			if (act != null && act.sMsgId != null) {
				m_hmVoicemail.remove(act.sMsgId);
			}
		}
		return ok();
	}

	private Reply outdial(Account a, Req r) throws Fail {
		String sTarget = r.need("dial");
		Act act = newActivity(a, "callout", sTarget, abidOf(a, sTarget, null, true));
		act.sResult = "answered";
		a.sOutdialTarget = sTarget;
		a.sOutdialAid = act.sAid;
		return ok(obj("dial", a.sAanum));
	}

	private Reply testCall(Account a) {
		String sJobId = "T" + nextId();
		a.jaTestCalls.add(obj("jobid", sJobId, "to", a.sLogin, "ani", a.sAanum, "time", now()));
		return ok(obj("jobid", sJobId, "ani", a.sAanum));
	}

	private Reply vvmMessages(Account a, Req r) throws Fail {
		long lFrom = time(r.get("from"), -1);
		long lTo = time(r.get("to"), Long.MAX_VALUE);
		ArrayList<JsonObject> al = new ArrayList<>();
		for (Act act : a.hmActs.values()) {
			if (act.sMsgId != null && act.lStart >= lFrom && act.lStart <= lTo) {
				al.add(obj("id", act.sMsgId, "state", act.iMsgState == 3 ? "new" : "read", "annotation", ""));
			}
		}
		int iCount = r.getInt("count", -1);
		JsonArray ja = new JsonArray();
		al.subList(iCount < 0 ? 0 : Math.max(0, al.size() - iCount), al.size()).forEach(ja::add);
		return ok(ja);
	}

	private Reply vvmUpdate(Account a, Req r) throws Fail {
		Act act = m_hmVoicemail.get(r.need("id"));
		String sState = r.need("state").toLowerCase();
		if (act == null || !a.hmActs.containsKey(act.sAid)) {
			return error(404, "notfound");
		}
		if (!sState.equals("new") && !sState.equals("read")) {
			return badRequest();
		}
		act.iMsgState = sState.equals("new") ? 3 : 1;
		act.lUpdated = now();
		return ok(obj("id", act.sMsgId, "state", sState));
	}

	//--------------------------------------------------------------------------------------------
	// sms and uploads
	//--------------------------------------------------------------------------------------------
	private JsonObject attachRecord(Upload u) {
		return obj("name", u.sName, "size", u.abData.length, "mime", u.sMime, "url", m_sBase + "/media/attach/" + u.sHandle,
				"thumbnail", m_sBase + "/media/thumb/" + u.sHandle);
	}

	/** stores an sms of the thread sOther (dir 1 = sent by the business) and puts it on the feed */
	private JsonObject addSms(Account a, String sOther, int iDir, String sTxt, List<Upload> alAttach, int iAbId) {
		long lNow = now();
		JsonObject jo = obj("id", String.format("S%07d", nextId()), "date", lNow, "dir", iDir, "txt", sTxt);
		if (!alAttach.isEmpty()) {
			JsonArray ja = new JsonArray();
			alAttach.forEach(u -> ja.add(attachRecord(u)));
			jo.add("attach", ja);
		}
		a.hmThreads.computeIfAbsent(sOther, k -> new ArrayList<>()).add(jo);
		event(a, "MsgType", "Event", "OpType", "SMS", "ID", str(jo, "id"), sTxt.length() > 0 ? "eText" : "Text", encode(sTxt), "From", iDir == 1 ? a.sAanum : sOther,
				"To", iDir == 1 ? sOther : a.sAanum, "Dir", String.valueOf(iDir), "Attach", String.valueOf(alAttach.size()),
				"abid", String.valueOf(iAbId), "now", String.valueOf(lNow));
		return jo;
	}

	private Reply smsThreads(Account a, Req r) throws Fail {
		long lSince = since(r);
		JsonArray ja = new JsonArray();
		for (String sThread : a.hmThreads.keySet()) {
			ArrayList<JsonObject> al = a.hmThreads.get(sThread);
			JsonObject joLast = al.get(al.size() - 1);
			if (joLast.get("date").getAsLong() >= lSince) {
				ja.add(obj("thread", sThread, "first", al.get(0).get("date"), "last", joLast.get("date"), "lastsms", str(joLast, "txt"),
						"length", al.size()));
			}
		}
		return ok(ja);
	}

	private Reply smsThread(Account a, Req r, String sThread) throws Fail {
		ArrayList<JsonObject> al = a.hmThreads.getOrDefault(sThread, new ArrayList<>());
		String sSmsId = r.get("smsid");
		int iCount = r.getInt("count", -1);
		JsonArray ja = new JsonArray();
		for (int i = iCount < 0 ? 0 : Math.max(0, al.size() - iCount); i < al.size(); i++) {
			if (sSmsId == null || sSmsId.equals(str(al.get(i), "id"))) {
				ja.add(al.get(i));
			}
		}
		return ok(ja);
	}

	private Reply sendSms(Account a, Req r) throws Fail {
		String sTo = r.need("to");
		ArrayList<Upload> alAttach = new ArrayList<>();
		for (String sHandle : r.all("attach")) {
			Upload u = m_hmUploads.get(sHandle);
			if (u == null) {
				return error(404, "notfound");
			}
			alAttach.add(u);
		}
		JsonObject jo = addSms(a, sTo, 1, r.get("txt", ""), alAttach, abidOf(a, sTo, null, false));
		a.jaNetworkOut.add(obj("from", a.sAanum, "to", sTo, "txt", str(jo, "txt"), "attach", alAttach.size(), "smsid", str(jo, "id")));
		return ok(obj("smsid", str(jo, "id")));
	}

	private Upload newUpload(String sName, String sMime, byte[] abData) {
		Upload u = new Upload();
		u.sHandle = "H" + nextId() + randomToken().substring(0, 4);
		u.sName = sName == null || sName.length() == 0 ? u.sHandle : sName;
		u.sMime = sMime == null || sMime.length() == 0 ? "application/octet-stream" : sMime;
		u.abData = abData;
		m_hmUploads.put(u.sHandle, u);
		return u;
	}

	/** the first file part of a multipart/form-data body */
	private Reply upload(Account a, Req r) {
		String sType = String.valueOf(r.ex.getRequestHeaders().getFirst("Content-Type"));
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(sType);
		if (!m.find()) {
			return badRequest();
		}
		byte[] ab = r.abBody;
		int iStart = indexOf(ab, ("--" + m.group(1) + "\r\n").getBytes(StandardCharsets.ISO_8859_1), 0);
		int iHeadEnd = iStart < 0 ? -1 : indexOf(ab, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), iStart);
		int iEnd = iHeadEnd < 0 ? -1 : indexOf(ab, ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1), iHeadEnd + 4);
		if (iEnd < 0) {
			return badRequest();
		}
		String sHead = new String(ab, iStart, iHeadEnd - iStart, StandardCharsets.UTF_8);
		Matcher mName = Pattern.compile("filename=\"([^\"]*)\"").matcher(sHead);
		Matcher mType = Pattern.compile("(?i)Content-Type:\\s*([^\r\n]+)").matcher(sHead);
		byte[] abData = new byte[iEnd - iHeadEnd - 4];
		System.arraycopy(ab, iHeadEnd + 4, abData, 0, abData.length);
		Upload u = newUpload(mName.find() ? mName.group(1) : null, mType.find() ? mType.group(1).trim() : null, abData);
		return ok(obj("handle", u.sHandle));
	}

	private static int indexOf(byte[] ab, byte[] abFind, int iFrom) {
		outer:
		for (int i = Math.max(0, iFrom); i <= ab.length - abFind.length; i++) {
			for (int j = 0; j < abFind.length; j++) {
				if (ab[i + j] != abFind[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	//--------------------------------------------------------------------------------------------
	// greetings, injected events
	//--------------------------------------------------------------------------------------------
	private Reply greetings(Account a) {
		JsonArray ja = new JsonArray();
		for (String sId : a.hmGreetings.keySet()) {
			JsonArray jaOne = new JsonArray();
			jaOne.add(sId);
			jaOne.add(a.hmGreetings.get(sId).iVersion);
			jaOne.add(a.hmGreetings.get(sId).abAudio != null);
			ja.add(jaOne);
		}
		return ok(ja);
	}

	private Reply saveGreeting(Account a, Req r) throws Fail {
		String sId = r.need("id");
		Greeting g = a.hmGreetings.get(sId);
		if (g == null) {
			g = new Greeting();
			g.iVersion = 0;
			a.hmGreetings.put(sId, g);
		}
		g.iVersion++;
		g.abAudio = r.abBody.length == 0 ? null : r.abBody;
		g.sType = r.ex.getRequestHeaders().getFirst("Content-Type");
		return ok(obj("id", sId, "version", g.iVersion));
	}

	private Reply greetingUrl(Account a, String sId) {
		Greeting g = a.hmGreetings.get(sId);
		String sUrl = g == null || g.abAudio == null ? null : m_sBase + "/media/greeting/" + a.sMediaToken + "/" + encode(sId) + "?v=" + g.iVersion;
		return ok(obj("id", sId, "url", sUrl));
	}

	/** "Name: value" lines; a Disposition records the accept or reject of the screened caller */
	private Reply injectEvent(Account a, String sEvent) {
		JsonObject jo = new JsonObject();
		for (String sLine : sEvent.split("\r?\n")) {
			String[] as = sLine.split(":", 2);
			if (as.length == 2) {
				jo.addProperty(as[0].trim().toLowerCase(), as[1].trim());
			}
		}
		if (str(jo, "optype").equalsIgnoreCase("Disposition")) {
			a.jaScreening.add(obj("ani", str(jo, "ani"), "outcome", str(jo, "outcome"), "time", now()));
		}
		return ok();
	}

	//--------------------------------------------------------------------------------------------
	// event feed
	//--------------------------------------------------------------------------------------------
	/** queues a record (under m_oLock) for the account's feeds */
	private void event(Account a, String... asNameValue) {
		StringBuilder sb = new StringBuilder("\n");
		for (int i = 0; i + 1 < asNameValue.length; i += 2) {
			sb.append(asNameValue[i]).append(": ").append(asNameValue[i + 1].replaceAll("[\r\n]", " ")).append('\n');
		}
		a.alEvents.add(sb.append("---\n").toString());
		m_oLock.notifyAll();
	}

	private Reply eventUrl(Account a) {
		Feed f = new Feed();
		f.oAccount = a;
		f.iCursor = a.iDelivered;
		String sToken = randomToken();
		m_hmFeeds.put(sToken, f);
		return ok(obj("url", m_sBase + "/urest1.0/vr/events?feed=" + sToken, "host", "localhost", "port", m_iPort,
				"path", "/urest1.0/vr/events", "feedprefix", "feed="));
	}

	/**
	 * The stream: writes each record for the token as it comes until "to" seconds have passed or
	 * the server stops (an empty keep-alive line every minute).
	 */
	private void streamEvents(Req r) throws IOException, Fail {
		Feed f;
		long lEnd;
		synchronized (m_oLock) {
			f = m_hmFeeds.get(r.get("feed", ""));
			lEnd = System.currentTimeMillis() + 1000L * r.getInt("to", DEFAULT_FEED_SECS);
		}
		if (f == null) {
			throw new Fail(notFound());
		}
		r.ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		r.ex.sendResponseHeaders(200, 0);
		try (OutputStream os = r.ex.getResponseBody()) {
			writeEvents(f, lEnd, os);
		} catch (IOException e) {
			if (DEBUG) log("streamEvents:closed " + e);
		}
	}

	private void writeEvents(Feed f, long lEnd, OutputStream os) throws IOException {
		os.flush();
		while (true) {
			StringBuilder sb = new StringBuilder();
			synchronized (m_oLock) {
				long lLeft = lEnd - System.currentTimeMillis();
				if (f.iCursor >= f.oAccount.alEvents.size() && lLeft > 0 && m_bRunning) {
					try {
						m_oLock.wait(Math.min(lLeft, KEEPALIVE_MS));
					} catch (InterruptedException e) {
						return;
					}
				}
				while (f.iCursor < f.oAccount.alEvents.size()) {
					sb.append(f.oAccount.alEvents.get(f.iCursor++));
				}
				f.oAccount.iDelivered = Math.max(f.oAccount.iDelivered, f.iCursor);
			}
			if (sb.length() > 0) {
				os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			} else if (System.currentTimeMillis() >= lEnd || !m_bRunning) {
				return;
			} else {
				os.write('\n');
			}
			os.flush();
		}
	}

	//--------------------------------------------------------------------------------------------
	// media: /media/vm, /media/greeting, /media/attach, /media/thumb
	//--------------------------------------------------------------------------------------------
	private Reply media(Req r) {
		String[] as = r.sPath.split("/");
		if (as.length == 4 && as[2].equals("vm")) {
			String sExt = as[3].replaceAll("^.*\\.", "");
			Act act = m_hmVoicemail.get(as[3].replaceAll("\\.[a-z0-9]+$", ""));
			if (act == null) {
				return notFound();
			}
			if (act.abAudio != null) {
				return new Reply(200, act.sAudioType, act.abAudio);
			}
			return sExt.equals("amr") ? new Reply(200, "audio/amr", amr(act.iDuration)) : new Reply(200, "audio/wav", wav(act.iDuration));
		}
		if (as.length == 5 && as[2].equals("greeting")) {
			for (Account a : m_hmAccounts.values()) {
				Greeting g = a.sMediaToken.equals(as[3]) ? a.hmGreetings.get(decode(as[4])) : null;
				if (g != null && g.abAudio != null) {
					return new Reply(200, g.sType == null ? "application/octet-stream" : g.sType, g.abAudio);
				}
			}
			return notFound();
		}
		Upload u = as.length == 4 ? m_hmUploads.get(as[3]) : null;
		if (u != null && as[2].equals("attach")) {
			return new Reply(200, u.sMime, u.abData);
		}
		if (u != null && as[2].equals("thumb")) {
			if (u.abThumb == null) {
				u.abThumb = thumbnail(u);
			}
			return new Reply(200, u.sMime.startsWith("image/") && u.abThumb == u.abData ? u.sMime : "image/png", u.abThumb);
		}
		return notFound();
	}

	/** a png of at most 128 pixels a side: the image scaled down, or a grey square */
	private static byte[] thumbnail(Upload u) {
		try {
			BufferedImage img = u.sMime.startsWith("image/") ? ImageIO.read(new ByteArrayInputStream(u.abData)) : null;
			double dScale = img == null ? 1 : Math.min(1.0, 128.0 / Math.max(img.getWidth(), img.getHeight()));
			int iW = img == null ? 64 : Math.max(1, (int) (img.getWidth() * dScale));
			int iH = img == null ? 64 : Math.max(1, (int) (img.getHeight() * dScale));
			BufferedImage imgThumb = new BufferedImage(iW, iH, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = imgThumb.createGraphics();
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(0, 0, iW, iH);
			if (img != null) {
				g.drawImage(img, 0, 0, iW, iH, null);
			}
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(imgThumb, "png", out);
			return out.toByteArray();
		} catch (Exception e) {
			return u.abData;
		}
	}

	/** a WAV (8 kHz, 16 bit, mono) of a falling tone, iSecs long (1 to 10 s) */
	static byte[] wav(int iSecs) {
		int iSamples = 8000 * Math.max(1, Math.min(10, iSecs));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		writeLe(out, 36 + iSamples * 2, 4);
		out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		writeLe(out, 16, 4);
		writeLe(out, 1, 2);
		writeLe(out, 1, 2);
		writeLe(out, 8000, 4);
		writeLe(out, 16000, 4);
		writeLe(out, 2, 2);
		writeLe(out, 16, 2);
		out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		writeLe(out, iSamples * 2, 4);
		for (int i = 0; i < iSamples; i++) {
			writeLe(out, (int) (4000 * Math.sin(2 * Math.PI * (440 - 200.0 * i / iSamples) * i / 8000)), 2);
		}
		return out.toByteArray();
	}

	private static void writeLe(ByteArrayOutputStream out, int iValue, int iBytes) {
		for (int i = 0; i < iBytes; i++) {
			out.write((iValue >> (8 * i)) & 0xff);
		}
	}

	/** an AMR-NB file (12.2 kbit/s frames of silence), iSecs long (1 to 10 s) */
	static byte[] amr(int iSecs) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
		for (int i = 0; i < 50 * Math.max(1, Math.min(10, iSecs)); i++) {
			out.write(0x3c);
			out.writeBytes(new byte[31]);
		}
		return out.toByteArray();
	}

	//--------------------------------------------------------------------------------------------
	// web server: res.json, checkout, pages
	//--------------------------------------------------------------------------------------------
	private Reply web(Req r) {
		switch (r.sPath) {
		case "/m/bcm/android/res.json":
			Reply oReply = json(200, appConfig());
			oReply.bGzip = true;
			return oReply;
		case "/cgi-bin/login":
			return checkout(r);
		case "/faq.html":
			return page("Frequently asked questions", "<h3>What is my business number?</h3><p>A second number that rings on this phone. "
					+ "Callers reach your business; you choose how calls are answered.</p><h3>How long is the free trial?</h3><p>"
					+ TRIAL_DAYS + " days and " + TRIAL_MINUTES + " minutes.</p><h3>Need help?</h3><p>Call " + SUPPORT_NUMBER + ".</p>");
		case "/terms.html":
			return page("Terms of service", "<p>The service gives you a business number for calls and texts. The free trial lasts "
					+ TRIAL_DAYS + " days. Plans renew monthly until cancelled; cancel any time in the app.</p>");
		case "/privacy.html":
			return page("Privacy policy", "<p>We keep your numbers, calls, texts, notes and voicemail to run the service for you and "
					+ "share them with no one.</p>");
		default:
			if (r.sPath.matches("/help/[a-z0-9-]+\\.html")) {
				return page("Help: " + r.sPath.substring(6, r.sPath.length() - 5).replace('-', ' '), "<p>This help video is not available here.</p>");
			}
			return notFound();
		}
	}

	/** the app configuration model/BCMAppConfigsResponse reads */
	private JsonObject appConfig() {
		JsonArray jaOnboarding = new JsonArray();
		jaOnboarding.add("Get a business number on this phone");
		jaOnboarding.add("Answer business calls your way");
		jaOnboarding.add("Keep notes on every customer");
		JsonArray jaHelp = new JsonArray();
		for (String sName : new String[] {"getting-started", "caller-choices"}) {
			jaHelp.add(obj("title", sName.replace('-', ' '), "type", "video", "description", "How to: " + sName.replace('-', ' '),
					"hiresUrl", m_sBase + "/help/" + sName + ".html", "loresUrl", m_sBase + "/help/" + sName + ".html", "resHi", "640x360",
					"resLo", "176x144"));
		}
		return obj("version", obj("minVer", "1.0", "supVer", "1.0", "newVer", "1.0", "newUrl", ""),
				"params", obj("welcomePhone", SUPPORT_NUMBER, "appAvatarUrl", "", "appprice", APP_PRICE, "trialdays", String.valueOf(TRIAL_DAYS),
						"trialminutes", String.valueOf(TRIAL_MINUTES), "callminsurcharge", "", "termsurl", m_sBase + "/terms.html",
						"faqurl", m_sBase + "/faq.html", "unlimitedminutes", false, "maxAgeNewSmsMs", 86400000L,
						"pollingRetryIntervalMs", 43200000L, "pollingIntervalRecentMs", 64800000L, "pollingIntervalFullMs", 86400000L,
						"debugLevel", 1, "defaultcallingopt", 3, "maxCacheSizeMb", 50, "customersupportNumber", SUPPORT_NUMBER),
				"servicetxt", obj("onboarding", jaOnboarding), "helpvideourl", jaHelp, "planinfo", planInfo(), "minuteinfo", minuteInfo(),
				"whatsnewmessage", new JsonArray());
	}

	/** the checkout page: billing is not rebuilt, so it answers unpaid through the AndroidApp bridge */
	private Reply checkout(Req r) {
		Account a = m_hmAccounts.get(digits(r.get("login", "")));
		JsonObject joPlan = findOffer(planInfo(), r.get("planid", ""));
		String sWhat = joPlan == null ? "Unknown plan" : str(joPlan, "title") + ", " + str(joPlan, "pricestring");
		String sMsg = a == null || !a.sPin.equals(r.get("passwd")) ? r.get("badpasswd", "Incorrect Password")
				: "The purchase was not made: payments are not taken here (unpaid).";
		return page("Checkout", "<p>" + esc(sWhat) + "</p>\n<p id=\"msg\">" + esc(sMsg) + "</p>\n"
				+ "<button onclick=\"back()\">Back</button>\n<script>\n"
				+ "function AndroidDoIt(s) { document.getElementById('msg').innerText = s; }\n"
				+ "function back() { if (window.AndroidApp) { AndroidApp.closeWebViewActivity(0); } else { history.back(); } }\n"
				+ "if (window.AndroidApp) { AndroidApp.showToast('unpaid'); }\n</script>");
	}

	//--------------------------------------------------------------------------------------------
	// admin: the phone network's side (stubs/README.md §7)
	//--------------------------------------------------------------------------------------------
	private Account adminAccount(Req r) throws Fail {
		Account a = m_hmAccounts.get(r.get("login", ""));
		for (Account aNum : m_hmAccounts.values()) {
			if (a == null && aNum.sAanum.equals(r.get("to"))) {
				a = aNum;
			}
		}
		if (a == null) {
			throw new Fail(json(404, errorObject(404, "noaccount")));
		}
		return a;
	}

	private Reply admin(Req r) throws Fail {
		switch (r.sPath) {
		case "/admin/call":
			return adminCall(adminAccount(r), r);
		case "/admin/sms":
			return adminSms(adminAccount(r), r);
		case "/admin/texted":
			return adminTexted(r.need("number"));
		case "/admin/state":
			return adminState(adminAccount(r), r.need("state"), r);
		case "/admin/account":
			return adminDump(adminAccount(r));
		default:
			return notFound();
		}
	}

	/** a call to the business number: answered, missed or vmail, with caller-choice digits */
	private Reply adminCall(Account a, Req r) throws Fail {
		String sFrom = r.need("from");
		String sResult = r.get("result", "missed");
		int iDuration = r.getInt("duration", sResult.equals("missed") ? 0 : 30);
		if (!sResult.matches("answered|missed|vmail")) {
			return badRequest();
		}
		if (digits(sFrom).equals(a.sLogin) && a.sOutdialTarget != null && a.hmActs.containsKey(a.sOutdialAid)) {
			// the account's own mobile dials the business number after outdialprep: bridged to the target
			Act act = a.hmActs.get(a.sOutdialAid);
			act.iDuration = iDuration;
			act.sResult = sResult.equals("answered") ? "answered" : "missed";
			act.lUpdated = now();
			a.iUsed += (iDuration + 59) / 60;
			a.sOutdialTarget = null;
			return json(200, obj("aid", act.sAid, "bridged", act.sTNum));
		}
		Act act = newActivity(a, "callin", sFrom, abidOf(a, sFrom, r.get("name"), true));
		act.iDuration = iDuration;
		act.sResult = sResult;
		act.sExt = r.get("ext", "").replaceAll("[^1-9]", "").replaceAll("(?<=.)(?=.)", ",");
		act.sLocation = r.get("location", "");
		String sKey = "bca/1/" + a.iPersonId + "/" + act.sAid;
		String sStart = String.valueOf(act.lStart);
		event(a, "MsgType", "Event", "OpType", "NewCall", "Key", sKey, "CallId", act.sAid, "Starttime", sStart, "Ani", sFrom,
				"Dnis", a.sAanum, "abid", String.valueOf(act.iAbId));
		for (String sDigit : act.sExt.split(",")) {
			if (sDigit.length() > 0) {
				event(a, "MsgType", "Event", "OpType", "Status", "EventType", "102", "EventData", sDigit, "Key", sKey, "CallId", act.sAid,
						"Starttime", sStart, "Ani", sFrom, "Dnis", a.sAanum);
			}
		}
		if (sResult.equals("vmail")) {
			act.sMsgId = a.iPersonId + "." + nextId();
			act.iMsgState = 3;
			act.abAudio = rawBody(r);
			act.sAudioType = r.ex.getRequestHeaders().getFirst("Content-Type");
			m_hmVoicemail.put(act.sMsgId, act);
		} else if (sResult.equals("answered")) {
			a.iUsed += (iDuration + 59) / 60;
		}
		return json(200, obj("aid", act.sAid, "abid", act.iAbId, "msgid", act.sMsgId));
	}

	/** a customer texts the business number; a body is an attachment (name, mime) */
	private Reply adminSms(Account a, Req r) throws Fail {
		String sFrom = r.need("from");
		ArrayList<Upload> alAttach = new ArrayList<>();
		if (rawBody(r) != null) {
			alAttach.add(newUpload(r.get("name", "attachment"), r.get("mime", r.ex.getRequestHeaders().getFirst("Content-Type")), r.abBody));
		}
		int iAbId = abidOf(a, sFrom, null, true);
		JsonObject jo = addSms(a, sFrom, 0, r.get("txt", ""), alAttach, iAbId);
		return json(200, obj("smsid", str(jo, "id"), "abid", iAbId));
	}

	/** the body of an admin call when it is not a form: a voicemail's audio or a text's attachment */
	private static byte[] rawBody(Req r) {
		String sType = String.valueOf(r.ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
		return r.abBody.length == 0 || sType.equals("null") || sType.startsWith("application/x-www-form-urlencoded") ? null : r.abBody;
	}

	private Reply adminTexted(String sNumber) {
		JsonObject jo = obj("number", sNumber);
		JsonArray ja = new JsonArray();
		for (String[] as : m_hmTexted.getOrDefault(sNumber, new ArrayList<>())) {
			jo.addProperty(as[0], as[1]);
			jo.addProperty("text", as[2]);
			ja.add(as[2]);
		}
		jo.add("texts", ja);
		return json(200, jo);
	}

	/** moves the account to a billing state; none of them is paid */
	private Reply adminState(Account a, String sState, Req r) throws Fail {
		switch (sState) {
		case "trial":
			setTrial(a, r.getInt("days", TRIAL_DAYS));
			break;
		case "grace":
			setTrial(a, Math.min(0, r.getInt("days", 0)));
			break;
		case "cancelled":
			acceptOffer(a, "onhold", null);
			a.bJeopardy = false;
			break;
		case "suspended":
			addOnce(a.alHad, a.alHas);
			a.alHas = list("onhold");
			a.alAvail.clear();
			a.bJeopardy = false;
			a.sState = "suspended";
			break;
		case "jeopardy":
			if (!a.bPaid) {
				addOnce(a.alHad, a.alHas);
				a.alHas = list("onhold");
				a.alAvail = ids(planInfo());
				a.sState = "suspended,nonpayment";
			}
			a.bJeopardy = true;
			break;
		case "disabled":
			addOnce(a.alHad, a.alHas);
			a.alHas = list("onhold");
			a.alAvail.clear();
			a.bJeopardy = true;
			a.sState = "deleted,nonpayment";
			break;
		default:
			return badRequest();
		}
		a.alHad.removeAll(a.alHas);
		return json(200, offers(a));
	}

	private Reply adminDump(Account a) {
		JsonObject joGreetings = new JsonObject();
		a.hmGreetings.forEach((sId, g) -> joGreetings.add(sId, obj("version", g.iVersion, "bytes", g.abAudio == null ? 0 : g.abAudio.length)));
		return json(200, obj("login", a.sLogin, "pin", a.sPin, "personid", a.iPersonId, "aanum", a.sAanum, "cid", a.sCid,
				"paid", a.bPaid, "offers", offers(a), "status", status(a), "regid", a.sRegId, "outdial", a.sOutdialTarget,
				"networkout", a.jaNetworkOut, "screening", a.jaScreening, "testcalls", a.jaTestCalls, "applog", a.sAppLog,
				"greetings", joGreetings, "appid", a.sAppId, "prefs", s_gson.toJsonTree(a.hmPrefs), "settings", a.joSettings,
				"events", a.alEvents.size(), "delivered", a.iDelivered));
	}
}
