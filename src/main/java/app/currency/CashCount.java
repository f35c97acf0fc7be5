package app.currency;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Container for the different coins and banknotes of a currency in circulation.
 * The purpose of the object is to manage the number of coins and banknotes of
 * different denominations that are currently in the cash box.
 * 
 */
public class CashCount {
	/**
	 * The interface used to be notified in case the total of the cash count
	 * changed.
	 */
	public static interface ChangeListener {
		public void onChanged();
	}

	private ChangeListener listener = null;
	private List denominations = new ArrayList();

	private void addDenomination(CurrencyDenomination denomination) {
		denominations.add(denomination);
	}

	/**
	 * @param currencyCode
	 *            the currency code
	 * @return the cash count with the denominations of the currency
	 */
	public static CashCount forCurrency(String currencyCode) {
		// The order of adding below is the order of getDenominations and of the receipt lines,
		// smallest value first.
		CashCount instance = new CashCount();
		String code = currencyCode.trim();
		// The comparison is case-sensitive after trimming. A null code throws.
		if (code.equals("SFR")) {
			// no denominations for SFR
			return instance;
		}
		// EURO, EUR, the euro sign, EU and every other code get the euro denominations
		instance.addDenomination(new CurrencyDenomination(instance, 0.01, 2.3, 50, "file:///android_asset/currency/euro/euro_0_01.png"));
		instance.addDenomination(new CurrencyDenomination(instance, 0.02, 3.06, 50, "file:///android_asset/currency/euro/euro_0_02.png"));
		instance.addDenomination(new CurrencyDenomination(instance, 0.05, 3.92, 50, "file:///android_asset/currency/euro/euro_0_05.png"));
		instance.addDenomination(new CurrencyDenomination(instance, 0.1, 4.10, 50, "file:///android_asset/currency/euro/euro_0_10.png"));
		instance.addDenomination(new CurrencyDenomination(instance, 0.2, 5.74, 50, "file:///android_asset/currency/euro/euro_0_20.png"));
		instance.addDenomination(new CurrencyDenomination(instance, 0.5, 7.8, 50, "file:///android_asset/currency/euro/euro_0_50.png"));
		instance.addDenomination(new CurrencyDenomination(instance, 1, 7.5, 50, "file:///android_asset/currency/euro/euro_1.png"));
		instance.addDenomination(new CurrencyDenomination(instance, 2, 8.5, 50, "file:///android_asset/currency/euro/euro_2.png"));
		// Banknotes are created with length -1, so they are meant to be counted by number rather
		// than by lined-up length.
		instance.addDenomination(new CurrencyDenomination(instance, 5, -1, 50, "file:///android_asset/currency/euro/euro_5.jpg"));
		instance.addDenomination(new CurrencyDenomination(instance, 10, -1, 50, "file:///android_asset/currency/euro/euro_10.jpg"));
		instance.addDenomination(new CurrencyDenomination(instance, 20, -1, 50, "file:///android_asset/currency/euro/euro_20.jpg"));
		instance.addDenomination(new CurrencyDenomination(instance, 50, -1, 50, "file:///android_asset/currency/euro/euro_50.jpg"));
		instance.addDenomination(new CurrencyDenomination(instance, 100, -1, 50, "file:///android_asset/currency/euro/euro_100.jpg"));
		instance.addDenomination(new CurrencyDenomination(instance, 200, -1, 50, "file:///android_asset/currency/euro/euro_200.jpg"));
		instance.addDenomination(new CurrencyDenomination(instance, 500, -1, 50, "file:///android_asset/currency/euro/euro_500.jpg"));
		return instance;
	}

	/**
	 * @return a text that can be used as part of a receipt print out.
	 */
	public String toReceiptText() {
		String text = "";
		Iterator it = denominations.iterator();
		while (it.hasNext()) {
			CurrencyDenomination denomination = (CurrencyDenomination) it.next();
			// Each line is 6+3+4+3+8 = 24 characters. For example, 0.5 × 12 gives "  0.50 x   12 =
			// 6.00", using the default locale's decimal separator. Wider values widen their field
			// and push the columns out of line.
			text += String.format("%6.2f", denomination.getValue()) + " x " + String.format("%4d", denomination.getCount()) + " = "
					+ String.format("%8.2f", denomination.getTotal()) + "\n";
		}
		// The rule and the total line are also 24 characters wide (14 spaces plus 10), so the
		// total lines up under the line totals.
		text += "              ----------\n";
		text += "              " + String.format("%10.2f", getTotal()) + "\n";
		return text;
	}

	public List getDenominations() {
		// This returns the live list, so changes made through it affect getTotal and the receipt.
		return denominations;
	}

	/**
	 * This is a double sum, so totals of cent values may carry small binary rounding errors until
	 * formatted.
	 */
	public double getTotal() {
		Iterator it = denominations.iterator();
		double total = 0;
		while (it.hasNext()) {
			CurrencyDenomination denomination = (CurrencyDenomination) it.next();
			total += denomination.getTotal();
		}
		return total;
	}

	/**
	 * Package-private, so only denominations of this package trigger the listener.
	 */
	void notifyListener() {
		if (listener != null) {
			listener.onChanged();
		}
	}

	/**
	 * @param listener
	 *            the listener to set
	 */
	public void setListener(ChangeListener listener) {
		// Only one listener is kept: a new one replaces the old, and null stops notifications.
		this.listener = listener;
	}

}
