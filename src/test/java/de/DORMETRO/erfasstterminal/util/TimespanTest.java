/*
 * Checks Timespan's length in minutes, its overlap with another span and whether it holds a given
 * time, mixing both time formats.
 */
package de.DORMETRO.erfasstterminal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Timespan's rules on times as they come from the database ("HH:mm:ss") and from the server
 * ("HH:mm").
 */
public class TimespanTest {

    private static Timespan span(String begin, String end) {
        return new Timespan(new Time(begin), new Time(end));
    }

    @Test
    public void durationRunsPastMidnightOnce() {
        // The end lies before the begin, so the span runs over midnight: 90 minutes up to 24:00
        // plus 75 after it make 165.
        assertEquals(165, span("22:30", "01:15:00").getDuration());
        assertEquals(510, span("07:30:00", "16:00").getDuration());
        assertEquals(0, span("08:00", "08:00:00").getDuration());
    }

    @Test
    public void touchingSpansDoNotIntersect() {
        // Spans that only share 10:00 do not overlap, but starting at 09:59 gives one minute in
        // common and counts.
        assertFalse(span("08:00", "10:00").intersects(span("10:00:00", "12:00:00")));
        assertTrue(span("08:00", "10:00").intersects(span("09:59", "12:00")));
        // a zero-length span counts only strictly inside the other one
        assertTrue(span("09:00", "09:00").intersects(span("08:00", "10:00")));
        assertFalse(span("08:00", "08:00").intersects(span("08:00", "10:00")));
    }

    @Test
    public void pointInSpanIncludesBothEndsAndCountsSeconds() {
        Timespan morning = span("08:00:00", "12:00:00");
        assertTrue(morning.intersects(new Time(8, 0)));
        assertTrue(morning.intersects(new Time("12:00")));
        // One second past the end already falls outside.
        assertFalse(morning.intersects(new Time("12:00:01")));
    }
}
