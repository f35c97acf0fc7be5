/*
 * Maps the drawables that the driver views use to app resources: three tab backgrounds for active,
 * important and inactive buttons, plus one image shared by both update icons.
 */
package lib.core.commons;

import com.brideto.cashbox.samposone.R;

/**
 * Drawables shared by the device driver views.
 */
public final class Drawables {

    public static final int buttonBackgroundActive = R.drawable.background_tabbutton_green;
    public static final int buttonBackgroundImportant = R.drawable.background_tabbutton_red;
    public static final int buttonBackgroundInactive = R.drawable.background_tabbutton_grey;
    public static final int softwareUpdateIcon = R.drawable.importdata;
    public static final int updateDialogIcon = R.drawable.importdata;
}
