/*
 * Shows the general preferences, stored in a named shared-preferences file that getPreferences
 * also opens, and reacts to changes in the sync schedule. The schedule is stored as a numeric
 * string index. onScheduleChanged shows the matching entry as the summary, then either enables
 * periodic sync at the interval from toIntervalMillis or disables auto sync. Two other entries
 * open the system notification settings and this app's details page.
 */
package com.sollenex.android.apps.mobilescada.ui;

import app.support.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.service.AlarmsSyncAdapterService;

/**
 * Preference screen for General preferences, including the background sync schedule
 * 
 */
public class PreferencesGeneralActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {

	private ListPreference syncSchedule;
	private Preference notificationPref;
	private Preference permissionsPref;

	/**
	 * Maps a schedule index to milliseconds: indexes 1 to 10 give 1, 5, 10, 15, 30, 60, 120, 240,
	 * 360 and 720 minutes, and any other value gives 1440 minutes. For example, 5 gives 30 minutes
	 * (1,800,000 ms), and 0 gives 86,400,000 ms, which still fits in an int.
	 */
	private static int toIntervalMillis(int value) {
		int newInterval = 60000*1440;
		switch (value) {
			case 1:
				newInterval = 60000*1;
				break;
			case 2:
				newInterval = 60000*5;
				break;
			case 3:
				newInterval = 60000*10;
				break;
			case 4:
				newInterval = 60000*15;
				break;
			case 5:
				newInterval = 60000*30;
				break;
			case 6:
				newInterval = 60000*60;
				break;
			case 7:
				newInterval = 60000*120;
				break;
			case 8:
				newInterval = 60000*240;
				break;
			case 9:
				newInterval = 60000*360;
				break;
			case 10:
				newInterval = 60000*720;
				break;
		}
		return newInterval;
	}

	/**
	 * Reads the stored index and falls back to "5", which is 30 minutes, when nothing is stored.
	 */
	public static int getSyncIntervalMillis(Context context) {
		return toIntervalMillis(Integer.parseInt(getPreferences(context).getString("sync_schedule", "5")));
	}

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(
				"com.sollenex.android.apps.mobilescada.general_preferences",
				MODE_PRIVATE);
	}

	private boolean openNotificationSettings(Preference preference) {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
		startActivity(intent);
		return true;
	}

	private boolean openAppSettings(Preference preference) {
		Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
		startActivity(myAppSettings);
		return true;
	}

	/**
	 * Indexes from 1 up to one less than the array length enable sync and use that entry as the
	 * summary; 0, negative or too-large values show entry 0 and turn auto sync off.
	 */
	private void onScheduleChanged(Object newValue) {
		String[] scheduleEntries = getResources().getStringArray(R.array.auto_sync_schedule_values);
		int value = Integer.parseInt((String)newValue);
		if (value > 0 && value < scheduleEntries.length) {
			syncSchedule.setSummary(scheduleEntries[value]);

			AlarmsSyncAdapterService.enablePeriodicSync(this, PreferencesGeneralActivity.toIntervalMillis(value));
		} else { // auto sync off
			syncSchedule.setSummary(scheduleEntries[0]);
			
			AlarmsSyncAdapterService.disableAutoSync(this);
		}
	}
	
	private void updateScheduleSummary() {
		// show the stored schedule in the preference summary
		SharedPreferences prefs = PreferencesGeneralActivity.getPreferences(this);
		String[] scheduleEntries = getResources().getStringArray(R.array.auto_sync_schedule_values);
		String storedSchedule = prefs.getString("sync_schedule", "5");
		// The stored index is used directly as an array position, so entry 0 is the off label and
		// entry n describes interval n.
		syncSchedule.setSummary(scheduleEntries[Integer.parseInt(storedSchedule)]);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Naming the file before the XML is loaded makes this screen read and write the same file
		// that getPreferences and getSyncIntervalMillis use.
		this.getPreferenceManager().setSharedPreferencesName("com.sollenex.android.apps.mobilescada.general_preferences");
		addPreferencesFromResource(R.xml.general_preferences);
		
		PreferenceScreen screen = getPreferenceScreen();
		screen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		syncSchedule = (ListPreference)screen.findPreference("sync_schedule");
		notificationPref = screen.findPreference("pref_notification");
		notificationPref.setOnPreferenceClickListener(preference -> openNotificationSettings(preference));
		permissionsPref = screen.findPreference("pref_permissions");
		permissionsPref.setOnPreferenceClickListener(preference -> openAppSettings(preference));
		syncSchedule.setOnPreferenceChangeListener(this);

		setTheme(android.R.style.Theme_Light);
		getListView().setBackgroundColor(Color.WHITE);
		getListView().setCacheColorHint(Color.WHITE);
		getListView().setBackgroundColor(Color.WHITE);
		
		updateScheduleSummary();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning true lets the new schedule be saved after it is applied. Other preferences
		// would be rejected, but onCreate registers this listener only on the schedule.
		if(preference == syncSchedule) {
			onScheduleChanged(newValue);	
			
			return true;
		}
		
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Closes the settings screen whenever AppUtils.ensureServerConfigured returns true.
		if(AppUtils.ensureServerConfigured(this)) {
			finish();
		}
	}
}
