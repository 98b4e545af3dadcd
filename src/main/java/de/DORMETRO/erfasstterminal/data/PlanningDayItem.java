/*
 * Groups the planning entries of one calendar day and formats that day as a day-of-month number
 * and a short weekday name in the device locale.
 */
package de.DORMETRO.erfasstterminal.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class PlanningDayItem {
    public Calendar Day;

    public List<PlanningDayEntryItem> Entries;

    public PlanningDayItem(){
        // Both constructors leave Entries as an empty list, never null.
        Entries = new ArrayList<>();
    }
    public PlanningDayItem(Calendar day){
        this();
        Day = day;
    }

    /**
     * Day must be set before calling; "dd" gives two digits, so the 5th comes out as "05".
     */
    public String getDay() {
        return new SimpleDateFormat("dd", Locale.getDefault()).format(Day.getTime());
    }

    public String getDayName() {
        return Day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
    }
}
