/*
 * Holds one trend: its source, value and time range, units, three flags, and a list of time/value
 * samples. It is built from a JSON object and passed between components as a Parcel. fromJson
 * requires every key and turns both timestamp and sample errors into JSONException.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.TimeFormatException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.support.ContentIds;
import app.support.ListFactory;

public class TrendData implements Parcelable {
	public static final Parcelable.Creator<TrendData> CREATOR
	= new Parcelable.Creator<TrendData>() {
		public TrendData createFromParcel(Parcel in) {
			return new TrendData(in);
		}
		
		public TrendData[] newArray(int size) {
			return new TrendData[size];
		}
	};

	private String source;

	private long minTime;
	private long maxTime;
	private double minValue;
	private double maxValue;
	private String units;
	private boolean truncated;
	private boolean interpolated;
	private boolean discrete;
	private ArrayList<HistorySample> history;

	private TrendData() {
	}

	/**
	 * Must read in writeToParcel's order: source, min and max value, units, the sample count, then
	 * one time and one value per sample.
	 */
	private TrendData(Parcel srcParcel){
		this.source = srcParcel.readString();
		this.minValue = srcParcel.readDouble();
		this.maxValue = srcParcel.readDouble();
		this.units = srcParcel.readString();
		int valueCount = srcParcel.readInt();
		this.history = ListFactory.newList();
		for(int i=0; i < valueCount; i++){
			HistorySample aSample = new HistorySample(srcParcel.readLong(), srcParcel.readDouble());
			this.history.add(aSample);
		}
	}

	public static TrendData fromJson(JSONObject jsonTrend) throws JSONException {
		TrendData trend = new TrendData();

		trend.source = jsonTrend.getString("source");
		trend.minValue = jsonTrend.getDouble("minValue");
		trend.maxValue = jsonTrend.getDouble("maxValue");
		trend.units = jsonTrend.getString("units");
		trend.truncated = jsonTrend.getBoolean("truncated");
		trend.interpolated = jsonTrend.getBoolean("interpolated");
		trend.discrete = jsonTrend.getBoolean("discrete");

		try {
			// Time strings are parsed to milliseconds by ContentIds.parseTimestampMillis. Its
			// TimeFormatException is rethrown as JSONException, so callers handle one checked
			// exception type.
			trend.minTime = ContentIds.parseTimestampMillis(jsonTrend.getString("minTime"));
			trend.maxTime = ContentIds.parseTimestampMillis(jsonTrend.getString("maxTime"));
		} catch (TimeFormatException e) {
			throw new JSONException(e.getMessage());
		}

		// Samples keep the array's order, and an empty array gives an empty, non-null history. Any
		// JSONException from HistorySample.fromJson aborts the whole trend.
		JSONArray jsonHistory = jsonTrend.getJSONArray("history");

		trend.history = ListFactory.newList();

		for (int i = 0; i < jsonHistory.length(); i++) {
			JSONObject jsonSample = jsonHistory.getJSONObject(i);
			HistorySample sample = HistorySample.fromJson(jsonSample);

			trend.history.add(sample);
		}

		return trend;
	}

	public ArrayList<HistorySample> getHistory() {
		return history;
	}

	public boolean isInterpolated() {
		return interpolated;
	}

	public boolean isDiscrete() {
		return discrete;
	}

	public long getMaxTime() {
		return maxTime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public long getMinTime() {
		return minTime;
	}

	public double getMinValue() {
		return minValue;
	}

	public boolean isTruncated() {
		return truncated;
	}

	public String getUnits() {
		return units;
	}

	@Override
	public String toString() {
		return "name="+source;
	}

	@Override
	public void writeToParcel(Parcel aParcel, int flags) {
		aParcel.writeString(this.source);
		aParcel.writeDouble(this.minValue);
		aParcel.writeDouble(this.maxValue);
		aParcel.writeString(this.units);
		
		// For example, two samples are written as the int 2 followed by long, double, long,
		// double, which is what the parcel constructor expects.
		aParcel.writeInt(this.history.size());
		for(HistorySample aSample : history){
			aParcel.writeLong(aSample.getTime());
			aParcel.writeDouble(aSample.getValue());
			
		}
	}
}
