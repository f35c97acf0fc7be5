/*
 * Guides the user through creating a warehouse booking receipt. execute optionally prints vouchers
 * for the current receipt, then a popup lists the booking kinds the logged-in user is allowed to
 * use. The chosen kind sets selectedType, then a warehouse is picked, or the default is used
 * without show-all permission, and a move asks for a second warehouse. applyBooking then creates a
 * receipt of that type carrying the warehouses and makes it the command's receipt before
 * notifyDone.
 */
package command;

import android.content.DialogInterface;

import com.brideto.cashbox.model.devices.printer.PrintManager;
import com.brideto.cashbox.samposone.R;

import java.util.ArrayList;
import java.util.List;

import app.dialogs.PopupMenuDialog;
import app.dialogs.SelectionDialog;
import app.dialogs.SelectionListAdapter;
import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.model.AccessLevel;
import app.model.AccountType;
import app.model.Balance;
import app.model.LicenseManager;
import app.model.Receipt;
import app.model.Setting;
import app.model.SettingsMenuItem;
import app.model.User;
import app.ui2.ToastHelper;

public class WarehouseBookingCommand extends Command {
	// 10 = in, 11 = out, 12 = move, 13 = inventory booking
	private int selectedType = -1;
	/**
	 * Taken from the first warehouse dialog, or from the default warehouse setting for users
	 * without show-all permission. It becomes the new receipt's payment service.
	 */
	private Balance inWarehouse = null;
	/**
	 * Set only by the second dialog of a move, and passed on as the secondary payment service.
	 */
	private Balance outWarehouse = null;
	
	/**
	 * The handler maps choices back by comparing label text, so each label string is built once
	 * here and handed to it.
	 */
	private void showBookingTypeDialog() {
		final PopupMenuDialog dialog = new PopupMenuDialog(this.activity);
		final String menuItemInput = ContextManager.getString(R.string.lbl_warehouseIn);
		final String menuItemOutput = ContextManager.getString(R.string.lbl_warehouseOut);
		final String menuItemMove = ContextManager.getString(R.string.lbl_warehouseMove);
		final String menuItemInventoryBooking = ContextManager.getString(R.string.lbl_warehouseInventoryBooking);

		List<String> menuItemLabels = new ArrayList<String>();
		if(User.getLoggedIn().hasPermission(SettingsMenuItem.WAREHOUSE_BOOKINGS_INPUT, AccessLevel.ALLOWED)) {
			menuItemLabels.add(menuItemInput);		
		}
		if(User.getLoggedIn().hasPermission(SettingsMenuItem.WAREHOUSE_BOOKINGS_OUTPUT, AccessLevel.ALLOWED)) {
			menuItemLabels.add(menuItemOutput);
		}
		if(User.getLoggedIn().hasPermission(SettingsMenuItem.WAREHOUSE_BOOKINGS_MOVE, AccessLevel.ALLOWED)) {
			menuItemLabels.add(menuItemMove);
		}
		dialog.setLabels(menuItemLabels);
		dialog.setTitle(R.string.lbl_warehouseBooking);
		// The choice is read on dismiss, and a null selection ends the command as cancelled.
		dialog.setOnDismissListener(dialogInterface -> onBookingTypeChosen(dialog,menuItemInput,menuItemOutput,menuItemMove,menuItemInventoryBooking, dialogInterface));
		dialog.show();		
	}

