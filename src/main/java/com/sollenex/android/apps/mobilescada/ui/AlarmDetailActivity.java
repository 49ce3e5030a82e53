/*
 * Shows one alarm, loaded from the intent's data URI through the base activity's data loader, and
 * offers actions from the options menu. onQueryResult passes the row to bindAlarm. bindAlarm fills
 * the views and sets the flags that onPrepareOptionsMenu reads to decide which items appear.
 * Acknowledging, with or without a comment, starts SyncService with an acknowledge intent. Its
 * progress and outcome arrive through onLoadStarted, onLoadError and onDataLoaded, which show or
 * remove progress dialog 0 and finish on success. The object-status and event items open other
 * screens keyed by the alarm's object and server names.
 */
package com.sollenex.android.apps.mobilescada.ui;

import app.base.BaseSyncActivity;

import app.support.AppUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.provider.ScadaContract;
import com.sollenex.android.apps.mobilescada.service.SyncService;

public class AlarmDetailActivity extends BaseSyncActivity {
    private TextView severityView;
    private TextView timeView;
    private TextView sourceView;
    private TextView categoryView;
    private TextView messageView;
    private TextView stateView;
    private TextView areaView;
    private View areaLabelView;
    private TableRow areaRow;
    private TextView serverView;
    private View serverLabelView;
    private TableRow serverRow;
    private Uri alarmUri;

    /**
     * True only when the alarm has no alarm_source; false hides all four menu items.
     */
    private boolean acknowledgeable;
    /**
     * Holds full_name when the source is empty, otherwise the source; used as the target of
     * acknowledge, status and event actions.
     */
    private String objectName;
    private String scadaName;
    private String alarmCondition;
    /**
     * Raw alarm_state value, set by getStateLabel and compared in onPrepareOptionsMenu.
     */
    private String stateText;
    /**
     * True when more than one server is configured; controls the server row and whether the server
     * name is bound.
     */
    private boolean multipleScadas;
    /**
     * From can_ack greater than 0; it starts true so only the loaded row can turn it off.
     */
    private boolean canAcknowledge;

    public AlarmDetailActivity() {
        super(2131492893, false);
    }

    private interface AlarmColumns {
        /**
         * Column order defines the cursor indices used below: 0 full_name, 1 message, 2
         * alarm_state, 3 alarm_time, 4 foreground, 5 category, 6 area, 7 severity, 8 server_name,
         * 9 alarm_source, 10 can_ack.
         */
        String[] COLUMNS = new String[]{
                "full_name",
                "message",
                "alarm_state",
                "alarm_time",
                "foreground",
                "category",
                "area",
                "severity",
                "server_name",
                "alarm_source",
                "can_ack"
        };

    }

    private void openObjectStatus() {
        // Does nothing before data arrives, while objectName is still empty.
        if (!TextUtils.isEmpty(objectName)) {
            Uri dataUri = ScadaContract.Objects.buildDetailUri(objectName);
            Intent intent = new Intent(Intent.ACTION_VIEW, dataUri, this,
                    ObjectStatusActivity.class);
            intent.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", objectName);
            intent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", scadaName);
            startActivity(intent);
        }
    }

    /**
     * Also stores the raw state in stateText as a side effect. Matching ignores case. Any value
     * other than the two uncleared states, including "UnacceptedCleared", gets the third label.
     */
    private String getStateLabel(Cursor cursor) {
        stateText = cursor.getString(2);
        String state;
        if (stateText.compareToIgnoreCase("AcceptedUncleared") == 0) {
            state = getResources().getString(2131820596);
        } else if (stateText.compareToIgnoreCase("UnacceptedUncleared") == 0) {
            state = getResources().getString(2131820598);
        } else {
            state = getResources().getString(2131820597);
        }
        return state;
    }

    private void acknowledgeWithComment(EditText input, DialogInterface dialog, int whichButton) {
        String comment = input.getText().toString();
        // The dialog only enables this button when the text is non-empty, so the comment passed
        // here always has text.
        sendAcknowledge(scadaName, objectName, alarmCondition, comment);
    }

    private static void ignoreDialogClick(DialogInterface dialog, int whichButton) {
    }

