package com.sollenex.android.apps.mobilescada;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import app.support.AppConfig;
import app.support.CrashReporter;

public class ClearSCADAApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		// Kept static so the toast helpers work without a Context argument. It is null until
		// onCreate has run.
		context = this.getApplicationContext();
		createNotificationChannels();
		installCrashReporter();
	}

	// Uncaught exceptions leave a .stacktrace file in the app's files folder.
	private void installCrashReporter() {
		AppConfig.filesPath = getFilesDir().getAbsolutePath();
		try {
			AppConfig.firstInfoLine = "Version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// the app's own package is always found
		}
		AppConfig.secondInfoLine = "Device: " + Build.MANUFACTURER + " " + Build.MODEL;
		AppConfig.thirdInfoLine = "Android: " + Build.VERSION.RELEASE;
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(Thread.getDefaultUncaughtExceptionHandler()));
	}
	
	private void createNotificationChannels() {
		Resources resources = this.getResources();
		// Create the ClearSCADA notification channel
		String name = resources.getString(R.string.notification_channel_name_clearscada);
		String description = resources.getString(R.string.notification_channel_description_clearscada);
		int importance = NotificationManager.IMPORTANCE_DEFAULT;
		// Channels are created on every launch. Re-creating an existing id keeps the user's
		// importance and vibration choices, and only the name and description are updated.
		NotificationChannel channel = new NotificationChannel(resources.getString(R.string.notification_channel_id_clearscada), name, importance);
		channel.setDescription(description);
		channel.enableVibration(true);
		// Create the alarms notification channel
		name = resources.getString(R.string.notification_channel_name_alarms);
		description = resources.getString(R.string.notification_channel_description_alarms);
		importance = NotificationManager.IMPORTANCE_DEFAULT;
		NotificationChannel alarmChannel = new NotificationChannel(resources.getString(R.string.notification_channel_id_alarms), name, importance);
		alarmChannel.setDescription(description);
		// Register the channels with the system
		NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
		notificationManager.createNotificationChannel(channel);
		notificationManager.createNotificationChannel(alarmChannel);
	}
	
	// Display a toast. Must be called on the UI thread.
	private static void showToast(String msg, int duration) {
		// Uses the application context, so a toast can be shown when no activity is in front.
		Toast toast = Toast.makeText(ClearSCADAApplication.context, msg, duration);
		toast.show();
	}
	
	// Display a toast from any thread by posting it to the main looper
	public static void showToastOnMainThread(String msg, int duration) {
		// Anything other than LENGTH_SHORT is shown as LENGTH_LONG
		final int durationFinal = (duration==Toast.LENGTH_SHORT?Toast.LENGTH_SHORT:Toast.LENGTH_LONG);
		// Posting to the main looper makes this safe from background threads. The toast appears
		// later, not before this method returns.
		Handler uiThreadHandler = new Handler(ClearSCADAApplication.context.getMainLooper());
		uiThreadHandler.post(() -> showToast(msg, durationFinal));
	}
}
