/*
 * Holds the recorder's identifier, the action type that produced the record, a location, a
 * timestamp and a nullable interval flag.
 */
package de.DORMETRO.erfasstterminal.data;

import android.location.Location;

import java.util.Date;

public class KontrollInfo {

    public String ErfasserIdent;

    public HerkunftTyp Herkunft;
    public Location Ort;
    public Date Zeitpunkt;

    public Boolean ImIntervall;

    public static enum HerkunftTyp
    {
        ANMELDEN,
        ABMELDEN,
        WECHSEL,
        PAUSE,
        FEIERABEND,
        KORREKTUR,
        ARBEITSZEITKALENDER
    }

}
