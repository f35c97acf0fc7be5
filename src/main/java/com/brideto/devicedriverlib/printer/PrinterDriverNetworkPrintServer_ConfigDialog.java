/*
 * Opens the web interface of a network print server in a browser instead of showing a window of
 * its own. setDriver stores the driver and address; show pings that address synchronously,
 * switches to the IP address the server reports under meta.ipAddress when it is valid, adds port
 * 8080 if none is given and fires a view intent for the http URL. A failed ping or unreadable
 * reply is only logged, and the stored address is used.
 */
package com.brideto.devicedriverlib.printer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;
import android.view.Window;

import app.core.AppLog;
import app.network.NetworkManager;
import app.network.NetworkRequest;
import res.Strings;
import app.ui2.ToastHelper;
import app.util.JsonHelper;

import com.brideto.devicedriverlib.drivers.DeviceDriverInfo;
import com.brideto.devicedriverlib.drivers.DriverSetterBase;

import org.json.JSONObject;

/**
 * Diese Klasse öffnet die Weboberfläche des Speedy-Servers im Browser.
 */

public class PrinterDriverNetworkPrintServer_ConfigDialog extends DriverSetterBase {
  private DeviceDriverInfo deviceDriver = null;
  private String deviceAddress = null;

  /**
   * Konstruktor
   *
   * @param context
   */
  public PrinterDriverNetworkPrintServer_ConfigDialog(Context context) {
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

  }

  @Override
  public void show() {
    // Nothing happens until setDriver has supplied a driver and a non-empty address; super.show is
    // never called, so no window appears.
    if (deviceDriver != null && deviceAddress != null && deviceAddress.length() != 0) {

      String targetAddress = deviceAddress;
      // The ping runs on the calling thread; a permit-all thread policy stops StrictMode from
      // rejecting network access there, and it stays set on that thread.
      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
      StrictMode.setThreadPolicy(policy);

      NetworkRequest networkRequest =  new NetworkRequest();
      // The ping goes to the address as stored, without adding port 8080.
      String httpResult = networkRequest.requestSync("http://" + deviceAddress + "/ping", null, null);
      int httpCode = networkRequest.getResponseCode();
      if (httpCode == 200) {
        // Antwort des Speedy-Servers parsen und die dort gemeldete IP-Adresse übernehmen
        try {
          JSONObject response = new JSONObject(httpResult);
          JSONObject metaObject = response.optJSONObject("meta");
          String detectedAddress = JsonHelper.getStringOrDefault(metaObject, "ipAddress", "");
          // The reported value replaces the stored address only if it is longer than one character
          // and passes NetworkManager.isIpAddress.
          if (detectedAddress != null && detectedAddress.length() > 1 && NetworkManager.isIpAddress(detectedAddress)) {
            targetAddress = detectedAddress;
            AppLog.debugTagged("Speedy", "ConfigDialog_SpeedyServer: use IP address '" + targetAddress + "' instead of '" + deviceAddress + "'");
          }
        } catch (Exception e) {
          AppLog.warnTagged("Speedy", "ConfigDialog_SpeedyServer: error when determining the Speedy server IP address. " + e.getClass().toString() + " " + e.getMessage());
        }
      } else {
        AppLog.warnTagged("Speedy", "ConfigDialog_SpeedyServer: HTTP error when determining the Speedy server IP address. " + networkRequest.getResponseCode() + " " + networkRequest.getResponseMessage());
      }

      // Any colon is taken as a port already present; otherwise 8080 is appended.
      String url = targetAddress.contains(":")? targetAddress: targetAddress + ":8080";
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://" + url));
        getContext().startActivity(intent);
      } catch (ActivityNotFoundException ex) {
        ToastHelper.showMessage(getContext(), Strings.noBrowserAvailable);
      }
    }
  }

  @Override
  public void setDriver(DeviceDriverInfo driverInfo, String driverAddress) {
    deviceDriver = driverInfo;
    deviceAddress = driverAddress;
  }
}
