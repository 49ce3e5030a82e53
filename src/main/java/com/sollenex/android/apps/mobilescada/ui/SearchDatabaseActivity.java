/*
 * Searches the objects under a base group of a SCADA server by name and opens the hits in
 * ObjectListActivity. The user types a text and picks a match mode in the spinner; onExecuteSearch
 * turns them into a pattern with % wildcards plus a readable description and sends both, with the
 * group, to SyncService. The service answers through the StatusReceiver held in SearchState, and
 * onResult updates the status line or, when items were found, starts the list screen with the
 * result and criteria. isCompatibleScada can be used to check a server's cached service versions
 * before offering the search.
 */
package com.sollenex.android.apps.mobilescada.ui;

import app.model.BrowseResult;
import app.model.SearchBase;
import app.model.ServerVersionInfo;

import app.base.PinGuardActivity;

import app.support.AppUtils;
import app.support.StatusReceiver;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.service.SyncService;

import java.util.ArrayList;
import java.util.List;

public class SearchDatabaseActivity extends PinGuardActivity implements StatusReceiver.ResultListener, AdapterView.OnItemSelectedListener {
    /**
     * Holds the search flag and the receiver handed to SyncService; new Handler() binds the
     * receiver to the looper of the thread that creates the state.
     */
    private static class SearchState {
        public boolean searching;
        public StatusReceiver statusReceiver;

        public SearchState() {
            searching = false;
            statusReceiver = new StatusReceiver(new Handler());
        }
    }

    /**
     * Pattern sent to the service, and a description built from the match option label and the
     * typed text.
     */
    private static class SearchCriteria {
        public String pattern;
        public String description;
    }

    // Both service versions reported for the SCADA must be above the required minimum
    public static boolean isCompatibleScada(String scadaName) {
        // A server with no cached version info counts as incompatible.
        final ServerVersionInfo versionInfo = SyncService.getCachedVersionInfo(scadaName);
        return versionInfo != null && versionInfo.getCentralServiceVersion() > 106102784
                && versionInfo.getCompanionServiceVersion() > 106102784;
    }

    private TextView groupLabel;
    private TextView searchInput;
    private Spinner matchSpinner;
    private TextView statusText;
    private String baseGroup;

    private String scadaName;

    private List<String> matchOptions;
    /**
     * Spinner position chosen by the user; 0 begins with, 1 contains, 2 ends with, and 3 matches
     * exactly, in the order setupMatchSpinner adds the labels.
     */
    private int matchMode;

    private SearchState searchState;

    private Menu optionsMenu;

    private Bitmap searchIcon;
    private Bitmap clearIcon;

    /**
     * Example: text "pump" in mode 1 gives pattern "%pump%" and the contains label followed by "
     * pump". Any mode other than 0 to 2 uses the text unchanged, and empty text in mode 0 gives
     * just "%".
     */
    private SearchCriteria buildCriteria(String text) {
        final SearchCriteria criteria = new SearchCriteria();

        switch (matchMode) {
            case 0:
                criteria.pattern = text + "%";
                criteria.description = matchOptions.get(0) + " " + text;
                break;
            case 1:
                criteria.pattern = "%" + text + "%";
                criteria.description = matchOptions.get(1) + " " + text;
                break;
            case 2:
                criteria.pattern = "%" + text;
                criteria.description = matchOptions.get(2) + " " + text;
                break;
            default:
                criteria.pattern = text;
                criteria.description = matchOptions.get(3) + " " + text;
                break;
        }

        return criteria;
    }

