/*
 * Exercises the object-database screens against a signed-in server: browsing, children, status,
 * refresh, search, the icon cache, control, methods and help. The helpers build BrowserActivity or
 * ControlActionActivity from explicit intents and call runServices, so the server work a screen
 * starts has finished before its list is read. Rows are found by the name in cursor column 2 and
 * popup entries by their visible label. Each helper follows the path a user's tap takes: list row,
 * popup, started activity, service run, shown views. The tests in the second half check the rules
 * those paths keep: value domains, range refusal and the search match options.
 */
package com.sollenex.android.apps.mobilescada.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.provider.ScadaContract;
import com.sollenex.android.apps.mobilescada.service.SyncService;
import com.sollenex.android.apps.mobilescada.ui.controls.TextInputDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.model.Attribute;
import app.model.BrowseResult;
import app.support.FavoritesHelper;
import app.support.IconCache;

import com.sollenex.android.apps.mobilescada.ScadaTestSupport;

import static com.sollenex.android.apps.mobilescada.ScadaTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The jobs on the object database (browse, status, refresh, search, icons, control, methods, help), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ObjectDatabaseJobsTest extends ScadaTestSupport {

	/**
	 * Prefix shared by the extra keys the screens read, such as SCADA_NAME, OBJECT_NAME and
	 * CHILD_OBJECT_OF_INTEREST.
	 */
	private static final String X = "com.sollenex.android.apps.mobilescada.extra.";
	/**
	 * Top-level names of MainSite, in the order the browser lists them at its root.
	 */
	private static final List<String> ROOT = Arrays.asList("Plant Overview", "Site A", "Site B");


	/**
	 * Opens the browser at the root of the given system and runs the services so that the first
	 * load has finished.
	 */
	private static BrowserActivity browser(String system) throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW, ScadaContract.Objects.contentUri, app(), BrowserActivity.class);
		intent.putExtra(X + "SCADA_NAME", system);
		BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
		runServices();
		return b;
	}

	/**
	 * Returns the cursor that getItem gives for the first row whose column 2 equals the name
	 * exactly, so callers can read its position. A missing name fails the test with the name in
	 * the message.
	 */
	private static Cursor row(BrowserActivity b, String name) {
		ListView list = b.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((Cursor) list.getAdapter().getItem(i)).getString(2).equals(name)) return (Cursor) list.getAdapter().getItem(i);
		throw new AssertionError("no row " + name);
	}

	private static List<String> names(BrowserActivity b) {
		ListView list = b.findViewById(R.id.list);
		List<String> l = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) l.add(((Cursor) list.getAdapter().getItem(i)).getString(2));
		return l;
	}

	/** The attributes that the object's status screen, opened from its row, lists. */
	private static List<Attribute> status(BrowserActivity b, String name) throws Exception {
		// Goes through the row's popup rather than a tap, then reads the attribute list the status
		// screen loaded.
		popup(b, name, b.getString(R.string.text_status));
		ObjectStatusActivity st = next(b, ObjectStatusActivity.class);
		runServices();
		return ObjectStatusActivity.getStatusList(st);
	}

	/** The point's current value, as its status screen lists it. */
	private static String value(BrowserActivity b, String name) throws Exception {
		// Takes the first attribute named Current value, with the text exactly as the screen lists
		// it, such as "Running".
		for (Attribute a : status(b, name))
			if (a.getAttributeName().equals("Current value")) return a.getValue();
		throw new AssertionError("no value of " + name);
	}

	private static void tap(BrowserActivity b, String name) throws Exception {
		ListView list = b.findViewById(R.id.list);
		// A tap on a group opens it in the same browser, while a tap on a point starts its status
		// screen. The services run so that the list has reloaded before the caller reads it.
		list.performItemClick(null, row(b, name).getPosition(), 0);
		runServices();
	}

	/** Long-presses the row of the object and clicks the popup entry with the label. */
	private static void popup(BrowserActivity b, String object, String label) {
		ListView list = b.findViewById(R.id.list);
		int pos = row(b, object).getPosition();
		// Calls the long-click listener directly with a freshly built row view for the position.
		// It then clicks the label's parent, the popup row holding it, and fails if no entry shows
		// that label.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(pos, null, list), pos, pos);
		View item = find(shadowOf(b.getApplication()).getLatestPopupWindow().getContentView(), label);
		assertNotNull(label, item);
		((View) item.getParent()).performClick();
	}

	/**
	 * Pre-order search for the first TextView whose text equals the label exactly. Returns null
	 * when none does.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) return f;
		}
		return null;
	}

	private static Menu menu(android.app.Activity a, int toolbar) {
		return ((Toolbar) a.findViewById(toolbar)).getMenu();
	}

	/** The control screen as the browser or a mimic starts it; with a value, picks or types it and sends it. */
	private static ControlActionActivity control(String system, String object, String value) throws Exception {
		Intent intent = new Intent(app(), ControlActionActivity.class);
		intent.putExtra(X + "SCADA_NAME", system);
		intent.putExtra(X + "OBJECT_NAME", object);
		ControlActionActivity c = Robolectric.buildActivity(ControlActionActivity.class, intent).setup().get();
		// The services run before any value is sent, so the control screen has loaded the point's
		// current value and options.
		runServices();
		if (value != null) send(c, value);
		return c;
	}

	/**
	 * When the point offers options, every option whose label equals the value is checked. Only
	 * when there are none is the value typed into the free field, so a value that matches no
	 * option sends with nothing checked. The password is the one every test signs in with.
	 */
	private static void send(ControlActionActivity c, String value) throws Exception {
		ViewGroup options = c.findViewById(R.id.control_options);
		for (int i = 0; i < options.getChildCount(); i++)
			if (((TextView) options.getChildAt(i)).getText().toString().equals(value)) ((RadioButton) options.getChildAt(i)).setChecked(true);
		if (options.getChildCount() == 0) ((TextView) c.findViewById(R.id.control_value)).setText(value);
		((TextView) c.findViewById(R.id.control_password)).setText("scada");
		c.onSendControl(null);
		runServices();
	}

	/**
	 * Opens a fresh control screen without sending, to read the Current value line as it stands
	 * after an earlier send.
	 */
	private static String current(String system, String object) throws Exception {
		return ((TextView) control(system, object, null).findViewById(R.id.control_current)).getText().toString();
	}

	/** Caches the server version as the PIN check does; the search option needs it. */
	private static void fetchVersion(String system) throws Exception {
		// An explicit intent to SyncService with the version action, carrying the system name and
		// host().
		Intent v = new Intent("com.sollenex.android.apps.mobilescada.intent.GET_SERVER_VERSION_INFO", null, app(), SyncService.class);
		v.putExtra(X + "SCADA_NAME", system);
		v.putExtra(X + "HOST_ADDRESS", host());
		app().startService(v);
		runServices();
	}

	/** Runs a search with the match option at the position; returns the result list screen it starts, or null. */
	private static Intent search(SearchDatabaseActivity s, int match, String text) throws Exception {
		((Spinner) s.findViewById(R.id.spinner_match)).setSelection(match);
		// Idles the main looper so the spinner's new selection is handled before the text is set
		// and the search runs.
		shadowOf(Looper.getMainLooper()).idle();
		((TextView) s.findViewById(R.id.search_input)).setText(text);
		s.onExecuteSearch(null);
		runServices();
		// A search that finds nothing starts no screen, so this returns null in that case.
		return shadowOf(s).getNextStartedActivity();
	}

	// ---- one test a job

	@Test
	public void browseOpensAGroupGoesBackAndSwitchesServer() throws Exception {
		signIn("MainSite", "operator", "scada");
		signIn("WestPlant", "operator", "scada");
		org.robolectric.android.controller.ActivityController<BrowserActivity> screen = Robolectric.buildActivity(BrowserActivity.class,
				new Intent(Intent.ACTION_VIEW, ScadaContract.Objects.contentUri, app(), BrowserActivity.class).putExtra(X + "SCADA_NAME", "MainSite")).setup();
		runServices();
		BrowserActivity b = screen.get();
		assertEquals(ROOT, names(b));
		tap(b, "Site A");
		assertEquals(Arrays.asList("Flow", "Level", "Overview", "Pump 1", "Pump 2", "Setpoint", "Valve"), names(b));
		assertEquals("Site A on MainSite", ((TextView) b.findViewById(R.id.TitleText)).getText().toString());
		b = screen.recreate().get();   // rotated: still in Site A, and back still leads to the root
		runServices();
		assertEquals(Arrays.asList("Flow", "Level", "Overview", "Pump 1", "Pump 2", "Setpoint", "Valve"), names(b));
		b.onBackPressed();
		runServices();
		assertEquals(ROOT, names(b));

		// With MainSite being browsed, the server submenu's first item is WestPlant, and choosing
		// it reloads the root of WestPlant.
		MenuItem west = menu(b, R.id.toolbar).findItem(R.id.option_server).getSubMenu().getItem(0);
		assertEquals("WestPlant", west.getTitle().toString());
		b.onOptionsItemSelected(west);
		runServices();
		assertEquals(Arrays.asList("Intake", "Summary"), names(b));

		// a later load that fails (the password was changed on the server) leaves the browser on WestPlant
		android.accounts.AccountManager.get(app()).setPassword(
				new android.accounts.Account("WestPlant", "com.sollenex.android.apps.mobilescada.account"), "changed");
		tap(b, "Intake");
		// The refresh must still go to WestPlant, read from the SCADA_NAME of the service it
		// starts.
		b.requestRefresh();
		assertEquals("WestPlant", shadowOf(b.getApplication()).getNextStartedService().getStringExtra(X + "SCADA_NAME"));
	}

	@Test
	public void childrenListEveryObjectBelowAGroup() throws Exception {
		signIn("MainSite", "operator", "scada");
		BrowserActivity b = browser("MainSite");
		// Children lists every object below Site B at any depth in one flat list, so Inlet Valve
		// from Site B.Tank appears beside Gain. Back then returns to the root list.
		popup(b, "Site B", b.getString(R.string.text_children));
		runServices();
		assertEquals(Arrays.asList("Gain", "Inlet Valve", "Level", "Site B mimic", "Status Text"), names(b));
		b.onBackPressed();
		runServices();
		assertEquals(ROOT, names(b));
	}

	@Test
	public void statusListsTheAttributesAndTakesAFavouriteComment() throws Exception {
		signIn("MainSite", "operator", "scada");
		BrowserActivity b = browser("MainSite");
		tap(b, "Site A");
		tap(b, "Level");
		org.robolectric.android.controller.ActivityController<ObjectStatusActivity> status =
				Robolectric.buildActivity(ObjectStatusActivity.class, shadowOf(b).getNextStartedActivity()).setup();
		runServices();
		ObjectStatusActivity st = status.recreate().get();   // rotated: the same list at once, before any new load
		ListView list = st.findViewById(R.id.list);
		// Row 2 of the status list is the Current value attribute, with its unit in the value
		// text.
		View value = list.getAdapter().getView(2, null, list);
		assertEquals("Current value", ((TextView) value.findViewById(R.id.status_item_name)).getText().toString());
		assertEquals("2.4 m", ((TextView) value.findViewById(R.id.status_item_value)).getText().toString());

		// Refresh here opens a TextInputDialog. Confirming it as it stands must mark Site A.Level
		// as a favourite.
		st.onOptionsItemSelected(menu(st, R.id.status_toolbar).findItem(R.id.action_refresh));
		TextInputDialog dialog = (TextInputDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(FavoritesHelper.isFavorite(st.getContentResolver(), ScadaContract.Objects.buildDetailUri("Site A.Level")));
	}

	@Test
	public void refreshMakesThePointReadItsValueNow() throws Exception {
		signIn("MainSite", "operator", "scada");
		BrowserActivity b = browser("MainSite");
		tap(b, "Site A");
		popup(b, "Flow", b.getString(R.string.text_refresh));
		runServices();
		// A successful refresh leaves no toast and no dialog showing.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		List<Attribute> status = status(b, "Flow");
		// The last attribute is Last change, which Instant.parse reads as an ISO-8601 instant. It
		// must lie within 60 seconds of now: a value stamped 5 s ago passes, and one 90 s old
		// fails.
		Attribute changed = status.get(status.size() - 1);
		assertEquals("Last change", changed.getAttributeName());
		assertTrue(Duration.between(Instant.parse(changed.getValue()), Instant.now()).abs().getSeconds() < 60);
	}

	@Test
	public void searchListsTheMatchesAndOpensTheFoundObjectInTheBrowser() throws Exception {
		signIn("MainSite", "operator", "scada");
		signIn("WestPlant", "operator", "scada");
		// The search option is offered only once the server version has been cached for WestPlant.
		fetchVersion("WestPlant");
		BrowserActivity b = browser("WestPlant");
		tap(b, "Intake");
		MenuItem search = menu(b, R.id.toolbar).findItem(R.id.option_search);
		assertTrue(search.isVisible());
		b.onOptionsItemSelected(search);
		SearchDatabaseActivity s = next(b, SearchDatabaseActivity.class);
		assertEquals("Intake", ((TextView) s.findViewById(R.id.search_text_view)).getText().toString());

		// Match option 0 begins with: "Pu" finds only Intake.Pump. Tapping that result opens the
		// browser on Intake with Intake.Pump as the child of interest.
		ObjectListActivity found = Robolectric.buildActivity(ObjectListActivity.class, search(s, 0, "Pu")).setup().get();
		assertEquals("1 objects whose name begins with Pu", ((TextView) found.findViewById(R.id.search_summary)).getText().toString());
		((ListView) found.findViewById(R.id.list)).performItemClick(null, 0, 0);
		runServices();
		BrowserActivity shown = next(found, BrowserActivity.class);
		runServices();
		assertEquals("Intake.Pump", shown.getIntent().getStringExtra(X + "CHILD_OBJECT_OF_INTEREST"));
		assertEquals(Arrays.asList("Flow", "Pump", "Screen", "Speed"), names(shown));

		// Option 1 with text that matches nothing starts no screen and shows the not-found status
		// instead.
		assertNull(search(s, 1, "zzz"));
		assertEquals(s.getString(R.string.search_db_result_not_found), ((TextView) s.findViewById(R.id.status_text)).getText().toString());
	}

	@Test
	public void iconsAreFetchedOnceAndCached() throws Exception {
		java.lang.reflect.Field cache = IconCache.class.getDeclaredField("cache");   // static: empty it as at the app's start
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		signIn("MainSite", "operator", "scada");
		BrowserActivity b = browser("MainSite");
		// Loading the root writes one file per icon class into the cache directory.
		assertTrue(new File(app().getCacheDir(), "CGroup").isFile());
		assertTrue(new File(app().getCacheDir(), "CMobileDisplay").isFile());

		ListView list = b.findViewById(R.id.list);
		// Drawing every row afterwards must start no service, since the icons now come from the
		// cache.
		for (int i = 0; i < list.getAdapter().getCount(); i++) list.getAdapter().getView(i, null, list);
		assertNull(shadowOf(b.getApplication()).getNextStartedService());
	}

	@Test
	public void controlFromTheBrowserAndFromAMimic() throws Exception {
		signIn("MainSite", "operator", "scada");
		BrowserActivity b = browser("MainSite");
		tap(b, "Site A");
		popup(b, "Pump 2", b.getString(R.string.text_control));
		ControlActionActivity c = next(b, ControlActionActivity.class);
		runServices();
		// The control screen shows the point's value before any send, here Stopped for Pump 2.
		assertEquals("Current value: Stopped", ((TextView) c.findViewById(R.id.control_current)).getText().toString());
		send(c, "Start");
		// A sent control shows the control_sent toast and closes the screen, and the new value is
		// read back through the status screen.
		assertEquals(c.getString(R.string.control_sent), ShadowToast.getTextOfLatestToast());
		assertTrue(c.isFinishing());
		assertEquals("Running", value(b, "Pump 2"));

		popup(b, "Overview", b.getString(R.string.text_mimic));
		BasicMimicActivity mimic = next(b, BasicMimicActivity.class);
		runServices();
		ListView items = mimic.findViewById(R.id.list_view);
		// The mimic row is found by its text "Control Pump 1". Clicking it opens control for Site
		// A.Pump 1, which offers two options.
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (find(items.getAdapter().getView(i, null, items), "Control Pump 1") != null) items.performItemClick(null, i, i);
		ControlActionActivity fromMimic = next(mimic, ControlActionActivity.class);
		runServices();
		assertEquals("Site A.Pump 1", fromMimic.getIntent().getStringExtra(X + "OBJECT_NAME"));
		assertEquals(2, ((ViewGroup) fromMimic.findViewById(R.id.control_options)).getChildCount());
	}

	@Test
	public void methodRunsOnTheServerBeingBrowsed() throws Exception {
		signIn("WestPlant", "operator", "scada");   // first account: not the browsed server
		signIn("MainSite", "operator", "scada");
		BrowserActivity b = browser("MainSite");
		tap(b, "Site A");
		// The popup label for a method is built from the method's name inside "Execute '...'".
		popup(b, "Pump 1", "Execute 'Reset pump'");
		MobileMethodActionActivity m = next(b, MobileMethodActionActivity.class);
		m.onExecuteMethod(null);
		runServices();
		assertTrue(m.isFinishing());
		// Running Reset pump leaves Pump 1 Stopped, as read back from MainSite, the server being
		// browsed, not the first signed-in account.
		assertEquals("Stopped", value(b, "Pump 1"));
	}

	@Test
	public void helpPageAndMimicOpenFromTheBrowser() throws Exception {
		signIn("MainSite", "operator", "scada");
		BrowserActivity b = browser("MainSite");
		tap(b, "Site A");
		// Help on Pump 1 opens the Site A.Overview mimic of MainSite, showing its name text.
		popup(b, "Pump 1", b.getString(R.string.text_help));
		BasicMimicActivity help = next(b, BasicMimicActivity.class);
		runServices();
		assertEquals(ScadaContract.Mimics.buildFullUri("MainSite", "Site A.Overview"), help.getIntent().getData());
		assertEquals("Site A overview", ((TextView) help.findViewById(R.id.object_name_text)).getText().toString());

		popup(b, "Overview", b.getString(R.string.text_mimic));
		BasicMimicActivity mimic = next(b, BasicMimicActivity.class);
		runServices();
		assertEquals("Pumps and flow", ((TextView) mimic.findViewById(R.id.object_desc_text)).getText().toString());
	}

	// ---- the rules the jobs rest on

	@Test
	public void controlSendsTheValueInTheDomainOfEachKindOfPoint() throws Exception {
		signIn("MainSite", "operator", "scada");
		signIn("WestPlant", "operator", "scada");
		String[][] cases = {   // system, point, value picked or typed, value shown afterwards
				{"MainSite", "Site B.Tank.Inlet Valve", "Close", "Closed"},   // bool: an option
				{"MainSite", "Site A.Setpoint", "75", "75"},                  // int
				{"WestPlant", "Intake.Speed", "1500", "1500"},                // uint
				{"MainSite", "Site A.Valve", "12.5", "12.5"},                 // float
				{"MainSite", "Site B.Gain", "-2.5", "-2.5"},                  // double
				{"MainSite", "Site B.Status Text", "Tank high / call", "Tank high / call"}};   // string: in the body
		// Each case sends through a control screen, which must finish, then reads the value back
		// from a new control screen.
		for (String[] k : cases) {
			assertTrue(k[1], control(k[0], k[1], k[2]).isFinishing());
			assertEquals(k[1], "Current value: " + k[3], current(k[0], k[1]));
		}
	}

	@Test
	public void outOfRangeControlIsRefusedAndTheScreenStays() throws Exception {
		signIn("MainSite", "operator", "scada");
		String before = current("MainSite", "Site A.Valve");
		// A value beyond the valve's range keeps the screen open, shows no sent toast and leaves
		// the current value as it was.
		ControlActionActivity c = control("MainSite", "Site A.Valve", "100.5");
		assertFalse(c.isFinishing());
		assertNotEquals(c.getString(R.string.control_sent), ShadowToast.getTextOfLatestToast());
		assertEquals(before, current("MainSite", "Site A.Valve"));
	}

	@Test
	public void searchCriteriaBeginContainEndOrMatch() throws Exception {
		signIn("MainSite", "operator", "scada");
		Intent intent = new Intent(app(), SearchDatabaseActivity.class);
		// An empty base group makes the search start from $Root, which the screen shows as its
		// scope.
		intent.putExtra("com.sollenex.mobilescada.apps.android.extras.BASE_GROUP", "");
		intent.putExtra(X + "SCADA_NAME", "MainSite");
		SearchDatabaseActivity s = Robolectric.buildActivity(SearchDatabaseActivity.class, intent).setup().get();
		assertEquals("$Root", ((TextView) s.findViewById(R.id.search_text_view)).getText().toString());
		assertEquals(3, found(search(s, 0, "Site")));    // Site A, Site B, Site B mimic
		assertEquals(2, found(search(s, 1, "ump")));     // Pump 1, Pump 2
		assertEquals(2, found(search(s, 2, "Valve")));   // Valve, Inlet Valve
		assertEquals(1, found(search(s, 3, "Site B")));
	}

	/**
	 * Counts the items of the BrowseResult the results intent carries. A null intent would throw
	 * here, so only searches that find something are passed in.
	 */
	private static int found(Intent results) {
		return ((BrowseResult) results.getParcelableExtra(X + "SEARCH_DB_RESULT")).getItems().size();
	}
}
