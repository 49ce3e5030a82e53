/*
 * Shows the attribute status of one named object on one SCADA server by filling the hooks of
 * BaseLoaderActivity. The constructor gives the layout, createAdapter gives a StatusAdapter over
 * statusList, and onRefreshRequested sends a GET_OBJECT_STATUS request to SyncService with the
 * status receiver attached. onLoadSuccess and onLoadError handle the reply. statusList, objectUri
 * and the favourite flag are kept across recreation through SavedState. Favourites live in the
 * provider through FavoritesHelper, and isFavourite mirrors them to drive the icon of the menu
 * item with id action_refresh.
 */
package com.sollenex.android.apps.mobilescada.ui;

import app.model.Attribute;

import app.support.AppUtils;
import app.support.FavoritesHelper;
import app.support.ListFactory;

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
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.service.SyncService;
import com.sollenex.android.apps.mobilescada.ui.controls.TextInputDialog;

import java.util.ArrayList;

/**
 * Activity that displays the latest status of an object. A background load is
 * requested in {@code onCreate()} when none has been requested yet. On
 * successful completion of the load, the object status is displayed in a
 * ListView. On unsuccessful completion, an error message is displayed. The
 * user can add the object to or remove it from the favourites.
 */
public class ObjectStatusActivity extends BaseLoaderActivity {
    private TextView titleText;
    /**
     * The menu item used as the favourite toggle; it is null until onCreateOptionsMenu runs, which
     * is why updateFavouriteMenu returns early before that.
     */
    private MenuItem favouriteItem;
    private String objectName;
    private String scadaName;
    private ArrayList<Attribute> statusList;
    private Uri objectUri;
    private boolean isFavourite;
    /**
     * True when the launch intent merely contains the favourite extra key, whatever its value; it
     * changes how an endpoint-not-found error is handled.
     */
    private boolean launchedAsFavourite;

    public ObjectStatusActivity() {
        super(R.layout.activity_object_status);
    }

    @Override
    protected BaseAdapter createAdapter() {
        return new ObjectStatusActivity.StatusAdapter(this);
    }

    @Override
    protected void onViewsReady() {
        titleText = findViewById(R.id.object_status_title);
    }

    @Override
    protected void onRetainedDataRestored(Object retainedData) {
        Intent intent = getIntent();
        ObjectStatusActivity.SavedState savedState = (ObjectStatusActivity.SavedState) retainedData;

        if (savedState != null) {
            statusList = savedState.statusList;
            objectUri = savedState.objectUri;
            isFavourite = savedState.favourite;
        } else {
            statusList = ListFactory.newList();
            objectUri = intent.getData();
            isFavourite = false;
        }
    }

    @Override
    protected Object onRetainData() {
        ObjectStatusActivity.SavedState savedState = new ObjectStatusActivity.SavedState();
        savedState.statusList = statusList;
        savedState.objectUri = objectUri;
        savedState.favourite = isFavourite;
        return savedState;
    }

