/*
 * Lists the recording modes and maps them to and from Rights.Vorgabe, one to one for the five
 * named cases. STEMPELUHR pairs with Standard, PROJEKTZEIT with Baustelle, PERSONALZEIT with
 * Kalender, PROJEKTZEIT_VOR_PERSONALZEIT with BaustelleVorKalender and STUNDENZAHL with Vorgabe.
 * Because of this pairing, a round trip through both methods returns the starting value.
 */
package de.DORMETRO.erfasstterminal.data;

import de.DORMETRO.erfasstterminal.util.Rights;

public enum ErfassungsModus {
    Standard,
    Kalender,
    Baustelle,
    Vorgabe,
    BaustelleVorKalender;

    public static ErfassungsModus fromRights(Rights rights) {
        ErfassungsModus modus;
        // Any other Vorgabe value falls back to Standard. A null Arbeitszeitvorgabe makes the
        // switch throw a NullPointerException.
        switch (rights.Arbeitszeitvorgabe) {
            case STEMPELUHR:
                modus = Standard;
                break;
            case PROJEKTZEIT:
                modus = Baustelle;
                break;
            case PERSONALZEIT:
                modus = Kalender;
                break;
            case PROJEKTZEIT_VOR_PERSONALZEIT:
                modus = BaustelleVorKalender;
                break;
            case STUNDENZAHL:
                modus = Vorgabe;
                break;
            default:
                modus = Standard;
                break;
        }
        return modus;
    }

    /**
     * A null modus also throws in the switch. The default branch cannot be reached for the five
     * constants, but it keeps vorgabe definitely assigned.
     */
    public static Rights.Vorgabe toRights(ErfassungsModus modus) {
        Rights.Vorgabe vorgabe;
        switch (modus) {
            case Standard:
                vorgabe = Rights.Vorgabe.STEMPELUHR;
                break;
            case Baustelle:
                vorgabe = Rights.Vorgabe.PROJEKTZEIT;
                break;
            case Kalender:
                vorgabe = Rights.Vorgabe.PERSONALZEIT;
                break;
            case BaustelleVorKalender:
                vorgabe = Rights.Vorgabe.PROJEKTZEIT_VOR_PERSONALZEIT;
                break;
            case Vorgabe:
                vorgabe = Rights.Vorgabe.STUNDENZAHL;
                break;
            default:
                vorgabe = Rights.Vorgabe.STEMPELUHR;
                break;
        }
        return vorgabe;
    }
}
