/*
 * Contract a smartcard reader driver offers: card presence, ATR, APDU exchange, shutdown.
 */
package com.brideto.devicedriverlib.smartcards;

public interface SmartcardDriver {
  int getLastApduStatusWord();

  byte[] getATR();

  boolean isCardInserted();

  byte[] writeReadApdu(byte[] apdu);

  void shutdown();
}
