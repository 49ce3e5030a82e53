/*
 * Keeps one Android account per SCADA system and answers the system framework's account calls.
 * Static helpers look accounts up by system name, ignoring case, and read or write the host, name,
 * username and self-signed flag held as user data. createAccountBundle is the write path when
 * credentials are accepted, and it also turns on syncing. refreshServerHost copies hosts from the
 * servers table into the accounts, and syncServersFromAccounts prunes that table to match the
 * accounts. When the framework asks to add an account, addAccount answers with an intent to
 * FindServerActivity carrying the framework's response object.
 */
package app.account;

import app.model.TextFlag;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.sollenex.android.apps.mobilescada.provider.ScadaContract;
import com.sollenex.android.apps.mobilescada.service.AlarmsSyncAdapterService;
import com.sollenex.android.apps.mobilescada.ui.FindServerActivity;
import com.sollenex.android.apps.mobilescada.ui.PreferencesGeneralActivity;

import java.util.Stack;

/**
 * One Android account per SCADA system: the account name is the system name, the password is the
 * account password and the connection details are its user data.
 */
public class ScadaAccountAuthenticator extends AbstractAccountAuthenticator {

	/**
	 * Every lookup filters accounts by this type, so accounts already stored under a different
	 * type would no longer be found.
	 */
	private static final String ACCOUNT_TYPE = "com.sollenex.android.apps.mobilescada.account";
	/**
	 * Keys of the per-account user data; all values are stored as strings, so the self-signed flag
	 * goes through Boolean.toString on write and parseBoolean on read.
	 */
	private static final String HOST_ADDRESS = "com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS";
	private static final String SCADA_NAME = "com.sollenex.android.apps.mobilescada.extra.SCADA_NAME";
	private static final String USERNAME = "com.sollenex.android.apps.mobilescada.extra.USERNAME";
	private static final String SELF_SIGNED_CERT = "com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT";

	private final Context context;

	public ScadaAccountAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

	private static Account[] getAccounts(Context context) {
		return AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
	}

	/**
	 * Returns the first account whose name equals scadaName ignoring case, so "Plant" finds an
	 * account named "plant"; null when none matches.
	 */
	private static Account findAccount(Context context, String scadaName) {
		for (Account account : getAccounts(context)) {
			if (account.name.equalsIgnoreCase(scadaName)) {
				return account;
			}
		}
		return null;
	}

	/**
	 * Creates the account of the system, or updates it, and returns the result for the
	 * AccountManager response.
	 */
	public static Bundle createAccountBundle(Context context, String hostAddress, String scadaName, String serverType,
			String username, String password, boolean selfSignedCert, int alarmDisableOpt, int alarmDisableDuration,
			int alarmDisableMaxDuration, boolean locationServicesEnabled) {
		AccountManager am = AccountManager.get(context);
		// A match ignoring case reuses the existing account, so a second call for the same system
		// only replaces its password and user data instead of adding a duplicate.
		Account account = findAccount(context, scadaName);
		if (account == null) {
			account = new Account(scadaName, ACCOUNT_TYPE);
			am.addAccountExplicitly(account, password, null);
		} else {
			am.setPassword(account, password);
		}
		// User data is written on both paths, so an update overwrites host, name, username and
		// flag with the new values.
		am.setUserData(account, HOST_ADDRESS, hostAddress);
		am.setUserData(account, SCADA_NAME, scadaName);
		am.setUserData(account, USERNAME, username);
		am.setUserData(account, SELF_SIGNED_CERT, Boolean.toString(selfSignedCert));
		// Marks the account syncable for the provider authority, then schedules the periodic
		// alarms sync at the interval from the general preferences.
		ContentResolver.setIsSyncable(account, "com.sollenex.android.apps.mobilescada.Scada", 1);
		AlarmsSyncAdapterService.enablePeriodicSync(context, PreferencesGeneralActivity.getSyncIntervalMillis(context));

		Bundle result = new Bundle();
		// Reports account.name, which for an existing account keeps its stored spelling even when
		// scadaName differs in case.
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
		return result;
	}

	public static int getAccountCount(Context context) {
		return getAccounts(context).length;
	}

