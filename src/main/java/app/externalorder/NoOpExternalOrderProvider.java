package app.externalorder;

import app.model.Receipt;
import app.model.ReceiptConfirmation;

import app.util.Message;

import java.util.function.Consumer;

/**
 * No-Op-Implementierung von {@link ExternalOrderProvider}, die keine Statusupdates durchführt.
 */
public class NoOpExternalOrderProvider implements ExternalOrderProvider {
    /**
     * Reports success at once with the same empty Message that the Mergeport provider yields on
     * HTTP 200.
     */
    @Override
    public void updateStatus(Receipt posOrder, ReceiptConfirmation orderInfo, ExternalOrderData externalOrderData, ExternalOrderStatus orderStatus, Consumer callback) {
        if(callback != null) {
            callback.accept(Message.empty());
        }
    }
}
