/*
 * Implements a javax.smartcardio card terminal over Bluetooth LE by turning Android's asynchronous
 * GATT callbacks into blocking calls with timeouts. For each GATT operation (connect, disconnect,
 * service discovery, characteristic read and write, descriptor write), the caller clears a flag
 * under that operation's own lock, starts the request and waits on a condition, and the matching
 * callback in gattCallback records the status and signals. The public terminal methods first run
 * ensureInitialized, then check the card state machine, then call the abstract do* hooks that a
 * concrete reader implements, passing timeouts from TerminalTimeouts. Notification payloads arrive
 * through the onCharacteristicChanged2 hook, are queued by enqueueResponse and consumed by
 * readResponse. Card insertion and removal reach onCardStateChanged, which wakes
 * waitForCardPresent or waitForCardAbsent and notifies the manager's listener.
 */
package com.obvario.smartcardio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;

abstract class BluetoothReader2 extends CardTerminal
{
    private final BluetoothTerminalManager manager;
    private final BluetoothDevice device;
    /**
     * This class reads and changes the state only inside synchronized (stateMachine) blocks.
     * States 0 and 1 mean no card and 2 or above mean present, and the exception texts call 5
     * negotiable and 6 specific.
     */
    final CardStateMachine stateMachine = new CardStateMachine();
    /**
     * Holds the card's protocol mask and the active protocol, which selectProtocol reads and
     * changes under the stateMachine monitor.
     */
    ProtocolSelection protocol = new ProtocolSelection(stateMachine);
    private TerminalTimeouts timeouts = new TerminalTimeouts();
    /**
     * Cached connection returned by connect; it is dropped by connect when no longer valid and by
     * ensureInitialized when the link is down.
     */
    private CardConnection card;
    /**
     * Volatile because the GATT callback thread writes it while other threads read it without a
     * lock.
     */
    private volatile int connectionState;
    private BluetoothGatt gatt;
    /**
     * Each GATT operation below uses one lock, condition, done flag and usually a status value.
     * The caller clears the flag, starts the request and waits, and the callback sets flag and
     * status, then signals.
     */
    private Lock connectLock = new ReentrantLock();
    private Condition connectCondition = connectLock.newCondition();
    private boolean connected;
    private int connectStatus;
    private Lock disconnectLock = new ReentrantLock();
    private Condition disconnectCondition = disconnectLock.newCondition();
    private boolean disconnected;
    private Lock serviceLock = new ReentrantLock();
    private Condition serviceCondition = serviceLock.newCondition();
    private boolean servicesDiscovered;
    private int serviceStatus;
    /**
     * Set to the characteristic being read so onCharacteristicRead can ignore callbacks for any
     * other characteristic; cleared after the wait.
     */
    private BluetoothGattCharacteristic pendingRead;
    private Lock readLock = new ReentrantLock();
    private Condition readCondition = readLock.newCondition();
    private boolean readDone;
    private int readStatus;
    private BluetoothGattCharacteristic pendingWrite;
    private Lock writeLock = new ReentrantLock();
    private Condition writeCondition = writeLock.newCondition();
    private boolean characteristicWritten;
    private int writeStatus;
    private BluetoothGattDescriptor pendingDescriptor;
    private Lock descriptorLock = new ReentrantLock();
    private Condition descriptorCondition = descriptorLock.newCondition();
    private boolean descriptorWritten;
    private int descriptorStatus;
    private boolean busy;
    /**
     * Read from the manager once at construction and never reassigned, so a listener set on the
     * manager later is not seen by this reader.
     */
    private CardStateListener listener;
    /**
     * Notification payloads waiting for readResponse, guarded by the queue's own monitor rather
     * than by dataLock.
     */
    private final Queue<AesCipher> responses = new LinkedList<AesCipher>();
    private Lock dataLock = new ReentrantLock();
    private Condition dataCondition = dataLock.newCondition();
    /**
     * Set by enqueueResponse to wake a waiting readResponse; it signals that something arrived,
     * not how many items are queued.
     */
    private boolean dataReady;
    private Lock stateLock = new ReentrantLock();
    private Condition stateCondition = stateLock.newCondition();
    /**
     * Cleared at the start of each waitForCard2 round and set by onCardStateChanged on an insert
     * or removal.
     */
    private boolean cardStateChanged;
    /**
     * Snapshots taken by updateState and compared by isCardInserted and isCardRemoved.
     */
    private int previousState;
    private int currentState;
    /**
     * Runs on the Bluetooth stack's callback thread and only records results and signals waiters;
     * the blocking happens in the calling threads.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public final void onConnectionStateChange(
                BluetoothGatt gatt, int status, int newState)
        {
            // Only the connected and disconnected states are handled; any other reported state
            // changes nothing.
            if (newState == BluetoothGatt.STATE_CONNECTED)
            {
                // Updated before signalling, so the state is already current when connectGatt
                // wakes.
                connectionState = BluetoothProfile.STATE_CONNECTED;
                connectLock.lock();
                try
                {
                    connected = true;
                    connectStatus = status;
                    connectCondition.signal();
                }
                finally
                { connectLock.unlock(); }
            }
            else if (newState == BluetoothGatt.STATE_DISCONNECTED)
            {
                // A disconnect the device reports on its own still marks the link down, which
                // makes the next ensureInitialized drop the cached card.
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                disconnectLock.lock();
                try
                {
                    disconnected = true;
                    disconnectCondition.signal();
                }
                finally
                { disconnectLock.unlock(); }
            }
            Integer.valueOf(connectionState);
            Logger.d();
        }

        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            serviceLock.lock();
            try
            {
                // The status is only stored here; discoverServices decides whether it is an error.
                servicesDiscovered = true;
                serviceStatus = status;
                serviceCondition.signal();
            }
            finally
            { serviceLock.unlock(); }
        }

        @Override
        public final void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status)
        {
            readLock.lock();
            try
            {
                // Identity comparison: a late callback for an earlier or different characteristic
                // leaves the current waiter untouched.
                if (characteristic == pendingRead)
                {
                    readDone = true;
                    readStatus = status;
                    readCondition.signal();
                }
            }
            finally
            { readLock.unlock(); }
        }

        @Override
        public final void onCharacteristicWrite(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status)
        {
            writeLock.lock();
            try
            {
                // Same identity check as for reads, so only the write currently awaited is
                // acknowledged.
                if (characteristic == pendingWrite)
                {
                    characteristicWritten = true;
                    writeStatus = status;
                    writeCondition.signal();
                }
            }
            finally
            { writeLock.unlock(); }
        }

        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic)
        {
            // Passed to a package hook so subclasses can handle notifications; the base hook does
            // nothing.
            onCharacteristicChanged2(characteristic);
        }

        @Override
        public final void onDescriptorWrite(BluetoothGatt gatt,
                BluetoothGattDescriptor descriptor, int status)
        {
            descriptorLock.lock();
            try
            {
                // Only the descriptor currently awaited by enableNotification is acknowledged.
                if (descriptor == pendingDescriptor)
                {
                    descriptorWritten = true;
                    descriptorStatus = status;
                    descriptorCondition.signal();
                }
            }
            finally
            { descriptorLock.unlock(); }
        }
    };

    /**
     * The manager supplies the context for connectGatt and the card state listener.
     */
    BluetoothReader2(BluetoothTerminalManager manager, BluetoothDevice device)
    {
        this.manager = manager;
        this.device = device;
        this.listener = manager.getCardStateListener();
    }

