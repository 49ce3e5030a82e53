/*
 * Drives the alarm screens under Robolectric. Tests sign in to one or two servers, open
 * AlarmsActivity, let runServices carry out the loads the screen started, and then read the rows
 * back from the list's cursor adapter. The helpers rows, tap, tick and apply sit between the tests
 * and the widgets, so the tests compare plain lists of names. Filter choices live in the shared
 * AppPreferences singleton, which showAllAlarms resets after every test so each test begins with
 * no filter.
 */
package com.sollenex.android.apps.mobilescada.ui;

import app.support.AppPreferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.provider.ScadaContract.Alarms;
import com.sollenex.android.apps.mobilescada.provider.ScadaContract.Events;
import com.sollenex.android.apps.mobilescada.service.SyncService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import com.sollenex.android.apps.mobilescada.ScadaTestSupport;

import static com.sollenex.android.apps.mobilescada.ScadaTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The alarm list, its filters and the alarm details, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest extends ScadaTestSupport {


	/** The filters live in the process-wide AppPreferences: back to all alarms after each test. */
	@After
	public void showAllAlarms() {
		AppPreferences settings = AppPreferences.getInstance(app());
		// A null server key with every state switch on gives the unfiltered list, and because this
		// runs in @After, a test that fails midway still leaves the next one with these defaults.
		settings.setServerKey(null);
		settings.setAlarmsShowAckedClear(true);
		settings.setAlarmsShowUnackedClear(true);
		settings.setAlarmsShowFilteredOnly(true);
	}

	/** The alarm list of all servers, loaded from the server. */
	static AlarmsActivity openAlarms() throws Exception {
		// The intent carries only the alarms content URI, with no object or server extra, so the
		// screen lists the alarms of every signed-in server.
		AlarmsActivity alarms = Robolectric.buildActivity(AlarmsActivity.class,
				new Intent(Intent.ACTION_VIEW, Alarms.contentUri, app(), AlarmsActivity.class)).setup().get();
		// This runs the load started while the activity was set up. Without it the list would
		// still be empty when the caller reads the rows.
		runServices();
		return alarms;
	}

	/** The names the list shows, top down. */
	static List<String> rows(AlarmsActivity alarms) {
		ListView list = alarms.findViewById(R.id.list);
		List<String> names = new ArrayList<>();
		// Reads through the adapter rather than the child views, so rows that are not laid out are
		// counted too. Each item is the adapter's cursor, moved to that position.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Cursor c = (Cursor) list.getAdapter().getItem(i);
			// Takes column 9 when it holds a value and column 1 otherwise.
			names.add(c.isNull(9) ? c.getString(1) : c.getString(9));
		}
		return names;
	}

	/** Taps the row of the object's alarm. */
	static void tap(AlarmsActivity alarms, String object) {
		ListView list = alarms.findViewById(R.id.list);
		// indexOf gives -1 for an object with no row, so callers must pass a name that rows
		// already shows.
		int row = rows(alarms).indexOf(object);
		list.performItemClick(null, row, list.getAdapter().getItemId(row));
	}

	/**
	 * Toggles one entry of a multi-choice dialog from its current state. For example, ticking item
	 * 0 of the server dialog while every server is on turns MainSite off.
	 */
	static void tick(AlertDialog dialog, int item) {
		shadowOf(dialog.getListView()).populateItems();   // as shown: the boxes take their ticks
		shadowOf(dialog.getListView()).performItemClick(item);
	}

	static void apply(AlertDialog dialog) {
		// The positive button saves the choice. Idling the main looper then lets the screen's
		// reload reach the list before the test reads it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The view with that id must exist in the activity and be a TextView, or this throws.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The newest event of the object, fetched from the server as the events screen does. */
	static String latestEvent(String object) throws Exception {
		// Sends SyncService the GET_EVENTS action with the object's name, and runServices carries
		// out the fetch before the provider is queried.
		app().startService(new Intent("com.sollenex.android.apps.mobilescada.intent.GET_EVENTS", null, app(), SyncService.class)
				.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", object));
		runServices();
		// Events.buildLikeUri selects rows by object name, and sorting on event_time descending
		// puts the newest first. An empty result gives null.
		try (Cursor c = app().getContentResolver().query(Events.buildLikeUri(object), new String[] { "message" },
				null, null, "event_time DESC")) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	@Test
	public void alarmListOfAllServersAndOfOneObject() throws Exception {
		signIn("MainSite", "operator", "scada");
		signIn("WestPlant", "operator", "scada");
		AlarmsActivity all = fromHome(R.id.home_alarms, AlarmsActivity.class);
		// With both servers signed in, the all-servers list mixes their seven alarms in a single
		// order.
		assertEquals(List.of("Site B.Tank.Level", "Site A.Pump 1", "Intake.Screen", "Site A.Level", "Site A.Flow",
				"Intake.Flow", "Comms.Outstation 4"), rows(all));

		// An object name and a server in the intent narrow the list to Site A on MainSite, and the
		// title names both.
		Intent intent = new Intent(Intent.ACTION_VIEW, Alarms.buildLikeUri("Site A"), app(), AlarmsActivity.class)
				.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", "Site A")
				.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", "MainSite");
		ActivityController<AlarmsActivity> screen = Robolectric.buildActivity(AlarmsActivity.class, intent).setup();
		runServices();
		AlarmsActivity one = screen.get();
		assertEquals(List.of("Site A.Pump 1", "Site A.Level", "Site A.Flow"), rows(one));
		assertEquals("Alarms of Site A on MainSite", one.getSupportActionBar().getTitle());

		one = screen.recreate().get();   // rotated: the same rows at once, before any new load
		// runServices is not called again, so the rows must come from state kept across the
		// recreation.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Site A.Pump 1", "Site A.Level", "Site A.Flow"), rows(one));
	}

	@Test
	public void filtersByServerAndState() throws Exception {
		signIn("MainSite", "operator", "scada");
		signIn("WestPlant", "operator", "scada");
		AlarmsActivity alarms = openAlarms();
		shadowOf(alarms).clickMenuItem(R.id.action_scada_filter);
		AlertDialog servers = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 starts ticked, so this one tick leaves only WestPlant.
		tick(servers, 0);   // MainSite off
		apply(servers);
		shadowOf(alarms).clickMenuItem(R.id.action_state_filter);
		AlertDialog states = ShadowAlertDialog.getLatestAlertDialog();
		tick(states, 2);    // acknowledged alarms off
		apply(states);

		// With MainSite off and acknowledged alarms hidden, one row is left. The filter hint view
		// stays visible because a filter is in force.
		assertEquals(List.of("Intake.Screen"), rows(alarms));
		assertEquals(View.VISIBLE, alarms.findViewById(R.id.activity_scada_ftr).getVisibility());
	}

	@Test
	public void alarmDetailsShowTheAlarm() throws Exception {
		signIn("MainSite", "operator", "scada");
		signIn("WestPlant", "operator", "scada");
		AlarmsActivity alarms = openAlarms();
		tap(alarms, "Site A.Pump 1");
		// shown, with its menu prepared, before the alarm's query returns (here it returns at once on resume)
		AlarmDetailActivity detail = Robolectric.buildActivity(AlarmDetailActivity.class,
				shadowOf(alarms).getNextStartedActivity()).create().start().postCreate(null).visible().resume().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("High", text(detail, R.id.severity_view));
		assertEquals("Site A.Pump 1", text(detail, R.id.source_view));
		assertEquals("Pump 1 tripped", text(detail, R.id.message_view));
		assertEquals("Trip", text(detail, R.id.category_view));
		assertEquals(detail.getString(R.string.alarm_state_unacked), text(detail, R.id.state_view));
		assertEquals("Site A", text(detail, R.id.area_view));
		assertEquals("MainSite", text(detail, R.id.alarm_server_view));
		Menu menu = ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.menu_acknowledge).isVisible() && menu.findItem(R.id.menu_object_status).isVisible());
	}

	@Test
	public void aServerThatFailsIsNamedWhileTheOthersAreListed() throws Exception {
		signIn("MainSite", "operator", "scada");
		signIn("WestPlant", "operator", "wrong");
		AlarmsActivity alarms = openAlarms();
		// WestPlant rejects the password, so only five of the seven rows appear, and the status
		// line names the failing server.
		assertEquals(5, rows(alarms).size());
		assertTrue(text(alarms, R.id.activity_status).startsWith("WestPlant: failed: "));
	}

	@Test
	public void theStateFiltersAndTheServerSelection() throws Exception {
		signIn("MainSite", "operator", "scada");
		signIn("WestPlant", "operator", "scada");
		AlarmsActivity alarms = openAlarms();
		AppPreferences settings = AppPreferences.getInstance(app());
		// Each switch is set directly in the preferences and refreshIfNeeded reloads the list.
		// Turning acknowledged-clear off drops Site A.Flow, Intake.Flow and Comms.Outstation 4,
		// which takes seven rows down to four.
		settings.setAlarmsShowAckedClear(false);
		alarms.refreshIfNeeded();
		assertEquals(List.of("Site B.Tank.Level", "Site A.Pump 1", "Intake.Screen", "Site A.Level"), rows(alarms));
		settings.setAlarmsShowAckedClear(true);
		settings.setAlarmsShowUnackedClear(false);
		alarms.refreshIfNeeded();
		// With only unacknowledged-clear off, Site A.Level alone is dropped, leaving six rows.
		// With both switches off, the next check leaves three.
		assertEquals(List.of("Site B.Tank.Level", "Site A.Pump 1", "Intake.Screen", "Site A.Flow", "Intake.Flow",
				"Comms.Outstation 4"), rows(alarms));
		settings.setAlarmsShowAckedClear(false);
		alarms.refreshIfNeeded();
		assertEquals(List.of("Site B.Tank.Level", "Site A.Pump 1", "Intake.Screen"), rows(alarms));
		settings.setAlarmsShowAckedClear(true);
		settings.setAlarmsShowUnackedClear(true);
		settings.setAlarmsShowFilteredOnly(false);   // nothing filtered: no hint
		alarms.refreshIfNeeded();
		assertEquals(7, rows(alarms).size());
		assertEquals(View.GONE, alarms.findViewById(R.id.activity_scada_ftr).getVisibility());

		shadowOf(alarms).clickMenuItem(R.id.action_scada_filter);
		AlertDialog servers = ShadowAlertDialog.getLatestAlertDialog();
		// Two ticks turn off both servers, so no server is chosen.
		tick(servers, 0);
		tick(servers, 1);
		apply(servers);   // no server ticked: refused
		assertEquals("Select at least one server", ShadowToast.getTextOfLatestToast());
		// The toast is the only effect. The server key stays null, which is the setting for all
		// servers.
		assertNull(settings.getServerKey());

		settings.setServerKey("Gone,");   // a server since removed
		shadowOf(alarms).clickMenuItem(R.id.action_scada_filter);
		// Opening the dialog with a key that names only an unknown server resets the key to every
		// signed-in server, each name followed by a comma.
		assertEquals("MainSite,WestPlant,", settings.getServerKey());
	}
}
