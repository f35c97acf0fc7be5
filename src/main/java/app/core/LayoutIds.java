/*
 * Gives the layouts of the shared widgets and dialogs fixed names, each holding a layout resource
 * id.
 */
package app.core;

import com.brideto.cashbox.samposone.R;

/**
 * Layouts of the shared widgets and dialogs.
 */
public final class LayoutIds {

    /**
     * Field names mix camel case and underscores, so look a name up as it is written.
     */
    public static final int actionDialog = R.layout.action_dialog;
    public static final int iconLabelView = R.layout.icon_label_view;
    public static final int numberPickerWithLabel = R.layout.number_picker_with_label;
    public static final int number_pad_view = R.layout.number_pad_view;
    public static final int number_spinner = R.layout.number_spinner;
    /**
     * The switch-with-label widget has a horizontal and a vertical layout.
     */
    public static final int switch_with_label_horizontal = R.layout.switch_with_label_horizontal;
    public static final int switch_with_label_vertical = R.layout.switch_with_label_vertical;
    public static final int toast_msg_activity = R.layout.toast_msg_activity;
    public static final int d = R.layout.layout_ids_d;
    public static final int g = R.layout.layout_ids_g;
}
