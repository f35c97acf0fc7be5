/*
 * Measures how far the device clock is from a server's UTC clock and applies that offset to the
 * times it hands out. The first getClientTime or getServerTime call made while the service account
 * name and password are set creates a main-thread Handler and posts syncRunnable. From then on,
 * each run either waits for the network or sends an async request, and its callback records the
 * offset and posts the next run after the configured interval. The offset and the
 * timeAdjustEnabled flag are static state read by the getters.
 */
package app.devices.printing;

import android.os.Handler;
import android.os.Looper;

import app.core.AppLog;
import app.model.Setting;
import app.network.NetworkManager;
import app.network.NetworkRequest;
import app.util.Utility;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;


public abstract class ServerTimeSync {
    /**
     * Seconds to add to the local clock; it is 0 until a sync succeeds, and again after
     * resetTimeOffset.
     */
    private static int timeOffsetSeconds;
    /**
     * Created once by ensureSyncScheduled; a non-null value marks the sync loop as started.
     */
    private static Handler handler;
    private static boolean timeAdjustEnabled = true;

    private static Runnable syncRunnable = new Runnable() {
        public void run() {
            if (!NetworkManager.getInstance().isNetworkConnected()) {
                // Without a connection no request is made, and the run is retried after the
                // interval, which is given in seconds and converted to milliseconds.
                ServerTimeSync.getHandler().postDelayed(ServerTimeSync.getSyncRunnable(), Setting.SERVICE_SYSTEM_CLOCK_SYNCINTERVAL_SECS.getIntValue() * 1000);
                return;
            }
            String strServerTimeUTC = Setting.SERVICE_SERVER_BASEURL.getValue() + "/srvGetServerTimeUTC.php";
            String strServerTimeUTCParameter = strServerTimeUTC + "?appUUID=" + Setting.APP_UUID.getValue();

            // Passes the base URL to addTrustedHosts before each request.
            NetworkManager.getInstance().addTrustedHosts(Setting.SERVICE_SERVER_BASEURL.getValue(), null);

            NetworkRequest networkRequest = new NetworkRequest();
            networkRequest.setListener(ServerTimeSync.getSyncCallback());
            networkRequest.requestAsync(strServerTimeUTCParameter, null, null);
        }
    };

    private static NetworkRequest.ResponseListener syncCallback = new NetworkRequest.ResponseListener() {

        public void onResponse(int httpResponseCode, String httpResponseMessage, String responseContent) {
            int lag;

            if (httpResponseCode == 200) {
                DateTime serverTimeUtc = Utility.parseUtcDateTime(responseContent);
                DateTime clientTimeUtc = new DateTime(DateTimeZone.UTC);
                // A positive lag means the server is ahead: client 12:00:00 and server 12:00:30
                // give 30, so corrected times run 30 seconds later than the device clock.
                lag = Seconds.secondsBetween(clientTimeUtc, serverTimeUtc).getSeconds();
                // Both clocks must fall within a plausible year range before the lag is used.
                boolean plausibleServerTime = serverTimeUtc.getYear() >= 2022 && serverTimeUtc.getYear() <= 2100;
                boolean plausibleClientTime = clientTimeUtc.getYear() >= 2022 && clientTimeUtc.getYear() <= 2100;

                if(!plausibleServerTime) {
                    AppLog.errorTagged("Speedy","Error: server time '" + responseContent +"' is obviously wrong! Don't adjust app time!");
                    ServerTimeSync.setTimeAdjustEnabled(true);
                } else if(!plausibleClientTime) {
                    AppLog.errorTagged("Speedy","Error: client time '" + Utility.formatDateTime(clientTimeUtc, Utility.DATE_TIME_MINUTES_FORMAT) +"' is obviously wrong! Don't adjust app time!");
                    ServerTimeSync.setTimeAdjustEnabled(false);
                } else if(Math.abs(lag) > 15*60 ){
                    AppLog.errorTagged("Speedy","Error: client time '" + Utility.formatDateTime(clientTimeUtc, Utility.DATE_TIME_MINUTES_FORMAT) +"' differs too much from server time '"
                            + Utility.formatDateTime(serverTimeUtc, Utility.DATE_TIME_MINUTES_FORMAT) + "'. Don't adjust client time!");
                    ServerTimeSync.setTimeAdjustEnabled(false);
                } else {
                    // This is the only place where a response updates the offset.
                    ServerTimeSync.setTimeOffset(lag);
                    ServerTimeSync.setTimeAdjustEnabled(true);
                    AppLog.infoTagged("Speedy","Time lag of client clock is: " + ServerTimeSync.getTimeOffset()
                            + " seconds. Formatted server UTC time: " + Utility.formatUtcDateTime(serverTimeUtc)
                            + " (original server response string: '" + responseContent
                            + "'). Formatted client UTC time: " + Utility.formatUtcDateTime(clientTimeUtc)
                            + ". Corrected client UTC time: " + Utility.formatUtcDateTime(ServerTimeSync.getServerTime())
                            + ". Corrected client local time: " + Utility.formatDateTime(ServerTimeSync.getClientTime(), Utility.DATE_TIME_FORMAT));
                }
            } else {
                AppLog.errorTagged("Speedy","Time lag determination: network error " + httpResponseCode + " " + httpResponseMessage);
            }
            // Every response, HTTP errors included, schedules the next run, which keeps the loop
            // going.
            ServerTimeSync.getHandler().postDelayed(ServerTimeSync.getSyncRunnable(), Setting.SERVICE_SYSTEM_CLOCK_SYNCINTERVAL_SECS.getIntValue() * 1000);
        }

    };

