/*
 * Browses the object tree of one SCADA server: it lists the children of the current object from
 * the content provider, lets the user drill into groups, and starts SyncService for syncs, device
 * refreshes and alarm changes. A group tap or logical-children jump stores the current name and
 * URI in previousName and previousUri, then asks for a refresh. onLoadSuccess pushes those onto
 * the paired back stacks, and onLoadError drops them and undoes a pending server switch. The
 * refreshPending, disableAlarmPending and enableAlarmPending flags tell the load hooks whether a
 * callback belongs to a service action, which gets a progress dialog, or to navigation. startQuery
 * runs the list query through AsyncQueryHelper, and onQueryResult hands the cursor to the adapter.
 * onRetainData packs navigation state, back stacks and status receiver into SavedState, and
 * onCreate restores it on recreation.
 */
package com.sollenex.android.apps.mobilescada.ui;

import app.model.StringTriple;

import app.support.AppPreferences;
import app.support.AppUtils;
import app.support.AsyncQueryHelper;
import app.support.ContentIds;
import app.support.FavoritesHelper;
import app.support.IconCache;
import app.support.StatusReceiver;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.provider.ScadaContract;
import com.sollenex.android.apps.mobilescada.service.SyncService;
import com.sollenex.android.apps.mobilescada.ui.controls.ActionItem;
import com.sollenex.android.apps.mobilescada.ui.controls.DurationPickerDialog;
import com.sollenex.android.apps.mobilescada.ui.controls.QuickActionPopup;
import com.sollenex.android.apps.mobilescada.ui.controls.TextInputDialog;

import java.util.Stack;

/**
 * Implements the query listener so the AsyncQueryHelper created in onCreate delivers finished list
 * queries to onQueryResult.
 */
public class BrowserActivity extends BaseLoaderActivity implements AsyncQueryHelper.QueryListener {
    /**
     * Binds rows of the Projection columns to item views, and remembers one child full name to
     * highlight when a query result arrives.
     */
    private class ObjectListAdapter extends CursorAdapter {

        /**
         * Full name of the child to select after a query; the empty string means no search is
         * made.
         */
        protected String filter = "";

        /**
         * Row index found by the last search, or -1 when there was no filter or no match.
         */
        protected int matchPosition = -1 ;
        public ObjectListAdapter(Context context) {
            super(context, null);
        }

        /**
         * Searches forward from the cursor's current position with moveToNext, so a fresh cursor
         * is scanned from row 0, and compares full names with case-sensitive equals. The cursor is
         * left on the matched row, or past the last row if nothing matched. For example, with
         * filter "Plant.Pump2" and full names "Plant.Pump1", "Plant.Pump2", the method returns 1.
         */
        public int findMatchPosition(Cursor c) {
            matchPosition = -1 ;
            if (!filter.isEmpty()) {
                while(c.moveToNext()) {
                    String s = c.getString(Projection.ObjectFullName_Index);
                    if (s!= null && s.equals(filter)) {
                        matchPosition = c.getPosition() ;
                        break;
                    }
                }
            }
            return matchPosition ;
        }
        /**
         * A null filter is stored as the empty string so findMatchPosition can call isEmpty
         * without a null check; any earlier match is forgotten.
         */
        public void setFilter(String filter) {
            if (filter != null) this.filter = filter;
            else this.filter = "" ;
            matchPosition = -1 ;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Shows the object name, not the full name, and asks IconCache for an icon keyed by
            // server and object type, passing the group or object default bitmap according to the
            // isGroup column.
            TextView text = view.findViewById(R.id.ItemName) ;
            ImageView img = view.findViewById(R.id.ItemImage) ;
            
            text.setText(cursor.getString(Projection.ObjectName_Index));
            String iconName = cursor.getString(Projection.ObjectType_Index);
            
            if (cursor.getInt(Projection.ObjectIsGroup_Index) > 0) {
                img.setImageBitmap(IconCache.getIcon(context, scadaName, iconName, groupIcon, statusReceiver));
            }
            else {
                img.setImageBitmap(IconCache.getIcon(context, scadaName, iconName, objectIcon, statusReceiver));
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return getLayoutInflater().inflate(R.layout.item_status, parent, false);
        }
    }



    /**
     * Column names and their positions used by every cursor read in this activity; each index
     * constant must match the position of its name in the projection array, so reordering one
     * means updating the other.
     */
    private static interface Projection {
      
        static final String[] projection = {
                BaseColumns._ID, // 0
                "full_name",// 1
                "object_name", // 2
                "object_type", // 3
                "isGroup", // 4
                "refresh", // 5
                "historicTrend", // 6
                "configureAlarms", // 7
                "alarmsEnabled", // 8
                "child_descr", // 9
                "controlsAllowed", // 10
                "mobile_help" // 11
                
        };

        /**
         * Each index equals the position of its column in the projection array above; for example,
         * full_name is entry 1.
         */
        static final int ObjectID_Index = 0;
        static final int ObjectFullName_Index = 1;
        static final int ObjectName_Index = 2;
        static final int ObjectType_Index = 3;
        static final int ObjectIsGroup_Index = 4;
        static final int ObjectCanRefreshDevice_Index = 5;
        static final int ObjectHistoricTrendAttached_Index = 6;
        static final int ObjectConfigureAlarmsForMobile_Index = 7;
        static final int ObjectAlarmsEnabled_Index = 8;
        static final int ObjectDescrPattern_Index = 9 ;
        static final int ObjectControlsAllowed_Index = 10 ;
        static final int ObjectHelpUrl_Index = 11;
    };

    /**
     * The state, built by onRetainData, that onCreate restores from getRetainedData instead of
     * rereading the launch intent. It includes the back stacks and the status receiver, so
     * navigation history and the receiver carry over.
     */
    private static class SavedState {
        public String scadaName;
        public Uri objectUri;
        public Stack<String> backNames;
        public Stack<Uri> backUris;
        public Uri previousUri;
        public String previousName, objectName;
        /**
         * These two flags are private and are read through the static helpers below, while the
         * other fields are read directly.
         */
        private boolean favourite, launchedAsFavourite;
        public boolean disableSystemSwitch;
        public StatusReceiver statusReceiver;

