/*
 * Lists closing runs for a chosen date interval and set of cashboxes and starts the actions on
 * them: open one in DaldaFenDisplayActivity, create a new one, run a collection over the listed
 * runs, or export. Every load goes through loadClosingRuns, called from onResume, date changes and
 * cashbox selection changes; LoadClosingRunsTask loads and sorts in the background, and
 * loadGeneration lets only the newest load reach the adapter. onResume sets button visibility and
 * picker enablement from the license and the logged-in user's permissions before loading. The
 * collection works on the items currently in the adapter.
 */
package com.brideto.cashbox.view.closingruns;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.dialogs.BaseThemedActivity;

import daldafen.payment.DaldaFenListAdapter;

import command.DaldaFenCollectionCommand;
import command.Command;
import command.CommandEnum;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.eximport.ExImportActivity;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.dateintervalpicker.DateIntervalPicker;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import app.devices.printing.BaseAsyncTask;
import app.devices.printing.DateInterval;

import app.ui2.ActionDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.model.Cashbox;
import app.model.DaldaFen;
import app.model.RecordType;
import app.model.LicenseManager;
import app.model.AccessLevel;
import app.model.SettingsMenuItem;
import app.model.Setting;
import app.model.User;

public class DaldaFenOverviewActivity extends BaseThemedActivity {
    private ButtonWithScaledImage exportButton;
    private ButtonWithScaledImage createDaldaFenButton;
    private ButtonWithScaledImage collectionButton;
    private ListView overviewListView;
    private DateIntervalPicker datePicker;
    private SelectionButtonWithLabel cashboxNameSelection;
    // Incremented on every load. Only the load started last may set the displayed list.
    private int loadGeneration = 0;

    private static class LoadClosingRunsTask extends BaseAsyncTask<List<DaldaFen>> {
        private final DateInterval dateInterval;
        private final List<String> cashboxes;

        public LoadClosingRunsTask(final DateInterval dateIntervalParam, final List<String> cashboxesParam) {
            this.dateInterval = dateIntervalParam;
            this.cashboxes = cashboxesParam;
        }

        @Override
        protected List<DaldaFen> compute() {
            final List<DaldaFen> closingRuns = DaldaFen.loadClosingRunsByCashboxes(dateInterval, cashboxes);
            // Sorted with DaldaFenComparator in the background, so the adapter receives the list
            // already in order.
            Collections.sort(closingRuns, new DaldaFen.DaldaFenComparator());
            return closingRuns;
        }
    }

    private void onClosingRunsLoaded(final boolean successIgnored, final List<DaldaFen> data) {
        ((DaldaFenListAdapter) overviewListView.getAdapter()).setItems(data);
    }

    /**
     * Static entry point used by the anonymous selection listener in onCreate.
     */
    static void reload(final DaldaFenOverviewActivity activity) {
        activity.loadClosingRuns();
    }

    private void loadClosingRuns() {
        // The date interval and selected cashboxes are read when the load starts; later changes
        // start a new load.
        BaseAsyncTask<List<DaldaFen>> currentTask = new LoadClosingRunsTask(datePicker.getDateInterval(), cashboxNameSelection.getSelectedList(true));
        // Example: loads with generations 1 and 2 start; if 1 finishes last, its callback sees
        // loadGeneration 2 and drops its list.
        final int generation = ++loadGeneration;
        currentTask.addCallback((s, l) -> {
            if (generation == loadGeneration) {
                onClosingRunsLoaded(s, (List<DaldaFen>) l);
            }
        });
        currentTask.execute();
    }

    private void onWarningDismissed(final ActionDialog dialog, final DialogInterface dialogInterfaceIgnored)  {
        // Only result code 3 starts the collection; any other dismissal does nothing.
        if(dialog.getResultCode() == 3) {
            startCollection();
        }
    }

