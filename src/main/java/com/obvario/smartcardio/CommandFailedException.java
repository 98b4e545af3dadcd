package com.obvario.smartcardio;

/**
 * Thrown when the reader answers a command with the error bit set. The error code is the first
 * data byte of the answer, or -1 if the answer carries none.
 */
class CommandFailedException extends ReaderException
{
    CommandFailedException(int error)
    {
        super("Command failed with error " + error);
    }
}
