/*
 * Reassigns receipts from one user to another. execute opens SwitchUserDialog and ends the command
 * when the dialog is dismissed. The dialog works on either the current receipt or all open
 * receipts of a chosen source user, and rebuilds that list through loadReceipts whenever a radio
 * button or user selection changes. On OK, performUserSwitch checks and saves the list and, when
 * server sync is configured, waits for receipt locks by registering syncListener, which reruns
 * switchUserInternal after each successful sync. switchUserInternal reassigns and removes each
 * ready receipt, and it dismisses the dialog once the list is empty.
 */
package command;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import app.core.AppLog;
import app.db.DbManager;
import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.model.AccessLevel;
import app.model.RecordType;
import app.model.LicenseManager;
import app.model.LockManager;
import app.model.Receipt;
import app.model.SettingsMenuItem;
import app.model.User;
import app.ui2.ActionDialog;
import app.ui2.ImmersiveDialog;
import app.ui2.ToastHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReceiptSwitchUserCommand extends Command {


  @Override
  public void execute() {
    notifyStart();
    SwitchUserDialog dialog = new SwitchUserDialog(activity, getReceipt());
    dialog.show();

    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(final DialogInterface arg0) {
        notifyDone();
      }
    });
  }


  /**
   * Returns 0 only when the logged-in user may change receipts, may select other users' receipts,
   * and has an id other than -1; otherwise it returns 1.
   */
  @Override
  public int getState() {
    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT, AccessLevel.CHANGE)) {
      return 1;
    }
    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT_SELECT_FOREIGN, AccessLevel.ALLOWED)) {
      return 1;
    }
    if (User.getLoggedIn().getId() == -1L) {
      return 1;
    }
    return 0;
  }


  /**
   * Not applicable when user management is missing from a license of version 3.6 or later, or when
   * the edition feature level is 3.
   */
  @Override
  public boolean isApplicable() {
    if (!LicenseManager.hasFeature(LicenseManager.Feature.USER_MANAGEMENT)
        && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_6)) {
      return false;
    }
    if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 3) {
      return false;
    }
    return true;
  }


  /**
   * receipts is the working list that switchUserInternal shrinks as receipts are handled.
   * switchedCount and skippedCount build up across sync rounds until loadReceipts resets them.
   */
  private static class SwitchUserDialog extends ImmersiveDialog {
    private Activity                   activity      = null;
    private Receipt                    receipt       = null;
    private List                       receipts      = null;

    private RadioButton                currentReceiptRadio;
    private RadioButton                userReceiptsRadio;
    private SelectionButtonWithLabel   userFromButton;
    private SelectionButtonWithLabel   userToButton;
    private TextView                   infoText;
    private ButtonWithScaledImage      okButton;
    private ButtonWithScaledImage      cancelButton;
    private ActionDialog               lockDialog    = null;
    private int                        switchedCount = 0;
    private int                        skippedCount  = 0;

    /**
     * Registered only while waiting for receipt locks. Each successful sync retries
     * switchUserInternal, and the listener is removed once the list is empty or lockDialog closes
     * with result code 4.
     */
    private ServiceSyncHelper.OnSyncFinishedListener syncListener = new ServiceSyncHelper.OnSyncFinishedListener() {
      @Override
      public void onSyncPhaseChanged(final ServiceSyncHelper.SyncPhase phase) {
        if (phase == ServiceSyncHelper.SyncPhase.E_SYNC_FINISHED_SUCCESS) {
          AppLog.debugTagged("Speedy", "Command_ReceiptSwitchUser.syncStatusListener: trigger performUserSwitchInternal ...");
          switchUserInternal();
        }
      }
    };


    /**
     * Both user pickers list all users and start on the logged-in user; the mode chosen below may
     * then replace the source user.
     */
    public SwitchUserDialog(final Activity activity, final Receipt currentReceipt) {
      super(activity);
      this.activity = activity;
      this.receipt = currentReceipt;

      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.fragment_receipt_switch_user_dialog);

      currentReceiptRadio = (RadioButton) findViewById(R.id.currentReceiptOnlyRadio);
      userReceiptsRadio = (RadioButton) findViewById(R.id.userReceiptsRadio);
      userFromButton = (SelectionButtonWithLabel) findViewById(R.id.userFromSelectionBtn);
      userToButton = (SelectionButtonWithLabel) findViewById(R.id.userToSelectionBtn);
      infoText = (TextView) findViewById(R.id.infoTextView);

      okButton = (ButtonWithScaledImage) findViewById(R.id.okBtn);
      cancelButton = (ButtonWithScaledImage) findViewById(R.id.cancelBtn);

      // fill member lists
      userFromButton.setEntities(RecordType.USER, User.getAll(), User.findById(-1L));
      userToButton.setEntities(RecordType.USER, User.getAll(), User.findById(-1L));
      userFromButton.setSelectedEntity(User.getLoggedIn(), true);
      userToButton.setSelectedEntity(User.getLoggedIn(), true);

      // With a saved receipt the dialog starts in single-receipt mode, and the hidden source
      // picker holds that receipt's changed-by user. Without one, single-receipt mode is disabled
      // and the user-receipts mode is shown with the source picker visible.
      if ((currentReceipt != null) && (currentReceipt.getId() != -1L)) {
        // for an existing receipt, use the changed-by user information from the receipt
        currentReceiptRadio.setEnabled(true);
        currentReceiptRadio.setChecked(true);

        userFromButton.setVisibility(View.GONE);
        infoText.setVisibility(View.GONE);
        userFromButton.setSelectedEntity(currentReceipt.getChangedUser(), true);
      } else {
        currentReceiptRadio.setEnabled(false);
        userReceiptsRadio.setChecked(true);

        userFromButton.setVisibility(View.VISIBLE);
        infoText.setVisibility(View.VISIBLE);
        userFromButton.setSelectedEntity(User.getLoggedIn(), true);
      }

      // Switching back to the current receipt resets the source user to the receipt's changed-by
      // user, which feeds the same-user test in loadReceipts.
      currentReceiptRadio.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          userFromButton.setSelectedEntity(currentReceipt.getChangedUser(), true);
          userFromButton.setVisibility(View.GONE);
          infoText.setVisibility(View.GONE);
          loadReceipts();
        }
      });

      userReceiptsRadio.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          userFromButton.setSelectedEntity(User.getLoggedIn(), true);
          userFromButton.setVisibility(View.VISIBLE);
          infoText.setVisibility(View.VISIBLE);
          loadReceipts();
        }
      });

      // Choosing a source user moves the dialog into user-receipts mode before the list is
      // reloaded.
      userFromButton.setOnSelectionChangedListener(new SelectionButtonWithLabel.SelectionChangedListener() {
        @Override
        public void onSelectionChanged(List l) {
          userReceiptsRadio.setChecked(true);
          loadReceipts();
        }

        @Override
        public void onSelectionCleared() {
        }
      });

      userToButton.setOnSelectionChangedListener(new SelectionButtonWithLabel.SelectionChangedListener() {
        @Override
        public void onSelectionChanged(List l) {
          loadReceipts();
        }

        @Override
        public void onSelectionCleared() {
        }
      });

      okButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          performUserSwitch();
        }
      });

      cancelButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          ToastHelper.showMessageWithDuration(activity, R.string.lbl_canceled, 900);
          dismiss();
        }
      });

      // Initial load, so the info text and the OK button already match the starting mode.
      loadReceipts();
    }


    /**
     * Checks run in this order before anything is saved: the target must be a real user (id not
     * -1), the list must be non-empty, and no receipt may be closed. One closed receipt aborts the
     * whole switch and the toast names its number.
     */
    private void performUserSwitch() {
      if ((userToButton.getSelectedEntity(false) == null) || (userToButton.getSelectedEntity(false).getId() == -1L)) {
        // something is missing, leave and do not change
        AppLog.errorTagged("Speedy", "Command_ReceiptSwitchUser.performUserSwitch: no valid target user! Do nothing!");
        return;
      }

      if ((receipts == null) || (receipts.size() == 0)) {
        AppLog.debugTagged("Speedy", "Command_ReceiptSwitchUser.performUserSwitch: no receipts! Do nothing!");
        ToastHelper.showMessageWithDuration(activity, R.string.lbl_canceled, 900);
        dismiss();
        return;
      }

      // a closed receipt blocks the switch
      for (Iterator iterator = receipts.iterator(); iterator.hasNext();) {
        Receipt receipt = (Receipt) iterator.next();
        if (receipt.isClosed()) {

          String message = ContextManager.getString(R.string.lbl_receiptActionNotPossible).replace("$1", receipt.getReceiptNumber());
          ToastHelper.showMessageTextWithDuration(activity, message, 900);

          dismiss();
          return;
        }
      }

      // save all receipts
      for (Iterator iterator = receipts.iterator(); iterator.hasNext();) {
        Receipt receipt = (Receipt) iterator.next();
        receipt.save(true);
      }

      // with server sync, every open receipt must hold a granted lock
      boolean receiptsAreLocked = true;
      // Without sync, receiptsAreLocked stays true and the switch runs at once; switchUserInternal
      // then drops open receipts that lack a granted lock. With sync, one open receipt without
      // LOCK_GRANTED is enough to wait.
      if (ServiceSyncHelper.canSync()) {
        AppLog.debugTagged("Speedy", "Command_ReceiptSwitchUser.performUserSwitch: server sync is configured. Check receipt locks ....");
        for (Iterator iterator = receipts.iterator(); iterator.hasNext();) {
          Receipt receipt = (Receipt) iterator.next();
          if (receipt.getStatusValue() == ReceiptStatus.OPEN && receipt.getChangeInfo() != LockManager.LockResult.LOCK_GRANTED) {
            receiptsAreLocked = false;
            AppLog.debugTagged("Speedy", "Command_ReceiptSwitchUser.performUserSwitch: open receipt " + receipt.getReceiptNumber()
            + " is not locked yet. Wait for server sync...");
            break;
          }
        }
      }

      if (receiptsAreLocked) {
        AppLog.debugTagged("Speedy", "Command_ReceiptSwitchUser.performUserSwitch: no need to wait for server roundtrip. Switch user...");
        switchUserInternal();
      } else {
        // When the sync limit is reached only a toast appears, and the dialog stays open with
        // nothing switched.
        if (ServiceSyncHelper.getSyncState().hasLimitReached()) {
          // not possible to sync, as sync is overloaded, show error
          ToastHelper.showMessageWithDuration(activity, R.string.txt_servicesSyncOverload, 2500);
        } else {
          AppLog.debugTagged("Speedy", "Command_ReceiptSwitchUser.performUserSwitch: wait for server sync...");
          // wait for next server-roundtrip
          lockDialog = new ActionDialog(activity);
          lockDialog.showSpinner(true);
          lockDialog.setMessageRes(R.string.lbl_lockRequested);
          lockDialog.setBackKeyDismisses(true);
          lockDialog.setNeutralButtonTextRes(R.string.lbl_cancel);
          lockDialog.show();
          lockDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              if (lockDialog.getResultCode() == 4) {
                ServiceSyncHelper.removeOnSyncFinishedListener(activity, syncListener);
                ToastHelper.showMessageWithDuration(activity, R.string.lbl_canceled, 900);
              }
            }
          });
          // From here each successful sync calls switchUserInternal, which handles only receipts
          // that are ready at that moment.
          ServiceSyncHelper.setOnSyncFinishedListener(activity, syncListener);
        }
      }
    }


    /**
     * A receipt is switched when it is not closed and is either not open or holds a granted lock.
     * Its changed user is set only if it differs, its lock is released unless it is the dialog's
     * own current receipt, and it leaves the list. Other receipts stay for the next sync when sync
     * is possible; otherwise they are counted as skipped and dropped. Example: 3 receipts without
     * sync, one of them open without a lock, gives switchedCount 2, skippedCount 1 and an empty
     * list, so the dialog closes.
     */
    private void switchUserInternal() {
      // receipts that are not closed and are either not open or locked by us get the new user
      for (Iterator iterator = receipts.iterator(); iterator.hasNext();) {
        Receipt receipt = (Receipt) iterator.next();
        if (!receipt.isClosed() && (receipt.getStatusValue() != ReceiptStatus.OPEN || receipt.getChangeInfo() == LockManager.LockResult.LOCK_GRANTED)) {
          AppLog.debugTagged("Speedy", "Command_ReceiptSwitchUser.performUserSwitchInternal: change user of receipt " + receipt.getReceiptNumber());
          if (receipt.getChangedUserId() != userToButton.getSelectedEntity(true).getId()) {
            receipt.setChangedUser(userToButton.getSelectedEntity(true).getId());
          }
          if (receipt != this.receipt) {
            receipt.releaseLock();
          }
          switchedCount++;
          iterator.remove();
        } else {
          if (ServiceSyncHelper.canSync()) {
            // keep the receipt for the next server roundtrip
            AppLog.infoTagged("Speedy", "Command_ReceiptSwitchUser.performUserSwitchInternal: skip receipt " + receipt.getReceiptNumber()
            + ". Wait for next server roundtrip...");
          } else {
            // without server sync this receipt will never get a lock, skip
            AppLog.infoTagged("Speedy", "Command_ReceiptSwitchUser.performUserSwitchInternal: remove receipt " + receipt.getReceiptNumber()
            + ". It will never get a lock, because sync is disabled!");
            skippedCount++;
            iterator.remove();
          }
        }
      }

      DbManager.postProcessData();
      updateInfoText();
      // While receipts still wait for locks the dialog stays open, so the next successful sync
      // retries only those receipts.
      if (receipts.size() == 0) {
        // if all are changed or none, leave!
        ServiceSyncHelper.removeOnSyncFinishedListener(activity, syncListener);
        if (lockDialog != null) {
          lockDialog.dismiss();
        }

        // The success text fills $1 with the switched count, $2 with the source label and $3 with
        // the target label; the error text then adds the skipped count. Without skips the toast
        // lasts 2500 ms; with skips it uses showMessageText.
        String message = "";
        if (switchedCount > 0) {
          message = "";
          message += ContextManager.getString(R.string.lbl_receiptSwitchUserSuccess).replace("$1", Integer.toString(switchedCount)).replace("$2",
              userFromButton.getSelectedEntity(true).getLabel()).replace("$3", userToButton.getSelectedEntity(true).getLabel());
        }
        if (skippedCount > 0) {
          message += ContextManager.getString(R.string.lbl_receiptSwitchUserError).replace("$1", Integer.toString(skippedCount));
        }
        if (skippedCount == 0) {
          ToastHelper.showMessageTextWithDuration(activity, message, 2500);
        } else {
          ToastHelper.showMessageText(activity, message);
        }

        dismiss();
      }
    }


    /**
     * Shows the count followed by a comma-separated list such as "#12, #13 (short customer
     * label)", where customers appear through getShortLabel(12). An empty list shows only the
     * count, and a null list clears the text.
     */
    private void updateInfoText() {
      if (receipts == null) {
        infoText.setText("");
      } else {

        if (receipts.size() == 0) {
          infoText.setText(receipts.size() + " " + ContextManager.getString(R.string.lbl_receipts));
        } else {
          String receiptNumbers = "";
          for (Iterator iterator = receipts.iterator(); iterator.hasNext();) {
            Receipt receipt = (Receipt) iterator.next();
            receiptNumbers += ((receiptNumbers.length() > 0) ? ", " : "") + "#" + receipt.getReceiptNumber()
                + ((receipt.getCustomerId() != -1L) ? " (" + receipt.getCustomer().getShortLabel(12) + ")" : "");
          }
          infoText.setText(receipts.size() + " " + ContextManager.getString(R.string.lbl_receipts) + ": " + receiptNumbers);
        }
      }
    }


    /**
     * Single-receipt mode clears the list and holds only the current receipt, while user mode
     * replaces the list with Receipt.findOpenByUser for the source user. Both counters reset here.
     * OK is hidden when source and target are the same user or no receipts were found.
     */
    private void loadReceipts() {
      if (receipts == null) {
        receipts = new ArrayList();
      }

      if (currentReceiptRadio.isChecked()) {
        receipts.clear();
        receipts.add(receipt);
      } else {
        receipts = Receipt.findOpenByUser(userFromButton.getSelectedEntity(false).getId());
      }

      switchedCount = 0;
      skippedCount = 0;

      updateInfoText();
      if ((userFromButton.getSelectedEntity(false).getId() == userToButton.getSelectedEntity(false).getId()) || (receipts.size() == 0)) {
        okButton.setVisibility(View.INVISIBLE);
      } else {
        okButton.setVisibility(View.VISIBLE);
      }
    }
  }
}
