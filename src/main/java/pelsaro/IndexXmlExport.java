/*
 * Writes index.xml once, in createFile, by copying the text of a bundled asset into the target
 * directory as UTF-8. write does nothing and closeFile only returns the file.
 */
package pelsaro;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.model.DaldaFen;
import app.model.Receipt;
import app.util.Message;
import app.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.json.JSONObject;

public class IndexXmlExport implements ExportWriter {
    private File file = null;

    @Override
    public Message write(DaldaFen daldaFen, Receipt receipt, JSONObject exportParameters,  JSONObject exportSettings) {
        return Message.empty();
    }

    @Override
    public File closeFile() {
        // No stream stays open after createFile, so there is nothing to close here.
        return file;
    }


    @Override
    public Message createFile(File path) {
        OutputStreamWriter out = null;
        try {
            file = new File(path.getAbsolutePath() + File.separator + "index.xml");

            // Truncates any existing index.xml, and the stream is closed right after the single
            // write.
            out = new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8");
            String settings = Utility.readAssetText(ContextManager.getContext(), "locallegal/germany/PelsaRoExport_index.xml");
            out.write(settings);
            out.close();

            return Message.empty();
        }
        catch (Exception e) {
            // out is still null if the file could not be opened, so only a stream that was
            // actually opened gets closed.
            if (out != null) {
                try {
                    out.close();
                }
                catch (Exception ignored) {
                }
            }
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_Index.createFile: failed with " + e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText("index.xml open: " + e.getClass().toString() + " " + e.getMessage());
        }
    }

}
