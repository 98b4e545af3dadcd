package de.DORMETRO.erfasstterminal.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obvario.bluetooth.Acr1255uj1Reader;
import com.obvario.smartcard.Reader;
import com.obvario.smartcardio.ReaderPeer;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import de.DORMETRO.erfasstterminal.ChipZuweisung;
import de.DORMETRO.erfasstterminal.Einstellungen;
import de.DORMETRO.erfasstterminal.FirstTimeSetup;
import de.DORMETRO.erfasstterminal.MainActivity;
import de.DORMETRO.erfasstterminal.Terminal;
import de.eins.zwei.drei.erfasst.terminal.R;
import stubserver.StubServer;

/**
 * Chips read by the external card readers (USB ACR122U, Bluetooth ACR1255U, BLE terminal) reach the
 * screen in front through its setOnRead callbacks. Anna's chip 04A1B2C3 is the card on each reader.
 */
@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {
	private static final byte[] ANNA = { 0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3 };
	private static final String READER = "00:11:22:33:44:55";

	private StubServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		Terminal.resetReaders();
		server = new StubServer().start();
		context = RuntimeEnvironment.getApplication();
		Terminal.setUp(context, server);
	}

	@After
	public void tearDown() {
		server.stop();
		Terminal.resetReaders();
	}

	@Test
	public void usbReaderCardReachesEachScreenWithoutChipIdForTheEmptyGetUidCommand() {
		Robolectric.buildActivity(MainActivity.class).setup();
		Reader.presentCard(ANNA);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Lesefehler. Versuchen Sie es erneut.", ShadowToast.getTextOfLatestToast());

		// ChipZuweisung finds no owner for the missing id and opens the assignment of a free chip.
		ChipZuweisung zuweisung = Robolectric.buildActivity(ChipZuweisung.class).setup().get();
		Reader.presentCard(ANNA);
		Terminal.await(() -> zuweisung.findViewById(R.id.llCZNeu).getVisibility() == View.VISIBLE);

		ShadowToast.reset();
		Robolectric.buildActivity(FirstTimeSetup.class).setup();
		Reader.presentCard(ANNA);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Lesefehler. Versuchen Sie es erneut.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bluetoothReaderConnectsToTheStoredAddressAndStopsAtTheEmptyMasterKey() {
		CustomSettings.setBluetoothReaderAddress(context, READER);
		BluetoothGatt[] gatt = new BluetoothGatt[1];
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(READER)).setGattConnectionInterceptor(g -> gatt[0] = g);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(gatt[0]).notifyConnection(READER);
		Acr1255uj1Reader.presentCard(ANNA);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Detected and notifications on; no authentication is sent, so the reader reports no card.
		assertEquals(Arrays.asList("NotificationCompleteListener: 0"),
				ShadowLog.getLogsForTag("BTREADER").stream().map(log -> log.msg).collect(Collectors.toList()));

		// What a read hands on: the manager with the chip id, to the callback MainActivity set.
		ACR1255U reader = ACR1255U.getInstance(context);
		((ACR1255UManager) ReflectionHelpers.getField(reader, "manager")).setChipId("04A1B2C3");
		reader.runOnRead();
		Terminal.await(() -> main.findViewById(R.id.tvHallo) != null);
		assertEquals("Hallo Anna Vorarbeiterin", ((TextView) main.findViewById(R.id.tvHallo)).getText().toString());
	}

	@Test
	public void bleTerminalFoundByTheScanReadsTheChipIdForEachScreen() {
		ReaderPeer peer = bleReaderWithAnnasCard();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		scanFinds(peer);
		Terminal.await(() -> main.findViewById(R.id.tvHallo) != null);
		assertEquals("Hallo Anna Vorarbeiterin", ((TextView) main.findViewById(R.id.tvHallo)).getText().toString());

		// The card stays on the reader, which reads it again two seconds later for the screen in front.
		ChipZuweisung zuweisung = Robolectric.buildActivity(ChipZuweisung.class).setup().get();
		TextView owner = zuweisung.findViewById(R.id.tvCZChipInfo);
		awaitNextRead(() -> owner.length() > 0);
		assertEquals("Chip (04A1B2C3) gehört Anna Vorarbeiterin", owner.getText().toString());

		FirstTimeSetup setup = Robolectric.buildActivity(FirstTimeSetup.class).setup().get();
		awaitNextRead(() -> "04A1B2C3".equals(CustomSettings.getAdminKeyID(context)));

		// Read again, the admin chip is overwritten after "Ja" (to each prompt the reads open) and keeps its id.
		TextView info = setup.findViewById(R.id.tvSetupInfoMasterKey);
		awaitNextRead(() -> info.length() == 0);
		// Checked in 100 ms steps, so before the following read (2 s later) could write the id again.
		Terminal.await(() -> {
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			if (prompt.isShowing())
				prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return info.getText().toString().startsWith("Admin-Key erfolgreich erstellt");
		});
		assertEquals("04A1B2C3", CustomSettings.getAdminKeyID(context));
	}

	@Test
	public void chipReadWhileSettingsAreInFrontComesBackToMainActivity() {
		CustomSettings.setAdminKeyID(context, "0A0B0C0D");
		ReaderPeer peer = bleReaderWithAnnasCard();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onNewIntent(Terminal.chip("0A0B0C0D"));
		Terminal.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity front = Robolectric.buildActivity(Einstellungen.class, settings).setup().get();

		scanFinds(peer);
		Terminal.await(front::isFinishing);
		shadowOf(main).receiveResult(settings, Activity.RESULT_OK, shadowOf(front).getResultIntent());
		Terminal.await(() -> main.findViewById(R.id.tvHallo) != null);
		assertEquals("Hallo Anna Vorarbeiterin", ((TextView) main.findViewById(R.id.tvHallo)).getText().toString());
	}

	/** The BLE reader setting on, with a scripted reader that has Anna's card on it. */
	private ReaderPeer bleReaderWithAnnasCard() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		CustomSettings.setUseExperimentalBle(context, true);
		return new ReaderPeer(ReaderPeer.DEFAULT_KEY, ANNA);
	}

	/** Runs the clock on two seconds at a time, the BLE reader's pause between reads, until the condition holds. */
	private static void awaitNextRead(BooleanSupplier condition) {
		Terminal.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			return condition.getAsBoolean();
		});
	}

	/** The scan the app started sees the reader advertise. */
	private static void scanFinds(ReaderPeer peer) {
		for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(peer.device(READER), null, -50, 0));
		}
	}
}
