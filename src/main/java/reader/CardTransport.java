package reader;

/**
 * Byte transport to the card reader. Both calls return 0 on success, an error code otherwise.
 */
public interface CardTransport {
	int send(byte[] data, int len);

	int receive(byte[] data, int[] len);

	void close();
}
