/*
 * Holds an ordered list of AlarmSetting objects built from a JSON array read off a stream, and
 * passes that list between Android components as a Parcel. The parcel form is the setting count
 * followed by each setting in AlarmSetting's own parcel layout, and the parcel constructor reads
 * it back in exactly that order.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.support.ListFactory;

public class AlarmSettingList implements Parcelable {
	public static final Parcelable.Creator<AlarmSettingList> CREATOR
	= new Parcelable.Creator<AlarmSettingList>() {
		public AlarmSettingList createFromParcel(Parcel in) {
			return new AlarmSettingList(in);
		}
		
		public AlarmSettingList[] newArray(int size) {
			return new AlarmSettingList[size];
		}
	};

	private ArrayList<AlarmSetting> settings;

	private AlarmSettingList() {
	}

	/**
	 * Reads the count that writeToParcel wrote first, then that many settings; a count of 0 gives
	 * an empty, non-null list.
	 */
	private AlarmSettingList(Parcel in) {
		int len = in.readInt();

		settings = ListFactory.<AlarmSetting>newList();
		
		for (int i = 0; i < len; ++i) {
			settings.add(new AlarmSetting(in));
		}
}

	/**
	 * Create a AlarmSettingList from a Stream.  This assumes the stream
	 * holds a JSON Array of Alarm Settings.
	 * @param inputStream to read from
	 * @return a AlarmSettingList derived from the stream
	 * @throws IOException
	 * @throws JSONException
	 */
	public static AlarmSettingList fromStream(InputStream inputStream)
			throws IOException, JSONException {

		AlarmSettingList list = new AlarmSettingList();
		// The stream is parsed as one JSON array; any element that AlarmSetting.fromJson rejects
		// throws, so no partial list is returned.
		JSONArray jsonList = ScadaClient.readJsonArray(inputStream);

		list.settings = ListFactory.<AlarmSetting>newList();

		for (int i = 0; i < jsonList.length(); i++) {
			JSONObject jsonSetting = jsonList.getJSONObject(i);
			AlarmSetting setting = AlarmSetting.fromJson(jsonSetting);

			list.settings.add(setting);
		}
		
		return list;
	}

	/**
	 * Returns the list field itself, so changes made by callers show up in later parcels.
	 */
	public ArrayList<AlarmSetting> getSettings() {
		return settings;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(settings.size());

		for (AlarmSetting setting : settings) {
			setting.writeToParcel(out, flags);
		}
	}
}
