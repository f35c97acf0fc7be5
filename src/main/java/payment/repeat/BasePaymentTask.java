/*
 * Abstract base for payment tasks that adds no behaviour of its own; its constructor passes
 * settings, message reader and terminal to AbstractDeviceHandler.
 */
package payment.repeat;

import config.ConnectorSettings;

import pos.payment.AbstractDeviceHandler;

import terminal.ExternalTerminal;
import terminal.connection.MessageReader;

public abstract class BasePaymentTask extends AbstractDeviceHandler {

  public BasePaymentTask(ConnectorSettings settings, MessageReader bridge, ExternalTerminal terminal) {
    super(settings, bridge, terminal);
  }
}
