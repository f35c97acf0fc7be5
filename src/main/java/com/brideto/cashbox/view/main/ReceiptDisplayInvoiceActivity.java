/*
 * Shows a receipt's invoice as HTML in a WebView, with an optional send action. Each layout change
 * of the WebView starts a background InvoiceLoader with the current width in dp. The loader
 * renders the printer's invoice print form for the receipt and converts it to HTML. Its callback
 * loads the HTML into the WebView and hides the progress bar. The send button runs a
 * ReceiptSendCommand bound to the same receipt, but only while the command's state is 0.
 */
package com.brideto.cashbox.view.main;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import app.core.AppLog;
import app.devices.printing.BaseAsyncTask;
import app.dialogs.BaseThemedActivity;
import app.model.ProtocolEntry;
import app.model.Printer;
import app.model.Receipt;
import app.ui2.ToastHelper;
import app.ui2.UiUtils;
import com.brideto.cashbox.model.devices.printer.PrintManager;
import com.brideto.cashbox.model.fendatra.PrintForm;
import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.printer.FormatHelperHTML;
import com.brideto.devicedriverlib.printer.PrintDataMap;
import command.Command;
import command.ReceiptSendCommand;

import java.util.List;

public class ReceiptDisplayInvoiceActivity extends BaseThemedActivity {
    private WebView webView;
    private View progressView;
    private final Command loader = new ReceiptSendCommand();

    /**
     * The success flag is ignored: whatever string arrives is loaded, including the empty string
     * returned on failure.
     */
    private void showInvoice(boolean success, String result) {
        if(webView != null) {
            webView.loadData(result, "text/html; charset=UTF-8", null);
            webView.reload();
        }
        progressView.setVisibility(View.GONE);
    }

    /**
     * Runs on every layout change, so each resize starts a new loader. The width is right minus
     * left in pixels, converted to dp.
     */
    private void renderLayout(long receiptID, View v, int left, int top, int right,
            int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        float widthDp = UiUtils.pxToDp(v.getContext(), (right - left));
        BaseAsyncTask task = new InvoiceLoader(widthDp, receiptID);
        task.addCallback((success, result) -> showInvoice(success, (String) result));
        task.execute();
    }
    
    private static class InvoiceLoader extends BaseAsyncTask<String> {
        private final float width;
        private final long receiptID;
        private final FormatHelperHTML formatHelper = new FormatHelperHTML();
        /**
         * Static, so renders from all loader instances run one at a time.
         */
        private static final Object lock = new Object();

        /**
         * Uses the first invoice printer for the payment method. With none available, a temporary
         * Printer is configured instead, with ProtocolEntry logging switched off around its setup.
         */
        private static Printer findPrinter(String paymentMethod) {
            List<Printer> tmpList = PrintManager.getInvoicePrinters(paymentMethod);
            Printer printer;
            if(tmpList.size() == 0) { // if no invoice printer is available, use a temporary one
                ProtocolEntry.disableLogging();
                printer = new Printer(9999999L);
                printer.setCopies(40);
                printer.setHeaderTextPrintEnabled(true);
                printer.setFooterTextPrintEnabled(true);
                ProtocolEntry.enableLogging();
            }
            else {
                printer = tmpList.get(0);
            }
            return printer;
        }

        /**
         * Returns an empty string when the receipt or printer id is -1, when the print form is
         * null, or when rendering throws.
         */
        protected String compute() {
            synchronized(lock) {
                String result = "";
                Receipt receipt = Receipt.findById(receiptID);
                Printer printer = findPrinter(receipt.getPaymentMethod());
                int copies = printer.getLineWidth();
                if(receipt.getId() == -1 || printer.getId() == -1) {
                    return result;
                }
                String print;
                try {
                    PrintForm printForm = printer.getInvoicePrintFormOrDefault().getPrintFormInstance();
                    if(printForm == null) {
                        AppLog.warnTagged("Speedy", "ReceiptDisplayInvoiceActivity.doInBackground: invoice print form is NULL! Cannot display invoice!");
                        return result;
                    }

                    ProtocolEntry.disableLogging();
                    // The cast applies before the division, so a width of 400.7 dp gives 400 / 11
                    // - 1 = 35.
                    int maxFontSize = (int)width / 11 - 1;
                    printer.setCopies(maxFontSize);
                    ProtocolEntry.enableLogging();

                    // A non-empty custom template on the printer takes priority over the print
                    // form's own template.
                    String template = printer.getInvoicePrintFormCustom();
                    if(template == null || template.length() == 0) {
                        template = printForm.getTemplate();
                    }
                    // Newlines are stripped and the $IsCopyPrint$ placeholder is blanked before
                    // rendering. Addon text 1 is always turned off for this display.
                    template = template.replace("\n", "");
                    template = template.replace("$IsCopyPrint$", "");
                    PrintDataMap printData = new PrintDataMap();
                    printData.put(PrintDataMap.PrintDataKey.OBJECT_RECEIPT, receipt);
                    printData.put(PrintDataMap.PrintDataKey.BOOL_PRINT_ADDONTEXT1, false);
                    print = printForm.print(printer, printData, template);
                    result = formatHelper.convertToHTML(printer, print, false, true);
                }
                catch(Exception e) {
                    AppLog.warnTagged("Speedy", "ReceiptDisplayInvoiceActivity.doInBackground failed with: " + e.getClass() + " " + e.getMessage());
                }
                // Runs after both success and a caught exception. The null-form return happens
                // before the printer was changed, so nothing needs restoring there.
                ProtocolEntry.disableLogging();
                printer.setCopies(copies);
                ProtocolEntry.enableLogging();
                return result;
            }
        }

        private InvoiceLoader(float width, long receiptID) {
            this.width = width;
            this.receiptID = receiptID;
        }
    }

    private void onCloseClick(View v) {
        finish();
    }

    private void onSendClick(View v) {
        // Clicks are ignored unless the send command is in state 0.
        if(loader.getState() == 0) {
            loader.execute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme overlay is skipped only on Android 8.0 (API 26).
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            super.enableThemeOverlay();
        }
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_receipt_displayinvoice);
        }
        catch(Exception e) { // WebView fails with Exception if no browser is installed
            ToastHelper.showMessageText(this, getString(R.string.txt_noBrowserInstalled) + "\n" + e.getClass() + " " + e.getMessage());
            finish();
            return;
        }
        webView = findViewById(R.id.webView);
        progressView = findViewById(R.id.progressBar);
        findViewById(R.id.closeBtn).setOnClickListener(this::onCloseClick);
        findViewById(R.id.sendBtn).setOnClickListener(this::onSendClick);
        if(webView != null) {
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setTextZoom(100);
        }
        else {
            ToastHelper.showMessage(this, R.string.txt_noBrowserInstalled);
            finish();
        }

        long receiptID = getIntent().getLongExtra("receiptID", -1);

        // The command is bound to this activity and the receipt before its state is checked. A
        // state other than 0 hides the send button from the start.
        loader.init(this, null);
        loader.setReceipt(Receipt.findById(receiptID));

        if(loader.getState() != 0) {
            findViewById(R.id.sendBtn).setVisibility(View.GONE);
        }

        // Nothing is rendered until the WebView is laid out. The progress bar stays visible until
        // the first render finishes.
        if(webView != null) {
            progressView.setVisibility(View.VISIBLE);
            webView.addOnLayoutChangeListener(
                    (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                            renderLayout(receiptID, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        }
    }
}
