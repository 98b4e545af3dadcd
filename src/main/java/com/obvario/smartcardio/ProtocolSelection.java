package com.obvario.smartcardio;

/**
 * What the ATR tells about the card in a terminal, and the protocol chosen for it. Protocols are
 * bit masks, 1 for T=0 and 2 for T=1. The ATR is read as ISO 7816-3 lays it out: TS, T0, then the
 * interface bytes TAi, TBi, TCi and TDi, then the historical bytes.
 */
final class ProtocolSelection
{
    private final CardStateMachine stateMachine;
    private final TransmissionParams settings = new TransmissionParams();
    private T0Parameters t0Parameters = new T0Parameters();
    private T1Parameters t1Parameters = new T1Parameters();
    private byte[] atr;
    private boolean inverseConvention;
    private int guardTime;
    /** Protocols listed in the ATR, or only the one TA2 fixes. */
    private int supportedProtocols;
    /** Protocol fixed by TA2, 0 if the card is negotiable. */
    private int specificProtocol;
    /** Supported protocols that the terminal can also run; set by update. */
    private int cardProtocols;
    private int protocol;
    private int fIndex = 1;
    private int dIndex = 1;

    ProtocolSelection(CardStateMachine stateMachine)
    {
        this.stateMachine = stateMachine;
    }

    /**
     * The protocol in use, or 0 if none is set yet.
     */
    int getActiveProtocol()
    {
        return protocol;
    }

    void setActiveProtocol(int protocol)
    {
        this.protocol = protocol;
    }

    int getProtocol()
    {
        return protocol;
    }

    void setProtocol(int protocol)
    {
        this.protocol = protocol;
    }

    TransmissionParams getSettings()
    {
        return settings;
    }

    TransmissionParams getTransmissionParams()
    {
        return settings;
    }

    int getSupportedProtocols()
    {
        return supportedProtocols;
    }

    int getCardProtocols()
    {
        return cardProtocols;
    }

    void setFIndex(int fIndex)
    {
        this.fIndex = fIndex;
    }

    void setDIndex(int dIndex)
    {
        this.dIndex = dIndex;
    }

    boolean isInverseConvention()
    {
        return inverseConvention;
    }

    /**
     * Extra guard time N from TC1, 0 when absent.
     */
    int getGuardTime()
    {
        return guardTime;
    }

    T0Parameters getT0Parameters()
    {
        return t0Parameters;
    }

    T1Parameters getT1Parameters()
    {
        return t1Parameters;
    }

    /**
     * Forgets the ATR and everything taken from it. The negotiation settings stay.
     */
    void clear()
    {
        atr = null;
        inverseConvention = false;
        guardTime = 0;
        supportedProtocols = 0;
        specificProtocol = 0;
        cardProtocols = 0;
        protocol = 0;
        fIndex = 1;
        dIndex = 1;
        settings.fIndex = 1;
        settings.dIndex = 1;
        t0Parameters = new T0Parameters();
        t1Parameters = new T1Parameters();
    }

    void setAtr(byte[] atr)
    {
        this.atr = atr;
    }

    /**
     * Reads the ATR given to setAtr. Bytes missing at the end count as absent. Without TD1 the
     * card offers T=0 only.
     */
    void parseAtr()
    {
        byte[] atr = this.atr;
        clear();
        this.atr = atr;
        if (atr == null || atr.length < 2)
            return;

        inverseConvention = (atr[0] & 0xFF) == 0x3F;
        int y = (atr[1] & 0xF0) >> 4;
        int offset = 2;
        int protocols = 0;
        // T of the TD byte that introduced the current group, -1 for the global group 1.
        int groupProtocol = -1;
        boolean t1Seen = false;
        for (int i = 1; ; i++)
        {
            int ta = -1;
            int tb = -1;
            int tc = -1;
            int td = -1;
            if ((y & 1) != 0 && offset < atr.length)
                ta = atr[offset++] & 0xFF;
            if ((y & 2) != 0 && offset < atr.length)
                tb = atr[offset++] & 0xFF;
            if ((y & 4) != 0 && offset < atr.length)
                tc = atr[offset++] & 0xFF;
            if ((y & 8) != 0 && offset < atr.length)
                td = atr[offset++] & 0xFF;

            if (i == 1)
            {
                if (ta >= 0)
                {
                    settings.fIndex = ta >> 4;
                    settings.dIndex = ta & 0x0F;
                }
                if (tc >= 0)
                    guardTime = tc;
            }
            else if (i == 2)
            {
                if (ta >= 0)
                    specificProtocol = protocolBit(ta & 0x0F);
                if (tc >= 0)
                    t0Parameters.waitingInteger = tc;
            }
            else if (groupProtocol == 1 && !t1Seen)
            {
                // The first group that TD announces for T=1 holds IFSC, BWI/CWI and the checksum.
                t1Seen = true;
                if (ta >= 0)
                    t1Parameters.ifsc = ta;
                if (tb >= 0)
                {
                    t1Parameters.bwi = tb >> 4;
                    t1Parameters.cwi = tb & 0x0F;
                }
                if (tc >= 0)
                    t1Parameters.checksumType = tc & 1;
            }

            if (td < 0)
                break;
            groupProtocol = td & 0x0F;
            protocols |= protocolBit(groupProtocol);
            y = td >> 4;
        }

        if (protocols == 0)
            protocols = 1;
        supportedProtocols = (specificProtocol != 0) ? specificProtocol : protocols;
    }

    /**
     * Moves a card with an ATR from present or powered on to negotiable, or to specific when TA2
     * fixes the protocol. It also takes over the negotiation mode asked for with setMode. Callers
     * hold the lock of the state machine.
     */
    void update()
    {
        settings.setNegotiationMode(settings.getMode());
        cardProtocols = supportedProtocols & stateMachine.getProtocols();
        if (atr == null || stateMachine.getState() < 2)
            return;
        stateMachine.setState((specificProtocol != 0) ? 6 : 5);
    }

    private static int protocolBit(int t)
    {
        switch (t)
        {
            case 0:
                return 1;
            case 1:
                return 2;
            default:
                return 0;
        }
    }
}
