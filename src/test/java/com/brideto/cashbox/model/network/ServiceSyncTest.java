/*
 * Tests the product sync of ServiceSync_Service and the account calls of ServiceAccountManagement
 * against a local ServiceServer under Robolectric. setUp points SERVICE_SERVER_BASEURL at a new
 * server and creates ACCOUNT there, which must succeed before any test runs; tearDown destroys the
 * sync service if a test built one and then stops the server. The sync tests change products
 * locally or on the server, start or trigger a sync and poll with await until the change appears
 * on the other side.
 */
package com.brideto.cashbox.model.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import app.devices.printing.ContextManager;
import app.model.LicenseManager;
import app.model.Product;
import app.model.ProductPricingRule;
import app.model.Setting;
import app.payment.ServiceAccountManagement;
import app.util.Message;
import app.util.Utility;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.ServiceServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceSyncTest {
    static final String ACCOUNT = "shop@example.com";
    ServiceServer server;
    Context context;
    /**
     * Stays null unless a test starts the service, which is why tearDown checks it.
     */
    ServiceController<ServiceSync_Service> sync;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ContextManager.setContext(context);
        // Sets Settings.Secure.ANDROID_ID to a constant, so any code reading it sees the same
        // value in every run.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c0ffee");
        Setting.reload();
        LicenseManager.startDemoFeature(LicenseManager.Feature.NETWORK, 1);
        server = new ServiceServer();
        Setting.SERVICE_SERVER_BASEURL.setValue(server.getBaseUrl());
        Message[] created = new Message[1];
        ServiceAccountManagement.createAccount(context, ACCOUNT, "Secret1!x", "Secret1!x", m -> created[0] = m);
        await(() -> created[0] != null);
        assertTrue(created[0].getText(), created[0].isSuccess());
    }

    @After
    public void tearDown() {
        if (sync != null) {
            sync.destroy();
        }
        server.stop();
    }

    /**
     * Polls up to 1000 times with a main-looper idle and a 20 ms sleep each time, about 20 seconds
     * at most, then fails if the condition still does not hold.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    void startSync() {
        // Direction 3 sends products both ways; the test with value 1 shows that 1 only downloads.
        Setting.SERVICE_SYNC_DIR_PRODUCTS.setIntValue(3);
        sync = Robolectric.buildService(ServiceSync_Service.class).create().startCommand(0, 1);
    }

    Product product(String text) {
        Product product = Product.createNew();
        product.setTextShort(text);
        return product;
    }

    /**
     * Looks up the server row keyed by the product id as a string.
     */
    JSONObject serverProduct(Product product) {
        return server.getRow(ACCOUNT, "sd_products", Long.toString(product.getId()));
    }

    @Test
    public void aChangedArticleGoesUpAndAServerChangeComesDown() throws Exception {
        Product product = product("Tea");
        // A pricing rule for days 1 and 3 must arrive on the server as "1,3" in DaysOfWeek.
        ProductPricingRule rule = ProductPricingRule.createWithNextId();
        rule.setDays(Arrays.asList(1, 3));
        startSync();
        await(() -> serverProduct(product) != null);
        assertEquals("Tea", serverProduct(product).getString("ProductTextShort"));
        assertEquals("1,3", server.getRow(ACCOUNT, "sd_productpricingrules", Long.toString(rule.getId())).getString("DaysOfWeek"));

        // Copies the server row and stamps it one minute after the local timestamp, so the server
        // change is newer and replaces the local text on the next sync.
        JSONObject changed = new JSONObject(serverProduct(product).toString())
                .put("ProductTextShort", "Green tea")
                .put("ChangedDateTimeUTC", Utility.formatUtcDateTime(product.getTimestamp().plusMinutes(1)));
        server.putRow(ACCOUNT, "sd_products", changed);
        sync.get().triggerSyncNow();
        await(() -> "Green tea".equals(Product.getById(product.getId()).getTextShort()));
    }

    @Test
    public void aNewerLocalChangeIsNotOverwrittenAndWinsOnTheServer() throws Exception {
        Product product = product("Coffee");
        startSync();
        await(() -> serverProduct(product) != null);
        // download only: a change made elsewhere before the local one comes down, the local one stays unsent
        Setting.SERVICE_SYNC_DIR_PRODUCTS.setIntValue(1);
        Product local = Product.getById(product.getId());
        local.setTextShort("Espresso");
        // Stamped 1 ms before the local change, so the server row is older and must not overwrite
        // Espresso.
        JSONObject older = new JSONObject(serverProduct(product).toString())
                .put("ProductTextShort", "Old coffee")
                .put("ChangedDateTimeUTC", Utility.formatUtcDateTime(local.getTimestamp().minusMillis(1)));
        // The cake row is a copy with an id 1000 higher and so arrives as a new product; its
        // appearance shows that this download has finished.
        long cakeId = product.getId() + 1000;
        JSONObject cake = new JSONObject(older.toString()).put("ProductID", Long.toString(cakeId)).put("ProductTextShort", "Cake");
        server.putRow(ACCOUNT, "sd_products", older);
        server.putRow(ACCOUNT, "sd_products", cake);
        assertEquals("Old coffee", serverProduct(product).getString("ProductTextShort"));
        sync.get().triggerSyncNow();
        await(() -> Product.getById(cakeId).getId() == cakeId);
        assertEquals("Espresso", Product.getById(product.getId()).getTextShort());

        // Back on direction 3, the newer local text goes up and replaces "Old coffee" on the
        // server; optString returns an empty string rather than throwing while the field is
        // missing.
        Setting.SERVICE_SYNC_DIR_PRODUCTS.setIntValue(3);
        sync.get().triggerSyncNow();
        await(() -> "Espresso".equals(serverProduct(product).optString("ProductTextShort")));
    }

    @Test
    public void aStartBeforeTheAccountIsSetDoesNotKeepLaterStartsFromSyncing() throws Exception {
        Product product = product("Soup");
        Setting.SERVICE_SYNC_DIR_PRODUCTS.setIntValue(3);
        // With an empty account name, the first start command must leave the service no longer
        // running.
        Setting.SERVICE_ACCOUNT_NAME.setValue("");
        sync = Robolectric.buildService(ServiceSync_Service.class).create().startCommand(0, 1);
        await(() -> !sync.get().isRunning());

        Setting.SERVICE_ACCOUNT_NAME.setValue(ACCOUNT);
        // The same service instance gets a second start command, with start id 2, and must sync
        // now that the account is set.
        sync.startCommand(0, 2);
        await(() -> serverProduct(product) != null);
    }

    @Test
    public void aWrongPasswordIsRefusedAndLogsOut() throws Exception {
        Message[] result = new Message[1];
        // A wrong password must return an error whose text contains 401, and it clears
        // SERVICE_ACCOUNT_NAME.
        ServiceAccountManagement.loginWithPassword(context, ACCOUNT, "Wrong1!xx", m -> result[0] = m);
        await(() -> result[0] != null);
        assertTrue(result[0].getText(), result[0].isError() && result[0].getText().contains("401"));
        assertEquals("", Setting.SERVICE_ACCOUNT_NAME.getValue());

        result[0] = null;
        // Logging in again with the right password succeeds and sets the account name back.
        ServiceAccountManagement.loginWithPassword(context, ACCOUNT, "Secret1!x", m -> result[0] = m);
        await(() -> result[0] != null);
        assertTrue(result[0].getText(), result[0].isSuccess());
        assertEquals(ACCOUNT, Setting.SERVICE_ACCOUNT_NAME.getValue());
    }

    @Test
    public void aForgottenPasswordMailIsDeliveredToTheRelay() throws Exception {
        // Returns its Message directly, with no callback; the server records one mail whose
        // message contains both the note and the account.
        Message result = ServiceAccountManagement.sendPasswordRecoveryRequest(context, ACCOUNT, "Secret2!x", "Secret2!x", "please reset");
        assertTrue(result.getText(), result.isSuccess());
        assertEquals(1, server.getMails().size());
        JSONObject mail = server.getMails().get(0);
        assertTrue(mail.getString("message").contains("please reset"));
        assertTrue(mail.getString("message").contains(ACCOUNT));
    }
}
