/*
 * Toggles a background thread that keeps creating read-only paid coupon receipts. The first
 * execute starts it, and the next one stops it and drops the reference. Each loop creates a coupon
 * balance numbered from the COUPON_NUMBER_NEXT setting. It books one unit of the first coupon
 * product onto a new receipt, links that position to the coupon by warehouse id, saves the next
 * number and pauses 20 ms.
 */
package command;

import app.db.DbManager;
import app.devices.printing.AppContext;
import app.devices.printing.ReceiptStatus;
import app.model.AccountType;
import app.model.Balance;
import app.model.Product;
import app.model.Receipt;
import app.model.Setting;
import app.payment.ReceiptPositionUtils;
import app.ui2.ToastHelper;
import app.util.Utility;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import org.joda.time.DateTime;

/**
 * Automated smoke test: keeps creating coupon receipts until it is stopped.
 */
public class SmokeTestCommand extends Command {
	private SmokeTestThread smokeThread = null;

	@Override
	public void execute() {
		// The field doubles as the toggle: null means no test thread is running.
		if(smokeThread == null) {
			smokeThread = new SmokeTestThread(activity.getController());
			smokeThread.start();
			ToastHelper.showMessageText(activity, "Smoke test started!");
		}
		else {
			smokeThread.shutdown();
			smokeThread = null;
			ToastHelper.showMessageText(activity, "Smoke test stopped!");
		}
	}

	@Override
	public int getState() {
		return 0;
	}

	@Override
	public boolean isApplicable() {
		return false;
	}

	private static class SmokeTestThread extends Thread {
		private final AtomicBoolean running = new AtomicBoolean(true);
		/**
		 * The context is held weakly, so the thread does not keep it alive, and the loop returns
		 * once it has been collected.
		 */
		private final WeakReference contextRef;

		public SmokeTestThread(AppContext context) {
			contextRef = new WeakReference(context);
		}

		public void shutdown() {
			// The loop ends at its next check of the flag, so an iteration already in progress
			// still completes.
			running.set(false);
			this.interrupt();
		}

		public void run() {
			int nextCouponNumber = Setting.COUPON_NUMBER_NEXT.getIntValue();
			DateTime validTo = DateTime.now().plusMonths(10);

			while(running.get()) {
				AppContext context = (AppContext)contextRef.get();
				if(context == null) return;

				Balance coupon = Balance.createNew(AccountType.COUPON);
				coupon.setNumber(Integer.toString(nextCouponNumber));
				coupon.setText("Coupon #" + nextCouponNumber);
				coupon.setValidTo(validTo);
				
				Receipt receipt = Receipt.create(0);
				// At least one coupon product must exist, because get(0) on an empty list throws.
				ReceiptPositionUtils.setWarehouseId(receipt.createPosition(context, 0, Product.getByProductType(Product.ProductType.COUPON).get(0).getId(), 1.0, null, false), coupon.getId());
				receipt.setStatus(ReceiptStatus.PAYED_READONLY);
				receipt.releaseLock();
				nextCouponNumber = nextCouponNumber + 1;
				// The number is saved after every coupon, so a later run continues where this one
				// stopped: starting at 500, three loops leave 503 stored.
				Setting.COUPON_NUMBER_NEXT.setIntValue(nextCouponNumber);
				DbManager.postProcessData();
				Utility.sleepQuietly(20);
			}
		}
	}
}
