package com.sollenex.android.apps.mobilescada.ui;

import app.support.AppPreferences;
import app.support.AppUtils;
import app.support.AsyncQueryHelper;
import app.support.FavoritesHelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.provider.ScadaContract.Events;
import com.sollenex.android.apps.mobilescada.provider.ScadaContract.Servers;
import com.sollenex.android.apps.mobilescada.service.SyncService;
import com.sollenex.android.apps.mobilescada.ui.controls.TextInputDialog;

/**
 * An activity for viewing a list of events for a single server.
 * 
 * Local interfaces:
 *   {@link Columns}: Columns we need from {@link Events#contentUri} cursor.
 */
public class EventsActivity extends BaseLoaderActivity
	implements AsyncQueryHelper.QueryListener
{
	/**
	 * Group id given to every server entry in the servers submenu. onOptionsItemSelected uses it
	 * to tell server picks apart from other actions.
	 */
	private final int scadaGroupId = 1;

	private AsyncQueryHelper eventsQuery;

	private Menu menu;

	private MenuItem favouriteItem;

	private String[] projection;

	private boolean objectIsGroup;

	private boolean disableSystemSwitch;

	private boolean launchAsFavourite;

	private String objectName;

	private String scadaName;
	
	/**
	 * Server name in effect before a switch. onLoadError restores it and onLoadSuccess clears it,
	 * so it is null whenever no switch is pending.
	 */
	private String previousScadaName;

	private Uri uri;

	private boolean favourite;
	
	private AppPreferences settings;
	
	private interface Columns
	{
		/**
		 * Order matters: bindView reads source, message, event_time and foreground by index 1 to
		 * 4.
		 */
		public static final String[] PROJECTION= {
			"_id",
			"source",
			"message",
			"event_time",
			"foreground"
	    };
	}
	
	/**
	 * Data retained by the activity between instances, built by onRetainData.
	 */
	private static class EventExtras
	{
		/**
		 * Mirrors the fields that onCreate restores when retained data is present.
		 */
		public Uri uri;
		public String objectName;
		public String scadaName;
		public boolean objectIsGroup;
		public boolean favourite;
		public boolean disableSystemSwitch;
		public boolean launchAsFavourite;
	}
	
	/**
	 * Implements a list adapter for event lists.
	 */
	private class EventsAdapter extends CursorAdapter
	{
		public EventsAdapter(Context context)
		{
			// Starts without a cursor. onQueryResult supplies one through swapCursor.
			super(context, null);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			TextView sourceLabel= (TextView)view.findViewById(R.id.source);
			TextView messageLabel= (TextView)view.findViewById(R.id.message);
			TextView timeLabel= (TextView)view.findViewById(R.id.time);

			// Set the source, message and time values
			sourceLabel.setText(cursor.getString(1));
			messageLabel.setText(cursor.getString(2));
			timeLabel.setText(AppUtils.getRelativeTime(cursor.getLong(3), context));

			// Set the foreground color of the event
			int color= Color.BLACK;

			try {
				// A null or unparsable foreground value throws here and leaves the colour black.
				color= Color.parseColor(cursor.getString(4));
			} catch (Exception e) { }

			// A white foreground is replaced by black. Any other parsed colour is used as is.
			sourceLabel.setTextColor(Color.WHITE != color ? color : Color.BLACK);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			return getLayoutInflater().inflate(R.layout.event_item, parent, false);
		}
	}
	
	public EventsActivity()
	{
		super(R.layout.list_page);
	}

	/**
	 * Check whether an 'all servers' view of events is selected.
	 */
	private boolean isAllServersView()
	{
		// True only when switching is allowed, the URI is the system events URI and more than one
		// server exists.
		boolean isAllServers= false;
		
		// If we are on the event system view, and the state is not fixed
		if (!disableSystemSwitch && uri.compareTo(Events.contentUri) == 0)
		{
			//  If there is more than one server...
			isAllServers= AppUtils.countServers(getContentResolver()) > 1;
		}
		
		return isAllServers;
	}
	
	/**
	 * OnClickListener for YES button.
	 */
	private void onRemoveConfirmed(DialogInterface dialog, int which)
	{
		// Remove favourite and close activity
		removeFavourite();
	}

	/**
	 * OnClickListener for NO button.
	 */
	private void onRemoveCancelled(DialogInterface dialog, int which)
	{
		// Cancel the dialog and close activity
		dialog.cancel();
		// Declining removal also closes the activity. Only the positive button deletes the
		// favourite before closing.
		exitActivity();
	}
	
	private void exitActivity()
	{
		// Close this activity
		finish();
	}
	
	private AlertDialog createEndpointErrorDialog()
	{
		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		
		builder.setMessage(getResources().getString(R.string.event_remove_fave))
			.setCancelable(false)
			.setPositiveButton(getResources().getString(android.R.string.yes),
				(DialogInterface d, int id) -> onRemoveConfirmed(d, id))
			.setNegativeButton(getResources().getString(android.R.string.no),
				(DialogInterface d, int id) -> onRemoveCancelled(d, id));		
		
		return builder.create();
	}
		
	private static void ignoreDialogClick(DialogInterface dialog, int which)
	{
	}

	private void onPeriodSelected(DialogInterface dialog, int which)
	{
		// The chosen row of the event period array is stored as the period index, which
		// onRefreshRequested reads back through getEventPeriodMinutes.
		settings.setEventPeriodIndex(which);

		// Fetch events using selected period
		requestRefresh();
		// Must match the id 0 used by showDialog and onCreateDialog.
		dismissDialog(0);
	}
	
	private void onEventItemClick(AdapterView parent, View view, int position, long id)
	{
		// The list row id is the event _id, so this URI addresses that one event.
		Uri uri= Events.buildUri(id);
		startActivity(new Intent(Intent.ACTION_VIEW, uri, this, EventDetailActivity.class));
	}

	private void removeFavourite()
	{
		FavoritesHelper.removeFavorite(getContentResolver(), uri);

		// Now close the activity
		finish();
	}

	/**
	 * Set the Home icon depending on whether the all servers view is active.
	 */
	private void updateHomeIcon()
	{
		ActionBar actionBar= getSupportActionBar();
		
		if (actionBar != null)
		{
			if (isAllServersView())
				actionBar.setIcon(R.drawable.ic_action_globe);
			else
				actionBar.setIcon(R.drawable.ic_action_home);
		}
	}

	/**
	 * Render favourite item based on state.
	 */
	private void updateFavouriteIcon()
	{
		if (null == favouriteItem)
			return;

		// Without an object name there is nothing to save as a favourite, so the item is hidden.
		if (TextUtils.isEmpty(objectName))
		{
			// Cannot add.
			favouriteItem.setVisible(false);
		}
		else
		{
			// Can set or remove favourite.
			favouriteItem.setVisible(true);

			if (favourite)
				favouriteItem.setIcon(R.drawable.ic_action_favourite_filled);
			else
				favouriteItem.setIcon(R.drawable.ic_action_favourite);
		}
	}
	
	/**
	 * Listener for favourite name text input confirm.
	 */
	private TextInputDialog.TextEnteredListener saveListener= new TextInputDialog.TextEnteredListener()
	{
		@Override
		public void onTextEntered(String text)
		{
			// Set before the insert so the icon changes straight away.
			favourite= true;
			updateFavouriteIcon();
			FavoritesHelper.addFavorite(getContentResolver(), scadaName, uri, getResources().getString(R.string.group_event), text, objectName);
		}
	};

	/**
	 * Listener for favourite name text input cancel.
	 */
	private TextInputDialog.CancelListener cancelListener= new TextInputDialog.CancelListener()
	{
		@Override
		public void onCancel()
		{
			// Cancelling the name prompt leaves the object unmarked.
			favourite= false;
			updateFavouriteIcon();
		}
	};
	
	/**
	 * Show the choice dialog, to allow user to select time period of events.
	 */
	private void showPeriodDialog()
	{
		// onCreateDialog builds id 0 as the event period choice.
		showDialog(0);
	}
	
	/**
	 * Populate the servers submenu dynamically.
	 */
	private void populateServerMenu()
	{
		boolean hasServers;
		ContentResolver resolver= getApplicationContext().getContentResolver();

		// If there are servers then load the list.
		if (AppUtils.countServers(resolver) > 1)
			hasServers= true;
		else
			hasServers= false;

		// The servers submenu is shown only when more than one server exists.
		MenuItem serverItem= menu.findItem(R.id.ab_scada_name);
		serverItem.setVisible(hasServers);

		if (hasServers)
		{
			// Clear the servers submenu
			Menu serverMenu= serverItem.getSubMenu();
			serverMenu.clear();

			String[] columns= {"server_name"};
			Cursor cursor= resolver.query(Servers.contentUri, columns, null, null, "server_name COLLATE NOCASE ASC");

			if (cursor != null)
			{
				int index= 0;
				
				while (cursor.moveToNext())
				{
					String serverName= cursor.getString(0);
					
					// Skip the currently selected server
					if (serverName.compareToIgnoreCase(scadaName) != 0)
					{
						// Build menu item with data from Scada table
						serverMenu.add(scadaGroupId, R.id.ab_scada_name + index, index, serverName);
						index++;
					}
				}

				cursor.close();
			}
		}
	}
	
	/**
	 * Remove or add a favourite, depending on current state.
	 */
	public void toggleFavourite()
	{
		// Adding asks for a name first, and favourite becomes true only once a name is entered.
		// Removal takes effect at once.
		if (!favourite)
		{
			// Choose what to call this favourite.
			String hint;
			
			// If there is more than one server...
			if (AppUtils.countServers(getContentResolver()) > 1)
			{
				// Hint to be {server name}'s {object name}
				hint= String.format(getResources().getString(R.string.server_object_fave_hint), objectName, scadaName);
			}
			else
			{
				// Hint to be {object name} only
				hint= objectName;
			}

			TextInputDialog dialog= new TextInputDialog(this, saveListener, cancelListener, getResources().getString(R.string.alarm_fave_prompt), hint, false);
			dialog.show();
		}
		else
		{
			FavoritesHelper.removeFavorite(getContentResolver(), uri);
			favourite= false;
			updateFavouriteIcon();
		}
	}
	
	/**
	 * Acts only in the all-servers view and otherwise ignores the call. The old name is kept until
	 * the load reports success or failure.
	 */
	public void switchToServer(String newServerName)
	{
		// If we are on the system events view...
		if (isAllServersView())
		{
			// Store the name so we can go back
			previousScadaName= this.scadaName;
			
			// Switch the server
			this.uri= Events.contentUri;
			this.objectIsGroup= true;
			this.scadaName= newServerName;
			this.objectName= "";

			// Persisted so that onCreate can fall back to it when the system events view opens
			// without a server name.
			settings.setSystemName(newServerName);
			requestRefresh();
		}
	}

	@Override
	protected BaseAdapter createAdapter()
	{
		return new EventsAdapter(this);
	}

	@Override
	public void onQueryResult(int token, Object cookie, Cursor cursor)
	{
		swapCursor(cursor);
	}

	@Override
	protected void startQuery()
	{
		updateHomeIcon();
		// Events are filtered to the current server and listed newest first.
		eventsQuery.queryWithArgs(uri, projection, "server_name=?", new String[] { scadaName }, "event_time DESC");
	}

	@Override
	protected void onLoadError(Bundle extras)
	{
		// Restore the previous server name if a switch was pending
		if (previousScadaName != null)
		{
			// A failed switch puts the previous server back, so later queries, titles and launches
			// without a server name match the data already shown.
			this.scadaName= previousScadaName;
			previousScadaName= null;
			settings.setSystemName(this.scadaName);
		}

		updateHomeIcon();
		
		// Get the error message if any
		String message= extras.getString(Intent.EXTRA_TEXT);

		if (message != null)
		{
			// Removal is offered only on a favourite launch whose message starts with this prefix.
			// Every other error goes to a toast.
			if (launchAsFavourite && message.startsWith("Endpoint not found"))
			{
				// Offer to remove the non-existing favourite
				AlertDialog dialog= createEndpointErrorDialog();
				dialog.show();
			}
			else
			{
				// Otherwise show the error on a toast
				Toast.makeText(this, AppUtils.getErrorMessage(this, message), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onRefreshRequested()
	{
		Intent msg= new Intent("com.sollenex.android.apps.mobilescada.intent.GET_EVENTS", null, this, SyncService.class);
		attachStatusReceiver(msg);
		// Period, object and server travel as extras. A missing object name is sent as the empty
		// string set in onCreate.
		msg.putExtra("com.sollenex.android.apps.mobilescada.extra.PARAM_PERIOD", settings.getEventPeriodMinutes());
		msg.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", objectName);
		msg.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", scadaName);
		startService(msg);
	}

	@Override
	protected void onLoadSuccess(Bundle extras)
	{
		refreshIfNeeded();
		// The switch succeeded, so there is nothing to restore.
		previousScadaName= null;
	}

	@Override
	protected void onDataChanged()
	{
		// Favourite state is re-read from storage on every data change.
		favourite= FavoritesHelper.isFavorite(getContentResolver(), uri);
		updateFavouriteIcon();
		
		// If there is only one server then don't show server names
		boolean singleServer= AppUtils.countServers(getContentResolver()) <= 1;
		ActionBar actionBar= getSupportActionBar();
		
		if (actionBar != null)
		{
			// The title takes one of four forms: the server name appears only when more than one
			// server exists, the object name only when one is set.
			if (TextUtils.isEmpty(objectName) && singleServer)
				actionBar.setTitle(R.string.event_log_caption);				
			else if (TextUtils.isEmpty(objectName))
				actionBar.setTitle(String.format(getResources().getString(R.string.event_scada_format), scadaName));
			else if (singleServer)
				actionBar.setTitle(String.format(getResources().getString(R.string.event_object_format), objectName));
			else
				actionBar.setTitle(String.format(getResources().getString(R.string.event_object_scada_format), objectName, scadaName));
		}
	}

	@Override
	protected Object onRetainData()
	{
		EventExtras extras= new EventExtras();
		extras.uri= this.uri;
		extras.objectName= this.objectName;
		extras.scadaName= this.scadaName;
		extras.objectIsGroup= this.objectIsGroup;
		extras.favourite= this.favourite;
		extras.disableSystemSwitch= this.disableSystemSwitch;
		extras.launchAsFavourite= this.launchAsFavourite;
		return extras;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Setup the toolbar as a replacement for the action bar
		Toolbar tool= (Toolbar)findViewById(R.id.tb_toolbar);
		setSupportActionBar(tool);
		ActionBar actionBar= getSupportActionBar();

		// Set the logo for the Home button
		if (actionBar != null)
		{
			actionBar.setTitle(R.string.event_log_caption);			
			actionBar.setIcon(R.drawable.ic_action_home);
		}

		settings= AppPreferences.getInstance(this);
		projection= Columns.PROJECTION;
		eventsQuery= new AsyncQueryHelper(getContentResolver(), this);

		// If data was retained...
		EventExtras extras= (EventExtras)getRetainedData();

		if (extras != null)
		{
			this.uri= extras.uri;
			this.objectName= extras.objectName;
			this.scadaName= extras.scadaName;
			this.objectIsGroup= extras.objectIsGroup;
			this.favourite= extras.favourite;
			this.disableSystemSwitch= extras.disableSystemSwitch;
			this.launchAsFavourite= extras.launchAsFavourite;
		}
		else
		{
			Intent intent= getIntent();
			Bundle bundle= intent.getExtras();
			this.uri= intent.getData();

			if (bundle != null)
			{
				this.objectName= bundle.getString("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME");
				this.scadaName= bundle.getString("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
				this.objectIsGroup= bundle.getBoolean("com.sollenex.android.apps.mobilescada.extra.OBJECT_IS_GROUP");
				// These flags are set by the mere presence of their keys. The values are never
				// read.
				this.disableSystemSwitch= bundle.containsKey("com.sollenex.android.apps.mobilescada.extra.DISABLE_SYSTEM_SWITCH");
				this.launchAsFavourite= bundle.containsKey("com.sollenex.android.apps.mobilescada.extra.LAUNCH_AS_FAVOURITE");
			}
			else
			{
				this.disableSystemSwitch= false;
				this.launchAsFavourite= false;
			}

			// A fresh launch starts unmarked until onDataChanged reads the real state.
			this.favourite= false;
		}

		// Normalised to "" so later checks and extras never see null.
		if (TextUtils.isEmpty(this.objectName))
			this.objectName= "";

		// Only the system events URI falls back to the server name stored in settings.
		if (TextUtils.isEmpty(this.scadaName) && this.uri.compareTo(Events.contentUri) == 0)
			this.scadaName= settings.getSystemName();

		getListView().setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) ->
		{
			onEventItemClick(parent, view, position, id);
		});
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle)
	{
		Dialog dialog= null;

		// Only id 0 is known. Any other id gives null.
		if (id == 0)
			dialog= createPeriodChoiceDialog();

		return dialog;
	}

	private Dialog createPeriodChoiceDialog()
	{
		final CharSequence[] choiceList= getResources().getStringArray(R.array.event_period);
		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.event_period_prompt));
		builder.setNegativeButton(android.R.string.cancel, (DialogInterface dialog, int which) ->
		{
			ignoreDialogClick(dialog, which);
		});
		// Pre-selects the stored period. A pick applies at once, with no confirm button.
		builder.setSingleChoiceItems(choiceList, settings.getEventPeriodIndex(), (DialogInterface dialog, int which) ->
		{
			onPeriodSelected(dialog, which);	
		});
		return builder.create();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		this.menu= menu;
		MenuInflater inflater= getMenuInflater();
		inflater.inflate(R.menu.events, menu);

		// Cache the favourites item
		favouriteItem= menu.findItem(R.id.ab_fave_add);
		updateFavouriteIcon();

		// Populate the servers submenu
		populateServerMenu();
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle server list items
		if (item.getGroupId() == scadaGroupId)
		{
			String name= item.getTitle().toString();
			
			// Switch to the chosen server
			switchToServer(name);
			return true;
		}
		else
		{
			// Repopulate the server dynamically to reflect any changes
			populateServerMenu();
		}

		// Handle actionbar items
		int id= item.getItemId();

		if (id == R.id.ab_event_period)
		{
			showPeriodDialog();
			return true;
		}
		else if (id == R.id.ab_fave_add)
		{
			toggleFavourite();
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}
}
