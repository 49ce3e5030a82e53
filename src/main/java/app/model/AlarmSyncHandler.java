package app.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;

import com.sollenex.android.apps.mobilescada.provider.ScadaContract;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Handles a list of alarms for a given server.
 *
 */
public class AlarmSyncHandler extends ServerSyncTask {

	/**
	 * Mark-and-sweep sync. Existing rows for the server are set to processed=0, each incoming
	 * alarm is written with processed=1, and rows still at 0 are deleted at the end.
	 */
	public AlarmSyncHandler(ScadaClient client) {
		super("com.sollenex.android.apps.mobilescada.Scada");
	}

	/**
	 * Check for an existing alarm in our table
	 * @param resolver ContentResolver for content operations
	 * @param id Alarm id
	 * 
	 * @return true if the alarm is already in db, false if there is no alarm (or no records)
	 */
	private boolean hasAlarm(ContentResolver resolver, String id) {
		// Without a stored server row nothing can match, so every alarm is inserted.
		if (!hasRecord()) return false;

		String[] cols = new String[] { "alarm_hash" };
		// Argument order follows the placeholders: server id first, then alarm id.
		String[] whereArgs = new String[] { String.valueOf(getRecordId()),id };
		Cursor cursor = resolver.query(ScadaContract.Alarms.contentUri, cols,
				"alarms.server_id=? AND alarm_hash=?",
				whereArgs, null);

		boolean exists = false;
		if (cursor != null) {
			exists = cursor.getCount() > 0;
			cursor.close();
		}

		return exists;
		}

	/**
	 * Reset "processed" flag for all existing alarms so that missing
	 * alarms can be deleted.
	 */
	private void resetProcessedAlarms() {
		String[] whereArgs = new String[] { Long.toString(getRecordId()) };
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newUpdate(ScadaContract.Alarms.contentUri)
				.withSelection(
						"alarms.server_id=?",
						whereArgs)
				.withValue("processed", 0);

		// if actions are chained to the parent insert, back reference its index
		if (isInserted()) builder.withSelectionBackReference(0, 0);

		addOperation(builder.build());
	}

	/**
	 * Create builder for new alarm insert.
	 * @param alarm
	 * @return insert builder for further customization before processing operation
	 */
	private ContentProviderOperation.Builder buildAlarmInsert(Alarm alarm) {
		// notify is 0 unless the alarm is acknowledged, excluded or not to be notified
		int notify = 0;
		// getState() must not be null. The comparison ignores case.
		if (alarm.getState().equalsIgnoreCase("AcceptedUncleared") ||
				!alarm.isIncluded() || !alarm.isNotify())
			notify = 2;
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ScadaContract.Alarms.contentUri)
				.withValue("server_id", getRecordId())
				.withValue("alarm_hash", alarm.getId())
				.withValue("priority", alarm.getPriority())
				.withValue("severity", alarm.getSeverity())
				.withValue("category", alarm.getCategory())
				.withValue("message", alarm.getMessage())
				.withValue("alarm_state", alarm.getState())
				.withValue("alarm_time", alarm.getTime())
				.withValue("foreground", alarm.getForeground())
				.withValue("included", alarm.isIncluded())
				.withValue("area", alarm.getArea())
				.withValue("can_ack", alarm.isCanAck() ? 1 : 0)
				.withValue("can_dis", alarm.isCanDisable() ? 1 : 0)
				.withValue("processed", 1)
				.withValue("alarm_help", alarm.getMobHelpView())
			.withValue("notify", notify);

		// if a new parent insert is in queue, back reference its index for server id
		if (isInserted()) builder.withValueBackReference("server_id", 0);

