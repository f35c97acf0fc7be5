package app.ble.protocol;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.ByteBuffer;

/**
 * One entry of the GATT command queue (type 0 = read characteristic, 1 = set notification,
 * 2 = write data) or of the queue of sent reader commands (command, response type, sequence).
 */
final class PendingCommand {
	private final byte type;
	private final BluetoothGattCharacteristic characteristic;
	private final boolean enable;
	private final ByteBuffer buffer;
	private final byte command;
	private final byte responseType;
	private final byte sequence;

	PendingCommand(byte type, BluetoothGattCharacteristic characteristic) {
		this(type, characteristic, false);
	}

	PendingCommand(byte type, BluetoothGattCharacteristic characteristic, boolean enable) {
		this.type = type;
		this.characteristic = characteristic;
		this.enable = enable;
		this.buffer = null;
		this.command = 0;
		this.responseType = 0;
		this.sequence = 0;
	}

	PendingCommand(byte type, byte[] data) {
		this.type = type;
		this.characteristic = null;
		this.enable = false;
		this.buffer = ByteBuffer.wrap(data);
		this.command = 0;
		this.responseType = 0;
		this.sequence = 0;
	}

	PendingCommand(byte command, byte responseType, byte sequence) {
		this.type = 0;
		this.characteristic = null;
		this.enable = false;
		this.buffer = null;
		this.command = command;
		this.responseType = responseType;
		this.sequence = sequence;
	}

	/** Rewinds the data before the command is tried again. */
	void prepare() {
		if (buffer != null) {
			buffer.rewind();
		}
	}

	byte type() {
		return type;
	}

	BluetoothGattCharacteristic characteristic() {
		return characteristic;
	}

	boolean enable() {
		return enable;
	}

	ByteBuffer buffer() {
		return buffer;
	}

	int getCommand() {
		return command & 0xFF;
	}

	byte getSequence() {
		return sequence;
	}
}
