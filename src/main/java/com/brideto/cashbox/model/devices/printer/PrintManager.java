/*
 * Sends receipts, closing runs, reports, product info, vouchers and test pages to the configured
 * printers. Each job is built as a PrintDataMap plus a template-driven PrintForm, and the rendered
 * text goes to the printer's driver. Receipt entry points first pick printers by payment method
 * through getInvoicePrinters. They then either print directly or start PrinterSelectionActivity
 * when several invoice printers qualify under the right license. Print methods replace the shared
 * static lastStatus and add each printer's device status to it, so callers read getLastStatus
 * right after a call. Receipt printing is refused unless the receipt's change lock is granted or
 * the lock check is switched off.
 */
package com.brideto.cashbox.model.devices.printer;

import android.content.Context;
import android.content.Intent;

import app.core.AppLog;
import app.db.DbManager;
import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.model.ProtocolEntry;
import app.model.DaldaFen;
import app.model.LicenseManager;
import app.model.LockManager;
import app.model.PaymentMethod;
import app.model.Printer;
import app.model.Product;
import app.model.Receipt;
import app.model.RecordType;
import app.model.Setting;
import app.receipts.Report;
import app.util.Message;

import com.brideto.cashbox.model.devices.digitalreceipt.DigitalReceiptManager;
import com.brideto.cashbox.model.fendatra.PrintForm;
import com.brideto.cashbox.model.fendatra.PrintFormType;
import com.brideto.cashbox.model.fendatra.PrintForm_DaldaFen;
import com.brideto.cashbox.model.fendatra.PrintForm_DepositVoucher;
import com.brideto.cashbox.model.fendatra.PrintForm_Multipurpose;
import com.brideto.cashbox.model.fendatra.PrintForm_ProductInfo;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.main.PrinterSelectionActivity;
import com.brideto.devicedriverlib.printer.PrintDataMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class PrintManager {
    /**
     * Outcome of the most recent print call across all methods. Print methods start a fresh
     * message here and add one block per printer, holding the device name and driver status.
     */
    private static Message lastStatus = Message.newSuccess();


    /**
     * Returns active printers with invoice or invoice-copy printing on whose payment-method list
     * is empty or holds a method labelled exactly name. A null or empty name falls back to the
     * cash method's label. Example: a printer limited to "Card" is dropped for "Cash", while a
     * printer with no methods is kept. Logs a warning and returns an empty list when nothing
     * matches.
     */
    public static List getInvoicePrinters(String name) {
        List printers = new ArrayList();
        if (name == null || name.length() == 0) {
            name = PaymentMethod.getCashMethod().getLabel();
        }
        Iterator it = Printer.getActive().iterator();
        while (it.hasNext()) {
            Printer printer = (Printer) it.next();
            if (printer.isInvoicePrintEnabled() || printer.isInvoiceCopyPrintEnabled()) {
                List paymentMethods = printer.getPaymentMethods();
                // An empty payment-method list means the printer serves every payment method.
                if (paymentMethods.size() <= 0) {
                    printers.add(printer);
                } else {
                    boolean found = false;
                    Iterator methodIterator = paymentMethods.iterator();
                    while (methodIterator.hasNext()) {
                        // The label match is exact and case-sensitive, and the loop keeps scanning
                        // after a hit.
                        if (((PaymentMethod) methodIterator.next()).getLabel().equals(name)) {
                            found = true;
                        }
                    }
                    if (found) {
                        printers.add(printer);
                    }
                }
            }
        }
        if (printers.size() == 0) {
            AppLog.warnTagged("Speedy", "PrintManager.getInvoicePrinters: no printer found for paymentMethod '" + name + "'");
        }
        return printers;
    }

    public static Message getLastStatus() {
        return lastStatus;
    }

    /**
     * Returns the first drawer-enabled active printer, in Printer.getActive() order, whose payment
     * methods are empty or include name. Returns null when none qualifies, and uses the same
     * cash-label fallback as getInvoicePrinters.
     */
    public static Printer getDrawerPrinter(String name) {
        if (name == null || name.length() == 0) {
            name = PaymentMethod.getCashMethod().getLabel();
        }
        Iterator it = Printer.getActive().iterator();
        while (it.hasNext()) {
            Printer printer = (Printer) it.next();
            if (printer.isDrawerEnabled()) {
                List paymentMethods = printer.getPaymentMethods();
                if (paymentMethods.size() > 0) {
                    boolean found = false;
                    Iterator methodIterator = paymentMethods.iterator();
                    while (methodIterator.hasNext()) {
                        if (((PaymentMethod) methodIterator.next()).getLabel().equals(name)) {
                            found = true;
                        }
                    }
                    // The printer is limited to other payment methods, so the next candidate is
                    // tried.
                    if (!found) {
                        continue;
                    }
                }
                return printer;
            }
        }
        return null;
    }

    /**
     * Counts only printers with original invoice printing on, so copy-only printers never trigger
     * the selection screen. Example: one invoice printer plus one copy-only printer gives a count
     * of 1, and the add-on text goes to both. The user is asked only for edition 2 licensed at
     * version 3.5 or later with two or more enabled printers.
     */
    public static void printAddonText(Context context, Receipt receipt) {
        List invoicePrinters = getInvoicePrinters(receipt.getPaymentMethod());
        List enabledPrinters = new ArrayList();
        Iterator it = invoicePrinters.iterator();
        while (it.hasNext()) {
            Printer printer = (Printer) it.next();
            if (printer.isInvoicePrintEnabled()) {
                enabledPrinters.add(printer);
            }
        }
        if (enabledPrinters.size() <= 1) {
            // Prints to the whole matching list, copy-only printers included.
            printAddonTextToPrinters(receipt, invoicePrinters);
        } else if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) != 2 || !LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_5)) {
            printAddonTextToPrinters(receipt, invoicePrinters);
        } else {
            // let the user choose among several invoice printers
            Intent intent = new Intent(context, PrinterSelectionActivity.class);
            // The selection activity receives only the receipt id and flags, and reloads the
            // receipt itself.
            intent.putExtra("receiptID", receipt.getId());
            intent.putExtra("printInvoice", false);
            intent.putExtra("printAddonText", true);
            context.startActivity(intent);
        }
    }

    /**
     * Prints the ADDON_TEXT setting for a saved receipt (id not -1) on each given printer. An
     * unsaved or null receipt returns quietly with a success status. A denied lock sets a warning
     * and prints nothing. An empty setting also prints nothing and skips postProcessData.
     */
    public static void printAddonTextToPrinters(Receipt receipt, List<Printer> printers) {
        lastStatus = Message.newSuccess();
        if (receipt != null && receipt.getId() != -1L) {
            LockManager.LockResult changeInfo = receipt.getChangeInfo();
            if (changeInfo != LockManager.LockResult.LOCK_GRANTED) {
                lastStatus = Message.newWarning().setText(R.string.lbl_lockDenied);
                AppLog.warnTagged("Speedy", "PrintManager.printAddonText: receipt " + receipt.getId() + " not locked. Refuse printing");
                return;
            }
            String addonText = Setting.ADDON_TEXT.getValue();
            if (addonText != null && addonText.length() != 0) {
                // The "<default>" marker is replaced by the localized default add-on text.
                if (addonText.equals("<default>")) {
                    addonText = ContextManager.getContext().getString(R.string.txt_addonText1Default);
                }
                // Example: "Thanks" becomes "Thanks<br><cut>", while "A<br>B" becomes
                // "A<br>B<cut>". A single-line text gets a break before the cut marker.
                if (!addonText.contains("<br>")) {
                    addonText = addonText + "<br>" + "<cut>";
                } else {
                    addonText = addonText + "<cut>";
                }
                // Literal newlines are stripped, so breaks come only from the <br> markers.
                String template = addonText.replace("\n", "");
                Iterator<Printer> it = printers.iterator();
                while (it.hasNext()) {
                    Printer next = it.next();
                    PrintDataMap printDataMap = new PrintDataMap();
                    printDataMap.put(PrintDataMap.PrintDataKey.OBJECT_RECEIPT, receipt);
                    // The add-on flag is always true here, whatever the invoice settings say.
                    printDataMap.put(PrintDataMap.PrintDataKey.BOOL_PRINT_ADDONTEXT1, Boolean.TRUE);
                    PrintForm printForm = new PrintForm_Multipurpose();
                    next.getDriverInstance().writeData(next, printDataMap, printForm.print(next, printDataMap, template));
                    lastStatus.appendNewline().appendNewline().appendMessage(next.getDeviceName() + "\n", next.getDriverInstance().getDeviceStatus(), true, true);
                }
                // Runs once after all printers have been written to.
                DbManager.postProcessData();
            }
        }
    }

    /**
     * Prints a closing run on every active printer with DaldaFen printing on, using an empty
     * template string and no lock check. A null or unsaved object sets a "not allowed" warning.
     */
    public static void printDaldaFen(DaldaFen daldaFen) {
        lastStatus = Message.newSuccess();
        if (daldaFen == null || daldaFen.getId() == -1L) {
            lastStatus = Message.newWarning().setText(R.string.lbl_notAllowed);
            return;
        }
        for (Printer printer : Printer.getActive()) {
            if (printer.isDaldaFenPrintEnabled()) {
                PrintForm printForm = new PrintForm_DaldaFen(null);
                PrintDataMap printDataMap = new PrintDataMap();
                // The object is passed under the closing-run key that the DaldaFen form reads.
                printDataMap.put(PrintDataMap.PrintDataKey.OBJECT_CLOSING_RUN, daldaFen);
                printer.getDriverInstance().writeData(printer, printDataMap, printForm.print(printer, printDataMap, ""));
                lastStatus.appendNewline().appendNewline().appendMessage(printer.getDeviceName() + "\n", printer.getDriverInstance().getDeviceStatus(), false, false);
            }
        }
    }

    /**
     * Uses the same printer selection rule as printAddonText. lastStatus is reset first, so it
     * stays at success when the selection activity is started instead of printing.
     */
    public static void printInvoice(Context context, Receipt receipt, boolean isPreview, boolean printAddonText) {
        lastStatus = Message.newSuccess();
        List invoicePrinters = getInvoicePrinters(receipt.getPaymentMethod());
        List enabledPrinters = new ArrayList();
        Iterator it = invoicePrinters.iterator();
        while (it.hasNext()) {
            Printer printer = (Printer) it.next();
            if (printer.isInvoicePrintEnabled()) {
                enabledPrinters.add(printer);
            }
        }
        if (enabledPrinters.size() <= 1) {
            printInvoiceOnPrinters(receipt, isPreview, printAddonText, invoicePrinters);
        } else if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) != 2 || !LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_5)) {
            printInvoiceOnPrinters(receipt, isPreview, printAddonText, invoicePrinters);
        } else {
            // let the user choose among several invoice printers
            Intent intent = new Intent(context, PrinterSelectionActivity.class);
            intent.putExtra("receiptID", receipt.getId());
            intent.putExtra("isPreview", isPreview);
            intent.putExtra("printInvoice", true);
            intent.putExtra("printAddonText", printAddonText);
            context.startActivity(intent);
        }
    }

    /**
     * Always enforces the receipt lock.
     */
    public static void printInvoiceOnPrinters(Receipt receipt, boolean isPreview, boolean printAddonText, List<Printer> printers) {
        printInvoiceWithLockCheck(receipt, isPreview, printAddonText, printers, true);
    }

    /**
     * Prints the original and/or copy of an invoice on each given printer. A null or unsaved
     * receipt returns with success. With checkLock false the change lock is not requested at all.
     * Status is appended per printer, and postProcessData runs once when the loop ends.
     */
    public static void printInvoiceWithLockCheck(Receipt receipt, boolean isPreview, boolean printAddonText, List<Printer> printers, boolean checkLock) {
        String customText;
        lastStatus = Message.newSuccess();
        if (receipt == null || receipt.getId() == -1L) {
            return;
        }
        if (!checkLock || receipt.getChangeInfo() == LockManager.LockResult.LOCK_GRANTED) {
            Iterator<Printer> it = printers.iterator();
            while (it.hasNext()) {
                Printer next = it.next();
                int edition = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
                PrintForm printForm;
                // Editions other than 2 and 3 always use the short-text invoice form and ignore
                // the printer's custom template.
                if (edition != 2 && edition != 3) {
                    printForm = PrintFormType.INVOICE_SHORT_TEXTS.getPrintFormInstance();
                    customText = "";
                } else {
                    printForm = next.getInvoicePrintFormOrDefault().getPrintFormInstance();
                    customText = next.getInvoicePrintFormCustom();
                }
                // A null or empty custom template falls back to the form's built-in template.
                if (customText == null || customText.length() == 0) {
                    customText = printForm.getTemplate();
                }
                customText = customText.replace("\n", "");
                // The cancel label wins over the preview label. A canceled receipt previewed still
                // shows the cancel marker. Otherwise the placeholder stays for the copy step.
                if (receipt.getStatusValue() == ReceiptStatus.CANCELED) {
                    customText = customText.replace("$IsCopyPrint$", ContextManager.getString(R.string.lbl_receiptCancelUpperCase));
                } else if (isPreview) {
                    customText = customText.replace("$IsCopyPrint$", ContextManager.getString(R.string.lbl_printPreview));
                }
                PrintDataMap printDataMap = new PrintDataMap();
                printDataMap.put(PrintDataMap.PrintDataKey.OBJECT_RECEIPT, receipt);
                printDataMap.put(PrintDataMap.PrintDataKey.BOOL_PRINT_ADDONTEXT1, printAddonText);
                // Copy-only printers skip the original but still reach the copy step below.
                if (next.isInvoicePrintEnabled()) {
                    next.getDriverInstance().writeData(next, printDataMap, printForm.print(next, printDataMap, customText));
                    if (!next.getDriverInstance().getDeviceStatus().isError()) {
                        if (!isPreview) {
                            // The printed count rises only for a non-preview original written
                            // without a device error. Copies never raise it.
                            receipt.setInvoicePrintedQuantity(receipt.getInvoicePrintedQuantity() + 1);
                            DigitalReceiptManager.getInstance().markPushedReceiptAsPrinted(receipt);
                        }
                    } else {
                        AppLog.errorTagged("Speedy", "PrintManager.printInvoice: print error: " + next.getDriverInstance().getDeviceStatus().getText());
                    }
                }
                // The copy text starts from customText after the replacements above. For a
                // canceled receipt the placeholder is already gone, so the copy carries the cancel
                // label instead of the copy label.
                if (next.isInvoiceCopyPrintEnabled() && !isPreview) {
                    String copyText = customText.replace("$IsCopyPrint$", ContextManager.getString(R.string.lbl_printCopy));
                    next.getDriverInstance().writeData(next, printDataMap, printForm.print(next, printDataMap, copyText));
                    if (next.getDriverInstance().getDeviceStatus().isError() || isPreview) {
                        AppLog.errorTagged("Speedy", "PrintManager.printInvoice: copy print error: " + next.getDriverInstance().getDeviceStatus().getText());
                    }
                }
                // The status appended is the driver's state after the last write for this printer,
                // the copy if one was made.
                lastStatus.appendNewline().appendNewline().appendMessage(next.getDeviceName() + "\n", next.getDriverInstance().getDeviceStatus(), true, true);
            }
            DbManager.postProcessData();
            return;
        }
        // Reached only when the lock check is on and the lock was not granted.
        lastStatus = Message.newWarning().setText(R.string.lbl_lockDenied);
        AppLog.warnTagged("Speedy", "PrintManager.printInvoice: receipt " + receipt.getId() + " not locked. Refuse printing");
    }

    /**
     * Prints the receipt's payment details on every active printer with payment printing on, using
     * the invoice print form. There is no $IsCopyPrint$ replacement, no add-on flag and no
     * postProcessData. An unsaved receipt returns with success, and a denied lock sets a warning.
     */
    public static void printPayment(Receipt receipt, boolean isPreview) {
        lastStatus = Message.newSuccess();
        if (receipt == null || receipt.getId() == -1L) {
            return;
        }
        if (receipt.getChangeInfo() != LockManager.LockResult.LOCK_GRANTED) {
            lastStatus = Message.newWarning().setText(R.string.lbl_lockDenied);
            AppLog.warnTagged("Speedy", "PrintManager.printPayment: receipt " + receipt.getId() + " not locked. Refuse printing");
            return;
        }
        String template = "";
        for (Printer printer : Printer.getActive()) {
            if (printer.isPaymentsPrintEnabled()) {
                int edition = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
                PrintForm printForm;
                if (edition != 2 && edition != 3) {
                    printForm = PrintFormType.INVOICE_SHORT_TEXTS.getPrintFormInstance();
                } else {
                    printForm = printer.getInvoicePrintFormOrDefault().getPrintFormInstance();
                    template = printer.getInvoicePrintFormCustom();
                }
                if (template == null || template.length() == 0) {
                    template = printForm.getTemplate();
                }
                template = template.replace("\n", "");
                PrintDataMap printDataMap = new PrintDataMap();
                // Only the receipt goes into the map, so the add-on flag key is not set.
                printDataMap.put(PrintDataMap.PrintDataKey.OBJECT_RECEIPT, receipt);
                printer.getDriverInstance().writeData(printer, printDataMap, printForm.print(printer, printDataMap, template));
                lastStatus.appendNewline().appendNewline().appendMessage(printer.getDeviceName() + "\n", printer.getDriverInstance().getDeviceStatus(), true, true);
            }
        }
    }

    /**
     * Prints one product on the first active printer with invoice printing on, using the
     * PRODUCT_INFO_PRINT_TEMPLATE setting. It returns with success, printing nothing, when the
     * product is unsaved, the template is blank or no such printer exists.
     */
    public static void printProductInfo(Product product) {
        lastStatus = Message.newSuccess();
        if (product == null || product.getId() == -1L) {
            return;
        }
        PrintForm printForm = new PrintForm_ProductInfo();
        String template = Setting.PRODUCT_INFO_PRINT_TEMPLATE.getValue();
        // The "<default-template>" marker selects the product-info form's built-in template.
        if (template.equals("<default-template>")) {
            template = printForm.getTemplate();
        }
        if (template == null || template.trim().length() == 0) {
            return;
        }
        String text = template.replace("\n", "");
        // first active printer with invoice printing enabled
        Printer printer = null;
        // Only the first match in Printer.getActive() order is used, and the rest are ignored.
        for (Printer candidate : Printer.getActive()) {
            if (candidate.isInvoicePrintEnabled()) {
                printer = candidate;
                break;
            }
        }
        if (printer == null) {
            return;
        }
        PrintDataMap printDataMap = new PrintDataMap();
        printDataMap.put(PrintDataMap.PrintDataKey.OBJECT_PRODUCT, product);
        printer.getDriverInstance().writeData(printer, printDataMap, printForm.print(printer, printDataMap, text));
        lastStatus.appendNewline().appendNewline().appendMessage(printer.getDeviceName() + "\n", printer.getDriverInstance().getDeviceStatus(), true, true);
    }

    /**
     * Prints on every active printer, narrowed by the printer flags in printReportOnPrinters.
     */
    public static void printReport(Report report, PrintDataMap printDataMap) {
        printReportOnPrinters(report, printDataMap, Printer.getActive());
    }

    /**
     * The caller's map is copied, and may be null, before the report is added. The caller's map is
     * not changed. Reports go only to printers with DaldaFen printing on, with a null template so
     * the report's own form supplies the layout. If none of the given printers qualifies, the
     * status is marked as an error with the no-suitable-printer text.
     */
    public static void printReportOnPrinters(Report report, PrintDataMap printDataMap, List<Printer> printers) {
        lastStatus = Message.newSuccess();
        PrintForm printForm = report.getPrintForm();
        PrintDataMap reportDataMap = new PrintDataMap();
        if (printDataMap != null) {
            reportDataMap.putAll(printDataMap);
        }
        reportDataMap.put(PrintDataMap.PrintDataKey.OBJECT_REPORT, report);
        boolean printed = false;
        for (Printer printer : printers) {
            if (printer.isDaldaFenPrintEnabled()) {
                printer.getDriverInstance().writeData(printer, reportDataMap, printForm.print(printer, reportDataMap, null));
                lastStatus.appendNewline().appendNewline().appendMessage(printer.getDeviceName() + "\n", printer.getDriverInstance().getDeviceStatus(), false, false);
                printed = true;
            }
        }
        if (!printed) {
            lastStatus.markError().setText(R.string.txt_noSuitablePrinterDefined);
        }
    }

    /**
     * Writes the test form with a null data map, whether or not the printer is active. lastStatus
     * becomes the driver's status object itself rather than a fresh message. If there is no error
     * and the drawer is enabled, the drawer is opened, a protocol entry is logged, and the status
     * is taken again after the kick.
     */
    public static void printTestPage(Printer printer) {
        printer.getDriverInstance().writeData(printer, null, PrintFormType.TEST.getPrintFormInstance().print(printer, null, ""));
        lastStatus = printer.getDriverInstance().getDeviceStatus();
        if (printer.getDriverInstance().getDeviceStatus().isError()) {
            return;
        }
        if (printer.isDrawerEnabled()) {
            printer.getDriverInstance().kickoutDrawer(printer);
            ProtocolEntry.insert3(RecordType.NONE, -1L, ContextManager.getString(R.string.lbl_printerSendTestData), ContextManager.getString(R.string.txt_drawerOpened));
            lastStatus = printer.getDriverInstance().getDeviceStatus();
        }
    }

    /**
     * Always enforces the receipt lock.
     */
    public static void printVouchers(Receipt receipt) {
        printVouchersWithLockCheck(receipt, true);
    }

    /**
     * Synchronized on the class, so concurrent voucher runs do not overlap; the other print
     * methods are not synchronized. Only receipts of type 0 print. Copies go out first on
     * copy-enabled printers, then originals on printers with voucher or deposit-voucher printing
     * on. A printer with both flags is visited in both passes.
     */
    public static synchronized void printVouchersWithLockCheck(Receipt receipt, boolean checkLock) {
        lastStatus = Message.newSuccess();
        if (receipt == null || receipt.getId() == -1L || receipt.getReceiptType() != 0) {
            return;
        }
        if (!checkLock || receipt.getChangeInfo() == LockManager.LockResult.LOCK_GRANTED) {
            for (Printer printer : Printer.getActive()) {
                if (printer.isVoucherCopyPrintEnabled()) {
                    printVoucher(receipt, printer, true);
                }
            }
            for (Printer printer : Printer.getActive()) {
                if (printer.isVoucherPrintEnabled() || printer.isDepositVoucherPrintEnabled()) {
                    printVoucher(receipt, printer, false);
                }
            }
            return;
        }
        lastStatus = Message.newWarning().setText(R.string.lbl_lockDenied);
        AppLog.warnTagged("Speedy", "PrintManager.printVouchers: receipt " + receipt.getId() + " not locked. Refuse printing");
    }


    /**
     * Renders the voucher and, when allowed, the deposit voucher for one printer. isCopy sets the
     * copy label and decides commit or rollback. An original commits on a clean write and rolls
     * back on a device error, while a copy does neither. Only failed writes are appended to
     * lastStatus.
     */
    private static void printVoucher(Receipt receipt, Printer printer, boolean isCopy) {
        PrintDataMap printDataMap = new PrintDataMap();
        printDataMap.put(PrintDataMap.PrintDataKey.OBJECT_RECEIPT, receipt);

        // Runs on either pass when voucher or voucher-copy printing is on. A printer reached by
        // the originals pass through its deposit flag alone still prints a voucher here if copy
        // printing is set.
        if (printer.isVoucherPrintEnabled() || printer.isVoucherCopyPrintEnabled()) {
            int edition = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
            PrintForm printForm;
            String voucherPrintFormCustom;
            // Edition 1 uses the printer's voucher form but ignores its custom text. Editions 2
            // and 3 use both. Any other edition always uses the as-booked voucher form.
            if (edition != 1) {
                if (edition == 2 || edition == 3) {
                    printForm = printer.getVoucherPrintFormOrDefault().getPrintFormInstance();
                    voucherPrintFormCustom = printer.getVoucherPrintFormCustom();
                } else {
                    printForm = PrintFormType.VOUCHER_ASBOOKED.getPrintFormInstance();
                    voucherPrintFormCustom = "";
                }
            } else {
                printForm = printer.getVoucherPrintFormOrDefault().getPrintFormInstance();
                voucherPrintFormCustom = "";
            }
            // Example: with no custom text, the form template is used with its newlines removed.
            // For a copy, $IsCopyPrint$ then becomes the copy label.
            String template = (voucherPrintFormCustom == null || voucherPrintFormCustom.length() == 0 ? printForm.getTemplate() : voucherPrintFormCustom).replace("\n", "");
            String printData = printForm.print(printer, printDataMap, isCopy ? template.replace("$IsCopyPrint$", ContextManager.getString(R.string.lbl_printCopy)) : template);
            // Empty output means nothing to print, so there is no write, commit or rollback.
            if (printData != null && printData.length() > 0) {
                printer.getDriverInstance().writeData(printer, printDataMap, printData);
                if (printer.getDriverInstance().getDeviceStatus().isError()) {
                    if (!isCopy) {
                        printForm.rollbackPrinting();
                    }
                    lastStatus.appendNewline().appendNewline().appendMessage(printer.getDeviceName() + "\n", printer.getDriverInstance().getDeviceStatus(), true, true);
                } else if (!isCopy) {
                    printForm.commitPrinting();
                }
            }
        }
        // Deposit vouchers need an edition other than 0, deposit handling switched on and the
        // printer's deposit flag. This block runs on both passes, so a copy-enabled printer with
        // the deposit flag also prints a deposit voucher marked as a copy.
        if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) != 0 && Setting.ENABLE_DEPOSIT_HANDLING.getBoolean() && printer.isDepositVoucherPrintEnabled()) {
            PrintForm_DepositVoucher printForm_DepositVoucher = new PrintForm_DepositVoucher();
            String template = printForm_DepositVoucher.getTemplate().replace("\n", "");
            String printData = printForm_DepositVoucher.print(printer, printDataMap, isCopy ? template.replace("$IsCopyPrint$", ContextManager.getString(R.string.lbl_printCopy)) : template);
            if (printData != null && printData.length() > 0) {
                printer.getDriverInstance().writeData(printer, printDataMap, printData);
                if (printer.getDriverInstance().getDeviceStatus().isError()) {
                    if (!isCopy) {
                        printForm_DepositVoucher.rollbackPrinting();
                    }
                    lastStatus.appendNewline().appendNewline().appendMessage(printer.getDeviceName() + "\n", printer.getDriverInstance().getDeviceStatus(), true, true);
                } else if (!isCopy) {
                    printForm_DepositVoucher.commitPrinting();
                }
            }
        }
    }

    /**
     * Renders an invoice to PDF through a new PrinterDriverPDF built from printConfig's JSON,
     * whatever driver the chosen printer has. The printer only supplies settings and form choice.
     * lastStatus becomes that driver's status. There is no lock check, no copy and no
     * printed-count change.
     */
    public static void printToPdf(Receipt receipt, boolean isPreview, PrinterDriverPDF.PrintConfig printConfig, boolean printAddonText) {
        lastStatus = Message.newSuccess();
        if (receipt == null || receipt.getId() == -1L) {
            return;
        }
        List invoicePrinters = getInvoicePrinters(receipt.getPaymentMethod());
        Iterator it = invoicePrinters.iterator();
        Printer printer = null;
        while (it.hasNext()) {
            Printer candidate = (Printer) it.next();
            // Prefers the first matching invoice printer already driven by PDF, then the first
            // matching invoice printer of any kind.
            if (candidate.getDriverInstance() instanceof PrinterDriverPDF) {
                printer = candidate;
                break;
            }
        }
        if (printer == null) {
            if (invoicePrinters.size() > 0) {
                printer = (Printer) invoicePrinters.get(0);
            } else {
                // temporary printer configuration, not recorded in the change log
                ProtocolEntry.disableLogging();
                // When no invoice printer matches, a temporary printer is built with fixed
                // settings. It is not added to the active printer list.
                printer = new Printer(9999999L);
                printer.setCopies(60);
                printer.setHeaderTextPrintEnabled(true);
                printer.setFooterTextPrintEnabled(true);
                printer.setCustomerPrintEnabled(true);
                // The logo is enabled only when a logo file path is configured.
                if (Setting.PRINTER_LOGO_FILEPATH.getValue().length() > 0) {
                    printer.setLogoPrintEnabled(true);
                }
                ProtocolEntry.enableLogging();
            }
        }
        int edition = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
        PrintForm printForm;
        String customText;
        // Same edition rule as printInvoiceWithLockCheck: only editions 2 and 3 use the printer's
        // form and custom text.
        if (edition != 2 && edition != 3) {
            printForm = PrintFormType.INVOICE_SHORT_TEXTS.getPrintFormInstance();
            customText = "";
        } else {
            printForm = printer.getInvoicePrintFormOrDefault().getPrintFormInstance();
            customText = printer.getInvoicePrintFormCustom();
        }
        String template = (customText == null || customText.length() == 0 ? printForm.getTemplate() : customText).replace("\n", "");
        // Same placeholder rule as printed invoices: the cancel label wins over the preview label,
        // and otherwise the placeholder is left in place.
        if (receipt.getStatusValue() == ReceiptStatus.CANCELED) {
            template = template.replace("$IsCopyPrint$", ContextManager.getString(R.string.lbl_receiptCancelUpperCase));
        } else if (isPreview) {
            template = template.replace("$IsCopyPrint$", ContextManager.getString(R.string.lbl_printPreview));
        }
        PrintDataMap printDataMap = new PrintDataMap();
        printDataMap.put(PrintDataMap.PrintDataKey.OBJECT_RECEIPT, receipt);
        printDataMap.put(PrintDataMap.PrintDataKey.BOOL_PRINT_ADDONTEXT1, printAddonText);
        PrinterDriverPDF printerDriverPDF = new PrinterDriverPDF(printConfig.toJson());
        printerDriverPDF.writeData(printer, printDataMap, printForm.print(printer, printDataMap, template));
        lastStatus = printerDriverPDF.getDeviceStatus();
    }
}