    static int getTimeOffset() {
        return timeOffsetSeconds;
    }

    static Handler getHandler() {
        return handler;
    }

    static NetworkRequest.ResponseListener getSyncCallback() {
        return syncCallback;
    }

    static Runnable getSyncRunnable() {
        return syncRunnable;
    }

    static void setTimeOffset(int _offsetSeconds) {
        timeOffsetSeconds = _offsetSeconds;
    }

    static void setTimeAdjustEnabled(boolean _enabled) {
        timeAdjustEnabled = _enabled;
    }

    public static void resetTimeOffset() {
        timeOffsetSeconds = 0;
    }

    public static int getClockLag() {
        return timeOffsetSeconds;
    }

    /**
     * getClientTime works in the default time zone and getServerTime below works in UTC; both
     * return the plain clock when the offset is 0 and add the offset in seconds otherwise.
     */
    public static DateTime getClientTime() {
        ensureSyncScheduled();
        if(timeOffsetSeconds == 0) {
            return new DateTime();
        }
        return new DateTime().plusSeconds(timeOffsetSeconds);
    }

    public static DateTime getServerTime() {
        ensureSyncScheduled();
        if (timeOffsetSeconds == 0) {
            return new DateTime(DateTimeZone.UTC);
        }
        return new DateTime(DateTimeZone.UTC).plusSeconds(timeOffsetSeconds);
    }

    public static void ensureSyncScheduled() {
        // The loop starts only once both service account settings are non-empty, and only the
        // first such call creates the handler; until then the offset keeps its current value.
        if (
            Setting.SERVICE_ACCOUNT_NAME != null
                    && Setting.SERVICE_ACCOUNT_PASSWD != null
                    && Setting.SERVICE_ACCOUNT_NAME.getValue().length() > 0
                    && Setting.SERVICE_ACCOUNT_PASSWD.getValue().length() > 0
                    && handler == null
            ) {
            handler = new Handler(Looper.getMainLooper());
            handler.post(syncRunnable);
        }
    }

    public static boolean isTimeAdjustEnabled() {
        return timeAdjustEnabled;
    }

    /**
     * Posts an extra immediate run once the loop has started, and does nothing before that.
     */
    public static void rescheduleSync() {
        if(handler != null) {
            handler.post(syncRunnable);
        }
    }

}
