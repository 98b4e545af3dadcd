package com.obvario.smartcardio;

/**
 * The rate adjustment to ask for when a protocol is set. Negotiation mode 1 proposes the F and D
 * indexes of TA1, mode 0 keeps the default F = 372 and D = 1 (indexes 1 and 1).
 */
final class TransmissionParams
{
    /** F and D indexes from TA1; 1 and 1 when the ATR has no TA1. */
    int fIndex = 1;
    int dIndex = 1;
    /** The mode asked for by the connect call. */
    private int mode = 1;
    /** The mode in use; the protocol code drops it to 0 when negotiation fails. */
    private int negotiationMode = 1;

    /**
     * Sets the mode asked for. It takes effect with the next ProtocolSelection.update().
     */
    void setMode(int mode)
    {
        this.mode = mode;
    }

    int getMode()
    {
        return mode;
    }

    int getNegotiationMode()
    {
        return negotiationMode;
    }

    void setNegotiationMode(int negotiationMode)
    {
        this.negotiationMode = negotiationMode;
    }

    int getFIndex()
    {
        return (negotiationMode != 0) ? fIndex : 1;
    }

    int getDIndex()
    {
        return (negotiationMode != 0) ? dIndex : 1;
    }
}
