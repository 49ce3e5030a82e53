// Stand-in for the SCADA server: the in-memory state of one SCADA system (object tree, alarms, events,
// history rules, mimics, queries) loaded from the data file, and every reply computed from it.
package scadastub;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.regex.Pattern;
import org.json.*;

class ScadaSystem {
	/** Ends a request with this HTTP status. */
	@SuppressWarnings("serial")
	static class Fail extends RuntimeException {
		final int code;
		Fail(int code) { super("HTTP " + code); this.code = code; }
	}

	final String name;
	final JSONObject cfg;
	final Map<String, JSONObject> objs = new LinkedHashMap<>();   // full name -> tree node (+ full, parent, t = last change)
	final List<JSONObject> alarms = new ArrayList<>(), events = new ArrayList<>();
	final Map<String, Long> disabled = new HashMap<>();            // object -> alarms disabled until (ms)
	final Map<String, JSONObject> locations = new LinkedHashMap<>();
	long version = 1, ids;

	ScadaSystem(JSONObject cfg, long t0) throws Exception {
		this.cfg = cfg;
		name = cfg.getString("name");
		load(cfg.getJSONArray("tree"), "", t0);
		for (String k : new String[] {"alarms", "events"})
			for (JSONObject e : list(cfg.optJSONArray(k))) {
				e.put("id", k.substring(0, 1).toUpperCase() + "-" + ++ids).put("t", t0 - e.optLong("ago") * 60000);
				(k.equals("alarms") ? alarms : events).add(e);
			}
	}

	private void load(JSONArray a, String parent, long t0) throws Exception {
		for (JSONObject o : list(a)) {
			String full = parent.isEmpty() ? o.getString("name") : parent + "." + o.getString("name");
			objs.put(full, o.put("full", full).put("parent", parent).put("t", t0 - o.optLong("ago", 60) * 60000));
			load(o.optJSONArray("children"), full, t0);
		}
	}

