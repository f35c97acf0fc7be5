/*
 * Shows two lines of customer-facing text on a display reached through a bound Android service.
 * Every text method builds its two strings and goes through writeToLCD, which first calls
 * connect(false) to bind lazily. Binding completes asynchronously, so the service reference is set
 * only later in onServiceConnected, and a write made before that only logs. The service and
 * connection fields are the shared state: connect binds only when neither is set, unless a restart
 * is forced. disconnect sends its closing commands, unbinds and clears both fields, so the next
 * write binds afresh.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.devices.printing.ServerTimeSync;
import app.model.Product;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;
import app.util.Utility;

import sunmi.SunmiService;

public class CustomerDisplayDriverNativeSunmiT1Mini extends DeviceDriver implements CustomerDisplay {
    /**
     * Set only in onServiceConnected and cleared on disconnect; while null, writes only log and
     * clears do nothing.
     */
    private SunmiService sunmiBackgroundService = null;
    /**
     * Non-null while a binding is held; connect checks it so repeated writes do not bind again.
     */
    private ServiceConnection connService = null;
    /**
     * Taken once at construction and used for every bind and unbind.
     */
    private Context context = null;

    public CustomerDisplayDriverNativeSunmiT1Mini(String driverName) {
        super(driverName);
        context = ContextManager.getContext();
    }

    /**
     * Null texts become empty strings, so callers may pass null for either line.
     */
    private void writeToLCD(String text1, String text2) {
        // On the very first call this starts the bind and returns before the service is available,
        // so that first text is logged as not connected rather than shown.
        connect(false);
        String v1 = text1 != null ? text1 : "";
        String v2 = text2 != null ? text2 : "";

        if (sunmiBackgroundService != null) {
            try {
                sunmiBackgroundService.sendLCDDoubleString(v1, v2, null);
            } catch (Exception ex) {
                AppLog.errorTagged("Speedy", "CustomerDisplayDriverNativeSunmiV1 writeToLCD: " + ex.getClass().toString() + " " + ex.getMessage());
            }
        } else {
            AppLog.errorTagged("Speedy", "CustomerDisplayDriverNativeSunmiV1 writeToLCD: service not connected!");
        }
    }

    @Override
    public void clearDisplay() {
        // Does not call connect, so before the first write or after a disconnect this does
        // nothing.
        if (sunmiBackgroundService != null) {
            try {
                sunmiBackgroundService.sendLCDCommand(4);
            } catch (Exception ex) {
                AppLog.errorTagged("Speedy", "CustomerDisplayDriverNativeSunmiV1 clear: " + ex.getClass().toString() + " " + ex.getMessage());
            }
        }
    }

    @Override
    protected void connect(boolean restart) {
        // Binds again only when forced or not yet bound. Otherwise every write reuses the
        // existing binding, which the system reconnects after a service disconnect.
        if ((sunmiBackgroundService != null || connService != null) && !restart) {
            return;
        }

        // Reached only on a forced restart or when nothing is bound; any old binding is released
        // first so two connections never stay registered.
        if (connService != null) {
            try {
                context.unbindService(connService);
            } catch (Exception ex) {
                AppLog.errorTagged("Speedy", "CustomerDisplayDriverNativeSunmiV1 connect: " + ex.getClass().toString() + " " + ex.getMessage());
            }
            connService = null;
        }

        // A fresh callback object is made per bind, and the same object is the key later passed to
        // unbindService.
        connService = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Turns the raw binder into the typed interface; every later call goes through
                // this proxy.
                sunmiBackgroundService = SunmiService.Stub.asInterface(service);
                if (sunmiBackgroundService != null) {
                    try {
                        // These three commands run in this order on every connection, including
                        // reconnects after a service restart, before any text can be written.
                        sunmiBackgroundService.sendLCDCommand(1);
                        sunmiBackgroundService.sendLCDCommand(4);
                        sunmiBackgroundService.sendLCDCommand(2);
                    } catch (Exception ex) {
                        AppLog.errorTagged("Speedy", "CustomerDisplayDriverNativeSunmiV1 connect: " + ex.getClass().toString() + " " + ex.getMessage());
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the field makes writes only log until the kept binding reconnects.
                sunmiBackgroundService = null;
            }
        };

        Intent intent = new Intent();
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        // If the bind is refused, the connection is released and cleared so the guard in connect
        // lets the next write try binding again.
        if (!context.bindService(intent, connService, Context.BIND_AUTO_CREATE)) {
            try {
                context.unbindService(connService);
            } catch (Exception ex) {
                AppLog.errorTagged("Speedy", "CustomerDisplayDriverNativeSunmiV1 connect: " + ex.getClass().toString() + " " + ex.getMessage());
            }
            connService = null;
        }
    }

    @Override
    protected void disconnect() {
        // The base class runs first; the display commands below then still go to the held service.
        super.disconnect();

        // The two commands are sent before the reference is dropped; afterwards writes only log
        // until connect binds again.
        if (sunmiBackgroundService != null) {
            try {
                sunmiBackgroundService.sendLCDCommand(4);
                sunmiBackgroundService.sendLCDCommand(3);
            } catch (Exception ex) {
                AppLog.errorTagged("Speedy", "CustomerDisplayDriverNativeSunmiV1 disconnect: " + ex.getClass().toString() + " " + ex.getMessage());
            }
            sunmiBackgroundService = null;

        }

        // Unbinding here stops further callbacks, and clearing the field lets the next connect
        // bind afresh.
        if (connService != null) {
            try {
                context.unbindService(connService);
            } catch (Exception ex) {
                AppLog.errorTagged("Speedy", "CustomerDisplayDriverNativeSunmiV1 disconnect: " + ex.getClass().toString() + " " + ex.getMessage());
            }

            connService = null;
        }
    }

    @Override
    public void setScaleDisplayEnabled(boolean enabled, float height, float width, int gravity) {
        CustomerDisplayScaleHelper.applyScaleDisplay(this, enabled, height, width, gravity);
    }

    @Override
    public void showExitScreen() {
        String text = Setting.CUSTOMER_DISPLAY_TEXT_EXIT.getValue();
        // A null or empty configured text falls back to the bundled label.
        if (text == null || text.length() == 0) {
            text = ContextManager.getString(R.string.lbl_thanks);
        }
        writeToLCD(text, "");
    }

    @Override
    public void showReceiptTotal(Receipt receipt) {
        // An open receipt shows the label and net sum on two lines; a paid read-only receipt shows
        // the given amount and the change instead, each rounded to two places and followed by the
        // currency setting.
        if (receipt.getStatusValue() != ReceiptStatus.PAYED_READONLY) {
            writeToLCD(ContextManager.getString(R.string.lbl_receiptCashAmountTotal), Utility.formatRounded(receipt.getAmountSumNetValue(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue());
        } else {
            writeToLCD(
                    ContextManager.getString(R.string.lbl_receiptCashAmountGiven) + " " + Utility.formatRounded(receipt.getAmountGivenValue(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue(),
                    ContextManager.getString(R.string.lbl_receiptCashAmountDrawbackShort) + " " + Utility.formatRounded(receipt.getAmountChange(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue());
        }
    }

    @Override
    public void showWelcomeScreen() {
        String text = Setting.CUSTOMER_DISPLAY_TEXT_WELCOME.getValue();
        if (text == null || text.length() == 0) {
            text = ContextManager.getString(R.string.lbl_welcome);
        }
        writeToLCD(text, "");
    }

    public void write(String text) {
        writeToLCD(text, "");
    }

    @Override
    public void writeReceiptPosition(ReceiptPosition pos) {
        Product product = pos.getProduct();
        // The quantity prefix appears only when the quantity is not exactly 1; for example 2.5
        // with unit "kg" gives "2.5kg " before the short text, with digits set by the product's
        // decimal format, while a quantity of 1 shows the short text alone.
        String text1 = (pos.getQuantity() != 1 ? Utility.formatRounded(pos.getQuantity(),
                product.getRoundedPlaces(pos.getQuantity()), product.getDecimalFormat()) + pos.getQuantityUnit() + " " : "") + pos.getPosTextShort();
        // Shows the position's total gross amount, not the unit price.
        String text2 = Utility.formatRounded(pos.getTotalGross(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue();
        writeToLCD(text1, text2);
    }

    @Override
    public void writeTestMessage() {
        String text1 = Setting.CASHBOX_NAME.getValue();
        // The second line is the current client time, so the test shows the cashbox name and clock
        // together.
        String text2 = Utility.formatDateTime(ServerTimeSync.getClientTime(), Utility.DATE_TIME_FORMAT);
        writeToLCD(text1, text2);
    }
}
