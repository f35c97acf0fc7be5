/*
 * Drives one closing run as a chain of child activities, each started with its own request code: 1
 * locking check, 2 open receipts, 3 pre-calculation report, 4 cash count, 5 payment means, 6 memo
 * texts, 7 final report and 100 cashback. onActivityResult picks the next step. Result 1001 moves
 * forward, 1002 moves back where an earlier step exists, and other results cancel. Open receipts
 * are locked in onCreate, but the DaldaFen record is created only after step 2 succeeds, and every
 * step from 3 onward reads its id.
 */
package com.brideto.cashbox.view.closingruns;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import app.model.Setting;
import app.model.DaldaFen;
import app.core.pos.model.DisplayManager;
import app.core.pos.model.Licensing;
import app.model.SettingsMenuItem;
import app.model.AccessLevel;
import app.model.Printer;
import app.model.Receipt;
import app.model.User;
import app.core.pos.model.sync.SyncHelper;
import app.core.pos.model.cache.CacheHelper;
import app.core.commons.util.StatusMessage;

import com.brideto.cashbox.model.devices.printer.PrinterManager;
import app.devices.printing.ReceiptStatus;
import com.brideto.cashbox.model.fendatra.PrintForm_Multipurpose;
import com.brideto.cashbox.samposone.R;
import app.ui2.BaseActivity;
import app.ui2.ToastHelper;
import com.brideto.devicedriverlib.printer.PrintParameters;

import java.util.List;

public class DaldaFenStepBaseActivity extends BaseActivity {

