package com.obvario.smartcardio;

/**
 * Thrown when the reader lacks a characteristic the protocol needs.
 */
class CharacteristicNotFoundException extends ReaderException
{
    CharacteristicNotFoundException(String message)
    {
        super(message);
    }
}
