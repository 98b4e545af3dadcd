package com.obvario.smartcardio;

/**
 * Thrown when the device offers no Bluetooth LE.
 */
class LeUnsupportedException extends ReaderException
{
    LeUnsupportedException(String message)
    {
        super(message);
    }
}
