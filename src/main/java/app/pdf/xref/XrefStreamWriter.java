/*
 * Builds a PDF cross-reference stream. Callers register each object's xref entry with addEntry,
 * copy selected trailer keys with copyTrailer, set the object count with setSize, then call write.
 * write fills the stream dictionary with Type, Size, Index and W, then writes Flate-compressed
 * fixed-width binary rows, starting with a null entry for object 0. Index comes from the
 * registered object numbers and W from the largest value in each column, so every entry must be
 * added before write.
 */
package app.pdf.xref;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSDocument;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSInteger;
import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSStream;

import com.tom_roush.pdfbox.pdfwriter.COSWriterXRefEntry;

public class XrefStreamWriter {

    static class OffsetEntry {
        int generation;
        long offset;
    }

    static class ObjectStreamEntry {
        int type;
        long offset;
    }

    /**
     * The stream is created inside the given document, and write fills and returns this same
     * stream.
     */
    private final COSStream document;
    /**
     * Holds object numbers, not byte offsets; it feeds the Index ranges.
     */
    private final Set offsets;
    /**
     * Keyed by object number, so rows come out in ascending object order, matching the ascending
     * Index ranges.
     */
    private final Map entries;
    /**
     * -1 marks that setSize has not been called; write refuses to run until it has.
     */
    private long size = -1;

    public XrefStreamWriter(final COSDocument document) {
        this.document = document.createCOSStream();
        this.entries = new TreeMap();
        this.offsets = new TreeSet();
    }

    /**
     * Produces start and count pairs for runs of consecutive object numbers, with 0 always
     * included. For example, {1,2,5} with 0 added runs 0,1,2 then 5, giving [0,3,5,1]. Because 0
     * is always present, start is set by the time the final pair is added.
     */
    private List computeIndexRanges() {
        /**
         * generate index range
         */
        final List ranges = new LinkedList();
        final Set aux = new TreeSet();
        /*
         * kick off with 0
         */
        aux.add(0L);
        aux.addAll(offsets);
        Long start = null;
        Long len = null;
        for (final Iterator i = aux.iterator(); i.hasNext(); ) {
            final Long value = (Long) i.next();
            if (start == null) {
                start = value;
                len = 1L;
            }
            if (start + len == value) {
                len++;
            }
            if (start + len < value) {
                ranges.add(start);
                ranges.add(len);
                start = value;
                len = 1L;
            }
        }
        /*
         * finish
         */
        ranges.add(start);
        ranges.add(len);
        return ranges;
    }

    /**
     * Each width is the number of bytes needed for the largest value in that column. A maximum
     * offset of 70000 shifts to 273, then 1, then 0, so it needs 3 bytes. The first column is 1
     * byte if any in-use entry exists, else 0.
     */
    private int[] computeFieldSizes() {

        /*
         * count max number of required bytes
         */
        final long[] maxValues = new long[3];
        for (final Iterator i = entries.values().iterator(); i.hasNext(); ) {
            final Object entry = i.next();
            if (entry instanceof ObjectStreamEntry) {
                final ObjectStreamEntry real = (ObjectStreamEntry) entry;
                maxValues[0] = Math.max(maxValues[0], 0L);
                maxValues[1] = Math.max(maxValues[1], real.offset);
                maxValues[2] = Math.max(maxValues[2], real.type);
            } else if (entry instanceof OffsetEntry) {
                final OffsetEntry real = (OffsetEntry) entry;
                maxValues[0] = Math.max(maxValues[0], 1L);
                maxValues[1] = Math.max(maxValues[1], real.offset);
                maxValues[2] = Math.max(maxValues[2], real.generation);
            } else {
                throw new RuntimeException("unexpected reference type");
            }
        }
        final int[] fieldSizes = new int[3];
        for (int i = 0; i < fieldSizes.length; i++) {
            while (maxValues[i] > 0) {
                fieldSizes[i]++;
                maxValues[i] >>= 8;
            }
        }
        return fieldSizes;
    }

    /**
     * Writes the low size bytes of value, most significant first; 0x1234 with size 3 becomes 00 12
     * 34, and any higher bytes are dropped.
     */
    private void writeField(final OutputStream output, final long value, final int size) throws IOException {

        final byte buff[] = new byte[size];
        /*
         * writes value
         */
        long tmp = value;

        for (int i = 0; i < size; i++) {
            buff[i] = (byte) (0xff & tmp);
            tmp >>= 8;
        }

        /*
         * now copy in reverse order
         */
        for (int i = 0; i < size; i++) {
            output.write(buff[size - i - 1]);
        }
    }

