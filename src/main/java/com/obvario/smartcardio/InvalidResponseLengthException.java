package com.obvario.smartcardio;

/**
 * Thrown when a response from the reader has the wrong length.
 */
class InvalidResponseLengthException extends ReaderException
{
    InvalidResponseLengthException(String message)
    {
        super(message);
    }
}
