/*
 * Holds one session with the card in a BluetoothReader2. The constructor turns the protocol string
 * into a bit mask, powers the card with powerOn(1), asks the reader to select a protocol from the
 * mask, and keeps the ATR and the chosen protocol. Channel and control operations first check the
 * disconnected flag, and transmit also checks the reader's state machine, so a card that is no
 * longer powered fails with CardException. The basic channel is the only channel, and disconnect
 * just sets the flag without touching the reader.
 */
package com.obvario.smartcardio;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * A connection to the card in a Bluetooth terminal. Creating it powers the card on and selects the
 * protocol. It stays valid until it is disconnected or the card leaves the powered states, for
 * example when the card is removed.
 */
final class CardConnection extends Card
{
    private final BluetoothReader2 reader;
    private final ATR atr;
    private final String protocol;
    private final CardChannel basicChannel = new BasicChannel();
    /**
     * Volatile so a disconnect on one thread is seen by transmits running on other threads.
     */
    private volatile boolean disconnected;

    /**
     * @param protocol "*" for T=0 or T=1, "T=0" or "T=1"
     */
    CardConnection(BluetoothReader2 reader, String protocol) throws ReaderException,
            InterruptedException, TimeoutException
    {
        int mask;
        // A null protocol fails here with a NullPointerException; "*" sets both bits, giving mask
        // 3.
        if (protocol.equals("*"))
            mask = 3;
        else if (protocol.equalsIgnoreCase("T=0"))
            mask = 1;
        else if (protocol.equalsIgnoreCase("T=1"))
            mask = 2;
        else
            throw new IllegalArgumentException("Unsupported protocol: " + protocol);

        this.reader = reader;
        byte[] atrBytes = reader.powerOn(1);
        if (atrBytes == null)
            throw new CardNotRespondingException("Card is not responding to a reset");
        // The result holds the reader's active protocol bits; for example mask 1 (T=0) with an
        // active value of 2 gives 0 after the AND, so ProtocolMismatchException is thrown.
        int active = reader.selectProtocol(mask);
        if ((active & mask) == 0)
            throw new ProtocolMismatchException("Protocol could not be set");
        this.atr = new ATR(atrBytes);
        // If both bits are set T=1 wins: an active value of 3 yields "T=1".
        this.protocol = ((active & 2) != 0) ? "T=1" : "T=0";
    }

    /**
     * False after disconnect, and once the card is no longer powered, for example after removal.
     */
    boolean isValid()
    {
        if (disconnected)
            return false;
        synchronized (reader.stateMachine)
        {
            // States 4 to 6 (powered, negotiable, specific) count as valid; the lock follows the
            // state machine's rule that readers synchronize on it.
            return reader.stateMachine.getState() >= 4;
        }
    }

    @Override
    public ATR getATR()
    {
        return atr;
    }

    @Override
    public String getProtocol()
    {
        return protocol;
    }

    @Override
    public CardChannel getBasicChannel()
    {
        checkConnected();
        return basicChannel;
    }

    @Override
    public CardChannel openLogicalChannel() throws CardException
    {
        checkConnected();
        // The check runs first, so a disconnected card gets IllegalStateException rather than
        // CardException.
        throw new CardException("Logical channels are not supported");
    }

    /**
     * The terminal serves only this process, so access is always exclusive.
     */
    @Override
    public void beginExclusive() throws CardException
    {
        checkConnected();
    }

    @Override
    public void endExclusive() throws CardException
    {
        checkConnected();
    }

    @Override
    public byte[] transmitControlCommand(int controlCode, byte[] command)
            throws CardException
    {
        checkConnected();
        try
        {
            // A null command fails with NullPointerException at command.length before the reader
            // is called.
            return reader.transmitControl(controlCode, command, 0, command.length);
        }
        catch (ReaderException | InterruptedException | TimeoutException e)
        {
            throw new CardException("transmitControlCommand() failed", e);
        }
    }

    /**
     * Ends this connection. The card stays powered; a reset is done by the next connection.
     */
    @Override
    public void disconnect(boolean reset) throws CardException
    {
        // The reset flag is ignored, and calling this again does nothing new.
        disconnected = true;
    }

    private void checkConnected()
    {
        if (disconnected)
            throw new IllegalStateException("Card has been disconnected");
    }

    private final class BasicChannel extends CardChannel
    {
        @Override
        public Card getCard()
        {
            return CardConnection.this;
        }

        @Override
        public int getChannelNumber()
        {
            checkConnected();
            return 0;
        }

        @Override
        public ResponseAPDU transmit(CommandAPDU command) throws CardException
        {
            checkConnected();
            // A disconnected connection has already thrown IllegalStateException above; a card
            // that is connected but no longer powered fails here with CardException instead.
            if (!isValid())
                throw new CardException("Card has been removed");
            byte[] cmd = command.getBytes();
            byte[] response;
            try
            {
                response = reader.transmitApdu(cmd, 0, cmd.length);
            }
            catch (ReaderException | InterruptedException | TimeoutException
                    | IllegalStateException e)
            {
                // An IllegalStateException from the reader is wrapped as well, so callers only see
                // CardException from a failed exchange.
                throw new CardException("transmit() failed", e);
            }
            // A response APDU holds at least the status word.
            if (response == null || response.length < 2)
                throw new CardException("Invalid response length");
            return new ResponseAPDU(response);
        }

        @Override
        public int transmit(ByteBuffer command, ByteBuffer response) throws CardException
        {
            if (command == response)
                throw new IllegalArgumentException("command and response must not be the same buffer");
            byte[] cmd = new byte[command.remaining()];
            // The command buffer's position moves to its limit here, before sending, so it is
            // consumed even if the response check below then throws.
            command.get(cmd);
            byte[] result = transmit(new CommandAPDU(cmd)).getBytes();
            // For example a 258-byte answer needs at least 258 bytes remaining; the command has
            // already been sent when this check fails.
            if (response.remaining() < result.length)
                throw new IllegalArgumentException("Response buffer too small");
            response.put(result);
            return result.length;
        }

        @Override
        public void close() throws CardException
        {
            // Always throws, on open and disconnected connections alike.
            throw new IllegalStateException("The basic channel cannot be closed");
        }
    }
}
