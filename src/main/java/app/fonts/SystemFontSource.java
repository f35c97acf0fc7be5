/*
 * Supplies the device's system font directory to the base search.
 */
package app.fonts;

public class SystemFontSource extends BaseFontSource {

    @Override
    protected String[] getFontDirs() {
        return new String[] {
                "/system/fonts"
        };
    }
}
