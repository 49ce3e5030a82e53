// Stand-in for the SCADA server: a small HTTPS server (self-signed certificate made at start, Basic
// authentication, device PINs) answering the mobile client's REST calls from ScadaSystem state.
package scadastub;

import com.sun.net.httpserver.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;
import org.json.JSONArray;
import org.json.JSONObject;
import scadastub.ScadaSystem.Fail;

public class ScadaStubServer {
	static final String PREFIX = "/mobile/service.svc/v1/";
	private final HttpsServer http;
	private final JSONObject data;
	private final Map<String, ScadaSystem> systems = new LinkedHashMap<>();   // lower-case name -> system
	private final Map<String, JSONObject> devices = new HashMap<>();          // DeviceID -> {pin, mustChange, fails}

	public static ScadaStubServer start(int port, File dataFile) throws Exception { return new ScadaStubServer(port, dataFile); }

	private ScadaStubServer(int port, File dataFile) throws Exception {
		data = new JSONObject(Files.readString(dataFile.toPath()));
		for (JSONObject s : ScadaSystem.list(data.getJSONArray("systems"))) {
			ScadaSystem y = new ScadaSystem(s, System.currentTimeMillis());
			systems.put(y.name.toLowerCase(), y);
		}
		http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
		http.createContext("/", this::handle);
		http.start();
	}

	/** A self-signed key pair made by the JDK's keytool in a temporary PKCS12 store. */
	private static SSLContext selfSigned() throws Exception {
		File f = File.createTempFile("scadastub", ".p12");
		f.delete();
		try {
			Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
					"-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
					"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", f.getPath(),
					"-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes());
			if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(f)) { ks.load(in, "changeit".toCharArray()); }
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			kmf.init(ks, "changeit".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
			ssl.init(kmf.getKeyManagers(), null, null);
			return ssl;
		} finally {
			f.delete();
		}
	}

	public int getPort() { return http.getAddress().getPort(); }

	public void stop() { http.stop(0); }

	private synchronized void handle(HttpExchange x) throws IOException {
		int code = 200;
		String type = "application/json";
		byte[] out;
		try {
			Object r = route(x, new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			out = r instanceof byte[] ? (byte[]) r : r.toString().getBytes(StandardCharsets.UTF_8);
			type = r instanceof byte[] ? "image/png" : r instanceof String ? "text/plain" : type;
		} catch (Exception e) {   // Fail: its status; anything else: an unreadable request
			code = e instanceof Fail ? ((Fail) e).code : 400;
			out = e.getMessage() == null ? new byte[0] : e.getMessage().getBytes(StandardCharsets.UTF_8);
			type = "text/plain";
		}
		if (code == 401) x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"SCADA\"");
		x.getResponseHeaders().add("Content-Type", type);
		x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		x.getResponseBody().write(out);
		x.close();
	}

	/** Routes on the raw path: PREFIX + admin/... or PREFIX + {system}/{resource}[/...]. */
	private Object route(HttpExchange x, String body) throws Exception {
		String raw = x.getRequestURI().getRawPath(), m = x.getRequestMethod();
		if (!raw.toLowerCase().startsWith(PREFIX)) throw new Fail(404);
		String[] s = raw.substring(PREFIX.length()).split("/", -1);
		Headers h = x.getRequestHeaders();
		if (s[0].equalsIgnoreCase("admin")) return admin(String.join("/", Arrays.copyOfRange(s, 1, s.length)).toLowerCase(), m, h, body);
		ScadaSystem y = systems.get(ScadaSystem.dec(s[0]).toLowerCase());
		if (y == null) throw new Fail(404);
		JSONObject u = auth(h, y.name);
		String user = u.getString("name"), res = s.length > 1 ? s[1].toLowerCase() : "", o = s.length > 2 ? ScadaSystem.dec(s[2]) : "";
		boolean ctl = u.optBoolean("control", true), post = m.equals("POST");
		Map<String, String> q = ScadaSystem.params(x.getRequestURI().getRawQuery(), "&");
		switch (res) {
			case "versioninfo": return y.versionInfo();
			case "browse": return y.browse(o, false, ctl);
			case "browsechildren": return y.browse(o, true, ctl);
			case "alarms": return post ? y.alarmAction(Arrays.copyOfRange(s, 2, s.length), body, user) : y.alarmList(o);
			case "events": return y.events(ScadaSystem.params(s[s.length - 1], ";"));
			case "trend": return y.trend(q);
			case "basicmimic":   // as written the mimic name comes in the query
				o = q.getOrDefault("obj", o);
				return o.isEmpty() ? y.mimics() : y.mimic(y.obj(o));
			case "getobjectbrowsedetails": return y.view(y.obj(o), ctl);
			case "icon.png": return icon(y, o);
			case "status": return y.status(o);
			case "method":   // method/{control|refresh}[.domain][/value]/O
				if (s.length < 4) throw new Fail(404);
				String verb = o.toLowerCase().replaceAll("\\..*", ""), obj = ScadaSystem.dec(s[s.length - 1]);
				if (verb.equals("refresh")) return y.refresh(obj, user);
				if (!verb.equals("control")) throw new Fail(404);
				return post ? y.control(obj, o.toLowerCase().replaceAll("^[^.]*\\.?", ""), s.length > 4 ? ScadaSystem.dec(s[3]) : null, body, user, ctl)
						: y.controlInfo(obj, ctl);
			case "invokeusermethod": return y.userMethod(o, new JSONObject(body), user);
			case "searchdb": return y.search(new JSONObject(body), ctl);
			case "location": return y.location(new JSONObject(body), user);
			case "queries": return o.isEmpty() ? y.queries() : y.table(o);
			default: throw new Fail(404);
		}
	}

