/*
 * Derives a device id of at most 16 characters from the first network interface with a hardware
 * address, falling back to a random UUID without dashes, and rejects a terminal whose workstation
 * id is longer than that same 16-character limit.
 */
package payment.terminal;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.UUID;

import app.payment4.PaymentException;
import terminal.ExternalTerminal;
import util.text.StringUtils;

public abstract class DeviceUtils {

    public static String getDeviceId() {
        Enumeration<NetworkInterface> interfaces = null;
        String macAddress = null;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            macAddress = generateRandomId();
        }
        if (interfaces != null) {
            // If reading one interface fails, a random id is stored but the loop goes on, so a
            // later interface that does have an address still replaces it.
            for (NetworkInterface intface : Collections.list(interfaces)) {
                try {
                    byte[] mac = intface.getHardwareAddress();
                    if (mac != null && mac.length > 1) {
                        StringBuilder buf = new StringBuilder();
                        // %02X writes two uppercase hex digits per byte, negative bytes included,
                        // so a 6-byte address yields 12 characters.
                        for (byte aMac : mac) buf.append(String.format("%02X", aMac));
                        macAddress = buf.toString();
                        break;
                    }
                } catch (SocketException e) {
                    macAddress = generateRandomId();
                }
            }
        }
        if (macAddress == null) {
            macAddress = generateRandomId();
        }
        // A 12-character address is returned whole, while a 32-character UUID string is cut to its
        // first 16 characters.
        return macAddress.substring(0, macAddress.length() < 16 ? macAddress.length() : 16);
    }

    public static String resolveDeviceId(String deviceId) {
        return StringUtils.isNullOrEmpty(deviceId) ? getDeviceId() : deviceId;
    }

    public static String generateRandomId() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    public static void validateWorkstationId(ExternalTerminal terminal) throws PaymentException {
        // A null or empty id passes; only lengths above 16 throw.
        if (terminal.getWorkstationId() != null && !terminal.getWorkstationId().isEmpty() && terminal.getWorkstationId().length() > 16) {
            throw new PaymentException(TerminalErrorCode.WORKSTATION_ID_INVALID);
        }
    }
}
