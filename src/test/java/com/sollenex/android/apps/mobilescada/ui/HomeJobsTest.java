/*
 * Drives the home screen and the app-wide jobs through Robolectric. Each test starts with the
 * shared app singletons cleared and is signed in to MainSite. It then builds HomeActivity or opens
 * a screen from an explicit intent, clicks views or menu items, and reads back the started
 * intents, dialogs, notifications and provider rows. The find, rows and textOf helpers walk the
 * view tree depth first, so assertions reach the first list, toolbar or text without layout ids.
 * The tests call runServices after every step that reaches a server and assert only afterwards.
 */
package com.sollenex.android.apps.mobilescada.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.provider.ScadaContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import app.support.AppPreferences;

import com.sollenex.android.apps.mobilescada.ScadaTestSupport;

import static com.sollenex.android.apps.mobilescada.ScadaTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home and the app-level jobs reached from it: screens, go home, About, device id, location. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest extends ScadaTestSupport {


	/** The app keeps these across activities; each test starts as a fresh install. */
	@Before
	public void freshInstall() {
		// Clearing these static fields before signIn means values left by an earlier test, such as
		// a device id, a refused-permission flag or a tracker, cannot carry into this one.
		ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
		ReflectionHelpers.setStaticField(HomeActivity.class, "locationTracker", null);
		signIn("MainSite", "operator", "scada");
	}

	/**
	 * Searches depth first in pre-order: the view itself is checked before its children, and the
	 * first match in child order wins. Returns null when nothing in the tree has the type. The
	 * loop condition tests instanceof on every pass, so a leaf view skips the loop.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Counts the rows of the first AdapterView found in the window. A screen without one makes
	 * find return null, and the call then throws and fails the test.
	 */
	private static int rows(Activity screen) {
		return find(screen.getWindow().getDecorView(), AdapterView.class).getAdapter().getCount();
	}

	/**
	 * Builds the explicit VIEW intent that the screens read. It carries the data uri, the target
	 * class, the object name extra (null when the screen takes none) and the system MainSite.
	 */
	private static Intent view(Uri uri, Class<?> screen, String object) {
		return new Intent(Intent.ACTION_VIEW, uri, app(), screen)
				.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", object)
				.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", "MainSite");
	}

	/** Turns on location services for the signed-in system, as a login to such a server stores it. */
	private static void locationServicesOn() {
		// Rewrites the MainSite entry at host(). The location tests below rely on this stored
		// entry to make HomeActivity ask for location permission or start tracking.
		ObtainCredentialsActivity.saveServer(app(), app().getContentResolver(), "MainSite", host(), 3, 60, 1440, true, 900);
	}

	@Test
	public void homeOpensEveryTopLevelScreen() throws Exception {
		AppPreferences.getInstance(app()).setEventPeriodIndex(4);   // the event log of the last hour
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		int[] dataScreens = { R.id.home_alarms, R.id.home_events, R.id.home_browser, R.id.home_mimics,
				R.id.home_queries, R.id.home_systems, R.id.home_preferences };
		// Each data screen must open, stay open and list at least one row, and its simple class
		// name labels any failure. getNextStartedActivity takes the queued intent off the shadow,
		// so each pass sees only the start its own click caused.
		for (int entry : dataScreens) {
			home.findViewById(entry).performClick();
			Activity screen = open(shadowOf(home).getNextStartedActivity());
			String name = screen.getClass().getSimpleName();
			assertFalse(name, screen.isFinishing());
			assertTrue(name, rows(screen) > 0);
		}

		// Favourites is checked only for its class and for staying open, not for rows.
		home.findViewById(R.id.home_favourites).performClick();
		Activity favourites = open(shadowOf(home).getNextStartedActivity());
		assertEquals(FavouritesActivity.class, favourites.getClass());
		assertFalse(favourites.isFinishing());

		// The PIN screen opens asking for a new PIN, which its second prompt shows.
		home.findViewById(R.id.home_pin).performClick();
		Activity pin = open(shadowOf(home).getNextStartedActivity());
		assertEquals(pin.getString(R.string.enter_new_pin), ((TextView) pin.findViewById(R.id.pin_prompt2)).getText());

		// About is a dialog, not an activity, so it is read as the latest AlertDialog rather than
		// as a started intent.
		home.findViewById(R.id.home_about).performClick();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals("About", shadowOf(about).getTitle());
	}

	@Test
	public void everyScreensHomeItemGoesHome() throws Exception {
		// One intent per screen that carries a toolbar. Screens that take no data are started by
		// class alone, and the search and object list screens get a null uri.
		Intent[] screens = {
			view(ScadaContract.Alarms.contentUri, AlarmsActivity.class, null),
			view(ScadaContract.Alarms.buildUri(1), AlarmDetailActivity.class, null),
			view(ScadaContract.Events.contentUri, EventsActivity.class, null),
			view(ScadaContract.Objects.contentUri, BrowserActivity.class, null),
			view(ScadaContract.Objects.buildDetailUri("Site A.Flow"), ObjectStatusActivity.class, "Site A.Flow"),
			view(ScadaContract.Objects.buildTrendUri("Site A.Flow"), SimpleTrendActivity.class, "Site A.Flow"),
			view(ScadaContract.Mimics.buildFullUri("MainSite", "Site A.Overview"), BasicMimicActivity.class, "Site A.Overview"),
			new Intent(app(), QueryListActivity.class),
			view(Uri.parse("content://com.sollenex.android.apps.mobilescada.Scada/queries/1"), QueryActivity.class, null),
			new Intent(app(), FavouritesActivity.class),
			new Intent(app(), SystemListActivity.class),
			view(ScadaContract.Servers.buildUri(1), SystemDetailActivity.class, null),
			view(null, SearchDatabaseActivity.class, null),
			view(null, ObjectListActivity.class, null),
		};
		for (Intent intent : screens) {
			Activity screen = open(intent);
			String name = screen.getClass().getSimpleName();
			// Drains the intents the screen started by itself while opening, so the intent read
			// after the Home click is the one that click caused.
			while (shadowOf(screen).getNextStartedActivity() != null) {
				// what the screen opened by itself
			}
			// The Home item is found by its title, so each screen may give it its own id. If a
			// menu listed Home twice, the last match would win.
			Menu menu = find(screen.getWindow().getDecorView(), Toolbar.class).getMenu();
			Integer homeItem = null;
			for (int i = 0; i < menu.size(); i++) {
				if (screen.getString(R.string.home).contentEquals(menu.getItem(i).getTitle())) {
					homeItem = menu.getItem(i).getItemId();
				}
			}
			assertNotNull(name, homeItem);
			// Going home must start HomeActivity with exactly FLAG_ACTIVITY_CLEAR_TOP.
			// assertEquals compares the whole flag word, so any extra flag fails.
			menu.performIdentifierAction(homeItem, 0);
			Intent home = shadowOf(screen).getNextStartedActivity();
			assertEquals(name, HomeActivity.class.getName(), home.getComponent().getClassName());
			assertEquals(name, Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
		}
	}

	@Test
	public void aboutTellsVersionDeviceAndConnectedServers() throws Exception {
		// Entering a PIN and running the service connects to MainSite, which fills the server line
		// About shows. The PIN screen finishes once the check succeeds.
		Activity pin = open(new Intent(app(), PinCheckActivity.class));
		((EditText) pin.findViewById(R.id.pin_txt)).setText("1234");
		((PinCheckActivity) pin).OkClick(null);
		runServices();
		assertTrue(pin.isFinishing());

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.home_about).performClick();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's text is gathered from every TextView in its window, so the checks don't
		// depend on which view holds which line.
		String text = textOf(about.getWindow().getDecorView());
		assertTrue(text, text.contains("MobileSCADA 1.0"));
		assertTrue(text, text.contains("DeviceId : " + AppPreferences.getInstance(app()).getDeviceId()));
		assertTrue(text, text.contains("Last connected to server(s):\n'MainSite' - Versions:"));
	}

	/**
	 * Joins the text of every TextView in pre-order, each followed by a newline. For a lone
	 * TextView holding "A", the result is "A\n". A tree with no TextView gives the empty string.
	 */
	private static String textOf(View view) {
		StringBuilder text = new StringBuilder();
		if (view instanceof TextView) {
			text.append(((TextView) view).getText()).append('\n');
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			text.append(textOf(((ViewGroup) view).getChildAt(i)));
		}
		return text.toString();
	}

	@Test
	public void theServerBindsThePinToTheDeviceIdTheAppSends() throws Exception {
		// The device id is 15 upper-case hexadecimal digits. PIN 0000 sent with this id is
		// refused, because that PIN belongs to another device id.
		String id = AppPreferences.getInstance(app()).getDeviceId();
		assertTrue(id, id.matches("[0-9A-F]{15}"));

		PinCheckActivity pin = (PinCheckActivity) open(new Intent(app(), PinCheckActivity.class));
		((EditText) pin.findViewById(R.id.pin_txt)).setText("0000");
		pin.OkClick(null);
		runServices();
		assertEquals(pin.getString(R.string.pin_is_invalid), ((TextView) pin.findViewById(R.id.pin_result)).getText());

		// The stand-in's data gives device 000000000000000 the PIN 0000, to be changed.
		AppPreferences.getInstance(app()).setDeviceId("000000000000000");
		((EditText) pin.findViewById(R.id.pin_txt)).setText("0000");
		// Sent again under the device id that owns it, the same PIN is accepted, and the screen
		// then asks for a reset before a change.
		pin.OkClick(null);
		runServices();
		assertEquals(pin.getString(R.string.pin_reset_before_change),
				((TextView) pin.findViewById(R.id.pin_prompt2)).getText());
	}

	@Test
	public void homeReportsTheDeviceLocationToTheServer() throws Exception {
		// Location services must be on and fine location granted before HomeActivity is built, so
		// that it tracks without asking.
		locationServicesOn();
		shadowOf((Application) app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// The last known network location becomes the first report, and the later simulated GPS
		// location becomes the second.
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
				fix(LocationManager.NETWORK_PROVIDER, 51.5, -0.12));

		Robolectric.buildActivity(HomeActivity.class).setup();
		runServices();
		shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, 51.52, -0.1));
		runServices();

		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The tracker's notification is looked up under id 101. Opening its content intent must
		// show a screen carrying loc_notify_message.
		Notification tracking = shadowOf(notifications).getNotification(101);
		Intent tapped = shadowOf(tracking.contentIntent).getSavedIntent();
		Activity told = open(tapped);
		assertTrue(textOf(told.getWindow().getDecorView()).contains(told.getString(R.string.loc_notify_message)));

		// Opening the events screen loads the event log before the provider query reads it.
		open(view(ScadaContract.Events.contentUri, EventsActivity.class, null));
		try (Cursor events = app().getContentResolver().query(ScadaContract.Events.contentUri, new String[] { "message" },
				"message LIKE 'Location %'", null, "message")) {
			// Rows are ordered by message text. "Location 51.5," sorts before "Location 51.52,"
			// because ',' comes before '2', so the network report is first.
			assertEquals(2, events.getCount());
			events.moveToFirst();
			assertEquals("Location 51.5, -0.12", events.getString(0));
			events.moveToNext();
			assertEquals("Location 51.52, -0.1", events.getString(0));
		}
	}

	/**
	 * Builds a Location for the provider, stamped with the current time and an accuracy of 20
	 * metres.
	 */
	private static Location fix(String provider, double latitude, double longitude) {
		Location fix = new Location(provider);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	@Test
	public void aRefusedLocationPermissionIsNotAskedAgain() throws Exception {
		locationServicesOn();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Built with location services on but no grant, HomeActivity asks for fine location.
		ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);

		// The denial is fed back through the real callback with the request code HomeActivity
		// used. The refusal must be stored and no tracking service started, and a second
		// HomeActivity must then ask for nothing.
		home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(AppPreferences.getInstance(app()).isLocationPermissionDenied());
		assertNull(shadowOf((Application) app()).getNextStartedService());

		HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertNull(shadowOf(again).getLastRequestedPermission());
	}
}
