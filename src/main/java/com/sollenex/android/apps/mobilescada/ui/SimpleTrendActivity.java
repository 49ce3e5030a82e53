/*
 * Shows a trend chart of one SCADA object's history, fetched by sending a GET_TREND intent to
 * SyncService and drawn with the chart library. onCreate reads the object, server and data URI
 * from the intent, or from a TrendState retained across recreation, then either rebinds the
 * current data or requests a trend. Each load arrives in onDataLoaded, which stores the TrendData
 * and calls bindTrendView; that builds the renderer and chart on the first load and refreshes them
 * in place afterwards. endTime is the offset sent with each request; the menu, the period dialog
 * and the date and time pickers move it and request again. The star menu item adds or removes this
 * trend as a favourite keyed by dataUri.
 */
package com.sollenex.android.apps.mobilescada.ui;

import app.model.HistorySample;
import app.model.TrendData;

import app.base.BaseSyncActivity;

import app.support.FavoritesHelper;
import app.support.AppPreferences;
import app.support.AppUtils;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.service.SyncService;
import com.sollenex.android.apps.mobilescada.ui.controls.TextInputDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import chart.ChartView;
import chart.ChartBuilder;
import chartdata.DataSet;
import chartdata.TimeSeries;
import chartrender.Renderer;
import chartrender.RenderConfig;
import chartrender.DefaultRenderConfig;

public class SimpleTrendActivity extends BaseSyncActivity {

    /**
     * Latest history from the service; null until the first load or retained state arrives, and
     * bindTrendView draws nothing while it is null.
     */
    private TrendData trendData;
    private String objectName;
    private String scadaName;
    /**
     * Offset of the requested window, sent as PARAM_OFFSET in milliseconds; it starts one trend
     * period before now.
     */
    private Calendar endTime;
    /**
     * Copy of endTime as last requested, so startTrendService can skip a request for an unchanged
     * window.
     */
    private Calendar requestedTime;
    private Uri dataUri;
    /**
     * The chart view, series and renderer are made once in bindTrendView and then reused; later
     * loads refill the series and update the renderer's time range.
     */
    private ChartView chartView;
    private TimeSeries series;
    private Renderer renderer;
    private AppPreferences settings;
    /**
     * Whether dataUri is stored as a favourite; launchedAsFavourite instead records whether the
     * intent carried the LAUNCH_AS_FAVOURITE key.
     */
    private boolean isFavourite;
    private boolean launchedAsFavourite;
    private View navigationBar;
    private View laterButton;
    private View earlierButton;
    /**
     * Set only in onCreateOptionsMenu, so updateFavouriteIcon must tolerate null until the menu
     * exists.
     */
    private MenuItem favouriteItem;

    /**
     * The layout is handed to the base class, which must inflate it before onCreate looks up
     * views.
     */
    public SimpleTrendActivity() {
        super(R.layout.app_simple_trend);
    }

    /**
     * Saves a favourite under the label typed in the dialog, then shows the filled star.
     */
    private final TextInputDialog.TextEnteredListener saveListener = new TextInputDialog.TextEnteredListener() {

        @Override
        public void onTextEntered(String text) {
            FavoritesHelper.addFavorite(getContentResolver(), scadaName, dataUri, getResources().getString(R.string.app_menu_trend), text,
                    objectName);
            isFavourite = true;
            updateFavouriteIcon();
        }
    };

    /**
     * Cancelling the label dialog leaves the trend unsaved and resets the star.
     */
    private final TextInputDialog.CancelListener cancelListener = new TextInputDialog.CancelListener() {

        @Override
        public void onCancel() {
            isFavourite = false;
            updateFavouriteIcon();
        }
    };

    /**
     * Titles the X axis with the date at the middle of the window, in a coarser format for longer
     * spans. Examples: a 40-day span gives "yyyy", a 2-day span gives "MMM yyyy", and a span of
     * one day or less keeps the medium date format.
     */
    private void formatAxis(long minTime, long maxTime, Renderer renderer) {
        long span = (maxTime - minTime);
        long centre = minTime + (span / 2);
        String format;
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // The 30L forces long arithmetic, since 30 days in milliseconds (2,592,000,000) exceeds
        // the int range; one day (86,400,000) fits in int.
        if (span > 30L * 24 * 60 * 60 * 1000) {
            format = "yyyy";
            df = new SimpleDateFormat(format);
        } else if (span > 24 * 60 * 60 * 1000) {
            format = "MMM yyyy";
            df = new SimpleDateFormat(format);
        }
        renderer.setXAxisTitle(df.format(new Date(centre)));
    }

