/*
 * Lets the user pick a customer by tapping a group grid and a filtered customer grid, by a
 * graphical layout, by typed or scanned search text, or by an NFC tag, and then either returns the
 * customer to the caller or opens or creates receipts for it. Every path ends in
 * onCustomerSelected, which chooses the action from selectionMode and the CUSTOMER_HANDLING
 * setting. Customer numbers containing "*" are completed from searchText, with a dialog that asks
 * again until the number resolves or the user cancels. Customer, group and receipt statistics are
 * loaded in onCreate and reloaded after a successful sync, and updateView rebuilds the grids from
 * them. The sync, NFC and key-reader listeners are registered in onResume and removed in onPause.
 */
package com.brideto.cashbox.view.customeroverview;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScanner;
import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerDriverCamera;
import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerFactory;
import com.brideto.cashbox.model.devices.dallaskey.DallaskeyDriver;
import com.brideto.cashbox.model.devices.dallaskey.DallaskeyDriverFactory;
import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.customers.CustomersActivity;
import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextImproved;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriver;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriverFactory;

import app.db.DbOpenHelper;
import app.devices.printing.ObjectStatus;
import app.model.Customer;
import app.model.CustomerGroup;
import app.model.LicenseManager;
import app.model.SettingsMenuItem;
import app.model.AccessLevel;
import app.model.Receipt;
import app.model.Setting;
import app.model.User;
import app.overview.GroupGridAdapter;
import app.overview.ProductGridAdapter;
import services.AppServiceLocator;
import app.util.Message;
import app.util.Utility;
import app.dialogs.BaseThemedActivity;
import app.ui2.ActionDialog;
import app.ui2.ToastHelper;

import command.Command;
import command.CommandEnum;

import java.util.Iterator;
import java.util.List;

/**
 * Shows customers, customer groups and a graphical customer layout.
 */
public class CustomerOverviewActivity extends BaseThemedActivity {
	/**
	 * Static, so the chosen group is shared by all instances and survives recreation of the
	 * activity. onCreate replaces it with the first group when its id is -1 and groups exist.
	 */
	private static CustomerGroup currentCustomerGroup = CustomerGroup.findById(-1L);
	/**
	 * Restored from the saved state in onCreate and written back in onSaveInstanceState. When it
	 * is true, onResume shows the keyboard after 100 ms.
	 */
	private static boolean keyboardVisible = false;

	private TextView titleView;
	private EditTextImproved searchEdit;
	private GridView customerGroupGrid;
	private GridView customerGrid;
	private CustomerOverviewDisplayView graphicalDisplay;
	private ButtonWithScaledImage zoomInButton;
	private ButtonWithScaledImage zoomOutButton;
	private TextView zoomPercentageView;
	private ButtonWithScaledImage lockScreenButton;
	private ButtonWithScaledImage newCustomerButton;
	
	private List customerGroups;
	private List customers;
	/**
	 * Cached per-customer receipt summaries, loaded in onCreate or on the last successful sync.
	 * They feed both grids, the graphical display and the receipt counts in onCustomerSelected.
	 */
	private CustomerReceiptStatistics overviewData;

	/**
	 * -1 means no customer. It is set by grid clicks, by single search hits and by results from
	 * CustomersActivity.
	 */
	private long selectedCustomerId = -1;
	private BarcodeScanner barcodeScanner = null;
	/**
	 * Read from the "selectionMode" extra and 0 when the extra is absent. A value of 1 lets
	 * handling modes 1 to 3 create a receipt directly. onActivityResult auto-selects a newly
	 * created customer only when this is non-zero.
	 */
	private int selectionMode = 0; // 2 == return the selected customer to the caller
	/**
	 * Last non-empty text typed into the search field. resolveCustomerNumber uses it to fill in
	 * wildcard customer numbers, so it outlives the field being cleared and is reset only
	 * explicitly.
	 */
	private String searchText = "";
	private ServiceSyncHelper.OnSyncFinishedListener networkListener;

	private NfcSensorDriver nfcSensorDriver = null;
	private NfcSensorDriver.NfcTagListener nfcListener;
	private DallaskeyDriver dallasKeyDriver = null;
	private DallaskeyDriver.Listener dallasKeyListener;

	/**
	 * Shared Runnable instance, so removeCallbacks can cancel a pending debounced refresh.
	 */
	private final Runnable refreshRunnable = () -> updateView();