    /**
     * Stays null until step 2 returns 1001 or a saved id is restored; later steps receive its id
     * through the closingID or daldaFenID extra.
     */
    private DaldaFen daldaFen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_closing_run_step_base);

        // Begun before the receipts below are locked, so the locking belongs to the sync unit that
        // a later SyncHelper.commit ends.
        SyncHelper.begin();
        // An id of -1 means no run existed when the state was saved, matching what
        // onSaveInstanceState writes.
        if (savedInstanceState != null && savedInstanceState.getLong("daldaFenID", -1) != -1) {
            // restore closing run from saved state
            daldaFen = DaldaFen.findDaldaFen(savedInstanceState.getLong("daldaFenID"));
        }

        // disallow changes in open receipts
        List<Receipt> openReceipts = Receipt.getOpenReceipts(false);
        // Open receipts stay locked for the whole run. cancelDaldaFen calls discard() on the
        // same query result, and completeDaldaFen calls it on the run's receipts.
        for(Receipt receipt : openReceipts) {
            receipt.setLocked(true);
        }

        // The chain always starts at step 1, including when the activity is recreated.
        openLockingStep();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("daldaFenID", (daldaFen != null) ? daldaFen.getId() : -1);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The cashback step ends the whole run as succeeded, whatever result it returns.
        if(requestCode == 100) {
            setResult(RESULT_OK);
            finish();
        }
        else {
            switch (requestCode) {
                case 1: // Prüfung der Sperrung abgeschlossen
                    if (resultCode == 1001) {
                        openReceiptsStep();
                    } else {
                        cancelDaldaFen();
                    }
                    break;

                case 2: // Prüfung auf offene Belege abgeschlossen
                    // The run exists only from here on. Every cancel before this point happens
                    // with daldaFen null.
                    if (resultCode == 1001) {
                        // closing run gets created here
                        createDaldaFen();
                        // Relies on the run created just above, because the next step is opened
                        // with its id.
                        openDetailsOrCashStep();
                    } else {
                        cancelDaldaFen();
                    }
                    break;

                case 3: // Prüfung der Summen abgeschlossen
                    if (resultCode == 1001) {
                        openCountCashStep();
                    } else {
                        cancelDaldaFen();
                    }
                    break;

                case 4: // Erfassen des Barbestandes abgeschlossen
                    if (resultCode == 1001) {
                        openPaymentStep();
                    } else if (resultCode == 1002) {
                        // A user without the simulation permission skipped the pre-calculation
                        // report in openDetailsOrCashStep, so going back from the cash count
                        // cancels the run for that user instead.
                        if (User.getLoggedIn().hasPermission(SettingsMenuItem.CLOSING_RUN_SIM, AccessLevel.ALLOWED)) {
                            openDetailsOrCashStep();
                        } else {
                            cancelDaldaFen();
                        }
                    } else {
                        cancelDaldaFen();
                    }
                    break;

                case 5: // Erfassen der Zahlungsmittel
                    if (resultCode == 1001) {
                        openMemoTextStep();
                    } else if (resultCode == 1002) {
                        // Going back from the payment means reopens the cash count, which kicks
                        // out the drawers again.
                        openCountCashStep();
                    } else {
                        cancelDaldaFen();
                    }
                    break;

                case 6: // Erfassen der Berichtstexte
                    if (resultCode == 1001) {
                        openDetailsStep();
                    } else if (resultCode == 1002) {
                        openPaymentStep();
                    } else {
                        cancelDaldaFen();
                    }
                    break;

                case 7: // Prüfung des Abschlussberichts
                    if (resultCode == 1002) {
                        openMemoTextStep();
                    } else if (resultCode == 1001) {
                        // Kassenabschluss durchführen
                        if (finalizeDaldaFen()) {
                            // When finalizeDaldaFen returns true, the cashback step starts. A
                            // false return has already shown its error, and the run is cancelled.
                            openCashbackStep();
                        } else {
                            cancelDaldaFen();
                        }
                    } else if (resultCode == 1003) {
                        // stay in the current step
                    } else {
                        cancelDaldaFen();
                    }
                    break;
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // Vorbedingungen, Makierungen/Belege, ...
    private void openLockingStep() {
        Intent intent = new Intent(this, ClosingPrerequisitesLockingActivity.class);
        // The request code passed here and in each open method below must match a case in
        // onActivityResult.
        startActivityForResult(intent, 1);
    }

    private void openReceiptsStep() {
        Intent intent = new Intent(this, ClosingPrerequisitesOpenReceiptsActivity.class);
        startActivityForResult(intent, 2);
    }

    private void createDaldaFen() {
        // Creates and stores a new run; the following steps receive its id.
        daldaFen = DaldaFen.createDaldaFen(false, -1);
        daldaFen.save();
    }

    private void openDetailsOrCashStep() {
        // Users with the simulation permission first see the report in mode 2; everyone else goes
        // straight to counting cash.
        if (User.getLoggedIn().hasPermission(SettingsMenuItem.CLOSING_RUN_SIM, AccessLevel.ALLOWED)) {
            Intent intent = new Intent(this, ClosingDetailsActivityHtml.class);
            intent.putExtra("closingID", daldaFen.getId());
            intent.putExtra("mode", 2); // pre-calculation
            startActivityForResult(intent, 3);
        } else {
            openCountCashStep();
        }
    }

    private void openCountCashStep() {
        // The driver of each connected printer kicks out its drawer every time this step opens,
        // including on return from step 5.
        for(Printer printer : Printer.getList()) {
            if(printer.isConnected()) {
                // open/kickout Money Drawer
                printer.getDriverInstance().kickoutDrawer(printer);
            }
        }

        Intent intent = new Intent(this, DaldaFenStepCountCashActivity.class);
        intent.putExtra("closingID", daldaFen.getId());
        startActivityForResult(intent, 4);
    }

    private void openPaymentStep() {
        Intent intent = new Intent(this, DaldaFenStepPaymentActivity.class);
        intent.putExtra("closingID", daldaFen.getId());

        startActivityForResult(intent, 5);
    }

    private void openMemoTextStep() {
        Intent intent = new Intent(this, DaldaFenStepMemoTextActivity.class);
        intent.putExtra("closingID", daldaFen.getId());

        startActivityForResult(intent, 6);
    }

    private void openDetailsStep() {
        Intent intent = new Intent(this, ClosingDetailsActivityHtml.class);
        intent.putExtra("closingID", daldaFen.getId());
        intent.putExtra("mode", 3); // final report
        startActivityForResult(intent, 7);
    }

    private void openCashbackStep() {
        Intent intent = new Intent(this, CashbackTransmitActivity.class);
        // This step receives the id under daldaFenID, while the other steps use closingID.
        intent.putExtra("daldaFenID", daldaFen.getId());
        startActivityForResult(intent, 100);
    }


    /**
     * daldaFen may still be null here, before step 2 has finished.
     */
    private void cancelDaldaFen() {
        if (daldaFen != null) {
            daldaFen.release();
            daldaFen = null;
        }

        // Each currently open receipt is discarded, including those locked in onCreate.
        List<Receipt> openReceipts = Receipt.getOpenReceipts(false);
        for (Receipt receipt : openReceipts) {
            receipt.discard();
        }

        ToastHelper.showMessageWithDuration(this, R.string.txt_closingCanceled, 900);
        setResult(RESULT_CANCELED);
        finish();
    }

    //////////////////////////////////////////////////////////////////////////////
    // Closing and Printing ...

    private boolean finalizeDaldaFen() {
        Log.d("Speedy", "DaldaFenStepBaseActivity.finalizeDaldaFen...");

        // When isLicensed reports false, the run is fully finalized here. Otherwise it is released
        // without finalizing, and a demo notice follows the success text.
        if (!Licensing.isLicensed(Licensing.Product.CASHBOX)) {
            // The final payment receipt is booked as paid in full. An error returns false, which
            // makes the caller cancel the run; a warning is only shown.
            Receipt receipt = daldaFen.getFinalPaymentReceipt();
            receipt.setPaidAmount(receipt.getTotal());
            StatusMessage statusMessage = receipt.checkStatus(ReceiptStatus.PAYED_READONLY);
            if (statusMessage.isError()) {
                ToastHelper.showMessage(this, statusMessage.getMessage());
                return false;
            }
            else {
                if (statusMessage.isWarning()) {
                    ToastHelper.showMessage(this, statusMessage.getMessage());
                }
            }

            // When the logged-in user's id is not -1, a created-by line with that user's name is
            // put in front of the memo.
            if(User.getLoggedIn().getId() != -1) {
                daldaFen.setMemo(
                        getString(R.string.lbl_createdBy).replace("$1", User.getLoggedIn().getUserName())
                                + "\n"
                                + daldaFen.getMemo());
            }

            Setting appendix = Setting.DALDAFEN_MEMOTEXT_APPENDIX;
            // A non-empty appendix template is rendered with the run as the print object, using
            // the printer with id -1, and added to the memo after a newline.
            if(appendix.getValue().length() > 0) {
                Printer printer = Printer.getById(-1L);
                PrintParameters printParams = new PrintParameters();
                printParams.put(PrintParameters.Key.OBJECT_CLOSING_RUN, daldaFen);
                String appendixText = new PrintForm_Multipurpose().print(printer, printParams, appendix.getValue());
                daldaFen.setMemo(daldaFen.getMemo() + "\n" + appendixText);
            }

            // An error from finalizing aborts with false; a warning is shown and the run goes on.
            StatusMessage status = daldaFen.finalizeDaldaFen();
            if(status.isError()) {
                ToastHelper.showStatus(this, status);
                return false;
            }
            else if(status.isWarning()) {
                ToastHelper.showStatus(this, status);
            }
            ToastHelper.showMessageTextWithDuration(this, getString(R.string.txt_closingSuccess).replace("$1", daldaFen.getNumber()), 2500);
                // completeDaldaFen runs about a second later on this thread's looper, after
                // onActivityResult has already started the cashback step.
                new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            completeDaldaFen();
                        }
                }, 1000);
            }
        else {
            ToastHelper.showMessageText(this, getString(R.string.txt_closingSuccess).replace("$1", daldaFen.getNumber()) + ". " + getString(R.string.txt_closingDemoInfo));
            // The demo path releases the run and commits at once; completeDaldaFen is not
            // scheduled, so nothing is printed.
            daldaFen.release();
            SyncHelper.commit();
        }
        // Reached in both branches. The new sync unit stays open until the commit at the end of
        // completeDaldaFen, or until a later step commits it.
        SyncHelper.begin();

        return true;
    }

    protected void completeDaldaFen() {
        // A printer problem is reported as a toast only when the printer status is persistent, and
        // it never stops the rest of this method.
        PrinterManager.printDaldaFen(daldaFen);
        if(PrinterManager.getStatus().isPersistent()) {
            ToastHelper.showMessage(this, PrinterManager.getStatus().getMessage());
        }

        // The final payment receipt is printed only when its total is non-zero; a total of 0.0
        // skips it.
        if (daldaFen.getFinalPaymentReceipt().getTotal() != 0.0) {
            PrinterManager.printReceipt(daldaFen.getFinalPaymentReceipt(), false);
            if(PrinterManager.getStatus().isPersistent()) {
                ToastHelper.showMessage(this, PrinterManager.getStatus().getMessage());
            }
        }

        List<Receipt> receipts = daldaFen.getReceipts();
        // Each receipt of the run is discarded, as cancelDaldaFen does for the open receipts.
        for(Receipt r : receipts) {
            r.discard();
        }


        DisplayManager.getInstance().refresh(false, false);
        // An email is sent automatically only in licensing mode 2, with a recipient configured and
        // auto-send on. A persistent result stays on screen; any other shows for 900 ms.
        if(Licensing.getMode(Licensing.Product.CASHBOX) == 2
                && Setting.DALDAFEN_SEND_EMAIL_ADDRESS.getValue().length() > 0
                && Setting.DALDAFEN_AUTO_SEND.getBoolean()) {
            StatusMessage sendResult = daldaFen.sendEmail(null);
            if(sendResult.isPersistent()) {
                ToastHelper.showStatus(this, sendResult);
            }
            else {
                ToastHelper.showStatusWithDuration(this, sendResult, 900);
            }
        }
        CacheHelper.clear();

        // Ends the sync unit begun at the end of finalizeDaldaFen.
        SyncHelper.commit();
    }

}
