package com.obvario.smartcardio;

/**
 * Thrown when a value cannot be set on a descriptor.
 */
class DescriptorValueException extends ReaderException
{
    DescriptorValueException(String message)
    {
        super(message);
    }
}
