/*
 * Carries one arbitrary value across a Parcel. Two-dimensional boolean, byte, String, int, long
 * and double arrays are written as a negative type tag, a row count and one array per row. Other
 * values go through Parcel.writeValue. A value that writeValue rejects is replaced by its class
 * name under tag -17. readFromParcel mirrors this: it peeks at the first ints, decodes the tagged
 * forms, and otherwise rewinds and hands the bytes to readValue.
 */
package pos.service;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableObject implements Parcelable {

    /**
     * The wrapped value. After a -17 tag it holds a class name string rather than the original
     * object.
     */
    public Object value;

    public void readFromParcel(Parcel in) {
        // Saved so that the default branch and a failed readValue can rewind to where this value
        // began.
        int position = in.dataPosition();
        int tag = in.readInt();
        if (tag == -17) {
            // Tag -17 comes from writeToParcel's fallback. The value comes back as the class name
            // string, not as the original object.
            value = in.readString();
            return;
        }

        /* Two-dimensional arrays come as a type tag, a row count and one array per row. */
        boolean handled = true;
        // The second int is read before the tag is checked. For a two-dimensional tag, a negative
        // count returns with value left as it was.
        int size = in.readInt();
        if (size < 0 && (tag == -28 || tag == -23 || tag == -19 || tag == -18 || tag == -14 || tag == -13)) return;
        switch (tag) {
            case -28: {
                // checkLength rejects a row count above the bytes left. Example: a count of 1000
                // with 40 bytes remaining throws BadParcelableException instead of allocating 1000
                // rows.
                value = new double[checkLength(in, size)][];
                double[][] array = (double[][]) value;
                for (int i = 0; i < size; i++) {
                    // The row start is kept because the typed read below reads the length prefix
                    // itself. The length is peeked here only to size the row.
                    int rowStart = in.dataPosition();
                    int rowLength = checkLength(in, in.readInt());
                    // writeDoubleArray writes -1 for a null row. The row stays null, and since the
                    // length int is already consumed, the next row starts at the right place.
                    if (rowLength < 0) continue;
                    array[i] = new double[rowLength];
                    in.setDataPosition(rowStart);
                    // Parcel.readDoubleArray(double[]) rereads the length and throws if it differs
                    // from the row's length, which is why the position goes back to rowStart
                    // first.
                    in.readDoubleArray(array[i]);
                }
                break;
            }
            case -23: {
                // Same row-by-row scheme as the double case. Only the element type and the Parcel
                // read method differ.
                value = new boolean[checkLength(in, size)][];
                boolean[][] array = (boolean[][]) value;
                for (int i = 0; i < size; i++) {
                    int rowStart = in.dataPosition();
                    int rowLength = checkLength(in, in.readInt());
                    if (rowLength < 0) continue;
                    array[i] = new boolean[rowLength];
                    in.setDataPosition(rowStart);
                    in.readBooleanArray(array[i]);
                }
                break;
            }
            case -19: {
                value = new long[checkLength(in, size)][];
                long[][] array = (long[][]) value;
                for (int i = 0; i < size; i++) {
                    int rowStart = in.dataPosition();
                    int rowLength = checkLength(in, in.readInt());
                    if (rowLength < 0) continue;
                    array[i] = new long[rowLength];
                    in.setDataPosition(rowStart);
                    in.readLongArray(array[i]);
                }
                break;
            }
            case -18: {
                value = new int[checkLength(in, size)][];
                int[][] array = (int[][]) value;
                for (int i = 0; i < size; i++) {
                    int rowStart = in.dataPosition();
                    int rowLength = checkLength(in, in.readInt());
                    if (rowLength < 0) continue;
                    array[i] = new int[rowLength];
                    in.setDataPosition(rowStart);
                    in.readIntArray(array[i]);
                }
                break;
            }
            case -14: {
                value = new String[checkLength(in, size)][];
                String[][] array = (String[][]) value;
                for (int i = 0; i < size; i++) {
                    int rowStart = in.dataPosition();
                    int rowLength = checkLength(in, in.readInt());
                    if (rowLength < 0) continue;
                    array[i] = new String[rowLength];
                    in.setDataPosition(rowStart);
                    in.readStringArray(array[i]);
                }
                break;
            }
            case -13: {
                value = new byte[checkLength(in, size)][];
                byte[][] array = (byte[][]) value;
                for (int i = 0; i < size; i++) {
                    int rowStart = in.dataPosition();
                    int rowLength = checkLength(in, in.readInt());
                    if (rowLength < 0) continue;
                    array[i] = new byte[rowLength];
                    in.setDataPosition(rowStart);
                    in.readByteArray(array[i]);
                }
                break;
            }
            default:
                handled = false;
        }
        if (!handled) {
            try {
                // Rewinds past both ints already consumed, the tag and the would-be row count, so
                // readValue starts at its own type marker.
                in.setDataPosition(position);
                value = in.readValue(null);
            } catch (RuntimeException e) {
                // The exception is not passed on. value keeps what it held before (null for an
                // object built from a Parcel), and the parcel is left at the start of this value.
                in.setDataPosition(position);
            }
        }
    }

    private static int checkLength(Parcel in, int length) {
        // Compares an element count with a byte count. Every element takes at least one byte, so a
        // count above dataAvail cannot fit. Negative lengths pass through, and callers handle
        // them.
        if (length > in.dataAvail()) {
            throw new BadParcelableException("bad array length " + length);
        }
        return length;
    }

    public int describeContents() {
        return 0;
    }

    public String toString() {
        // Shows only the runtime class name. For example, an int[][] value prints as Object:[[I.
        return "Object:" + (value == null ? "null" : value.getClass().getName());
    }

    public void writeToParcel(Parcel out, int flags) {
        // These six array checks run before writeValue, so each of these shapes gets the tag,
        // count and per-row layout that readFromParcel expects.
        if (value instanceof boolean[][]) {
            out.writeInt(-23);
            boolean[][] array = (boolean[][]) value;
            // An empty outer array writes count 0 and no rows, and it reads back as a zero-length
            // array.
            int size = array.length;
            out.writeInt(size);
            for (int i = 0; i < size; i++)
                out.writeBooleanArray(array[i]);
            return;
        }

        if (value instanceof byte[][]) {
            out.writeInt(-13);
            byte[][] array = (byte[][]) value;
            int size = array.length;
            out.writeInt(size);
            for (int i = 0; i < size; i++)
                out.writeByteArray(array[i]);
            return;
        }

        if (value instanceof String[][]) {
            out.writeInt(-14);
            String[][] array = (String[][]) value;
            int size = array.length;
            out.writeInt(size);
            for (int i = 0; i < size; i++)
                out.writeStringArray(array[i]);
            return;
        }

        if (value instanceof int[][]) {
            out.writeInt(-18);
            int[][] array = (int[][]) value;
            int size = array.length;
            out.writeInt(size);
            for (int i = 0; i < size; i++)
                out.writeIntArray(array[i]);
            return;
        }

        if (value instanceof long[][]) {
            out.writeInt(-19);
            long[][] array = (long[][]) value;
            int size = array.length;
            out.writeInt(size);
            for (int i = 0; i < size; i++)
                out.writeLongArray(array[i]);
            return;
        }

        if (value instanceof double[][]) {
            out.writeInt(-28);
            double[][] array = (double[][]) value;
            int size = array.length;
            out.writeInt(size);
            for (int i = 0; i < size; i++)
                out.writeDoubleArray(array[i]);
            return;
        }

        try {
            // Handles null and every type Parcel.writeValue supports, including one-dimensional
            // arrays.
            out.writeValue(value);
        } catch (RuntimeException e) {
            // Values the parcel cannot hold are sent as their class name.
            out.writeInt(-17);
            // value cannot be null here, because writeValue accepts null. getClass is reached only
            // for objects writeValue rejects.
            out.writeString(value.getClass().getName());
        }
    }

    public ParcelableObject(Parcel in) {
        // value starts null, so a value that readValue rejects leaves the new object holding null.
        readFromParcel(in);
    }

    /**
     * Stores o as is. No type check happens until writeToParcel picks a layout for it.
     */
    public ParcelableObject(Object o) {
        value = o;
    }

    public static final Parcelable.Creator<ParcelableObject> CREATOR =
            new Parcelable.Creator<ParcelableObject>() {

                public ParcelableObject createFromParcel(Parcel in) {
                    return new ParcelableObject(in);
                }

                public ParcelableObject[] newArray(int size) {
                    return new ParcelableObject[size];
                }

            };
}
