package com.sollenex.android.apps.mobilescada.ui;

import app.model.AlarmSetting;
import app.model.AlarmSettingList;

import app.base.BaseSyncActivity;

import app.support.AppUtils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.auth.AuthenticationService;
import com.sollenex.android.apps.mobilescada.service.SyncService;

import java.util.List;

/**
 * Allows the user to edit, refresh or re-authenticate a server.
 * <p/>
 * Input: Server URI to review in intent data.
 */
public class SystemDetailActivity extends BaseSyncActivity
{

    /**
     * Comes from the intent data; onCreate finishes the activity when it is absent.
     */
    private Uri serverUri;
    private String serverName;
    private String userName;
    private String hostAddress;
    private boolean selfSignedCert;

    private TextView nameView, userView, hostView, statusView, durationView;
    private TableRow durationRow, maxDurationRow;
    private TextView maxDurationView;
    private View firstSeparator, secondSeparator;
    private TextView elapsedView;
    private AlarmSettingList serverList;
    private ProgressDialog progressDialog;

    private int alarmDisableOpt;
    private int alarmDisableDuration;
    private int alarmDisableMaxDuration;
    private boolean locationServices;

    public SystemDetailActivity()
    {
        super(2131492914, false);
    }

    /**
     * Response callback from confirmation dialog.
     *
     * @param dialog the dialog the generated the call.
     * @param which  identifies the button clicked.
     */
    private void onConfirmReauth(DialogInterface dialog, int which)
    {
        reauthenticate();
    }

    /**
     * Performs common dismiss/cancel functionality for dialog button clicks.
     *
     * @param dialog the dialog.
     * @param which  identifies which button was clicked.
     */
    private static void cancelDialog(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }

    /**
     * Initiates a re-authentication for the current server.
     */
    private void reauthenticate()
    {
        // The dialog cannot be cancelled. This screen closes itself 2500 ms later through
        // finishRunnable instead of waiting for a result.
        AuthenticationService.removeAccountByNameAndHost(this, serverName, hostAddress);
        progressDialog = ProgressDialog.show(this, "",
                getString(2131820878), true, false);
        new Handler().postDelayed(finishRunnable, 2500);
    }

    /**
     * Update the UI with details about the current server.
     */
    protected void updateViews()
    {
        nameView.setText(this.serverName);
        hostView.setText(this.hostAddress);
        userView.setText(this.userName);
        // Option 1 and any unknown value (including 0 before data arrives) hide both duration
        // rows. Option 2 shows only the duration row, and option 3 shows both. Each separator is
        // shown or hidden together with the row below it.
        String state;
        switch (alarmDisableOpt)
        {
            case 1:
                state = this.getResources().getString(2131820874);
                firstSeparator.setVisibility(View.GONE);
                durationRow.setVisibility(View.GONE);
                secondSeparator.setVisibility(View.GONE);
                maxDurationRow.setVisibility(View.GONE);
                break;
            case 2:
                state = this.getResources().getString(2131820873);
                firstSeparator.setVisibility(View.VISIBLE);
                durationRow.setVisibility(View.VISIBLE);
                durationView.setText(formatDuration(alarmDisableDuration));
                secondSeparator.setVisibility(View.GONE);
                maxDurationRow.setVisibility(View.GONE);
                break;
            case 3:
                state = this.getResources().getString(2131820875);
                firstSeparator.setVisibility(View.VISIBLE);
                durationRow.setVisibility(View.VISIBLE);
                durationView.setText(formatDuration(alarmDisableDuration));
                secondSeparator.setVisibility(View.VISIBLE);
                maxDurationRow.setVisibility(View.VISIBLE);
                maxDurationView.setText(formatDuration(alarmDisableMaxDuration));
                break;
            default:
                state = this.getResources().getString(2131820870);
                firstSeparator.setVisibility(View.GONE);
                durationRow.setVisibility(View.GONE);
                secondSeparator.setVisibility(View.GONE);
                maxDurationRow.setVisibility(View.GONE);
                break;
        }
        statusView.setText(state);
        // getSettings().getServerSessionTime() is treated as milliseconds and divided by 60000 into whole
        // minutes to match formatDuration's input. For example, 5,400,000 becomes 90.
        long session = getSettings().getServerSessionTime() / 60000;
        elapsedView.setText(formatDuration(session));
    }

    /**
     * Shows an AlertDialog to confirm whether the current user really wants to reauthenticate
     * the current server (Yes/No).
     */
    private void showConfirmDialog()
    {
        AlertDialog dialog = buildConfirmDialog();
        dialog.show();
    }