    @Override
    public String getName()
    {
        return device.getName();
    }

    /**
     * Returns the existing connection when it is still valid and its protocol fits the request,
     * otherwise creates a new CardConnection. Synchronized so two callers cannot build two
     * connections.
     */
    @Override
    public synchronized Card connect(String protocol) throws CardException
    {
        Card result = null;
        ensureInitialized();

        if (card != null)
        {
            if (card.isValid())
            {
                String mode = card.getProtocol();
                // "*" accepts an existing connection only if it runs T=0 or T=1. For example, an
                // existing T=1 card is returned for "*" and for "t=1", since the comparison
                // ignores case, but a request for "T=0" throws.
                if (protocol.equals("*"))
                {
                    if (mode.equalsIgnoreCase("T=0") ||
                            mode.equalsIgnoreCase("T=1"))
                        result = card;
                    else
                        throw new CardException("Cannot connect using " + protocol
                                + ", connection already established using " + mode);
                }
                else if (protocol.equalsIgnoreCase(mode))
                    result = card;
                else
                    throw new CardException("Cannot connect using " + protocol
                            + ", connection already established using " + mode);
            }
            else
                card = null;
        }

        // Reached with a null card either because none existed or because an invalid one was just
        // discarded.
        if (card == null)
        {
            try
            {
                // CardConnection's constructor can fail. A removed card is mapped to
                // CardNotPresentException, and reader errors, interrupts and timeouts become a
                // generic CardException.
                card = new CardConnection(this, protocol);
                result = card;
            }
            catch (CardRemovedException e)
            {
                throw new CardNotPresentException("No card present", e);
            }
            catch (ReaderException | InterruptedException
                    | TimeoutException e)
            {
                throw new CardException("connect() failed", e);
            }
        }
        return result;
    }