	/**
	 * Names are pushed in the order AccountManager returns them, so the last account ends on top
	 * of the stack.
	 */
	public static Stack<String> getScadaNames(Context context) {
		Stack<String> names = new Stack<>();
		for (Account account : getAccounts(context)) {
			names.push(account.name);
		}
		return names;
	}

	/**
	 * Reads the first account only: text is its host and enabled is its self-signed flag, which
	 * parses as false when unset; null when there are no accounts.
	 */
	public static TextFlag getFirstServerInfo(Context context) {
		Account[] accounts = getAccounts(context);
		if (accounts.length == 0) {
			return null;
		}
		AccountManager am = AccountManager.get(context);
		TextFlag info = new TextFlag();
		info.text = am.getUserData(accounts[0], HOST_ADDRESS);
		info.enabled = Boolean.parseBoolean(am.getUserData(accounts[0], SELF_SIGNED_CERT));
		return info;
	}

	public static String getUsername(Context context, String scadaName) {
		Account account = findAccount(context, scadaName);
		return account == null ? null : AccountManager.get(context).getUserData(account, USERNAME);
	}

	/**
	 * Removes every account matching both the name, ignoring case, and the host; TextUtils.equals
	 * treats two nulls as equal, so a null host matches an account with no stored host.
	 */
	public static void removeAccountByNameAndHost(Context context, String scadaName, String hostAddress) {
		AccountManager am = AccountManager.get(context);
		for (Account account : getAccounts(context)) {
			if (account.name.equalsIgnoreCase(scadaName)
					&& TextUtils.equals(hostAddress, am.getUserData(account, HOST_ADDRESS))) {
				am.removeAccountExplicitly(account);
			}
		}
	}

	/**
	 * Does nothing when no account has that name.
	 */
	public static void setAccountPassword(Context context, String scadaName, String password) {
		Account account = findAccount(context, scadaName);
		if (account != null) {
			AccountManager.get(context).setPassword(account, password);
		}
	}

	/**
	 * Copies each system's host from its server row into its account.
	 */
	public static void refreshServerHost(Context context) {
		AccountManager am = AccountManager.get(context);
		for (Account account : getAccounts(context)) {
			// One query per account on the servers table by exact name; only a non-empty
			// server_url replaces the stored host, so a missing row or an empty url leaves the
			// account as it was.
			Cursor cursor = context.getContentResolver().query(ScadaContract.Servers.contentUri,
					new String[] { "server_url" }, "server_name=?", new String[] { account.name }, null);
			if (cursor != null) {
				if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
					am.setUserData(account, HOST_ADDRESS, cursor.getString(0));
				}
				cursor.close();
			}
		}
	}

	/**
	 * False both when no account matches and when the flag is unset or not "true".
	 */
	public static boolean isSelfSignedCert(Context context, String scadaName) {
		Account account = findAccount(context, scadaName);
		return account != null
				&& Boolean.parseBoolean(AccountManager.get(context).getUserData(account, SELF_SIGNED_CERT));
	}

	/**
	 * Deletes the server rows of systems that have no account any more.
	 */
	public static void syncServersFromAccounts(Context context) {
		Stack<String> names = getScadaNames(context);
		StringBuilder selection = new StringBuilder("server_name NOT IN (");
		// One placeholder per name: for accounts A and B the selection is server_name NOT IN (?,?)
		// with args A and B, deleting every other server row; matching here is exact, unlike
		// findAccount.
		for (int i = 0; i < names.size(); i++) {
			selection.append(i == 0 ? "?" : ",?");
		}
		context.getContentResolver().delete(ScadaContract.Servers.contentUri, selection.append(')').toString(),
				names.toArray(new String[0]));
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		// FindServerActivity forwards this response to ObtainCredentialsActivity, so the screen
		// that completes the setup holds it.
		Intent intent = new Intent(context, FindServerActivity.class);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle result = new Bundle();
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}

	/**
	 * Editing properties, confirming or updating credentials and getting auth tokens are not
	 * offered; these calls throw.
	 */
	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		// No feature is ever reported as supported.
		Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
}
