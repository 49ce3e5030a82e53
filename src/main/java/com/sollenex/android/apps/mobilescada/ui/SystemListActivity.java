/*
 * Shows the configured servers, sorted by name without regard to case, on top of
 * BaseLoaderActivity. Because the constructor turns auto refresh off, each resume marks the data
 * as loaded and calls startQuery, which runs an asynchronous query; onQueryResult then puts the
 * returned cursor into the list adapter. Tapping a row opens the detail screen for that row's id,
 * and the add menu item opens the server lookup screen.
 */
package com.sollenex.android.apps.mobilescada.ui;

import app.model.TextFlag;

import app.support.AppUtils;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.provider.ScadaContract;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

/**
 * Shows the list of configured servers.
 */
public class SystemListActivity extends BaseLoaderActivity
{

    public SystemListActivity()
    {
        // False means no sync is requested; onResume re-queries the local servers on every resume
        // instead.
        super(2131492915, false);
    }

    /**
     * Opens server lookup screen.
     */
    private void openFindServer()
    {
        Intent intent = new Intent(this, FindServerActivity.class);
        TextFlag flag = AppUtils.getAuthState(this);
        // With no saved auth state, the lookup screen opens without a prefilled host or
        // certificate flag.
        if (flag != null) {
            intent.putExtra("com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS", flag.text);
            intent.putExtra("com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT", flag.enabled);
        }
        startActivity(intent);
    }

    /**
     * Opens server details activity.
     */
    private void onItemClicked(AdapterView parent, View view, int position, long id)
    {
        // The id comes from the cursor's _id column, which CursorAdapter reads as the row id.
        Uri uri = ScadaContract.Servers.buildUri(id);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri, this, SystemDetailActivity.class);
        startActivity(intent);
    }

    @Override
    protected CursorAdapter createAdapter()
    {
        return new ServerListAdapter(this);
    }

    @Override
    public void onQueryResult(int queryId, Object cookie, Cursor cursor)
    {
        // changeCursor closes the previous cursor, so each new query result replaces the old one
        // without leaking it.
        swapCursor(cursor);
    }

    @Override
    protected void startQuery()
    {
        getQueryHelper().queryWithSortOrder(
                ScadaContract.Servers.contentUri,
                ServerListColumns.PROJECTION,
                "server_name COLLATE NOCASE ASC");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(2131296607);
        this.setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
        if (null != actionBar)
        {
            actionBar.setTitle(2131820889);
        }

        // The list view is assigned in the base onCreate, so the listener can only be set after
        // super.onCreate.
        getListView().setOnItemClickListener(
                (parent, view, position, id) -> onItemClicked(parent, view, position, id));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(2131558413, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (R.id.menuAdd == id)
        {
            openFindServer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private interface ServerListColumns
    {
        /**
         * CursorAdapter needs a column named _id, so it stays in the projection.
         */
        String[] PROJECTION = {"_id",
                "server_name"};
    }

    private class ServerListAdapter extends CursorAdapter
    {
        public ServerListAdapter(Context context)
        {
            // A null cursor leaves the list empty until the first query result arrives.
            super(context, null);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            TextView serverName = view.findViewById(R.id.server_name);
            // PROJECTION.length - 1 is 1, the server_name column; adding a column to the end would
            // change the text shown.
            serverName.setText(cursor.getString(ServerListColumns.PROJECTION.length - 1));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            LayoutInflater inflater = SystemListActivity.this.getLayoutInflater();
            return inflater.inflate(2131492933, parent, false);
        }
    }
}
