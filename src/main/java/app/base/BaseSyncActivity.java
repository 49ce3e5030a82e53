/*
 * Base for screens that load data through a background sync service and show a spinner while it
 * runs. Each instance keeps its flags and a StatusReceiver in an ActivityState. When a subclass
 * hands over data from onRetainData, a configuration change passes this state to the new instance,
 * so results still reach the screen that replaces it. onResume attaches the receiver and replays
 * any result that came while detached. It then either asks the subclass to start a load through
 * requestRefresh and onRefresh, or calls onReady through refresh once data is ready. onResult
 * moves the loading and ready flags as the service reports start, failure and finish.
 */
package app.base;

import app.support.AppPreferences;
import app.support.AppUtils;
import app.support.AsyncQueryHelper;
import app.support.StatusReceiver;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.service.SyncService;
import com.sollenex.android.apps.mobilescada.ui.PinCheckActivity;

public abstract class BaseSyncActivity extends AppCompatActivity
        implements AsyncQueryHelper.QueryListener, StatusReceiver.ResultListener {

    private static int layoutResId = 0;
    /**
     * When false, onResume marks the state refreshed and ready, so no load is requested and
     * refresh runs at once.
     */
    private final boolean refreshOnResume;
    private AsyncQueryHelper queryHelper;
    private ProgressDialog progressDialog = null;
    private ActivityState state;
    /**
     * When true, onResume never launches PinCheckActivity.
     */
    private final boolean skipPinCheck;

    /**
     * Defaults to refreshing on resume and running the PIN check.
     */
    public BaseSyncActivity(int layoutResId) {
        this(layoutResId, true, false);
    }

    public BaseSyncActivity(int layoutResId, boolean refreshOnResume) {
        this(layoutResId, refreshOnResume, false);
    }

    public BaseSyncActivity(int layoutResId, boolean refreshOnResume, boolean skipPinCheck) {
        BaseSyncActivity.layoutResId = layoutResId;
        this.refreshOnResume = refreshOnResume;
        this.skipPinCheck = skipPinCheck;
    }

    /**
     * onResult ends with reset(), so a stored result is replayed here only once and not again on a
     * later resume.
     */
    private void attachReceiver() {
        // Deliver a result that arrived while no activity was listening
        if (state.receiver.isReceived()) {
            onResult(state.receiver.getResultCode(), state.receiver.getResultData());
        }
        state.receiver.setListener(this);
    }

    private void setupViews() {
        onSetupViews();
    }

    /**
     * The non-cancelable spinner is built on the first load and reused afterwards, because hide
     * keeps the instance for the next load.
     */
    private void updateProgressDialog() {
        if (state.loading) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.msg_loading));
                progressDialog.setTitle("");
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        }
        else if (progressDialog != null) progressDialog.hide();
    }

    /**
     * Subclasses put the receiver into a service intent before starting it, so the service's
     * results come back to onResult through this state's receiver.
     */
    protected void attachStatusReceiver(Intent intent) {
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.STATUS_RECEIVER", state.receiver);
    }

    protected boolean isRefreshed() { return state.refreshed; }

    protected AsyncQueryHelper getDataLoader() { return queryHelper; }

    protected boolean isReady() { return state.ready; }

    /**
     * Returns false while state is still null, that is before onCreate has assigned it.
     */
    protected boolean isLoading() { return state != null && state.loading; }

    protected AppPreferences getSettings() { return AppPreferences.getInstance(this); }

    /**
     * Returns the object that onRetainData gave a previous instance, or null when none was handed
     * over or state is unset.
     */
    protected Object getRetainedData() { return state != null ? state.retainedData : null; }

    protected void onSetupViews() {}

    protected void onReady() {}

    protected void onLoadError(Bundle resultData) {}

    @Override
    public void onResult(int resultCode, Bundle resultData) {
        // 1: load started, 2: load failed, 3: load finished
        switch (resultCode) {
            case 1:
                state.loading = true;
                onLoadStarted();
                break;

            case 2:
                state.loading = false;
                onLoadError(resultData);
                break;

            // ready is set only after onDataLoaded and updateViews, so on the first load
            // updateViews still sees isReady false.
            case 3:
                state.loading = false;
                onDataLoaded(resultData);
                updateViews();
                state.ready = true;
                break;

            default:
                break;
        }

        // An unknown code leaves loading unchanged, so the dialog keeps its current visibility.
        updateProgressDialog();

        state.receiver.reset();
    }

    protected void onDataLoaded(Bundle resultData) {}

    @Override
    public void onQueryResult(int token, Object cookie, Cursor cursor) {}

    protected void onRefresh() {}

    protected void onLoadStarted() {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the PIN check started in onResume
        if (requestCode != 1) return;

        switch (resultCode) {
            // Result codes 1 and 2 both count as a passed check, and any other result, including a
            // cancel, closes the screen.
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onSetupViews runs before state is assigned, and only isLoading and getRetainedData check
        // for a null state.
        setContentView(layoutResId);
        setupViews();

        Object retained = getLastCustomNonConfigurationInstance();

        // A previous state arrives only when the old instance's onRetainData returned non-null.
        // Otherwise a fresh state with a new receiver starts with every flag false.
        if (retained instanceof ActivityState) {
            state = (ActivityState) retained;
        }
        else {
            state = new ActivityState();
        }

        queryHelper = new AsyncQueryHelper(getContentResolver(), this);
    }

    /**
     * Hands the state, with the screen's own data from onRetainData, to the instance that a
     * configuration change creates. A screen that hands over no data starts afresh there.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        state.retainedData = onRetainData();
        return state.retainedData != null ? state : null;
    }

    /** The screen's data that getRetainedData returns after a configuration change, or null. */
    protected Object onRetainData() { return null; }

    @Override
    protected void onDestroy() {
        // No result reaches a destroyed instance; the receiver keeps it for the next attachReceiver.
        state.receiver.setListener(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_home) {
            AppUtils.openHome(this);
            return true;
        }

        if (id == R.id.menu_refresh) {
            requestRefresh();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (progressDialog != null) progressDialog.dismiss();
        // Asks the system to stop SyncService each time the screen leaves the foreground, after
        // the dialog is dismissed.
        stopService(new Intent(this, SyncService.class));
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!skipPinCheck && AppUtils.shouldRefresh(this)) {
            // Request code 1 is the one onActivityResult matches.
            startActivityForResult(new Intent(this, PinCheckActivity.class), 1);
        }

        // A true result closes the screen, but the rest of onResume still runs.
        if (AppUtils.ensureServerConfigured(this)) finish();

        attachReceiver();

        updateViews();

        if (!refreshOnResume) state.refreshed = state.ready = true;

        // On a first resume, refreshed is false, so requestRefresh starts a load. On later
        // resumes, refresh runs only after result code 3 has set ready, so if the load is still
        // running neither branch fires.
        if (!isRefreshed())     requestRefresh();
        else if (isReady())     refresh();
    }

    /**
     * Repeats the onResume sequence without the PIN and server checks. super.onResume calls
     * AppCompatActivity's version directly and so bypasses this class's onResume.
     */
    protected void resumeWithoutPin() {
        super.onResume();
        attachReceiver();
        updateViews();

        if (!refreshOnResume) state.refreshed = state.ready = true;
        if (!isRefreshed())     requestRefresh();
        else if (isReady()) refresh();
    }

    protected void updateViews() {}

    public void refresh() {
        onReady();
    }

    public void requestRefresh() {
        // Set before onRefresh so that a later resume does not request the same load again.
        state.refreshed = true;
        onRefresh();
    }

    protected void setRefreshed(boolean flag) {
        state.refreshed = flag;
    }

    /**
     * Per-screen state that survives recreation when handed back through
     * getLastCustomNonConfigurationInstance.
     */
    private static class ActivityState {
        /**
         * Set once a load has been requested.
         */
        public boolean refreshed;
        /**
         * Set after the first finished load, result code 3.
         */
        public boolean ready;
        public boolean loading = false;
        public Object retainedData;
        public StatusReceiver receiver;

        public ActivityState() {
            // Handler() binds to the creating thread's looper, and onCreate runs on the main
            // thread, so onReceiveResult is posted there.
            receiver = new StatusReceiver(new Handler());
        }
    }
}
