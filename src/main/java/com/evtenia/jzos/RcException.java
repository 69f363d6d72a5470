package com.evtenia.jzos;

/**
 * Thrown by the native library; the message names the item and the reason.
 */
public class RcException
    extends Exception
{
    public RcException(String message)
    {
        super(message);
    }
}
