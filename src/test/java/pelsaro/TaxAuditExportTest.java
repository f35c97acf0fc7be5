/*
 * Checks the tax audit CSV export. Each test pays receipts of 10.00 and 20.00 net at 19 % tax,
 * closes them in a DaldaFen closing run, exports every interval as CSV with DataExchange, and
 * reads the files back by looking up column names in each header row. The first test also shows
 * that a receipt paid after the run is not exported; the second checks that the run's payment
 * totals match the sum paid. An @After step wipes the transactional data, because the database
 * lasts longer than a single test.
 */
package pelsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.db.DbManager;
import app.devices.printing.AppContext;
import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ReceiptStatus;
import app.model.DaldaFen;
import app.model.ExportFormat;
import app.model.Receipt;

import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaxAuditExportTest {

    /**
     * Books a one-line receipt of the given net price at 19 % tax, paid with 50.00. The change is
     * 50.00 less the recalculated gross: for 10.00 net the gross is 11.90 and the change 38.10.
     * The change is set before the status, and the test fails unless switching to paid succeeds.
     */
    private static void pay(double netPrice) {
        Receipt receipt = Receipt.create(0);
        receipt.createPosition(AppContext.create(), 0, -1L, 1, netPrice, false).setTaxPercentage(19.0);
        receipt.recalculate();
        receipt.setAmountGiven(50.0);
        receipt.setAmountChange(50.0 - receipt.getAmountSumGross());
        assertTrue(receipt.setStatus(ReceiptStatus.PAYED_READONLY).isSuccess());
    }

    /** the database outlives a test, so its receipts and closing runs are wiped */
    @After
    public void wipe() {
        DbManager.wipeTransactionalData();
    }

    @Test
    public void exportHoldsTheReceiptsOfTheClosingRuns() throws Exception {
        // The context and a fixed device id are put in place before any receipt is booked.
        ContextManager.setContext(RuntimeEnvironment.getApplication());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
        pay(10.0);
        pay(20.0);
        // The closing run takes in the two receipts paid so far; it must be generated before it
        // can be finalized.
        DaldaFen run = DaldaFen.createDaldaFen(false, -1L);
        run.generate();
        assertTrue(run.finalizeDaldaFen().isSuccess());
        pay(30.0);    // after the closing run: not exported

        DataExchange export = new DataExchange();
        export.setSelected(true);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        export.exportData(dir.getPath(), ExportFormat.CSV, DateInterval.ALL, false);

        // The export writes into a folder named by buildFileName for the same format and interval.
        File folder = new File(dir, export.buildFileName(ExportFormat.CSV, DateInterval.ALL));
        List<String> transactions = Files.readAllLines(new File(folder, "transactions.csv").toPath(), StandardCharsets.ISO_8859_1);
        // One header line plus one line for each of the two receipts in the closing run.
        assertEquals(3, transactions.size());
        // Columns are found by their header name rather than by a fixed position.
        int gross = Arrays.asList(transactions.get(0).split(";")).indexOf("UMS_BRUTTO");
        // 10.00 net at 19 % gives 11.90 gross, and 20.00 net gives 23.80.
        assertEquals("11.90", transactions.get(1).split(";")[gross]);
        assertEquals("23.80", transactions.get(2).split(";")[gross]);
        List<String> payments = Files.readAllLines(new File(folder, "datapayment.csv").toPath(), StandardCharsets.ISO_8859_1);
        int paid = Arrays.asList(payments.get(0).split(";")).indexOf("BASISWAEH_BETRAG");
        // The payment file's first data row holds the amount of the first receipt, 11.90.
        assertEquals("11.90", payments.get(1).split(";")[paid]);
        assertTrue(new File(folder, "index.xml").exists());
        assertTrue(new File(folder, "gdpdu-01-09-2004.dtd").exists());
    }

    @Test
    public void closingRunTotalsSumThePaidAmounts() throws Exception {
        ContextManager.setContext(RuntimeEnvironment.getApplication());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
        pay(10.0);
        pay(20.0);
        DaldaFen run = DaldaFen.createDaldaFen(false, -1L);
        run.generate();
        assertTrue(run.finalizeDaldaFen().isSuccess());

        DataExchange export = new DataExchange();
        export.setSelected(true);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        export.exportData(dir.getPath(), ExportFormat.CSV, DateInterval.ALL, false);

        File folder = new File(dir, export.buildFileName(ExportFormat.CSV, DateInterval.ALL));
        List<String> closings = Files.readAllLines(new File(folder, "cashpointclosing.csv").toPath(), StandardCharsets.ISO_8859_1);
        // One header line plus one row for the single closing run.
        assertEquals(2, closings.size());
        List<String> header = Arrays.asList(closings.get(0).split(";"));
        String[] row = closings.get(1).split(";");
        // 11.90 and 23.80 paid with 50.00 each
        assertEquals("35.70", row[header.indexOf("Z_SE_ZAHLUNGEN")]);
        assertEquals("35.70", row[header.indexOf("Z_SE_BARZAHLUNGEN")]);
        List<String> payments = Files.readAllLines(new File(folder, "payment.csv").toPath(), StandardCharsets.ISO_8859_1);
        // The payment-type total and the total per currency must show the same 35.70.
        assertEquals("35.70", payments.get(1).split(";")[Arrays.asList(payments.get(0).split(";")).indexOf("Z_ZAHLART_BETRAG")]);
        List<String> cash = Files.readAllLines(new File(folder, "cash_per_currency.csv").toPath(), StandardCharsets.ISO_8859_1);
        assertEquals("35.70", cash.get(1).split(";")[Arrays.asList(cash.get(0).split(";")).indexOf("ZAHLART_BETRAG_WAEH")]);
    }
}
