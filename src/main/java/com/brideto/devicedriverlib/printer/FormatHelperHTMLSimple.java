/*
 * Turns printer text with layout tags into a bare HTML fragment without page wrapper,
 * justification or embedded images. Size tags are first folded into square sizes and then removed
 * along with bold, so only alignment divs, inline JPEG data and a fixed QR placeholder image
 * remain as markup.
 */
package com.brideto.devicedriverlib.printer;

import com.brideto.devicedriverlib.printform.PrintFormBase;

/**
 * 
 * Klasse zum Umsetzen von Drucker-Text mit Layout-Tags nach HTML.
 * 
 */
 
public class FormatHelperHTMLSimple extends FormatHelper
{
    public String convertToSimpleHTML(PrintContext printContext, String inText)
    {
        // Used only to build a dash rule of this many characters in the table, e.g. 42 dashes for
        // a 42-column printer.
        int lineWidth = printContext.getLineWidth();
        String tmpStr = inText;
        // Same folding of mixed sizes into 22 or 33 as the full HTML conversion, so the table only
        // has to handle the three square sizes.
        tmpStr = tmpStr.replace("<size12>", "<size22>");
        tmpStr = tmpStr.replace("</size12>", "</size22>");
        tmpStr = tmpStr.replace("<size13>", "<size33>");
        tmpStr = tmpStr.replace("</size13>", "</size33>");
        tmpStr = tmpStr.replace("<size21>", "<size22>");
        tmpStr = tmpStr.replace("</size21>", "</size22>");
        tmpStr = tmpStr.replace("<size23>", "<size33>");
        tmpStr = tmpStr.replace("</size23>", "</size33>");
        tmpStr = tmpStr.replace("<size31>", "<size22>");
        tmpStr = tmpStr.replace("</size31>", "</size22>");
        tmpStr = tmpStr.replace("<size32>", "<size33>");
        tmpStr = tmpStr.replace("</size32>", "</size33>");
                
        // Right alignment becomes its own div here instead of going through justify; the QR tag is
        // replaced by a fixed image reference, and its payload text stays in place between the
        // tags.
        String [][] replacements = new String [][] {
                {"", ""},
                {"", ""},
                {"\n", ""},
                {"", PrintFormBase.repeat("-", lineWidth)},
                {"<bold>", ""},
                {"</bold>", ""},
                {"<left>", "<div style=\"text-align:start;\">"},
                {"</left>", "</div>"},
                {"<center>", "<div style=\"text-align:center;\">"},
                {"</center>", "</div>"},
                {"<right>", "<div style=\"text-align:end;\">"},
                {"</right>", "</div>"},

                {"<size33>", ""},
                {"</size33>", ""},
                {"<size22>", ""},
                {"</size22>", ""},
                {"<size11>", ""},
                {"</size11>", ""},

                {"<imagedata-jpg>", "<img src='data:image/jpg;base64,"},
                {"</imagedata-jpg>", "' />"},
                {"<qrcode>", "<img src=\"misc/qrcode.jpg\" />"},
                {"</qrcode>", ""},

        };

        // Entries are applied one after another with plain replacement, so later entries see the
        // result of earlier ones.
        for(String [] replacement: replacements)
        {
            String markup = replacement[0];
            String html = replacement[1];
            tmpStr = tmpStr.replace(markup, html);
        }
        
        return tmpStr;
    }
}
