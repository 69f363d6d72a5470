package com.evtenia.jzos;

/**
 * Thrown by the native library; the message names the item and the reason.
 */
public class ErrnoException
    extends Exception
{
    public ErrnoException(String message)
    {
        super(message);
    }
}
