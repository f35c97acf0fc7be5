/*
 * Turns a receipt into voucher printouts for one printer, in one of three layouts chosen by the
 * PrintFormType given at construction. getTemplate produces the default template text. print
 * splits a template into header, <positions> block and footer, then filters the receipt's
 * positions by voucher flag, units still to print or a cancellation to print, product group and
 * printer keywords. It renders them as one voucher per unit, one voucher per position, or one
 * condensed list. The rendered positions are kept in printedReceiptPositionList; commitPrinting
 * marks them as printed and rollbackPrinting forgets them, so one of the two should follow each
 * print.
 */
package com.brideto.cashbox.model.fendatra;

import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.db.DbManager;
import app.model.AppConfig;
import app.model.LicenseManager;
import app.model.Printer;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;
import app.model.TaxModes;
import app.util.Utility;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.printer.PrintDataMap;
import com.brideto.devicedriverlib.printform.PrintFormBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

public class PrintForm_Voucher extends PrintForm {
    /**
     * Positions rendered by the latest print call, without duplicates. print clears it first and
     * commitPrinting reads it, so it reflects a single print run.
     */
    protected List<ReceiptPosition> printedReceiptPositionList = new ArrayList<>();

    /**
     * Selects the layout in both getTemplate and print; only VOUCHER_SINGLE, VOUCHER_ASBOOKED and
     * VOUCHER_CONDENSED produce position output.
     */
    protected PrintFormType printFormType;

    public PrintForm_Voucher(PrintFormType printFormType) {
        super(printFormType);
        this.printFormType = printFormType;
    }

