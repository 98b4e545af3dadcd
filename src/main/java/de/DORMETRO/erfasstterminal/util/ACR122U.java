/*
 * Wraps a USB smart-card reader in a singleton that is created on first use. Building it gets the
 * UsbManager, creates a Reader on it, registers usbReceiver for permission results and device
 * attachment, and asks permission for each attached device the Reader supports. A granted
 * permission opens the Reader on a background thread through OpenTask. When the Reader's state
 * listener reports a connection, the registered OnACR122URead callback gets the shared
 * ACR122UManager, which talks to the card through the same Reader.
 */
package de.DORMETRO.erfasstterminal.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

import com.obvario.smartcard.Reader;

import java.util.HashMap;

public class ACR122U {
    /**
     * Set once by initialize and kept afterwards; later calls never replace it, whatever Context
     * they pass.
     */
    private static ACR122U instance;
    private Context context;

    public interface OnACR122URead {
        void onRead(ACR122UManager manager);
    }

    private OnACR122URead onRead;
    private ACR122UManager acruManager;

    private PendingIntent usbPermissionIntent;
    private String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private UsbManager manager;
    private Reader reader;

    private ACR122U(Context context) {
        this.context = context;
        InitializeExternalReader();
        SetupExternalReceiver();
        // Built after InitializeExternalReader so the manager gets the Reader that was just
        // created rather than null.
        acruManager = new ACR122UManager(context, reader);
    }

    /**
     * Getter instance
     *
     * @param context Context
     * @return the shared instance
     */
    public static synchronized ACR122U getInstance(Context context) {
        // Creation happens in initialize; the synchronized modifier only serializes calls that go
        // through this method.
        initialize(context);
        return instance;
    }

    /**
     * Initialize instance
     *
     * @param context Context
     */
    public static void initialize(Context context) {
        // Only the Context of the first call is used; later Contexts are ignored.
        if (instance == null) {
            instance = new ACR122U(context);
        }
    }

    /**
     * Setup interface
     *
     * @param onRead callback invoked when a chip is read
     */
    public void setOnRead(OnACR122URead onRead) {
        this.onRead = onRead;
    }

    /**
     * Run onRead interface
     */
    public void runOnRead() {
        if (this.onRead != null) {
            this.onRead.onRead(acruManager);
        }
    }

    /**
     * Initialize external reader
     */
    private void InitializeExternalReader() {
        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        reader = new Reader(manager);
        // The callback fires only when the state becomes connected and a callback is set; a
        // disconnect does nothing here.
        reader.setOnStateChangeListener(new ReaderStateChangeListener(reader, context, new ReaderStateChangeListener.onStateChange() {
            @Override
            public void changed(boolean connected) {
                if (connected && ACR122U.this.onRead != null) {
                    ACR122U.this.onRead.onRead(ACR122U.this.acruManager);
                }
            }
        }));

        // The broadcast carries ACTION_USB_PERMISSION, which lets usbReceiver tell permission
        // results apart from attach events.
        usbPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
    }

    /**
     * Setup reciever for external device
     */
    private void SetupExternalReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // The receiver is registered before permission is requested, so the result broadcast for
        // the request below can be received.
        context.registerReceiver(usbReceiver, filter);
        RequestDevicePermission();
    }

    /**
     * Attempt to get device permission
     */
    private void RequestDevicePermission() {
        // Every attached device is checked; each unsupported device shows its own toast.
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        for (UsbDevice usbDevice : deviceList.values()) {
            if (reader.isSupported(usbDevice)) {
                manager.requestPermission(usbDevice, usbPermissionIntent);
            } else {
                UiFunctions.Toast(context, "Gerät nicht unterstützt");
            }
        }
    }

    /**
     * BroadcastReceiver for USB permission results and attached USB devices
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // The default is false, so a result without the grant extra is treated as
                    // denied.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            new OpenTask().execute(device);
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                synchronized (this) {
                    // On attach, the whole setup runs again: the receiver is registered once more
                    // and permission is requested for every attached device, including ones
                    // already granted.
                    SetupExternalReceiver();
                }
            }
        }
    };

    /**
     * Async task to open reader
     */
    private class OpenTask extends AsyncTask<UsbDevice, Void, Exception> {
        /**
         * Closes any open session before opening the granted device, so a new grant replaces the
         * current connection. A failure is caught and returned as the task result rather than
         * thrown.
         */
        @Override
        protected Exception doInBackground(UsbDevice... params) {
            Exception result = null;
            try {
                if (reader.isOpened()) {
                    reader.close();
                }
                // Only the first device passed to execute is opened.
                reader.open(params[0]);
            } catch (Exception e) {
                result = e;
            }
            return result;
        }
    }
}
