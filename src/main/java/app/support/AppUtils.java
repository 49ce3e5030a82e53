/*
 * Static helpers for server configuration and session refresh. They query the Servers content
 * provider for server names and ids, keep its row count in step with the accounts stored by the
 * authentication service, launch the server-finding or home screens, derive a 15-character device
 * id, and map server error text to localized strings. One lazily created RefreshThrottle is shared
 * by every caller: shouldRefresh reads it, and markRefreshed, forceRefresh and resetThrottle
 * change that same state. AppPreferences takes its device id and server lookups from here, and
 * shouldRefresh takes its session length from AppPreferences.
 */
package app.support;

import app.model.TextFlag;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.auth.AuthenticationService;
import com.sollenex.android.apps.mobilescada.provider.ScadaContract.Servers;
import com.sollenex.android.apps.mobilescada.ui.FindServerActivity;
import com.sollenex.android.apps.mobilescada.ui.HomeActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Stack;

public class AppUtils {

    /**
     * Shared by every static method through getThrottle; access to it is not synchronized.
     */
    private static RefreshThrottle throttle;

    /**
     * Hashes the string's bytes in the platform default charset with SHA-1 and returns the 20-byte
     * digest as 40 uppercase hex characters.
     */
    private static String sha1Hex(String string) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(string.getBytes());

