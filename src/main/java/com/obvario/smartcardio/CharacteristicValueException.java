package com.obvario.smartcardio;

/**
 * Thrown when a value cannot be set on a characteristic.
 */
class CharacteristicValueException extends ReaderException
{
    CharacteristicValueException(String message)
    {
        super(message);
    }
}
