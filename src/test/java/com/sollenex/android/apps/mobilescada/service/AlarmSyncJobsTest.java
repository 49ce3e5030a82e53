/*
 * Runs the alarms sync adapter the way the sync framework would: it binds
 * AlarmsSyncAdapterService, calls startSync over the returned binder against the test server and
 * waits for onFinished. The tests then inspect the posted notifications and the notify column of
 * the stored alarms. Notification 1 sums up the unacknowledged alarms and opens AlarmsActivity.
 * Notification 2 reports a failed sync and opens the general preferences. The tests trace how
 * opening a row, swiping the summary away, a later sync and DismissAlarmsService change the notify
 * values and the summary text.
 */
package com.sollenex.android.apps.mobilescada.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.widget.ListView;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.provider.ScadaContract.Alarms;
import com.sollenex.android.apps.mobilescada.ui.AlarmsActivity;
import com.sollenex.android.apps.mobilescada.ui.PreferencesGeneralActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sollenex.android.apps.mobilescada.ScadaTestSupport;

import static com.sollenex.android.apps.mobilescada.ScadaTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The periodic alarm sync and its notifications, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSyncJobsTest extends ScadaTestSupport {

	/**
	 * Must match the authority that the account's periodic and automatic sync are registered for.
	 */
	static final String AUTHORITY = "com.sollenex.android.apps.mobilescada.Scada";


	/**
	 * Throws AssertionError naming the system when signIn has not created its account.
	 */
	static Account account(String system) {
		for (Account a : AccountManager.get(app()).getAccountsByType("com.sollenex.android.apps.mobilescada.account")) {
			if (a.name.equals(system)) {
				return a;
			}
		}
		throw new AssertionError(system);
	}

	/** One run of the sync adapter for the account, started as the sync framework does. */
	static void sync(Account account) throws Exception {
		// Binding with the SyncAdapter action returns the adapter's binder, which is what the
		// framework talks to.
		IBinder binder = Robolectric.buildService(AlarmsSyncAdapterService.class).create().get()
				.onBind(new Intent("android.content.SyncAdapter"));
		// The adapter runs the sync on its own thread and reports the end through onFinished, so
		// the latch holds the test until then.
		CountDownLatch done = new CountDownLatch(1);
		// startSync checks the calling uid, so the test poses as the system to be let through.
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
			@Override
			public void sendHeartbeat() {
			}

			@Override
			public void onFinished(SyncResult result) {
				done.countDown();
			}
		}, AUTHORITY, account, new Bundle());
		// Fails after 60 seconds instead of leaving the test hanging.
		assertTrue(done.await(60, TimeUnit.SECONDS));
	}

	static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	static String text(Notification n, String key) {
		return n.extras.getCharSequence(key).toString();
	}

	@Test
	public void periodicSyncPostsTheUnacknowledgedAlarmsWhichOpenTheList() throws Exception {
		signIn("MainSite", "operator", "scada");
		List<PeriodicSync> periodic = ContentResolver.getPeriodicSyncs(account("MainSite"), AUTHORITY);
		assertEquals(1800, periodic.get(0).period);   // the default schedule, 30 min
		assertTrue(ContentResolver.getSyncAutomatically(account("MainSite"), AUTHORITY));

		sync(account("MainSite"));
		Notification n = shadowOf(notifications()).getNotification(1);
		assertEquals("Unacknowledged alarms", text(n, Notification.EXTRA_TITLE));
		// Three unacknowledged alarms that have not been seen yet, so all three count as new.
		assertEquals("3 unacknowledged alarms (3 new)", text(n, Notification.EXTRA_TEXT));
		assertEquals("New alarms", n.tickerText);

		// The intent saved in the PendingIntent is launched directly, as a tap on the notification
		// would launch it.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		AlarmsActivity alarms = Robolectric.buildActivity(AlarmsActivity.class, open).setup().get();
		runServices();
		// The list holds 5 rows while the notification counts 3, so it shows more than just the
		// unacknowledged alarms.
		assertEquals(5, ((ListView) alarms.findViewById(R.id.list)).getAdapter().getCount());
	}

	/**
	 * Reads the notify column of the first alarm matching the object. In the assertions below, 1
	 * marks an unacknowledged alarm not yet seen and 2 an alarm that has been seen or
	 * acknowledged.
	 */
	static int notify(String object) {
		try (Cursor c = app().getContentResolver().query(Alarms.buildLikeUri(object), new String[] { "notify" },
				null, null, null)) {
			// The object must be stored, because getInt on an empty cursor throws.
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	@Test
	public void openingAnAlarmMarksItSeenAndDismissingTheNotificationMarksAll() throws Exception {
		signIn("MainSite", "operator", "scada");
		sync(account("MainSite"));
		Notification n = shadowOf(notifications()).getNotification(1);
		AlarmsActivity alarms = Robolectric.buildActivity(AlarmsActivity.class, shadowOf(n.contentIntent).getSavedIntent())
				.setup().get();
		runServices();
		ListView list = alarms.findViewById(R.id.list);
		int row = 1;   // Site A.Pump 1, under the newest
		list.performItemClick(null, row, list.getAdapter().getItemId(row));
		runServices();
		// Opening one row marks only that alarm as seen; the summary still counts 3 unacknowledged
		// but now only 2 new.
		assertEquals(2, notify("Site A.Pump 1"));
		assertEquals("3 unacknowledged alarms (2 new)", text(shadowOf(notifications()).getNotification(1), Notification.EXTRA_TEXT));

		// The delete intent starts a service, run next, that marks every alarm in the list as
		// seen.
		n.deleteIntent.send();   // swiped away
		runServices();
		assertEquals(2, notify("Site B.Tank.Level"));
		assertEquals(2, notify("Site A.Level"));
		// Once every alarm has been seen, the next sync posts no summary and notification 1 is
		// gone.
		sync(account("MainSite"));
		assertNull(shadowOf(notifications()).getNotification(1));
	}

	@Test
	public void aFailedSyncPostsAnErrorThatOpensThePreferencesUntilASyncSucceeds() throws Exception {
		// The wrong password makes the sync's sign-in fail, which raises notification 2.
		signIn("MainSite", "operator", "wrong");
		sync(account("MainSite"));
		Notification n = shadowOf(notifications()).getNotification(2);
		assertEquals("Alarm sync error", text(n, Notification.EXTRA_TITLE));
		assertEquals("Sign-in failed: check your credentials", text(n, Notification.EXTRA_TEXT));
		assertEquals(PreferencesGeneralActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// Correcting the stored account password is enough for the next sync to clear the error
		// and post the summary again.
		AccountManager.get(app()).setPassword(account("MainSite"), "scada");
		sync(account("MainSite"));
		assertNull(shadowOf(notifications()).getNotification(2));
		assertEquals("3 unacknowledged alarms (3 new)", text(shadowOf(notifications()).getNotification(1), Notification.EXTRA_TEXT));
	}

	@Test
	public void theNotificationCountsUnacknowledgedAlarmsNotYetSeen() throws Exception {
		signIn("WestPlant", "operator", "scada");
		sync(account("WestPlant"));
		Notification n = shadowOf(notifications()).getNotification(1);
		assertEquals("Unacknowledged alarm", text(n, Notification.EXTRA_TITLE));
		assertEquals("There is an unacknowledged alarm", text(n, Notification.EXTRA_TEXT));
		assertEquals("New alarm", n.tickerText);
		assertEquals(1, notify("Intake.Screen"));
		assertEquals(2, notify("Intake.Flow"));   // acknowledged: never counted

		// A second sync leaves an alarm that has not been seen as it was, so it is still counted.
		sync(account("WestPlant"));   // still not seen: still counted
		assertEquals(1, notify("Intake.Screen"));
		assertEquals("There is an unacknowledged alarm", text(shadowOf(notifications()).getNotification(1), Notification.EXTRA_TEXT));

		// The service is given the item URI of that one alarm; once it is marked, nothing is left
		// to count and the summary is removed.
		app().startService(new Intent("alarm_dismiss", null, app(), DismissAlarmsService.class)
				.putExtra("uri", Alarms.buildUri(alarmId("Intake.Screen")).toString()));
		runServices();
		assertNull(shadowOf(notifications()).getNotification(1));
	}

	/**
	 * Like notify, reads the first matching alarm, here for its row id.
	 */
	static long alarmId(String object) {
		try (Cursor c = app().getContentResolver().query(Alarms.buildLikeUri(object), new String[] { "_id" },
				null, null, null)) {
			c.moveToFirst();
			return c.getLong(0);
		}
	}
}
