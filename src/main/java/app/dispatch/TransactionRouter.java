/*
 * Routes a payment to a handler picked by terminal type. process validates the workstation id
 * first. selectHandler then installs the logging handler and returns a singleton handler for the
 * type, which processes the same terminal and device. A PaymentException from either step is
 * reported to the device as a PaymentStatus carrying its code.
 */
package app.dispatch;

import api.Setting;

import payment.terminal.DeviceUtils;
import payment.terminal.TerminalErrorCode;

import app.terminal.api.Device;

import app.payment4.PaymentException;

import opich.OpiChHandler;

import payment.repeat.RepeatLastPaymentTask;

import opinl.OpiNlHandler;

import app.logging.ElkReporter;

import status.PaymentStatus;

import terminal.ExternalTerminal;

public class TransactionRouter implements Setting {

    private Setting selectHandler(ExternalTerminal.TerminalType terminalType) {
        ElkReporter.getInstance().installHandler();
        return switch (terminalType) {
            case UNATTENDED_OPI_NL, ATTENDED_OPI_NL -> OpiNlHandler.getInstance();
            case ATTENDED_OPI_DE, UNATTENDED_OPI_DE -> RepeatLastPaymentTask.getInstance();
            case ATTENDED_OPI_CH -> OpiChHandler.getInstance();
            // Unsupported types throw UnsupportedOperationException, which process does not catch.
            default -> throw new UnsupportedOperationException(TerminalErrorCode.UNSUPPORTED.getMessage());
        };
    }

    @Override
    public void process(ExternalTerminal terminal, Device device) {
        try {
            DeviceUtils.validateWorkstationId(terminal);
            selectHandler(terminal.getTerminalType()).process(terminal, device);
        } catch (PaymentException e) {
            device.onPaymentStatus(new PaymentStatus(e.getCode()));
        }
    }
}
