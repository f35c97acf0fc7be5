/*
 * Builds a product information slip: an optional Code 39 barcode with the product number, the long
 * text in bold at the larger size, the group, and the sales price per quantity unit. It then adds
 * an optional deposit price and memo, a variants list, a rule and a cut. The constructor passes a
 * null form type, and printing is left unchanged to PrintForm.print, which fills the product
 * variables of this template.
 */
package com.brideto.cashbox.model.fendatra;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.printer.PrintDataMap;

import app.devices.printing.ContextManager;
import app.model.Printer;

/**
 * Implementierung eines Druckformulars für Produktinformationen.
 */
public class PrintForm_ProductInfo extends PrintForm {

    /**
     * Konstruktor.
     */
    public PrintForm_ProductInfo() {
        super(null);
    }

    @Override
    public String getTemplate() {
        String template = "";
        template += "<center>\n";
        template += "\n";
        template += "<opt>\n";
        template += "<barcode-c39>$ProductNumber$</barcode-c39>\n";
        template += "$ProductNumber$<br>\n";
        template += "</opt>\n";
        template += "\n";

        template += "<bold><size21>$ProductTextLong$</size21></bold><br>\n";
        template += "$ProductGroupText$<br>\n";

        // Unlike the deposit price on the next line, the sales price line has no <opt> wrapper.
        template += ContextManager.getString(R.string.lbl_productSalesPrice) + " $ProductSalesPrice$ $Currency$/$ProductQuantityUnit$<br>\n";
        template += "<opt>" + ContextManager.getString(R.string.lbl_productDepositPrice) + " $ProductDepositPrice$ $Currency$/$ProductQuantityUnit$<br></opt>\n";

        template += "\n";
        template += "<opt><br>$ProductMemoText$<br></opt>\n";
        template += "\n";
        template += "</center>\n";

        template += "\n";
        template += "<opt>\n";
        template += "<br>" + ContextManager.getString(R.string.lbl_productVariants) + ":<br>\n";
        template += "$ProductVariants$<br>\n";
        template += "</opt>\n";

        template += "\n";
        template += "<hr3>\n";
        template += "<cut>";

        return template;
    }

    @Override
    public String print(Printer printer, PrintDataMap printData, String template) {
        return super.print(printer, printData, template);
    }

}
