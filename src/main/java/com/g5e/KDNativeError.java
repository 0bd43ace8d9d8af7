package com.g5e;

/** An error that goes back to the engine with its KD error code. */
public class KDNativeError extends RuntimeException
{
    public final int m_Error;

    public KDNativeError(int error)
    {
        super("KD error " + error);
        // Callers read the code from m_Error; the message only repeats it for logs.
        m_Error = error;
    }
}
