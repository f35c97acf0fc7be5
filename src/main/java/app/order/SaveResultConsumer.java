package app.order;

import java.util.function.Consumer;

import app.ui2.DefaultActionDialog;
import app.util.Message2;

/**
 * Passes the save result from confirmOrder back to the owning dialog, which also closes the
 * progress dialog.
 */
public final class SaveResultConsumer implements Consumer<Message2> {
    public final ExternalOrderEditDialog dialog;
    public final DefaultActionDialog progressDialog;

    public SaveResultConsumer(ExternalOrderEditDialog dialog, DefaultActionDialog progressDialog) {
        this.dialog = dialog;
        this.progressDialog = progressDialog;
    }

    @Override
    public final void accept(Message2 result) {
        ExternalOrderEditDialog.dispatchSaveResult(this.dialog, this.progressDialog, result);
    }
}