    /**
     * Any state of 2 or above counts as present; ensureInitialized runs first, so an
     * initialization failure surfaces here as CardException.
     */
    @Override
    public boolean isCardPresent() throws CardException
    {
        boolean result = false;
        ensureInitialized();

        synchronized (stateMachine)
        {
            result = (stateMachine.getState() >= 2);
        }
        return result;
    }

    /**
     * Both waits share waitForCard2, where a timeout of 0 waits without limit.
     */
    @Override
    public boolean waitForCardPresent(long timeout) throws CardException
    {
        return waitForCard2(true, timeout);
    }

    @Override
    public boolean waitForCardAbsent(long timeout) throws CardException
    {
        return waitForCard2(false, timeout);
    }

    @Override
    public String toString()
    {
        return "Bluetooth terminal " + device.getName();
    }

    /**
     * Hooks implemented by the concrete reader. The final wrappers below call them with timeouts
     * from TerminalTimeouts after checking the card state.
     */
    abstract int getCardState();

    abstract void initialize(long timeout) throws ReaderException,
            InterruptedException, TimeoutException;

    abstract byte[] doPowerOn(int unit, long timeout) throws ReaderException,
            InterruptedException, TimeoutException;

    abstract byte[] doControl(int ctlCode, byte[] cmd, int offset, int length,
            long timeout) throws ReaderException, InterruptedException,
            TimeoutException;

    abstract byte[] doTransmit(byte[] cmd, int offset, int length, long timeout)
            throws ReaderException, InterruptedException, TimeoutException;

    abstract int doSelectProtocol(int protocol, long timeout)
            throws ReaderException, InterruptedException, TimeoutException;

    /**
     * Defaults for readers that do not override these two methods.
     */
    int getSupportedProtocols(long timeout)
            throws CardException
    {
        return -1;
    }

    int getSlotIndex(long timeout)
            throws CardException
    {
        return 0;
    }

    interface CardStateListener
    {
        /**
         * Called when the state of the card changed.
         */
        void onStateChanged();
    }

    final BluetoothTerminalManager getManager()
    {
        return manager;
    }

    final BluetoothDevice getDevice()
    {
        return device;
    }

    final TerminalTimeouts getTimeouts()
    {
        return timeouts;
    }

    /**
     * Refuses to power on while the state machine reports state 0 or 1. The stateMachine monitor
     * is held only for the check, so doPowerOn runs without it.
     */
    final synchronized byte[] powerOn(int unit) throws ReaderException,
            InterruptedException, TimeoutException
    {
        synchronized (stateMachine)
        {
            if (stateMachine.getState() <= 1)
                throw new CardRemovedException("Card is removed");
        }
        return doPowerOn(unit, timeouts.getPowerTimeout());
    }

    final synchronized int selectProtocol(int protocol) throws
            ReaderException, InterruptedException, TimeoutException
    {
        synchronized (stateMachine)
        {
            // Fast path: in state 6 with an active protocol that overlaps the requested mask, that
            // protocol is returned without a device call. For example, active 2 and requested 3
            // gives 2.
            if (stateMachine.getState() == 6 &&
                    (this.protocol.getActiveProtocol() & protocol) != 0)
                return this.protocol.getActiveProtocol();

            if (stateMachine.getState() <= 1)
                throw new CardRemovedException("Card is removed");

            // The top bit of the requested mask selects settings mode 0, otherwise mode 1, and
            // update() is called after the mode is set.
            if ((protocol & 0x80000000) != 0)
                this.protocol.getSettings().setMode(0);
            else
                this.protocol.getSettings().setMode(1);
            this.protocol.update();

            // After update() the state must be 5 or 6; anything lower is reported as
            // IllegalStateException rather than as a reader error.
            if (stateMachine.getState() < 5)
                throw new IllegalStateException("Current state must be either negotiable or specific: " +
                        stateMachine.getState());
            // With no overlap between the card's and the requested protocols, the state falls back
            // to 5 and the active protocol is cleared before throwing, so a later call starts from
            // state 5.
            if ((this.protocol.getCardProtocols() & protocol) == 0)
            {
                stateMachine.setState(5);
                this.protocol.setActiveProtocol(0);
                throw new ProtocolMismatchException("Preferred protocols does not match with the card");
            }
        }

        // Only reached when the card supports at least one requested protocol; the subclass
        // performs the actual selection.
        return doSelectProtocol(protocol, timeouts.getProtocolTimeout());
    }

