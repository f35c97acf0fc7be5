/*
 * Copies a bundled DTD asset into the export directory as an ISO-8859-1 file, so that the CSV
 * tables written by the other exporters sit next to their document type definition. All the work
 * happens in createFile: write accepts every receipt and produces nothing, and closeFile only
 * hands back the file reference.
 */
package pelsaro;

import app.devices.printing.ContextManager;
import app.model.DaldaFen;
import app.model.Receipt;
import app.core.AppLog;
import app.util.Message;
import app.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.json.JSONObject;

public class DtdExport implements ExportWriter {
    private File file = null;

    public DtdExport() {
    }

    @Override
    public Message createFile(File dtdDir) {
        OutputStreamWriter out = null;
        try {
            file = new File(dtdDir.getAbsolutePath() + File.separator + "gdpdu-01-09-2004.dtd");
            // Passing false truncates any earlier copy instead of appending to it.
            out = new OutputStreamWriter(new FileOutputStream(file, false), "ISO-8859-1");
            String dtd = Utility.readAssetText(ContextManager.getContext(), "locallegal/germany/gdpdu-01-09-2004.dtd");
            out.write(dtd);
            out.close();
        } catch (Exception e) {
            // out is still null when the stream could not be opened, so only a stream that exists
            // gets closed here.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_Dtd.createFile: failed with "+e.getClass().toString()+" "+e.getMessage());
            return Message.newError().setText("gdpdu-01-09-2004.dtd open: "+e.getClass().toString()+" "+e.getMessage());
        }
        return Message.empty();
    }

    @Override
    public Message write(DaldaFen daldaFen, Receipt receipt, JSONObject posClasses, JSONObject authBonus) {
        return Message.empty();
    }

    @Override
    public File closeFile() {
        return file;
    }
}