    /**
     * The first row is the null entry for object 0, then one row per registered entry in
     * object-number order.
     */
    private void writeEntries(final OutputStream oos, final int[] sizes) throws IOException {

        /*
         * special entry null xref
         */
        writeField(oos, 0, sizes[0]);
        writeField(oos, 0, sizes[1]);
        writeField(oos, 65535, sizes[2]);

        for (final Iterator i = entries.values().iterator(); i.hasNext(); ) {
            final Object entry = i.next();
            if (entry instanceof ObjectStreamEntry) {
                final ObjectStreamEntry real = (ObjectStreamEntry) entry;
                // Entries registered as free are written as type 0, with the object number in the
                // second column and the generation in the third.
                writeField(oos, 0, sizes[0]);
                writeField(oos, real.offset, sizes[1]);
                writeField(oos, real.type, sizes[2]);
            } else if (entry instanceof OffsetEntry) {
                final OffsetEntry real = (OffsetEntry) entry;
                writeField(oos, 1, sizes[0]);
                writeField(oos, real.offset, sizes[1]);
                writeField(oos, real.generation, sizes[2]);
            } else {
                throw new RuntimeException("unexpected reference type");
            }
        }

    }

    public void addEntry(final COSWriterXRefEntry entry) {
        // The object number is recorded for Index whether or not the entry is free.
        offsets.add(entry.getKey().getNumber());
        if (entry.isFree()) {
            final ObjectStreamEntry objectStreamEntry = new ObjectStreamEntry();
            objectStreamEntry.type = entry.getKey().getGeneration();
            objectStreamEntry.offset = entry.getKey().getNumber();

            entries.put(objectStreamEntry.offset, objectStreamEntry);
        } else {
            final OffsetEntry offsetEntry = new OffsetEntry();
            offsetEntry.generation = entry.getKey().getGeneration();
            offsetEntry.offset = entry.getOffset();
            entries.put(entry.getKey().getNumber(), offsetEntry);
        }
    }

    /**
     * Copies only Info, Root, Encrypt, ID and Prev; any other trailer key, including Size, is
     * ignored, and Size comes from setSize instead.
     */
    public void copyTrailer(final COSDictionary dictionaryFrom) {
        final Set entries = dictionaryFrom.entrySet();
        for (final Iterator i = entries.iterator(); i.hasNext(); ) {
            final Map.Entry entry = (Map.Entry) i.next();
            final COSName key = (COSName) entry.getKey();
            if (COSName.INFO.equals(key) ||
                    COSName.ROOT.equals(key) ||
                    COSName.ENCRYPT.equals(key) ||
                    COSName.ID.equals(key) ||
                    COSName.PREV.equals(key)) {
                document.setItem(key, (COSBase) entry.getValue());
            }
        }
    }

    /**
     * The steps run in order: Type, then the size check, which throws if setSize was never called
     * but only after Type is already set, then Size, Index and W. The entries are written
     * Flate-compressed, and finally every dictionary value except Root, Info, Prev and Encrypt is
     * marked direct.
     */
    public COSStream write() throws IOException {
        /*
         * create type
         */
        document.setItem(COSName.TYPE, COSName.XREF);
        if (size == -1) {
            throw new IllegalArgumentException("size is not set in xrefstream");
        }
        document.setLong(COSName.SIZE, size);
        /*
         * compute range
         */
        final List rangeValues = computeIndexRanges();
        final COSArray actualRange = new COSArray();
        for (final Iterator i = rangeValues.iterator(); i.hasNext(); ) {
            final Long value = (Long) i.next();
            actualRange.add(COSInteger.get(value));
        }
        document.setItem(COSName.INDEX, actualRange);
        /*
         * compute fields size
         */
        final int[] fieldSizes = computeFieldSizes();
        final COSArray sizeArray = new COSArray();
        for (final int element : fieldSizes) {
            sizeArray.add(COSInteger.get(element));
        }
        document.setItem(COSName.W, sizeArray);
        /*
         * filters
         */
        final OutputStream output = document.createOutputStream(COSName.FLATE_DECODE);
        // The same widths that went into W are used here, so each row's layout matches what the
        // dictionary declares.
        writeEntries(output, fieldSizes);
        output.flush();
        output.close();
        for (final Iterator i = document.keySet().iterator(); i.hasNext(); ) {
            final COSName key = (COSName) i.next();
            if (!COSName.ROOT.equals(key) && !COSName.INFO.equals(key) && !COSName.PREV.equals(key)
                    && !COSName.ENCRYPT.equals(key)) {
                final COSBase value = document.getItem(key);
                value.setDirect(true);
            }
        }
        return document;
    }

    /**
     * @param size
     *            The size to set.
     */
    public void setSize(final long size) {
        this.size = size;
    }
}
