package app.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.sollenex.android.apps.mobilescada.provider.ScadaContract;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Class to control syncing of mimics
 */
public class MimicSyncHandler extends ServerSyncTask {

	/**
	 * Mark-and-sweep sync on the processed flag. Reset to 0, write incoming mimics with 1, then
	 * delete rows left at 0.
	 */
	public MimicSyncHandler(ScadaClient client) {
		super("com.sollenex.android.apps.mobilescada.Scada");
	}
	
	/**
	 * Mark all existing mimics as processed = 0.
	 */
	private void resetProcessedMimics() {
		String[] whereArgs = new String[] {Long.toString(getRecordId()) };
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newUpdate(ScadaContract.Mimics.contentUri)
				.withSelection(
						"mimics.server_id=?",
						whereArgs)
				.withValue("processed", 0);
		// if this is a new insert not yet processed use back reference for
		// the server id instead of the record
		if (isInserted()) builder.withSelectionBackReference(0, 0);
		
		addOperation ( builder.build() );
		}

	/**
	 * Find an existing mimic.
	 * @param resolver
	 * @param name
	 * @return mimic id if found, -1 if not or no records for the server id
	 */
	private long findMimicId(ContentResolver resolver, String name) {
		// Without a stored server row every mimic is treated as new and inserted.
		if (!hasRecord()) return -1;

		String[] cols = new String[] {BaseColumns._ID};
		// Argument order follows the placeholders: server id, then full name.
		String[] whereArgs = new String[] { String.valueOf(getRecordId()),name };
		Cursor cursor = resolver.query(ScadaContract.Mimics.contentUri, cols,
				"mimics.server_id=? AND full_name=?",
				whereArgs, null);

		long id = -1;
		if (cursor != null) {
			// If several rows share the name, the first returned row's id is used.
			if (cursor.moveToFirst()) id = cursor.getLong(0);
			cursor.close();
			}

		return id;
		}

	/**
	 * Insert a Mimic.
	 * @param mimic
	 */
	private void insertMimic(ItemGroup mimic) {
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newInsert(ScadaContract.Mimics.contentUri)
				.withValue("server_id", getRecordId())
				.withValue("full_name", mimic.getFullName())
				.withValue("group_name", mimic.getGroup())
				.withValue("description", mimic.getDescr())
				.withValue("display_name", mimic.getDisplay())
				.withValue("processed", 1);

		// if a new parent insert is in queue, back reference its index for server id
		if (isInserted()) builder.withValueBackReference("server_id", 0);

		addOperation( builder.build() );
		}

	/**
	 * Delete mimics not updated by a sync op
	 */
	private void deleteUnprocessedMimics() {
		String[] whereArgs = new String[] {String.valueOf(getRecordId()), String.valueOf(0) };
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newDelete(ScadaContract.Mimics.contentUri)
				.withSelection("mimics.server_id=? AND processed=?",
						whereArgs);
		// if this is a new insert not yet processed use back reference for
		// the server id instead of the record
		if (isInserted()) builder.withSelectionBackReference(0, 0);
		
		addOperation( builder.build() );
	}

	/**
	 * Update Mimic to match updated info.
	 * @param mimicId
	 * @param mimic
	 */
	private void updateMimic(long mimicId, ItemGroup mimic) {
		// The row already exists and is selected by _ID, so no server id back reference is
		// involved and server_id is not rewritten.
		addOperation( ContentProviderOperation
				.newUpdate(ScadaContract.Mimics.contentUri)
				.withSelection(BaseColumns._ID + "=?",
						new String[] { String.valueOf(mimicId) })
				.withValue("full_name", mimic.getFullName())
				.withValue("group_name", mimic.getGroup())
				.withValue("description", mimic.getDescr())
				.withValue("display_name", mimic.getDisplay())
				.withValue("processed", 1)
				.build()
			);
	}

	@Override
	public void buildOperations(ServerConfig config, String mimics, ContentResolver resolver) throws JSONException {
		// Parsing comes first, so malformed JSON text throws before the reset is queued.
		JSONArray jsArray = new JSONArray(mimics);
		// before we decide which exisiting records to insert/update/delete
		// any existing mimics are marked as not processed
		resetProcessedMimics();

		for (int rec=0; rec<jsArray.length(); rec++) {
			ItemGroup mimic = ItemGroup.fromJson( jsArray.getJSONObject(rec) );

			// The lookup reads the database at build time. A full name repeated in one payload is
			// inserted twice.
			long mimicId = findMimicId(resolver, mimic.getFullName());
			if (mimicId == -1)
				insertMimic(mimic);
			else
				updateMimic(mimicId, mimic);
			}
		// delete any records not processed above
		deleteUnprocessedMimics();
		}
	}
