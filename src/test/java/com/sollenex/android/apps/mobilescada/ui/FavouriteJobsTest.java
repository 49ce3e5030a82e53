/*
 * Tests favourites end to end. Each viewer saves its item through a menu item and a confirm dialog
 * and removes it with the same item. FavouritesActivity opens a stored favourite in its viewer,
 * and a viewer whose object is gone offers to drop the favourite. favourites() reads the store
 * straight from the provider, so the checks do not depend on the favourites screen.
 * PostedQueryHandler defers AsyncQueryHandler answers to the main looper, which is why tests idle
 * the looper after opening or expanding the list. Every favourites screen is recorded so that
 * closeScreens can tear it down.
 */
package com.sollenex.android.apps.mobilescada.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.provider.ScadaContract;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAsyncQueryHandler;

import java.util.ArrayList;
import java.util.List;

import app.support.FavoritesHelper;

import com.sollenex.android.apps.mobilescada.ScadaTestSupport;

import static com.sollenex.android.apps.mobilescada.ScadaTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourites: saved from the viewers, opened from FavouritesActivity, dead ones dropped. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FavouriteJobsTest.PostedQueryHandler.class)
public class FavouriteJobsTest extends ScadaTestSupport {

	/**
	 * Robolectric answers AsyncQueryHandler queries at once, inside startQuery; a phone answers
	 * later on the main thread. FavouritesActivity starts child queries from the adapter while it
	 * is handling a result, which only a later answer lets finish.
	 */
	@Implements(AsyncQueryHandler.class)
	public static class PostedQueryHandler extends ShadowAsyncQueryHandler {
		@Implementation
		@Override
		protected void startQuery(int token, Object cookie, Uri uri, String[] projection, String selection,
				String[] args, String orderBy) {
			// Posting the real startQuery makes the answer arrive after the caller returns, so a
			// query started while another result is being handled does not run inside that
			// handling.
			new Handler(Looper.getMainLooper()).post(
					() -> super.startQuery(token, cookie, uri, projection, selection, args, orderBy));
		}
	}


	/**
	 * Every favourites screen a test builds through favouritesScreen, kept for closeScreens.
	 */
	private final List<ActivityController<FavouritesActivity>> screens = new ArrayList<>();

	private FavouritesActivity favouritesScreen() {
		screens.add(Robolectric.buildActivity(FavouritesActivity.class).setup());
		return screens.get(screens.size() - 1).get();
	}

