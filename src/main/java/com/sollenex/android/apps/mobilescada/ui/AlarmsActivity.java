/*
 * Shows a list of SCADA alarms read from a content provider, filtered by alarm state, by inclusion
 * and by server, with per-row actions to view, acknowledge, comment on or disable an alarm.
 * startQuery turns the saved preferences into a SQL selection and passes it to an
 * AsyncQueryHelper, whose cursor comes back through onQueryResult into AlarmCursorAdapter.
 * Acknowledge and disable requests go to SyncService as intents and set ackPending or
 * disablePending. The overridden load callbacks read those flags to show and close the matching
 * progress dialog and to refresh the list. alarmUri, objectName, scadaName and the favourite flags
 * are carried across recreation by SavedState.
 */
package com.sollenex.android.apps.mobilescada.ui;

import app.support.AppPreferences;
import app.support.AppUtils;
import app.support.AsyncQueryHelper;
import app.support.FavoritesHelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.auth.AuthenticationService;
import com.sollenex.android.apps.mobilescada.provider.ScadaContract.Alarms;
import com.sollenex.android.apps.mobilescada.provider.ScadaContract.Mimics;
import com.sollenex.android.apps.mobilescada.provider.ScadaContract.Objects;
import com.sollenex.android.apps.mobilescada.service.DismissAlarmsService;
import com.sollenex.android.apps.mobilescada.service.SyncService;
import com.sollenex.android.apps.mobilescada.ui.controls.ActionItem;
import com.sollenex.android.apps.mobilescada.ui.controls.DurationPickerDialog;
import com.sollenex.android.apps.mobilescada.ui.controls.QuickActionPopup;
import com.sollenex.android.apps.mobilescada.ui.controls.TextInputDialog;

import java.util.Arrays;

/**
 * The list reuses one AsyncQueryHelper created in onCreate; this activity is its listener, so
 * every query started by startQuery ends in onQueryResult.
 */
public class AlarmsActivity extends BaseLoaderActivity implements AsyncQueryHelper.QueryListener {
    /**
     * Rows are sorted by the alarm_state text in descending order, then by newest alarm_time first
     * inside each state.
     */
    private static final String ALARMS_SORT_ORDER = "alarm_state DESC, alarm_time DESC";
    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog builds a spinner for each of the
     * two ids.
     */
    private static final int DIALOG_ACK_WAIT = 0;
    private static final int DIALOG_DISABLE_WAIT = 1;
    private String[] projection;
    private boolean favourite;
    /**
     * Set when an acknowledge intent is sent and cleared by completeAck; onLoadStarted,
     * onLoadSuccess and onLoadError check disablePending before this flag.
     */
    private boolean ackPending;
    private MenuItem favouriteMenuItem;
    /**
     * Content URI the list queries; it also serves as the key for the favourite entry and is
     * compared with Alarms.contentUri to decide whether the SCADA filter is offered.
     */
    private Uri alarmUri;
    private TextView filterHint;
    private TextView statusView;
    private String objectName;
    private String scadaName;
    private boolean launchAsFavourite;
    private AppPreferences settings;
    private boolean multiScada;
    /**
     * Loaded from server settings in loadDisableSettings; a value above 0 allows the disable
     * action and exactly 3 makes it ask for a duration first.
     */
    private int disableOption;
    private int disableDuration;
    private int maxDisableDuration;
    private boolean disablePending;
    /**
     * True only when onCreate found no retained data, so that the first onResume skips a refresh;
     * onResume resets it to false.
     */
    private boolean intentLaunched;
    private AsyncQueryHelper listLoader;
    /**
     * Runs when the user confirms a name in the favourite prompt; the flag is set and the icon
     * updated before the favourite row is written with the alarms caption, the entered name and
     * objectName.
     */
    private TextInputDialog.TextEnteredListener favouriteNameListener = new TextInputDialog.TextEnteredListener() {
        @Override
        public void onTextEntered(String name) {
            AlarmsActivity.this.favourite = true;
            AlarmsActivity.this.updateFavouriteIcon();
            FavoritesHelper.addFavorite(AlarmsActivity.this.getContentResolver(), AlarmsActivity.this.scadaName, AlarmsActivity.this.alarmUri, AlarmsActivity.this.getResources().getString(R.string.res_caption_fav_alarms), name, AlarmsActivity.this.objectName);
        }
    };
    /**
     * Cancelling the prompt leaves no favourite written, so the flag and icon go back to the
     * not-favourite state.
     */
    private TextInputDialog.CancelListener favouriteCancelListener = new TextInputDialog.CancelListener() {
        @Override
        public void onCancel() {
            AlarmsActivity.this.favourite = false;
            AlarmsActivity.this.updateFavouriteIcon();
        }
    };

