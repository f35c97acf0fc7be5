// Stand-in for the error of the USB smart-card / NFC reader SDK.
package acs;

public class AcsReaderException extends Exception {
  public AcsReaderException(String message) {
    super(message);
  }
}
