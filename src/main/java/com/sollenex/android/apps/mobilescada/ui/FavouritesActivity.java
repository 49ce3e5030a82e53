package com.sollenex.android.apps.mobilescada.ui;

import app.base.MenuActivity;

import app.support.AppUtils;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.provider.MobileScadaProvider;
import com.sollenex.android.apps.mobilescada.provider.ScadaContract.Favourites;
import com.sollenex.android.apps.mobilescada.ui.controls.MappedCursorTreeAdapter;

/**
 * An activity to display the groups and favourites in a tree view. 
 */
public class FavouritesActivity extends MenuActivity
	implements ExpandableListView.OnChildClickListener
{
	private static final String[] GROUP_PROJECTION= {
		"_id",
		"fave_type",
	};
	private static final String[] CHILD_PROJECTION= {
		"_id",
		"fave_name",
		"fave_uri",
		"object_name",
		"server_id",
	};
	
	private FavouritesQueryHandler queryHandler;
	private CursorTreeAdapter adapter;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode)
		{
		// Request code 1 is the PIN check started in onResume. Result 1 or 2 counts as passed;
		// anything else, including back, finishes the activity.
		case 1:
			// If the PIN check succeeded...
			if (resultCode == 1 || resultCode == 2)
				AppUtils.markRefreshed();
			else
				finish();
			break;
		}
	}
	
	/**
	 * Choose the display activity for child.
	 * 
	 * Extends: {@link ExpandableListView.OnChildClickListener#onChildClick(ExpandableListView, View, int, int, long)}
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		Cursor cursor= adapter.getChild(groupPosition, childPosition);
		// Indexes follow CHILD_PROJECTION: 2 is fave_uri, 3 is object_name and 4 is server_id.
		String objectName= cursor.getString(3);
		String scadaName= AppUtils.getServerNameById(getContentResolver(), cursor.getInt(4));
		Uri uri= Uri.parse(cursor.getString(2));
		// The target activity is chosen from the stored URI, so one list can open different kinds
		// of favourite.
		Class activity= MobileScadaProvider.getDisplayActivity(uri);

		// Create an intent to launch the relevant activity.
		Intent intent= new Intent(Intent.ACTION_VIEW, uri, this, activity);
		intent.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", objectName);
		intent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", scadaName);
		// Lets the opened screen offer to remove the favourite when its endpoint is no longer
		// found.
		intent.putExtra("com.sollenex.android.apps.mobilescada.extra.LAUNCH_AS_FAVOURITE", true);
		startActivity(intent);

		// The event was handled
		return true;
	}
	
	/**
	 * Create the activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fave_list_page);
		Toolbar tool= (Toolbar)findViewById(R.id.favourites_toolbar);
		setSupportActionBar(tool);
		ActionBar actionBar= getSupportActionBar();

		// Set the logo for the Home button
		if (actionBar != null)
		{
			actionBar.setTitle(R.string.fave_list_caption);
			actionBar.setIcon(R.drawable.ic_action_favourites);
		}

		adapter= new FavouritesAdapter(
			this,
			// Use single line group creator instead of default
			R.layout.listitem_onetext,
			R.layout.listitem_child,
			// Group field to show
			new String[] { "fave_type" },
			// Group layout item to use
			new int[] { android.R.id.text1 },
			// Child field to show
			new String[] { "fave_name" },
			// Child layout item to use
			new int[] { android.R.id.text1 });

		ExpandableListView view= (ExpandableListView)findViewById(R.id.favourites_list);
		view.setAdapter(adapter);
		view.setOnChildClickListener(this);

		// Handler for background queries
		queryHandler= new FavouritesQueryHandler(this, adapter);
	}

	/**
	 * Load the action bar.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater= getMenuInflater();
		inflater.inflate(R.menu.favourites, menu);
		return true;
	}

	/**
	 * Activity destroyed. 
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The group cursor is closed before the adapter is detached from it.
		Cursor cursor= adapter.getCursor();

		// If the adapter has a cursor...
		if (cursor != null)
			cursor.close();

		// Release reference to adapter, here and in the handler, which closes a late cursor
		adapter.changeCursor(null);
		adapter= null;
		queryHandler.adapter= null;
	}

	/**
	 * Handle a click on the Home button.
	 */
	public void onHomeClick(View v)
	{
		AppUtils.openHome(this);
	}
	
	/**
	 * Resume the activity. 
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		if (AppUtils.shouldRefresh(this))
		{
			// Invoke PIN code window
			Intent intent= new Intent(this, PinCheckActivity.class);
			startActivityForResult(intent, 1);
		}

		if (AppUtils.ensureServerConfigured(this))
		{
			finish();
		}

		// Start lengthy operation in a background thread
		queryHandler.startQuery(FavouritesQueryHandler.QUERY_GROUP, null,
			Favourites.typesContentUri,
			GROUP_PROJECTION,
			null, null, "fave_type ASC");
		adapter.notifyDataSetChanged();
	}

	private static final class FavouritesQueryHandler extends AsyncQueryHandler
	{
		public static final int QUERY_GROUP= 0;
		public static final int QUERY_CHILD= 1;
		
		private CursorTreeAdapter adapter;

		public FavouritesQueryHandler(Context context, CursorTreeAdapter adapter)
		{
			super(context.getContentResolver());
			this.adapter= adapter;
		}

		/**
		 * The token separates group results from child results. For children, the cookie is the
		 * group position passed in getChildrenCursor. Null cursors are dropped, and a cursor that
		 * arrives after the adapter was released is closed.
		 */
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor)
		{
			// If the adapter has not been released...
			if (adapter != null && cursor != null)
			{
				switch (token)
				{
				case QUERY_GROUP:
					adapter.setGroupCursor(cursor);
					break;
				case QUERY_CHILD:
					int position= (Integer)cookie;
					adapter.setChildrenCursor(position, cursor);
					break;
				}
			}
			else if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Binds a query to the group and child items.
	 */
	public class FavouritesAdapter extends MappedCursorTreeAdapter
	{
		public FavouritesAdapter(Context context, int groupLayout,
				int childLayout, String[] groupFrom, int[] groupTo,
				String[] childFrom, int[] childTo)
		{
			super(context, null, groupLayout, groupFrom, groupTo, childLayout,
				childFrom, childTo);
		}
		
		/**
		 * Query Favourites.contentUri for all children.
		 * 
		 * Overrides: {@link CursorTreeAdapter#getChildrenCursor(Cursor)}
		 */
		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor)
		{
			// Column 1 of GROUP_PROJECTION is fave_type, which selects the children. Null is
			// returned at once, and the children arrive later through onQueryComplete, keyed by
			// this group's position.
			String[] args= { groupCursor.getString(1) };
			// Start lengthy operation in a background thread
			queryHandler.startQuery(FavouritesQueryHandler.QUERY_CHILD,
				groupCursor.getPosition(),
				Favourites.contentUri,
				CHILD_PROJECTION,
				"fave_type=?", args, "fave_name COLLATE NOCASE ASC");
			// Set cursor to null. Setup handled by query handler.
			return null;
		}
	}
}
