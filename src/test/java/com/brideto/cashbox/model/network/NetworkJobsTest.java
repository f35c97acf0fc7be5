/*
 * Drives the app's network-related jobs end to end under Robolectric, with a local ServiceServer
 * answering the service requests and a local InstallServer for the configuration-import test.
 * setUp puts the application into ContextManager, fixes the Android ID, routes binds to
 * ServiceSync_Service to a service built by Robolectric, reloads settings, starts the NETWORK demo
 * feature and points SERVICE_SERVER_BASEURL at a new server, which tearDown stops. Tests that talk
 * to the account call login first. Work that ends on background threads or main-looper callbacks
 * is waited for with await, which runs queued main-looper tasks between polls.
 */
package com.brideto.cashbox.model.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.db.DbManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ReceiptStatus;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.ServerTimeSync;
import app.model.AppConfig;
import app.model.Customer;
import app.model.Discount;
import app.model.LicenseManager;
import app.model.Product;
import app.model.Receipt;
import app.model.Setting;
import app.model.User;
import app.payment.ServiceAccountManagement;
import app.ui2.ToastHelper;
import app.util.Message;

import com.brideto.cashbox.model.externalstorage.AssetsFileProvider;
import com.brideto.cashbox.model.externalstorage.ShareFileProvider;
import com.brideto.cashbox.model.restapi.HttpRequestHandler_root;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.general.dateintervalpicker.DateIntervalLastDaysActivity;
import com.brideto.cashbox.view.main.ApplicationStartActivity;
import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.cashbox.view.services.ServiceActivity;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.devicedriverlib.bluetoothhttpserver.BluetoothHttpServerService;
import com.brideto.devicedriverlib.network.WifiManager_WatchdogService;
import com.brideto.commonslib.view.ToastMsgActivity;

