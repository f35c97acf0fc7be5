/*
 * Prints deposit vouchers, one per unprinted unit of each receipt position whose product is
 * flagged for deposit vouchers. getTemplate builds the markup, and print splits it into header,
 * positions and footer parts using the PrintFormBase patterns. For every unit, print emits the
 * header, the filled positions part and the footer, and it records each position it handled in
 * printedReceiptPositionList. After print, commitPrinting writes the printed quantities back to
 * those positions, while rollbackPrinting only forgets them. A canceled receipt yields nothing,
 * but a canceled position can print cancellation vouchers for units that were already printed.
 */
package com.brideto.cashbox.model.fendatra;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.printer.PrintDataMap;
import com.brideto.devicedriverlib.printform.PrintFormBase;

import app.db.DbManager;
import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.model.AppConfig;
import app.model.LicenseManager;
import app.model.Printer;
import app.model.ReceiptPosition;
import app.model.Receipt;
import app.model.TaxModes;
import app.util.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Implementierung des Druckformulars für den Pfandbon.
 */
public class PrintForm_DepositVoucher extends PrintForm {
    /**
     * Holds only the positions handled by the latest print call: print clears it first,
     * commitPrinting consumes it and rollbackPrinting empties it.
     */
    protected List<ReceiptPosition> printedReceiptPositionList = new ArrayList<>();
    protected PrintFormType printFormType = null;

    /**
     * Konstruktor.
     */
    public PrintForm_DepositVoucher() {
        super(PrintFormType.DEPOSIT_VOUCHER);
    }

    @Override
    public void commitPrinting() {
        for (ReceiptPosition receiptPosition : printedReceiptPositionList) {
            // A canceled position or receipt goes back to zero printed units, because its
            // cancellation vouchers have covered the units printed before.
            if (receiptPosition.getStatus() == ReceiptStatus.CANCELED || receiptPosition.getReceipt().getStatusValue() == ReceiptStatus.CANCELED) {
                receiptPosition.setDepositVoucherPrintedQuantity(0.0);
            } else {
                // Recording the full quantity makes the next print skip this position, since
                // quantity is then not greater than the printed quantity.
                receiptPosition.setDepositVoucherPrintedQuantity(receiptPosition.getQuantity());
            }
        }
        // Runs once, after every recorded position has its printed quantity set.
        DbManager.postProcessData();
    }

    @Override
    public String getTemplate() {
        ContextManager.getContext();
        String template = "";
        template += "<center>\n";
        template += "<opt>$Logo$<br></opt>\n";
        template += "<opt>$HeaderText$<br></opt>\n";
        template += "<opt><bold>$CustomerName$</bold><br></opt>\n";
        template += "<opt>$CustomerAddress$<br></opt>\n";
        template += "<hr>\n";
        template += "</center>\n";
        template += "\n";

        // print repeats the block between these tags once per voucher; the text before and after
        // it is used as the header and footer.
        template += "<positions>\n";
        template += "\n";

        template += "<center><bold>\n";
        // Doppelte Schriftgröße verwenden.
        template += "<size21>\n";
        template += ContextManager.getString(R.string.lbl_depositVoucher) + "<br>\n";
        template += "</size21>\n";
        // Einfache Schriftgröße verwenden.
        template += "$ReceiptPosDepositPriceSumNotPrinted$ $Currency$<br>\n";
        template += "$ReceiptPosText$<br>\n";
        template += "</bold></center>\n";

        template += "\n";
        template += "</positions>\n";
        template += "\n";

        template += "<center>\n";
        template += "<hr>\n";
        template += "$CashboxName$<opt> - $ReceiptUserName$</opt><br>\n";
        template += "$ReceiptDateTime$ " + ContextManager.getString(R.string.lbl_receipt) + " $ReceiptNumber$<br>\n";
        // The advertising line appears only at edition level 0 or while the demo is active.
        if ((LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 0) || (LicenseManager.isDemoActive())) {
            template += ContextManager.getString(AppConfig.getAdvertisingRes()) + "<br>\n";
        }
        template += "<opt>$FooterText$<br></opt>\n";
        template += "</center>\n";
        // The footer is repeated after every unit, so this cut ends each voucher as its own slip.
        template += "<cut>";

        return template;
    }

    @Override
    public String print(Printer printer, PrintDataMap printData, String template) {
        // Starts the list afresh, so a commit affects only what this call printed.
        printedReceiptPositionList.clear();

        Receipt receipt = (Receipt) printData.get(PrintDataMap.PrintDataKey.OBJECT_RECEIPT);
        if (receipt == null) {
            // An empty string means nothing is printed; the list stays empty, so a commit changes
            // nothing.
            return "";
        }
        if (receipt.getStatusValue() == ReceiptStatus.CANCELED) {
            // Bei Stornos wird grundsätzlich kein Pfandbon gedruckt.
            return "";
        }

        Matcher m;
        String header = "";
        // If a pattern does not match, that part stays empty and the voucher is built without it.
        m = PrintFormBase.headerPattern.matcher(template);
        if (m.find()) {
            header = m.group(1);
        }

        String positions = "";
        m = PrintFormBase.positionsPattern.matcher(template);
        if (m.find()) {
            positions = m.group(1);
        }

        String footer = "";
        m = PrintFormBase.footerPattern.matcher(template);
        if (m.find()) {
            footer = m.group(1);
        }

        List<ReceiptPosition> positionsList = receipt.getPositions();
        List<?> selectedVoucherProductGroups;
        // Product-group filtering applies only at edition level 2; any other level uses an empty
        // list, which the filter below treats as "all groups".
        if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2) {
            selectedVoucherProductGroups = printer.getVoucherProductGroupList();
        } else {
            selectedVoucherProductGroups = new ArrayList<>();
        }