    private void startCollection() {
        final DaldaFenCollectionCommand command = new DaldaFenCollectionCommand();
        command.init(this, null);
        final DaldaFenCollectionCommand.DaldaFenCollectionParams params = new DaldaFenCollectionCommand.DaldaFenCollectionParams();
        //noinspection unchecked
        params.closingRuns = new ArrayList<>(((DaldaFenListAdapter) overviewListView.getAdapter()).getItems());
        params.dateRange = datePicker.getDateInterval();
        command.onEvent(params);
    }

    public void onCloseBtnClick(final View view) {
        finish();
    }

    /**
     * The list's item id is passed as the closing run id; the result is ignored because
     * onActivityResult is empty, and onResume reloads on return.
     */
    private void onItemClicked(final AdapterView<?> adapterViewIgnored, final View viewIgnored, final int position, final long id) {
        final Intent intent = new Intent(asBaseActivity(), DaldaFenDisplayActivity.class);
        intent.putExtra("DaldaFenDisplayActivity.daldaFenId", id);
        asBaseActivity().startActivityForResult(intent, 1);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_closing_overview);
        final ButtonWithScaledImage closeButton = findViewById(R.id.closeBtn);
        exportButton = findViewById(R.id.exportBtn);
        createDaldaFenButton = findViewById(R.id.createDaldaFenBtn);
        closeButton.setOnClickListener(this::onCloseBtnClick);
        exportButton.setOnClickListener(v -> onExportBtnClick(v));
        createDaldaFenButton.setOnClickListener(this::onPerformDaldaFenBtnClick);
        collectionButton = findViewById(R.id.collectionBtn);

        overviewListView = findViewById(R.id.overviewListView);
        overviewListView.setOnItemClickListener((adapterView, view, i, id) -> onItemClicked(adapterView, view, i, id));
        overviewListView.setAdapter(new DaldaFenListAdapter(this));

        datePicker = findViewById(R.id.datePicker);
        datePicker.setOnDateSelectionChangeListener(dateInterval -> onDateIntervalChanged(dateInterval));

