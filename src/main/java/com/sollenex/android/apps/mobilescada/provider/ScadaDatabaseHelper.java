/*
 * Creates and migrates the SQLite database mobilescada.db at schema version 5, and manages
 * per-query tables whose columns are known only at run time. onCreate builds the full current
 * schema in one pass, while onUpgrade walks an older database forward step by step, so every
 * schema change has to appear in both. Each table with a server_id is emptied through a BEFORE
 * DELETE trigger on servers, and mobile_methods through one on objects, so deleting a server row
 * clears its dependent rows without the caller doing so. createDynamicTable and dropDynamicTable
 * agree on the table name tbl<metaRowId>.
 */
package com.sollenex.android.apps.mobilescada.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ScadaDatabaseHelper extends SQLiteOpenHelper {

    public ScadaDatabaseHelper(Context context) {
        // Version 5 makes SQLiteOpenHelper call onUpgrade for any stored database with a lower
        // version; raising it needs a matching step in onUpgrade.
        super(context, "mobilescada.db", null, 5);
    }

    /**
     * Maps each column type byte to an SQLite type: 1 and 3 become INTEGER, 2 becomes REAL, and 0
     * or any other value falls back to TEXT, so an unknown byte still yields a valid column.
     */
    private String getColumnType(int columnType) {
        switch (columnType) {
            case 1:
                return "INTEGER";
            case 2:
                return "REAL";
            case 3:
                return "INTEGER";
            case 0:
            default:
                return "TEXT";
        }
    }

    private void addAlarmSource(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE alarms ADD COLUMN alarm_source TEXT;");
    }

    private void upgradeToVersion3(SQLiteDatabase db) {
        // This mimics table and its trigger repeat those in onCreate; both copies must stay
        // identical so upgraded and fresh databases end up with the same schema.
        db.execSQL("CREATE TABLE mimics (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "server_id INTEGER REFERENCES servers(_id)," +
                "display_name TEXT NOT NULL," +
                "full_name TEXT NOT NULL," +
                "group_name TEXT NOT NULL," +
                "processed INTEGER NOT NULL," +
                "description TEXT NOT NULL" +
                ")");

        db.execSQL("CREATE TRIGGER delete_mimics_with_server_id BEFORE DELETE ON servers FOR EACH ROW BEGIN " +
                "DELETE FROM mimics WHERE mimics.server_id = OLD._id;" +
                " END");

        db.execSQL("ALTER TABLE alarms ADD COLUMN alarm_help TEXT;");
        db.execSQL("ALTER TABLE objects ADD COLUMN mobile_help TEXT;");
    }

    private void addAlarmAcknowledgeColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE alarms ADD COLUMN can_ack INTEGER;");
        db.execSQL("ALTER TABLE alarms ADD COLUMN can_dis INTEGER;");
    }

    private void createMobileMethodsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE mobile_methods ("+
        "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
        "object_id INTEGER NOT NULL,"+
        "method_desc TEXT NOT NULL,"+
        "method_name TEXT NOT NULL"+
        ");");

        // Deleting an object row removes its mobile methods; since the server triggers delete
        // objects, removing a server also reaches mobile_methods through this trigger.
        db.execSQL("CREATE TRIGGER delete_mobile_methods_with_objectid_serverid BEFORE DELETE ON objects FOR EACH ROW BEGIN " +
                "DELETE FROM mobile_methods WHERE mobile_methods.object_id = OLD._id;" +
                " END");
    }

    public long createDynamicTable(ContentValues values) {
        SQLiteDatabase db = this.getWritableDatabase();
        // META_ROW_ID must be present: getAsLong returns a Long, and unboxing a missing value
        // throws NullPointerException.
        long metaRowId = values.getAsLong("META_ROW_ID");
        String tableName = "tbl" + metaRowId;
        byte[] columnTypes = values.getAsByteArray("COLUMNS");
        StringBuilder columns = new StringBuilder("_id INTEGER PRIMARY KEY AUTOINCREMENT");

        // Adds one column per type byte, named by position: META_ROW_ID 7 with COLUMNS {0, 2, 1}
        // gives tbl7 (_id INTEGER PRIMARY KEY AUTOINCREMENT, col0 TEXT, col1 REAL, col2 INTEGER),
        // and an empty array leaves only _id.
        for (int i = 0; i < columnTypes.length; ++i) {
            columns.append(",").append("col").append(i).append(" ").append(getColumnType(columnTypes[i]));
        }

        // IF NOT EXISTS makes a repeat call with the same id a no-op that keeps the old columns
        // even if the new types differ; a new layout needs dropDynamicTable first.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (" + columns + ")");

        return metaRowId;
    }

    public void dropDynamicTable(long metaRowId) {
        SQLiteDatabase db = this.getWritableDatabase();
        String tableName = "tbl" + metaRowId;
        // IF EXISTS lets this run without throwing for an id that never had a table.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE servers (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "server_name TEXT NOT NULL," +
                "server_url TEXT NOT NULL," +
                "alarmDisableOpt INTEGER," +
                "alarmDisableDuration INTEGER," +
                "alarmDisableMaxDuration INTEGER," +
                "locationServices INTEGER" +
                ")");

        db.execSQL("CREATE TABLE objects (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "server_id INTEGER REFERENCES servers(_id),"
                + "full_name TEXT NOT NULL,"
                + "object_name TEXT,"
                + "object_type TEXT,"
                + "parent TEXT REFERENCES objects(_id),"
                + "child_descr TEXT,"
                + "logical_parent TEXT REFERENCES objects(_id),"
                + "isGroup INTEGER NOT NULL,"
                + "refresh INTEGER NOT NULL,"
                + "historicTrend INTEGER NOT NULL,"
                + "configureAlarms INTEGER NOT NULL,"
                + "alarmsEnabled INTEGER NOT NULL,"
                + "controlsAllowed INTEGER NOT NULL,"
                + "mobile_help TEXT,"
                + "markForDelete STRING NOT NULL"
                + ")");

        db.execSQL("CREATE TRIGGER delete_objects_with_server_id BEFORE DELETE ON servers FOR EACH ROW BEGIN " +
                "DELETE FROM objects WHERE objects.server_id = OLD._id;" +
                " END");

        // The UNIQUE constraint on alarm_hash uses ON CONFLICT REPLACE, so inserting an alarm
        // whose hash already exists deletes the old row and inserts the new one under a new _id
        // instead of failing.
        db.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "alarm_hash TEXT NOT NULL,"
                + "server_id INTEGER REFERENCES servers(_id),"
                + "object_id INTEGER REFERENCES objects(_id),"
                + "priority INTEGER NOT NULL,"
                + "severity TEXT NOT NULL,"
                + "alarm_time INTEGER NOT NULL,"
                + "message TEXT NOT NULL,"
                + "category TEXT NOT NULL,"
                + "alarm_state TEXT NOT NULL,"
                + "processed INTEGER NOT NULL,"
                + "foreground TEXT NOT NULL,"
                + "area TEXT NOT NULL,"
                + "notify INTEGER NOT NULL,"
                + "included INTEGER NOT NULL,"
                + "alarm_source TEXT,"
                + "alarm_help TEXT,"
                + "can_ack INTEGER,"
                + "can_dis INTEGER,"
                + "UNIQUE (alarm_hash) ON CONFLICT REPLACE"
                + ")");

        db.execSQL("CREATE TRIGGER delete_alarms_with_server_id BEFORE DELETE ON servers FOR EACH ROW BEGIN " +
                "DELETE FROM alarms WHERE alarms.server_id = OLD._id;" +
                " END");

        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "server_id INTEGER REFERENCES servers(_id),"
                + "source TEXT NOT NULL,"
                + "user TEXT NOT NULL,"
                + "severity TEXT NOT NULL,"
                + "event_time INTEGER NOT NULL,"
                + "message TEXT NOT NULL,"
                + "category TEXT NOT NULL,"
                + "foreground TEXT NOT NULL,"
                + "area TEXT NOT NULL"
                + ")");

        db.execSQL("CREATE TRIGGER delete_events_with_server_id BEFORE DELETE ON servers FOR EACH ROW BEGIN " +
                "DELETE FROM events WHERE events.server_id = OLD._id;" +
                " END");

        db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "user_name TEXT NOT NULL,"
                + "server_id INTEGER REFERENCES servers(_id),"
                + "loc_time INTEGER,"
                + "loc_latitude TEXT,"
                + "loc_longitude TEXT,"
                + "loc_altitude TEXT,"
                + "loc_accuracy TEXT,"
                + "processed INTEGER NOT NULL"
                + ")");

        db.execSQL("CREATE TRIGGER delete_users_with_server_id BEFORE DELETE ON servers FOR EACH ROW BEGIN " +
                "DELETE FROM users WHERE users.server_id = OLD._id;" +
                " END");

        // fave_uri is unique with REPLACE, so saving the same URI twice keeps one favourite, the
        // latest, under a new _id.
        db.execSQL("CREATE TABLE favourites (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "server_id INTEGER REFERENCES servers(_id),"
                + "fave_uri TEXT NOT NULL,"
                + "fave_type TEXT NOT NULL,"
                + "fave_name TEXT NOT NULL,"
                + "object_name TEXT,"
                + "UNIQUE (fave_uri) ON CONFLICT REPLACE"
                + ")");

        db.execSQL("CREATE TRIGGER delete_favourites_with_server_id BEFORE DELETE ON servers FOR EACH ROW BEGIN " +
                "DELETE FROM favourites WHERE favourites.server_id = OLD._id;" +
                " END");

        // query_meta rows go with their server by trigger, but no trigger here touches the tbl<id>
        // tables from createDynamicTable; those go only through dropDynamicTable.
        db.execSQL("CREATE TABLE query_meta (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "server_id INTEGER REFERENCES servers(_id),"
                + "version INTEGER NOT NULL,"
                + "table_name TEXT NOT NULL,"
                + "table_desc TEXT,"
                + "col_names TEXT,"
                + "col_types TEXT,"
                + "processed INTEGER NOT NULL"
                + ")");

        db.execSQL("CREATE TRIGGER delete_query_meta_with_server_id BEFORE DELETE ON servers FOR EACH ROW BEGIN " +
                "DELETE FROM query_meta WHERE query_meta.server_id = OLD._id;" +
                " END");

        db.execSQL("CREATE TABLE mimics (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "server_id INTEGER REFERENCES servers(_id)," +
                "display_name TEXT NOT NULL," +
                "full_name TEXT NOT NULL," +
                "group_name TEXT NOT NULL," +
                "processed INTEGER NOT NULL," +
                "description TEXT NOT NULL" +
                ")");

        db.execSQL("CREATE TRIGGER delete_mimics_with_server_id BEFORE DELETE ON servers FOR EACH ROW BEGIN " +
                "DELETE FROM mimics WHERE mimics.server_id = OLD._id;" +
                " END");

        // mobile_methods is created through the same helper onUpgrade uses, so fresh and upgraded
        // databases share its definition.
        createMobileMethodsTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step raises oldVersion so the next test sees the migrated state. From 1, the
        // database gets alarm_source, then the version 3 mimics and help columns, then the
        // acknowledge columns, then mobile_methods.
        if (oldVersion < 2) {
            addAlarmSource(db);
            oldVersion = 2;
        }
        if (oldVersion < 3) {
            upgradeToVersion3(db);
            oldVersion = 3;
        }
        // From 3 this adds the acknowledge columns and then mobile_methods; from 4 it goes
        // straight to mobile_methods; 5 or higher returns with nothing to do.
        if (oldVersion < 4) {
            addAlarmAcknowledgeColumns(db);
        } else if (oldVersion >= 5){
            return;
        }
        // Databases older than version 5 have no mobile_methods table yet
        createMobileMethodsTable(db);
    }

}
