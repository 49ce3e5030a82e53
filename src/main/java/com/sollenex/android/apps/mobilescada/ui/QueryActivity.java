/*
 * Shows one query's result table for a SCADA server and lets the user save or remove it as a
 * favourite. onCreate takes the object name, server name and content URI from the intent or from
 * retained state, then derives the column-definition and row URIs from the query id. When the base
 * class calls onReady, the column names and types are read first and the rows are queried only
 * afterwards, with loadingColumns telling onQueryResult which of the two cursors it has received.
 * onRefresh asks SyncService to fetch the query again, and onDataLoaded passes to the base class
 * before calling refresh.
 */
package com.sollenex.android.apps.mobilescada.ui;

import app.base.BaseSyncActivity;

import app.support.AppPreferences;
import app.support.AppUtils;
import app.support.FavoritesHelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.provider.ScadaContract;
import com.sollenex.android.apps.mobilescada.service.SyncService;
import com.sollenex.android.apps.mobilescada.ui.controls.CustomTableView;
import com.sollenex.android.apps.mobilescada.ui.controls.TextInputDialog;

public class QueryActivity extends BaseSyncActivity {
    private interface QueryColumns {
        /**
         * Read by index in onQueryResult: column 0 holds comma-separated, URI-encoded column names
         * and column 1 holds comma-separated numeric type codes.
         */
        String[] columnProjection = {"col_names", "col_types"};
    }

    /**
     * Retained across recreation, built by onRetainData. When present, it overrides the values
     * taken from the intent in onCreate.
     */
    private static class QueryState {
        public String scadaName;
        public boolean favourite;
        public String objectName;
        public Uri uri;
    }

    private String objectName;
    private String scadaName;
    private boolean launchAsFavourite;
    /**
     * Handed to the table view with every row set; taken from isLoading() once, in onCreate.
     */
    private boolean hasHeaders;
    private boolean favourite;
    /**
     * Null until onCreateOptionsMenu runs, which is why updateMenuIcon returns early before that.
     */
    private MenuItem favouriteItem;
    /**
     * Filled from the column-definition cursor, or set to null when that cursor had no row.
     */
    private String[] columnNames;
    private int[] columnTypes;

    private Uri columnsUri;
    /**
     * True from onReady until the column cursor is handled, so onQueryResult can tell the column
     * answer from the row answer.
     */
    private boolean loadingColumns;

    /**
     * Set to null in onCreate and passed unchanged to every row query.
     */
    private String[] projection;
    private Uri rowsUri;

    /**
     * Counts row queries made for the current column definition, reset to 1 before the first.
     */
    private int attempt;

    private AppPreferences settings;

    /**
     * Content URI of the query; it keys the favourite entry and supplies the query id.
     */
    private Uri uri;

    public QueryActivity() {
        super(R.layout.activity_query);
    }

    private void exit() {
        finish();
    }

