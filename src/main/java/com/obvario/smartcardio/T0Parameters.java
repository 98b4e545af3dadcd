package com.obvario.smartcardio;

/**
 * T=0 parameters from the ATR (ISO 7816-3).
 */
final class T0Parameters
{
    /** WI from TC2, 10 when absent. */
    int waitingInteger = 10;

    int getWaitingInteger()
    {
        return waitingInteger;
    }
}
