/*
 * Shows a list of SCADA objects. When the list type extra is 1, the list is filled from a database
 * search result carried in the launching intent. Otherwise it only gets a recent-objects title and
 * no adapter. A tap, or the single Open action of the long-press popup, goes through openObject. A
 * name with no dotted parent opens BrowserActivity directly, while a dotted name starts a
 * SyncService branch sync. That sync reports back through the StatusReceiver held in SyncState,
 * whose listener is this activity, so onResult handles the reply and opens the browser on code
 * 131.
 */
package com.sollenex.android.apps.mobilescada.ui;

import app.base.PinGuardActivity;
import app.model.BrowseResult;
import app.model.SearchBase;
import app.model.ViewItem;

import app.support.AppUtils;
import app.support.IconCache;
import app.support.StatusReceiver;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.provider.ScadaContract;
import com.sollenex.android.apps.mobilescada.service.SyncService;
import com.sollenex.android.apps.mobilescada.ui.controls.ActionItem;
import com.sollenex.android.apps.mobilescada.ui.controls.QuickActionPopup;

import java.util.ArrayList;

public class ObjectListActivity extends PinGuardActivity implements StatusReceiver.ResultListener {
    private SearchResultAdapter adapter;
    private ListView listView;
    private TextView summaryText;
    /**
     * Default bitmaps decoded once in onCreate and passed to IconCache.getIcon by the adapter:
     * alarmIcon for group items and normalIcon for every other item.
     */
    private Bitmap normalIcon;
    private Bitmap alarmIcon;
    private int alarmDisableOption;
    private int alarmDisableDuration;
    private int alarmDisableMaxDuration;

