/*
 * Activity base that only adds the home action: menu_home opens the home screen through
 * AppUtils.openHome, and every other item goes to the default handling.
 */
package app.base;

import app.support.AppUtils;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.sollenex.android.apps.mobilescada.R;

public class MenuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.menu_home) {
            AppUtils.openHome(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
