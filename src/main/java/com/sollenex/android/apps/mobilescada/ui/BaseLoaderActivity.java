package com.sollenex.android.apps.mobilescada.ui;

import app.support.AppUtils;
import app.support.AsyncQueryHelper;
import app.support.StatusReceiver;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.service.SyncService;

/**
 * This abstract activity handles common UI behaviour (such as refreshing data) and internal logic
 * (such as dealing with status updates).
 */

public abstract class BaseLoaderActivity extends AppCompatActivity implements
        AsyncQueryHelper.QueryListener, StatusReceiver.ResultListener
{

    private LoaderState state;
    private ProgressDialog progressDialog = null;
    private BaseAdapter adapter;
    private ListView listView;
    private AsyncQueryHelper queryHelper;
    private static int layoutResId;

    private final boolean autoRefresh;

    protected boolean firstLaunch;

    /**
     * Initialises layout with the required layout resource.
     *
     * @param layoutResId  resource id of the layout.
     * @param autoRefresh  true, if activity requests a refresh upon being resumed
     *                     while no refresh has been requested yet.
     *                     False, if activity only queries the local data.
     * @see #isRefreshRequested()
     */
    public BaseLoaderActivity(int layoutResId, boolean autoRefresh)
    {

        this.layoutResId = layoutResId;
        this.autoRefresh = autoRefresh;
    }

    /**
     * Same as invoking <code>BaseLoaderActivity(layoutResId, true);</code>.
     *
     * @see #BaseLoaderActivity(int, boolean)
     */
    public BaseLoaderActivity(int layoutResId)
    {
        this(layoutResId, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(this.layoutResId);
        initViews();

        // A LoaderState retained across a configuration change keeps its flags and status
        // receiver, so this is not a first launch. Anything else starts from a fresh state.
        Object retainedData = getLastCustomNonConfigurationInstance();
        if (retainedData instanceof LoaderState)
        {
            firstLaunch = false;
            state = ((LoaderState) retainedData);

        }
        else
        {
            firstLaunch = true;
            state = new LoaderState();
        }

        // Runs after state is assigned so getRetainedData sees the restored state.
        onRetainedDataRestored(getRetainedData());

        // The layout must contain a ListView with id list. The adapter is created after
        // onViewsReady, as createAdapter's contract says.
        listView = findViewById(R.id.list);

        adapter = createAdapter();
        listView.setAdapter(adapter);

        // The query helper is created last. startQuery only runs from onResume, which comes after
        // onCreate.
        queryHelper = new AsyncQueryHelper(getContentResolver(), this);
    }

    /**
     * Invoked during onCreate() with the retained custom data.
     *
     * @param retainedData the {@link #getRetainedData() retained data}, or null.
     * @see #getRetainedData()
     */
    protected void onRetainedDataRestored(Object retainedData)
    {
    }

    /**
     * Hands the state, with the custom data from onRetainData, to the instance that a
     * configuration change creates. A screen that hands over no data starts afresh there.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        state.retained = onRetainData();
        return state.retained != null ? state : null;
    }

    /**
     * @return custom data for {@link #getRetainedData()} after a configuration change, or null.
     */
    protected Object onRetainData()
    {
        return null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (AppUtils.shouldRefresh(this))
        {
            // Request code 1 is handled in onActivityResult, which finishes unless the result is 1
            // or 2.
            startActivityForResult(new Intent(this, PinCheckActivity.class), 1);
        }

        if (AppUtils.ensureServerConfigured(this))
        {
            // finish() does not stop the rest of onResume from running.
            finish();
        }

        // Replays a status that arrived while no listener was attached, then registers this
        // activity for later results.
        attachStatusListener();
        onDataChanged();

        // Setting both flags makes the next branch skip requestRefresh and go straight to
        // refreshIfNeeded.
        if (!autoRefresh)
        {
            // Avoids automatic data reload upon very first launch
            state.refreshRequested = true;
            state.loaded = true;
        }

        // With autoRefresh true, the first resume requests a refresh. After that, a resume only
        // re-queries once loaded is true, which a successful load (status 3) sets.
        if (!isRefreshRequested())
        {
            requestRefresh();
        }
        else if (hasLoaded())
        {
            refreshIfNeeded();
        }
    }

    @Override
    protected void onPause()
    {
        // The dialog is dismissed so it does not leak the window while paused. Stopping
        // SyncService ends any load still running for this screen.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
        this.stopService(new Intent(this, SyncService.class));

        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // No result reaches a destroyed instance; the receiver keeps it for the next
        // attachStatusListener.
        state.statusReceiver.setListener(null);
        super.onDestroy();
    }

    /**
     * Invoked to create a data {@link #getAdapter() adapter} to display items in {@link #getListView() list view}.
     * <p>
     * This method is called from onCreate() so all views should be up at this point.
     *
     * @return ready-to-use data {@link BaseAdapter adapter}.
     */
    protected abstract BaseAdapter createAdapter();

    /**
     * Invoked when the default layout has been loaded.
     * <p>
     * This method is called during onCreate().
     */
    protected void onViewsReady()
    {
    }

    @Override
    public void onResult(int status, Bundle resultData)
    {

        // Status 1 means started, 2 error and 3 success. Any other code only refreshes the dialog
        // and resets the receiver.
        switch (status)
        {
            case 1:
                state.progressShown = true;
                onLoadStarted();
                break;

            case 2:
                state.progressShown = false;
                onLoadError(resultData);
                break;

            case 3:
                state.progressShown = false;
                // onLoadSuccess runs before onDataChanged so a subclass can keep the result before
                // reloading its views.
                onLoadSuccess(resultData);

                onDataChanged();
                state.loaded = true;
                break;
        }

        updateProgress();
        // Cleared so attachStatusListener does not replay this same result on the next resume.
        state.statusReceiver.reset();
    }

    /**
     * @return custom data kept in the retained state, or null.
     */
    protected Object getRetainedData()
    {
        return state != null ? state.retained : null;
    }

    protected void onLoadError(Bundle resultData)
    {
    }

    @Override
    public void onQueryResult(int queryId, Object cookie, Cursor cursor)
    {
    }

    /**
     * This method is invoked when {@link #requestRefresh() refresh has been requested}.
     *
     * @see #onLoadStarted()
     * @see #onLoadError(android.os.Bundle)
     */
    protected void onRefreshRequested()
    {

    }

    /**
     * @return true if a refresh has been requested.
     */
    protected boolean isRefreshRequested()
    {
        return state.refreshRequested;
    }

    /**
     * Invoked when the service reports that loading has started.
     *
     * @see #onResult(int, android.os.Bundle)
     */
    protected void onLoadStarted()
    {
    }

    /**
     * Invoked after the latest load has been completed successfully.
     *
     * @param resultData data bundle returned in <em>onResult()</em>.
     * @see #onResult(int, android.os.Bundle)
     */
    protected void onLoadSuccess(Bundle resultData)
    {
    }

    /**
     * Invoked on resume and after a load has been completed successfully.
     * <p>
     * This is a good place to reload data.
     */
    protected void onDataChanged()
    {
    }

    /**
     * Invoked after the progress dialog has been shown or hidden.
     */
    protected void onLoadingChanged()
    {
    }

    protected AsyncQueryHelper getQueryHelper()
    {
        return queryHelper;
    }

    protected boolean hasLoaded()
    {
        return state.loaded;
    }

    protected ListView getListView()
    {
        return listView;
    }

    protected BaseAdapter getAdapter()
    {
        return adapter;
    }

    private void updateProgress()
    {
        if (state.progressShown)
        {
            // lazy-load
            if (progressDialog == null)
            {
                progressDialog = new ProgressDialog(this);

                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(2131820768));
                progressDialog.setTitle("");
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
            }

            progressDialog.show();
        }
        else if (progressDialog != null)
        {
            progressDialog.hide();
        }

        onLoadingChanged();
    }

    /**
     * Starts the query for the displayed data.
     * <p>
     * This method is invoked by {@link #refreshIfNeeded()}.
     *
     * @see #getQueryHelper()
     */
    protected void startQuery()
    {
    }


    /**
     * Requests a refresh; intended as a click handler.
     *
     * @param v the view that triggered this method.
     */
    public void onRefreshClick(View v)
    {
        requestRefresh();
    }

    /**
     * Marks a refresh as requested and invokes {@link #onRefreshRequested()}.
     */
    public void requestRefresh()
    {
        state.refreshRequested = true;
        onRefreshRequested();
    }

    /**
     * Starts the data query.
     * <p>
     * This method is invoked by {@link #onResume()}.
     */
    public void refreshIfNeeded()
    {
        startQuery();
    }

    /**
     * Adds the status receiver, if any, to the given service intent.
     */
    protected void attachStatusReceiver(Intent intent)
    {
        LoaderState state = this.state;
        // Nothing is added when the intent or state is null or no receiver exists.
        if (intent != null && state != null)
        {
            StatusReceiver receiver = state.statusReceiver;
            if (receiver != null)
            {
                intent.putExtra("com.sollenex.android.apps.mobilescada.extra.STATUS_RECEIVER", receiver);
            }
        }
    }

    private void attachStatusListener()
    {
        if (state.statusReceiver.isReceived())
        {
            onResult(state.statusReceiver.getResultCode(),
                    state.statusReceiver.getResultData());
        }

        state.statusReceiver.setListener(this);
    }

    private void initViews()
    {

        onViewsReady();
    }

    /**
     * Replaces the cursor of the list adapter.
     */
    protected void swapCursor(Cursor cursor)
    {
        // The adapter must be a CursorAdapter here because it is cast unconditionally.
        if (adapter != null)
        {
            ((CursorAdapter) adapter).changeCursor(cursor);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1)
        {
            switch (resultCode)
            {
                // Results 1 and 2 both mark the check as done. Anything else, including a
                // cancelled result, closes this screen.
                case 1:
                    AppUtils.markRefreshed();
                    break;

                case 2:
                    AppUtils.markRefreshed();
                    break;

                default:
                    finish();
                    break;
            }
        }
    }

    public void onHomeClick(View view)
    {
        AppUtils.openHome(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (R.id.menuRefresh == id)
        {
            requestRefresh();
            return true;
        }
        else if (R.id.menuHome == id)
        {
            AppUtils.openHome(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This holds components that are useful to persist across restarts:
     * <ul>
     * <li>whether the progress dialog is supposed to be displayed ({@code progressShown});</li>
     * <li>whether a refresh was requested and whether loading has completed;</li>
     * <li>an arbitrary object, from {@link #onRetainData()}, that can be retrieved using {@link #getRetainedData() getRetainedData};</li>
     * <li>last query status update receiver;</li>
     * </ul>
     */
    private static class LoaderState
    {
        public boolean progressShown = false;
        public StatusReceiver statusReceiver;
        public boolean refreshRequested;
        public boolean loaded;
        /**
         * Custom data set by extender.
         */
        public Object retained;

        public LoaderState()
        {
            // The no-argument Handler binds to the looper of the thread that constructs the state,
            // which is the thread running onCreate.
            statusReceiver = new StatusReceiver(new Handler());
        }
    }
}
