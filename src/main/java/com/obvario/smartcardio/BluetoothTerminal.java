package com.obvario.smartcardio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.concurrent.TimeoutException;

import javax.smartcardio.CardException;

/**
 * Base of a reader protocol. It carries out the terminal operations of BluetoothReader2 with the
 * protocol methods of a subclass, and gives the subclass the GATT operations under the names it
 * uses.
 */
abstract class BluetoothTerminal extends BluetoothReader2
{
    /** The terminal's state machine; the same object as stateMachine. */
    final CardStateMachine readerSettings = stateMachine;
    /** The card's ATR data and protocol; the same object as protocol. */
    final ProtocolSelection cardState = protocol;

    BluetoothTerminal(BluetoothTerminalManager manager, BluetoothDevice device)
    {
        super(manager, device);
    }

    abstract int getSlot();

    abstract int getBatteryStatus2(long timeout) throws CardException;

    abstract int selectProtocol(int preferredProtocols, long timeout)
            throws ReaderException, InterruptedException, TimeoutException;

    abstract byte[] transmitApdu(byte[] cmd, int offset, int length, long timeout)
            throws ReaderException, InterruptedException, TimeoutException;

    abstract byte[] transmitControlCommand(int controlCode, byte[] cmd, int offset,
            int length, long timeout) throws ReaderException, InterruptedException,
            TimeoutException;

    abstract void setKey(byte[] key);

    /**
     * Resets the card: 0 only checks the reader and sets a powered card back to present, 1 checks
     * the reader and then powers the card up, 2 only powers it up. Returns the ATR, or null for 0.
     */
    abstract byte[] resetCard(int resetParam, long timeout)
            throws ReaderException, InterruptedException, TimeoutException;

    abstract void onCharacteristicNotified(BluetoothGattCharacteristic characteristic);

    /**
     * Closes the GATT connection.
     */
    void disconnect()
    {
        disconnectGatt();
    }

    @Override
    final int getCardState()
    {
        synchronized (readerSettings)
        {
            return readerSettings.getCardState();
        }
    }

    @Override
    final byte[] doPowerOn(int unit, long timeout) throws ReaderException,
            InterruptedException, TimeoutException
    {
        byte[] atr = resetCard(unit, timeout);
        synchronized (readerSettings)
        {
            // A card that answered is powered. A removal reported meanwhile is kept.
            if (atr != null && readerSettings.getCardState() >= 2)
                readerSettings.setCardState(4);
        }
        return atr;
    }

    @Override
    final byte[] doControl(int ctlCode, byte[] cmd, int offset, int length,
            long timeout) throws ReaderException, InterruptedException,
            TimeoutException
    {
        return transmitControlCommand(ctlCode, cmd, offset, length, timeout);
    }

    @Override
    final byte[] doTransmit(byte[] cmd, int offset, int length, long timeout)
            throws ReaderException, InterruptedException, TimeoutException
    {
        return transmitApdu(cmd, offset, length, timeout);
    }

    @Override
    final int doSelectProtocol(int protocol, long timeout)
            throws ReaderException, InterruptedException, TimeoutException
    {
        return selectProtocol(protocol, timeout);
    }

    @Override
    final void onCharacteristicChanged2(BluetoothGattCharacteristic characteristic)
    {
        onCharacteristicNotified(characteristic);
    }

    final void connect(long timeout) throws ReaderException, InterruptedException,
            TimeoutException
    {
        connectGatt(timeout);
    }

    final void setNotificationEnabled(BluetoothGattCharacteristic characteristic,
            boolean enable, long timeout) throws ReaderException, InterruptedException,
            TimeoutException
    {
        enableNotification(characteristic, enable, timeout);
    }

    final void readCharacteristicValue(BluetoothGattCharacteristic characteristic,
            long timeout) throws ReaderException, InterruptedException, TimeoutException
    {
        readCharacteristic(characteristic, timeout);
    }

    final void writeCharacteristicValue(BluetoothGattCharacteristic characteristic,
            byte[] value, long timeout) throws ReaderException, InterruptedException,
            TimeoutException
    {
        writeChunks(characteristic, value, timeout);
    }

    final byte[] waitForResponse(long timeout) throws ReaderException,
            InterruptedException, TimeoutException
    {
        return readResponse(timeout);
    }

    final void queueResponse(byte[] data)
    {
        enqueueResponse(data);
    }

    /**
     * Connects and authenticates first if needed.
     */
    final void checkState() throws CardException
    {
        ensureInitialized();
    }

    final byte[] reset(int resetParam) throws ReaderException, InterruptedException,
            TimeoutException
    {
        return resetCard(resetParam, getTimeouts().getPowerTimeout());
    }
}
