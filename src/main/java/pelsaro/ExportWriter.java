/*
 * Contract for every export writer: createFile first, then write once per receipt, then closeFile.
 */
package pelsaro;

import app.model.DaldaFen;
import app.model.Receipt;
import app.util.Message;

import java.io.File;

import org.json.JSONObject;

public interface ExportWriter {
    Message write(DaldaFen daldaFen, Receipt currentReceipt, JSONObject currentReceiptJson, JSONObject tseJson);

    File closeFile();

    Message createFile(File exportPath);
}
