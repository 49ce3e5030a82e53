/*
 * Shows one object's basic mimic from a SCADA server as a list of labelled values and links to
 * related screens, and lets the user keep it as a favourite. onRefresh sends a GET_BASIC_MIMIC
 * request to SyncService with the object and server names. onDataLoaded takes the returned
 * ItemGroup, and populateViews turns its items into MimicItem rows for MimicItemAdapter;
 * onLoadError reports failures. The favourite flag, the options menu item and the favourites
 * provider are kept in step through updateFavouriteMenu, keyed on the launch intent's data URI.
 * Across a configuration change the names, loaded data, URI and flag are carried through
 * onRetainData and getRetainedData.
 */
package com.sollenex.android.apps.mobilescada.ui;

import app.model.ItemGroup;
import app.model.ItemValue;

import app.base.BaseSyncActivity;

import app.support.AppPreferences;
import app.support.AppUtils;
import app.support.FavoritesHelper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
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
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.provider.ScadaContract;
import com.sollenex.android.apps.mobilescada.service.SyncService;
import com.sollenex.android.apps.mobilescada.ui.controls.TextInputDialog;

public class BasicMimicActivity extends BaseSyncActivity {
    private String objectName;
    private String scadaName;
    /**
     * Loaded mimic data; it stays null until onDataLoaded or a retained state sets it, and
     * populateViews does nothing while it is null.
     */
    private ItemGroup info;
    /**
     * Key for every favourite lookup, add and removal; it is the launch intent's data URI, such as
     * the one built by Mimics.buildFullUri when another mimic row opens this screen.
     */
    private Uri uri;
    /**
     * Local copy of whether the URI is stored as a favourite; populateViews re-reads it from the
     * provider, and the dialogs and toggleFavourite update it.
     */
    private boolean favourite;
    /**
     * Set when the launch extras contain the LAUNCH_AS_FAVOURITE key, whatever its value; it
     * decides whether a missing endpoint offers to delete the favourite.
     */
    private boolean launchedAsFavourite;
    /**
     * Null until onCreateOptionsMenu inflates the menu, which is why updateFavouriteMenu returns
     * early before that.
     */
    private MenuItem favouriteItem;
    private MimicItemAdapter adapter;

    /**
     * Action labels cached by onSetupViews and shown as the value text of link rows.
     */
    private String eventsLabel;
    private String alarmsLabel;
    private String trendLabel;
    private String controlLabel;
    private String statusLabel;
    private String browserLabel;
    private String mimicLabel;

    /**
     * Runs when the user confirms the name dialog opened by toggleFavourite; the entered text
     * becomes the favourite's display name, stored with the basic mimic type string and the object
     * name.
     */
    private final TextInputDialog.TextEnteredListener confirmListener = new TextInputDialog.TextEnteredListener() {
        @Override
        public void onTextEntered(String text) {
            FavoritesHelper.addFavorite(getContentResolver(), scadaName, uri,
                    getResources().getString(R.string.favourite_type_basic_mimic), text, objectName);
            favourite = true;
            updateFavouriteMenu();
        }
    };

    /**
     * Cancelling the name dialog leaves the object not a favourite and resets the menu icon.
     */
    private final TextInputDialog.CancelListener cancelListener = new TextInputDialog.CancelListener() {
        @Override
        public void onCancel() {
            favourite = false;
            updateFavouriteMenu();
        }
    };

