/*
 * Lists the stored queries of one SCADA server and opens QueryActivity for the row that is tapped.
 * The server name comes from the intent, is replaced by retained state when present, and falls
 * back to the stored system name when still empty. startQuery reads the Queries table filtered by
 * server_name through AsyncQueryHelper, and each result is swapped into the list adapter. When
 * more than one server exists, a submenu lists the other servers; picking one saves it as the
 * system name, requests a refresh from SyncService and remembers the previous name, so a failed
 * load switches back and a successful one forgets it.
 */
package com.sollenex.android.apps.mobilescada.ui;

import app.support.AsyncQueryHelper;
import app.support.AppPreferences;
import app.support.AppUtils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.provider.ScadaContract;
import com.sollenex.android.apps.mobilescada.service.SyncService;

public class QueryListActivity extends BaseLoaderActivity implements AsyncQueryHelper.QueryListener {
    private interface TableProjection {
        /**
         * Order matters: the adapter and the click handler read table_name at index 1 and
         * table_desc at index 2.
         */
        String[] columns = new String[] {
                "_id",
                "table_name",
                "table_desc",
        };
    }

    private class ListState {
        public String scadaName;
    }

    /**
     * Group id of the server items, used in onOptionsItemSelected to tell them from the inflated
     * menu items.
     */
    private final int scadaGroupId = 1;
    private Menu optionsMenu;

    private String[] projection;
    private String scadaName;
    /**
     * Server shown before the last switch; non-null only while that switch awaits its load result.
     */
    private String previousScadaName;

    private AsyncQueryHelper cursorLoader;

    private AppPreferences settings;

    public QueryListActivity() {
        super(R.layout.activity_query_list);
    }

    /**
     * With several servers the title names the current server and uses the computer icon;
     * otherwise it shows the generic queries title.
     */
    private void updateTitle() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            if (hasMultipleScadas()) {
                String title = String.format(getResources().getString(R.string.queries_list_title), scadaName);

                actionBar.setIcon(R.drawable.ic_computer);
                actionBar.setTitle(title);
            } else {
                actionBar.setIcon(R.drawable.ic_dashboard);
                actionBar.setTitle(getResources().getString(R.string.main_menu_dashboard_queries));
            }
        }
    }

    /**
     * Needs optionsMenu, so it works only after onCreateOptionsMenu. The submenu is rebuilt from
     * scratch on each call with every server except the current one, compared case-insensitively,
     * in name order. Example: servers Alpha, beta and Gamma with current "Beta" give Alpha (id
     * dxp_menu_scada+0, order 0) and Gamma (+1, order 1).
     */
    private void populateScadaMenu() {
        Context context = getApplicationContext();
        ContentResolver resolver = context.getContentResolver();
        boolean hasMultipleScadas = AppUtils.countServers(resolver) > 1;
        MenuItem item = optionsMenu.findItem(R.id.dxp_menu_scada);
        item.setVisible(hasMultipleScadas);

        if (hasMultipleScadas) {
            SubMenu subMenu = item.getSubMenu();
            subMenu.clear();
            final String[] columns = {"server_name"};
            Uri uri = ScadaContract.Servers.contentUri;
            Cursor cursor = resolver.query(uri, columns, null, null, "server_name COLLATE NOCASE ASC");

            if (cursor != null) {
                int index = 0;
                while (cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    if (name.compareToIgnoreCase(scadaName) != 0) {
                        subMenu.add(scadaGroupId, R.id.dxp_menu_scada + index, index, name);
                        ++index;
                    }
                }

                cursor.close();
            }
        }
    }

    private boolean hasMultipleScadas() {
        return (AppUtils.countServers(getContentResolver()) > 1);
    }

    @Override
    protected BaseAdapter createAdapter() {
        return new TableAdapter(this);
    }

    @Override
    public void onQueryResult(int token, Object cookie, Cursor cursor) {
        // The helper only runs the query list query, so each cursor goes straight to the adapter.
        swapCursor(cursor);
    }

    @Override
    protected void startQuery() {
        updateTitle();

        final Uri uri = ScadaContract.Queries.contentUri;
        // Shows only the current server's queries, with names sorted case-insensitively.
        cursorLoader.queryWithArgs(uri, projection, "server_name=?",
                new String[]{scadaName}, "table_name COLLATE NOCASE ASC");
    }

    @Override
    protected void onLoadError(final Bundle extras) {
        // A failed switch restores the previous server name, as the stored default system name and
        // in the server submenu.
        if (previousScadaName != null) {
            scadaName = previousScadaName;
            previousScadaName = null;
            settings.setSystemName(scadaName);
            populateScadaMenu();
        }

        refreshIfNeeded();
        Toast.makeText(this, AppUtils.getErrorMessage(this, extras.getString(Intent.EXTRA_TEXT)), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.dxp_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.app_name);
            actionBar.setIcon(R.drawable.ic_dashboard);
        }

        settings = AppPreferences.getInstance(this);
        this.projection = TableProjection.columns;
        cursorLoader = new AsyncQueryHelper(getContentResolver(), this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            scadaName = extras.getString("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
        }

        // Retained state wins over the intent; the stored system name is the fallback when both
        // leave the name empty.
        final ListState savedState = (ListState)getRetainedData();
        if (savedState != null) {
            scadaName = savedState.scadaName;
        }

        if (TextUtils.isEmpty(scadaName)) {
            scadaName = settings.getSystemName();
        }

        final ListView listView = getListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id builds the query URI, and the row's table_name is passed to
                // QueryActivity as the object name together with the current server.
                Cursor cursor = (Cursor)getAdapter().getItem(position);
                Uri uri = ScadaContract.Queries.buildQueryUri(id);
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri, listView.getContext(), QueryActivity.class);

                intent.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", cursor.getString(1));
                intent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", scadaName);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.query_list_options, menu);
        populateScadaMenu();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Server items switch the server; any other item also rebuilds the submenu before the base
        // class handles it.
        if (item.getGroupId() == scadaGroupId) {
            switchScada(item.getTitle().toString());
            populateScadaMenu();
            return true;
        } else {
            populateScadaMenu();
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onLoadSuccess(final Bundle extras) {
        refreshIfNeeded();
        // Clearing the previous name confirms the switch, so a later error does not revert it.
        previousScadaName = null;
    }

    @Override
    protected Object onRetainData() {
        ListState state = new ListState();
        state.scadaName = scadaName;
        return state;
    }

    @Override
    protected void onRefreshRequested() {
        // Asks SyncService to refresh the query list for the current server.
        Intent intent = new Intent("com.sollenex.android.apps.mobilescada.intent.QUERY_LIST", null,
                this, SyncService.class);
        attachStatusReceiver(intent);
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", scadaName);
        startService(intent);
    }

    public void switchScada(String scadaName) {
        // The old name is kept for onLoadError, and the new one is saved as the system name before
        // the refresh is requested.
        previousScadaName = this.scadaName;
        this.scadaName = scadaName;
        settings.setSystemName(scadaName);
        requestRefresh();
    }

    private class TableAdapter extends CursorAdapter {
        public TableAdapter(Context context) {
            // Starts without a cursor until onQueryResult swaps one in.
            super(context, null);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView textView = (TextView)view.findViewById(R.id.txt_query_name);
            TextView descView = (TextView)view.findViewById(R.id.txt_query_description);
            textView.setText(cursor.getString(1));
            descView.setText(cursor.getString(2));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            LayoutInflater inflater = getLayoutInflater();
            return inflater.inflate(R.layout.query_list_item, viewGroup, false);
        }
    }
}
