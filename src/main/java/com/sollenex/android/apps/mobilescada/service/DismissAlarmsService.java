/*
 * An intent service that handles the alarm notification's dismissal and refresh requests, plus
 * static builders for the alarm and sync-error notifications. "alarm_dismiss" sets notify to 2 on
 * one alarm, given by a "uri" extra, or on the whole alarms table. "refresh_notif" recounts alarms
 * that are still unaccepted and not dismissed, then reposts or cancels notification id 1.
 * AlarmsSyncAdapterService uses the same id. The alarm notification's delete intent targets this
 * service with "alarm_dismiss" and no uri, so swiping it away marks every alarm dismissed.
 */
package com.sollenex.android.apps.mobilescada.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.sollenex.android.apps.mobilescada.provider.ScadaContract;
import com.sollenex.android.apps.mobilescada.ui.AlarmsActivity;
import com.sollenex.android.apps.mobilescada.ui.PreferencesGeneralActivity;

public class DismissAlarmsService extends IntentService {
    private final static String[] ALARM_ID_PROJECTION =
            new String[]{"_id"};

    /**
     * Same selection arguments as the sync adapter: two unaccepted states and notify values 0 or
     * 1.
     */
    private final static String[] NOTIFY_QUERY_ARGS = new String[]{
            "UnacceptedUncleared",
            "UnacceptedCleared",
            Integer.toString(0),
            Integer.toString(1)};

    /**
     * Used to count every unaccepted alarm whatever its notify value.
     */
    private static final String[] ALARM_STATE_ARGS = new String[]{
            "UnacceptedUncleared",
            "UnacceptedCleared"};

    public DismissAlarmsService() {
        super("DismissAlarmsService");
    }

    /**
     * Builds the notification about unacknowledged alarms. Opening it shows the alarm list;
     * dismissing it starts this service with the "alarm_dismiss" action.
     */
    public static Notification createAlarmsNotification(Context context, int newAlarmCount) {
        final Resources res = context.getResources();
        String title;
        final String message;
        final Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                ScadaContract.Alarms.contentUri,
                context,
                AlarmsActivity.class);
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final ContentResolver resolver = context.getContentResolver();
        // This total ignores the notify flag, so it can exceed newAlarmCount when some alarms were
        // already dismissed.
        final Cursor cursor = resolver.query(ScadaContract.Alarms.contentUri,
                ALARM_ID_PROJECTION,
                "(alarm_state=? OR alarm_state=?)",
                ALARM_STATE_ARGS,
                null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        // With 5 unaccepted alarms of which 2 are new, the format receives 5 then 2. A total of 0
        // or 1 uses the singular title and a message that takes neither number.
        if (count > 1) {
            title = res.getString(2131820794);
            message = String.format(res.getString(2131820786),
                    count, newAlarmCount);
        } else {
            title = res.getString(2131820795);
            message = res.getString(2131820787);
        }
        final PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0,
                viewIntent,
                PendingIntent.FLAG_IMMUTABLE);
        // Carries no "uri" extra, so onHandleIntent treats it as dismissing all alarms.
        final Intent deleteIntent = new Intent();
        deleteIntent.setClass(context, DismissAlarmsService.class);
        deleteIntent.setAction("alarm_dismiss");
        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context,
                        res.getString(2131820544));
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setSmallIcon(2131230880);
        builder.setContentIntent(pendingIntent);
        // Tapping does not remove the notification; only a user dismissal fires the delete intent.
        builder.setAutoCancel(false);
        builder.setDeleteIntent(PendingIntent.getService(context, 0, deleteIntent,
                PendingIntent.FLAG_IMMUTABLE));
        return builder.build();
    }

    /**
     * Tapping opens the general preferences screen. No delete intent is set, so dismissing this
     * notification does not reach the service.
     */
    public static Notification createSyncErrorNotification(Context context, String accountName,
                                                           String error) {
        final Resources res = context.getResources();
        final Intent viewIntent = new Intent(context, PreferencesGeneralActivity.class);
        String title;
        title = res.getString(2131820790);
        final PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0,
                viewIntent,
                PendingIntent.FLAG_IMMUTABLE);
        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context,
                        res.getString(2131820544));
        builder.setContentTitle(title);
        builder.setContentText(error);
        builder.setSmallIcon(2131230881);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(false);
        return builder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onHandleIntent(Intent intent) {
        final ContentResolver resolver = getContentResolver();
        final NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Uri uri = null;
        boolean singleAlarm = false;
        // A null action fails both checks and is ignored.
        if ("alarm_dismiss".equals(intent.getAction())) {
            if (intent.hasExtra("uri")) {
                // A string that Uri.parse accepts is used as the update target as given, with no
                // selection narrowing it.
                uri = Uri.parse(intent.getExtras().getString("uri"));
                singleAlarm = true;
            } else {
                uri = ScadaContract.Alarms.contentUri;
            }
            final ContentValues values = new ContentValues();
            values.put("notify", Integer.valueOf(2)); // Mark Alarms as dismissed
            // With the table URI every alarm row gets notify 2, including accepted or cleared
            // ones.
            resolver.update(uri, values, null, null);
            // After a bulk dismissal, notification id 1 is left untouched. After a single
            // dismissal, control falls through so the notification shows the remaining count or is
            // cancelled.
            if (!singleAlarm) {
                return;
            }
        } else if (!"refresh_notif".equals(intent.getAction())) {
            return;
        }
        // Unlike the sync adapter, this only counts and does not raise notify from 0 to 1.
        final Cursor cursor = resolver.query(ScadaContract.Alarms.contentUri,
                ALARM_ID_PROJECTION,
                "(alarm_state=? OR alarm_state=?) AND (notify=? OR notify=?)",
                NOTIFY_QUERY_ARGS,
                null);
        if (cursor != null) {
            final int count = cursor.getCount();
            cursor.close();
            if (count > 0) {
                final Notification notification =
                        DismissAlarmsService.createAlarmsNotification(this, count);
                if (manager.areNotificationsEnabled()) {
                    manager.notify(1, notification);
                }
            } else {
                //  Cancel the notification when no unacknowledged alarms are left to notify.
                manager.cancel(1);
            }
        } else {
            // A null cursor is treated like an empty result.
            manager.cancel(1);
        }
        // IntentService stops itself once no intents are left in its queue.
    }
}
