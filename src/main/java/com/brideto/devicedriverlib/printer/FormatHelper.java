/*
 * Holds the lookup tables that turn marked-up receipt text into printer bytes, and formatText
 * performs that conversion. Callers fill the tag, variable and per-character tables with byte
 * sequences through the put methods. formatText then walks the text once: it tries a tag match at
 * '<', then a variable match at '$', then a single-character command, and otherwise encodes the
 * character itself. The charset set through setCharset governs how non-ASCII characters are
 * encoded, and the tag table's "<dbcs>" and "</dbcs>" entries, when present, wrap each such
 * character.
 */
package com.brideto.devicedriverlib.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.core.AppLog;

public abstract class FormatHelper
{

    public enum ImageOption
    {
        NO_LINEFEED_AFTER_EACH_IMAGE_LINE,
        IMAGE_PRINTING_VIA_GSV0
    }

    public enum BarcodeType
    {
        CODE39,
        EAN13,
        CODE128
    }

    /**
     * Written in place of a character at or above 128 when the charset is null or empty.
     */
    protected static final byte[] fallbackBytes = new byte[]{'~'};
    /**
     * Maps tag strings to the bytes emitted for them. A key is only tried when the current
     * character is '<', so keys must start with '<' to match. A null value consumes the tag but
     * writes nothing.
     */
    protected Map tagCommands = new HashMap();
    /**
     * Maps variable strings to bytes. Only keys beginning with '$' can match, and, as with tags,
     * only within a 20-character window.
     */
    protected Map variableCommands = new HashMap();
    /**
     * Maps single characters to replacement bytes. It is checked for every character no tag or
     * variable consumed, so an entry here takes precedence over normal encoding, including for an
     * unmatched '<' or '$'.
     */
    protected Map charCommands = new HashMap();
    protected List imageOptions = new ArrayList();
    protected byte[] rawBytes = null;
    /**
     * Encoding used for characters at or above 128.
     */
    private String charset = "GB18030";

    public void removeTagCommand(String tag)
    {
        tagCommands.remove(tag);
    }

    public void addImageOption(ImageOption opt)
    {
        imageOptions.add(opt);
    }

    public void putCharCommand(Character c, byte[] data)
    {
        charCommands.put(c, data);
    }

    public void putAllCharCommands(Map map)
    {
        charCommands.putAll(map);
    }
    
    public void putTagCommand(String tag, byte[] data)
    {
        tagCommands.put(tag, data);
    }

    public void putAllTagCommands(Map map)
    {
        tagCommands.putAll(map);
    }

    public void clearCharCommands()
    {
        charCommands.clear();
    }

    public boolean hasImageOption(ImageOption opt)
    {
        return imageOptions.contains(opt);
    }

