package de.DORMETRO.erfasstterminal.util;

/**
 * Gibt an, auf welche Art und zu welchen Zeitpunkt GPS Werte erfasst werden sollen
 *
 */
public enum GPSMode
{
	/**
	 * ordinal() and values() follow this declaration order; moving or inserting a constant changes
	 * the ordinal of those after it.
	 */
	NoGps, //Keine GPS Erfassung durchführen
	GpsWhenAvailable, //GPS Ermittlung starten, wenn ein Fix gefunden wird, Wert eintragen, ansonsten alten Wert stehen lassen
	ForceGps, //GPS Ermittlung starten und erst bei einem Fix weitergehen, wenn nach einem gewissen Zeitintervall kein Fix gefunden wurde, Abbruch der Ermittlung
	ForceGpsWithAccuracy, //GPS Ermittlung starten und erst bei einem Fix weitergehen (mit Prüfung der Genauigkeit), wenn nach einem gewissen Zeitintervall kein Fix gefunden wurde (inkl. der erforderlichen Genauigkeit), Abbruch der Ermittlung
	ForceGpsWithRadius; //GPS Ermittlung starten und erst bei einem Fix weitergehen (mit Prüfung des Radius), wenn nach einem gewissen Zeitintervall kein Fix gefunden wurde, Abbruch der Ermittlung
	
}
