package com.obvario.smartcardio;

/**
 * Thrown when notifications cannot be switched for a characteristic.
 */
class NotificationException extends ReaderException
{
    NotificationException(String message)
    {
        super(message);
    }
}