    /**
     * Opens the ObtainCredentialsActivity screen populated with the current server's details,
     * so that its credentials can be updated.
     */
    private void openCredentialsScreen()
    {
        // The same value divided by 1000 gives seconds, so 5,400,000 becomes 5400. The cast to int
        // happens after the division.
        int sessionTimeout = (int) (getSettings().getServerSessionTime() / 1000);  // convert to seconds
        // Packs the currently shown alarm settings, so the credentials screen starts from these
        // values rather than defaults.
        AlarmSetting alarmSetting = new AlarmSetting(this.serverName, "ClearSCADA",
                alarmDisableOpt,
                alarmDisableDuration,
                alarmDisableMaxDuration,
                locationServices,
                sessionTimeout);
        Intent intent = new Intent(SystemDetailActivity.this, ObtainCredentialsActivity.class);
        // These keys must match, character for character, the ones read by
        // ObtainCredentialsActivity. That includes the underscore form of the
        // self-signed-certificate key.
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS", this.hostAddress);
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.SERVER_ENTRY", alarmSetting);
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.USERNAME", this.userName);
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.UPDATE_CREDENTIALS", true);
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT", selfSignedCert);
        startActivity(intent);
    }

    /**
     * Queries the server for the latest data.
     */
    private void refreshServerList()
    {
        Intent intent = new Intent("com.sollenex.android.apps.mobilescada.intent.GET_SERVER_LIST", null,
                this, SyncService.class);
        // Attached before startService so the service has a receiver to report its progress and
        // result to.
        this.attachStatusReceiver(intent);
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS", this.hostAddress);
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT", selfSignedCert);
        this.startService(intent);
    }

    /**
     * A Runnable to dismiss the re-authentication dialog and call the finish() method so that it's
     * easier to execute it on a delay.
     */
    Runnable finishRunnable = () -> {
        progressDialog.dismiss();
        finish();
    };

