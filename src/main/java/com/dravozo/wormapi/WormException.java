/*
 * Unchecked exception that carries either a native error code, reported through WormError, or a
 * plain message, with -1 marking the message-only case.
 */
package com.dravozo.wormapi;

public class WormException extends RuntimeException {
  public WormException(int error) {
    this.error = error;
  }

  public WormError error() {
    return WormError.swigToEnum(error);
  }

  public String getMessage() {
    if (error != -1)
      return "WormException: " + error().toString();

    return super.getMessage();
  }

  public WormException(String message) {
    super(message);
    error = -1;
  }

  private int error;
}
