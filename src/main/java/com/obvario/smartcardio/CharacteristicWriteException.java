package com.obvario.smartcardio;

/**
 * Thrown when a characteristic write cannot be started.
 */
class CharacteristicWriteException extends ReaderException
{
    CharacteristicWriteException(String message)
    {
        super(message);
    }
}
