package app.externalorder;

import app.model.Receipt;
import app.model.ReceiptConfirmation;

import java.util.function.Consumer;

public interface ExternalOrderProvider {
    /**
     * The callback receives a Message result. Both implementations here accept a null callback.
     */
    void updateStatus(Receipt posOrder, ReceiptConfirmation orderInfo, ExternalOrderData externalOrderData, ExternalOrderStatus orderStatus, Consumer callback);
}
