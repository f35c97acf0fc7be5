/*
 * Sends a report to PDF output or to a printer. showPdfPrintWithParams puts the report into a
 * parameter map and opens a ReportSendDialog. When the dialog is dismissed, handleDialogResult
 * reads the user's choice, prepares a delayed spinner and executes a PdfPrintTask. Its compute()
 * generates the PDF or prints the report, and the registered callback, showPdfResult, shows the
 * returned status as a toast and closes the spinner.
 */
package printing;

import android.content.Context;

import app.devices.printing.BaseAsyncTask;
import app.dialogs.ReportSendDialog;
import app.model.Printer;
import app.receipts.Report;
import app.ui2.DefaultActionDialog;
import app.ui2.ToastHelper;
import app.util.Message;

import com.brideto.cashbox.model.devices.printer.PrinterDriverPDF;
import com.brideto.cashbox.model.devices.printer.PrintManager;
import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.printer.PrintDataMap;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public class PdfPrintTask extends BaseAsyncTask {
    private final Report printerContext;
    private final PrintDataMap printParams;
    private final PrinterDriverPDF.PrintConfig pdfOutput;
    private final Printer recipient;

    /**
     * handleDialogResult sets exactly one of pdfOutput and recipient, so compute() performs one
     * action per task.
     */
    protected PdfPrintTask(Report printerContext, PrintDataMap printParams, PrinterDriverPDF.PrintConfig pdfOutput, Printer recipient) {
        this.printerContext = printerContext;
        this.printParams = printParams;
        this.pdfOutput = pdfOutput;
        this.recipient = recipient;
    }


    /**
     * Same as showPdfPrintWithParams with no extra parameters; that method creates a fresh
     * PrintDataMap.
     */
    public static void showPdfPrint(Context context, Report printerContext) {
        PdfPrintTask.showPdfPrintWithParams(context, printerContext, null);
    }

    /**
     * Lombok rethrows any checked exception from this body without a throws clause.
     */
    @SneakyThrows
    public static void showPdfPrintWithParams(Context context, Report printerContext, PrintDataMap printParams) {
        // The report key goes into a new or cloned PrintDataMap, never through the caller's
        // printParams reference.
        PrintDataMap newPrintParams;
        if(printParams == null) {
            newPrintParams = new PrintDataMap();
        } else {
            newPrintParams = (PrintDataMap)printParams.clone();
        }
        newPrintParams.put(PrintDataMap.PrintDataKey.OBJECT_REPORT, printerContext);

        ReportSendDialog dialog = new ReportSendDialog(context, newPrintParams);
        // The user's choice is read only when the dialog is dismissed; the listener reuses the
        // same map that the dialog was given.
        dialog.setOnDismissListener(di -> PdfPrintTask.handleDialogResult(context, dialog, printerContext, newPrintParams));
        dialog.show();
    }


    private static void handleDialogResult(Context context, ReportSendDialog dialog, Report printerContext, PrintDataMap printParams) {
        PrinterDriverPDF.PrintConfig pdfOutput = null;
        Printer recipient = null;
        final int actionStrId;

        // result code 1: PDF output chosen, 2: printer chosen, anything else: cancelled
        if(dialog.getResultCode() == 1) {
            pdfOutput = dialog.getPdfOptions();
            if(pdfOutput.type.equals("file")) {
                actionStrId = R.string.lbl_save;
            } else if(pdfOutput.type.equals("share")) {
                actionStrId = R.string.lbl_share;
            } else {
                // Any type other than "file" or "share" falls through to the email label.
                actionStrId = R.string.lbl_sendingEmail;
            }
        } else if(dialog.getResultCode() == 2) {
            recipient = dialog.getSelectedPrinter();
            actionStrId = R.string.lbl_print;
        } else {
            // Cancelled: no task runs and no progress dialog is created.
            return;
        }


        DefaultActionDialog progressDialog = new DefaultActionDialog(context);
        progressDialog.showProgressBar(false);
        progressDialog.showSpinner(true);
        progressDialog.setTitle(R.string.lbl_wait);
        progressDialog.setMessageRes(actionStrId);

        PdfPrintTask task = new PdfPrintTask(printerContext, printParams, pdfOutput, recipient);
        task.addCallback((result, status) -> PdfPrintTask.showPdfResult(context, progressDialog, result, (Message) status));
        // showAfterDelay(500L) defers the spinner, and showPdfResult dismisses it in every
        // outcome.
        progressDialog.showAfterDelay(500L);
        task.execute();
    }

    private static void showPdfResult(Context context, DefaultActionDialog progressDialog, boolean result, Message status) {
        // A problem status gets the default toast; otherwise a toast with duration 2500 appears
        // only when the status text is non-empty.
        if(status.isProblem()) {
            ToastHelper.showStatus(context, status);
        } else {
            if (!status.getText().isEmpty()) {
                ToastHelper.showStatusWithDuration(context, status, 2500);
            }
        }
        progressDialog.dismiss();
    }


    @Override
    protected Message compute() {
        Message invokerStatus = Message.empty();

        // PDF stuff
        if(pdfOutput != null) {
            // If both outputs were set, the printer status below would replace this one.
            invokerStatus = printerContext.generatePdf(pdfOutput, printParams);
        }

        // print stuff
        if(recipient != null) {
            // printReportOnPrinters takes a list, so the one chosen printer is wrapped in a new
            // list.
            List<Printer> printers = new ArrayList<>();
            printers.add(recipient);
            PrintManager.printReportOnPrinters(printerContext, printParams, printers);
            // The status comes from PrintManager after the call, not from the call's return value.
            invokerStatus = PrintManager.getLastStatus();
        }

        return invokerStatus;
    }
}
