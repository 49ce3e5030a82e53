/*
 * Carries out server requests for a SCADA mobile client in the background, one intent at a time.
 * onHandleIntent picks a static helper by the intent's action. Most helpers read the host, system
 * name, self-signed-certificate flag, username and password from an AccountManager account, build
 * a ServerConfig naming a request and a target object, and call a fresh ScadaClient; some pass a
 * sync handler that takes the response. Progress goes to an optional ResultReceiver: a running
 * code first, then a finished code with a result Bundle or an error code with exception details.
 * Server version info is kept in a static map that every access reads or writes under the class
 * lock.
 */
package com.sollenex.android.apps.mobilescada.service;

import app.model.AlarmSettingList;
import app.model.AlarmSyncHandler;
import app.model.Attribute;
import app.model.BrowseResult;
import app.model.CommandResult;
import app.model.ControlPoint;
import app.model.EventSyncHandler;
import app.model.ItemGroup;
import app.model.MimicSyncHandler;
import app.model.NoopSyncHandler;
import app.model.NoOpSyncer;
import app.model.ObjectSyncHandler;
import app.model.ScadaClient;
import app.model.SearchBase;
import app.model.ServerVersionInfo;
import app.model.StringTriple;
import app.model.ServerSyncTask.SyncException;
import app.model.ServerConfig;
import app.model.TableMetaSyncer;
import app.model.TableSyncer;
import app.model.TrendData;
import app.model.ViewItem;

import app.support.AppUtils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.provider.ScadaContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * As an IntentService, queued intents are handled one after another on a single worker thread, so
 * onHandleIntent never overlaps itself. The public static methods can also be called directly from
 * other threads.
 */
public class SyncService extends IntentService {

    /**
     * Process-wide cache of server version info keyed by system name, shared by all instances.
     * Every read and write takes the SyncService.class lock because HashMap is not thread-safe.
     * Entries are only added in the shown code; none is removed or expired.
     */
    private static final Map<String, ServerVersionInfo> versionInfoCache = new HashMap<String, ServerVersionInfo>();

    /**
     * The name handed to IntentService labels its worker thread.
     */
    public SyncService() {
        super("SyncService");
    }

    /**
     * Posts the device location to the "location/user" request with a NoOpSyncer. It declares no
     * SyncException, so only an unchecked exception from postLocation reaches onHandleIntent's
     * generic error branch. A null location from a missing extra is passed on as is.
     */
    private static void updateUserLocation(Context context, Account account, Location location) {
        AccountManager am = AccountManager.get(context);
        String hostname = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS");
        String scadaName = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
        String selfSignedCerts = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT");

        ServerConfig params = new ServerConfig(hostname, scadaName, "location/user", null, selfSignedCerts);
        ScadaClient client = createClient(context);
        String username = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.USERNAME");
        String password = am.getPassword(account);
        client.postLocation(params, username, password, location, new NoOpSyncer(client));
    }

    /**
     * Public so that one account's alarms can be synced outside the intent path. The response goes
     * through an AlarmSyncHandler.
     */
    public static void syncAlarms(Context context, Account account) throws SyncException {
        AccountManager am = AccountManager.get(context);
        String hostname = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS");
        String scadaName = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
        String selfSignedCerts = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT");
        ServerConfig params = new ServerConfig(hostname, scadaName, "alarms", null, selfSignedCerts);
        ScadaClient client = createClient(context);
        String username = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.USERNAME");
        String password = am.getPassword(account);
        try {
            client.fetchWithHandler(params, username, password, new AlarmSyncHandler(client));
        } catch (SyncException se) {
            // drop the stored alarms of this server
            ContentResolver cr = context.getContentResolver();
            // getServerId returns -1 when no server row matches scadaName, and then nothing is
            // deleted. Either way the original exception is rethrown unchanged.
            long serverId = AppUtils.getServerId(cr, scadaName);
            if (-1 != serverId) {
                cr.delete(ScadaContract.Servers.buildAlarmsUri(serverId), null, null);
            }
            // propagate exception
            throw se;
        }
    }

    /**
     * Syncs every account of the app's type and folds the failures into at most one exception.
     * Example with three accounts: if only the second fails, nErrors ends at 1, the count does not
     * equal 3, and a new SyncException carries the second account's message, the count 1 and its
     * system name. If all three fail, the first failure is rethrown as is. With no accounts,
     * nothing happens and nothing is thrown.
     */
    private static void syncAllAlarms(Context context) throws SyncException {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType("com.sollenex.android.apps.mobilescada.account");
        if (null != accounts && accounts.length > 0) {
            SyncException syncException = null;
            int nErrors = 0;
            // Only the first failing account supplies the system name and the cause. Later
            // failures only raise the count.
            String failedSystem = "";
            for (Account account : accounts) {
                try {
                    // Each account is tried even after an earlier one failed, so one unreachable
                    // server does not stop the others.
                    syncAlarms(context, account);
                } catch (SyncException se) {
                    if (0 == nErrors) {
                        failedSystem = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
                        syncException = se;
                    }
                    nErrors++;
                }
            }
            // Every account failed. The first exception is rethrown unchanged so its server, code
            // and body reach the receiver.
            if (nErrors == accounts.length && null != syncException) {
                throw syncException;
            }
            // Partial failure. The new exception reports how many accounts failed and names only
            // the first failing system.
            if (nErrors > 0 && null != syncException) {
                throw new SyncException("Error fetching some alarms", syncException.getMessage(), nErrors, failedSystem);
            }
        }
    }

