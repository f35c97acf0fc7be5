/*
 * Lets an external order's confirmation status and scheduled time be edited locally and then sent
 * to its provider. The constructor loads the receipt, the provider data parsed from its context
 * JSON and its ReceiptConfirmation record, and seeds the working status and time. shiftTime and
 * setConfirmation change only those working values. confirmOrder compares them with the stored
 * record: if the lock is held and something changed, it saves them and hands the update to a
 * provider built from the order data, otherwise it reports the reason through the callback.
 */
package app.payment;

import com.brideto.cashbox.samposone.R;

import app.db.DbManager;
import app.externalorder.ExternalOrderData;
import app.externalorder.ExternalOrderProviderFactory;
import app.externalorder.ExternalOrderStatus;
import app.externalorder.ExternalOrderType;
import app.model.LockManager;
import app.model.Receipt;
import app.model.ReceiptConfirmation;
import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import app.util.Message;

import java.util.Objects;

import java.util.function.Consumer;

/**
 * Handles logic that concerns external orders.
 */
public class ExternalOrderController {
    private final Receipt receipt;
    private final ReceiptConfirmation order;

    private final ExternalOrderData externalOrderInfo;

    /**
     * Working values that reach the stored record only in confirmOrder.
     */
    private ExternalOrderStatus confirmation;
    private DateTime scheduledTime;

    /**
     * Construct a controller from the receipt id. This will load all relevant external order data.
     *
     * @param receiptId id of the receipt for which this controller is created.
     */
    public ExternalOrderController(long receiptId) {
        receipt = Receipt.findById(receiptId);
        // An id of -1 is taken as no receipt; externalOrderInfo then stays null, so getters that
        // read it must not be used on such a controller.
        if (receipt.getId() == -1) {
            externalOrderInfo = null;
            order = ReceiptConfirmation.getById(-1);
            confirmation = null;
            scheduledTime = null;
        } else {
            externalOrderInfo = ExternalOrderData.fromContextData(receipt.getContextJson());
            order = ReceiptConfirmation.getById(receipt.getId());
            confirmation = order.getConfirmationStatus();
            // The starting time is the confirmed time if there is one, else now when no requested
            // date is set, else the requested time.
            if (order.isConfirmed()) {
                scheduledTime = order.getConfirmedDateTime();
            } else if (isOffline()) {
                scheduledTime = DateTime.now();
            } else {
                scheduledTime = order.getRequestedDateTime();
            }
        }
    }

    /**
     * Check whether this may be an external order. This checks the presence of provider data in the
     * receipt's context.
     *
     * @param receipt to check
     * @return true if the receipt's context names an external order provider
     */
    public static boolean hasExternalOrder(Receipt receipt) {
        return ExternalOrderData.getProviderName(receipt.getContextJson()) != null;
    }

    public void acquireLock() {
        order.save(true);
    }

    /**
     * Moves the working time, so 18:00 shifted by -1 gives 17:00, and turns an unconfirmed working
     * status into CONFIRMED. Nothing changes when no time is set.
     */
    public void shiftTime(int hours) {
        if (null != scheduledTime) {
            scheduledTime = scheduledTime.plusHours(hours);
            if (confirmation == ExternalOrderStatus.UNCONFIRMED) {
                confirmation = ExternalOrderStatus.CONFIRMED;
            }
        }
    }

    public void setConfirmation(ExternalOrderStatus status) {
        confirmation = status;
    }

    public DateTime getScheduledTime() {
        if (scheduledTime == null) {
            return null;
        }
        return scheduledTime;
    }

    public String getMemo() {
        return receipt.getMemoText();
    }

    /**
     * Uses the external source id unless it is the empty string, in which case the internal id is
     * used.
     */
    public String getDisplayName() {
        return externalOrderInfo.providerSrcIdExt.isEmpty() ?
            externalOrderInfo.providerSrcIdInt :
            externalOrderInfo.providerSrcIdExt;
    }

    public ExternalOrderStatus getConfirmation() {
        return confirmation;
    }

    public ExternalOrderType getState() {
        return externalOrderInfo.orderType;
    }

    public String getReference() {
        return externalOrderInfo.paymentInfo;
    }

    public String getCode() {
        return externalOrderInfo.paymentMethod;
    }

    public DateTime getRemoteTime() {
        return order.getRequestedDateTime();
    }

    public boolean isOffline() {
        return order.isRequestedDateUnset();
    }

    public boolean isLinkedToReceipt() {
        return order.getId() == receipt.getId();
    }

    /**
     * Reads the stored status, not the working one, so a pending setConfirmation does not affect
     * the result.
     */
    public boolean needsConfirmation() {
        return canLock()
            && order.getConfirmationStatus() == ExternalOrderStatus.UNCONFIRMED
            && order.hasRequestedDate();
    }

    /**
     * Requires a changeable receipt, a record whose id matches the receipt, and the LOCK_GRANTED
     * lock state.
     */
    public boolean canLock() {
        return receipt.canBeChanged()
            && order.getId() == receipt.getId()
            && order.getChangeInfo() == LockManager.LockResult.LOCK_GRANTED;
    }

    public boolean isLockGranted() {
        return order.getChangeInfo() == LockManager.LockResult.LOCK_GRANTED;
    }

    public boolean isActive() {
        return order.hasRequestedDate();
    }

    public void releaseLock() {
        order.releaseLock();
    }

    public void confirmOrder(Consumer callback) {
        // Only confirm when the order is locked and something changed; otherwise report why not.
        Message result = Message.empty();
        ExternalOrderStatus activeConfirmation = order.getConfirmationStatus();
        DateTime activeScheduledTime = order.getConfirmedDateTime();
        // Changes are judged against the stored record. Status is compared with equals, so the
        // stored status must not be null, and time with Objects.equals, where two nulls match.
        // Stored CONFIRMED 18:00 against working CONFIRMED 19:00 counts as a change.
        boolean hasChanges = !activeConfirmation.equals(confirmation)
            || !Objects.equals(activeScheduledTime, scheduledTime);
        // A working status of UNCONFIRMED is never written or sent.
        if (canLock() && confirmation != ExternalOrderStatus.UNCONFIRMED && hasChanges) {
            order.setConfirmationStatus(confirmation);
            order.setConfirmedDateTime(scheduledTime);
            // The record holds the new values when the provider is called, and the previous stored
            // status travels separately as activeConfirmation.
            DbManager.postProcessData();

            // On this path the callback goes to the provider and is not called here.
            ExternalOrderProviderFactory.create(externalOrderInfo.provider)
                .updateStatus(receipt, order, externalOrderInfo, activeConfirmation, callback);
            return;
        }

        // Errors are checked in this order: no stored confirmation, then an unconfirmed working
        // status, then changes that could not be applied because the lock is missing. With no
        // changes, the empty message is sent.
        if (!order.isConfirmed()) {
            result = Message.newError().setText(R.string.txt_externalOrderNoTimeSet);
        } else if (confirmation == ExternalOrderStatus.UNCONFIRMED) {
            result = Message.newError().setText(R.string.txt_externalOrderNotConfirmed);
        } else if (hasChanges) {
            result = Message.newError().setText(R.string.lbl_confirmationNotAvailable);
        }
        // The callback may be null on this path.
        if (callback != null) {
            callback.accept(result);
        }
    }
}
