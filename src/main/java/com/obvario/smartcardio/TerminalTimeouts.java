package com.obvario.smartcardio;

/**
 * Timeouts in milliseconds for the steps of a terminal. Zero or less waits without limit.
 */
final class TerminalTimeouts
{
    private final long connectionTimeout = 10000;
    private final long powerTimeout = 10000;
    private final long protocolTimeout = 10000;
    private final long apduTimeout = 10000;
    private final long controlTimeout = 10000;

    long getConnectionTimeout()
    {
        return connectionTimeout;
    }

    long getPowerTimeout()
    {
        return powerTimeout;
    }

    long getProtocolTimeout()
    {
        return protocolTimeout;
    }

    long getApduTimeout()
    {
        return apduTimeout;
    }

    long getControlTimeout()
    {
        return controlTimeout;
    }
}
