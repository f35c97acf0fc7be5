/*
 * Lists three hardware keyboard kinds, each pairing a string id from StringIds with an asset image
 * URL. Stored ordinals or names are mapped back to a constant, and any value that is not
 * recognised falls back to NO_HARDWARE_KEYBOARD.
 */
package app.util;

import app.core.StringIds;

public enum KeyboardType {
    NO_HARDWARE_KEYBOARD(StringIds.noHardwareKeyboard, "file:///android_asset/misc/keyboardNone.jpg"),
    NUMERIC_HARDWARE_KEYBOARD(StringIds.numericHardwareKeyboard, "file:///android_asset/misc/keyboardNumeric.jpg"),
    FULL_HARDWARE_KEYBOARD(StringIds.fullHardwareKeyboard, "file:///android_asset/misc/keyboard.jpg");

    private final int code;
    private final String assetPath;

    KeyboardType(int code, String assetPath) {
        this.code = code;
        this.assetPath = assetPath;
    }

    public int getCode() {
        return code;
    }

    public String getAssetPath() {
        return assetPath;
    }

    /**
     * Parsing raw values safely
     */
    public static KeyboardType fromOrdinal(int ordinal) {
        // A negative or too large ordinal throws ArrayIndexOutOfBoundsException here, which is
        // caught below, so for example 7 gives NO_HARDWARE_KEYBOARD.
        try {
            return KeyboardType.values()[ordinal];
        } catch (Exception ignored) {
            return NO_HARDWARE_KEYBOARD;
        }
    }

    public static KeyboardType fromName(String s) {
        if (s == null)
            return NO_HARDWARE_KEYBOARD;

        for (KeyboardType m : KeyboardType.values()) {
            // Matching is exact and case sensitive, so "full_hardware_keyboard" falls back to the
            // default.
            if (m.name().equals(s)) {
                return m;
            }
        }

        return NO_HARDWARE_KEYBOARD;
    }

    /**
     * Gives the constant's position in values(), the same number as ordinal(), so
     * fromOrdinal(getIndex()) returns this constant.
     */
    public int getIndex() {
        KeyboardType[] types = KeyboardType.values();
        for (int i = 0; i < types.length; i++) {
            if (types[i] == this) {
                return i;
            }
        }
        return -1;
    }
}
