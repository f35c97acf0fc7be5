/*
 * Exercises the master-data and settings screens through their own buttons and dialogs, checking
 * what reaches the data model. Most screens share createEditDelete: it creates a record, names it,
 * renames it and deletes it, and after each step checks the list returned by the given supplier,
 * with labels turning that list into a searchable string. Other tests cover NFC tags on the users
 * screen, duplicate article numbers, permission-gated settings entries, the time clock under a
 * fixed Joda clock, price level rules, coupon number formats, the record protocol and the table
 * layout editor. The dialog helpers act on the most recently shown dialog, so their call order
 * follows the order in which screens open dialogs.
 */
package com.brideto.cashbox.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ProgressBar;

import app.core.ResIds;
import app.db.DbManager;
import app.devices.printing.ContextManager;
import app.model.AccessLevel;
import app.model.Balance;
import app.model.BaseEntity;
import app.model.Customer;
import app.model.CustomerGroup;
import app.model.Discount;
import app.model.Product;
import app.model.LicenseManager;
import app.model.ProductGroup;
import app.model.ProductPricingRule;
import app.model.ProtocolEntry;
import app.model.RecordType;
import app.model.Setting;
import app.model.SettingsMenuItem;
import app.model.TimeRecord;
import app.model.TimeRecordTask;
import app.model.User;
import app.model.UserGroup;
import app.model.UserPermission;
import com.brideto.cashbox.model.network.ServiceSync_Service;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.coupons.CouponSettingsActivity;
import com.brideto.cashbox.view.customergroups.CustomerGroupsActivity;
import com.brideto.cashbox.view.customeroverview.CustomerOverviewEditorActivity;
import com.brideto.cashbox.view.customers.CustomersActivity;
import com.brideto.cashbox.view.discounts.DiscountsActivity;
import com.brideto.cashbox.view.productgroups.ProductGroupsActivity;
import com.brideto.cashbox.view.products.ProductPriceLevelRuleEditActivity;
import com.brideto.cashbox.view.products.ProductsActivity;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.cashbox.view.timeRecording.TasksActivity;
import com.brideto.cashbox.view.timeRecording.TimeRecordOverviewActivity;
import com.brideto.cashbox.view.usergroups.UserGroupsActivity;
import com.brideto.cashbox.view.users.UsersActivity;
import com.brideto.cashbox.view.warehouses.WarehouseActivity;

