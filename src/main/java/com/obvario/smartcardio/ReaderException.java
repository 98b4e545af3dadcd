package com.obvario.smartcardio;

/**
 * Base of the failures reported by a Bluetooth terminal. The javax.smartcardio methods wrap it in
 * a CardException.
 */
class ReaderException extends Exception
{
    ReaderException(String message)
    {
        super(message);
    }
}
