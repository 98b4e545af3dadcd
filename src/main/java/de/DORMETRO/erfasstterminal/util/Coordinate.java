package de.DORMETRO.erfasstterminal.util;

/**
 * A point on the screen, in pixels or in percent of the display.
 */
public class Coordinate {
    public int X;
    public int Y;

    public Coordinate(int x, int y) {
        this.X = x;
        this.Y = y;
    }
}