    /**
     * Receives the minutes chosen in the DurationPickerDialog that disableFromMenu opens, together
     * with the scada and object passed to that dialog.
     */
    private DurationPickerDialog.DurationSetListener disableListener = new DurationPickerDialog.DurationSetListener() {

        @Override
        public void onDurationSet(String scada, String object, long minutes) {

            Intent intent = new Intent(AlarmsActivity.this, SyncService.class);
            intent.setAction("com.sollenex.android.apps.mobilescada.intent.DISABLE_ALARM");
            intent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", scada);
            intent.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", object);
            // The period is sent as a long number of minutes; the disable path in disableFromMenu
            // that skips the picker sends no period extra at all.
            intent.putExtra("com.sollenex.android.apps.mobilescada.extra.PARAM_PERIOD", minutes);
            AlarmsActivity.this.attachStatusReceiver(intent);
            AlarmsActivity.this.startService(intent);
            // The flag is set after the service starts; onLoadStarted then shows the disabling
            // spinner and onLoadSuccess or onLoadError closes it.
            AlarmsActivity.this.disablePending = true;
        }

    };

    /**
     * Passes the list layout to BaseLoaderActivity, which inflates it.
     */
    public AlarmsActivity() {
        super(R.layout.alarms_list);
    }

    /**
     * Copies each tick into the array shared with the builder so saveStateFilter reads the user's
     * current choices; an option outside the array is ignored.
     */
    private static void onStateChecked(boolean[] checked, DialogInterface dialog, int option, boolean newValue) {
        if (option >= 0 && option < checked.length) {
            checked[option] = newValue;
        }
    }