		return builder;
	}

	/**
	 * Insert alarm for an object from server that has not yet been created
	 * on the client. The object is created first and the alarm is added
	 * using a back reference for the object id
	 * @param alarm
	 */
	private void insertAlarmWithObject(Alarm alarm) {
		// index of the object insert in the ops queue
		int backIndex = getOperationCount();

		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ScadaContract.Objects.contentUri)
				.withValue("server_id", getRecordId())
				.withValue("full_name", alarm.getSource())
				.withValue("markForDelete", 0)
				.withValue("isGroup", 0)
				.withValue("refresh", 0)
				.withValue("historicTrend", 0)
				.withValue("configureAlarms", 0)
				.withValue("alarmsEnabled", 0)
				.withValue("controlsAllowed", 0);

		// if a new parent insert is in queue, back reference its index for server id
		if (isInserted()) {
			builder.withValueBackReference("server_id", 0);
		}
		addOperation(builder.build());

		// now process the alarm
		builder = buildAlarmInsert(alarm);
		// At apply time object_id takes the row id produced by the object insert queued just
		// above.
		builder.withValueBackReference("object_id", backIndex);

		addOperation(builder.build());
	}

	/**
	 * Insert alarm for a source (ie system notification) instead of an object
	 * @param alarm
	 */
	private void insertAlarmWithSource(Alarm alarm) {
		ContentProviderOperation.Builder builder = buildAlarmInsert(alarm);
		builder.withValue("alarm_source", alarm.getSource());

		addOperation(builder.build());
	}

	/**
	 * Insert alarm whose object has already been created. Object id here
	 * is used as a value.
	 * @param alarm
	 * @param objectId
	 */
	private void insertAlarmForObject (Alarm alarm, long objectId) {
		ContentProviderOperation.Builder builder = buildAlarmInsert(alarm);
		builder.withValue("object_id", objectId);

		addOperation(builder.build());
	}

	/**
	 * Delete any existing alarms not processed for sync.
	 */
	private void deleteUnprocessedAlarms() {
		String[] whereArgs = new String[] {String.valueOf(getRecordId()), String.valueOf(0) };
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newDelete(ScadaContract.Alarms.contentUri)
				.withSelection("alarms.server_id=? AND processed=?",
						whereArgs);
		// if a new parent insert is in queue, back reference its index for server id
		if (isInserted()) builder.withSelectionBackReference(0, 0);
		
		addOperation(builder.build());
		}

	/**
	 * Update an existing alarm which was marked as processed for syncing
	 * @param alarm
	 */
	private void updateAlarm(Alarm alarm) {
		// Notify is only rewritten for AcceptedUncleared. In every other state the stored notify
		// value is kept.
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ScadaContract.Alarms.contentUri)
				.withSelection("alarms.server_id=? AND alarm_hash=?",
						new String[]{String.valueOf(getRecordId()), alarm.getId()})
				.withValue("priority", alarm.getPriority() )
				.withValue("severity", alarm.getSeverity() )
				.withValue("message", alarm.getMessage() )
				.withValue("alarm_state", alarm.getState() )
				.withValue("alarm_time", alarm.getTime() )
				.withValue("foreground", alarm.getForeground() )
				.withValue("area", alarm.getArea() )
				.withValue("included", alarm.isIncluded())
				.withValue("alarm_help", alarm.getMobHelpView())
				.withValue("can_ack", alarm.isCanAck() ? 1 : 0 )
				.withValue("can_dis", alarm.isCanDisable() ? 1 : 0 )
				.withValue("processed", 1);
		// acknowledged alarms get notify state 2
		if (alarm.getState().equalsIgnoreCase("AcceptedUncleared"))
			builder.withValue("notify", 2);

		addOperation(builder.build());
	}

	@Override
	public void buildOperations(ServerConfig config, String alarms, ContentResolver resolver) throws JSONException {
		// Parsing comes first, so malformed JSON text throws before any operation is queued.
		JSONArray jsArray = new JSONArray(alarms);
		boolean update;

		// mark existing alarms for the server as not processed
		resetProcessedAlarms();

		// iterate the entire list to be processed
		for (int rec=0; rec<jsArray.length(); rec++) {
			Alarm alarm = Alarm.fromJson( jsArray.getJSONObject(rec) );

			// The lookup reads the database at build time. An alarm id that appears twice in one
			// payload is therefore inserted twice.
			update = hasAlarm(resolver, alarm.getId());
			if (update) {
				updateAlarm(alarm);
			}
			else {
				// alarms referencing an object are linked to it, others keep their source
				if (alarm.isSrcRef()) {
					// see if we have the object and update the alarm
					long objectId = findRecord(resolver, alarm.getSource() );
					if (objectId != -1)
						insertAlarmForObject(alarm, objectId);
					// create the object first and then associate the alarm
					else
						insertAlarmWithObject(alarm);
				// insert with the source, no matching object needed
				} else
					insertAlarmWithSource(alarm);
			}
		}
		// delete any alarms not updated by sync operations but which
		// exist in our db
		deleteUnprocessedAlarms();
	}
}
