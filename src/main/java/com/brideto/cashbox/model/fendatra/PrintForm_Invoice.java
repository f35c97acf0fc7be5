/*
 * Builds the markup template for invoice receipts, with the constructor's form type choosing the
 * layout of each position. INVOICE_SHORT_TEXTS puts quantity, a one-line text and the price in one
 * justified row. INVOICE_LONG_TEXTS prints the text on its own line and right-aligns the unit
 * price and the sum below it. The current TaxModes value decides whether tax characters, a net sum
 * and tax info appear, and where they go. The template is rebuilt on every getTemplate call, so
 * the tax mode and license state at that moment apply. Only getTemplate is overridden here;
 * printing comes from PrintForm.
 */
package com.brideto.cashbox.model.fendatra;

import android.content.Context;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.printform.PrintFormBase;

import app.devices.printing.ContextManager;
import app.model.AppConfig;
import app.model.LicenseManager;
import app.model.TaxModes;

/**
 * Implementierung des Druckformulars für die Belegart Rechnung, sowohl in der Langform wie auch in der Kurzform.
 */
public class PrintForm_Invoice extends PrintForm {
    /**
     * Kept in this class because getTemplate branches on it.
     */
    protected PrintFormType printFormType = null;
    protected Context context = ContextManager.getContext();

    /**
     * Konstruktor.
     *
     * @param printFormType Kurzform oder Langform.
     */
    public PrintForm_Invoice(PrintFormType printFormType) {
        super(printFormType);
        // With any type other than the two invoice types, no per-position quantity, text or price
        // lines are produced, but the deposit and coupon lines inside the positions block remain.
        this.printFormType = printFormType;
    }