    /**
     * Decides whether a position belongs on this printer by matching substrings of its texts
     * against the printer's include and exclude keyword lists. An exclude match wins over any
     * include match. With no include keywords, everything not excluded fits, and a "*" include
     * keyword also accepts everything not excluded. Example: with include ["pizza"] and exclude
     * ["gluten"], the texts "Pizza Margherita" and "" fit, but adding the memo "Gluten free" makes
     * them not fit.
     */
    private static boolean textFitsToPrinterKeywords(Printer printer, String... fullTextArray) {
        List<String> keywords = printer.getKeywords(true);
        List<String> excludedKeywords = printer.getExcludedKeywords(true);
        if (keywords.size() == 0 && excludedKeywords.size() == 0) {
            // no restrictions -> 'fits'
            return true;
        }
        // When include keywords are set but there is no text to match, nothing can match, so the
        // position does not fit.
        if ((fullTextArray == null || fullTextArray.length == 0) && keywords.size() > 0) {
            return false;
        }
        // Lowercasing writes back into the varargs array, while keywords are compared exactly as
        // returned, so a keyword containing uppercase letters will not match.
        for (int i = 0; i < fullTextArray.length; i++) {
            fullTextArray[i] = fullTextArray[i].toLowerCase();
        }
        for (String excludedKeyword : excludedKeywords) {
            for (int i = 0; i < fullTextArray.length; i++) {
                if (fullTextArray[i].contains(excludedKeyword)) {
                    // excluded keyword found -> 'does not fit'
                    return false;
                }
            }
        }
        if (keywords.size() == 0) {
            return true;
        }
        for (String keyword : keywords) {
            // A "*" keyword accepts the position without checking the texts, but only after the
            // exclusions above have passed.
            if (keyword.equals("*")) {
                return true;
            }
            for (int i = 0; i < fullTextArray.length; i++) {
                if (fullTextArray[i].contains(keyword)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getTemplate() {
        ContextManager.getContext();

        StringBuilder sb = new StringBuilder();
        sb.append("");
        sb.append("<center>\n");
        sb.append("<opt>").append("$Logo$").append("<br>").append("</opt>\n");
        sb.append("<opt>").append("$HeaderText$").append("<br>").append("</opt>\n");
        sb.append("<opt><bold>").append("$CustomerName$").append("</bold><br>").append("</opt>\n");
        sb.append("<opt>").append("$CustomerAddress$").append("<br>").append("</opt>\n");
        sb.append("<opt><bold>").append("$IsCopyPrint$").append("</bold><br>").append("</opt>\n");
        sb.append("<hr>\n");
        sb.append("</center>\n\n");
        sb.append("<positions>\n\n");
        // Single and as-booked vouchers share a centered, enlarged layout; only as-booked carries
        // the quantity and unit line.
        if (printFormType == PrintFormType.VOUCHER_SINGLE || printFormType == PrintFormType.VOUCHER_ASBOOKED) {
            sb.append("<center>\n");
            sb.append("<bold><size21>\n");
            if (printFormType != PrintFormType.VOUCHER_SINGLE) {
                sb.append("$ReceiptPosQuantityNotPrinted$ $ReceiptPosQuantityUnit$<br>\n");
            }
            sb.append("$ReceiptPosText$<br>\n");
            sb.append("<opt>").append("$ReceiptPosMemoText$<br>").append("</opt>\n");
            sb.append("</size21></bold>\n");
            sb.append("<opt>")
                    .append("$ReceiptPosPriceSumNotPrinted$")
                    .append(" ")
                    .append("$Currency$")
                    .append("</opt>");
            // The deposit amount is included only if deposit handling is enabled when the template
            // is built.
            if (Setting.ENABLE_DEPOSIT_HANDLING.getBoolean()) {
                sb.append("<opt> ")
                        .append(ContextManager.getString(R.string.lbl_additionally))
                        .append("$ReceiptPosDepositPriceSumNotPrinted$")
                        .append(" ")
                        .append("$Currency$")
                        .append(" ")
                        .append(ContextManager.getString(R.string.lbl_deposit))
                        .append("</opt>");
            }
            sb.append("<br>\n");
            sb.append("<opt>").append("$ReceiptPosDiscountInfo$").append("<br>").append("</opt>");
            sb.append("</center>\n");
        } else if (printFormType == PrintFormType.VOUCHER_CONDENSED) {
            // The keyword headline is wrapped in an <opt> block, and print blanks it when the
            // headline repeats from the previous position.
            sb.append("<opt><center><size22>$ReceiptPosKeywordHeadline$</size22><br><hr></center></opt>\n");
            sb.append("$ReceiptPosQuantityNotPrinted$ $ReceiptPosQuantityUnit$ $ReceiptPosText$<br>\n");
            sb.append("<opt>").append("$ReceiptPosMemoText$<br>").append("</opt>\n");
            // Condensed vouchers show prices only at edition feature level 3.
            if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 3) {
                sb.append("<right>\n");
                sb.append("$ReceiptPosPriceSumNotPrinted$").append(" ").append("$Currency$").append("\n");
                sb.append("</right><br>\n");
            }
            sb.append("<br>\n");
        }
        sb.append("\n</positions>\n\n");
        sb.append("<center>\n");
        sb.append("<hr>\n");
        sb.append("$CashboxName$<opt> - $ReceiptUserName$</opt><br>\n");
        sb.append("$ReceiptDateTime$ ")
                .append(ContextManager.getString(R.string.lbl_receipt))
                .append(" $ReceiptNumber$<br>\n");

        // Advertising text is appended at edition level 0 or while a demo is active.
        if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 0
                || LicenseManager.isDemoActive()) {
            sb.append(ContextManager.getString(AppConfig.getAdvertisingRes()))
                    .append("<br>\n");
        }
        sb.append("<opt>").append("$FooterText$").append("<br>").append("</opt>\n");
        sb.append("</center>\n");
        sb.append("<cut>");
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    @Override
    public String print(Printer printer, PrintDataMap printDataMap, String text) {
        // A new run discards positions from any earlier uncommitted run, so commitPrinting marks
        // only what this call renders.
        printedReceiptPositionList.clear();

        String result;
        String headerText;
        String positionText = "";
        String footerText;
        String tmpText;

        int printedVoucherCount = 0;

        Receipt receipt = (Receipt) printDataMap.get(PrintDataMap.PrintDataKey.OBJECT_RECEIPT);
        // A missing receipt yields empty output.
        if (receipt == null) {
            return "";
        }

        // extract the areas for the header, the positions and the footer from the template text
        Matcher m = PrintFormBase.headerPattern.matcher(text);
        if (m.find()) {
            headerText = m.group(1);
        } else {
            headerText = "";
        }
        m = PrintFormBase.positionsPattern.matcher(text);
        if (m.find()) {
            positionText = m.group(1);
        }
        m = PrintFormBase.footerPattern.matcher(text);
        if (m.find()) {
            footerText = m.group(1);
        } else {
            footerText = "";
        }

        List<ReceiptPosition> positions = receipt.getPositions();
        List voucherProductGroupIdList = null;
        // Product-group filtering applies only at edition level 2; elsewhere the empty list lets
        // every group pass the check below.
        if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2) {
            voucherProductGroupIdList = printer.getVoucherProductGroupList();
        } else {
            voucherProductGroupIdList = new ArrayList<>();
        }

        // Resets placeholder state once, before any of the replaceVariables calls in this run.
        replaceVariablesInit();
        // Sorts the list returned by getPositions in place with the printer's voucher order, so
        // vouchers come out in that order.
        Collections.sort(positions, printer.getVoucherPrintSorting().getComparator(printer));

        int taxMode = TaxModes.getTaxMode();
        // The receipt's alternative tax label for tax mode values 1 and 2 is passed to the keyword
        // filter, so printer keywords can also select by that label; other values leave it empty.
        String taxModeLabel = "";
        if (receipt.getTaxModeValue() == 1) {
            taxModeLabel = Setting.TAX_ALTERNATIVE_LABEL1.getValue();
        } else if (receipt.getTaxModeValue() == 2) {
            taxModeLabel = Setting.TAX_ALTERNATIVE_LABEL2.getValue();
        }

        if (printFormType == PrintFormType.VOUCHER_SINGLE) {
            result = "";
            for (ReceiptPosition posAtLoopTime : positions) {
                if (posAtLoopTime.getProduct().isPrintVoucher() == false) {
                    continue;
                }

                // A position qualifies when it still has unprinted units, or when it or its
                // receipt is cancelled, cancellation vouchers are enabled and some units were
                // already printed. Example: quantity 3 with 1 printed qualifies, but a cancelled
                // position with 0 printed does not.
                if (!((posAtLoopTime.getStatus() != ReceiptStatus.CANCELED
                                && posAtLoopTime.getReceipt().getStatusValue() != ReceiptStatus.CANCELED
                                ? posAtLoopTime.getQuantity() > posAtLoopTime.getVoucherPrintedQuantity()
                                : printer.isVoucherCancelationPrintEnabled()
                                        && posAtLoopTime.getVoucherPrintedQuantity() > 0.0))) {
                    continue;
                }

                if (voucherProductGroupIdList.size() != 0
                        && voucherProductGroupIdList.contains(posAtLoopTime.getProductGroupId()) == false) {
                    continue;
                }

                // The customer name is matched as well, so an include or exclude keyword can
                // select by customer.
                if (!textFitsToPrinterKeywords(
                        printer,
                        posAtLoopTime.getPosTextShort(),
                        posAtLoopTime.getMemoText(),
                        taxModeLabel,
                        posAtLoopTime.getReceipt().getCustomer().getName())) {
                    continue;
                }

                // Counts the position for the empty-output check at the end and records it once
                // for commitPrinting.
                printedVoucherCount++;
                if (printedReceiptPositionList.contains(posAtLoopTime) == false) {
                    printedReceiptPositionList.add(posAtLoopTime);
                }
                // Units to print are the remaining units for a live position, or all already
                // printed units for a cancelled one. The int cast truncates, so quantity 2.5 with
                // 0 printed gives 2 vouchers.
                int qtyToPrint = posAtLoopTime.getStatus() != ReceiptStatus.CANCELED
                                && posAtLoopTime.getReceipt().getStatusValue() != ReceiptStatus.CANCELED
                        ? (int) (posAtLoopTime.getQuantity() - posAtLoopTime.getVoucherPrintedQuantity())
                        : (int) (posAtLoopTime.getVoucherPrintedQuantity());

                // one voucher per unit
                for (int i = 1; i <= qtyToPrint; i++) {
                    // Each unit gets its own header, position text and footer, so every voucher is
                    // a complete printout.
                    result += headerText;

                    // The current position is put in the data map so replaceVariables can resolve
                    // the $ReceiptPos...$ placeholders for it.
                    printDataMap.put(PrintDataMap.PrintDataKey.OBJECT_RECEIPT_POSITION, posAtLoopTime);
                    // Single vouchers stand for one unit each: the quantity block goes through
                    // removeOptionalBlock, and any remaining quantity placeholder becomes "1".
                    tmpText = PrintFormBase.removeOptionalBlock(positionText, "$ReceiptPosQuantityNotPrinted$");
                    tmpText = PrintFormBase.replaceSymbol(
                            tmpText,
                            "$ReceiptPosQuantityNotPrinted$",
                            "1");

                    // Prices are filled in here rather than by replaceVariables. Tax mode 2 uses
                    // getSalesPrice and getDepositPricePerUnit; any other mode uses the gross
                    // sales and deposit prices, each signed with two decimals.
                    if (taxMode != 2) {
                        tmpText = PrintFormBase.replaceSymbol(
                                tmpText,
                                "$ReceiptPosPriceSumNotPrinted$",
                                Utility.formatRounded(
                                        posAtLoopTime.getSalesPriceGross(), 2, Utility.SIGNED_TWO_DECIMAL_FORMAT));
                        tmpText = PrintFormBase.replaceSymbol(
                                tmpText,
                                "$ReceiptPosDepositPriceSumNotPrinted$",
                                Utility.formatRounded(
                                        posAtLoopTime.getDepositPriceGross(), 2, Utility.SIGNED_TWO_DECIMAL_FORMAT));
                    } else {
                        tmpText = PrintFormBase.replaceSymbol(
                                tmpText,
                                "$ReceiptPosPriceSumNotPrinted$",
                                Utility.formatRounded(posAtLoopTime.getSalesPrice(), 2, Utility.SIGNED_TWO_DECIMAL_FORMAT));
                        tmpText = PrintFormBase.replaceSymbol(
                                tmpText,
                                "$ReceiptPosDepositPriceSumNotPrinted$",
                                Utility.formatRounded(
                                        posAtLoopTime.getDepositPricePerUnit(), 2, Utility.SIGNED_TWO_DECIMAL_FORMAT));
                    }

                    // Header and footer are appended unresolved; their placeholders are resolved
                    // by the final pass after the loops.
                    result += replaceVariables(printer, printDataMap, tmpText);
                    result += footerText;
                }
            }
        } else result = "";

        // As-booked prints one voucher per qualifying position, using the same filters as the
        // single layout.
        if (printFormType == PrintFormType.VOUCHER_ASBOOKED) {
            for (ReceiptPosition posAtLoopTime : positions) {
                if (posAtLoopTime.getProduct().isPrintVoucher() == false) {
                    continue;
                }
                if (!((posAtLoopTime.getStatus() != ReceiptStatus.CANCELED
                                && posAtLoopTime.getReceipt().getStatusValue() != ReceiptStatus.CANCELED
                                ? posAtLoopTime.getQuantity() > posAtLoopTime.getVoucherPrintedQuantity()
                                : printer.isVoucherCancelationPrintEnabled()
                                        && posAtLoopTime.getVoucherPrintedQuantity() > 0.0))) {
                    continue;
                }

                if (voucherProductGroupIdList.size() != 0
                        && voucherProductGroupIdList.contains(posAtLoopTime.getProductGroupId()) == false) {
                    continue;
                }
                if (!textFitsToPrinterKeywords(
                        printer,
                        posAtLoopTime.getPosTextShort(),
                        posAtLoopTime.getMemoText(),
                        taxModeLabel,
                        posAtLoopTime.getReceipt().getCustomer().getName())) {
                    continue;
                }

                printedVoucherCount++;
                if (printedReceiptPositionList.contains(posAtLoopTime) == false) {
                    printedReceiptPositionList.add(posAtLoopTime);
                }

                result += headerText;
                printDataMap.put(PrintDataMap.PrintDataKey.OBJECT_RECEIPT_POSITION, posAtLoopTime);

                // When exactly one unit is left, removeOptionalBlock is applied to the quantity
                // block; otherwise the template is resolved unchanged. Example: quantity 3 with 2
                // printed leaves 1, while quantity 3 with none printed keeps the block.
                if (posAtLoopTime.getQuantity() - posAtLoopTime.getVoucherPrintedQuantity() == 1) {
                    result += replaceVariables(
                            printer,
                            printDataMap,
                            PrintFormBase.removeOptionalBlock(positionText, "$ReceiptPosQuantityNotPrinted$"));
                } else {
                    result += replaceVariables(printer, printDataMap, positionText);
                }
                result += footerText;
            }
        }

        // Condensed puts all qualifying positions between a single header and footer, grouped
        // under keyword headlines.
        if (printFormType == PrintFormType.VOUCHER_CONDENSED) {
            // The loop below reads headline i for keyword i, so the two keyword lists are paired
            // by index.
            List<String> keywordHeadlines = printer.getKeywords(false);
            String mailHeadline = null;
            List<String> keywords = printer.getKeywords(true);

            // Headline of the previous rendered position, used to print each headline only when it
            // changes.
            String lastMailHeadline = null;
            result += headerText;
            for (ReceiptPosition posAtLoopTime : positions) {
                if (posAtLoopTime.getProduct().isPrintVoucher() == false) {
                    continue;
                }

                // Same qualifying rule as the other layouts, written as explicit skips.
                if (posAtLoopTime.getStatus() != ReceiptStatus.CANCELED
                        && posAtLoopTime.getReceipt().getStatusValue() != ReceiptStatus.CANCELED) {
                    if (posAtLoopTime.getQuantity() <= posAtLoopTime.getVoucherPrintedQuantity()) {
                        continue;
                    }
                } else {
                    if (printer.isVoucherCancelationPrintEnabled() == false || posAtLoopTime.getVoucherPrintedQuantity() <= 0) {
                        continue;
                    }
                }

                if (voucherProductGroupIdList.size() != 0
                        && voucherProductGroupIdList.contains(posAtLoopTime.getProductGroupId()) == false) {
                    continue;
                }

                if (!textFitsToPrinterKeywords(
                        printer,
                        posAtLoopTime.getPosTextShort(),
                        posAtLoopTime.getMemoText(),
                        taxModeLabel,
                        posAtLoopTime.getReceipt().getCustomer().getName())) {
                    continue;
                }

                printedVoucherCount++;
                if (printedReceiptPositionList.contains(posAtLoopTime) == false) {
                    printedReceiptPositionList.add(posAtLoopTime);
                }

                tmpText = positionText;
                if (keywordHeadlines != null && keywordHeadlines.size() > 0) {
                    boolean containsKeyword = false;
                    // The first non-"*" keyword found in the lowercased short text or memo picks
                    // the headline; "*" is a fallback with a blank headline when no other keyword
                    // matches. Example: with keywords ["pizza","drink"] and headlines
                    // ["Kitchen","Bar"], positions "Pizza A", "Pizza B", "Drink X" get "Kitchen"
                    // before the first, a blank for the second, and "Bar" before the third.
                    for (int i = 0; i < keywords.size(); i++) {
                        String keyword = keywords.get(i);
                        String keywordHeadline = keywordHeadlines.get(i);
                        if (keyword.equals("*")) {
                            continue;
                        }
                        if (posAtLoopTime.getPosTextShort().toLowerCase().contains(keyword)
                                || posAtLoopTime.getMemoText().toLowerCase().contains(keyword)) {
                            containsKeyword = true;
                            mailHeadline = keywordHeadline;
                            break;
                        }
                    }
                    if (containsKeyword == false && keywords.contains("*")) {
                        mailHeadline = " ";
                        containsKeyword = true;
                    }

                    // Without a match, the headline placeholder is left for replaceVariables and
                    // lastMailHeadline stays unchanged.
                    if (containsKeyword) {
                        if (lastMailHeadline == null || !lastMailHeadline.equals(mailHeadline)) {
                            tmpText = PrintFormBase.replaceSymbol(tmpText, "$ReceiptPosKeywordHeadline$", mailHeadline);
                        } else {
                            tmpText = PrintFormBase.replaceSymbol(tmpText, "$ReceiptPosKeywordHeadline$", "");
                        }
                        lastMailHeadline = mailHeadline;
                    }
                }

                printDataMap.put(PrintDataMap.PrintDataKey.OBJECT_RECEIPT_POSITION, posAtLoopTime);
                result += replaceVariables(printer, printDataMap, tmpText);
            }
            // The header was appended before the loop even when nothing qualifies; the zero-count
            // check at the end then discards it.
            result += footerText;
        }
        // Clearing the position entry before the final pass resolves the still-open header and
        // footer placeholders with no position set and leaves none behind in the shared map.
        printDataMap.put(PrintDataMap.PrintDataKey.OBJECT_RECEIPT_POSITION, null);
        result = replaceVariables(printer, printDataMap, result);

        // Returns empty output when no position qualified, so nothing is printed.
        return printedVoucherCount == 0 ? "" : result;
    }

    /**
     * Marks each recorded position as handled. Cancelled positions drop to 0 printed units so
     * their cancellation vouchers are not repeated; others get a printed quantity equal to their
     * quantity, so no units remain. It then calls DbManager.postProcessData. It must run after
     * print and before the next print, which clears the list.
     */
    @Override
    public void commitPrinting() {
        for (ReceiptPosition rec : printedReceiptPositionList) {
            if (rec.getStatus() == ReceiptStatus.CANCELED
                    || rec.getReceipt().getStatusValue() == ReceiptStatus.CANCELED) {
                rec.setVoucherPrintedQuantity(0.0);
            } else {
                rec.setVoucherPrintedQuantity(rec.getQuantity());
            }
        }
        DbManager.postProcessData();
    }

    /**
     * Forgets the recorded positions, so a later commitPrinting changes nothing and the same units
     * qualify again on the next print.
     */
    @Override
    public void rollbackPrinting() {
        printedReceiptPositionList.clear();
    }
}
