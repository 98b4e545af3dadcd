/*
 * Turns smartcard reader state callbacks into a single boolean. changed(true) fires only when a
 * slot goes from card absent to card present; every other transition, on any slot, fires
 * changed(false), and nothing fires when no callback was given.
 */
package de.DORMETRO.erfasstterminal.util;

import android.content.Context;

import com.obvario.smartcard.Reader;

public class ReaderStateChangeListener implements Reader.OnStateChangeListener {

    private Reader reader;
    private Context context;
    private onStateChange onChange;

    public ReaderStateChangeListener(Reader reader,Context c,onStateChange l){
        this.reader = reader;
        this.context = c;
        this.onChange = l;
    }

    @Override
    public void onStateChange(int slot, int previousState, int currentState) {
        if (onChange != null){
            onChange.changed(previousState == Reader.CARD_ABSENT && currentState == Reader.CARD_PRESENT);
        }
    }

    /**
     * Callback receiving true only for a card being inserted.
     */
    public interface onStateChange{
        void changed(boolean active);
    }
}
