/*
 * Watches touches for a secret tap pattern. Each ACTION_DOWN is converted to percent-of-screen
 * coordinates and tested against the next rectangle of the pattern loaded from CustomSettings.
 * Hitting all rectangles in order opens the Einstellungen activity. A miss resets progress, and a
 * timer started on the first hit also resets it after 60 seconds, so currentPosition is shared
 * between the touch thread and the timer thread.
 */
package de.DORMETRO.erfasstterminal.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import de.DORMETRO.erfasstterminal.Einstellungen;

import java.util.Timer;
import java.util.TimerTask;

public class PositionListener implements View.OnTouchListener {

    private Rect[] muster = null; //In Prozent
    /**
     * Index of the rectangle the next tap must hit, from 0 up to muster.length - 1.
     */
    private int currentPosition = 0;
    private Context c;
    Timer touchTimer;

    public PositionListener(Context c) {
        this.c = c;
        if(c != null){
            muster = CustomSettings.getSecretMenuCode(c);
        }
    }

    //Code neu aus den Einstellungen laden
    public void update() {
            // Leaves currentPosition as it is, so a sequence already in progress continues against
            // the new pattern.
            muster = CustomSettings.getSecretMenuCode(c);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the down event of a touch counts as one step. For example, x = 540 on a
        // 1080 px wide display becomes 50.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        Coordinate mt = pixelToPercent(new Coordinate((int) event.getX(), (int) event.getY()));
        if (muster[currentPosition].contains(mt.X, mt.Y)) {
            // The first hit opens a 60000 ms window; any earlier timer is cancelled so that only
            // one window is ever pending.
            if (currentPosition == 0) {
                if (touchTimer != null)
                    touchTimer.cancel();
                touchTimer = new Timer();
                touchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's own thread and drops any progress left when the
                        // window expires.
                        currentPosition = 0;
                    }
                }, 60000);
            }
            currentPosition = currentPosition + 1;
            // With a three-rectangle pattern, the third hit makes currentPosition 3, which equals
            // the length, so progress resets and the settings screen opens.
            if (currentPosition == muster.length) {
                currentPosition = 0;
                touchTimer.cancel();
                Intent intent = new Intent(c, Einstellungen.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(intent);
            }
        } else {
            // A miss restarts the sequence, and the missed tap is not itself rechecked as a new
            // first hit.
            currentPosition = 0;
            if (touchTimer != null)
                touchTimer.cancel();
        }
        // Returning false leaves the touch unconsumed, so the view still handles it normally.
        return false;
    }


    /**
     * Scales pixels by the default display size and truncates, so y = 1919 on a 1920 px tall
     * display gives 99.
     */
    private Coordinate pixelToPercent(Coordinate c) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        Display dis = ((WindowManager) this.c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        dis.getMetrics(displaymetrics);
        Coordinate display = new Coordinate(displaymetrics.widthPixels, displaymetrics.heightPixels);
        double prozentX = ((double) c.X / display.X) * 100;
        double prozentY = ((double) c.Y / display.Y) * 100;
        return new Coordinate((int) prozentX, (int) prozentY);
    }
}
