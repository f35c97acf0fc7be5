package com.brideto.devicedriverlib.printer;

import com.brideto.devicedriverlib.printform.PrintFormBase;

import java.io.ByteArrayOutputStream;

/**
 * Converts the layout-tag text into a PCL job for a network laser printer: printer reset, the
 * text with CR LF line breaks and bold on/off, a form feed for each cut and a closing reset.
 * Layout tags without a PCL equivalent are dropped.
 */
public class PclCommandBuilder extends FormatHelper {
    private static final byte[] RESET = new byte[] {0x1B, 'E'};

    public PclCommandBuilder() {
        tagCommands.put(PrintFormBase.LINEBREAK, new byte[] {0x0D, 0x0A});
        tagCommands.put(PrintFormBase.CUT, new byte[] {0x0C});
        tagCommands.put(PrintFormBase.BOLD, new byte[] {0x1B, '(', 's', '3', 'B'});
        tagCommands.put(PrintFormBase._BOLD, new byte[] {0x1B, '(', 's', '0', 'B'});
        String[] droppedTags = {PrintFormBase.BEEP, PrintFormBase.KICKOUT_DRAWER, PrintFormBase.LEFT, PrintFormBase._LEFT,
                PrintFormBase.CENTER, PrintFormBase._CENTER, PrintFormBase.SIZE11, PrintFormBase._SIZE11,
                PrintFormBase.SIZE12, PrintFormBase._SIZE12, PrintFormBase.SIZE13, PrintFormBase._SIZE13,
                PrintFormBase.SIZE21, PrintFormBase._SIZE21, PrintFormBase.SIZE22, PrintFormBase._SIZE22,
                PrintFormBase.SIZE23, PrintFormBase._SIZE23, PrintFormBase.SIZE31, PrintFormBase._SIZE31,
                PrintFormBase.SIZE32, PrintFormBase._SIZE32, PrintFormBase.SIZE33, PrintFormBase._SIZE33,
                PrintFormBase.LINESPACINGBIG, PrintFormBase._LINESPACINGBIG};
        for (String tag : droppedTags) {
            tagCommands.put(tag, null);
        }
        setCharset("ISO-8859-1");
    }

    public ByteArrayOutputStream build(PrintContext printContext, String printText) {
        String text = printText.replace("<right>", "<justify><|>").replace("</right>", "</justify>");
        text = PrintFormBase.justify(text, printContext.getLineWidth());
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        result.write(RESET, 0, RESET.length);
        byte[] body = formatText(printContext, text).toByteArray();
        result.write(body, 0, body.length);
        result.write(RESET, 0, RESET.length);
        return result;
    }
}
