/*
 * Handles the terminal action that repeats the last payment message. handle logs an initiated
 * TERMINAL_ACTION event, builds a RepeatLastPaymentHandler on a connection from the cached
 * factory, and runs it on a background thread, so the caller returns before the repeat finishes.
 */
package payment.repeat;

import actions.TerminalActionHandler;

import app.logging.ElkReporter;
import app.logging.EventPhase;
import app.logging.LogRequest;
import app.logging.LogType;
import app.payment.repeat.RepeatLastPaymentHandler;
import app.terminal.api.Device;

import pos.payment.XmlMessageCodec;

import terminal.ExternalTerminal;
import terminal.connection.BaseConnector;
import terminal.connection.CachedConnectionFactory;
import terminal.connection.ConnectionFactory;

public class RepeatLastPaymentTask extends BaseConnector implements TerminalActionHandler {
  private final ConnectionFactory helper = new CachedConnectionFactory();
  private static RepeatLastPaymentTask instance;

  public RepeatLastPaymentTask() {
    super(XmlMessageCodec.getInstance());
  }

  /**
   * Creates the shared instance on the first call and returns that same object on every later
   * call.
   */
  public static RepeatLastPaymentTask getInstance() {
    if (instance == null)
      instance = new RepeatLastPaymentTask();
    return instance;
  }

  private void repeatLastMessage(final ExternalTerminal terminal, final Device device) {
    ElkReporter elkReporter = ElkReporter.getInstance();
    elkReporter.log(LogRequest.builder().message("repeat last message")
      .terminalType(terminal.getTerminalType().toString())
      .phase(EventPhase.INITIATED).type(LogType.TERMINAL_ACTION).build());


    // settings and listener are inherited from BaseConnector; a connection is requested from the
    // factory for every repeat.
    final RepeatLastPaymentHandler handler = new RepeatLastPaymentHandler(settings, helper.create(terminal, listener), terminal);
    // handler and device are final so the anonymous Runnable can capture them; handler.start runs
    // on a thread named RepeatLastPaymentResult.
    startNamedThread(new Runnable() {
      @Override
      public final void run() {
        handler.start(device);
      }
    }, "RepeatLastPaymentResult");
  }

  @Override
  public void handle(ExternalTerminal terminal, Device device) {
    repeatLastMessage(terminal, device);
  }
}