import command.Command;
import command.CommandEnum;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import standin.InstallServer;
import standin.ServiceServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    /**
     * One account name serves for creating the account, for logging in and as the key of the rows
     * put on the server.
     */
    static final String ACCOUNT = "shop@example.com";
    Application app;
    /**
     * A new server is made for every test in setUp and stopped in tearDown.
     */
    ServiceServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ContextManager.setContext(app);
        // Sets Settings.Secure.ANDROID_ID to a constant, so any code reading it sees the same
        // value in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c0ffee");
        // With this mapping, a bindService to ServiceSync_Service hands over the binder of a
        // service that Robolectric has already created, instead of a bind that never connects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceSync_Service.class),
                Robolectric.setupService(ServiceSync_Service.class).onBind(null));
        new ProgressBar(new ContextThemeWrapper(app, R.style.Local_Theme_App_Base));
        Setting.reload();
        LicenseManager.startDemoFeature(LicenseManager.Feature.NETWORK, 1);
        server = new ServiceServer();
        // Every service request of the test goes to this test's own server through its base URL.
        Setting.SERVICE_SERVER_BASEURL.setValue(server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 1000 times, each time running all queued main-looper tasks and then sleeping 20
     * ms, so it waits about 20 seconds at most. It returns as soon as the condition holds and
     * fails the test if it still does not. The idle call matters because callbacks posted to the
     * main looper do not run on their own in these tests.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Creates ACCOUNT and then logs in with the same password, waiting for each callback in turn.
     * The result of createAccount is only awaited, not checked, but the login must succeed, and
     * its text becomes the failure message. The one-element array lets the lambdas store the
     * message.
     */
    void login() throws InterruptedException {
        Message[] result = new Message[1];
        ServiceAccountManagement.createAccount(app, ACCOUNT, "Secret1!x", "Secret1!x", m -> result[0] = m);
        await(() -> result[0] != null);
        // Cleared, so the next await waits for the login callback and does not return on the
        // message from createAccount.
        result[0] = null;
        ServiceAccountManagement.loginWithPassword(app, ACCOUNT, "Secret1!x", m -> result[0] = m);
        await(() -> result[0] != null);
        assertTrue(result[0].getText(), result[0].isSuccess());
    }

    @Test
    public void devicesTabListsTheRegisteredCashboxes() throws Exception {
        // This name is what the device list later shows and what ends up in CASHBOX_NAME_LIST.
        Setting.CASHBOX_NAME.setValue("Counter 1");
        login();
        // Child 1 of tabContainer is the second tab, the one holding deviceListView; idling
        // afterwards runs the work posted by the click.
        ServiceActivity screen = Robolectric.buildActivity(ServiceActivity.class).setup().get();
        ((ViewGroup) screen.findViewById(R.id.tabContainer)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView devices = screen.findViewById(R.id.deviceListView);
        // The adapter is set only after the device list has been loaded, so its absence means the
        // load is still running.
        await(() -> devices.getAdapter() != null);
        // Only this device is registered, so there is one row, and its text is the name followed
        // by three spaces and "(This device)".
        assertEquals(1, devices.getAdapter().getCount());
        View item = devices.getAdapter().getView(0, null, devices);
        assertEquals("Counter 1   (This device)", ((TextView) item.findViewById(R.id.deviceDescTextView)).getText().toString());
        assertEquals("Counter 1", Setting.CASHBOX_NAME_LIST.getValue());
    }

    /**
     * Counts the local rows with the given ReceiptID directly in the database, so the result is 1
     * while the receipt exists and 0 after it is deleted. count(*) always yields one row, which
     * moveToFirst selects before it is read.
     */
    static int receiptCount(long id) {
        try (Cursor cursor = DbOpenHelper.getDB().rawQuery("SELECT count(*) FROM Receipts WHERE ReceiptID=?", new String[] {Long.toString(id)})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void reorganisationDeletesOldReceiptsTheServerHolds() throws Exception {
        login();
        // postProcessData stores the new receipt before the UPDATE below changes its row.
        Receipt receipt = Receipt.create(0);
        DbManager.postProcessData();
        // Backdates the change time, marks the receipt as closed and clears IsChangedLocally, so
        // it is old and has no local change left to send.
        DbOpenHelper.getDB().execSQL("UPDATE Receipts SET ChangedDateTimeUTC=?, ClosingStatus=1, IsChangedLocally=0 WHERE ReceiptID=?",
                new Object[] {"2020-01-02 10:00:00.000", receipt.getId()});
        assertEquals(1, receiptCount(receipt.getId()));
        // The server now holds a sd_receipts row with the same id, which is the condition the test
        // title names for deleting the local copy.
        server.putRow(ACCOUNT, "sd_receipts", new JSONObject().put("ReceiptID", Long.toString(receipt.getId())));

        // With 30 days, the backdated change time lies well past the limit.
        Setting.SERVICE_REORG_DAYS.setIntValue(30);
        // Child 3 of tabContainer is the fourth tab, which holds the check and run buttons; idling
        // runs the tab switch.
        ServiceActivity screen = Robolectric.buildActivity(ServiceActivity.class).setup().get();
        ((ViewGroup) screen.findViewById(R.id.tabContainer)).getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the check deletes nothing, and "Run now" right after it still runs
        screen.findViewById(R.id.serviceReorgCheckNowBtn).performClick();
        // The check ends by showing a dialog; its ok button being shown marks the end, after which
        // the receipt must still be there.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.okButton).isShown());
        assertEquals(1, receiptCount(receipt.getId()));
        // "Run now" deletes the receipt, polled until the count drops to 0.
        screen.findViewById(R.id.serviceReorgRunNowBtn).performClick();
        await(() -> receiptCount(receipt.getId()) == 0);
    }

    @Test
    public void clockIsCorrectedByTheServerTimeAndResyncedWhenTheSystemClockChanges() throws Exception {
        login();
        // a server clock 20 minutes ahead is not trusted
        server.setClockOffsetMillis(20 * 60_000);
        // getClientTime and rescheduleSync start a new comparison with the server clock; with a
        // 20-minute offset it ends with time adjustment off and a clock lag of 0.
        ServerTimeSync.getClientTime();
        ServerTimeSync.rescheduleSync();
        await(() -> !ServerTimeSync.isTimeAdjustEnabled());
        assertEquals(0, ServerTimeSync.getClockLag());

        // 2 * 60_000 ms is 120 s. After ACTION_TIME_CHANGED triggers a resync, the lag must settle
        // within 2 s of 120 and the client time must run about 120 s ahead of the system clock.
        server.setClockOffsetMillis(2 * 60_000);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        await(() -> Math.abs(ServerTimeSync.getClockLag() - 120) <= 2);
        assertTrue(ServerTimeSync.isTimeAdjustEnabled());
        assertEquals(120, ServerTimeSync.getClientTime().getMillis() / 1000 - System.currentTimeMillis() / 1000, 2);

        // nor is one 20 minutes behind
        server.setClockOffsetMillis(-20 * 60_000);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // The resync after the offset becomes -20 minutes turns adjustment off again and resets
        // the lag to 0, so the accepted 120 s lag from before is not kept.
        await(() -> !ServerTimeSync.isTimeAdjustEnabled());
        assertEquals(0, ServerTimeSync.getClockLag());
    }

    @Test
    public void startImportsTheConfigurationFolderOnlyOnce() throws Exception {
        // getConfigPaths is shared state that outlives a single test, so the finally block clears
        // it again.
        AppConfig.getConfigPaths().add("/demodata/cafe");
        // The InstallServer answers the install-server requests that the start sequence makes;
        // saveAll stores its base URL before the start screen runs.
        InstallServer installServer = new InstallServer(0, "0", new byte[0]);
        Setting.INSTALL_SERVER_BASEURL.setValue(installServer.getBaseUrl());
        Setting.saveAll();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        try {
            // The first start must end in MainActivity and must have imported products from the
            // folder.
            assertEquals(MainActivity.class.getName(), start().getComponent().getClassName());
            int imported = Product.getAll().size();
            assertTrue(imported > 0);
            // The imported folder is recorded in IMPORTED_CONFIG_PATHS; trim drops the whitespace
            // around the stored value.
            assertEquals("/demodata/cafe", Setting.IMPORTED_CONFIG_PATHS.getValue().trim());
            Product first = (Product) Product.getAll().get(0);
            // The changed text is written to the database, so a second import of the folder would
            // overwrite it.
            first.setTextShort("Changed here");
            DbManager.postProcessData();

            // The second start finds the folder already recorded, so the product count and the
            // local change must both be unchanged.
            start();
            assertEquals(imported, Product.getAll().size());
            assertEquals("Changed here", Product.getById(first.getId()).getTextShort());
        } finally {
            AppConfig.getConfigPaths().clear();
            installServer.stop();
        }
    }

    @Test
    public void receiptsSmokeTestBooksPaidReceiptsUntilStopped() throws Exception {
        // One product at 2.5, a customer, a user and a 10 % discount are the data the smoke test
        // has to book with; postProcessData stores them first.
        Product.createNew().setSalesPrice(2.5);
        Customer.createNew();
        User.createNew();
        Discount.create().setPercentage(10);
        DbManager.postProcessData();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Sets the private mClassLoader of the activity's Resources to MainActivity's class loader
        // before setup runs onCreate, so class loading done through those resources uses the app's
        // loader.
        ReflectionHelpers.setField(Resources.class, controller.get().getResources(), "mClassLoader", MainActivity.class.getClassLoader());
        MainActivity main = controller.setup().get();
        Command smokeTest = CommandEnum.TEST_SMOKETEST_RECEIPTS.getAction();
        // The context passed is MainActivity and the second argument is null.
        smokeTest.init(main, null);
        // The first execute starts the smoke test, which opens a ToastMsgActivity.
        smokeTest.execute();
        assertEquals(ToastMsgActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Waits until at least 3 paid receipts with 5 positions each have been booked.
        await(() -> paidReceipts() >= 3);
        // Executing the same command a second time stops the smoke test.
        smokeTest.execute();
        // After a 300 ms pause for a booking already in progress, the count must not change over
        // another 300 ms, which shows no more receipts are booked.
        Thread.sleep(300);
        int paid = paidReceipts();
        Thread.sleep(300);
        assertEquals(paid, paidReceipts());
    }

    /**
     * Counts only receipts in status PAYED_READONLY with exactly 5 positions, the kind the smoke
     * test books; other receipts are ignored.
     */
    static int paidReceipts() {
        try (Cursor cursor = DbOpenHelper.getDB().rawQuery("SELECT count(*) FROM Receipts WHERE ReceiptStatusID=? AND PosCount=5",
                new String[] {Integer.toString(ReceiptStatus.PAYED_READONLY.getCode())})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void messageScreenShowsTheTextAndClosesOnEnter() {
        Activity caller = Robolectric.setupActivity(Activity.class);
        // ToastHelper starts the message screen from the caller; the screen is then built from
        // that intent with payloadLong 7 added.
        ToastHelper.showMessage(caller, R.string.lbl_services);
        Intent shown = shadowOf(caller).getNextStartedActivity();
        ToastMsgActivity screen = Robolectric.buildActivity(ToastMsgActivity.class, shown.putExtra("payloadLong", 7L)).setup().get();
        assertEquals(app.getString(R.string.lbl_services), ((TextView) screen.findViewById(R.id.messageTextView)).getText().toString());
        // Enter finishes the screen with RESULT_CANCELED and returns payloadLong unchanged in the
        // result intent.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(7L, shadowOf(screen).getResultIntent().getLongExtra("payloadLong", 0));
    }

    @Test
    public void lastDaysPickerSetsTheIntervalOfTheProtocolList() {
        ProtocolActivity protocol = Robolectric.buildActivity(ProtocolActivity.class).setup().get();
        // A user interaction is reported before the selection, as a user's touch would be.
        protocol.onUserInteraction();
        ((SpinnerWithLabel) protocol.findViewById(R.id.dateIntervalSpinner)).setSelection(DateInterval.LAST_DAYS.ordinal(), false, false);
        // Choosing LAST_DAYS makes the protocol screen start the days picker, whose intent is
        // taken after the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        Intent toPicker = shadowOf(protocol).getNextStartedActivity();
        DateIntervalLastDaysActivity picker = Robolectric.buildActivity(DateIntervalLastDaysActivity.class, toPicker).setup().get();
        ((NumberPickerWithLabel) picker.findViewById(R.id.numberPicker)).setValue(14, true, false);
        // 14 days is set on the numberPicker before the close button finishes the picker.
        picker.findViewById(R.id.closeBtn).performClick();
        assertTrue(picker.isFinishing());
        // Hands the picker's result code and result intent back to the protocol screen, as if the
        // picker had returned.
        shadowOf(protocol).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("14", DateInterval.LAST_DAYS.getValue());
        // The setting stores the interval as ordinal;value, for example "<LAST_DAYS ordinal>;14".
        assertEquals(DateInterval.LAST_DAYS.ordinal() + ";14", Setting.SELECTED_DATE_INTERVAL.getValue());
    }

    @Test
    public void providersServeCachedExportsAndBundledAssets() throws Exception {
        // The file is written into ShareFileProvider's cache folder, which is where buildUri
        // resolves the name to.
        File export = new File(ShareFileProvider.getCacheFolder(app), "export.csv");
        Files.write(export.toPath(), "a;b\n".getBytes(StandardCharsets.UTF_8));
        // the streams stay open: closing a descriptor is not possible on the test JVM
        InputStream shared = app.getContentResolver().openInputStream(ShareFileProvider.buildUri(app, export.getName()));
        assertEquals("a;b\n", new String(shared.readAllBytes(), StandardCharsets.UTF_8));
        // Reading the asset through the provider's authority must give the same bytes as the file
        // at the same path under src/main/assets, read from the project directory.
        Uri asset = Uri.parse("content://" + AssetsFileProvider.getAuthority(app) + "/whitelabel/sampos_one/background.png");
        byte[] bundled = Files.readAllBytes(Paths.get("src/main/assets/whitelabel/sampos_one/background.png"));
        assertArrayEquals(bundled, app.getContentResolver().openInputStream(asset).readAllBytes());
    }

    @Test
    public void wifiWatchdogReconnectsToTheLastNetworkWhenWifiIsLost() throws Exception {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // WifiConfiguration wants a plain SSID in double quotes, whereas the connection info takes
        // it without quotes.
        WifiConfiguration shop = new WifiConfiguration();
        shop.SSID = "\"Shop\"";
        int shopId = wifi.addNetwork(shop);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Shop");
        shadowOf(wifi).setConnectionInfo(info);
        // the device is on mobile data, not on Wi-Fi
        ServiceController<WifiManager_WatchdogService> watchdog =
                Robolectric.buildService(WifiManager_WatchdogService.class).create().startCommand(0, 1);
        // The shadow records the last network passed to enableNetwork; once it is set, the
        // watchdog has tried to reconnect.
        await(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
        watchdog.destroy();
        // The first member of the recorded pair is the network id, which must be the one
        // addNetwork returned for "Shop".
        assertEquals(shopId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }

    @Test
    public void bluetoothServerAnswersAnHttpRequestOverRfcomm() throws Exception {
        Setting.CASHBOX_NAME.setValue("Counter 1");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The extras name the service and its UUID, and map the path "/" to
        // HttpRequestHandler_root by class name.
        Intent intent = new Intent(app, BluetoothHttpServerService.class).putExtra("serviceName", "cashbox")
                .putExtra("serviceUUID", "8ce255c0-200a-11e0-ac64-0800200c9a66").putExtra("/", HttpRequestHandler_root.class.getName());
        ServiceController<BluetoothHttpServerService> service =
                Robolectric.buildService(BluetoothHttpServerService.class, intent).create().startCommand(0, 1);
        // Polls the service's private serverSocket field until the service is listening; the array
        // hands the socket out of the lambda.
        BluetoothServerSocket[] listening = new BluetoothServerSocket[1];
        await(() -> (listening[0] = ReflectionHelpers.getField(service.get(), "serverSocket")) != null);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Simulates a remote device connecting to the listening socket; the feeder supplies the
        // request bytes and the sink collects the reply.
        BluetoothSocket client = shadowOf(listening[0]).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(client).getInputStreamFeeder().write("GET / HTTP/1.1\r\nHost: cashbox\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        // Reads the reply until the output stream ends.
        String answer = new String(shadowOf(client).getOutputStreamSink().readAllBytes(), StandardCharsets.UTF_8);
        service.destroy();
        // The root handler must answer 200 with the cashbox name set above inside an h1 element.
        assertTrue(answer, answer.startsWith("HTTP/1.1 200") && answer.contains("<h1>Counter 1</h1>"));
    }

    /**
     * Builds ApplicationStartActivity and waits until it starts another activity, returning that
     * intent. getNextStartedActivity removes the intent it returns, so the condition stores it in
     * next[0] and stops calling it once one is found.
     */
    Intent start() throws InterruptedException {
        Activity start = Robolectric.buildActivity(ApplicationStartActivity.class).setup().get();
        Intent[] next = new Intent[1];
        await(() -> next[0] != null || (next[0] = shadowOf(start).getNextStartedActivity()) != null);
        return next[0];
    }
}
