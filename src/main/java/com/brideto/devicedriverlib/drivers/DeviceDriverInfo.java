/*
 * Describes one driver kind: availability, names, config and settings classes, address needs, and
 * the class getBufferedInstance instantiates.
 */
package com.brideto.devicedriverlib.drivers;

public interface DeviceDriverInfo {
    boolean isAvailable();
    boolean isReadable();
    String getDriverName();
    Class<?> getConfigClass();
    Class<?> getSettingsClass();
    String getDescription();
    boolean requiresAddress();
    String getAddressLabel();
    
    Class<?> getDriverClass();
}
