/*
 * Toggles a background thread that repeatedly creates receipts, each with five positions drawn at
 * random from the visible products. After each receipt it releases the lock, post-processes data
 * and sleeps 20 ms. The first execute starts the thread; the next one stops it by clearing a
 * running flag and interrupting it.
 */
package command;

import app.db.DbManager;
import app.devices.printing.AppContext;
import app.model.Product;
import app.model.Receipt;
import app.ui2.ToastHelper;
import app.util.Utility;

import java.util.concurrent.ThreadLocalRandom;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SmokeTestOpenReceiptsCommand extends Command {
  private static class SmokeThread extends Thread {
    /**
     * A weak reference lets the loop end once the controller is no longer reachable.
     */
    private final WeakReference target;
    private final AtomicBoolean running = new AtomicBoolean(true);

    public SmokeThread(AppContext target) {
      this.target = new WeakReference(target);
    }

    public void stopSmoke() {
      running.set(false);
      this.interrupt();
    }

    @Override
    public void run() {
      // The product list is read once; if it is empty, nextInt(0) throws IllegalArgumentException
      // and the thread ends.
      List<Product> products = Product.getVisibleSorted();

      ThreadLocalRandom rand = ThreadLocalRandom.current();

      while (running.get()) {
        AppContext controller = (AppContext) target.get();
        if (controller == null) {
          break;
        }

        Receipt receipt = Receipt.create(0);

        for (int i = 0; i < 5; i++) {
          int randomIndex = rand.nextInt(products.size());
          Product product = products.get(randomIndex);
          // nextInt(10) + 1 gives a quantity from 1 to 10.
          int quantity = rand.nextInt(10) + 1;
          receipt.createPosition(controller, 0, product.getId(), quantity, null, false);
        }

        // Each receipt's lock is released before the next receipt is created.
        receipt.releaseLock();
        DbManager.postProcessData();
        Utility.sleepQuietly(20L);
      }
    }
  }

  /**
   * CommandEnum holds one instance of this command, so this field decides whether the next execute
   * starts or stops the test.
   */
  private SmokeThread smokeThread = null;

  @Override
  public boolean isApplicable() {
    // Never applicable; the test is reached only by direct execution.
    return false;
  }

  @Override
  public void execute() {
    if (smokeThread == null) {
      smokeThread = new SmokeThread(activity.getController());
      smokeThread.start();
      ToastHelper.showMessageText(activity, "Smoke test started!");
    } else {
      smokeThread.stopSmoke();
      smokeThread = null;
      ToastHelper.showMessageText(activity, "Smoke test stopped!");
    }
  }

  @Override
  public int getState() {
    return 0;
  }
}
