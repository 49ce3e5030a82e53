/*
 * Exposes a sync adapter to the Android sync framework and keeps the alarm and sync-error
 * notifications in step with what each sync stores. A sync for an account first runs
 * SyncService.syncAlarms. It then posts or clears the sync-error notification (id 2) and records
 * the last update time. Finally it recounts unaccepted alarms that have not been dismissed and
 * posts or cancels the alarm notification (id 1). The adapter is built on the first bind, and its
 * constructor registers periodic sync when the interval preference is positive. Static helpers
 * turn automatic sync on or off for every account of the app's account type.
 */
package com.sollenex.android.apps.mobilescada.service;

import app.model.ServerSyncTask;

import app.support.AppPreferences;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.sollenex.android.apps.mobilescada.provider.ScadaContract;
import com.sollenex.android.apps.mobilescada.ui.PreferencesGeneralActivity;

import java.util.Date;

public class AlarmsSyncAdapterService extends Service {
    /**
     * Built by getSyncAdapter on the first bind and reused for later binds to this service
     * instance.
     */
    private SyncAdapter syncAdapter = null;

    private static class SyncAdapter extends AbstractThreadedSyncAdapter {
        private final Context context;
        private static final String[] ALARM_ID_PROJECTION = new String[]{"_id"};

        /**
         * Bound in order to the four placeholders of the notify query: the two unaccepted alarm
         * states, then notify values 0 and 1. Rows with any other notify value, such as the 2 that
         * DismissAlarmsService writes on dismissal, never count.
         */
        private static final String[] UNACCEPTED_ARGS = new String[]{
                "UnacceptedUncleared",
                "UnacceptedCleared",
                Integer.toString(0),
                Integer.toString(1)};

        public SyncAdapter(Context context) {
            // The true argument asks the framework to mark an account of unknown syncable state as
            // syncable before the first sync.
            super(context, true);
            this.context = context;
            int interval = PreferencesGeneralActivity.getSyncIntervalMillis(context);
            // The interval is in milliseconds; a zero or negative value leaves the account sync
            // settings as they are.
            if (interval > 0) {
                AlarmsSyncAdapterService.enablePeriodicSync(context, interval);
            }
        }

        static void refreshNotifications(Context context) {
            updateNotificationCount(context);
        }

