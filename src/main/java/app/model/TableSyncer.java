/*
 * Caches one server table into the provider as a meta row describing the table, a raw table
 * holding its column types, and one data row per table row. buildOperations parses the JSON,
 * derives positional column names and type codes, and calls syncTable. syncTable looks up the
 * stored meta row, queues an insert or update of it, and then either recreates the columns or
 * clears old data rows. Every row is then queued as an insert. syncTable must run first, because
 * it sets metaRowId, metaInserted and metaInsertIndex, which the row inserts reference.
 */
package app.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TimeFormatException;

import org.json.JSONException;
import org.json.JSONObject;

import app.support.ContentIds;
import com.sollenex.android.apps.mobilescada.provider.ScadaContract.Queries;

public class TableSyncer extends ServerSyncTask {
    /**
     * Stays -1 until checkMeta finds a stored meta row for this server and table.
     */
    private long metaRowId;
    private boolean metaInserted;
    /**
     * Batch index of the queued meta-row insert, used as the back reference for the column and row
     * inserts that need the new row's id.
     */
    private int metaInsertIndex;
    private boolean columnsChanged;

    public TableSyncer(ScadaClient client) {
        super("com.sollenex.android.apps.mobilescada.Scada");

        metaRowId = -1;
        metaInserted = false;
        metaInsertIndex = 0;
        columnsChanged = false;
    }

    private void syncTable(ContentResolver resolver, String tableName, Table table,
            byte[] columnTypes) {
        StringBuilder columnNames = new StringBuilder();
        StringBuilder columnTypeList = new StringBuilder();

        // Builds two parallel comma lists from the header. For example, columns "Temp" and "Flow
        // rate" of types 1 and 2 give "Temp,Flow%20rate" and "1,2". Uri.encode escapes spaces and
        // commas, so a name cannot split the list.
        for (int i = 0; i < table.getHeader().size(); i++) {
            if (i > 0) {
                columnNames.append(",");
                columnTypeList.append(",");
            }

            String columnName = table.getHeader().get(i).getName();
            columnNames.append(Uri.encode(columnName));
            columnTypeList.append(columnTypes[i]);
        }

        checkMeta(resolver, tableName, table, columnNames.toString(), columnTypeList.toString());

        if (metaRowId == -1) {
            insertMeta(tableName, table, columnNames.toString(), columnTypeList.toString());
        } else {
            updateMeta(table.getVersion(), columnNames.toString(), columnTypeList.toString());
        }

        // A new table or a changed layout gets its columns inserted; an unchanged one keeps its
        // columns and only has its old data rows deleted before the new rows go in.
        if (columnsChanged || metaRowId == -1) {
            insertColumns(columnTypes);
        } else {
            deleteRows();
        }
    }