    /**
     * Each link opens its screen with the object and server names and DISABLE_SYSTEM_SWITCH set,
     * so the target stays on this server.
     */
    private final AdapterView.OnItemClickListener itemClickListener =
        new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MimicItem item = (MimicItem) parent.getItemAtPosition(position);
                // Item types 4 to 10 link to a related screen for the object
                switch (item.type) {
                    case 5:
                        Uri eventsUri = ScadaContract.Events.buildLikeUri(item.objectName);
                        Intent eventsIntent = new Intent(Intent.ACTION_VIEW, eventsUri,
                                BasicMimicActivity.this, EventsActivity.class);
                        eventsIntent.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", item.objectName);
                        eventsIntent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", scadaName);
                        eventsIntent.putExtra("com.sollenex.android.apps.mobilescada.extra.DISABLE_SYSTEM_SWITCH", true);
                        startActivity(eventsIntent);
                        break;

                    case 6:
                        Uri alarmsUri = ScadaContract.Alarms.buildLikeUri(item.objectName);
                        Intent alarmsIntent = new Intent(Intent.ACTION_VIEW, alarmsUri,
                                BasicMimicActivity.this, AlarmsActivity.class);
                        alarmsIntent.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", item.objectName);
                        alarmsIntent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", scadaName);
                        alarmsIntent.putExtra("com.sollenex.android.apps.mobilescada.extra.DISABLE_SYSTEM_SWITCH", true);
                        startActivity(alarmsIntent);
                        break;

                    case 7:
                        // Trend and status screens take a URI built from the object name only,
                        // while the browser and mimic cases also put the server name into the URI.
                        Uri trendUri = ScadaContract.Objects.buildTrendUri(item.objectName);
                        Intent trendIntent = new Intent(Intent.ACTION_VIEW, trendUri,
                                BasicMimicActivity.this, SimpleTrendActivity.class);
                        trendIntent.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", item.objectName);
                        trendIntent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", scadaName);
                        trendIntent.putExtra("com.sollenex.android.apps.mobilescada.extra.DISABLE_SYSTEM_SWITCH", true);
                        startActivity(trendIntent);
                        break;

                    // The control screen gets no data URI; it relies on the extras alone.
                    case 4:
                        Intent controlIntent = new Intent(BasicMimicActivity.this,
                                ControlActionActivity.class);
                        controlIntent.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", item.objectName);
                        controlIntent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", scadaName);
                        controlIntent.putExtra("com.sollenex.android.apps.mobilescada.extra.DISABLE_SYSTEM_SWITCH", true);
                        startActivity(controlIntent);
                        break;

                    case 9:
                        Uri statusUri = ScadaContract.Objects.buildDetailUri(item.objectName);
                        Intent statusIntent = new Intent(Intent.ACTION_VIEW, statusUri,
                                BasicMimicActivity.this, ObjectStatusActivity.class);
                        statusIntent.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", item.objectName);
                        statusIntent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", scadaName);
                        statusIntent.putExtra("com.sollenex.android.apps.mobilescada.extra.DISABLE_SYSTEM_SWITCH", true);
                        startActivity(statusIntent);
                        break;

                    case 10:
                        Uri browserUri = ScadaContract.Objects.buildFullUri(scadaName,
                                item.objectName);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, browserUri,
                                BasicMimicActivity.this, BrowserActivity.class);
                        browserIntent.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", item.objectName);
                        browserIntent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", scadaName);
                        browserIntent.putExtra("com.sollenex.android.apps.mobilescada.extra.DISABLE_SYSTEM_SWITCH", true);
                        startActivity(browserIntent);
                        break;

                    case 8:
                        // Opens a new instance of this same activity for the linked mimic, whose
                        // URI then becomes that instance's favourite key.
                        Uri itemUri = ScadaContract.Mimics.buildFullUri(scadaName, item.objectName);
                        Intent itemIntent = new Intent(Intent.ACTION_VIEW, itemUri,
                                BasicMimicActivity.this, BasicMimicActivity.class);
                        itemIntent.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", item.objectName);
                        itemIntent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", scadaName);
                        itemIntent.putExtra("com.sollenex.android.apps.mobilescada.extra.DISABLE_SYSTEM_SWITCH", true);
                        startActivity(itemIntent);
                        break;

