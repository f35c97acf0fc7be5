/*
 * Sends an APDU; response bytes and length go into caller-supplied arrays.
 */
package app.transfer;

public interface DataTransfer {


    public int transfer(byte[] apdu, int apduLength, byte[] apduResponse, int[] apduResponseLength);

}
