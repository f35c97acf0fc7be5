/*
 * Serialises payment transactions and recoveries on one terminal. A start is rejected with an
 * in-progress error while another operation runs. Otherwise the screen is prepared and the work is
 * posted after whatever remains of a 1500 ms gap since the last finish. The busy flag is set when
 * the work is scheduled and cleared only from the wrapped listeners' onFinished, which also stamps
 * the finish time. After launch, a delayed check brings the transaction screen back if the
 * operation is still busy.
 */
package recovery;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import payment.model.ApprovedResult;
import payment.model.DeclinedResult;
import payment.model.PaymentOutcome;
import payment.model.RecoveryRequest;
import payment.model.TransactionRequest;

import app.payment.factory.PaymentFactory;

import provider.TerminalProvider;

import operation.OperationHandler;

import callback.RecoveryCallback;
import callback.TransactionCallback;

public class RecoveryManager implements OperationHandler {
    private final String label;
    /**
     * Set before the delayed work is posted and cleared in onOperationFinished; both start methods
     * read it to reject overlapping operations.
     */
    private Boolean inProgress = false;
    /**
     * Starts at construction time, so an operation started within 1500 ms of creating the manager
     * is also delayed.
     */
    private long lastFinished = System.currentTimeMillis();

    private final TransactionRunner transactions = new TransactionRunner();
    private final RecoveryFlow recovery = new RecoveryFlow();

    public RecoveryManager(String label) {
        this.label = label;
    }

    // Keeps at least 1500 ms between the end of one operation and the start of the next.
    private long remainingDelay() {
        // For example, finishing 400 ms ago gives 1500 - 400 = 1100 ms to wait, and finishing 2000
        // ms ago gives 0.
        long delay = System.currentTimeMillis() - lastFinished;

        boolean tooSoon = delay < 1500L;
        return tooSoon ? (1500L - delay) : 0L;
    }

    /**
     * Forwards only the result; completion goes to the manager so that the busy flag and the
     * finish time are updated.
     */
    private RecoveryFlow.Listener wrapRecoveryListener(RecoveryCallback callback) {
        return new RecoveryFlow.Listener() {
            @Override
            public void onSuccess(ApprovedResult result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFinished() {
                RecoveryManager.this.onOperationFinished();
            }
        };
    }

    private TransactionRunner.Callback wrapTransactionListener(TransactionCallback callback) {
        return new TransactionRunner.Callback() {
            @Override
            public void onSuccess(DeclinedResult result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(ApprovedResult result) {
                // An error whose outcome is UNKNOWN is reported through onPending; any other
                // outcome goes to onError.
                PaymentOutcome outcome = result.getOutcome();
                boolean unknown = PaymentOutcome.UNKNOWN.equals(outcome);
                if (unknown) {
                    callback.onPending(result);
                } else {
                    callback.onError(result);
                }
            }

            @Override
            public void onFinished() {
                RecoveryManager.this.onOperationFinished();
            }
        };

    }

    private void executeRecovery(RecoveryRequest request, RecoveryCallback callback, Context context) {
        RecoveryFlow.Listener listener = wrapRecoveryListener(callback);
        recovery.onStart(request, listener);

        // Recovery waits 10000 ms before re-showing the screen and transactions wait 500 ms;
        // resumeIfBusy does nothing if the operation has already finished.
        showTransactionScreen(context, 10000L);
    }

    private void executeTransaction(TransactionRequest request, TransactionCallback callback, Context context) {
        TransactionRunner.Callback listener = wrapTransactionListener(callback);
        transactions.execute(request, listener);

        showTransactionScreen(context, 500L);
    }

    private boolean isBusy() {
        return inProgress;
    }

    private void runTransaction(TransactionRequest request, TransactionCallback callback, Context context) {
        executeTransaction(request, callback, context);
    }

    private void runRecovery(RecoveryRequest request, RecoveryCallback callback, Context context) {
        executeRecovery(request, callback, context);
    }

    private void resumeIfBusy(Context context) {
        if (isBusy()) {
            Log.d("RECOVERY_TAG", "transaction wasn't finished yet");
            TerminalProvider.resumeTransactionScreen(context);
        }
    }

    private void onOperationFinished() {
        Log.d("RECOVERY_TAG", "on operation finished");

        setBusy(false);
        lastFinished = System.currentTimeMillis();
    }

    private void runAfterDelay(Runnable runnable) {
        // Marked busy before posting, so a second start during the wait is rejected rather than
        // queued.
        setBusy(true);

        long delay = remainingDelay();
        // The no-argument Handler posts to the calling thread's Looper, so starts must come from a
        // thread that has one.
        new Handler().postDelayed(runnable, delay);
    }

    // Brings the transaction screen back if the operation is still running after the delay.
    private void showTransactionScreen(Context context, long delay) {
        Log.d("RECOVERY_TAG", "initiated transaction screen");

        new Handler().postDelayed(() -> resumeIfBusy(context), delay);
    }

    private void setBusy(boolean value) {
        inProgress = value;
    }

    @Override
    public void startTransaction(TransactionRequest request, TransactionCallback callback, Context context) {
        // Rejection happens synchronously on the caller's thread and leaves the busy state and the
        // screen untouched.
        if (isBusy()) {
            ApprovedResult result = PaymentFactory.operationInProgressResult();
            callback.onError(result);
        } else {
            TerminalProvider.prepareScreen(context);

            runAfterDelay(() -> runTransaction(request, callback, context));
        }
    }

    @Override
    public void startRecovery(RecoveryRequest request, RecoveryCallback callback, Context context) {
        if (isBusy()) {
            ApprovedResult result = PaymentFactory.operationInProgressResult();
            callback.onError(result);
        } else {
            TerminalProvider.prepareScreen(context);

            runAfterDelay(() -> runRecovery(request, callback, context));
        }
    }
}
