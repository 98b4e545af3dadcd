package com.obvario.smartcardio;

import android.util.Log;

/**
 * Debug trace of the GATT layer. The calls carry no message, so the trace names the calling
 * method and line. It is written only when the tag is loggable at DEBUG, for example after
 * "adb shell setprop log.tag.SmartCardIO DEBUG".
 */
final class Logger
{
    private static final String TAG = "SmartCardIO";

    private Logger()
    {
    }

    static void d()
    {
        if (Log.isLoggable(TAG, Log.DEBUG))
        {
            StackTraceElement caller = new Throwable().getStackTrace()[1];
            Log.d(TAG, caller.getClassName() + "." + caller.getMethodName() + ":"
                    + caller.getLineNumber());
        }
    }
}
