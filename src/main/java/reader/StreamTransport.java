package reader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Card reader transport over a pair of streams (e.g. a Bluetooth socket). A received frame is a
 * 10 byte header, whose bytes 1 to 4 hold the little-endian payload length, followed by the payload.
 */
public class StreamTransport implements CardTransport {
	private static final int ERROR_IO = 612;
	private static final int HEADER_LENGTH = 10;

	private final InputStream in;
	private final OutputStream out;

	public StreamTransport(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	@Override
	public int send(byte[] data, int len) {
		try {
			out.write(data, 0, len);
			out.flush();
			return 0;
		} catch (IOException e) {
			return ERROR_IO;
		}
	}

	@Override
	public int receive(byte[] data, int[] len) {
		try {
			if (!readFully(data, 0, HEADER_LENGTH)) {
				return ERROR_IO;
			}
			int payloadLength = (data[1] & 0xff) | ((data[2] & 0xff) << 8) | ((data[3] & 0xff) << 16) | ((data[4] & 0xff) << 24);
			if (payloadLength < 0 || HEADER_LENGTH + payloadLength > data.length
					|| !readFully(data, HEADER_LENGTH, payloadLength)) {
				return ERROR_IO;
			}
			len[0] = HEADER_LENGTH + payloadLength;
			return 0;
		} catch (IOException e) {
			return ERROR_IO;
		}
	}

	private boolean readFully(byte[] data, int offset, int length) throws IOException {
		int done = 0;
		while (done < length) {
			int n = in.read(data, offset + done, length - done);
			if (n < 0) {
				return false;
			}
			done += n;
		}
		return true;
	}

	@Override
	public void close() {
		try {
			in.close();
			out.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