    private void showCommentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(2131820581));

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        builder.setView(input);

        builder.setPositiveButton(getResources().getString(2131820580),
                (dialog, whichButton) -> acknowledgeWithComment(input, dialog,
                        whichButton));

        builder.setNegativeButton(getResources().getString(2131820579),
                (dialog, whichButton) -> ignoreDialogClick(dialog,
                        whichButton));

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // getButton returns the button only once the dialog is shown, so disabling must come after
        // show(); the dialog starts with acknowledge disabled.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        input.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Re-evaluated on each change, so clearing the field disables acknowledge again.
                if (TextUtils.isEmpty(input.getText().toString())) {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
    }

    private void bindAlarm(Cursor cursor) {
        // Only the first row is bound; the sort order from onReady decides which row that is when
        // the URI matches several.
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            String time = AppUtils.formatDateTime(cursor.getLong(3), this);
            String area = cursor.getString(6);

            scadaName = cursor.getString(8);
            canAcknowledge = cursor.getInt(10) > 0;
            String source = cursor.getString(9);

            // An empty source marks the alarm as the object's own, so its full name is used and
            // the menu actions are offered. A non-empty source is shown instead, and every action
            // is hidden.
            if (TextUtils.isEmpty(source)) {
                acknowledgeable = true;
                objectName = cursor.getString(0);
            } else {
                acknowledgeable = false;
                objectName = source;
            }
            // The category column doubles as the alarm condition sent with an acknowledgement.
            alarmCondition = cursor.getString(5);

            severityView.setText(cursor.getString(7));
            timeView.setText(time);
            sourceView.setText(objectName);
            messageView.setText(cursor.getString(1));
            categoryView.setText(alarmCondition);
            stateView.setText(getStateLabel(cursor));
            if (multipleScadas) {
                serverView.setText(scadaName);
            }

            if (TextUtils.isEmpty(area)) {
                areaLabelView.setVisibility(View.GONE);
                areaRow.setVisibility(View.GONE);
            } else {
                areaView.setText(area);
                areaLabelView.setVisibility(View.VISIBLE);
                areaRow.setVisibility(View.VISIBLE);
            }
            // A null or malformed foreground value makes parseColor throw, leaving black.
            int fg = Color.BLACK;
            try {
                fg = Color.parseColor(cursor.getString(4));
            } catch (Exception e) {
                fg = Color.BLACK;
            }
            // Opaque white, as parsed from "#FFFFFF", is also replaced by black.
            stateView.setTextColor((Color.WHITE != fg) ? fg : Color.BLACK);
            // onPrepareOptionsMenu reads the flags set above; the menu is only prepared again on
            // request.
            invalidateOptionsMenu();
        } else {
            // No matching row means the alarm no longer exists, so the screen closes.
            finish();
        }
    }

    private void sendAcknowledge(String server, String objectName, String condition, String comment) {
        Intent intent = new Intent(this, SyncService.class);
        intent.setAction("com.sollenex.android.apps.mobilescada.intent.ACKNOWLEDGE_ALARM");
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", server);
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", objectName);
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.ALARM_CONDITION", condition);
        // Registers the base activity's status receiver on the intent before it is started, so
        // load callbacks can follow the request.
        attachStatusReceiver(intent);
        // A null or empty comment leaves the extra out entirely, which is how the plain
        // acknowledge differs from the commented one.
        if (!TextUtils.isEmpty(comment)) {
            intent.putExtra("com.sollenex.android.apps.mobilescada.extra.COMMENT", comment);
        }
        startService(intent);
    }

    private void onAcknowledgeClicked() {
        sendAcknowledge(scadaName, objectName, alarmCondition, null);
    }

    private void onAcknowledgeWithCommentClicked() {
        showCommentDialog();
    }

    private void openEventDetail() {
        if (!TextUtils.isEmpty(objectName)) {
            final Uri data = ScadaContract.Events.buildLikeUri(objectName);
            final Intent intent = new Intent(Intent.ACTION_VIEW, data, this,
                    EventDetailActivity.class);
            intent.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", objectName);
            intent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", scadaName);
            startActivity(intent);
        }
    }

    @Override
    protected void onSetupViews() {
        severityView = this.findViewById(R.id.severity_view);
        timeView = this.findViewById(R.id.time_view);
        sourceView = this.findViewById(R.id.source_view);

        messageView = this.findViewById(R.id.message_view);
        categoryView = this.findViewById(R.id.category_view);
        stateView = this.findViewById(R.id.state_view);
        areaView = this.findViewById(R.id.area_view);
        areaRow = this.findViewById(R.id.area_row);
        areaLabelView = this.findViewById(R.id.area_label_view);
        serverView = this.findViewById(R.id.alarm_server_view);
        serverRow = this.findViewById(R.id.alarm_server_row);
        serverLabelView = this.findViewById(R.id.server_label_view);
    }

    @Override
    protected void onReady() {
        // Sorting puts higher alarm_state values first, then newer times, before bindAlarm takes
        // the first row.
        getDataLoader().queryWithSortOrder(alarmUri, AlarmColumns.COLUMNS,
                "alarm_state DESC, alarm_time DESC");
    }

    @Override
    protected void onLoadError(Bundle resultData) {
        // Removes progress dialog 0 shown by onLoadStarted before reporting the error text from
        // the result bundle.
        removeDialog(0);
        Toast.makeText(this, AppUtils.getErrorMessage(this,
                resultData.getString(Intent.EXTRA_TEXT)), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDataLoaded(Bundle resultData) {
        // A successful acknowledgement closes the detail screen.
        removeDialog(0);
        finish();
    }

    @Override
    public void onQueryResult(int token, Object cookie, Cursor cursor) {
        // A null cursor is reported and the screen closed, since there is nothing to bind.
        if (cursor == null) {
            Toast.makeText(this,
                    getResources().getString(2131820587), Toast.LENGTH_SHORT)
                    .show();
            finish();
        } else {
            bindAlarm(cursor);
            // Closed only after bindAlarm has copied every value it needs into fields and views.
            cursor.close();
        }
    }

    @Override
    protected void onLoadStarted() {
        showDialog(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(2131820588);
        }
        // Empty defaults let onPrepareOptionsMenu compare stateText and the action handlers test
        // objectName before the query returns. With acknowledgeable false, every menu item stays
        // hidden until then.
        scadaName = objectName = stateText = "";
        acknowledgeable = false;
        canAcknowledge = true;
        alarmUri = getIntent().getData();
        // countServers is read once at creation, so the server row's visibility is fixed for the
        // life of the activity.
        multipleScadas = AppUtils.countServers(getContentResolver()) > 1;
        if (multipleScadas) {
            serverLabelView.setVisibility(View.VISIBLE);
            serverRow.setVisibility(View.VISIBLE);
        } else {
            serverLabelView.setVisibility(View.GONE);
            serverRow.setVisibility(View.GONE);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle extras) {
        switch (id) {
            case 0:
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.setMessage(getString(2131820582));
                pd.setTitle("");
                pd.setIndeterminate(true);
                // Not cancelable, so the user waits for the acknowledge result before interacting
                // again.
                pd.setCancelable(false);
                return pd;
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(2131558400, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu_acknowledge) {
            onAcknowledgeClicked();
            return true;
        }
        if (id == R.id.menu_acknowledge_with_comment) {
            onAcknowledgeWithCommentClicked();
            return true;
        }
        if (id == R.id.menu_object_event) {
            openEventDetail();
            return true;
        }
        if (id == R.id.menu_object_status) {
            openObjectStatus();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With acknowledgeable false every item is hidden. Otherwise the event and status items show,
     * and the acknowledge items show only when canAcknowledge holds and the state is one of the
     * two unaccepted values. Example: empty source, can_ack 1 and "AcceptedUncleared" show the
     * event and status items but hide both acknowledge items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (acknowledgeable) {
            menu.findItem(R.id.menu_object_event).setVisible(true);
            menu.findItem(R.id.menu_object_status).setVisible(true);
            if (canAcknowledge) {
                if (stateText.compareToIgnoreCase("UnacceptedUncleared") == 0 ||
                        stateText.compareToIgnoreCase("UnacceptedCleared") == 0) {
                    menu.findItem(R.id.menu_acknowledge).setVisible(true);
                    menu.findItem(R.id.menu_acknowledge_with_comment).setVisible(true);
                } else {
                    menu.findItem(R.id.menu_acknowledge).setVisible(false);
                    menu.findItem(R.id.menu_acknowledge_with_comment).setVisible(false);
                }
            } else {
                menu.findItem(R.id.menu_acknowledge).setVisible(false);
                menu.findItem(R.id.menu_acknowledge_with_comment).setVisible(false);
            }
        } else {
            menu.findItem(R.id.menu_object_event).setVisible(false);
            menu.findItem(R.id.menu_object_status).setVisible(false);
            menu.findItem(R.id.menu_acknowledge).setVisible(false);
            menu.findItem(R.id.menu_acknowledge_with_comment).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
