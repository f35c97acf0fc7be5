/*
 * Builds a length-tagged SHA-1 digest of a salted password, and reads the length tag back to show
 * a masked placeholder of the same length. A stored value holds two hex digits of password length,
 * two hex digits of algorithm number, and then the 40-hex-digit digest.
 */
package app.devices.printing;

import app.core.AppLog;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class PasswordUtil {

    public static String hashPassword(String salt, String password) {
        // A null or empty password gives an empty string, which parsePasswordLength maps to length
        // 0.
        if(password == null || password.length() == 0) {
            return "";
        }
        // The 255 limit keeps the length within two hex digits.
        if(password.length() > 255) {
            return "<enc error. password too long.>";
        }
        try {
            String input = "<PASSWORD_SALT_PLACEHOLDER>" + salt + password;

            byte[] inputBytes = input.getBytes("UTF-8");
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            // Example: an 8-char password yields '08', then '01', then the zero-padded digest, 44
            // chars in all.
            return String.format("%02x", password.length())
                    +
                    String.format("%02x", 1) // algorithm number
                    +
                    String.format("%040x", new BigInteger(1, messageDigest.digest(inputBytes)));
        } catch (UnsupportedEncodingException ex) {
            AppLog.errorTagged("Speedy",ex.getClass() + " " +ex.getMessage());
        } catch (NoSuchAlgorithmException ex) {
            AppLog.errorTagged("Speedy",ex.getClass() + " " +ex.getMessage());
        }
        return "<enc error>";
    }

    public static String maskPassword(String hashString) {
        int length = parsePasswordLength(hashString);
        StringBuilder retString = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            retString.append('\u2022'); // bullet
        }
        return retString.toString();
    }

    public static int parsePasswordLength(String hashedPasswordWithLength) {
        if (hashedPasswordWithLength.length() <= 2) {
            return 0;
        }
        int length;
        try {
            // The '#' prefix makes Integer.decode read the two chars as hex, so '0c' gives 12; a
            // tag that is not hex, such as the start of the '<enc error>' strings, gives 0.
            length = Integer.decode ("#" + hashedPasswordWithLength.substring(0, 2));
        } catch ( NumberFormatException ex) {
            return 0;
        }
        if (length > 255) {
            return 255;
        }
        return length;
    }

}