    @Override
    protected void onLoadError(Bundle resultData) {
        String errorMessage = resultData.getString(Intent.EXTRA_TEXT);

        if (errorMessage != null) {
            if (launchedAsFavourite && errorMessage.startsWith("Endpoint not found")) {
                createConfirmDialog().show();
            } else {
                Toast.makeText(this, AppUtils.getErrorMessage(this, errorMessage), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onLoadSuccess(Bundle resultData) {
        ArrayList<Attribute> list;
        list = resultData.getParcelableArrayList("com.sollenex.android.apps.mobilescada.extra.OBJECT_STATUS_LIST");
        if (list != null) {
            statusList = list;
        }

        showStatus();
    }

    @Override
    protected void onRefreshRequested() {
        Intent intent;
        intent = new Intent("com.sollenex.android.apps.mobilescada.intent.GET_OBJECT_STATUS", null, this, SyncService.class);
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", objectName);
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", scadaName);
        attachStatusReceiver(intent);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Bundle extras;

        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.status_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.view_object_status_title);
        }

        extras = getIntent().getExtras();
        if (extras != null) {
            objectName = extras.getString("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME");
            scadaName = extras.getString("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
            launchedAsFavourite = extras.containsKey("com.sollenex.android.apps.mobilescada.extra.LAUNCH_AS_FAVOURITE");
        } else {
            launchedAsFavourite = false;
        }

        // Both the status request and the favourite entry use scadaName, so without one a message
        // is shown and the activity finishes.
        if (scadaName == null || scadaName.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.favorite_missing_scada_name), Toast.LENGTH_LONG).show();
            finish();
        }

        // Has no effect on first creation, because favouriteItem is still null;
        // onCreateOptionsMenu calls it again once the item exists.
        updateFavouriteMenu();

        // A refresh is requested only once. When one was already requested and has loaded,
        // the retained status is shown instead.
        if (!isRefreshRequested()) {
            requestRefresh();
        } else if (hasLoaded()) {
            showStatus();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_fragment, menu);
        // The open action is hidden, and the item with id action_refresh becomes the favourite
        // toggle; onOptionsItemSelected routes that id to toggleFavourite.
        menu.findItem(R.id.action_open).setVisible(false);
        favouriteItem = menu.findItem(R.id.action_refresh);
        updateFavouriteMenu();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            toggleFavourite();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adding first asks for a label and saves only in the dialog's save listener, while removing
     * takes effect at once. With two or more servers the suggested label uses the multi format
     * with object and server name; with one server it is the object name alone.
     */
    public void toggleFavourite() {
        if (!isFavourite) {
            String labelText;
            String favouriteName;
            int serverCount = AppUtils.countServers(getContentResolver());
            if (serverCount > 1) {
                favouriteName = String.format(getResources().getString(R.string.hint_object_favorite_multi), objectName, scadaName);
            } else {
                favouriteName = objectName;
            }

            labelText = getResources().getString(R.string.hint_object_favorite);
            new TextInputDialog(this, saveListener, cancelListener, labelText, favouriteName, false).show();
        } else {
            FavoritesHelper.removeFavorite(getContentResolver(), objectUri);
            isFavourite = false;
            updateFavouriteMenu();
        }
    }

    /**
     * Static accessors the anonymous listeners use to read and update the activity's fields.
     */
    static String getObjectName(ObjectStatusActivity activity) {
        return activity.objectName;
    }

    static Uri getObjectUri(ObjectStatusActivity activity) {
        return activity.objectUri;
    }

    static String getScadaName(ObjectStatusActivity activity) {
        return activity.scadaName;
    }

    static void setFavourite(ObjectStatusActivity activity, boolean value) {
        activity.isFavourite = value;
    }

    static void updateFavouriteMenu(ObjectStatusActivity activity) {
        activity.updateFavouriteMenu();
    }

    /**
     * Stores the favourite under the entered label, together with the server name, object URI,
     * comment tag and object name, then sets the flag and the icon.
     */
    private TextInputDialog.TextEnteredListener saveListener = new TextInputDialog.TextEnteredListener() {
        @Override
        public void onTextEntered(String text) {
            FavoritesHelper.addFavorite(getContentResolver(), getScadaName(ObjectStatusActivity.this), getObjectUri(ObjectStatusActivity.this),
                    getResources().getString(R.string.tag_scada_object_comment), text, getObjectName(ObjectStatusActivity.this));
            setFavourite(ObjectStatusActivity.this, true);
            updateFavouriteMenu(ObjectStatusActivity.this);
        }
    };

    /**
     * Cancelling leaves the object a non-favourite and resets the icon to match.
     */
    private TextInputDialog.CancelListener cancelListener = new TextInputDialog.CancelListener() {
        @Override
        public void onCancel() {
            setFavourite(ObjectStatusActivity.this, false);
            updateFavouriteMenu(ObjectStatusActivity.this);
        }
    };

    private void closeActivity() {
        finish();
    }

    /**
     * The dialog cannot be cancelled by the back key, so the user must pick a button; Yes deletes
     * the favourite and No closes, and both end the activity.
     */
    private AlertDialog createConfirmDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setMessage(getResources().getString(R.string.hint_object_status_dlg_title))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(android.R.string.yes), (dialog, id) -> onConfirmYes(dialog, id))
                .setNegativeButton(getResources().getString(android.R.string.no), (dialog, id) -> onConfirmNo(dialog, id));
        return alertDialogBuilder.create();
    }

