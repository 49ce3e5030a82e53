package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmSetting implements Parcelable {
	public static final Parcelable.Creator<AlarmSetting> CREATOR
	= new Parcelable.Creator<AlarmSetting>() {
		public AlarmSetting createFromParcel(Parcel in) {
			return new AlarmSetting(in);
		}
		
		public AlarmSetting[] newArray(int size) {
			return new AlarmSetting[size];
		}
	};

	private String name;
	private String type;
	private int	alarmOption;
	private int alarmDuration;
	private int alarmMaxDuration;
	private boolean locationServicesEnabled;
	private int sessionTimeout;

	/**
	 * Used only by fromJson, which fills every field.
	 */
	private AlarmSetting() {
	}

	/**
	 * Constructs an AlarmSetting based on the arguments provided.
	 * @param name as the alarm name
	 * @param type as the alarm type
	 * @param option as the alarm option
	 * @param alarmDuration as the alarm duration
	 * @param maxDuration as the max alarm duration
	 * @param enableLocationServices as an boolean flag for location services
	 * @param sessionTimeout as the session timeout
	 */
	public AlarmSetting(String name, String type, int option,
			int alarmDuration, int maxDuration, boolean enableLocationServices, int sessionTimeout) {
		this.name = name;
		this.type = type;
		this.alarmOption = option;
		this.alarmDuration = alarmDuration;
		this.alarmMaxDuration = maxDuration;
		this.locationServicesEnabled = enableLocationServices;
		this.sessionTimeout = sessionTimeout;
	}

	public AlarmSetting(Parcel srcParcel){
		// Field order must match writeToParcel. The boolean travels as an int, where 0 means
		// false.
		this.name = srcParcel.readString();
		this.type = srcParcel.readString();
		this.alarmOption = srcParcel.readInt();
		this.alarmDuration = srcParcel.readInt();
		this.alarmMaxDuration = srcParcel.readInt();
		this.locationServicesEnabled = (srcParcel.readInt()!=0);
		this.sessionTimeout = srcParcel.readInt();
	}

	/**
	 * Read a AlarmSetting from a JSON Object
	 * @param jsonSetting
	 * @return an AlarmSetting with values from the JSON Object
	 * @throws JSONException
	 */
	public static AlarmSetting fromJson(JSONObject jsonSetting) throws JSONException {
		AlarmSetting setting = new AlarmSetting();

		setting.name = jsonSetting.getString("name");
		setting.type = jsonSetting.getString("type");

		// The presence of alarmOption decides all three values. If it is present, alarmDuration
		// and alarmMaxDuration must be present too, or getInt throws.
		if (jsonSetting.has("alarmOption")) {
			setting.alarmOption = jsonSetting.getInt("alarmOption");
			setting.alarmDuration = jsonSetting.getInt("alarmDuration");
			setting.alarmMaxDuration = jsonSetting.getInt("alarmMaxDuration");
		} else {
			// Defaults when no alarm settings are given
			setting.alarmOption = 1;
			// 24 * 60 = 1440 and 7 * 24 * 60 = 10080.
			setting.alarmDuration = 24 * 60;
			setting.alarmMaxDuration = 7 * 24 * 60;
		}

		if (jsonSetting.has("locationServices")) {
			setting.locationServicesEnabled = jsonSetting.getBoolean("locationServices");
		} else {
			setting.locationServicesEnabled = false;
		}

		if (jsonSetting.has("sessionTimeout")) {
			setting.sessionTimeout = jsonSetting.getInt("sessionTimeout");
		} else {
			// 15 * 60 = 900.
			setting.sessionTimeout = 15 * 60;
		}

		return setting;
	}

	public int getAlarmDuration() {
		return alarmDuration;
	}

	public int getAlarmMaxDuration() {
		return alarmMaxDuration;
	}

	public int getAlarmOption() {
		return alarmOption;
	}

	public boolean isLocationServicesEnabled() {
		return locationServicesEnabled;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Returns the name of the alarm.
	 * @return a string of the alarm
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the session timeout.
	 * @return the session timeout.
	 */
	public int getSessionTimeout() {
		return sessionTimeout;
	}

	/**
	 * Returns the type of alarm
	 * @return a string of the alarm type.
	 */
	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return "name="+name;
	}

	@Override
	public void writeToParcel(Parcel aParcel, int flags) {
		aParcel.writeString(this.name);
		aParcel.writeString(this.type);
		aParcel.writeInt(this.alarmOption);
		aParcel.writeInt(this.alarmDuration);
		aParcel.writeInt(this.alarmMaxDuration);
		// 1 for true and 0 for false, matching the read in the Parcel constructor.
		aParcel.writeInt((this.locationServicesEnabled ? 1 : 0));
		aParcel.writeInt(this.sessionTimeout);
	}
}