        /**
         * Returns before touching the database when notifications are disabled, so notify flags
         * are only raised while they can be shown. Otherwise it counts unaccepted, undismissed
         * alarms and sets notify to 1 on each one. Example: two rows with notify 0 and one with
         * notify 1 all end at notify 1, and the notification is built for 3.
         */
        private static void updateNotificationCount(Context context) {
            final NotificationManager manager =
                    (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            if (!manager.areNotificationsEnabled())
                return;
            final ContentResolver resolver = context.getContentResolver();
            final Cursor cursor = resolver.query(ScadaContract.Alarms.contentUri,
                    ALARM_ID_PROJECTION,
                    "(alarm_state=? OR alarm_state=?) AND (notify=? OR notify=?)",
                    UNACCEPTED_ARGS,
                    null);
            // A null cursor counts as no matching alarms, and any shown alarm notification is
            // removed.
            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null)
                    cursor.close();
                manager.cancel(1);
                return;
            }
            // The count is taken before the loop because the cursor is closed in the finally
            // block.
            final int count = cursor.getCount();
            try {
                // Flag every pending alarm with notify=1
                final ContentValues values = new ContentValues();
                values.put("notify", Integer.valueOf(1));
                while (cursor.moveToNext()) {
                    final long id = cursor.getLong(0);
                    // One update per row, addressed by the row's id URI, with no extra selection.
                    resolver.update(ScadaContract.Alarms.buildUri(id), values,
                            null,
                            null);
                }
            } finally {
                cursor.close();
            }
            if (count > 0) {
                AlarmsSyncAdapterService.notifyIfEnabled(context, 1,
                        AlarmsSyncAdapterService.buildAlarmNotification(context, count));
            } else {
                AlarmsSyncAdapterService.cancelNotification(context, 1);
            }
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                                  ContentProviderClient provider, SyncResult syncResult) {
            // Syncing runs first, so the count below includes rows the sync has just written.
            syncAccount(context, account);
            updateNotificationCount(context);
        }
    }

    static Notification buildAlarmNotification(Context context, int alarmCount) {
        return AlarmsSyncAdapterService.createTickerNotification(context, alarmCount);
    }

    static void syncAccount(Context context, Account account) {
        // Errors are handled inside performAccountSync, which reports them through notification id
        // 2 rather than by throwing SyncException.
        performAccountSync(context, account);
    }

    protected static void cancelNotification(Context context, int id) {
        final NotificationManager manager =
                (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(id);
    }

    /**
     * Only clears the automatic-sync flag for each account of the type on the app's authority.
     */
    public static void disableAutoSync(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("com.sollenex.android.apps.mobilescada.account");
        for (Account account : accounts) {
            ContentResolver.setSyncAutomatically(account, "com.sollenex.android.apps.mobilescada.Scada", false);
        }
    }

    private static void showSyncErrorNotification(Context context, String accountName, String error) {
        // A null or empty error means the last sync succeeded, so any earlier error notification
        // is removed.
        if (TextUtils.isEmpty(error)) {
            AlarmsSyncAdapterService.cancelNotification(context, 2);
        } else {
            AlarmsSyncAdapterService.notifyIfEnabled(context, 2,
                    DismissAlarmsService.createSyncErrorNotification(context, accountName,
                            error));
        }
    }

    private SyncAdapter getSyncAdapter() {
        // Not synchronized; it relies on onBind being called on the service's main thread.
        if (syncAdapter == null) {
            syncAdapter = new SyncAdapter(this);
        }
        return syncAdapter;
    }

    /**
     * Builds the alarm notification and picks the ticker text by count: more than one alarm takes
     * the first string, and 1 (or 0) takes the second.
     */
    private static Notification createTickerNotification(Context context, int alarmCount) {
        Notification notification = null;
        Resources res = context.getResources();
        notification = DismissAlarmsService.createAlarmsNotification(context, alarmCount);
        if (alarmCount > 1) {
            notification.tickerText =
                    res.getString(2131820791);
        } else {
            notification.tickerText =
                    res.getString(2131820792);
        }
        return notification;
    }

    /**
     * On success the null error clears notification id 2. On SyncException the message prefix
     * selects the text: both credential and authorisation prefixes map to the same string, and any
     * other message maps to a second one. The last update time is stored after either outcome.
     * Only SyncException is caught, so other exceptions skip the timestamp.
     */
    private static void performAccountSync(Context context, Account account) {
        try {
            SyncService.syncAlarms(context, account);
            AlarmsSyncAdapterService.showSyncErrorNotification(context, account.name, null);
        } catch (ServerSyncTask.SyncException e) {
            final Resources res = context.getResources();
            if (e.getLocalizedMessage().startsWith("Invalid credentials")) {
                AlarmsSyncAdapterService.showSyncErrorNotification(context, account.name,
                        res.getString(2131820788));
            } else if (e.getLocalizedMessage().startsWith("Not authorised to access this resource")) {
                AlarmsSyncAdapterService.showSyncErrorNotification(context, account.name,
                        res.getString(2131820788));
            } else {
                AlarmsSyncAdapterService.showSyncErrorNotification(context, account.name,
                        res.getString(2131820789));
            }

        }
        AppPreferences.getInstance(context).setLastUpdateTime(new Date());
    }

    protected static void notifyIfEnabled(Context context, int id, Notification notification) {
        final NotificationManager manager =
                (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // When notifications are disabled the notification is dropped rather than queued.
        if (manager.areNotificationsEnabled()) {
            manager.notify(id, notification);
        }
    }

    /**
     * Converts the millisecond interval to whole seconds by integer division, e.g. 90500 ms
     * becomes 90 s. With no accounts of the type, nothing is changed.
     */
    public static void enablePeriodicSync(Context context, int interval) {
        if (interval <= 0) return;
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("com.sollenex.android.apps.mobilescada.account");
        if (accounts.length > 0) {
            //enable auto sync for each configured account
            int syncSeconds = interval / 1000;
            for (Account account : accounts) {
                ContentResolver.setSyncAutomatically(account, "com.sollenex.android.apps.mobilescada.Scada",
                        true);
                // Using Bundle.EMPTY each time means a later call for the same account and
                // authority replaces the earlier period instead of adding a second entry.
                ContentResolver.addPeriodicSync(account, "com.sollenex.android.apps.mobilescada.Scada", Bundle.EMPTY
                        , syncSeconds);
            }
        }
    }

    public static void refreshAlarmNotifications(Context context) {
        // Public entry point to the private nested adapter's notification refresh.
        SyncAdapter.refreshNotifications(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return getSyncAdapter().getSyncAdapterBinder();
    }
}
