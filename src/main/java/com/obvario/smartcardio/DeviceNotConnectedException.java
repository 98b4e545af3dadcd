package com.obvario.smartcardio;

/**
 * Thrown when the reader is not connected.
 */
class DeviceNotConnectedException extends ReaderException
{
    DeviceNotConnectedException(String message)
    {
        super(message);
    }
}
