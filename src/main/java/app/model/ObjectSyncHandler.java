package app.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.ArrayList;

import com.sollenex.android.apps.mobilescada.provider.ScadaContract;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Class to control syncing of objects 
 */
public class ObjectSyncHandler extends ServerSyncTask {
		
	private final boolean useLogicalParent;
	private boolean hasRootGroup;
	private int rootGroupIndex;
	private long rootObjectId;
	private int objectInsertIndex;// op index of the latest object insert



	/**
	 * Mark-and-sweep sync. Children of the parent get markForDelete=1, each insert or update
	 * clears the mark, and marked rows are deleted last.
	 */
	public ObjectSyncHandler(ScadaClient owner, boolean useLogical) {
		super("com.sollenex.android.apps.mobilescada.Scada");
		
		this.useLogicalParent = useLogical;
		hasRootGroup = false;
		rootGroupIndex = 0;
        // Stays -1 until onSynced sees a finished sync.
        rootObjectId = -1;
		}

	/**
	 * Mark the children of the given parent for deletion.
	 * 
	 * @param parentId Parent row id
	 */
	private void markChildrenForDelete(long parentId) {
		String[] whereArgs = new String[] {String.valueOf(getRecordId()), String.valueOf(parentId)};
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newUpdate(ScadaContract.Objects.contentUri)
				.withSelection("objects.server_id=? AND parent=?", whereArgs)
				.withValue("markForDelete", 1);

		// backReferences indexes:
		//   index 0: server id, taken from the queued server insert
		//   index 1: parent, taken from the queued root group insert
		if (isInserted()) builder.withSelectionBackReference(0, 0);
		// Selection argument 1 (parent) is replaced by the row id of the queued root group insert.
		// The -1 passed in is then only a placeholder.
		if (hasRootGroup) builder.withSelectionBackReference(1, rootGroupIndex);
		addOperation(builder.build());
	}

	/**
	 * Mark the logical children of the given parent for deletion.
	 * 
	 * @param parentId Parent row id
	 */
	private void markLogicalChildrenForDelete(long parentId) {
		String[] whereArgs = new String[] {String.valueOf(getRecordId()), String.valueOf(parentId)};
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newUpdate(ScadaContract.Objects.contentUri)
				.withSelection("objects.server_id=? AND logical_parent=?", whereArgs)
				.withValue("markForDelete", 1);

		// see markChildrenForDelete(...) for details on backReferences indexes
		if (isInserted()) builder.withSelectionBackReference(0, 0);
		if (hasRootGroup) builder.withSelectionBackReference(1, rootGroupIndex);
		addOperation(builder.build());
	}

	/**
	 * Insert an object and use back references
	 * for parent inserts that are still queued
	 * @param item
	 * @param parentId
	 */
	private void insertObject(ViewItem item, long parentId) {
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newInsert(ScadaContract.Objects.contentUri)
				.withValue("server_id", getRecordId())
				.withValue("full_name", item.getName())
				.withValue("object_name", item.getShortName())
				.withValue("child_descr", item.getChildDesc())
				.withValue("object_type", item.getType())
				.withValue("markForDelete", 0)
				.withValue("isGroup", item.isGroup() ? 1 : 0)
				.withValue("refresh", item.isRefresh() ? 1 : 0)
				.withValue("historicTrend", item.isTrend() ? 1 : 0)
				.withValue("configureAlarms", item.isAlarmConfigure() ? 1 : 0)
				.withValue("alarmsEnabled", item.isAlarmsEnabled() ? 1 : 0)
				.withValue("mobile_help", item.getMobHelpView())
				.withValue("controlsAllowed", item.isCanControl() ? 1 : 0);

		// Only one parent column is written per row, depending on useLogicalParent. The other
		// column is left unset.
		if (useLogicalParent) {
			// pass in the logical parent
			builder.withValue("logical_parent", parentId);
			// back reference the root group queued in this batch
			if (hasRootGroup) builder.withValueBackReference("logical_parent", rootGroupIndex);
		} else {
			// pass in the physical parent
			builder.withValue("parent", parentId);
			// see above on when backReference will exist
			if (hasRootGroup) builder.withValueBackReference("parent", rootGroupIndex);
		}

		// if a new parent insert is in queue, back reference its index for server id
		if (isInserted()) builder.withValueBackReference("server_id", 0);

		// Taken before addOperation, so it equals this insert's index. syncObjectMethods
		// back-references it for object_id.
		objectInsertIndex = getOperationCount();
		addOperation(builder.build());
		// Add its user methods to mobileMethod table
		syncObjectMethods(item, false, objectInsertIndex, 0);
	}

	/**
	 * Insert new parent object for the sync in its own operation
	 * @param name Parent name
	 */
	private void insertRootGroup(String name) {
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newInsert(ScadaContract.Objects.contentUri)
				.withValue("server_id", getRecordId())
				.withValue("full_name", name)
				.withValue("markForDelete", 0)
				.withValue("isGroup", 0)
				.withValue("refresh", 0)
				.withValue("historicTrend", 0)
				.withValue("configureAlarms", 0)
				.withValue("alarmsEnabled", 0)
				.withValue("controlsAllowed", 0)
				.withValue("parent", -1L);

		// if a new parent insert is in queue, back reference its index for server id
		if (isInserted()) builder.withValueBackReference("server_id", 0);

		hasRootGroup = true;
		// Must be recorded before addOperation so it equals the root insert's index.
		rootGroupIndex = getOperationCount();
		addOperation(builder.build());
	}