import java.util.List;
import java.util.function.Supplier;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MasterDataJobsTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ContextManager.setContext(app);
        // Refreshing all data and logging everyone off means no cached records or logged-in user
        // carry over from an earlier test.
        DbManager.refreshAll();
        User.logoffAll(false);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceSync_Service.class),
                Robolectric.setupService(ServiceSync_Service.class).onBind(null));
        // Under Robolectric, resources made with the plain Resources constructor (the screens'
        // LocalizedResources) load framework drawable classes outside the sandbox; a spinner
        // inflated once with the application's resources puts its drawable in the shared cache.
        new ProgressBar(new ContextThemeWrapper(app, R.style.Local_Theme_App_Base));
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void confirm() {
        // Clicks the action button of the most recently shown dialog and idles so the confirmed
        // action runs.
        ShadowDialog.getLatestDialog().findViewById(ResIds.actionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins labels as |A|B|, so a check such as contains("|Alt|") matches a whole label only and
     * never part of a longer one; an empty list gives "|".
     */
    static String labels(List entities) {
        StringBuilder text = new StringBuilder("|");
        for (Object entity : entities) {
            text.append(((BaseEntity) entity).getLabel()).append('|');
        }
        return text.toString();
    }

    /** New, name, rename and delete through the screen's own buttons; saving happens on pause. */
    static void createEditDelete(Class<? extends Activity> screenClass, int nameInputId, Supplier<List> records) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
        Activity screen = controller.get();
        screen.findViewById(R.id.newBtn).performClick();
        type(screen, nameInputId, "Alt");
        // Pausing is what saves the form; resuming leaves the screen ready for the next edit.
        controller.pause().resume();
        assertTrue(labels(records.get()).contains("|Alt|"));
        type(screen, nameInputId, "Neu");
        controller.pause().resume();
        assertTrue(labels(records.get()).contains("|Neu|"));
        // "Alt" must be gone after the rename, which shows the same record was updated rather than
        // a second one added.
        assertFalse(labels(records.get()).contains("|Alt|"));
        screen.findViewById(R.id.deleteBtn).performClick();
        // Delete asks for confirmation first; without confirm the record would still be listed.
        confirm();
        assertFalse(labels(records.get()).contains("|Neu|"));
    }

    @Test
    public void productGroupsScreen() {
        // The same create, rename and delete round runs on each screen, given the id of its name
        // field and a source for its records.
        createEditDelete(ProductGroupsActivity.class, R.id.productGroupTextInput, ProductGroup::getAll);
    }

    @Test
    public void userGroupsScreen() {
        createEditDelete(UserGroupsActivity.class, R.id.userGroupTextInput, UserGroup::getAll);
    }

    @Test
    public void customersScreen() {
        createEditDelete(CustomersActivity.class, R.id.customerNameInput, Customer::getAll);
    }

    @Test
    public void customerGroupsScreen() {
        createEditDelete(CustomerGroupsActivity.class, R.id.customerGroupTextInput, CustomerGroup::getAll);
    }

    @Test
    public void discountsScreen() {
        createEditDelete(DiscountsActivity.class, R.id.discountTextInput, Discount::getAll);
    }

    @Test
    public void warehousesScreen() {
        createEditDelete(WarehouseActivity.class, R.id.balanceTextInput, Balance::getAll);
    }

    @Test
    public void timeRecordingTasksScreen() {
        createEditDelete(TasksActivity.class, R.id.timeRecordingTaskTextShortInput, TimeRecordTask::getNotDeleted);
    }

    @Test
    public void productsScreen() {
        createEditDelete(ProductsActivity.class, R.id.productTextShortInput, Product::getSortedProducts);
    }

    @Test
    public void singleBulkPriceKeepsItsQuantityWhenTheProductIsReloaded() {
        Product product = Product.createNew();
        product.putBulkPrice(2, 10, 1.8);
        // Clearing the product cache makes getById load the product again, so the bulk price must
        // survive that reload.
        Product.clearAll();
        // The first argument 2 matches the one passed to putBulkPrice, and the single entry must
        // keep quantity 10 and price 1.8.
        Product.BulkPrice tier = (Product.BulkPrice) Product.getById(product.getId()).getSalesPrices(2).get(0);
        assertEquals(10, tier.getQuantity(), 1e-9);
        assertEquals(1.8, tier.getPrice(), 1e-9);
    }

    @Test
    public void usersScreen() {
        createEditDelete(UsersActivity.class, R.id.userNameInput, User::getAll);
    }

    @Test
    public void usersScreenKeepsATypedNameWhenAnotherUsersTagIsRead() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        LicenseManager.startDemoFeature(LicenseManager.Feature.EDITION, 2);
        Setting.NFCSENSOR_DRIVER_TYPE.setValue("NfcNative");
        User tagged = User.createNew();
        tagged.setUserName("Tagged");
        tagged.setUserNumber("04a1b2c3d4e5f6");
        // A user number matching the tag is set, so reading the tag brings up that existing user
        // while a new one is being typed.
        ActivityController<UsersActivity> controller = Robolectric.buildActivity(UsersActivity.class).setup();
        UsersActivity screen = controller.get();
        screen.findViewById(R.id.newBtn).performClick();
        type(screen, R.id.userNameInput, "Typed");
        Tag tag = Tag.createMockTag(new byte[] {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6},
                new int[] {1}, new Bundle[] {new Bundle()}, 0L);
        shadowOf(NfcAdapter.getDefaultAdapter(screen)).dispatchTagDiscovered(tag);
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing saves the form; the new user must still be stored as "Typed" while the form now
        // shows the tagged user.
        controller.pause();
        assertEquals("Tagged", ((EditText) screen.findViewById(R.id.userNameInput)).getText().toString());
        assertTrue(labels(User.getAll()).contains("|Typed|"));
        assertTrue(labels(User.getAll()).contains("|Tagged|"));
    }

    @Test
    public void productsScreenReportsADuplicateArticleNumber() {
        Product first = Product.createNew();
        first.setTextShort("Cola");
        first.setProductNumber("4711");
        ActivityController<ProductsActivity> controller = Robolectric.buildActivity(ProductsActivity.class).setup();
        ProductsActivity screen = controller.get();
        screen.findViewById(R.id.newBtn).performClick();
        // The new product is given the number already used by "Cola", and saving on pause must
        // report the clash.
        type(screen, R.id.productNumberInput, "4711");
        controller.pause().resume();
        TextView error = screen.findViewById(R.id.numberErrorText);
        assertEquals(View.VISIBLE, error.getVisibility());
        // The error text must name the product that already holds the number.
        assertTrue(error.getText().toString().contains("Cola"));
    }

    @Test
    public void settingsOffersTheProductsScreenOnlyWithThePermission() {
        LicenseManager.startDemoFeature(LicenseManager.Feature.USER_MANAGEMENT, 1);
        Setting.SECURITY_HANDLING.setIntValue(2);
        UserGroup admins = UserGroup.createNext();
        admins.setAdmin(true);
        // An admin user exists but is not logged in; the logged-in clerk's group has no admin
        // flag.
        User.createNew().setUserGroupID(admins.getId());
        UserGroup clerks = UserGroup.createNext();
        User clerk = User.createNew();
        clerk.setUserGroupID(clerks.getId());
        clerk.login(false);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.productsBtn).getVisibility());

        // Granting the clerk group write access to the products entry must make the button appear;
        // a new settings screen is built because visibility is decided while the screen is set up.
        UserPermission.find(clerks.getId(), -1, SettingsMenuItem.PRODUCTS.getKey()).setValue(AccessLevel.WRITE.getValue());
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.productsBtn).getVisibility());
    }

    static void tap(GridView grid, TimeRecordTask task) {
        // Looks for the grid row whose item ID is the task's ID and clicks it; the dialog this
        // opens is then closed and the looper idled.
        for (int row = 0; row < grid.getAdapter().getCount(); row++) {
            if (grid.getAdapter().getItemId(row) == task.getId()) {
                grid.performItemClick(grid.getAdapter().getView(row, null, grid), row, task.getId());
            }
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.closeBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String runningTime(GridView grid, TimeRecordTask task) {
        ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
        for (int row = 0; row < grid.getAdapter().getCount(); row++) {
            if (grid.getAdapter().getItemId(row) == task.getId()) {
                return ((TextView) grid.getAdapter().getView(row, null, grid).findViewById(R.id.indicatorTextView)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void timeClockStartsAndStopsATaskAndShowsHowLongItRuns() {
        long start = new DateTime(2024, 3, 4, 8, 0).getMillis();
        // A fixed Joda clock makes the running time exact; the finally block restores the system
        // clock so later tests are not affected.
        DateTimeUtils.setCurrentMillisFixed(start);
        try {
            TimeRecordTask work = TimeRecordTask.createAppended("Arbeit", true, true);
            TimeRecordTask pause = TimeRecordTask.createAppended("Pause", true, false);
            User anna = User.createNew();
            anna.login(false);
            TimeRecordOverviewActivity clock = Robolectric.buildActivity(TimeRecordOverviewActivity.class).setup().get();
            GridView grid = clock.findViewById(R.id.tasksGridView);

            tap(grid, work);
            // (2 * 60 + 15) minutes * 60000 ms = 8,100,000 ms, so the work task has run for "2h
            // 15m ".
            DateTimeUtils.setCurrentMillisFixed(start + (2 * 60 + 15) * 60000L);
            assertEquals("2h 15m ", runningTime(grid, work));

            // Starting the pause task must end the work task: work then shows no time and pause
            // shows "0m " because the clock has not moved.
            tap(grid, pause);
            assertEquals(pause.getId(), TimeRecord.findLatestByUser(anna).getTask().getId());
            assertEquals("", runningTime(grid, work));
            assertEquals("0m ", runningTime(grid, pause));
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    @Test
    public void priceLevelRulesScreenAddsAndResetsARule() {
        ProductPriceLevelRuleEditActivity screen = Robolectric.buildActivity(ProductPriceLevelRuleEditActivity.class).setup().get();
        screen.findViewById(R.id.priceLevelRulesAddBtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.keywordEditText)).setText("Happy Hour");
        // Closing the add dialog stores the rule with the typed keyword.
        dialog.findViewById(R.id.closeBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Happy Hour", ProductPricingRule.getNotDeleted().get(0).getKeywords());

        // Reset removes all rules only after confirmation.
        screen.findViewById(R.id.resetBtn).performClick();
        confirm();
        assertTrue(ProductPricingRule.getNotDeleted().isEmpty());
    }

    @Test
    public void couponSettingsScreenStoresTheNumberFormat() {
        CouponSettingsActivity screen = Robolectric.buildActivity(CouponSettingsActivity.class).setup().get();
        type(screen, R.id.numberFormattingEditText, "G00000");
        // The preview shows the first number in the typed format: G00000 gives G00001.
        assertEquals("G00001", ((TextView) screen.findViewById(R.id.numberPreviewTextView)).getText().toString());
        screen.findViewById(R.id.closeBtn).performClick();
        // The format is stored once the screen is closed.
        assertEquals("G00000", Setting.COUPON_NUMBER_FORMATTING.getValue());
    }

    @Test
    public void protocolScreenListsTheChangesOfARecord() {
        User user = User.createNew();
        user.setUserName("Alt");
        // Two renames write change entries for this user to the protocol.
        user.setUserName("Neu");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProtocolActivity.class)
                .putExtra("entityID", RecordType.USER.getCode()).putExtra("entityRecordID", user.getId());
        ListView list = Robolectric.buildActivity(ProtocolActivity.class, intent).setup().get().findViewById(R.id.protocolListView);
        StringBuilder texts = new StringBuilder();
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            texts.append(((ProtocolEntry) list.getAdapter().getItem(row)).getProtocolText());
        }
        // The joined texts must contain the change from the old to the new name.
        assertTrue(texts.toString().contains("\"Alt\" to \"Neu\""));
    }

    /** picture count of the given folder tab of the picker shown last */
    static int pictures(int folder) {
        Dialog picker = ShadowDialog.getLatestDialog();
        ((GridView) picker.findViewById(R.id.directoryGridView)).performItemClick(null, folder, 0);
        return ((GridView) picker.findViewById(R.id.iconGridView)).getAdapter().getCount();
    }

    @Test
    public void tableLayoutEditorShowsTheTableAndOffersPicturesInEveryFolder() {
        CustomerGroup terrace = CustomerGroup.createNext();
        Customer table = Customer.createNew();
        table.setName("Table 5");
        table.setCustomerGroupId(terrace.getId());
        // The table gets an image from the app's assets, which the editor must load as a bitmap.
        table.setImagePath("file:///android_asset/objects_iso/iso_table_5.png");
        // Post-processing of the data runs before the editor opens, so it sees the table in its
        // group.
        DbManager.postProcessData();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomerOverviewEditorActivity.class)
                .putExtra("customerGroupID", terrace.getId());
        Activity editor = Robolectric.buildActivity(CustomerOverviewEditorActivity.class, intent).setup().get();
        // Loading the image is posted, so the looper is idled before the bitmap is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((BitmapDrawable) ((ImageView) editor.findViewById(R.id.customerImageView)).getDrawable()).getBitmap());

        editor.findViewById(R.id.layoutItemAddBtn).performClick();
        // Both folder tabs of the item picker must offer at least two pictures each.
        assertTrue(pictures(0) >= 2 && pictures(1) >= 2);
        editor.findViewById(R.id.layoutBackgroundBtn).performClick();
        // The background picker is checked on folder tab 1 as well.
        assertTrue(pictures(1) >= 2);
    }
}
