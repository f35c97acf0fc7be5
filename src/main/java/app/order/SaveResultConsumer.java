/*
 * Holds the edit dialog and its spinner dialog. When confirmOrder delivers a Message, it forwards
 * all three to ExternalOrderEditDialog.dispatchSaveResult, which closes the spinner and handles
 * the result.
 */
package app.order;

import java.util.function.Consumer;

import app.ui2.DefaultActionDialog;
import app.util.Message;

public final class SaveResultConsumer implements Consumer<Message> {
    public final ExternalOrderEditDialog dialog;
    public final DefaultActionDialog progressDialog;

    public SaveResultConsumer(ExternalOrderEditDialog dialog, DefaultActionDialog progressDialog) {
        this.dialog = dialog;
        this.progressDialog = progressDialog;
    }

    @Override
    public final void accept(Message result) {
        ExternalOrderEditDialog.dispatchSaveResult(this.dialog, this.progressDialog, result);
    }
}