    /**
     * Asks for an acknowledgement comment and sends it through acknowledgeWithComment; Cancel
     * sends nothing.
     */
    private void showCommentDialog(final String scada, final String object, final String condId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.res_caption_ack_comment));
        final EditText input = new EditText(this);
        builder.setView(input);

        builder.setPositiveButton(getResources().getString(R.string.res_caption_ok), (dialog, which) -> {
            acknowledgeWithComment(input, scada, object, condId, dialog, which);
        });

        builder.setNegativeButton(getResources().getString(R.string.res_caption_cancel), (dialog, which) -> {
            doNothing(dialog, which);
        });

        // The dialog is created and shown before its button is touched, because AlertDialog only
        // returns its buttons once they exist after show().
        final AlertDialog dialog = builder.create();
        dialog.show();
        // OK starts disabled, so an empty comment can never be submitted; the watcher below turns
        // it on once text is present.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        input.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The comment is required before the acknowledgement can be sent.
                String comment = input.getText().toString();
                if (TextUtils.isEmpty(comment)) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }

        });

    }

    /**
     * The checked array is built fresh from preferences each time, so ticks changed and then
     * closed without Apply are lost.
     */
    private Dialog createStateFilterDialog() {

        // The array order must match R.array.alarm_states and the indexes 0, 1 and 2 that
        // saveStateFilter writes back.
        final boolean[] checked = {settings.isAlarmsShowFilteredOnly(), settings.isAlarmsShowUnackedClear(),
                settings.isAlarmsShowAckedClear()};
        String states[] = getResources().getStringArray(R.array.alarm_states);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.res_caption_state_filter));

        builder.setMultiChoiceItems(states, checked, (dialog, which, isChecked) -> onStateChecked(checked, dialog, which, isChecked));
        builder.setPositiveButton(R.string.res_caption_apply, (dialog, which) -> saveStateFilter(checked, dialog, which));

        builder.setNegativeButton(R.string.res_caption_close, (dialog, which) -> dismissStateDialog(dialog, which));
        return builder.create();
    }

    /**
     * Writes the three ticks back to preferences and asks for a refresh; startQuery then rebuilds
     * the selection from them.
     */
    private void saveStateFilter(boolean[] checked, DialogInterface dialog, int which) {
        settings.setAlarmsShowFilteredOnly(checked[0]);
        settings.setAlarmsShowUnackedClear(checked[1]);
        settings.setAlarmsShowAckedClear(checked[2]);
        AlarmsActivity.this.refreshIfNeeded();
        dialog.dismiss();
    }

    private static void dismissStateDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Same bounds-checked copy as onStateChecked, but for the server ticks that saveScadaFilter
     * reads.
     */
    private static void onScadaChecked(boolean[] checked, DialogInterface dialog, int option, boolean newValue) {
        if (option >= 0 && option < checked.length) {
            checked[option] = newValue;
        }
    }

    /**
     * Returns null when the content resolver reports no servers; showScadaFilterDialog then shows
     * nothing.
     */
    private Dialog createScadaFilterDialog() {

        String scadas[] = AppUtils.getAllServerNames(getContentResolver());
        if (scadas == null || scadas.length == 0) {
            return null;
        }
        final boolean[] checked = new boolean[scadas.length];
        int matched = 0;
        // The server key is a comma-separated list of server names, matched ignoring case against
        // the known servers.
        String serverKey = settings.getServerKey();

        if (serverKey != null) {
            // Example: servers North and South with key "south,East," split into south and East;
            // South matches, matched is 1 and checked becomes false, true.
            String existing[] = serverKey.split(",");
            for (int i = 0; i < scadas.length; i++) {
                boolean newVal = false;
                for (String serv : existing) {
                    if (scadas[i].compareToIgnoreCase(serv) == 0) {
                        matched++;
                        newVal = true;
                        break;
                    }
                }
                checked[i] = newVal;
            }
            // None of the saved servers exists any more: select all of them.
            if (matched == 0) {
                // With key "East," and servers North and South nothing matches, so both are ticked
                // and the key is rewritten to "North,South,".
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < scadas.length; i++) {
                    checked[i] = true;
                    sb.append(scadas[i]);
                    sb.append(",");
                }
                settings.setServerKey(sb.toString());
            }
        } else {
            // No saved key means no restriction, so every server starts ticked.
            Arrays.fill(checked, true);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.res_caption_select_scada));

        builder.setMultiChoiceItems(scadas, checked, (dialog, which, isChecked) -> onScadaChecked(checked, dialog, which, isChecked));
        builder.setPositiveButton(R.string.res_caption_apply, (dialog, which) -> saveScadaFilter(scadas, checked, dialog, which));

        builder.setNegativeButton(R.string.res_caption_close, (dialog, which) -> dismissScadaDialog(dialog, which));
        return builder.create();
    }

    /**
     * Joins the ticked servers into a key with a trailing comma, for example "North,South,";
     * startQuery's split drops the empty last element.
     */
    private void saveScadaFilter(String[] allScadas, boolean[] checked, DialogInterface dialog, int which) {
        StringBuilder sb = new StringBuilder();
        int enabled = 0;
        for (int i = 0; i < allScadas.length; i++) {
            if (checked[i]) {
                enabled++;
                sb.append(allScadas[i]);
                sb.append(",");
            }
        }
        // With no server ticked, a toast is shown and the preferences and list are left unchanged.
        if (enabled == 0) {
            Toast.makeText(this, getResources().getString(R.string.res_msg_scada_select_required),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        settings.setServerKey(sb.toString());
        AlarmsActivity.this.refreshIfNeeded();
        dialog.dismiss();
    }

    private static void dismissScadaDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Shown by onLoadError for a favourite launch whose endpoint is missing; it cannot be
     * cancelled, so the user must choose, and both answers end the activity.
     */
    private AlertDialog createEndpointErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.res_msg_endpoint_missing)).setCancelable(false)
                .setPositiveButton(getResources().getString(android.R.string.yes), (dialog, id) -> onConfirmRemove(dialog, id))
                .setNegativeButton(getResources().getString(android.R.string.no), (dialog, id) -> onConfirmCancel(dialog, id));
        return builder.create();
    }

    private void showAckProgress() {
        showDialog(DIALOG_ACK_WAIT);
    }

    private void hideStatus() {
        statusView.setText("");
        statusView.setVisibility(View.GONE);
    }

    private void showDisableProgress() {
        showDialog(DIALOG_DISABLE_WAIT);
    }

    /**
     * Builds the acknowledge intent for SyncService; condId identifies the alarm condition on the
     * given scada and object.
     */
    private void acknowledgeAlarm(String scada, String object, final String condId, final String comment) {

        Intent intent = new Intent(AlarmsActivity.this, SyncService.class);
        intent.setAction("com.sollenex.android.apps.mobilescada.intent.ACKNOWLEDGE_ALARM");
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", scada);
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", object);
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.ALARM_CONDITION", condId);
        attachStatusReceiver(intent);
        // An empty or null comment sends no comment extra, which is how the plain Acknowledge
        // action differs from the Comment action.
        if (!TextUtils.isEmpty(comment)) {
            intent.putExtra("com.sollenex.android.apps.mobilescada.extra.COMMENT", comment);
        }
        AlarmsActivity.this.startService(intent);
        ackPending = true;
    }

    private void showStatus(String message) {
        statusView.setText(message);
        statusView.setVisibility(View.VISIBLE);
    }

    /**
     * Asks DismissAlarmsService to dismiss the alarm with this URI, passing it as a string extra;
     * used before opening the alarm detail.
     */
    private void sendDismissAlarm(Uri alarmUri) {
        Intent service = new Intent();
        service.setClass(this, DismissAlarmsService.class);
        service.setAction("alarm_dismiss");
        service.putExtra("uri", alarmUri.toString());
        this.startService(service);
    }

    /**
     * The menu item is null until onCreateOptionsMenu runs, so early calls return; the general
     * alarm list has an empty objectName and so never shows the favourite item.
     */
    private void updateFavouriteIcon() {
        if (favouriteMenuItem == null) {
            return;
        }
        if (TextUtils.isEmpty(objectName)) {
            favouriteMenuItem.setVisible(false);
            return;
        }
        favouriteMenuItem.setVisible(true);
        if (favourite) {
            favouriteMenuItem.setIcon(R.drawable.ic_action_favorite_added);
        } else {
            favouriteMenuItem.setIcon(R.drawable.ic_action_favorite);
        }
    }

    private void showStateFilterDialog() {
        createStateFilterDialog().show();
    }

    private void showScadaFilterDialog() {
        Dialog dlg = createScadaFilterDialog();
        if (dlg != null) {
            dlg.show();
        }
    }

    /**
     * The SCADA filter is offered only on the unfiltered alarms URI and only when more than one
     * server exists.
     */
    private boolean shouldShowScadaFilter() {
        if (alarmUri.compareTo(Alarms.contentUri) == 0 && AppUtils.countServers(getContentResolver()) > 1) {
            return true;
        }
        return false;
    }

    private void finishActivity() {
        finish();
    }

    /**
     * Sent after an acknowledgement completes so DismissAlarmsService can refresh notifications.
     */
    private void refreshNotifications() {
        Intent service = new Intent();
        service.setClass(this, DismissAlarmsService.class);
        service.setAction("refresh_notif");
        this.startService(service);
    }

    /**
     * Reads the disable options from the server settings at index 0; the values are unboxed
     * straight into int fields.
     */
    private void loadDisableSettings() {
        ContentValues values = AppUtils.getServerSettings(getContentResolver(), 0);
        disableOption = values.getAsInteger("alarmDisableOpt");
        disableDuration = values.getAsInteger("alarmDisableDuration");
        maxDisableDuration = values.getAsInteger("alarmDisableMaxDuration");
    }

    private void removeFavouriteAndFinish() {
        FavoritesHelper.removeFavorite(getContentResolver(), alarmUri);
        finish();
    }

    /**
     * Yes in the endpoint dialog removes the favourite and closes the activity.
     */
    private void onConfirmRemove(DialogInterface dialog, int which) {
        removeFavouriteAndFinish();
    }

    /**
     * No in the endpoint dialog keeps the favourite but still closes the activity.
     */
    private void onConfirmCancel(DialogInterface dialog, int id) {
        dialog.cancel();
        finishActivity();
    }

    /**
     * Adapter callbacks that forward to the protected row handlers, dropping the parent argument.
     */
    private boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return onRowLongClick(view, position, id);
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onRowClick(view, position, id);
    }

    /**
     * Same path as onRowClick, except the popup is dismissed first: the alarm is dismissed through
     * the service, then its detail screen opens.
     */
    private void openAlarmDetail(long id, QuickActionPopup popup, View v) {
        Uri uri = Alarms.buildUri(id);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri, this, AlarmDetailActivity.class);
        this.sendDismissAlarm(uri);
        popup.dismissDelayed();
        this.startActivity(intent);
    }

    /**
     * Opens the object status screen for the row's object, passing the server and object names as
     * extras as well as in the URI.
     */
    private void openObjectStatus(QuickActionPopup popup, String objectName, String serverName, View v) {
        popup.dismissDelayed();
        Uri detailUri = Objects.buildDetailUri(objectName);
        Intent intent = new Intent(Intent.ACTION_VIEW, detailUri, this, ObjectStatusActivity.class);
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", serverName);
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", objectName);
        this.startActivity(intent);
    }

    /**
     * Opens the mimic named by the row's help column on the row's server.
     */
    private void openMimic(QuickActionPopup popup, String scada, String mimicObjectName, View v) {
        popup.dismissDelayed();
        Uri mimicUri = Mimics.buildFullUri(scada, mimicObjectName);
        Intent intent = new Intent(Intent.ACTION_VIEW, mimicUri, this, BasicMimicActivity.class);
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", scada);
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", mimicObjectName);
        this.startActivity(intent);
    }

    /**
     * Acknowledges without a comment, so no comment extra is sent.
     */
    private void acknowledgeFromMenu(QuickActionPopup popup, String scada, String object, String condId, View v) {
        popup.dismissDelayed();
        acknowledgeAlarm(scada, object, condId, null);
    }

    private void commentFromMenu(QuickActionPopup popup, String scada, String object, String condId, View v) {
        popup.dismissDelayed();
        showCommentDialog(scada, object, condId);
    }

    /**
     * needsDuration selects the duration picker; otherwise the disable request is sent at once with
     * no period extra.
     */
    private void disableFromMenu(QuickActionPopup popup, boolean needsDuration, String scada, String object, View v) {
        popup.dismissDelayed();
        if (needsDuration) {
            DurationPickerDialog dialog = new DurationPickerDialog(this, disableListener, null, disableDuration,
                    maxDisableDuration, scada, object);
            dialog.show();
        } else {
            Intent intent = new Intent(this, SyncService.class);
            intent.setAction("com.sollenex.android.apps.mobilescada.intent.DISABLE_ALARM");
            intent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", scada);
            intent.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", object);
            this.attachStatusReceiver(intent);
            this.startService(intent);
            disablePending = true;
        }
    }

    /**
     * Called only from the OK button, which is enabled only while the text is non-empty, so a
     * comment is always present here.
     */
    private void acknowledgeWithComment(EditText editInput, String scada, String object, final String condId, DialogInterface dialog, int which) {
        String comment = editInput.getText().toString();
        acknowledgeAlarm(scada, object, condId, comment);
    }

    private static void doNothing(DialogInterface dialog, int which) {
    }

    /**
     * removeDialog discards the spinner, so the next showDialog with the same id rebuilds it
     * through onCreateDialog; the pending flag must be cleared here or later loads would show it
     * again.
     */
    private void completeAck() {
        removeDialog(DIALOG_ACK_WAIT);
        ackPending = false;
        refreshNotifications();
    }

    /**
     * Unlike completeAck this does not refresh notifications; onLoadSuccess instead calls
     * requestRefresh after it.
     */
    private void completeDisable() {
        removeDialog(DIALOG_DISABLE_WAIT);
        disablePending = false;
    }

    /**
     * Builds the long-press popup from the row's cursor values; which items appear depends on the
     * row's source, help, state and permission columns and on disableOption.
     */
    private void showAlarmMenu(View view, int position, long id) {

        // The adapter item at this position is its cursor moved to that row, so the getString
        // calls below read that alarm.
        Cursor c = (Cursor) getAdapter().getItem(position);

        String server = c.getString(AlarmColumns.COLUMN_INDEX_SCADA_NAME);
        String object = c.getString(AlarmColumns.COLUMN_INDEX_OBJECT_NAME);
        String condId = c.getString(AlarmColumns.COLUMN_INDEX_CONDITION_ID);
        String state = c.getString(AlarmColumns.COLUMN_INDEX_STATE);
        String mimic = c.getString(AlarmColumns.COLUMN_INDEX_HELP);
        boolean canAck = c.getInt(AlarmColumns.COLUMN_INDEX_CAN_ACK) > 0;
        boolean canDis = c.getInt(AlarmColumns.COLUMN_INDEX_CAN_DISABLE) > 0;

        // Only alarms without a source get the action menu.
        boolean viewOnly = !TextUtils.isEmpty(c.getString(AlarmColumns.COLUMN_INDEX_SOURCE));
        if (viewOnly) {
            return;
        }

        boolean mimicOk = !TextUtils.isEmpty(mimic);
        // Example: can_ack 1 with state AcceptedUncleared gives no Acknowledge items, while
        // UnacceptedCleared or UnacceptedUncleared in any letter case keeps them.
        canAck = canAck && (state.equalsIgnoreCase("UnacceptedUncleared") || state.equalsIgnoreCase("UnacceptedCleared"));
        // Example: can_dis 1 with disableOption 0 hides Disable; with disableOption 3 it shows and
        // opens the duration picker.
        canDis = canDis && (disableOption > 0);
        boolean needsDuration = disableOption == 3;

        // View Details and Object Status are always added; Mimic, Acknowledge, Comment and Disable
        // are added only when their checks above pass.
        QuickActionPopup popup = new QuickActionPopup(view);
        ActionItem detailAction = new ActionItem();
        detailAction.setLabel("View Details");
        detailAction.setIcon(ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_action_event, this.getTheme()));
        detailAction.setListener(v -> {
            openAlarmDetail(id, popup, v);
        });
        popup.addItem(detailAction);

        ActionItem objectAction = new ActionItem();
        objectAction.setLabel(getResources().getString(R.string.res_caption_object_status));
        objectAction.setIcon(ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_action_event, this.getTheme()));
        objectAction.setListener(v -> {
            openObjectStatus(popup, object, server, v);
        });
        popup.addItem(objectAction);

        if (mimicOk) {
            ActionItem mimicAction = new ActionItem();
            mimicAction.setLabel(getResources().getString(R.string.res_caption_object_display));
            mimicAction.setIcon(ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_action_event, this.getTheme()));
            mimicAction.setListener(v -> {
                openMimic(popup, server, mimic, v);
            });
            popup.addItem(mimicAction);
        }

        if (canAck) {
            ActionItem ackAction = new ActionItem();
            ackAction.setLabel(getResources().getString(R.string.res_caption_acknowledge));
            ackAction.setIcon(ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_action_acknowledge,
                    this.getTheme()));
            ActionItem commentAction = new ActionItem();
            commentAction.setLabel(getResources().getString(R.string.res_caption_comment));
            commentAction.setIcon(ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_action_acknowledge,
                    this.getTheme()));
            // Both the Acknowledge and Comment items use the same server, object and condition;
            // only the comment dialog differs.
            ackAction.setListener(v -> {
                acknowledgeFromMenu(popup, server, object, condId, v);
            });
            commentAction.setListener(v -> {
                commentFromMenu(popup, server, object, condId, v);
            });
            popup.addItem(ackAction);
            popup.addItem(commentAction);
        }

        if (canDis) {
            ActionItem disableAction = new ActionItem();
            disableAction.setLabel(getResources().getString(R.string.res_caption_alarm_disable));
            disableAction.setIcon(ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_action_acknowledge,
                    this.getTheme()));
            disableAction.setListener(v -> {
                disableFromMenu(popup, needsDuration, server, object, v);
            });
            popup.addItem(disableAction);
        }

        popup.show();

    }

    /**
     * When not a favourite, the flag stays false until a name is entered in the prompt; when
     * already a favourite, it is removed at once with no prompt.
     */
    public void toggleFavourite() {
        if (!favourite) {
            String subText = objectName;
            // With more than one server the prompt text includes the server name as well as the
            // object name.
            boolean multiple = AppUtils.countServers(getContentResolver()) > 1;
            if (multiple) {
                subText = String.format(getResources().getString(R.string.res_caption_fav_msg_scaled), objectName, scadaName);
            }
            TextInputDialog dialog = new TextInputDialog(this, favouriteNameListener, favouriteCancelListener,
                    getResources().getString(R.string.res_caption_fav_msg_prompt), subText, false);
            dialog.show();
        } else {
            FavoritesHelper.removeFavorite(getContentResolver(), alarmUri);
            favourite = false;
            updateFavouriteIcon();
        }
    }

    /**
     * Closes whichever progress dialog is pending, disable before acknowledge, and refreshes
     * before showing the error.
     */
    @Override
    protected void onLoadError(Bundle response) {
        if (disablePending) {
            completeDisable();
        } else if (ackPending) {
            completeAck();
        }
        refreshIfNeeded();

        String message = response.getString(Intent.EXTRA_TEXT);

        // A favourite launch whose error message starts with "Endpoint not found" gets the removal
        // dialog and no status text.
        if (launchAsFavourite && message.startsWith("Endpoint not found")) {
            createEndpointErrorDialog().show();
            return;
        }

        if (message.equalsIgnoreCase("Error fetching some alarms")) {
            String errorSystem = response.getString("com.sollenex.android.apps.mobilescada.extra.ERROR_SYSTEM");
            // The count defaults to 1; above 1 the status shows one less than the count, so a
            // value of 4 passes 3 into the all-objects message.
            int objectCount = response.getInt("com.sollenex.android.apps.mobilescada.extra.ERROR_VALUE", 1);
            String errorReason = response.getString("com.sollenex.android.apps.mobilescada.extra.ERROR_REASON");
            if (objectCount > 1) {
                showStatus(String.format(getResources().getString(R.string.res_msg_obj_error_all), errorSystem, objectCount - 1, errorReason));
            } else {
                showStatus(String.format(getResources().getString(R.string.res_msg_obj_error_one), errorSystem, errorReason));
            }
        } else {

            // Any other error is turned into a message by AppUtils and shown as a long toast, and
            // the status line is hidden.
            String text = response.getString(Intent.EXTRA_TEXT);
            text = AppUtils.getErrorMessage(this, text);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            hideStatus();
        }
    }

    /**
     * A manual refresh asks SyncService for a full sync with no data URI.
     */
    @Override
    protected void onRefreshRequested() {
        Intent intent = new Intent(Intent.ACTION_SYNC, null, this, SyncService.class);
        attachStatusReceiver(intent);
        startService(intent);

    }

    /**
     * The adapter starts with no cursor; onQueryResult supplies one.
     */
    @Override
    protected CursorAdapter createAdapter() {
        return new AlarmCursorAdapter(this);
    }

    /**
     * Dismisses the alarm through DismissAlarmsService before opening its detail screen.
     */
    protected void onRowClick(View view, int position, long id) {
        Uri uri = Alarms.buildUri(id);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri, this, AlarmDetailActivity.class);
        this.sendDismissAlarm(uri);
        this.startActivity(intent);
    }

    /**
     * Returns true so the long press is consumed once the popup is shown or skipped.
     */
    protected boolean onRowLongClick(View view, int position, long id) {
        showAlarmMenu(view, position, id);
        return true;
    }

    /**
     * Called once the layout exists; hideStatus and startQuery write to these two views.
     */
    @Override
    protected void onViewsReady() {
        filterHint = findViewById(R.id.activity_scada_ftr);
        statusView = findViewById(R.id.activity_status);
    }

    /**
     * The token and cookie are ignored because this helper only ever runs the one alarm query.
     */
    @Override
    public void onQueryResult(int token, Object cookie, Cursor cursor) {
        swapCursor(cursor);
    }

    /**
     * Projection used by startQuery; each index constant must equal the position of its column in
     * this array, and index 0 is _id.
     */
    public interface AlarmColumns {

        String[] columns = {"_id", "full_name", "message", "alarm_state", "alarm_time", "foreground", "category",
                "notify", "server_name", "alarm_source", "alarm_help", "can_ack", "can_dis"};

        static final int COLUMN_INDEX_OBJECT_NAME = 1;
        static final int COLUMN_INDEX_MESSAGE = 2;
        static final int COLUMN_INDEX_STATE = 3;
        static final int COLUMN_INDEX_TIME = 4;
        static final int COLUMN_INDEX_FG_COLOR = 5;
        /**
         * The condition id sent with acknowledgements is read from the category column at position
         * 6.
         */
        static final int COLUMN_INDEX_CONDITION_ID = 6;
        static final int COLUMN_INDEX_NOTIFY = 7;
        static final int COLUMN_INDEX_SCADA_NAME = 8;
        static final int COLUMN_INDEX_SOURCE = 9;
        static final int COLUMN_INDEX_HELP = 10;
        static final int COLUMN_INDEX_CAN_ACK = 11;
        static final int COLUMN_INDEX_CAN_DISABLE = 12;
    }

    /**
     * Example: acked-clear off, unacked-clear on, filtered-only on and key "A,B," give
     * ((alarm_state='UnacceptedUncleared') OR (alarm_state='UnacceptedCleared')) AND (included=1)
     * AND ((server_name='A') OR (server_name='B')).
     */
    @Override
    protected void startQuery() {

        // Build the selection from the state, inclusion and SCADA filters.
        String filter = null;

        boolean showAcked = settings.isAlarmsShowAckedClear();
        boolean showUnacked = settings.isAlarmsShowUnackedClear();
        boolean filteredOnly = settings.isAlarmsShowFilteredOnly();
        String scadas = settings.getServerKey();

        // Both state options on means no state condition; otherwise each combination keeps
        // UnacceptedUncleared plus at most one other state.
        if (showAcked && showUnacked) {
            filter = null;
        } else if (showAcked) {
            filter = "((alarm_state='UnacceptedUncleared') OR (alarm_state='AcceptedUncleared'))";
        } else if (showUnacked) {
            filter = "((alarm_state='UnacceptedUncleared') OR (alarm_state='UnacceptedCleared'))";
        } else {
            filter = "(alarm_state='UnacceptedUncleared')";
        }

        if (filteredOnly) {
            if (TextUtils.isEmpty(filter)) {
                filter = "(included=1)";
            } else {
                filter = filter + " AND (included=1)";
            }
        }
        boolean scadaFiltered = false;
        if (!TextUtils.isEmpty(scadas)) {
            String scadasArr[] = scadas.split(",");
            if (scadasArr.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < scadasArr.length; i++) {
                    if (i > 0) {
                        sb.append(" OR ");
                    }
                    sb.append("(");
                    sb.append("server_name");
                    sb.append("=");
                    // sqlEscapeString wraps the name in single quotes and doubles any quote inside
                    // it, so each name is a SQL string literal.
                    sb.append(DatabaseUtils.sqlEscapeString(scadasArr[i]));
                    sb.append(")");
                }
                if (TextUtils.isEmpty(filter)) {

                    filter = sb.toString();
                } else {
                    filter = filter + " AND (" + sb.toString() + ")";
                }
                // The list counts as server-filtered when the number of saved names differs from
                // the server count, for example 2 names with 3 servers.
                scadaFiltered = scadasArr.length != AppUtils.countServers(getContentResolver());
            }
        }
        // The hint is hidden only when both state options are on, filteredOnly is off and no server
        // restriction applies; any other combination shows it.
        if (showAcked && showUnacked && !settings.isAlarmsShowFilteredOnly() && (!scadaFiltered)) {
            filterHint.setVisibility(View.GONE);
        } else {
            filterHint.setVisibility(View.VISIBLE);
        }

        // The query runs asynchronously with no selection arguments; its cursor arrives in
        // onQueryResult.
        listLoader.queryWithArgs(alarmUri, projection, filter, null, ALARMS_SORT_ORDER);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = this.findViewById(R.id.actionBar);
        this.setSupportActionBar(toolbar);

        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.res_caption_alarms);
            actionBar.setIcon(R.drawable.ic_tab_alarms);
        }
        // Preferences, the projection and the query helper are set up before any retained data or
        // intent values are read.
        AuthenticationService.refreshServerHost(this);
        settings = AppPreferences.getInstance(this);
        ackPending = false;
        projection = AlarmColumns.columns;
        listLoader = new AsyncQueryHelper(getContentResolver(), this);

        // Retained data from a recreated instance takes precedence over the intent; intentLaunched
        // records whether the intent path was taken.
        SavedState data = (SavedState) getRetainedData();
        intentLaunched = (data == null);

        if (data != null) {
            alarmUri = data.alarmUri;
            objectName = data.objectName;
            scadaName = data.scadaName;
            favourite = data.favourite;
            launchAsFavourite = data.launchAsFavourite;
        } else {

            Intent intent = getIntent();
            Bundle extras = intent.getExtras();

            alarmUri = intent.getData();

            if (extras != null) {
                objectName = extras.getString("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME");
                scadaName = extras.getString("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
                // Only the presence of the favourite-launch extra counts, not its value.
                launchAsFavourite = extras.containsKey("com.sollenex.android.apps.mobilescada.extra.LAUNCH_AS_FAVOURITE");
            } else {
                launchAsFavourite = false;
            }

            // The favourite flag starts false here and is read from the favourites store later in
            // onDataChanged.
            favourite = false;
        }
        // A null object name becomes empty so the favourite item stays hidden and the generic
        // title is used.
        if (TextUtils.isEmpty(objectName)) {
            objectName = "";
        }
        AdapterView<?> list = super.getListView();
        list.setOnItemLongClickListener((parent, view, position, id) -> onItemLongClick(parent, view, position,
         id));
        list.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent,
         view, position, id));

        hideStatus();
        loadDisableSettings();
        // Read once here; bindView uses it to decide whether to fill the server name in each row.
        multiScada = AppUtils.countServers(getContentResolver()) > 1;
    }

    /**
     * Both spinners cannot be cancelled, so only completeAck or completeDisable removes them.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        ProgressDialog dialog = null;
        switch (id) {

            case DIALOG_ACK_WAIT: {
                dialog = new ProgressDialog(this);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setMessage(getString(R.string.res_msg_acknowledging));
                dialog.setTitle("");
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);

                return dialog;
            }

            case DIALOG_DISABLE_WAIT: {
                dialog = new ProgressDialog(this);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setMessage(getString(R.string.res_msg_disabling));
                dialog.setTitle("");
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);

                return dialog;
            }

        }

        return null;
    }

    /**
     * Keeps the favourite item so updateFavouriteIcon can show or hide it and switch its icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.common_menu, menu);
        favouriteMenuItem = menu.findItem(R.id.action_favorite);
        updateFavouriteIcon();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_state_filter) {
            this.showStateFilterDialog();
            return true;
        } else if (itemId == R.id.action_scada_filter) {
            this.showScadaFilterDialog();
            return true;
        } else if (itemId == R.id.action_favorite) {
            this.toggleFavourite();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time the menu is prepared, so the SCADA filter item tracks the current server
     * count.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem scadaFilterItem = menu.findItem(R.id.action_scada_filter);
        scadaFilterItem.setVisible(this.shouldShowScadaFilter());
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The first resume after a fresh launch skips refreshIfNeeded; later resumes and resumes after
     * recreation refresh.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!intentLaunched) {
            this.refreshIfNeeded();
        }
        intentLaunched = false;
    }

    /**
     * After a disable the list is reloaded with requestRefresh; after an acknowledgement or any
     * other load, refreshIfNeeded is used.
     */
    @Override
    protected void onLoadSuccess(Bundle response) {
        if (disablePending) {
            completeDisable();
            this.requestRefresh();
        } else if (ackPending) {
            completeAck();
            this.refreshIfNeeded();
        } else {
            this.refreshIfNeeded();

        }
        hideStatus();
    }

    /**
     * Shows the spinner for whichever request is pending, checking disable first; a plain sync
     * shows none.
     */
    @Override
    protected void onLoadStarted() {
        if (disablePending) {
            showDisableProgress();
        } else if (ackPending) {
            showAckProgress();
        }
    }

    /**
     * Rereads the favourite state for alarmUri and sets the title: the plain alarms caption
     * without an object, else the object name, with the server name added when there are several
     * servers and scadaName is set.
     */
    @Override
    protected void onDataChanged() {
        favourite = FavoritesHelper.isFavorite(getContentResolver(), alarmUri);
        updateFavouriteIcon();
        if (TextUtils.isEmpty(objectName)) {
            getSupportActionBar().setTitle(getResources().getString(R.string.res_caption_alarms));
        } else {
            boolean singleScada = TextUtils.isEmpty(scadaName)
                    || AppUtils.countServers(getContentResolver()) <= 1;
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                if (singleScada) {
                    actionBar.setTitle(String.format(getResources().getString(R.string.res_caption_alarm_details), objectName));
                } else {
                    actionBar.setTitle(String.format(getResources().getString(R.string.res_caption_alarm_details_scaled), objectName, scadaName));
                }
            }
        }
    }

    /**
     * Copies exactly the fields that onCreate reads back from retained data.
     */
    @Override
    protected Object onRetainData() {
        SavedState data = new SavedState();
        data.alarmUri = alarmUri;
        data.objectName = objectName;
        data.scadaName = scadaName;
        data.favourite = favourite;
        data.launchAsFavourite = launchAsFavourite;
        return data;
    }

    /**
     * Holds the values onCreate restores from retained data, built by onRetainData.
     */
    private static class SavedState {

        public String scadaName;
        public boolean favourite;
        public boolean launchAsFavourite;
        public Uri alarmUri;
        public String objectName;

    }

    /**
     * Binds one alarm row: name, message, relative time, optional server, text colour, notify
     * marker and a background that depends on the state.
     */
    private class AlarmCursorAdapter extends CursorAdapter {

        public AlarmCursorAdapter(Context context) {
            super(context, null);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView text = view.findViewById(R.id.list_alarms_name);
            TextView remark = view.findViewById(R.id.list_alarms_remark);
            TextView time = view.findViewById(R.id.list_alarms_time);
            View notify = view.findViewById(R.id.list_alarms_notif);
            String source = cursor.getString(AlarmColumns.COLUMN_INDEX_SOURCE);

            // An alarm without a source shows its object name instead.
            if (TextUtils.isEmpty(source)) {
                source = cursor.getString(AlarmColumns.COLUMN_INDEX_OBJECT_NAME);
            }
            text.setText(source);
            remark.setText(cursor.getString(AlarmColumns.COLUMN_INDEX_MESSAGE));
            time.setText(AppUtils.getRelativeTime(cursor.getLong(AlarmColumns.COLUMN_INDEX_TIME), context));
            if (AlarmsActivity.this.multiScada) {
                TextView tv = view.findViewById(R.id.list_alarms_scada_name);
                tv.setText(cursor.getString(AlarmColumns.COLUMN_INDEX_SCADA_NAME));
            }

            // Fall back to black when the alarm colour is white or cannot be parsed.
            int fgcolor = Color.BLACK;
            try {
                fgcolor = Color.parseColor(cursor.getString(AlarmColumns.COLUMN_INDEX_FG_COLOR));
            } catch (Exception ex) {
            }
            text.setTextColor((Color.WHITE == fgcolor) ? Color.BLACK : fgcolor);
            int notifValue = cursor.getInt(AlarmColumns.COLUMN_INDEX_NOTIFY);

            // Only notify values 0 and 1 show the marker; INVISIBLE keeps its space so rows stay
            // aligned.
            if ((0 == notifValue) || (1 == notifValue)) {
                notify.setVisibility(View.VISIBLE);
            } else {
                notify.setVisibility(View.INVISIBLE);
            }
            String state = cursor.getString(AlarmColumns.COLUMN_INDEX_STATE);

            // Unacknowledged alarms are highlighted.
            if (state.equals("UnacceptedCleared") || state.equals("UnacceptedUncleared")) {
                view.setBackgroundColor(Color.LTGRAY);
            } else {
                view.setBackgroundColor(AlarmsActivity.this.getResources().getColor(android.R.color.transparent, AlarmsActivity.this.getTheme()));
            }
        }

        /**
         * Inflates each row without attaching it, so the list can place it.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return getLayoutInflater().inflate(R.layout.list_alarms_row, parent, false);
        }

    }

}
