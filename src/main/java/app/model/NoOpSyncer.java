/*
 * A sync task for the provider authority that queues no operations, whatever the server response
 * or config.
 */
package app.model;

import android.content.ContentResolver;

public class NoOpSyncer extends ServerSyncTask {

    public NoOpSyncer(ScadaClient client) {
        super("com.sollenex.android.apps.mobilescada.Scada");
    }

    @Override
    public void buildOperations(ServerConfig config, String contentBody, ContentResolver resolver) {
    }
}