        byte[] digest = md.digest();
        return toHex(digest);
    }

    /**
     * Each byte becomes two characters, high nibble first, e.g. 0x3A gives "3A"; masking with 0xF0
     * before the shift keeps negative bytes in the range 0 to 15. Returns null for null or empty
     * input.
     */
    private static String toHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0)
            return null;

        final String chars = "0123456789ABCDEF";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (final byte b : bytes) {
            sb.append(chars.charAt((b & 0xF0) >> 4));
            sb.append(chars.charAt(b & 0xF));
        }

        return sb.toString();
    }

    /**
     * See if device is currently configured with an SCADA server. If none found,
     * try to syncServers and launch {@link FindServerActivity} for resulting servers.
     *
     * @param context
     * @return Returns true if we had to launch {@link FindServerActivity}, otherwise false.
     */
    public static boolean ensureServerConfigured(Context context) {
        // The count comes from the account store, after the provider rows have been reconciled
        // with it.
        int servers = syncServerCount(context);

        if (servers < 1) {
            // No servers found, so prompt user to find one
            final Intent intent = new Intent(context, FindServerActivity.class);
            // Clears this screen from the task when the task is later reset from the launcher.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            context.startActivity(intent);
            return true;
        }

        return false;
    }

    public static void forceRefresh() {
        AppUtils.getThrottle().forceRefresh();
    }

    public static void markRefreshed() {
        AppUtils.getThrottle().markRefreshed();
    }

    public static String getRelativeTime(long time, Context context) {
        return (String) DateUtils.getRelativeTimeSpanString(context, time, false);
    }

    public static String formatDateTime(long time, Context context) {
        return DateUtils.formatDateTime(context, time,
                DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    public static Stack<String> getAuthStack(Context context) {
        return AuthenticationService.getStoredNames(context);
    }

    /**
     * @param context
     * @return number of servers stored by the authentication service
     */
    private static int syncServerCount(Context context) {
        // When the provider's row count differs from the authentication service's count, server
        // rows are rebuilt from the stored accounts. Both branches return the account count read
        // before that sync, so the result never depends on the sync's outcome.
        int contentServerCount = AppUtils.countServers(context.getContentResolver());
        int authStoredCount = AuthenticationService.getCount(context);
        if (contentServerCount != authStoredCount) {
            AuthenticationService.syncServersFromAccounts(context);
            return authStoredCount;
        }

        return authStoredCount;
    }

    /**
     * Joins build properties and ANDROID_ID, hashes them to 40 hex characters and keeps the last
     * 15, so the same device normally yields the same id on every call.
     */
    public static String computeDeviceId(Context context) {
        StringBuilder devIdBuilder = new StringBuilder();

        // We'll concatenate a bunch of fields that are likely unique
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        String cpuAbi2 = Build.CPU_ABI2;
        String radio = Build.RADIO;
        // Build.SERIAL is read only below API 27 (O_MR1); on later versions that part of the input
        // is empty.
        String serial = Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 ? Build.SERIAL : "";

        devIdBuilder.append(Build.BOARD).append(Build.BRAND).append(Build.CPU_ABI).append(cpuAbi2)
                .append(Build.MANUFACTURER).append(Build.MODEL).append(serial).append(radio)
                .append(androidId);

        String guid = "";
        try {
            guid = sha1Hex(devIdBuilder.toString());
        } catch (NoSuchAlgorithmException exc) {
            // Ignore
        }
        // When no digest was produced, the raw ANDROID_ID is used instead of the hash.
        if (TextUtils.isEmpty(guid)) {
            if (!TextUtils.isEmpty("")) {
                guid = "";
            } else {
                guid = androidId;
            }
        }

        // now try to get a value only 15 characters in length
        String result = "";

        // Only a value of at least 15 characters is trimmed to its last 15; a shorter fallback
        // value gives an empty result, which getDeviceId stores and then recomputes on its next
        // call.
        if (guid.length() >= 15) {
            result = guid.substring(guid.length() - 15);
        }

        return result;
    }

    /**
     * Reads the row at serverIndex in the provider's default order; when the index is past the
     * last row, fixed defaults are returned (name MAIN, option 1, durations 1440 and 10080).
     * Cursor columns 0 to 3 follow the order of the columns array.
     */
    public static ContentValues getServerSettings(ContentResolver cr, int serverIndex) {
        String[] columns = new String[] {
                "server_name",
                "alarmDisableOpt",
                "alarmDisableDuration",
                "alarmDisableMaxDuration"
        };

        Cursor cursor = cr.query(Servers.contentUri, columns, null, null, null);
        ContentValues values = new ContentValues();

        if (cursor.getCount() <= 0 || cursor.getCount() <= serverIndex) {
            values.put("server_name", "MAIN");
            values.put("alarmDisableOpt", 1);
            values.put("alarmDisableDuration", 1440);
            values.put("alarmDisableMaxDuration", 10080);
        } else {
            cursor.moveToPosition(serverIndex);

            values.put("server_name", cursor.getString(0));
            values.put("alarmDisableOpt", cursor.getInt(1));
            values.put("alarmDisableDuration", cursor.getInt(2));
            values.put("alarmDisableMaxDuration", cursor.getInt(3));
        }
        cursor.close();

        return values;
    }

    public static TextFlag getAuthState(Context context) {
        return AuthenticationService.getFirstServerInfo(context);
    }

    /**
     * Returns the name in the first row of the default order, or an empty name when there are no
     * rows or the query returns no cursor.
     */
    public static String getFirstServerName(ContentResolver cr) {
        String[] projection = {"server_name"};
        String name = "";

        Cursor cursor = cr.query(Servers.contentUri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }

            cursor.close();
            cursor = null;
        }

        return name;
    }

    /**
     * Returns 0 when the query returns no cursor, the same as for an empty table.
     */
    public static int countServers(ContentResolver cr) {
        String[] projection = {"_id"};
        Cursor cursor = cr.query(Servers.contentUri, projection, null, null, null);

        int servers = 0;
        if (cursor != null) {
            servers = cursor.getCount();

            cursor.close();
            cursor = null;
        }

        return servers;
    }

    /**
     * Returns -1 when no row has exactly this name; AppPreferences.getSystemName relies on this
     * value.
     */
    public static int getServerId(ContentResolver cr, String name) {
        String[] projection = {"_id"};
        Cursor cursor = cr.query(Servers.contentUri, projection, "server_name=?",
                new String[]{name}, null);

        int id = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getInt(0);
            }

            cursor.close();
            cursor = null;
        }

        return id;
    }

    /**
     * Sorts case-insensitively by name, the same order as getAllServerNames, so positions in the
     * two arrays match; returns null, not an empty array, when there are no rows.
     */
    public static long[] getAllServerIds(ContentResolver cr) {
        String[] projection = {"_id"};
        String order = "server_name COLLATE NOCASE ASC";

        Cursor cursor = cr.query(Servers.contentUri, projection, null, null, order);
        long[] ids = null;

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                ids = new long[cursor.getCount()];

                int index = 0;
                while (cursor.moveToNext()) {
                    ids[index++] = cursor.getLong(0);
                }
            }

            cursor.close();
        }

        return ids;
    }

    public static String getServerNameById(ContentResolver cr, int id) {
        String[] projection = {"server_name"};
        String name = "";

        Cursor cursor = cr.query(Servers.contentUri, projection,
                "_id=?", new String[]{String.valueOf(id)}, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }

            cursor.close();
            cursor = null;
        }

        return name;
    }

    /**
     * Uses the same ordering as getAllServerIds and returns null when there are no rows.
     */
    public static String[] getAllServerNames(ContentResolver cr) {
        String[] projection = {"server_name"};
        String order = "server_name COLLATE NOCASE ASC";

        Cursor cursor = cr.query(Servers.contentUri, projection, null, null, order);
        String[] names = null;

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                names = new String[cursor.getCount()];

                int index = 0;
                while (cursor.moveToNext()) {
                    names[index++] = cursor.getString(0);
                }
            }

            cursor.close();
        }

        return names;
    }

    public static void openHome(Context context) {
        Intent homeIntent = new Intent(context, HomeActivity.class);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(homeIntent);
    }

    /**
     * Like openHome, but also clears the home screen from the task on a launcher reset.
     */
    public static void openHomeClearTop(Context context) {
        Intent homeIntent = new Intent(context, HomeActivity.class);
        homeIntent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        context.startActivity(homeIntent);
    }

    /**
     * With at least one server, asks the throttle whether the preference session length has
     * passed. A check that finds the session fresh stamps a refresh, so the window restarts at
     * each such check: with a 900000 ms session and a last refresh at elapsed time 1000000, a
     * check at 1500000 is not stale and moves lastRefresh to 1500000. With no servers it returns
     * false and leaves the throttle alone.
     */
    public static boolean shouldRefresh(Context context) {
        int authStoredServers;

        if ((authStoredServers = syncServerCount(context)) > 0) {
            AppPreferences pref = AppPreferences.getInstance(context);
            if (AppUtils.getThrottle().isStale(pref.getServerSessionTime()))
                return true;

            // Session isn't stale, so count this as a refresh
            AppUtils.getThrottle().markRefreshed();
        }

        return false;
    }

    public static void resetThrottle() {
        AppUtils.getThrottle().reset();
    }

    private static RefreshThrottle getThrottle() {
        if (AppUtils.throttle == null)
            AppUtils.throttle = new RefreshThrottle();
        return AppUtils.throttle;
    }

    /**
     * Tests the known message prefixes in order and returns the first matching localized string. A
     * null or empty message gives the generic text, and unknown text is appended to the generic
     * text after a colon.
     */
    public static String getErrorMessage(Context context, String message) {
        Resources res = context.getResources();

        if (TextUtils.isEmpty(message)) {
            return res.getString(R.string.anErrorOccurred);
        } else if (message.startsWith("Invalid credentials")) {
            return res.getString(R.string.invalidCredentialsErrMsg);
        } else if (message.startsWith("Not authorised to access this resource")) {
            return res.getString(R.string.notAuthorizedErrMsg);
        } else if (message.startsWith("Problem reading response")) {
            return res.getString(R.string.problemReadingServerResponse);
        } else if (message.startsWith("I/O problem while parsing response")) {
            return res.getString(R.string.ioProblemParsingResponse);
        } else if (message.startsWith("Problem applying batch operation")) {
            return res.getString(R.string.problemWithBatchOps);
        } else if (message.startsWith("Unexpected server response")) {
            return res.getString(R.string.wrongServerResponse);
        } else if (message.startsWith("Connectivity problem")) {
            return res.getString(R.string.connectivityProblem);
        } else if (message.startsWith("SSL certificate is self-signed")) {
            return res.getString(R.string.sslCertSelfSigned);
        } else if (message.startsWith("Endpoint not found")) {
            return res.getString(R.string.endpointNotFound);
        }

        return res.getString(R.string.anErrorOccurred) + ": " + message;
    }

    /**
     * Records the last refresh in SystemClock.elapsedRealtime milliseconds, a clock that is
     * unaffected by wall-clock changes. initial stays true until the first markRefreshed, so every
     * check before then reports stale.
     */
    private static class RefreshThrottle {
        private long lastRefresh = 0L;
        private boolean initial = true;
        private boolean forced = false;

        public RefreshThrottle() {
        }

        public void markRefreshed() {
            lastRefresh = SystemClock.elapsedRealtime();
            initial = false;
        }

        public void forceRefresh() {
            forced = true;
        }

        /**
         * A pending force is reported once and then cleared. Otherwise the session is stale only
         * after the window has strictly passed: with lastRefresh 1000 and a session of 900000, it
         * becomes stale once elapsedRealtime exceeds 901000.
         */
        public boolean isStale(long serverSessionTime) {
            if (forced) {
                forced = false;
                return true;
            }

            if (!initial && (lastRefresh + serverSessionTime) < SystemClock.elapsedRealtime())
                return true;

            return initial;
        }

        /**
         * Restores the state of a new instance, so the next isStale call reports stale.
         */
        public void reset() {
            this.lastRefresh = 0L;
            this.initial = true;
            forced = false;
        }
    }
}
