package com.obvario.smartcardio;

/**
 * Thrown when the terminal and the card share none of the requested protocols.
 */
class ProtocolMismatchException extends ReaderException
{
    ProtocolMismatchException(String message)
    {
        super(message);
    }
}