	/** Closes the favourites screens, so no query of theirs outlives its test. */
	@After
	public void closeScreens() {
		// Idles first so that posted queries finish before the screens are destroyed, and idles
		// again afterwards so that nothing they post runs during the next test.
		shadowOf(Looper.getMainLooper()).idle();
		for (ActivityController<FavouritesActivity> screen : screens) {
			screen.pause().stop().destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent view(Uri uri, Class<?> screen, String object) {
		return new Intent(Intent.ACTION_VIEW, uri, app(), screen)
				.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", object)
				.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", "MainSite");
	}

	/** "type|name|uri" of every stored favourite. */
	private static String favourites() {
		// Rows come in _id order, so the favourite stored first comes first. An empty store gives
		// the empty string.
		StringBuilder rows = new StringBuilder();
		try (Cursor c = app().getContentResolver().query(ScadaContract.Favourites.contentUri,
				new String[] { "fave_type", "fave_name", "fave_uri" }, null, null, "_id")) {
			while (c.moveToNext()) {
				rows.append(c.getString(0)).append('|').append(c.getString(1)).append('|').append(c.getString(2)).append('\n');
			}
		}
		return rows.toString();
	}

	private static Intent firstQuery() throws Exception {
		// Opens the query list with no extras, loads it and clicks row 0. The intent this starts
		// opens the first query, which serves as a favourite source.
		QueryListActivity list = Robolectric.buildActivity(QueryListActivity.class).setup().get();
		runServices();
		ListView rows = list.findViewById(R.id.list);
		rows.performItemClick(null, 0, rows.getAdapter().getItemId(0));
		return shadowOf(list).getNextStartedActivity();
	}

	@Test
	public void eachViewerSavesAndRemovesAFavourite() throws Exception {
		signIn("MainSite", "operator", "scada");
		String base = "content://com.sollenex.android.apps.mobilescada.Scada/";
		// Each entry holds the viewer's intent, its favourite menu item, and the start of the
		// type|name|uri row it must store. The Objects and Queries rows are only matched up to
		// their trailing slash.
		Object[][] viewers = {
			{ view(ScadaContract.Alarms.buildLikeUri("Site A"), AlarmsActivity.class, "Site A"), R.id.action_favorite,
					"Alarms|Site A|" + base + "alarmslike/Site%20A" },
			{ view(ScadaContract.Events.buildLikeUri("Site B.Tank"), EventsActivity.class, "Site B.Tank"), R.id.ab_fave_add,
					"Events|Site B.Tank|" + base + "eventslike/Site%20B.Tank" },
			{ view(ScadaContract.Objects.buildTrendUri("Site A.Flow"), SimpleTrendActivity.class, "Site A.Flow"),
					R.id.menu_favourite, "Trends|Site A.Flow|" + base + "objecttrend/Site%20A.Flow" },
			{ view(ScadaContract.Objects.buildDetailUri("Site A.Level"), ObjectStatusActivity.class, "Site A.Level"),
					R.id.action_refresh, "Object status|Site A.Level|" + base + "objectdetail/Site%20A.Level" },
			{ view(ScadaContract.Mimics.buildFullUri("MainSite", "Site A.Overview"), BasicMimicActivity.class,
					"Site A.Overview"), R.id.enable_favourite_item,
					"Displays|Site A.Overview|" + base + "mimicsfull/MainSite/Site%20A.Overview" },
			{ view(ScadaContract.Objects.buildFullUri("MainSite", "Site B.Tank"), BrowserActivity.class, "Site B.Tank"),
					R.id.option_favourite, "Objects|Site B.Tank|" + base + "objects/" },
			{ firstQuery(), R.id.qry_opt_favourite, "Queries|Alarm summary|" + base + "queries/" },
		};
		for (Object[] viewer : viewers) {
			Activity screen = open((Intent) viewer[0]);
			// The first click asks for confirmation, and Yes stores the row.
			shadowOf(screen).clickMenuItem((Integer) viewer[1]);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(screen.getClass().getSimpleName() + ": " + favourites(), favourites().startsWith((String) viewer[2]));
			// A second click on the same item removes the favourite without a dialog, which leaves
			// the store empty for the next viewer.
			shadowOf(screen).clickMenuItem((Integer) viewer[1]);
			assertEquals(screen.getClass().getSimpleName(), "", favourites());
		}
	}

	@Test
	public void aFavouriteOpensItsViewerOnTheObject() throws Exception {
		signIn("MainSite", "operator", "scada");
		// A Displays favourite for the Site B mimic, stored directly through FavoritesHelper.
		FavoritesHelper.addFavorite(app().getContentResolver(), "MainSite",
				ScadaContract.Mimics.buildFullUri("MainSite", "Site B.Site B mimic"), "Displays", "Tank", "Site B.Site B mimic");

		FavouritesActivity favourites = favouritesScreen();
		shadowOf(Looper.getMainLooper()).idle();
		ExpandableListView list = favourites.findViewById(R.id.favourites_list);
		// Expanding group 0 starts the child query. PostedQueryHandler answers it on the next
		// idle, and group 0 then holds the one favourite.
		list.expandGroup(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
		favourites.onChildClick(list, null, 0, 0, 0);

		BasicMimicActivity mimic = next(favourites, BasicMimicActivity.class);
		runServices();
		ListView items = mimic.findViewById(R.id.list_view);
		// The six rows show that the favourite opened the Site B mimic.
		assertEquals(6, items.getAdapter().getCount());
	}

	@Test
	public void aFavouriteWhoseObjectIsGoneIsDroppedOnYes() throws Exception {
		signIn("MainSite", "operator", "scada");
		// Five favourites whose targets the server does not have: a detail, a trend, a mimic, an
		// object by id and a query by id.
		Uri[] gone = {
			ScadaContract.Objects.buildDetailUri("Site C.Pump"),
			ScadaContract.Objects.buildTrendUri("Site C.Pump"),
			ScadaContract.Mimics.buildFullUri("MainSite", "Site C.Overview"),
			ScadaContract.Objects.buildUri(999),
			Uri.parse("content://com.sollenex.android.apps.mobilescada.Scada/queries/999"),
		};
		for (Uri uri : gone) {
			// Each pass adds one favourite, and the previous one has already been dropped, so
			// group 0, child 0 is always the current favourite.
			FavoritesHelper.addFavorite(app().getContentResolver(), "MainSite", uri, "Gone", "gone", "Site C.Pump");
			FavouritesActivity favourites = favouritesScreen();
			shadowOf(Looper.getMainLooper()).idle();
			ExpandableListView list = favourites.findViewById(R.id.favourites_list);
			list.expandGroup(0);
			shadowOf(Looper.getMainLooper()).idle();
			favourites.onChildClick(list, null, 0, 0, 0);

			Activity viewer = open(shadowOf(favourites).getNextStartedActivity());
			// Yes on the viewer's dialog must delete the favourite and finish the viewer.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(uri.toString(), "", favourites());
			assertTrue(uri.toString(), viewer.isFinishing());
		}
	}
}
