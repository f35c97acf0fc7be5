/*
 * Shows a filterable, sortable list of receipts and hands the chosen receipt's id to MainActivity.
 * Filters come from per-user settings (loadUserConfig), from intent extras (presetFilters) and
 * from the status, date, search, own-only and cashbox controls. Each filter change calls
 * reloadReceipts, which cancels any running ReceiptQueryTask and starts a new one with a snapshot
 * of the current filters. The task's callback delivers the loaded receipts to updateResults, which
 * fills the adapter and the title and total lines. Settings are written back in onDestroy. Queries
 * run only between onStart and onStop, which also register and remove the sync listener.
 */
package com.brideto.cashbox.view.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.dateintervalpicker.DateIntervalPicker;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextImproved;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;

import command.Command;
import command.CommandListener;
import command.ShowReceiptCommand;

import app.model.AccessLevel;
import app.model.Balance;
import app.model.BaseEntity;
import app.model.Cashbox;
import app.model.Customer;
import app.model.LicenseManager;
import app.model.Product;
import app.model.Receipt;
import app.model.RecordType;
import app.model.Setting;
import app.model.SettingsMenuItem;
import app.model.User;

import app.core.AppLog;
import app.dialogs.BaseThemedActivity;
import app.dialogs.PopupMenuDialog;
import app.devices.printing.BaseAsyncTask;
import app.devices.printing.DateInterval;
import app.receipts.ReceiptListLoader;
import app.receipts.Report;
import app.ui3.ReceiptListAdapter;
import app.ui3.ReceiptSelectionPredicate;
import adapters.SelectedCashboxMapper;
import app.util.JsonHelper;
import app.util.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.joda.time.Interval;

/**
 * Activity whose fields hold the current filter state; reloadReceipts copies that state into a new
 * ReceiptQueryTask, so each query sees the filters as they were when it started.
 */
public class ReceiptsSelectionActivity extends BaseThemedActivity {
	private TextView titleView;
	private ToggleButtonWithScaledImage openStatusBtn;
	private ToggleButtonWithScaledImage paidStatusBtn;
	private ToggleButtonWithScaledImage canceledStatusBtn;
	private ToggleButtonWithScaledImage nonClosedStatusBtn;
	private ToggleButtonWithScaledImage allStatusBtn;
	private DateIntervalPicker dateIntervalPicker;
	private EditTextImproved searchEditText;
	private ToggleButtonWithScaledImage ownReceiptsOnlyBtn;
	private SelectionButtonWithLabel cashboxesSelectionBtn;
	private ListView receiptsListView;
	private TextView totalInfoView;
	private View progressBox;
	/**
	 * Entities named by the intent extras in onCreate (customer, user, product, balance); they are
	 * put ahead of the chosen cashboxes every time selectedCashboxes is rebuilt.
	 */
	private final List presetFilters = new ArrayList<>();
	/**
	 * Mixed list of preset entities and chosen cashboxes sent to the query; updateResults casts
	 * each entry to BaseEntity to build the title.
	 */
	private final List selectedCashboxes = new ArrayList<>();

	/**
	 * Posted with a 500 ms delay in reloadReceipts and removed in updateResults, so the progress
	 * box only appears when a query takes longer than half a second.
	 */
	private final Runnable refreshRunnable = () -> showProgress();
	/**
	 * Non-null while a debounced search posted by the text watcher has not yet run; reloadReceipts
	 * resets it to null.
	 */
	private Runnable searchRunnable = null;
	/**
	 * Set when the user presses done/next during a pending search, so that updateResults opens the
	 * receipt directly if exactly one is found.
	 */
	private boolean searchPending = false;

	private ReceiptQueryTask queryTask = null;

	private ReceiptListLoader.ReceiptStatusFilter statusFilter;
	private ReceiptListLoader.ReceiptSortColumn sortField;
	private Report.SortOrder sortDirection;
	private ReceiptListLoader.ReceiptDateField dateFilter;
	private User session;
	private boolean openReceiptsOnly = false;
	/**
	 * Grows by the configured selection limit on each "load more" tap, for example 100, 200, 300
	 * for a limit of 100; nothing in this class lowers it again.
	 */
	private int receiptLimit = Setting.RECEIPT_SELECTION_LIMIT.getIntValue();

	private final ServiceSyncHelper.OnSyncFinishedListener syncListener =
			(syncPhase) -> onSyncFinished(syncPhase);

