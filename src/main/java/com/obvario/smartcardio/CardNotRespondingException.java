package com.obvario.smartcardio;

/**
 * Thrown when the card gives no answer to reset.
 */
class CardNotRespondingException extends ReaderException
{
    CardNotRespondingException(String message)
    {
        super(message);
    }
}