        static boolean isFavourite(SavedState saved) {
            return saved.favourite;
        }

        static boolean isLaunchedAsFavourite(SavedState saved) {
            return saved.launchedAsFavourite;
        }
    }
    private AppPreferences appPreferences ;
    private AsyncQueryHelper queryHelper ;
    private String[] projection ;
    /**
     * backNames and backUris form one history: every push and every pop touches both, so entry i
     * of each stack describes the same earlier object.
     */
    private Stack<String> backNames ;
    private Stack<Uri> backUris ;
    private String scadaName ;
    /**
     * At most one of the three pending flags is acted on per load callback, checked in the order
     * disable, enable, refresh; each dismiss method clears its own flag.
     */
    private boolean refreshPending ;
    private boolean disableAlarmPending ;
    private boolean enableAlarmPending ;
    private Uri objectUri ;
    private boolean logical ;
    /**
     * Navigation that is still pending. It is set before a refresh and pushed onto the back stacks
     * only when the load succeeds.
     */
    private String previousName ;
    /**
     * Server that was active before switchToServer, kept so onLoadError can restore it; it is
     * cleared once a load succeeds.
     */
    private String previousScadaName ;
    private Uri previousUri ;
    private String objectName ;
    private TextView titleText ;
    private ProgressDialog progressDialog ;
    private MenuItem favouriteItem;
    private boolean launchedAsFavourite ;
    private boolean isFavourite ;
    private Bitmap objectIcon ;
    private Bitmap groupIcon ;
    private StatusReceiver statusReceiver ;
    private Menu menu ;
    /**
     * Menu group id given to every server entry, so onOptionsItemSelected can tell those entries
     * from the fixed options.
     */
    private final int serverGroupId = 1 ;
    /**
     * Loaded from server settings in loadAlarmOptions. A value above 0 shows the alarm disable and
     * enable actions, and exactly 3 makes disabling ask for a duration first.
     */
    private int alarmDisableOpt = 0 ; 
    /**
     * Initial and maximum durations handed to the duration picker when alarmDisableOpt is 3.
     */
    private int alarmDisableDuration = 0 ; 
    private int alarmDisableMaxDuration = 0 ;
    private boolean disableSystemSwitch ;

    private MenuItem searchItem;

    public BrowserActivity() {
        super(R.layout.activity_browser);
    }
    
    /**
     * Called when the user confirms a favourite name. The icon is switched on first, and the
     * favourite is then stored with the entered name and the current server, URI and object name.
     */
    private final TextInputDialog.TextEnteredListener textEnteredListener = new TextInputDialog.TextEnteredListener() {

        @Override
        public void onTextEntered(String name) {
            isFavourite = true ;
            
            updateFavouriteIcon() ;
            
            FavoritesHelper.addFavorite(getContentResolver(),
                    BrowserActivity.this.scadaName, BrowserActivity.this.objectUri,
                    getResources().getString(R.string.text_system), name, objectName);     
        }
    };

    /**
     * Cancelling the name dialog leaves the object as not a favourite and resets the icon.
     */
    private final TextInputDialog.CancelListener cancelListener = new TextInputDialog.CancelListener() {

        @Override
        public void onCancel() {
            isFavourite = false ;
            updateFavouriteIcon() ;
        }
    }; 
    
    
    /**
     * Update the home icon depending on whether the server can be switched
     */
    private void updateHomeIcon()
    {
       // The action bar may be absent, so the icon is set only when it exists; the multi-server
       // icon follows canSwitchServer.
       final ActionBar actionBar = this.getSupportActionBar();
       if (actionBar != null)
       {
           if (this.canSwitchServer())
           {               
               actionBar.setIcon(R.drawable.ic_home_multi_server);
           }
           else
           {
               actionBar.setIcon(R.drawable.ic_home_single_server);
           }
       }
    }

    // Duration has changed
    private final DurationPickerDialog.DurationSetListener durationSetListener = new DurationPickerDialog.DurationSetListener() {

        // Uses the server and object names the picker hands back, which disableAlarm supplied when
        // creating it. The pending flag is set before startService so the load callbacks show and
        // dismiss the disable progress.
        @Override
        public void onDurationSet(String scadaName, String objectName, long period) {
            disableAlarmPending = true ;
            
            Intent service = new Intent(BrowserActivity.this, SyncService.class);
            service.setAction("com.sollenex.android.apps.mobilescada.intent.DISABLE_ALARM") ;            
            service.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", scadaName);            
            service.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", objectName);
            service.putExtra("com.sollenex.android.apps.mobilescada.extra.PARAM_PERIOD", period);
            attachStatusReceiver(service);
            startService(service) ;
        }
    };

    /**
     * Routes status receiver results to onStatusResult. onCreate attaches it to the receiver,
     * whether that receiver is new or retained.
     */
    private final StatusReceiver.ResultListener resultListener =
            (resultCode, resultData) -> onStatusResult(resultCode, resultData);


    /**
     * Update the favourite icon based on whether this is a favourite object
     */
    private void updateFavouriteIcon()
    {
       // The menu item exists only after onCreateOptionsMenu, so calls made earlier return here
       // and onCreateOptionsMenu calls again later. The item is hidden at the unnamed root, for
       // example after switchToServer sets objectName to "".
       if (this.favouriteItem == null)
           return; // not created yet
       if (TextUtils.isEmpty(this.objectName))
           this.favouriteItem.setVisible(false);
       else
       {
           this.favouriteItem.setVisible(true);
           if (this.isFavourite)
               this.favouriteItem.setIcon(R.drawable.ic_fav_on);
           else
               this.favouriteItem.setIcon(R.drawable.ic_fav_off);
       }       
    }

