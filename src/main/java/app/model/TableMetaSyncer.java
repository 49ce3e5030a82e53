/*
 * Syncs the list of tables a server reports into the provider's query metadata using mark and
 * sweep. buildOperations first queues an update that marks every meta row of this server as
 * unprocessed. It then either updates or inserts a row for each table in the JSON array, and both
 * paths set processed to 1. The static purgeUnprocessed, run later against the resolver, deletes
 * the rows still at 0 together with their raw tables.
 */
package app.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import app.support.ListFactory;
import com.sollenex.android.apps.mobilescada.provider.ScadaContract.Queries;

public class TableMetaSyncer extends ServerSyncTask {
    public TableMetaSyncer(ScadaClient client) {
        super("com.sollenex.android.apps.mobilescada.Scada");
    }

    private void markAllUnprocessed() {
        String[] selectionArgs = {
            Long.toString(getRecordId())
        };
        ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(Queries.contentUri)
                .withSelection("query_meta.server_id=?", selectionArgs)
                .withValue("processed", 0);

        if (isInserted()) {
            // When isInserted() is true, the server id argument is taken from the result of batch
            // operation 0 rather than from getRecordId().
            b.withSelectionBackReference(0, 0);
        }
        addOperation(b.build());
    }

    public static void purgeUnprocessed(ContentResolver resolver) {
        ArrayList<ContentProviderOperation> ops = ListFactory.newList();
        String[] idProjection = {
                "_id"
        };
        String[] selectionArgs = {String.valueOf(0)};

        Cursor c = resolver.query(Queries.contentUri, idProjection,
                "processed=?", selectionArgs, null);
        // Each unprocessed meta row first gets a delete on its raw-table URI, and the final
        // operation deletes the meta rows themselves, so one batch removes both.
        if (c != null) {
            if (c.getCount() > 0) {
                   while (c.moveToNext()) {
                       ops.add(ContentProviderOperation.newDelete(
                               Queries.buildRawTableUri(c.getLong(0))).build());
                   }
            }

            c.close();
        }

        ops.add(ContentProviderOperation.newDelete(Queries.contentUri)
                .withSelection("processed=?", selectionArgs).build());

        try {
            resolver.applyBatch("com.sollenex.android.apps.mobilescada.Scada", ops);
        } catch (RemoteException e) {
            // Both checked batch failures surface as an unchecked RuntimeException with the cause
            // attached.
            throw new RuntimeException("Problem applying batch operation", e);
        } catch (OperationApplicationException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        }
    }

    private long findMetaRowId(ContentResolver resolver, String tableName) {
        // Returns -1 when there is no record to match on, when the query returns null, or when no
        // row has this server id and table name; otherwise it returns the id of the first matching
        // row.
        long metaRowId = -1;

        if (hasRecord()) {
            String[] columnProjection = {
                "_id"
            };
            String [] selectionArgs = {
                    String.valueOf(getRecordId()),
                    tableName
            };

            Cursor c = resolver.query(Queries.contentUri, columnProjection,
                    "query_meta.server_id=? AND table_name=?", selectionArgs, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    metaRowId = c.getLong(0);
                }

                c.close();
            }
        }

        return metaRowId;
    }

    private void insertTableInfo(NamedItem table) {
        // A version of -1 on a new row makes TableSyncer's checkMeta see a version change for any
        // table whose reported version is not -1. That table's columns are then deleted and
        // reinserted on its first table sync.
        ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Queries.contentUri)
                .withValue("server_id", getRecordId())
                .withValue("table_name", table.getName())
                .withValue("table_desc", table.getDescription())
                .withValue("version", -1L)
                .withValue("processed", 1);

        if (isInserted()) {
            b.withValueBackReference("server_id", 0);
        }

        addOperation(b.build());
    }

    private void updateTableInfo(long metaRowId, NamedItem table) {
        ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(Queries.contentUri)
                .withSelection("_id=?", new String[] { String.valueOf(metaRowId) })
                .withValue("table_name", table.getName())
                .withValue("table_desc", table.getDescription())
                .withValue("processed", 1);

        addOperation(b.build());
    }

    @Override
    public void buildOperations(ServerConfig config, String contentBody, ContentResolver resolver)
            throws JSONException {
            // markAllUnprocessed must be queued before the per-table operations, so that tables in
            // this list end at processed 1 and only the ones missing from it stay at 0.
            JSONArray tableList = new JSONArray(contentBody);

            markAllUnprocessed();

            for (int i = 0; i < tableList.length(); i++) {
                NamedItem table = NamedItem.fromJson(tableList.getJSONObject(i));
                long metaRowId = findMetaRowId(resolver, table.getName());

                if (metaRowId == -1) {
                    insertTableInfo(table);
                } else {
                    updateTableInfo(metaRowId, table);
                }
            }
    }


}
