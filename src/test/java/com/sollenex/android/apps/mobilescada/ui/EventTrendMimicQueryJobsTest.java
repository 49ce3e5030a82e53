/*
 * Tests the event log, event and alarm details, mimics, trends and queries. Each test starts a
 * screen with Robolectric, runs the service work it started through runServices, and reads the
 * adapters, views or sent service intents. Several tests recreate a screen to check that it keeps
 * its data or its trend window without a fresh load. Screens built on the managed-dialog API are
 * driven through managedDialog. The query table draws its cells instead of holding text views, so
 * it is read through drawnTexts. The trend tests check the PARAM_OFFSET and PARAM_PERIOD extras of
 * the next started service rather than the chart.
 */
package com.sollenex.android.apps.mobilescada.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.provider.ScadaContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import app.support.AppPreferences;
import chart.ChartView;

import com.sollenex.android.apps.mobilescada.ScadaTestSupport;

import static com.sollenex.android.apps.mobilescada.ScadaTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The jobs on events, trends, mimics and queries, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class EventTrendMimicQueryJobsTest extends ScadaTestSupport {

	/**
	 * Prefix of the intent extra keys, joined to a suffix such as OBJECT_NAME, PARAM_OFFSET or
	 * PARAM_PERIOD.
	 */
	private static final String X = "com.sollenex.android.apps.mobilescada.extra.";


	/** Each test has a new application: the preferences singleton must not keep the last one's. */
	@Before
	public void freshPreferences() throws Exception {
		// Nulling the static instance field by reflection makes the next getInstance build a new
		// object for this test's application. The string must match the field's name in
		// AppPreferences, or getDeclaredField throws.
		Field instance = AppPreferences.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * The dialog that the activity's showDialog(id) put up, created and shown as the phone does
	 * (Robolectric's showDialog calls only onCreateDialog(int), which these screens do not override).
	 */
	@SuppressWarnings("unchecked")
	private static Dialog managedDialog(Activity activity, int id) throws Exception {
		// The two-argument onCreateDialog is protected, so it is reached by reflection. Although
		// it is looked up on Activity, invoking it on the instance still runs the screen's own
		// override.
		Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
		create.setAccessible(true);
		Dialog dialog = (Dialog) create.invoke(activity, id, null);
		// Puts the dialog under its id in the shadow's private dialogForId map, where showDialog
		// would have recorded it, so the shadow treats it as that id's managed dialog.
		Field shown = ShadowActivity.class.getDeclaredField("dialogForId");
		shown.setAccessible(true);
		((Map<Integer, Dialog>) shown.get(shadowOf(activity))).put(id, dialog);
		// Showing the dialog lets it build its list view and buttons, which the callers then
		// click.
		dialog.show();
		return dialog;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The texts a view draws, in drawing order. */
	private static List<String> drawnTexts(View view) {
		// Under Robolectric's legacy graphics the canvas shadow records each drawText instead of
		// painting, and the history is read back in drawing order.
		Canvas canvas = new Canvas();
		view.draw(canvas);
		ShadowLegacyCanvas shadow = Shadow.extract(canvas);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			texts.add(shadow.getDrawnTextEvent(i).text);
		}
		return texts;
	}

	@Test
	public void eventLogTakesAPeriodAndOpensOneEvent() throws Exception {
		signIn("MainSite", "operator", "scada");
		EventsActivity events = fromHome(R.id.home_events, EventsActivity.class);
		ListView list = events.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());   // 5 minutes: the setpoint change 4 minutes ago

		shadowOf(events).clickMenuItem(R.id.ab_event_period);
		((AlertDialog) managedDialog(events, 0)).getListView().performItemClick(null, 8, 8);   // 1 day
		// Choosing the one-day period makes the screen request a new load, and runServices carries
		// it out, taking the log from one event to four.
		runServices();
		assertEquals(4, list.getAdapter().getCount());
		// getView with a null convert view builds a new row for position 1. That row's source is
		// checked and it is then clicked.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Site B.Tank.Level", text(row, R.id.source));
		list.performItemClick(row, 1, list.getAdapter().getItemId(1));

		EventDetailActivity detail = next(events, EventDetailActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		String shown = text(detail.getWindow().getDecorView(), R.id.event_detail_text);
		assertTrue(shown, shown.contains("Source: Site B.Tank.Level") && shown.contains("Tank level very high"));
	}

	@Test
	public void alarmDetailShowsTheLatestEventOfItsObject() throws Exception {
		signIn("MainSite", "operator", "scada");
		AlarmsActivity alarms = Robolectric.buildActivity(AlarmsActivity.class,
				new Intent(Intent.ACTION_VIEW, ScadaContract.Alarms.contentUri)).setup().get();
		runServices();
		ListView list = alarms.findViewById(R.id.list);
		assertEquals("Site A.Pump 1", text(list.getAdapter().getView(1, null, list), R.id.list_alarms_name));
		// onRowClick is called directly with the adapter's id for row 1, the Site A.Pump 1 alarm.
		// The object-event item of the detail screen then opens that object's newest event.
		alarms.onRowClick(null, 1, list.getAdapter().getItemId(1));
		AlarmDetailActivity alarm = next(alarms, AlarmDetailActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(alarm).clickMenuItem(R.id.menu_object_event);
		EventDetailActivity detail = next(alarm, EventDetailActivity.class);
		// The event screen's fetch runs here, and its text must be Site A.Pump 1's state change.
		runServices();
		String shown = text(detail.getWindow().getDecorView(), R.id.event_detail_text);
		assertTrue(shown, shown.contains("Source: Site A.Pump 1") && shown.contains("State changed to Running"));
	}

	@Test
	public void mimicListOpensAMimicWhoseRowsShowValuesAndLink() throws Exception {
		signIn("MainSite", "operator", "scada");
		BasicMimicListActivity mimics = fromHome(R.id.home_mimics, BasicMimicListActivity.class);
		ExpandableListView groups = mimics.findViewById(R.id.mimic_list);
		ExpandableListAdapter adapter = groups.getExpandableListAdapter();
		assertEquals(3, adapter.getGroupCount());   // the root, Site A and Site B
		// Child 0 of group 1 is the first mimic under Site A, and it is clicked through
		// onChildClick with the adapter's id.
		View child = adapter.getChildView(1, 0, true, null, groups);
		assertEquals("Site A overview", ((TextView) child).getText().toString());
		mimics.onChildClick(groups, child, 1, 0, adapter.getChildId(1, 0));

		BasicMimicActivity mimic = next(mimics, BasicMimicActivity.class);
		runServices();
		assertEquals("Site A overview", text(mimic.getWindow().getDecorView(), R.id.object_name_text));
		ListView rows = mimic.findViewById(R.id.list_view);
		assertEquals("12.5 l/s", text(rows.getAdapter().getView(1, null, rows), R.id.mimic_item_value));
		String[] linked = new String[rows.getAdapter().getCount()];
		Intent started = null;
		// Clicks every row in turn and records the screen each one started and for which object,
		// or null where the row started nothing. started keeps the last intent, for the Site B
		// mimic, which the next part opens.
		for (int i = 0; i < linked.length; i++) {
			rows.performItemClick(null, i, i);
			started = shadowOf(mimic).getNextStartedActivity();
			linked[i] = started == null ? null : started.getComponent().getShortClassName().replace(".ui.", "") + " "
					+ started.getStringExtra(X + "OBJECT_NAME");
		}
		assertArrayEquals(new String[] { null, null, null, null, "ControlActionActivity Site A.Pump 1",
				"SimpleTrendActivity Site A.Flow", "AlarmsActivity Site A", "BasicMimicActivity Site B.Site B mimic" },
				linked);

		// the linked mimic, and its link to the events of an object (over the last day)
		AppPreferences.getInstance(app()).setEventPeriodIndex(8);
		org.robolectric.android.controller.ActivityController<BasicMimicActivity> mimicScreen =
				Robolectric.buildActivity(BasicMimicActivity.class, started).setup();
		runServices();
		BasicMimicActivity siteB = mimicScreen.recreate().get();   // rotated: the same mimic at once, before any new load
		rows = siteB.findViewById(R.id.list_view);
		assertEquals("Tank events", text(rows.getAdapter().getView(5, null, rows), R.id.mimic_item_title));
		// Row 5 is the Tank events link. The events screen it starts is loaded and then recreated,
		// and it must still list its one event.
		rows.performItemClick(null, 5, 5);
		org.robolectric.android.controller.ActivityController<EventsActivity> eventsScreen =
				Robolectric.buildActivity(EventsActivity.class, shadowOf(siteB).getNextStartedActivity()).setup();
		runServices();
		eventsScreen.recreate();   // and the events at once after a rotation
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = eventsScreen.get().findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Site B.Tank.Level", text(list.getAdapter().getView(0, null, list), R.id.source));
	}

	@Test
	public void trendShowsItsChartAndGoesEarlier() throws Exception {
		signIn("MainSite", "operator", "scada");
		Intent open = flowTrend();
		SimpleTrendActivity trend = Robolectric.buildActivity(SimpleTrendActivity.class, open).setup().get();
		runServices();
		ViewGroup holder = trend.findViewById(R.id.chart_holder);
		assertTrue(holder.getChildAt(0) instanceof ChartView);
		// A fresh window offers earlier but hides later. Later only appears after the window has
		// moved back, as checked below.
		assertEquals(View.VISIBLE, trend.findViewById(R.id.earlier_button).getVisibility());
		assertEquals(View.INVISIBLE, trend.findViewById(R.id.later_button).getVisibility());
		// Idling lets the toolbar menu be prepared before the back item is checked.
		shadowOf(Looper.getMainLooper()).idle();
		Toolbar bar = trend.findViewById(R.id.my_awesome_toolbar);
		assertTrue(bar.getMenu().findItem(R.id.back_option).isVisible());

		shadowOf(trend).clickMenuItem(R.id.back_option);
		runServices();
		assertEquals(View.VISIBLE, trend.findViewById(R.id.later_button).getVisibility());
	}

	@Test
	public void queryListRunsAQueryAndShowsItsTable() throws Exception {
		signIn("MainSite", "operator", "scada");
		QueryListActivity queries = fromHome(R.id.home_queries, QueryListActivity.class);
		ListView list = queries.findViewById(R.id.list);
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Alarm summary", text(list.getAdapter().getView(0, null, list), R.id.txt_query_name));
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));

		org.robolectric.android.controller.ActivityController<QueryActivity> query =
				Robolectric.buildActivity(QueryActivity.class, shadowOf(queries).getNextStartedActivity()).setup();
		runServices();
		// Reads the table through the canvas history. The header texts and one alarm's values must
		// be among them.
		List<String> drawn = drawnTexts(query.get().findViewById(R.id.table_query_table));
		assertTrue(drawn.toString(), drawn.containsAll(List.of("Time", "Source", "Priority", "State", "Site A.Pump 1",
				"700", "UnacceptedUncleared")));
		query.recreate();   // rotated: the same table at once, before any new load
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(drawn, drawnTexts(query.get().findViewById(R.id.table_query_table)));
	}

	/** The window start sent for the trend: the same again on refresh, one period back for earlier, forward for later, the end kept on a period change, and the picked time. */
	@Test
	public void trendWindowMovesByOnePeriodAndKeepsItsEnd() throws Exception {
		signIn("MainSite", "operator", "scada");
		Application app = (Application) app();
		Intent open = flowTrend();
		// before brackets the start time: the first request's offset must fall between before and
		// the current time, each less 60 minutes.
		long before = System.currentTimeMillis();
		SimpleTrendActivity trend = Robolectric.buildActivity(SimpleTrendActivity.class, open).setup().get();
		// getNextStartedService removes the intent it returns, so each later call sees the request
		// that follows.
		Intent first = shadowOf(app).getNextStartedService();
		long start = first.getLongExtra(X + "PARAM_OFFSET", 0), minute = 60000;
		assertEquals(60, first.getLongExtra(X + "PARAM_PERIOD", 0));
		assertTrue(start >= before - 60 * minute && start <= System.currentTimeMillis() - 60 * minute);
		shadowOf(trend).clickMenuItem(R.id.menu_refresh);   // the same window is asked for again
		assertEquals(start, shadowOf(app).getNextStartedService().getLongExtra(X + "PARAM_OFFSET", 0));

		shadowOf(trend).clickMenuItem(R.id.back_option);
		// Back moves the start one 60-minute period earlier.
		assertEquals(start - 60 * minute, shadowOf(app).getNextStartedService().getLongExtra(X + "PARAM_OFFSET", 0));
		shadowOf(trend).clickMenuItem(R.id.forward_option);
		shadowOf(trend).clickMenuItem(R.id.forward_option);
		// The first forward step brings the window back to start, so its request is discarded. The
		// second forward step starts 60 minutes after start.
		shadowOf(app).getNextStartedService();
		assertEquals(start + 60 * minute, shadowOf(app).getNextStartedService().getLongExtra(X + "PARAM_OFFSET", 0));

		shadowOf(trend).clickMenuItem(R.id.period_option);
		((AlertDialog) managedDialog(trend, 0)).getListView().performItemClick(null, 4, 4);   // 1 day
		Intent day = shadowOf(app).getNextStartedService();
		// The new period is 1440 minutes, while the window's end is kept. The hour window ran from
		// start+60 to start+120 minutes, so the day window starts at start+120-1440, which is
		// start-1320, written below as start+60-1380.
		assertEquals(1440, day.getLongExtra(X + "PARAM_PERIOD", 0));
		assertEquals(start + 60 * minute - 1380 * minute, day.getLongExtra(X + "PARAM_OFFSET", 0));

		Calendar picked = Calendar.getInstance();
		picked.setTimeInMillis(day.getLongExtra(X + "PARAM_OFFSET", 0));
		int hour = (picked.get(Calendar.HOUR_OF_DAY) + 12) % 24;   // not the hour the window ends at now
		shadowOf(trend).clickMenuItem(R.id.time_option);
		TimePickerDialog time = (TimePickerDialog) managedDialog(trend, 1);
		// The picked time becomes the new start. For example, a window starting at 15:xx gives
		// hour 3, so the request must start at 03:30.
		time.updateTime(hour, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		picked.setTimeInMillis(shadowOf(app).getNextStartedService().getLongExtra(X + "PARAM_OFFSET", 0));
		assertEquals(hour, picked.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, picked.get(Calendar.MINUTE));
	}

	/** Rotated after going one period back: the new screen asks for the same window, not the latest. */
	@Test
	public void trendKeepsItsWindowWhenRotated() throws Exception {
		signIn("MainSite", "operator", "scada");
		Application app = (Application) app();
		Intent open = flowTrend();
		org.robolectric.android.controller.ActivityController<SimpleTrendActivity> trend =
				Robolectric.buildActivity(SimpleTrendActivity.class, open).setup();
		runServices();
		shadowOf(trend.get()).clickMenuItem(R.id.back_option);
		// peek reads the back request without taking it from the queue.
		Intent earlier = shadowOf(app).peekNextStartedService();
		runServices();
		trend.recreate();
		// Different defaults, 0 and 1, make a missing PARAM_OFFSET extra fail rather than let two
		// zeros match.
		assertEquals(earlier.getLongExtra(X + "PARAM_OFFSET", 0), shadowOf(app).getNextStartedService().getLongExtra(X + "PARAM_OFFSET", 1));
	}

	/** The server picked from the menu: the menu then offers the other one, and a rotation keeps the picked one. */
	@Test
	public void queryListKeepsTheServerPickedFromItsMenuWhenRotated() throws Exception {
		signIn("MainSite", "operator", "scada");
		signIn("WestPlant", "operator", "scada");
		Intent open = new Intent(app(), QueryListActivity.class).putExtra(X + "SCADA_NAME", "MainSite");
		org.robolectric.android.controller.ActivityController<QueryListActivity> queries =
				Robolectric.buildActivity(QueryListActivity.class, open).setup();
		runServices();
		// The submenu lists the servers other than the current one, so item 0 is WestPlant while
		// MainSite is shown.
		android.view.SubMenu servers = ((Toolbar) queries.get().findViewById(R.id.dxp_toolbar)).getMenu()
				.findItem(R.id.dxp_menu_scada).getSubMenu();
		queries.get().onOptionsItemSelected(servers.getItem(0));   // WestPlant
		// After the pick the submenu offers MainSite instead.
		assertEquals("MainSite", servers.getItem(0).getTitle().toString());
		runServices();
		// After recreation the screen must still list WestPlant's queries, not those of the
		// MainSite named in the intent.
		queries.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = queries.get().findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());   // WestPlant's one query
	}

	/** The trend screen of Site A.Flow on MainSite. */
	private static Intent flowTrend() {
		// Opens the trend through its trend URI, with object and server extras.
		return new Intent(Intent.ACTION_VIEW, ScadaContract.Objects.buildTrendUri("Site A.Flow"), app(),
				SimpleTrendActivity.class).putExtra(X + "OBJECT_NAME", "Site A.Flow").putExtra(X + "SCADA_NAME", "MainSite");
	}
}
