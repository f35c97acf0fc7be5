package io.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class for handling input/output streams.
 */
public abstract class IoUtils {

    private static final byte[] EMPTY_BYTES = {};

    public static final char FILE_SEPARATOR_CHAR = File.separatorChar;

    public static final String LINE_SEPARATOR = System.lineSeparator();

    /**
     * The default buffer size
     */
    private static final int BUFFER_SIZE = 8192;

    private static final byte[] BUFFER = new byte[BUFFER_SIZE];

    /**
     * Reads as much bytes as the expected size from the given input stream
     *
     * @param inputStream the input stream to read from
     * @param expectedSize the expected byte size of the collection
     *
     * @return a collection of bytes of the expected size
     *
     * @throws IOException in case the input stream has less bytes available than expected
     * @throws IllegalArgumentException in case the expected size is less than zero
     */
    public static byte[] readFully(final InputStream inputStream, final int expectedSize) throws IOException {

        if(expectedSize < 0) {
            throw new IllegalArgumentException("Size must be equal or greater than zero: " + expectedSize);
        }

        // Zero returns one shared empty array, the same instance on every call.
        if (expectedSize == 0) {
            return EMPTY_BYTES;
        }

        int alreadyRead = 0;

        final byte[] bytes;

        bytes = new byte[expectedSize];

        int read;

        // read() may return fewer bytes than asked, so the loop repeats until the array is full or
        // the stream ends; 10 expected may arrive as 4 then 6.
        while(alreadyRead < expectedSize && (read = inputStream.read(bytes, alreadyRead, expectedSize - alreadyRead)) != -1) {
            alreadyRead += read;
        }

        // A stream that ends after 4 of 10 bytes gives "current: 4, expected: 10".
        if (alreadyRead != expectedSize) {
            throw new IOException("Unexpected read size. current: " + alreadyRead + ", expected: " + expectedSize);
        }

        return bytes;
    }
}