    /**
     * Update the search item based on whether the current scada supports search
     */
    private void updateSearchItem()
    {
        if (this.searchItem == null)
            return; // item not created yet

        // Search is offered only for servers SearchDatabaseActivity accepts, and is checked again
        // after each server switch.
        boolean show = SearchDatabaseActivity.isCompatibleScada(this.scadaName);
        this.searchItem.setVisible(show);
    }

    /**
     * Rebuilds the server submenu with every server except the current one, sorted
     * case-insensitively. Entries get ids option_server plus a running index, and their titles are
     * the server names. For example, with servers Alpha, beta and Gamma and current server BETA,
     * the method adds Alpha at index 0 and Gamma at index 1. this.menu must already be set by
     * onCreateOptionsMenu.
     */
    private void populateServerMenu()
    {
        Context context = this.getApplicationContext();
        ContentResolver contentResolver = context.getContentResolver();
        int count = AppUtils.countServers(contentResolver);
        
        // The submenu is shown only when there are at least two servers; with one server there is
        // nothing to switch to.
        boolean showServerItem = (count > 1);
               
        MenuItem menuitem = this.menu.findItem(R.id.option_server);
        menuitem.setVisible(showServerItem);
       
        if (showServerItem)
        {        
            Menu serverMenu = menuitem.getSubMenu();
            // Cleared first because onOptionsItemSelected calls this method again on each
            // selection, and old entries would otherwise be listed twice.
            serverMenu.clear();

            String[] projection = { "server_name" };
            Cursor c = contentResolver.query(ScadaContract.Servers.contentUri, projection,
                    null, null, "server_name COLLATE NOCASE ASC");
            int index = 0;
            if (c != null)
            {
                while (c.moveToNext())
                {
                    String serverName = c.getString(0);
                    // The current server is skipped even if its stored name differs only in letter
                    // case.
                    if (serverName.compareToIgnoreCase(this.scadaName) != 0)
                    {
                        serverMenu.add(this.serverGroupId, R.id.option_server + index, index, serverName);
                        index++;
                    }
                }
                c.close();
            }
        }
    }

    /**
     * A launch extra can forbid switching. Otherwise switching is allowed whenever more than one
     * server is stored, counted again on every call.
     */
    private boolean canSwitchServer()
    {
        if (this.disableSystemSwitch)
            return false;
        else
        {
            int count = AppUtils.countServers(this.getContentResolver());        
            return count > 1;
        }        
    }

    private void finishActivity() {
        finish() ;
    }
    /**
     * Not cancelable, so the user must answer. Yes removes the favourite and finishes; No cancels
     * the dialog and finishes, so the activity closes either way.
     */
    private AlertDialog createEndpointDialog() {
    
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                BrowserActivity.this);
        
        builder.setMessage(getResources().getString(R.string.text_endpoint_not_found_remove))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(android.R.string.yes),
                        (dialog, id) -> {
                           onRemoveConfirmed(dialog, id) ;
                        })
                .setNegativeButton(getResources().getString(android.R.string.no),
                        (dialog, id) -> {
                            onRemoveCancelled(dialog, id) ;
                        });