    /**
     * Requires state 6 and a non-zero active protocol, so callers must select a protocol first;
     * both failures are IllegalStateException.
     */
    final synchronized byte[] transmitApdu(byte[] cmd, int offset, int length)
            throws ReaderException, InterruptedException, TimeoutException
    {
        synchronized (stateMachine)
        {
            if (stateMachine.getState() != 6)
                throw new IllegalStateException("Current state must be specific: " + stateMachine.getState());
        }

        if (this.protocol.getActiveProtocol() == 0)
            throw new IllegalStateException("Active protocol must be either T=0 or T=1");

        return doTransmit(cmd, offset, length, timeouts.getApduTimeout());
    }

    /**
     * Control commands go to the subclass without any card-state check.
     */
    final synchronized byte[] transmitControl(int ctlCode, byte[] cmd, int offset,
            int length) throws ReaderException, InterruptedException, TimeoutException
    {
        return doControl(ctlCode, cmd, offset, length,
                timeouts.getControlTimeout());
    }

    final synchronized void connectGatt(long timeout) throws ReaderException,
            InterruptedException, TimeoutException
    {
        // Any previous GATT client is closed first, so at most one is open per reader.
        disconnectGatt();
        connectLock.lock();
        try
        {
            connected = false;
            busy = false;
            Logger.d();
            // autoConnect false requests a direct connection, and the result comes back through
            // gattCallback.
            gatt = device.connectGatt(manager.getContext(), false, gattCallback);
            if (gatt == null)
                throw new LeUnsupportedException("Bluetooth LE not supported");
            // A timeout of zero or less waits without limit. Otherwise each await gets the full
            // timeout, and an await that times out ends the loop.
            while (!connected)
            {
                if (timeout <= 0)
                    connectCondition.await();
                else if (!connectCondition.await(timeout,
                        TimeUnit.MILLISECONDS))
                    break;
            }
            // The flag, not the await result, decides success, so a spurious wakeup cannot pass as
            // a connection.
            if (!connected)
                throw new TimeoutException("Operation timed out");
            Integer.valueOf(connectStatus);
            Logger.d();
            connected = false;
        }
        finally
        { connectLock.unlock(); }
    }