    /**
     * Refills the shared series from trendData's history; it clears first so repeated loads
     * replace points, and it does nothing before createChartData has made the series.
     */
    private void populateDataSet() {
        if (series != null) {
            series.clear();
            ArrayList<HistorySample> history = trendData.getHistory();
            int count = history.size();
            for (int i = 0; i < count; i++) {
                Date time = new Date(history.get(i).getTime());
                series.addPoint(time, history.get(i).getValue());
            }
        }
    }

    /**
     * Creates the series lazily, named after the object, so the same series object keeps being
     * refilled by populateDataSet.
     */
    private DataSet createChartData() {
        DataSet dataSet = new DataSet();

        if (series == null) {
            series = new TimeSeries(objectName);
        }

        populateDataSet();
        dataSet.addSeries(series);
        return dataSet;
    }

    /**
     * Builds the renderer from trendData's time and value ranges, units and discrete flag, so
     * trendData must be non-null when it is called.
     */
    private Renderer createRenderer() {
        Renderer renderer = new Renderer();
        RenderConfig config = new DefaultRenderConfig();
        renderer.setConfig(config);
        renderer.setMinTime(trendData.getMinTime());
        renderer.setMaxTime(trendData.getMaxTime());
        renderer.setMaxValue(trendData.getMaxValue());
        renderer.setMinValue(trendData.getMinValue());
        renderer.setUnits(trendData.getUnits());
        long minTime = trendData.getMinTime();
        long maxTime = trendData.getMaxTime();
        formatAxis(minTime, maxTime, renderer);

        // Low and medium density screens get a label spacing of 4; other densities keep the
        // renderer's default.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int density = metrics.densityDpi;
        // Low and medium density screens
        if (density == DisplayMetrics.DENSITY_LOW || density == DisplayMetrics.DENSITY_MEDIUM) {
            renderer.setLabelSpacing(4);
        }

        renderer.setGridVisible(false);
        // Zoom and pan are off on both axes; the window is moved only through the menu and
        // dialogs.
        renderer.setZoomEnabled(false, false);
        renderer.setPanEnabled(false, false);
        renderer.setBackgroundColor(Color.WHITE);
        renderer.setMarginColor(Color.WHITE);
        renderer.setLabelAlign(Paint.Align.LEFT);
        renderer.setAxisColor(Color.BLACK);
        renderer.setTextColor(Color.BLACK);
        config.setDiscrete(trendData.isDiscrete());
        // Adds 10 to the third margin entry, then derives label height as label width plus 4.
        int[] margins = renderer.getMargins();
        margins[2] += 10;
        renderer.setMargins(margins);
        renderer.setLabelHeight(renderer.getLabelWidth() + 4f);
        return renderer;
    }

    private void closeActivity() {
        finish();
    }

    /**
     * This is the state, built by onRetainData, restored through getRetainedData when the activity
     * is recreated.
     */
    private static class TrendState {
        public TrendData trendData;
        public String objectName;
        public String scadaName;
        public Calendar endTime;
        public Uri dataUri;
        public boolean isFavourite;
    }

