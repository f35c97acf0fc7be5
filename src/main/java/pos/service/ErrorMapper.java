/*
 * Builds r8.d_2 error values from exceptions. A SecurityException's message is scanned with the
 * prefix constants below for a code, an extended code and the message text; a RemoteException or
 * any other exception gets a fixed code and text with the exception attached.
 */
package pos.service;

import android.os.RemoteException;

public abstract class ErrorMapper {

    // Service errors arrive as "JPOS#ErrorCode:<code>, ErrorCodeExt:<ext>, Msg:<text>"
    public static r8.d_2 toError(Exception e) {
        if(e instanceof SecurityException)
        {
            // Each field left unparsed keeps these defaults: codes 0 and the full message text.
            int errorCode = 0;
            int extendedErrorCode = 0;
            String errorString = e.getMessage();
            int errorCodeIndex = -1;
            int errorCodeExtIndex = -1;
            int msgIndex = -1;
            int errorCodeNum = 0;

            if(errorString.startsWith(errorCodePrefix))
            {
                String excPart = errorString.substring(0);

                // 15 is the length of errorCodePrefix; for "JPOS#ErrorCode:106, ErrorCodeExt:0,
                // Msg:Busy" the code is the text from 15 up to the comma at 18, so 106.
                errorCodeIndex = 15;
                errorCodeNum = errorCodeIndex;

                errorCodeNum = excPart.indexOf(separator, errorCodeNum);
                if(errorCodeNum != -1)
                {
                    // Integer.parseInt needs the text between the prefix and the comma to be a
                    // plain integer.
                    errorCode = Integer.parseInt(excPart.substring(errorCodeIndex, errorCodeNum));
                    errorCodeNum = excPart.indexOf(errorCodeExtPrefix, errorCodeNum);
                    if(errorCodeNum != -1)
                    {
                        // 15 is also the length of errorCodeExtPrefix, so in the example the
                        // extended code runs from 33 up to the comma at 34, giving 0.
                        errorCodeExtIndex = errorCodeNum + 15;
                        errorCodeNum = errorCodeExtIndex;
                        errorCodeNum = excPart.indexOf(separator, errorCodeNum);
                        if(errorCodeNum != -1)
                        {
                            extendedErrorCode = Integer.parseInt(excPart.substring(errorCodeExtIndex, errorCodeNum));

                            msgIndex = excPart.indexOf(", Msg:", errorCodeNum);
                        }
                    }
                }
            }

            // Adding 6 skips ", Msg:", leaving "Busy" in the example.
            if(msgIndex != -1)
                errorString = errorString.substring(msgIndex + 6);

            return new r8.d_2(errorCode, extendedErrorCode, errorString);
        }
        else if(e instanceof RemoteException)
        {
            return new r8.d_2(104, "Could not connect to service", e);
        }
        else
        {
            return new r8.d_2(100, "Unknown Error", e);
        }
    }

    public static r8.d_2 controlNotOpenedError() {
        return new r8.d_2(101, "Control not opened");
    }

    public static r8.d_2 unhandledError(Exception e) {
        return new r8.d_2(111, "Unhandled exception from Device Service", e);
    }

    private static String errorCodePrefix = "JPOS#" + "ErrorCode" + ":";
    private static String errorCodeExtPrefix = ", " + "ErrorCodeExt" + ":";
    private static String separator = ",";
}
