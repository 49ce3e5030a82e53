/*
 * Exposes the app's account authenticator to the Android account framework and gives the rest of
 * the app static entry points into account storage. When the system binds with the authenticator
 * action, onBind hands back the binder of one ScadaAccountAuthenticator, which getAuthenticator
 * creates on first use and keeps in a static field. The remaining static methods need no running
 * service instance and pass their arguments straight to ScadaAccountAuthenticator.
 * finishAuthentication also delivers the bundle it builds to the waiting response.
 */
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

public class AuthenticationService extends Service {
	
	/**
	 * Shared by all instances of this service. It is built with the application Context, which
	 * outlives any one instance.
	 */
	private static ScadaAccountAuthenticator authenticator;


    @Override
    public IBinder onBind(Intent intent) {
		// Only a bind carrying AccountManager.ACTION_AUTHENTICATOR_INTENT gets the binder; a null
		// intent or any other action gets null, so that bind receives no interface.
		if ((intent != null) && (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction()))) {
			return getAuthenticator().getIBinder();   
		}
		else {
			return null;   
		}
    }
    
    /**
     * Creates the shared authenticator on the first bind and returns the same object afterwards,
     * so every bound client talks to one authenticator.
     */
    private ScadaAccountAuthenticator getAuthenticator() {
    	if (authenticator == null) {
    		authenticator = new ScadaAccountAuthenticator(getApplicationContext());
    	}
    	return authenticator;
    }
    
    public static void finishAuthentication(Context context, String hostAddress, String scadaName, String serverType, String username, String password, boolean selfSignedCert, int alarmDisableOpt, int alarmDisableDuration, int alarmDisableMaxDuration, boolean locationServicesEnabled, Parcelable response) {
    	// The Parcelable must be an AccountAuthenticatorResponse or null; any other type fails
    	// this cast with a ClassCastException.
    	final AccountAuthenticatorResponse authenticatorResponse = (AccountAuthenticatorResponse) response;
    	Bundle accountBundle = ScadaAccountAuthenticator.createAccountBundle(context, hostAddress, scadaName, serverType, username, password, selfSignedCert, alarmDisableOpt, alarmDisableDuration, alarmDisableMaxDuration, locationServicesEnabled);
    	// With no response to answer, the bundle is still built but is not delivered to anyone.
    	if (authenticatorResponse != null) {
    		authenticatorResponse.onResult(accountBundle);
    	}
    }
    
    
    public static int getCount(Context context) {
    	return ScadaAccountAuthenticator.getAccountCount(context);
    }
    
    public static Stack<String> getStoredNames(Context context) {
    	return ScadaAccountAuthenticator.getScadaNames(context);
    }
    
    public static TextFlag getFirstServerInfo(Context context) {
    	return ScadaAccountAuthenticator.getFirstServerInfo(context);
    }
    
    public static String getUsername(Context context, String scadaName) {
    	return ScadaAccountAuthenticator.getUsername(context, scadaName);
    }
    
    public static void removeAccountByNameAndHost(Context context, String scadaName, String hostAddress) {
    	ScadaAccountAuthenticator.removeAccountByNameAndHost(context, scadaName, hostAddress);
    }
    
    public static void setAccountPassword(Context context, String scadaName, String password) {
    	ScadaAccountAuthenticator.setAccountPassword(context, scadaName, password);
    }
    
    public static void refreshServerHost(Context context) {
    	ScadaAccountAuthenticator.refreshServerHost(context);
    }
    
    public static boolean isSelfSignedCert(Context context, String scadaName) {
    	return ScadaAccountAuthenticator.isSelfSignedCert(context, scadaName);
    }
    
    public static void syncServersFromAccounts(Context context) {
    	ScadaAccountAuthenticator.syncServersFromAccounts(context);
    }

}
