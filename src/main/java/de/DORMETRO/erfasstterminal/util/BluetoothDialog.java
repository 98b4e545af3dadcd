/*
 * Lets the user pick the external Bluetooth reader from the bonded devices and saves the chosen
 * address through CustomSettings. A single shared instance remembers, through weak references, the
 * last dialog it showed and the context that owns it. This way a repeated call from the same
 * screen does not stack a second list.
 */
package de.DORMETRO.erfasstterminal.util;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Auswahl des externen Bluetooth-Lesers aus den gekoppelten Geräten. Die Adresse des gewählten
 * Geräts wird in den Einstellungen gespeichert.
 */
public class BluetoothDialog {
	private static BluetoothDialog instance;
	private Context context;
	private WeakReference<AlertDialog> dialogRef;
	private WeakReference<Context> dialogOwner;

	public interface Callback {
		void whenDone();
	}

	private BluetoothDialog(Context context) {
		// Holding only the application context keeps the shared instance from keeping an activity
		// alive; dialogs use the context passed to showList.
		this.context = context.getApplicationContext();
	}

	/**
	 * Only the first caller's context is used; later contexts are ignored.
	 */
	public static synchronized BluetoothDialog getInstance(Context context) {
		if (instance == null)
			instance = new BluetoothDialog(context);
		return instance;
	}

	/**
	 * Listet die gekoppelten Geräte. Nach der Auswahl wird callback.whenDone() aufgerufen, beim
	 * Abbrechen nicht. Ist die Liste schon offen, wird keine zweite geöffnet.
	 */
	public void showList(Context dialogContext, final Callback callback) {
		AlertDialog shown = dialogRef != null ? dialogRef.get() : null;
		// Skips only when the open list belongs to the same context; a call from another context
		// opens a new list.
		if (shown != null && shown.isShowing() && dialogOwner.get() == dialogContext)
			return;

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			UiFunctions.Toast(dialogContext, "Bluetooth ist nicht aktiviert");
			return;
		}

		// Copying the bonded set into a list fixes an order, so the clicked index "which" picks
		// the same device as the label at that index.
		final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>(adapter.getBondedDevices());
		if (devices.isEmpty()) {
			UiFunctions.Toast(dialogContext, "Keine gekoppelten Bluetooth-Geräte gefunden");
			return;
		}

		String[] names = new String[devices.size()];
		for (int i = 0; i < devices.size(); i++) {
			BluetoothDevice device = devices.get(i);
			// Devices without a name are labelled "Unbekannt", followed by the address in
			// brackets.
			names[i] = (device.getName() != null ? device.getName() : "Unbekannt") + " (" + device.getAddress() + ")";
		}

		final AlertDialog dialog = new AlertDialog.Builder(dialogContext)
				.setTitle("Leser auswählen")
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						CustomSettings.setBluetoothReaderAddress(context, devices.get(which).getAddress());
						callback.whenDone();
					}
				})
				.setNegativeButton("Abbrechen", null)
				.create();
		dialog.show();
		// The references are set after show so the next call can find this dialog while it is
		// open.
		dialogRef = new WeakReference<AlertDialog>(dialog);
		dialogOwner = new WeakReference<Context>(dialogContext);
	}
}
