// Stand-in for the TSE library's exception telling that the SD card of the signature device must be remounted.
package com.dravozo.wormapi;

public class WormCardNeedsRemountException extends WormException {
  public WormCardNeedsRemountException() {
    super("The TSE card needs to be remounted.");
  }
}
