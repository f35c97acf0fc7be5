/*
 * Writes one semicolon-separated CSV row per receipt into transactions.csv inside a given
 * directory. createFile must run first: it opens the file, writes the 23-column header and
 * allocates the reusable row map. write then fills that map from the closing, the receipt, its
 * customer and the finishing signature, and appends it in header order. closeFile closes the
 * writer and hands back the file; the writer, header and row are instance state shared by all
 * three calls. Failures are logged; write and createFile report them as error Messages and
 * closeFile returns null.
 */
package pelsaro;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.model.DaldaFen;
import app.model.Customer;
import app.model.Receipt;
import app.util.JsonHelper;
import app.util.Message;
import app.util.Utility;

import org.supercsv.io.ICsvMapWriter;
import org.supercsv.io.CsvMapWriter;
import org.supercsv.prefs.CsvPreference;
import org.joda.time.Duration;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PelsaroTransactionsExport implements ExportWriter{
	/**
	 * Prints the zone offset without a colon, such as +0100, rather than a literal Z.
	 */
	private static final DateTimeFormatter timestampFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

	private File outputFile = null;
	private ICsvMapWriter csvWriter = null;

	/**
	 * Reused for every row; its keys must match the header names, because the writer looks values
	 * up by header entry.
	 */
	private Map row = null;
	private String[] header = null;

	@Override
	public Message write(
		DaldaFen closing,
		Receipt receipt,
		JSONObject txSig,
		JSONObject finSig
	) {
		try {
			// All four are set only by a successful createFile, so this rejects calls made before
			// it or after it failed.
			if (outputFile == null || csvWriter == null || row == null || header == null) {
				AppLog.errorTagged("Speedy",
								   "PelsaRoExport_File_Bonkopf_Transactions.write: some things are null!");
				return Message.newError().setText(R.string.txt_internalError);
			}
			// Clears the previous receipt's values before this receipt's row is filled.
			row.clear();

			row.put("Z_KASSE_ID", closing.getCashboxId());
			row.put("Z_ERSTELLUNG", Utility.formatDateTime(closing.getDate(), timestampFormat));
			row.put("Z_NR", Utility.parseIntOptional(closing.getNumber(), true, 0));

			row.put("BON_ID", Long.toString(receipt.getId()));
			row.put("BON_NR", Utility.parseIntOptional(receipt.getReceiptNumber(), true, 0));
			row.put("BON_TYP", "Beleg");
			row.put("BON_NAME", Receipt.typeName(receipt.getReceiptType()));
			row.put("TERMINAL_ID", "");
			row.put("BON_STORNO", "0");

			// the receipt start is its end time minus the duration of the signed transaction
			DateTime txStart = Utility.parseDateTime(JsonHelper.getStringOrDefault(finSig, "startTimestamp", ""), Utility.UTC_DATE_TIME_FORMAT, false);
			DateTime txFinish = Utility.parseDateTime(JsonHelper.getStringOrDefault(finSig, "finishTimestamp", ""), Utility.UTC_DATE_TIME_FORMAT, false);
			Duration txLength = new Duration(txStart, txFinish);

			// The start is derived backwards from the receipt time: with a signed transaction
			// lasting 45 seconds and a receipt time of 12:00:45, BON_START becomes 12:00:00.
			row.put("BON_START", Utility.formatDateTime(receipt.getDateTime().withDurationAdded(txLength, -1), timestampFormat));
			row.put("BON_ENDE", Utility.formatDateTime(receipt.getDateTime(), timestampFormat));

			row.put("BEDIENER_ID", Long.toString(receipt.getChangedUserId()));
			row.put("BEDIENER_NAME", receipt.getChangedUser().getLabel());

			row.put("UMS_BRUTTO", Utility.formatRounded(receipt.getAmountSumGross(), 2, Utility.TWO_DECIMAL_FORMAT));

			Customer customer = receipt.getCustomer();
			row.put("KUNDE_NAME", customer.getLabel());
			// An id of -1 means the customer has no stored id, so the column is left empty.
			row.put("KUNDE_ID", (customer.getId() != -1) ? Long.toString(customer.getId()) : "");
			row.put("KUNDE_TYP", customer.getCustomerGroup().getLabel());
			row.put("KUNDE_STRASSE", customer.getStreet());
			row.put("KUNDE_PLZ", customer.getPostalCode());
			row.put("KUNDE_ORT", customer.getCity());
			row.put("KUNDE_LAND", customer.getCountry());
			row.put("KUNDE_USTID", "");

			// Newlines and semicolons are replaced so the note stays on one line and cannot be
			// taken for the column delimiter.
			String txt = (receipt.getMemoText() + " " + receipt.getRemark())
					.replace("\n", " ")
					.replace(";", ",");
			// Caps the note at 255 characters; shorter text passes unchanged.
			txt = (txt.length() > 255) ? txt.substring(0, 255) : txt;
			row.put("BON_NOTIZ", txt);

			// Emits values in header order, so a column's position comes from the header array and
			// not from the map.
			csvWriter.write(row, header);

		} catch (Exception e) {
			AppLog.errorTagged("Speedy",
							   "PelsaRoExport_File_Bonkopf_Transactions.write: failed with " + e.getClass().toString() +
									   " " + e.getMessage());
			return Message.newError().setText("transactions.csv write: " +
													   e.getClass().toString() +
													   " " + e.getMessage());
		}
		// An empty message signals success to the caller.
		return Message.empty();
	}

	@Override
	public File closeFile() {
		try {
			// The null check lets closeFile run even when createFile never opened a writer; the
			// returned file may then be null.
			if (csvWriter != null) {
				csvWriter.close();
			}
		} catch (Exception e) {
			AppLog.errorTagged("Speedy",
							   "PelsaRoExport_File_Bonkopf_Transactions.closeFile: failed with " + e.getClass().toString() +
									   " " + e.getMessage());
			return null;
		}
		return outputFile;
	}

	@Override
	public Message createFile(File pathname) {
		try {
			// The stream is opened without append, so an existing transactions.csv in that
			// directory is overwritten.
			outputFile = new File(pathname.getAbsolutePath() + File.separator + "transactions.csv");

			OutputStreamWriter streamWriter =
					new OutputStreamWriter(new FileOutputStream(outputFile, false), "ISO-8859-1");

			// Quote character is a double quote, the delimiter is a semicolon and each row ends
			// with CRLF.
			csvWriter = new CsvMapWriter(streamWriter, new CsvPreference.Builder('"',';', "\r\n").build());

			List<String> headerL = new ArrayList<>();
			headerL.add("Z_KASSE_ID");
			headerL.add("Z_ERSTELLUNG");
			headerL.add("Z_NR");
			headerL.add("BON_ID");
			headerL.add("BON_NR");
			headerL.add("BON_TYP");
			headerL.add("BON_NAME");
			headerL.add("TERMINAL_ID");
			headerL.add("BON_STORNO");
			headerL.add("BON_START");
			headerL.add("BON_ENDE");
			headerL.add("BEDIENER_ID");
			headerL.add("BEDIENER_NAME");
			headerL.add("UMS_BRUTTO");
			headerL.add("KUNDE_NAME");
			headerL.add("KUNDE_ID");
			headerL.add("KUNDE_TYP");
			headerL.add("KUNDE_STRASSE");
			headerL.add("KUNDE_PLZ");
			headerL.add("KUNDE_ORT");
			headerL.add("KUNDE_LAND");
			headerL.add("KUNDE_USTID");
			headerL.add("BON_NOTIZ");

			// The one-element array is only a type hint; toArray returns a new array sized to all
			// 23 names.
			header = headerL.toArray(new String[1]);
			csvWriter.writeHeader(header);

			// The row map is created last, so write's null guard passes only after the header was
			// written.
			row = new HashMap();
			return Message.empty();
		} catch (Exception e) {
			AppLog.errorTagged("Speedy",
							   "PelsaRoExport_File_Bonkopf_Transactions.createFile: failed with " + e.getClass().toString() +
									   " " + e.getMessage());
			return Message.newError()
						   .setText("transactions.csv open: " + e.getClass().toString() + " " +
											e.getMessage());
		}


	}

}