    /**
     * Fetches the "browse" request for one object into an ObjectSyncHandler built with false.
     * browseChildren differs only in the "browseChildren" request name and true for that flag.
     */
    private static void browseObject(Context context, Account account, String sObjectToBrowse) throws SyncException {
        AccountManager am = AccountManager.get(context);
        String hostname = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS");
        String scadaName = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
        String selfSignedCerts = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT");
        ServerConfig params = new ServerConfig(hostname, scadaName, "browse", sObjectToBrowse,
            selfSignedCerts);
        ScadaClient client = createClient(context);
        String username = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.USERNAME");
        String password = am.getPassword(account);
        client.fetchWithHandler(params, username, password, new ObjectSyncHandler(client, false));
    }

    /**
     * Browses an object with the child of interest set and the params marked finished
     * before the fetch. The response bundle echoes both names along with the root object id.
     */
    private static Bundle browseChildOfInterest(Context context, Account account, String sObjectToBrowse,
        String sChildOfInterest) throws SyncException {
        AccountManager am = AccountManager.get(context);
        String hostname = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS");
        String scadaName = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
        String selfSignedCerts = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT");
        ServerConfig params = new ServerConfig(hostname, scadaName, "browse", sObjectToBrowse,
            selfSignedCerts);
        params.setChildOfInterest(sChildOfInterest);
        params.markFinished();
        ScadaClient client = createClient(context);
        ObjectSyncHandler handler = new ObjectSyncHandler(client, false);
        String username = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.USERNAME");
        String password = am.getPassword(account);
        // The fetch must complete before getRootObjectId is read. If it throws, no bundle is built
        // and the caller's error path runs instead.
        client.fetchWithHandler(params, username, password, handler);

        Bundle bundleResponse = new Bundle();
        bundleResponse.putString("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", sObjectToBrowse);
        // The root object id comes from the handler's state after this fetch, so the receiver gets
        // the id of the object just browsed.
        bundleResponse.putLong("com.sollenex.android.apps.mobilescada.extra.BROWSE_OBJECT_ID", handler.getRootObjectId());
        bundleResponse.putString("com.sollenex.android.apps.mobilescada.extra.CHILD_OBJECT_OF_INTEREST", sChildOfInterest);
        return bundleResponse;
    }

    /**
     * Fetches events for an object within the given age in minutes. A failed fetch is rethrown, so
     * GET_EVENTS reports it as an error.
     */
    private static void fetchEvents(Context context, Account account, String sObjectForQuery, long timeForQuery)
        throws SyncException {
        AccountManager am = AccountManager.get(context);
        String hostname = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS");
        String scadaName = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
        String selfSignedCerts = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT");
        ServerConfig params = new ServerConfig(hostname, scadaName, "events", sObjectForQuery,
            selfSignedCerts);
        // timeForQuery comes from GET_EVENTS's PARAM_PERIOD extra, which defaults to 1440 in
        // onHandleIntent (24 hours when counted as minutes).
        params.setMaxAgeMinutes(timeForQuery);
        ScadaClient client = createClient(context);
        String username = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.USERNAME");
        String password = am.getPassword(account);
        // Uses fetchToHandler, unlike the browse, alarm, mimic and query fetches, which use
        // fetchWithHandler.
        client.fetchToHandler(params, username, password, new EventSyncHandler(client));
    }

    /**
     * Same as browseObject except for the "browseChildren" request name and the true flag given to
     * ObjectSyncHandler.
     */
    private static void browseChildren(Context context, Account account, String sObjectToBrowse) throws SyncException {
        AccountManager am = AccountManager.get(context);
        String hostname = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS");
        String scadaName = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
        String selfSignedCerts = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT");
        ServerConfig params = new ServerConfig(hostname, scadaName, "browseChildren", sObjectToBrowse,
            selfSignedCerts);
        ScadaClient client = createClient(context);
        String username = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.USERNAME");
        String password = am.getPassword(account);
        client.fetchWithHandler(params, username, password, new ObjectSyncHandler(client, true));
    }

    /**
     * Needs no account. The host and certificate flag come straight from the intent, so a PIN can
     * be checked before any account exists.
     */
    private static CommandResult validateDevicePin(Context context, String host, boolean selfsignedCerts, String pin)
        throws SyncException {
        ScadaClient client = createClient(context);
        return client.validatePin(host, selfsignedCerts, pin);
    }

