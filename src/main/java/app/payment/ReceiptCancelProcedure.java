/*
 * Cancels a single receipt position after a permission check and one or two user prompts, then
 * reports the outcome through CancelCallback. cancelReceipt chooses the path. When a password is
 * required, the password prompt comes first and the reason or warning dialog follows. Otherwise
 * only that dialog is shown. Both paths reach buildCancelResult when the user confirms, which
 * renames the position with the reason, marks it CANCELED, clears its snapshots and persists the
 * changes with DbManager.postProcessData.
 */
package app.payment;

import android.content.Context;

import com.brideto.cashbox.samposone.R;

import app.db.DbManager;
import app.devices.printing.AppContext;
import app.devices.printing.ReceiptStatus;
import app.model.AccessLevel;
import app.model.SettingsMenuItem;
import app.model.Printer;
import app.model.ReceiptPosition;
import app.ui2.BaseActivity;
import app.util.Message;

public abstract class ReceiptCancelProcedure {
  public interface CancelCallback {
    void accept(CancelResult result);
  }

  /**
   * Outcome handed to CancelCallback. Every caller in this class fills receiptNo from getReceiptId
   * and receiptVersion from the position's own getId.
   */
  public static class CancelResult {
    public final long receiptNo;
    public final long receiptVersion;
    public final Message result;

    public CancelResult(long receiptNo, long receiptVersion, Message result) {
      this.receiptNo = receiptNo;
      this.receiptVersion = receiptVersion;
      this.result = result;
    }
  }
  
  /**
   * Without RECEIPT_CANCEL permission on RECEIPT_POS the method returns silently and
   * cancelCallback is never called.
   */
  public static void cancelReceipt(final BaseActivity activity, final AppContext appContext, final ReceiptPosition positionToCancel, final CancelCallback cancelCallback) {
    if(appContext.getSettings().hasPermission(SettingsMenuItem.RECEIPT_POS, AccessLevel.RECEIPT_CANCEL)) {
      if(PasswordPrompt.isPasswordRequired()) {
        PasswordPrompt.confirmReceiptCancel(activity, 5, confirmed -> confirmCancelPrompt(appContext, positionToCancel, cancelCallback, confirmed));
      }
      else {
        promptCancelConfirm(appContext, positionToCancel, (confirmed, reason) -> finishCancelDirect(appContext, positionToCancel, cancelCallback, confirmed, reason));
      }
    }
  }

  /**
   * A declined dialog is still reported through the callback, as a plain Message.newSuccess() with
   * the receipt and position ids, and the position is left unchanged. Only a confirmation cancels
   * it. finishCancel behaves the same way.
   */
  private static void finishCancelDirect(AppContext appContext, ReceiptPosition positionToCancel, CancelCallback cancelCallback, boolean confirmed, String reason) {
    if(confirmed) {
      cancelCallback.accept(buildCancelResult(appContext, positionToCancel, reason));
    }
    else {
      cancelCallback.accept(new CancelResult(positionToCancel.getReceiptId(), positionToCancel.getId(), Message.newSuccess()));
    }
  }

  /**
   * Runs after the password prompt. When the password is not confirmed nothing further happens and
   * cancelCallback is not invoked.
   */
  private static void confirmCancelPrompt(AppContext appContext, ReceiptPosition positionToCancel, CancelCallback cancelCallback, boolean confirmed) {
    if(confirmed) {
      promptCancelConfirm(appContext, positionToCancel, (reasonConfirmed, reason) -> finishCancel(appContext, positionToCancel, cancelCallback, reasonConfirmed, reason));
    }
  }

  private static void finishCancel(AppContext appContext, ReceiptPosition positionToCancel, CancelCallback cancelCallback, boolean confirmed, String reason) {
    if (confirmed) {
      cancelCallback.accept(buildCancelResult(appContext, positionToCancel, reason));
    } else {
      cancelCallback.accept(new CancelResult(positionToCancel.getReceiptId(), positionToCancel.getId(), Message.newSuccess()));
    }
  }

  /**
   * Public, so it can be reached without the prompts. If the position is invalid or the permission
   * is missing, it returns an internal-error warning without touching the position. reason must
   * not be null, since isEmpty is called on it.
   */
  public static CancelResult buildCancelResult(AppContext appContext, ReceiptPosition positionToCancel, String reason) {
    // double-check
    Message result;
    if(!positionToCancel.isValid() || !appContext.getSettings().hasPermission(SettingsMenuItem.RECEIPT_POS, AccessLevel.RECEIPT_CANCEL)) {
      result = Message.newWarning().setText(R.string.txt_internalError);
    }
    else {
      // A non-empty reason is placed in front of the short position text, on its own line: reason
      // "Damaged" and short text "Cola" give "Damaged", a line break, then "Cola". If renaming
      // fails, that error is returned at once, before the status change and before
      // postProcessData.
      if(!reason.isEmpty()) {
        Message reasonResult = ReceiptPositionUtils.setPositionName(positionToCancel, reason+"\n"+positionToCancel.getPosTextShort());
        if(reasonResult.isError()) {
          return new CancelResult(positionToCancel.getReceiptId(), positionToCancel.getId(), reasonResult);
        }
      }

      // Applies when no active printer prints voucher cancellations and vouchers or deposit
      // vouchers of this position were already printed. In that case the success text gets an
      // extra note about deleting printed items. Otherwise the plain canceled text is used. Both
      // branches set CANCELED and clear snapshots.
      if(!Printer.getActive().stream().anyMatch(printer -> printer.isVoucherCancelationPrintEnabled())
         && (positionToCancel.getVoucherPrintedQuantity() > 0.0 || positionToCancel.getDepositVoucherPrintedQuantityValue() > 0.0)) {
        String message = appContext.getString(R.string.txt_receiptPosCanceled);
        if (positionToCancel.getVoucherPrintedQuantity() > 0.0 || positionToCancel.getDepositVoucherPrintedQuantityValue() > 0.0) {
          message += ".\n\n" + appContext.getString(R.string.txt_receiptPosDeletePrinted);
        }
        ReceiptPositionUtils.changeStatus(positionToCancel, ReceiptStatus.CANCELED);
        positionToCancel.clearSnapshots();
        result = Message.newSuccess().setText(message);
      }
      else {
        ReceiptPositionUtils.changeStatus(positionToCancel, ReceiptStatus.CANCELED);
        positionToCancel.clearSnapshots();
        result = Message.newSuccess().setText(R.string.txt_receiptPosCanceled);
      }
      // Persists the status and name changes for either branch. The early error return above skips
      // this step.
      DbManager.postProcessData();
    }
    return new CancelResult(positionToCancel.getReceiptId(), positionToCancel.getId(), result);
  }


  /**
   * When cancel reasons are enabled, shows the reason selection, fed with the parent receipt's
   * status. Otherwise shows a plain warning. Both report (confirmed, reason) to cancelCallback.
   */
  public static void promptCancelConfirm(Context context, ReceiptPosition item, CancelReasonDialogs.ReasonCallback cancelCallback) {
    if (CancelReasonDialogs.isCancelReasonEnabled()) {
      CancelReasonDialogs.showCancelReasonSelection(context, item.getReceipt().getStatus(), cancelCallback);
    } else {
      CancelReasonDialogs.showCancelWarning(context, cancelCallback);
    }
  }

}
