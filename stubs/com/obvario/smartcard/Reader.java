// Stand-in for the card-reader vendor SDK's USB reader (com.obvario.smartcard.Reader, used with
// the ACR122U). There is no reader here: the stand-in acts as an attached reader with one slot
// whose card is presented and removed by tests through presentCard/removeCard. A presented card
// fires onStateChange on the main looper; power answers an ATR, the get-UID APDU FF CA 00 00
// answers the UID followed by 90 00, other commands answer 90 00.
package com.obvario.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Reader {
    /** Card states reported to OnStateChangeListener. */
    public static final int CARD_ABSENT = 1;
    public static final int CARD_PRESENT = 2;

    /** Power action for power(). */
    public static final int CARD_WARM_RESET = 2;

    /** Protocol mask for setProtocol(): T=0 or T=1. */
    public static final int PROTOCOL_TX = 3;

    private static final int PROTOCOL_T0 = 1;
    private static final int PROTOCOL_T1 = 2;
    private static final int USB_VENDOR_ACS = 0x072F;
    /** ATR of a contactless card without historical bytes (T=0 then T=1 offered, TCK). */
    private static final byte[] ATR = {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};

    public interface OnStateChangeListener {
        void onStateChange(int slotNum, int prevState, int currState);
    }

    private static final List<WeakReference<Reader>> READERS = new ArrayList<>();
    private static byte[] cardUid;

    private final UsbManager usbManager;
    private OnStateChangeListener stateListener;
    private UsbDevice device;
    private int state = CARD_ABSENT;
    private boolean powered;

    public Reader(UsbManager manager) {
        this.usbManager = manager;
        synchronized (READERS) {
            READERS.add(new WeakReference<>(this));
        }
    }

    /**
     * Test hook: puts a card with this UID on the reader (replacing any card there) and reports
     * the state change of every stand-in reader on the main looper.
     */
    public static void presentCard(byte[] uid) {
        if (uid == null) {
            removeCard();
            return;
        }
        for (Reader reader : readers()) {
            synchronized (reader) {
                reader.changeState(CARD_ABSENT);
            }
        }
        synchronized (READERS) {
            cardUid = uid.clone();
        }
        for (Reader reader : readers()) {
            synchronized (reader) {
                reader.changeState(CARD_PRESENT);
            }
        }
    }

    /** Test hook: takes the card away and reports the state change on the main looper. */
    public static void removeCard() {
        synchronized (READERS) {
            cardUid = null;
        }
        for (Reader reader : readers()) {
            synchronized (reader) {
                reader.changeState(CARD_ABSENT);
            }
        }
    }

    public synchronized void setOnStateChangeListener(OnStateChangeListener listener) {
        this.stateListener = listener;
    }

    public boolean isSupported(UsbDevice device) {
        return device != null && device.getVendorId() == USB_VENDOR_ACS;
    }

    public synchronized boolean isOpened() {
        return device != null;
    }

    public synchronized void open(UsbDevice device) {
        if (device == null) {
            throw new IllegalArgumentException("device is null");
        }
        if (!isSupported(device)) {
            throw new IllegalArgumentException("device is not supported");
        }
        this.device = device;
    }

    public synchronized void close() {
        device = null;
        powered = false;
    }

    /** Powers the card in the slot and returns its ATR. */
    public synchronized byte[] power(int slotNum, int action) {
        checkSlot(slotNum);
        if (currentUid() == null) {
            throw new IllegalStateException("no card present");
        }
        powered = true;
        return ATR.clone();
    }

    /** Selects a protocol from the mask and returns the one selected. */
    public synchronized int setProtocol(int slotNum, int preferredProtocols) {
        checkSlot(slotNum);
        if (!powered || currentUid() == null) {
            throw new IllegalStateException("card is not powered");
        }
        if ((preferredProtocols & PROTOCOL_T1) != 0) {
            return PROTOCOL_T1;
        }
        if ((preferredProtocols & PROTOCOL_T0) != 0) {
            return PROTOCOL_T0;
        }
        throw new IllegalArgumentException("no supported protocol requested");
    }

    /** Sends an APDU to the card and returns the length of the response written to recvBuffer. */
    public synchronized int transmit(int slotNum, byte[] sendBuffer, int sendBufferLength, byte[] recvBuffer, int recvBufferLength) {
        checkSlot(slotNum);
        if (sendBuffer == null || recvBuffer == null
                || sendBufferLength < 0 || sendBufferLength > sendBuffer.length
                || recvBufferLength < 0 || recvBufferLength > recvBuffer.length) {
            throw new IllegalArgumentException("invalid buffer or length");
        }
        byte[] uid = currentUid();
        if (uid == null || !powered) {
            throw new IllegalStateException("card is not powered");
        }
        byte[] response = respond(Arrays.copyOf(sendBuffer, sendBufferLength), uid);
        if (response.length > recvBufferLength) {
            throw new IllegalArgumentException("receive buffer too small");
        }
        System.arraycopy(response, 0, recvBuffer, 0, response.length);
        return response.length;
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

    private static void checkSlot(int slotNum) {
        if (slotNum != 0) {
            throw new IllegalArgumentException("the reader has one slot (0)");
        }
    }

    private static byte[] currentUid() {
        synchronized (READERS) {
            return cardUid;
        }
    }

    private static List<Reader> readers() {
        List<Reader> live = new ArrayList<>();
        synchronized (READERS) {
            for (Iterator<WeakReference<Reader>> it = READERS.iterator(); it.hasNext(); ) {
                Reader reader = it.next().get();
                if (reader == null) {
                    it.remove();
                } else {
                    live.add(reader);
                }
            }
        }
        return live;
    }

    /** Caller holds this reader's lock. */
    private void changeState(final int newState) {
        final int previous = state;
        if (previous == newState) {
            return;
        }
        state = newState;
        if (newState == CARD_ABSENT) {
            powered = false;
        }
        final OnStateChangeListener listener = stateListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onStateChange(0, previous, newState);
                }
            });
        }
    }
}
