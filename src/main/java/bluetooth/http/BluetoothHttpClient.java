package bluetooth.http;

import app.core.AppLog;

import com.brideto.devicedriverlib.drivers.DeviceDriverBluetooth;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.Map;


public class BluetoothHttpClient {

    private int statusCode = 0;
    private String errorMessage = "";

    /**
     * Sendet einen HTTP-Request per Bluetooth an ein Device. Über path wird der Applikations-Pfad ausgewählt, über
     * requestType der HTTP-Mode. Wenn requestData kein leerer String ist, so wird im Request ein entsprechender Body
     * angehängt. Das Befüllen des HTTP-Frames mit gültigen HTTP-Inhalten erfolgt in dieser Funktion.
     *
     * @param deviceAddress        Bluetooth-Adresse des Device (mindestens 10 Zeichen)
     * @param bluetoothServiceUUID UUID des Bluetooth-Service, darf nicht leer sein
     * @param path                 Applikations-Pfad, "/" wenn leer
     * @param requestData          leerer String oder null, wenn nur ein HTTP-GET ausgeführt wird, ansonsten Daten der HTTP-POST-Anfrage
     * @param additionalHeaders    zusätzliche Header-Zeilen, oder null
     * @param requestType          HTTP-Methode, bzw. null für automatische Ermittlung
     * @return null im Fehlerfall, sonst ein leerer String
     */
    public String sendRequest(String deviceAddress, String bluetoothServiceUUID, String path,
                              String requestData, Map additionalHeaders, String requestType) {
        if (deviceAddress == null || deviceAddress.length() < 10 || bluetoothServiceUUID == null || bluetoothServiceUUID.length() == 0) {
            AppLog.errorTagged("Speedy", "BluetoothHttpClient.readSynchronous: deviceAddress or ServiceUUID missing!");
            statusCode = 400;
            errorMessage = "Data missing!";
            return null;
        }

        String responseBody = "";

        try {
            if (requestData == null) {
                requestData = "";
            }
            byte[] requestDataBytes = requestData.getBytes("UTF-8");

            // Erzeugen der Aufruf-Daten für den HTTP-Request
            StringBuilder sb = new StringBuilder();
            sb.append((requestType == null || requestType.length() == 0) ? (requestDataBytes.length > 0 ? "POST" : "GET") : requestType);
            sb.append(" ");
            sb.append((path != null && path.length() > 0) ? path : "/");
            sb.append(" HTTP/1.1");
            sb.append("\n");
            sb.append("connection: close");
            sb.append("\n");
            sb.append("Content-Length: ");
            sb.append(requestDataBytes.length);
            sb.append("\n");

            if (additionalHeaders != null) {
                for (Iterator iterator = additionalHeaders.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    sb.append((String)entry.getKey());
                    sb.append(": ");
                    sb.append((String)entry.getValue());
                    sb.append("\n");
                }
            }
            sb.append("\n");

            // Senden der Aufruf-Daten an das Device
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(sb.toString().getBytes("UTF-8"));
            bos.write(requestDataBytes);


            DeviceDriverBluetooth deviceBluetooth = new DeviceDriverBluetooth(deviceAddress);
            deviceBluetooth.setBluetoothServiceUUID(bluetoothServiceUUID);
            deviceBluetooth.writeReadData(bos.toByteArray(), 0, true);
            return responseBody;
        }
        catch (Exception e) {
            AppLog.errorTagged("Speedy", "BluetoothHttpClient.readSynchronous: send data failed with " + e.getClass() + " " + e.getMessage());
            return null;
        }
    }

  

}