	/**
	 * Dismiss handler for the date-field popup; a negative index means the popup closed with no
	 * choice, and the filter is then left unchanged.
	 */
	private void onDateFilterSelected(final PopupMenuDialog dialog, final ReceiptListLoader.ReceiptDateField[] dateFieldArr, DialogInterface dialogInterface) {
		final int selected = dialog.getSelectedIndex();
		if (selected >= 0) {
			dateFilter = dateFieldArr[selected];
			reloadReceipts();
		}
	}

	/**
	 * Builds the labels and the icons in the same enum order, so the popup's selected index maps
	 * straight back to dateFieldArr; the current field gets a check icon.
	 */
	private void showDateFilterDialog(View view) {
		final ReceiptListLoader.ReceiptDateField[] dateFieldArr = ReceiptListLoader.ReceiptDateField.values();
		final List labels = new ArrayList();
		for (ReceiptListLoader.ReceiptDateField mode : dateFieldArr) {
			String label = "";
			switch (mode) {
				case RECEIPT:
					label = getString(R.string.lbl_fieldNameReceiptDateTime);
					break;
				case RECEIPT_CREATED:
					label = getString(R.string.lbl_fieldNameCreatedDateTime);
					break;
				case ORDER_FULFILLMENT_REQUESTED:
					label = getString(R.string.lbl_requestedDateTime);
					break;
				case ORDER_FULFILLMENT_CONFIRMED:
					label = getString(R.string.lbl_confirmedDateTime);
					break;
			}
			labels.add(label);
		}

		final List iconArr = new ArrayList();
		for (ReceiptListLoader.ReceiptDateField mode : dateFieldArr) {
			if (dateFilter == mode) {
				iconArr.add(R.drawable.check);
			} else {
				iconArr.add(null);
			}
		}

		final PopupMenuDialog popup = new PopupMenuDialog(this);
		popup.setTitle(R.string.lbl_dateFilter);
		popup.setLabels(labels);
		popup.setIcons(iconArr);
		popup.setOnDismissListener((dialogInner) -> onDateFilterSelected(popup, dateFieldArr, dialogInner));
		popup.show();
	}

	/**
	 * Choosing the column that is already active flips the direction, while choosing another
	 * column keeps the direction. For example, CUSTOMER ASC picked again becomes CUSTOMER DESC,
	 * and then picking RECEIPT_NUMBER gives RECEIPT_NUMBER DESC.
	 */
	private void onSortSelected(final PopupMenuDialog dialog, final ReceiptListLoader.ReceiptSortColumn[] sortColumnArr, DialogInterface dialogInterface) {
		final int selected = dialog.getSelectedIndex();
		if (selected >= 0) {
			final ReceiptListLoader.ReceiptSortColumn sortColumn = sortColumnArr[selected];
			if (sortField == sortColumn) {
				sortDirection = (sortDirection == Report.SortOrder.ASC) ? Report.SortOrder.DESC : Report.SortOrder.ASC;
			} else {
				sortField = sortColumn;
			}
			reloadReceipts();
		}
	}

	/**
	 * Labels follow the enum order so the index can be mapped back in onSortSelected; only the
	 * active column gets an icon, up for ascending and down otherwise.
	 */
	private void showSortDialog(View view) {
		final ReceiptListLoader.ReceiptSortColumn[] sortColumnArr = ReceiptListLoader.ReceiptSortColumn.values();
		final List labels = new ArrayList();
		for (ReceiptListLoader.ReceiptSortColumn sortColumn : sortColumnArr) {
			String label = "";
			switch (sortColumn) {
				case RECEIPT_NUMBER:
					label = getString(R.string.lbl_receiptNumber);
					break;
				case RECEIPT_NUMBER_EXT:
					label = getString(R.string.lbl_receiptNumberExternal);
					break;
				case RECEIPT_DATETIME:
					label = getString(R.string.lbl_fieldNameReceiptDateTime);
					break;
				case RECEIPT_CREATED_DATETIME:
					label = getString(R.string.lbl_fieldNameCreatedDateTime);
					break;
				case CUSTOMER:
					label = getString(R.string.lbl_customer);
					break;
				case FULFILLMENT_TIME_REQUESTED:
					label = getString(R.string.lbl_requestedDateTime);
					break;
				case FULFILLMENT_TIME_CONFIRMED:
					label = getString(R.string.lbl_confirmedDateTime);
					break;
			}
			labels.add(label);
		}
		final List iconArr = new ArrayList();
		for (ReceiptListLoader.ReceiptSortColumn sortColumn : sortColumnArr) {
			if (sortField == sortColumn) {
				if (sortDirection == Report.SortOrder.ASC) {
					iconArr.add(R.drawable.up);
				} else {
					iconArr.add(R.drawable.down);
				}
			} else {
				iconArr.add(null);
			}
		}

		final PopupMenuDialog popup = new PopupMenuDialog(this);
		popup.setTitle(R.string.lbl_sortBy);
		popup.setLabels(labels);
		popup.setIcons(iconArr);
		popup.setOnDismissListener((dialogInner) -> onSortSelected(popup, sortColumnArr, dialogInner));
		popup.show();

	}

