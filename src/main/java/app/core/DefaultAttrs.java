/*
 * Gives the app's theme attribute resource ids fixed names for the shared widgets. Each constant
 * holds only an attribute id. The value it stands for is resolved from whichever theme a widget
 * reads it through.
 */
package app.core;

import com.brideto.cashbox.samposone.R;

/**
 * Theme attributes read by the shared widgets.
 */
public final class DefaultAttrs {

    /**
     * Copying an id here adds nothing to the theme. A theme that does not set the attribute leaves
     * it unresolved.
     */
    public static final int boxMinHeight = R.attr.boxMinHeight;
    /**
     * The names ending in Style are attributes that point at a style, unlike the size and color
     * attributes around them.
     */
    public static final int buttonWithScaledImageStyle = R.attr.buttonWithScaledImageStyle;
    public static final int editTextMinHeight = R.attr.editTextMinHeight;
    public static final int editTextStyle = R.attr.editTextStyle;
    public static final int editTextWithLabelStyle = R.attr.editTextWithLabelStyle;
    public static final int helpIconSize = R.attr.helpIconSize;
    public static final int highlightColor = R.attr.highlightColor;
    public static final int labelTextColor = R.attr.labelTextColor;
    public static final int labelTextSize = R.attr.labelTextSize;
    public static final int numberPickerWithLabelStyle = R.attr.numberPickerWithLabelStyle;
    public static final int numberSpinnerStyle = R.attr.numberSpinnerStyle;
    public static final int progressBarColor = R.attr.progressBarColor;
    public static final int scaledImageDrawableHeight = R.attr.scaledImageDrawableHeight;
    public static final int scaledImageDrawableWidth = R.attr.scaledImageDrawableWidth;
    public static final int seekBarLabelColor = R.attr.seekBarLabelColor;
    public static final int seekBarLabelTextSize = R.attr.seekBarLabelTextSize;
    public static final int seekBarMinHeight = R.attr.seekBarMinHeight;
    public static final int switchWithLabelStyle = R.attr.switchWithLabelStyle;
    public static final int titleDialogBackground = R.attr.titleDialogBackground;
    public static final int titleDialogMinHeight = R.attr.titleDialogMinHeight;
    public static final int titleDialogTextSize = R.attr.titleDialogTextSize;
    public static final int toastMessageTextSize = R.attr.toastMessageTextSize;
    public static final int toggleButtonTextColor = R.attr.toggleButtonTextColor;
    public static final int toggleButtonWithScaledImageStyle = R.attr.toggleButtonWithScaledImageStyle;
}
