package com.obvario.smartcardio;

/**
 * Thrown when the mutual authentication with the reader fails.
 */
class AuthenticationException extends ReaderException
{
    AuthenticationException(String message)
    {
        super(message);
    }
}
