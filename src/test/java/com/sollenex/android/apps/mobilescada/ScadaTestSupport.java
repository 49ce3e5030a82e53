/*
 * Static helpers shared by the Robolectric tests. JUnit starts one ScadaStubServer for each test
 * class that extends this one and stops it afterwards, and host() gives its address to sign-ins.
 * Robolectric only records the services and activities the app starts. runServices therefore
 * drains the queue of started services and idles the main looper, while open, fromHome and next
 * build and resume the recorded activities. A test usually signs in first, then opens a screen,
 * then calls runServices after each action that starts a service.
 */
package com.sollenex.android.apps.mobilescada;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sollenex.android.apps.mobilescada.auth.AuthenticationService;
import com.sollenex.android.apps.mobilescada.ui.HomeActivity;
import com.sollenex.android.apps.mobilescada.ui.ObtainCredentialsActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;

import app.support.AppUtils;
import scadastub.ScadaStubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the stand-in SCADA server (a fresh one for each test class that extends this),
 * the app's services run as the phone would, and a signed-in system.
 */
public class ScadaTestSupport {

	public static ScadaStubServer server;

	/** A fresh stand-in server with the data of stubs/server. */
	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 leaves the choice of port to the server at start; host() reads the real port back
		// through getPort.
		server = ScadaStubServer.start(0, new File("stubs/server/scada-data.json"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	public static String host() {
		return "localhost:" + server.getPort();
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs each service the app has started, in order, until none is left, and delivers results. */
	@SuppressWarnings("unchecked")
	public static void runServices() throws Exception {
		ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		// A service can start further services while it runs, so the loop keeps pulling until the
		// queue is empty.
		while ((intent = shadow.getNextStartedService()) != null) {
			Class<?> service = Class.forName(intent.getComponent().getClassName());
			// Only IntentService subclasses are run; any other started service is taken off the
			// queue and skipped.
			if (IntentService.class.isAssignableFrom(service)) {
				// handleIntent runs the service's work on the test thread, so it has finished
				// before the next line runs.
				Robolectric.buildIntentService((Class<? extends IntentService>) service, intent).create().handleIntent();
			}
			// Idling after each service delivers anything it posted to the main thread, such as
			// results to a receiver, before the next service starts.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// This final idle also runs posted work when no service was queued at all.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stores the server row and account of a system as a sign-in does, with the PIN check passed. */
	public static void signIn(String system, String username, String password) {
		ObtainCredentialsActivity.saveServer(app(), app().getContentResolver(), system, host(), 3, 60, 1440, false, 900);
		AuthenticationService.finishAuthentication(app(), host(), system, "SCADA", username, password, true, 3, 60,
				1440, false, null);
		AppUtils.markRefreshed();
	}

	/** The activity of the intent, created and resumed, with the services it started run. */
	@SuppressWarnings("unchecked")
	public static Activity open(Intent intent) throws Exception {
		Activity screen = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		// Runs any service the activity started during creation or resume, so the screen has its
		// data when returned.
		runServices();
		return screen;
	}

	/** Opens Home, taps its entry and returns the screen that starts, with its services run. */
	public static <T extends Activity> T fromHome(int entry, Class<T> screen) throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The screen's click handler is called directly with the entry's view, as a tap on it
		// would.
		home.onHomeItemClick(home.findViewById(entry));
		T shown = next(home, screen);
		runServices();
		return shown;
	}

	/** The activity that the given one started last, created and resumed. */
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		// Each call takes one recorded start off the queue, so a second call for the same start
		// returns the next one, or null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(expected, intent).setup().get();
	}
}