	/**
	 * Raises the limit by one page and queries again from the start with the larger limit.
	 */
	private void loadMoreReceipts(View view) {
		receiptLimit += Setting.RECEIPT_SELECTION_LIMIT.getIntValue();
		reloadReceipts();
	}

	private void onOwnOnlyChanged(CompoundButton compoundButton, boolean state) {
		reloadReceipts();
	}

	/**
	 * A null key event means the action came from the soft keyboard's done/next key. With text
	 * entered, a debounced search still waiting is cancelled and run at once, with searchPending
	 * set so the result can auto-open. If no search is waiting, the list already matches the text
	 * and a single row is opened directly. Returning true consumes the action only in these cases.
	 */
	private boolean onSearchEditorAction(TextView textView, int i, KeyEvent keyEvent) {
		if (keyEvent == null && (i == EditorInfo.IME_ACTION_DONE || i == EditorInfo.IME_ACTION_NEXT)) {
			if (textView.getText().length() > 0) {
				if (searchRunnable != null) {
					searchPending = true;
					searchEditText.removeCallbacks(searchRunnable);
					reloadReceipts();
				} else {
					openReceiptIfSingle();
				}
				return true;
			}
		}
		return false;
	}

	private void onDateIntervalChanged(DateInterval dateInterval) {
		reloadReceipts();
	}