    // Rejects input consisting of characters not allowed in a search expression
    private InputFilter inputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence src, int start, int end,
                                   Spanned dst, int dstart, int dend) {
            // Each character of the inserted text that is in the list is dropped, whether typed,
            // pasted or committed with a word. Null keeps the text when none was dropped.
            StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                if ("\"<>#%\\\";:?@&=+${}|^[\\\\]\"".indexOf(src.charAt(i)) < 0) {
                    kept.append(src.charAt(i));
                }
            }
            return kept.length() == end - start ? null : kept;
        }
    };

    /**
     * The labels are added in the order buildCriteria indexes them, so a spinner position is also
     * a matchMode.
     */
    private void setupMatchSpinner() {
        matchOptions = new ArrayList<String>();
        matchOptions.add(getResources().getString(R.string.search_db_option_begins_with));
        matchOptions.add(getResources().getString(R.string.search_db_option_contains));
        matchOptions.add(getResources().getString(R.string.search_db_option_ends_with));
        matchOptions.add(getResources().getString(R.string.search_db_option_matches_exactly));

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, matchOptions);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        matchSpinner.setAdapter(dataAdapter);
        matchSpinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onResult(final int resultCode, final Bundle resultData) {
        // Code 3 is ignored outright. 129 marks a search as running, 130 shows the
        // check-connection text and 131 carries the outcome; any other code does nothing.
        if (resultCode != 3) {
            switch (resultCode) {
                case 129:
                    searchState.searching = true;
                    break;
                case 130:
                    statusText.setText(getResources().getString(R.string.search_db_status_check_connection));
                    break;
                case 131:
                    // A 131 answer without the result extra is shown like a connection problem.
                    if (resultData.containsKey("com.sollenex.android.apps.mobilescada.extra.SEARCH_DB_RESULT")) {
                        BrowseResult browseResult =
                                (BrowseResult)resultData.getParcelable("com.sollenex.android.apps.mobilescada.extra.SEARCH_DB_RESULT");
                        searchState.searching = false;

                        // Only a non-empty result opens the list; a null result or zero items
                        // shows the not-found text. The criteria forwarded are the ones the
                        // service returned with its answer.
                        if ((browseResult != null) && browseResult.getItems().size() != 0) {
                            statusText.setVisibility(View.INVISIBLE);
                            final Intent intent = new Intent(this, ObjectListActivity.class);
                            intent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", scadaName);
                            intent.putExtra("com.sollenex.android.apps.mobilescada.extra.EXTRA_OBJECT_LIST_TYPE", 1);
                            intent.putExtra("com.sollenex.android.apps.mobilescada.extra.SEARCH_DB_RESULT", browseResult);
                            intent.putExtra("com.sollenex.android.apps.mobilescada.extra.EXTRA_SEARCH_DB_CRITERIA",
                                    (Parcelable) resultData.getParcelable("com.sollenex.android.apps.mobilescada.extra.EXTRA_SEARCH_DB_CRITERIA"));
                            startActivity(intent);
                        } else {
                            statusText.setText(getResources().getString(R.string.search_db_result_not_found));
                        }
                    } else {
                        statusText.setText(getResources().getString(R.string.search_db_status_check_connection));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_database);

        Toolbar toolbar = findViewById(R.id.search_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.return_to_objects_menu);
            actionBar.setIcon(R.drawable.ic_back);
        }

        searchState = new SearchState();
        searchState.statusReceiver.setListener(this);
        groupLabel =  findViewById(R.id.search_text_view);
        searchInput =  findViewById(R.id.search_input);
        matchSpinner = findViewById(R.id.spinner_match);
        setupMatchSpinner();
        statusText = findViewById(R.id.status_text);
        searchIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_search_databases);
        clearIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_close);
        searchInput.setFilters(new InputFilter[] { inputFilter });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Any editor action, such as the keyboard's done or search key, starts a search;
                // returning false leaves the event unconsumed, so the default action still runs.
                onExecuteSearch(view);
                return false;
            }
        });

        Bundle extras = getIntent().getExtras();
        // Without the base-group extra, baseGroup and scadaName stay null and the label keeps its
        // current text. An empty group is shown as $Root.
        if (extras != null && extras.containsKey("com.sollenex.mobilescada.apps.android.extras.BASE_GROUP")) {
            baseGroup = extras.getString("com.sollenex.mobilescada.apps.android.extras.BASE_GROUP");
            if (baseGroup.isEmpty()) {
                baseGroup = "$Root";
            }

            groupLabel.setText(baseGroup);
            scadaName = extras.getString("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME");
        }

        searchInput.setText("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.search_databases_options, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        stopService(new Intent(this, SyncService.class));
        super.onDestroy();
    }

    public void onExecuteSearch(View view) {
        // The search base is read from the label text, so it is $Root when the group was empty.
        final String expr = searchInput.getText().toString();
        final SearchCriteria criteria = buildCriteria(expr);
        statusText.setText(getResources().getString(R.string.search_db_status_search));
        statusText.setVisibility(View.VISIBLE);

        final Intent intent = new Intent("com.sollenex.android.apps.mobilescada.intent.SEARCH_DB", null,
                this, SyncService.class);
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.STATUS_RECEIVER", searchState.statusReceiver);
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", scadaName);
        SearchBase searchBase = new SearchBase(groupLabel.getText().toString(), criteria.pattern, criteria.description);
        intent.putExtra("com.sollenex.android.apps.mobilescada.extra.EXTRA_SEARCH_DB_CRITERIA", searchBase);
        startService(intent);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Position maps straight to matchMode, which buildCriteria reads on the next search.
        matchMode = pos;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // With nothing selected the spinner falls back to position 2, the ends-with option.
        matchSpinner.setSelection(2);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item hands control to AppUtils.openHome; other items go to the base class.
        if (item.getItemId() == R.id.search_opt_home) {
            AppUtils.openHome(this);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