	/**
	 * Sync methods to the MobileMethods table.
	 * @param item Item that includes methods to be added
	 * @param update Replace previous rows if true, otherwise insert row for new object
	 * @param insertIndex Op index of the object insert.
	 * @param objectId Object id to update
	 */
	private void syncObjectMethods(ViewItem item, boolean update, int insertIndex, long objectId) {
		// delete all mobile methods for this object first
		if (update) {
			String[] whereArgs = new String[]{String.valueOf(objectId)};
			addOperation(ContentProviderOperation
					.newDelete(ScadaContract.MobileMethods.contentUri)
					.withSelection("object_id=?", whereArgs)
					.build());
		}

		if(item.hasUserMethods()) {
			ArrayList<UserMethod> listMethods = item.getMobileUserMethods();
				for(int i=0;i<listMethods.size();i++){
					if(update){
						// Existing objects use their row id directly.
						ContentProviderOperation objectMethods = ContentProviderOperation
								.newInsert(ScadaContract.MobileMethods.contentUri)
								.withValue("object_id", objectId)
								.withValue("method_name",listMethods.get(i).getName())
								.withValue("method_desc",listMethods.get(i).getTitle())
								.build();
						addOperation(objectMethods);
					}else {
						// New objects have no id yet, so object_id comes from the object insert at
						// index insertIndex.
						ContentProviderOperation objectMethods = ContentProviderOperation
								.newInsert(ScadaContract.MobileMethods.contentUri)
								.withValueBackReference("object_id", insertIndex)
								.withValue("method_name", listMethods.get(i).getName())
								.withValue("method_desc", listMethods.get(i).getTitle())
								.build();
						addOperation(objectMethods);
					}
					}
			}
		}

	/**
	 * Delete marked objects as the last operation processed
	 */
	private void deleteMarkedObjects() {
		String[] whereArgs = new String[] {String.valueOf(getRecordId()), String.valueOf(1) }; // marked for delete
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newDelete(ScadaContract.Objects.contentUri)
				.withSelection("objects.server_id=? AND markForDelete=?",
						whereArgs);
		// if a new parent insert is in queue, back reference its index for server id
		if (isInserted()) builder.withSelectionBackReference(0, 0);

		addOperation(builder.build());
		}

	/**
	 * @param item
	 * @param objectId
	 */
	private void updateObject(long objectId, ViewItem item, long parentId) {
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newUpdate(ScadaContract.Objects.contentUri)
				.withSelection(BaseColumns._ID + "=?",
						new String[]{String.valueOf(objectId)})
				.withValue("server_id", getRecordId())
				.withValue("full_name", item.getName())
				.withValue("object_name", item.getShortName())
				.withValue("child_descr", item.getChildDesc())
				.withValue("object_type", item.getType())
				.withValue("markForDelete", 0)
				.withValue("isGroup", item.isGroup() ? 1 : 0)
				.withValue("refresh", item.isRefresh() ? 1 : 0)
				.withValue("historicTrend", item.isTrend() ? 1 : 0)
				.withValue("configureAlarms", item.isAlarmConfigure() ? 1 : 0)
				.withValue("alarmsEnabled", item.isAlarmsEnabled() ? 1 : 0)
				.withValue("mobile_help", item.getMobHelpView())
				.withValue("controlsAllowed", item.isCanControl() ? 1 : 0);

		if (useLogicalParent) {
			// pass in the logical parent
			builder.withValue("logical_parent", parentId);
			// back reference the root group queued in this batch
			if (hasRootGroup) builder.withValueBackReference("logical_parent", rootGroupIndex);
		} else {
			// pass in the physical parent
			builder.withValue("parent", parentId);
			// see above on when backReference will exist
			if (hasRootGroup) builder.withValueBackReference("parent", rootGroupIndex);
		}

		// if a new parent insert is in queue, back reference its index for server id
		if (isInserted()) builder.withValueBackReference("server_id", 0);

		addOperation(builder.build());
		// Update the associated methods
		syncObjectMethods(item, true, 0, objectId);
	}

	@Override
	public void buildOperations(ServerConfig config, String objects, ContentResolver resolver) throws JSONException {
		JSONArray jsArray = new JSONArray(objects);
		// A root group queued by an earlier sync of this handler is no longer in the batch.
		hasRootGroup = false;
		// With no cache key the parent is -2. If findRecord returns -1, the root group insert is
		// queued and its id replaces -1 through back references.
		long parentId = -2;
		
		// without a cache key -2 is used as parent
		if( !TextUtils.isEmpty(config.getCacheKey()) ) {
			parentId = findRecord(resolver, config.getCacheKey());
			if( parentId == -1 ) {
				// insert the parent so that it can be back referenced
				insertRootGroup(config.getCacheKey());
			}
		}
		
		// Marking must precede the loop, because each insert or update clears markForDelete, and
		// deleteMarkedObjects must come last.
		if(useLogicalParent) {
			markLogicalChildrenForDelete(parentId);
		}else {
			markChildrenForDelete(parentId);
		}
		
		// iterate the entire list to be processed
		for (int rec = 0; rec < jsArray.length(); rec++) {
			ViewItem item = ViewItem.fromJson(jsArray.getJSONObject(rec));
			// The lookup is by full name at build time. A name that repeats in one payload is
			// inserted twice.
			long objectId = findRecord(resolver, item.getName() );
			if (objectId == -1)
				insertObject(item, parentId);
			else
				updateObject(objectId, item, parentId);
		}
		deleteMarkedObjects();
	}

	@Override
	public void onSynced(ServerConfig config, ContentResolver resolver) {
		// For an unfinished sync the previous root id is kept.
		if (config.isFinished())
			// get the root object for the completed sync
			rootObjectId = findRecord(resolver, config.getCacheKey());
		}

	/**
	 * Root object id of the last completed sync
	 * @return root object id, -1 if none
	 */
	public long getRootObjectId() {
		return rootObjectId;
		}
	}