    /**
     * Creates a confirmation dialog to ask the user if they are sure they want to re-authenticate
     * (Yes/No).
     */
    private AlertDialog buildConfirmDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so only Yes (re-authenticate) or No (cancel) can close it.
        builder.setMessage(this.getResources().getString(2131820876))
                .setCancelable(false)
                .setPositiveButton(this.getResources().getString(android.R.string.yes),
                        this::onConfirmReauth)
                .setNegativeButton(this.getResources().getString(android.R.string.no),
                        SystemDetailActivity::cancelDialog);
        return builder.create();
    }

    /**
     * Formats duration in localized phrasal form, rolling over large durations into larger denominations.
     *
     * @param durationInMins duration in minutes to be formatted.
     * @return localized phrase of duration.
     */
    private String formatDuration(long durationInMins)
    {
        // The input is in minutes. minutes holds the minutes within the hour, hours the hours within
        // the day, days the days within the week, and weeks the whole weeks. For example, 11,000
        // gives weeks=1, days=0, hours=15, minutes=20. Each value is used as the quantity for its
        // plural resource.
        int minutes = (int) (durationInMins % 60);
        int hours = (int) (durationInMins / 60) % 24;
        int days = (int) (durationInMins / 1440) % 7;
        int weeks = (int) (durationInMins / 10080);

        // Checks run from the largest unit down. Once a larger unit is nonzero, every smaller unit
        // is printed too, even when it is zero. A negative input fails every test and only its
        // remainder is formatted.
        if (weeks > 0)
        {
            String minutesText = getResources().getQuantityString(2131689474, minutes, minutes);
            String hoursText = getResources().getQuantityString(2131689473, hours, hours);
            String daysText = getResources().getQuantityString(2131689472, days, days);
            String weeksText = getResources().getQuantityString(2131689475, weeks, weeks);
            return weeksText + ", " + daysText + ", " + hoursText + ", " + minutesText;
        }
        else if (days > 0)
        {
            String minutesText = getResources().getQuantityString(2131689474, minutes, minutes);
            String hoursText = getResources().getQuantityString(2131689473, hours, hours);
            String daysText = getResources().getQuantityString(2131689472, days, days);
            return daysText + ", " + hoursText + ", " + minutesText;
        }
        else if (hours > 0)
        {
            String minutesText = getResources().getQuantityString(2131689474, minutes, minutes);
            String hoursText = getResources().getQuantityString(2131689473, hours, hours);
            return hoursText + ", " + minutesText;
        }
        return getResources().getQuantityString(2131689474, minutes, minutes);
    }

    @Override
    protected void onSetupViews()
    {
        nameView = findViewById(R.id.server_name);
        userView = findViewById(R.id.server_username);
        hostView = findViewById(R.id.server_address);
        statusView = findViewById(R.id.status_value);
        durationView = findViewById(R.id.duration_value);
        maxDurationView = findViewById(R.id.max_duration_value);
        durationRow = findViewById(R.id.durationRow);
        firstSeparator = findViewById(R.id.table_row_1_divisor);
        maxDurationRow = findViewById(R.id.maxDurationRow);
        secondSeparator = findViewById(R.id.table_row_2_divisor);
        elapsedView = findViewById(R.id.elapsed_time);
    }

    @Override
    protected void onReady()
    {
        // Rows arrive in onQueryResult, with columns in ServerDetailColumns.PROJECTION order.
        getDataLoader().queryWithSortOrder(serverUri, ServerDetailColumns.PROJECTION,
                "server_name COLLATE NOCASE ASC");
    }

    @Override
    protected void onLoadError(Bundle resultData)
    {
        String message = resultData.getString(Intent.EXTRA_TEXT);
        // The spinner is removed before the toast so the message is visible. It is null when the
        // screen was recreated during the load.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        // Both authentication failures collapse into one message. Any other text is translated by
        // AppUtils.getErrorMessage.
        if (message.startsWith("Invalid credentials")
                || message.startsWith("Not authorised to access this resource"))
        {
            message = getResources().getString(2131820717);
        }
        else
        {
            message = AppUtils.getErrorMessage(this, message);
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDataLoaded(Bundle bundle)
    {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        serverList = bundle.getParcelable("com.sollenex.android.apps.mobilescada.extra.SERVER_LIST");
        // A missing or empty list leaves the screen unchanged and shows no toast.
        if (serverList != null && serverList.getSettings().size() > 0)
        {
            final List<AlarmSetting> list = serverList.getSettings();
            boolean found = false;
            for (AlarmSetting alarmSetting : list)
            {
                String name = alarmSetting.getName();
                // Names match case-insensitively, like the NOCASE ordering used for the query. The
                // loop does not stop at the first match, so every matching entry is saved and
                // rendered.
                if (name.compareToIgnoreCase(serverName) == 0)
                {
                    alarmDisableOpt = alarmSetting.getAlarmOption();
                    alarmDisableDuration = alarmSetting.getAlarmDuration();
                    alarmDisableMaxDuration = alarmSetting.getAlarmMaxDuration();
                    locationServices = alarmSetting.isLocationServicesEnabled();
                    // save the server with the updated settings
                    ObtainCredentialsActivity.saveServer(this, getContentResolver(),
                            serverName,
                            hostAddress,
                            alarmDisableOpt,
                            alarmDisableDuration,
                            alarmDisableMaxDuration,
                            locationServices,
                            alarmSetting.getSessionTimeout());
                    updateViews();
                    found = true;
                }
            }
            // This is only reached when the list was non-empty but none of its names matched this
            // server.
            if (!found)
            {
                Toast.makeText(this,
                        getResources().getString(2131820695),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onQueryResult(int queryId, Object cookie, Cursor cursor)
    {
        // The activity finishes when the cursor is null or has no rows. A non-null cursor is
        // always closed before returning.
        boolean close = true;
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                // Indexes 0 to 5 follow ServerDetailColumns.PROJECTION; reordering that array
                // means updating these reads. serverName must be set first because the user name
                // and certificate lookups are keyed by it.
                serverName = cursor.getString(0);
                this.userName = AuthenticationService.getUsername(this, serverName);
                hostAddress = cursor.getString(1);
                this.alarmDisableOpt = cursor.getInt(2);
                this.alarmDisableDuration = cursor.getInt(3);
                this.alarmDisableMaxDuration = cursor.getInt(4);
                // Stored as an integer: only 1 means enabled.
                this.locationServices = (1 == cursor.getInt(5));

                selfSignedCert = AuthenticationService.isSelfSignedCert(this, serverName);
                updateViews();
                close = false;
            }
            cursor.close();
            if (!close)
            {
                return;
            }
        }
        finish();
    }

    @Override
    protected void onLoadStarted()
    {
        // Not cancelable; it is dismissed in onDataLoaded or onLoadError.
        progressDialog = ProgressDialog.show(this, "", getString(2131820861), true, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = findViewById(2131296605);
        this.setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
        if (null != actionBar)
        {
            actionBar.setTitle(2131820879);
        }
        this.serverUri = getIntent().getData();
        if (this.serverUri == null)
        {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(2131558412, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The unnamed id triggers a server refresh. Unhandled items go to the superclass.
        if (R.id.menuReauth == id)
        {
            showConfirmDialog();
            return true;
        }
        else if (2131296604 == id)
        {
            refreshServerList();
            return true;
        }
        else if (R.id.menuEdit == id)
        {
            openCredentialsScreen();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The array order fixes the column indexes read in onQueryResult.
     */
    private interface ServerDetailColumns
    {
        String[] PROJECTION = {"server_name",
                "server_url",
                "alarmDisableOpt",
                "alarmDisableDuration",
                "alarmDisableMaxDuration",
                "locationServices"};
    }
}
