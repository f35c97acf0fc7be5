/*
 * Drives card payments on a device through an external payment app: it launches that app by
 * explicit component name, then runs the inherited ZVT flow against the fixed local address
 * localhost:20011 instead of the stored configuration.
 */
package app.payment.driver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.model.LicenseManager;
import app.model.PaymentMethod;
import app.model.Receipt;

public class PaymentDriverNativeA920 extends PaymentDriverZvt {
    public PaymentDriverNativeA920() {
    }

    @Override
    public void execute(Context context, String configuration_IGNORE, Receipt receipt, String paymentMethodName) {
        try {
            AppLog.debug("PaymentDriverNativeA920.execute: trigger eu.ccv.payment.engine ...");
            Intent callIntent = new Intent(Intent.ACTION_MAIN);
            callIntent.setComponent(new ComponentName("eu.ccv.payment.engine", "eu.ccv.ctp.NativeAppGlue"));
            // If starting the app throws, the listener gets a failure result with an
            // app-not-installed message and the ZVT flow is skipped.
            context.startActivity(callIntent);
        } catch (Exception exc) {
            AppLog.warnThrowable("PaymentDriverNativeA920.execute: failed.", exc);
            PaymentDriverResult result = new PaymentDriverResult();
            result.setResultCode(-1);
            result.setMessage(ContextManager.getString(R.string.txt_paymentMethodDriver_a920_appNotInstalled));
            if(executionListener != null) {
                executionListener.onExecutionFinished(result);
            }
            return;
        }

        AppLog.debug("PaymentDriverNativeA920.execute: trigger ZVT process ...");
        // The passed configuration is ignored; the fixed local address is always used.
        super.execute(context, "localhost:20011", receipt, paymentMethodName);
    }

    @Override
    public void prepareSettings(Context context, PaymentMethod paymentMethod) {
        // Stores the same fixed address in the payment method's note before the parent prepares
        // the rest of the settings.
        paymentMethod.setNote("localhost:20011");
        super.prepareSettings(context, paymentMethod);
    }

    @Override
    public boolean isInstant() {
        // Requires edition level 2, a licensed version of at least 3.7 and the payment feature.
        return LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2
            && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_7)
            && LicenseManager.hasFeature(LicenseManager.Feature.PAYMENT);
    }
}
