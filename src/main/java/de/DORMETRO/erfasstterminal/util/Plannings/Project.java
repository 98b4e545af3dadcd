/*
 * Field holder for a Planning's project; its location is a GeoLatLng with a nullable Double
 * radius.
 */
package de.DORMETRO.erfasstterminal.util.Plannings;

public class Project {
    public String Ident;
    public String Id;
    public String Name;
    public String Color;
    public String Street;
    public String ZipCode;
    public String City;
    public String Information;
    public String Type;
    public String TypeColor;
    public GeoLatLng GeoLatLng;
    public Double GeoRadius;
}
