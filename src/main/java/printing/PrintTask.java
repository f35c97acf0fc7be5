/*
 * Prints a report behind a progress spinner. startPrintWithParams builds the dialog, creates a
 * PrintTask and executes it. compute() calls PrintManager.printReport and returns PrintManager's
 * last status, and the registered callback shows that status as a toast after dismissing the
 * spinner.
 */
package printing;

import android.content.Context;

import app.devices.printing.BaseAsyncTask;
import app.receipts.Report;
import app.ui2.DefaultActionDialog;
import app.ui2.ToastHelper;
import app.util.Message;

import com.brideto.cashbox.model.devices.printer.PrintManager;
import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.printer.PrintDataMap;

public class PrintTask extends BaseAsyncTask {
    private final Report printerContext;
    private final PrintDataMap printParams;

    protected PrintTask(Report printerContext, PrintDataMap printParams) {
        this.printerContext = printerContext;
        this.printParams = printParams;
    }

    /**
     * Passes null parameters straight through. Unlike PdfPrintTask, no empty map is created, so
     * PrintManager receives null.
     */
    public static void startPrint(Context context, Report report) {
        PrintTask.startPrintWithParams(context, report, null);
    }

    public static void startPrintWithParams(Context context, Report printerContext, PrintDataMap printParams) {
        // The spinner is deferred by showAfterDelay(500L) and is always dismissed in
        // showPrintResult.
        DefaultActionDialog progressDialog = new DefaultActionDialog(context);
        progressDialog.showProgressBar(false);
        progressDialog.showSpinner(true);
        progressDialog.setTitle(R.string.lbl_wait);
        progressDialog.setMessageRes(R.string.lbl_print);

        PrintTask task = new PrintTask(printerContext, printParams);
        // The status is cast to Message because compute() returns one.
        task.addCallback((result, status) -> PrintTask.showPrintResult(progressDialog, context, result, (Message) status));
        progressDialog.showAfterDelay(500L);
        task.execute();
    }

    /**
     * Dismisses the spinner before any toast. A problem status uses duration 0 and any other
     * status uses duration 2500, and the toast is shown even when its text is empty.
     */
    private static void showPrintResult(DefaultActionDialog progressDialog, Context context, boolean result, Message status) {
        progressDialog.dismiss();
        if(status.isProblem()) {
            ToastHelper.showStatusWithDuration(context, status, 0);
        } else {
            ToastHelper.showStatusWithDuration(context, status, 2500);
        }
    }

    @Override
    protected Message compute() {
        // The status is read from PrintManager after the call returns, so it reports the most
        // recent print run there.
        PrintManager.printReport(printerContext, printParams);
        return PrintManager.getLastStatus();
    }
}