        return builder.create();
    }   
    
    /**
     * Reads the alarm-disable options from the server settings fetched with argument 0; they fix
     * which alarm actions showObjectMenu offers.
     */
    private void loadAlarmOptions() {
        ContentValues values = AppUtils.getServerSettings(getContentResolver(), 0) ;
        alarmDisableOpt  = values.getAsInteger("alarmDisableOpt") ;
        alarmDisableDuration = values.getAsInteger("alarmDisableDuration") ;
        alarmDisableMaxDuration  = values.getAsInteger("alarmDisableMaxDuration") ;
    }
    
    private void onRemoveConfirmed(DialogInterface dialog, int id) {
        removeFavouriteAndFinish() ;
    }
    
    private void onRemoveCancelled(DialogInterface dialog, int id) {
        dialog.cancel();
        finishActivity() ;
    }
    /**
     * Notifies the adapter so visible rows are bound again, which calls bindView and IconCache
     * again; no new query is started here.
     */
    private void onStatusResult(int resultCode, Bundle resultData) {        
        // A sync has been performed
        getAdapter().notifyDataSetChanged() ;
    }
      
    private boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
          return showItemMenu(view, position);
    }

    /**
     * Display objects open a mimic, groups are entered in place, and other objects open the status
     * screen. The type test runs first, so a display object that is also a group opens its mimic.
     */
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              
        Cursor c = (Cursor) getAdapter().getItem(position);
        String name = c.getString(Projection.ObjectFullName_Index);
        boolean isGroup = (c.getInt(Projection.ObjectIsGroup_Index) == 1) ? true : false;
        String objectType = c.getString(Projection.ObjectType_Index) ;      
           
        // The type names are compared ignoring case, so "cmobiledisplay" matches as well.
        if (objectType.equalsIgnoreCase("CCSMobileDisplay") ||
            objectType.equalsIgnoreCase("CMobileDisplay")) {
            
            Uri uri = ScadaContract.Mimics.buildFullUri(this.scadaName, name);
            Intent goMimic = new Intent(Intent.ACTION_VIEW, uri, this, BasicMimicActivity.class);
            goMimic.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", name);
            goMimic.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", this.scadaName);
            startActivity(goMimic);          
        
        }
        else if (isGroup) {
            long objectId = c.getLong(Projection.ObjectID_Index) ;
            // The current object is kept as the pending back entry before objectName and objectUri
            // are overwritten; onLoadSuccess pushes it and onLoadError drops it.
            previousUri = objectUri;
            previousName = objectName;
            objectName = name ;
            objectUri = ScadaContract.Objects.buildUri(objectId) ;
            requestRefresh() ;                       
        }
        else {
            Uri uri = ScadaContract.Objects.buildDetailUri(name);
            Intent goStatus = new Intent(Intent.ACTION_VIEW, uri, this, ObjectStatusActivity.class);
            goStatus.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", name);
            goStatus.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", this.scadaName);
            startActivity(goStatus);          
        }
    }
    
    /**
     * Enters the logical children of an object. It records the pending back entry like a group
     * tap, but builds a logical URI from the row id, which startQuery and onRefreshRequested
     * detect to choose the logical sync.
     */
    private void navigateLogical(QuickActionPopup actionPopup, String name, String id, View view) {
        actionPopup.dismissDelayed();

        previousUri = objectUri;
        previousName = objectName;
        objectName = name ;
        objectUri = ScadaContract.Objects.buildLogicalUri(id) ;
        requestRefresh() ;  
    }
    
    private void refreshObject(QuickActionPopup actionPopup, String objectName, View view) {
        actionPopup.dismissDelayed();

        // Set before startService so onLoadStarted shows the refresh progress and the next success
        // or error only dismisses it.
        refreshPending = true ;
        Intent service = new Intent(this, SyncService.class);
        service.setAction("com.sollenex.android.apps.mobilescada.intent.REFRESH") ;            
        service.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", this.scadaName);
        service.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", objectName);
        attachStatusReceiver(service) ;
        startService(service) ;            
    }
    
    private void openTrend(QuickActionPopup actionPopup, String objectName, View view) {
        actionPopup.dismissDelayed();
        Uri uri = ScadaContract.Objects.buildTrendUri(objectName);
        Intent goTrend = new Intent(Intent.ACTION_VIEW, uri, this, SimpleTrendActivity.class);
        goTrend.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", objectName);
        goTrend.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", this.scadaName);
        startActivity(goTrend);
    }

    /**
     * With a duration, only the picker is shown here; the pending flag and the service request
     * come from onDurationSet. Cancelling the picker therefore leaves nothing pending.
     */
    private void disableAlarm(QuickActionPopup actionPopup, boolean hasDisableDuration, 
            String objectName, View view) {
        actionPopup.dismissDelayed();
        
        if (hasDisableDuration) {
            DurationPickerDialog dialog = new DurationPickerDialog(this,
                durationSetListener, null, alarmDisableDuration, alarmDisableMaxDuration,
                this.scadaName, objectName) ;
            dialog.show();
            
        }
        else {
            disableAlarmPending = true ;
         
            Intent service = new Intent(this, SyncService.class);
            service.setAction("com.sollenex.android.apps.mobilescada.intent.DISABLE_ALARM") ;
            service.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", this.scadaName);
            service.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", objectName);
            attachStatusReceiver(service);
            startService(service) ;
        }   
    }

    private void enableAlarm(QuickActionPopup actionPopup, String objectName, View view) {
        actionPopup.dismissDelayed();
        // Marks the enable as pending, so the next successful load dismisses its progress and
        // requests a fresh list that shows the new alarm state.
        enableAlarmPending = true ;
        Intent service = new Intent(this, SyncService.class);
        service.setAction("com.sollenex.android.apps.mobilescada.intent.ENABLE_ALARM") ;
        service.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", this.scadaName);
        service.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", objectName);
        attachStatusReceiver(service);
        startService(service) ; 
    }
    
    private void openControl(QuickActionPopup actionPopup, String objectName, View view) {
        actionPopup.dismissDelayed();
        Intent ctrl = new Intent(this, ControlActionActivity.class);
        ctrl.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", this.scadaName);
        ctrl.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", objectName);
        startActivity(ctrl);       
    }
    
    /**
     * Packs object name, method name and description into one StringTriple extra for the method
     * screen.
     */
    private void runMethod(QuickActionPopup actionPopup, String objectName, String methodName, String methodDesc, View view) {
        actionPopup.dismissDelayed();
        Intent goMethod = new Intent(this, MobileMethodActionActivity.class);
        StringTriple methodTriple = new StringTriple(objectName,methodName,methodDesc) ;
        goMethod.putExtra("com.sollenex.android.apps.mobilescada.extra.EXTRA_METHOD_ACTION", methodTriple);
        goMethod.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", this.scadaName);
        startActivity(goMethod);        
    }
    
    private void openBasicMimic(QuickActionPopup actionPopup, String objectName, View view) {
        actionPopup.dismissDelayed();

        Uri uri = ScadaContract.Mimics.buildFullUri(this.scadaName, objectName);
        Intent goMimic = new Intent(Intent.ACTION_VIEW, uri, this, BasicMimicActivity.class);
        goMimic.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", objectName);
        goMimic.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", this.scadaName);
        startActivity(goMimic);       
    }
    
    private void openObjectStatus(QuickActionPopup actionPopup, String objectName, View view) {
        actionPopup.dismissDelayed();

        Uri uri = ScadaContract.Objects.buildDetailUri(objectName);
        Intent goStatus = new Intent(Intent.ACTION_VIEW, uri, this, ObjectStatusActivity.class);
        goStatus.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", objectName);
        goStatus.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", this.scadaName);
        startActivity(goStatus);          
    }
    
    /**
     * Opens the given name as a mimic; the help action passes the help URL here in place of an
     * object name.
     */
    private void openMimic(QuickActionPopup actionPopup, String objectName, View view) {
        actionPopup.dismissDelayed();

        Uri uri = ScadaContract.Mimics.buildFullUri(this.scadaName, objectName);
        Intent goMimic = new Intent(Intent.ACTION_VIEW, uri, this, BasicMimicActivity.class);
        goMimic.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", this.scadaName);
        goMimic.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", objectName);       
        startActivity(goMimic);       
    }
    
    /**
     * The group flag goes to the events screen with the name used to build the events URI.
     */
    private void openEvents(QuickActionPopup actionPopup, String objectName, boolean isGroup, View view) {
        actionPopup.dismissDelayed();
        
        Uri uri = ScadaContract.Events.buildLikeUri(objectName) ;
        Intent goEvents = new Intent(Intent.ACTION_VIEW, uri, this, EventsActivity.class);
        goEvents.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", objectName);
        goEvents.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", this.scadaName);
        goEvents.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_IS_GROUP", isGroup);
        startActivity(goEvents);          
    }

    private void openAlarms(QuickActionPopup actionPopup, String objectName, View view) {
        actionPopup.dismissDelayed();
        
        Uri uri = ScadaContract.Alarms.buildLikeUri(objectName) ;
        Intent goAlarm = new Intent(Intent.ACTION_VIEW, uri, this, AlarmDetailActivity.class);
        goAlarm.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", objectName);
        goAlarm.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", this.scadaName);
        startActivity(goAlarm);  
    }

    /**
     * Builds the quick action popup for one row. Status, events and alarms are always offered.
     * Mimic, help, children, refresh, trend, the alarm actions and control depend on the row's
     * columns and the loaded alarm options, followed by one entry per mobile method of the object.
     * For example, with alarmDisableOpt 3, configureAlarms 1 and alarmsEnabled 1, a disable entry
     * is added that opens the duration picker. With alarmDisableOpt 0, neither alarm entry
     * appears.
     */
    private void showObjectMenu(View anchor, int position) {

        final QuickActionPopup actionPopup = new QuickActionPopup(anchor);
        Cursor c = (Cursor) getAdapter().getItem(position);
        // The row id is read as text. It is passed as a string to the logical URI builder, and
        // parsed with Long.parseLong for the methods query.
        String id = c.getString(Projection.ObjectID_Index) ;
        String name = c.getString(Projection.ObjectFullName_Index);
        String objectType = c.getString(Projection.ObjectType_Index) ;
             
        // These flags count as true only when the column holds exactly 1.
        boolean canRefreshDevice = (c.getInt(Projection.ObjectCanRefreshDevice_Index) == 1) ? true
                : false;
        boolean controlsAllowed = (c.getInt(Projection.ObjectControlsAllowed_Index)== 1) ? true
                : false;        
        boolean isHistoricTrendAttached = (c.getInt(Projection.ObjectHistoricTrendAttached_Index) == 1) ? true
                : false;      
        boolean isGroup = (c.getInt(Projection.ObjectIsGroup_Index) == 1) ? true
                : false;
            
        // Disabling is offered only while alarms are enabled and re-enabling only while they are
        // disabled, so at most one of the two appears. Both also need configureAlarms to be 1.
        boolean canDisableAlarm = (c.getInt(Projection.ObjectConfigureAlarmsForMobile_Index) == 1
                && c.getInt(Projection.ObjectAlarmsEnabled_Index) == 1)
                ? true
                : false;
            
        boolean canReenableAlarm = (c.getInt(Projection.ObjectConfigureAlarmsForMobile_Index) == 1
                && c.getInt(Projection.ObjectAlarmsEnabled_Index) == 0)
                ? true
                : false;        
        
        String logicalDescriptionPattern = c.getString(Projection.ObjectDescrPattern_Index) ;
        
        String helpUrl = c.getString(Projection.ObjectHelpUrl_Index);
       
        boolean showAlarmOpt = (alarmDisableOpt > 0) ; 
        boolean disableAlarmActive = (canDisableAlarm && showAlarmOpt) ;
        boolean enableAlarmActive = (canReenableAlarm && showAlarmOpt) ;
        // Fixed when the popup is built, so the listener below keeps the mode chosen at that time.
        boolean hasDisableDuration = (alarmDisableOpt == 3) ; 
            
        ActionItem mimic = null ;
        if (objectType.equalsIgnoreCase("CCSMobileDisplay") ||
             objectType.equalsIgnoreCase("CMobileDisplay")) {
             mimic = new ActionItem();
             mimic.setLabel(getResources().getString(R.string.text_mimic));
             mimic.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_quick_action_generic, getTheme()));
             mimic.setListener(v -> openBasicMimic(actionPopup, name, v)) ;
             actionPopup.addItem(mimic);
        }
        
        ActionItem status = new ActionItem();
        status.setLabel(getResources().getString(R.string.text_status));
        status.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_quick_action_generic, getTheme()));
        status.setListener(v -> openObjectStatus(actionPopup, name, v)) ;
        actionPopup.addItem(status);

		// the help entry is opened as a mimic
		if(!TextUtils.isEmpty(helpUrl))
		{
	        ActionItem docs = new ActionItem();
	        docs.setLabel(getResources().getString(R.string.text_help));
	        docs.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_quick_action_generic, getTheme()));
	        docs.setListener(v -> {openMimic(actionPopup,helpUrl,v);});
	        actionPopup.addItem(docs);			
		}

        ActionItem events = new ActionItem();
        events.setLabel(getResources().getString(R.string.text_events));
        events.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_quick_action_generic, getTheme()));
        events.setListener(v -> {openEvents(actionPopup, name, isGroup, v);}) ;
        actionPopup.addItem(events);
        
        ActionItem alarms = new ActionItem();
        alarms.setLabel(getResources().getString(R.string.text_alarms));
        alarms.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_quick_action_generic, getTheme()));
        alarms.setListener(v -> openAlarms(actionPopup, name, v));
        actionPopup.addItem(alarms);        
          
        // A non-empty description pattern is what makes the children action appear; the pattern
        // text itself is not used here.
        if (!TextUtils.isEmpty(logicalDescriptionPattern))
        {
            ActionItem child = new ActionItem();
            child.setLabel(getResources().getString(R.string.text_children));
            child.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_quick_action_generic, getTheme()));
            child.setListener(v -> {navigateLogical(actionPopup, name, id, v);}) ;
            actionPopup.addItem(child);
        }
        if (canRefreshDevice) {
            ActionItem refresh = new ActionItem();
            refresh.setLabel(getResources().getString(R.string.text_refresh));
            refresh.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_quick_action_generic, getTheme()));
            refresh.setListener(v -> {refreshObject(actionPopup, name, v) ;});
            actionPopup.addItem(refresh);
        }
        if (isHistoricTrendAttached) {
            ActionItem trend = new ActionItem();
            trend.setLabel(getResources().getString(R.string.text_trend));
            trend.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_quick_action_generic, getTheme()));
            trend.setListener(v -> {openTrend(actionPopup, name, v) ;});
            actionPopup.addItem(trend);
        }
        if (disableAlarmActive) {
            ActionItem disable = new ActionItem();
            disable.setLabel(getResources().getString(R.string.text_disable_alarm));
            disable.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_quick_action_generic, getTheme()));
            
            
            disable.setListener(v -> {
                // hasDisableDuration is fixed when the menu is built, so a later change of
                // alarmDisableOpt does not affect an open popup.
                disableAlarm(actionPopup, hasDisableDuration, name, v) ;});
            actionPopup.addItem(disable);         
        }
        if (enableAlarmActive) {
            ActionItem enable = new ActionItem();
            enable.setLabel(getResources().getString(R.string.text_enable_alarm));
            enable.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_quick_action_generic, getTheme()));
            enable.setListener(v -> {enableAlarm(actionPopup, name, v) ;});
            actionPopup.addItem(enable);
        }
        if (controlsAllowed) {
            ActionItem control = new ActionItem();
            control.setLabel(getResources().getString(R.string.text_control));
            control.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_quick_action_generic, getTheme()));
            control.setListener(v -> {openControl(actionPopup, name, v) ;});
            actionPopup.addItem(control);
        }
        
        // Add method actions
        String[] projection = new String[] { "method_name", "method_desc" };
        ContentResolver contentResolver = getContentResolver();
        // Mobile methods are read with a second query for this object's id. Try-with-resources
        // closes the cursor even if building an item throws.
        if (contentResolver != null)
        {   
            try (Cursor cursor = contentResolver.query(ScadaContract.MobileMethods.buildUri(Long.parseLong(id)), projection, null, null, null)) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        int methodColumnIndex = cursor.getColumnIndex("method_name") ;
                        int methodDescrIndex = cursor.getColumnIndex("method_desc") ;
                        
                        // Column indices are looked up on each row, and rows are skipped if either
                        // column is missing from the cursor.
                        if (methodColumnIndex != -1 && methodDescrIndex != -1) {
                            String methodName = cursor.getString(methodColumnIndex) ;
                            String methodDescr = cursor.getString(methodDescrIndex) ;
                            
                            ActionItem action = new ActionItem();
                            // The label is built in code around the method description rather than
                            // taken from string resources.
                            action.setLabel("Execute '" + methodDescr + "'");
                            action.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_quick_action_generic, getTheme()));
                            action.setListener(v -> {runMethod(actionPopup, name, methodName, methodDescr, v);}) ;
                            actionPopup.addItem(action);
                        }
                    }
                }
            }
        }
         // Shown only after all items are added, so every entry appears when the popup opens.
         actionPopup.show();
    }
    
    
    private void showDisableProgress() {
        // An indeterminate, non-cancelable dialog. It stays until the matching dismiss method runs
        // from onLoadSuccess or onLoadError.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.progress_disable_aualarm), true, false) ;
        progressDialog.setCancelable(false);
    } 

    private void showEnableProgress() {
        progressDialog = ProgressDialog.show(this, "", getString(R.string.progress_enable_aualarm), true, false) ;
        progressDialog.setCancelable(false);
    } 

    private void showRefreshProgress() {
        progressDialog = ProgressDialog.show(this, "", getString(R.string.progress_refresh_device), true, false) ;
        progressDialog.setCancelable(false);
    } 
    
    /**
     * Must follow the matching show method, because progressDialog is used without a null check.
     * The pending flag is cleared after the dialog is gone.
     */
    private void dismissDisableProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        disableAlarmPending = false ;
    }

    private void dismissEnableProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        enableAlarmPending = false ;
    }

    private void dismissRefreshProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        refreshPending = false ;
    }
    
    /**
     * Removes the favourite stored for the current URI and closes the activity; it is reached from
     * the endpoint-not-found dialog.
     */
    private void removeFavouriteAndFinish() {
        FavoritesHelper.removeFavorite(getContentResolver(), this.objectUri);
        finish();
    }

    /**
     * Does nothing unless canSwitchServer allows it. The old server name is kept for rollback in
     * onLoadError. The view resets to the object root with an empty name, the back stacks are
     * cleared so Back cannot return into the other server's objects, and the new server is saved
     * as the default before the refresh.
     */
    public void switchToServer(String serverName)
    {
        if (this.canSwitchServer())
        {
            this.previousScadaName = this.scadaName;
            this.scadaName = serverName;
            this.objectUri = ScadaContract.Objects.contentUri;
            this.objectName = "";
            this.backNames.removeAllElements();
            this.backUris.removeAllElements();

            this.appPreferences.setSystemName(this.scadaName);

            this.updateSearchItem();
            this.requestRefresh();
        }
    }

    @Override
    protected BaseAdapter createAdapter() {
        return new ObjectListAdapter(this);
    }

    @Override
    protected void onViewsReady() {
        // Title text view under the toolbar; onDataChanged writes to it.
        titleText = findViewById(R.id.TitleText) ;

    }

    @Override
    public void onQueryResult(int token, Object cookie, Cursor cursor) {
        int index = ((ObjectListAdapter) getAdapter()).findMatchPosition(cursor) ;
        if (index > 0) 
            getListView().setSelection(index) ;
            
        swapCursor(cursor);
    }  
    
    @Override
    protected void startQuery() {
        
        // Each query re-evaluates logical mode and favourite state from objectUri, because
        // navigation, Back and server switches all change it.
        logical = ScadaContract.Objects.isLogicalUri(this.objectUri) ;
       
        // The favourite lookup sees objectUri before any full-URI conversion below.
        this.isFavourite = FavoritesHelper.isFavorite(getContentResolver(), this.objectUri);

        this.updateFavouriteIcon() ;
        
        this.onDataChanged() ;
        
        updateHomeIcon() ;
        
        // A full URI is resolved to the object's id once and replaced by the id-based URI, so
        // later queries and retained state use the id form.
        if (ScadaContract.Objects.isFullUri(this.objectUri)) {
            long baseObjectId = ContentIds.queryIdByUri(getContentResolver(), this.objectUri);
            this.objectUri = ScadaContract.Objects.buildUri(baseObjectId) ;
        }
        
        // Rows are limited to the current server and sorted by object name ignoring case.
        queryHelper.queryWithArgs(
                this.objectUri,
                projection,   
                "server_name=?",
                new String[] {this.scadaName}, 
                "object_name COLLATE NOCASE ASC");
    }
    
    @Override
    protected void onLoadError(Bundle bundle) {

        if (disableAlarmPending) {
            dismissDisableProgress() ;
        }
        else if (enableAlarmPending) {
            dismissEnableProgress() ;
        }
        else if (refreshPending) {
            dismissRefreshProgress() ;
        }
        else {
            // A failed navigation or server switch leaves no back entry. The pending previous
            // values are dropped, and the server name goes back to the one saved in
            // switchToServer, also as the stored default system name.
            previousName = null;
            previousUri = null;
            // Reset the server name to its previous value
            if (this.previousScadaName != null)
            {
                scadaName = this.previousScadaName;
                this.previousScadaName = null;
                this.appPreferences.setSystemName(this.scadaName);
            }
            
            updateHomeIcon() ;
        }
        String error = bundle.getString(Intent.EXTRA_TEXT);
        if (error != null) {
            // The endpoint dialog appears only when the activity was opened from a favourite and
            // the error text starts with "Endpoint not found"; any other text becomes a toast via
            // AppUtils.getErrorMessage.
            if (launchedAsFavourite && error.startsWith("Endpoint not found")) {
                createEndpointDialog().show() ;
            }
            else {
                Toast.makeText(this, AppUtils.getErrorMessage(this, error), 
                  Toast.LENGTH_LONG).show();
            }

        }
    }
    
    @Override
    public void onBackPressed() {
        
        stopService(new Intent(this, SyncService.class));
        
        if (!backNames.empty()) {
            objectName = backNames.pop() ;
            objectUri = backUris.pop() ;
            refreshIfNeeded() ;
        }
        else super.onBackPressed();
    }

    @Override
    protected Object onRetainData() {
        SavedState saved = new SavedState();
        saved.objectUri = this.objectUri;
        saved.scadaName = this.scadaName;
        saved.disableSystemSwitch = this.disableSystemSwitch;
        saved.backNames = this.backNames;
        saved.backUris = this.backUris;
        saved.previousUri = this.previousUri;
        saved.previousName = this.previousName;
        saved.objectName = this.objectName;
        saved.favourite = this.isFavourite;
        saved.launchedAsFavourite = this.launchedAsFavourite;
        saved.statusReceiver = this.statusReceiver ;
        return saved;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      
        Toolbar toolbar = findViewById(R.id.toolbar) ;
        setSupportActionBar(toolbar) ;
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(R.string.title_browser);
            actionBar.setIcon(R.drawable.ic_home_single_server);
        }
        this.appPreferences = AppPreferences.getInstance(this);        
        
        projection = Projection.projection ;

        objectIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_obj_generic) ;
        groupIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_obj_group) ;
                

        queryHelper = new AsyncQueryHelper(getContentResolver(), this);
        
        SavedState saved = (SavedState) getRetainedData();
        if (saved != null) {
            this.objectUri = saved.objectUri;
            this.scadaName = saved.scadaName;
            this.disableSystemSwitch = saved.disableSystemSwitch;
            this.backNames = saved.backNames;
            this.backUris = saved.backUris;
            this.previousUri = saved.previousUri;
            this.previousName = saved.previousName;
            this.objectName = saved.objectName;
            this.isFavourite = SavedState.isFavourite(saved);
            this.launchedAsFavourite = SavedState.isLaunchedAsFavourite(saved);
            this.statusReceiver = saved.statusReceiver ;
        }
        else {
            Intent intent = getIntent();
            // The object URI comes from the launch intent's data.
            objectUri = getIntent().getData();
            this.scadaName = intent.getStringExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
            this.disableSystemSwitch = intent.getBooleanExtra("com.sollenex.android.apps.mobilescada.extra.DISABLE_SYSTEM_SWITCH", false);
            
            
            // If no system name is given use the system name of the latest selected server
            if (this.scadaName == null)
            {
                if (this.objectUri.compareTo(ScadaContract.Objects.contentUri) == 0)
                    this.scadaName = this.appPreferences.getSystemName();
                else
                    this.scadaName = this.appPreferences.getSystemName();
            }
            this.backNames = new Stack<String>();
            this.backUris = new Stack<Uri>();
            // A missing object name becomes "", which hides the favourite item and picks the root
            // titles in onDataChanged.
            this.objectName = intent.getStringExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME");
            if (this.objectName == null) 
                this.objectName  = "";
            this.launchedAsFavourite = intent.getBooleanExtra("com.sollenex.android.apps.mobilescada.extra.LAUNCH_AS_FAVOURITE", false);
            this.isFavourite = false;
            
            // The child to select after the first query is read only on a fresh launch, not after
            // recreation.
            String filter = intent.getStringExtra("com.sollenex.android.apps.mobilescada.extra.CHILD_OBJECT_OF_INTEREST") ;
            
            ((ObjectListAdapter) getAdapter()).setFilter(filter) ;
                      
            // Created on the thread running onCreate, so receiver results are handled on that
            // thread.
            this.statusReceiver = new StatusReceiver(new Handler()) ;
            
        }
        
        logical = ScadaContract.Objects.isLogicalUri(objectUri) ;
        
        AdapterView<?> list = getListView() ;
        
        list.setOnItemLongClickListener((parent, itemView, position, id) -> {
            return onItemLongClick(parent, itemView, position, id);});

        list.setOnItemClickListener((parent, itemView, position, id) -> {
            onItemClick(parent, itemView, position, id) ;
        });

        updateFavouriteIcon();
        
        // Set in both branches so a retained receiver reports to this activity instance through
        // its own resultListener.
        this.statusReceiver.setListener(resultListener);
        
        loadAlarmOptions() ;
    }
  

    @Override
    public boolean onCreateOptionsMenu(Menu aMenu) {
        this.menu = aMenu;  
        getMenuInflater().inflate(R.menu.activity_browser, menu);
        favouriteItem = menu.findItem(R.id.option_favourite) ;
        this.updateFavouriteIcon();
        
        this.searchItem = menu.findItem(R.id.option_search);
        this.updateSearchItem();
        
        populateServerMenu();
        
        return true;
    }   
        
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Server entries are recognised by their group id, and their title is used as the server
        // name to switch to.
        if (item.getGroupId() == this.serverGroupId)
            this.switchToServer(item.getTitle().toString());
        else
        {
            // The server list is rebuilt on each other selection, so the submenu reflects servers
            // added or removed meanwhile.
            populateServerMenu();
            int itemId = item.getItemId();
            if (itemId == R.id.option_favourite) {
                toggleFavourite();
                return true;
            }
            if (itemId == R.id.option_search) {
                openSearch();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
        return true;
    }


    @Override
    protected void onLoadSuccess(Bundle resultData) {

        if (disableAlarmPending) {
            dismissDisableProgress() ;
           
            requestRefresh();
        }
        else if (enableAlarmPending) {
            dismissEnableProgress() ;  
            requestRefresh();
        }
        else if (refreshPending) {
            dismissRefreshProgress() ;
        }
        else {
            refreshIfNeeded() ;
            if (previousName != null) {
                backNames.push(previousName) ;

                backUris.push(previousUri) ;
                previousName = null ;
                previousUri = null ;
            }
            // A server switch leaves no back entry, but it is committed as well.
            this.previousScadaName = null ;
        }  
    }
    @Override
    protected void onRefreshRequested() {
        Intent intent ;
        logical = ScadaContract.Objects.isLogicalUri(objectUri) ;
        if (logical) {
            intent =
                new Intent("com.sollenex.android.apps.mobilescada.intent.SYNC_LOGICAL_CHILDREN", null, this, SyncService.class) ;
        }
        else {
            intent =
                new Intent("com.sollenex.android.apps.mobilescada.intent.SYNC_DATABASE", null, this, SyncService.class) ;
        }
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", objectName) ;
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", this.scadaName);
        attachStatusReceiver(intent) ;
        startService(intent);                 
    }
    
    @Override
    protected void onLoadStarted() {
        if (disableAlarmPending) {
            showDisableProgress() ;
        }
        else if (enableAlarmPending) {
            showEnableProgress() ;
        }
        else if (refreshPending) {
            showRefreshProgress() ;
        }    
    }
    
    @Override
    protected void onDataChanged() {
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null)
        {
             if (this.canSwitchServer())
             {
                 actionBar.setTitle(String.format(getResources().getString(R.string.title_select_server_format), scadaName)) ;
             }
             else
             {
                 // this app supports a single scada system
                 actionBar.setTitle(R.string.title_browser);
             }
        }
        
        if (logical) {
            String displayName = String.format(getResources().getString(R.string.browser_logical_header), 
                    objectName);
            titleText.setText(displayName);
        }
        else {
            int serverCount = AppUtils.countServers(getContentResolver()) ;
            // Zero stored servers also count as one server here.
            boolean oneServer = (serverCount > 1) ? false : true ;
            if (TextUtils.isEmpty(objectName) && oneServer) {
                // text behaviour for a single scada system
                titleText.setText(getResources().getString(R.string.title_browser)) ;
            }
            else if (TextUtils.isEmpty(objectName)) {                
                String displayName = String.format(getResources().getString(R.string.title_select_server_format),  scadaName);
                titleText.setText(displayName);               
            }
            else if (oneServer) {            
                String displayName = String.format(getResources().getString(R.string.browser_root_header), 
                        objectName);
                titleText.setText(displayName);      
            }
            else {
                String displayName = String.format(getResources().getString(R.string.browser_root_header_with_system), 
                        objectName, scadaName);
                titleText.setText(displayName);  
            } 
        }       
    }

    /**
     * Adding a favourite only opens the naming dialog, and the listeners set the favourite state
     * afterwards. Removing takes effect at once. The default name is formatted with both object
     * and server names only when more than one server exists; otherwise it is the bare object name
     * or the logical format.
     */
    public void toggleFavourite()
    {
        if (!isFavourite)
        {
            
            String defaultName  ;
            if (logical) {
                defaultName = String.format(getResources().getString(R.string.text_favorite_logical_format),  objectName);
            }
            else {
                int serverCount = AppUtils.countServers(getContentResolver());                 
                defaultName = (serverCount > 1) ? 
                       String.format(getResources().getString(R.string.text_favorite_format), objectName, this.scadaName) :
                       objectName ;
            }
       
            TextInputDialog  dialog = new TextInputDialog(this, textEnteredListener,
                    cancelListener, getResources().getString(R.string.text_favorite_label), defaultName, false) ;
            dialog.show();
        
        }
        else
        {
            FavoritesHelper.removeFavorite(getContentResolver(), objectUri);
            isFavourite = false;
            updateFavouriteIcon() ;
        }    
    }
    
    /**
     * Returns true so the long click is consumed after the popup is shown.
     */
    protected boolean showItemMenu(View anchor, int position) {
        showObjectMenu(anchor, position);
        return true ;
    }

    /**
     * Starts search from the current object, passed as the base group, on the current server.
     */
    public void openSearch() {
        Intent goSearch = new Intent(this, SearchDatabaseActivity.class);
        goSearch.putExtra("com.sollenex.mobilescada.apps.android.extras.BASE_GROUP", this.objectName);
        goSearch.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", this.scadaName);
        startActivity(goSearch);
    }
}
