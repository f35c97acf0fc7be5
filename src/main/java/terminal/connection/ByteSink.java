package terminal.connection;

import java.io.Closeable;
import java.io.IOException;

/**
 * Streaming output for binary data.
 */
public interface ByteSink extends Closeable  {

    /**
     * Writes the specified bytes to this output.
     *
     * @param b - the bytes to write
     *
     * @exception IOException  if an I/O error occurs
     */
    void write(final byte[] b) throws IOException;


    /**
     * Pushes out any bytes held back by earlier writes; throws IOException on failure.
     */
    void flush() throws IOException;

    /**
     * Discards previously written data.
     */
    void discardBuffer();
}