                    default:
                        break;
                }
            }
        };

    /**
     * Hands the content layout to the base class, which inflates it.
     */
    public BasicMimicActivity() {
        super(R.layout.basic_mimic_content);
    }

    private void closeActivity() {
        this.finish();
    }

    /**
     * Built only when a favourite's endpoint no longer exists; it cannot be dismissed by back or
     * outside touch, and both answers end up closing the activity.
     */
    private AlertDialog createRemoveFavouriteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.text_ask_remove_favourite))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(android.R.string.yes),
                        (dialog, id) -> { onRemoveConfirmed(dialog, id);
                        })
                .setNegativeButton(getResources().getString(android.R.string.no),
                        (dialog, id) -> {
                            onRemoveCancelled(dialog, id);
                        });
        return builder.create();
    }

    /**
     * Yes deletes the favourite and finishes through removeFavourite.
     */
    private void onRemoveConfirmed(DialogInterface dialog, int id) {
        removeFavourite();
    }

    /**
     * No keeps the favourite but still closes, since there is nothing to show.
     */
    private void onRemoveCancelled(DialogInterface dialog, int id) {
        dialog.cancel();
        closeActivity();
    }

    private void removeFavourite() {
        FavoritesHelper.removeFavorite(getContentResolver(), uri);
        this.finish();
    }

    /**
     * Safe to call at any time; before the menu exists it does nothing, and onCreateOptionsMenu
     * calls it again once the item is known.
     */
    private void updateFavouriteMenu() {
        if (favouriteItem == null) {
            return;
        }
        // Without an object name there is nothing to save, so the favourite action is hidden.
        if (TextUtils.isEmpty(this.objectName)) {
            favouriteItem.setVisible(false);
        } else {
            favouriteItem.setVisible(true);
            if (favourite) {
                favouriteItem.setIcon(R.drawable.ic_favourite_black);
            } else {
                favouriteItem.setIcon(R.drawable.ic_not_favourite_black);
            }
        }
    }

    /**
     * Rebuilds the header texts and the whole row array from info; called after each load and when
     * a retained state is restored.
     */
    private void populateViews() {
        TextView titleView = findViewById(R.id.object_name_text);
        TextView descView = findViewById(R.id.object_desc_text);
        View contentView = findViewById(R.id.content_layout);
        if (info != null) {
            titleView.setText(info.getDisplay());
            descView.setText(info.getDescr());
            contentView.setVisibility(View.VISIBLE);
            // The favourite state is re-read from the provider on each refresh, so a change made
            // on another screen shows up here.
            favourite = FavoritesHelper.isFavorite(getContentResolver(), this.uri);
            updateFavouriteMenu();
            // The array is sized from the item list and filled in its order, so row positions
            // match the item order from the server.
            MimicItem[] items = new MimicItem[info.getItems().size()];
            int i = 0;
            for (ItemValue item : info.getItems()) {
                MimicItem mimicItem = new MimicItem();
                mimicItem.title = item.getLabel();
                mimicItem.objectName = item.getValue();
                mimicItem.type = item.getType();
                // Types 4 to 10 become header rows whose value is the action label, for example
                // type 6 shows the alarms label and opens AlarmsActivity on tap.
                switch (item.getType()) {
                    case 5:
                        mimicItem.header = true;
                        mimicItem.value = eventsLabel;
                        break;

                    case 6:
                        mimicItem.header = true;
                        mimicItem.value = alarmsLabel;
                        break;

                    case 7:
                        mimicItem.header = true;
                        mimicItem.value = trendLabel;
                        break;

                    case 4:
                        mimicItem.header = true;
                        mimicItem.value = controlLabel;
                        break;

                    case 9:
                        mimicItem.header = true;
                        mimicItem.value = statusLabel;
                        break;

                    case 10:
                        mimicItem.header = true;
                        mimicItem.value = browserLabel;
                        break;

                    case 8:
                        mimicItem.header = true;
                        mimicItem.value = mimicLabel;
                        break;

                    // Types 0 to 2 show the item's value string as it is.
                    case 0:
                    case 1:
                    case 2:
                        mimicItem.header = false;
                        mimicItem.value = item.getValue();
                        break;

                    // Type 3 shows the item's time as a relative time text rather than its value.
                    case 3:
                        mimicItem.header = false;
                        mimicItem.value = AppUtils.getRelativeTime(item.getTime(), this);
                        break;

                    default:
                        break;
                }
                items[i++] = mimicItem;
            }
            // Replaces the adapter's whole array; the previous rows are dropped.
            adapter.setItems(items);
        }
    }

    @Override
    protected void onSetupViews() {
        // populateViews reads these labels, so they must be set before it runs, including the call
        // from onCreate when a retained state is restored.
        eventsLabel = getResources().getString(R.string.label_events);
        alarmsLabel = getResources().getString(R.string.label_alarms);
        trendLabel = getResources().getString(R.string.label_trend);
        controlLabel = getResources().getString(R.string.label_control);
        statusLabel = getResources().getString(R.string.label_status);
        browserLabel = getResources().getString(R.string.label_browser);
        mimicLabel = getResources().getString(R.string.label_basic_mimic);
    }

    /**
     * The error text arrives under EXTRA_TEXT; when it is null no message is shown, but the base
     * class is still told of the failure.
     */
    @Override
    protected void onLoadError(Bundle resultData) {
        String text = resultData.getString(Intent.EXTRA_TEXT);
        if (text != null) {
            // A missing endpoint reached from a favourite means the saved object is gone, so the
            // user is asked to delete the favourite instead of just seeing a toast.
            if (text.startsWith("Endpoint not found")) {
                if (this.launchedAsFavourite) {
                    createRemoveFavouriteDialog().show();
                } else {
                    Toast.makeText(BasicMimicActivity.this,
                            getResources().getString(R.string.error_endpoint_not_found),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // Any other error text is turned into a user message by AppUtils.getErrorMessage.
                Toast.makeText(BasicMimicActivity.this, AppUtils.getErrorMessage(this, text),
                        Toast.LENGTH_LONG).show();
            }
        }
        super.onLoadError(resultData);
    }

    @Override
    protected void onDataLoaded(Bundle resultData) {
        // The ItemGroup is read as a parcelable under the BASIC_MIMIC_INFO key before the views
        // are rebuilt, and only then is the base class notified.
        this.info = resultData.getParcelable("com.sollenex.android.apps.mobilescada.extra.BASIC_MIMIC_INFO");
        populateViews();
        super.onDataLoaded(resultData);
    }

    @Override
    protected void onRefresh() {
        // The status receiver is attached before the service starts, so the result of this request
        // can reach onDataLoaded or onLoadError.
        Intent intent = new Intent("com.sollenex.android.apps.mobilescada.intent.GET_BASIC_MIMIC", null, this,
                SyncService.class);
        attachStatusReceiver(intent);
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", this.objectName);
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", this.scadaName);
        startService(intent);
    }

    @Override
    protected Object onRetainData() {
        // launchedAsFavourite is not saved here; onCreate reads it again from the intent extras on
        // each creation.
        SavedState savedState = new SavedState();
        savedState.objectName = this.objectName;
        savedState.scadaName = this.scadaName;
        savedState.info = this.info;
        savedState.uri = this.uri;
        savedState.favourite = this.favourite;
        return savedState;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_basic_mimic);
            actionBar.setIcon(R.drawable.app_logo);
        }
        AppPreferences preferences = AppPreferences.getInstance(this);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The data URI is taken from the intent even when extras are absent, and a retained state
        // can replace it below.
        this.uri = intent.getData();
        this.favourite = false;
        if (extras != null) {
            this.objectName = extras.getString("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME");
            this.scadaName = extras.getString("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
            this.launchedAsFavourite = extras.containsKey("com.sollenex.android.apps.mobilescada.extra.LAUNCH_AS_FAVOURITE");
        } else {
            this.launchedAsFavourite = false;
        }
        // The adapter starts with an empty array so the list can be shown before any data arrives.
        adapter = new MimicItemAdapter(this, R.id.basic_mimic_row, new MimicItem[0]);
        ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        // Retained state from a configuration change overrides the launch extras, including the
        // URI and the favourite flag, and its mimic is shown again.
        SavedState savedState = (SavedState) getRetainedData();
        if (savedState != null) {
            this.objectName = savedState.objectName;
            this.scadaName = savedState.scadaName;
            this.info = savedState.info;
            this.uri = savedState.uri;
            this.favourite = savedState.favourite;
            populateViews();
        }
        // The server name falls back to the system name in preferences when neither the extras nor
        // the retained state gave one; this runs after the restore so a retained name wins.
        if (TextUtils.isEmpty(this.scadaName)) {
            this.scadaName = preferences.getSystemName();
        }
        updateFavouriteMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_basic_mimic, menu);
        // Now that the item exists, it is brought in line with the state set during onCreate.
        this.favouriteItem = menu.findItem(R.id.enable_favourite_item);
        updateFavouriteMenu();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Stops SyncService when this screen is destroyed.
        stopService(new Intent(this, SyncService.class));
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Refresh and the favourite toggle are handled here; any other item goes to the base
        // class.
        if (id == R.id.refresh_item) {
            onRefresh();
        } else if (id == R.id.enable_favourite_item) {
            toggleFavourite();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Adding asks for a name first and stores the favourite only on confirm, while removing
     * happens at once with no prompt.
     */
    public void toggleFavourite() {
        if (!this.favourite) {
            // With more than one server the suggested name adds the server name, for example a
            // count of 2 gives the format string filled with objectName and scadaName, while a
            // count of 1 suggests objectName alone.
            int count = AppUtils.countServers(getContentResolver());
            String name = this.objectName;
            if (count > 1) {
                name = String.format(getResources().getString(R.string.format_favourite_name),
                        this.objectName, this.scadaName);
            }
            new TextInputDialog(this, confirmListener, cancelListener,
                    getResources().getString(R.string.title_confirm_favourite), name,
                    false).show();
        } else {
            FavoritesHelper.removeFavorite(getContentResolver(), this.uri);
            this.favourite = false;
            updateFavouriteMenu();
        }
    }

    /**
     * This holds what onCreate restores from getRetainedData in place of the intent extras, built
     * by onRetainData.
     */
    private static class SavedState {
        public String objectName;
        public String scadaName;
        public ItemGroup info;
        public Uri uri;
        public Boolean favourite;
    }

    /**
     * One list row: title is the item's label, value is the shown text, objectName is the item's
     * value and is used as the target for links, and type picks the row kind.
     */
    private static class MimicItem {
        public String title;
        public String value;
        public String objectName;
        public Boolean header;
        public int type;
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    static class RowHolder {
        TextView titleView;
        TextView valueView;
        ImageView iconView;
    }

    /**
     * Keeps its own array instead of the ArrayAdapter list, so getCount, getItem and getView are
     * overridden to read that array.
     */
    private static class MimicItemAdapter extends ArrayAdapter<MimicItem> {
        private final LayoutInflater inflater;
        private MimicItem[] items;

        public MimicItemAdapter(Context context, int id, MimicItem[] items) {
            super(context, id);
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public MimicItem getItem(int position) {
            // Positions at or past the end return null instead of throwing.
            if (position < items.length) {
                return this.items[position];
            } else {
                return null;
            }
        }

        public void setItems(MimicItem[] values) {
            this.items = values;
            // An empty array invalidates the list, while a non-empty one only notifies a change so
            // the list redraws its rows.
            if (values.length == 0) {
                notifyDataSetInvalidated();
            } else {
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return this.items.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowHolder holder;
            // A new row is inflated only when no recycled view is offered; otherwise its holder
            // comes from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.basic_mimic_list_item, parent, false);
                holder = new RowHolder();
                holder.titleView = convertView.findViewById(R.id.mimic_item_title);
                holder.valueView = convertView.findViewById(R.id.mimic_item_value);
                holder.iconView = convertView.findViewById(R.id.mimic_item_icon);
                convertView.setTag(holder);
            } else {
                holder = (RowHolder) convertView.getTag();
            }
            MimicItem item = this.items[position];
            holder.titleView.setText(item.title);
            holder.valueView.setText(item.value);
            // The icon marks link rows and is hidden on value rows, since recycled views may have
            // shown it before.
            holder.iconView.setVisibility(item.header ? View.VISIBLE : View.GONE);
            // Value rows are made clickable, so they take their own touches and the list's item
            // click listener fires for the link rows.
            convertView.setClickable(!item.header);
            return convertView;
        }
    }
}
