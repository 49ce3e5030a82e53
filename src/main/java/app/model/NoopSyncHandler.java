package app.model;

import android.content.ContentResolver;

/**
 * Sync handler that queues no operations.
 */
public class NoopSyncHandler extends ServerSyncTask {
  /**
   * Accepts any payload without parsing it, so even invalid JSON never throws here.
   */
  public NoopSyncHandler(ScadaClient client) {
   super("com.sollenex.android.apps.mobilescada.Scada");
  }

 @Override
 public void buildOperations(ServerConfig config, String contentBody, ContentResolver resolver) {
   //intentionally left blank
  }
}
