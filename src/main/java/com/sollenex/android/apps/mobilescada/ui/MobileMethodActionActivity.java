/*
 * Shows a confirmation screen for one method of an object and, when the user confirms, hands it to
 * SyncService as an EXECUTE_USER_METHOD request. onCreate reads the StringTriple extra and closes
 * the screen at once when it is missing, so the button handlers and result callbacks can rely on
 * method being set. The result arrives through the two base-class overrides at the end. Success
 * shows a toast with the method description and closes the screen. An error shows a toast with the
 * message and leaves the screen open, so the user can try again or cancel.
 */
package com.sollenex.android.apps.mobilescada.ui;

import app.base.BaseSyncActivity;
import app.model.StringTriple;
import app.support.AppUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.service.SyncService;

/**
 * Asks the user to confirm a mobile method of an object, then has the server run it.
 * <p/>
 * Input: extra EXTRA_METHOD_ACTION, a StringTriple of object name, method name and method
 * description; optional SCADA_NAME (the service uses the first account without it).
 */
public class MobileMethodActionActivity extends BaseSyncActivity {

    private static final String EXTRA_METHOD_ACTION = "com.sollenex.android.apps.mobilescada.extra.EXTRA_METHOD_ACTION";
    private static final String EXTRA_SCADA_NAME = "com.sollenex.android.apps.mobilescada.extra.SCADA_NAME";

    private StringTriple method;

    public MobileMethodActionActivity() {
        super(R.layout.mobile_method_action, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the activity was started without the extra; the check below then finishes the
        // activity before any view is touched.
        method = getIntent().getParcelableExtra(EXTRA_METHOD_ACTION);
        if (method == null) {
            finish();
            return;
        }
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The title is the object name, the first element of the triple, and the message below
        // formats the description, the third element; the method name, the second element, is not
        // shown and only travels on to the service inside the triple.
        getSupportActionBar().setTitle(method.getFirst());
        ((TextView) findViewById(R.id.method_message)).setText(getString(R.string.method_confirm_format, method.getThird()));
    }

    public void onExecuteMethod(View view) {
        Intent intent = new Intent("com.sollenex.android.apps.mobilescada.intent.EXECUTE_USER_METHOD", null, this,
                SyncService.class);
        // Called before startService, so the receiver is already attached to the intent when the
        // service receives it.
        attachStatusReceiver(intent);
        intent.putExtra(EXTRA_METHOD_ACTION, method);
        // Forwards whatever this screen was given for the system, null included, so the service
        // decides which account to use.
        intent.putExtra(EXTRA_SCADA_NAME, getIntent().getStringExtra(EXTRA_SCADA_NAME));
        startService(intent);
    }

    public void onCancelMethod(View view) {
        // Cancelling only closes the screen; no request is sent.
        finish();
    }

    @Override
    protected void onDataLoaded(Bundle resultData) {
        // The toast names the executed method by its description, the triple's third element, and
        // the screen then closes.
        Toast.makeText(this, getString(R.string.method_executed, method.getThird()), Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onLoadError(Bundle resultData) {
        // The raw error code comes from Intent.EXTRA_TEXT and AppUtils turns it into a readable
        // message; the activity is not finished here.
        Toast.makeText(this, AppUtils.getErrorMessage(this, resultData.getString(Intent.EXTRA_TEXT)),
                Toast.LENGTH_LONG).show();
    }
}
