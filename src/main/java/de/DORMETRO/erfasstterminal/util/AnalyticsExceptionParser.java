package de.DORMETRO.erfasstterminal.util;

import android.content.Context;

import com.google.android.gms.analytics.ExceptionParser;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Describes an uncaught exception for the analytics ExceptionReporter: the thread name, the
 * innermost cause with the first stack frame from the app's own code (or the first frame when
 * there is none), then the full stack trace.
 */
public class AnalyticsExceptionParser implements ExceptionParser {

    /** Packages of the app's own code; their frames name the place of the crash. */
    private final List<String> ownPackages = new ArrayList<>();

    /**
     * @param context            the app's package name counts as own code
     * @param additionalPackages further package prefixes that count as own code; may be null
     */
    public AnalyticsExceptionParser(Context context, Collection<String> additionalPackages) {
        String className = AnalyticsExceptionParser.class.getName();
        ownPackages.add(className.substring(0, className.lastIndexOf(".util.") + 1));
        if (context != null && context.getPackageName() != null) {
            ownPackages.add(context.getPackageName() + ".");
        }
        if (additionalPackages != null) {
            for (String pkg : additionalPackages) {
                if (pkg != null && !pkg.isEmpty()) {
                    ownPackages.add(pkg.endsWith(".") ? pkg : pkg + ".");
                }
            }
        }
    }

    @Override
    public String getDescription(String threadName, Throwable throwable) {
        StringBuilder description = new StringBuilder();
        description.append("Thread: ").append(threadName);
        if (throwable == null) {
            return description.toString();
        }

        Throwable cause = rootCause(throwable);
        description.append("; ").append(cause);
        StackTraceElement frame = relevantFrame(cause);
        if (frame != null) {
            description.append(" at ").append(frame);
        }

        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        description.append('\n').append(trace.toString().trim());
        return description.toString();
    }

    private static Throwable rootCause(Throwable throwable) {
        Throwable cause = throwable;
        // The count stops at cause cycles.
        for (int i = 0; i < 100 && cause.getCause() != null && cause.getCause() != cause; i++) {
            cause = cause.getCause();
        }
        return cause;
    }

    private StackTraceElement relevantFrame(Throwable throwable) {
        StackTraceElement[] frames = throwable.getStackTrace();
        if (frames == null || frames.length == 0) {
            return null;
        }
        for (StackTraceElement frame : frames) {
            String frameClass = frame.getClassName();
            for (String pkg : ownPackages) {
                if (frameClass != null && frameClass.startsWith(pkg)) {
                    return frame;
                }
            }
        }
        return frames[0];
    }
}
