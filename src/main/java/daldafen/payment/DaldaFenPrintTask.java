/*
 * Lets the user save, email or share a DaldaFen as PDF output, or send it to a printer, and runs
 * that work as a BaseAsyncTask. show opens a ReportSendDialog, and its dismiss listener leads to
 * runAction. runAction reads the result code, prepares a wait dialog and starts a task that holds
 * either the PDF options or the chosen printer. compute first runs the export branch for
 * exportSpec.type, then prints if a printer is set and appends the device status to the message.
 * finishPrint shows that message as a toast and closes the wait dialog.
 */
package daldafen.payment;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import com.brideto.cashbox.model.devices.printer.PrinterDriverPDF.PrintConfig;
import com.brideto.cashbox.model.externalstorage.ShareFileProvider;
import com.brideto.cashbox.model.fendatra.PrintForm;
import com.brideto.cashbox.model.fendatra.PrintForm_DaldaFen;
import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.printer.PrintDataMap;
import com.brideto.devicedriverlib.printer.PrintDataMap.PrintDataKey;

import app.devices.printing.BaseAsyncTask;
import app.devices.printing.ContextManager;
import app.dialogs.ReportSendDialog;
import app.model.DaldaFen;
import app.model.Printer;
import app.network.NetworkEmail;
import app.ui2.DefaultActionDialog;
import app.ui2.ToastHelper;
import app.util.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DaldaFenPrintTask extends BaseAsyncTask {

    /**
     * The DaldaFen is stored under the OBJECT_CLOSING_RUN key so the dialog can use it; all
     * further work starts only when the dialog is dismissed.
     */
    public static void show(final Context parentContext, final DaldaFen daldaFen) {
        final PrintDataMap printData = new PrintDataMap();
        printData.put(PrintDataKey.OBJECT_CLOSING_RUN, daldaFen);

        final ReportSendDialog reportDialog = new ReportSendDialog(parentContext, printData);
        reportDialog.setOnDismissListener(dialog -> DaldaFenPrintTask.onDialogDismissed(parentContext, reportDialog, daldaFen, dialog));
        reportDialog.show();
    }

    /**
     * runAction sets at most one of exportSpec and printer and leaves the other null, and compute
     * uses that to decide what to do.
     */
    private final DaldaFen daldaFen;
    private final PrintConfig exportSpec;
    private final Printer printer;

    protected DaldaFenPrintTask(final DaldaFen daldaFen, final PrintConfig exportSpec, final Printer printer) {
        this.daldaFen = daldaFen;
        this.exportSpec = exportSpec;
        this.printer = printer;
    }

    private static void runAction(final Context parentContext, final ReportSendDialog reportDialog, final DaldaFen daldaFen) {
        // Only result code 1, which uses the PDF options, and code 2, which uses the selected
        // printer, start a task; any other code returns here with no output.
        if (reportDialog.getResultCode() != 1 && reportDialog.getResultCode() != 2) {
            return;
        }

        // The wait message defaults to the print label and is replaced for exports: type "file"
        // gives the save label, "share" gives the share label, and any other type, such as
        // "fixEmail", gives the sending-email label.
        int messageId = R.string.lbl_print;
        PrintConfig exportSpec = null;
        Printer printer = null;
        if (reportDialog.getResultCode() == 1) {
            exportSpec = reportDialog.getPdfOptions();

            if (exportSpec.type.equals("file")) {
                messageId = R.string.lbl_save;
            } else if (exportSpec.type.equals("share")) {
                messageId = R.string.lbl_share;
            } else {
                messageId = R.string.lbl_sendingEmail;
            }
        } else if (reportDialog.getResultCode() == 2) {
            printer = reportDialog.getSelectedPrinter();
        }

        final DefaultActionDialog waitDialog = new DefaultActionDialog(parentContext);
        waitDialog.showProgressBar(false);
        waitDialog.showSpinner(true);
        waitDialog.setTitle(R.string.lbl_wait);
        waitDialog.setMessageRes(messageId);

        final DaldaFenPrintTask printTask = new DaldaFenPrintTask(daldaFen, exportSpec, printer);
        // The result is cast to Message because compute returns one.
        printTask.addCallback((success, result) -> DaldaFenPrintTask.finishPrint(parentContext, waitDialog, success, (Message) result));
        // The wait dialog is asked to appear after 500 ms and is started before the task;
        // finishPrint dismisses it when the task reports back.
        waitDialog.showAfterDelay(500L);
        printTask.execute();
    }

    /**
     * Writes the attachments into the app cache directory, turns each non-null file into a share
     * URI by its file name, and returns the outcome of an email intent addressed to
     * exportSpec.recipient. Setting exportSpec.directory changes the caller's PrintConfig object
     * as well, so later uses of it see the cache path.
     */
    private static Message buildShareResult(final Context androidContext, final DaldaFen daldaFen, final PrintConfig exportSpec) {
        exportSpec.directory = androidContext.getCacheDir().getAbsolutePath();
        final List<File> files = daldaFen.getAttachments(exportSpec);

        final ArrayList<Uri> attachmentUris = new ArrayList<>();
        for (final File file : files) {
            // Null entries are skipped, so a file that was not produced does not stop the others
            // from being attached.
            if (file != null) {
                final Uri attachmentUri = ShareFileProvider.buildUri(androidContext, file.getName());
                attachmentUris.add(attachmentUri);
            }
        }

        return NetworkEmail.sendByIntent(androidContext, exportSpec.recipient, null,
                exportSpec.getSubject(), exportSpec.getText(), "", attachmentUris);
    }

    private static void onDialogDismissed(final Context parentContext, final ReportSendDialog reportDialog, final DaldaFen daldaFen, final DialogInterface dialog) {
        DaldaFenPrintTask.runAction(parentContext, reportDialog, daldaFen);
    }

    private static void finishPrint(final Context parentContext, final DefaultActionDialog waitDialog, final boolean success, final Message result) {
        // Problems are always shown; any other message is shown for 2500 ms, but only when its
        // text is non-empty.
        if (result.isProblem()) {
            ToastHelper.showStatus(parentContext, result);
        } else if (!result.getText().isEmpty()) {
            ToastHelper.showStatusWithDuration(parentContext, result, 2500);
        }
        waitDialog.dismiss();
    }

    @Override
    protected Message compute() {
        Message result = Message.newSuccess();

        // A DaldaFen whose id is -1 gets a not-allowed warning and is neither exported nor
        // printed.
        if (daldaFen.getId() == -1L) {
            result = Message.newWarning().setText(R.string.lbl_notAllowed);
        } else {
            if (exportSpec != null) {

                switch (exportSpec.type) {
                    case "file":
                        try {
                            final List<File> files = daldaFen.getAttachments(exportSpec);
                            // An empty list or any null entry counts as a failed write and is
                            // reported as an internal error; break leaves the switch before the
                            // success text is set.
                            if (files.isEmpty() || files.contains(null)) {
                                result = Message.newError().setText(R.string.txt_internalError);
                                break;
                            }
                            // The $1 placeholder in the saved-file text is replaced by the target
                            // directory.
                            result = Message.newSuccess().setText(ContextManager.getString(R.string.txt_fileSavedSuccess).replace("$1", exportSpec.directory));
                        } catch (final Exception e) {
                            // Any exception from writing becomes an error message built from the
                            // exception class and its message, so this branch does not throw out
                            // of compute.
                            result = Message.newError().setText(e.getClass() + " " + e.getMessage());
                        }
                        break;
                    case "fixEmail":
                        result = daldaFen.sendEmail(exportSpec);
                        break;
                    case "share":
                        result = buildShareResult(ContextManager.getContext(), daldaFen, exportSpec);
                        break;
                    // Unknown types leave result as the plain success created above.
                    default:
                        break;
                }
            }

            // Printing runs after the export switch: two newlines, then the printer name and the
            // driver status, are appended to whatever result holds at this point.
            if (this.printer != null) {
                final PrintForm printForm = new PrintForm_DaldaFen(null);
                final PrintDataMap printData = new PrintDataMap();
                printData.put(PrintDataKey.OBJECT_CLOSING_RUN, daldaFen);

                printer.getDriverInstance().writeData(printer, printData, printForm.print(printer, printData, ""));

                result.appendNewline().appendNewline().appendMessage(this.printer.getDeviceName() + "\n",
                        printer.getDriverInstance().getDeviceStatus(), false, false);
            }
        }
        return result;
    }
}
