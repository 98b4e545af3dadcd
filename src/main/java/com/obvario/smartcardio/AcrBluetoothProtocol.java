/*
 * Drives a smart-card reader over Bluetooth Low Energy GATT. initialize connects, finds the auth,
 * battery and APDU characteristics, enables notifications, reads a version string to set feature
 * flags, and then runs a two-step challenge exchange that derives cardKey. After that, each reader
 * command passes through sendCommand: it wraps the typed frame (type, little-endian length,
 * payload, checksum), encrypts it once authenticated, writes it and waits for a reply of the
 * expected type. Replies arrive in onCharacteristicNotified, where notify chunks are reassembled,
 * checked and decrypted before queueResponse. Battery and card-status notifications update fields
 * shared under statusLock and readerSettings.
 */
package com.obvario.smartcardio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.smartcardio.CardException;

/**
 * A single-slot terminal whose card operations (reset, protocol selection, APDU and control
 * transfer) each map to one request type byte and one expected reply type byte passed to
 * sendCommand.
 */
final class AcrBluetoothProtocol
        extends BluetoothTerminal {

    private static final UUID AUTH_SERVICE_UUID = UUID.fromString(
            "AE44180A-6E87-DF33-ADB8-51DFD29BE725");

    private static final UUID AUTH_CHARACTERISTIC_UUID = UUID.fromString(
            "AE442A26-6E87-DF33-ADB8-51DFD29BE725");

    private static final UUID BATTERY_SERVICE_UUID = UUID.fromString(
            "AE44180F-6E87-DF33-ADB8-51DFD29BE725");

    private static final UUID BATTERY_CHARACTERISTIC_UUID = UUID.fromString(
            "AE442A19-6E87-DF33-ADB8-51DFD29BE725");

    private static final UUID APDU_SERVICE_UUID = UUID.fromString(
            "AE448001-6E87-DF33-ADB8-51DFD29BE725");

    private static final UUID APDU_NOTIFY_UUID = UUID.fromString(
            "AE448002-6E87-DF33-ADB8-51DFD29BE725");

    private static final UUID APDU_WRITE_UUID = UUID.fromString(
            "AE448003-6E87-DF33-ADB8-51DFD29BE725");

    private static final UUID APDU_STATUS_UUID = UUID.fromString(
            "AE448004-6E87-DF33-ADB8-51DFD29BE725");

    /**
     * Lists only the APDU service, but initialize also needs the auth and battery services and
     * throws if any of the five characteristics is missing.
     */
    final static UUID[] SUPPORTED_SERVICE_UUIDS = {
            APDU_SERVICE_UUID
    };

    /**
     * Set during service discovery in initialize; it is read once there as the version string, and
     * no other method uses it.
     */
    private BluetoothGattCharacteristic authCharacteristic;

    private BluetoothGattCharacteristic batteryCharacteristic;

    /**
     * sendCommand refuses to run while this or notifyCharacteristic is null, so initialize must
     * have completed discovery first.
     */
    private BluetoothGattCharacteristic writeCharacteristic;

    private BluetoothGattCharacteristic notifyCharacteristic;

    /**
     * Carries card insertion and removal events (message 0x50) that onCharacteristicNotified turns
     * into readerSettings card states.
     */
    private BluetoothGattCharacteristic statusCharacteristic;

    /**
     * Set only by parseFirmwareVersion. When true, selectProtocol and resetCard send protocol
     * parameters to the reader; when false, selectProtocol just records the chosen protocol.
     */
    private boolean setParametersSupported;

    /**
     * Set only by parseFirmwareVersion. When true, transmitApdu uses the chunked transmitExtended
     * path instead of a single 0x6F frame.
     */
    private boolean extendedApduSupported;

    /**
     * Written by battery notifications and by getBatteryStatus2 under statusLock. Once known, the
     * cached raw byte is used instead of a characteristic read.
     */
    private boolean batteryStatusKnown;
    private int batteryStatus;
    /**
     * Reassembly state for notify chunks. framesRemaining is 0 when the next chunk must start a
     * new frame, and frameSize is the expected length of the final chunk.
     */
    private ByteArrayOutputStream frameBuffer = new ByteArrayOutputStream();
    private int framesRemaining;
    private int frameSize;
    /**
     * When true, sendCommand encrypts outgoing frames with cardKey and onCharacteristicNotified
     * decrypts 0x22 envelopes. It becomes true only after both authentication steps succeed.
     */
    private boolean authenticated;
    /**
     * Master key used only during authentication in initialize. setKey overwrites it in place, and
     * setKey(null) refills it with these same bytes.
     */
    private byte[] sessionKey = {
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
    };
    /**
     * Session key built in initialize from the first 8 bytes of hostRandom followed by the first 8
     * bytes of hostRandomBytes.
     */
    private byte[] cardKey = new byte[16];
    /**
     * Guards batteryStatus and batteryStatusKnown between the notification callback and
     * getBatteryStatus2.
     */
    private final Object statusLock = new Object();

    AcrBluetoothProtocol(BluetoothTerminalManager terminalManager,
                         BluetoothDevice device) {
        super(terminalManager, device);

        // Bit mask that selectProtocol tests with bits 1 and 2, so both protocol 1 and protocol 2
        // pass the reader check.
        readerSettings.setProtocols(3);
        readerSettings.setCardState(0);
        readerSettings.setDefaultClock(4800);
        readerSettings.setMaximumClock(4800);
        readerSettings.setDataRate(12903);
        readerSettings.setMaxDataRate(600000);
        readerSettings.setMaxIfsd(254);
    }

    @Override
    final int getSlot() {
        return 0;
    }

    /**
     * The first block runs only when the connection state is 0. The authentication block runs
     * whenever authenticated is false, so a connected terminal that lost its session is
     * re-authenticated without reconnecting.
     */
    @Override
    final void initialize(long timeout)
            throws ReaderException, InterruptedException,
            TimeoutException {
        // Clears every piece of per-connection state before reconnecting, so stale frames, battery
        // values or feature flags from an earlier link are not reused.
        if (getConnectionState() == 0) {
            authCharacteristic = null;
            batteryCharacteristic = null;
            writeCharacteristic = null;
            notifyCharacteristic = null;

            frameBuffer.reset();
            framesRemaining = 0;
            frameSize = 0;
            authenticated = false;
            batteryStatus = 0;
            batteryStatusKnown = false;

            setParametersSupported = false;
            extendedApduSupported = false;
            // Card state is also changed from the notification callback, so writes take the
            // readerSettings lock.
            synchronized (readerSettings) {
                readerSettings.setCardState(0);
            }

            connect(timeout);

            discoverServices(timeout);

            List<BluetoothGattService> supportedServices = getServices();

            BluetoothGattCharacteristic batteryCharacteristic;

            // If getServices yields null, nothing is assigned and the null check below throws
            // CharacteristicNotFoundException.
            if (supportedServices != null) {

                for (BluetoothGattService service : supportedServices) {
                    UUID uuid = service.getUuid();

                    if (uuid == null) {
                        continue;
                    }

                    if (uuid.equals(AUTH_SERVICE_UUID)) {
                        authCharacteristic = service.getCharacteristic(
                                AUTH_CHARACTERISTIC_UUID);
                    } else if (uuid.equals(BATTERY_SERVICE_UUID)) {
                        this.batteryCharacteristic = service.getCharacteristic(
                                BATTERY_CHARACTERISTIC_UUID);
                    } else if (uuid.equals(APDU_SERVICE_UUID)) {
                        writeCharacteristic = service.getCharacteristic(
                                APDU_WRITE_UUID);
                        notifyCharacteristic = service.getCharacteristic(
                                APDU_NOTIFY_UUID);
                        statusCharacteristic = service.getCharacteristic(
                                APDU_STATUS_UUID);
                    }
                }
            }

            // All five characteristics are required; a reader lacking any one of them cannot be
            // used.
            if (authCharacteristic == null ||
                this.batteryCharacteristic == null ||
                writeCharacteristic == null ||
                notifyCharacteristic == null ||
                statusCharacteristic == null) {

                throw new CharacteristicNotFoundException("Characteristic not found");
            }

            batteryCharacteristic = this.batteryCharacteristic;
            // Notifications are enabled before any command is sent, because every command reply
            // comes back through the notify characteristic.
            setNotificationEnabled(batteryCharacteristic, true, timeout);

            setNotificationEnabled(notifyCharacteristic, true, timeout);
            setNotificationEnabled(statusCharacteristic, true, timeout);

            String firmwareVersion = "";

            DebugLog.print();
            // The auth characteristic value is decoded as UTF-8 text. A missing or empty value
            // leaves an empty string, which parses as version 0.0 and turns both features off.
            readCharacteristicValue(authCharacteristic, timeout);

            byte[] firmwareVersionBytes = authCharacteristic.getValue();

            if (firmwareVersionBytes != null && firmwareVersionBytes.length > 0) {
                try {
                    firmwareVersion = new String(firmwareVersionBytes, "UTF-8");
                } catch (UnsupportedEncodingException consumed) {
                }
            }

            DebugLog.print();
            parseFirmwareVersion(firmwareVersion);
        }

        // Step one: command 0x70 with no payload must answer 0x20 with at least 20 bytes (3 header
        // bytes, one 16-byte block, checksum).
        if (!authenticated) {
            byte[] masterKey = sessionKey;

            byte[] cardRandom;
            byte[] hostRandom = new byte[16];
            DebugLog.print();
            byte[] response = sendCommand(
                    buildFrame((byte) 0x70, null, 0, 0),
                    (byte) 0x20, timeout
            );
            if (response.length < 20) {
                throw new AuthenticationException("Authentication failed");
            }
            cardRandom = response;
            try {
                // The 16 bytes after the 3-byte header are decrypted with sessionKey into
                // hostRandom.
                AesCipher.decrypt(masterKey, cardRandom, 3, 16, hostRandom, 0);
            } catch (GeneralSecurityException e) {
                DebugLog.print();
                throw new AuthenticationException("Authentication failed");
            }
            // A fresh 16-byte random value is combined with hostRandom into a 32-byte payload (new
            // random first), which is run through AesCipher with sessionKey to form the 0x71
            // request.
            SecureRandom secureRandom = new SecureRandom();
            byte[] hostRandomBytes = new byte[16];

            secureRandom.nextBytes(hostRandomBytes);

            byte[] payload = new byte[hostRandomBytes.length + hostRandom.length];
            byte[] encryptedPayload = new byte[32];
            System.arraycopy(hostRandomBytes, 0, payload, 0, hostRandomBytes.length);
            System.arraycopy(hostRandom, 0, payload, hostRandomBytes.length, hostRandom.length);
            try {
                AesCipher.decrypt(masterKey, payload, 0, payload.length, encryptedPayload, 0);
            } catch (GeneralSecurityException e) {
                DebugLog.print();
                throw new AuthenticationException("Authentication failed");
            }

            // Step two: this frame is still sent unencrypted because authenticated is false. The
            // reply must be 0x21 and again at least 20 bytes.
            cardRandom = sendCommand(
                    buildFrame((byte) 0x71, encryptedPayload, 0, encryptedPayload.length),
                    (byte) 0x21, timeout
            );
            if (cardRandom.length < 20) {
                throw new AuthenticationException("Authentication failed");
            }
            byte[] returnedHostRandom = new byte[16];
            try {
                AesCipher.decrypt(masterKey, cardRandom, 3, 16, returnedHostRandom, 0);
            } catch (GeneralSecurityException e) {
                DebugLog.print();
                throw new AuthenticationException("Authentication failed");
            }
            // The reader must return the host's random value after decryption. A mismatch means
            // the keys differ, so authentication fails and no session key is set.
            if (!Arrays.equals(hostRandomBytes, returnedHostRandom)) {
                throw new AuthenticationException("Authentication failed");

            } else {

                System.arraycopy(hostRandom, 0, cardKey, 0, 8);
                System.arraycopy(hostRandomBytes, 0, cardKey, 8, 8);

                DebugLog.print();
                authenticated = true;
            }

            DebugLog.print();
            // This is the first command sent with authenticated true, so it is encrypted with the
            // new cardKey. Byte 3 of the 0x14 reply reports card presence and is read only if the
            // reply is longer than 4 bytes.
            cardRandom = sendCommand(
                    buildFrame((byte) 0x65, null, 0, 0),
                    (byte) 0x14, timeout
            );

            int cardPresence = 0;
            if (cardRandom.length > 4) {
                cardPresence = cardRandom[3] & 0xFF;
            }

            synchronized (readerSettings) {
                // Presence 1 sets state 1; presence 2 or 3 raises the state to 2 only from 0 or 1,
                // so a higher state such as 6 is kept. Any other value, including a too-short
                // reply, sets state 0.
                switch (cardPresence) {
                    case 1:
                        readerSettings.setCardState(1);
                        break;

                    case 2:
                    case 3:
                        if (readerSettings.getCardState() <= 1) {
                            readerSettings.setCardState(2);
                        }
                        break;

                    default:
                        readerSettings.setCardState(0);
                        break;
                }
            }
        }
    }

    /**
     * Maps the raw battery byte to a level: 0x00 gives 1, 0xFE gives 3, 0xFF gives 4, and any
     * other value gives 2 (for example 0x40 gives 2). Reader, interrupt and timeout failures are
     * wrapped in CardException.
     */
    @Override
    final int getBatteryStatus2(long timeout)
            throws CardException {

        synchronized (this) {

            DebugLog.print();
            checkState();

            int level;
            int batteryStatus_ = 0;
            boolean batteryStatusKnown_ = false;

            // Copies the cached values under the lock so the characteristic read below happens
            // without holding statusLock.
            synchronized (statusLock) {
                batteryStatus_ = this.batteryStatus;
                batteryStatusKnown_ = this.batteryStatusKnown;
            }

            try {

                if (!batteryStatusKnown_) {
                    readCharacteristicValue(batteryCharacteristic, timeout);

                    byte[] responseData = batteryCharacteristic.getValue();
                    if (responseData == null || responseData.length <= 0) {
                        throw new InvalidResponseLengthException("Response length is incorrect");
                    }

                    batteryStatus_ = responseData[0] & 0xFF;

                    // Rechecks under the lock: if a notification stored a value during the read,
                    // that value wins over the one just read.
                    synchronized (statusLock) {
                        if (!this.batteryStatusKnown) {
                            this.batteryStatus = batteryStatus_;
                            this.batteryStatusKnown = true;

                        } else {
                            batteryStatus_ = this.batteryStatus;
                        }
                    }
                }

                switch (batteryStatus_) {
                    case 0x00:
                        level = 1;
                        break;

                    case 0xFF:
                        level = 4;
                        break;

                    case 0xFE:
                        level = 3;
                        break;

                    default:
                        level = 2;
                        break;
                }

            } catch (ReaderException | InterruptedException | TimeoutException e) {
                throw new CardException("getBatteryStatus() failed", e);

            }
            Integer.valueOf(batteryStatus_);
            Integer.valueOf(level);
            DebugLog.print();

            return level;
        }
    }

    /**
     * Disables the three notifications only while the connection state is 2. Each failure is only
     * logged, so super.disconnect always runs.
     */
    @Override
    final void disconnect() {
        synchronized (this) {

            getName();
            DebugLog.print();

            BluetoothGattCharacteristic characteristic;

            if (getConnectionState() == 2) {
                DebugLog.print();
                characteristic = batteryCharacteristic;
                if (characteristic != null) {
                    try {
                        setNotificationEnabled(characteristic, false, 5000L);
                    } catch (ReaderException e) {
                        e.getMessage();
                        DebugLog.print();
                    } catch (InterruptedException |
                             TimeoutException ignored) {
                        DebugLog.print();
                    }
                }

                DebugLog.print();
                characteristic = notifyCharacteristic;
                if (characteristic != null) {
                    try {
                        setNotificationEnabled(characteristic, false,
                                5000L);
                    } catch (ReaderException e) {
                        e.getMessage();
                        DebugLog.print();
                    } catch (InterruptedException |
                             TimeoutException ignored) {
                        DebugLog.print();
                    }
                }

                DebugLog.print();
                characteristic = statusCharacteristic;
                if (characteristic != null) {
                    try {
                        setNotificationEnabled(characteristic, false,
                                5000L);
                    } catch (ReaderException e) {
                        e.getMessage();
                        DebugLog.print();
                    } catch (InterruptedException |
                             TimeoutException ignored) {
                        DebugLog.print();
                    }
                }
            }

            super.disconnect();
        }
    }

    /**
     * Dispatches by object identity against the characteristics stored in initialize. Empty
     * notifications are ignored.
     */
    @Override
    final void onCharacteristicNotified(BluetoothGattCharacteristic characteristic) {
        byte[] responseData = characteristic.getValue();

        if (responseData == null || responseData.length <= 0) {
            return;
        }

        characteristic.getUuid().toString();
        DebugLog.print();
        DebugLog.printBytes();

        // Battery notifications store byte 0 and mark the value as known, so getBatteryStatus2
        // then skips its characteristic read.
        if (characteristic == batteryCharacteristic) {
            Integer.valueOf(responseData[0] & 0xFF);
            DebugLog.print();

            synchronized (statusLock) {
                batteryStatus = responseData[0] & 0xFF;
                batteryStatusKnown = true;
            }
        } else if (characteristic == notifyCharacteristic) {
            byte[] frameData = null;
            // Notify chunks are collected until assembleFrame reports a complete frame. The frame
            // is dropped without being queued if its checksum fails.
            if (assembleFrame(responseData)) {

                frameData = frameBuffer.toByteArray();
                DebugLog.print();
                DebugLog.printBytes();

                if (!verifyChecksum(frameData)) {
                    DebugLog.print();
                    frameData = null;

                } else if (frameData[0] == 0x22) {
                    if (!authenticated) {
                        DebugLog.print();
                        frameData = null;

                    } else {

                        frameData = decryptFrame(frameData);
                        DebugLog.print();
                        DebugLog.printBytes();

                        if (!verifyChecksum(frameData)) {
                            DebugLog.print();
                            frameData = null;
                        }
                    }
                }

                if (frameData != null) {
                    queueResponse(frameData);
                }
            }
        } else if (characteristic == statusCharacteristic) {
            DebugLog.print();
            DebugLog.printBytes();

            // Only 0x50 messages with at least 2 bytes change state. Second byte 0x02 sets state
            // 1, 0x03 raises the state to 2 only from 0 or 1, and 0x04 and other values are only
            // logged.
            if (responseData.length > 1) {
                switch (responseData[0]) {
                    case (byte) 0x50:
                        int previousState;
                        int newState;
                        synchronized (readerSettings) {
                            previousState = readerSettings.getCardState();

                            switch (responseData[1]) {
                                case (byte) 0x02:
                                    readerSettings.setCardState(1);
                                    break;

                                case (byte) 0x03:
                                    if (readerSettings.getCardState() <= 1) {
                                        readerSettings.setCardState(2);
                                    }
                                    break;

                                case (byte) 0x04:
                                    DebugLog.print();
                                    break;

                                default:
                                    DebugLog.print();
                                    break;
                            }

                            newState = readerSettings.getCardState();
                        }

                        // Previous and new states are captured under the lock, but the listener is
                        // called after the lock is released.
                        onCardStateChanged(previousState, newState);
                        break;
                }
            }
        }
    }

    /**
     * Picks protocol 2 over protocol 1 when both are preferred and the card supports both. For
     * example, preferred 3 with a card supporting only 1 selects 1. Returns the protocol stored in
     * cardState, which is 0 after a failed negotiation.
     */
    @Override
    final int selectProtocol(int preferredProtocols,
                             long timeout)
            throws ReaderException, InterruptedException,
            TimeoutException {

        if ((readerSettings.getProtocols() & preferredProtocols) == 0) {
            throw new ProtocolMismatchException("Preferred protocols does not match with the terminal");
        }

        int selectedProtocol;

        if ((preferredProtocols & 2) != 0 &&
                (cardState.getSupportedProtocols() & 2) != 0) {
            selectedProtocol = 2;

        } else if ((preferredProtocols & 1) != 0 &&
                (cardState.getSupportedProtocols() & 1) != 0) {
            selectedProtocol = 1;

        } else {
            throw new ProtocolMismatchException("Preferred protocols does not match with the card");
        }

        if (setParametersSupported) {
            AttemptResult setProtocol = AttemptResult.PENDING;
            TransmissionParams tparams = cardState.getTransmissionParams();

            // Each pass sends the parameters. On failure, if the negotiation mode is not already
            // 0, the loop sets it to 0, calls reset(1) and tries once more; a second failure or a
            // failing reset ends the loop.
            while (setProtocol == AttemptResult.PENDING) {

                if ((selectedProtocol & 2) != 0) {
                    cardState.setProtocol(2);

                } else {
                    cardState.setProtocol(1);
                }

                try {
                    sendProtocolParameters(timeout);
                    setProtocol = AttemptResult.SUCCESS;

                } catch (ReaderException | TimeoutException e) {

                    setProtocol = AttemptResult.FAILURE;
                }

                if (setProtocol == AttemptResult.SUCCESS) {
                    // D and F indexes are copied into cardState only after the reader accepted the
                    // parameters.
                    cardState.setDIndex(tparams.getDIndex());
                    cardState.setFIndex(tparams.getFIndex());
                    break;
                }

                if (tparams.getNegotiationMode() == 0) {
                    break;
                }

                tparams.setNegotiationMode(0);

                try {
                    reset(1);
                    setProtocol = AttemptResult.PENDING;

                } catch (ReaderException | TimeoutException e) {

                    setProtocol = AttemptResult.FAILURE;
                }
            }

            if (setProtocol == AttemptResult.SUCCESS) {
                synchronized (readerSettings) {
                    readerSettings.setCardState(6);
                }
            } else {
                cardState.setProtocol(0);
            }

        } else {
            cardState.setProtocol(selectedProtocol);
            synchronized (readerSettings) {

                readerSettings.setCardState(6);
            }
        }

        return cardState.getProtocol();
    }

    /**
     * Without extended support, the whole APDU goes in one 0x6F frame. The 0x11 reply loses its 3
     * header bytes and its trailing checksum: a 10-byte reply yields the 6 bytes at indexes 3
     * through 8.
     */
    @Override
    final byte[] transmitApdu(byte[] commandBytes,
                              int commandOffset,
                              int commandLength,
                              long timeout)
            throws ReaderException, InterruptedException,
            TimeoutException {
        if (extendedApduSupported) {
            return transmitExtended(commandBytes,
                    commandOffset,
                    commandLength,
                    timeout);

        } else {
            byte[] frame;
            DebugLog.print();
            byte[] frame2 = buildFrame((byte) 0x6F,
                    commandBytes,
                    commandOffset,
                    commandLength);

            byte[] result = sendCommand(frame2,
                    (byte) 0x11,
                    timeout);

            int resultLength = 0;

            // Replies shorter than 4 bytes yield an empty array instead of a negative length.
            if (result.length - 4 >= 0) {
                resultLength = result.length - 4;
            }

            frame = new byte[resultLength];

            if (resultLength > 0) {
                System.arraycopy(result, 3, frame, 0, resultLength);
            }

            return frame;
        }
    }

    @Override
    final byte[] transmitControlCommand(int controlCode,
                                        byte[] commandBytes,
                                        int commandOffset,
                                        int commandLength,
                                        long timeout)
            throws ReaderException, InterruptedException,
            TimeoutException {
        // 3500 is the only control code this terminal accepts; any other value throws before
        // anything is sent.
        if (controlCode != 3500) {
            throw new IllegalArgumentException("Invalid control code: " + controlCode);
        }

        DebugLog.print();
        // Sent as frame type 0x6B, expecting reply type 0x15; the reply is stripped of header and
        // checksum just like in transmitApdu.
        byte[] frame = buildFrame((byte) 0x6B,
                commandBytes,
                commandOffset,
                commandLength);

        byte[] result = sendCommand(frame,
                (byte) 0x15,
                timeout);

        int resultLength = 0;

        if (result.length - 4 >= 0) {
            resultLength = result.length - 4;
        }

        byte[] response = new byte[resultLength];

        if (resultLength > 0) {
            System.arraycopy(result, 3, response, 0, resultLength);
        }

        return response;
    }

    /**
     * Accepts only null or exactly 16 bytes. The key is copied into the existing array, so later
     * changes to the caller's array have no effect. It is used only at the next authentication,
     * since cardKey is derived from it there.
     */
    @Override
    final void setKey(byte[] main_key) {

        if (main_key == null) {
            Arrays.fill(sessionKey, (byte) 0xFF);

        } else if (main_key.length != 16) {
            throw new IllegalArgumentException(
                    "Key length must be 16 bytes");

        } else {
            System.arraycopy(main_key, 0,
                    sessionKey, 0, main_key.length);
        }
    }

    /**
     * Clears cardState first. resetParam 0 sends only a heartbeat and returns null; 1 sends a
     * heartbeat, pauses 10 ms and continues as 2; 2 requests the ATR. Any other value does nothing
     * and returns null.
     */
    @Override
    final byte[] resetCard(int resetParam, long timeout)
            throws ReaderException, InterruptedException,
            TimeoutException {
        cardState.clear();
        byte[] atr = null;

        byte[] frame3;
        byte[] response;

        switch (resetParam) {

            case 0:
                sendHeartbeat(timeout);
                synchronized (readerSettings) {
                    // A heartbeat-only reset lowers any state of 2 or higher, such as 6 after
                    // protocol selection, back to 2.
                    if (readerSettings.getCardState() >= 2) {
                        readerSettings.setCardState(2);
                    }
                }
                break;

            case 1:
                sendHeartbeat(timeout);

                Thread.sleep(10L);

                // No break here.

            case 2:
                DebugLog.print();
                // Command 0x62 expects reply 0x12. The ATR is the reply without its 3 header bytes
                // and checksum, so a 4-byte reply means the card gave no ATR and an exception is
                // thrown.
                frame3 = buildFrame((byte) 0x62, null, 0, 0);

                response = sendCommand(frame3,
                        (byte) 0x12,
                        timeout);
                int atrLength = response.length - 4;
                if (atrLength <= 0) {
                    throw new CardNotRespondingException("Card is not responding to a reset");
                } else {

                    atr = new byte[atrLength];

                    System.arraycopy(response, 3,
                            atr, 0, atrLength);

                    cardState.setAtr(atr.clone());

                    synchronized (readerSettings) {

                        // The ATR is parsed under the readerSettings lock. Parameters are re-sent
                        // only if the reader supports them and a protocol was already selected
                        // (state 6).
                        cardState.parseAtr();

                        if (setParametersSupported &&
                                readerSettings.getCardState() == 6) {

                            sendProtocolParameters(timeout);
                        }
                    }

                }
        }

        return atr;
    }

    /**
     * Rebuilds one response frame from notification chunks of at most 20 bytes. The total frame
     * length is the little-endian length in bytes 1 and 2 plus 3. For example, length 40 gives a
     * 43-byte frame: three chunks, the last of 3 bytes. Length 17 gives exactly 20 bytes, which
     * arrive as a single chunk.
     */
    private boolean assembleFrame(byte[] responseData) {
        byte[] chunk = responseData;
        boolean frameReady = false;

        if (framesRemaining == 0) {
            if (chunk.length <= 2) {
                // No APDU in the response frame.
                return frameReady;
            }

            // Get the payload length (information field).
            int infoFldLen = 0;
            infoFldLen |= (chunk[1] & 0xFF);
            infoFldLen |= (chunk[2] & 0xFF) << 8;

            // Get the frame length.
            int frameLen = infoFldLen + 3;

            // frameSize is the expected length of the last chunk, and framesRemaining is the chunk
            // count rounded up: 43 bytes gives frameSize 3 and 2 + 1 = 3 chunks.
            frameSize = frameLen % 20;
            if (frameSize == 0) {
                frameSize = 20;
            }
            framesRemaining = frameLen / 20;
            if (frameSize != 20) { // The last chunk is not full-sized.
                ++framesRemaining;
            }
            Integer.valueOf(framesRemaining);
            DebugLog.print();
            Integer.valueOf(frameSize);
            DebugLog.print();
            // A chunk arriving while framesRemaining is 0 always starts a new frame, discarding
            // any partial data.
            frameBuffer.reset();


            try {
                frameBuffer.write(chunk);

            } catch (IOException consumed) {
                DebugLog.print();
            }

            if (framesRemaining != 1) {
                if (framesRemaining > 1) {
                    --framesRemaining;
                }

                // Exit the method. Wait for the next chunk.
                return frameReady;
            }

            // Single BLE packet that contains the whole response frame.
            framesRemaining = 0;

        } else {
            // Middle chunks must be exactly 20 bytes. Any other size abandons the frame and resets
            // framesRemaining to 0, so the next chunk is read as a new header.
            if (framesRemaining != 1) {
                if (framesRemaining > 1) {
                    if (chunk.length == 20) {
                        // Continue with the assembly.
                        --framesRemaining;

                        try {
                            frameBuffer.write(chunk);

                        } catch (IOException consumed) {
                            DebugLog.print();
                        }

                        return frameReady;
                    }

                    framesRemaining = 0;
                }

                return frameReady;
            }

            // Last chunk.
            framesRemaining = 0;

            // A last chunk whose size differs from frameSize abandons the frame; framesRemaining
            // was already cleared above.
            if (chunk.length != frameSize) {
                // The length of the last chunk does not match with
                // the length reported by the header.
                return frameReady;
            }

            // Append the last chunk.

            try {
                frameBuffer.write(chunk);

            } catch (IOException consumed) {
                DebugLog.print();
            }
        }

        // The response frame is ready.
        frameReady = true;

        return frameReady;
    }

    /**
     * The ciphertext lies between the 3-byte outer header and the trailing checksum byte, so a
     * 36-byte envelope gives 32 cipher bytes. Anything under one 16-byte block returns null.
     */
    private byte[] decryptFrame(byte[] frameData) {
        int rspFrameLen = frameData.length - 3;
        int decrLen = rspFrameLen - 1;
        int frameLen = decrLen;

        if (frameLen < 16) { // One block.
            return null;
        }

        byte[] plainText = new byte[frameLen];

        try {
            AesCipher.decrypt(cardKey,
                    frameData,
                    3,
                    frameLen,
                    plainText,
                    0);
        } catch (GeneralSecurityException e) {
            DebugLog.print();
            return null;
        }

        // The decrypted bytes hold an inner frame whose own length field, plus 3, gives its real
        // size. The result is trimmed to that size but never grown: an inner length of 5 keeps 8
        // of 32 bytes.
        int actualFrameLen = 0;
        actualFrameLen |= plainText[1] & 0xFF;
        actualFrameLen |= (plainText[2] & 0xFF) << 8;
        actualFrameLen += 3;

        if (actualFrameLen < frameLen) {
            frameLen = actualFrameLen;
        }

        byte[] result = new byte[frameLen];

        System.arraycopy(plainText, 0, result, 0, frameLen);

        return result;
    }

    /**
     * Command 0x63 expecting 0x13. The reply content is discarded, and only failures from
     * sendCommand reach the caller.
     */
    private void sendHeartbeat(long timeout)
            throws ReaderException, InterruptedException,
            TimeoutException {
        DebugLog.print();
        byte[] heartBeatCmd = buildFrame((byte) 0x63, null, 0, 0);

        sendCommand(heartBeatCmd, (byte) 0x13, timeout);
    }

    /**
     * Sends the command in pieces of at most 261 bytes, each prefixed by a code byte: a sole piece
     * gets 0x00, a first piece with more to follow 0x01, middle pieces 0x03, and the last piece
     * 0x02. For example, 600 bytes go as 261 (0x01), 261 (0x03) and 78 (0x02). A zero-length
     * command sends just the code byte 0x00.
     */
    private byte[] transmitExtended(byte[] cmd, int cmdOffset, int apduLen, long timeout)
            throws ReaderException, InterruptedException,
            TimeoutException {
        ApduChunk sendChunk = new ApduChunk();
        ApduChunk recvChunk;

        int remainApduLen = apduLen;
        int sendApduLen = remainApduLen > 261 ?
                261 : remainApduLen;

        sendChunk.data = cmd;
        sendChunk.offset = cmdOffset;
        sendChunk.length = sendApduLen;
        sendChunk.code = (byte) ((sendChunk.length ==
                remainApduLen) ? 0x00 : 0x01);

        recvChunk = exchangeChunk(sendChunk, timeout);

        // Replies to earlier pieces are overwritten, so response collection starts from the reply
        // to the last piece sent.
        remainApduLen -= sendChunk.length;
        while (remainApduLen > 0) {
            sendApduLen = remainApduLen > 261 ?
                    261 : remainApduLen;

            sendChunk.offset = cmdOffset + (apduLen - remainApduLen);
            sendChunk.length = sendApduLen;
            sendChunk.code = (byte) ((sendChunk.length ==
                    remainApduLen) ? 0x02 : 0x03);

            recvChunk = exchangeChunk(sendChunk, timeout);

            remainApduLen -= sendChunk.length;
        }

        // After the command is sent, an empty chunk with code 0x10 requests each further part of
        // the response.
        sendChunk.data = null;
        sendChunk.offset = 0;
        sendChunk.length = 0;
        sendChunk.code = 0x10;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        boolean chaining = true;

        while (chaining) {
            // Append the response data
            if (recvChunk.data != null && recvChunk.length > 0) {
                try {
                    bos.write(recvChunk.data);

                } catch (IOException consumed) {
                    DebugLog.print();
                }
            }

            // More response data follows.
            if (recvChunk.code == 0x01 ||
                    recvChunk.code == 0x03 ||
                    recvChunk.code == 0x10) {
                recvChunk = exchangeChunk(sendChunk, timeout);

            } else {
                chaining = false;
            }
        }
        return bos.toByteArray();
    }

    /**
     * Wraps the code byte and the selected slice of sendChunk.data in a 0x67 frame and expects
     * reply 0x17. In the reply, byte 3 is the chunk code and bytes 4 up to the checksum are data;
     * a reply of 4 bytes or fewer yields code 0 and no data.
     */
    private ApduChunk exchangeChunk(ApduChunk sendChunk, long timeout) throws ReaderException, InterruptedException,
            TimeoutException {

        DebugLog.print();
        byte[] transferApduData = new byte[1 + sendChunk.length];

        transferApduData[0] = sendChunk.code;
        if (sendChunk.data != null && sendChunk.length > 0) {
            System.arraycopy(sendChunk.data, sendChunk.offset,
                    transferApduData, 1, sendChunk.length);
        }

        byte[] transferFrame = buildFrame((byte) 0x67,
                transferApduData,
                0,
                transferApduData.length);

        byte[] response = sendCommand(transferFrame,
                (byte) 0x17,
                timeout);

        ApduChunk recvChunk = new ApduChunk();
        if (response.length > 4) {
            recvChunk.code = response[3];
        }
        recvChunk.length = response.length - 5;

        if (recvChunk.length < 0) {
            recvChunk.length = 0;
        }

        recvChunk.data = new byte[recvChunk.length];

        if (recvChunk.length > 0) {
            System.arraycopy(response, 4, recvChunk.data, 0, recvChunk.length);
        }

        return recvChunk;
    }

    /**
     * Builds a 6-byte parameter block for protocol 1 or an 8-byte block for protocol 2 and sends
     * it as frame 0x61, expecting reply 0x16. Any other protocol, including 0, throws
     * IllegalArgumentException.
     */
    private void sendProtocolParameters(long timeout) throws ReaderException, InterruptedException, TimeoutException {
        byte[] params3 = null;

        DebugLog.print();
        TransmissionParams tparams = cardState.getTransmissionParams();
        int selectedProtocol = cardState.getProtocol();
        switch (selectedProtocol) {
            case 0x01:
                params3 = new byte[6];
                params3[0] = 0x00;
                // F index fills the high nibble and D index the low nibble: F 1 and D 3 give 0x13.
                params3[1] = (byte) (tparams.getFIndex() << 4 | tparams.getDIndex());
                if (cardState.isInverseConvention()) // Conventions
                {
                    params3[2] = 0x02; // Inverse
                } else {
                    params3[2] = 0x00; // Direct
                }
                params3[3] = (byte) (cardState.getGuardTime());
                params3[4] = (byte) (cardState.getT0Parameters().getWaitingInteger()); // WI
                params3[5] = 0x00;
                break;

            case 0x02:
                T1Parameters t1params = cardState.getT1Parameters();
                int bwi = t1params.getIfsc();
                int cwi = t1params.getIfsc();
                int cwi2 = 0;
                int cwi3 = 0;
                params3 = new byte[8];
                params3[0] = 0x01;
                params3[1] = (byte) (tparams.getFIndex() << 4 | tparams.getDIndex());
                if (cardState.isInverseConvention()) // Conventions
                {
                    params3[2] = 0x12; // Inverse
                } else {
                    params3[2] = 0x10; // Direct
                }
                // For protocol 2, the convention byte (0x10 or 0x12) is ORed with a non-zero
                // checksum type before being stored back in byte 2.
                cwi2 = 0 | params3[2];
                cwi3 = cwi2;
                if (t1params.getChecksumType() != 0) {

                    cwi3 = cwi2 | t1params.getChecksumType();
                }
                params3[2] = (byte) cwi3;

                params3[3] = (byte) cardState.getGuardTime();
                params3[4] = (byte) (t1params.getBwi() << 4 | t1params.getCwi());
                params3[5] = 0x00;

                // 0x00 or 0xFF is replaced by 0x20.
                if (bwi == 0 || bwi == 0xFF) {
                    cwi = 0x20;
                }
                params3[6] = (byte) cwi;

                params3[7] = 0x00;
                break;

            default:
                throw new IllegalArgumentException("Invalid selected protocol");
        }
        byte[] transferFrame = buildFrame((byte) 0x61,
                params3,
                0,
                params3.length);

        sendCommand(transferFrame,
                (byte) 0x16,
                timeout);
    }

    /**
     * Requires connection state 2 and the write and notify characteristics. The write always uses
     * a fixed 5000 ms timeout, while the caller's timeout governs each wait for a reply. The
     * returned frame still has its header and checksum.
     */
    private byte[] sendCommand(byte[] frame, byte expectedRspType, long timeout) throws ReaderException, InterruptedException, TimeoutException {
        int retriesRemaining;
        boolean responseValid;
        long nextTimeout;
        byte responseType;
        byte[] frame2;
        byte[] response;
        if (getConnectionState() != 2) {
            throw new DeviceNotConnectedException("Device not connected");
        }
        if (writeCharacteristic == null ||
                notifyCharacteristic == null) {
            throw new CharacteristicNotFoundException("Characteristic not found");
        } else {
            // Once authenticated, the whole plain frame is encrypted with cardKey and sent inside
            // a 0x72 frame.
            if (authenticated) {
                byte[] payload2 = null;
                try {
                    payload2 = AesCipher.encrypt(cardKey,
                            frame);
                } catch (GeneralSecurityException e) {
                    DebugLog.print();
                    throw new AuthenticationException("Authentication failed");
                }
                frame2 = buildFrame((byte) 0x72,
                        payload2,
                        0,
                        (payload2 == null) ? 0 : payload2.length);
            } else {
                frame2 = frame;
            }
            // Pending replies are cleared before writing so that a reply to an earlier command is
            // not taken as this one's.
            clearResponses();

            writeCharacteristicValue(writeCharacteristic,
                    frame2,
                    5000L);
            retriesRemaining = 10;
            response = null;
            nextTimeout = timeout;
            responseValid = false;
            while (!responseValid) {
                response = waitForResponse(nextTimeout);
                // A null from waitForResponse restarts the wait with the base timeout and does not
                // use up a retry.
                if (response == null) {
                    nextTimeout = timeout;
                } else {
                    // The top bit of the type byte is an error flag, so types are compared on the
                    // low 7 bits.
                    responseType = (byte) (response[0] & 0x7F);
                    if (responseType != expectedRspType) {
                        // Type 0x18 with more than 5 bytes stretches the next wait by byte 4: a
                        // value of 3 with a 2000 ms timeout waits 6000 ms. It does not count
                        // against the 10 retries.
                        if (responseType == 0x18 &&
                                response.length > 5) {
                            long timeout2 = response[4] & 0xFF;
                            if (timeout2 > 0) {
                                nextTimeout = timeout2 * timeout;
                            } else {
                                nextTimeout = timeout;
                            }
                            Long.valueOf(nextTimeout);
                            DebugLog.print();
                        } else {
                            // Any other unexpected type uses up one retry; after the tenth,
                            // UnexpectedMessageException is thrown.
                            --retriesRemaining;
                            if (retriesRemaining <= 0) {
                                StringBuilder append = new StringBuilder().append("Unexpected message type: ")
                                        .append((int) responseType);
                                append.append(" (").append((int) expectedRspType).append(")");
                                throw new UnexpectedMessageException(append.toString());
                            }
                            nextTimeout = timeout;
                        }
                    } else {
                        boolean errorBit = (response[0] & 0x80) != 0;
                        if (!errorBit) {
                            nextTimeout = timeout;
                            responseValid = true;
                        } else {
                            // With the error bit set on the expected type, byte 3 is the error
                            // code if the reply is longer than 4 bytes, otherwise -1.
                            int error = -1;
                            if (response.length > 4) {
                                error = response[3] & 0xFF;
                            }


                            throw new CommandFailedException(error);
                        }
                    }
                }
            }
            return response;
        }
    }

    /**
     * Frame layout: type byte, 2-byte little-endian length, payload, then a checksum over all
     * earlier bytes. The length counts the payload plus the checksum, so a 5-byte payload gives
     * length 6 and a 9-byte frame. A null or empty payload gives a 4-byte frame with length 1.
     */
    private static byte[] buildFrame(byte type,
                                     byte[] payload,
                                     int offset,
                                     int length) {

        int dataLength;
        int frameLength;

        if (payload == null || length <= 0) {
            dataLength = 1;
            frameLength = 4;

        } else {
            dataLength = length + 1;
            frameLength = length + 4;
        }

        byte[] frame = new byte[frameLength];

        frame[0] = type;
        frame[1] = (byte) (dataLength);
        frame[2] = (byte) (dataLength >> 8);

        if (payload != null && length > 0) {
            System.arraycopy(payload,
                    offset,
                    frame,
                    3,
                    length);
        }

        byte checksum = checksum(frame, 0, frameLength - 1);
        frame[frameLength - 1] = checksum;

        DebugLog.print();
        DebugLog.printBytes();

        return frame;
    }

    /**
     * Fails on null or frames shorter than the 4-byte minimum; otherwise recomputes the checksum
     * over all bytes but the last.
     */
    private static boolean verifyChecksum(byte[] frame) {
        boolean verified = false;

        if (frame != null && frame.length >= 4) {
            byte checksum = checksum(frame, 0, frame.length - 1);
            if (checksum == frame[frame.length - 1]) {
                verified = true;
            }
        }

        return verified;
    }

    /**
     * Gathers the digits of the first two dot-separated fields, skips other characters and ignores
     * everything after the second dot. For example, "2.12.3" gives 2.12 and "v1.5" gives 1.5. A
     * digit run too long for an int makes Integer.parseInt throw NumberFormatException.
     */
    private void parseFirmwareVersion(String firmwareVersion) {
        int major;
        int minor;
        String versionString = firmwareVersion;

        DebugLog.print();

        // "X.Y..." where X is the major number and Y is the minor number.

        String[] fields = {"", ""};
        int fldInd = 0;
        for (int i = 0; i < versionString.length(); ++i) {
            char ch = versionString.charAt(i);

            if (fldInd < 2) {
                if (ch == '.') {
                    ++fldInd;

                } else if (ch >= '0' && ch <= '9') {
                    fields[fldInd] += ch;
                }
            }
        }
        major = fields[0].isEmpty() ? 0 : Integer.parseInt(fields[0]);
        minor = fields[1].isEmpty() ? 0 : Integer.parseInt(fields[1]);

        new StringBuilder("Major: ").append(major);
        DebugLog.print();
        new StringBuilder("Minor: ").append(minor);
        DebugLog.print();

        // The supported features depend on the firmware version.

        this.setParametersSupported = false;
        this.extendedApduSupported = false;

        // Feature table: 1.12–1.19, 2.2–2.9 and 6.0 enable parameters only; 3.2–3.9 enables
        // extended APDUs only; 1.20+, 2.10+, 3.10+ and 6.1+ enable both. Lower minors and major 0
        // enable none, and any other major, such as 4 or 7, enables both.
        switch (major) {
            case 0:
                this.setParametersSupported = false;
                this.extendedApduSupported = false;
                break;

            case 1:
                if (minor < 20) {
                    if (minor >= 12) {
                        this.setParametersSupported = true;
                    }

                } else {
                    this.setParametersSupported = true;
                    this.extendedApduSupported = true;
                }
                break;

            case 2:
                if (minor < 10) {
                    if (minor >= 2) {
                        this.setParametersSupported = true;
                    }

                } else {
                    this.setParametersSupported = true;
                    this.extendedApduSupported = true;
                }
                break;

            case 3:
                if (minor < 10) {
                    if (minor >= 2) {
                        this.extendedApduSupported = true;
                    }

                } else {
                    this.setParametersSupported = true;
                    this.extendedApduSupported = true;
                }
                break;

            case 6:
                if (minor <= 0) {
                    if (minor >= 0) {
                        this.setParametersSupported = true;
                    }

                } else {
                    this.setParametersSupported = true;
                    this.extendedApduSupported = true;
                }
                break;

            default:
                this.setParametersSupported = true;
                this.extendedApduSupported = true;
                break;
        }

        new StringBuilder("mSetParametersSupported: ").append(this.setParametersSupported);
        DebugLog.print();
        new StringBuilder("mExtendedApduSupported: ").append(this.extendedApduSupported);
        DebugLog.print();
    }

    /**
     * PENDING keeps the negotiation loop in selectProtocol running; SUCCESS and FAILURE end it.
     */
    enum AttemptResult {
        SUCCESS,
        FAILURE,
        PENDING
    }

    /**
     * Outgoing chunks point into the caller's array through offset and length. Incoming chunks own
     * a new data array starting at offset 0.
     */
    final class ApduChunk {
        private byte code;
        private byte[] data;
        private int offset;
        private int length;

        private ApduChunk() {
        }
    }
}
