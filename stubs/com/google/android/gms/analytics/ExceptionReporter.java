// Stand-in for Google Play services analytics (com.google.android.gms.analytics.ExceptionReporter):
// an uncaught-exception handler that sends an exception hit (described by the ExceptionParser)
// to the Tracker and then hands the exception on to the previous handler.
package com.google.android.gms.analytics;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler previous;
    private ExceptionParser parser;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler previous, Context context) {
        this.tracker = tracker;
        this.previous = previous;
    }

    public void setExceptionParser(ExceptionParser parser) {
        this.parser = parser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            String threadName = thread != null ? thread.getName() : null;
            String description;
            if (parser != null) {
                description = parser.getDescription(threadName, throwable);
            } else {
                description = String.valueOf(throwable);
            }
            if (tracker != null) {
                tracker.send(new HitBuilders.ExceptionBuilder().setDescription(description).build());
            }
        } catch (RuntimeException ignored) {
            // Reporting must never hide the original exception.
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
