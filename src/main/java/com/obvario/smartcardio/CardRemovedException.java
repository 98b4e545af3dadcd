package com.obvario.smartcardio;

/**
 * Thrown when the card was removed from the reader.
 */
class CardRemovedException extends ReaderException
{
    CardRemovedException(String message)
    {
        super(message);
    }
}
