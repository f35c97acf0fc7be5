/*
 * Decides whether a cancel reason must be picked and shows one of two dialogs that report back
 * through ReasonCallback. isCancelReasonEnabled gates the reason picker on the configured reason
 * texts, the edition feature level and the licensed version. The picker lists each nonblank line
 * of the configured texts, while the warning dialog offers only confirm or cancel. Both dialogs
 * read their outcome in the dismiss listener, and the callback gets an empty reason whenever
 * nothing is confirmed.
 */
package app.payment;

import android.content.Context;
import android.content.DialogInterface;

import com.brideto.cashbox.samposone.R;

import app.model.LicenseManager;

import app.core.AppLog;

import java.util.ArrayList;
import java.util.List;

import app.dialogs.TextDrawableAdapter;
import app.dialogs.SelectionDialog;

import app.devices.printing.ReceiptStatus;

import app.model.Setting;

import app.ui2.ActionDialog;

public abstract class CancelReasonDialogs {
    /**
     * True only when the reason setting is non-empty, the edition feature level is 2 or 3 and the
     * licence is at least VERSION_3_4; for example level 1 with reasons set gives false. The
     * length check is on the untrimmed text.
     */
    public static boolean isCancelReasonEnabled() {
        int editionLevel = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
        return Setting.CANCEL_REASON_TEXTS.getValue().length() > 0
            && (editionLevel == 3 || editionLevel == 2)
            && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_4);
    }

    public static void showCancelReasonSelection(Context context, ReceiptStatus receiptStatus, ReasonCallback callback) {
        SelectionDialog dialog = new SelectionDialog(context);
        dialog.setAutoSelectSingleFlag(false);
        dialog.setMultiSelect(false);
        // OPEN receipts get the instant-cancel title; every other status gets the general cancel
        // title.
        if (receiptStatus == ReceiptStatus.OPEN) {
            dialog.setTitle(context.getString(R.string.lbl_receiptCancelInstant));
        } else {
            dialog.setTitle(context.getString(R.string.lbl_receiptCancel));
        }
        dialog.setMessageText(context.getString(R.string.txt_receiptCancelWarning) + " " +  context.getString(R.string.txt_receiptCancelSelectReason));
        dialog.setSelectButtonsVisible(false);
        dialog.setCloseVisible(true);
        dialog.setCloseText(R.string.lbl_cancel);

        // The trimmed text is split on newlines and empty lines are dropped, so "A\n\nB" lists A
        // and B; lines are not trimmed one by one. When the trimmed text is empty, no adapter is
        // set.
        String reasonTexts = Setting.CANCEL_REASON_TEXTS.getValue().trim();
        if (!reasonTexts.isEmpty()) {
            List<String> cancelReasons = new ArrayList<>();
            for (String cur : reasonTexts.split("\n")) {
                if (!cur.isEmpty()) {
                    cancelReasons.add(cur);
                }
            }
            TextDrawableAdapter adapter = new TextDrawableAdapter(context, cancelReasons);
            dialog.setAdapter(adapter);
        }
        // The outcome is read on dismissal, so both a selection and the close button end up in
        // handleReasonDismiss.
        dialog.setOnDismissListener(di -> handleReasonDismiss(dialog, callback, di));
        dialog.show();
    }

    private static void handleReasonDismiss(SelectionDialog dialog, ReasonCallback callback, DialogInterface di) {
        // Result code 2 counts as a selection; any other code reports false with an empty reason.
        if (dialog.getResultCode() == 2) {
            Object reasonTextObj = dialog.getSelectedItem();
            // A selected item that is null or not a String is logged and reported as not
            // confirmed.
            if (reasonTextObj instanceof String) {
                callback.onReasonSelected(true, (String) reasonTextObj);
            } else {
                AppLog.error("Procedure_SelectCancelReason.showCancelReasonSelection: reasonText is null or not a string.");
                callback.onReasonSelected(false, "");
            }
        } else {
            callback.onReasonSelected(false, "");
        }
    }

    public static void showCancelWarning(Context context, ReasonCallback callback) {
        ActionDialog dialog = new ActionDialog(context);
        dialog.showOkButton(false);
        dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
        dialog.setActionButtonTextRes(R.string.lbl_receiptCancelling);
        dialog.setMessageRes(R.string.txt_receiptCancelWarning);
        dialog.setMessageTextSize(18);
        dialog.setOnDismissListener(di -> handleWarningDismiss(callback, dialog, di));
        dialog.show();
    }

    private static void handleWarningDismiss(ReasonCallback callback, ActionDialog actionDialog, DialogInterface dialog) {
        // Only result code 3 confirms; the reason is always empty because this dialog offers no
        // reasons.
        callback.onReasonSelected(actionDialog.getResultCode() == 3, "");
    }

    /**
     * The reason is "" whenever confirmed is false, and also after a confirmed warning dialog.
     */
    public interface ReasonCallback {
        void onReasonSelected(boolean confirmed, String reason);
    }
}
