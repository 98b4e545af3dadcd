package de.DORMETRO.erfasstterminal.util.Plannings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The working-time calendar of one person: the days that have a time block.
 */
public class AZCalendar {
    public String CalendarIdent;
    public List<Date> BlockDates = new ArrayList<>();
}
