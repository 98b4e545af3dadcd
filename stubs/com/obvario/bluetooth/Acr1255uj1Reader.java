// Stand-in for the card-reader vendor SDK's ACR1255U-J1 reader (com.obvario.bluetooth.Acr1255uj1Reader).
// There is no reader here: tests present and remove a card through presentCard/removeCard. As on
// the reader, card notifications and APDUs work only once the host has authenticated (with any
// non-empty master key here). With notifications enabled, each authenticated reader reports card
// status 2 (present) or 1 (absent). The get-UID APDU FF CA 00 00 answers the UID followed by
// 90 00; other commands answer 90 00. All answers arrive later on the main looper.
package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Acr1255uj1Reader extends BluetoothReader {
    private static final int CARD_STATUS_ABSENT = 1;
    private static final int CARD_STATUS_PRESENT = 2;
    private static final int ERROR_FAILED = 0xFF;

    private static final List<WeakReference<Acr1255uj1Reader>> READERS = new ArrayList<>();
    private static byte[] cardUid;

    private final BluetoothGatt gatt;
    private volatile boolean notificationsEnabled;
    private volatile boolean authenticated;

    Acr1255uj1Reader(BluetoothGatt gatt) {
        this.gatt = gatt;
        synchronized (READERS) {
            READERS.add(new WeakReference<>(this));
        }
    }

    /**
     * Test hook: puts a card with this UID on the reader (replacing any card there); readers
     * with notifications enabled report the card status on the main looper.
     */
    public static void presentCard(byte[] uid) {
        if (uid == null) {
            removeCard();
            return;
        }
        synchronized (READERS) {
            cardUid = uid.clone();
        }
        reportToAll(CARD_STATUS_PRESENT);
    }

    /** Test hook: takes the card away; readers with notifications enabled report it. */
    public static void removeCard() {
        synchronized (READERS) {
            cardUid = null;
        }
        reportToAll(CARD_STATUS_ABSENT);
    }

    @Override
    public boolean enableNotification(final boolean enable) {
        notificationsEnabled = enable;
        deliver(new Runnable() {
            @Override
            public void run() {
                OnEnableNotificationCompleteListener listener = notificationListener;
                if (listener != null) {
                    listener.onEnableNotificationComplete(Acr1255uj1Reader.this, ERROR_SUCCESS);
                }
            }
        });
        if (enable && currentUid() != null) {
            reportCardStatus(CARD_STATUS_PRESENT);
        }
        return true;
    }

    @Override
    public boolean authenticate(byte[] masterKey) {
        if (masterKey == null || masterKey.length == 0) {
            return false;
        }
        authenticated = true;
        deliver(new Runnable() {
            @Override
            public void run() {
                OnAuthenticationCompleteListener listener = authenticationListener;
                if (listener != null) {
                    listener.onAuthenticationComplete(Acr1255uj1Reader.this, ERROR_SUCCESS);
                }
            }
        });
        if (currentUid() != null) {
            reportCardStatus(CARD_STATUS_PRESENT);
        }
        return true;
    }

    @Override
    public boolean transmitEscapeCommand(byte[] command) {
        // Reader settings (sleep mode, polling) have no effect here.
        return command != null && command.length > 0;
    }

    @Override
    public boolean transmitApdu(byte[] apdu) {
        if (apdu == null || !authenticated) {
            return false;
        }
        byte[] uid = currentUid();
        final byte[] response;
        final int errorCode;
        if (uid == null) {
            response = new byte[]{0x63, 0x00};
            errorCode = ERROR_FAILED;
        } else {
            response = respond(apdu, uid);
            errorCode = ERROR_SUCCESS;
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                OnResponseApduAvailableListener listener = apduListener;
                if (listener != null) {
                    listener.onResponseApduAvailable(Acr1255uj1Reader.this, response, errorCode);
                }
            }
        });
        return true;
    }

    private static byte[] respond(byte[] apdu, byte[] uid) {
        if (apdu.length < 4) {
            return new byte[]{0x67, 0x00}; // wrong length
        }
        boolean getUid = apdu[0] == (byte) 0xFF && apdu[1] == (byte) 0xCA && apdu[2] == 0x00 && apdu[3] == 0x00;
        if (getUid) {
            byte[] response = Arrays.copyOf(uid, uid.length + 2);
            response[uid.length] = (byte) 0x90;
            response[uid.length + 1] = 0x00;
            return response;
        }
        return new byte[]{(byte) 0x90, 0x00};
    }

    private void reportCardStatus(final int status) {
        if (!notificationsEnabled || !authenticated) {
            return;
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                OnCardStatusChangeListener listener = cardStatusListener;
                if (listener != null) {
                    listener.onCardStatusChange(Acr1255uj1Reader.this, status);
                }
            }
        });
    }

    private static void reportToAll(int status) {
        List<Acr1255uj1Reader> live = new ArrayList<>();
        synchronized (READERS) {
            for (Iterator<WeakReference<Acr1255uj1Reader>> it = READERS.iterator(); it.hasNext(); ) {
                Acr1255uj1Reader reader = it.next().get();
                if (reader == null) {
                    it.remove();
                } else {
                    live.add(reader);
                }
            }
        }
        for (Acr1255uj1Reader reader : live) {
            reader.reportCardStatus(status);
        }
    }

    private static byte[] currentUid() {
        synchronized (READERS) {
            return cardUid;
        }
    }
}
