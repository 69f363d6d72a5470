package com.evtenia.jzos;

/**
 * Thrown by the native library; the message names the item and the reason.
 */
public class ZFileException
    extends java.io.IOException
{
    public ZFileException(String message)
    {
        super(message);
    }
}
