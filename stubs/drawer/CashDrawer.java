// Stand-in for the cash drawer SDK of the POS device (vendor SDK, not available).
package drawer;

import android.content.Context;

/**
 * Built-in cash drawer: opens on kickout and reads open from then on.
 */
public class CashDrawer {
    private static boolean open;

    public static boolean isOpen(Context context) {
        return open;
    }

    public static void kickout(Context context) {
        open = true;
    }
}
