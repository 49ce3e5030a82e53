/*
 * Covers finding a server, signing in, listing and editing servers, reauthenticating and the
 * account authenticator, each through the activity or service a user would reach. Accounts are
 * checked in AccountManager under ACCOUNT_TYPE and server rows through ScadaContract.Servers, so a
 * test sees both sides the app keeps in step. login builds the credential screen, submit fills and
 * sends it, and details opens a server's detail screen by looking up its row. The method run
 * before each test sets the refresh state so guarded screens open directly.
 */
package com.sollenex.android.apps.mobilescada.ui;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.auth.AuthenticationService;
import com.sollenex.android.apps.mobilescada.provider.ScadaContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.support.AppUtils;

import com.sollenex.android.apps.mobilescada.ScadaTestSupport;

import static com.sollenex.android.apps.mobilescada.ScadaTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs on servers, accounts and the PIN, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest extends ScadaTestSupport {

	private static final String ACCOUNT_TYPE = "com.sollenex.android.apps.mobilescada.account";


	@Before
	public void passPinCheck() {
		// Runs before every test; the PIN tests use forceRefresh to make HomeActivity start
		// PinCheckActivity, and these tests expect guarded screens such as HomeActivity to open
		// without that step.
		AppUtils.markRefreshed();
	}

	private static AccountManager accounts() {
		return AccountManager.get(app());
	}

	private static ObtainCredentialsActivity login(String system) {
		// The intent supplies the host of the running server, a server entry for the named system
		// and the self-signed certificate flag, the extras the credential screen is started with
		// here.
		Intent intent = new Intent(app(), ObtainCredentialsActivity.class)
				.putExtra("com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS", host())
				.putExtra("com.sollenex.android.apps.mobilescada.extra.SERVER_ENTRY",
						new app.model.AlarmSetting(system, "SCADA", 3, 60, 1440, false, 900))
				.putExtra("com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT", true);
		return Robolectric.buildActivity(ObtainCredentialsActivity.class, intent).setup().get();
	}

	private static void submit(ObtainCredentialsActivity login, String user, String password) throws Exception {
		((EditText) login.findViewById(R.id.username_edit)).setText(user);
		((EditText) login.findViewById(R.id.password_edit)).setText(password);
		// onCheckCredentials gets a null view; runServices then lets the sign-in service answer
		// before the caller checks accounts or toasts.
		login.onCheckCredentials(null);
		runServices();
	}

	private static SystemDetailActivity details(String system) {
		// The row's _id is looked up by name so the VIEW intent can address it; the system must be
		// signed in first, since with no row moveToFirst returns false and getLong throws.
		Cursor cursor = app().getContentResolver().query(ScadaContract.Servers.contentUri, new String[] { "_id" },
				"server_name=?", new String[] { system }, null);
		cursor.moveToFirst();
		Intent intent = new Intent(Intent.ACTION_VIEW, ScadaContract.Servers.buildUri(cursor.getLong(0)), app(),
				SystemDetailActivity.class);
		cursor.close();
		return Robolectric.buildActivity(SystemDetailActivity.class, intent).setup().get();
	}

	@Test
	public void noServerRoutesEveryGuardedScreenToFindServer() {
		// Each guarded screen is started with a VIEW intent on server 1, which
		// SystemDetailActivity reads; with no account every one starts FindServerActivity and
		// finishes itself, and the simple name as assertion message names the screen that failed.
		for (Class<? extends Activity> screen : new Class[] { HomeActivity.class, SystemListActivity.class,
				FavouritesActivity.class, SystemDetailActivity.class }) {
			Activity activity = Robolectric.buildActivity(screen,
					new Intent(Intent.ACTION_VIEW, ScadaContract.Servers.buildUri(1))).setup().get();
			assertEquals(screen.getSimpleName(), FindServerActivity.class.getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void addServerListsTheHostsSystemsAndSignsIn() throws Exception {
		FindServerActivity find = Robolectric.buildActivity(FindServerActivity.class).setup().get();
		((EditText) find.findViewById(R.id.host_edit)).setText(host());
		// The search runs in services, so runServices must drain them before the list is read; the
		// host offers two systems, MainSite first, and clicking it opens the credential screen
		// that next returns.
		find.onFindServers(null);
		runServices();
		ListView list = find.findViewById(R.id.server_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("MainSite", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);

		ObtainCredentialsActivity login = next(find, ObtainCredentialsActivity.class);
		submit(login, "operator", "scada");
		// Advancing the main looper by 3 seconds runs work scheduled that far ahead; the sign-in
		// must then leave one account named MainSite, record the host as the first server and
		// start HomeActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		assertEquals("MainSite", accounts().getAccountsByType(ACCOUNT_TYPE)[0].name);
		assertEquals(host(), AuthenticationService.getFirstServerInfo(app()).text);
		assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void malformedHostAddressIsReportedAsInvalid() throws Exception {
		FindServerActivity find = Robolectric.buildActivity(FindServerActivity.class).setup().get();
		((EditText) find.findViewById(R.id.host_edit)).setText("localhost:port");
		find.onFindServers(null);
		runServices();
		assertEquals(app().getString(R.string.anErrorOccurred) + ": Invalid host address", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signInErrorsKeepTheUserOnTheScreen() throws Exception {
		ObtainCredentialsActivity login = login("MainSite");
		submit(login, "operator", "");
		// An empty password is stopped on the screen: no service is started for it.
		assertNull(shadowOf((android.app.Application) app()).getNextStartedService());

		submit(login, "operator", "wrong");
		// A wrong password is refused with invalidCredentialsErrMsg as a toast, and no account is
		// added.
		assertEquals(app().getString(R.string.invalidCredentialsErrMsg), ShadowToast.getTextOfLatestToast());
		assertEquals(0, accounts().getAccountsByType(ACCOUNT_TYPE).length);
	}

	@Test
	public void systemListShowsEachServerAndAddsAnother() {
		signIn("MainSite", "operator", "scada");
		signIn("WestPlant", "west", "plant");
		SystemListActivity systems = Robolectric.buildActivity(SystemListActivity.class).setup().get();
		// Two sign-ins give two rows; idling the main looper lets the list load before it is
		// counted.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = systems.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());

		// The Add item starts FindServerActivity with the current host already filled in.
		systems.onOptionsItemSelected(new RoboMenuItem(R.id.menuAdd));
		Intent add = shadowOf(systems).getNextStartedActivity();
		assertEquals(FindServerActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(host(), add.getStringExtra("com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS"));
	}

	@Test
	public void serverDetailsRefreshTheirSettingsFromTheServer() throws Exception {
		signIn("WestPlant", "west", "plant");
		SystemDetailActivity detail = details("WestPlant");
		shadowOf(Looper.getMainLooper()).idle();
		// The detail screen shows the WestPlant account's user name once the main looper has
		// idled.
		assertEquals("west", ((TextView) detail.findViewById(R.id.server_username)).getText().toString());

		// The item is chosen by its numeric id; after the services run, the WestPlant row's
		// alarmDisableOpt column reads 1, as refreshed from the server.
		detail.onOptionsItemSelected(new RoboMenuItem(2131296604));
		runServices();
		Cursor cursor = app().getContentResolver().query(ScadaContract.Servers.contentUri,
				new String[] { "alarmDisableOpt" }, "server_name=?", new String[] { "WestPlant" }, null);
		cursor.moveToFirst();
		assertEquals(1, cursor.getInt(0));
		cursor.close();
	}

	@Test
	public void changePasswordUpdatesTheAccount() throws Exception {
		// signIn stores "old", so the change to "scada" is visible in AccountManager afterwards.
		signIn("MainSite", "operator", "old");
		SystemDetailActivity detail = details("MainSite");
		shadowOf(Looper.getMainLooper()).idle();
		// Edit opens the credential screen with the user name disabled, so only the password
		// changes; it goes through onCheckCredentials and the services before replacing the stored
		// one.
		detail.onOptionsItemSelected(new RoboMenuItem(R.id.menuEdit));
		ObtainCredentialsActivity login = next(detail, ObtainCredentialsActivity.class);
		assertTrue(!login.findViewById(R.id.username_edit).isEnabled());
		((EditText) login.findViewById(R.id.password_edit)).setText("scada");
		login.onCheckCredentials(null);
		runServices();
		assertEquals("scada", accounts().getPassword(accounts().getAccountsByType(ACCOUNT_TYPE)[0]));
	}

	@Test
	public void reauthenticateDropsTheServer() {
		signIn("MainSite", "operator", "scada");
		SystemDetailActivity detail = details("MainSite");
		shadowOf(Looper.getMainLooper()).idle();
		// Reauthenticate asks for confirmation; the positive button plus 3 seconds of looper time
		// finish the detail screen and remove the account.
		detail.onOptionsItemSelected(new RoboMenuItem(R.id.menuReauth));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(detail.isFinishing());
		assertEquals(0, accounts().getAccountsByType(ACCOUNT_TYPE).length);

		// the next guarded screen reconciles the servers with the accounts
		Robolectric.buildActivity(HomeActivity.class).setup();
		// The server row is gone once HomeActivity has been set up, so the server table follows
		// the accounts.
		assertEquals(0, AppUtils.countServers(app().getContentResolver()));
	}

	@Test
	public void authenticatorAnswersOnlyTheAccountSystem() throws Exception {
		// The service returns a binder only for the account manager's authenticator action and
		// null for any other intent.
		AuthenticationService service = Robolectric.buildService(AuthenticationService.class).create().get();
		IBinder binder = service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
		assertNotNull(binder);
		assertNull(service.onBind(new Intent("other")));

		// a token request is answered at once, as unsupported, rather than left waiting
		shadowOf((android.app.Application) app()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		// error starts at 0 and onResult or onRequestContinued set -1, so the assertion passes
		// only if onError came with the unsupported-operation code; the binder is local, so the
		// callback has run when getAuthToken returns.
		int[] error = { 0 };
		IAccountAuthenticator.Stub.asInterface(binder).getAuthToken(new IAccountAuthenticatorResponse.Stub() {
			@Override public void onResult(Bundle value) { error[0] = -1; }
			@Override public void onRequestContinued() { error[0] = -1; }
			@Override public void onError(int code, String message) { error[0] = code; }
		}, new Account("MainSite", ACCOUNT_TYPE), "token", new Bundle());
		assertEquals(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, error[0]);
	}
}
