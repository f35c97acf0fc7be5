package res;

import com.brideto.cashbox.samposone.R;

/**
 * Layouts used by the printer drivers' dialogs.
 */
public final class Layouts {
    public static final int addressFinderDialog = R.layout.fragment_addressfinder_printserver_dialog;
    public static final int addressListItem = R.layout.fragment_addressfinder_printserver_listitem;
}
