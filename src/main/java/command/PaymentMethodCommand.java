/*
 * Runs a cash payment after checking that the receipt's customer may pay in cash. When a real
 * customer has a non-empty payment method list without the cash method, a message is shown for
 * 2500 ms and no payment runs. Otherwise executePayment is called with an empty string.
 */
package command;

import com.brideto.cashbox.samposone.R;

import java.util.List;

import app.model.Customer;
import app.model.LicenseManager;
import app.model.PaymentMethod;
import app.ui2.ToastHelper;

public class PaymentMethodCommand extends CashPaymentCommand {

	@Override
	public void execute() {
		Customer customer = getReceipt().getCustomer();
		// A null customer or one with id -1 skips the check entirely.
		if(customer != null && customer.getId() != -1L) {
			List<PaymentMethod> paymentMethodList = customer.getPaymentMethodList();
			if(paymentMethodList.size() != 0) {// leere Liste bedeutet alle (auch Bar) erlauben
				if(!paymentMethodList.contains(PaymentMethod.getCashMethod())) {
					String msg = customer.getLabel() + "\n" + activity.getString(R.string.lbl_paymentMethod) + " '" + PaymentMethod.getCashMethod().getLabel() + "'\n\n" + activity.getString(R.string.lbl_notAllowed) + "!"; 
					ToastHelper.showMessageTextWithDuration(activity, msg, 2500);
					return;
				}
			}
		}
		
		this.executePayment("");
	}

	@Override
	public int getState() {
		// A receipt with id -1 gives state 1 whatever the parent class would report.
		if(getReceipt().getId() == -1L) {
			return 1;
		}
		
		return super.getState();
	}

	@Override
	public boolean isApplicable() {
		int editionFeatureLevel = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
		// Edition feature levels 0 and 3 hide the command, and every other level shows it.
		if(editionFeatureLevel == 0 || editionFeatureLevel == 3) {
			return false;
		}
		
		return true;
	}

}
