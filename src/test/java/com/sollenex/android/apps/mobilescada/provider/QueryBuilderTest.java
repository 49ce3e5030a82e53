/*
 * Exercises the provider's selection handling through a ContentResolver. setUp inserts two server
 * rows, A and B, and the tests query, update or delete through an item URI, a list URI or the
 * mimics groups URI. The assertions show four things. A caller's selection is added to the row the
 * URI names and does not replace it. A servers column such as server_name can filter mimic rows.
 * The groups URI collapses repeated group names. Update and delete never reach past the URI's row.
 */
package com.sollenex.android.apps.mobilescada.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The selection rules of QueryBuilder, through MobileScadaProvider. */
@RunWith(RobolectricTestRunner.class)
public class QueryBuilderTest {

	private ContentResolver resolver;
	private Uri serverA;
	private Uri serverB;

	private Uri addServer(String name) {
		ContentValues values = new ContentValues();
		values.put("server_name", name);
		values.put("server_url", name + ".host");
		// The returned URI names the new row and serves as that server's item URI in the tests.
		return resolver.insert(ScadaContract.Servers.contentUri, values);
	}

	/**
	 * The cursor is closed after counting, so repeated calls leave no cursors open.
	 */
	private int count(Uri uri, String[] projection, String selection, String... args) {
		Cursor cursor = resolver.query(uri, projection, selection, args, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Before
	public void setUp() {
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		serverA = addServer("A");
		serverB = addServer("B");
	}

	@Test
	public void callerSelectionIsAndedWithTheUriFilter() {
		String[] name = { "server_name" };
		assertEquals(1, count(serverA, name, null));
		assertEquals(1, count(serverA, name, "server_name=?", "A"));
		// Row A combined with a selection that only B matches gives 0, because both conditions
		// must hold.
		assertEquals(0, count(serverA, name, "server_name=?", "B"));
		// The list URI adds no row filter, so the LIKE on its own matches both servers.
		assertEquals(2, count(ScadaContract.Servers.contentUri, name, "server_url LIKE ?", "%.host"));
	}

	@Test
	public void sharedColumnIsPinnedToTheMainTableAndGrouped() {
		// getServerId returns the id segment of A's item URI as a string, which is then parsed as
		// the foreign key.
		long serverId = Long.parseLong(ScadaContract.Servers.getServerId(serverA));
		for (String group : new String[] { "North", "North", "South" }) {
			ContentValues values = new ContentValues();
			values.put("server_id", serverId);
			values.put("display_name", group + " mimic");
			values.put("full_name", group + ".Mimic");
			values.put("group_name", group);
			values.put("processed", 0);
			values.put("description", "");
			resolver.insert(ScadaContract.Mimics.contentUri, values);
		}
		// _id is in both mimics and servers: unpinned, SQLite would call it ambiguous
		String[] projection = { "_id", "group_name" };
		// server_name is a servers column, so the mimics query joins servers; all three mimics
		// belong to A.
		assertEquals(3, count(ScadaContract.Mimics.contentUri, projection, "server_name=?", "A"));
		// The two North mimics and the one South mimic collapse into two group rows.
		assertEquals(2, count(ScadaContract.Mimics.groupsContentUri, projection, "server_name=?", "A"));
		// B has no mimics, so filtering the join on B leaves nothing.
		assertEquals(0, count(ScadaContract.Mimics.groupsContentUri, projection, "server_name=?", "B"));
	}

	@Test
	public void updateAndDeleteReachOnlyTheUriRow() {
		ContentValues values = new ContentValues();
		values.put("server_url", "moved.host");
		assertEquals(1, resolver.update(serverA, values, null, null));
		// Returns 0 and changes nothing, because A's row does not also have the name B.
		assertEquals(0, resolver.update(serverA, values, "server_name=?", new String[] { "B" }));
		assertEquals(1, count(ScadaContract.Servers.contentUri, null, "server_url=?", "moved.host"));

		// B's item URI with a selection only A matches deletes nothing.
		assertEquals(0, resolver.delete(serverB, "server_name=?", new String[] { "A" }));
		assertEquals(1, resolver.delete(serverB, null, null));
		// After B is deleted, only A is left.
		assertEquals(1, count(ScadaContract.Servers.contentUri, null, null));
	}

	@Test
	public void mobileMethodsListUriReturnsItsRows() {
		ContentValues values = new ContentValues();
		values.put("object_id", 1);
		values.put("method_name", "Reset");
		values.put("method_desc", "Reset counter");
		resolver.insert(ScadaContract.MobileMethods.contentUri, values);
		// The inserted method row is counted back through the list URI.
		assertEquals(1, count(ScadaContract.MobileMethods.contentUri, null, null));
	}
}
