package com.sollenex.android.apps.mobilescada.auth;

import app.account.ScadaAccountAuthenticator;

import app.model.TextFlag;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;

import java.util.Stack;

/**
 * Bound by the system for account authentication. The static methods below pass their arguments
 * straight through to ScadaAccountAuthenticator in the same order.
 */
public class AuthenticationService extends Service {
	
	/**
	 * Shared by all instances of this service. It is built with the application Context, which
	 * outlives any one instance.
	 */
	private static ScadaAccountAuthenticator helper;


    @Override
    public IBinder onBind(Intent intent) {
		// Only the authenticator action gets a binder. A null intent or any other action gets
		// null, so nothing else can bind.
		if ((intent != null) && (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction()))) {
			return getHelper().getIBinder();   
		}
		else {
			return null;   
		}
    }
    
    private ScadaAccountAuthenticator getHelper() {
    	// This lazy creation is not synchronized. It relies on onBind being called on the main
    	// thread.
    	if (helper == null) {
    		helper = new ScadaAccountAuthenticator(getApplicationContext());
    	}
    	return helper;
    }
    
    public static void finishAuthentication(Context context, String accountName, String username, String password, String serverHost, String serverSafeHost, boolean serverHttps, int serverPort, int serverTimeout, int serverRetries, boolean serverCS_API, Parcelable response) {
    	// Throws ClassCastException if response is any other Parcelable. A null response passes
    	// through.
    	final AccountAuthenticatorResponse response_f = (AccountAuthenticatorResponse) response;
    	Bundle accountBundle = ScadaAccountAuthenticator.createAccountBundle(context, accountName, username, password, serverHost, serverSafeHost, serverHttps, serverPort, serverTimeout, serverRetries, serverCS_API);
    	// Without a response the account bundle is still created, but no caller receives it.
    	if (response_f != null) {
    		response_f.onResult(accountBundle);
    	}
    }
    
    
    public static int getCount(Context context) {
    	return ScadaAccountAuthenticator.getAccountCount(context);
    }
    
    public static Stack<String> getStoredNames(Context context) {
    	return ScadaAccountAuthenticator.getScadaNames(context);
    }
    
    public static TextFlag getConfig(Context context) {
    	return ScadaAccountAuthenticator.getFirstServerInfo(context);
    }
    
    public static String getValue(Context context, String valueName) {
    	return ScadaAccountAuthenticator.getUsername(context, valueName);
    }
    
    public static void store(Context context, String valueName1, String valueName2) {
    	ScadaAccountAuthenticator.removeAccountByNameAndHost(context, valueName1, valueName2);
    }
    
    public static void remove(Context context, String valueName1, String valueName2) {
    	ScadaAccountAuthenticator.setAccountPassword(context, valueName1, valueName2);
    }
    
    public static void reset(Context context) {
    	ScadaAccountAuthenticator.refreshServerHost(context);
    }
    
    public static boolean checkCredentials(Context context, String value) {
    	return ScadaAccountAuthenticator.isSelfSignedCert(context, value);
    }
    
    public static void logout(Context context) {
    	ScadaAccountAuthenticator.syncServersFromAccounts(context);
    }

}
