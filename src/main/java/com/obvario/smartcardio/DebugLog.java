package com.obvario.smartcardio;

import android.util.Log;

/**
 * Debug trace of the reader protocol. The calls carry no message or bytes, so the trace names the
 * calling method and line. It is written only when the tag is loggable at DEBUG, for example
 * after "adb shell setprop log.tag.AcrProtocol DEBUG".
 */
final class DebugLog
{
    private static final String TAG = "AcrProtocol";

    private DebugLog()
    {
    }

    static void print()
    {
        trace();
    }

    static void printBytes()
    {
        trace();
    }

    private static void trace()
    {
        if (Log.isLoggable(TAG, Log.DEBUG))
        {
            // Frame 0 is trace, frame 1 print or printBytes, frame 2 the caller.
            StackTraceElement caller = new Throwable().getStackTrace()[2];
            Log.d(TAG, caller.getMethodName() + ":" + caller.getLineNumber());
        }
    }
}
