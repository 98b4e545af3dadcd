package com.obvario.smartcardio;

/**
 * Thrown when the reader keeps answering with a message of the wrong type.
 */
class UnexpectedMessageException extends ReaderException
{
    UnexpectedMessageException(String message)
    {
        super(message);
    }
}
