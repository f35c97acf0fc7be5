package smartcard.protocol;

import app.transfer.CardDataTransfer;
import app.transfer.DataTransfer;

import java.io.InputStream;
import java.io.OutputStream;

import reader.StreamTransport;

/**
 * Main class for target card communication.
 * The class provides separate methods to get card type, detect card's Answer to reset (ATR) and to send commands to the card.
 * Startup procedure is composed of the constructor, getStatus() and readAtr().
 */
public class SmartCardReader {
	private StreamTransport transport;
	final private boolean verbose;
	private ReaderLink link;
	byte[] atr;
	private boolean initialized;
	private String libVersion;
	private String apiVersion;
	private DataTransfer apduProcessor;
	
	public SmartCardReader(InputStream in, OutputStream out) {
                verbose=false;
		this.libVersion = "2.0.5";
		this.apiVersion = "2.0.5";
		transport = new StreamTransport(in, out);
		link = new ReaderLink(transport);
		initialized = true;                
	}	        
        /**
         * Checks the reader status.
         *
         * @return 0 on success, 612 if the exchange failed, 65281 on an invalid answer.
         */
        public int getStatus() {
            return link.checkReader();
        }

        /**
         * Reads the card's Answer To Reset (ATR), parses it and sends the protocol parameters to the reader.
         *
         * @return error
         */
        public int readAtr() {
            byte []rspApdu = new byte[128];

            int []llength = new int[1];

            int err = link.receiveData(rspApdu, llength);
            int length=llength[0];
            if (err != 0)
                return err;
            if (length == 0) {
                return 65281;  // no ATR received
            }
            atr = new byte[length];

            System.arraycopy(rspApdu, 0, atr, 0, atr.length);

            link.parseResponse(rspApdu, llength[0]);

            //Send protocol parameters:
            link.sendParameters();

            //Initialize data transfer:
            apduProcessor =new CardDataTransfer(link);

            return err;
        }

	/**
	 * Closes the connection to the reader.
	 */
	public void close()
	{
            link.disconnect();
	}

	/**
	 * Get last error.
	 * @return always -1.
	 * @throws NullPointerException if the device is not initialized.
	 */
	public int getLastError() {
		if (!initialized)
			throw new NullPointerException();
		return -1;
	}

	/**
	 * Returns last ATR got from smartcard.
	 * @return detected ATR or null if none have been found.
	 */

	public byte[] getAtr() {
		return atr;
	}

	/**
	 * Get smart card type.
	 * @return card type or an error code.
	 */
	public int getCardType() {
            return link.detectProtocol();
	}

	/**
	 * Buffer transfer to / from smart card.
	 * @param len length of the data to send.
	 * @param inData data to send to smart card.
	 * @param outLen receives the length of the smart card output data.
	 * @param outData smart card output data.
	 * @return result of the transfer.
	 */
	public int transmit(int len, byte inData[], int[] outLen, byte outData[]) {
		int result = apduProcessor.transfer(inData, len, outData, outLen);
		if (result != 61445) {
			return result;
		}
		// on 61445 the result depends on the card type
		return getCardType() != 3 ? 61441 : 3;
	}

}
