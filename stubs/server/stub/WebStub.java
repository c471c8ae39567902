// A stand-in for the vendor's web server (API under /pro, H5 pages, log host, downloads), written from the
// app's callers; not the vendor's code. JDK only. State is in memory. Run alone: java stub.WebStub [port]
// The mail it sends (check codes) is served at /mail/<address>; -Dstub.appVerCode=N raises the app version it offers,
// -Dstub.appForce=1 makes that update forced.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class WebStub {
	static final int APP_CODE = 1, ADVICE_VERSION = 2, PAGE = 10, SNOOZES = 3;
	static final Object[][] FIRMWARE = {{2, "3.10"}, {1, "1.12"}, {9, "2.15"}, {10, "1.12"}, {3, "1.12"}};
	static final String[] SLEEP_MUSIC = {"Ocean waves", "Birds", "Rain", "Stream", "Night wind"};
	static final String[] CLOCK_MUSIC = {"Morning", "Bells", "Chimes", "Sunrise"};
	static final String[] LANGS = {"zh", "zh_tw", "en", "nl", "fr", "de", "it", "ru", "es"};
	// the factor keys that AnalysisServerImpi stores for a night (as in the app's advice asset, version 1), and their titles
	static final String[] FACTORS = {"sleepDuration", "fallAsleep", "wakeTimes", "deepSleep", "benignSleep", "bedTime", "bodyMove", "sleepEfficiency"};
	static final String[] FACTOR_TITLES = {"Short night", "Long to fall asleep", "Woken often", "Little deep sleep", "Little sound sleep",
			"Late to bed", "Restless body", "Low sleep efficiency"};
	static final long MUSIC_VERSION = (Arrays.hashCode(SLEEP_MUSIC) * 31L + Arrays.hashCode(CLOCK_MUSIC)) & 0xffffffL;

	public final List<String> feedback = new ArrayList<>(), traceLogs = new ArrayList<>(), errorLogs = new ArrayList<>();
	boolean verbose;
	/** An API path (e.g. /data/history) answered with HTTP 503, as when the server is out; "" for none. */
	public volatile String failing = "";
	/** Firmware that devices on the socket server report (device id -> version, e.g. "3.09"), listed with the bound devices. */
	public final Map<String, String> firmware = new java.util.concurrent.ConcurrentHashMap<>();
	final HttpServer server;
	final Map<Integer, Acc> byId = new LinkedHashMap<>();
	final Map<String, Acc> byName = new HashMap<>();
	final Map<String, Integer> sessions = new HashMap<>();
	final Map<String, String> mail = new HashMap<>();
	final Map<String, byte[]> files = new HashMap<>();
	int nextId = 1, nextMsg = 1, nextClock = 1, nextFile = 1;

	static class Acc {
		int id, owner, main;
		String pwd, code, host; // host: the web host it registered at, its region's server
		boolean chosen;
		List<Integer> members = new ArrayList<>();
		Map<String, Object> user = new LinkedHashMap<>(), ext = new LinkedHashMap<>(), aiding = new LinkedHashMap<>(),
				remind = new LinkedHashMap<>(), timing = new LinkedHashMap<>(), timingEnd = new LinkedHashMap<>();
		Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
		TreeMap<Long, Map<String, Object>> clocks = new TreeMap<>(), history = new TreeMap<>(), remarks = new TreeMap<>();
		List<Map<String, Object>> msgs = new ArrayList<>();
		Map<Integer, Integer> rel = new HashMap<>();
		Map<Integer, String> remarkNames = new HashMap<>();
	}

	public static WebStub start(int port) throws IOException {
		return new WebStub(port);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		start(port).verbose = true;
		System.out.println("web stub listening on 127.0.0.1:" + port);
	}

	WebStub(int port) throws IOException {
		files.put("/files/app-" + APP_CODE + ".apk", random("app" + APP_CODE, 32768));
		for (Object[] fw : FIRMWARE) files.put(fwPath(fw), random("fw" + fw[0] + fw[1], 8192));
		for (int i = 1; i <= SLEEP_MUSIC.length; i++) files.put("/files/music/sleep-" + i + ".wav", wav(110 * (i + 1)));
		for (int i = 1; i <= CLOCK_MUSIC.length; i++) files.put("/files/music/clock-" + i + ".wav", wav(220 * (i + 1)));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "web-stub");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange x) throws IOException {
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			String path = x.getRequestURI().getPath(), host = x.getRequestHeaders().getFirst("Host");
			host = "http://" + (host == null ? "127.0.0.1:" + server.getAddress().getPort() : host);
			byte[] body = x.getRequestBody().readAllBytes();
			synchronized (this) {
				if (path.startsWith("/pro/") && path.substring(4).equals(failing)) {
					code = 503;
					out = "unavailable".getBytes(StandardCharsets.UTF_8);
				} else if (path.startsWith("/pro/")) {
					Object r = api(path.substring(4), form(x, body, false), x, host);
					if (r == null) code = 404;
					out = (r == null ? "no such endpoint" : js(r)).getBytes(StandardCharsets.UTF_8);
				} else if (path.startsWith("/log-service/")) {
					if (path.endsWith("log-op.do")) traceLogs.add(form(x, body, true).get("op"));
					else errorLogs.add(new String(body, StandardCharsets.UTF_8));
					out = js(ok(null)).getBytes(StandardCharsets.UTF_8);
				} else if (path.startsWith("/mail/")) {
					String text = mail.get(path.substring(6).toLowerCase());
					out = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
					if (out == null) code = 404;
					type = "text/plain; charset=utf-8";
				} else if (path.startsWith("/files/")) {
					out = files.get(path);
					if (out == null) code = 404;
					type = path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg"
							: path.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
				} else if (path.equals("/rank/rankList.html") || path.equals("/rank/attentionF.html")) {
					out = rank(form(x, new byte[0], true)).getBytes(StandardCharsets.UTF_8);
					type = "text/html; charset=utf-8";
				} else {
					String q = x.getRequestURI().getQuery();
					out = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(path) + "</title></head><body><h1>"
							+ esc(path) + "</h1><p>" + esc(q == null ? "" : q) + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
					type = "text/html; charset=utf-8";
				}
			}
			if (out == null) out = "not found".getBytes();
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		if (verbose) System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " -> " + code);
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, out.length);
		x.getResponseBody().write(out);
		x.close();
	}

	Object api(String ep, Map<String, String> p, HttpExchange x, String host) {
		String name = p.getOrDefault("username", "");
		Acc a = byName.get(name.toLowerCase());
		switch (ep) {
		case "/account/register":
			if (name.isEmpty() || p.getOrDefault("password", "").isEmpty()) return err(1002, "Enter an e-mail and a password");
			if (!p.get("password").equals(p.get("password2"))) return err(1003, "The two passwords differ");
			if (a != null) return err(2001, "This e-mail is already registered");
			a = newAcc(0);
			a.pwd = p.get("password");
			a.host = host;
			a.user.put("email", name);
			a.user.put("nickname", name.split("@")[0]);
			byName.put(name.toLowerCase(), a);
			login(x, a);
			message(a, "Welcome to Pelrerex", "Hello " + a.user.get("nickname") + ", your account " + name + " is ready. Record a night to get your first report.");
			return ok(a.user);
		case "/account/login":
			if (a == null) return err(2002, "");
			if (!a.pwd.equals(p.get("password"))) return err(2003, "");
			login(x, a);
			return ok(loginData(a, p, host));
		case "/account/activate/send":
			if (a != null) return err(2001, "This e-mail is already registered");
			if (!name.contains("@") && !name.matches("\\d{6,15}")) return err(1002, "Not an e-mail address or phone number");
			mail.put(name.toLowerCase(), "Your check code: " + String.format("%06d", new Random().nextInt(1000000)));
			return ok(null);
		case "/account/pwd/forget":
			if (a == null) return err(2002, "No account with this e-mail");
			a.code = String.format("%06d", new Random().nextInt(1000000));
			mail.put(name.toLowerCase(), "Your check code: " + a.code);
			return ok(null);
		case "/account/pwd/reset":
			if (!p.containsKey("code")) break; // signed in: the change below
			if (a == null || !p.get("code").equals(a.code)) return err(2004, "The check code is wrong");
			if (p.getOrDefault("password", "").isEmpty()) return err(1002, "Enter a password");
			a.pwd = p.get("password");
			a.code = null;
			return ok(null);
		case "/version/update/v2":
			return ok(versions(host));
		case "/feedback/upload":
			feedback.add(p.get("lang") + "|" + p.get("email") + "|" + p.get("message"));
			return ok(null);
		case "/data/advicecomment":
			return ok(advice());
		}
		Acc acct = account(x);
		if (acct == null) return err(1001, "Please log in");
		Acc me = byId.get(acct.main);
		switch (ep) {
		case "/account/pwd/reset":
			if (!acct.pwd.equals(p.get("oldPassword"))) return err(2003, "The current password is wrong");
			if (p.getOrDefault("password", "").isEmpty() || !p.get("password").equals(p.get("password2"))) return err(1003, "The two passwords differ");
			acct.pwd = p.get("password");
			return ok(null);
		case "/account/timezone":
			me.ext.put("timezone", num(x.getRequestHeaders().getFirst("S-timezone")));
			return ok(null);
		case "/account/user/edit":
			for (String k : new String[] {"nickname", "gender", "birthday", "height", "weight", "mobile"})
				if (p.containsKey(k)) me.user.put(k, field(k, p.get(k)));
			return ok(me.user);
		case "/account/user/avator": {
			String fn = p.getOrDefault("file#name", "a.jpg"), file = "/files/avatar/" + me.id + "-" + nextFile++ + (fn.toLowerCase().endsWith("png") ? ".png" : ".jpg");
			if (!p.containsKey("file")) return err(1002, "No image");
			files.put(file, p.get("file").getBytes(StandardCharsets.ISO_8859_1));
			me.user.put("avatar", host + file);
			return ok(m("filePath", host + file));
		}
		case "/account/user/ext":
			return ok(me.ext);
		case "/account/user/ext/edit":
			me.ext.putAll(nums(p));
			return ok(me.ext);
		case "/old/member/choose": {
			Acc c = byId.get((int) lng(p.get("memberId")));
			if (c == null || !family(acct).contains(c)) return err(1004, "No such member");
			Object email = acct.user.get("email");
			byId.get(acct.main).user.put("email", "");
			c.user.put("email", email);
			acct.main = c.id;
			acct.chosen = true;
			List<Acc> fam = family(acct);
			fam.remove(c);
			return ok(m("user", c.user, "friends", friends(c), "members", users(fam)));
		}
		case "/old/member/create": {
			if (p.containsKey("memberId")) { // the member gets an account of its own and leaves the family
				Integer id = (int) lng(p.get("memberId"));
				Acc c = byId.get(id);
				if (!acct.members.contains(id) || id == acct.main) return err(1004, "No such member");
				if (!name.contains("@")) return err(1002, "Not an e-mail address");
				if (a != null) return err(2001, "This e-mail is already registered");
				if (p.getOrDefault("password", "").isEmpty() || !p.get("password").equals(p.get("password2"))) return err(1003, "The two passwords differ");
				acct.members.remove(id);
				c.owner = 0;
				c.pwd = p.get("password");
				c.host = host;
				c.chosen = true;
				c.user.put("email", name);
				byName.put(name.toLowerCase(), c);
				return ok(c.user);
			}
			Acc c = newAcc(acct.id);
			for (String k : new String[] {"nickname", "gender", "birthday", "height", "weight"})
				if (p.containsKey(k)) c.user.put(k, field(k, p.get(k)));
			acct.members.add(c.id);
			return ok(c.user);
		}
		case "/old/member/del": {
			Integer id = (int) lng(p.get("memberId"));
			if (!acct.members.contains(id) || id == acct.main) return err(1004, "No such member");
			acct.members.remove(id);
			byId.remove(id);
			return ok(null);
		}
		case "/account/device/info":
			for (Map<String, Object> d : me.devices.values())
				if (firmware.containsKey(d.get("deviceId"))) d.put("deviceVersion", firmware.get(d.get("deviceId")));
			return ok(new ArrayList<>(me.devices.values()));
		case "/account/device/bind": {
			String id = p.getOrDefault("deviceId", "");
			if (id.isEmpty()) return err(1002, "No device id");
			for (Acc o : byId.values())
				if (o != me && device(o, id) != null) return err(3001, "This device is bound to another account");
			Map<String, Object> d = m("deviceType", lng(p.get("deviceType")), "deviceId", id, "deviceName", p.getOrDefault("deviceName", id), "macAddr", p.getOrDefault("macAddr", ""));
			if (p.containsKey("deviceVersion")) d.put("deviceVersion", p.get("deviceVersion"));
			me.devices.put(lng(p.get("deviceType")) == 2 ? "nox" : "ble", d);
			me.user.put("deviceId", id);
			return ok(d);
		}
		case "/account/device/unbind": {
			Map<String, Object> d = device(me, p.get("deviceId"));
			if (d == null || lng(d.get("deviceType")) != lng(p.get("deviceType"))) return err(3002, "This device is not bound");
			me.devices.values().remove(d);
			me.user.put("deviceId", me.devices.isEmpty() ? "" : me.devices.values().iterator().next().get("deviceId"));
			return ok(null);
		}
		case "/account/device/version": {
			Map<String, Object> d = device(me, p.get("deviceId"));
			if (d == null) return err(3002, "This device is not bound");
			d.put("deviceVersion", p.get("deviceVersion"));
			if (p.containsKey("deviceName")) d.put("deviceName", p.get("deviceName"));
			return ok(d);
		}
		case "/account/sleep/aiding": {
			boolean same = lng(p.get("musicVersion")) == MUSIC_VERSION;
			List<Object> clocks = new ArrayList<>();
			List<Long> used = new ArrayList<>();
			for (Map<String, Object> c : me.clocks.values()) {
				Map<String, Object> o = new LinkedHashMap<>(c);
				String bits = Long.toBinaryString(0x100 | lng(c.get("weekday")) & 0x7f);
				List<Object> week = new ArrayList<>();
				for (int i = 1; i <= 8; i++) week.add(bits.charAt(i) - '0');
				o.put("weekday", week);
				clocks.add(o);
				used.add(lng(c.get("musicSeqid")));
			}
			return ok(m("musicVersion", MUSIC_VERSION,
					"allMusicSleep", same ? List.of() : music("sleep", SLEEP_MUSIC, null, host),
					"musicSleep", music("sleep", SLEEP_MUSIC, List.of(lng(me.aiding.get("musicSeqid"))), host),
					"allMusicClock", same ? List.of() : music("clock", CLOCK_MUSIC, null, host),
					"musicClock", music("clock", CLOCK_MUSIC, used, host),
					"alarmClock", clocks, "sleepAiding", me.aiding.isEmpty() ? null : me.aiding));
		}
		case "/account/sleep/aiding/replace":
			me.aiding.putAll(nums(p));
			if (p.containsKey("smartStop")) me.aiding.put("smartStopFlag", num(p.get("smartStop")));
			return ok(null);
		case "/account/sleep/remind":
			return ok(m("remind", me.remind.isEmpty() ? null : me.remind, "timing", me.timing.isEmpty() ? null : me.timing,
					"timingWithEnd", me.timingEnd.isEmpty() ? List.of() : List.of(me.timingEnd)));
		case "/account/sleep/remind/replace":
			me.remind.putAll(nums(p));
			return ok(null);
		case "/account/sleep/timing/replace":
			me.timing.putAll(nums(p));
			return ok(null);
		case "/account/sleep/timing/se/replace":
			me.timingEnd.putAll(nums(p));
			return ok(null);
		case "/account/sleep/clock/repalce": {
			long id = lng(p.get("seqid"));
			boolean fresh = !me.clocks.containsKey(id);
			if (fresh) id = nextClock++;
			Map<String, Object> c = nums(p);
			if (fresh && lng(c.get("cycle")) == 0) c.put("cycle", SNOOZES); // a new alarm may be snoozed this often
			c.put("seqid", id);
			me.clocks.put(id, c);
			return ok(m("seqid", id));
		}
		case "/account/sleep/clock/del":
			return me.clocks.remove(lng(p.get("seqid"))) == null ? err(1004, "No such alarm clock") : ok(null);
		case "/data/history/upload":
		case "/data/remark/upload": {
			boolean hist = ep.startsWith("/data/history");
			Object list = parse(p.getOrDefault(hist ? "historyList" : "remarkList", "[]"));
			if (!(list instanceof List)) return err(1002, "Not a JSON array");
			int n = 0;
			Map<String, Object> fresh = null;
			for (Object o : (List<?>) list) {
				@SuppressWarnings("unchecked") Map<String, Object> rec = (Map<String, Object>) o, key = hist ? (Map<String, Object>) rec.get("summary") : rec;
				if (key == null) return err(1002, "A record has no summary");
				Acc owner = byId.get((int) lng(hist ? key.getOrDefault("memberId", me.id) : p.get("memberId")));
				if (owner == null || !family(acct).contains(owner)) return err(4001, "Not your member");
				// the app's download rewrites both motion arrays of every analysis on a page, so both must be there
				if (hist && rec.get("analysis") instanceof Map) {
					@SuppressWarnings("unchecked") Map<String, Object> an = (Map<String, Object>) rec.get("analysis");
					an.putIfAbsent("motionDensityArray", List.of());
					an.putIfAbsent("motionIntensityArray", List.of());
				}
				if (hist && owner == me && !me.history.containsKey(lng(key.get("startTime")))) fresh = key;
				(hist ? owner.history : owner.remarks).put(lng(key.get("startTime")), rec);
				n++;
			}
			if (fresh != null && me.history.lastKey() == lng(fresh.get("startTime"))) advise(me, fresh, host);
			return ok(m("count", n));
		}
		case "/data/history/count":
		case "/data/history":
		case "/data/remark": {
			boolean hist = ep.startsWith("/data/history");
			Acc owner = byId.get((int) lng(p.get(hist ? "userId" : "memberId")));
			if (owner == null || !family(acct).contains(owner) && !Integer.valueOf(4).equals(me.rel.get(owner.id)))
				return err(4001, "No access to this user's data");
			long from = lng(p.get("startTime")), to = lng(p.getOrDefault("endTime", "" + Long.MAX_VALUE));
			List<Object> recs = from > to ? new ArrayList<>() : new ArrayList<>((hist ? owner.history : owner.remarks).subMap(from, true, to, true).values());
			if (ep.endsWith("count")) return ok(m("count", recs.size()));
			if (lng(p.get("order")) != 1) Collections.reverse(recs);
			int page = (int) Math.max(1, lng(p.get("page"))), first = Math.min(recs.size(), (page - 1) * PAGE);
			return ok(m("recordCount", recs.size(), "totalPages", (recs.size() + PAGE - 1) / PAGE, "targetPage", page,
					"recordList", recs.subList(first, Math.min(recs.size(), first + PAGE))));
		}
		case "/account/user/search": {
			if (a == null) return err(2002, "No user with this e-mail");
			Acc t = byId.get(a.main);
			List<Object> devs = new ArrayList<>();
			for (Map<String, Object> d : t.devices.values()) devs.add(m("deviceType", d.get("deviceType"), "deviceId", d.get("deviceId"), "deviceVersion", d.get("deviceVersion")));
			return ok(m("relationship", relation(me, t), "userInfo", view(me, t), "devices", devs));
		}
		case "/account/friend/request/v2": {
			if (a == null) return err(2002, "No user with this e-mail");
			Acc t = byId.get(a.main);
			if (t == me) return err(5001, "You cannot follow yourself");
			if (relation(me, t) == 4) return err(5002, "You already follow this user");
			me.rel.put(t.id, 1);
			message(t, "New follow request", me.user.get("nickname") + " (" + me.user.get("email") + ") asks to follow your sleep reports.");
			return ok(null);
		}
		case "/account/friend/del": {
			Integer id = (int) lng(p.get("friendUserId"));
			if (!Integer.valueOf(4).equals(me.rel.get(id))) return err(5003, "You do not follow this user");
			me.rel.put(id, 5);
			return ok(null);
		}
		case "/account/friend/request/list": {
			List<Object> list = new ArrayList<>();
			for (Acc o : byId.values())
				if (Integer.valueOf(1).equals(o.rel.get(me.id))) {
					Map<String, Object> u = view(me, o);
					u.put("relationship", 2);
					list.add(u);
				}
			return ok(list);
		}
		case "/account/friend/agree":
		case "/account/friend/ignore": {
			Acc o = byId.get((int) lng(p.get("friendUserId")));
			if (o == null || !Integer.valueOf(1).equals(o.rel.get(me.id))) return err(5004, "No such request");
			boolean agree = ep.endsWith("agree");
			o.rel.put(me.id, agree ? 4 : 3);
			if (agree) message(o, "Request accepted", me.user.get("nickname") + " accepted your follow request.");
			return ok(null);
		}
		case "/account/friend/remark": {
			Integer id = (int) lng(p.get("friendUserId"));
			if (!byId.containsKey(id)) return err(2002, "No such user");
			me.remarkNames.put(id, p.getOrDefault("remarkName", ""));
			return ok(view(me, byId.get(id)));
		}
		case "/message/list": {
			int off = (int) Math.min(me.msgs.size(), Math.max(0, lng(p.get("offset")))), end = (int) Math.min(me.msgs.size(), off + Math.max(1, lng(p.getOrDefault("limit", "20"))));
			return ok(m("offset", end, "list", new ArrayList<>(me.msgs.subList(off, end))));
		}
		}
		return null;
	}

	Map<String, Object> loginData(Acc a, Map<String, String> p, String host) {
		Acc me = byId.get(a.main);
		long newest = lng(p.get("newestMsgId")), unread = me.msgs.stream().filter(mm -> lng(mm.get("id")) > newest).count(), requests = 0;
		for (Acc o : byId.values()) if (Integer.valueOf(1).equals(o.rel.get(me.id))) requests++;
		Map<String, Object> d = m("unReadMessage", unread, "unReadFriendRequest", requests,
				"system", m("sleepSystem", "true", "chunyu", "true", "wenjuan", host + "/wenjuan/index.html", "adviceCommentVersion", "" + ADVICE_VERSION),
				"serverInfo", m("api", a.host));
		List<Acc> fam = family(a);
		d.put("fistLogin2", !a.chosen && fam.size() > 1);
		if (!a.chosen && fam.size() > 1) d.put("members", users(fam));
		else {
			fam.remove(me);
			d.putAll(m("user", me.user, "userExt", me.ext, "friends", friends(me), "members", users(fam), "thirdPlatform", List.of()));
		}
		return d;
	}

	Acc newAcc(int owner) {
		Acc a = new Acc();
		a.id = a.main = nextId++;
		a.owner = owner;
		a.user.putAll(m("userId", a.id, "memberId", a.id, "email", "", "nickname", "", "gender", 0, "height", 0, "weight", 0, "birthday", "", "mobile", "", "avatar", "", "deviceId", ""));
		a.ext.putAll(m("temperatureType", 1, "heightType", 1, "weightType", 1, "timeType", 24, "sleepFlag", 0, "wifiName", ""));
		byId.put(a.id, a);
		return a;
	}

	void login(HttpExchange x, Acc a) {
		String sid = UUID.randomUUID().toString().replace("-", ""), rem = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, a.id);
		sessions.put(rem, a.id);
		x.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/; HttpOnly");
		x.getResponseHeaders().add("Set-Cookie", "remember=" + rem + "; Path=/; Max-Age=2592000");
	}

	Acc account(HttpExchange x) {
		String c = x.getRequestHeaders().getFirst("Cookie");
		for (String kv : c == null ? new String[0] : c.split(";")) {
			String[] t = kv.trim().split("=", 2);
			if (t.length == 2 && (t[0].equals("sid") || t[0].equals("remember")) && sessions.containsKey(t[1])) return byId.get(sessions.get(t[1]));
		}
		return null;
	}

	List<Acc> family(Acc a) {
		List<Acc> l = new ArrayList<>(List.of(a));
		for (int id : a.members) l.add(byId.get(id));
		return l;
	}

	static List<Object> users(List<Acc> l) {
		List<Object> r = new ArrayList<>();
		for (Acc a : l) r.add(a.user);
		return r;
	}

	Map<String, Object> view(Acc viewer, Acc u) {
		Map<String, Object> v = new LinkedHashMap<>(u.user);
		v.put("remarkName", viewer.remarkNames.getOrDefault(u.id, ""));
		return v;
	}

	List<Object> friends(Acc me) {
		List<Object> l = new ArrayList<>();
		for (Map.Entry<Integer, Integer> e : me.rel.entrySet())
			if (e.getValue() == 4 && byId.containsKey(e.getKey())) l.add(view(me, byId.get(e.getKey())));
		return l;
	}

	static int relation(Acc me, Acc t) {
		Integer r = me.rel.get(t.id);
		return r != null && r != 0 ? r : Integer.valueOf(1).equals(t.rel.get(me.id)) ? 2 : 0;
	}

	void message(Acc to, String description, String content) {
		to.msgs.add(0, m("id", nextMsg++, "type", 100, "contentStatus", 2, "content", content, "description", description, "pic", "",
				"createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
	}

	/**
	 * The friends ranking of the session's user by the score of each friend's newest night, each row a link to the
	 * app's JS bridge; with no session or no friends, a button to find one.
	 */
	String rank(Map<String, String> q) {
		Integer id = sessions.get(q.getOrDefault("sid", ""));
		StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Ranking</title></head><body><ol>");
		List<Object[]> rows = new ArrayList<>();
		for (Object f : id == null ? List.of() : friends(byId.get(byId.get(id).main))) {
			@SuppressWarnings("unchecked") Map<String, Object> u = (Map<String, Object>) f;
			Acc fa = byId.get((int) lng(u.get("userId")));
			@SuppressWarnings("unchecked") Map<String, Object> night = fa.history.isEmpty() ? Map.of() : (Map<String, Object>) fa.history.lastEntry().getValue().get("summary");
			String name = String.valueOf("".equals(u.get("remarkName")) ? u.get("nickname") : u.get("remarkName"));
			long minutes = lng(night.get("recordCount")) * lng(night.get("timeStep")) / 60;
			rows.add(new Object[] {lng(night.get("score")), fa.id, lng(night.get("startTime")), name, minutes});
		}
		rows.sort((r1, r2) -> r1[0].equals(r2[0]) ? Long.compare((Long) r2[4], (Long) r1[4]) : Long.compare((Long) r2[0], (Long) r1[0]));
		for (Object[] r : rows)
			b.append("<li><a href=\"javascript:pelrerex.rankInfo('").append(r[1]).append("','").append(r[2]).append("')\">").append(esc((String) r[3]))
					.append("</a> score ").append(r[0]).append(", ").append((Long) r[4] / 60).append(" h ").append((Long) r[4] % 60).append(" min</li>");
		if (rows.isEmpty()) b.append("</ol><p>Follow a friend to compare your sleep.</p><button onclick=\"pelrerex.attentionFriend()\">Find a friend</button>");
		else b.append("</ol>");
		return b.append("</body></html>").toString();
	}

	/** A knowledge message on the newest night, its advice page on the H5 host. */
	void advise(Acc to, Map<String, Object> summary, String host) {
		long start = lng(summary.get("startTime")), score = lng(summary.get("score"));
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		String day = f.format(new Date((start + lng(summary.get("timezone"))) * 1000));
		message(to, "Advice on your night of " + day, host + "/advice/night.html?startTime=" + start + "&score=" + score);
		Map<String, Object> msg = to.msgs.get(0);
		msg.put("type", 1);
		msg.put("contentStatus", 4);
	}

	static Map<String, Object> device(Acc a, Object id) {
		for (Map<String, Object> d : a.devices.values()) if (d.get("deviceId").equals(id)) return d;
		return null;
	}

	Map<String, Object> versions(String host) {
		List<Object> devs = new ArrayList<>();
		for (Object[] fw : FIRMWARE) {
			String descr = "Firmware " + fw[1] + " for device type " + fw[0];
			devs.add(m("devType", fw[0], "devVer", fw[1], "descr", descr, "url", host + fwPath(fw), "crcBin", crc(files.get(fwPath(fw))),
					"crcDes", crc(descr.getBytes(StandardCharsets.UTF_8)), "forcedVer", "0"));
		}
		int app = Integer.getInteger("stub.appVerCode", APP_CODE);
		String apk = "/files/app-" + app + ".apk", name = "1." + (app - 1);
		files.computeIfAbsent(apk, k -> random("app" + app, 32768));
		return m("newestApp", m("appVerCode", app, "appVerName", name, "descr", "Version " + name, "url", host + apk, "force", Integer.getInteger("stub.appForce", 0)),
				"deviceVersions", devs);
	}

	List<Object> music(String kind, String[] names, List<Long> only, String host) {
		List<Object> l = new ArrayList<>();
		for (int i = 1; i <= names.length; i++) {
			String path = "/files/music/" + kind + "-" + i + ".wav";
			if (only == null || only.contains((long) i))
				l.add(m("seqid", i, "name", names[i - 1], "format", "wav", "filePath", host + path, "size", files.get(path).length));
		}
		return l;
	}

	static Map<String, Object> advice() {
		Map<String, Object> d = m("version", ADVICE_VERSION);
		for (String lang : LANGS) {
			Map<String, Object> set = new LinkedHashMap<>();
			for (String period : new String[] {"day", "night", "week", "month"}) {
				Map<String, Object> c = m("name", "Comment_" + period);
				for (String grade : new String[] {"wonderful", "good", "normal", "poor", "risks"})
					c.put(grade, List.of("Your " + period + " of sleep was " + grade + ".", "Sleep this " + period + ": " + grade + " (" + lang + ")."));
				set.put("Comment_" + period, c);
			}
			for (int i = 0; i < FACTORS.length; i++) {
				String t = FACTOR_TITLES[i];
				set.put(FACTORS[i], m("name", FACTORS[i], "title", t, "advices", List.of("Work on this: " + t.toLowerCase() + "."), "advicesTitle", "Advice",
						"factor", "Causes of " + t.toLowerCase(), "factorTitle", "Factor", "risks", List.of("Tiredness from " + t.toLowerCase()),
						"risksTitle", "Risks", "what", t + " costs sleep score.", "whatTitle", "What is it", "iconUrl", ""));
			}
			d.put(lang + "Advices", set);
		}
		return d;
	}

	// ---- plumbing: forms, JSON, generated files
	static Map<String, String> form(HttpExchange x, byte[] body, boolean decodeAll) {
		Map<String, String> p = new LinkedHashMap<>();
		String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
		if (ct.startsWith("multipart/") && b.find()) {
			for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(b.group(1)))) {
				int h = part.indexOf("\r\n\r\n");
				Matcher n = Pattern.compile("name=\"([^\"]*)\"(; *filename=\"([^\"]*)\")?").matcher(h < 0 ? "" : part.substring(0, h));
				if (!n.find()) continue;
				String v = part.substring(h + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
				p.put(n.group(1), n.group(3) != null ? v : new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				if (n.group(3) != null) p.put(n.group(1) + "#name", n.group(3));
			}
			return p;
		}
		String q = x.getRequestURI().getRawQuery();
		for (String kv : ((q == null ? "" : q + "&") + new String(body, StandardCharsets.UTF_8)).split("&")) {
			int i = kv.indexOf('=');
			if (i <= 0) continue;
			String k = kv.substring(0, i), v = kv.substring(i + 1);
			// only values the app URL-encodes itself are decoded; JSON and passwords are taken raw
			if (decodeAll || k.equals("nickname") || k.equals("message") || k.equals("remarkName"))
				try {
					v = URLDecoder.decode(v, "UTF-8");
				} catch (Exception ignored) {
				}
			p.put(k, v);
		}
		return p;
	}

	static Map<String, Object> nums(Map<String, String> p) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : p.entrySet()) r.put(e.getKey(), num(e.getValue()));
		return r;
	}

	/** A profile field as stored: the birthday as a date-time (the app reads the part before the space). */
	static Object field(String k, String v) {
		return k.equals("birthday") && v.matches("\\d{4}-\\d{2}-\\d{2}") ? v + " 00:00:00" : num(v);
	}

	static Object num(String v) {
		return v != null && v.matches("-?(0|[1-9]\\d{0,17})") ? (Object) Long.valueOf(v) : v;
	}

	static long lng(Object o) {
		try {
			return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(String.valueOf(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
		return r;
	}

	static Map<String, Object> ok(Object data) {
		return m("status", 0, "msg", "", "data", data);
	}

	static Map<String, Object> err(int status, String msg) {
		return m("status", status, "msg", msg);
	}

	static String js(Object o) {
		StringBuilder b = new StringBuilder();
		if (o instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				if (e.getValue() != null) b.append(b.length() == 0 ? "{" : ",").append(js(String.valueOf(e.getKey()))).append(':').append(js(e.getValue()));
			return b.length() == 0 ? "{}" : b.append('}').toString();
		}
		if (o instanceof Collection) {
			for (Object e : (Collection<?>) o) b.append(b.length() == 0 ? "[" : ",").append(js(e));
			return b.length() == 0 ? "[]" : b.append(']').toString();
		}
		if (!(o instanceof String)) return String.valueOf(o);
		b.append('"');
		for (char c : ((String) o).toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}

	static Object parse(String s) {
		int[] i = {0};
		return val(s, i);
	}

	static Object val(String s, int[] i) {
		while (s.charAt(i[0]) <= ' ') i[0]++;
		char c = s.charAt(i[0]);
		if (c == '{' || c == '[') {
			Map<String, Object> obj = new LinkedHashMap<>();
			List<Object> arr = new ArrayList<>();
			i[0]++;
			while (true) {
				while (s.charAt(i[0]) <= ' ' || s.charAt(i[0]) == ',') i[0]++;
				if (s.charAt(i[0]) == (c == '{' ? '}' : ']')) {
					i[0]++;
					return c == '{' ? obj : arr;
				}
				if (c == '[') arr.add(val(s, i));
				else {
					String k = (String) val(s, i);
					while (s.charAt(i[0]) != ':') i[0]++;
					i[0]++;
					obj.put(k, val(s, i));
				}
			}
		}
		if (c == '"') {
			StringBuilder b = new StringBuilder();
			for (i[0]++; (c = s.charAt(i[0]++)) != '"'; b.append(c))
				if (c == '\\') {
					c = s.charAt(i[0]++);
					if (c == 'u') {
						c = (char) Integer.parseInt(s.substring(i[0], i[0] + 4), 16);
						i[0] += 4;
					} else c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
				}
			return b.toString();
		}
		int from = i[0];
		while (i[0] < s.length() && "+-.eE0123456789truefalsn".indexOf(s.charAt(i[0])) >= 0) i[0]++;
		String t = s.substring(from, i[0]);
		if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
		if (t.equals("null")) return null;
		return t.matches("-?\\d{1,18}") ? (Object) Long.valueOf(t) : Double.valueOf(t);
	}

	static String fwPath(Object[] fw) {
		return "/files/fw-" + fw[0] + "-" + fw[1] + ".bin";
	}

	static long crc(byte[] b) {
		CRC32 c = new CRC32();
		c.update(b);
		return c.getValue();
	}

	static byte[] random(String seed, int len) {
		byte[] b = new byte[len];
		new Random(seed.hashCode()).nextBytes(b);
		return b;
	}

	static byte[] wav(int hz) {
		int n = 3 * 8000;
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
		for (int i = 0; i < n; i++) b.put((byte) (128 + 90 * Math.sin(2 * Math.PI * hz * i / 8000)));
		return b.array();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
