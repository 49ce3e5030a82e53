/*
 * A single time and value point of a history series. It is created directly from a time in
 * milliseconds and a value, or parsed from JSON, where a bad "time" string is rethrown as
 * JSONException.
 */
package app.model;

import android.util.TimeFormatException;

import org.json.JSONException;
import org.json.JSONObject;

import app.support.ContentIds;

public class HistorySample {

    private long time;
    private double value;

    public HistorySample() {


    }

    public HistorySample(long time, double value){
        this.time = time;
        this.value = value;
    }

    public static HistorySample fromJson(JSONObject jObject) throws JSONException {
        HistorySample item = new HistorySample();

        try {
            item.time = ContentIds.parseTimestampMillis(jObject.getString("time"));
        } catch (TimeFormatException ex) {
            throw new JSONException(ex.getMessage());
        }
        item.value = jObject.getDouble("value");

        return item;
    }

    public long getTime() {
        return time;
    }

    public double getValue() {
        return value;
    }
}
