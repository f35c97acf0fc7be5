package com.brideto.cashbox.model.devices.customerdisplay;

import static org.junit.Assert.assertTrue;

import app.devices.printing.AppContext;
import app.devices.printing.ContextManager;
import app.model.LicenseManager;
import app.model.Receipt;
import app.model.Setting;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sunmi.ds.DSKernel;

@RunWith(RobolectricTestRunner.class)
public class CustomerDisplayTest {

    @Test
    public void secondScreenShowsTheReceiptTotal() {
        ContextManager.setContext(RuntimeEnvironment.getApplication());
        LicenseManager.startDemoFeature(LicenseManager.Feature.EDITION, 2);
        Setting.CUSTOMER_DISPLAY_DRIVER_TYPE.setValue("CustomerDisplayNativeSunmiT1");

        Receipt receipt = Receipt.create(0);
        receipt.createPosition(AppContext.create(), 0, -1L, 2, 10.0, false).setTaxPercentage(19.0);
        receipt.recalculate();
        CustomerDisplayManager.getInstance().showReceiptTotal(receipt);

        List<String> shown = DSKernel.getShownData();
        assertTrue(shown.get(shown.size() - 1).contains("23.80"));
    }
}
