/*
 * Defines the content URIs that name the app's tables under one content authority, and the helpers
 * that build and parse them. Each nested class builds its URIs once from the shared base URI. Its
 * builders append ids or names as path segments, and its getters read a segment back by position.
 * Segment 0 names the table, segment 1 holds an id or server name, and in the two-name forms
 * segment 2 holds the object or mimic name. A getter given a URI with too few segments throws
 * IndexOutOfBoundsException.
 */
package com.sollenex.android.apps.mobilescada.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class ScadaContract {

	/**
	 * Every contentUri below is derived from this base, so changing the authority here moves every
	 * table's URI at once.
	 */
	private static final Uri baseUri = Uri.parse("content://com.sollenex.android.apps.mobilescada.Scada");

	static Uri getBaseUri() {
		return baseUri;
	}

	public static class Servers implements BaseColumns {
		public static final Uri contentUri = getBaseUri()
				.buildUpon()
				.appendPath("servers")
				.build();

		public static Uri buildUri(long id) {
			return contentUri.buildUpon()
					.appendPath(String.valueOf(id))
					.build();
		}

		/**
		 * For servers/12 or servers/12/objects the segments are [servers, 12, …], so this returns
		 * "12" as a string, unparsed.
		 */
		public static String getServerId(Uri uri) {
			return uri.getPathSegments().get(1);
		}

		public static Uri buildObjectsUri(long serverId) {
			return contentUri.buildUpon()
					.appendPath(String.valueOf(serverId))
					.appendPath("objects")
					.build();
		}
		
		public static Uri buildAlarmsUri(long serverId) {
			return contentUri.buildUpon()
					.appendPath(String.valueOf(serverId))
					.appendPath("alarms")
					.build();
		}

	}

	public static class Mimics implements BaseColumns {

		public static final Uri contentUri = getBaseUri()
				.buildUpon()
				.appendPath("mimics")
				.build();

		public static final Uri groupsContentUri = getBaseUri()
				.buildUpon()
				.appendPath("mimicgroups")
				.build();

		public static final Uri fullContentUri = getBaseUri()
				.buildUpon()
				.appendPath("mimicsfull")
				.build();

		/**
		 * Long.valueOf parses segment 1, so mimics/42 gives 42, and a non-numeric segment throws
		 * NumberFormatException.
		 */
		public static long getMimicId(Uri uri) { 
			return Long.valueOf(uri.getPathSegments().get(1));
		}

		public static String getMimicName(Uri uri) {
			return uri.getPathSegments().get(2); 
		}

		public static String getServerName(Uri uri) {
			return uri.getPathSegments().get(1); 
		}

		/**
		 * appendPath encodes each name, so a name containing a slash stays one segment, and
		 * getServerName and getMimicName read it back decoded; for example,
		 * mimicsfull/Main/Pump%2FA yields server Main and mimic Pump/A.
		 */
		public static Uri buildFullUri(String serverName, String mimicName) { 
			return fullContentUri.buildUpon().appendPath(serverName).appendPath(mimicName).build();
		}

		public static Uri buildUri(long mimicId) { 
			return contentUri.buildUpon().appendPath(String.valueOf(mimicId)).build();
		}
	}

	public static class Objects implements BaseColumns {

		public static final Uri contentUri = getBaseUri()
				.buildUpon()
				.appendPath("objects")
				.build();

		private static final Uri fullUri = getBaseUri()
				.buildUpon()
				.appendPath("objectsfull")
				.build();
		
		private static final Uri logicalUri = getBaseUri()
				.buildUpon()
				.appendPath("objectslogical")
				.build();		

		private static final Uri detailUri = getBaseUri()
				.buildUpon()
				.appendPath("objectdetail")
				.build();		

		private static final Uri trendUri = getBaseUri()
				.buildUpon()
				.appendPath("objecttrend")
				.build();		

		/**
		 * For …/objectsfull/<serverName>/<objectName> this returns the object name.
		 */
		public static String getObjectKey(Uri uri) {
			return uri.getPathSegments().get(2);
		}
		
		/**
		 * Reads segment 1, the same as getObjectSegment. That is the server name in a full URI and
		 * the object id in a logical, trend or detail URI.
		 */
		public static String getObjectId(Uri uri) { 
			return uri.getPathSegments().get(1);
		}

		public static String getObjectSegment(Uri uri) { 
			return uri.getPathSegments().get(1);
		}

		/**
		 * Produces objectsfull/<serverName>/<objectName>, the shape that isFullUri detects and
		 * getObjectKey reads from; each name is encoded as a single segment.
		 */
		public static Uri buildFullUri(String serverName, String objectName) { 
			return fullUri.buildUpon().appendPath(serverName).appendPath(objectName).build();
		}

		public static Uri buildLogicalUri(String objectId) { 
			return logicalUri.buildUpon().appendPath(objectId).build();
		}

		public static Uri buildTrendUri(String objectId) { 
			return trendUri.buildUpon().appendPath(objectId).build();
		}

		public static Uri buildDetailUri(String objectId) { 
			return detailUri.buildUpon().appendPath(objectId).build();
		}

		public static Uri buildUri(long objectRowId) { 
			return contentUri.buildUpon().appendPath(String.valueOf(objectRowId)).build();
		}

		/**
		 * Compares segment 0 ignoring case, so OBJECTSFULL also matches; a URI with an empty path
		 * throws rather than returning false.
		 */
		public static boolean isFullUri(Uri uri) { 
			return uri.getPathSegments().get(0).equalsIgnoreCase("objectsfull");
		}
		public static boolean isLogicalUri(Uri uri) { 
			return uri.getPathSegments().get(0).equalsIgnoreCase("objectslogical");
		}
	}

	public static class Alarms implements BaseColumns {

		public static final Uri contentUri = getBaseUri()
				.buildUpon()
				.appendPath("alarms")
				.build();

		public static final Uri likeUri = getBaseUri()
				.buildUpon()
				.appendPath("alarmslike")
				.build();

		/**
		 * Alarm key and id both come from segment 1, so for alarms/7 each returns "7", and for
		 * alarmslike/<name> each returns the name.
		 */
		public static String getAlarmKey(Uri uri) { 
			return uri.getPathSegments().get(1);
		}

		public static String getAlarmId(Uri uri) { 
			return uri.getPathSegments().get(1);
		}

		public static Uri buildUri(long rowId) { 
			return contentUri.buildUpon().appendPath(String.valueOf(rowId)).build();
		}

		public static Uri buildLikeUri(String objectName) { 
			return likeUri.buildUpon().appendPath(objectName).build();
		}
	}

	public static class Events implements BaseColumns {

		public static final Uri contentUri = getBaseUri()
				.buildUpon()
				.appendPath("events")
				.build();

		public static final Uri likeUri = getBaseUri()
				.buildUpon()
				.appendPath("eventslike")
				.build();

		/**
		 * As with alarms, key and id are the same segment-1 string; the URI shape decides whether
		 * that string is a row id or an object name.
		 */
		public static String getEventKey(Uri uri) { 
			return uri.getPathSegments().get(1);
		}

		public static String getEventId(Uri uri) { 
			return uri.getPathSegments().get(1);
		}

		public static Uri buildUri(long rowId) { 
			return contentUri.buildUpon().appendPath(String.valueOf(rowId)).build();
		}

		public static Uri buildLikeUri(String objectName) { 
			return likeUri.buildUpon().appendPath(objectName).build();
		}
	}

	public static class Users implements BaseColumns {

		public static final Uri contentUri = getBaseUri()
				.buildUpon()
				.appendPath("users")
				.build();

		public static String getUserId(Uri uri) { 
			return uri.getPathSegments().get(1);
		}

		public static Uri buildUri(long id) { 
			return contentUri.buildUpon().appendPath(String.valueOf(id)).build();
		}
	}

	public static class Favourites implements BaseColumns {

		public static final Uri contentUri = getBaseUri()
				.buildUpon()
				.appendPath("favourites")
				.build();

		public static final Uri typesContentUri = getBaseUri()
				.buildUpon()
				.appendPath("favouritestypes")
				.build();

		/**
		 * Long.parseLong yields a primitive directly; favourites/5 gives 5, and a non-numeric
		 * segment throws NumberFormatException.
		 */
		public static long getFavouriteId(Uri uri) { 
			return Long.parseLong(uri.getPathSegments().get(1));
		}

		public static Uri buildUri(long id) { 

			return contentUri.buildUpon().appendPath(Long.toString(id)).build();
		}
	}
	
	public static class Queries implements BaseColumns {

		public final static Uri contentUri = getBaseUri()
				.buildUpon()
				.appendPath("queries")
				.build();
		
		public final static Uri rawTableUri = getBaseUri()
				.buildUpon()
				.appendPath("queriesrawtable")
				.build();

		public final static Uri dataUri = getBaseUri()
				.buildUpon()
				.appendPath("queriesdata")
				.build();

		/**
		 * Segment 1 is the query id in all three query forms: queries/4, queriesrawtable/4 and
		 * queriesdata/4/9 each give 4.
		 */
		public static long getQueryId(Uri uri) { 
			return Long.valueOf(uri.getPathSegments().get(1));
		}

		public static Uri buildQueryUri(long id) {
			return contentUri.buildUpon()
					.appendPath(String.valueOf(id))
					.build();
		}

		public static Uri buildRawTableUri(long id) {
			return rawTableUri.buildUpon()
					.appendPath(String.valueOf(id))
					.build();
		}

		public static Uri buildDataUri(long id) {
			return dataUri.buildUpon()
					.appendPath(String.valueOf(id))
					.build();
		}

		// rowId is the row within the query's data
		public static Uri buildRowUri(long id, long rowId) {
			// Builds on buildDataUri, so buildRowUri(4, 9) gives queriesdata/4/9, with the row in
			// segment 2.
			return buildDataUri(id).buildUpon()
					.appendPath(String.valueOf(rowId))
					.build();
		}
		
	}
	public static class MobileMethods implements BaseColumns {
		public final static Uri contentUri = getBaseUri()
				.buildUpon()
				.appendPath("mobilemethods")
				.build();
		
		public static Uri buildUri(long rowId) {
			return contentUri.buildUpon().appendPath(String.valueOf(rowId)).build();
		}

		/**
		 * Returns segment 1, so for mobilemethods/<n> made by buildUri this is n.
		 */
		public static String getObjectId(Uri uri) {
			return uri.getPathSegments().get(1);
		}
	}
}