    // Converts the marked-up text into printer bytes: tags ('<'), variables ('$') and
    // single characters are replaced by their commands, other characters are encoded.
    public ByteArrayOutputStream formatText(PrintContext ctx, String speedyText)
    {
        ByteArrayOutputStream writeBuffer = new ByteArrayOutputStream();

        // Zero-width spaces are stripped first so they never reach the printer and cannot sit
        // inside a tag and stop it matching. textLength below is measured after this removal.
        speedyText = speedyText.replace("\u200B", "");

        int textLength = speedyText.length();

        for (int i = 0; i < speedyText.length();)
        {
            char c = speedyText.charAt(i);

            boolean performedAction = false;
            if (c == '<')
            {
                // Only the next 20 characters are compared, so a key longer than 20 characters can
                // never match. When more than one key is a prefix of the text, which one wins
                // depends on the HashMap's iteration order.
                String comparisonString = speedyText.substring(i, ((i + 20) > textLength) ? textLength : i + 20);

                for (Iterator iterator = tagCommands.entrySet().iterator(); iterator.hasNext();)
                {
                    Map.Entry entry = (Map.Entry)iterator.next();
                    if (comparisonString.startsWith((String)entry.getKey()))
                    {
                        try
                        {
                            if (entry.getValue() != null)
                            {
                                writeBuffer.write((byte[])entry.getValue());
                            }
                        }
                        catch (IOException e)
                        {
                            AppLog.errorTagged("Speedy", "Error when writing to ByteArrayOutputStream. "
                                            + e.getMessage());
                        }

                        performedAction = true;
                        // The index jumps past the whole tag. For example, with "<b>" mapped,
                        // "<b>A" writes its bytes and moves i from 0 to 3, and 'A' is then written
                        // as 0x41.
                        i += ((String)entry.getKey()).length();
                        break;
                    }
                }
            }

            // Also reached by a '<' that matched no tag, but since c is not '$' it goes on to the
            // character table.
            if (!performedAction && c == '$')
            {
                String comparisonString = speedyText.substring(i, ((i + 20) > textLength) ? textLength : i + 20);

                for (Iterator iterator = variableCommands.entrySet().iterator(); iterator.hasNext();)
                {
                    Map.Entry entry = (Map.Entry)iterator.next();
                    if (comparisonString.startsWith((String)entry.getKey()))
                    {
                        try
                        {
                            if (entry.getValue() != null)
                            {
                                writeBuffer.write((byte[])entry.getValue());
                            }
                        }
                        catch (IOException e)
                        {
                            AppLog.errorTagged("Speedy", "Error when writing to ByteArrayOutputStream. "
                                            + e.getMessage());
                        }

                        performedAction = true;
                        i += ((String)entry.getKey()).length();
                        break;
                    }
                }
            }

            if (!performedAction)
            {
                for (Iterator iterator = charCommands.entrySet().iterator(); iterator.hasNext();)
                {
                    Map.Entry entry = (Map.Entry)iterator.next();
                    // Keys are compared with the single UTF-16 unit at i, and a match always
                    // consumes exactly one char.
                    if (c == (Character)entry.getKey())
                    {
                        try
                        {
                            if (entry.getValue() != null)
                            {
                                writeBuffer.write((byte[])entry.getValue());
                            }
                        }
                        catch (IOException e)
                        {
                            AppLog.errorTagged("Speedy", "Error when writing to ByteArrayOutputStream. "
                                            + e.getMessage());
                        }

                        performedAction = true;
                        i += 1;
                        break;
                    }
                }
            }

            if (!performedAction)
            {
                try
                {
                    // Characters below 128 go out as one byte with no charset lookup and no dbcs
                    // wrapping.
                    if (c < 128)
                    {
                        writeBuffer.write((byte)c);
                    }
                    else if (charset != null && charset.length() > 0)
                    {
                        // Takes the whole code point, two chars for a surrogate pair, so the pair
                        // is encoded as one unit. i is advanced by the extra char here and by the
                        // common i += 1 below; for example, a pair starting at i = 5 leaves i at
                        // 7.
                        String comparisonString = speedyText.substring(i, i + Character.charCount(speedyText.codePointAt(i)));
                        i += comparisonString.length() - 1;
                       
                        // Each non-ASCII character is wrapped separately, so consecutive ones each
                        // get their own "<dbcs>"/"</dbcs>" bytes.
                        if(tagCommands.containsKey("<dbcs>") && tagCommands.get("<dbcs>") != null)
                        {
                        	writeBuffer.write((byte[])tagCommands.get("<dbcs>"));
                        }

                        writeBuffer.write(comparisonString.getBytes(charset));

                        if(tagCommands.containsKey("</dbcs>") && tagCommands.get("</dbcs>") != null)
                        {
                        	writeBuffer.write((byte[])tagCommands.get("</dbcs>"));
                        }
                    }
                    else
                    {
                        writeBuffer.write(fallbackBytes);
                    }
                }
                catch (Exception e)
                {
                    // A failure is only logged, so the character may yield no bytes or only part
                    // of its output, and the loop still advances below.
                    AppLog.errorTagged("Speedy", "FormatHelper: error when converting char " + c
                                    + " to byte array. " + e.getClass().toString() + " " + e.getMessage());
                }
                i += 1;
            }

        }

        return writeBuffer;
    }

    public void setCharset(String charset)
    {
        this.charset = charset;
    }

    public void setRawBytes(byte[] bytes)
    {
        rawBytes = bytes;
    }
}