    private Menu menu;
    private String scadaName;
    /**
     * Holds the receiver handed to SyncService and the reload flag; it is created in onCreate
     * before any row can be opened, so openObject and the adapter can rely on it being non-null.
     */
    private SyncState syncState;
    /**
     * Zero unless the intent supplies the list type extra; only the value 1 loads search results.
     */
    private int listType = 0;
    private boolean searchMode;
    /**
     * Starts at 0 in onCreate and is set to 2 by onResult for result codes 130 and 131.
     */
    private int browseState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_object_list);

        listView = (ListView) findViewById(R.id.list);
        summaryText = (TextView) findViewById(R.id.search_summary);

        normalIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_object_default);
        alarmIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_object_alarm);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        syncState = new SyncState();
        // Registering this activity as the listener is what routes SyncService replies to branch
        // syncs started in openObject into onResult.
        syncState.statusReceiver.setListener(this);

        browseState = 0;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            scadaName = extras.getString("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
            listType = extras.getInt("com.sollenex.android.apps.mobilescada.extra.EXTRA_OBJECT_LIST_TYPE");
        }

        // List type 1 shows the results of a database search.
        if (listType == 1) {
            // Both parcelables are read without null checks, so a type 1 launch must carry both
            // the result extra and the criteria extra.
            BrowseResult result = (BrowseResult) extras.getParcelable("com.sollenex.android.apps.mobilescada.extra.SEARCH_DB_RESULT");
            SearchBase searchCriteria = (SearchBase) extras.getParcelable("com.sollenex.android.apps.mobilescada.extra.EXTRA_SEARCH_DB_CRITERIA");

            syncState.pendingReload = false;
            if (adapter == null) {
                adapter = new SearchResultAdapter(this, result.getItems(), true);
                listView.setAdapter(adapter);
            } else {
                adapter.replaceItems(result.getItems(), true);
            }

            // A constrained result switches the summary to the multi format string; both formats
            // receive the item count and the criteria description, for example 12 and the criteria
            // text.
            searchMode = result.isConstrained();
            if (actionBar != null) {
                actionBar.setTitle(getResources().getString(R.string.search_results_title));
                actionBar.setIcon(R.drawable.ic_home);
            }

            String summary = String.format(
                    searchMode ? getResources().getString(R.string.search_summary_multi) : getResources().getString(R.string.search_summary_standard),
                    result.getItems().size(),
                    searchCriteria.getCriteriaDescription()
            );

            summaryText.setText(summary);
            // replaceItems does not notify the list itself, so this call is what makes the
            // ListView redraw from the new items.
            adapter.notifyDataSetChanged();
        } else {
            if (actionBar != null) {
                actionBar.setTitle(getResources().getString(R.string.recent_objects_title));
                actionBar.setIcon(R.drawable.ic_home);
            }
        }

        // The lambdas forward to private handlers, which in turn call the protected hooks
        // onItemClicked and onItemLongClicked.
        listView.setOnItemClickListener((parent, view, position, id) -> handleItemClick(parent, view, position, id));
        listView.setOnItemLongClickListener((parent, view, position, id) -> handleItemLongClick(parent, view, position, id));
        loadAlarmSettings();
    }

    /**
     * ContentValues.getAsInteger returns null for a missing or unconvertible key, and unboxing
     * null into these int fields throws, so the settings must hold all three values.
     */
    private void loadAlarmSettings() {
        ContentValues settings = AppUtils.getServerSettings(getContentResolver(), 0);
        alarmDisableOption = settings.getAsInteger("alarmDisableOpt");
        alarmDisableDuration = settings.getAsInteger("alarmDisableDuration");
        alarmDisableMaxDuration = settings.getAsInteger("alarmDisableMaxDuration");
    }

    private void handleItemClick(AdapterView<?> parent, View view, int position, long id) {
        onItemClicked(view, position, id);
    }

    private boolean handleItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return onItemLongClicked(view, position, id);
    }

    /**
     * Dismisses the popup with a delay rather than at once, then opens the row whose position was
     * captured when the popup was built.
     */
    private void handleMenuAction(QuickActionPopup popup, int position, View actionView) {
        popup.dismissDelayed();
        openObject(position);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_action, menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        // Asks SyncService to stop when the activity is destroyed, which includes any branch sync
        // requested by openObject.
        stopService(new Intent(this, SyncService.class));
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_home:
                AppUtils.openHome(this);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * The listener captures both the popup and itemIndex, so handleMenuAction dismisses this popup
     * and opens the long-pressed row.
     */
    private void showItemMenu(View view, final int itemIndex) {
        QuickActionPopup popup = new QuickActionPopup(view);
        ActionItem open;

        open = new ActionItem();
        open.setLabel(getResources().getString(R.string.view_object_menu_open_action));
        open.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_open, getTheme()));
        open.setListener(v -> handleMenuAction(popup, itemIndex, v));
        popup.addItem(open);

        popup.show();
    }

    /**
     * The StatusReceiver is built with a Handler bound to the thread that creates SyncState, which
     * is the UI thread because onCreate creates it.
     */
    private static class SyncState {
        public boolean pendingReload = false;
        public StatusReceiver statusReceiver = new StatusReceiver(new Handler());
    }

    /**
     * Chooses the path by the dotted prefix from getFolderPath. For "Pump1" the prefix is empty,
     * so BrowserActivity opens on the objects URI with Pump1 as the child of interest. For
     * "Plant.Pump1", the prefix "Plant" and the full name go to SyncService instead.
     */
    private void openObject(int index) {
        String parentPath = adapter.getFolderPath(index);
        String objectPath = adapter.getItemPath(index);
        if (parentPath.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, ScadaContract.Objects.contentUri,
                    ObjectListActivity.this, BrowserActivity.class);
            intent.putExtra("com.sollenex.android.apps.mobilescada.extra.CHILD_OBJECT_OF_INTEREST", objectPath);
            startActivity(intent);
        } else {
            Intent intent = new Intent("com.sollenex.android.apps.mobilescada.intent.ACTION_SYNC_DATABASE_FOR_BRANCH_OBJECT"
                    , null, ObjectListActivity.this, SyncService.class);
            intent.putExtra("com.sollenex.android.apps.mobilescada.extra.CHILD_OBJECT_OF_INTEREST", objectPath);
            intent.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", parentPath);
            // The receiver lets SyncService send its result codes and the object id back to
            // onResult.
            intent.putExtra("com.sollenex.android.apps.mobilescada.extra.STATUS_RECEIVER", syncState.statusReceiver);
            intent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", scadaName);
            ObjectListActivity.this.startService(intent);
        }
    }

    @Override
    public void onResult(int resultCode, Bundle results) {
        // Only the four codes below are acted on; any other code is ignored.
        switch (resultCode) {
            case 129:
                // Mark that the list needs to be reloaded.
                syncState.pendingReload = true;
                break;

            case 130:
                browseState = 2;
                break;

            case 3:
                // Redraw the list with the updated data.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;

            case 131:
                // Open the synchronised object in the browser.
                if (results.containsKey("com.sollenex.android.apps.mobilescada.extra.BROWSE_OBJECT_ID")) {
                    Uri uri = ScadaContract.Objects.buildUri(results
                            .getLong("com.sollenex.android.apps.mobilescada.extra.BROWSE_OBJECT_ID"));
                    String objectName = results.getString("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME");
                    String childName = results
                            .getString("com.sollenex.android.apps.mobilescada.extra.CHILD_OBJECT_OF_INTEREST");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri,
                            ObjectListActivity.this, BrowserActivity.class);
                    intent.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", objectName);
                    intent.putExtra("com.sollenex.android.apps.mobilescada.extra.CHILD_OBJECT_OF_INTEREST",
                            childName);
                    intent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", scadaName);
                    intent.putExtra("com.sollenex.android.apps.mobilescada.extra.LAUNCH_AS_FAVOURITE", true);
                    startActivity(intent);
                    browseState = 2;
                }
                break;
        }
    }

    /**
     * Keeps its own list of ResultItem wrappers and overrides getCount, getItem and getItemId from
     * it, so the ArrayAdapter base, built with only a layout id, holds no items itself.
     */
    private class SearchResultAdapter extends ArrayAdapter {
        private Context context;
        private LayoutInflater inflater;
        private ArrayList<ResultItem> items;

        public SearchResultAdapter(Context context, ArrayList<ViewItem> selectedItems, boolean highlighted) {
            super(context, R.layout.list_object_item);
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = new ArrayList<ResultItem>();
            for (ViewItem item : selectedItems) {
                this.items.add(new ResultItem(item, highlighted));
            }
        }

        /**
         * Returns the full dotted name, or an empty string for an out-of-range position.
         */
        public String getItemPath(int position) {
            if (position < 0 || position >= items.size())
                return "";
            return items.get(position).item.getName();
        }

        /**
         * Cuts the name at its last dot, so "Plant.Area.Pump1" gives "Plant.Area". A name with no
         * dot, a name whose only dot is at index 0 such as ".X", or an out-of-range position gives
         * an empty string.
         */
        public String getFolderPath(int position) {
            if (position < 0 || position >= items.size())
                return "";
            int index = items.get(position).item.getName().lastIndexOf('.');
            if (index <= 0) {
                return "";
            }
            return items.get(position).item.getName().substring(0, index);
        }

        /**
         * Clears and refills the same list without notifying; callers must call
         * notifyDataSetChanged afterwards, as onCreate does.
         */
        public void replaceItems(ArrayList<ViewItem> selectedItems,
                                 boolean highlighted) {
            items.clear();
            for (ViewItem item : selectedItems) {
                items.add(new ResultItem(item, highlighted));
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as its id, so ids are not stable across replaceItems.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View itemView;
            TextView nameText, pathText;
            ImageView icon;
            ViewItem item;
            String objectName;

            // Recycled rows are reused as they are; only a missing view is inflated.
            if (view == null) {
                view = inflater.inflate(R.layout.list_search_result_item, viewGroup, false);
            }

            itemView = view;

            nameText = itemView.findViewById(R.id.object_name);
            pathText = itemView.findViewById(R.id.object_path);
            icon = itemView.findViewById(R.id.object_icon);

            item = items.get(i).item;
            objectName = item.getShortName();
            String path = item.getName();
            // The parent path is the full name minus the short name and its separating dot. For
            // "Plant.Pump1" with short name "Pump1", 11 - 5 - 1 = 5, which gives "Plant". When the
            // short name equals the full name the length is -1 and the path text is cleared.
            int pathLen = path.length() - objectName.length() - 1;

            nameText.setText(objectName);

            if (pathLen > 0) {
                pathText.setText(path.substring(0, pathLen));
            } else {
                pathText.setText("");
            }

            // Only the bitmap argument differs between the branches; server name, type and
            // receiver are passed the same way.
            if (item.isGroup()) {
                icon.setImageBitmap(IconCache.getIcon(context, getScadaName(ObjectListActivity.this), item.getType(),
                        getAlarmIcon(ObjectListActivity.this), getSyncState(ObjectListActivity.this).statusReceiver));
            } else {
                icon.setImageBitmap(IconCache.getIcon(context, getScadaName(ObjectListActivity.this), item.getType(),
                        getNormalIcon(ObjectListActivity.this), getSyncState(ObjectListActivity.this).statusReceiver));
            }

            return itemView;
        }

        /**
         * Pairs a ViewItem with the highlight flag given to the constructor or to replaceItems;
         * onCreate passes true in both cases.
         */
        private class ResultItem {
            public ViewItem item;
            public boolean highlighted;

            public ResultItem(ViewItem item, boolean highlighted) {
                this.item = item;
                this.highlighted = highlighted;
            }
        }
    }

    /**
     * Static accessors through which the inner adapter reads the activity's fields.
     */
    static Bitmap getAlarmIcon(ObjectListActivity activity) {
        return activity.alarmIcon;
    }

    static Bitmap getNormalIcon(ObjectListActivity activity) {
        return activity.normalIcon;
    }

    static SyncState getSyncState(ObjectListActivity activity) {
        return activity.syncState;
    }

    static String getScadaName(ObjectListActivity activity) {
        return activity.scadaName;
    }

    /**
     * Protected hook reached from the list's click listener; a tap opens the row directly.
     */
    protected void onItemClicked(View view, int position, long id) {
        openObject(position);
    }

    /**
     * Returning true marks the long press as consumed, so the list does not also deliver a click
     * for it.
     */
    protected boolean onItemLongClicked(View view, int position, long id) {
        showItemMenu(view, position);
        return true;
    }
}
