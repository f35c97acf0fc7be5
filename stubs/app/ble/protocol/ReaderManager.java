// Stand-in for the detection manager of the Bluetooth LE smart-card reader SDK (whose reader
// classes are in app.ble.protocol): after the services of a connected reader are discovered it
// builds the matching reader client and reports it to the listener.
package app.ble.protocol;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

public class ReaderManager {
  public interface DetectionListener {
    void onReaderDetected(BaseGattClient reader);
  }

  private DetectionListener listener;
  private BaseGattClient reader;

  public void setListener(DetectionListener listener) {
    this.listener = listener;
  }

  public void detectReader(BluetoothGatt gatt, BleGattCallback callback) {
    gatt.discoverServices();
  }

  BaseGattClient getReader() {
    return reader;
  }

  void onServicesDiscovered(BluetoothGatt gatt) {
    List<BluetoothGattService> services = gatt.getServices();
    if (offers(services, new SecureBleReader())) {
      reader = new SecureBleReader(gatt, services);
    } else if (offers(services, new SecureGattClient())) {
      reader = new SecureGattClient(gatt, services);
    } else {
      return;
    }
    if (listener != null) {
      listener.onReaderDetected(reader);
    }
  }

  private static boolean offers(List<BluetoothGattService> services, BaseGattClient candidate) {
    for (UUID[] group : candidate.serviceUuids) {
      for (BluetoothGattService service : services) {
        if (service.getUuid().equals(group[0])) {
          return true;
        }
      }
    }
    return false;
  }
}