	/**
	 * Debounces searching: every change cancels the pending refresh and schedules a new one in 200
	 * ms. Typing "123" quickly therefore runs updateView once, 200 ms after the "3".
	 */
	private final TextWatcher searchTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			// Emptying the field does not overwrite searchText, so a number typed before the field
			// is cleared is still available for wildcard resolution.
			if (searchEdit.getText().length() > 0) {
				searchText = searchEdit.getText().toString();
			}
			searchEdit.removeCallbacks(refreshRunnable);
			searchEdit.postDelayed(refreshRunnable, 200);
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// nothing to do
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// nothing to do
		}
	};

	/**
	 * Returns the typed input instead of the stored number only when the stored number contains
	 * "*", the input is non-empty and the customer matches it. For example, stored "12*" with a
	 * matching input "1234" gives "1234". With an empty input it gives "12*", which callers treat
	 * as unresolved. A null stored number gives "".
	 */
	private static String resolveCustomerNumber(Customer customer, final String inputCustomerNumber) {
		if(inputCustomerNumber!=null && inputCustomerNumber.length()>0 && customer.getCustomerNumber()!=null && customer.getCustomerNumber().contains("*") && customer.matchesSearch(inputCustomerNumber)) {
			return inputCustomerNumber;
		}
		
		if(customer.getCustomerNumber()==null) {
			return "";
		}
		else {
			return customer.getCustomerNumber();
		}
	}

	/**
	 * Needs RECEIPT CREATE permission. A wildcard number that cannot be resolved leads to a
	 * prompt. Otherwise a receipt is created for the customer, MainActivity is started with its
	 * id, and this activity finishes.
	 */
	private void createReceipt(final Customer customer) {
		if (!User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT, AccessLevel.CREATE)) {
			ToastHelper.showMessageWithDuration(this, R.string.lbl_notAllowed, 900);
			return;
		}
		
		String customerNumber = resolveCustomerNumber(customer, searchText);
		if(customerNumber.contains("*")) {
			// ask for the concrete customer number
			final ActionDialog dialog = new ActionDialog(this);
			dialog.setBackKeyDismisses(false);
			dialog.setActionButtonTextRes(R.string.lbl_OK);
			dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
			dialog.setDefaultAction(2);
			dialog.setMessage(getString(R.string.txt_customerNumberIsWildcard)+"\n\n"+"("+customer.getCustomerNumber()+")");
			dialog.showInputField(true);
			dialog.setInputLabelRes(R.string.lbl_customerNumber);
			dialog.show();
			// The dismiss handler drives the retry: cancel (result 4) stops, and any other result
			// stores the input and calls createReceipt again.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					if(dialog.getResultCode() == 4) {
						// cancelled
						return;
					}
					
					// Stored in searchText so the recursive createReceipt call resolves the number
					// with this input.
					searchText = dialog.getInputText();
					// When the input still does not resolve, the error names the input ($1) and
					// the stored pattern ($2). The call below then reopens this same dialog,
					// because the number still contains "*".
					if(resolveCustomerNumber(customer, searchText).contains("*")) {
						ToastHelper.showMessageText(CustomerOverviewActivity.this, 
								getString(R.string.txt_customerNumberIsWildcardError).replace("$1", dialog.getInputText()).replace("$2", customer.getCustomerNumber())
								);
					}
					createReceipt(customer);
				}
			});
			
			return;
		}
		
		Receipt receipt = Receipt.create(0);
		receipt.setCustomer(customer.getId());
		receipt.setCustomerNumber(customerNumber);

		Intent intent = new Intent(asBaseActivity(), MainActivity.class);
		intent.putExtra("receiptID", receipt.getId());

		// The result is set before finish so a caller waiting for a result also gets the receipt
		// id, while MainActivity is opened directly as well.
		setResult(RESULT_OK, intent);
		startActivity(intent);
		finish();
	}

	/**
	 * Only a successful sync reloads the data, and every other phase is ignored. Passing true lets
	 * refreshGridAdapters update the existing adapters in place instead of replacing them.
	 */
	private void onSyncEvent(ServiceSyncHelper.SyncPhase syncPhase) {
		if (syncPhase == ServiceSyncHelper.SyncPhase.E_SYNC_FINISHED_SUCCESS) {
			customers = Customer.getAll();
			customerGroups = CustomerGroup.getAll();
			overviewData = CustomerReceiptStatistics.loadFromDatabase(DbOpenHelper.getDB());
			refreshGridAdapters(true);
			graphicalDisplay.setCustomerData(currentCustomerGroup, overviewData);
		}
	}

	/**
	 * Runs the lock-screen command only when its state is 0. The same command is prepared in
	 * updateView to decide whether this button is visible.
	 */
	private void onLockScreenBtnClick(View view) {
		final Command cmd = CommandEnum.LOCKSCREEN.getAction();
		cmd.init(this, null);
		cmd.setReceiptById(-1);
		if (cmd.getState() == 0) {
			cmd.execute();
		}
	}

	/**
	 * Opens CustomersActivity in creation mode with the current group preset. Request code 1
	 * routes the answer to onActivityResult, which may select the new customer.
	 */
	private void onNewCustomerBtnClick(View view) {
		final Intent intent = new Intent(this, CustomersActivity.class);
		intent.putExtra("customerID", -1l);
		intent.putExtra("customerGroupID", currentCustomerGroup.getId());
		intent.putExtra("createCustomer", true);
		startActivityForResult(intent, 1);
	}

	/**
	 * Handling by CUSTOMER_HANDLING: 0 does nothing. 1 and 3 create a receipt when selectionMode
	 * is 1 and the customer has no open receipts, and otherwise open the receipt list with
	 * creation allowed. 2 creates a receipt whenever selectionMode is 1. 4 decides by count alone:
	 * 0 creates, 1 opens that receipt, more opens the list without creation. Values outside 0 to 4
	 * do nothing.
	 */
	private void onCustomerSelected(Customer customer) {
		if (selectionMode == 2) {
			// return
			final Intent intent = new Intent();
			intent.putExtra("customerID", customer.getId());
			intent.putExtra("customerNumber", resolveCustomerNumber(customer, searchText));
			setResult(RESULT_OK, intent);
			finish();
		}
		else {
			// number of open receipts of the customer
			final CustomerReceiptStatistics.CustomerReceiptSummary summary = overviewData.getSummary(customer.getId());
			// Taken from the cached statistics, not from a fresh query. Case 4 queries the
			// database again before opening a single receipt.
			final int numberOfOpenReceipts = summary.receiptCount; 
			
			switch (Setting.CUSTOMER_HANDLING.getIntValue()) {
			case 0:
				return;
			case 1:
				if ((selectionMode == 1) && (numberOfOpenReceipts == 0)) {
					createReceipt(customer);
				}
				else {
					openReceiptsSelection(customer, true);
				}
				return;
			case 2:
				if (selectionMode == 1) {
					createReceipt(customer);
				}
				else {
					openReceiptsSelection(customer, true);
				}
				return;
			case 3:
				if ((selectionMode == 1) && (numberOfOpenReceipts == 0)) {
					createReceipt(customer);
				}
				else {
					openReceiptsSelection(customer, true);
				}
				return;
			case 4: {
				if (numberOfOpenReceipts == 0) {
					createReceipt(customer);
				}
				else if (numberOfOpenReceipts == 1) {
					final List ls = Receipt.findOpenByCustomer(customer.getId());
					Receipt receipt;
					// When the fresh query does not return exactly one receipt, receipt stays null
					// and the selection does nothing.
					if (ls.size() == 1) {
						receipt = (Receipt) ls.get(0);
					}
					else {
						receipt = null;
					}

					if (receipt != null) {
						// The user check compares object references. Other users' receipts need
						// the RECEIPT_SELECT_FOREIGN permission.
						if ((receipt.getChangedUser() == User.getLoggedIn())
								|| User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT_SELECT_FOREIGN, AccessLevel.ALLOWED)) {
							receipt.setCustomerNumber(resolveCustomerNumber(customer, searchText));
							openReceipt(receipt);
							// openReceipt does not finish this activity itself, so it is done
							// here.
							finish();
						}
						else {
							ToastHelper.showMessageWithDuration(this, R.string.lbl_notAllowed, 900);
						}
					}
				}
				else if (numberOfOpenReceipts > 1) {
					openReceiptsSelection(customer, false);
				}
			}
			}
		}
	}

	/**
	 * With changed data and both adapters present, the adapters are refreshed in place. Otherwise
	 * new adapters are built from the current group and search text. The group grid is hidden when
	 * it has fewer than 2 entries, so a single group shows no group bar.
	 */
	private void refreshGridAdapters(boolean bDataChanged) {
		if (bDataChanged && (customerGrid.getAdapter() != null) && (customerGroupGrid.getAdapter() != null)) {
			((ProductGridAdapter) customerGrid.getAdapter()).updateProducts(customers, overviewData);
			((GroupGridAdapter) customerGroupGrid.getAdapter()).updateGroups(customerGroups, overviewData);
		}
		else {
			customerGrid.setAdapter(new ProductGridAdapter(currentCustomerGroup, searchEdit.getText().toString(), customers, overviewData));
			customerGroupGrid.setAdapter(new GroupGridAdapter(this, customerGroups, overviewData));
		}

		if (customerGroupGrid.getCount() < 2) {
			customerGroupGrid.setVisibility(View.GONE);
		}
		else {
			customerGroupGrid.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts MainActivity and sets the result but leaves this activity open. Callers decide
	 * whether to finish.
	 */
	private void openReceipt(Receipt receipt) {
		final Intent intent = new Intent(asBaseActivity(), MainActivity.class);
		intent.putExtra("receiptID", receipt.getId());
		setResult(RESULT_OK, intent);
		startActivity(intent);
	}

	/**
	 * Uses the same wildcard prompt-and-retry loop as createReceipt. Then it opens
	 * ReceiptsSelectionActivity for the customer and the resolved number, and this activity stays
	 * in the back stack.
	 */
	private void openReceiptsSelection(final Customer customer, final boolean isReceiptCreationAllowed) {
		String customerNumber = resolveCustomerNumber(customer, searchText);
		if(customerNumber.contains("*")) {
			// ask for the concrete customer number
			final ActionDialog dialog = new ActionDialog(this);
			dialog.setBackKeyDismisses(false);
			dialog.setActionButtonTextRes(R.string.lbl_OK);
			dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
			dialog.setDefaultAction(2);
			dialog.setMessage(getString(R.string.txt_customerNumberIsWildcard)+"\n\n"+"("+customer.getCustomerNumber()+")");
			dialog.showInputField(true);
			dialog.setInputLabelRes(R.string.lbl_customerNumber);
			dialog.show();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					if(dialog.getResultCode() == 4) {
						// cancelled
						return;
					}
					
					searchText = dialog.getInputText();
					if(resolveCustomerNumber(customer, searchText).contains("*")) {
						ToastHelper.showMessageText(CustomerOverviewActivity.this,
								getString(R.string.txt_customerNumberIsWildcardError).replace("$1", dialog.getInputText()).replace("$2", customer.getCustomerNumber())								
								);
					}
					openReceiptsSelection(customer, isReceiptCreationAllowed);
				}
			});
			
			return;

		}
		
		final Intent intent = new Intent(this, ReceiptsSelectionActivity.class);
		intent.putExtra("openReceiptsOnly", false);
		intent.putExtra("customerID", customer.getId());
		intent.putExtra("customerNumber", customerNumber);
		intent.putExtra("allowReceiptCreation", isReceiptCreationAllowed);
		startActivity(intent);
		// Cleared after launching, so the next selection does not reuse this customer number.
		searchText = "";
	}

	/**
	 * Chooses between the graphical layout and the customer grid, then rebuilds the adapters and
	 * sets the visibility of the permission-dependent buttons.
	 */
	private void updateView() {
		titleView.setText(currentCustomerGroup.getLabel());

		int dspMode = currentCustomerGroup.getDisplayMode();
		// Display mode 3 (graphical) needs the USER_MANAGEMENT feature and a licensed version of
		// at least 3.5. Without them the group falls back to mode 0.
		if (dspMode == 3) {
			if ((!LicenseManager.hasFeature(LicenseManager.Feature.USER_MANAGEMENT) || !LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_5))) {
				dspMode = 0; // list mode as a fallback
			}
		}

		// Any search text forces the grid, so results are shown as a filtered list even for
		// graphical groups.
		if ((dspMode == 3) && (searchEdit.getText().length() == 0)) {
			customerGrid.setVisibility(View.GONE);
			graphicalDisplay.setVisibility(View.VISIBLE);
			graphicalDisplay.setEditModeEnabled(false);

			graphicalDisplay.setCustomerData(currentCustomerGroup, overviewData);
			graphicalDisplay.setBottomOverlayView(customerGroupGrid);
			graphicalDisplay.setLayoutData(currentCustomerGroup.getDisplaySettings());

			// Zoom is stored separately for landscape and portrait. The zoom buttons below change
			// the value for the current orientation only.
			if (isScreenLandscape()) {
				graphicalDisplay.setZoomPercentage(Setting.CUSTOMER_OVERVIEW_ZOOMPERCENTAGE_LANDSCAPE.getIntValue());
				zoomPercentageView.setText(Setting.CUSTOMER_OVERVIEW_ZOOMPERCENTAGE_LANDSCAPE.getIntValue() + "%");
			}
			else {
				graphicalDisplay.setZoomPercentage(Setting.CUSTOMER_OVERVIEW_ZOOMPERCENTAGE_PORTRAIT.getIntValue());
				zoomPercentageView.setText(Setting.CUSTOMER_OVERVIEW_ZOOMPERCENTAGE_PORTRAIT.getIntValue() + "%");
			}
			zoomInButton.setVisibility(View.VISIBLE);
			zoomOutButton.setVisibility(View.VISIBLE);
			// On tablets the zoom percentage label is hidden while the zoom buttons stay visible.
			if (isTablet()) {
				zoomPercentageView.setVisibility(View.GONE);
			}
			else {
				zoomPercentageView.setVisibility(View.VISIBLE);
			}
		}
		else {
			graphicalDisplay.setVisibility(View.GONE);
			zoomInButton.setVisibility(View.GONE);
			zoomOutButton.setVisibility(View.GONE);
			zoomPercentageView.setVisibility(View.GONE);

			customerGrid.setVisibility(View.VISIBLE);
			customerGrid.setColumnWidth(Setting.PRODUCT_BUTTON_SIZE.getIntValue());
		}

		// Passing false always builds new adapters, so the current group and search filter are
		// applied again on every call.
		refreshGridAdapters(false);
		customerGroupGrid.setColumnWidth(Setting.PRODUCT_BUTTON_SIZE.getIntValue());
			
		if(!User.getLoggedIn().hasPermission(SettingsMenuItem.CUSTOMERS, AccessLevel.CREATE)) {
			newCustomerButton.setVisibility(View.GONE);
		}
		else {
			newCustomerButton.setVisibility(View.VISIBLE);
		}

		// lockScreenButton
		{
			// The command is only prepared here to test isApplicable and its state, and it is not
			// executed.
			Command cmd = CommandEnum.LOCKSCREEN.getAction();
			cmd.init(this, null);
			cmd.setReceiptById(-1);
			if (cmd.isApplicable() && (cmd.getState() == 0)) {
				lockScreenButton.setVisibility(View.VISIBLE);
			}
			else {
				lockScreenButton.setVisibility(View.GONE);
			}

		}

	}

	/**
	 * barcodeScanner can be non-null even when this button is hidden, because the button is shown
	 * only for the camera driver.
	 */
	private void onBarcodeScanBtnClick(View view) {
		if (barcodeScanner != null) {
			barcodeScanner.triggerScan(this, barcodeListener);
		}
	}

	/**
	 * A scan is handled like typed text followed by Enter: the text goes into the search field and
	 * the cursor moves to its end. The synthetic Enter then runs the search path in
	 * dispatchKeyEvent.
	 */
	private final BarcodeScanner.ResultListener barcodeListener = new BarcodeScanner.ResultListener() {
		@Override
		public void onResult(String scanString) {
			AppServiceLocator.getInstance().signalSuccess();

			searchEdit.setText(scanString);
			searchEdit.setSelection(searchEdit.getText().length(), searchEdit.getText().length());
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		}
	};

	/**
	 * Clearing the field and then sending Enter takes the empty-text branch, which only hides the
	 * keyboard.
	 */
	private void onClearSearchBtnClick(View view) {
		searchEdit.setText("");
		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	private void onCloseBtnClick(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Each click raises the zoom of the current orientation by 5 percentage points, for example
	 * 100 to 105, and shows the new value. The setting is saved by Setting.saveAll in onPause.
	 */
	private void onZoomInBtnClick(View view) {
		if (graphicalDisplay != null) {
			if (isScreenLandscape()) {
				Setting.CUSTOMER_OVERVIEW_ZOOMPERCENTAGE_LANDSCAPE.setIntValue(Setting.CUSTOMER_OVERVIEW_ZOOMPERCENTAGE_LANDSCAPE.getIntValue() + 5);
				graphicalDisplay.setZoomPercentage(Setting.CUSTOMER_OVERVIEW_ZOOMPERCENTAGE_LANDSCAPE.getIntValue());
				zoomPercentageView.setText(Setting.CUSTOMER_OVERVIEW_ZOOMPERCENTAGE_LANDSCAPE.getIntValue() + "%");
			}
			else {
				Setting.CUSTOMER_OVERVIEW_ZOOMPERCENTAGE_PORTRAIT.setIntValue(Setting.CUSTOMER_OVERVIEW_ZOOMPERCENTAGE_PORTRAIT.getIntValue() + 5);
				graphicalDisplay.setZoomPercentage(Setting.CUSTOMER_OVERVIEW_ZOOMPERCENTAGE_PORTRAIT.getIntValue());
				zoomPercentageView.setText(Setting.CUSTOMER_OVERVIEW_ZOOMPERCENTAGE_PORTRAIT.getIntValue() + "%");
			}
		}
	}

	/**
	 * Mirrors zoom-in, lowering the stored percentage by 5 per click.
	 */
	private void onZoomOutBtnClick(View view) {
		if (graphicalDisplay != null) {
			if (isScreenLandscape()) {
				Setting.CUSTOMER_OVERVIEW_ZOOMPERCENTAGE_LANDSCAPE.setIntValue(Setting.CUSTOMER_OVERVIEW_ZOOMPERCENTAGE_LANDSCAPE.getIntValue() - 5);
				graphicalDisplay.setZoomPercentage(Setting.CUSTOMER_OVERVIEW_ZOOMPERCENTAGE_LANDSCAPE.getIntValue());
				zoomPercentageView.setText(Setting.CUSTOMER_OVERVIEW_ZOOMPERCENTAGE_LANDSCAPE.getIntValue() + "%");
			}
			else {
				Setting.CUSTOMER_OVERVIEW_ZOOMPERCENTAGE_PORTRAIT.setIntValue(Setting.CUSTOMER_OVERVIEW_ZOOMPERCENTAGE_PORTRAIT.getIntValue() - 5);
				graphicalDisplay.setZoomPercentage(Setting.CUSTOMER_OVERVIEW_ZOOMPERCENTAGE_PORTRAIT.getIntValue());
				zoomPercentageView.setText(Setting.CUSTOMER_OVERVIEW_ZOOMPERCENTAGE_PORTRAIT.getIntValue() + "%");
			}
		}
	}

	/**
	 * Every key event stops here, in this order. Back clears the search or hides the keyboard.
	 * Then a command bound to the key code runs when its state is 0. Then Enter runs the search.
	 * Any other event is passed to the search field, so typing anywhere lands in the search.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		final int keyCode = event.getKeyCode();
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// handle cancel
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Back never closes the activity, because it always returns true. The first press
				// clears a non-empty search and a later press hides the keyboard.
				if (searchEdit.length() > 0) {
					searchEdit.setText("");
					updateView();
				}
				else {
					hideKeyboard(false);
				}

				return true;
			}

		}
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// Command key bindings are checked before Enter, so a command whose state is 0 takes
			// its key away from the search handling below.
			for (CommandEnum cmd : CommandEnum.values()) {
				if (cmd.getKeyCode() == keyCode) {

					final Command action = cmd.getAction();
					action.init(this, null);
					action.setReceiptById(-1);
					if (action.getState() == 0) {
						action.execute();
						return true;
					}
				}
			}
		}

		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER))) {

			// handle search
			if (searchEdit.getText().length() == 0) {
				hideKeyboard(false);
			}
			else {
				// check if it is a usercard that was scanned
				if (dallasKeyDriver != null) {
					if (dallasKeyDriver.handleKeyboardInput(searchEdit.getText().toString())) {
						hideKeyboard(false);
						return true;
					}
				}

				{
					// The pending debounced refresh is cancelled and the view is refreshed now, so
					// the adapter count below reflects the complete text.
					searchEdit.removeCallbacks(refreshRunnable);
					updateView();

					final Adapter a = customerGrid.getAdapter();

					// Zero hits clears the field with an error. Exactly one hit selects that
					// customer. Several hits keep the filtered grid on screen.
					if (a.getCount() == 0) {
						// ERROR MESSAGE -> NOT FOUND
						AppServiceLocator.getInstance().signalError();
						ToastHelper.showMessageWithDuration(asBaseActivity(), R.string.lbl_notFound, 900);
						searchEdit.setText("");
					}
					else if (a.getCount() == 1) {
						selectedCustomerId = a.getItemId(0);
						AppServiceLocator.getInstance().signalSuccess();
						Customer customer = Customer.findById(selectedCustomerId);
						
						onCustomerSelected(customer);
						searchEdit.setText("");
					}
					else {
						// avoid change events on search input
						searchEdit.removeTextChangedListener(searchTextWatcher);
						Utility.sleepQuietly(200);
						searchEdit.setText("");
						searchEdit.addTextChangedListener(searchTextWatcher);
					}
				}
			}

			return true;
		}
		else {
			searchEdit.dispatchKeyEvent(event);
			return true;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is used both for creating and for editing customers, and the returned
		// "createCustomer" flag tells them apart. A missing "customerID" extra reads as 0.
		if ((requestCode == 1) && (data != null)) {
			selectedCustomerId = data.getLongExtra("customerID", 0);
			updateView();

			if (data.getBooleanExtra("createCustomer", false)) {
				// returned from new customer creation
				// open receipts or make new one
				if ((selectedCustomerId != -1L) && (selectionMode != 0)) {
					Customer customer = Customer.findById(selectedCustomerId);
					onCustomerSelected(customer);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Views are bound first because the data loading, listeners and adapters below all use
		// these fields.
		setContentView(R.layout.activity_customer_overview);

		titleView = findViewById(R.id.titleTextView);
		searchEdit = findViewById(R.id.searchEditText);
		ButtonWithScaledImage clearSearchBtn = findViewById(R.id.clearSearchBtn);
		ButtonWithScaledImage barcodeBtn = findViewById(R.id.barcodeScanBtn);

		zoomPercentageView = findViewById(R.id.zoomPercentageTextView);
		zoomInButton = findViewById(R.id.zoomInBtn);
		zoomOutButton = findViewById(R.id.zoomOutBtn);
		customerGroupGrid = findViewById(R.id.customerGroupsGridView);
		customerGrid = findViewById(R.id.customerGridView);
		graphicalDisplay = findViewById(R.id.customerGraphicalDisplay);
		ButtonWithScaledImage closeBtn = findViewById(R.id.closeBtn);
		lockScreenButton = findViewById(R.id.lockScreenBtn);
		newCustomerButton = findViewById(R.id.newCustomerBtn);

		// Tablets do not show the clear-search button.
		if (isTablet()) {
			clearSearchBtn.setVisibility(View.GONE);
		}
		else {
			clearSearchBtn.setVisibility(View.VISIBLE);
		}

		barcodeScanner = BarcodeScannerFactory.getScanner();
		if ((barcodeScanner != null) && barcodeScanner instanceof BarcodeScannerDriverCamera) {
			barcodeBtn.setVisibility(View.VISIBLE);
		}
		else {
			barcodeBtn.setVisibility(View.GONE);
		}

		customers = Customer.getAll();
		customerGroups = CustomerGroup.getAll();
		overviewData = CustomerReceiptStatistics.loadFromDatabase(DbOpenHelper.getDB());

		customerGroupGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// Switching groups also resets searchText, so a wildcard number typed for another
				// group is not reused.
				currentCustomerGroup = (CustomerGroup) parent.getAdapter().getItem(position);
				searchText = "";
				searchEdit.setText("");
				updateView();
			}
		});

		customerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				final ProductGridAdapter adapter = ((ProductGridAdapter) parent.getAdapter());
				selectedCustomerId = adapter.getItemId(position);
				// Entries with id -1 are ignored.
				if (selectedCustomerId != -1L) {
					onCustomerSelected(Customer.findById(selectedCustomerId));
				}
			}
		});

		graphicalDisplay.setOnItemClickedListener(new CustomerOverviewDisplayView.ItemClickListener() {
			public void onCustomerSelected(Customer customer) {
				CustomerOverviewActivity.this.onCustomerSelected(customer);
			}

			public void onEditRequested() {
				// nothing to do here
			}
		});

		customerGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
				// only for users allowed to read customers
				if (User.getLoggedIn().hasPermission(SettingsMenuItem.CUSTOMERS, AccessLevel.READ)) {
					final Intent intent = new Intent(v.getContext(), CustomersActivity.class);
					final ProductGridAdapter adapter = ((ProductGridAdapter) parent.getAdapter());
					selectedCustomerId = adapter.getItemId(position);

					intent.putExtra("customerID", selectedCustomerId);
					intent.putExtra("createCustomer", false);
					CustomerOverviewActivity.this.startActivityForResult(intent, 1);
					return true;
				}
				else {
					return false;
				}
			}
		});

		// A missing "customerID" extra gives 0, which is not -1, so the preselection step below
		// runs with id 0.
		selectedCustomerId = getIntent().getLongExtra("customerID", 0);
		selectionMode = getIntent().getIntExtra("selectionMode", 0);
		searchEdit.setText("");
		searchEdit.addTextChangedListener(searchTextWatcher);
		// actionId becomes the action of the synthetic Enter event. Only an actionId equal to
		// KeyEvent.ACTION_DOWN (0) takes the search path, and other values are forwarded to the
		// search field.
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				KeyEvent tmpEvent = new KeyEvent(actionId, KeyEvent.KEYCODE_ENTER);
				return dispatchKeyEvent(tmpEvent);
			}
		});

		// Restores the group and the keyboard flag. The preselected customer below can then
		// override the restored group.
		if (savedInstanceState != null) {
			keyboardVisible = savedInstanceState.getBoolean("keyboardState");
			currentCustomerGroup = CustomerGroup.findById(savedInstanceState.getLong("currCustomerGroupID"));
		}

		customerGroupGrid.setAdapter(new GroupGridAdapter(this, customerGroups, overviewData));
		// Uses the preselected customer's group and builds the grid through updateView so that
		// customer can be scrolled into view.
		if (selectedCustomerId != -1L) {
			currentCustomerGroup = (Customer.findById(selectedCustomerId)).getCustomerGroup();
			updateView();
			if (customerGrid.getAdapter() != null) {
				final int productIndex = ((ProductGridAdapter) customerGrid.getAdapter()).indexOfProduct(selectedCustomerId);
				customerGrid.setSelection(productIndex);
			}
		}

		// The placeholder group (id -1) is replaced by the first real group when one exists.
		if ((currentCustomerGroup.getId() == -1L) && (customerGroupGrid.getCount() > 0)) {
			// select first group
			currentCustomerGroup = (CustomerGroup) customerGroupGrid.getAdapter().getItem(0);
		}

		// Set only after the group is final, so the grid shows the group actually selected.
		customerGrid.setAdapter(new ProductGridAdapter(currentCustomerGroup, searchEdit.getText().toString(), customers, overviewData));

		zoomOutButton.setOnClickListener(view -> onZoomOutBtnClick(view));
		zoomInButton.setOnClickListener(view -> onZoomInBtnClick(view));
		clearSearchBtn.setOnClickListener(view -> onClearSearchBtnClick(view));
		barcodeBtn.setOnClickListener(view -> onBarcodeScanBtnClick(view));
		closeBtn.setOnClickListener(view -> onCloseBtnClick(view));
		lockScreenButton.setOnClickListener(view -> onLockScreenBtnClick(view));
		newCustomerButton.setOnClickListener(view -> onNewCustomerBtnClick(view));
	}

	/**
	 * Saves settings, including zoom changes, and removes the sync, NFC and key-reader listeners
	 * that onResume registered.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Setting.saveAll();

		ServiceSyncHelper.removeOnSyncFinishedListener(this, networkListener);

		if (nfcSensorDriver != null) {
			nfcSensorDriver.stopListening(this, nfcListener);
		}
		if (dallasKeyDriver != null) {
			dallasKeyDriver.stopListening();
		}
	}

	/**
	 * Refreshes the view and creates new listeners and drivers on every resume, matching the
	 * removal in onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		updateView();

		networkListener = new ServiceSyncHelper.OnSyncFinishedListener() {
			public void onSyncPhaseChanged(ServiceSyncHelper.SyncPhase syncPhase) {
				CustomerOverviewActivity.this.onSyncEvent(syncPhase);
			}
		};
		ServiceSyncHelper.setOnSyncFinishedListener(this, networkListener);

		nfcListener = new NfcSensorDriver.NfcTagListener() {
			@Override
			public void onReaderStatusChanged(boolean readerAvailable) {
				// ignore
			}

			@Override
			public void onTagDetected(String tagData, Message tagMessage) {
				// Problem messages are shown as a status. Error tags skip the customer search
				// entirely.
				if (tagMessage.isProblem()) {
					ToastHelper.showStatus(asBaseActivity(), tagMessage);
				}
				if (tagMessage.isError()) {
					// ignore
				}
				else {
					// search for card in customer list ...
					final List ls = Customer.getAll();
					for (Iterator it = ls.iterator(); it.hasNext();) {
						final Customer customer = (Customer) it.next();
						if (customer.getStatus() == ObjectStatus.ACTIVE) {
							if (customer.matchesSearch(tagData)) {
								CustomerOverviewActivity.this.onCustomerSelected(customer);
								return;
							}
						}
					}
				}
			}
		};

		nfcSensorDriver = NfcSensorDriverFactory.createDriver(Setting.NFCSENSOR_DRIVER_TYPE.getValue(), Setting.NFCSENSOR_DRIVER_ADDRESS.getValue());
		if (nfcSensorDriver != null) {
			nfcSensorDriver.startListening(this, nfcListener);
		}

		dallasKeyListener = new DallaskeyDriver.Listener() {

			@Override
			public void onLogoff() {
				final Command cmd = CommandEnum.LOCKSCREEN.getAction();
				cmd.init(CustomerOverviewActivity.this, null);
				if (cmd.getState() == 0) {
					cmd.execute();
				}
			}

			@Override
			public void onLogin(User u, String extraData) {
				if (u != null) {
					AppServiceLocator.getInstance().signalSuccess();
					// The negated QUICK_USER_SWITCH setting is passed to login. updateView then
					// reapplies the buttons that depend on the new user's permissions.
					u.login(!Setting.QUICK_USER_SWITCH.getBoolean());
					updateView();
					ToastHelper.showMessageTextWithDuration(
							asBaseActivity(),
							getString(R.string.lbl_login_success).replace("$1", u.getUserName()),
							900
							);
				}
				else {
					AppServiceLocator.getInstance().signalError();
				}
			}

		};

		dallasKeyDriver = DallaskeyDriverFactory.createDriver();
		if (dallasKeyDriver != null) {
			dallasKeyDriver.startListening(this, dallasKeyListener);
		}

		// The delay lets the view settle before the keyboard is requested.
		if (keyboardVisible) {
			searchEdit.postDelayed(new Runnable() {
				public void run() {
					searchEdit.showKeyboardIfNeeded();
				}
			}, 100);
		}
	}

	/**
	 * Saves the keyboard flag and the group id under the keys that onCreate reads back.
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean("keyboardState", keyboardVisible);
		outState.putLong("currCustomerGroupID", currentCustomerGroup.getId());
	}
}
