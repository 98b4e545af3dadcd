/*
 * Plays the reader's side of an ACR BLE connection on Robolectric's GATT shadows. device() returns
 * a shadow device whose GATT connections go to onNewGattConnection, which takes the host's
 * callback, puts itself in its place, publishes three services and forwards every event back to
 * the host. Writes from the host collect in a buffer until a whole frame has arrived; answer()
 * then replies through the notify characteristic in 20-byte pieces. The frames must come in order:
 * 0x70 sets cardRandom, 0x71 checks it and derives sessionKey, and 0x72 decrypts with that key.
 */
package com.obvario.smartcardio;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A scripted ACR BLE reader on Robolectric's GATT shadows: its services, the handshake and the
 * commands a chip id read needs. The shadows call back on the calling thread, so the reader
 * answers each command before the write returns.
 */
public final class ReaderPeer extends BluetoothGattCallback implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
	/** The master key a reader has from the factory. */
	public static final byte[] DEFAULT_KEY = hex("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
	/**
	 * ATR sent back for an inner 0x62 command; the terminal test compares the card's ATR with it.
	 */
	public static final byte[] ATR = hex("3B8F8001804F0CA000000306030001000000006A");
	/**
	 * All five characteristics get UUIDs from uuid() and a configuration descriptor; the auth
	 * characteristic is readable and carries the firmware string set in the constructor.
	 */
	final BluetoothGattCharacteristic auth = characteristic("AE442A26", BluetoothGattCharacteristic.PROPERTY_READ);
	final BluetoothGattCharacteristic battery = characteristic("AE442A19", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
	final BluetoothGattCharacteristic notify = characteristic("AE448002", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
	/**
	 * The host's frames arrive on this characteristic, while replies go out on notify and the
	 * tests push card events through status.
	 */
	final BluetoothGattCharacteristic write = characteristic("AE448003", BluetoothGattCharacteristic.PROPERTY_WRITE);
	final BluetoothGattCharacteristic status = characteristic("AE448004", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
	private final byte[] masterKey;
	private final byte[] uid;
	/**
	 * Refilled with fresh random bytes on every 0x70 frame, then checked and used for the session
	 * key on 0x71.
	 */
	private final byte[] cardRandom = new byte[16];
	private byte[] sessionKey;
	/**
	 * Collects the pieces of a host frame across several writes until its declared length is
	 * reached.
	 */
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	/**
	 * The callback the code under test registered; set in onNewGattConnection and target of every
	 * forwarded event and notification.
	 */
	private BluetoothGattCallback host;
	private BluetoothGatt gatt;
	boolean hostProvedKey;

	public ReaderPeer(byte[] masterKey, byte[] uid) {
		this.masterKey = masterKey;
		this.uid = uid;
		auth.setValue("1.05"); // firmware without parameter setting and extended APDUs
	}

	public BluetoothDevice device(String address) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName("ACR1255U-J1");
		// With the interceptor set, each new GATT connection to this device is handed to
		// onNewGattConnection.
		shadowOf(device).setGattConnectionInterceptor(this);
		return device;
	}

	@Override
	public void onNewGattConnection(BluetoothGatt gatt) {
		this.gatt = gatt;
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		// The host's callback is read before the peer replaces it, so every event can still be
		// forwarded to it.
		host = shadow.getGattCallback();
		shadow.setGattCallback(this);
		shadow.addDiscoverableService(service("AE44180A", auth));
		shadow.addDiscoverableService(service("AE44180F", battery));
		shadow.addDiscoverableService(service("AE448001", notify, write, status));
		// Only the three NOTIFY characteristics accept notifications; the host enables them
		// through their descriptors.
		for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[] { battery, notify, status })
			shadow.allowCharacteristicNotification(c);
		// Reports the connection; the callback is now the peer, which passes it on to the host.
		shadow.notifyConnection(gatt.getDevice().getAddress());
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt g, int s, int newState) { host.onConnectionStateChange(g, s, newState); }
	@Override
	public void onServicesDiscovered(BluetoothGatt g, int s) { host.onServicesDiscovered(g, s); }
	@Override
	public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int s) { host.onCharacteristicRead(g, c, s); }
	@Override
	public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) { host.onDescriptorWrite(g, d, s); }

	@Override
	public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
		// The host hears that its write completed before any reply is notified, because the
		// shadows run callbacks on the calling thread.
		host.onCharacteristicWrite(g, c, s);
		received.write(c.getValue(), 0, c.getValue().length);
		byte[] f = received.toByteArray();
		// Bytes 1 and 2 hold a little-endian length that counts the data plus the checksum byte,
		// so a frame is whole at length + 3 bytes; for example 0x21 0x00 means 33, complete at 36
		// bytes. Any bytes beyond the frame are discarded together with it by the reset.
		if (f.length >= 3 && f.length >= (f[1] & 0xFF | (f[2] & 0xFF) << 8) + 3) {
			received.reset();
			answer(f);
		}
	}

	private void answer(byte[] f) {
		if (f[0] == 0x70) {
			// The challenge: a new 16-byte random, encrypted under the master key and sent as a
			// 0x20 frame.
			new SecureRandom().nextBytes(cardRandom);
			send(frame(0x20, aes(Cipher.ENCRYPT_MODE, masterKey, cardRandom)));
		} else if (f[0] == 0x71) {
			// The host sends D(hostRandom) || D(cardRandom); a reader with the key encrypts them back.
			byte[] plain = aes(Cipher.ENCRYPT_MODE, masterKey, Arrays.copyOfRange(f, 3, 35));
			hostProvedKey = Arrays.equals(cardRandom, Arrays.copyOfRange(plain, 16, 32));
			// The session key is the first 8 bytes of cardRandom followed by the first 8 bytes of
			// hostRandom.
			sessionKey = new byte[16];
			System.arraycopy(cardRandom, 0, sessionKey, 0, 8);
			System.arraycopy(plain, 0, sessionKey, 8, 8);
			// Returns hostRandom encrypted under the master key as a 0x21 frame, which proves the
			// reader's key to the host.
			send(frame(0x21, aes(Cipher.ENCRYPT_MODE, masterKey, Arrays.copyOf(plain, 16))));
		} else if (f[0] == 0x72) {
			// The payload lies between the 3-byte header and the trailing checksum and is
			// decrypted under the session key, so its length must be a multiple of 16.
			byte[] inner = aes(Cipher.DECRYPT_MODE, sessionKey, Arrays.copyOfRange(f, 3, f.length - 1));
			// The inner frame has the same layout, so its data runs from byte 3 up to length + 2;
			// for GET DATA the length is 6, giving bytes 3 to 7, the five APDU bytes.
			byte[] data = Arrays.copyOfRange(inner, 3, (inner[1] & 0xFF) + 2);
			byte[] reply;
			if (inner[0] == 0x65)
				reply = frame(0x14, new byte[] { 2 }); // card present
			else if (inner[0] == 0x63)
				reply = frame(0x13, new byte[0]);
			else if (inner[0] == 0x62)
				reply = frame(0x12, ATR);
			else if (inner[0] == 0x6F && Arrays.equals(data, hex("FFCA000000")))
				reply = frame(0x11, concat(uid, hex("9000")));
			else
				reply = frame(0x11, hex("6D00"));
			// The reply frame is zero-padded to a multiple of 16 before encryption; the UID reply
			// is 13 bytes and becomes 16, and the ATR reply is 24 bytes and becomes 32.
			send(frame(0x22, aes(Cipher.ENCRYPT_MODE, sessionKey, Arrays.copyOf(reply, (reply.length + 15) / 16 * 16))));
		}
	}

	private void send(byte[] f) {
		// A 0x22 frame carrying 32 encrypted bytes is 36 bytes long and goes out as two
		// notifications of 20 and 16 bytes.
		for (int off = 0; off < f.length; off += 20)
			notify(notify, Arrays.copyOfRange(f, off, Math.min(f.length, off + 20)));
	}

	void notify(BluetoothGattCharacteristic c, byte[] value) {
		c.setValue(value);
		// Calls the host directly on the current thread, so the host has handled the value when
		// this method returns.
		host.onCharacteristicChanged(gatt, c);
	}

	private static byte[] frame(int type, byte[] data) {
		byte[] f = new byte[data.length + 4];
		f[0] = (byte) type;
		// The length is stored little-endian and counts the data plus the checksum.
		f[1] = (byte) (data.length + 1);
		f[2] = (byte) ((data.length + 1) >> 8);
		System.arraycopy(data, 0, f, 3, data.length);
		// The last byte is the XOR of all bytes before it; frame(0x13, empty) is 13 01 00 12.
		for (int i = 0; i < f.length - 1; i++)
			f[f.length - 1] ^= f[i];
		return f;
	}

	private static byte[] aes(int mode, byte[] key, byte[] data) {
		try {
			// ECB without padding accepts only whole 16-byte blocks, which the padding in answer()
			// provides.
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			// Cipher failures become an AssertionError so that they fail the test.
			throw new AssertionError(e);
		}
	}

	private static BluetoothGattCharacteristic characteristic(String prefix, int properties) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(prefix), properties, 0);
		// 0x2902 is the standard Client Characteristic Configuration descriptor, through which
		// notifications are enabled.
		c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
		return c;
	}

	private static BluetoothGattService service(String prefix, BluetoothGattCharacteristic... characteristics) {
		BluetoothGattService service = new BluetoothGattService(uuid(prefix), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (BluetoothGattCharacteristic c : characteristics)
			service.addCharacteristic(c);
		return service;
	}

	private static UUID uuid(String prefix) {
		// Every service and characteristic UUID shares this suffix and differs only in its first
		// group.
		return UUID.fromString(prefix + "-6E87-DF33-ADB8-51DFD29BE725");
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
