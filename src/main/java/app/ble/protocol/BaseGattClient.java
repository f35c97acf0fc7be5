package app.ble.protocol;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This is an abstract base class that is used for GATT client.
 * <p>
 * It queues reads, writes and notification requests and sends them
 * to the GATT server one at a time.
 */
public abstract class BaseGattClient {
	/**
	 * Descriptor UUID used to enable notifications.
	 */
	private static UUID CCC_DESCRIPTOR_UUID =
			UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

	/**
	 * Response listener interface used to notify the client
	 * implementation that the response message is received.
	 */
	public interface DataListener {
		/**
		 * This method is invoked when the response message is received.
		 * @param client  the GATT client.
		 * @param message the response message,
		 *                null for an acknowledgement frame.
		 * @param status  the error code (0 indicates no error).
		 */
		void onData (BaseGattClient client, byte[] message, int status);
	}

	/**
	 * Status listener interface used to notify the client
	 * implementation that the status has been changed.
	 */
	public interface StateListener {
		/**
		 * This method is invoked when the device's state is changed.
		 * @param client the GATT client.
		 * @param status a value used to indicate the new state of the device.
		 */
		void onStateChanged (BaseGattClient client, int status);
	}

	/**
	 * Result listener interface used to notify the client
	 * implementation that the response of a command message is received.
	 */
	public interface ResultListener {
		/**
		 * This method is invoked when the response of some request
		 * commands is received.
		 * @param client the GATT client.
		 * @param result zero indicates succeed,
		 *               and non-zero indicates an error.
		 */
		void onResult (BaseGattClient client, int result);
	}

	/**
	 * Error listener interface used to notify the client
	 * implementation that some critical error has been occurred.
	 */
	public interface ErrorListener {
		/**
		 * This method is invoked when some error condition has been occurred.
		 * @param client the GATT client.
		 * @param error  the error code.
		 */
		void onError (BaseGattClient client, int error);
	}

	/**
	 * Read listener interface used to notify the client
	 * implementation that a read operation is completed.
	 */
	public interface ValueListener {
		/**
		 * This method is invoked when the response of a read request
		 * is received.
		 * @param client the GATT client.
		 * @param value  the read value.
		 * @param status zero indicates succeed,
		 *               and non-zero indicates an error.
		 */
		void onValue (BaseGattClient client, byte[] value, int status);
	}

	/**
	 * The data listener.
	 */
	DataListener dataListener;

	/**
	 * The state listener.
	 */
	StateListener stateListener;

	/**
	 * The status listener.
	 */
	ResultListener statusListener;

	/**
	 * The error listener.
	 */
	ErrorListener errorListener;

	/**
	 * The value listener.
	 */
	ValueListener valueListener;

	boolean ready = false;

	protected boolean busy;

	private int retryCount;


	/**
	 * Byte array for internal usage only.
	 */
	byte tmpBlock1[] = new byte[16];

	/**
	 * Byte array for internal usage only.
	 */
	byte tmpBlock2[] = new byte[16];

	/**
	 * Byte array for internal usage only.
	 */
	byte tmpBlock3[] = new byte[16];

	/**
	 * Byte array for internal usage only.
	 */
	byte tmpBlock4[] = new byte[16];

	boolean connectRequested;
	/**
	 * The state of pending enabling notification operations.
	 */
	int descriptorIndex = 0;

	/**
	 * True if the characteristics has been marked for notification.
	 * False otherwise.
	 */
	boolean notifying;

	/**
	 * The last response status.
	 */
	int lastStatus;

	/**
	 * The GATT instance.
	 */
	BluetoothGatt gatt;

	/**
	 * The list of pending commands.
	 */
	protected final Queue<PendingCommand> sentQueue =
			new ConcurrentLinkedQueue<PendingCommand>();
	protected final Queue<PendingCommand> commandQueue =
			new ConcurrentLinkedQueue<PendingCommand>();
	BluetoothGattCharacteristic batteryLevelChar;
	BluetoothGattCharacteristic ctrlChar;
	BluetoothGattCharacteristic dataChar;
	BluetoothGattCharacteristic ackChar;
	BluetoothGattCharacteristic cmdChar;
	BluetoothGattCharacteristic writeChar;
	BluetoothGattCharacteristic notifyChar;
	BluetoothGattCharacteristic indicateChar;
	BluetoothGattCharacteristic extraChar;
	BluetoothGattCharacteristic statusChar;
	/**
	 * Services.
	 */
	UUID[][] serviceUuids;

