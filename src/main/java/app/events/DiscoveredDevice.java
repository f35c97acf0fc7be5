package app.events;

/**
 * A Bluetooth device found by a printer scan.
 */
public class DiscoveredDevice {
    private final String name;
    private final String address;
    private final boolean bonded;

    public DiscoveredDevice(String name, String address, boolean bonded) {
        this.name = name;
        this.address = address;
        this.bonded = bonded;
    }

    public String getAddress() {
        return address;
    }
}