    @Override
    public String getTemplate() {
        String template = "";

        template += "<opt><center><size22>\n";
        template += "$DigitalReceiptHint$<br>\n";
        template += "</size22></center></opt>";
        template += "<opt><center>\n";
        template += "<qrcode>$DigitalReceiptURL$</qrcode>\n";
        template += "<hr><br>\n";
        template += "</center></opt>\n";
        template += "<center>\n";
        template += "<opt>$Logo$<br></opt>\n";
        template += "<opt>$HeaderText$<br></opt>\n";
        template += "<br>";
        template += "<bold>\n";
        // Doppelte Schriftgröße verwenden.
        template += "<opt><size22>$ReceiptType$</size22><br></opt>\n";
        template += "<opt>$IsCopyPrint$<br></opt>\n";
        template += "</bold>\n";
        template += "</center>\n";
        template += "<opt>$ReceiptRemark$<br></opt>\n";
        template += "<opt>$ReceiptMemoText$<br></opt>\n";
        template += "<br>\n";
        // Each labelled line uses alignLeft with the same width of 9, so the receipt number, date
        // and tax-mode values start at one column.
        template += PrintFormBase.alignLeft(ContextManager.getString(R.string.lbl_receipt), 9) + "$ReceiptNumber$<br>\n";
        template += PrintFormBase.alignLeft(ContextManager.getString(R.string.lbl_date), 9) + "$ReceiptDateTime$<br>\n";
        template += "$CashboxName$<opt> (ID: $CashboxID$)</opt><br>\n";
        template += "<opt>" + PrintFormBase.alignLeft(ContextManager.getString(R.string.lbl_taxPercentageShort), 9) + "$ReceiptTaxMode$<br></opt>\n";
        template += "<opt>$ReceiptUserName$<br></opt>\n";
        template += "<opt><br>$CustomerName$<br></opt>\n";
        template += "<opt>$CustomerAddress$<br></opt>\n";
        template += "<opt><br>$CustomerInvoiceText$<br></opt>\n";
        template += "<hr>\n";
        // When tax mode is not 0, two spaces follow the currency heading, matching the "
        // $ReceiptPosTaxChar$" appended after each price, so the column heading lines up with the
        // amounts.
        template += "<right>$Currency$";
        if (TaxModes.getTaxMode() != 0) {
            template += "  ";
        }
        template += "</right><br>\n";
        template += "<positions>\n";

        if (printFormType == PrintFormType.INVOICE_SHORT_TEXTS) {
            // Menge, einzeiliger Text und Preis in einer Zeile anzeigen.
            template += "<justify>\n";
            template += "$ReceiptPosQuantity$ $ReceiptPosQuantityUnit$ ";
            // Waagedaten inklusive Tara.
            template += "<opt>($ReceiptPosScaleWeightTare$ $ReceiptPosQuantityUnit$ $ReceiptPosScaleTareType$) </opt>";
            template += "$ReceiptPosTextSingleLine$";
            template += "<|> ";
            template += "$ReceiptPosPriceSumWithoutDiscount$";
            if (TaxModes.getTaxMode() != 0) {
                template += " $ReceiptPosTaxChar$";
            }
            template += "\n</justify><br>\n";
            template += "<opt>$ReceiptPosDiscountInfoWithPrice$<br></opt>\n";
            template += "<opt>$ReceiptPosPriceLevelName$<br></opt>\n";
        } else if (printFormType == PrintFormType.INVOICE_LONG_TEXTS) {
            template += "$ReceiptPosQuantity$ $ReceiptPosQuantityUnit$ ";
            // Waagedaten inklusive Tara.
            template += "<opt>($ReceiptPosScaleWeightTare$ $ReceiptPosQuantityUnit$ $ReceiptPosScaleTareType$) </opt>";
            template += "$ReceiptPosText$<br>\n";
            template += "<right>\n";
            template += "$ReceiptPosPriceSingleWithoutDiscout$ $Currency$/$ReceiptPosQuantityUnit$   " + "$ReceiptPosPriceSumWithoutDiscount$\n";
            if (TaxModes.getTaxMode() != 0) {
                template += " $ReceiptPosTaxChar$";
            }
            template += "</right><br>\n";
            template += "<opt>$ReceiptPosDiscountInfoWithPrice$<br></opt>\n";
            template += "<opt>$ReceiptPosPriceLevelName$<br></opt>\n";
        }

        // Pfand (optional).
        template += "<opt><justify>";
        // This deposit line and the coupon lines below sit inside the positions block, so they
        // repeat for every position.
        template += ContextManager.getString(R.string.lbl_deposit) + "<|> $ReceiptPosDepositPriceSum$";
        if (TaxModes.getTaxMode() != 0) {
            template += " $ReceiptPosTaxChar$";
        }
        template += "</justify><br></opt>\n";

        // Gutscheinnummer.
        template += "<opt>   " + ContextManager.getString(R.string.lbl_couponNumber) + " $CouponNumber$<br></opt>\n";
        // Gutscheinwert.
        template += "<opt>   " + ContextManager.getString(R.string.lbl_couponCurrentValue) + " $CouponValue$ $Currency$<br></opt>\n";
        // Gültigkeitsdatum
        template += "<opt>   " + ContextManager.getString(R.string.lbl_valid) + " " + ContextManager.getString(R.string.lbl_dateTo) + " $CouponValidity$<br></opt>\n";
        // Gutscheintext
        template += "<opt>   $CouponText$<br></opt>\n";
        template += "</positions>\n";

        // Tax mode 2 shows the net sum and tax info before the gross total, mode 1 shows the tax
        // info after the payment lines, and mode 0 shows neither.
        if (TaxModes.getTaxMode() == 2) {
            template += "<hr>\n";
            template += "<justify>" + ContextManager.getString(R.string.lbl_cashNet) + "<|> $ReceiptSumNet$</justify><br>\n";
            template += "$ReceiptTaxInfo$\n";
        }
        template += "<hr>\n";
        // Begin groß / fett gedruckt.
        template += "<bold>\n";
        // Doppelte Schriftgröße verwenden.
        template += "<size21>\n";
        // The gross total is the only line printed in bold at the larger size.
        template += "<justify>" + ContextManager.getString(R.string.lbl_sum) + " $Currency$<|> $ReceiptSumGross$</justify><br>\n";
        template += "</size21>\n";
        // Einfache Schriftgröße verwenden.
        template += "</bold>\n";
        template += "<br>\n";
        template += "<opt><justify>" + ContextManager.getString(R.string.lbl_depositSum) + "<|> $ReceiptSumDeposit$</justify><br></opt>\n";
        template += "<opt><justify>" + ContextManager.getString(R.string.lbl_receiptGivenDiscounts) + "<|> $ReceiptSumDiscounts$</justify><br></opt>\n";
        template += "<opt><justify>" + ContextManager.getString(R.string.lbl_tip) + " $ReceiptPaymentMethod$<|> $ReceiptSumTip$</justify><br></opt>\n";
        template += "<justify>" + ContextManager.getString(R.string.lbl_receiptCashAmountGiven) + " $ReceiptPaymentMethod$<|> $ReceiptSumGiven$</justify><br>\n";
        template += "<justify>" + ContextManager.getString(R.string.lbl_receiptCashAmountDrawback) + "<|> $ReceiptSumChange$</justify><br>\n";
        template += "<opt><br><bold>$CustomerCreditInfo$</bold><br></opt>\n";
        if (TaxModes.getTaxMode() == 1) {
            template += "<br>\n";
            template += "$ReceiptTaxInfo$\n";
        }

        template += "<br>\n";
        template += "<opt>$ReceiptPaymentTransactionData$<br></opt>\n";

        // The advertising line appears only at edition level 0 or while the demo is active, the
        // same rule the deposit voucher uses.
        if ((LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 0) || (LicenseManager.isDemoActive())) {
            template += "<center>" + ContextManager.getString(AppConfig.getAdvertisingRes()) + "<br></center>\n";
        }

        // The signature status, QR code and text follow the payment data and come before the
        // add-on text and footer.
        template += "<opt><center>$SignatureStatus$<br></center></opt>\n";
        template += "<opt><center><qrcode>$SignatureForQRCode$</qrcode></center></opt>\n";
        template += "<opt>$SignatureAsText$<br><br></opt>\n";
        template += "$AddonText1$\n";
        template += "<opt><center>$FooterText$<br></center></opt>\n";
        template += "<cut>\n";

        return template;
    }

}
