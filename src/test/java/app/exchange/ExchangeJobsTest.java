/*
 * Robolectric tests that take exchange handlers through a full round trip. They export entities
 * into a folder under the app's files dir, delete them, import them back and compare the values.
 * Two tests drive ExImportActivity instead: one exports articles from the screen and one restores
 * a database backup. The rest write CSV files by hand: a row with an unclosed quote must leave
 * none of the file's rows behind, a coupon row reusing a credit account's id must become a new
 * coupon, and a row with a non-numeric ID is reported while the others are kept.
 */
package app.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.eximport.ExImportActivity;

import app.db.DbManager;
import app.devices.printing.AppContext;
import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ReceiptStatus;
import app.export.ui.EximportListAdapter;
import app.model.AccountType;
import app.model.Balance;
import app.model.Customer;
import app.model.Discount;
import app.model.ExportFormat;
import app.model.NumberRangeManager;
import app.model.Product;
import app.model.ProductGroup;
import app.model.Receipt;
import app.model.Setting;
import app.model.TimeRecordTask;
import app.model.User;
import app.pdf.CsvSpreadsheet;
import app.pdf.SpreadsheetWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
// in name order the backup is restored after other jobs of this process have opened the database
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExchangeJobsTest {

    private File dir;

    @Before
    public void setUp() {
        // Set before any handler runs, since handlers and the tests resolve labels and column
        // names through ContextManager.
        ContextManager.setContext(RuntimeEnvironment.getApplication());
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "exchange");
        dir.mkdirs();
    }

    private static Product product(String text, double price) {
        Product product = Product.createNew();
        product.setTextShort(text);
        product.setSalesPrice(price);
        return product;
    }

    /**
     * Selects the handler first, because an unselected handler returns without exporting; the
     * status text is the assertion message, so a failure shows its reason.
     */
    private void export(ExImportBase handler, ExportFormat format) {
        handler.setSelected(true);
        handler.exportData(dir.getPath(), format, DateInterval.ALL, false);
        assertTrue(handler.getStatusMessage().getText(), handler.getStatusMessage().isSuccess());
    }

    /**
     * Asserts nothing, so each test checks the import status or the imported data itself.
     */
    private void importBack(ExImportBase handler, ExportFormat format) {
        handler.setSelected(true);
        handler.importData(dir.getPath(), format, false);
    }

    @Test
    public void exportScreenWritesTheSelectedArticles() throws Exception {
        long id = product("Espresso", 2.5).getId();
        new ProgressBar(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Local_Theme_App_Base));
        // Registers an external storage directory with Robolectric's environment before the
        // activity is built.
        ShadowEnvironment.addExternalDir("storage");
        Setting.SELECTED_EXPORT_TARGET.setLongValue(2L);
        Setting.SELECTED_EXPORT_DIR.setValue(dir.getPath());
        ExImportActivity activity = Robolectric.buildActivity(ExImportActivity.class,
                new Intent().putExtra("mode", 1)).setup().get();
        View executeButton = activity.findViewById(R.id.executeBtn);
        // The execute button stays hidden until a row is selected; it is checked again after the
        // click.
        assertEquals(View.GONE, executeButton.getVisibility());

        ListView list = activity.findViewById(R.id.eximportListView);
        EximportListAdapter adapter = (EximportListAdapter) list.getAdapter();
        int row = 0;
        // This loop has no upper bound, so it relies on the list holding a ProductExImport row.
        while (!(adapter.getItemAt(row) instanceof ProductExImport)) {
            row++;
        }
        list.performItemClick(adapter.getView(row, null, list), row, 0);
        assertTrue(adapter.getItemAt(row).isSelected());
        // Selecting a row shows the export preview text, which announces how many records will be
        // exported.
        assertTrue(adapter.getItemAt(row).getStatusMessage().getText(), adapter.getItemAt(row).getStatusMessage().getText().contains("records will be exported"));
        assertEquals(View.VISIBLE, executeButton.getVisibility());

        executeButton.performClick();
        // Idles the main looper at most 250 times with 20 ms sleeps, about five seconds, and stops
        // once the progress dialog closes. Whether the export succeeded is proven by the import
        // that follows.
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 250 && progress.isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The import reads the EXCEL file with a fresh handler, so finding Espresso under its old
        // id shows that the screen wrote the file.
        Product.deleteAll();
        importBack(new ProductExImport(), ExportFormat.EXCEL);
        assertEquals("Espresso", Product.getById(id).getTextShort());
    }

    @Test
    public void articlesComeBackFromCsvAndXlsx() {
        // Each format gets its own product text, so reading a file left by an earlier format would
        // fail the text check.
        for (ExportFormat format : ExportFormat.values()) {
            long id = product("Cake " + format, 3.2).getId();
            export(new ProductExImport(), format);
            Product.deleteAll();
            // A missing product comes back as an object with id -1, not as null.
            assertEquals(-1, Product.getById(id).getId());

            importBack(new ProductExImport(), format);
            assertEquals("Cake " + format, Product.getById(id).getTextShort());
            // A sale of one unit must total 3.2 gross, proving the price came back as well as the
            // text.
            Receipt sale = Receipt.create(0);
            sale.createPosition(AppContext.create(), 0, id, 1, null, false);
            sale.recalculate();
            assertEquals(3.2, sale.getAmountSumGross(), 1e-6);
        }
    }

    @Test
    public void customersComeBackFromCsvAndXlsx() {
        for (ExportFormat format : ExportFormat.values()) {
            Customer customer = Customer.createNew();
            customer.setName("Miller " + format);
            export(new CustomerExchange(), format);
            Customer.deleteAll();

            importBack(new CustomerExchange(), format);
            assertEquals("Miller " + format, Customer.findById(customer.getId()).getName());
        }
    }

    @Test
    public void couponRowWithTheIdOfACreditAccountBecomesANewCoupon() throws Exception {
        Balance credit = Balance.createNew(AccountType.CUSTOMER_CREDIT);
        credit.setText("Credit");
        AppContext context = AppContext.create();
        CouponExImport handler = new CouponExImport(context);
        // The header is built from the same resource labels the handler uses, so the columns
        // match; the text column is the coupon label directly followed by the text label.
        String textColumn = context.getString(R.string.lbl_coupon) + context.getString(R.string.lbl_text);
        SpreadsheetWriter csv = new CsvSpreadsheet();
        csv.open(null, new FileOutputStream(new File(dir, handler.buildFileName(ExportFormat.CSV, null))));
        csv.writeHeader(Arrays.asList(context.getString(R.string.lbl_id), context.getString(R.string.lbl_couponNumber), textColumn));
        csv.addRow();
        // This coupon row carries the id of the credit account made above.
        csv.setLong(context.getString(R.string.lbl_id), credit.getId());
        csv.setString(context.getString(R.string.lbl_couponNumber), "C-7");
        csv.setString(textColumn, "Gift");
        csv.save();
        csv.close();

        importBack(handler, ExportFormat.CSV);
        assertTrue(handler.getStatusMessage().getText(), handler.getStatusMessage().isSuccess());
        // The credit account must keep its text, so the row was not applied to the existing
        // account of another type.
        assertEquals("Credit", Balance.getById(credit.getId()).getText());
        Balance coupon = null;
        for (Balance b : Balance.getListByType(AccountType.COUPON)) {
            if ("C-7".equals(b.getNumber())) {
                coupon = b;
            }
        }
        // If no coupon numbered C-7 was created, coupon stays null and this line fails with an
        // exception.
        assertEquals("Gift", coupon.getText());
    }

    @Test
    public void usersComeBackFromCsvAndXlsx() {
        for (ExportFormat format : ExportFormat.values()) {
            User user = User.createNew();
            user.setUserName("Anna " + format);
            export(new UserExchange(), format);
            User.deleteAll();

            importBack(new UserExchange(), format);
            assertEquals("Anna " + format, User.findById(user.getId()).getUserName());
        }
    }

    @Test
    public void backupRestoresTheReceipts() throws Exception {
        // Gives the device a fixed ANDROID_ID before the number range is checked and receipts are
        // created.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
        NumberRangeManager.getInstance().checkAndUpdateNumberRange(false, false);
        long id = product("Cake", 3.2).getId();
        Receipt receipt = Receipt.create(0);
        // One position at 4.0 with 19 % tax; the 4.76 asserted after the restore is 4.0 × 1.19.
        receipt.createPosition(AppContext.create(), 0, -1L, 1, 4.0, false).setTaxPercentage(19.0);
        receipt.recalculate();
        assertTrue(receipt.setStatus(ReceiptStatus.PAYED_READONLY).isSuccess());
        DbManager.postProcessData();
        // The database backup takes no export format, hence null.
        export(new DatabaseExImport(), null);
        // Changed after the backup: an open receipt is added and the products are deleted, so the
        // restore must drop the one and bring back the other.
        Receipt open = Receipt.create(0);
        Product.deleteAll();
        DbManager.postProcessData();

        new ProgressBar(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Local_Theme_App_Base));
        ShadowEnvironment.addExternalDir("storage");
        Setting.SELECTED_IMPORT_DIR.setValue(dir.getPath());
        ExImportActivity activity = Robolectric.buildActivity(ExImportActivity.class,
                new Intent().putExtra("mode", 2)).setup().get();
        ListView list = activity.findViewById(R.id.eximportListView);
        // Selects the first row of the import list before executing.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        activity.findViewById(R.id.executeBtn).performClick();
        // Confirms the dialog that appears before the restore starts.
        ShadowDialog.getLatestDialog().findViewById(R.id.actionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 250 && progress.isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.actionButton).isShown());

        // The caches are cleared so that the values below are read from the restored database.
        Receipt.clearCaches();
        Product.clearAll();
        assertEquals(4.76, Receipt.findById(Receipt.findLastPaid()).getAmountSumGross(), 1e-9);
        // The open receipt was not in the backup, so after the restore it is missing and comes
        // back with id -1.
        assertEquals(-1, Receipt.findById(open.getId()).getId());
        assertEquals("Cake", Product.getById(id).getTextShort());
    }

    @Test
    public void unreadableRowLeavesNoArticleBehind() throws Exception {
        ProductExImport handler = new ProductExImport();
        String idColumn = ContextManager.getString(R.string.lbl_fieldNameProductID);
        String textColumn = ContextManager.getString(R.string.lbl_fieldNameProductTextShort);
        try (FileWriter out = new FileWriter(new File(dir, handler.buildFileName(ExportFormat.CSV, null)))) {
            out.write(idColumn + ";" + textColumn + "\n4711;Scone\n4712;\"Muffin\n");
        }

        importBack(handler, ExportFormat.CSV);
        assertTrue(handler.getStatusMessage().isError());
        Product.clearAll();
        // The valid row before the broken one must not be kept either, so the import keeps all of
        // the file's rows or none of them.
        assertEquals(-1, Product.getById(4711).getId());
    }

    @Test
    public void unreadableRowLeavesNoArticleGroupBehind() throws Exception {
        ProductGroupExchange handler = new ProductGroupExchange();
        String idColumn = ContextManager.getString(R.string.lbl_fieldNameProductGroupID);
        String textColumn = ContextManager.getString(R.string.lbl_fieldNameProductGroupText);
        try (FileWriter out = new FileWriter(new File(dir, handler.buildFileName(ExportFormat.CSV, null)))) {
            out.write(idColumn + ";" + textColumn + "\n4811;Bakery\n4812;\"Drinks\n");
        }

        importBack(handler, ExportFormat.CSV);
        assertTrue(handler.getStatusMessage().isError());
        ProductGroup.clearCache();
        assertEquals(-1, ProductGroup.findById(4811).getId());
    }

    @Test
    public void unreadableRowLeavesNoDiscountBehind() throws Exception {
        DiscountImportExport handler = new DiscountImportExport();
        String idColumn = ContextManager.getString(R.string.lbl_fieldNameDiscountID);
        String textColumn = ContextManager.getString(R.string.lbl_fieldNameDiscountText);
        try (FileWriter out = new FileWriter(new File(dir, handler.buildFileName(ExportFormat.CSV, null)))) {
            out.write(idColumn + ";" + textColumn + "\n4911;Staff\n4912;\"Senior\n");
        }

        importBack(handler, ExportFormat.CSV);
        assertTrue(handler.getStatusMessage().isError());
        assertEquals(-1, Discount.findById(4911).getId());
    }

    @Test
    public void unreadableRowLeavesNoTimeRecordingTaskBehind() throws Exception {
        TimeRecordTaskExchange handler = new TimeRecordTaskExchange();
        String idColumn = ContextManager.getString(R.string.lbl_fieldNameTimeRecordTaskID);
        String textColumn = ContextManager.getString(R.string.lbl_fieldNameTimeRecordTaskText);
        try (FileWriter out = new FileWriter(new File(dir, handler.buildFileName(ExportFormat.CSV, null)))) {
            out.write(idColumn + ";" + textColumn + "\n5011;Kitchen\n5012;\"Bar\n");
        }

        importBack(handler, ExportFormat.CSV);
        assertTrue(handler.getStatusMessage().isError());
        assertEquals(-1, TimeRecordTask.findById(5011).getId());
    }

    @Test
    public void unreadableRowLeavesNoCouponBehind() throws Exception {
        AppContext context = AppContext.create();
        CouponExImport handler = new CouponExImport(context);
        String numberColumn = context.getString(R.string.lbl_couponNumber);
        String textColumn = context.getString(R.string.lbl_coupon) + context.getString(R.string.lbl_text);
        try (FileWriter out = new FileWriter(new File(dir, handler.buildFileName(ExportFormat.CSV, null)))) {
            // The coupon file has no ID column, only number and text, so leftovers are found by
            // coupon number.
            out.write(numberColumn + ";" + textColumn + "\nC-8;Birthday\nC-9;\"Wedding\n");
        }

        importBack(handler, ExportFormat.CSV);
        assertTrue(handler.getStatusMessage().isError());
        for (Balance b : Balance.getListByType(AccountType.COUPON)) {
            assertTrue(b.getNumber(), !"C-8".equals(b.getNumber()));
        }
    }

    @Test
    public void malformedRowIsReportedAndSkipped() throws Exception {
        long id = product("Tea", 1.8).getId();
        ProductExImport handler = new ProductExImport();
        export(handler, ExportFormat.CSV);
        // Appends to the exported file, so the valid Tea row stays and one row with the
        // non-numeric ID x1 follows it.
        try (FileWriter out = new FileWriter(new File(dir, handler.buildFileName(ExportFormat.CSV, null)), true)) {
            out.write("x1;Broken\n");
        }
        Product.deleteAll();

        importBack(handler, ExportFormat.CSV);
        assertTrue(handler.getStatusMessage().isError());
        // Unlike a file that cannot be parsed, a row with a bad ID is counted in the error text
        // and skipped, while Tea is still imported.
        assertTrue(handler.getStatusMessage().getText(), handler.getStatusMessage().getText().contains("1 rows without a valid ID"));
        assertEquals("Tea", Product.getById(id).getTextShort());
    }
}
