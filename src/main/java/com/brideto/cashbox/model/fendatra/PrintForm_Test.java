/*
 * Builds a printer test page in code rather than from a template: logo and header, three framed
 * rows of repeated sample text sized to the line width, an optional QR code, then footer and cut.
 * The QR code is added only when the edition feature level is 2 and the configured country is
 * Austria.
 */
package com.brideto.cashbox.model.fendatra;

import app.devices.printing.ContextManager;
import app.model.Country;
import app.model.LicenseManager;
import app.model.Printer;
import app.model.Setting;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.printer.PrintDataMap;
import com.brideto.devicedriverlib.printform.PrintFormBase;

public class PrintForm_Test extends PrintForm {
    protected PrintFormType printFormType;

    public PrintForm_Test(PrintFormType printFormType) {
        super(printFormType);
        this.printFormType = printFormType;
    }

    @Override
    public String getTemplate() {
        // Returns an empty template because print builds its own markup and ignores its text
        // argument.
        return "";
    }

    @Override
    public String print(Printer printer, PrintDataMap printDataMap, String text) {
        int lineWidth = printer.getLineWidth();

        StringBuilder sb = new StringBuilder();
        sb.append("<center>");
        sb.append("$Logo$");

        sb.append("<opt>").append("$HeaderText$").append("<br>").append("</opt>");
        sb.append("</center>");

        String dataLine = ContextManager.getString(R.string.txt_printerTestData);
        // Repeats the sample as many whole times as fit the line: a 10-character sample on a
        // 42-character printer repeats 4 times, giving 40 characters.
        dataLine = PrintFormBase.repeat(dataLine, lineWidth / dataLine.length());

        sb.append("<hr>");
        // Each row starts with a bar, and a second bar is justified to the end of the line,
        // marking both edges of the printable width.
        String beginDataLine = "|" + dataLine;
        sb.append(PrintFormBase.justify(beginDataLine, "|", lineWidth, true, false)).append("<br>");
        sb.append(PrintFormBase.justify(beginDataLine, "|", lineWidth, true, false)).append("<br>");
        sb.append(PrintFormBase.justify(beginDataLine, "|", lineWidth, true, false)).append("<br>");
        sb.append("<hr>");

        if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2
                && Setting.COUNTRY.getValue().equals(Country.AUSTRIA.getCode())) {
            sb.append("<center>");
            sb.append("<qrcode>").append(dataLine).append("</qrcode>");
            sb.append("</center>");
        }

        sb.append("<center>");

        sb.append("<opt>").append("$FooterText$").append("<br>").append("</opt>");
        sb.append("</center>");
        sb.append("<br>");

        sb.append("<cut>");

        // Resets placeholder state before $Logo$, $HeaderText$ and $FooterText$ are resolved.
        replaceVariablesInit();
        return replaceVariables(printer, printDataMap, sb.toString());
    }
}
