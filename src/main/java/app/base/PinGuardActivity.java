/*
 * Activity base that runs the PIN check without any data loading. On each resume it starts
 * PinCheckActivity with request code 1 when AppUtils.shouldRefresh says so. A result of 1 or 2
 * marks the check done, and any other result closes the screen. A true result from
 * ensureServerConfigured also closes it.
 */
package app.base;

import app.support.AppUtils;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.sollenex.android.apps.mobilescada.ui.PinCheckActivity;

public abstract class PinGuardActivity extends AppCompatActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the PIN check started in onResume
        if (requestCode != 1) return;

        switch (resultCode) {
            case 1:
            case 2:
                AppUtils.markRefreshed();
                break;

            case RESULT_CANCELED:
            default:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (AppUtils.shouldRefresh(this)) {
            startActivityForResult(new Intent(this, PinCheckActivity.class), 1);
        }

        if (AppUtils.ensureServerConfigured(this)) finish();
    }
}
