/*
 * Shows one event as formatted text. When an OBJECT_NAME extra is present, a refresh first asks
 * SyncService for that object's events and calls refresh() once they are loaded; without it
 * refresh() is called directly, with no service request. onReady queries the intent's uri newest
 * first, and onQueryResult formats the first row.
 */
package com.sollenex.android.apps.mobilescada.ui;

import app.base.BaseSyncActivity;
import app.support.AppUtils;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.service.SyncService;

/**
 * One event's details: the event of the uri, or the latest event of an object for a "like" uri.
 */
public class EventDetailActivity extends BaseSyncActivity {

	/**
	 * Order matters: onQueryResult reads these by index, 0 source through 6 message, with
	 * event_time read as a long.
	 */
	private static final String[] COLUMNS = { "source", "event_time", "severity", "category", "area", "user",
			"message" };

	private TextView detailView;

	public EventDetailActivity() {
		super(R.layout.event_detail);
	}

	/** An object's latest event (eventslike/<name>) is fetched first, as the object's event list does. */
	@Override
	protected void onRefresh() {
		String objectName = getIntent().getStringExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME");
		if (objectName == null) {
			refresh();
			return;
		}
		Intent intent = new Intent("com.sollenex.android.apps.mobilescada.intent.GET_EVENTS", null, this,
				SyncService.class);
		attachStatusReceiver(intent);
		intent.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", objectName);
		intent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME",
				getIntent().getStringExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME"));
		startService(intent);
	}

	@Override
	protected void onDataLoaded(Bundle resultData) {
		refresh();
	}

	@Override
	protected void onSetupViews() {
		detailView = (TextView) findViewById(R.id.event_detail_text);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSupportActionBar((Toolbar) findViewById(R.id.event_detail_toolbar));
		getSupportActionBar().setTitle(R.string.event_detail_title);
	}

	@Override
	protected void onReady() {
		// Sorting by event_time descending makes the first row the latest event when the uri
		// matches several.
		getDataLoader().queryWithSortOrder(getIntent().getData(), COLUMNS, "event_time DESC");
	}

	@Override
	public void onQueryResult(int token, Object cookie, Cursor cursor) {
		// A null cursor leaves the text as it was.
		if (cursor == null) {
			return;
		}
		if (cursor.moveToFirst()) {
			detailView.setText(getString(R.string.event_detail_format, cursor.getString(0),
					AppUtils.formatDateTime(cursor.getLong(1), this), cursor.getString(2), cursor.getString(3),
					cursor.getString(4), cursor.getString(5), cursor.getString(6)));
		} else {
			detailView.setText(R.string.event_detail_none);
		}
		// The cursor handed to this callback is closed here once read.
		cursor.close();
	}
}
