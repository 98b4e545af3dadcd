package com.obvario.smartcardio;

/**
 * Thrown when a descriptor write cannot be started.
 */
class DescriptorWriteException extends ReaderException
{
    DescriptorWriteException(String message)
    {
        super(message);
    }
}