    private void onConfirmYes(DialogInterface dialog, int id) {
        deleteFavourite();
    }

    private void onConfirmNo(DialogInterface dialog, int id) {
        dialog.cancel();
        closeActivity();
    }

    private void deleteFavourite() {
        FavoritesHelper.removeFavorite(getContentResolver(), objectUri);
        finish();
    }

    /**
     * The item is hidden when objectName is null or empty; otherwise its icon shows the current
     * isFavourite value.
     */
    private void updateFavouriteMenu() {
        if (favouriteItem == null) {
            return;
        }
        if (TextUtils.isEmpty(objectName)) {
            favouriteItem.setVisible(false);
        } else {
            favouriteItem.setVisible(true);
            if (isFavourite) {
                favouriteItem.setIcon(R.drawable.ic_favorite);
            } else {
                favouriteItem.setIcon(R.drawable.ic_favorite_not);
            }
        }
    }

    /**
     * Re-reads the favourite state from the provider on every call, so the icon matches the stored
     * state. With two or more servers the title combines object and server name through
     * status_title; otherwise it is the object name alone.
     */
    private void showStatus() {
        String title;

        getAdapter().notifyDataSetChanged();
        isFavourite = FavoritesHelper.isFavorite(getContentResolver(), objectUri);
        updateFavouriteMenu();

        int serverCount;
        serverCount = AppUtils.countServers(getContentResolver());
        if (serverCount > 1) {
            title = String.format(getResources().getString(R.string.status_title), objectName, scadaName);
            titleText.setText(title);
        } else {
            titleText.setText(objectName);
        }

        findViewById(R.id.status_item_name).setVisibility(View.VISIBLE);
        findViewById(R.id.status_item_value).setVisibility(View.VISIBLE);
    }

    /**
     * Caches a row's two text views in its tag, so recycled rows skip findViewById.
     */
    static
    class ViewHolder {
        TextView nameView;
        TextView valueView;
    }

    private
    class StatusAdapter
            extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        public StatusAdapter(Context ctx) {
            context = ctx;
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return statusList.size();
        }

        /**
         * Returns the position rather than the Attribute; getView reads statusList directly.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Every row is disabled, so no row can be selected or clicked.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ObjectStatusActivity.ViewHolder holder;

            if (convertView == null) {
                try {
                    convertView = inflater.inflate(R.layout.list_status_item, parent, false);
                } catch (Exception e) {

                }
                if (convertView == null) {
                    return null;
                }

                holder = new ObjectStatusActivity.ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.status_item_name);
                holder.valueView = (TextView) convertView.findViewById(R.id.status_item_value);
                convertView.setTag(holder);
            } else {
                holder = (ObjectStatusActivity.ViewHolder) convertView.getTag();
            }

            holder.nameView.setText(statusList.get(position).getAttributeName());
            // Type 1 values are date/time values.
            if (statusList.get(position).getType() == 1) {
                String dateTime = AppUtils.formatDateTime(statusList.get(position).getValueLong(), context);
                holder.valueView.setText(dateTime);
            } else {
                holder.valueView.setText(statusList.get(position).getValue());
            }

            return convertView;
        }
    }

    static ArrayList getStatusList(ObjectStatusActivity activity) {
        return activity.statusList;
    }

    /**
     * Carries the state from onRetainData to onRetainedDataRestored.
     */
    private
    static class SavedState {
        public Uri objectUri;
        public ArrayList<Attribute> statusList;
        public boolean favourite;
    }
}