	/**
	 * Lists visible warehouse balances. With show-all permission the user picks one, with the
	 * default warehouse pre-filled as search text. Without it the default is used directly, and a
	 * move is refused with a message.
	 */
	private void showWarehouseDialog(String title) {
		final SelectionDialog dialog = new SelectionDialog(this.activity);
		ArrayList<Balance> balances = new ArrayList<Balance>( Balance.getVisibleListByType(AccountType.WAREHOUSE, false) );
		SelectionListAdapter adapter = new SelectionListAdapter(activity, balances);
		dialog.setAdapter(adapter);
		Balance warehouse = Balance.getById(Setting.WAREHOUSE_DEFAULT_ID.getLong());
		if(User.getLoggedIn().hasPermission(SettingsMenuItem.WAREHOUSE_SHOW_ALL, AccessLevel.ALLOWED)) {
			// A missing default or one with id -1 leaves the search text empty.
			if(warehouse != null && warehouse.getId() != -1L) {
				dialog.setSearchText(warehouse.getText());
			}
			dialog.setCloseVisible(true);
			dialog.setTitle(title);
			dialog.show();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					if(dialog.getResultCode() == 1) {
						WarehouseBookingCommand.this.notifyDone();// Abbruch
					}
					else {
						// For a move this first pick becomes inWarehouse and the next dialog fills
						// outWarehouse, after which both reach applyBooking.
						WarehouseBookingCommand.this.inWarehouse = (Balance)dialog.getSelectedItem();
						if(selectedType == 12) {
							String titleString = ContextManager.getString(R.string.lbl_warehouse) + " " + ContextManager.getString(R.string.lbl_warehouseIn);
							selectOutWarehouse(titleString);
						}
						else {
							applyBooking();
						}
					}
				}
			});
		}
		else {
			this.inWarehouse = warehouse;
			if(selectedType == 12) {
				// The $1 placeholder in the no-permission text is replaced by the move label.
				ToastHelper.showMessageText(activity, ContextManager.getString(R.string.lbl_noPermissionFor).replace("$1", ContextManager.getString(R.string.lbl_warehouseMove)));
				this.notifyDone();
			}
			else {
				applyBooking();
			}
		}
	}

	/**
	 * Used only as the second step of a move, showing the same list without a preset search text.
	 */
	private void selectOutWarehouse(String title) {
		final SelectionDialog dialog = new SelectionDialog(this.activity);
		ArrayList<Balance> balances = new ArrayList<Balance>( Balance.getVisibleListByType(AccountType.WAREHOUSE, false) );
		SelectionListAdapter adapter = new SelectionListAdapter(activity, balances);
		dialog.setAdapter(adapter);
		dialog.setCloseVisible(true);
		dialog.setTitle(title);
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				if(dialog.getResultCode() == 1) {
					WarehouseBookingCommand.this.notifyDone();// Abbruch
				}
				else {
					WarehouseBookingCommand.this.outWarehouse = (Balance)dialog.getSelectedItem();
					applyBooking();
				}
			}
		});
	}

	/**
	 * Calls handleDeposit on the current receipt first, then creates the booking receipt. Because
	 * setReceipt swaps the command's receipt, getReceipt returns the new booking receipt by the
	 * time notifyDone fires.
	 */
	private void applyBooking() {
		
		Receipt currentReceipt = getReceipt();
		if(currentReceipt != null) {
			currentReceipt.handleDeposit();			
		}

		// With no booking type chosen, no receipt is created.
		if(selectedType < 0) return;
		Receipt receipt = Receipt.create(selectedType);
		// A null warehouse is simply left unset on the new receipt.
		if(inWarehouse != null) receipt.setPaymentService(inWarehouse);
		if(outWarehouse != null) receipt.setSecondaryPaymentService(outWarehouse);
		
		setReceipt(receipt);

		notifyDone();
	}

	/**
	 * Maps the chosen label to a booking type and a dialog title by string equality. For example,
	 * the move label sets 12 and titles the first warehouse dialog with the out label.
	 */
	private void onBookingTypeChosen(PopupMenuDialog dialog, String menuItemInput, String menuItemOutput, String menuItemMove, String menuItemInventoryBooking, DialogInterface arg0) {
		final String menuItem = dialog.getSelectedItem();

		if(menuItem == null) {
			this.notifyDone();// Abbruch
			return;
		}

		String titleString;
		if(menuItem.equals(menuItemInput)) {
			selectedType = 10;
			titleString = ContextManager.getString(R.string.lbl_warehouse) 
					+ " " + ContextManager.getString(R.string.lbl_warehouseIn);
		}
		else if(menuItem.equals(menuItemOutput)) {
			selectedType = 11;
			titleString = ContextManager.getString(R.string.lbl_warehouse) 
					+ " " + ContextManager.getString(R.string.lbl_warehouseOut);
		}
		else if(menuItem.equals(menuItemMove)) {
			selectedType = 12;
			titleString = ContextManager.getString(R.string.lbl_warehouse) 
					+ " " + ContextManager.getString(R.string.lbl_warehouseOut);
		}
		else if(menuItem.equals(menuItemInventoryBooking)) {
			selectedType = 13;
			titleString = ContextManager.getString(R.string.lbl_warehouse)
					+ " " + ContextManager.getString(R.string.lbl_warehouseInventoryBooking);
		}
		else {
			// An unrecognised label is logged and handled as a cancel.
			AppLog.warnTagged("Speedy", "Command_ReceiptWarehouse.selectReceiptType: unknown menu item '" + menuItem + "' selected.");
			this.notifyDone();// Abbruch
			return;
		}
		showWarehouseDialog(titleString);
	}


	@Override
	public void execute() {
		notifyStart();
		// Vouchers print for the receipt current before the booking. A non-empty last print status
		// is shown as a toast, and the booking dialog opens either way.
		if(Setting.ENABLE_VOUCHER_PRINT.getBoolean()) {
			PrintManager.printVouchers(getReceipt());
			if(!PrintManager.getLastStatus().isEmpty()) {
				ToastHelper.showMessageText(activity, PrintManager.getLastStatus().getMessage());
			}
		}
		showBookingTypeDialog();
	}

	@Override
	public int getState() {
		// Reports 1 without the balance feature, when the user has none of the three booking
		// permissions, or for a stored open type-0 receipt when the user may not park receipts.
		// Otherwise it reports 0.
		if(!LicenseManager.hasFeature(LicenseManager.Feature.BALANCE)) {
			return 1;
		}
		if(!User.getLoggedIn().hasPermission(SettingsMenuItem.WAREHOUSE_BOOKINGS_INPUT, AccessLevel.ALLOWED) &&
				!User.getLoggedIn().hasPermission(SettingsMenuItem.WAREHOUSE_BOOKINGS_OUTPUT, AccessLevel.ALLOWED) &&
				!User.getLoggedIn().hasPermission(SettingsMenuItem.WAREHOUSE_BOOKINGS_MOVE, AccessLevel.ALLOWED)) {
			return 1;
		}
		Receipt receipt = getReceipt();
		// For example, a receipt with id 42, status OPEN and type 0, with a user lacking
		// RECEIPT_PARK, gives 1.
		if((receipt.getId() != -1L) 
				&& (receipt.getStatusValue() == ReceiptStatus.OPEN) 
				&& (receipt.getReceiptType() == 0) 
				&& !User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT_PARK, AccessLevel.ALLOWED)) {
			return 1;
		}
		return 0;
	}

	@Override
	public boolean isApplicable() {
		// Depends only on the license, while user permissions are checked in getState.
		if(!LicenseManager.hasFeature(LicenseManager.Feature.BALANCE)) {
			return false;
		}
		return true;
	}

}
