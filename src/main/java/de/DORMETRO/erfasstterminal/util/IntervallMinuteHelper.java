/*
 * Maps minutes of one hour to interval positions and back, with an interval length that can be
 * changed.
 */
package de.DORMETRO.erfasstterminal.util;

/**
 * Mapping zwischen Minuten und Intervallblöcken: Block i beginnt bei Minute i * intervall.
 */
public class IntervallMinuteHelper {

    private int intervall;
    private final int minutes;

    public IntervallMinuteHelper(int intervall) {
        minutes = 60; // 60 Minuten
        this.intervall = intervall;
    }
    /**
     * Only exact block starts below 60 match, e.g. with intervall 15, 30 gives 2, while 31 or 60
     * fall back to 0.
     */
    public int getPosition(int minute) {
        for (int i = 0; i < minutes / intervall; i++)
        {
            if (minute == (i * intervall)) return i;
        }
        return 0;
    }

    public int getMinute(int position)
    {
        return position * intervall;
    }

    public void setIntervall(int intervall) {
        this.intervall = intervall;
    }
}
