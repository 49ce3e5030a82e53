/*
 * Wraps the app's default SharedPreferences as one shared instance with typed getters and setters
 * for device identity, the selected system, refresh session length, event and trend period choices
 * and alarm-list filters. Getters return built-in defaults when a key is absent, and the period
 * getters turn a stored list index into minutes. getDeviceId and getSystemName mix stored values
 * with AppUtils lookups: the first computes and saves an id on first use, and the second falls
 * back to the first server row when the stored name no longer matches a server. Every setter
 * writes a single key and commits it synchronously.
 */
package app.support;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Date;

public class AppPreferences {
	/**
	 * Created lazily by getInstance and then kept; the Context passed on the first call is the one
	 * retained, and creation is not synchronized.
	 */
	private static AppPreferences instance;

	private final Context context;
	private final SharedPreferences preferences;
	private final ContentResolver contentResolver;

	private AppPreferences(Context context) {
		super();
		this.context = context;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The resolver is kept for getSystemName, which checks the stored name against the Servers
		// content provider.
		this.contentResolver = context.getContentResolver();
	}

	public static AppPreferences getInstance(Context context) {
		if (instance == null) {
			instance = new AppPreferences(context);
		}

		return instance;
	}

	public String getServerKey() {
		return preferences.getString("", null);
	}

	/**
	 * Turns the stored index into minutes; index 1 and any index not listed fall to the default of
	 * 10, e.g. index 8 gives 24*60 = 1440 and index 9 gives 7*1440 = 10080.
	 */
	public long getEventPeriodMinutes() {
		long p;
		switch (getEventPeriodIndex()) {
		case 0:
			p = 5;
			break;
		case 2:
			p = 15;
			break;
		case 3:
			p = 30;
			break;
		case 4:
			p = 60;
			break;
		case 5:
			p = 180;
			break;
		case 6:
			p = 360;
			break;
		case 7:
			p = 720;
			break;
		case 8:
			p = 24 * 60;
			break;
		case 9:
			p = 7 * 24 * 60;
			break;
		default:
			p = 10;
			break;
		}

		return p;
	}

	public int getEventPeriodIndex() {
		return preferences.getInt("EventPeriod", 0);
	}

	/**
	 * When the key is missing or empty, computes an id from device properties through
	 * AppUtils.computeDeviceId and stores it, so later calls return the same value until
	 * setDeviceId overwrites it.
	 */
	public String getDeviceId() {
		String id = preferences.getString("LastDeviceId", null);
		if (TextUtils.isEmpty(id)) {
			id = AppUtils.computeDeviceId(context);
			setDeviceId(id);
		}

		return id;
	}

	/**
	 * A stored name that no longer has a server row (getServerId returns -1) is replaced by the
	 * first server's name, which is also the default when no name was ever stored; the replacement
	 * is returned but not written back.
	 */
	public String getSystemName() {
		final String selectedServerName = AppUtils.getFirstServerName(contentResolver);
		String name = preferences.getString("LastSystemName", selectedServerName);
		int serverId = AppUtils.getServerId(contentResolver, name);
		if (serverId == -1)
			return selectedServerName;

		return name;
	}

	/**
	 * Default session length is 15 minutes in milliseconds, 15*60*1000 = 900000;
	 * AppUtils.shouldRefresh uses this as its staleness window.
	 */
	public long getServerSessionTime() {
		return preferences.getLong("ServerSessionTime", 15l * 60 * 1000);
	}

	/**
	 * Index 0 and any index not listed give 60 minutes; index 7 is three 30-day months plus 3
	 * days, 129600 + 4320 = 133920 minutes (93 days).
	 */
	public long getTrendPeriodMinutes() {
		long p;
		switch (getTrendPeriodIndex()) {
		case 1:
			p = 3 * 60;
			break;
		case 2:
			p = 6 * 60;
			break;
		case 3:
			p = 12 * 60;
			break;
		case 4:
			p = 24 * 60;
			break;
		case 5:
			p = 7 * 24 * 60;
			break;
		case 6:
			p = 30 * 24 * 60;
			break;
		case 7:
			p = (3 * 30 * 24 * 60) + (3 * 24 * 60);
			break;
		default:
			p = 60;
			break;
		}

		return p;
	}

	public int getTrendPeriodIndex() {
		return preferences.getInt("TrendPeriod", 0);
	}

	public boolean isLocationPermissionDenied() {
		return preferences.getBoolean("UserLocationPermissionDenied", false);
	}

	public void setServerKey(String key) {
		Editor editor = preferences.edit();
		editor.putString("", key);
		// commit writes to storage synchronously and blocks the caller until the write finishes.
		editor.commit();
	}

	public void setEventPeriodIndex(int idx) {
		Editor editor = preferences.edit();
		editor.putInt("EventPeriod", idx);
		editor.commit();
	}

	public void setDeviceId(String id) {
		Editor editor = preferences.edit();
		editor.putString("LastDeviceId", id);
		editor.commit();
	}

	public void setSystemName(String name) {
		Editor editor = preferences.edit();
		editor.putString("LastSystemName", name);
		editor.commit();
	}

	/**
	 * time must be non-null; it is stored as epoch milliseconds.
	 */
	public void setLastUpdateTime(Date time) {
		Editor editor = preferences.edit();
		editor.putLong("LastUpdateTime", time.getTime());
		editor.commit();
	}

	/**
	 * Only ever sets the flag to true; nothing in this class clears it or reads it.
	 */
	public void setServerSupportsPin() {
		final Editor editor = preferences.edit();
		editor.putBoolean("ServerSupportsPin", true);
		editor.commit();
	}

	public void setServerSessionTime(long serverSessionTime) {
		Editor editor = preferences.edit();
		editor.putLong("ServerSessionTime", serverSessionTime);
		editor.commit();
	}

	public void setAlarmsShowAckedClear(boolean ackedClear) {
		Editor editor = preferences.edit();
		editor.putBoolean("AlarmsShowAckedClear", ackedClear);
		editor.commit();
	}

	public void setAlarmsShowFilteredOnly(boolean filteredOnly) {
		Editor editor = preferences.edit();
		editor.putBoolean("AlarmsShowFilteredOnly", filteredOnly);
		editor.commit();
	}

	public void setAlarmsShowUnackedClear(boolean unackedClear) {
		Editor editor = preferences.edit();
		editor.putBoolean("AlarmsShowUnackedClear", unackedClear);
		editor.commit();
	}

	public void setTrendPeriodIndex(int idx) {
		Editor editor = preferences.edit();
		editor.putInt("TrendPeriod", idx);
		editor.commit();
	}

	public void setLocationPermissionDenied(boolean denied) {
		Editor editor = preferences.edit();
		editor.putBoolean("UserLocationPermissionDenied", denied);
		editor.commit();
	}

	/**
	 * The three alarm-list filters all default to true until a setter stores a value.
	 */
	public boolean isAlarmsShowAckedClear() {
		return preferences.getBoolean("AlarmsShowAckedClear", true);
	}

	public boolean isAlarmsShowFilteredOnly() {
		return preferences.getBoolean("AlarmsShowFilteredOnly", true);
	}

	public boolean isAlarmsShowUnackedClear() {
		return preferences.getBoolean("AlarmsShowUnackedClear", true);
	}
}
