/*
 * Base type for device drivers, plus a process-wide cache of driver instances keyed by concrete
 * driver class and, when the driver info asks for it, by address. Callers get drivers through
 * getBufferedInstance, which reuses a cached instance or builds one by reflection through a public
 * constructor that takes the address string. Here the connection hooks do nothing and the read
 * methods return null, so subclasses supply the real behaviour; shutdown routes to disconnect.
 */
package com.brideto.devicedriverlib.drivers;

import app.core.AppLog;
import app.util.Message;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public abstract class DeviceDriver  {
	/**
	 * Shared by every caller of getBufferedInstance. Instances are only ever added here, and dummy
	 * fallbacks are never cached.
	 */
	protected static List<DeviceDriver> deviceDriverList = new ArrayList<DeviceDriver>();
	
	protected String deviceAddress = "";
	protected Message deviceStatus = new Message();
	
	/**
	 * Returns a cached driver instance matching the driver class (and the address,
	 * if the driver requires one), creating and caching a new one otherwise.
	 * Falls back to a dummy driver if no driver can be determined or created.
	 */
	public static DeviceDriver getBufferedInstance( DeviceDriverInfo deviceDrivers, String deviceAddress) {
	    if(deviceDrivers == null) {
	        AppLog.errorTagged("Speedy","Get device driver: no enum given, return dummy instance");
	        return new DeviceDriverDummy("");
	    }
	    Class<?> deviceDriverClass = deviceDrivers.getDriverClass();
	    if(deviceDriverClass == null) {
	        AppLog.errorTagged("Speedy","Get device driver: no class, return dummy instance");
	        return new DeviceDriverDummy("");
	    }
	    if(deviceAddress == null) {
	        deviceAddress = "";
	    }
		for(DeviceDriver deviceDriver : deviceDriverList) {
			// The class match is exact, so a subclass does not match its parent. When no address
			// is required, the first cached instance wins whatever its address: a driver created
			// with address A is returned again when asked for B.
			if(deviceDriverClass == deviceDriver.getClass() 
					&& (!deviceDrivers.requiresAddress()  || deviceAddress.equals(deviceDriver.deviceAddress))) {
				return deviceDriver;
			}
		}
		try {
	        // Needs a public constructor taking one String. On any failure a fresh uncached dummy
	        // is returned, so each later call tries creation again.
	        Constructor<?> deviceConstructor = deviceDriverClass.getConstructor(String.class);
	        DeviceDriver deviceDriver = (DeviceDriver)deviceConstructor.newInstance(deviceAddress);
			deviceDriverList.add(deviceDriver);
			return deviceDriver;
		} catch(Exception ex) {
            AppLog.errorTagged("Speedy","Get device driver: error when creating device driver "+deviceDriverClass.getName()+". "+ex.getClass().toString()+" "+ex.getMessage());
		    ex.printStackTrace();
            return new DeviceDriverDummy("");
		}
	}

    public String getDeviceAddress() {
        return deviceAddress;
    }

	public boolean isLocalAccess() {
	    return false;
	}
	protected DeviceDriver(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}
	
	public Message getDeviceStatus() {
		return deviceStatus;
	}
	public void shutdown() {
	    disconnect();
	}
	
    protected void connect(boolean restart) {
    }
    protected void disconnect() {
    }

    /**
     * Both return null unless overridden, so callers must handle a null result.
     */
    public ByteArrayOutputStream readData(int timeout) { return null; }
    public ByteArrayOutputStream writeReadData(byte[] data, int writeRepeatCount, boolean forceConnectionClose) { return null; }
}
