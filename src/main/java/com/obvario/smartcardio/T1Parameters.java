package com.obvario.smartcardio;

/**
 * T=1 parameters from the first T=1 interface bytes of the ATR, TA3, TB3 and TC3 in the usual
 * layout (ISO 7816-3).
 */
final class T1Parameters
{
    /** IFSC from TA3, 32 when absent. */
    int ifsc = 32;
    /** Bit 1 of TC3: 0 for LRC, 1 for CRC. */
    int checksumType;
    /** High and low half of TB3, 4 and 13 when absent. */
    int bwi = 4;
    int cwi = 13;

    int getIfsc()
    {
        return ifsc;
    }

    int getChecksumType()
    {
        return checksumType;
    }

    int getBwi()
    {
        return bwi;
    }

    int getCwi()
    {
        return cwi;
    }
}