    private void checkMeta(ContentResolver resolver, String tableName,
            Table table, String columnNames, String columnTypes) {
        /*
         * Look up the stored meta row of this table; a different version or column layout
         * drops its old columns.
         */
        if (hasRecord()) {
            String[] metaProjection = {
                    "_id",
                    "version",
                    "col_names",
                    "col_types"
            };
            String[] metaSelectionArgs = {
                    String.valueOf(getRecordId()),
                    tableName
            };
            Cursor c = resolver.query(Queries.contentUri,
                    metaProjection, "query_meta.server_id=? AND table_name=?", metaSelectionArgs, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    metaRowId = c.getLong(0);
                    long version = c.getLong(1);
                    String oldColumnNames = c.getString(2);
                    String oldColumnTypes = c.getString(3);

                    // Any difference in version, names or types queues a delete of the raw table
                    // before columnsChanged is set. metaRowId is already assigned at this point,
                    // so the delete targets this table's URI.
                    if (version != table.getVersion() || !oldColumnNames.equals(columnNames)
                            || !oldColumnTypes.equals(columnTypes)) {
                        deleteColumns();
                        columnsChanged = true;
                    }
                }

                c.close();
            }
        }
    }

    private void insertColumns(byte[] columnTypes) {
        ContentProviderOperation.Builder b =
                ContentProviderOperation.newInsert(Queries.rawTableUri)
                .withValue("META_ROW_ID", metaRowId)
                .withValue("COLUMNS", columnTypes);

        // When the meta row is new in this batch, META_ROW_ID comes from that insert's result
        // instead of the -1 held in metaRowId.
        if (metaInserted) {
            b.withValueBackReference("META_ROW_ID",
                    metaInsertIndex);

        }

        addOperation(b.build());
    }

    private void deleteColumns() {
        addOperation(ContentProviderOperation.newDelete(Queries.buildRawTableUri(metaRowId)).build());
    }

    private void insertMeta(String tableName, Table table, String columnNames, String columnTypes) {
        ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Queries.contentUri)
                .withValue("server_id", getRecordId())
                .withValue("table_name", tableName)
                .withValue("version", table.getVersion())
                .withValue("col_names", columnNames)
                .withValue("col_types", columnTypes)
                .withValue("processed", 1);


        if (isInserted()) {
            b.withValueBackReference("server_id", 0);
        }

        metaInserted = true;
        // Read before addOperation, so it equals this insert's position; for example, with two
        // operations already queued the insert sits at index 2.
        metaInsertIndex = getOperationCount();
        addOperation(b.build());
    }

    private void insertRow(StringList row, byte[] columnTypes, String[] columnNames)
            throws JSONException {
        ContentProviderOperation.Builder b =
                ContentProviderOperation.newInsert(Queries.dataUri)
                .withValue("META_ROW_ID", metaRowId);

        // Cells are matched to columns by position. Type 1 cells become millisecond timestamps,
        // type 3 cells become longs and type 2 cells become doubles, and empty cells of these
        // types are left out. Any other type stores the text as is, empty or not. Parse failures
        // are rethrown as JSONException, so the caller handles a single exception type.
        for (int i = 0; i < row.getValues().size(); i++) {
            String cell = row.getValues().get(i);

            switch (columnTypes[i]) {
                case 1:
                    // timestamp column
                    if (!TextUtils.isEmpty(cell)) {
                        try {
                            long value = ContentIds.parseTimestampMillis(cell);
                            b.withValue(columnNames[i], value);
                        } catch (TimeFormatException e) {
                            throw new JSONException(e.getMessage());
                        }
                    }

                    break;
                case 3:
                    if (!TextUtils.isEmpty(cell)) {
                        try {
                            long value = Long.parseLong(cell);
                            b.withValue(columnNames[i], value);
                        } catch (NumberFormatException e) {
                            throw new JSONException(e.getMessage());
                        }
                    }
                    break;
                case 2:
                    if (!TextUtils.isEmpty(cell)) {
                        try {
                            double value = Double.parseDouble(cell);
                            b.withValue(columnNames[i], value);
                        } catch (NumberFormatException e) {
                            throw new JSONException(e.getMessage());
                        }
                    }
                    break;
                default:
                    b.withValue(columnNames[i], cell);
                    break;
            }
        }

        if (metaInserted) {
            b.withValueBackReference("META_ROW_ID", metaInsertIndex);
        }

        addOperation(b.build());
    }

    private void deleteRows() {
        // Queued in syncTable, ahead of every row insert, so the rows read now replace the ones
        // cached for this table earlier.
        addOperation(ContentProviderOperation.newDelete(Queries.buildDataUri(metaRowId)).build());
    }

    private void updateMeta(long version, String columnNames, String columnTypes) {
        // Addresses the row by buildQueryUri(metaRowId) and marks it processed, so
        // TableMetaSyncer.purgeUnprocessed keeps it.
        ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(Queries.buildQueryUri(metaRowId))
                .withValue("version", version)
                .withValue("col_names", columnNames)
                .withValue("col_types", columnTypes)
                .withValue("processed", 1);
        addOperation(b.build());
    }

    @Override
    public void buildOperations(ServerConfig config, String contentBody, ContentResolver resolver)
            throws JSONException {
            JSONObject tableJson = new JSONObject(contentBody);
            Table t = Table.fromJson(tableJson);

            byte[] columnTypes = new byte[t.getHeader().size()];
            // Data columns are named by position, col0, col1 and so on; the encoded header names
            // are kept only in the meta row's col_names.
            String[] columnNames = new String[t.getHeader().size()];
            for (int i = 0; i < t.getHeader().size(); i++) {
                columnTypes[i] = (byte) t.getHeader().get(i).getType();
                columnNames[i] = "col" + i;
            }

            // The table_name that the meta row is stored under is the config's cache key, not a
            // name taken from the JSON.
            syncTable(resolver, config.getCacheKey(), t, columnTypes);

            for (int i = 0; i < t.getRows().size(); i++) {
                insertRow(t.getRows().get(i), columnTypes, columnNames);
            }
    }


}
