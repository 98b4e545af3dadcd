package com.obvario.smartcardio;

/**
 * The card state of a terminal and the terminal's fixed settings. The states follow PC/SC:
 * 0 unknown, 1 absent, 2 present, 3 swallowed, 4 powered, 5 negotiable and 6 specific. Callers
 * synchronize on this object while they read or change the state.
 */
final class CardStateMachine
{
    private int state;
    /** Protocols the terminal can run, 1 for T=0 and 2 for T=1. */
    private int protocols;
    /** Clock frequencies in kHz. */
    private int defaultClock;
    private int maximumClock;
    /** Data rates in bps. */
    private int dataRate;
    private int maxDataRate;
    private int maxIfsd;

    int getState()
    {
        return state;
    }

    void setState(int state)
    {
        this.state = state;
    }

    /**
     * Same value as getState; the protocol code reads the state under this name.
     */
    int getCardState()
    {
        return state;
    }

    void setCardState(int state)
    {
        this.state = state;
    }

    int getProtocols()
    {
        return protocols;
    }

    void setProtocols(int protocols)
    {
        this.protocols = protocols;
    }

    void setDefaultClock(int defaultClock)
    {
        this.defaultClock = defaultClock;
    }

    void setMaximumClock(int maximumClock)
    {
        this.maximumClock = maximumClock;
    }

    void setDataRate(int dataRate)
    {
        this.dataRate = dataRate;
    }

    void setMaxDataRate(int maxDataRate)
    {
        this.maxDataRate = maxDataRate;
    }

    void setMaxIfsd(int maxIfsd)
    {
        this.maxIfsd = maxIfsd;
    }
}
