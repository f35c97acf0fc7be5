/*
 * Gives DataStream access to a file opened for random access. Reads, seeks and position calls all
 * go to one DataExchange opened with the given file and mode. Length comes from the File itself
 * rather than from the open handle. close releases the handle once and clears it, so a second
 * close does nothing, and other calls must come before close.
 */
package app.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

class BufferedFileReader extends DataStream {

    private RandomAccessFile raf = null;

    private File sourceFile = null;

    BufferedFileReader(File file, String mode) throws FileNotFoundException {
        this.raf = new DataExchange(file, mode, 16384);
        this.sourceFile = file;
    }

    @Override
    public long getPosition() throws IOException {
        return this.raf.getFilePointer();
    }

    @Override
    public long getLength() {
        // Asks the file on disk rather than the open handle, so this is its current size;
        // File.length gives 0 if the file does not exist.
        return this.sourceFile.length();
    }

    @Override
    public void close() throws IOException {
        if (this.raf != null) {
            this.raf.close();
            this.raf = null;
        }
    }

    @Override
    public long readLong() throws IOException {
        return this.raf.readLong();
    }

    @Override
    public short readShort() throws IOException {
        return this.raf.readShort();
    }

    @Override
    public int read() throws IOException {
        return this.raf.read();
    }

    @Override
    public void seek(long position) throws IOException {
        this.raf.seek(position);
    }

    @Override
    public int readUnsignedShort() throws IOException {
        return this.raf.readUnsignedShort();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // May return fewer than length bytes, and -1 at end of file, as RandomAccessFile.read
        // does.
        return this.raf.read(buffer, offset, length);
    }
}
