/*
 * Books a cash pay-in or pay-out in two stages. execute creates a new receipt of type 2 with one
 * position and opens the detail screen for result with request code 1. The result then comes back
 * to onActivityResult through setResultListener. On OK the receipt is marked paid, the drawer is
 * opened, the payment is printed and a success toast is shown. On any other result the receipt is
 * released. The receipt and position id fields carry state from execute to onActivityResult, so
 * execute must run first. notifyStart happens in execute and notifyDone only in onActivityResult.
 */
package command;

import android.app.Activity;
import android.content.Intent;

import com.brideto.cashbox.model.devices.printer.PrintManager;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.main.PosDetailPaymentInOutActivity;

import app.db.DbManager;
import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.model.AccessLevel;
import app.model.LicenseManager;
import app.model.Printer;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;
import app.model.SettingsMenuItem;
import app.model.User;
import app.ui2.ToastHelper;
import app.util.Message;
import app.util.Utility;

public class PayInOutCommand extends Command {
	/**
	 * Set in execute from the created position. onActivityResult reads it to look up that
	 * position's short text for the success message.
	 */
	private long receiptPosId = -1;
	private Receipt receipt;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1, the code used by execute, is processed. Any other code falls
		// through to notifyDone with the receipt left untouched.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				receipt.setAmountChange(receipt.getAmountSumNetValue());
				
				// When the status change fails, the receipt is released and the command ends here.
				// No drawer kick, no print and no success message happen.
				Message status = receipt.setStatus(ReceiptStatus.PAYED_READONLY);
				if(status.isError()) {
					ToastHelper.showMessageText(activity, status.getText());
					receipt.release();
					DbManager.postProcessData();
					notifyDone();
					return;
				}
				Printer drawerPrinter = PrintManager.getDrawerPrinter(receipt.getPaymentMethod());
				// The drawer is opened only when a drawer printer exists for the receipt's payment
				// method.
				if(drawerPrinter != null) {
					drawerPrinter.getDriverInstance().kickoutDrawer(drawerPrinter);	
				}
				// A print error is shown but does not stop the flow. Data post-processing and the
				// success toast still follow.
				PrintManager.printPayment(receipt, false);
				if(PrintManager.getLastStatus().isError()) {
					ToastHelper.showMessageText(activity, PrintManager.getLastStatus().getText());
				}
				
				DbManager.postProcessData();

				String message = ContextManager.getString(R.string.txt_paymentSuccess);
				message = message.replace("$1", ReceiptPosition.findPosition(receipt.getId(), receiptPosId).getPosTextShort());
				// The net sum is shown as an absolute value, so a pay-out of -12.5 and a pay-in of
				// 12.5 both show the same two-decimal amount followed by the currency setting.
				message = message.replace("$2", Utility.formatTwoDecimals(Math.abs(receipt.getAmountSumNetValue())) + " " + Setting.CURRENCY.getValue());
				message = message.replace("$3", receipt.getReceiptNumber());
				ToastHelper.showMessageTextWithDuration(activity, message, 900);
			} else {
				// On cancel or back, the receipt created in execute is released.
				receipt.release();
				DbManager.postProcessData();
			}
		}
		notifyDone();
	}

	@Override
	public void execute() {
		notifyStart();
		DbManager.postProcessData();

		receipt = Receipt.create(2);
		receipt.setCustomer(-1);

		ReceiptPosition receiptPos = receipt.createPosition(
				activity.getController(),
				2,
				-1L, 1.0, null, true);
		receiptPosId = receiptPos.getId();

		// POS-DetailActivity oeffnen ...
		Intent nextIntent = new Intent(activity, PosDetailPaymentInOutActivity.class);
		nextIntent.putExtra("receiptID", receiptPos.getReceiptId());
		nextIntent.putExtra("receiptPosID", receiptPos.getId());
		// Routes the activity result back to this command's onActivityResult, which is where
		// notifyDone is called.
		activity.setResultListener(this);
		activity.startActivityForResult(nextIntent, 1);

	}

	@Override
	public int getState() {
		// Returns 1 when the edition feature is missing or the logged-in user lacks payment
		// permission, and 0 otherwise.
		if (!LicenseManager.hasFeature(LicenseManager.Feature.EDITION)) {
			return 1;
		} else if (!User.getLoggedIn().hasPermission(SettingsMenuItem.PAYMENT, AccessLevel.ALLOWED)) {
			return 1;
		}
		return 0;
	}

	@Override
	public boolean isApplicable() {
		return LicenseManager.hasFeature(LicenseManager.Feature.EDITION);
	}

}
