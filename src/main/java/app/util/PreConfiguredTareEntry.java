/*
 * Holds a preset tare weight in grams with a display label and a WeightSource category. Lists of
 * these are converted to and from CSV text with SuperCSV's north European Excel preference, which
 * separates fields with semicolons. parseConfig reads rows of grams and an optional label, and
 * toConfigString writes the same two columns, so its output can be read back by parseConfig. A
 * tare of zero is dropped in both directions.
 */
package app.util;

import weighing.WeightSource;

import app.core.AppLog;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import org.supercsv.io.CsvListReader;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

public class PreConfiguredTareEntry {
    public final int grams;
    public final String label;
    public final WeightSource category;

    public PreConfiguredTareEntry(int grams, String label, WeightSource category) {
        this.grams = grams;
        this.label = label;
        this.category = category;
    }

    /**
     * configString must not be null, since it is trimmed first. publisher is read only for rows
     * without a label, and every entry gets the given category.
     */
    public static List<PreConfiguredTareEntry> parseConfig(String configString, String publisher, WeightSource category) {
        configString = configString.trim();
        List<PreConfiguredTareEntry> result = new ArrayList<>();

        if (configString.isEmpty()) {
            return result;
        }
        try (CsvListReader reader = new CsvListReader(new StringReader(configString), CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE)) {
            List<String> row;

            while ((row = reader.read()) != null) {
                // The first column becomes the tare as an absolute value, so "-250;Box" gives 250
                // grams. A missing first column, or one that parses to the default 0, skips the
                // row.
                int tare = 0;
                if (row.size() > 0 && row.get(0) != null) {
                    tare = Math.abs(Utility.parseIntOrDefault(row.get(0), 0));
                }

                if (tare == 0) {
                    continue;
                }

                String label;
                // A blank label column falls back to the publisher and the tare on two lines:
                // publisher "Shop" with tare 250 gives "Shop\n250g", and an empty publisher gives
                // "250g".
                if (row.size() > 1 && row.get(1) != null && row.get(1).trim().length() > 0) {
                    label = row.get(1);
                }
                else {
                    label = (publisher.isEmpty() ? "" : publisher + "\n") + tare + "g";
                }

                result.add(new PreConfiguredTareEntry(tare, label, category));
            }
        } catch (IOException ex) {
            // A read failure is logged, and the rows parsed before it are still returned.
            AppLog.errorThrowable("PreConfiguredTareEntry.parseConfigString: could not parse string '" + configString + "'.", ex);
        }

        return result;
    }

    public static String toConfigString(List<PreConfiguredTareEntry> entriesToSave) {
        try (StringWriter target = new StringWriter()) {
            try (CsvListWriter writer = new CsvListWriter(target, CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE)) {
                for (PreConfiguredTareEntry entry : entriesToSave) {
                    // Writes absolute grams, so a negative entry is saved as positive, just as
                    // parseConfig would read it.
                    int tare = Math.abs(entry.grams);
                    if (tare == 0) continue;

                    List<String> thisRow = new ArrayList<>(2);
                    thisRow.add(0, Integer.toString(tare));
                    thisRow.add(1, entry.label);

                    writer.write(thisRow);
                }
                // Flushing before reading target makes sure every row has reached the
                // StringWriter.
                writer.flush();
                return target.toString();

            }
        } catch (IOException e) {
            // I/O failures surface as an unchecked RuntimeException that wraps the cause.
            throw new RuntimeException(e);
        }
    }
}
