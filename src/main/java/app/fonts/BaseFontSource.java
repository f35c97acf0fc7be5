/*
 * Collects font directories for FontBox's font search: a subclass supplies candidate paths through
 * getFontDirs, and find keeps, in the given order, only those that exist and can be read.
 */
package app.fonts;

import com.tom_roush.fontbox.util.autodetect.FontDirFinder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseFontSource implements FontDirFinder {

    protected abstract String[] getFontDirs();

    @Override
    public List find() {
        final List fonts = new ArrayList();
        String[] fontDirs = getFontDirs();
        // A null array gives an empty list, and a SecurityException from the checks skips just
        // that path.
        if (fontDirs != null) {
            for (String fontDir: fontDirs) {
                final File dir = new File(fontDir);
                try {
                    if (dir.exists() && dir.canRead()) {
                        fonts.add(dir);
                    }
                } catch (SecurityException e) {
                    // We don't have access to this path
                }
            }
        }
        return fonts;
    }
}
