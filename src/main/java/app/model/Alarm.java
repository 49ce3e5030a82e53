/*
 * Builds an alarm record from a JSON object and exposes it through read-only getters. fromJson
 * reads the required fields first, then fills the optional ones with defaults, and derives an id
 * from the parsed fields when the JSON carries none. A timestamp that cannot be parsed is rethrown
 * as JSONException, so callers deal with a single parse exception type.
 */
package app.model;

import android.util.TimeFormatException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

import app.support.ContentIds;

public class Alarm {

    private String server;
    private String id;
    private long time;
    private String category;
    private String source;
    private String severity;
    private String area;
    private String state;
    private String message;
    private String foreground;
    private long priority;
    private boolean notify;
    private boolean included;
    private boolean srcRef;
    private String mobHelpView;
    private boolean canAck;
    private boolean canDisable;

    /**
     * Hashes the concatenation of server, source, category and the millisecond time with MD5 and
     * renders each digest byte in hex. If MD5 is unavailable, the result is an empty string. Equal
     * inputs give equal ids, so the same alarm parsed twice keys to the same value.
     */
    private static String computeId(String server, String src, String cat, long time) {
        try {
            String unhashed = server + src + cat + time;
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(unhashed.getBytes());
            byte[] digest = md.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking stops sign extension: a byte of -1 becomes 255 and prints as "ff",
                // whereas the raw int would print as "ffffffff".
                int value = b & 0xFF;
                sb.append(Integer.toHexString(value));
            }
            return sb.toString();

        } catch (NoSuchAlgorithmException ex) {
            // should not happen
        }
        return "";
    }

    public static Alarm fromJson(JSONObject jObject) throws JSONException {
        Alarm alarm = new Alarm();


        try {
            // Time is parsed first and converted to milliseconds. TimeFormatException is wrapped
            // so that the method only declares JSONException.
            alarm.time = ContentIds.parseTimestampMillis(jObject.getString("time"));
        } catch (TimeFormatException ex) {
            throw new JSONException(ex.getMessage());
        }
        alarm.server = jObject.getString("server");
        alarm.priority = jObject.getLong("priority");
        alarm.severity = jObject.getString("severity");
        alarm.source = jObject.getString("source");
        alarm.message = jObject.getString("message");
        alarm.category = jObject.getString("category");
        alarm.state = jObject.getString("state");
        alarm.foreground = jObject.getString("foreground");
        alarm.area = jObject.getString("area");
        alarm.notify = jObject.getBoolean("notify");
        // An explicit id wins; otherwise it is derived, which is why server, source, category and
        // time must already be assigned above.
        if (jObject.has("id")) {
            alarm.id = jObject.getString("id");

        } else {
            alarm.id = computeId(alarm.server, alarm.source, alarm.category, alarm.time);
        }

        // Missing included, srcRef, canAck and canDisable keys default to true, and a missing
        // mobHelpView defaults to an empty string, so payloads without these keys still parse.
        if (jObject.has("included")) {
            alarm.included = jObject.getBoolean("included");

        } else {
            alarm.included = true;
        }
        if (jObject.has("srcRef")) {
            alarm.srcRef = jObject.getBoolean("srcRef");

        } else {
            alarm.srcRef = true;
        }
        if (jObject.has("mobHelpView")) {
            alarm.mobHelpView = jObject.getString("mobHelpView");

        } else {
            alarm.mobHelpView = "";
        }
        if (jObject.has("canAck")) {
            alarm.canAck = jObject.getBoolean("canAck");

        } else {
            alarm.canAck = true;
        }
        if (jObject.has("canDisable")) {
            alarm.canDisable = jObject.getBoolean("canDisable");

        } else {
            alarm.canDisable = true;
        }
        return alarm;
    }

    public String getArea() {
        return area;
    }

    public boolean isCanAck() {
        return canAck;
    }

    public boolean isCanDisable() {
        return canDisable;
    }

    public String getCategory() {
        return category;
    }

    public String getForeground() {
        return foreground;
    }

    public String getId() {
        return id;
    }

    public boolean isIncluded() {
        return included;
    }

    public String getMessage() {
        return message;
    }

    public String getMobHelpView() {
        return mobHelpView;
    }

    public boolean isNotify() {
        return notify;
    }


    public long getPriority() {
        return priority;
    }

    public String getSeverity() {
        return severity;
    }

    public String getSource() {
        return source;
    }

    public boolean isSrcRef() {
        return srcRef;
    }

    public String getState() {
        return state;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "source=" + this.source;
    }
}
