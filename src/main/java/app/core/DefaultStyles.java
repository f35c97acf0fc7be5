/*
 * Gives fixed style and theme resource ids names for the shared widgets. Unlike DefaultAttrs,
 * these point at concrete styles and do not go through the theme.
 */
package app.core;

import com.brideto.cashbox.samposone.R;

/**
 * Styles and themes of the shared widgets and dialogs.
 */
public final class DefaultStyles {

    public static final int ButtonWithScaledImage = R.style.Local_Theme_Widget_ButtonWithScaledImageStyle;
    public static final int EditTextWithLabelStyle = R.style.Local_Theme_Widget_EditTextWithLabelStyle;
    public static final int editTextImproved = R.style.Local_Theme_Widget_EditTextImprovedStyle;
    /**
     * overlayTheme and toastMsgTheme are whole themes. The other entries are widget styles.
     */
    public static final int overlayTheme = R.style.Local_Theme_Overlay;
    public static final int switchWithLabelDefaultStyle = R.style.Local_Theme_Widget_SwitchWithLabelStyle;
    public static final int toastMsgTheme = R.style.Local_Theme_ToastMsg;
    public static final int toggleButtonWithScaledImageDefaultStyle = R.style.Local_Theme_Widget_ToggleButtonWithScaledImageStyle;
}
