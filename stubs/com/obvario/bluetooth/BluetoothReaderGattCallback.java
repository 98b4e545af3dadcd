// Stand-in for the card-reader vendor SDK's GATT callback (com.obvario.bluetooth.BluetoothReaderGattCallback):
// the BluetoothGattCallback given to BluetoothDevice.connectGatt; it passes the system's
// connection-state changes on to the registered listener.
package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

public class BluetoothReaderGattCallback extends BluetoothGattCallback {

    public interface OnConnectionStateChangeListener {
        void onConnectionStateChange(BluetoothGatt gatt, int state, int newState);
    }

    private volatile OnConnectionStateChangeListener connectionListener;

    public BluetoothReaderGattCallback() {
    }

    public void setOnConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
        this.connectionListener = listener;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        OnConnectionStateChangeListener listener = connectionListener;
        if (listener != null) {
            listener.onConnectionStateChange(gatt, status, newState);
        }
    }
}
