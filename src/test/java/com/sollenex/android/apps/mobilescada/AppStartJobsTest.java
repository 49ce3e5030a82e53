/*
 * Checks two things the application sets up at start. The first is the notification channels that
 * exist once it has launched. The second is the CrashReporter installed as the default uncaught
 * exception handler. The crash test installs a handler that records what it receives, runs
 * Application.onCreate again so that a new reporter takes that handler as the one it passes
 * exceptions on to, then crashes a thread. It reads the report file left behind and restores the
 * original handler at the end.
 */
package com.sollenex.android.apps.mobilescada;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.support.CrashReporter;

import static com.sollenex.android.apps.mobilescada.ScadaTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** What the application sets up at start: notification channels and crash reports. */
@RunWith(RobolectricTestRunner.class)
public class AppStartJobsTest {

	@Test
	public void startCreatesTheChannelsTheAppPostsOn() {
		NotificationManager manager = app().getSystemService(NotificationManager.class);
		NotificationChannel general = manager.getNotificationChannel(app().getString(R.string.notification_channel_id_clearscada));
		// The channel's name and its vibration setting are both checked against what the app
		// creates.
		assertEquals("General", general.getName());
		assertTrue(general.shouldVibrate());
		assertEquals("Alarms", manager.getNotificationChannel(app().getString(R.string.notification_channel_id_alarms)).getName());
		// the location tracking notification and the alarm / sync error notifications
		assertNotNull(manager.getNotificationChannel(app().getString(R.string.channel_id)));
		assertNotNull(manager.getNotificationChannel(app().getString(2131820544)));
	}

	@Test
	public void anUncaughtExceptionLeavesAReportAndReachesThePreviousHandler() throws Exception {
		Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
		// Robolectric has already created the application, so the reporter is in place before the
		// test changes anything.
		assertTrue(installed instanceof CrashReporter);
		List<Throwable> previous = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previous.add(e));
		try {
			((Application) app()).onCreate();
			Thread crashing = new Thread(() -> {
				throw new IllegalStateException("boom");
			});
			crashing.start();
			// join waits until the dying thread has finished its uncaught-exception handling, so
			// the report file exists before it is read.
			crashing.join();

			// Only files named crash- followed by digits and .stacktrace count, and exactly one
			// must be there.
			File[] reports = app().getFilesDir().listFiles((dir, name) -> name.matches("crash-\\d+\\.stacktrace"));
			assertEquals(1, reports.length);
			String report = new String(Files.readAllBytes(reports[0].toPath()));
			assertTrue(report, report.startsWith("Version: 1.0\nDevice: "));
			assertTrue(report, report.contains("java.lang.IllegalStateException: boom\n\tat "));
			// The same exception also reached the earlier handler, so the reporter passes it on
			// after writing the report.
			assertEquals("boom", previous.get(0).getMessage());
		} finally {
			// Puts the reporter back so that later tests start with the handler they would
			// normally have.
			Thread.setDefaultUncaughtExceptionHandler(installed);
		}
	}
}