    /**
     * Fetches version details and stores a non-null result under scadaName. The ServerConfig params are
     * built from the account, while host and scadaName are passed to fetchVersionInfo separately.
     */
    private static ServerVersionInfo fetchServerVersion(Context context, Account account, String host,
        String scadaName) {
        // Unlike most helpers, this declares no SyncException. Any failure that fetchVersionInfo
        // surfaces as a null result leaves the cache untouched.
        AccountManager am = AccountManager.get(context);
        ScadaClient client = createClient(context);
        ServerConfig params = new ServerConfig(am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS"),
            am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.SCADA_NAME"), "versioninfo", null,
            am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT"));
        ServerVersionInfo result = client.fetchVersionInfo(am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.USERNAME"),
            am.getPassword(account), host, params, scadaName);
        if (result != null) {
            // Written under the class lock so readers in getCachedVersionInfo and
            // getAllVersionInfoText never see the map mid-update.
            synchronized (SyncService.class) {
                versionInfoCache.put(scadaName, result);
            }
        }
        return result;
    }

    /**
     * Acknowledges an alarm condition on the given server. The condition name and the comment
     * travel in the params, with the "acknowledge2" alarm action and age 0.
     */
    private static void acknowledgeAlarm(Context context, Account account, String server, String conditionName,
        String comment) throws SyncException {
        AccountManager am = AccountManager.get(context);
        String hostName = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS");
        String systemName = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
        String selfSignedCerts = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT");
        ServerConfig params = new ServerConfig(hostName, systemName, "alarms", server, selfSignedCerts);
        params.setAlarmAction("acknowledge2");
        params.setComment(comment);
        params.setConditionName(conditionName);
        params.setMaxAgeMinutes(0);
        ScadaClient client = createClient(context);
        String username = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.USERNAME");
        String password = am.getPassword(account);
        // The alarm action goes through postAlarmAction with the same AlarmSyncHandler type that
        // syncAlarms uses for fetching.
        client.postAlarmAction(params, username, password, new AlarmSyncHandler(client));
    }

    /**
     * Returns the client's boolean unchanged. onHandleIntent puts it into PIN_CHANGE_RESULT.
     */
    private static boolean changeDevicePin(Context context, String host, boolean selfSignedCerts, String pin,
        String pinChange) throws SyncException {
        ScadaClient client = createClient(context);
        return client.changePin(host, selfSignedCerts, pin, pinChange);
    }

    /**
     * Returns nothing. Success means no SyncException was thrown, which onHandleIntent reports as
     * finished code 3 with an empty bundle, while a rejection arrives as error code 2 with the
     * server's details.
     */
    private static void checkCredentials(Context context, String host, String system, String username, String password,
        boolean selfSignedCerts) throws SyncException {
        ScadaClient client = createClient(context);
        client.checkCredentials(host, system, username, password, selfSignedCerts);
    }

    /**
     * Disables alarms on the given server using the "disable" alarm action. disableTime goes into
     * the max-age field.
     */
    private static void disableAlarm(Context context, Account account, String server, long disableTime) throws SyncException {
        AccountManager am = AccountManager.get(context);
        String hostName = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS");
        String systemName = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
        String selfSignedCerts = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT");
        ServerConfig params = new ServerConfig(hostName, systemName, "alarms", server, selfSignedCerts);
        params.setAlarmAction("disable");
        // disableTime is DISABLE_ALARM's PARAM_PERIOD extra, which defaults to 0 when absent.
        // enableAlarm also sends 0.
        params.setMaxAgeMinutes(disableTime);
        ScadaClient client = createClient(context);
        String username = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.USERNAME");
        String password = am.getPassword(account);
        client.postAlarmAction(params, username, password, new AlarmSyncHandler(client));
    }

    /**
     * Enables alarms on the given server using the "enable" alarm action and age 0.
     */
    private static void enableAlarm(Context context, Account account, String server) throws SyncException {
        AccountManager am = AccountManager.get(context);
        String hostName = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS");
        String systemName = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
        String selfSignedCerts = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT");
        ServerConfig params = new ServerConfig(hostName, systemName, "alarms", server, selfSignedCerts);
        params.setAlarmAction("enable");
        params.setMaxAgeMinutes(0);
        ScadaClient client = createClient(context);
        String username = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.USERNAME");
        String password = am.getPassword(account);
        client.postAlarmAction(params, username, password, new AlarmSyncHandler(client));
    }

    /**
     * The first element of the triple picks the target object, and the whole triple is posted
     * through postNameTitle with a NoopSyncHandler. A null triple from a missing extra fails on
     * getFirst with a NullPointerException, which onHandleIntent reports through its generic error
     * branch.
     */
    private static void invokeUserMethod(Context context, Account account, StringTriple methodAction) {
        AccountManager am = AccountManager.get(context);
        String hostName = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS");
        String systemName = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
        String selfSignedCerts = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT");
        ServerConfig params = new ServerConfig(hostName, systemName, "invokeusermethod", methodAction.getFirst(),
            selfSignedCerts);

        ScadaClient client = createClient(context);
        String username = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.USERNAME");
        String password = am.getPassword(account);
        client.postNameTitle(params, username, password, methodAction, new NoopSyncHandler(client));
    }

    /**
     * Needs no account. Returns the list that onHandleIntent parcels into SERVER_LIST.
     */
    private static AlarmSettingList getServerList(Context context, String host, boolean selfSignedCerts)
        throws SyncException {
        ScadaClient client = createClient(context);
        return client.fetchServers(host, selfSignedCerts);
    }

    /**
     * Fetches the "basicMimic" request for one object and returns it directly. fetchBasicMimicList
     * uses the same request name with a null object and hands the response to a MimicSyncHandler
     * instead.
     */
    private static ItemGroup getBasicMimic(Context context, Account account, String server) throws SyncException {
        AccountManager am = AccountManager.get(context);
        String hostname = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS");
        String scadaName = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
        String selfSignedCerts = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT");
        ServerConfig params = new ServerConfig(hostname, scadaName, "basicMimic", server,
            selfSignedCerts);
        ScadaClient client = createClient(context);
        String username = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.USERNAME");
        String password = am.getPassword(account);
        return client.fetchStatus(params, username, password);
    }

    private static void fetchBasicMimicList(Context context, Account account) throws SyncException {
        AccountManager am = AccountManager.get(context);
        String hostname = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS");
        String scadaName = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
        String selfSignedCerts = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT");
        ServerConfig params = new ServerConfig(hostname, scadaName, "basicMimic", null, selfSignedCerts);
        ScadaClient client = createClient(context);
        String username = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.USERNAME");
        String password = am.getPassword(account);
        client.fetchWithHandler(
            params, username, password, new MimicSyncHandler(client));
    }

    /**
     * A SyncException is swallowed here and turned into null. GET_BROWSE_ITEM then still reports
     * finished code 131 with a null BROWSE_ITEM, not an error.
     */
    private static ViewItem getBrowseItem(Context context, Account account, String browseObject) {
        AccountManager am = AccountManager.get(context);
        String hostname = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS");
        String scadaName = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
        String selfSignedCerts = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT");
        ServerConfig params = new ServerConfig(hostname, scadaName, "getobjectbrowsedetails",
            browseObject, selfSignedCerts);
        ScadaClient client = createClient(context);
        try {
            String username = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.USERNAME");
            String password = am.getPassword(account);
            return client.fetchItem(params, username, password);
        } catch (SyncException e) {
            return null;
        }
    }

    /**
     * Shares the "method/control" request name with sendControl. This call reads control point
     * details, and sendControl writes a value through setValue.
     */
    private static ControlPoint getControlInfo(Context context, Account account, String controlPoint)
        throws SyncException {
        AccountManager am = AccountManager.get(context);
        String hostname = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS");
        String scadaName = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
        String selfSignedCerts = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT");
        ServerConfig params = new ServerConfig(hostname, scadaName, "method/control", controlPoint,
            selfSignedCerts);
        ScadaClient client = createClient(context);
        String username = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.USERNAME");
        String password = am.getPassword(account);
        return client.fetchControlPoint(params, username, password);
    }

    /**
     * Asks for the "icon.png" request for one object. downloadIcon returns nothing here, so the
     * caller only learns of success or a SyncException.
     */
    private static void fetchIcon(Context context, Account account, String objectName) throws SyncException {
        AccountManager am = AccountManager.get(context);
        String hostname = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS");
        String scadaName = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
        String selfSignedCerts = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT");
        ServerConfig params = new ServerConfig(hostname, scadaName, "icon.png", objectName, selfSignedCerts);
        ScadaClient client = createClient(context);
        String username = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.USERNAME");
        String password = am.getPassword(account);
        client.downloadIcon(params, username, password);
    }

    /**
     * Returns the object's attributes from the "status" request. onHandleIntent puts the list into
     * OBJECT_STATUS_LIST.
     */
    private static ArrayList<Attribute> getObjectStatus(Context context, Account account, String queryObject)
        throws SyncException {
        AccountManager am = AccountManager.get(context);
        String hostname = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS");
        String scadaName = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
        String selfSignedCerts = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT");
        ServerConfig params = new ServerConfig(hostname, scadaName, "status", queryObject, selfSignedCerts);
        ScadaClient client = createClient(context);
        String username = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.USERNAME");
        String password = am.getPassword(account);
        return client.fetchAttributes(params, username, password);
    }

    /**
     * Fetches one query by object name into a TableSyncer. fetchQueryList uses the same "queries"
     * request with a null object and a TableMetaSyncer.
     */
    private static void fetchQuery(Context context, Account account, String sObjectToQuery) throws SyncException {
        AccountManager am = AccountManager.get(context);
        String hostname = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS");
        String scadaName = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
        String selfSignedCerts = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT");
        ServerConfig params = new ServerConfig(hostname, scadaName, "queries", sObjectToQuery,
            selfSignedCerts);
        ScadaClient client = createClient(context);
        String username = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.USERNAME");
        String password = am.getPassword(account);
        client.fetchWithHandler(
            params, username, password, new TableSyncer(client));
    }

    private static void fetchQueryList(Context context, Account account) throws SyncException {
        AccountManager am = AccountManager.get(context);
        String hostname = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS");
        String scadaName = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
        String selfSignedCerts = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT");
        ServerConfig params = new ServerConfig(hostname, scadaName, "queries", null, selfSignedCerts);
        ScadaClient client = createClient(context);
        String username = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.USERNAME");
        String password = am.getPassword(account);
        client.fetchWithHandler(
            params, username, password, new TableMetaSyncer(client));

        // The purge runs only after the fetch returned without throwing. A failed fetch propagates
        // first and leaves the purge undone.
        ContentResolver resolver = context.getContentResolver();
        TableMetaSyncer.purgeUnprocessed(resolver);
    }

    /**
     * Every helper builds its own client from the context and its ContentResolver. No client is
     * kept between calls.
     */
    private static ScadaClient createClient(Context ctx) {
        return new ScadaClient(ctx, ctx.getContentResolver());
    }

    /**
     * Returns null when no entry exists for serverName, including a null name that was never
     * stored.
     */
    public static ServerVersionInfo getCachedVersionInfo(String serverName) {
        synchronized (SyncService.class) {
            return versionInfoCache.get(serverName);
        }
    }

    /**
     * Joins all cached entries with a blank line between them, in HashMap iteration order, which
     * is unspecified. Example: two entries A and B give "A\n\nB".
     */
    public static String getAllVersionInfoText() {
        StringBuilder sb = new StringBuilder();
        synchronized (SyncService.class) {
            for (ServerVersionInfo next : versionInfoCache.values()) {
                // The builder is empty only before the first entry, so the separator goes before
                // every entry except the first.
                if (!"".equals(sb.toString())) {
                    sb.append("\n\n");
                }
                sb.append(next.toString());
            }
        }
        String result = sb.toString();
        // With an empty cache, the caller gets the fixed explanatory text, never an empty string.
        if (result.isEmpty()) {
            result = " <no version info available / version reporting not supported in this server version.>";
        }
        return result;
    }

    /**
     * Combines a window length in minutes with a start offset. onHandleIntent defaults the window
     * to 1440 and the offset to the current time in milliseconds.
     */
    private static TrendData getTrend(Context context, Account account, String queryObject, long timeForQuery,
        long timeOfLastUpdate) throws SyncException {
        AccountManager am = AccountManager.get(context);
        String hostname = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS");
        String scadaName = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
        String selfSignedCerts = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT");
        ServerConfig params = new ServerConfig(hostname, scadaName, "trend", queryObject, selfSignedCerts);
        params.setMaxAgeMinutes(timeForQuery);
        // timeOfLastUpdate is stored with setOffset, apart from the age window set just before it.
        params.setOffset(timeOfLastUpdate);
        ScadaClient client = createClient(context);
        String username = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.USERNAME");
        String password = am.getPassword(account);
        return client.fetchTrend(params, username, password);
    }

    /**
     * Inserts only a non-null value for a name not yet present, so it never replaces an entry
     * already in the cache.
     */
    public static void cacheServerVersion(String serverName, ServerVersionInfo svi) {
        synchronized (SyncService.class) {
            if (svi != null && !versionInfoCache.containsKey(serverName)) {
                versionInfoCache.put(serverName, svi);
            }
        }
    }

    /**
     * Declares no SyncException. The criteria object is passed to the client unchanged, and
     * onHandleIntent echoes it back in the response.
     */
    private static BrowseResult searchDb(Context context, Account account, SearchBase searchCriteria) {
        AccountManager am = AccountManager.get(context);
        String hostname = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS");
        String scadaName = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
        String selfSignedCerts = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT");
        ServerConfig params = new ServerConfig(hostname, scadaName, "searchDB", null, selfSignedCerts);

        ScadaClient client = createClient(context);
        String username = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.USERNAME");
        String password = am.getPassword(account);
        return client.searchDb(params, username, password, searchCriteria);
    }

    /**
     * Sends a control value with the given control type. Unlike the other calls, the password is
     * supplied by the caller rather than read from the account.
     */
    public static void sendControl(Context context, Account account, String server, int controlType, String command,
        String password) throws SyncException {
        AccountManager am = AccountManager.get(context);
        String hostname = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS");
        String scadaName = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
        String selfSignedCerts = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT");
        ServerConfig params = new ServerConfig(hostname, scadaName, "method/control", server, selfSignedCerts);
        params.setControlValue(command);
        params.setControlType(controlType);
        ScadaClient client = createClient(context);
        String username = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.USERNAME");
        // The password comes from the caller, in practice SEND_CONTROL's PASSWORD extra, while the
        // username still comes from the account.
        client.setValue(params, username, password);
    }

    /**
     * Posts a refresh request for the object through sendAction.
     */
    private static void refreshObject(Context context, Account account, String refreshObject) throws SyncException {
        AccountManager am = AccountManager.get(context);
        String hostname = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS");
        String scadaName = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
        String selfSignedCerts = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT");
        ServerConfig params = new ServerConfig(hostname, scadaName, "method/refresh", refreshObject,
            selfSignedCerts);
        ScadaClient client = createClient(context);
        String username = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.USERNAME");
        String password = am.getPassword(account);
        client.sendAction(params, username, password);
    }

    /**
     * Needs no account. The boolean goes into SERVER_SUPPORTS_PIN.
     */
    private static boolean serverSupportsPin(Context context, String host, boolean selfSignedCerts)
        throws SyncException {
        ScadaClient client = createClient(context);
        return client.serverSupportsPin(host, selfSignedCerts);
    }

    /**
     * Runs on the worker thread for each queued intent. Every outcome, including thrown
     * exceptions, ends in exactly one final receiver call when a receiver is present; without one,
     * the work still runs and nothing is reported.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // receiver codes: 1 running, 3 finished, 2 error; 128 is added as an extra flag
        ResultReceiver receiver = intent.getParcelableExtra("com.sollenex.android.apps.mobilescada.extra.STATUS_RECEIVER");
        // The running code goes out before any account lookup or network call, so the receiver
        // hears of the request even if it fails at once.
        if (receiver != null) {
            receiver.send(1, new Bundle());
        }
        // Actions that produce no payload leave this shared empty Bundle as the finished result.
        Bundle bundleResponse = Bundle.EMPTY;
        // flagFinishedCode adds 128 to the finished code and flagErrorCode adds 128 to the error
        // code. The three browse and search actions set both flags before doing any work, so the
        // flag is present even when their call fails.
        boolean flagFinishedCode = false;
        boolean flagErrorCode = false;
        try {
            // A switch on a null String throws NullPointerException, so an intent without an
            // action ends in the generic Exception branch with error code 2.
            switch (intent.getAction()) {
                // The first five cases take the host and certificate flag straight from the intent
                // and need no account.
                case "com.sollenex.android.apps.mobilescada.intent.GET_SERVER_LIST": {
                    String hostAddress = intent.getStringExtra("com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS");
                    // The self-signed flag defaults to true in every case here that reads it from
                    // the intent.
                    boolean selfSignedCertificates = intent.getBooleanExtra("com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT", true);
                    AlarmSettingList alarmSettingList = getServerList(this, hostAddress, selfSignedCertificates);
                    bundleResponse = new Bundle();
                    bundleResponse.putParcelable("com.sollenex.android.apps.mobilescada.extra.SERVER_LIST", alarmSettingList);
                }
                break;
                case "com.sollenex.android.apps.mobilescada.intent.CHECK_CREDENTIALS": {
                    String host = intent.getStringExtra("com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS");
                    String system = intent.getStringExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
                    String username = intent.getStringExtra("com.sollenex.android.apps.mobilescada.extra.USERNAME");
                    String password = intent.getStringExtra("com.sollenex.android.apps.mobilescada.extra.PASSWORD");
                    boolean selfSignedCerts = intent.getBooleanExtra("com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT", true);
                    // Nothing goes into the bundle. A good result is the finished code with the
                    // empty Bundle.
                    checkCredentials(this, host, system, username, password, selfSignedCerts);
                }
                break;
                case "com.sollenex.android.apps.mobilescada.intent.SERVER_SUPPORTS_PIN": {
                    String host = intent.getStringExtra("com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS");
                    boolean selfSignedCerts = intent.getBooleanExtra("com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT", true);
                    boolean bServerSupportsPin = serverSupportsPin(this, host, selfSignedCerts);
                    bundleResponse = new Bundle();
                    bundleResponse.putBoolean("com.sollenex.android.apps.mobilescada.extra.SERVER_SUPPORTS_PIN", bServerSupportsPin);
                }
                break;
                case "com.sollenex.android.apps.mobilescada.intent.VALIDATE_DEVICE_PIN": {
                    String pin = intent.getStringExtra("com.sollenex.android.apps.mobilescada.extra.PIN");
                    String host = intent.getStringExtra("com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS");
                    boolean selfSignedCerts = intent.getBooleanExtra("com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT", true);
                    CommandResult result = validateDevicePin(this, host, selfSignedCerts, pin);
                    bundleResponse = new Bundle();
                    // Only the integer result of the CommandResult is sent back under PIN_RESULT.
                    bundleResponse.putInt("com.sollenex.android.apps.mobilescada.extra.PIN_RESULT", result.getResult());
                }
                break;
                case "com.sollenex.android.apps.mobilescada.intent.CHANGE_DEVICE_PIN": {
                    String pin = intent.getStringExtra("com.sollenex.android.apps.mobilescada.extra.PIN");
                    String pinChange = intent.getStringExtra("com.sollenex.android.apps.mobilescada.extra.PIN_CHANGE");
                    String host = intent.getStringExtra("com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS");
                    boolean selfSignedCerts = intent.getBooleanExtra("com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT", true);
                    boolean result = changeDevicePin(this, host, selfSignedCerts, pin, pinChange);
                    bundleResponse = new Bundle();
                    bundleResponse.putBoolean("com.sollenex.android.apps.mobilescada.extra.PIN_CHANGE_RESULT", result);
                }
                break;
                case "com.sollenex.android.apps.mobilescada.intent.GET_SERVER_VERSION_INFO": {
                    // A missing account does not fail this action. The response then carries a
                    // null SERVER_VERSION_INFO with the finished code.
                    Account account = findAccount(this, intent);
                    ServerVersionInfo version = null;

                    if (account != null) {
                        AccountManager am = AccountManager.get(this);
                        String sysName = intent.getStringExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
                        // When the intent has no system name, findAccount has returned the first
                        // account, and that account's own stored system name is used as the cache
                        // key.
                        if (TextUtils.isEmpty(sysName))
                            sysName = am.getUserData(account, "com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
                        // The cache is checked first, so each system name reaches the server at
                        // most once while a non-null result stays cached.
                        version = SyncService.getCachedVersionInfo(sysName);
                        if (version == null) {
                            String hostName = intent.getStringExtra("com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS");
                            boolean selfSignedCerts = intent.getBooleanExtra("com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT", true);
                            // The host and certificate flag read just above come from the intent
                            // and are passed along. fetchServerVersion itself builds its
                            // ServerConfig from the account data.
                            version = SyncService
                                .fetchServerVersion(this, account, hostName,
                                    sysName);
                            // fetchServerVersion has already stored any non-null result, and
                            // cacheServerVersion never replaces an existing entry.
                            SyncService.cacheServerVersion(sysName, version);
                        }
                    }
                    bundleResponse = new Bundle();
                    bundleResponse.putParcelable("com.sollenex.android.apps.mobilescada.extra.SERVER_VERSION_INFO", version);
                }
                break;

                // Every other action needs a matching account, and OBJECT_NAME is read once here
                // for whichever inner case uses it.
                default: {
                    Account account = findAccount(this, intent);
                    String objectName = intent.getStringExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME");

                    if (account == null) {
                        String message = getResources().getString(R.string.login_error_account_not_found);
                        // A plain Exception carrying the localized message is caught below as a
                        // generic error, so the receiver gets only EXTRA_TEXT without server, code
                        // or reason.
                        throw new Exception(message);
                    }
                    // Read once, and used only as the default trend offset.
                    long now = System.currentTimeMillis();
                    switch (intent.getAction()) {
                        case "com.sollenex.android.apps.mobilescada.intent.SYNC_LOGICAL_CHILDREN":
                            browseChildren(this, account, objectName);
                            break;
                        case "com.sollenex.android.apps.mobilescada.intent.GET_QUERY": {
                            fetchQuery(this, account, objectName);
                            break;
                        }
                        case "com.sollenex.android.apps.mobilescada.intent.QUERY_LIST":
                            fetchQueryList(this, account);
                            break;
                        case "com.sollenex.android.apps.mobilescada.intent.GET_SERVER_LIST": {
                            boolean selfSignedCerts = AccountManager.get(this)
                                .getUserData(account, "com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT")
                                .equalsIgnoreCase("true");
                            AlarmSettingList alarmSettingList = getServerList(this, objectName, selfSignedCerts);
                            bundleResponse = new Bundle();
                            bundleResponse.putParcelable("com.sollenex.android.apps.mobilescada.extra.SERVER_LIST", alarmSettingList);
                            break;
                        }
                        case "com.sollenex.android.apps.mobilescada.intent.GET_TREND": {
                            // The default period of 1440 applies when PARAM_PERIOD is absent, the
                            // same default GET_EVENTS uses.
                            long lDuration = intent.getLongExtra("com.sollenex.android.apps.mobilescada.extra.PARAM_PERIOD",
                                1440L);
                            long lTimeOfLastUpdate =
                                intent.getLongExtra("com.sollenex.android.apps.mobilescada.extra.PARAM_OFFSET", now);
                            TrendData result = getTrend(this, account, objectName, lDuration, lTimeOfLastUpdate);
                            bundleResponse = new Bundle();
                            bundleResponse.putParcelable("com.sollenex.android.apps.mobilescada.extra.TREND", result);
                            break;
                        }
                        case "com.sollenex.android.apps.mobilescada.intent.ACKNOWLEDGE_ALARM": {
                            String conditionName = intent.getStringExtra("com.sollenex.android.apps.mobilescada.extra.ALARM_CONDITION");
                            String comment = intent.getStringExtra("com.sollenex.android.apps.mobilescada.extra.COMMENT");
                            acknowledgeAlarm(this, account, objectName, conditionName, comment);
                            break;
                        }
                        case "com.sollenex.android.apps.mobilescada.intent.ENABLE_ALARM": {
                            enableAlarm(this, account, objectName);
                            break;
                        }
                        case "com.sollenex.android.apps.mobilescada.intent.DISABLE_ALARM": {
                            // Without PARAM_PERIOD, disableAlarm receives 0 rather than the 1440
                            // default of the trend and event cases.
                            long disableMinutes = intent.getLongExtra("com.sollenex.android.apps.mobilescada.extra.PARAM_PERIOD", 0);
                            disableAlarm(this, account, objectName, disableMinutes);
                            break;
                        }
                        case "com.sollenex.android.apps.mobilescada.intent.GET_ICON": {
                            fetchIcon(this, account, objectName);
                            break;
                        }
                        case "com.sollenex.android.apps.mobilescada.intent.SET_USER_LOCATIONS": {
                            Location location = intent.getParcelableExtra("com.sollenex.android.apps.mobilescada.extra.EXTRA_USER_LOCATION");
                            updateUserLocation(this, account, location);
                            break;
                        }
                        case "com.sollenex.android.apps.mobilescada.intent.REFRESH": {
                            refreshObject(this, account, objectName);
                            break;
                        }
                        case "com.sollenex.android.apps.mobilescada.intent.GET_CONTROL_INFO": {
                            ControlPoint content = getControlInfo(this, account, objectName);
                            bundleResponse = new Bundle();
                            bundleResponse.putParcelable("com.sollenex.android.apps.mobilescada.extra.CONTROL_INFO", content);
                            break;
                        }
                        case "com.sollenex.android.apps.mobilescada.intent.SEND_CONTROL": {
                            String controlValue = intent.getStringExtra("com.sollenex.android.apps.mobilescada.extra.CONTROL_VALUE");
                            // The CONTROL_TYPE extra defaults to 0 when absent.
                            int nControlType = intent.getIntExtra("com.sollenex.android.apps.mobilescada.extra.CONTROL_TYPE", 0);
                            String sPassword = intent.getStringExtra("com.sollenex.android.apps.mobilescada.extra.PASSWORD");
                            sendControl(this, account, objectName, nControlType, controlValue, sPassword);
                            break;
                        }
                        case "com.sollenex.android.apps.mobilescada.intent.GET_BASIC_MIMIC_LIST":
                            fetchBasicMimicList(this, account);
                            break;
                        case "com.sollenex.android.apps.mobilescada.intent.GET_BASIC_MIMIC": {
                            ItemGroup content = getBasicMimic(this, account, objectName);
                            bundleResponse = new Bundle();
                            bundleResponse
                                .putParcelable("com.sollenex.android.apps.mobilescada.extra.BASIC_MIMIC_INFO", content);
                            break;
                        }
                        case "com.sollenex.android.apps.mobilescada.intent.GET_EVENTS": {
                            long lDuration = intent.getLongExtra("com.sollenex.android.apps.mobilescada.extra.PARAM_PERIOD", 1440L);
                            fetchEvents(this, account, objectName, lDuration);
                            break;
                        }
                        case "com.sollenex.android.apps.mobilescada.intent.GET_BROWSE_ITEM": {
                            flagFinishedCode = true;
                            flagErrorCode = true;
                            // The list position is echoed back unchanged beside the item, -1 when
                            // the extra is absent.
                            int position = intent.getIntExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_LIST_POSITION", -1);
                            // getBrowseItem returns null on a SyncException, so this case ends as
                            // finished, not as an error.
                            ViewItem content = getBrowseItem(this, account, objectName);
                            bundleResponse = new Bundle();
                            bundleResponse.putParcelable("com.sollenex.android.apps.mobilescada.extra.BROWSE_ITEM", content);
                            bundleResponse.putInt("com.sollenex.android.apps.mobilescada.extra.OBJECT_LIST_POSITION", position);
                            break;
                        }
                        case "com.sollenex.android.apps.mobilescada.intent.GET_OBJECT_STATUS": {
                            ArrayList<Attribute> content = getObjectStatus(this, account, objectName);
                            bundleResponse = new Bundle();
                            bundleResponse.putParcelableArrayList(
                                "com.sollenex.android.apps.mobilescada.extra.OBJECT_STATUS_LIST", content);
                            break;
                        }
                        case "com.sollenex.android.apps.mobilescada.intent.EXECUTE_USER_METHOD": {
                            StringTriple methodAction =
                                intent.getParcelableExtra("com.sollenex.android.apps.mobilescada.extra.EXTRA_METHOD_ACTION");
                            invokeUserMethod(this, account, methodAction);
                            break;
                        }
                        case "com.sollenex.android.apps.mobilescada.intent.ACTION_SYNC_DATABASE_FOR_BRANCH_OBJECT": {
                            flagFinishedCode = true;
                            flagErrorCode = true;
                            String sChildOfInterest = intent.getStringExtra("com.sollenex.android.apps.mobilescada.extra.CHILD_OBJECT_OF_INTEREST");
                            // The whole response Bundle comes from browseChildOfInterest: the
                            // object name, root object id and child name.
                            bundleResponse = browseChildOfInterest(this, account, objectName, sChildOfInterest);
                            break;
                        }
                        case "com.sollenex.android.apps.mobilescada.intent.SEARCH_DB": {
                            flagFinishedCode = true;
                            flagErrorCode = true;
                            SearchBase searchCriteria =
                                intent.getParcelableExtra("com.sollenex.android.apps.mobilescada.extra.EXTRA_SEARCH_DB_CRITERIA");
                            BrowseResult content = searchDb(this, account, searchCriteria);
                            bundleResponse = new Bundle();
                            bundleResponse.putParcelable("com.sollenex.android.apps.mobilescada.extra.SEARCH_DB_RESULT",
                                content);
                            // The search criteria go back with the result, so the receiver gets
                            // both in one bundle.
                            bundleResponse.putParcelable("com.sollenex.android.apps.mobilescada.extra.EXTRA_SEARCH_DB_CRITERIA", searchCriteria);
                            break;
                        }
                        case "com.sollenex.android.apps.mobilescada.intent.SYNC_DATABASE":
                            browseObject(this, account, objectName);
                            break;
                        default:
                            // Any action not matched above, once an account exists, syncs alarms
                            // for every account, not only the one found.
                            syncAllAlarms(this);
                            break;
                    }
                }
                break;
            }
            if (receiver != null) {
                // The flag turns finished code 3 into 131 for the browse-item, branch-sync and
                // search actions, and leaves it 3 for all others.
                int extraFlags = (flagFinishedCode ? 128 : 0);
                receiver.send(3 + extraFlags, bundleResponse);
            }
        } catch (SyncException oops) {
            if (receiver != null) {
                Bundle bundle = new Bundle();
                bundle.putString(Intent.EXTRA_TEXT, oops.toString());
                bundle.putString("com.sollenex.android.apps.mobilescada.extra.ERROR_SYSTEM", oops.getServer());
                bundle.putInt("com.sollenex.android.apps.mobilescada.extra.ERROR_VALUE", oops.getCode());
                bundle.putString("com.sollenex.android.apps.mobilescada.extra.ERROR_REASON", oops.getBody());
                // The same flag turns error code 2 into 130 for the three flagged actions. They
                // set the flag before calling out, so a failure there is still flagged.
                int extraFlags = (flagErrorCode ? 128 : 0);
                receiver.send(2 + extraFlags, bundle);
            }
        } catch (Exception oops) {
            if (receiver != null) {
                Bundle bundle = new Bundle();
                bundle.putString(Intent.EXTRA_TEXT, oops.toString());
                int extraFlags = (flagErrorCode ? 128 : 0);
                receiver.send(2 + extraFlags, bundle);
            }
        }
    }

    /**
     * Finds the account whose name matches the intent's system name, or the first account
     * when no system name is given.
     */
    private Account findAccount(Context context, Intent intent) {
        final AccountManager am = AccountManager.get(context);
        final Account[] accounts = am.getAccountsByType("com.sollenex.android.apps.mobilescada.account");
        String systemName = intent.getStringExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
        if (null != accounts && accounts.length > 0) {
            if (TextUtils.isEmpty(systemName)) {
                return accounts[0];
            } else {
                for (Account account : accounts) {
                    // Matches the account name, not the stored SCADA_NAME data, ignoring case. The
                    // first match wins, and a system name that matches no account returns null
                    // even when accounts exist.
                    if (account.name.equalsIgnoreCase(systemName)) {
                        return account;
                    }
                }
            }
        }
        // Also reached when there are no accounts of the type at all.
        return null;
    }
}
