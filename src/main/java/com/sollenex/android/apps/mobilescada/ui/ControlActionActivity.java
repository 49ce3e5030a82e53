/*
 * Drives a two-step exchange with SyncService for one point. onReady asks for GET_CONTROL_INFO
 * until a point is held; onDataLoaded either builds the input from that point or, for the
 * SEND_CONTROL reply, confirms and closes. onSendControl reads the typed value or the picked
 * option and sends it with the point's control type and the password. The point field is the
 * shared state: null means not loaded yet, which gates both fetching and the finish on error.
 */
package com.sollenex.android.apps.mobilescada.ui;

import app.base.BaseSyncActivity;
import app.model.ControlOption;
import app.model.ControlPoint;
import app.support.AppUtils;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.service.SyncService;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Sends a control to a point. The point's control info is fetched first; the user picks one of
 * its options, or types a value for a range point, and enters the password that SEND_CONTROL
 * passes to the server.
 * <p/>
 * Input: extras OBJECT_NAME and SCADA_NAME.
 */
public class ControlActionActivity extends BaseSyncActivity {

    private static final String EXTRA = "com.sollenex.android.apps.mobilescada.extra.";

    private String objectName;
    private String scadaName;
    private ControlPoint point;

    private TextView currentView;
    private RadioGroup optionGroup;
    private EditText valueInput;
    private EditText passwordInput;
    private Button sendButton;

    public ControlActionActivity() {
        // Without refresh on resume, onReady runs on every resume and fetches until a point is
        // loaded, also after the PIN check.
        super(R.layout.control_action, false);
    }

    @Override
    protected void onSetupViews() {
        currentView = findViewById(R.id.control_current);
        optionGroup = findViewById(R.id.control_options);
        valueInput = findViewById(R.id.control_value);
        passwordInput = findViewById(R.id.control_password);
        sendButton = findViewById(R.id.control_send);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        objectName = getIntent().getStringExtra(EXTRA + "OBJECT_NAME");
        scadaName = getIntent().getStringExtra(EXTRA + "SCADA_NAME");
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.text_control);
        getSupportActionBar().setSubtitle(objectName);
    }

    @Override
    protected void onReady() {
        // Skips the fetch when the point is already held, a request is running or the screen is
        // closing, so repeated resumes start at most one request.
        if (point != null || isLoading() || isFinishing()) return;
        Intent intent = new Intent("com.sollenex.android.apps.mobilescada.intent.GET_CONTROL_INFO", null, this,
                SyncService.class);
        attachStatusReceiver(intent);
        intent.putExtra(EXTRA + "OBJECT_NAME", objectName);
        intent.putExtra(EXTRA + "SCADA_NAME", scadaName);
        startService(intent);
    }

    @Override
    protected void onDataLoaded(Bundle resultData) {
        // SEND_CONTROL answers with an empty bundle, GET_CONTROL_INFO with the point.
        if (!resultData.containsKey(EXTRA + "CONTROL_INFO")) {
            Toast.makeText(this, R.string.control_sent, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        point = resultData.getParcelable(EXTRA + "CONTROL_INFO");
        currentView.setText(getString(R.string.control_current_format, point.getValue()));
        List<ControlOption> options = point.getCtrlActions();
        // A range point, or one with no options, gets the free text field; any other point gets
        // one radio button per option.
        if (point.isCtrlRange() || options.isEmpty()) {
            // The type is the value domain of ScadaClient.valueUrl: 0 bool, 1 int, 2 uint,
            // 3 float, 4 double, anything else string.
            int type = point.getCtrlType();
            // Examples: type 2 gives NUMBER without the signed flag, so no minus sign; type 1
            // gives NUMBER with SIGNED; types 3 and 4 also add DECIMAL; type 7 gives plain text.
            valueInput.setInputType(type < 0 || type > 4 ? InputType.TYPE_CLASS_TEXT
                    : InputType.TYPE_CLASS_NUMBER | (type == 2 ? 0 : InputType.TYPE_NUMBER_FLAG_SIGNED)
                            | (type >= 3 ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
            if (point.isCtrlRange()) {
                // Up to six decimals with trailing zeros dropped, so a min of 0.0 and a max of
                // 12.50 show as 0 and 12.5.
                DecimalFormat format = new DecimalFormat("0.######");
                valueInput.setHint(getString(R.string.control_range_hint, format.format(point.getCtrlMin()),
                        format.format(point.getCtrlMax())));
            }
            valueInput.setVisibility(View.VISIBLE);
        } else {
            // Clears the buttons of an earlier load before adding new ones.
            optionGroup.removeAllViews();
            for (int i = 0; i < options.size(); i++) {
                RadioButton button = new RadioButton(this);
                // Ids start at 1 because getCheckedRadioButtonId returns -1 when nothing is
                // checked; onSendControl maps id k back to option k-1.
                button.setId(i + 1);
                button.setText(options.get(i).getDesc());
                optionGroup.addView(button);
            }
        }
        // Sending reads point, so the button is enabled here, after point is set.
        sendButton.setEnabled(true);
    }

    @Override
    protected void onLoadError(Bundle resultData) {
        Toast.makeText(this, AppUtils.getErrorMessage(this, resultData.getString(Intent.EXTRA_TEXT)),
                Toast.LENGTH_LONG).show();
        // Without the control info there is nothing to offer.
        if (point == null) finish();
    }

    public void onSendControl(View view) {
        String value;
        // The visible widget tells which input mode onDataLoaded chose.
        if (valueInput.getVisibility() == View.VISIBLE) {
            value = valueInput.getText().toString().trim();
        } else {
            int checked = optionGroup.getCheckedRadioButtonId();
            // With the second button checked, id 2 selects option index 1 and its value is sent as
            // text; with none checked the value is empty and nothing is sent.
            value = checked > 0 ? String.valueOf(point.getCtrlActions().get(checked - 1).getValue()) : "";
        }
        String password = passwordInput.getText().toString();
        // The range is not checked here; the server answers an out-of-range value.
        if (value.isEmpty() || password.isEmpty()) return;

        Intent intent = new Intent("com.sollenex.android.apps.mobilescada.intent.SEND_CONTROL", null, this,
                SyncService.class);
        attachStatusReceiver(intent);
        intent.putExtra(EXTRA + "OBJECT_NAME", objectName);
        intent.putExtra(EXTRA + "SCADA_NAME", scadaName);
        intent.putExtra(EXTRA + "CONTROL_VALUE", value);
        intent.putExtra(EXTRA + "CONTROL_TYPE", point.getCtrlType());
        intent.putExtra(EXTRA + "PASSWORD", password);
        startService(intent);
    }
}
