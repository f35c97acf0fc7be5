/*
 * Toggles a background thread that keeps writing random paid receipts. Each execute call either
 * starts a new SmokeTestThread bound to the activity's controller or stops and drops the running
 * one. The thread loads products, users, customers, payment methods and discounts once. It then
 * creates one receipt per loop with a 100 ms pause, until it is shut down or the controller can no
 * longer be reached through its weak reference.
 */
package command;

import app.db.DbManager;
import app.devices.printing.AppContext;
import app.devices.printing.ReceiptStatus;
import app.model.Customer;
import app.model.Discount;
import app.model.PaymentMethod;
import app.model.Product;
import app.model.Receipt;
import app.model.User;
import org.joda.time.DateTime;
import app.ui2.ToastHelper;
import app.util.Utility;

import java.util.concurrent.ThreadLocalRandom;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SmokeTestReceiptsCommand extends Command {
    /**
     * Non-null while a test runs; execute uses only this field to choose between starting and
     * stopping.
     */
    private SmokeTestThread smokeThread = null;

    public void execute() {
        if (smokeThread == null) {
            smokeThread = new SmokeTestThread(activity.getController());
            smokeThread.start();

            ToastHelper.showMessageText(activity, "Smoke test started!");
        } else {
            smokeThread.shutdown();
            smokeThread = null;
            ToastHelper.showMessageText(activity, "Smoke test stopped!");
        }
    }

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
         * A weak reference, so the thread does not keep the controller reachable; once the
         * referent is gone, the loop stops.
         */
        private final WeakReference ownerRef;

        public SmokeTestThread(AppContext owner) {
            super();
            this.ownerRef = new WeakReference(owner);
        }

        /**
         * Each receipt gets five positions of random visible products with quantities 1 to 10, and
         * a discount with chance 1 in 5, since nextInt(5) > 3 holds only for 4. It also gets a
         * random customer, a random payment method with chance 1 in 2, a random changing user and
         * a random timestamp from the fixed start up to now. The product, customer and user lists
         * must be non-empty, because nextInt(0) throws.
         */
        private static void populateRandomReceipt(AppContext context, List<Product> availableProducts, List<User> availableUsers, List<Customer> availableCustomers, List<PaymentMethod> availablePayMethods, List<Discount> availableDiscounts) {
            ThreadLocalRandom thread = ThreadLocalRandom.current();

            Receipt receipt = Receipt.create(0);
            for (int nPos = 0; nPos < 5; ++nPos) {
                Product product = availableProducts.get(thread.nextInt(availableProducts.size()));
                receipt.createPosition(context, 0, product.getId(), 1 + thread.nextInt(10), null, false);
            }

            if (!availableDiscounts.isEmpty() && thread.nextInt(5) > 3) {
                Discount discount = availableDiscounts.get(thread.nextInt(availableDiscounts.size()));
                receipt.applyToPositions(discount);
            }

            Customer customer = availableCustomers.get(thread.nextInt(availableCustomers.size()));
            receipt.setCustomer(customer.getId());

            double vergabe = receipt.getAmountSumNetValue();
            double gegeben = 0D;

            // Example: a net sum of 20.00 with the extra branch (chance 1 in 3) gives amount
            // change 22.00 and amount given either 2.00 or 0.00; without the branch, change is
            // 20.00 and given is 0.00.
            if (vergabe > 0D) {
                // sometimes add 10 percent on top of the sum
                if (thread.nextInt(3) > 1) {
                    double trink = 0.1D * vergabe;
                    gegeben = thread.nextInt(2) > 0 ? trink : 0D;

                    vergabe += trink;
                }
            }

            receipt.setAmountChange(vergabe);
            receipt.setAmountGiven(gegeben);

            if (!availablePayMethods.isEmpty() && thread.nextInt(2) > 0) {
                PaymentMethod method = availablePayMethods.get(thread.nextInt(availablePayMethods.size()));
                receipt.setPaymentMethod(method.getLabel());
            }

            receipt.setStatus(ReceiptStatus.PAYED_READONLY);

            User user = availableUsers.get(thread.nextInt(availableUsers.size()));
            receipt.setChangedUser(user.getId());

            // 2021-01-01 00:00 CET
            long startDate = 1609455600000L;
            long endDate = System.currentTimeMillis();
            long randomTimeValue = thread.nextLong(startDate, endDate);
            receipt.setDateTime(new DateTime(randomTimeValue));

            // Releasing the lock and post-processing happen per receipt, so each iteration is
            // complete before the pause.
            receipt.releaseLock();

            DbManager.postProcessData();
        }

        /**
         * The thread is interrupted in addition to clearing the flag, which the loop checks before
         * each receipt.
         */
        public void shutdown() {
            this.running.set(false);
            interrupt();
        }

        public void run() {
            // The lists are loaded once, so data added while the test runs is not used.
            List<Product> availableProducts = Product.getVisibleSorted();
            List<User> availableUsers = User.getAll();
            List<Customer> availableCustomers = Customer.getAll();
            List<PaymentMethod> availablePayMethods = PaymentMethod.getAll(false, false, false, false);
            List<Discount> availableDiscounts = Discount.getAll();

            while (running.get()) {
                AppContext context = (AppContext) ownerRef.get();
                if (context == null) break;

                populateRandomReceipt(context, availableProducts, availableUsers, availableCustomers, availablePayMethods, availableDiscounts);

                Utility.sleepQuietly(100L);
            }
        }
    }
}
