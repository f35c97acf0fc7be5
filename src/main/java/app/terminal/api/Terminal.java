package app.terminal.api;

import payment.DiscountStatus;
import payment.EntityType;
import app.payment4.PaymentListener;
import app.payment4.ReceiptListener;

/**
 * Groups receipt, payment, discount-status and entity-type contracts under one terminal type.
 */
public interface Terminal extends ReceiptListener, PaymentListener, DiscountStatus, EntityType {

}
