/*
 * Lists one system's basic mimics in an expandable list: group rows come from the groups uri, and
 * a group's mimics are queried when it expands. The system comes from the SCADA_NAME extra, else
 * from the settings' system name. A refresh asks SyncService for the mimic list; once it is
 * loaded, onReady requeries the groups and swaps the adapter's cursor.
 */
package com.sollenex.android.apps.mobilescada.ui;

import app.base.BaseSyncActivity;
import app.support.AppUtils;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.Toast;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.provider.ScadaContract.Mimics;
import com.sollenex.android.apps.mobilescada.service.SyncService;

/**
 * The basic mimics of a server, in their groups. Picking one opens it in BasicMimicActivity.
 */
public class BasicMimicListActivity extends BaseSyncActivity implements ExpandableListView.OnChildClickListener {

	private String scadaName;
	private SimpleCursorTreeAdapter adapter;

	public BasicMimicListActivity() {
		super(R.layout.basic_mimic_list);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSupportActionBar(findViewById(R.id.mimic_list_toolbar));
		scadaName = getIntent().getStringExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
		if (scadaName == null) {
			// Falls back to the system chosen in the settings when the caller names none.
			scadaName = getSettings().getSystemName();
		}
		getSupportActionBar().setTitle(scadaName);
		// The adapter starts with no cursor; the groups arrive in onReady.
		adapter = new SimpleCursorTreeAdapter(this, null, R.layout.listitem_onetext, new String[] { "group_name" },
				new int[] { android.R.id.text1 }, R.layout.listitem_child, new String[] { "display_name" },
				new int[] { android.R.id.text1 }) {
			@Override
			protected Cursor getChildrenCursor(Cursor groupCursor) {
				// Column 1 of the group cursor is group_name, per the projection in onReady, and
				// both queries include _id for the cursor adapter; children are sorted ignoring
				// case, and full_name is their column 2 for onChildClick.
				return getContentResolver().query(Mimics.contentUri,
						new String[] { "_id", "display_name", "full_name" }, "group_name=? AND server_name=?",
						new String[] { groupCursor.getString(1), scadaName }, "display_name COLLATE NOCASE ASC");
			}
		};
		ExpandableListView list = findViewById(R.id.mimic_list);
		list.setAdapter(adapter);
		list.setOnChildClickListener(this);
	}

	@Override
	protected void onRefresh() {
		Intent intent = new Intent("com.sollenex.android.apps.mobilescada.intent.GET_BASIC_MIMIC_LIST", null, this,
				SyncService.class);
		attachStatusReceiver(intent);
		intent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", scadaName);
		startService(intent);
	}

	@Override
	protected void onReady() {
		// changeCursor closes the previous group cursor, so repeated loads do not leave cursors
		// open.
		adapter.changeCursor(getContentResolver().query(Mimics.groupsContentUri, new String[] { "_id", "group_name" },
				"server_name=?", new String[] { scadaName }, "group_name COLLATE NOCASE ASC"));
	}

	@Override
	protected void onDataLoaded(Bundle resultData) {
		// Requerying after a sync shows the rows it just stored.
		onReady();
	}

	@Override
	protected void onLoadError(Bundle resultData) {
		Toast.makeText(this, AppUtils.getErrorMessage(this, resultData.getString(Intent.EXTRA_TEXT)),
				Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Index 2 is full_name in the child projection.
		String fullName = adapter.getChild(groupPosition, childPosition).getString(2);
		Intent intent = new Intent(Intent.ACTION_VIEW, Mimics.buildFullUri(scadaName, fullName), this,
				BasicMimicActivity.class);
		intent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", scadaName);
		intent.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", fullName);
		startActivity(intent);
		return true;
	}
}
