/*
 * Base fields of a ticket as shown in a list, with helpers that format the date range, the time
 * range and the last change for display. Two more helpers test whether the last change falls today
 * or yesterday. The nested comparator sorts items newest change first, and both the formatting and
 * the comparator need the relevant Calendar fields to be set.
 */
package de.DORMETRO.erfasstterminal.data;

import android.text.format.DateUtils;

import de.DORMETRO.erfasstterminal.util.Time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;

public class TicketListItem {
	
	public String Ident;
    public String Title;
    public Calendar DateBegin;
    public Calendar DateEnd;
    public Time TimeBegin;
    public Time TimeEnd;
    public Calendar LastChange;
    public TicketStatus Status;
    public String Text;
    public boolean IsDeleted;


    /**
     * A new formatter is created on each call, in the device locale.
     */
    protected final SimpleDateFormat getDateFormat(){
        return new SimpleDateFormat("d. MMM yyyy", Locale.getDefault());
    }
    protected final SimpleDateFormat getDateFormatLastChange(){ return  new SimpleDateFormat("d. MMM yyyy, HH:mm", Locale.getDefault()); }

    /**
     * Calendar.equals compares the exact instant and the calendar settings, so a begin and end on
     * the same day but at different times still give a range.
     */
    public String getDateString(){
        if(DateBegin.equals(DateEnd)){
            return getFormattedDateBegin();
        } else {
            return getFormattedDateBegin() + " - " + getFormattedDateEnd();
        }
    }

    /**
     * Returns null when there is no begin time; an end time alone is not shown.
     */
    public String getTimeString(){
        String time = null;
        if(TimeEnd == null && TimeBegin != null){
            time = getFormattedTimeBegin();
        } else if (TimeEnd != null && TimeBegin != null) {
            time = getFormattedTimeBegin() + " - " + getFormattedTimeEnd();
        }
        return time;
    }

    public String getFormattedLastChange(boolean useLabel){
        return (useLabel ? "Letzte Änderung: " : "") + getDateFormatLastChange().format(LastChange.getTime());
    }

    private String getFormattedDateBegin(){
        return getDateFormat().format(DateBegin.getTime());
    }

    private String getFormattedDateEnd(){
        return getDateFormat().format(DateEnd.getTime());
    }

    /**
     * Keeps the first five characters of the time's text.
     */
    private String getFormattedTimeBegin(){
        return TimeBegin.toString().substring(0,5);
    }

    private String getFormattedTimeEnd(){
        return TimeEnd.toString().substring(0,5);
    }

    public boolean lastChangeWasToday(){
        return DateUtils.isToday(LastChange.getTimeInMillis());
    }

    /**
     * Moves a copy of LastChange forward one day, leaving the field itself unchanged, and asks
     * whether that lands on today.
     */
    public boolean lastChangeWasYesterday(){
        Calendar yesterday = (Calendar)LastChange.clone();
        yesterday.add(Calendar.DATE, 1);
        return DateUtils.isToday(yesterday.getTimeInMillis());
    }

    public static class TicketListItemComparator implements Comparator<TicketListItem> {
        public int compare(TicketListItem left, TicketListItem right) {
            // The arguments are swapped so that a later LastChange sorts first.
            return right.LastChange.compareTo(left.LastChange);
        }
    }
}
