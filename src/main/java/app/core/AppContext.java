/*
 * Holds the process-wide Android Context and keyboard type in an eagerly created singleton.
 * setContext must run before getContext, which throws IllegalStateException while no context is
 * set. The keyboard type reads NO_HARDWARE_KEYBOARD until setKeyboardType is called.
 */
package app.core;

import android.content.Context;

import app.util.KeyboardType;

public class AppContext {
    private static AppContext instance = new AppContext();
    private Context context;
    private KeyboardType keyboardType = KeyboardType.NO_HARDWARE_KEYBOARD;

    private AppContext() {
    }

    public static AppContext getInstance() {
        return instance;
    }

    public Context getContext() {
        if (context == null) {
            throw new IllegalStateException();
        }
        return context;
    }

    public KeyboardType getKeyboardType() {
        return keyboardType;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setKeyboardType(KeyboardType keyboardType) {
        this.keyboardType = keyboardType;
    }
}
