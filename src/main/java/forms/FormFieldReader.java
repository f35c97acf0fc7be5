/*
 * Reads a form field's name and float values, with a presence check.
 */
package forms;

import java.io.IOException;

public interface FormFieldReader {
    boolean hasValue(String string) throws IOException;
    float getFloatValue(String name) throws IOException;
    String getName() throws IOException;

}
