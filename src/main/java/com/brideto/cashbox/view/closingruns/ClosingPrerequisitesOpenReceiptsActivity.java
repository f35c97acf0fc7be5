/*
 * Lists the receipts still open before a closing run and lets the user settle them in one of three
 * ways: pay them all as cash, cancel them all (optionally adding a reason to their comments), or
 * move on and leave them open. refreshReceiptsList runs on every resume and after each bulk
 * action. On the first load it also tries to mark some open receipts as paid. Whenever the list
 * comes out empty it calls onRightBtnClick, which finishes with result 1001 at once. The left
 * button returns 1002, which DaldaFenStepBaseActivity, when it started this as step 2, treats as
 * cancelling the run.
 */
package com.brideto.cashbox.view.closingruns;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.model.Setting;
import app.model.RecordType;
import app.core.pos.model.Licensing;
import app.model.ProtocolEntry;
import app.model.Receipt;
import app.core.pos.model.ReceiptItem;
import app.core.pos.model.sync.SyncHelper;
import app.core.pos.model.selection.ReceiptSelection;
import app.core.commons.util.StatusMessage;

import app.devices.printing.DateInterval;
import app.devices.printing.ReceiptStatus;
import com.brideto.cashbox.samposone.R;
import app.ui2.BaseActivity;
import com.brideto.cashbox.view.general.ReasonSelectDialog;
import com.brideto.cashbox.view.main.ReasonItemListener;
import com.brideto.cashbox.view.main.ReceiptListAdapter;
import com.brideto.commonslib.view.ActivityResultCallback;
import app.ui2.DefaultActionDialog;
import com.brideto.commonslib.view.ToastMsgActivity;
import app.ui2.ToastHelper;

import java.util.List;

/**
 * procedure to get prerequisites for closing
 * 1. check for open receipts, offer cancellation
 */
public class ClosingPrerequisitesOpenReceiptsActivity extends BaseActivity {

    private ListView receiptsList;
    private TextView explanationText;
    private Button rightButton;
    private Button forwardReceiptsButton;

