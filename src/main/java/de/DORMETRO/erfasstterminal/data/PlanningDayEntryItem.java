/*
 * Holds one planned entry of a day (project, time, address and display fields) and orders entries
 * for display through compareTo. The address helpers build a "zip city" line and tell whether any
 * location data is present. All fields are public and set by callers.
 */
package de.DORMETRO.erfasstterminal.data;

import android.location.Location;

import java.util.Calendar;
import java.util.Date;

public class PlanningDayEntryItem  implements Comparable<PlanningDayEntryItem> {
    public String ProjectId;
    public String  ProjectName;
    public String  ProjectIdent;
    public Location ProjectLocation;
    public Double ProjectRadius;

    public Calendar Datum;
    public PlanningTimeType TimeType;
    public Date TimeStart;
    public Date TimeEnd;
    public Double TimeValue;

    public String Name;
    public String Color = "#11aaff";
    public String Text;
    public String Ident;
    public String Type;
    public String TypeName;

    public String Street;
    public String City;
    public String ZipCode;
    public String GeoLong;
    public String GeoLat;
    public Integer PersonCount;

    /**
     * Joins zip code and city with one space and leaves out whichever is null or empty: ZipCode
     * "12345" with City "Town" gives "12345 Town", City alone gives "Town", and neither gives
     * null.
     */
    public String getCityString(){
        String retVal = null;
        if(ZipCode != null && !ZipCode.isEmpty())
            retVal = ZipCode;
        if(City != null && !City.isEmpty()){
            if(retVal != null)
                retVal += " ";
            else
                retVal = "";
            retVal += City;
        }
        return retVal;
    }

    public enum PlanningTimeType {
        Without,
        Hours,
        Days,
        TimeSpan
    }

    /**
     * Coordinates count only as a pair, so GeoLat without GeoLong does not make this true.
     */
    public boolean hasAddressDetails() {
        return (Street != null && !Street.isEmpty())
                || (ZipCode != null && !ZipCode.isEmpty())
                || (City != null && !City.isEmpty())
                || (GeoLat != null && !GeoLat.isEmpty()
                && GeoLong != null && !GeoLong.isEmpty());
    }

    /**
     * Sorts Type "F" first, then entries whose TimeType is Without, then by ascending TimeStart
     * when both have one, then Hours or Days before any other time type. Example: a TimeSpan entry
     * with a start time against an Hours entry with no TimeStart skips the time comparison and
     * returns 1, so the Hours entry comes first. Type must be non-null on both sides, or equals
     * throws.
     */
    @Override
    public int compareTo(PlanningDayEntryItem entry) {
        if(Type.equals("F"))
            return entry.Type.equals("F") ? 0 : -1;
        else if(entry.Type.equals("F"))
            return 1;
        else if(Type.equals("B") && Type.equals("E"))
            return -1;
        else if(entry.Type.equals("B") && entry.Type.equals("E"))
            return 1;
        else if(TimeType == PlanningDayEntryItem.PlanningTimeType.Without)
           return entry.TimeType == PlanningDayEntryItem.PlanningTimeType.Without ? 0 : -1;
        else if(entry.TimeType == PlanningDayEntryItem.PlanningTimeType.Without)
            return 1;
        else if (TimeStart != null && entry.TimeStart != null) {
            if (TimeStart.compareTo(entry.TimeStart) < 0)
                return -1;
            else if (TimeStart.compareTo(entry.TimeStart) > 0)
                return 1;
        }

        // Reached when a start time is missing or both start times are equal.
        if(TimeType == PlanningDayEntryItem.PlanningTimeType.Hours || TimeType == PlanningDayEntryItem.PlanningTimeType.Days)
            return (entry.TimeType == PlanningDayEntryItem.PlanningTimeType.Hours || entry.TimeType == PlanningDayEntryItem.PlanningTimeType.Days) ? 0 : -1;
        else if(entry.TimeType == PlanningDayEntryItem.PlanningTimeType.Hours || entry.TimeType == PlanningDayEntryItem.PlanningTimeType.Days)
            return 1;

        return 0;
    }
}