    /**
     * With no client it only marks the state disconnected, so it can be called repeatedly.
     */
    synchronized void disconnectGatt()
    {
        if (gatt != null)
        {
            // Skips the disconnect request when the callback already reported one, but still
            // closes the client.
            if (connectionState != BluetoothProfile.STATE_DISCONNECTED)
            {
                disconnectLock.lock();
                try
                {
                    disconnected = false;
                    busy = false;
                    Logger.d();
                    gatt.disconnect();
                    // Waits in steps of 5000 ms until the callback signals. A step that times out
                    // ends the wait, and an interrupt is only logged, so close() still runs
                    // afterwards.
                    while (!disconnected)
                    {
                        if (!disconnectCondition.await(5000,
                                TimeUnit.MILLISECONDS))
                            break;
                    }
                    disconnected = false;
                }
                catch (InterruptedException ignore)
                { Logger.d(); }
                finally
                 {disconnectLock.unlock();}
            }
            gatt.close();
            gatt = null;
        }
        // Set unconditionally so getConnectionState reports disconnected even when the wait timed
        // out or no client existed.
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * Precondition: connectGatt has succeeded, since gatt is used here without a null check.
     */
    final void discoverServices(long timeout) throws ReaderException,
            InterruptedException, TimeoutException
    {
        serviceLock.lock();
        try
        {
            servicesDiscovered = false;
            busy = false;
            Logger.d();
            if (!gatt.discoverServices())
                throw new ServiceDiscoveryException("Service discovery not started");
            while (!servicesDiscovered)
            {
                if (timeout <= 0)
                    serviceCondition.await();
                else if (!serviceCondition.await(timeout,
                        TimeUnit.MILLISECONDS))
                    break;
            }
            if (!servicesDiscovered)
                throw new TimeoutException("Operation timed out");

            Integer.valueOf(serviceStatus);
            Logger.d();
            // A non-success status is raised as GattStatusException; only a successful discovery
            // returns normally.
            if (serviceStatus != BluetoothGatt.GATT_SUCCESS)
                throw new GattStatusException("discoverServices", serviceStatus);
            servicesDiscovered = false;
        }
        finally
        { serviceLock.unlock(); }
    }

    int getConnectionState()
    {
        return connectionState;
    }

    /**
     * Copies the field into a local so a concurrent disconnectGatt that sets it to null cannot
     * strike between the check and the call. Returns null when no client exists.
     */
    final List<BluetoothGattService> getServices()
    {
        BluetoothGatt gatt = this.gatt;
        if (gatt == null)
            return null;
        return gatt.getServices();
    }

    /**
     * Writes the value to the characteristic in packets of at most 20 bytes.
     */
    final void writeChunks(BluetoothGattCharacteristic writeChar, byte[] value,
            long timeout) throws ReaderException, InterruptedException, TimeoutException
    {
        // Packets are at most 20 bytes, so 45 bytes go out as 20, 20 and 5, each acknowledged
        // before the next. An empty array sends nothing.
        int mtu = 20;
        byte[] packet;
        int offset = 0;
        int remain = value.length;
        int length;
        while (remain > 0)
        {
            length = (remain <= mtu) ? remain : mtu;
            packet = new byte[length];
            System.arraycopy(value, offset, packet, 0, length);

            Logger.d();
            // setValue stores the packet in the characteristic object itself, so packets must be
            // written strictly one after another.
            if (!writeChar.setValue(packet))
                throw new CharacteristicValueException("Characteristic failed to set the value");
            // Each packet waits up to 5000 ms for its write acknowledgement.
            writeCharacteristic(writeChar, 5000);

            offset += length;
            remain -= length;
        }
    }

    /**
     * Returns the oldest queued notification payload, waiting for a new one only when the queue is
     * empty.
     */
    final byte[] readResponse(long timeout) throws ReaderException,
            InterruptedException, TimeoutException
    {
        AesCipher response = null;
        byte[] data = null;
        synchronized (responses)
        {
            response = responses.poll();
        }
        // Clearing dataReady while items may remain loses nothing, because the next call polls the
        // queue before it waits.
        if (response != null)
        {
            dataLock.lock();
            try
            {
                dataReady = false;
            }
            finally
            { dataLock.unlock(); }
        }
        if (response == null)
        {
            dataLock.lock();
            try
            {
                busy = false;
                // A timeout of zero or less waits without limit; an expired wait throws
                // TimeoutException.
                while (!dataReady)
                {
                    if (timeout <= 0)
                        dataCondition.await();
                    else if (!dataCondition.await(timeout,
                            TimeUnit.MILLISECONDS))
                        break;
                }
                if (!dataReady)
                    throw new TimeoutException("Operation timed out");
                dataReady = false;
            }
            finally
            { dataLock.unlock(); }
            // The queue can be empty again if clearResponses ran in between, and then null is
            // returned.
            synchronized (responses)
            {
                response = responses.poll();
            }
        }

        if (response != null)
            data = response.getData();

        return data;
    }

    /**
     * Drops queued payloads and the ready flag, so a following readResponse waits for fresh data
     * instead of returning leftovers.
     */
    final void clearResponses()
    {
        synchronized (responses)
        {
            responses.clear();
        }
        dataLock.lock();
        try
        {
            dataReady = false;
        }
        finally
        { dataLock.unlock(); }
    }

    /**
     * Subclasses override this to handle notifications; the base class ignores them.
     */
    void onCharacteristicChanged2(BluetoothGattCharacteristic characteristic)
    {
    }

    /**
     * Blocks until the write callback for this characteristic arrives or the timeout expires, then
     * checks its GATT status.
     */
    private void writeCharacteristic(BluetoothGattCharacteristic characteristic,
            long timeout) throws ReaderException, InterruptedException, TimeoutException
    {
        writeLock.lock();
        try
        {
            characteristicWritten = false;
            busy = false;
            pendingWrite = characteristic;
            Logger.d();
            if (!gatt.writeCharacteristic(characteristic))
            {
                throw new CharacteristicWriteException("Characteristic write not initiated");
            }

            while (!characteristicWritten)
            {
                if (timeout <= 0)
                    writeCondition.await();
                else if (!writeCondition.await(timeout,
                        TimeUnit.MILLISECONDS))
                    break;
            }
            // Cleared before the checks so a callback arriving after a timeout is ignored.
            pendingWrite = null;
            if (!characteristicWritten)
                throw new TimeoutException("Operation timed out");

            if (writeStatus != BluetoothGatt.GATT_SUCCESS)
                throw new GattStatusException("writeCharacteristic", writeStatus);
            characteristicWritten = false;
        }
        finally
        { writeLock.unlock(); }
    }

    /**
     * Blocks until the read callback for this characteristic arrives; the value is then held in
     * the characteristic object.
     */
    final void readCharacteristic(BluetoothGattCharacteristic characteristic,
            long timeout) throws ReaderException, InterruptedException, TimeoutException
    {
        readLock.lock();
        try
        {
            readDone = false;
            busy = false;
            pendingRead = characteristic;
            Logger.d();
            if (!gatt.readCharacteristic(characteristic))
                throw new CharacteristicReadException("Characteristic read not initiated");
            while (!readDone)
            {
                if (timeout <= 0)
                    readCondition.await();
                else if (!readCondition.await(timeout,
                        TimeUnit.MILLISECONDS))
                    break;
            }
            // As with writes, clearing this first makes a late callback a no-op.
            pendingRead = null;
            if (!readDone)
                throw new TimeoutException("Operation timed out");

            if (readStatus != BluetoothGatt.GATT_SUCCESS)
                throw new GattStatusException("readCharacteristic", readStatus);
            readDone = false;
        }
        finally
        { readLock.unlock(); }
    }

    /**
     * Enabling takes two steps: setCharacteristicNotification registers for local callbacks, and
     * writing the standard 0x2902 Client Characteristic Configuration descriptor tells the device
     * to send them.
     */
    final void enableNotification(BluetoothGattCharacteristic characteristic,
            boolean enable, long timeout) throws ReaderException, InterruptedException,
            TimeoutException
    {
        // Precondition: the callback must have reported a connection and a client must exist,
        // otherwise DeviceNotConnectedException.
        if ((connectionState != BluetoothProfile.STATE_CONNECTED) || (gatt == null))
            throw new DeviceNotConnectedException("Device not connected");
        Logger.d();
        if (!gatt.setCharacteristicNotification(characteristic, enable))
            throw new NotificationException("Characteristic failed to set the notification");
        Logger.d();
        BluetoothGattDescriptor descriptor =
            characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

        if (descriptor == null)
            throw new DescriptorNotFoundException("Descriptor not found");

        Logger.d();
        if (!descriptor.setValue((enable) ?
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE))
            throw new DescriptorValueException("Descriptor failed to set the value");

        // The descriptor write follows the same clear, start, wait and check-status pattern as the
        // characteristic operations.
        descriptorLock.lock();
        try
        {
            descriptorWritten = false;
            busy = false;
            pendingDescriptor = descriptor;
            Logger.d();
            if (!gatt.writeDescriptor(descriptor))
                throw new DescriptorWriteException("Descriptor write not initiated");
            while (!descriptorWritten)
            {
                if (timeout <= 0)
                    descriptorCondition.await();
                else if (!descriptorCondition.await(timeout,
                        TimeUnit.MILLISECONDS))
                    break;
            }
            pendingDescriptor = null;
            if (!descriptorWritten)
                throw new TimeoutException("Operation timed out");

            if (descriptorStatus != BluetoothGatt.GATT_SUCCESS)
                throw new GattStatusException("writeDescriptor", descriptorStatus);
            descriptorWritten = false;
        }
        finally
        { descriptorLock.unlock(); }
    }

    void onDataReceived(byte[] data)
    {
    }

    /**
     * Wraps a complete payload and queues it before raising dataReady, so a woken readResponse
     * finds the item in the queue.
     */
    final void enqueueResponse(byte[] data)
    {
        AesCipher chunk = new AesCipher();

        chunk.setData(data);
        synchronized (responses)
        {
            responses.offer(chunk);
        }

        dataLock.lock();
        try
        {
            dataReady = true;
            // signal wakes one waiting reader, matching one queued payload.
            dataCondition.signal();
        }
        finally
        { dataLock.unlock(); }
    }

    /**
     * Computes the XOR checksum of the given range.
     */
    static byte checksum(byte[] data, int offset, int length)
    {
        // For example, {0x01, 0x02, 0x04} gives 0x07, and a length of 0 gives 0.
        byte result = 0;
        for (int i = 0; i < length; i++)
            result ^= data[offset + i];
        return result;
    }

    /**
     * Acts only when the card crosses between absent (0 or 1) and present (2 or above): 1 to 2
     * signals, 2 to 6 does not.
     */
    final void onCardStateChanged(int prevState, int currState)
    {
        if ((prevState > 1 &&
                currState <= 1) ||
                (prevState <= 1 &&
                currState > 1))
        {
            new StringBuilder().append(getName()).append(": ").append(
                    currState <= 1 ? "removed" : "inserted");
            Logger.d();
            stateLock.lock();
            try
            {
                cardStateChanged = true;
                // signalAll because several threads may be waiting in waitForCardPresent or
                // waitForCardAbsent at once.
                stateCondition.signalAll();
            }
            finally
            { stateLock.unlock(); }
            // Copied into a local before the null check and the call.
            CardStateListener listener = this.listener;
            if (listener != null)
                listener.onStateChanged();
        }
    }

    /**
     * Call before isCardInserted or isCardRemoved. It shifts the current snapshot into previous
     * and reads the new state; an initialization failure is only logged and the state is still
     * read.
     */
    final void updateState()
    {
        try
        {
            ensureInitialized();
        }
        catch (CardException e)
        {
            Logger.d();
        }
        previousState = currentState;
        synchronized (stateMachine)
        {
            currentState = stateMachine.getState();
        }
    }

    final boolean isCardInserted()
    {
        return previousState <= 1 &&
                currentState > 1;
    }

    final boolean isCardRemoved()
    {
        return previousState > 1 &&
                currentState <= 1;
    }

    /**
     * Returns true at once if presence already matches. Otherwise it waits for each insert or
     * removal and rechecks, with the timeout applying to each wait rather than in total, and
     * returns false when a wait expires.
     */
    private boolean waitForCard2(boolean present, long timeout) throws CardException
    {
        if (timeout < 0)
            throw new IllegalArgumentException("Timeout must not be negative: " + timeout);

        boolean result = true;
        boolean state = isCardPresent();
        if (present == state)
            return result;
        else
            result = false;

        while ((present != state) && true)
        {
            stateLock.lock();
            try
            {
                // Cleared under the lock before waiting, so only transitions after this point
                // count.
                cardStateChanged = false;
                while (!cardStateChanged)
                {
                    // Here 0 means no limit, as in the smartcardio wait methods; negative values
                    // were rejected above.
                    if (timeout == 0)
                        stateCondition.await();
                    else if (!stateCondition.await(timeout,
                            TimeUnit.MILLISECONDS))
                        break;
                }
                result = cardStateChanged;
                if (!result)
                    break;
                state = isCardPresent();
            }
            catch (InterruptedException e)
            {
                throw new CardException("waitForCard() failed", e);
            }
            finally
            { stateLock.unlock(); }
        }
        return result;
    }

    /**
    * Verifies that the reader is still in the connected state and that
    * initialization is finished. Throws <code>CardException</code> if the
    * reader is disconnected or initialization fails.
    * @throws CardException error initializing the reader
    */
    final synchronized void ensureInitialized()
            throws CardException
    {
        try
        {
            // A disconnected link invalidates the cached card, so the next connect builds a new
            // connection.
            if (getConnectionState() == BluetoothProfile.STATE_DISCONNECTED)
                card = null;
            // Runs on every check; the subclass decides whether any work remains.
            initialize(timeouts.getConnectionTimeout());
        }
        catch (ReaderException | InterruptedException | TimeoutException e)
        {
            // Any failure closes the GATT client, so the next call starts from a fresh connection.
            disconnectGatt();
            throw new CardException("init() failed", e);
        }
    }
}
