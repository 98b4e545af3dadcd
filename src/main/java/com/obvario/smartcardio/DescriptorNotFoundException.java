package com.obvario.smartcardio;

/**
 * Thrown when a characteristic lacks the client configuration descriptor.
 */
class DescriptorNotFoundException extends ReaderException
{
    DescriptorNotFoundException(String message)
    {
        super(message);
    }
}