	static List<JSONObject> list(JSONArray a) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) l.add(a.getJSONObject(i));
		return l;
	}

	static JSONObject j(Object... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	static long now() { return System.currentTimeMillis(); }
	static String ts(long ms) { return Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString(); }
	static String dec(String s) { return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); }
	static String num(double d) { return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString(); }
	static boolean under(String n, String base) { return base.isEmpty() || n.equals(base) || n.startsWith(base + "."); }
	static String parent(String n) { return n.contains(".") ? n.substring(0, n.lastIndexOf('.')) : ""; }
	static String severity(int p) { return p >= 750 ? "Critical" : p >= 500 ? "High" : p >= 250 ? "Medium" : "Low"; }
	static String colour(int p) { return p >= 750 ? "#C00000" : p >= 500 ? "#FF0000" : p >= 250 ? "#FF8000" : "#000000"; }

	/** "a=1;b=2" (or '&'-separated) into lower-case keys and decoded values. */
	static Map<String, String> params(String raw, String sep) {
		Map<String, String> m = new HashMap<>();
		for (String p : raw == null ? new String[0] : raw.split(sep))
			if (p.indexOf('=') > 0) m.put(p.substring(0, p.indexOf('=')).toLowerCase(), dec(p.substring(p.indexOf('=') + 1)));
		return m;
	}

	JSONObject obj(String n) {
		if (!objs.containsKey(n)) throw new Fail(404);
		return objs.get(n);
	}

	List<JSONObject> children(String parent) {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject o : objs.values()) if (o.optString("parent").equals(parent)) l.add(o);
		return l;
	}

	boolean isDisabled(String n) { return disabled.getOrDefault(n, 0L) > now(); }

	/** Raw value as text; the state name for points with states. */
	static String value(JSONObject o) {
		Object v = o.opt("value");
		if (!(v instanceof Number)) return v == null ? "" : v.toString();
		double d = ((Number) v).doubleValue();
		return o.has("states") ? o.optJSONArray("states").optString((int) d, num(d)) : num(d);
	}

	static String display(JSONObject o) {
		return o.opt("value") instanceof Number && !o.has("states") ? (value(o) + " " + o.optString("units")).trim() : value(o);
	}

	/** Value domain: 0 bool, 1 int, 2 uint, 3 float, 4 double, 5 string. */
	static int vtype(JSONObject o) {
		JSONObject c = o.optJSONObject("ctrl");
		return c != null && c.has("type") ? c.optInt("type") : o.opt("value") instanceof String ? 5 : o.has("states") ? 0 : 4;
	}

	/** History rule: base + amp * sin(2 pi t / cycle), t in minutes; discrete rules give base +- amp. */
	static double sample(JSONObject h, long t) {
		double b = h.optDouble("base", 0), a = h.optDouble("amp", 1), v = b + a * Math.sin(2 * Math.PI * (t / 60000.0) / h.optDouble("cycle", 60));
		return Math.round((h.optBoolean("discrete") ? (v >= b ? b + a : b - a) : v) * 100) / 100.0;
	}

	void event(String src, String msg, String cat, String user) throws Exception {
		events.add(j("id", "E-" + ++ids, "t", now(), "src", src, "message", msg, "category", cat, "user", user, "priority", 200));
		version++;
	}

	// ---- replies

	JSONObject setting() throws Exception {
		JSONObject o = j("name", name);
		for (String k : "type alarmOption alarmDuration alarmMaxDuration locationServices sessionTimeout".split(" ")) o.put(k, cfg.get(k));
		return o;
	}

	/** Keys in the order the client reads them (it stops at the first missing one). */
	JSONObject versionInfo() throws Exception {
		JSONObject o = j("serverName", name);
		for (String k : new String[] {"central", "companion", "scada"})
			o.put(k + "ServiceVersionDescription", cfg.getString("version")).put(k + "ServiceVersion", cfg.getInt("versionNumber"));
		return o;
	}

	JSONObject view(JSONObject o, boolean ctl) throws Exception {
		boolean group = o.has("children"), point = o.has("value");
		String full = o.getString("full");
		JSONObject v = j("name", full, "shortName", o.getString("name"), "type", o.getString("type"),
				"childDesc", group ? children(full).size() + " objects" : "",
				"group", group, "refresh", point, "trend", o.has("hist"), "alarmConfigure", o.optBoolean("alarm"),
				"alarmsEnabled", o.optBoolean("alarm") && !isDisabled(full), "canControl", ctl && o.has("ctrl"), "mobHelpView", o.optString("help"));
		if (o.has("methods")) {
			JSONArray r = new JSONArray();
			for (JSONObject m : list(o.optJSONArray("methods"))) r.put(j("name", m.getString("name"), "title", m.getString("title")));
			v.put("mobileUserMethods", r);
		}
		return v;
	}

	/** browse[/O]: the direct children; browseChildren/O (logical): every non-group object below O. */
	JSONArray browse(String n, boolean logical, boolean ctl) throws Exception {
		if (!n.isEmpty()) obj(n);
		JSONArray r = new JSONArray();
		for (JSONObject o : logical ? objs.values() : children(n)) {
			String f = o.getString("full");
			if (!logical || !f.equals(n) && under(f, n) && !o.has("children")) r.put(view(o, ctl));
		}
		return r;
	}

	JSONArray alarmList(String filter) throws Exception {
		JSONArray r = new JSONArray();
		for (JSONObject a : alarms) {
			String src = a.getString("src"), st = a.getString("state");
			int p = a.getInt("priority");
			JSONObject o = objs.get(src);
			if (under(src, filter) && !isDisabled(src))
				r.put(j("id", name + "/" + a.getString("id"), "time", ts(a.getLong("t")), "server", name, "priority", p, "severity", severity(p),
						"source", src, "message", a.getString("message"), "category", a.getString("category"), "state", st,
						"foreground", st.endsWith("Uncleared") ? colour(p) : "#008000", "area", parent(src),
						"notify", st.startsWith("Unaccepted"), "included", true, "srcRef", o != null,
						"mobHelpView", o == null ? "" : o.optString("help"), "canAck", st.startsWith("Unaccepted"),
						"canDisable", o != null && o.optBoolean("alarm")));
		}
		return r;
	}

	/** POST alarms/O[/cond]/method=verb[;duration=min], the comment in the body. */
	JSONArray alarmAction(String[] s, String body, String user) throws Exception {
		String src = dec(s[0]), cond = null, verb = "", comment = body.isBlank() ? "" : new JSONObject(body).optString("Comment");
		long dur = 0;
		for (int i = 1; i < s.length; i++) {
			Map<String, String> p = params(s[i], ";");
			if (!s[i].contains("=")) cond = s[i].isEmpty() ? cond : dec(s[i]);
			verb = p.getOrDefault("method", verb);
			dur = Long.parseLong(p.getOrDefault("duration", "" + dur));
		}
		if (!verb.matches("(?i)acknowledge2?|disable|enable")) throw new Fail(400);
		verb = verb.toLowerCase();
		if (verb.startsWith("ack")) {
			for (JSONObject a : new ArrayList<>(alarms)) {
				String st = a.getString("state");
				if (!a.getString("src").equals(src) || !st.startsWith("Unaccepted") || cond != null && !cond.equalsIgnoreCase(a.getString("category")))
					continue;
				if (st.endsWith("Uncleared")) a.put("state", "AcceptedUncleared");
				else alarms.remove(a);   // accepted and cleared: gone
				event(src, "Alarm acknowledged: " + a.getString("message") + (comment.isEmpty() ? "" : " (" + comment + ")"), "Alarm", user);
			}
		} else if (verb.equals("disable")) {
			disabled.put(src, dur > 0 ? now() + dur * 60000 : Long.MAX_VALUE);
			event(src, "Alarms disabled" + (dur > 0 ? " for " + dur + " min" : ""), "Alarm", user);
		} else {
			disabled.remove(src);
			event(src, "Alarms enabled", "Alarm", user);
		}
		return alarmList("");
	}

	/** events/count=N;period=min;offset=K[;obj=O]: newest first. */
	JSONArray events(Map<String, String> p) throws Exception {
		int count = Integer.parseInt(p.getOrDefault("count", "500")), off = Integer.parseInt(p.getOrDefault("offset", "0"));
		long from = now() - Long.parseLong(p.getOrDefault("period", "1440")) * 60000;
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject e : events) if (e.getLong("t") >= from && under(e.getString("src"), p.getOrDefault("obj", ""))) l.add(e);
		l.sort((a, b) -> Long.compare(b.optLong("t"), a.optLong("t")));
		JSONArray r = new JSONArray();
		for (JSONObject e : l.subList(Math.min(off, l.size()), Math.min(off + count, l.size()))) {
			int pr = e.optInt("priority", 100);
			r.put(j("id", e.getString("id"), "time", ts(e.getLong("t")), "server", name, "severity", severity(pr),
					"source", e.getString("src"), "message", e.getString("message"), "category", e.getString("category"),
					"user", e.optString("user"), "foreground", colour(pr), "area", parent(e.getString("src"))));
		}
		return r;
	}

	/** trend?count=N&period=min&startTime=ISO&obj=O: the history rule sampled over the window, at most ~count samples; interpolated (later data) once the window ends over a minute before now. */
	JSONObject trend(Map<String, String> q) throws Exception {
		JSONObject o = obj(q.getOrDefault("obj", "")), h = o.optJSONObject("hist");
		long n = now(), per = Long.parseLong(q.getOrDefault("period", "1440")) * 60000;
		long start = q.containsKey("starttime") ? Instant.parse(q.get("starttime")).toEpochMilli() : n - per, end = Math.min(start + per, n);
		int count = Math.max(1, Integer.parseInt(q.getOrDefault("count", "500")));
		JSONArray hist = new JSONArray();
		double lo = h == null ? 0 : h.optDouble("base", 0) - h.optDouble("amp", 1), hi = h == null ? 1 : lo + 2 * h.optDouble("amp", 1);
		long first = h == null ? n : n - h.optLong("days", 30) * 86400000L;
		if (h != null) {
			long step = Math.max(h.optLong("step", 5) * 60000, (per + count - 1) / count);
			for (long t = (Math.max(start, first) + step - 1) / step * step; t <= end; t += step)
				hist.put(j("time", ts(t), "value", sample(h, t)));
		}
		return j("source", o.getString("full"), "minValue", lo, "maxValue", hi, "units", o.optString("units"),
				"truncated", start > first, "interpolated", start + per < n - 60000, "discrete", h != null && h.optBoolean("discrete"),
				"minTime", ts(start), "maxTime", ts(end), "history", hist);
	}

	JSONObject mimic(JSONObject o) throws Exception {
		if (!o.getString("type").endsWith("MobileDisplay")) throw new Fail(404);
		JSONArray items = new JSONArray();
		for (JSONObject it : list(o.optJSONArray("items"))) {
			JSONObject r = objs.get(it.optString("ref"));
			int ty = it.optInt("type");   // 0-2 value, 3 time of last change, 4-10 link to the referenced object
			String v = ty > 3 ? it.optString("ref") : ty == 3 ? ts(r == null ? now() : r.getLong("t"))
					: r != null && r.has("value") ? display(r) : it.optString("text", it.optString("ref"));
			items.put(j("label", it.getString("label"), "type", ty, "value", v));
		}
		return j("fullName", o.getString("full"), "shortName", o.getString("name"), "display", o.optString("display", o.getString("name")),
				"descr", o.optString("descr"), "group", o.getString("parent"), "items", items);
	}

	JSONArray mimics() throws Exception {
		JSONArray r = new JSONArray();
		for (JSONObject o : objs.values()) if (o.getString("type").endsWith("MobileDisplay")) r.put(mimic(o));
		return r;
	}

	JSONArray status(String n) throws Exception {
		JSONObject o = obj(n);
		List<Object> a = new ArrayList<>(List.of("Name", n, "Type", o.getString("type")));
		if (o.has("descr")) a.addAll(List.of("Description", o.getString("descr")));
		if (o.has("value")) a.addAll(List.of("Current value", display(o)));
		if (o.has("children")) a.addAll(List.of("Children", "" + children(n).size()));
		if (o.optBoolean("alarm")) a.addAll(List.of("Alarms", isDisabled(n) ? "Disabled" : "Enabled", "Active alarms", "" + alarmList(n).length()));
		JSONArray r = new JSONArray();
		for (int i = 0; i < a.size(); i += 2) r.put(j("attribute", a.get(i), "value", a.get(i + 1), "type", 0));
		return r.put(j("attribute", "Last change", "value", ts(o.getLong("t")), "type", 1));
	}

	JSONObject controlInfo(String n, boolean ctl) throws Exception {
		JSONObject o = obj(n), c = o.optJSONObject("ctrl");
		if (!o.has("value")) throw new Fail(404);
		JSONArray acts = new JSONArray(), ca = c == null ? null : c.optJSONArray("actions");
		for (int i = 0; ca != null && i < ca.length(); i++) acts.put(j("value", ca.getJSONArray(i).getInt(0), "desc", ca.getJSONArray(i).getString(1)));
		return j("name", n, "valueType", vtype(o), "value", value(o), "canControl", ctl && c != null,
				"ctrlRange", c != null && c.has("min"), "ctrlType", vtype(o), "ctrlMin", c == null ? 0 : c.optDouble("min", 0),
				"ctrlMax", c == null ? 0 : c.optDouble("max", acts.length() - 1), "ctrlActions", acts);
	}

	/** method/control.dom/val/O, or method/control.string/O with {"StringValue":..}; without a value it only logs. 400 when dom is not the point's domain. */
	JSONObject control(String n, String dom, String val, String body, String user, boolean ctl) throws Exception {
		JSONObject o = obj(n), c = o.optJSONObject("ctrl");
		if (c == null || !ctl) throw new Fail(403);
		if (val == null && !body.isBlank()) val = new JSONObject(body).optString("StringValue", null);
		if (val == null) {
			event(n, "Control requested without a value", "Control", user);
			return j();
		}
		Object v = val;
		int vt = vtype(o);
		if (!dom.isEmpty() && !dom.equals("bool int uint float double string".split(" ")[vt])) throw new Fail(400);
		if (vt != 5) {
			double d = val.equalsIgnoreCase("true") ? 1 : val.equalsIgnoreCase("false") ? 0 : Double.parseDouble(val);
			boolean ok = !c.has("actions");
			for (int i = 0; !ok && i < c.getJSONArray("actions").length(); i++) ok = c.getJSONArray("actions").getJSONArray(i).getDouble(0) == d;
			if (!ok || c.has("min") && (d < c.getDouble("min") || d > c.getDouble("max")) || vt < 3 && d != Math.rint(d)) throw new Fail(400);
			v = vt < 3 ? (Object) (long) d : (Object) d;
		}
		o.put("value", v).put("t", now());
		event(n, "Control: set to " + display(o), "Control", user);
		return j();
	}

	/** method/refresh/O: a point with a history rule takes the rule's current value. */
	JSONObject refresh(String n, String user) throws Exception {
		JSONObject o = obj(n), h = o.optJSONObject("hist");
		if (h != null && o.opt("value") instanceof Number)
			o.put("value", vtype(o) < 3 ? (Object) Math.round(sample(h, now())) : (Object) sample(h, now())).put("t", now());
		event(n, "Refreshed" + (o.has("value") ? ": " + display(o) : ""), "Refresh", user);
		return j();
	}

	JSONObject userMethod(String n, JSONObject b, String user) throws Exception {
		JSONObject o = obj(n);
		for (JSONObject m : list(o.optJSONArray("methods"))) {
			if (!m.getString("name").equals(b.optString("name"))) continue;
			if (m.has("value")) o.put("value", m.get("value")).put("t", now());
			event(n, "User method '" + m.getString("title") + "' executed", "User Method", user);
			return j();
		}
		throw new Fail(404);
	}

	/** searchDB {"base": group or $Root, "name": SQL LIKE pattern on the short name}. */
	JSONObject search(JSONObject b, boolean ctl) throws Exception {
		String base = b.optString("base").equals("$Root") ? "" : b.optString("base");
		if (!base.isEmpty()) obj(base);
		StringBuilder re = new StringBuilder();
		for (char ch : b.optString("name", "%").toCharArray()) re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote("" + ch));
		Pattern p = Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE);
		int lim = cfg.optInt("searchLimit", 50), n = 0;
		JSONArray r = new JSONArray();
		for (JSONObject o : objs.values())
			if (!o.getString("full").equals(base) && under(o.getString("full"), base) && p.matcher(o.getString("name")).matches() && n++ < lim)
				r.put(view(o, ctl));
		return j("scadaRestBrowseItems", r, "isConstrained", n > lim);
	}

	JSONObject location(JSONObject b, String user) throws Exception {
		if (!cfg.optBoolean("locationServices")) throw new Fail(403);
		locations.put(user, b.put("user", user).put("time", ts(now())));
		event(user, "Location " + b.opt("Latitude") + ", " + b.opt("Longitude"), "Location", user);
		return j();
	}

	JSONArray queries() throws Exception {
		JSONArray r = new JSONArray();
		for (JSONObject q : list(cfg.optJSONArray("queries"))) r.put(j("name", q.getString("name"), "description", q.optString("description")));
		return r;
	}

	/** queries/Q: header {name, type} and rows computed from the query's source: points, alarms, events or locations. */
	JSONObject table(String n) throws Exception {
		for (JSONObject q : list(cfg.optJSONArray("queries"))) {
			if (!q.getString("name").equalsIgnoreCase(n)) continue;
			JSONArray cols = q.getJSONArray("columns"), hdr = new JSONArray(), data = new JSONArray();
			for (int c = 0; c < cols.length(); c++) hdr.put(j("name", cols.getJSONArray(c).getString(0), "type", cols.getJSONArray(c).getInt(1)));
			List<JSONObject> rows = new ArrayList<>();
			switch (q.getString("from")) {
				case "points":
					for (JSONObject o : objs.values())
						if (o.has("value") && q.optString("type", o.getString("type")).equals(o.getString("type")))
							rows.add(j("name", o.getString("full"), "value", o.opt("value") instanceof Number ? num(o.getDouble("value")) : value(o),
									"display", display(o), "units", o.optString("units"), "changed", ts(o.getLong("t"))));
					break;
				case "alarms": rows = list(alarmList("")); break;
				case "events": rows = list(events(Map.of("period", "10080"))); break;
				default: rows.addAll(locations.values());
			}
			for (JSONObject row : rows) {
				JSONArray r = new JSONArray();
				for (int c = 0; c < cols.length(); c++) {
					String v = row.optString(cols.getJSONArray(c).getString(2));
					int ty = cols.getJSONArray(c).getInt(1);
					if (ty == 2 || ty == 3)   // numbers; "" (skipped by the client) when not numeric
						try { v = ty == 3 ? "" + Math.round(Double.parseDouble(v)) : num(Double.parseDouble(v)); } catch (NumberFormatException e) { v = ""; }
					r.put(v);
				}
				data.put(r);
			}
			return j("version", version, "header", hdr, "data", data);
		}
		throw new Fail(404);
	}
}
