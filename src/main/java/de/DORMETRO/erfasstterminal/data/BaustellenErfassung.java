/*
 * Enumerates four modes, each with a fixed integer code from 0 to 3 returned by value().
 */
package de.DORMETRO.erfasstterminal.data;

public enum BaustellenErfassung {
    Keine(0),
    Standard(1),
    Alle(2),
    Eigene(3);

    private final int value;
    private BaustellenErfassung(int value) {
        this.value = value;
    }
    public int value() {
        return value;
    }
}
