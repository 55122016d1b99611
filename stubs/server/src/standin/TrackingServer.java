/*
 * A plain stand-in for the tracking service, for runs and tests of the app on this machine.
 * The real service commands the devices, so it is not rebuilt here: this one answers each method
 * the app calls from a small data file (stubs/server/data.txt) and from the state it keeps (sent
 * and deleted voices, commands, the AMIC setting). No device is reached: a command counts as
 * answered one second after it was sent or on its second poll, and an answered REC or HANDREC
 * brings a silent recording from the device as a new voice. It does not convert AMR to MP3.
 *
 * Run from the project folder: java stubs/server/src/standin/TrackingServer.java [port] [datafile]
 * (127.0.0.1, port 8087 and stubs/server/data.txt by default). Tests: TrackingServer.start(0, path).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackingServer {
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final Pattern VOICE_PATH = Pattern.compile("/voice/(\\d+)\\.amr$");
	static final long ANSWER_MILLIS = 1000;
	static final double ADDRESS_KM = 2;

	record User(String name, String password, List<Integer> devices) {
	}

	static class Device {
		int id, model, icon, battery;
		String imei, name, password, iot, amic = "0";
		boolean offline;
		List<Pos> track = new ArrayList<>();
		List<Alarm> alarms = new ArrayList<>();
	}

	/** type 0 LBS, 1 GPS, 2 WIFI; speed 0 is a stop. */
	record Pos(Instant time, double lat, double lng, int course, double speed, int type) {
	}

	record Alarm(Instant time, String text) {
	}

	record Place(String name, double lat, double lng) {
	}

	/** source "1" from the device, "0" sent from the app. */
	record Voice(int id, int device, Instant time, int length, String source, int read, Path file) {
	}

	static class Command {
		int id, device, polls;
		String type, param;
		long sent;
		boolean delivered;
	}

	/** JSON text, nested as it is by obj and arr. */
	record Json(String text) {
		public String toString() {
			return text;
		}
	}

	private final Instant start = Instant.now();
	private final List<User> users = new ArrayList<>();
	private final Map<Integer, Device> devices = new LinkedHashMap<>();
	private final List<Place> places = new ArrayList<>();
	private final List<Voice> voices = new ArrayList<>();
	private final Map<Integer, Command> commands = new LinkedHashMap<>();
	private final Path voiceDir;
	private int nextVoiceId = 1, nextCommandId = 1;
	private HttpServer server;

	private TrackingServer(Path data) throws IOException {
		voiceDir = Files.createTempDirectory("standin-voices");
		load(data);
	}

	public static TrackingServer start(int port, Path data) throws IOException {
		TrackingServer s = new TrackingServer(data);
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.server.createContext("/", s::handle);
		s.server.start();
		return s;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Stops serving and removes the stored voice files. */
	public synchronized void stop() {
		server.stop(0);
		try {
			for (Voice v : voices) {
				Files.deleteIfExists(v.file());
			}
			Files.deleteIfExists(voiceDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8087;
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data.txt");
		TrackingServer s = start(port, data);
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("Stand-in tracking server on http://127.0.0.1:" + s.getPort() + " with " + data);
	}

	private void load(Path data) throws IOException {
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			for (int i = 0; i < f.length; i++) {
				f[i] = f[i].trim();
			}
			switch (f[0]) {
			case "user":
				users.add(new User(f[1], f[2], Arrays.stream(f[3].split(",")).map(id -> Integer.parseInt(id.trim())).toList()));
				break;
			case "device":
				Device d = new Device();
				d.id = Integer.parseInt(f[1]);
				d.imei = f[2];
				d.name = f[3];
				d.model = Integer.parseInt(f[4]);
				d.icon = Integer.parseInt(f[5]);
				d.password = f[6];
				d.battery = Integer.parseInt(f[7]);
				d.offline = f[8].equals("offline");
				d.iot = f[9];
				devices.put(d.id, d);
				break;
			case "pos":
				devices.get(Integer.parseInt(f[1])).track.add(new Pos(at(f[2]), Double.parseDouble(f[3]), Double.parseDouble(f[4]),
						Integer.parseInt(f[5]), Double.parseDouble(f[6]), Integer.parseInt(f[7])));
				break;
			case "alarm":
				devices.get(Integer.parseInt(f[1])).alarms.add(new Alarm(at(f[2]), f[3]));
				break;
			case "place":
				places.add(new Place(f[1], Double.parseDouble(f[2]), Double.parseDouble(f[3])));
				break;
			case "voice":
				int seconds = Integer.parseInt(f[4]);
				addVoice(Integer.parseInt(f[1]), Integer.parseInt(f[2]), at(f[3]), seconds, f[5], Integer.parseInt(f[6]), silence(seconds));
				break;
			default:
				throw new IOException("unknown record in " + data + ": " + line);
			}
		}
		for (Device d : devices.values()) {
			d.track.sort(Comparator.comparing(Pos::time));
		}
		voices.sort(Comparator.comparingInt(Voice::id));
	}

	/** A time given in minutes relative to the server's start. */
	private Instant at(String minutes) {
		return start.plusSeconds(Math.round(Double.parseDouble(minutes) * 60));
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (ex.getRequestMethod().equals("GET")) {
				Matcher m = VOICE_PATH.matcher(path);
				byte[] bytes = null;
				synchronized (this) {
					Voice v = m.find() && m.start() == 0 ? voice(Integer.parseInt(m.group(1))) : null;
					if (v != null) {
						bytes = Files.readAllBytes(v.file());
					}
				}
				send(ex, bytes == null ? 404 : 200, "audio/amr", bytes == null ? new byte[0] : bytes);
				return;
			}
			Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
			Object reply;
			synchronized (this) {
				deliverRecordings();
				reply = call(path.substring(1), p, base);
			}
			send(ex, reply == null ? 404 : 200, "text/plain; charset=utf-8",
					(reply == null ? "unknown method " + path : reply.toString()).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private Object call(String method, Map<String, String> p, String base) throws IOException {
		switch (method) {
		case "Login":
			return login(p);
		case "GetTracking":
			return tracking(p);
		case "GetDeviceStatus":
			return deviceStatus(p);
		case "GetDevicesHistory":
			return history(p);
		case "GetAddressByLatlng":
			return address(p);
		case "GetUrlByDevice":
			Device d = devices.get(num(p, "DeviceID", 0));
			return d == null ? obj("state", 2002) : obj("state", 0, "UrlSIM", d.iot);
		case "SendCommandByAPP":
			return sendCommand(p);
		case "GetResponse":
			return response(p);
		case "GetCommandSet":
			Device c = devices.get(num(p, "DeviceID", 0));
			return c == null ? obj("Code", 0, "List", arr(List.of()))
					: obj("Code", 1, "List", arr(List.of(obj("Command", "AMIC", "Value", c.amic))));
		case "GetVoiceList":
			return voiceList(p, base);
		case "GetVoiceNew":
			return voiceNew(p, base);
		case "SendVoice":
			return sendVoice(p, base);
		case "DelVoice":
			Voice v = voice(num(p, "VoiceID", 0));
			if (v == null) {
				return "0";
			}
			voices.remove(v);
			Files.deleteIfExists(v.file());
			return "1";
		case "VoiceAmr.asmx/Amr2MP3":
			// No conversion: the reply names the MP3 beside the stored AMR.
			String url = p.getOrDefault("url", "").trim();
			Matcher m = VOICE_PATH.matcher(url);
			return m.find() && voice(Integer.parseInt(m.group(1))) != null ? url.substring(0, url.length() - 4) + ".mp3" : "";
		default:
			return null;
		}
	}

	private Json login(Map<String, String> p) {
		String name = p.getOrDefault("Name", "").trim(), pass = p.getOrDefault("Pass", "");
		int type = num(p, "LoginType", 0);
		List<Device> found = type == 1
				? devices.values().stream().filter(d -> d.imei.equals(name) && d.password.equals(pass)).toList()
				: users.stream().filter(u -> u.name().equals(name) && u.password().equals(pass))
						.flatMap(u -> u.devices().stream().map(devices::get)).toList();
		if (found.isEmpty()) {
			return obj("state", 1);
		}
		return obj("state", 0, "loginType", type, "devices",
				arr(found.stream().map(d -> obj("id", d.id, "name", d.name, "imei", d.imei, "model", d.model, "icon", d.icon)).toList()));
	}

	/** The device's latest position at or before now: 1 moving, 2 stopped, 3 offline. */
	private Json tracking(Map<String, String> p) {
		Device d = devices.get(num(p, "DeviceID", 0));
		int i = latest(d);
		if (i < 0) {
			return obj("state", 2002);
		}
		Pos pos = d.track.get(i);
		Instant now = Instant.now();
		return obj("state", 0, "positionTime", format(pos.time(), p), "lat", dec(pos.lat()), "lng", dec(pos.lng()),
				"course", String.valueOf(pos.course()), "speed", dec(pos.speed()), "isStop", pos.speed() == 0 ? 1 : 0,
				"isGPS", pos.type(), "stm", String.valueOf(pos.speed() == 0 ? minutes(stopStart(d, i), now) : 0),
				"offtm", d.offline ? minutes(pos.time(), now) : 0, "battery", d.battery, "status", String.valueOf(status(d, pos)));
	}

	/** Status as "code-speed", and the latest alarm at or before now, if any. */
	private Json deviceStatus(Map<String, String> p) {
		Device d = devices.get(num(p, "DeviceID", 0));
		int i = latest(d);
		if (i < 0) {
			return obj("state", 2002);
		}
		Pos pos = d.track.get(i);
		Alarm last = d.alarms.stream().filter(a -> !a.time().isAfter(Instant.now())).max(Comparator.comparing(Alarm::time)).orElse(null);
		return obj("state", 0, "status", status(d, pos) + "-" + dec(pos.speed()),
				"warnTxt", last == null ? "" : last.text(), "warnTime", last == null ? "" : format(last.time(), p));
	}

	private Json history(Map<String, String> p) {
		Device d = devices.get(num(p, "DeviceID", 0));
		ZoneOffset zone = zone(p.get("TimeZones"));
		Instant from = LocalDateTime.parse(p.getOrDefault("StartTime", "").trim(), TIME).toInstant(zone);
		Instant to = LocalDateTime.parse(p.getOrDefault("EndTime", "").trim(), TIME).toInstant(zone);
		boolean lbs = num(p, "ShowLBS", 0) == 1;
		int max = num(p, "SelectCount", 10000);
		Instant now = Instant.now();
		List<Json> points = new ArrayList<>();
		for (int i = 0; d != null && i < d.track.size() && points.size() < max; i++) {
			Pos pos = d.track.get(i);
			if (pos.time().isBefore(from) || pos.time().isAfter(to) || pos.time().isAfter(now) || pos.type() == 0 && !lbs) {
				continue;
			}
			points.add(obj("pt", format(pos.time(), p), "lat", dec(pos.lat()), "lng", dec(pos.lng()), "c", String.valueOf(pos.course()),
					"s", dec(pos.speed()), "stop", pos.speed() == 0 ? 1 : 0, "g", pos.type(),
					"stm", String.valueOf(pos.speed() == 0 ? minutes(stopStart(d, i), pos.time()) : 0)));
		}
		return points.isEmpty() ? obj("state", 2002) : obj("state", 0, "devices", arr(points));
	}

	/** The name of the nearest place within ADDRESS_KM, else "". */
	private String address(Map<String, String> p) {
		double lat = Double.parseDouble(p.get("Lat")), lng = Double.parseDouble(p.get("Lng"));
		return places.stream().filter(pl -> distanceKm(lat, lng, pl.lat(), pl.lng()) <= ADDRESS_KM)
				.min(Comparator.comparingDouble((Place pl) -> distanceKm(lat, lng, pl.lat(), pl.lng()))).map(pl -> pl.name()).orElse("");
	}

	/** -1 unknown device, -2 offline, -4 no command, else the new command's id. */
	private String sendCommand(Map<String, String> p) {
		Device d = devices.get(num(p, "DeviceID", 0));
		if (d == null) {
			return "-1";
		}
		if (d.offline) {
			return "-2";
		}
		Command c = new Command();
		c.type = p.getOrDefault("CommandType", "").trim();
		if (c.type.isEmpty()) {
			return "-4";
		}
		c.id = nextCommandId++;
		c.device = d.id;
		c.param = p.getOrDefault("Paramter", "").trim();
		c.sent = System.currentTimeMillis();
		if (c.type.equals("AMIC")) {
			d.amic = c.param;
		}
		commands.put(c.id, c);
		return String.valueOf(c.id);
	}

	private Json response(Map<String, String> p) {
		Command c = commands.get(num(p, "CommandID", 0));
		if (c == null) {
			return obj("state", 2002);
		}
		c.polls++;
		return obj("state", 0, "isResponse", answered(c) ? 1 : 0);
	}

	private boolean answered(Command c) {
		return c.polls >= 2 || System.currentTimeMillis() - c.sent >= ANSWER_MILLIS;
	}

	/** An answered REC or HANDREC brings the device's recording (HANDREC: its seconds) as a new voice. */
	private void deliverRecordings() throws IOException {
		for (Command c : commands.values()) {
			if (!c.delivered && (c.type.equals("REC") || c.type.equals("HANDREC")) && answered(c)) {
				c.delivered = true;
				int seconds = c.param.matches("\\d{1,4}") ? Integer.parseInt(c.param) : 10;
				addVoice(nextVoiceId, c.device, Instant.now(), seconds, "1", 0, silence(seconds));
			}
		}
	}

	/** A page of the device's voices, newest first. */
	private Json voiceList(Map<String, String> p, String base) {
		int device = num(p, "DeviceID", 0), page = num(p, "PageNo", 1), size = num(p, "PageCount", 30);
		List<Json> mine = voices.stream().filter(v -> v.device() == device).sorted(Comparator.comparingInt((Voice v) -> -v.id()))
				.map(v -> voiceJson(v, base)).toList();
		int from = (page - 1) * size;
		if (page < 1 || size < 1 || from >= mine.size()) {
			return obj("state", 2002);
		}
		return obj("state", 0, "arr", arr(mine.subList(from, Math.min(from + size, mine.size()))));
	}

	/**
	 * Voices from the device newer than VoiceId, oldest first. Those sent from the app are left
	 * out: the app lists them itself when SendVoice answers.
	 */
	private Json voiceNew(Map<String, String> p, String base) {
		int device = num(p, "DeviceID", 0), after = num(p, "VoiceId", 0);
		List<Json> items = voices.stream().filter(v -> v.device() == device && v.id() > after && v.source().equals("1"))
				.map(v -> voiceJson(v, base)).toList();
		return items.isEmpty() ? obj("state", 2002) : obj("state", 0, "arr", arr(items));
	}

	/** Voice is the recording as hex; it is stored as a voice sent from the app (Source "0"). */
	private Json sendVoice(Map<String, String> p, String base) throws IOException {
		Device d = devices.get(num(p, "DeviceID", 0));
		byte[] bytes;
		try {
			bytes = HexFormat.of().parseHex(p.getOrDefault("Voice", "").trim());
		} catch (IllegalArgumentException e) {
			return obj("state", 1);
		}
		if (d == null || bytes.length == 0) {
			return obj("state", 1);
		}
		Voice v = addVoice(nextVoiceId, d.id, Instant.now(), num(p, "Length", 0), "0", 1, bytes);
		return obj("state", 0, "Path", voiceUrl(base, v));
	}

	private Voice addVoice(int id, int device, Instant time, int length, String source, int read, byte[] bytes) throws IOException {
		Voice v = new Voice(id, device, time, length, source, read, Files.write(voiceDir.resolve(id + ".amr"), bytes));
		voices.add(v);
		nextVoiceId = Math.max(nextVoiceId, id + 1);
		return v;
	}

	private Voice voice(int id) {
		return voices.stream().filter(v -> v.id() == id).findFirst().orElse(null);
	}

	private Json voiceJson(Voice v, String base) {
		return obj("VoiceId", String.valueOf(v.id()), "Path", voiceUrl(base, v), "CreateTime", TIME.format(v.time().atOffset(ZoneOffset.UTC)),
				"Length", String.valueOf(v.length()), "Source", v.source(), "HaveRead", v.read());
	}

	private static String voiceUrl(String base, Voice v) {
		return base + "/voice/" + v.id() + ".amr";
	}

	/** A playable silent AMR file: the header, then one NO_DATA frame (20 ms) a byte. */
	private static byte[] silence(int seconds) {
		byte[] b = new byte[6 + 50 * seconds];
		Arrays.fill(b, (byte) 0x7C);
		System.arraycopy("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 0, b, 0, 6);
		return b;
	}

	/** Index of the device's latest position at or before now, -1 when none. */
	private static int latest(Device d) {
		Instant now = Instant.now();
		int found = -1;
		for (int i = 0; d != null && i < d.track.size() && !d.track.get(i).time().isAfter(now); i++) {
			found = i;
		}
		return found;
	}

	private static int status(Device d, Pos pos) {
		return d.offline ? 3 : pos.speed() > 0 ? 1 : 2;
	}

	/** Time of the first position of the stop that position i belongs to. */
	private static Instant stopStart(Device d, int i) {
		while (i > 0 && d.track.get(i - 1).speed() == 0) {
			i--;
		}
		return d.track.get(i).time();
	}

	private static long minutes(Instant from, Instant to) {
		return Duration.between(from, to).toMinutes();
	}

	/** "+08:00", "-05:30" or "8"; UTC when missing or unreadable. */
	private static ZoneOffset zone(String tz) {
		try {
			tz = tz.trim();
			return ZoneOffset.of(tz.startsWith("+") || tz.startsWith("-") ? tz : "+" + tz);
		} catch (RuntimeException e) {
			return ZoneOffset.UTC;
		}
	}

	private static String format(Instant t, Map<String, String> p) {
		return TIME.format(t.atOffset(zone(p.get("TimeZones"))));
	}

	private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** A number without a trailing ".0": 45, 22.551. */
	private static String dec(double v) {
		return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
	}

	private static int num(Map<String, String> p, String key, int otherwise) {
		String v = p.get(key);
		return v == null || v.isBlank() ? otherwise : Integer.parseInt(v.trim());
	}

	private static Map<String, String> form(String body) {
		Map<String, String> p = new HashMap<>();
		for (String pair : body.split("&")) {
			if (!pair.isEmpty()) {
				String[] kv = pair.split("=", 2);
				p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return p;
	}

	/** A JSON object from name, value pairs: strings are quoted, numbers and Json kept. */
	static Json obj(Object... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			sb.append(i > 0 ? "," : "").append(quote((String) kv[i])).append(':');
			sb.append(kv[i + 1] instanceof String ? quote((String) kv[i + 1]) : String.valueOf(kv[i + 1]));
		}
		return new Json(sb.append('}').toString());
	}

	static Json arr(List<Json> items) {
		StringBuilder sb = new StringBuilder("[");
		for (Json item : items) {
			sb.append(sb.length() > 1 ? "," : "").append(item);
		}
		return new Json(sb.append(']').toString());
	}

	static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\') {
				sb.append('\\').append(ch);
			} else if (ch < 0x20) {
				sb.append(String.format("\\u%04x", (int) ch));
			} else {
				sb.append(ch);
			}
		}
		return sb.append('"').toString();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
