/*
 * Prepares tagged receipt text for network printers and turns it into bytes. formatText rewrites
 * right alignment for PrintFormBase.justify, runs justification, replaces each Code39 and QR-code
 * block, and hands the result to the inherited formatter. The constructor fills the inherited tag
 * and character maps through initMappings, so line breaks and the cut tag get byte sequences, the
 * other layout tags are listed without one, and listed accented and currency characters get
 * single-byte codes.
 */
package com.brideto.devicedriverlib.printer;

import app.core.AppLog;

import com.brideto.devicedriverlib.printform.PrintFormBase;

import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * Klasse zum Umsetzen von Speedy Layout-Tags nach ESC/POS Format für Netzwerk Drucker.
 *
 */
public class FormatHelperPlainTextNetwork extends FormatHelper {

    /**
     * Non-greedy with DOTALL, so each tagged block is matched separately even when its payload
     * spans lines.
     */
    private static final Pattern barcodeC39Pattern = Pattern.compile("<barcode-c39>(.*?)</barcode-c39>", Pattern.DOTALL);
    private static final Pattern qrcodePattern = Pattern.compile("<qrcode>(.*?)</qrcode>", Pattern.DOTALL);

    public FormatHelperPlainTextNetwork() {
        super();
        // Runs after the base constructor so these entries are in tagCommands and charCommands
        // before any formatting call.
        initMappings();
    }

    private static FormatHelperPlainTextNetwork instance = null;

    /**
     * @param s string to print
     * @return ByteArrayOutputStream with properly formatted string
     */
    @Override
    public ByteArrayOutputStream formatText(PrintContext printContext, String s) {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        // handle right using justify
        String tmpStr = s;
        // Right alignment is expressed as justify markup so the next step can lay it out with the
        // printer's line width.
        tmpStr = tmpStr.replace("<right>", "<justify><|>");
        tmpStr = tmpStr.replace("</right>", "</justify>");

        tmpStr = PrintFormBase.justify(tmpStr, printContext.getLineWidth());

        // remove Code39 and QR-Code for network printers support
        Matcher barcodeC39Matcher = barcodeC39Pattern.matcher(tmpStr);
        StringBuffer result = new StringBuffer(tmpStr.length());
        while(barcodeC39Matcher.find())
        {
            String replacement;
            if(barcodeC39Matcher.group(1) != null)
            {
                replacement = "";

                // quoteReplacement makes the replacement text literal, so '$' or '\' in it would
                // not be read as group references.
                barcodeC39Matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
            }
        }
        barcodeC39Matcher.appendTail(result);
        tmpStr = result.toString();

        Matcher qrcodeMatcher = qrcodePattern.matcher(tmpStr);
        result = new StringBuffer(tmpStr.length());
        while(qrcodeMatcher.find())
        {
            String replacement;
            if(qrcodeMatcher.group(1) != null)
            {
                replacement = "";

                qrcodeMatcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
            }
        }
        qrcodeMatcher.appendTail(result);
        tmpStr = result.toString();

        try {
            // The inherited formatter turns the prepared text into printer bytes, which are copied
            // into this method's own stream.
            bytes.write(super.formatText(printContext, tmpStr).toByteArray());
        } catch (Exception e) {
            // On failure the error is logged and the stream is returned as it stands, which is
            // empty if the write did not complete.
            AppLog.errorTagged("Speedy", "FormatHelperPlainTextNetwork.convertToByteCode: error when writing to ByteArrayOutputStream. " + e.getMessage());
        }

        return bytes;
    }

    protected void initMappings() {

        // Line breaks become carriage return plus line feed.
        tagCommands.put(PrintFormBase.LINEBREAK, new byte[] {0x0D, 0x0A});
        tagCommands.put(PrintFormBase.CUT, new byte[] {(byte)0x0C }); //form-feed

        // These tags are kept in the map but have no byte sequence.
        tagCommands.put("<beep>", null);
        tagCommands.put("<kickdrawer>", null);
        tagCommands.put("<left>", null);
        tagCommands.put("</left>", null);
        tagCommands.put("<center>", null);
        tagCommands.put("</center>", null);
        tagCommands.put("<bold>", null);
        tagCommands.put("</bold>", null);
        tagCommands.put("<size12>", null);
        tagCommands.put("</size12>", null);
        tagCommands.put("<size13>", null);
        tagCommands.put("</size13>", null);
        tagCommands.put("<size21>", null);
        tagCommands.put("</size21>", null);
        tagCommands.put("<size22>", null);
        tagCommands.put("</size22>", null);
        tagCommands.put("<size23>", null);
        tagCommands.put("</size23>", null);
        tagCommands.put("<size31>", null);
        tagCommands.put("</size31>", null);
        tagCommands.put("<size32>", null);
        tagCommands.put("</size32>", null);
        tagCommands.put("<size33>", null);
        tagCommands.put("</size33>", null);
        tagCommands.put("<biglinesp>", null);
        tagCommands.put("</biglinesp>", null);
        tagCommands.put("<dbcs>", null);
        tagCommands.put("</dbcs>", null);

        setCharset(null);
        // A bare line feed in the text is also expanded to carriage return plus line feed.
        charCommands.put((char) 0x0A, new byte[] {0x0D, 0x0A}); // LF
        // Each entry maps one Unicode character to a single printer byte; characters not listed
        // here get no entry in this map.
        charCommands.put((char) 0x20ac, new byte[] {(byte)0xEE});  //€
        charCommands.put((char) 0xfc,   new byte[] {(byte)0x81});  //ü
        charCommands.put((char) 0xe4,   new byte[] {(byte)0x84});  //ä
        charCommands.put((char) 0xf6,   new byte[] {(byte)0x94});  //ö
        charCommands.put((char) 0xdc,   new byte[] {(byte)0x9a});  //Ü
        charCommands.put((char) 0xc4,   new byte[] {(byte)0x8e});  //Ä
        charCommands.put((char) 0xd6,   new byte[] {(byte)0x99});  //Ö
        charCommands.put((char) 0xdf,   new byte[] {(byte)0xE1});  //ß
        charCommands.put((char) 0xf8,   new byte[] {(byte)0x6f});  //ø
        charCommands.put((char) 0xe0,   new byte[] {(byte)0x85});  //à
        charCommands.put((char) 0xe1,   new byte[] {(byte)0xa0});  //á
        charCommands.put((char) 0xe2,   new byte[] {(byte)0x83});  //â
        charCommands.put((char) 0xe8,   new byte[] {(byte)0x8a});  //è
        charCommands.put((char) 0xe9,   new byte[] {(byte)0x82});  //é
        charCommands.put((char) 0xeb,   new byte[] {(byte)0x89});  //ë
        charCommands.put((char) 0xea,   new byte[] {(byte)0x88});  //ê
        charCommands.put((char) 0xec,   new byte[] {(byte)0x8d});  //ì
        charCommands.put((char) 0xed,   new byte[] {(byte)0xA1});  //í
        charCommands.put((char) 0xf2,   new byte[] {(byte)0x95});  //ò
        charCommands.put((char) 0xf3,   new byte[] {(byte)0xA2});  //ó
        charCommands.put((char) 0xf4,   new byte[] {(byte)0x93});  //ô
        charCommands.put((char) 0xf9,   new byte[] {(byte)0x97});  //ù
        charCommands.put((char) 0xfa,   new byte[] {(byte)0xA3});  //ú
        charCommands.put((char) 0xfb,   new byte[] {(byte)0x96});  //û
        charCommands.put((char) 0xa7,   new byte[] {(byte)0x15});  //§
    }

}