	/** admin/servers; admin/pin (200 = PINs supported, else 404); admin/device/pin GET validate, PUT change. */
	private Object admin(String path, String m, Headers h, String body) throws Exception {
		if (path.equals("servers")) {
			JSONArray a = new JSONArray();
			for (ScadaSystem y : systems.values()) a.put(y.setting());
			return a;
		}
		if (!data.optBoolean("pinSupport", true) || !path.equals("pin") && !path.equals("device/pin")) throw new Fail(404);
		if (path.equals("pin")) return new JSONObject();
		String id = Objects.toString(h.getFirst("DeviceID"), ""), pin = Objects.toString(h.getFirst("AccessPin"), "");
		JSONObject pins = data.getJSONObject("devicePins"), d = devices.get(id);
		if (d == null) devices.put(id, d = new JSONObject(pins.getJSONObject(pins.has(id) ? id : "*").toString()));
		int max = data.optInt("maxPinTries", 5), fails = d.optInt("fails");
		if (m.equals("PUT")) {   // body {"OldPin","NewPin"}; reply plain text true/false
			JSONObject b = new JSONObject(body);
			boolean ok = fails < max && b.optString("OldPin", pin).equals(d.getString("pin")) && b.optString("NewPin").matches("\\d{4,8}");
			if (ok) d.put("pin", b.optString("NewPin")).put("mustChange", false);
			return String.valueOf(ok);
		}
		if (fails < max) d.put("fails", fails = pin.equals(d.getString("pin")) ? 0 : fails + 1);
		// Result: 1 right, 2 right but must be changed, 3 locked after maxPinTries wrong tries, 0 wrong
		return new JSONObject().put("Result", fails >= max ? 3 : fails > 0 ? 0 : d.optBoolean("mustChange") ? 2 : 1);
	}

	/** Basic authentication against the data file's users: 401 bad credentials, 403 system not allowed to the user. */
	private JSONObject auth(Headers h, String system) throws Exception {
		String a = Objects.toString(h.getFirst("Authorization"), "");
		String[] up = new String(Base64.getMimeDecoder().decode(a.replaceFirst("(?i)^Basic ", "").trim()), StandardCharsets.UTF_8).split(":", 2);
		for (JSONObject u : ScadaSystem.list(data.getJSONArray("users"))) {
			if (up.length < 2 || !u.getString("name").equals(up[0]) || !u.getString("password").equals(up[1])) continue;
			if (u.has("systems") && !u.getJSONArray("systems").toString().contains("\"" + system + "\"")) throw new Fail(403);
			return u;
		}
		throw new Fail(401);
	}

	/** icon.png/{type}: a PNG disc coloured by the type name, for the object types of the system. */
	private static byte[] icon(ScadaSystem y, String type) throws Exception {
		if (y.objs.values().stream().noneMatch(o -> type.equals(o.optString("type")))) throw new Fail(404);
		BufferedImage b = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = b.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB((type.hashCode() & 255) / 255f, 0.6f, 0.8f)));
		g.fillOval(2, 2, 28, 28);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(b, "png", o);
		return o.toByteArray();
	}

	/** Arguments: [port, default 8443] [data file, default stubs/server/scada-data.json]. */
	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		ScadaStubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443, new File(args.length > 1 ? args[1] : "stubs/server/scada-data.json"));
		StringBuilder b = new StringBuilder("\nUsers (user/password):");
		for (JSONObject u : ScadaSystem.list(s.data.getJSONArray("users"))) b.append(" ").append(u.get("name")).append("/").append(u.get("password"));
		System.out.println("SCADA stand-in on https://127.0.0.1:" + s.getPort() + PREFIX + "\nApp: host address localhost:" + s.getPort()
				+ " (device/emulator: adb reverse tcp:" + s.getPort() + " tcp:" + s.getPort() + "), self-signed certificate ON\nSystems: "
				+ s.systems.values().stream().map(y -> y.name).toList() + b + "\nDevice PIN: " + s.data.getJSONObject("devicePins").getJSONObject("*").get("pin") + "\nCtrl-C stops.");
	}
}