	BaseGattClient self = this;

	List<BluetoothGattCharacteristic> subscribeList = new ArrayList<BluetoothGattCharacteristic>();

	/**
	 * Characteristic UUID for battery level
	 */
	UUID batteryLevelUuid;

	/**
	 * Characteristic UUID for data transfer
	 */
	UUID dataUuid;

	/**
	 * Characteristic UUID for ack
	 */
	UUID ackUuid;

	public BaseGattClient () {}

	/* package */ BaseGattClient (BluetoothGatt gatt, List<BluetoothGattService> list) {
		this.gatt = gatt;
		discoverServices(list);
		descriptorIndex = 0;
	}

	/**
	 * Computes the XOR checksum.
	 *
	 * @param data the input data.
	 * @param offset the offset.
	 * @param length the size of the input data.
	 */
	static byte checksum (byte[] data, int offset, int length) {
		byte xor = 0;
		for (int i = 0; i < length; i++)
			xor ^= data[offset + i];
		return xor;
	}

	/**
	 * Decrypts the data.
	 */
	static int aesDecrypt (
		byte[] key, byte[] data, int offset, int length, byte[] output, int outputOffset) 
		throws
			InvalidAlgorithmParameterException,
			InvalidKeyException,
			NoSuchAlgorithmException,
			BadPaddingException,
			IllegalBlockSizeException,
			NoSuchPaddingException,
			ShortBufferException
	{
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher =
				Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(new byte[16]));
		return cipher.doFinal(data, offset, length, output, outputOffset);
	}

	/**
	 * Finish the operation and retry a few times if it fails.
	 */
	private void retryCommand () {
		if (retryCount >= 5) {
			finishCommand();
		} else {
			retryCount++;
			synchronized(this) { busy = false; }
			PendingCommand pendingCommand = commandQueue.peek();
			if (pendingCommand == null) return;
			pendingCommand.prepare();
			processQueue();
		}
	}

	/* package */ final boolean onDescriptorWrite (
			BluetoothGattDescriptor descriptor, int status)
	{
		if (status != 0) {
			descriptorIndex = 0;
			ready = false;
		} else {
			byte[] value = descriptor.getValue();
			if (value == null || Arrays.equals(value,
					BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
			{
				descriptorIndex++;
				ready = (descriptorIndex == subscribeList.size());
				if (ready)
					connectRequested = false;
			}
		}

		notifyReady();

		finishCommand();

		return ready;
	}

	final byte[] aesEncrypt (byte[] key, byte[] data) throws
				InvalidAlgorithmParameterException,
				InvalidKeyException,
				NoSuchAlgorithmException,
				BadPaddingException,
				IllegalBlockSizeException,
				NoSuchPaddingException,
				ShortBufferException
	{
		int length = (data.length + 15) / 16;
		length = length << 4;
		byte[] nestedData = new byte[length];
		byte[] output = new byte[length];
		System.arraycopy(data, 0, nestedData, 0, data.length);

		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher =
				Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(new byte[16]));
		cipher.doFinal(nestedData, 0, nestedData.length, output, 0);

		return output;
	}

	/* package */ final void onCharacteristicWrite (
			BluetoothGattCharacteristic c, int status)
	{
		if (c == null)
			return;

		if (status != 0) {
			retryCommand();
		} else if (!ready) {
			connectRequested = false;
			enableNotifications(true);
		} else {
			onCharacteristicChanged(c, status);

			PendingCommand pendingCommand = commandQueue.peek();
			if (pendingCommand != null && pendingCommand.type() == 2
					&& pendingCommand.buffer() != null
					&& pendingCommand.buffer().remaining() > 0) {
				synchronized(this) { busy = false; }
				processQueue();
				return;
			}

			finishCommand();
		}
	}

	/* package */ final void finishCommand () {
		synchronized(this) { busy = false; }
		if (commandQueue.size() > 0)
			commandQueue.remove();
		retryCount = 0;
		processQueue();
	}

	/* package */ final void onCharacteristicRead (
			BluetoothGattCharacteristic c, int status)
	{
		if (c == null)
			return;

		if (status != 0) {
			retryCommand();
		} else {
			if (valueListener != null)
				valueListener.onValue(self, c.getValue(), status);
			finishCommand();
		}
	}

	/* package */ final void enqueueWrite (byte[] data) {
		commandQueue.add(new PendingCommand((byte)2, data));
		processQueue();
	}

	/* package */ final void processQueue () {
		if (gatt == null) return;

		int size = commandQueue.size();
		PendingCommand pendingCommand = commandQueue.peek();
		if (pendingCommand == null)
		{
			return;
		}

		switch (pendingCommand.type()) {
		case 0:
			synchronized(this) {
				if (!busy) {
					busy = true;
					if (pendingCommand.characteristic() != null) {
						if (!gatt.readCharacteristic(pendingCommand.characteristic())) {
							finishCommand();
						}
					}
				}
			}
			break;
		case 2:
			synchronized(this) {
				if (busy) break;
				busy = true;
			}
			ByteBuffer buffer = pendingCommand.buffer();
			if (buffer == null) return;
			if (buffer.remaining() > 0) {
				if (gatt == null || ctrlChar == null)
					return;
				// Writes are split into chunks of at most 20 bytes.
				byte[] data = new byte[(buffer.remaining() > 20) ? 20 : buffer.remaining()];
				buffer.get(data, 0, data.length);
				ctrlChar.setValue(data);
				gatt.writeCharacteristic(ctrlChar);
			}
			break;
		case 1:
			synchronized(this) {
				if (!busy) {
					busy = true;
					if (pendingCommand.characteristic() != null) {
						if (!gatt.setCharacteristicNotification(pendingCommand.characteristic(), pendingCommand.enable())) {
							if (errorListener != null)
								errorListener.onError(self, 1003);
							finishCommand();
						} else {
							BluetoothGattDescriptor descriptor =
									pendingCommand.characteristic().getDescriptor(
											CCC_DESCRIPTOR_UUID);
							if (descriptor == null) {
								if (errorListener != null)
									errorListener.onError(self, 1000);
								finishCommand();
								return;
							}

							if (pendingCommand.enable()) {
								descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							} else {
								descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
							}

							gatt.writeDescriptor(descriptor);
						}
					}
				}
			}
			break;
		}
	}

	/**
	 * Sets the data listener.
	 *
	 * @param l the data listener.
	 */
	public void setDataListener (DataListener l) {
		dataListener = l;
	}

	/**
	 * Sets the status listener.
	 *
	 * @param l the status listener.
	 */
	public void setStatusListener (ResultListener l) {
		statusListener = l;
	}

	/**
	 * Sets the state listener.
	 *
	 * @param l the state listener.
	 */
	public void setStateListener (StateListener l) {
		stateListener = l;
	}

	/**
	 * Sets the error listener.
	 *
	 * @param l the error listener.
	 */
	public void setErrorListener (ErrorListener l) {
		errorListener = l;
	}

	/**
	 * Sets the value listener.
	 *
	 * @param l the value listener.
	 */
	public void setValueListener (ValueListener l) {
		valueListener = l;
	}

	/**
	 * Sets the master key.
	 *
	 * @param key the master key.
	 */
	public abstract boolean setMasterKey (byte[] key);

	/**
	 * The delegate method that is called when the GATT client
	 * is initialized.
	 *
	 * @param list the service list.
	 */
	abstract void discoverServices (List<BluetoothGattService> list);

	/**
	 * The delegate method that is called after a characteristic
	 * write has completed successfully.
	 *
	 * @param c the Bluetooth characteristic object.
	 */
	abstract void onCharacteristicChanged (
			BluetoothGattCharacteristic c, int status);

	/**
	 * The delegate method that is called when the MTU is changed.
	 *
	 * @param newMtu the new MTU.
	 */
	abstract void onMtuChanged (int newMtu);

	/**
	 * The delegate method that is called after a descriptor write.
	 */
	abstract void notifyReady ();

	abstract boolean processResponse (byte[] packedData);

	abstract void handleStatusBytes (byte[] value);

	/**
	 * Sends the notify command to the remote device.
	 *
	 * @param enabled true indicates enable; false indicates disable.
	 */
	public abstract boolean enableNotifications (boolean enabled);

	/**
	 * Sends the status request to the remote device.
	 */
	public abstract boolean requestStatus ();

	/**
	 * Sends the info request to the remote device.
	 */
	public abstract boolean requestInfo ();

	/**
	 * Sends the APDU command to the remote device.
	 *
	 * @param value the APDU command.
	 */
	public abstract boolean sendApdu (byte[] value);
}
