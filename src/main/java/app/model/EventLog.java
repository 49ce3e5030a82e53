/*
 * Builds an event log entry from JSON: the timestamp is parsed to milliseconds, the remaining
 * string fields are required, and the id is either taken from the JSON or derived by hashing.
 * Unlike Alarm, the entry also carries the user, and it has no optional flags.
 */
package app.model;

import android.util.TimeFormatException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

import app.support.ContentIds;

public class EventLog {

    private String server;
    private String id;
    private long time;
    private String category;
    private String source;
    private String severity;
    private String area;
    private String message;
    private String foreground;
    private String user;

    /**
     * Hashes server, source, category, time, user and state, concatenated in that order, with MD5.
     * Each byte is masked to the range 0 to 255 and written as hex. Returns an empty string if MD5
     * is unavailable.
     */
    private static String computeId(String server, String src, String cat, long time, String user, String state) {
        try {
            String unhashed = server + src + cat + String.valueOf(time) + user + state;
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(unhashed.getBytes());
            byte[] digest = md.digest();

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest.length; ++i) {
                sb.append(Integer.toHexString(digest[i] & 0xFF));
            }
            return sb.toString();

        } catch (NoSuchAlgorithmException ex) {
            // should not happen
        }
        return "";
    }

    public static EventLog fromJson(JSONObject jObject) throws JSONException {
        EventLog event = new EventLog();

        try {
            // A bad timestamp surfaces as JSONException, so the method keeps a single failure type
            // for callers.
            event.time = ContentIds.parseTimestampMillis(jObject.getString("time"));
        } catch (TimeFormatException ex) {
            throw new JSONException(ex.getMessage());
        }
        event.server = jObject.getString("server");
        event.severity = jObject.getString("severity");
        event.source= jObject.getString("source");
        event.message = jObject.getString("message");
        event.category = jObject.getString("category");
        event.user = jObject.getString("user");
        event.foreground = jObject.getString("foreground");
        event.area = jObject.getString("area");
        // The derived id uses the fields assigned above, so those assignments must come first.
        if (jObject.has("id")) {
            event.id = jObject.getString("id");
        } else{
            event.id = computeId(event.server, event.source, event.category, event.time, event.user, event.category);

        }
        return event;
    }

    public String getArea() {
        return area;
    }

    public String getCategory() {
        return category;
    }

    public String getForeground() {
        return foreground;
    }

    public String getMessage() {
        return message;
    }

    public String getSeverity() {
        return severity;
    }

    public String getSource() {
        return source;
    }

    public long getTime() {
        return time;
    }

    public String getUser() {
        return user;
    }


    @Override
    public String toString() {
        return "source=" + this.source;
    }
}
