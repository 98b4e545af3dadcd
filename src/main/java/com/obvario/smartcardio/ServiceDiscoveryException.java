package com.obvario.smartcardio;

/**
 * Thrown when service discovery cannot be started.
 */
class ServiceDiscoveryException extends ReaderException
{
    ServiceDiscoveryException(String message)
    {
        super(message);
    }
}
