/*
 * Picks the receipt to show next and makes it this command's receipt. It first prints vouchers
 * when that setting is on and handles the deposit of the current receipt. When the receipt display
 * view shows a loaded receipt, an empty open receipt for the same customer is reused or a new one
 * is created, and the customer and tax mode are copied to it. Otherwise the default customer is
 * used. With an edition level other than 0, no default customer and CUSTOMER_HANDLING 2, 3 or 4,
 * the customer overview is opened in selection mode 1 instead. findOpenReceipt looks for an empty
 * receipt in two passes, first for an exact customer and then for one without a customer. getState
 * needs RECEIPT at level CREATE, and for a loaded OPEN receipt of type 0 it also needs
 * RECEIPT_PARK. NewCustomerCommand extends this class.
 */
package command;

import android.content.Intent;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.model.devices.printer.PrintManager;
import com.brideto.cashbox.view.customeroverview.CustomerOverviewActivity;
import com.brideto.cashbox.view.general.ReceiptDisplay;

import app.devices.printing.ReceiptStatus;
import app.model.AccessLevel;
import app.model.Customer;
import app.model.LicenseManager;
import app.model.Receipt;
import app.model.Setting;
import app.model.SettingsMenuItem;
import app.model.User;
import app.ui2.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class ShowReceiptCommand extends Command
{
	@Override
	public int getState() {
		if (!User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT, AccessLevel.CREATE)) {
			return 1;
		}
		Receipt receipt = getReceipt();
		// Leaving a loaded open sales receipt counts as parking it, hence the extra permission. An
		// empty or closed receipt needs only the create permission.
		if ((receipt.getId() != -1) && (receipt.getStatusValue() == ReceiptStatus.OPEN) && (receipt.getReceiptType() == 0)) {
			if (User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT_PARK, AccessLevel.ALLOWED)) {
				return 0;
			}
			else {				
				return 1;
			}
				
		}
		
		return 0;
	}	
	

	/**
	 * Returns the first candidate that is loaded, of type 0, OPEN, not closed and without
	 * positions whose customer matches, else a customer-less one as described below, else null.
	 */
	private static Receipt findOpenReceipt(long customerId) {
		List<Receipt> receipts;
		if (LicenseManager.hasFeature(LicenseManager.Feature.USER_MANAGEMENT) && (Setting.SECURITY_HANDLING.getIntValue() == 2) && User.getLoggedIn() != null) {
			receipts = new ArrayList<Receipt>();
			// In this mode only the user's last receipt is a candidate. If it has id -1, the id
			// checks in the loops reject it.
			receipts.add(Receipt.findLastByUser(User.getLoggedIn()));
		}
		else {
			receipts = Receipt.findOpen();
		}
		
		//search a receipt with matching customerID
		for (Receipt selectedReceipt : receipts) {
			if ((selectedReceipt.getId() != -1) && (selectedReceipt.getReceiptType() == 0)) {
				if ((selectedReceipt.getStatusValue() == ReceiptStatus.OPEN) && (selectedReceipt.getCustomerId() == customerId) && (selectedReceipt.getPosCount() == 0) && !selectedReceipt.isClosed()) {
					return selectedReceipt;
				}
			}
		}
		
		//search a receipt with no customer if we search for a specific customer
		if (customerId != -1) {
			// This second pass runs only for a specific customer. For example, a search for
			// customer 42 with no empty receipt of its own can return an empty receipt with
			// customer -1, and the caller then assigns 42 to it.
			for (Receipt selectedReceipt : receipts) {
				if ((selectedReceipt.getId() != -1) && (selectedReceipt.getReceiptType() == 0)) {
					if ((selectedReceipt.getStatusValue() == ReceiptStatus.OPEN) && (selectedReceipt.getCustomerId() == -1) && (selectedReceipt.getPosCount() == 0) && !selectedReceipt.isClosed()) {
						return selectedReceipt;
					}
				}
			}
		}
		
		return null;
	}
	
	
	@Override
	public void execute() {
        this.notifyStart();
		// Without an activity, nothing is printed or switched.
		if (activity == null) {
			return;
		}
		//Beleg zurückdrucken, wenn Gutscheine vorhanden
		if (Setting.ENABLE_VOUCHER_PRINT.getBoolean()) {
			PrintManager.printVouchers(getReceipt());
			if (PrintManager.getLastStatus().isError()) {
				ToastHelper.showMessageText(activity, PrintManager.getLastStatus().getText());
			}
		}
		if (getReceipt() != null) {
			getReceipt().handleDeposit();
		}
		
		Receipt showReceipt = null;
		
		//finde den Kunden - Standardkunde oder aus Liste auswählen
		Customer selectedCustomer = Customer.findDefault();
		
		//Änderung am offenen Beleg oder neuer Beleg
		ReceiptDisplay receiptDisplay = (ReceiptDisplay)activity.findViewById(R.id.receiptSplitBox);
		// Id -1 on the displayed receipt sends the flow into the new-receipt branch, the same as a
		// missing display view.
		if (receiptDisplay != null && receiptDisplay.getReceipt().getId() != -1) {
			Receipt oldReceipt = receiptDisplay.getReceipt();
			
			showReceipt = findOpenReceipt(oldReceipt.getCustomerId());
			if (showReceipt == null) {
				showReceipt = Receipt.create(0);
			}
			// The customer is set even on a reused receipt, because the second pass may return a
			// customer-less one.
			showReceipt.setCustomer(oldReceipt.getCustomerId());
			showReceipt.setTaxMode(oldReceipt.getTaxMode());
			setReceipt(showReceipt);
		}
		else {
			//neuer Beleg
			
			//Standardkunden bestimmen
			if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) != 0) {
				// For example, edition 2 with no default customer and CUSTOMER_HANDLING 3 opens
				// the customer picker. With CUSTOMER_HANDLING 1 it falls through and searches with
				// customer id -1.
				if ( 
					 selectedCustomer.getId() == -1 && (
					Setting.CUSTOMER_HANDLING.getIntValue() == 2 || Setting.CUSTOMER_HANDLING.getIntValue() == 3 || Setting.CUSTOMER_HANDLING.getIntValue() == 4) ) {
					//zum Kundenmanagement springen
					Intent i = new Intent(this.activity, CustomerOverviewActivity.class);
					i.putExtra("customerID", (long)-1);
					i.putExtra("selectionMode", 1);
					this.activity.startActivity(i);
					this.notifyDone();
					return;
				}
			}


			// When no default customer exists, its id is -1, so only the first pass of
			// findOpenReceipt runs.
			showReceipt = findOpenReceipt(selectedCustomer.getId());
			if (showReceipt == null) {
				showReceipt = Receipt.create(0);
			}
			setReceipt(showReceipt);
		}
        this.notifyDone();
	}

	
	
	@Override
	public boolean isApplicable() {
		return true;
	}

}
