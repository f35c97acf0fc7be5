// Stand-in for the thermal-printer SDK's drawer connector constants (vendor SDK, not available).
package app.types;

/**
 * Drawer connector that receives the kick pulse.
 */
public enum DrawerPulse {
    DRAWER_1(0),
    DRAWER_2(1);

    private final int value;

    DrawerPulse(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
