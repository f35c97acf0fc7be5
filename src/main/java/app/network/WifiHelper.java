/*
 * Wraps the Android connectivity and Wi-Fi services behind a lazily created single instance.
 * getInstance fetches both services once, and every query method returns false or null when either
 * is missing. connectNetwork and isWifiConfigured search the saved network configurations for a
 * quoted SSID, and connectNetwork then switches to the match. getCurrentSsid and isOnWifi report
 * the current connection state.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import app.core.AppContext;
import app.core.AppLog;

import java.util.List;

public class WifiHelper {

	private static WifiHelper instance = null;

	private boolean enabled = false;


	private ConnectivityManager connectivityManager = null;

	private WifiManager wifiManager = null;


	/**
	 * Creates the instance on the first call and stores both services on it; the Wi-Fi service is
	 * taken from the application context.
	 */
	public static WifiHelper getInstance() {
		if (instance == null) {
			instance = new WifiHelper();

			instance.connectivityManager = (ConnectivityManager) AppContext.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			instance.wifiManager = (WifiManager) AppContext.getInstance().getContext().getApplicationContext().getSystemService( Context.WIFI_SERVICE);
		}

		return instance;
	}


	public boolean connectNetwork(String ssid) {
		boolean success = false;

		if(this.connectivityManager != null && this.wifiManager != null) {


			if (ssid == null || ssid.length() == 0) {
				AppLog.warnTagged("Speedy", "WifiManager.connectNetwork: no SSID given!");
			}
			else {
				// configured SSIDs are compared in quotation marks
				if (!ssid.startsWith("\"")) {
					// Example: MyNet becomes "MyNet" with the quotes included, so it equals the
					// stored SSID field; a value that already starts with a quote is left
					// unchanged.
					ssid = "\"" + ssid + "\"";
				}

				List<WifiConfiguration> configurations = null;
				try {
					configurations = this.wifiManager.getConfiguredNetworks();
				}
				catch (Exception ex) {
					AppLog.warnTagged("Speedy", "WifiManager.connectNetwork: getConfiguredNetworks failed with " +
									ex.getClass().toString() + " " + ex.getMessage());
					// A failing lookup ends the call with false at once, whereas isWifiConfigured
					// logs the failure and falls through to its false result.
					return false;
				}

				if(configurations == null) {
					AppLog.warnTagged("Speedy", "WifiManager.connectNetwork: failed to connect. No config for SSID " + ssid);
				}
				else {
					for(WifiConfiguration wifiConfiguration : configurations) {
						if(wifiConfiguration != null && wifiConfiguration.SSID != null && wifiConfiguration.SSID.equals(ssid)) {
							AppLog.debugTagged("Speedy", "WifiManager.connectNetwork: disconnect and reconnect SSID " + ssid);

							// Disconnect, then enable with attemptConnect set, then reconnect, so
							// the device leaves its current network and joins the matched one;
							// success only means these requests were issued, since the return
							// value of enableNetwork is not checked.
							this.wifiManager.disconnect();
							this.wifiManager.enableNetwork(wifiConfiguration.networkId, true);
							this.wifiManager.reconnect();
							success = true;
							break;
						}
					}

					if(!success) {
						AppLog.warnTagged("Speedy", "WifiManager.connectNetwork: failed to connect. No config for SSID " + ssid);
					}
				}
			}
		}

		return success;
	}


	public String getCurrentSsid() {
		String ssid = null;

		if(this.connectivityManager != null && this.wifiManager != null) {
			// The SSID comes back quoted, in the same form that connectNetwork and
			// isWifiConfigured compare against.
			ssid = this.wifiManager.getConnectionInfo().getSSID();

			// The platform reports "<unknown ssid>" when no SSID is available, and this is mapped
			// to null so callers test a single case.
			if(ssid.equals("<unknown ssid>")) {
				ssid = null;
			}
		}

		return ssid;
	}


	public boolean isWifiConfigured(String ssid) {
		boolean success = false;

		if(this.connectivityManager != null && this.wifiManager != null) {

			if (ssid == null || ssid.length() == 0) {
				AppLog.warnTagged("Speedy", "WifiManager.isWifiConfigured: no SSID given!");
			}
			else {
				// configured SSIDs are compared in quotation marks
				if (!ssid.startsWith("\"")) {
					ssid = "\"" + ssid + "\"";
				}

				List<WifiConfiguration> configurations = null;

				try {
					configurations = this.wifiManager.getConfiguredNetworks();
				}
				catch (Exception ex) {
					AppLog.warnTagged("Speedy", "WifiManager.isWifiConfigured: getConfiguredNetworks failed with " +
									ex.getClass().toString() + " " + ex.getMessage());
				}

				if (configurations != null) {
					for(WifiConfiguration wifiConfiguration : configurations) {
						if(wifiConfiguration != null && wifiConfiguration.SSID != null && wifiConfiguration.SSID.equals(ssid)) {
							success = true;
							break;
						}
					}
				}
			}
		}

		return success;
	}


	public boolean isOnWifi() {
		boolean connected = false;

		if(this.connectivityManager != null && this.wifiManager != null) {
			// If Wi-Fi is disabled the result is false without asking the connectivity service.
			connected = this.wifiManager.isWifiEnabled();

			if(connected) {
				// Check if we are connected to an Access point
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
					Network nw = this.connectivityManager.getActiveNetwork();
					if (nw == null) return false;
					NetworkCapabilities actNw = this.connectivityManager.getNetworkCapabilities(nw);
					connected = actNw != null && actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
				}
				else {
					NetworkInfo nwInfo = this.connectivityManager.getActiveNetworkInfo();
					connected = nwInfo != null && nwInfo.isConnected() && nwInfo.getType() == ConnectivityManager.TYPE_WIFI;
				}
			}
		}

		return connected;
	}
}
