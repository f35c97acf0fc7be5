/*
 * Implements a framed request and response protocol on top of the queued GATT client. Each frame
 * is a command byte, a 16-bit little-endian length, optional arguments and a trailing XOR
 * checksum. Outgoing frames go through enqueueWrite, and the base processQueue writes them 20
 * bytes at a time. processResponse takes each received chunk, rebuilds whole frames in
 * assemblePacket, runs the handshake while one is in progress, unwraps 0x22 encrypted frames and
 * passes commands 0x12 and 0x11 to the listeners. setMasterKey starts a nonce exchange that
 * derives sessionKey; after that, requests are AES-encrypted and wrapped in a 0x72 frame.
 */
package app.ble.protocol;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class SecureGattClient extends BaseGattClient {
	private static UUID writeService =
			UUID.fromString("AE44180A-6E87-DF33-ADB8-51DFD29BE725");
	private static UUID writeChar2 =
			UUID.fromString("AE442A24-6E87-DF33-ADB8-51DFD29BE725");
	private static UUID notifyChar2 =
			UUID.fromString("AE442A25-6E87-DF33-ADB8-51DFD29BE725");
	private static UUID indicateChar2 =
			UUID.fromString("AE442A26-6E87-DF33-ADB8-51DFD29BE725");
	private static UUID statusChar2 =
			UUID.fromString("AE442A29-6E87-DF33-ADB8-51DFD29BE725");
	private static UUID batteryService =
			UUID.fromString("AE44180F-6E87-DF33-ADB8-51DFD29BE725");
	private static UUID batteryLevelChar2 =
			UUID.fromString("AE442A19-6E87-DF33-ADB8-51DFD29BE725");
	private static UUID updateService =
			UUID.fromString("AE448001-6E87-DF33-ADB8-51DFD29BE725");
	private static UUID dataChar2 =
			UUID.fromString("AE448002-6E87-DF33-ADB8-51DFD29BE725");
	private static UUID ctrlChar2 =
			UUID.fromString("AE448003-6E87-DF33-ADB8-51DFD29BE725");
	private static UUID ackChar2 =
			UUID.fromString("AE448004-6E87-DF33-ADB8-51DFD29BE725");

	/**
	 * Each row holds a service UUID followed by its characteristic UUIDs; the constructors assign
	 * this table to serviceUuids.
	 */
	private static final UUID[][] serviceUuids2 = {
		{ writeService, writeChar2, notifyChar2, indicateChar2, statusChar2 },
		{ batteryService, batteryLevelChar2 },
		{ updateService, dataChar2, ctrlChar2, ackChar2 }
	};

	/**
	 * handleStatusBytes compares a whole status value against these; second bytes 2, 3 and 4 map
	 * to states 1, 2 and 0xFF.
	 */
	private static final byte[] pairSuccessBytes = { 0x50, 2 };
	private static final byte[] pairFailBytes = { 0x50, 3 };
	private static final byte[] lockBytes = { 0x50, 4 };

	private static final byte[] ffPadding = {
		(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, 
		(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF
	};

	/**
	 * Reassembly state: the number of 20-byte chunks still expected for the current frame, and the
	 * exact size the final chunk must have.
	 */
	private int remainingPackets;
	private int lastPacketLength;
	private ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream();
	private boolean encrypted;
	private byte[] masterKey = new byte[16];
	/**
	 * Filled only after a successful handshake, from the first 8 bytes of peerNonce followed by
	 * the first 8 bytes of localNonce.
	 */
	private byte[] sessionKey = new byte[16];
	/**
	 * IDLE means incoming frames skip the handshake; KEY_SET follows the 0x70 request, and
	 * AUTHENTICATED follows our 0x71 reply.
	 */
	private HandshakeState state = HandshakeState.IDLE;
	private byte[] peerNonce = new byte[16];
	private byte[] localNonce = new byte[16];
	private boolean disconnecting;
	private boolean locked;

	enum HandshakeState { IDLE, KEY_SET, AUTHENTICATED };

	/**
	 * The length field counts the arguments plus one, so the frame size is always length + 3.
	 * Example: command 0x63 with no arguments gives {0x63, 1, 0, 0x62}, where 0x62 = 0x63 ^ 0x01 ^
	 * 0x00.
	 */
	private byte[] buildFrame (byte cmd, byte[] args) {
		byte[] packet;
		int length = 1;

		if (args != null && args.length > 0) {
			length = 1 + args.length;
			packet = new byte[4 + args.length];
		} else {
			packet = new byte[4];
		}

		packet[0] = cmd;
		packet[1] = (byte)length; packet[2] = (byte)(length >> 8);

		if (args != null && args.length > 0)
			System.arraycopy(args, 0, packet, 3, args.length);

		packet[packet.length - 1] = checksum(packet, 0, packet.length - 1);

		return packet;
	}

	/**
	 * Checks only the minimum size of header plus checksum and the XOR checksum; the length field
	 * is not compared with the array size.
	 */
	private boolean isValidFrame (byte[] packet) {
		if (packet == null || packet.length < 4 ||
				checksum(packet, 0, packet.length - 1) != packet[packet.length - 1])
			return false;
		return true;
	}

	/**
	 * Returns true only once a whole frame is in receiveBuffer. Example: a length field of 30
	 * gives 33 bytes in total, so lastPacketLength is 13 and two chunks are expected. A length
	 * field of 17 gives exactly 20 bytes and completes on the first chunk.
	 */
	private boolean assemblePacket (byte[] packedData) {
		if (remainingPackets == 0) {
			// A first chunk of two bytes or fewer has no full length field and is ignored.
			if (packedData.length > 2) {
				int length = (packedData[1] & 0xFF) | ((packedData[2] & 0xFF) << 8);
				length += 3;
				lastPacketLength = length % 20;
				lastPacketLength = (lastPacketLength == 0) ? 20: lastPacketLength;
				remainingPackets = length / 20;
				if (lastPacketLength != 20) remainingPackets++;

				receiveBuffer.reset();

				try {
					receiveBuffer.write(packedData);
				} catch(IOException ex) {}

				if (remainingPackets == 1) {
					remainingPackets = 0;
					return true;
				}

				if (remainingPackets > 1)
					remainingPackets--;
			}
		} else if (remainingPackets == 1) {
			remainingPackets = 0;
			// A final chunk of the wrong size drops the frame, and the next chunk is read as a new
			// frame start.
			if (packedData.length == lastPacketLength) {
				try {
					receiveBuffer.write(packedData);
				} catch(IOException ex) {}
				return true;
			}
		} else if (remainingPackets > 1) {
			if (packedData.length == 20) {
				remainingPackets--;
				try {
					receiveBuffer.write(packedData);
				} catch(IOException ex) {}
			} else {
				// A short middle chunk aborts reassembly in the same way.
				remainingPackets = 0;
			}
		}

		return false;
	}

	/**
	 * Two steps. In KEY_SET, a 0x20 frame carries 16 bytes that are decrypted with masterKey into
	 * peerNonce. A fresh localNonce and peerNonce are joined and run through aesDecrypt, and the
	 * result is sent as a 0x71 frame. In AUTHENTICATED, a 0x21 frame must decrypt back to
	 * localNonce. Any unexpected frame returns to IDLE and reports 8 to statusListener.
	 */
	private void handleHandshake (byte[] packedData) {
		SecureRandom random = new SecureRandom();
		byte[] nonce = new byte[32];
		byte[] sign = new byte[32];
		byte[] test = new byte[16];
		boolean success = false;

		switch (state) {
		case KEY_SET:
			if (isValidFrame(packedData) && packedData.length >= 20 &&
					packedData[0] == 0x20) {
				try {
					aesDecrypt(masterKey, packedData, 3, 16, peerNonce, 0);
				} catch(GeneralSecurityException ex) {}

				random.nextBytes(localNonce);
				System.arraycopy(localNonce, 0, nonce, 0, localNonce.length);
				System.arraycopy(peerNonce, 0, nonce, localNonce.length, peerNonce.length);
				try {
					aesDecrypt(masterKey, nonce, 0, 32, sign, 0);
				} catch(GeneralSecurityException ex) {}

				// The state changes before the reply is queued, so the next complete frame is
				// checked as the final 0x21 step.
				state = HandshakeState.AUTHENTICATED;

				enqueueWrite(buildFrame((byte)0x71, sign));

				return;
			}
			state = HandshakeState.IDLE;
			if (statusListener != null)
				statusListener.onResult(self, 8);
			break;
		case AUTHENTICATED:
			if (isValidFrame(packedData) && packedData.length >= 20 &&
					packedData[0] == 0x21) {
				try {
					aesDecrypt(masterKey, packedData, 3, 16, test, 0);
				} catch(GeneralSecurityException ex) {}

				if (Arrays.equals(test, localNonce)) {
					System.arraycopy(peerNonce, 0, sessionKey, 0, 8);
					System.arraycopy(localNonce, 0, sessionKey, 8, 8);
					success = true;
					encrypted = true;
				}

				state = HandshakeState.IDLE;
				if (statusListener != null)
					statusListener.onResult(self, success ? 0 : 8);
				return;
			}
			state = HandshakeState.IDLE;
			if (statusListener != null)
				statusListener.onResult(self, 8);
			break;
		}
	}

	/**
	 * Drops the 3-byte header and checksum, decrypts the body with sessionKey, then cuts the
	 * result to the inner frame's length field plus 3, capped at the decrypted size. This removes
	 * the zero fill that aesEncrypt adds. Example: a 36-byte outer frame gives 32 decrypted bytes;
	 * an inner length of 5 keeps 8.
	 */
	private byte[] decryptPacket (byte[] packet) {
		byte[] result;
		int length = packet.length - 4;
		byte[] nestedPacket = new byte[length];
		try {
			aesDecrypt(sessionKey, packet, 3, length, nestedPacket, 0);
		} catch(GeneralSecurityException ex) {}
		if (nestedPacket.length < 4)
			return nestedPacket;
		length = ((nestedPacket[1] & 0xFF) | ((nestedPacket[2] & 0xFF) << 8)) + 3;
		length = (length < nestedPacket.length) ? length: nestedPacket.length;
		result = new byte[length];
		System.arraycopy(nestedPacket, 0, result, 0, length);
		return result;
	}

	/* package */ final void resetState () {
		// Clears the busy flag and every queued command, so work still in the queue is dropped.
		synchronized(this) { busy = false; }
		if (commandQueue != null) commandQueue.clear();
		disconnecting = false;
		locked = false;
	}

	/**
	 * Queues a read of the characteristic with the given 16-bit UUID.
	 * The status characteristic (0x2A29) may be read even when not ready.
	 */
	public boolean readValue (int id) {
		// Ids are short UUID values in decimal; for example 10788 is 0x2A24, matching writeChar2.
		// A mapped field still null after service discovery makes this return false.
		if (!ready && id != 10793)
			return false;

		BluetoothGattCharacteristic characteristic;
		if (id == 10787) {
			characteristic = cmdChar;
		} else if (id == 10788) {
			characteristic = writeChar;
		} else if (id == 10789) {
			characteristic = notifyChar;
		} else if (id == 10790) {
			characteristic = indicateChar;
		} else if (id == 10791) {
			characteristic = extraChar;
		} else if (id == 10793) {
			characteristic = statusChar;
		} else {
			characteristic = null;
		}

		if (characteristic == null)
			return false;

		PendingCommand pending = new PendingCommand((byte)0, characteristic);
		commandQueue.add(pending);
		processQueue();
		return true;
	}

	/**
	 * Marks the client as disconnecting and reads the status characteristic.
	 */
	public void disconnect () {
		// The flag blocks repeated calls until onCharacteristicChanged or resetState clears it.
		// Setting ready to false makes later requests fail, while the status read is still allowed
		// by readValue.
		if (disconnecting)
			return;
		disconnecting = true;
		if (gatt != null) {
			ready = false;
			readValue(10793);
		}
	}

	@Override
	/* package */ final void notifyReady () {
		// Runs from onDescriptorWrite before finishCommand removes the finished descriptor
		// command. A client that is not ready therefore reports nothing while that command is
		// still queued.
		if (ready ||
			commandQueue.size() == 0) {
			
			if (errorListener != null)
				errorListener.onError(self, 0);
		}
	}

	@Override
	/* package */ final void onMtuChanged (int mtu) {}

	@Override
	/* package */ final void onCharacteristicChanged (
			BluetoothGattCharacteristic c, int status)
	{
		UUID uuid = c.getUuid();
		byte[] value = c.getValue();

		// Any completed write while ready ends the disconnecting state, so disconnect can run
		// again.
		if (disconnecting)
			disconnecting = false;

		if (uuid == null || value == null || value.length <= 0)
			return;

		int result = uuid.compareTo(batteryLevelChar2);
	}

	@Override
	/* package */ final void discoverServices (List<BluetoothGattService> list) {
		// Characteristics are found through gatt.getService; the list is only checked for null.
		// This runs inside the base constructor, before this class's own field initializers.
		if (list == null || gatt == null) return;

		BluetoothGattService svc = gatt.getService(updateService);
		if (svc != null) {
			ctrlChar = svc.getCharacteristic(ctrlChar2);
			dataChar = svc.getCharacteristic(dataChar2);
			ackChar = svc.getCharacteristic(ackChar2);
			dataUuid = dataChar2;
		}

		svc = gatt.getService(batteryService);
		if (svc != null) {
			batteryLevelChar = svc.getCharacteristic(batteryLevelChar2);
			batteryLevelUuid = batteryLevelChar2;
		}

		svc = gatt.getService(writeService);
		if (svc != null) {
			writeChar = svc.getCharacteristic(writeChar2);
			notifyChar = svc.getCharacteristic(notifyChar2);
			indicateChar = svc.getCharacteristic(indicateChar2);
			statusChar = svc.getCharacteristic(statusChar2);
		}
		
		// The list is filled only once, and its order (battery, data, ack) sets the order of
		// descriptor writes. A missing characteristic is left out, which lowers the count that
		// ready needs.
		if (subscribeList != null && subscribeList.size() == 0) {
			if (batteryLevelChar != null)
				subscribeList.add(batteryLevelChar);

			if (dataChar != null)
				subscribeList.add(dataChar);

			if (ackChar != null)
				subscribeList.add(ackChar);
		}
	}

	@Override
	/* package */ final boolean processResponse (byte[] packedData) {
		boolean result = assemblePacket(packedData);

		if (result) {
			// A complete response ends the command in flight, so the next queued write can start
			// before the frame is handled.
			finishCommand();

			packedData = receiveBuffer.toByteArray();

			// Handshake frames then still go through dispatch below, but commands 0x20 and 0x21
			// match no case.
			if (state != HandshakeState.IDLE)
				handleHandshake(packedData);

			if (!isValidFrame(packedData)) {
				return result;
			}

			// Encrypted frames are dropped until the handshake has set encrypted.
			if (packedData[0] == 0x22) {
				if (!encrypted) {
					return result;
				} else {
					packedData = decryptPacket(packedData);
					if (!isValidFrame(packedData))
						return result;
				}
			}

			int status;
			// The high bit marks an acknowledgement. Example: 0x92 is an acknowledgement of 0x12;
			// its first argument byte becomes the status, and the listener gets a null message.
			byte command = (byte)(packedData[0] & 0x7F);
			byte[] args = null;
			int length = packedData.length - 4;
			if (length == 0) {
				status = 0;
			} else {
				args = new byte[length];
				System.arraycopy(packedData, 3, args, 0, length);
				status = 0;
			}
			
			boolean ack = (packedData[0] & 0x80) != 0;
			
			if (ack && length > 0)
				status = args[0] & 0xFF;
					
			switch (command) {
			case 0x12:
				if (dataListener != null)
					dataListener.onData(self, ack ? null : args, status);
				break;
			case 0x11:
				if (valueListener != null)
					valueListener.onValue(self, ack ? null : args, status);
				break;
			}
		}

		return result;
	}

	@Override
	public boolean setMasterKey (byte[] value) {
		if (value == null) {
			throw new IllegalArgumentException(
					"The master key is null.");
		} else if (value.length != 16) {
			throw new IllegalArgumentException(
					"The master key length is not equal to 16.");
		}

		// Needs ready because the 0x70 request goes through the write queue. The outcome arrives
		// later through statusListener, 0 for success or 8 for failure.
		if (!ready) return false;
		System.arraycopy(value, 0, masterKey, 0, value.length);

		state = HandshakeState.KEY_SET;

		enqueueWrite(buildFrame((byte)0x70, null));

		return true;
	}

	@Override
	/* package */ final void handleStatusBytes (byte[] value) {
		if (value == null || value.length <= 0)
			return;
		if (Arrays.equals(pairSuccessBytes, value)) {
			// While locked is true, sendApdu refuses to send.
			locked = false;
			if (stateListener != null)
				stateListener.onStateChanged(self, 1);
		} else if (Arrays.equals(pairFailBytes, value)) {
			locked = false;
			if (stateListener != null)
				stateListener.onStateChanged(self, 2);
		} else if (Arrays.equals(lockBytes, value)) {
			locked = true;
			if (stateListener != null)
				stateListener.onStateChanged(self, 0xFF);
		}
	}

	@Override
	public boolean enableNotifications (boolean enabled) {
		// connectRequested blocks re-entry: a second call while one is pending returns true and
		// does nothing. The base class clears it when descriptor writes make the client ready, or
		// after a successful write while not ready.
		if (connectRequested) return true;
		connectRequested = true;

		if (ready == enabled) return false;

		// Clearing the queue first lets descriptorIndex count from zero against subscribeList.
		resetState();
		descriptorIndex = 0;

		if (gatt == null) return false;

		int count = 0;

		// One notification command per characteristic; processQueue runs them one at a time, each
		// started after the previous descriptor write finishes.
		for (BluetoothGattCharacteristic characteristic : subscribeList) {
			PendingCommand pending = new PendingCommand(
					(byte)1, characteristic, enabled);
			commandQueue.add(pending);
			count++;
		}

		processQueue();
		return count == subscribeList.size();
	}

	@Override
	public boolean requestStatus () {
		if (!ready) {
			return false;
		}

		byte[] packet = buildFrame((byte)0x63, null);

		// The plain frame is zero-padded to a multiple of 16 bytes, encrypted, and sent as the
		// arguments of a 0x72 frame. Example: 4 bytes become 16, so the outer frame is 20 bytes
		// and fits one write chunk.
		if (encrypted) {
			try {
				packet = aesEncrypt(sessionKey, packet);
			} catch(GeneralSecurityException ex) {
				return false;
			}
	
			packet = buildFrame((byte)0x72, packet);
		}

		enqueueWrite(packet);
		return true;
	}

	@Override
	public boolean requestInfo () {
		if (!ready) {
			return false;
		}

		byte[] packet = buildFrame((byte)0x62, null);

		if (encrypted) {
			try {
				packet = aesEncrypt(sessionKey, packet);
			} catch(GeneralSecurityException ex) {
				return false;
			}
	
			packet = buildFrame((byte)0x72, packet);
		}

		enqueueWrite(packet);
		return true;
	}

	@Override
	public boolean sendApdu (byte[] value) {
		if (locked) {
			return false;
		} else if (value == null) {
			throw new IllegalArgumentException(
					"The APDU is null.");
		} else if (value.length == 0) {
			throw new IllegalArgumentException(
					"The APDU length is equal to zero.");
		} else if (!ready) {
			return false;
		}

		// Example: a 30-byte APDU makes a 34-byte frame, padded to 48 when encrypted; the 52-byte
		// 0x72 frame is written as chunks of 20, 20 and 12 bytes.
		byte[] frame = buildFrame((byte)0x6F, value);

		if (encrypted) {
			try {
				frame = aesEncrypt(sessionKey, frame);
			} catch(GeneralSecurityException ex) {
				return false;
			}
	
			frame = buildFrame((byte)0x72, frame);
		}

		enqueueWrite(frame);
		return true;
	}

	/**
	 * Without a BluetoothGatt, processQueue returns at once, so queued commands wait.
	 */
	public SecureGattClient () {
		serviceUuids = serviceUuids2;
		batteryLevelUuid = batteryLevelChar2;
		ackUuid = ackChar2;
		dataUuid = dataChar2;
		resetState();
	}

	/* package */ SecureGattClient (BluetoothGatt gatt, List<BluetoothGattService> list) {
		// The super constructor has already run discoverServices; the UUID fields are set
		// afterwards.
		super(gatt, list);
		serviceUuids = serviceUuids2;
		batteryLevelUuid = batteryLevelChar2;
		ackUuid = ackChar2;
		dataUuid = dataChar2;
		resetState();
	}
}
