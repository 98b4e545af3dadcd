// Stand-in for the card-reader vendor SDK's reader detection (com.obvario.bluetooth.BluetoothReaderManager):
// detectReader answers later, on the main looper, with an Acr1255uj1Reader for the connected GATT
// (the only reader type the app supports); there is no GATT service discovery here.
package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;

public class BluetoothReaderManager {

    public interface OnReaderDetectionListener {
        void onReaderDetection(BluetoothReader reader);
    }

    private volatile OnReaderDetectionListener detectionListener;

    public BluetoothReaderManager() {
    }

    public void setOnReaderDetectionListener(OnReaderDetectionListener listener) {
        this.detectionListener = listener;
    }

    public boolean detectReader(final BluetoothGatt gatt, BluetoothReaderGattCallback callback) {
        if (gatt == null || callback == null) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                OnReaderDetectionListener listener = detectionListener;
                if (listener != null) {
                    listener.onReaderDetection(new Acr1255uj1Reader(gatt));
                }
            }
        });
        return true;
    }
}
