package com.obvario.smartcardio;

/**
 * Thrown when a GATT operation completes with a status other than GATT_SUCCESS.
 */
class GattStatusException extends ReaderException
{
    GattStatusException(String operation, int status)
    {
        super(operation + " failed with GATT status " + status);
    }
}
