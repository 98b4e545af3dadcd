package de.DORMETRO.erfasstterminal.util;

import android.content.Context;

/**
 * Helper to check whether a certain task is slow and send it to google analytics.
 * The execution is fast if the task is finished before the time has elapsed.
 */
public class GoogleLogStopWatch {

    private Context context;

    private int logAfterMilliSeconds;

    private long startTime;
    private long stopTime;

    private String personIdent;
    private String what;

    /**
     * @param logAfterMilliSeconds after how many milliseconds the process is considered to be slow
     */
    public GoogleLogStopWatch(Context context, int logAfterMilliSeconds, String personIdent, String what)
    {
        this.context = context;
        this.logAfterMilliSeconds = logAfterMilliSeconds;
        this.personIdent = personIdent;
        this.what = what;
    }

    public void Start()
    {
        // Uses wall-clock time, so a clock change between Start and Stop skews the measured
        // duration.
        startTime = System.currentTimeMillis();
    }

    public void Stop()
    {
        // Each call to Stop logs again, measured from the same start time.
        stopTime = System.currentTimeMillis();
        LogWhenNecessary();
    }

    private void LogWhenNecessary()
    {
        if(ShouldLog())
            GoogleLog.send(context, GetLogAction(), GetLogMessage());
    }

    private String GetLogAction()
    {
        return "GoogleLogStopWatch " + (personIdent == null ? "general" : personIdent);
    }


    private String GetLogMessage()
    {
        return GetLogName() + " took " + GetElapsedMilliSeconds() + " Milliseconds";
    }

    private String GetLogName()
    {
        return what == null ? "Task" : what;
    }

    private boolean ShouldLog()
    {
        // The comparison is strict, so a task taking exactly logAfterMilliSeconds is not logged.
        return GetElapsedMilliSeconds() > logAfterMilliSeconds;
    }

    private long GetElapsedMilliSeconds()
    {
        // Unless both Start and Stop have run, the elapsed time counts as 0, so nothing is logged
        // for a non-negative threshold.
        return WasNotExecutedProperly() ? 0 : stopTime - startTime;
    }

    private boolean WasNotExecutedProperly()
    {
        return startTime == 0 || stopTime == 0;
    }
}
