package com.obvario.smartcardio;

/**
 * Thrown when a characteristic read cannot be started.
 */
class CharacteristicReadException extends ReaderException
{
    CharacteristicReadException(String message)
    {
        super(message);
    }
}