    /**
     * Used when a favourite launch reports a missing endpoint. Yes removes the favourite and
     * finishes, No cancels and finishes as well, and setCancelable(false) keeps the back key from
     * dismissing it.
     */
    private AlertDialog createConfirmDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.remove_favourite))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(android.R.string.yes),
                        (dialogInterface, i) -> onConfirmDelete(dialogInterface, i))
                .setNegativeButton(getResources().getString(android.R.string.no),
                        (dialogInterface, i) -> onCancelDelete(dialogInterface, i));

        return builder.create();
    }

    private void onConfirmDelete(final DialogInterface dialog, final int id) {
        removeFavourite();
    }

    private void onCancelDelete(final DialogInterface dialog, final int id) {
        dialog.cancel();
        exit();
    }

    private void removeFavourite() {
        // Removes the entry keyed by uri, then closes the screen.
        FavoritesHelper.removeFavorite(getContentResolver(), uri); finish();
    }

    /**
     * Hides the favourite item when there is no object name, otherwise shows a filled or empty
     * heart according to favourite. Every change of favourite and the menu creation call this,
     * because the item may not exist yet.
     */
    private void updateMenuIcon() {
        if (favouriteItem == null) {
            return;
        }

        if (TextUtils.isEmpty(objectName)) {
            favouriteItem.setVisible(false);
        } else {
            favouriteItem.setVisible(true);

            if (favourite) {
                favouriteItem.setIcon(R.drawable.heart_filled);
            } else {
                favouriteItem.setIcon(R.drawable.heart_empty);
            }
        }
    }

    private TextInputDialog.TextEnteredListener saveListener = new TextInputDialog.TextEnteredListener() {
        @Override
        public void onTextEntered(final String text) {
            // Stores the favourite under the queries category with the user's label and the object
            // name, then shows the heart filled.
            FavoritesHelper.addFavorite(getContentResolver(), scadaName, uri,
                    getResources().getString(R.string.main_menu_dashboard_queries), text, objectName);
            favourite = true;
            updateMenuIcon();
        }
    };

    private TextInputDialog.CancelListener cancelListener = new TextInputDialog.CancelListener() {
        @Override
        public void onCancel() {
            // Cancelling the name dialog leaves the query unsaved, so the heart stays empty.
            favourite = false;
            updateMenuIcon();
        }
    };

    /**
     * A query that is not a favourite opens a name dialog prefilled with the object name alone
     * when at most one server exists, or with a text formatted from object and server name when
     * there are more. A favourite is removed at once, with no prompt.
     */
    public void toggleFavourite(){
        if (!favourite) {
            String prepopulateText;
            if (AppUtils.countServers(getContentResolver()) > 1) {
                prepopulateText = String.format(getResources().getString(R.string.favourites_query_prepopulate_multi), objectName, scadaName);
            } else {
                prepopulateText = objectName;
            }
            TextInputDialog dialog = new TextInputDialog(this, saveListener, cancelListener, getResources().getString(R.string.save_as_favorite), prepopulateText, false);
            dialog.show();
        } else {
            FavoritesHelper.removeFavorite(getContentResolver(), uri); favourite = false; updateMenuIcon();
        }
    }

    @Override
    protected void onReady() {
        // Re-reads the favourite state from the provider, replacing any retained value.
        favourite = FavoritesHelper.isFavorite(getContentResolver(), uri);
        updateMenuIcon();
        loadingColumns = true;
        getDataLoader().queryUri(columnsUri, QueryColumns.columnProjection);
    }

    @Override
    protected void onLoadError(final Bundle extras) {
        // Only a favourite launch whose error text starts with the endpoint-not-found prefix asks
        // to delete the favourite. Other texts become a long toast, a missing text shows nothing,
        // and the base class handling runs in every case.
        String error = extras.getString(Intent.EXTRA_TEXT);
        if (error != null) {
            if (launchAsFavourite && error.startsWith("Endpoint not found")) {
                createConfirmDialog().show();
            } else {
                Toast.makeText(this, AppUtils.getErrorMessage(this, error), Toast.LENGTH_LONG).show();
            }
        }
        super.onLoadError(extras);
    }

    @Override
    protected void onDataLoaded(Bundle data) {
        super.onDataLoaded(data);
        refresh();
    }

    @Override
    public void onQueryResult(int token, Object cookie, Cursor cursor) {
        if (loadingColumns) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Example: names "a,b%20c" and types "1,4" give columnNames {"a","b c"} and
                    // columnTypes {1,4}. Each type must parse as a byte or Byte.parseByte throws;
                    // the two arrays are sized separately, so their lengths can differ.
                    String[] strNames = cursor.getString(0).split(",");
                    String[] strTypes = cursor.getString(1).split(",");
                    columnNames = new String[strNames.length];
                    columnTypes = new int[strTypes.length];
                    for (int i = 0; i < strNames.length; ++i) {
                        columnNames[i] = Uri.decode(strNames[i]);
                    }
                    for (int i = 0; i < strTypes.length; ++i) {
                        columnTypes[i] = Byte.parseByte(strTypes[i]);
                    }
                } else {
                    columnNames = null;
                    columnTypes = null;
                }
                cursor.close();
            }

            // Clearing the flag before the second query routes its result to the row branch.
            loadingColumns = false;
            attempt = 1;
            getDataLoader().queryUri(rowsUri, projection);
        } else {
            if (cursor != null) {
                // The rows cursor must have exactly one column more than the declared types; for
                // example, 4 types need 5 cursor columns. Counting the first query, at most 3
                // queries are made before the error view is shown, also when no types were read.
                if (columnTypes != null && columnTypes.length == cursor.getColumnCount() - 1) {
                    ((CustomTableView)findViewById(R.id.table_query_table))
                            .setData(columnNames, columnTypes, cursor, hasHeaders);
                } else if (attempt < 3) {
                    // Rows do not match the column definition yet; query them again
                    ++attempt;
                    getDataLoader().queryUri(rowsUri, projection);
                } else {
                    ((CustomTableView)findViewById(R.id.table_query_table)).clearData();
                }

                cursor.close();
            }
        }
    }

    @Override
    protected void onRefresh() {
        // attachStatusReceiver runs before the extras are added and the service is started.
        final Intent intent = new Intent("com.sollenex.android.apps.mobilescada.intent.GET_QUERY", null,
                this, SyncService.class);
        attachStatusReceiver(intent);
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", objectName);
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", scadaName);
        startService(intent);
    }

    @Override
    protected Object onRetainData() {
        // Only identity and favourite state are kept; column and row data are read again after
        // recreation.
        final QueryState savedState = new QueryState();
        savedState.objectName = objectName;
        savedState.scadaName = scadaName;
        savedState.favourite = favourite;
        savedState.uri = uri;
        return savedState;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.query_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.app_name);
            actionBar.setIcon(R.drawable.ic_dashboard);
        }

        settings = AppPreferences.getInstance(this);
        favourite = false;

        final Intent i = getIntent();
        uri = i.getData();
        Bundle extras = i.getExtras();
        if (extras != null) {
            objectName = extras.getString("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME");
            scadaName = extras.getString("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
            launchAsFavourite = extras.containsKey("com.sollenex.android.apps.mobilescada.extra.LAUNCH_AS_FAVOURITE");
        } else {
            launchAsFavourite = false;
        }

        final QueryState savedState = (QueryState)getRetainedData();
        if (savedState != null) {
            objectName = savedState.objectName;
            scadaName = savedState.scadaName;
            favourite = savedState.favourite;
            uri = savedState.uri;
        }

        // With no server name and the generic queries content URI, the stored system name is used.
        if (TextUtils.isEmpty(scadaName) && (uri.compareTo(ScadaContract.Queries.contentUri) == 0)) {
            scadaName = settings.getSystemName();
        }

        // Both URIs come from the same id, so columns and rows describe the same query.
        final long queryId = ScadaContract.Queries.getQueryId(uri);
        projection = null;
        rowsUri = ScadaContract.Queries.buildDataUri(queryId);
        columnsUri = ScadaContract.Queries.buildQueryUri(queryId);

        hasHeaders = isLoading();
        updateMenuIcon();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.query_options, menu);
        favouriteItem = menu.findItem(R.id.qry_opt_favourite);
        updateMenuIcon();
        return true;
    }

    @Override
    protected void onDestroy() {
        stopService(new Intent(this, SyncService.class));
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.qry_opt_favourite) {
            toggleFavourite();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void updateViews() {
        ((TextView)findViewById(R.id.txt_query_query)).setText(objectName);
    }
}
