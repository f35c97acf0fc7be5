/*
 * Wraps an output stream, counting every byte sent through the two overridden write methods and
 * tracking whether the last write came from writeNewlineOnce, so callers can avoid emitting blank
 * lines.
 */
package io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingLineOutputStream extends FilterOutputStream {
  public static final byte[] CRLF = new byte[] {0x0D, 0xA};
  public static final byte[] LF = new byte[] {0x0A};
  public static final byte[] NEWLINE = new byte[] {0x0A};

  private long count = 0L;

  private boolean atLineStart = false;

  public CountingLineOutputStream(OutputStream output) {
    super(output);
  }

  public long getCount() {
    return count;
  }

  public boolean isAtLineStart() {
    return atLineStart;
  }

  public void setAtLineStart(boolean atLineStart) {
    this.atLineStart = atLineStart;
  }

  public void writeCRLF() throws IOException {
    write(CRLF);
  }

  public void writeNewlineOnce() throws IOException {
    if (!isAtLineStart()) {
      // write(NEWLINE) clears the flag through the overridden write, so it must be set back to
      // true afterwards; a fresh stream starts at false, so the first call always writes.
      write(NEWLINE);
      setAtLineStart(true);
    }
  }

  @Override
  public void write(byte[] buffer, int offset, int length) throws IOException {
    setAtLineStart(false);
    out.write(buffer, offset, length);
    count += length;
  }

  @Override
  public void write(int datum) throws IOException {
    setAtLineStart(false);
    out.write(datum);
    count += 1;
  }
}
