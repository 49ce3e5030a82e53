/*
 * Drives the PIN screen with Robolectric against the ScadaStubServer held by ScadaTestSupport,
 * after signIn has added the MainSite account. Each test builds PinCheckActivity through
 * pinScreen, which runs the queued services so the screen's PIN support check has answered. It
 * then feeds values through enter, which presses OK and reads back the message shown. A passed
 * check finishes the screen with result code 2, and a server whose data turns pinSupport off
 * finishes it with result code 1 before any PIN is typed. The reset test relies on the server
 * keeping the PIN it sets, so its three screens must run in the order written.
 */
package com.sollenex.android.apps.mobilescada.ui;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.sollenex.android.apps.mobilescada.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import app.support.AppUtils;
import scadastub.ScadaStubServer;

import com.sollenex.android.apps.mobilescada.ScadaTestSupport;

import static com.sollenex.android.apps.mobilescada.ScadaTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device PIN: the check at session start, its errors, and setting a new one. */
@RunWith(RobolectricTestRunner.class)
public class PinJobsTest extends ScadaTestSupport {


	/** The PIN screen as the guard starts it, past its PIN support check. */
	private static PinCheckActivity pinScreen(boolean reset) throws Exception {
		Intent intent = new Intent(app(), PinCheckActivity.class);
		// The reset extra is added only when asked for, so pinScreen(false) gives a plain check of
		// the current PIN.
		if (reset) {
			intent.putExtra("com.sollenex.mobilescada.apps.android.extras.RESET_PIN", true);
		}
		PinCheckActivity pin = Robolectric.buildActivity(PinCheckActivity.class, intent).setup().get();
		// runServices follows setup so the services the screen started while being created have
		// answered before a PIN is typed; without it the screen would still be waiting on its PIN
		// support check.
		runServices();
		return pin;
	}

	/**
	 * Returns the pin_result text after the entry; after an accepted entry this may still hold an
	 * earlier message, so the tests compare it only for entries that should be refused.
	 */
	private static String enter(PinCheckActivity pin, String value) throws Exception {
		((EditText) pin.findViewById(R.id.pin_txt)).setText(value);
		pin.OkClick(null);
		runServices();
		return ((TextView) pin.findViewById(R.id.pin_result)).getText().toString();
	}

	@Test
	public void sessionStartAsksForThePinAndFetchesVersions() throws Exception {
		signIn("MainSite", "operator", "scada");
		// forceRefresh makes HomeActivity start PinCheckActivity for a result instead of opening
		// straight away, which the next assertion reads from the shadow's started-for-result
		// intent.
		AppUtils.forceRefresh();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals(PinCheckActivity.class.getName(),
				shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());

		PinCheckActivity pin = pinScreen(false);
		// 1234 is the PIN this account passes with here; the later tests show 9999 refused and
		// 1234 taken as the current PIN in a reset.
		enter(pin, "1234");
		assertEquals(2, shadowOf(pin).getResultCode());
		assertTrue(pin.isFinishing());
		// isCompatibleScada reports true only after the passed check, showing the versions are
		// fetched as part of it.
		assertTrue(SearchDatabaseActivity.isCompatibleScada("MainSite"));
	}

	@Test
	public void wrongOrShortPinIsRefused() throws Exception {
		signIn("MainSite", "operator", "scada");
		PinCheckActivity pin = pinScreen(false);
		// "12" is refused for being under four characters, while "9999" has the length but the
		// wrong value and gets pin_is_invalid.
		assertEquals(pin.getString(R.string.pin_must_be_minimum_4_characters), enter(pin, "12"));
		assertEquals(pin.getString(R.string.pin_is_invalid), enter(pin, "9999"));
		// Neither refusal closes the screen, so the user can try again.
		assertTrue(!pin.isFinishing());
	}

	@Test
	public void resetPinSetsTheNewOneOnTheServer() throws Exception {
		signIn("MainSite", "operator", "scada");
		PinCheckActivity pin = pinScreen(true);
		// In reset mode the entries are, in order, the current PIN (1234), the new PIN (5678) and
		// its confirmation; 5679 does not match, so pins_do_not_match is shown and the screen
		// still waits for a confirmation, which the next 5678 gives.
		enter(pin, "1234");
		enter(pin, "5678");
		assertEquals(pin.getString(R.string.pins_do_not_match), enter(pin, "5679"));
		enter(pin, "5678");
		assertEquals(2, shadowOf(pin).getResultCode());

		// A fresh check shows the server now holds 5678: the old 1234 is refused and 5678 passes.
		PinCheckActivity again = pinScreen(false);
		assertEquals(again.getString(R.string.pin_is_invalid), enter(again, "1234"));
		enter(again, "5678");
		assertEquals(2, shadowOf(again).getResultCode());

		// Resetting 5678 to itself is refused at the confirmation step with
		// pin_older_than_5_old_pins, so a new PIN must differ from ones already used.
		PinCheckActivity same = pinScreen(true);
		enter(same, "5678");
		enter(same, "5678");
		assertEquals(same.getString(R.string.pin_older_than_5_old_pins), enter(same, "5678"));
	}

	@Test
	public void serverWithoutPinSupportPassesTheCheck() throws Exception {
		// The fixture is read by a path relative to the working directory of the test run, and the
		// copy with pinSupport false goes to a temporary file, leaving the shared fixture as it
		// was.
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/scada-data.json").toPath())));
		File noPins = File.createTempFile("nopins", ".json");
		Files.write(noPins.toPath(), data.put("pinSupport", false).toString().getBytes());
		// The running server is kept in withPins and the field replaced before signIn and
		// pinScreen, so the check made when the screen starts sees the copied data.
		ScadaStubServer withPins = server;
		server = ScadaStubServer.start(0, noPins);
		try {
			signIn("MainSite", "operator", "scada");
			PinCheckActivity pin = pinScreen(false);
			// Without PIN support the screen finishes on its own with result 1; no PIN is ever
			// entered.
			assertEquals(1, shadowOf(pin).getResultCode());
			assertTrue(pin.isFinishing());
		} finally {
			// stopServer runs while the field still holds the temporary server, so that is the one
			// stopped; restoring withPins afterwards gives later tests their original server, and
			// the temporary file is removed last.
			stopServer();
			server = withPins;
			noPins.delete();
		}
	}
}
