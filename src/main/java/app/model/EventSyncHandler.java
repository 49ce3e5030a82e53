package app.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import com.sollenex.android.apps.mobilescada.provider.ScadaContract;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Class to control syncing of events 
 */
public class EventSyncHandler extends ServerSyncTask {

	public EventSyncHandler(ScadaClient client) {
		super("com.sollenex.android.apps.mobilescada.Scada");
	}

	/**
	 * Insert an event for a server.
	 * @param event
	 */
	private void insertEvent(EventLog event) {
		// Events carry no processed flag. The whole set for the server is replaced on every sync.
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newInsert(ScadaContract.Events.contentUri)
				.withValue("server_id", getRecordId())
				.withValue("severity", event.getSeverity())
				.withValue("category", event.getCategory())
				.withValue("message", event.getMessage())
				.withValue("event_time", event.getTime())
				.withValue("source", event.getSource())
				.withValue("user", event.getUser())
				.withValue("foreground", event.getForeground())
				.withValue("area", event.getArea());

		// if a new parent insert is in queue, back reference its index for server id
		if (isInserted()) builder.withValueBackReference("server_id", 0);

		addOperation(builder.build());
	}

	/**
	 * Delete all events for the server.
	 */
	private void deleteEvents() {
		String[] whereArgs = new String[] { Long.toString(getRecordId()) };
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newDelete(ScadaContract.Events.contentUri)
				.withSelection(
						"events.server_id=?",
						whereArgs);
		// if this is a new insert not yet processed use back reference for
		// the server id instead of the record
		if (isInserted()) builder.withSelectionBackReference(0, 0);
		
		addOperation(builder.build());
		}

	@Override
	public void buildOperations(ServerConfig config, String events, ContentResolver resolver) throws JSONException {
        // Parsing comes first, so malformed JSON text throws before the delete is queued.
        JSONArray jsArray = new JSONArray(events);
		// this one is easy since its all or nothing:
		deleteEvents();

		// iterate the entire list to be processed
		for (int rec=0; rec<jsArray.length(); rec++) {
			EventLog event = EventLog.fromJson( jsArray.getJSONObject(rec) );
			insertEvent(event);
		}
	}
}