        cashboxNameSelection = findViewById(R.id.cashboxNameSelection);
        cashboxNameSelection.setMultiselect(true);
        cashboxNameSelection.setAllowEmpty(true);
        // Preselects the cashboxes whose label equals the CASHBOX_NAME setting; if none match, the
        // selection stays empty, which setAllowEmpty(true) permits.
        final List<Cashbox> allCashboxes = Cashbox.collectCashboxNames(true, true);
        cashboxNameSelection.setEntities(RecordType.CASHBOX, allCashboxes, null);
        final List selectedCashboxes = new ArrayList<>();
        for(Cashbox cashbox : allCashboxes) {
            if(cashbox.getLabel().equals(Setting.CASHBOX_NAME.getValue())) {
                selectedCashboxes.add(cashbox);
            }
        }
        // The selection is set before the listener is attached, so this preset starts no load; the
        // first load comes from onResume.
        cashboxNameSelection.setSelectedEntities(selectedCashboxes, true);
        cashboxNameSelection.setOnSelectionChangedListener(new SelectionButtonWithLabel.SelectionChangedListener() {
            @Override
            public void onSelectionCleared() {
            }

            @Override
            public void onSelectionChanged(final List selectedReceiptFilterList) {
                reload(DaldaFenOverviewActivity.this);
            }
        });
    }

    private void onDateIntervalChanged(final DateInterval dateInterval) {
        loadClosingRuns();
    }

    public void onCollectionBtnClick(final View view) {
        // With 0 entries only an info dialog appears; above 100 a warning dialog decides, so 101
        // entries warn while 100 start the collection at once.
        if(overviewListView.getAdapter().getCount() == 0) {
            final ActionDialog actionDialog = new ActionDialog(asBaseActivity());
            actionDialog.setTitle(R.string.lbl_info);
            actionDialog.setMessageRes(R.string.helpTxt_daldaFenCollectionNoEntries);
            actionDialog.setActionButtonTextRes(R.string.lbl_OK);
            actionDialog.setNeutralButtonTextRes(R.string.lbl_cancel);
            actionDialog.showOkButton(false);
            actionDialog.show();
        } else {
            if(overviewListView.getAdapter().getCount() > 100) {
                final ActionDialog actionDialog = new ActionDialog(asBaseActivity());
                actionDialog.setTitle(R.string.lbl_warning);
                actionDialog.setMessageRes(R.string.helpTxt_daldaFenCollectionDurationWarning);
                actionDialog.setActionButtonTextRes(R.string.lbl_OK);
                actionDialog.setNeutralButtonTextRes(R.string.lbl_cancel);
                actionDialog.showOkButton(false);
                actionDialog.show();
                actionDialog.setOnDismissListener(ignored -> onWarningDismissed(actionDialog, ignored));
            } else {
                startCollection();
            }
        }
    }

    private void onExportBtnClick(final View v) {
        final Intent intent = new Intent(this, ExImportActivity.class);
        intent.putExtra("mode", 1);
        startActivity(intent);
    }

    public void onPerformDaldaFenBtnClick(final View view) {
        // Starts a new closing run through the CLOSING_RUN command with receipt id -1 and
        // Boolean.FALSE as its event.
        final Command command = CommandEnum.CLOSING_RUN.getAction();
        command.init(this, null);
        command.setReceiptById(-1);
        command.onEvent(Boolean.FALSE);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    }

    /**
     * Ermittelt beim onResume die nötigen Informationen für die Anzeige im Listenfeld und stellt die Daten dar.
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // All four views are first made visible and then hidden by the rules below, so each resume
        // reflects the current license and permissions.
        super.onResume();
        overviewListView.setVisibility(View.VISIBLE);
        exportButton.setVisibility(View.VISIBLE);
        createDaldaFenButton.setVisibility(View.VISIBLE);
        collectionButton.setVisibility(View.VISIBLE);

        // Collection and export appear only at EDITION level 2 with a license of at least 4.0;
        // tablets then hide export, blank the collection text and label the create button as new.
        if(LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2 && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_4_0)
                ) {
            if(isTablet()) {
                exportButton.setVisibility(View.GONE);
                collectionButton.setText("");
                createDaldaFenButton.setText(R.string.lbl_new);
            } else {
                collectionButton.setText(R.string.lbl_closingCollection);
                createDaldaFenButton.setText(R.string.lbl_closingCreate);
            }
        } else {
            collectionButton.setVisibility(View.GONE);
            exportButton.setVisibility(View.GONE);
        }

        if(!User.getLoggedIn().hasPermission(SettingsMenuItem.CLOSING_RUN_CREATE, AccessLevel.ALLOWED)) {
            createDaldaFenButton.setVisibility(View.GONE);
        }
        if(!User.getLoggedIn().hasPermission(SettingsMenuItem.CLOSING_RUN_SELECT, AccessLevel.TODAY)) {
            collectionButton.setVisibility(View.GONE);
        }

        // ALL enables both filters; TODAY fixes the interval to today and locks the date picker;
        // with neither the list is made invisible and both filters are disabled, though the load
        // below still runs.
        if(User.getLoggedIn().hasPermission(SettingsMenuItem.CLOSING_RUN_SELECT, AccessLevel.ALL)) {
            datePicker.setEnabled(true);
            cashboxNameSelection.setEnabled(true);
        } else if(User.getLoggedIn().hasPermission(SettingsMenuItem.CLOSING_RUN_SELECT, AccessLevel.TODAY)) {
            datePicker.setEnabled(false);
            datePicker.setDateInterval(DateInterval.TODAY);
            cashboxNameSelection.setEnabled(true);
        } else {
            overviewListView.setVisibility(View.INVISIBLE);
            datePicker.setEnabled(false);
            cashboxNameSelection.setEnabled(false);
        }
        // Reloads on every resume, including the return from DaldaFenDisplayActivity.
        loadClosingRuns();
    }
}
