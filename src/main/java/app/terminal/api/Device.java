package app.terminal.api;

import payment.DiscountStatus;
import payment.EntityType;
import app.payment4.PaymentListener;
import app.payment4.ReceiptListener;

/**
 * Groups payment, receipt, discount-status and entity-type contracts under one device type.
 */
public interface Device extends PaymentListener, ReceiptListener, DiscountStatus, EntityType {

}