	/**
	 * Returns the clicked row's adapter item id as the "receiptID" extra, both as the activity
	 * result and by starting MainActivity, then closes this screen.
	 */
	private void onReceiptItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		final Intent switchIntent = new Intent(asBaseActivity(), MainActivity.class);
		switchIntent.putExtra("receiptID", receiptsListView.getAdapter().getItemId(i));
		setResult(RESULT_OK, switchIntent);
		startActivity(switchIntent);
		finish();
	}

	private void onCloseBtnClick(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * With a "customerID" extra, a new receipt is created and bound to that customer (and the
	 * customer number if non-empty), then opened. Without it, a ShowReceiptCommand for id -1 runs,
	 * and MainActivity is opened from its finish callback with the receipt the command reports.
	 */
	private void onCreateReceiptClick(View view) {
		final long customerID = getIntent().getLongExtra("customerID", -1);
		final String customerNumber = getIntent().getStringExtra("customerNumber");
		if (customerID != -1) {
			final Receipt receipt = Receipt.create(0);
			receipt.setCustomer(customerID);
			if (customerNumber != null && customerNumber.length() > 0) {
				receipt.setCustomerNumber(customerNumber);
			}
			final Intent switchIntent = new Intent(this.asBaseActivity(), MainActivity.class);
			switchIntent.putExtra("receiptID", receipt.getId());
			setResult(RESULT_OK, switchIntent);
			startActivity(switchIntent);
			finish();
		} else {
			final Command createReceiptCmd = new ShowReceiptCommand();
			createReceiptCmd.init(this, new CommandListener() {
				@Override
				public void onCommandStarted(Command command) {
				}

				@Override
				public void onCommandFinished(Command command) {
					final Intent switchIntent = new Intent(ReceiptsSelectionActivity.this.asBaseActivity(), MainActivity.class);
					switchIntent.putExtra("receiptID", command.getReceipt().getId());
					setResult(RESULT_OK, switchIntent);
					startActivity(switchIntent);
					finish();
				}
			});
			createReceiptCmd.setReceiptById(-1L);
			createReceiptCmd.execute();
		}
	}

	/**
	 * Static nested task holding only the values passed to its constructor; later changes to the
	 * activity's filters do not affect a task already built.
	 */
	private static class ReceiptQueryTask extends BaseAsyncTask {
		private final int receiptLimit;
		private final boolean includeEmpty;
		private final ReceiptListLoader.ReceiptStatusFilter statusFilter;
		private final ReceiptListLoader.ReceiptSortColumn sortColumn;
		private final Report.SortOrder sortDirection;
		private final ReceiptListLoader.ReceiptDateField dateField;
		private final String searchText;
		private final Interval dateRange;
		private final User changedUser;
		private final List cashboxes;

		public ReceiptQueryTask(int limit, boolean includeEmpty, ReceiptListLoader.ReceiptStatusFilter statusFilter, ReceiptListLoader.ReceiptSortColumn sortColumn, Report.SortOrder sortDirection, ReceiptListLoader.ReceiptDateField dateField, Interval dateRange, String searchText, User changedUser, List cashboxes) {
			super();
			this.receiptLimit = limit;
			this.includeEmpty = includeEmpty;
			this.statusFilter = statusFilter;
			this.sortColumn = sortColumn;
			this.sortDirection = sortDirection;
			this.dateField = dateField;
			this.searchText = searchText;
			this.dateRange = dateRange;
			this.changedUser = changedUser;
			this.cashboxes = cashboxes;
		}

		@Override
		protected ReceiptListLoader compute() {
			final ReceiptListLoader receiptListLoader = new ReceiptListLoader();
			receiptListLoader.setLimit(receiptLimit);
			receiptListLoader.configure(includeEmpty, false, sortColumn, sortDirection, dateField, statusFilter, searchText, dateRange, changedUser, cashboxes);
			receiptListLoader.loadReceipts();
			return receiptListLoader;
		}

	}

	/**
	 * Hides the progress box before checking for cancellation, so a cancelled query never leaves
	 * it visible.
	 */
	private void updateResults(boolean canceled, ReceiptListLoader receiptListLoader) {
		progressBox.removeCallbacks(refreshRunnable);
		progressBox.setVisibility(View.GONE);
		if (canceled) {
			return;
		}

		if (receiptsListView.getAdapter() instanceof ReceiptListAdapter) {
			((ReceiptListAdapter) (receiptsListView.getAdapter())).setData(receiptListLoader);
		}

		// The title lists the labels of every selected entity, preset filters included, joined
		// with ", ", for example "Receipts A, B".
		final StringBuilder cashboxSelectedNames = new StringBuilder();
		for (Object o : selectedCashboxes) {
			final BaseEntity cashbox = (BaseEntity) o;
			if (cashboxSelectedNames.length() > 0) {
				cashboxSelectedNames.append(", ");
			}
			cashboxSelectedNames.append(cashbox.getLabel());
		}
		titleView.setText(getString(R.string.lbl_receipts) + " " + cashboxSelectedNames);

		// The total line shows the count, with "+" when the limit was hit (for example "100+
		// Receipts"). The rounded two-decimal amount and the currency are added only for users
		// allowed to see product turnover statistics.
		final StringBuilder totalInfo = new StringBuilder();
		totalInfo.append(receiptListLoader.getReceipts().size());
		if (receiptListLoader.isLimitReached()) {
			totalInfo.append("+");
		}
		totalInfo.append(" ").append(this.getString(R.string.lbl_receipts));
		if (User.getLoggedIn().hasPermission(SettingsMenuItem.STATISTICS_PRODUCTTURNOVER, AccessLevel.ALLOWED)) {
			totalInfo.append(", ").append(Utility.formatRounded(receiptListLoader.getTotalAmount(), 2, Utility.TWO_DECIMAL_FORMAT)).append(" ").append(Setting.CURRENCY.getValue());
		}
		totalInfoView.setText(totalInfo);

		// Auto-open is tried only for the query started from the done/next key, and the flag is
		// cleared so later reloads do not open anything.
		if (searchPending) {
			searchPending = false;
			if (receiptListLoader.getReceipts().size() == 1) {
				openReceiptIfSingle();
			}
		}

	}

	// selection handlers
	private void selectOpenStatus(View view) {
		statusFilter = ReceiptListLoader.ReceiptStatusFilter.OPEN;
		updateStatusButtons();
		reloadReceipts();
	}

	private void selectPaidStatus(View view) {
		statusFilter = ReceiptListLoader.ReceiptStatusFilter.PAID;
		updateStatusButtons();
		reloadReceipts();
	}

	private void selectCanceledStatus(View view) {
		statusFilter = ReceiptListLoader.ReceiptStatusFilter.CANCELED;
		updateStatusButtons();
		reloadReceipts();
	}

	private void selectNonClosedStatus(View view) {
		statusFilter = ReceiptListLoader.ReceiptStatusFilter.NON_CLOSED;
		updateStatusButtons();
		reloadReceipts();
	}

	private void selectAllStatus(View view) {
		statusFilter = ReceiptListLoader.ReceiptStatusFilter.ALL;
		updateStatusButtons();
		reloadReceipts();
	}

	/**
	 * Reads the stored per-user filter state. The own-receipts toggle is shown under user
	 * management when the security-handling setting equals 2 and the user may select foreign
	 * receipts. Without that permission it is hidden but forced on. Under networking with a
	 * service account it is shown with the stored value; otherwise it is hidden and off.
	 */
	private void loadUserConfig() {
		final long userID = session.getId();

		final boolean showOnlyMyReceipts = Setting.SHOW_MY_RECEIPTS_ONLY.getUserBoolean(userID);
		boolean isShowOnlyMyReceiptsVisible = false;
		if (LicenseManager.hasFeature(LicenseManager.Feature.USER_MANAGEMENT)
				&& Setting.SECURITY_HANDLING.getIntValue() == 2) {
			isShowOnlyMyReceiptsVisible = session.hasPermission(SettingsMenuItem.RECEIPT_SELECT_FOREIGN, AccessLevel.ALLOWED);
			ownReceiptsOnlyBtn.setVisibility(isShowOnlyMyReceiptsVisible ? View.VISIBLE : View.GONE);
			// without permission for foreign receipts only the own receipts are shown
			ownReceiptsOnlyBtn.setChecked(!isShowOnlyMyReceiptsVisible || showOnlyMyReceipts);
		} else {
			if (LicenseManager.hasFeature(LicenseManager.Feature.NETWORK) && Setting.SERVICE_ACCOUNT_NAME.getValue().length() > 0) {
				ownReceiptsOnlyBtn.setVisibility(View.VISIBLE);
				ownReceiptsOnlyBtn.setChecked(showOnlyMyReceipts);
			} else {
				ownReceiptsOnlyBtn.setVisibility(View.GONE);
				ownReceiptsOnlyBtn.setChecked(false);
			}
		}

		sortField = ReceiptListLoader.ReceiptSortColumn.fromCode(Setting.SHOW_RECEIPT_ORDER.getUserInt(userID));
		sortDirection = Report.SortOrder.fromCode(Setting.SHOW_RECEIPT_ORDER_DIR.getUserInt(userID));
		dateFilter = ReceiptListLoader.ReceiptDateField.fromCode(Setting.SHOW_RECEIPT_DATETIME_FILTER.getUserInt(userID));

		// When opened with "openReceiptsOnly" the stored status is ignored and OPEN is forced.
		if (openReceiptsOnly) {
			statusFilter = ReceiptListLoader.ReceiptStatusFilter.OPEN;
		} else {
			statusFilter = ReceiptListLoader.ReceiptStatusFilter.fromCode(Setting.SHOW_RECEIPT_STATUS.getUserInt(userID));
		}

		// The stored cashbox choice is a JSON array string. If parsing fails, selectedCashboxes
		// keeps what onCreate put there (the presets only) and the button keeps no saved
		// selection.
		final List cashboxes = Cashbox.loadReceiptCashboxNames();
		cashboxesSelectionBtn.setEntities(RecordType.CASHBOX, cashboxes, null);
		final String selectedJson = Setting.SHOW_RECEIPT_CASHBOX_FILTER.getUserString(userID);
		try {
			final JSONArray selectedIds = new JSONArray(selectedJson);
			// The predicate receives the stored array and picks which loaded cashboxes count as
			// selected; the list is then rebuilt as presets followed by those cashboxes.
			final List selectedList = (List) cashboxes.stream().filter(new ReceiptSelectionPredicate(selectedIds)).collect(Collectors.toList());
			cashboxesSelectionBtn.setSelectedEntities(selectedList, true);
			selectedCashboxes.clear();
			selectedCashboxes.addAll(presetFilters);
			selectedCashboxes.addAll(selectedList);
		} catch (JSONException e) {
			AppLog.warnThrowable("ReceiptsSelectionActivity.loadUserConfig: could not parse list of selected cashboxes.", e);
		}
	}

	/**
	 * Writes the current filters back per user. The own-only flag is saved only while its toggle
	 * is visible, and the status only when it was not forced by "openReceiptsOnly", so a forced
	 * value never replaces the stored choice.
	 */
	private void saveUserConfig() {
		final long userID = session.getId();
		if (ownReceiptsOnlyBtn.getVisibility() == View.VISIBLE) {
			Setting.SHOW_MY_RECEIPTS_ONLY.setUserBoolean(ownReceiptsOnlyBtn.isChecked(), userID);
		}
		Setting.SHOW_RECEIPT_ORDER.setUserInt(sortField.getCode(), userID);
		Setting.SHOW_RECEIPT_ORDER_DIR.setUserInt(sortDirection.getCode(), userID);
		Setting.SHOW_RECEIPT_DATETIME_FILTER.setUserInt(dateFilter.getCode(), userID);
		if (!openReceiptsOnly) {
			Setting.SHOW_RECEIPT_STATUS.setUserInt(statusFilter.getCode(), userID);
		}

		// The cashbox selection is stored as a JSON array built from the mapped selected entries;
		// loadUserConfig parses it back on the next start.
		final List selectedCashboxes = (List) cashboxesSelectionBtn.getSelectedList(false).stream().map(new SelectedCashboxMapper()).collect(Collectors.toList());
		final JSONArray selectedIds = new JSONArray(selectedCashboxes);
		Setting.SHOW_RECEIPT_CASHBOX_FILTER.setUserString(selectedIds.toString(), userID);
	}

	/**
	 * Clears all five toggles first, then checks the one matching statusFilter, so at most one is
	 * checked.
	 */
	private void updateStatusButtons() {
		openStatusBtn.setChecked(false);
		paidStatusBtn.setChecked(false);
		canceledStatusBtn.setChecked(false);
		nonClosedStatusBtn.setChecked(false);
		allStatusBtn.setChecked(false);
		if (statusFilter == ReceiptListLoader.ReceiptStatusFilter.OPEN) {
			openStatusBtn.setChecked(true);
		}
		if (statusFilter == ReceiptListLoader.ReceiptStatusFilter.PAID) {
			paidStatusBtn.setChecked(true);
		}
		if (statusFilter == ReceiptListLoader.ReceiptStatusFilter.CANCELED) {
			canceledStatusBtn.setChecked(true);
		}
		if (statusFilter == ReceiptListLoader.ReceiptStatusFilter.NON_CLOSED) {
			nonClosedStatusBtn.setChecked(true);
		}
		if (statusFilter == ReceiptListLoader.ReceiptStatusFilter.ALL) {
			allStatusBtn.setChecked(true);
		}
	}

	/**
	 * Clearing searchRunnable marks any debounced search as done, since this reload already uses
	 * the current text. The progress runnable is posted before the old task is cancelled and is
	 * removed again by updateResults.
	 */
	private void reloadReceipts() {
		searchRunnable = null;
		progressBox.postDelayed(refreshRunnable, 500);
		if (queryTask != null) {
			queryTask.cancel();
		}
		final DateInterval dateInterval = dateIntervalPicker.getDateInterval();
		// "All dates" becomes a null interval, the own-only toggle becomes the logged-in user or
		// null, and the cashbox list is copied so later edits to the field cannot change this
		// query.
		queryTask = new ReceiptQueryTask(receiptLimit, !openReceiptsOnly, statusFilter, sortField, sortDirection, dateFilter, dateInterval == DateInterval.ALL ? null : dateInterval.getInterval(), searchEditText.getText().toString(), ownReceiptsOnlyBtn.isChecked() ? User.getLoggedIn() : null, new ArrayList<>(selectedCashboxes));
		queryTask.addCallback((canceledInner, receiptListLoaderInner) -> updateResults(canceledInner, (ReceiptListLoader) receiptListLoaderInner));
		queryTask.execute();
	}

	private void showProgress() {
		progressBox.setVisibility(View.VISIBLE);
	}

	/**
	 * Only a successful sync triggers a new query; other phases are ignored.
	 */
	private void onSyncFinished(ServiceSyncHelper.SyncPhase syncStatus) {
		if (syncStatus == ServiceSyncHelper.SyncPhase.E_SYNC_FINISHED_SUCCESS) {
			reloadReceipts();
		}
	}

	/**
	 * Opens the receipt when the adapter holds exactly one row; with zero or several rows nothing
	 * happens.
	 */
	private void openReceiptIfSingle() {
		final Adapter adapter = receiptsListView.getAdapter();
		if (adapter.getCount() == 1) {
			final Intent switchIntent = new Intent(this.asBaseActivity(), MainActivity.class);
			switchIntent.putExtra("receiptID", adapter.getItemId(0));
			setResult(RESULT_OK, switchIntent);
			startActivity(switchIntent);
			finish();
		}
	}

	/**
	 * Status buttons are hidden when only open receipts are allowed. Users with today-only receipt
	 * access get the picker locked to TODAY; with neither level the picker is left as it is.
	 */
	private void initFilterViews() {
		if (openReceiptsOnly) {
			openStatusBtn.setVisibility(View.GONE);
			paidStatusBtn.setVisibility(View.GONE);
			canceledStatusBtn.setVisibility(View.GONE);
			nonClosedStatusBtn.setVisibility(View.GONE);
			allStatusBtn.setVisibility(View.GONE);
		} else {
			openStatusBtn.setVisibility(View.VISIBLE);
			paidStatusBtn.setVisibility(View.VISIBLE);
			canceledStatusBtn.setVisibility(View.VISIBLE);
			nonClosedStatusBtn.setVisibility(View.VISIBLE);
			allStatusBtn.setVisibility(View.VISIBLE);
		}

		if (session.hasPermission(SettingsMenuItem.RECEIPT_SELECT, AccessLevel.ALL)) {
			dateIntervalPicker.setEnabled(true);
		} else if (session.hasPermission(SettingsMenuItem.RECEIPT_SELECT, AccessLevel.TODAY)) {
			dateIntervalPicker.setEnabled(false);
			dateIntervalPicker.setDateInterval(DateInterval.TODAY);
		}

		if (LicenseManager.hasFeature(LicenseManager.Feature.NETWORK)) {
			cashboxesSelectionBtn.setVisibility(View.VISIBLE);
		} else {
			cashboxesSelectionBtn.setVisibility(View.GONE);
		}

		updateStatusButtons();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme overlay is enabled before super.onCreate, so that it is in place when the base
		// activity sets itself up.
		super.enableThemeOverlay();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receipts_selection);

		titleView = findViewById(R.id.titleTextView);
		final ButtonWithScaledImage dateTimeFilterBtn = findViewById(R.id.dateTimeFilterBtn);
		final ButtonWithScaledImage sortBtn = findViewById(R.id.sortBtn);
		openStatusBtn = findViewById(R.id.statusOpenBtn);
		paidStatusBtn = findViewById(R.id.statusPayedBtn);
		canceledStatusBtn = findViewById(R.id.statusCanceledBtn);
		nonClosedStatusBtn = findViewById(R.id.statusNonClosedBtn);
		allStatusBtn = findViewById(R.id.statusAllBtn);
		dateIntervalPicker = findViewById(R.id.dateIntervalPicker);
		searchEditText = findViewById(R.id.searchEditText);
		ownReceiptsOnlyBtn = findViewById(R.id.ownReceiptsOnlyBtn);
		cashboxesSelectionBtn = findViewById(R.id.cashboxesSelectionBtn);
		receiptsListView = findViewById(R.id.receiptsListView);
		totalInfoView = findViewById(R.id.totalInfoText);
		progressBox = findViewById(R.id.progressBox);

		final ButtonWithScaledImage createReceiptBtn = findViewById(R.id.createReceiptBtn);
		final ButtonWithScaledImage closeBtn = findViewById(R.id.closeBtn);

		dateTimeFilterBtn.setOnClickListener((view) -> showDateFilterDialog(view));
		sortBtn.setOnClickListener((view) -> showSortDialog(view));
		openStatusBtn.setOnClickListener((view) -> selectOpenStatus(view));
		paidStatusBtn.setOnClickListener((view) -> selectPaidStatus(view));
		canceledStatusBtn.setOnClickListener((view) -> selectCanceledStatus(view));
		nonClosedStatusBtn.setOnClickListener((view) -> selectNonClosedStatus(view));
		allStatusBtn.setOnClickListener((view) -> selectAllStatus(view));
		createReceiptBtn.setOnClickListener((view) -> onCreateReceiptClick(view));
		closeBtn.setOnClickListener((view) -> onCloseBtnClick(view));

		progressBox.setVisibility(View.GONE);
		// The adapter gets a callback for its "load more" action, which raises the limit and
		// queries again.
		receiptsListView.setAdapter(new ReceiptListAdapter(isTablet(), (view) -> loadMoreReceipts(view)));
		receiptsListView.setOnItemClickListener((adapter, view, position, id) -> onReceiptItemClick(adapter, view, position, id));
		dateIntervalPicker.setOnDateSelectionChangeListener((dateInterval) -> onDateIntervalChanged(dateInterval));
		ownReceiptsOnlyBtn.setOnCheckedChangeListener((compoundButton, state) -> onOwnOnlyChanged(compoundButton, state));
		searchEditText.setOnEditorActionListener((textView, i, keyEvent) -> onSearchEditorAction(textView, i, keyEvent));
		// Debounces typing: every edit cancels the previous scheduled search and schedules a new
		// reload 1000 ms later, and clears searchPending so an earlier done/next press no longer
		// auto-opens.
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				searchPending = false;
				searchEditText.removeCallbacks(searchRunnable);
				searchRunnable = () -> reloadReceipts();
				searchEditText.postDelayed(searchRunnable, 1000);
			}
		});
		cashboxesSelectionBtn.setMultiselect(true);
		cashboxesSelectionBtn.setAllowEmpty(true);
		// Each change rebuilds the query list as presets plus the new selection, so the presets
		// cannot be deselected.
		cashboxesSelectionBtn.setOnSelectionChangedListener(new SelectionButtonWithLabel.SelectionChangedListener() {
			@Override
			public void onSelectionChanged(List list) {
				selectedCashboxes.clear();
				selectedCashboxes.addAll(presetFilters);
				selectedCashboxes.addAll(list);
				reloadReceipts();
			}

			@Override
			public void onSelectionCleared() {
			}
		});

		// Extras are read before loadUserConfig because openReceiptsOnly decides the status filter
		// there, and presetFilters must be filled before it rebuilds selectedCashboxes. Setting
		// the customer number text also fires the text watcher above and schedules a debounced
		// reload.
		final Intent intent = getIntent();
		if (intent != null) {
			allStatusBtn.setChecked(intent.getBooleanExtra("showAllReceipts", false));
			openReceiptsOnly = intent.getBooleanExtra("openReceiptsOnly", false);
			searchEditText.setText(intent.getStringExtra("customerNumber"));
			long id = intent.getLongExtra("customerID", -1L);
			if (id != -1) {
				presetFilters.add(Customer.findById(id));
			}
			id = intent.getLongExtra("userID", -1);
			if (id != -1) {
				presetFilters.add(User.findById(id));
			}
			id = intent.getLongExtra("productID", -1);
			if (id != -1) {
				presetFilters.add(Product.getById(id));
			}
			id = intent.getLongExtra("balanceID", -1);
			if (id != -1) {
				presetFilters.add(Balance.getById(id));
			}
			// Presets are added here so the query list holds them even if loadUserConfig cannot
			// parse the stored cashbox choice.
			selectedCashboxes.addAll(presetFilters);
			if (intent.getBooleanExtra("allowReceiptCreation", true)) {
				final Command createReceiptCmd = new ShowReceiptCommand();
				createReceiptCmd.init(this, null);
				createReceiptCmd.setReceiptById(-1L);
				// A dry ShowReceiptCommand is set up only to read its state; the create button is
				// shown when that state is 0.
				createReceiptBtn.setVisibility(createReceiptCmd.getState() == 0 ? View.VISIBLE : View.GONE);
			} else {
				createReceiptBtn.setVisibility(View.GONE);
			}
		}

		// session has to be set before loadUserConfig and initFilterViews, since both read it.
		session = User.getLoggedIn();
		loadUserConfig();
		initFilterViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saving in onDestroy stores whatever filters were active when the screen closed,
		// including after a receipt was opened.
		saveUserConfig();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The first query of the screen runs here rather than in onCreate, and a new one runs each
		// time the activity returns to the foreground.
		reloadReceipts();
		ServiceSyncHelper.setOnSyncFinishedListener(this, syncListener);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stopping drops the sync listener and cancels any running query, so no results are
		// delivered while the activity is stopped.
		ServiceSyncHelper.removeOnSyncFinishedListener(this, syncListener);
		if (queryTask != null) {
			queryTask.cancel();
			queryTask = null;
		}
	}

	/**
	 * Public entry point for the cashbox filter check; it delegates to matchesFilter.
	 */
	public static boolean matchesCashboxFilter(JSONArray selectedIds, Cashbox cashbox) {
		return matchesFilter(selectedIds, cashbox);
	}

	private static boolean matchesFilter(JSONArray selectedIds, Cashbox cashbox) {
		// Tests whether the cashbox's label appears as a string entry in the stored array.
		return JsonHelper.containsString(selectedIds, cashbox.getLabel());
	}
}
