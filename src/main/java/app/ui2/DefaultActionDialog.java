/*
 * Subclass of ActionDialog that adds no behavior of its own.
 */
package app.ui2;

import android.content.Context;

public class DefaultActionDialog extends ActionDialog {

    public DefaultActionDialog(final Context context) {
        super(context);
    }
}