    /**
     * Asked when a favourite's endpoint is missing: Yes removes the favourite and finishes, No
     * closes the activity. It cannot be cancelled, so one button must be chosen.
     */
    private AlertDialog createConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.app_prompt_noendpoint)).setCancelable(false)
                .setPositiveButton(getResources().getString(android.R.string.yes), (dialog, id) -> onRemoveConfirmed(dialog, id))
                .setNegativeButton(getResources().getString(android.R.string.no), (dialog, id) -> onRemoveCancelled(dialog, id));
        return builder.create();
    }

    /**
     * Lists the trend periods from resources with the saved period index preselected; a choice
     * goes to onPeriodSelected.
     */
    private Dialog createPeriodDialog() {
        final String[] choices = getResources().getStringArray(R.array.app_trend_periods);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_message_dialog_period_title));
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> onPeriodCancelled(dialog, which));
        builder.setSingleChoiceItems(choices, settings.getTrendPeriodIndex(), (dialog, which) -> onPeriodSelected(dialog, which));
        return builder.create();
    }

    private void onRemoveConfirmed(DialogInterface dialog, int id) {
        removeFavourite();
    }

    /**
     * Cancels the dialog first, then finishes the activity.
     */
    private void onRemoveCancelled(DialogInterface dialog, int id) {
        dialog.cancel();
        closeActivity();
    }

    private static void onPeriodCancelled(DialogInterface dialog, int id) {
        
    }

    /**
     * Changes the period while keeping the window's end fixed. Example: going from 60 to 1440
     * minutes moves endTime by 60 - 1440 = -1380 minutes, so endTime + period stays the same.
     * retry forces the request even if the offset comes out equal.
     */
    private void onPeriodSelected(DialogInterface dialog, int selected) {
        if (selected != settings.getTrendPeriodIndex()) {
            long oldPeriod = settings.getTrendPeriodMinutes();
            settings.setTrendPeriodIndex(selected);
            long newPeriod = settings.getTrendPeriodMinutes();
            endTime.add(Calendar.MINUTE, (int) (oldPeriod - newPeriod));
            startTrendService(true);
        }
        // On FROYO and later the dialog was shown as managed dialog 0, so it is closed through
        // dismissDialog; older versions close it directly.
        if (Integer.decode(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
            dismissDialog(0);
        } else {
            dialog.dismiss();
        }
    }

    /**
     * Removes the stored favourite and finishes, as chosen in the missing-endpoint dialog.
     */
    private void removeFavourite() {
        // first remove the favourite
        FavoritesHelper.removeFavorite(getContentResolver(), dataUri);
        finish();
    }

    /**
     * The star is hidden when there is no object name, since a favourite needs one.
     */
    private void updateFavouriteIcon() {
        if (favouriteItem == null) {
            return;
        }
        if (TextUtils.isEmpty(objectName)) {
            favouriteItem.setVisible(false);
        } else {
            favouriteItem.setVisible(true);
            if (isFavourite) {
                favouriteItem.setIcon(R.drawable.controls_star_on);
            } else {
                favouriteItem.setIcon(R.drawable.controls_star_off);
            }
        }
    }

    private void requestTrend() {
        startTrendService(false);
    }

    /**
     * Sends a trend request unless the window is unchanged. The first call always sends; after
     * that a request goes out only when endTime differs from requestedTime (by millisecond
     * instant) or retry is true, as with refresh and period changes.
     */
    private void startTrendService(boolean retry) {
        if (requestedTime == null) {
            requestedTime = Calendar.getInstance();
            requestedTime.setTimeInMillis(endTime.getTimeInMillis());
            requestedTime.setTimeZone(endTime.getTimeZone());
        } else {
            if (requestedTime.compareTo(endTime) != 0) {
                requestedTime.setTimeInMillis(endTime.getTimeInMillis());
                requestedTime.setTimeZone(endTime.getTimeZone());
            } else {
                if (!retry) {
                    return;
                }
            }
        }
        // The service gets the object name, the period in minutes, the offset in milliseconds and
        // the server name.
        Intent intent = new Intent("com.sollenex.android.apps.mobilescada.intent.GET_TREND", null, this, SyncService.class);
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME", objectName);
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.PARAM_PERIOD", settings.getTrendPeriodMinutes());
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.PARAM_OFFSET", endTime.getTimeInMillis());
        // The status receiver is attached before startService so that it is part of the intent the
        // service receives.
        attachStatusReceiver(intent);
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", scadaName);
        startService(intent);
    }

    /**
     * On FROYO and later this uses managed dialog 2 from onCreateDialog; otherwise a picker seeded
     * from endTime is shown directly.
     */
    private void showDatePicker() {
        if (Integer.decode(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
            showDialog(2);
        } else {
            int year = endTime.get(Calendar.YEAR);
            int monthOfYear = endTime.get(Calendar.MONTH);
            int dayOfMonth = endTime.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog dialog = new DatePickerDialog(this, dateSetListener, year, monthOfYear, dayOfMonth);
            dialog.show();
        }
    }

    /**
     * Managed dialog 0 on FROYO and later, otherwise an unmanaged copy of the same period dialog.
     */
    private void showPeriodDialog() {
        if (Integer.decode(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
            showDialog(0);
        } else {
            Dialog d = createPeriodDialog();
            d.show();
        }
    }

    /**
     * Managed dialog 1 on FROYO and later, otherwise a 24-hour time picker seeded from endTime.
     */
    private void showTimePicker() {
        if (Integer.decode(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
            showDialog(1);
        } else {
            int hour = endTime.get(Calendar.HOUR_OF_DAY);
            int minute = endTime.get(Calendar.MINUTE);

            TimePickerDialog dialog = new TimePickerDialog(this, timeSetListener, hour, minute, true);
            dialog.show();
        }
    }

    /**
     * Changes only the date fields of endTime, keeping its time of day, then requests the trend.
     */
    private final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            endTime.set(Calendar.YEAR, year);
            endTime.set(Calendar.MONTH, monthOfYear);
            endTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            onDateTimeChanged();
        }
    };

    /**
     * Changes only the hour and minute of endTime, keeping its date, then requests the trend;
     * picking the same time sends nothing.
     */
    private final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            endTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
            endTime.set(Calendar.MINUTE, minute);
            onDateTimeChanged();
        }
    };

    private void onDateTimeChanged() {
        requestTrend();
    }

    /**
     * Refreshes the title and star, then draws or updates the chart when trendData is present.
     * Without trendData it only hides the navigation bar, so the navigation views must already be
     * looked up.
     */
    private void bindTrendView() {
        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(objectName);

        isFavourite = FavoritesHelper.isFavorite(getContentResolver(), dataUri);
        updateFavouriteIcon();

        if (trendData != null) {
            LinearLayout layout = findViewById(R.id.chart_holder);
            if (renderer == null) {
                renderer = createRenderer();
            }
            if (chartView == null) {
                chartView = ChartBuilder.create(this, createChartData(), renderer, null);
                layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                // onPrepareOptionsMenu shows back and forward once a chart exists; the menu is only
                // prepared again on request.
                invalidateOptionsMenu();
            } else {
                // Later loads reuse the chart: refill the points, update the time range and axis
                // title, then redraw. The value range and units stay as set on the first load.
                populateDataSet();
                renderer.setMinTime(trendData.getMinTime());
                renderer.setMaxTime(trendData.getMaxTime());
                formatAxis(trendData.getMinTime(), trendData.getMaxTime(), renderer);
                chartView.refresh();
            }
            // The navigation bar shows only when the data is truncated, which shows the earlier
            // button, or interpolated, which shows the later button.
            if (trendData.isTruncated() || trendData.isInterpolated()) {
                earlierButton.setVisibility((trendData.isTruncated()) ? View.VISIBLE : View.INVISIBLE);
                laterButton.setVisibility((trendData.isInterpolated()) ? View.VISIBLE : View.INVISIBLE);
                navigationBar.setVisibility(View.VISIBLE);
            } else {
                navigationBar.setVisibility(View.GONE);
            }
        } else {
            navigationBar.setVisibility(View.GONE);
        }
    }

    /**
     * Adding asks for a label first, and saving happens in saveListener; removing takes effect at
     * once. The default label includes the server name only when more than one server is
     * configured.
     */
    public void toggleFavourite() {
        if (!isFavourite) {
            String initialText = objectName;
            int count = AppUtils.countServers(getContentResolver());
            if (count > 1) {
                initialText = String.format(getResources().getString(R.string.app_simple_trend_default_favourites_name), objectName, scadaName);
            }
            new TextInputDialog(this, saveListener, cancelListener, getResources().getString(R.string.app_simple_trend_save_title), initialText,
                    false).show();
        } else {
            FavoritesHelper.removeFavorite(getContentResolver(), dataUri);
            isFavourite = false;
            updateFavouriteIcon();
        }
    }

    /**
     * A favourite launch whose endpoint is gone asks whether to remove the favourite; any other
     * error is shown as a long toast. The base class is notified in both cases.
     */
    @Override
    protected void onLoadError(Bundle data) {
        String message = data.getString(Intent.EXTRA_TEXT);
        if (launchedAsFavourite && message.startsWith("Endpoint not found")) {
            Dialog dialog = createConfirmDialog();
            dialog.show();
        } else {
            Toast.makeText(this, AppUtils.getErrorMessage(this, message), Toast.LENGTH_LONG).show();
        }
        super.onLoadError(data);
    }

    @Override
    protected void onDataLoaded(Bundle data) {
        // The loaded trend replaces any earlier one before the view is rebound.
        trendData = data.getParcelable("com.sollenex.android.apps.mobilescada.extra.TREND");

        // Refresh the trend view
        bindTrendView();

        super.onDataLoaded(data);
    }

    /**
     * Keeps data and window settings across recreation; requestedTime is not kept, so the next
     * requestTrend after recreation always sends.
     */
    @Override
    protected Object onRetainData() {
        TrendState state = new TrendState();
        state.trendData = trendData;
        state.objectName = objectName;
        state.scadaName = scadaName;
        state.endTime = endTime;
        state.dataUri = dataUri;
        state.isFavourite = isFavourite;
        return state;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.app_simple_trend_title);
        }
        
        settings = AppPreferences.getInstance(this);
        isFavourite = false;

        endTime = Calendar.getInstance();
        requestedTime = null;
        // The default window starts one period before now.
        endTime.add(Calendar.MINUTE, (int) -settings.getTrendPeriodMinutes());

        Intent intent = getIntent();
        dataUri = intent.getData();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            objectName = bundle.getString("com.sollenex.android.apps.mobilescada.extra.OBJECT_NAME");
            scadaName = bundle.getString("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
            launchedAsFavourite = bundle.containsKey("com.sollenex.android.apps.mobilescada.extra.LAUNCH_AS_FAVOURITE");
        } else {
            launchedAsFavourite = false;
        }

        // Retained state overrides the intent values, so a recreated activity keeps its current
        // window and favourite state.
        TrendState savedState = (TrendState) getRetainedData();
        if (savedState != null) {
            trendData = savedState.trendData;
            objectName = savedState.objectName;
            scadaName = savedState.scadaName;
            endTime = savedState.endTime;
            dataUri = savedState.dataUri;
            isFavourite = savedState.isFavourite;
        }
        updateFavouriteIcon();
        // These views must be found before bindTrendView runs, since it sets their visibility.
        navigationBar = findViewById(R.id.navigation_bar);
        laterButton = findViewById(R.id.later_button);
        earlierButton = findViewById(R.id.earlier_button);
        // While a load is running, the retained data is redrawn instead of sending a second
        // request.
        if (isLoading()) {
            bindTrendView();
        } else {
            requestTrend();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
        case 0:
            dialog = createPeriodDialog();
            break;
        case 1:
            int hour = endTime.get(Calendar.HOUR_OF_DAY);
            int minute = endTime.get(Calendar.MINUTE);

            dialog = new TimePickerDialog(this, timeSetListener, hour, minute, true);
            break;
        case 2:
            int year = endTime.get(Calendar.YEAR);
            int monthOfYear = endTime.get(Calendar.MONTH);
            int dayOfMonth = endTime.get(Calendar.DAY_OF_MONTH);

            dialog = new DatePickerDialog(this, dateSetListener, year, monthOfYear, dayOfMonth);
            break;
        }
        return dialog;
    }

    /**
     * Captures the star item once the menu exists and sets its icon from the current favourite
     * state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.app_trend_menu, menu);
        favouriteItem = menu.findItem(R.id.menu_favourite);
        updateFavouriteIcon();
        return true;
    }

    /**
     * Stops the sync service when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        Intent intent = new Intent(this, SyncService.class);
        stopService(intent);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_refresh) {
            startTrendService(true);
            return true;
        } else if (itemId == R.id.menu_favourite) {
            toggleFavourite();
            return true;
        } else if (itemId == R.id.period_option) {
            showPeriodDialog();
            return true;
        } else if (itemId == R.id.forward_option) {
            // Forward and back move endTime by one period. Example: with a 60-minute period, back
            // moves the window 60 minutes earlier and requests it.
            endTime.add(Calendar.MINUTE, (int) settings.getTrendPeriodMinutes());
            requestTrend();
            return true;
        } else if (itemId == R.id.back_option) {
            endTime.add(Calendar.MINUTE, (int) (-settings.getTrendPeriodMinutes()));
            requestTrend();
            return true;
        } else if (itemId == R.id.date_option) {
            showDatePicker();
            return true;
        } else if (itemId == R.id.time_option) {
            showTimePicker();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back and forward are hidden until a chart exists; bindTrendView invalidates the menu when it
     * creates one.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (chartView == null) {
            menu.findItem(R.id.back_option).setVisible(false);
            menu.findItem(R.id.forward_option).setVisible(false);
        } else {
            menu.findItem(R.id.back_option).setVisible(true);
            menu.findItem(R.id.forward_option).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

}
