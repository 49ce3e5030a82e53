/*
 * Looks up row ids in the server content provider, and each lookup returns the first matching _id,
 * or -1 when no row matches or the query returns no cursor. Also converts RFC 3339 timestamp
 * strings to epoch milliseconds through a shared android.text.format.Time.
 */
package app.support;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;

import com.sollenex.android.apps.mobilescada.provider.ScadaContract.Servers;

import java.util.regex.Pattern;

public class ContentIds {
	/**
	 * One instance is shared by every caller, and each parseTimestampMillis call overwrites its
	 * parsed state.
	 */
	private static Time time = new Time();
	private static final Pattern invalidNamePattern = Pattern
			.compile("[^a-z0-9-_]");
	private static final Pattern parenthesesPattern = Pattern
			.compile("\\(.*?\\)");

	/**
	 * Matches full_name exactly among one server's objects; when several rows share the name, the
	 * first in the provider's default order wins.
	 */
	public static long findIdByFullName(ContentResolver resolver, long serverId, String fullName) {
		String projection[] = { "_id" };
		String selFullName[] = { fullName };
		Cursor c = resolver.query(Servers.buildObjectsUri(serverId), projection,
				"full_name=?", selFullName, null);
		long foundId = -1L;
		if (c != null) {
			if (c.moveToFirst())
				foundId = c.getLong(0);
			c.close();
		}
		return foundId;
	}
	
	/**
	 * Takes the first row of whatever the URI returns, so it suits item URIs that resolve to a
	 * single row.
	 */
	public static long queryIdByUri(ContentResolver resolver, Uri uri) {
		String projection[] = { "_id" };
		Cursor c = resolver.query(uri, projection,
				null, null, null);
		long foundId = -1L;
		if (c != null) {
			if (c.moveToFirst())
				foundId = c.getLong(0);
			c.close();
		}
		return foundId;
	}

	/**
	 * Both name and URL must match exactly, so the same name at a different URL counts as a
	 * different server.
	 */
	public static long findServerId(ContentResolver resolver, String serverUrl,
			String serverName) {
		String projection[] = { "_id" };
		String selServerNameAndUrl[] = { serverName, serverUrl };
		Cursor c = resolver.query(Servers.contentUri, projection,
				"server_name=? AND server_url=?",
				selServerNameAndUrl, null);

		long foundId = -1L;
		if (c != null) {
			if (c.moveToFirst())
				foundId = c.getLong(0);
			c.close();
		}

		return foundId;
	}

	/**
	 * Malformed input makes parse3339 throw; toMillis(false) uses the daylight-saving flag taken
	 * from the parsed value.
	 */
	public static long parseTimestampMillis(String time3339) {
		time.parse3339(time3339);
		return time.toMillis(false);
	}
}
