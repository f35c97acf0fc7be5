package app.styleables;

import com.brideto.cashbox.samposone.R;

/**
 * Styleable attribute arrays of the cashbox views that read their attributes by position.
 */
public final class StyleableIds {

    public static final int[] IMAGE_VIEW_WITH_LABEL = R.styleable.ImageViewWithLabel;
    public static final int[] SELECTION_BUTTON_WITH_LABEL = R.styleable.SelectionButtonWithLabel;
    public static final int[] attrIdsUpperF = R.styleable.DeviceDriverSelection;
    public static final int[] servicesSyncDirButton = R.styleable.ServicesSyncDirButton;
}
