/*
 * Serves a local SQLite store of SCADA servers, objects, alarms, events, users, custom queries,
 * favourites, mimics and mobile methods to the rest of the app through Android's ContentProvider
 * interface. A single static UriMatcher turns each content URI into an integer code that every
 * operation switches on. Reads go through buildJoinQuery, which joins most rows with their server
 * row (and alarms with their object row). Updates and deletes go through buildBaseQuery, which
 * targets one table only. Inserts pick their table directly. Custom query results live in tables
 * named "tbl" plus the owning query_meta row id, which the database helper creates and drops.
 */
package com.sollenex.android.apps.mobilescada.provider;

import app.support.QueryBuilder;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.sollenex.android.apps.mobilescada.ui.AlarmsActivity;
import com.sollenex.android.apps.mobilescada.ui.BasicMimicActivity;
import com.sollenex.android.apps.mobilescada.ui.BasicMimicListActivity;
import com.sollenex.android.apps.mobilescada.ui.BrowserActivity;
import com.sollenex.android.apps.mobilescada.ui.EventsActivity;
import com.sollenex.android.apps.mobilescada.ui.FavouritesActivity;
import com.sollenex.android.apps.mobilescada.ui.ObjectStatusActivity;
import com.sollenex.android.apps.mobilescada.ui.QueryActivity;
import com.sollenex.android.apps.mobilescada.ui.SimpleTrendActivity;

import java.util.ArrayList;

/**
 * Every operation shares one pattern: match the URI to a code, turn the code into a table and a
 * where clause, then add the caller's own selection on top before touching the database.
 */
public class MobileScadaProvider extends ContentProvider {
	/**
	 * Set in onCreate and used by every data method, both for database handles and for creating
	 * and dropping the per-query data tables.
	 */
	private ScadaDatabaseHelper dbHelper;

	/**
	 * Codes are grouped by hundreds per table family, for example 1xx for servers and 3xx for
	 * alarms, and each one must stay unique because the switches below compare them directly.
	 */
	private static final int SERVERS = 100;
	private static final int SERVERS_ID = 101;
	private static final int SERVERS_ID_ALARMS = 102;
	private static final int SERVERS_ID_OBJECTS = 103;
	private static final int SERVERS_ID_EVENTS = 104;
	private static final int SERVERS_ID_QUERIES = 105;
	private static final int SERVERS_ID_USERS = 106;
	// handled by the query builders, but not registered in the matcher
	private static final int SERVERS_ID_MIMICS = 107;

	/**
	 * Object codes cover the child list of a parent, the logical-parent list, a single row by id,
	 * a lookup by server and full name, and a trend view.
	 */
	private static final int OBJECTS = 200;
	private static final int OBJECTS_SEG = 201;
	private static final int OBJECT_DETAIL = 202;
	private static final int OBJECTS_LOGICAL_SEG = 203;
	private static final int OBJECTS_TREND_DETAIL = 204;
	private static final int OBJECT_DETAIL_FULL = 205;

	private static final int ALARMS = 300;
	private static final int ALARMS_ID = 301;
	private static final int ALARMS_KEY = 302;

	private static final int EVENTS = 400;
	private static final int EVENTS_ID = 401;
	private static final int EVENTS_KEY = 402;
	
	private static final int USERS = 500;
	private static final int USERS_ID = 501;
	
	/**
	 * The raw-table codes create or drop a whole per-query table, while the data codes insert into
	 * or read from such a table.
	 */
	private static final int QUERIES = 600;
	private static final int QUERIES_ID = 601;
	private static final int QUERIES_DATA_RAW = 602;
	private static final int QUERIES_DATA_RAW_DROP = 603;
	private static final int QUERIES_DATA = 604;
	private static final int QUERIES_ID_DATA = 605;
	
	private static final int FAVOURITES = 800;
	private static final int FAVOURITES_TYPES = 801;
	private static final int FAVOURITES_ID = 802;
	
	private static final int MIMICS = 900;
	private static final int MIMICS_ID = 901;
	private static final int MIMICS_GROUP_NAME = 902;
	private static final int MIMICS_GROUPS = 903;
	
	private static final int MOBILE_METHODS = 1000;
	private static final int MOBILE_METHODS_ID = 1001;
	
