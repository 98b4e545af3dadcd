// Stand-in for the card-reader vendor SDK's Bluetooth reader (com.obvario.bluetooth.BluetoothReader):
// the commands an app sends to a detected reader and the listeners its answers come back to.
// Answers are delivered later, on the main looper.
package com.obvario.bluetooth;

import android.os.Handler;
import android.os.Looper;

public abstract class BluetoothReader {
    public static final int ERROR_SUCCESS = 0;

    public interface OnCardStatusChangeListener {
        void onCardStatusChange(BluetoothReader bluetoothReader, int cardStatus);
    }

    public interface OnAuthenticationCompleteListener {
        void onAuthenticationComplete(BluetoothReader bluetoothReader, int errorCode);
    }

    public interface OnEnableNotificationCompleteListener {
        void onEnableNotificationComplete(BluetoothReader bluetoothReader, int result);
    }

    public interface OnResponseApduAvailableListener {
        void onResponseApduAvailable(BluetoothReader bluetoothReader, byte[] apdu, int errorCode);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    volatile OnCardStatusChangeListener cardStatusListener;
    volatile OnAuthenticationCompleteListener authenticationListener;
    volatile OnEnableNotificationCompleteListener notificationListener;
    volatile OnResponseApduAvailableListener apduListener;

    BluetoothReader() {
    }

    public void setOnCardStatusChangeListener(OnCardStatusChangeListener listener) {
        cardStatusListener = listener;
    }

    public void setOnAuthenticationCompleteListener(OnAuthenticationCompleteListener listener) {
        authenticationListener = listener;
    }

    public void setOnEnableNotificationCompleteListener(OnEnableNotificationCompleteListener listener) {
        notificationListener = listener;
    }

    public void setOnResponseApduAvailableListener(OnResponseApduAvailableListener listener) {
        apduListener = listener;
    }

    public abstract boolean authenticate(byte[] masterKey);

    public abstract boolean transmitEscapeCommand(byte[] command);

    public abstract boolean transmitApdu(byte[] apdu);

    public abstract boolean enableNotification(boolean enable);

    /** Runs a listener call later on the main looper, as the reader's answers arrive. */
    void deliver(Runnable call) {
        mainHandler.post(call);
    }
}
