/*
 * Runs the ACR Bluetooth terminal against a ReaderPeer under Robolectric. Each test builds a peer
 * holding a master key and a chip UID, takes a device whose GATT connections the peer answers, and
 * drives the terminal only through javax.smartcardio calls. The first two tests check the outcome
 * of the key handshake with the right key and with a wrong one. The third follows the whole path:
 * a BLE scan result, the terminal appearing in the factory's list, a connect, a GET DATA APDU that
 * returns the UID, and a card-removed status notification that ends the connection.
 */
package com.obvario.smartcardio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.util.Arrays;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Drives AcrBluetoothProtocol against a scripted reader (ReaderPeer) on Robolectric's GATT shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AcrBluetoothTerminalTest {

	/**
	 * Seven bytes the peer returns as the chip id when it receives FF CA 00 00 00; the third test
	 * compares the response data with them.
	 */
	private static final byte[] UID = hex("04A1B2C3D4E5F6");

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Grants both runtime Bluetooth permissions on the shadow application before each test,
		// before any terminal is built.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
	}

	@Test
	public void authenticationAnsweredByReaderWithTheMasterKey() throws Exception {
		ReaderPeer peer = new ReaderPeer(ReaderPeer.DEFAULT_KEY, UID);
		CardTerminal terminal = new AcrBluetoothProtocol(new BluetoothTerminalManager(app), peer.device("00:11:22:33:44:01"));
		// The card presence query after the handshake already runs under the session key.
		assertTrue(terminal.isCardPresent());
		// The peer sets this flag when the card random that the host sends back in its 0x71 frame
		// equals the random the peer sent in its 0x20 frame.
		assertTrue("reader got its own random back", peer.hostProvedKey);
	}

	@Test
	public void readerWithAnotherKeyIsRejected() {
		// Sixteen 0x11 bytes differ from DEFAULT_KEY, so the peer's challenge is encrypted under a
		// key the host does not hold, and the first card query must fail with an
		// AuthenticationException as the cause.
		ReaderPeer peer = new ReaderPeer(filled(16, 0x11), UID);
		CardTerminal terminal = new AcrBluetoothProtocol(new BluetoothTerminalManager(app), peer.device("00:11:22:33:44:02"));
		try {
			terminal.isCardPresent();
			// Reached only if the presence query returned instead of throwing.
			fail();
		} catch (CardException e) {
			assertTrue(e.getCause() instanceof AuthenticationException);
		}
	}

	@Test
	public void chipIdReadTheWayAcr1255ubleReadsIt() throws Exception {
		ReaderPeer peer = new ReaderPeer(ReaderPeer.DEFAULT_KEY, UID);
		BluetoothDevice device = peer.device("00:11:22:33:44:03");
		BluetoothSmartCard smartCard = BluetoothSmartCard.getInstance(app);
		TerminalFactory factory = smartCard.getFactory();
		final CardTerminal[] found = new CardTerminal[1];
		// The one-element array lets the anonymous callback hand the scanned terminal back to the
		// test method.
		smartCard.getManager().startScan(1, new BluetoothTerminalManager.TerminalScanCallback() {
			@Override
			public void onScan(CardTerminal terminal) {
				found[0] = terminal;
			}
		});
		Context context = smartCard.getManager().getContext();
		BluetoothLeScanner scanner = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
		// Hands a result for the peer's device, at -50 dBm, to every scan callback registered on
		// the shadow scanner, as an advertisement would.
		for (ScanCallback callback : shadowOf(scanner).getScanCallbacks())
			callback.onScanResult(1, new ScanResult(device, null, -50, 0));
		smartCard.getManager().stopScan();
		// The terminal reported by the scan must also be in the list of the factory taken from the
		// same BluetoothSmartCard instance.
		assertTrue(factory.terminals().list().contains(found[0]));

		CardTerminal terminal = found[0];
		// The peer answers its 0x65 query with card present, so this wait returns true.
		assertTrue(terminal.waitForCardPresent(0));
		assertTrue(terminal.isCardPresent());
		Card card = terminal.connect("*");
		assertEquals("T=1", card.getProtocol());
		assertArrayEquals(ReaderPeer.ATR, card.getATR().getBytes());
		// GET DATA with Le 0; the peer answers only these exact five bytes with the UID followed
		// by 9000, and any other APDU with 6D00.
		ResponseAPDU response = card.getBasicChannel().transmit(new CommandAPDU(new byte[] { (byte) 0xFF, (byte) 0xCA, 0, 0, 0 }));
		assertEquals(0x9000, response.getSW());
		assertArrayEquals(UID, response.getData());
		// A second connect must return the same Card object, not a new connection.
		assertTrue(terminal.connect("*") == card);

		peer.notify(peer.status, new byte[] { 0x50, 0x02 }); // card removed
		assertFalse(terminal.isCardPresent());
		// After the removal the earlier Card must report itself invalid.
		assertFalse(((CardConnection) card).isValid());
	}

	private static byte[] filled(int length, int value) {
		byte[] b = new byte[length];
		Arrays.fill(b, (byte) value);
		return b;
	}

	/**
	 * Parses hex digits two at a time; with an odd length the last digit is ignored.
	 */
	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