	/**
	 * Built once when the class loads and shared by the static getDisplayActivity and by the
	 * instance methods, so all of them read the same URI table.
	 */
	private static final UriMatcher uriMatcher = buildUriMatcher();

	private static UriMatcher buildUriMatcher() {
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		
		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "servers", SERVERS);
		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "servers/*", SERVERS_ID);
		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "servers/*/alarms", SERVERS_ID_ALARMS);
		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "servers/*/objects", SERVERS_ID_OBJECTS);
		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "servers/*/events", SERVERS_ID_EVENTS);
		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "servers/*/queries", SERVERS_ID_QUERIES);
		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "servers/*/users", SERVERS_ID_USERS);

		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "objects", OBJECTS);
		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "objects/*", OBJECTS_SEG);
		// This pattern takes two wildcard segments. buildJoinQuery reads them with getObjectId and
		// getObjectKey and compares them with server_name and full_name.
		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "objectsfull/*/*", OBJECT_DETAIL_FULL);
		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "objectdetail/*", OBJECT_DETAIL);
		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "objectslogical/*", OBJECTS_LOGICAL_SEG);
		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "objecttrend/*", OBJECTS_TREND_DETAIL);

		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "alarms", ALARMS);
		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "alarms/*", ALARMS_ID);
		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "alarmslike/*", ALARMS_KEY);
		
		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "events", EVENTS);
		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "events/*", EVENTS_ID);
		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "eventslike/*", EVENTS_KEY);

		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "users", USERS);
		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "users/*", USERS_ID);

		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "queries", QUERIES);
		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "queries/*", QUERIES_ID);
		// Without a segment, this URI is used to create a per-query table on insert. With a
		// segment, it is used to drop that table on delete.
		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "queriesrawtable", QUERIES_DATA_RAW);
		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "queriesrawtable/*", QUERIES_DATA_RAW_DROP);
		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "queriesdata", QUERIES_DATA);
		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "queriesdata/*", QUERIES_ID_DATA);

		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "favourites", FAVOURITES);
		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "favouritestypes", FAVOURITES_TYPES);
		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "favourites/*", FAVOURITES_ID);

		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "mimics", MIMICS);
		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "mimics/*", MIMICS_ID);
		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "mimicsfull/*/*", MIMICS_GROUP_NAME);
		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "mimicgroups", MIMICS_GROUPS);
		
		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "mobilemethods", MOBILE_METHODS);
		matcher.addURI("com.sollenex.android.apps.mobilescada.Scada", "mobilemethods/*", MOBILE_METHODS_ID);
		
		return matcher;
	}
	
	/**
	 * Returns the activity class that displays the data behind a URI, using the same match codes
	 * as the data methods. Server list and single-server URIs, the per-server users URI,
	 * mobile-method URIs and unmatched URIs all reach the default branch and throw.
	 */
	public static Class<?> getDisplayActivity(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case USERS:
		case USERS_ID:
			return BrowserActivity.class;
			
		case SERVERS_ID_ALARMS:
			return AlarmsActivity.class;
			
		case SERVERS_ID_OBJECTS:
			return BrowserActivity.class;
			
		case SERVERS_ID_EVENTS:
			return EventsActivity.class;
			
		case SERVERS_ID_QUERIES:
			return QueryActivity.class;
			
		case OBJECTS:
		case OBJECTS_SEG:
		case OBJECTS_LOGICAL_SEG:
			return BrowserActivity.class;
		case OBJECT_DETAIL:
			return ObjectStatusActivity.class;
		case OBJECTS_TREND_DETAIL:
			return SimpleTrendActivity.class;
		case OBJECT_DETAIL_FULL:
			return BrowserActivity.class;
			
		case ALARMS:
		case ALARMS_ID:
		case ALARMS_KEY:
			return AlarmsActivity.class;
		
		case EVENTS:
		case EVENTS_ID:
		case EVENTS_KEY:
			return EventsActivity.class;
			
		case QUERIES:
		case QUERIES_ID:
		case QUERIES_DATA:
		case QUERIES_ID_DATA:
		case QUERIES_DATA_RAW:
		case QUERIES_DATA_RAW_DROP:
			return QueryActivity.class;

		case FAVOURITES:
		case FAVOURITES_TYPES:
		case FAVOURITES_ID:
			return FavouritesActivity.class;
			
		case MIMICS:
		case MIMICS_ID:
		case MIMICS_GROUP_NAME:
			return BasicMimicActivity.class;
			
		case MIMICS_GROUPS:
			return BasicMimicListActivity.class;
			
		default:
			throw new UnsupportedOperationException("Unknown display type uri: " + uri);
		}
	}

	/**
	 * Builds the read query for query(), which passes in the match code it has already computed.
	 * When a table is joined with servers, both sides carry _id and server_id columns, so
	 * addColumn ties those names to the left-hand table. That way the cursor's _id belongs to the
	 * listed rows, not to their server.
	 */
	private QueryBuilder buildJoinQuery(Uri uri, int match) {
		QueryBuilder builder = new QueryBuilder();
		
		switch (match) {
			case SERVERS:
				return builder
					.from("servers");
			case SERVERS_ID: {
				final String serverId = ScadaContract.Servers.getServerId(uri);
				return builder
					.from("servers")
					.where("_id=?", serverId);
			}
			// LEFT OUTER JOIN keeps an alarm even when its server or object row is missing, and
			// the joined columns then come back as null.
			case SERVERS_ID_ALARMS: {
				final String serverId = ScadaContract.Servers.getServerId(uri);
				return builder
					.from("alarms LEFT OUTER JOIN servers ON alarms.server_id=servers._id LEFT OUTER JOIN objects ON alarms.object_id=objects._id")
					.addColumn("_id", "alarms")
					.addColumn("server_id", "alarms")
					.addColumn("object_id", "alarms")
					.where("alarms.server_id=?", serverId);
			}
			case SERVERS_ID_OBJECTS: {
				final String serverId = ScadaContract.Servers.getServerId(uri);
				return builder
					.from("objects LEFT OUTER JOIN servers ON objects.server_id=servers._id")
					.addColumn("_id", "objects")
					.addColumn("server_id", "objects")
					.where("objects.server_id=?", serverId);
			}
			case SERVERS_ID_EVENTS:{
				final String serverId = ScadaContract.Servers.getServerId(uri);
				return builder
					.from("events LEFT OUTER JOIN servers ON events.server_id=servers._id ")
					.addColumn("_id", "events")
					.addColumn("server_id", "events")
					.where("events.server_id=?", serverId);
			}
			case SERVERS_ID_QUERIES: {
				final String serverId = ScadaContract.Servers.getServerId(uri);
				return builder
					.from("query_meta LEFT OUTER JOIN servers ON query_meta.server_id=servers._id")
					.addColumn("_id", "query_meta")
					.addColumn("server_id", "query_meta")
					.where("query_meta.server_id=?", serverId);
			}
			case SERVERS_ID_USERS: {
				final String serverId = ScadaContract.Servers.getServerId(uri);
				return builder
					.from("users LEFT OUTER JOIN servers ON users.server_id=servers._id")
					.addColumn("_id", "users")
					.addColumn("server_id", "users")
					.where("users.server_id=?", serverId);
			}
			case SERVERS_ID_MIMICS: {
				final String serverId = ScadaContract.Servers.getServerId(uri);
				return builder
					.from("mimics LEFT OUTER JOIN servers ON mimics.server_id=servers._id")
					.addColumn("_id", "mimics")
					.addColumn("server_id", "mimics")
					.where("mimics.server_id=?", serverId);
			}
				
			// The top-level object list is the set of rows whose parent column holds -2. Deeper
			// levels come through OBJECTS_SEG with the parent id taken from the URI.
			case OBJECTS:
				return builder
					.from("objects LEFT OUTER JOIN servers ON objects.server_id=servers._id")
					.addColumn("_id", "objects")
					.addColumn("server_id", "objects")
					.where("parent=-2");
			case OBJECTS_SEG: {
				final String objectId = ScadaContract.Objects.getObjectSegment(uri);
				return builder
					.from("objects LEFT OUTER JOIN servers ON objects.server_id=servers._id")
					.addColumn("_id", "objects")
					.addColumn("server_id", "objects")
					.where("parent=?", objectId);
			}
			case OBJECT_DETAIL: {
				final String objectId = ScadaContract.Objects.getObjectSegment(uri);
				return builder
					.from("objects")
					.where("_id=?", objectId);
			}
			case OBJECTS_LOGICAL_SEG: {
				final String objectId = ScadaContract.Objects.getObjectSegment(uri);
				return builder
					.from("objects LEFT OUTER JOIN servers ON objects.server_id=servers._id")
					.addColumn("_id", "objects")
					.addColumn("server_id", "objects")
					.where("logical_parent=?", objectId);
			}
			// Finds one object by its server's name and its own full name. Each where call adds
			// one condition with its own bound argument, and server_name is only reachable because
			// of the join with servers.
			case OBJECT_DETAIL_FULL: {
				final String serverName = ScadaContract.Objects.getObjectId(uri);
				final String objectName = ScadaContract.Objects.getObjectKey(uri);
				return builder
					.from("objects LEFT OUTER JOIN servers ON objects.server_id=servers._id")
					.addColumn("_id", "objects")
					.addColumn("server_id", "objects")
					.where("server_name=?", serverName)
					.where("full_name=?", objectName);
			}
				
			case ALARMS_ID: {
				final String alarmId = ScadaContract.Alarms.getAlarmId(uri);
				return builder
					.from("alarms LEFT OUTER JOIN servers ON alarms.server_id=servers._id LEFT OUTER JOIN objects ON alarms.object_id=objects._id")
					.addColumn("_id", "alarms")
					.addColumn("server_id", "alarms")
					.addColumn("object_id", "alarms")
					.where("alarms._id=?",alarmId);
			}
			case ALARMS: {
				return builder
					.from("alarms LEFT OUTER JOIN servers ON alarms.server_id=servers._id LEFT OUTER JOIN objects ON alarms.object_id=objects._id")
					.addColumn("_id", "alarms")
					.addColumn("server_id", "alarms")
					.addColumn("object_id", "alarms");
			}
			// The key is wrapped in % so LIKE matches it anywhere in full_name: a key of "pump"
			// matches "Site.pump3". Any % or _ inside the key also acts as a wildcard.
			case ALARMS_KEY: {
				final String alarmKey = ScadaContract.Alarms.getAlarmKey(uri);
				return builder
					.from("alarms LEFT OUTER JOIN servers ON alarms.server_id=servers._id LEFT OUTER JOIN objects ON alarms.object_id=objects._id")
					.addColumn("_id", "alarms")
					.addColumn("server_id", "alarms")
					.addColumn("object_id", "alarms")
					.where("full_name LIKE ?", "%" + alarmKey + "%");
			}
				
			case EVENTS_ID: {
				final String eventId = ScadaContract.Events.getEventId(uri);
				return builder
					.from("events")
					.where("_id=?",eventId);
			}
			case EVENTS: {
				return builder
					.from("events LEFT OUTER JOIN servers ON events.server_id=servers._id ")
					.addColumn("_id", "events")
					.addColumn("server_id", "events");
			}
			case EVENTS_KEY:{
				final String eventKey = ScadaContract.Events.getEventKey(uri);
				return builder
					.from("events LEFT OUTER JOIN servers ON events.server_id=servers._id ")
					.addColumn("_id", "events")
					.addColumn("server_id", "events")
					.where("source LIKE ?", "%" + eventKey + "%");
			}
			
			case USERS:
				return builder
					.from("users");
			case USERS_ID:{
				final String userId = ScadaContract.Users.getUserId(uri);
				return builder
					.from("users")
					.where("_id=?", userId);
			}
				
			case QUERIES:
				return builder
					.from("query_meta LEFT OUTER JOIN servers ON query_meta.server_id=servers._id")
					.addColumn("_id", "query_meta")
					.addColumn("server_id", "query_meta");
			// The id is parsed as a long and turned back into text for binding, so the where
			// clause always receives a plain number.
			case QUERIES_ID:{
				final long queryId = ScadaContract.Queries.getQueryId(uri);
				return builder
					.from("query_meta")
					.where("_id=?", String.valueOf(queryId));
			}
			// The table name cannot be a bound ? parameter, so it is built by concatenation. A
			// query id of 12 reads from tbl12, and because the id is a long the suffix holds only
			// digits and perhaps a leading minus sign.
			case QUERIES_ID_DATA:{
				final long queryId = ScadaContract.Queries.getQueryId(uri);
				return builder
					.from("tbl" + queryId);
			}
			
			// Both codes read the same favourites table. The type list differs only in the
			// grouping that query() applies.
			case FAVOURITES:
			case FAVOURITES_TYPES:
				return builder
					.from("favourites");
			case FAVOURITES_ID:{
				final long favouriteId = ScadaContract.Favourites.getFavouriteId(uri);
				return builder
					.from("favourites")
					.where("_id=?", Long.toString(favouriteId));
			}
			
			// The group list shares this join with the mimic list. query() groups it by
			// group_name.
			case MIMICS:
			case MIMICS_GROUPS:
				return builder
					.from("mimics LEFT OUTER JOIN servers ON mimics.server_id=servers._id")
					.addColumn("_id", "mimics")
					.addColumn("server_id", "mimics");
			case MIMICS_ID:{
				final long mimicId = ScadaContract.Mimics.getMimicId(uri);
				return builder
					.from("mimics")
					.where("_id=?", Long.toString(mimicId));
			}
			// Works like OBJECT_DETAIL_FULL, but over mimics: two conditions, on the server name
			// and the mimic's full name.
			case MIMICS_GROUP_NAME: {
				final String serverName = ScadaContract.Mimics.getServerName(uri);
				final String mimicName = ScadaContract.Mimics.getMimicName(uri);
				return builder
					.from("mimics LEFT OUTER JOIN servers ON mimics.server_id=servers._id")
					.addColumn("_id", "mimics")
					.addColumn("server_id", "mimics")
					.where("server_name=?", serverName)
					.where("full_name=?", mimicName);
			}
			
			case MOBILE_METHODS:
				return builder
					.from("mobile_methods");
			// This is an inner JOIN, so a mobile method whose object_id has no matching objects
			// row is left out. Here _id comes from objects, not from mobile_methods.
			case MOBILE_METHODS_ID: {
				final String objectId = ScadaContract.MobileMethods.getObjectId(uri);
				return builder
					.from("mobile_methods JOIN objects ON mobile_methods.object_id=objects._id")
					.addColumn("_id", "objects")
					.addColumn("object_id", "mobile_methods")
					.where("object_id=?", objectId);
			}
	
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
	}

	/**
	 * Single-table counterpart of buildJoinQuery, used by update and delete, because an SQLite
	 * UPDATE or DELETE names one table and cannot target a join. It matches the URI itself. URIs
	 * without a case here throw UnsupportedOperationException from update and delete.
	 */
	private QueryBuilder buildBaseQuery(Uri uri) {
		QueryBuilder builder = new QueryBuilder();
		switch (uriMatcher.match(uri)) {
			case SERVERS:
				return builder
					.from("servers");
			case SERVERS_ID: {
				final String serverId = ScadaContract.Servers.getServerId(uri);
				return builder
					.from("servers")
					.where("_id=?", serverId);
			}
			case SERVERS_ID_ALARMS: {
				final String serverId = ScadaContract.Servers.getServerId(uri);
				return builder
					.from("alarms")
					.where("server_id=?", serverId);
			}
			case SERVERS_ID_OBJECTS: {
				final String serverId = ScadaContract.Servers.getServerId(uri);
				return builder
					.from("objects")
					.where("server_id=?", serverId);
			}
			case SERVERS_ID_EVENTS:{
				final String serverId = ScadaContract.Servers.getServerId(uri);
				return builder
					.from("events")
					.where("server_id=?", serverId);
			}
			case SERVERS_ID_QUERIES: {
				final String serverId = ScadaContract.Servers.getServerId(uri);
				return builder
					.from("query_meta")
					.where("server_id=?", serverId);
			}
			case SERVERS_ID_USERS: {
				final String serverId = ScadaContract.Servers.getServerId(uri);
				return builder
					.from("users")
					.where("server_id=?", serverId);
			}
			case SERVERS_ID_MIMICS: {
				final String serverId = ScadaContract.Servers.getServerId(uri);
				return builder
					.from("mimics")
					.where("server_id=?", serverId);
			}
				
			// Unlike the join version, this case has no parent filter, so an update or delete on
			// the objects URI reaches every object row unless the caller's selection narrows it.
			case OBJECTS:
				return builder
					.from("objects");
			case OBJECTS_SEG: {
				final String objectId = ScadaContract.Objects.getObjectSegment(uri);
				return builder
					.from("objects")
					.where("parent=?", objectId);
			}
			case OBJECT_DETAIL: {
				final String objectId = ScadaContract.Objects.getObjectSegment(uri);
				return builder
					.from("objects")
					.where("_id=?", objectId);
			}
			case OBJECTS_LOGICAL_SEG: {
				final String objectId = ScadaContract.Objects.getObjectSegment(uri);
				return builder
					.from("objects")
					.where("logical_parent=?", objectId);
			}
				
			case ALARMS:
				return builder
					.from("alarms");
			case ALARMS_ID: {
				final String alarmId = ScadaContract.Alarms.getAlarmId(uri);
				return builder
					.from("alarms")
					.where("_id=?",alarmId);
			}
				
			case EVENTS:
				return builder
					.from("events");
			case EVENTS_ID: {
				final String eventId = ScadaContract.Events.getEventId(uri);
				return builder
					.from("events")
					.where("_id=?",eventId);
			}
			// Here the key is bound to LIKE exactly as given, with no % added, so only patterns
			// the caller supplies will widen the match.
			case EVENTS_KEY:{
				final String eventKey = ScadaContract.Events.getEventKey(uri);
				return builder
					.from("events")
					.where("source LIKE ?", eventKey);
			}
				
			case USERS:
				return builder
					.from("users");
			case USERS_ID:{
				final String userId = ScadaContract.Users.getUserId(uri);
				return builder
					.from("users")
					.where("_id=?", userId);
			}
				
			case QUERIES:
				return builder
					.from("query_meta");
			case QUERIES_ID:{
				final long queryId = ScadaContract.Queries.getQueryId(uri);
				return builder
					.from("query_meta")
					.where("_id=?", String.valueOf(queryId));
			}
			// Updates and deletes on a query's data URI act on the rows of that query's own tbl
			// table.
			case QUERIES_ID_DATA:{
				final long queryId = ScadaContract.Queries.getQueryId(uri);
				return builder
					.from("tbl" + queryId);
			}
			
			case FAVOURITES:
			case FAVOURITES_TYPES:
				return builder
					.from("favourites");
			case FAVOURITES_ID:{
				final long favouriteId = ScadaContract.Favourites.getFavouriteId(uri);
				return builder
					.from("favourites")
					.where("_id=?", Long.toString(favouriteId));
			}
				
			case MIMICS:
				return builder
					.from("mimics");
			case MIMICS_ID:{
				final long mimicId = ScadaContract.Mimics.getMimicId(uri);
				return builder
					.from("mimics")
					.where("_id=?", Long.toString(mimicId));
			}
			// Both values are compared against columns of the mimics table itself, since no
			// servers join is present here.
			case MIMICS_GROUP_NAME: {
				final String serverName = ScadaContract.Mimics.getServerName(uri);
				final String mimicName = ScadaContract.Mimics.getMimicName(uri);
				return builder
					.from("mimics")
					.where("server_name=?", serverName)
					.where("full_name=?", mimicName);
			}
	
			case MOBILE_METHODS:
				return builder
					.from("mobile_methods");
			case MOBILE_METHODS_ID: {
				final String objectId = ScadaContract.MobileMethods.getObjectId(uri);
				return builder
					.from("mobile_methods")
					.where("object_id=?", objectId);
			}
			
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
	}
	
	/**
	 * No database is opened here. Each operation asks the helper for a database when it runs.
	 * Returning true reports that the provider loaded.
	 */
	@Override
	public boolean onCreate() {
		dbHelper = new ScadaDatabaseHelper(getContext());
		return true;
	}

	/**
	 * Follows the Android convention: "vnd.android.cursor.dir" means a URI that can yield many
	 * rows, and "vnd.android.cursor.item" means one row. Every matched code has a type, so only an
	 * unmatched URI throws.
	 */
	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
			case SERVERS:
				return "vnd.android.cursor.dir/vnd.mobilescada.server";
			case SERVERS_ID:
				return "vnd.android.cursor.item/vnd.mobilescada.server";
			case SERVERS_ID_ALARMS:
				return "vnd.android.cursor.dir/vnd.mobilescada.alarm";
			case SERVERS_ID_OBJECTS:
				return "vnd.android.cursor.dir/vnd.mobilescada.object";
			case SERVERS_ID_EVENTS:
				return "vnd.android.cursor.dir/vnd.mobilescada.event";
			case SERVERS_ID_QUERIES:
				return "vnd.android.cursor.dir/vnd.mobilescada.customquery";
			case SERVERS_ID_USERS:
				return "vnd.android.cursor.dir/vnd.mobilescada.user";
				
			case OBJECTS:
			case OBJECTS_SEG:
			case OBJECTS_LOGICAL_SEG:
			case OBJECT_DETAIL_FULL:
				return "vnd.android.cursor.dir/vnd.mobilescada.object";
			case OBJECT_DETAIL:
				return "vnd.android.cursor.item/vnd.mobilescada.object";
			case OBJECTS_TREND_DETAIL:
				return "vnd.android.cursor.item/vnd.mobilescada.objecttrend";

			case ALARMS:
			case ALARMS_KEY:
				return "vnd.android.cursor.dir/vnd.mobilescada.alarm";
			case ALARMS_ID:
				return "vnd.android.cursor.item/vnd.mobilescada.alarm";
				
			case EVENTS:
			case EVENTS_KEY:
				return "vnd.android.cursor.dir/vnd.mobilescada.event";
			case EVENTS_ID:
				return "vnd.android.cursor.item/vnd.mobilescada.event";
				
			case USERS:
				return "vnd.android.cursor.dir/vnd.mobilescada.user";
			case USERS_ID:
				return "vnd.android.cursor.item/vnd.mobilescada.user";
				
			case QUERIES:
			case QUERIES_DATA:
			case QUERIES_DATA_RAW:
				return "vnd.android.cursor.dir/vnd.mobilescada.customquery";
			case QUERIES_ID:
			case QUERIES_ID_DATA:
			case QUERIES_DATA_RAW_DROP:
				return "vnd.android.cursor.item/vnd.mobilescada.customquery";
				
			case FAVOURITES:
			case FAVOURITES_TYPES:
				return "vnd.android.cursor.dir/vnd.mobilescada.favourites";
			case FAVOURITES_ID:
				return "vnd.android.cursor.item/vnd.mobilescada.favourites";
				
			case MIMICS:
			case MIMICS_GROUPS:
				return "vnd.android.cursor.dir/vnd.mobilescada.mimic";
			case MIMICS_ID:
			case MIMICS_GROUP_NAME:
				return "vnd.android.cursor.item/vnd.mobilescada.mimic";
				
			case MOBILE_METHODS:
				return "vnd.android.cursor.dir/vnd.mobilescada.mobilemethod";
			case MOBILE_METHODS_ID:
				return "vnd.android.cursor.item/vnd.mobilescada.mobilemethod";
				
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
	}

	/**
	 * The caller's selection and arguments are added to the conditions derived from the URI, then
	 * the builder runs against a readable database. An unmatched URI reaches buildJoinQuery's
	 * default branch and throws.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		final SQLiteDatabase db = dbHelper.getReadableDatabase();

		final int match = uriMatcher.match(uri);
		switch (match) {
		// The same favourites table is read, but grouped on fave_type, so the cursor holds one row
		// per distinct type.
		case FAVOURITES_TYPES:
			// simple query using single table from query builder object
			// grouping table data by fave_type column ..
			return buildJoinQuery(uri, match).where(selection, selectionArgs)
					.queryGrouped(db, projection, "fave_type", null,
							sortOrder, null);
		case MIMICS_GROUPS:
			// grouping table data by group_name column ..
			return buildJoinQuery(uri, match).where(selection, selectionArgs)
					.queryGrouped(db, projection, "group_name", null,
							sortOrder, null);
		// Every other read runs ungrouped, with the caller's projection and sort order.
		default: {
			return buildJoinQuery(uri, match).where(selection, selectionArgs)
					.query(db, projection, sortOrder);
		}
		}
	}
	
	/**
	 * insertOrThrow raises SQLException on a failed insert instead of returning -1. A failed
	 * insert therefore never builds a URI from a bad id. On success, the new row id becomes the
	 * last part of the returned URI.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long reference = -1;
		Uri returnUri = null;
		
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
			case SERVERS:
				reference = db.insertOrThrow("servers", null, values);
				returnUri = ScadaContract.Servers.buildUri(reference);
				break;
				
			case OBJECTS_SEG:
			case OBJECTS:
				reference = db.insertOrThrow("objects", null, values);
				returnUri = ScadaContract.Objects.buildUri(reference);
				break;
	
			case ALARMS:
				reference = db.insertOrThrow("alarms", null, values);
				returnUri = ScadaContract.Alarms.buildUri(reference);
				break;
	
			case EVENTS:
				reference = db.insertOrThrow("events", null, values);
				returnUri = ScadaContract.Events.buildUri(reference);
				break;
				
			case USERS:				
				reference = db.insertOrThrow("users", null, values);
				returnUri = ScadaContract.Users.buildUri(reference);
				break;
				
			case QUERIES:
				reference = db.insertOrThrow("query_meta", null, values);
				returnUri = ScadaContract.Queries.buildQueryUri(reference);
				break;
			// getAsLong returns a Long, so a missing META_ROW_ID fails when unboxed with a
			// NullPointerException. With META_ROW_ID 12, the row goes into tbl12, and the returned
			// URI is built from 12 and the new row's id.
			case QUERIES_DATA:
				// the owning query meta row id selects the data table and is not stored in it
				final long metaRowId = values.getAsLong("META_ROW_ID");
				values.remove("META_ROW_ID");
				final String queryTableName = "tbl" + metaRowId;
				reference = db.insertOrThrow(queryTableName, null, values);
				returnUri = ScadaContract.Queries.buildRowUri(metaRowId, reference);
				break;
			// The helper builds a new data table from the description in values and returns its
			// query id. That id is the only thing the returned URI carries.
			case QUERIES_DATA_RAW:
				final long queryId = dbHelper.createDynamicTable(values);
				returnUri = ScadaContract.Queries.buildRawTableUri(queryId);
				break;
				
			case FAVOURITES:
				reference = db.insertOrThrow("favourites", null, values);
				returnUri = ScadaContract.Favourites.buildUri(reference);
				break;
				
			case MIMICS:
				reference = db.insertOrThrow("mimics", null, values);
				returnUri = ScadaContract.Mimics.buildUri(reference);
				break;
				
			case MOBILE_METHODS:
				reference = db.insertOrThrow("mobile_methods", null, values);
				returnUri = ScadaContract.MobileMethods.buildUri(reference);
				break;
				
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		return returnUri;
	}

	/**
	 * Uses the single-table builder with the caller's selection added to the URI's own condition.
	 * The return value is the builder's count of changed rows.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		return buildBaseQuery(uri)
			.where(selection, selectionArgs)
			.update(db, values);
	}

	/**
	 * For the drop code, the whole tbl table for the URI's query id is removed. The selection is
	 * not used, and the result is always 1.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		switch (uriMatcher.match(uri)) {
			case QUERIES_DATA_RAW_DROP:
				final long queryId = ScadaContract.Queries.getQueryId(uri);
				dbHelper.dropDynamicTable(queryId);
				return 1;
				
			// Every other delete removes the rows matched by the URI's condition together with the
			// caller's selection, and returns the builder's count.
			default:
				return buildBaseQuery(uri)
				.where(selection, selectionArgs)
				.delete(db);
		}
	}

	/**
	 * Apply the given set of {@link ContentProviderOperation}, executing inside
	 * a {@link SQLiteDatabase} transaction. All changes will be rolled back if 
	 * any single one fails.
	 */
	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		// An empty list still opens and commits a transaction, and returns a zero-length result
		// array.
		db.beginTransaction();
		try {
			final int opCount = operations.size();
			final ContentProviderResult[] results = new ContentProviderResult[opCount];
			for (int i = 0; i < opCount; i++) {
				ContentProviderOperation operation = operations.get(i);
				// apply receives the results gathered so far and its own index, so an operation
				// can use back-references to values produced by earlier ones, such as the row id
				// of a new insert. It calls back into this provider's insert, update, delete or
				// query.
				results[i] = operation.apply(this, results, i);
			}

			// The success mark is set only after every operation has returned. If any one throws,
			// the finally block ends the transaction without it.
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}
}
