/*
 * Coordinates held as Long objects, so either one may be null.
 */
package de.DORMETRO.erfasstterminal.util.Plannings;

public class GeoLatLng {
    public Long Latitude;
    public Long Longitude;
}
