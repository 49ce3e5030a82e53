/*
 * Provides the skeleton for syncing one server response into the local content provider as a
 * single batch. sync resets the batch, queues an insert of the server row when none exists, lets
 * the subclass queue its own operations in buildOperations, applies the batch under the given
 * authority, and then calls the onSynced hook. The steps share recordId, inserted and the
 * operation list, and subclasses read this state through the protected getters while building.
 */
package app.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

import app.support.ContentIds;
import app.support.ListFactory;
import com.sollenex.android.apps.mobilescada.provider.ScadaContract;

public abstract class ServerSyncTask {

    private final String authority;
    private final ArrayList<ContentProviderOperation> operations;
    private int operationCount;
    private long recordId;
    private boolean inserted;
    protected final int mode = 0;

    public ServerSyncTask(String authority) {
        this.authority = authority;
        this.recordId = -1;
        this.inserted = false;
        this.operations = ListFactory.newList();
        this.operationCount = 0;
    }

    /**
     * Looks up the server row by URL and name; -1 means no row, in which case an insert is queued
     * and inserted is set. recordId stays -1 for the rest of this sync, because the new row only
     * exists once the batch is applied.
     */
    private void ensureServerRecord(ContentResolver resolver, String serverUrl, String serverName) {

        recordId = ContentIds.findServerId(resolver, serverUrl, serverName);
        if (recordId == -1) {
            inserted = true;
            addOperation(ContentProviderOperation
                    .newInsert(ScadaContract.Servers.contentUri)
                    .withValue("server_name", serverName)
                    .withValue("server_url", serverUrl)
                    .build());
        }
    }


    protected boolean hasRecord() {
        return recordId != -1;
    }


    protected void addOperation(ContentProviderOperation operation) {
        operations.add(operation);
        operationCount += 1;
    }

    /**
     * Returns -1 without a lookup when no server row existed before this sync, because there is no
     * server id yet to search under.
     */
    protected long findRecord(ContentResolver resolver, String rootId) {

        if (hasRecord()) {
            return ContentIds.findIdByFullName(resolver, getRecordId(), rootId);
        }
        return -1;
    }

    /**
     * Sync the remote response to local {@link android.content.ContentProvider}. The
     * given {@link ContentResolver} is a handle to the active
     * {@link android.content.ContentProvider}.
     */
    public void sync(ServerConfig syncParams, String response, ContentResolver resolver)
            throws SyncException {

        try {
            // A task may sync more than once, so each sync starts from an empty batch.
            operations.clear();
            operationCount = 0;
            inserted = false;
            ensureServerRecord(resolver, syncParams.getHostAddress(), syncParams.getScadaName());
            buildOperations(syncParams, response, resolver);
            resolver.applyBatch(authority, operations);
            onSynced(syncParams, resolver);
        } catch (SyncException ex) {
            throw ex;
        } catch (JSONException ex) {
            throw new SyncException("Problem parsing response", ex);
        } catch (IOException ex) {
            throw new SyncException("I/O problem while parsing response", ex);
        } catch (RemoteException | OperationApplicationException ex) {
            // Treat these as fatal failures
            throw new RuntimeException("Problem applying batch operation", ex);
        }
    }

    /**
     * No-op hook called only after the batch has been applied, for subclasses that need the stored
     * rows.
     */
    public void onSynced(ServerConfig syncParams, ContentResolver resolver) {

    }

    public abstract void buildOperations(ServerConfig syncParams, String data, ContentResolver resolver) throws JSONException, IOException;

    /**
     * Carries an optional server name, numeric code and body alongside the message; the shorter
     * constructors set these to "", 0 and "".
     */
    public static class SyncException extends IOException {
        private int code;
        private String server;
        private String body;

        public SyncException(String message) {
            super(message);
            init("", 0, "");
        }

        public SyncException(String message, Throwable cause) {
            super(message);
            initCause(cause);
            init("", 0, "");
        }

        /**
         * messageId is stored as the body and is read back through getBody.
         */
        public SyncException(String message, String messageId, int code, String server) {
            super(message);
            init(messageId, code, server);
        }

        private void init(String body, int code, String server) {
            this.code = code;
            this.server = server;
            this.body = body;
        }

        public String getBody() {
            return body;
        }

        public String getServer() {
            return server;
        }

        public int getCode() {
            return code;
        }


        /**
         * Appends the cause after a colon when one is set, for example "Problem parsing response:
         * " followed by the JSONException.
         */
        @Override
        public String toString() {
            if (getCause() != null) {
                return getLocalizedMessage() + ": " + getCause();
            } else {
                return getLocalizedMessage();
            }
        }

    }

    protected long getRecordId() {
        return recordId;
    }

    protected boolean isInserted() {
        return inserted;
    }

    protected int getOperationCount() {
        return operationCount;
    }
}
