/*
 * Combines endpoint, payment listener, discount status and entity type contracts into one
 * interface with no members of its own.
 */
package pos.payment;

import app.payment4.DiscountStatus;
import app.payment4.EntityType;
import app.payment4.PaymentListener;
import app.terminal.api.Endpoint;

public interface PaymentTerminal extends Endpoint, PaymentListener,
        DiscountStatus, EntityType {

}
