/*
 * Forwards a Consumer value to ApplicationStartActivity.onLicenseCheckResult together with the
 * stored activity, casting the value to Boolean.
 */
package app.ui3;

import com.brideto.cashbox.view.main.ApplicationStartActivity;

import java.util.function.Consumer;

public final class BooleanConsumer  implements Consumer {
    public final ApplicationStartActivity activity;

    public BooleanConsumer(ApplicationStartActivity a) {
        this.activity = a;
    }

    @Override
    public final void accept(Object o) {
        ApplicationStartActivity.onLicenseCheckResult(this.activity, (Boolean) o);
    }
}
