// Stand-in for the GATT callback of the Bluetooth LE smart-card reader SDK: reports connection
// changes to its listener and hands the other GATT events to the reader the manager detected.
package app.ble.protocol;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class BleGattCallback extends BluetoothGattCallback {
  public interface ConnectionListener {
    void onConnectionStateChange(BluetoothGatt gatt, int state, int newState);
  }

  private final ReaderManager readerManager;
  private ConnectionListener connectionListener;

  public BleGattCallback(ReaderManager readerManager) {
    this.readerManager = readerManager;
  }

  public void setConnectionListener(ConnectionListener connectionListener) {
    this.connectionListener = connectionListener;
  }

  @Override
  public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    if (connectionListener != null) {
      connectionListener.onConnectionStateChange(gatt, status, newState);
    }
  }

  @Override
  public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    if (status == BluetoothGatt.GATT_SUCCESS) {
      readerManager.onServicesDiscovered(gatt);
    }
  }

  @Override
  public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    BaseGattClient reader = readerManager.getReader();
    if (reader != null) reader.onCharacteristicRead(characteristic, status);
  }

  @Override
  public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    BaseGattClient reader = readerManager.getReader();
    if (reader != null) reader.onCharacteristicWrite(characteristic, status);
  }

  @Override
  public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    BaseGattClient reader = readerManager.getReader();
    if (reader != null) reader.onCharacteristicChanged(characteristic, BluetoothGatt.GATT_SUCCESS);
  }

  @Override
  public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    BaseGattClient reader = readerManager.getReader();
    if (reader != null) reader.onDescriptorWrite(descriptor, status);
  }

  @Override
  public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
    BaseGattClient reader = readerManager.getReader();
    if (reader != null) reader.onMtuChanged(mtu);
  }
}
