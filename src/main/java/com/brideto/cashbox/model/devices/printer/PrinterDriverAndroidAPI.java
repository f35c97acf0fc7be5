/*
 * Printer driver that prints receipt text through the Android print framework. writeData starts
 * HelperActivity with the text and the line width. The activity converts size tags, justifies the
 * text to that width and hands a PdfPrintAdapter to the PrintManager. The adapter renders the text
 * to PDF in onLayout, copies it to the print service's output in onWrite, and in onFinish releases
 * the renderer and finishes the activity, so the activity lives as long as the print job. The
 * drawer and status methods do nothing.
 */
package com.brideto.cashbox.model.devices.printer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.DevicePrinter;
import com.brideto.devicedriverlib.printer.PrintContext;
import com.brideto.devicedriverlib.printer.PrintDataMap;
import com.brideto.devicedriverlib.printform.PrintFormBase;

import app.core.AppLog;

import app.model.Setting;

import app.util.Message;

import app.devices.printing.ContextManager;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import app.pdf.PdfFileHelper;

public class PrinterDriverAndroidAPI extends DeviceDriver implements DevicePrinter {
    public PrinterDriverAndroidAPI(String address) {
        super(address);
    }

    @Override
    public void writeData(PrintContext context, PrintDataMap dataMap, String data) {
        writeData(context, dataMap, data, true);
    }

    /**
     * Clears the device status and returns once the activity has been started, so the result of
     * the print job is not reported back here.
     */
    public void writeData(PrintContext context, PrintDataMap dataMap, String data, boolean drawerKick) {
        deviceStatus = Message.empty();

        Intent intent = new Intent(ContextManager.getContext(), HelperActivity.class);
        intent.putExtra("data", data);
        intent.putExtra("paperWidth", context.getLineWidth());

        ContextManager.getContext().startActivity(intent);
    }

    @Override
    public void checkDeviceStatus(PrintContext printContext) {

    }

    /**
     * Always reports the drawer as closed.
     */
    @Override
    public boolean isDrawerOpen(PrintContext printContext) {
        return false;
    }

    @Override
    public void kickoutDrawer(PrintContext printContext) {

    }

    public static class HelperActivity extends android.app.Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Leaves at once when the Android print model is not available, so no print dialog
            // appears.
            if (!PrinterDriverModel.ANDROID_API.isAvailable()) {
                finish();
                return;
            }

            // Uses a width of 40 when the extra is missing.
            final int paperWidth = getIntent().getIntExtra("paperWidth", 40);
            final String data = getIntent().getStringExtra("data");
            final String jobName = Setting.CASHBOX_NAME.getValue();
            // Null or empty text finishes the activity without starting a job.
            if (data != null && !data.isEmpty()) {
                try {
                    // Tags are converted before justification, so justify works on the converted
                    // text.
                    final String formattedData = PrintFormBase.justify(convertSizeTags(data), paperWidth);
                    PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                    PrintDocumentAdapter adapter = new PdfPrintAdapter(formattedData, paperWidth, this);
                    // Null attributes let the print dialog start from its own defaults.
                    PrintAttributes attribs = null;
                    printManager.print(jobName, adapter, attribs);
                } catch (Exception e) {
                    AppLog.errorThrowable("PrinterDriverAndroidAPI.HelperActivity.onCreate: starting print job failed.", e);
                    finish();
                }
            } else {
                finish();
            }
        }


        /* PrintForm-Tags in PdfPrintForm-Tags konvertieren  */
        public static String convertSizeTags(String text) {
            text = text.replace("<size21>", "<size11><bold>").replace("</size21>", "</bold></size11>");
            text = text.replace("<size31>", "<size11><bold>").replace("</size31>", "</bold></size11>");
            text = text.replace("<size32>", "<size22><bold>").replace("</size32>", "</bold></size22>");
            text = text.replace("<size23>", "<size33><bold>").replace("</size23>", "</bold></size33>");
            text = text.replace("<size13>", "<size33><bold>").replace("</size13>", "</bold></size33>");
            text = text.replace("<size12>", "<size22><bold>").replace("</size12>", "</bold></size22>");
            return text;
        }
    }

    private static class PdfPrintAdapter extends PrintDocumentAdapter {

        private final String data;
        private final int paperWidth;
        /**
         * A weak reference keeps the adapter, which the print framework holds, from keeping a
         * finished activity alive. onLayout treats a cleared reference as cancellation.
         */
        private final WeakReference activityRef;
        /**
         * Created in onLayout and read in onWrite, so onWrite depends on an earlier successful
         * layout.
         */
        private PdfFileHelper pdfWriter;

        public PdfPrintAdapter(String data, int paperWidth, Activity activity) {
            this.data = data;
            this.paperWidth = paperWidth;
            this.activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback layoutResultCallback, Bundle bundle) {
            Activity activity = (Activity) activityRef.get();

            if (cancellationSignal.isCanceled() || activity == null) {
                layoutResultCallback.onLayoutCancelled();
                return;
            }

            // The framework may call onLayout again, for example when the print attributes change,
            // so the previous renderer is closed before a new one renders.
            if (pdfWriter != null) {
                pdfWriter.close();
            }
            pdfWriter = new PdfFileHelper(activity.getApplicationContext());

            // Footer template with localized words around the two placeholders, which are passed
            // to render unchanged.
            final String pageNumberTag = activity.getString(R.string.lbl_page)
                + " $CurrPageNumber$ "
                + activity.getString(R.string.lbl_of)
                + " $TotalPageNumber$";

            try {
                pdfWriter.render(null, this.data, pageNumberTag, this.paperWidth);
            } catch (Exception e) {
                AppLog.errorThrowable("PrinterDriverAndroidAPI.PdfPrintDocumentAdapter.onLayout: writePdf failed.", e);
                layoutResultCallback.onLayoutFailed("PDF generation failed");
                return;
            }

            // A document without pages is reported as a failed layout.
            if (pdfWriter.getPageCount() > 0) {
                PrintDocumentInfo pdi = new PrintDocumentInfo.Builder("output.pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(pdfWriter.getPageCount())
                    .build();

                // Passing true reports that the layout changed, so the framework requests the
                // content again through onWrite.
                layoutResultCallback.onLayoutFinished(pdi, true);
            } else {
                AppLog.warn("PrinterDriverAndroidAPI.PdfPrintDocumentAdapter.onLayout: page number is 0!");
                layoutResultCallback.onLayoutFailed("Page count is zero.");
            }
        }

        @Override
        public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback resultCallback) {
            FileDescriptor fd = destination.getFileDescriptor();

            try (FileOutputStream fos = new FileOutputStream(fd)) {
                // Writes the whole rendered document whatever pages were requested, and reports
                // the requested ranges as written.
                pdfWriter.saveToStream(fos);
                resultCallback.onWriteFinished(pageRanges);
            } catch (IOException e) {
                AppLog.warnThrowable("PrinterDriverAndroidAPI.PdfPrintDocumentAdapter.onWrite: writing file failed.", e);
                resultCallback.onWriteFailed("Could not write document to file.");
            }
        }

        @Override
        public void onFinish() {
            // Releases the renderer and finishes HelperActivity, which ends the activity started
            // by writeData.
            super.onFinish();

            if (pdfWriter != null) {
                pdfWriter.close();
                pdfWriter = null;
            }

            Activity activity = (Activity) activityRef.get();
            if (activity != null) {
                activity.finish();
            }
        }

    }

}
