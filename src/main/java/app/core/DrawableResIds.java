/*
 * Gives the drawables used by the shared widgets and dialogs fixed names, each holding a drawable
 * resource id.
 */
package app.core;

import com.brideto.cashbox.samposone.R;

/**
 * Drawables of the shared widgets and dialogs.
 */
public final class DrawableResIds {

    public static final int boxBackground = R.drawable.box_background;
    /**
     * dialogIcon, helpIcon and iconHelp all point at the same drawable, so replacing that resource
     * changes all three.
     */
    public static final int dialogIcon = R.drawable.help;
    /**
     * The editable and read-only backgrounds are separate drawables.
     */
    public static final int editTextBackground = R.drawable.background_edittext_editable;
    public static final int editTextBackgroundReadonly = R.drawable.background_edittext_readonly;
    public static final int errorIcon = R.drawable.error_icon;
    public static final int focusOutline = R.drawable.focus_outline;
    public static final int helpIcon = R.drawable.help;
    public static final int iconHelp = R.drawable.help;
    public static final int iconLabelBackground = R.drawable.icon_label_background;
    public static final int iconNewline = R.drawable.icon_newline;
    public static final int numberPickerBackground = R.drawable.number_picker_background;
    /**
     * The number pad button background comes in two variants, a default one and an alternative
     * one.
     */
    public static final int numpad_button_background = R.drawable.numpad_button_background;
    public static final int numpad_button_background_alt = R.drawable.numpad_button_background_alt;
    public static final int titleBackground = R.drawable.background_menubutton;
    public static final int warningIcon = R.drawable.warning;
}
