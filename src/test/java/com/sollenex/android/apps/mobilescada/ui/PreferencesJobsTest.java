/*
 * Exercises PreferencesGeneralActivity for a signed-in MainSite account and checks its effects on
 * the Android sync framework through ContentResolver, not only on the screen. schedule picks an
 * entry in the Alarm sync list as a tap would, through the first list item, its AlertDialog and
 * the main looper. periodSeconds then reads back the single periodic sync registered for the
 * account and AUTHORITY. Every test starts from open, which signs in before the activity is built,
 * so the account the schedule applies to already exists.
 */
package com.sollenex.android.apps.mobilescada.ui;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.PeriodicSync;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import com.sollenex.android.apps.mobilescada.ScadaTestSupport;

import static com.sollenex.android.apps.mobilescada.ScadaTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Preferences: the alarm sync schedule and the system settings items. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesJobsTest extends ScadaTestSupport {

	/**
	 * AUTHORITY and account are the pair the tests query; ContentResolver keys automatic sync and
	 * periodic syncs on both, so another value would find no sync.
	 */
	private static final String AUTHORITY = "com.sollenex.android.apps.mobilescada.Scada";

	/**
	 * The name matches the system signed in by open.
	 */
	private final Account account = new Account("MainSite", "com.sollenex.android.apps.mobilescada.account");
	private PreferencesGeneralActivity preferences;


	@Before
	public void open() {
		signIn("MainSite", "operator", "scada");
		preferences = Robolectric.buildActivity(PreferencesGeneralActivity.class).setup().get();
	}

	/** Picks a schedule in the "Alarm sync" list as the user does. */
	private void schedule(int entry) {
		// Position 0 of the preference list is the Alarm sync entry; clicking it shows its choices
		// as the latest dialog, from which clickOnItem picks.
		preferences.getListView().performItemClick(null, 0, 0);
		AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(choices).clickOnItem(entry);
		// ListPreference posts its dismissal to the dialog window, which Robolectric never attaches
		choices.dismiss();
		// Idling the main looper runs the work the pick posted, so the schedule is applied before
		// the caller reads the sync settings.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private long periodSeconds() {
		List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, AUTHORITY);
		// Exactly one periodic sync must exist, so each new schedule replaces the previous one
		// rather than adding another; PeriodicSync.period is in seconds.
		assertEquals(1, syncs.size());
		return syncs.get(0).period;
	}

	@Test
	public void scheduleTurnsAlarmSyncOffAndOnAndItemsOpenSystemSettings() {
		// Entry 0 is Off: automatic sync is turned off and the summary reads "Off".
		schedule(0);
		assertFalse(ContentResolver.getSyncAutomatically(account, AUTHORITY));
		assertEquals("Off", preferences.findPreference("sync_schedule").getSummary());

		// Entry 6 turns sync back on with a 3600-second period, the same as the sixth value, 60
		// minutes, in the table of the next test.
		schedule(6);
		assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
		assertEquals(3600, periodSeconds());
		assertEquals("Every hour", preferences.findPreference("sync_schedule").getSummary());

		// Positions 1 and 2 are items that launch system screens: notification settings for this
		// package, and the app details page addressed by a package: URI.
		preferences.getListView().performItemClick(null, 1, 1);
		Intent notifications = shadowOf(preferences).getNextStartedActivity();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
		assertEquals(app().getPackageName(), notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));

		preferences.getListView().performItemClick(null, 2, 2);
		Intent permissions = shadowOf(preferences).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, permissions.getAction());
		assertEquals("package:" + app().getPackageName(), permissions.getData().toString());
	}

	@Test
	public void eachScheduleEntrySyncsAtItsInterval() {
		// Before any pick the interval is 30 minutes, that is 1,800,000 ms.
		assertEquals(30 * 60000, PreferencesGeneralActivity.getSyncIntervalMillis(app()));
		// Entries 1 to 10 map in order to these minutes, so entry k uses minutes[k - 1]; entry 10
		// gives 720 minutes, a 43,200-second period and 43,200,000 ms, still within int range.
		int[] minutes = { 1, 5, 10, 15, 30, 60, 120, 240, 360, 720 };
		for (int entry = 1; entry <= minutes.length; entry++) {
			schedule(entry);
			assertEquals(minutes[entry - 1] * 60, periodSeconds());
			assertEquals(minutes[entry - 1] * 60000, PreferencesGeneralActivity.getSyncIntervalMillis(app()));
		}
	}
}