    /**
     * Limits the automatic payment pass in refreshReceiptsList to the first refresh of this
     * instance. onResume refreshes again each time the activity comes back to the front, and those
     * later refreshes only rebuild the list.
     */
    private boolean firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_closing_run_step_prereq_openreceipts);

        rightButton = (Button) findViewById(R.id.rightButton);

        forwardReceiptsButton = (Button) findViewById(R.id.forwardReceiptsBtn);
        explanationText = (TextView) findViewById(R.id.explanationTextView);
        receiptsList = (ListView) findViewById(R.id.receiptsListView);

        // The forward button is shown only when the cashbox licensing mode is 2; onRightBtnClick
        // reaches the same forward logic either way.
        if (Licensing.getMode(Licensing.Product.CASHBOX) == 2) {
            forwardReceiptsButton.setVisibility(View.VISIBLE);
        }
        else {
            forwardReceiptsButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshReceiptsList();
    }

    public void onLeftBtnClick(View sender) {
        // DaldaFenStepBaseActivity handles any result other than 1001 for this step by cancelling
        // the run.
        setResult(1002, new Intent());
        finish();
    }

    public void onRightBtnClick(View sender) {
        onOpenReceiptsForwardBtnClick(sender);
    }

    public void onOpenReceiptsCashBtnClick(View sender){
        // The warning activity carries the continue label on its negative button and the cancel
        // label on its positive one; the receipts are settled only when it reports result code
        // 1002.
        Intent intent = new Intent(this, ToastMsgActivity.class);
        intent.putExtra("messageID", R.string.txt_closingOpenReceiptsCashWarning);
        intent.putExtra("negativeButtonLabel", R.string.lbl_continue);
        intent.putExtra("positiveButtonLabel", R.string.lbl_cancel);

        hideProgress();
        startActivityWithCallback(new ActivityResultCallback() {

            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {
                if (resultCode == 1002) {
                    // Start and end entries bracket the bulk payment in the protocol, and the
                    // finished entry is written even when the loop stopped early.
                    ProtocolEntry.insert3(RecordType.NONE, -1,"", getString(R.string.lbl_closing) + ": "
                            + getString(R.string.lbl_closingOpenReceiptsCash) + "...");
                    // Each receipt is booked as fully paid with nothing handed over, then moved to
                    // PAYED_READONLY. The first error shows its status, hides the right button and
                    // stops the loop. Receipts before it stay paid and are committed below; later
                    // ones are left as they were.
                    for (Receipt receipt : Receipt.getAll()) {
                        receipt.setRemark("");
                        receipt.setPaidAmount(receipt.getTotal());
                        receipt.setGivenAmount(0.0);
                        StatusMessage result = receipt.checkStatus(ReceiptStatus.PAYED_READONLY);
                        if (result != null && result.isError()) {
                            hideProgress();
                            ToastHelper.showStatus(ClosingPrerequisitesOpenReceiptsActivity.this, result);
                            rightButton.setVisibility(View.INVISIBLE);
                            break;
                        }
                    }
                    // Commits whatever status changes were made, whether or not the loop broke.
                    SyncHelper.commit();
                    ProtocolEntry.insert3(RecordType.NONE, -1,"", getString(R.string.lbl_closing) + ": "
                            + getString(R.string.lbl_closingOpenReceiptsCash)
                            + ". " + getString(R.string.lbl_finished));
                    // Reloading recounts the list; if nothing is left open, the refresh forwards
                    // immediately.
                    refreshReceiptsList();
                }
            }
        });
        startActivityForResult(intent, 999);
    }

    /**
     * Cancels the receipts from Receipt.getAll in turn and stops at the first one whose change to
     * CANCELED reports an error, then commits and refreshes the same way as the cash path.
     */
    private void cancelOpenReceipts(String strReason) {
        ProtocolEntry.insert3(RecordType.NONE, -1,"", getString(R.string.lbl_closing) + ": "
                + getString(R.string.lbl_closingOpenReceiptsCancel) + "...");
        for (Receipt receipt : Receipt.getAll()) {
            // A non-empty reason is put in front of the receipt comment and of each still-OPEN
            // item's comment, separated by a newline: reason "Left" and comment "Table 4" give
            // "Left\nTable 4". A null reason from the plain confirm dialog leaves the comments
            // untouched.
            if (strReason != null && strReason.length() > 0) {
                receipt.setComment(strReason + "\n" + receipt.getComment());
                for (ReceiptItem item : receipt.getItems()) {
                    if (item.getStatus() == ReceiptStatus.OPEN) {
                        item.setComment(strReason + "\n" + item.getComment());
                    }
                }
            }
            StatusMessage result = receipt.checkStatus(ReceiptStatus.CANCELED);
            if (result != null && result.isError()) {
                hideProgress();
                ToastHelper.showStatus(ClosingPrerequisitesOpenReceiptsActivity.this, result);
                rightButton.setVisibility(View.INVISIBLE);
                break;
            }
        }
        SyncHelper.commit();
        ProtocolEntry.insert3(RecordType.NONE, -1,"", getString(R.string.lbl_closing) + ": "
                + getString(R.string.lbl_closingOpenReceiptsCancel)
                + ". " + getString(R.string.lbl_finished));
        refreshReceiptsList();
    }

    public void onOpenReceiptsCancelBtnClick(View sender){
        // The reason list is shown only when cancel reason texts are configured, the licensing
        // mode is 2 and the license supports version 3.4; otherwise a plain confirm dialog cancels
        // without a reason.
        if (Setting.CANCEL_REASON_TEXTS.getValue().length() > 0
                && Licensing.getMode(Licensing.Product.CASHBOX) == 2
                && Licensing.getInfo().supports(Licensing.Version.VERSION_3_4)) {
            ReasonSelectDialog dialog = new ReasonSelectDialog(this);
            dialog.setCancelableByUser(false);
            dialog.setTitle( R.string.lbl_closingOpenReceiptsCancel);
            dialog.setMessage(getString(R.string.txt_closingOpenReceiptsCancelWarning) + " " + getString(R.string.txt_receiptCancelSelectReason));
            dialog.setInputVisible(false);
            dialog.setListEnabled(true);
            dialog.setNegativeButton( R.string.lbl_cancel);
            dialog.setOnSelectListener(new ReasonItemListener(this));
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog1) {
                    // 2: a reason was selected from the list
                    if(dialog.getResult() == 2) {
                        // Only a list selection (result 2) with non-empty text cancels; closing
                        // the dialog any other way leaves the receipts open.
                        String strReason = (String) dialog.getListAdapter().getItem(dialog.getSelectedPosition());
                        if(strReason != null && strReason.length() > 0) {
                            cancelOpenReceipts(strReason);
                        }
                    }
                }
            });
            dialog.show();
        }
        else {
            DefaultActionDialog dialog = new DefaultActionDialog(this);
            dialog.setTitle( R.string.lbl_closingOpenReceiptsCancel);
            dialog.setCancelable(false);
            dialog.setActionButtonTextRes(R.string.lbl_receiptCancelling);
            dialog.setNeutralButtonTextRes( R.string.lbl_cancel);
            dialog.setMessageRes(R.string.txt_closingOpenReceiptsCancelWarning);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog1) {
                    // 3: positive button
                    if (dialog.getResultCode() == 3) {
                        // No reason is passed, so cancelOpenReceipts changes no comments.
                        cancelOpenReceipts(null);
                    }
                }
            });
            dialog.show();
        }
    }

    public void onOpenReceiptsForwardBtnClick(View sender){
        // The count comes from the adapter set by the last refresh, so it matches the number shown
        // in the explanation text.
        int count = receiptsList.getCount();
        if(count > 0) {
            DefaultActionDialog dialog = new DefaultActionDialog(this);
            // The $1 placeholder in the warning title is replaced with the count; for example, 3
            // open receipts turn "$1" into "3".
            dialog.setMessage(getString(R.string.txt_closingOpenReceiptsWarningTitle).replace("$1", Integer.toString(count)));
            dialog.setTitleIconRes(R.drawable.warning56);
            dialog.setMessageRes(R.string.txt_closingOpenReceiptsForwardWarning);
            dialog.setActionButtonTextRes(R.string.lbl_continue);
            dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog1) {
                    // 3: positive button
                    if (dialog.getResultCode() == 3) {
                        Intent intent = new Intent();
                        // 1001 tells the base activity to create the run and go on, leaving the
                        // listed receipts open.
                        setResult(1001, intent);
                        finish();
                    }
                }
            });
            dialog.show();
        }
        else {
            // With an empty list there is nothing to warn about, so the step finishes without a
            // dialog; refreshReceiptsList relies on this path when it finds no entries.
            Intent intent = new Intent();
            setResult(1001, intent);
            finish();
        }
    }

    private void refreshReceiptsList() {
        ReceiptSelection selection = new ReceiptSelection();
        selection.configure(true, false, false, false, false, DateInterval.ALL, null, true, false, null);
        selection.load();
        if (firstLoad) {
            firstLoad = false;
            rightButton.setVisibility(View.VISIBLE);
            List<ReceiptSelection.Entry> entries = selection.getEntries();

            for (ReceiptSelection.Entry entry : entries) {

                boolean baskAsksForPaymentType = false;
                // Only OPEN entries with flag 0 or type 10 to 13 are paid automatically. An open
                // entry with flag 1 and type 5, for example, stays in the list for the user to
                // handle.
                if (entry.status == ReceiptStatus.OPEN.getCode()) {
                    if (entry.flag == 0
                            || entry.type == 10
                            || entry.type == 11
                            || entry.type == 12
                            || entry.type == 13
                            ) {
                        baskAsksForPaymentType = true;
                    }
                    else {
                        baskAsksForPaymentType = false;
                    }
                    if (baskAsksForPaymentType) {
                        // The entry holds only summary fields, so the full receipt is loaded by id
                        // to change its status.
                        Receipt openReceipt = Receipt.getById(entry.id);
                        StatusMessage result = openReceipt.checkStatus(ReceiptStatus.PAYED_READONLY);
                        if (result != null && result.isError()) {
                            ToastHelper.showStatus(ClosingPrerequisitesOpenReceiptsActivity.this, result);
                            rightButton.setVisibility(View.INVISIBLE);
                            break;
                        }
                    }
                }
            }

            // After the pass the changes are committed and the selection is reloaded, so the list
            // built below reflects them.
            if (entries.size() > 0) {
                SyncHelper.commit();
                selection.load();
            }
        }

        ReceiptListAdapter adapter = new ReceiptListAdapter(this);
        adapter.setSelection(selection);

        receiptsList.setAdapter(adapter);
        int count = adapter.getCount();

        explanationText.setText(getString(R.string.txt_closingOpenReceiptsWarningTitle).replace("$1", Integer.toString(count)));
        // An empty list forwards through onRightBtnClick and finishes the activity. While entries
        // remain, the right button stays hidden, so moving on needs the forward button or an
        // emptied list.
        if (count == 0) {
            rightButton.setVisibility(View.VISIBLE);
            onRightBtnClick(null);
        }
        else {
            rightButton.setVisibility(View.INVISIBLE);
        }
    }
}
