/*
 * Supplies an empty template and passes print straight to PrintForm.print, so the output depends
 * wholly on the template the caller hands in; the superclass gets a null form type.
 */
package com.brideto.cashbox.model.fendatra;

import com.brideto.devicedriverlib.printer.PrintDataMap;

import app.model.Printer;

/**
 * Implementierung eines Mehrzweck-Druckformulars.
 */
public class PrintForm_Multipurpose extends PrintForm {

    public PrintForm_Multipurpose() {
        super(null);
    }

    @Override
    public String getTemplate() {
        String template = "";

        return template;
    }

    @Override
    public String print(Printer printer, PrintDataMap printData, String template) {
        return super.print(printer, printData, template);
    }

}
