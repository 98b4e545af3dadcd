package com.obvario.smartcardio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.smartcardio.CardTerminal;

/**
 * Finds Bluetooth LE card terminals and keeps one terminal object per device address, so a
 * terminal found again is the same object with its connection and card state.
 */
public final class BluetoothTerminalManager
{
    public interface TerminalScanCallback
    {
        /**
         * Called once per scan for each terminal found.
         */
        void onScan(CardTerminal terminal);
    }

    private final Context context;
    private final Map<String, BluetoothReader2> terminals =
            new LinkedHashMap<String, BluetoothReader2>();
    private ScanCallback scanCallback;
    private final Object changeLock = new Object();
    private boolean cardStateChanged;
    private final BluetoothReader2.CardStateListener cardStateListener =
            new BluetoothReader2.CardStateListener() {

        @Override
        public void onStateChanged()
        {
            synchronized (changeLock)
            {
                cardStateChanged = true;
                changeLock.notifyAll();
            }
        }
    };

    BluetoothTerminalManager(Context context)
    {
        this.context = context;
    }

    /**
     * Starts a Bluetooth LE scan for terminals that advertise a supported service and stops any
     * earlier scan. The callback runs on the main thread. Nothing is started when Bluetooth is
     * off or the scan permission is missing.
     *
     * @param terminalType the kind of terminal the caller looks for. All terminals of this package
     *        speak AcrBluetoothProtocol, so every kind scans for the same services.
     */
    public synchronized void startScan(int terminalType, final TerminalScanCallback callback)
    {
        stopScan();
        BluetoothLeScanner scanner = getScanner();
        if (scanner == null)
            return;

        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        for (UUID uuid : AcrBluetoothProtocol.SUPPORTED_SERVICE_UUIDS)
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        final Set<String> reported = new HashSet<String>();
        ScanCallback scanCallback = new ScanCallback() {

            @Override
            public void onScanResult(int callbackType, ScanResult result)
            {
                BluetoothDevice device = result.getDevice();
                // Advertisements repeat while scanning; each terminal is reported once.
                if (device != null && reported.add(device.getAddress()))
                    callback.onScan(getTerminal(device));
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results)
            {
                for (ScanResult result : results)
                    onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }

            @Override
            public void onScanFailed(int errorCode)
            {
                Logger.d();
            }
        };
        try
        {
            scanner.startScan(filters, settings, scanCallback);
            this.scanCallback = scanCallback;
        }
        catch (SecurityException e)
        {
            Logger.d();
        }
    }

    public synchronized void stopScan()
    {
        if (scanCallback == null)
            return;
        BluetoothLeScanner scanner = getScanner();
        try
        {
            if (scanner != null)
                scanner.stopScan(scanCallback);
        }
        catch (SecurityException e)
        {
            Logger.d();
        }
        scanCallback = null;
    }

    Context getContext()
    {
        return context;
    }

    /**
     * The listener every terminal reports card insertions and removals to.
     */
    BluetoothReader2.CardStateListener getCardStateListener()
    {
        return cardStateListener;
    }

    /**
     * The terminals found so far, in the order they were found.
     */
    List<BluetoothReader2> getTerminals()
    {
        synchronized (terminals)
        {
            return new ArrayList<BluetoothReader2>(terminals.values());
        }
    }

    /**
     * Waits until a terminal reports a card insertion or removal, unless one was reported since
     * the last call. A timeout of zero waits without limit. Returns false on timeout.
     */
    boolean waitForCardStateChange(long timeout) throws InterruptedException
    {
        synchronized (changeLock)
        {
            long end = System.currentTimeMillis() + timeout;
            while (!cardStateChanged)
            {
                if (timeout == 0)
                    changeLock.wait();
                else
                {
                    long remaining = end - System.currentTimeMillis();
                    if (remaining <= 0)
                        break;
                    changeLock.wait(remaining);
                }
            }
            boolean result = cardStateChanged;
            cardStateChanged = false;
            return result;
        }
    }

    private BluetoothReader2 getTerminal(BluetoothDevice device)
    {
        synchronized (terminals)
        {
            BluetoothReader2 terminal = terminals.get(device.getAddress());
            if (terminal == null)
            {
                terminal = new AcrBluetoothProtocol(this, device);
                terminals.put(device.getAddress(), terminal);
            }
            return terminal;
        }
    }

    private BluetoothLeScanner getScanner()
    {
        BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = (bluetoothManager == null) ? null : bluetoothManager.getAdapter();
        // The scanner is null while Bluetooth is off.
        return (adapter == null) ? null : adapter.getBluetoothLeScanner();
    }
}