        // Must run before the first replaceVariables call below.
        replaceVariablesInit();

        // Sorts by the printer's voucher sort order, so vouchers come out in that order.
        Collections.sort(positionsList, printer.getVoucherPrintSorting().getComparator(printer));

        String s = "";
        int printedPositions = 0;
        for (ReceiptPosition pos : positionsList) {
            // Nur Pfandpositionen drucken.
            if (!pos.getProduct().isPrintDepositVoucher()) {
                continue;
            }

            // A canceled position prints only if cancellation printing is enabled and at least one
            // unit was printed earlier.
            if ((pos.getStatus() == ReceiptStatus.CANCELED || pos.getReceipt().getStatusValue() == ReceiptStatus.CANCELED)) {
                // Handelt es sich um eine stornierte Position, wird nur noch gedruckt, wenn der Storno auf dem Pfandbon ausgedruckt werden soll.
                if (!printer.isVoucherCancelationPrintEnabled()) {
                    continue;
                }
                if (pos.getDepositVoucherPrintedQuantityValue() <= 0) {
                    continue;
                }
            } else {
                // An active position is skipped once all its units are printed; for example,
                // quantity 3 with 1 printed continues and 3 with 3 printed does not.
                if (pos.getQuantity() <= pos.getDepositVoucherPrintedQuantityValue()) {
                    continue;
                }
            }

            // Wenn der Drucker nur einzelne Warengruppen drucken soll, dann werden nur diese gedruckt, andernfalls alle.
            if ((selectedVoucherProductGroups.size() != 0) && (!selectedVoucherProductGroups.contains(pos.getProductGroup()))) {
                continue;
            }

            // Counts positions, not vouchers; print returns an empty result only when this stays
            // zero.
            printedPositions++;
            // The contains check keeps each position in the list once.
            if (!printedReceiptPositionList.contains(pos)) {
                printedReceiptPositionList.add(pos);
            }

            // Für jede noch nicht gedruckte Menge einer Position wird ein eigener Pfandbon gedruckt.
            double notPrintedQuantity = pos.getQuantity() - pos.getDepositVoucherPrintedQuantityValue();
            // A canceled position prints one cancellation voucher per unit already printed.
            if (pos.getStatus() == ReceiptStatus.CANCELED || pos.getReceipt().getStatusValue() == ReceiptStatus.CANCELED) {
                notPrintedQuantity = pos.getDepositVoucherPrintedQuantityValue();
            }
            // The double bound drops any fractional rest: 2.5 units print two vouchers and 0.5
            // prints none, though the position is still counted and committed.
            for (int i = 1; i <= notPrintedQuantity; i++) {
                s += header;
                // Sets the current position so that replaceVariables fills the position variables
                // of this voucher.
                printData.put(PrintDataMap.PrintDataKey.OBJECT_RECEIPT_POSITION, pos);
                String tempPositions = positions;
                // Each voucher stands for exactly one unit.
                tempPositions = tempPositions.replace("$ReceiptPosDepositQuantityNotPrinted$", "1");
                // Tax mode 2 prints getDepositPricePerUnit, and every other mode prints
                // getDepositPriceGross.
                if (TaxModes.getTaxMode() == 2) {
                    tempPositions = tempPositions.replace("$ReceiptPosDepositPriceSumNotPrinted$",
                            Utility.formatTwoDecimals(pos.getDepositPricePerUnit()));
                } else {
                    tempPositions = tempPositions.replace("$ReceiptPosDepositPriceSumNotPrinted$",
                            Utility.formatTwoDecimals(pos.getDepositPriceGross()));
                }
                s += replaceVariables(printer, printData, tempPositions);
                s += footer;
            }
        }
        // Removing the position lets the final pass over the whole text fill only the
        // receipt-level variables left in headers and footers.
        printData.put(PrintDataMap.PrintDataKey.OBJECT_RECEIPT_POSITION, null);
        s = replaceVariables(printer, printData, s);

        if (printedPositions == 0) {
            // Keine Pfandpositionen vorhanden. Daher wird kein Pfandbon gedruckt.
            return "";
        } else {
            return s;
        }
    }


    @Override
    public void rollbackPrinting() {
        // Forgets the printed positions without touching their quantities, so a later print offers
        // the same units again.
        printedReceiptPositionList.clear();
    }

}
