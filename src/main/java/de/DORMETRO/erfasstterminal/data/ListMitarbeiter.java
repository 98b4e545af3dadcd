/*
 * Pairs an identifier and a name with a timestamp, and converts the whole to and from an
 * "Ident|Name|millis" string.
 */
package de.DORMETRO.erfasstterminal.data;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class ListMitarbeiter {

    public String Ident;
    public String Name;
    public Calendar Zeitpunkt;

    /**
     * Zeitpunkt must be non-null; it is copied into a fresh Calendar in the default time zone.
     */
    public ListMitarbeiter(String Ident, String Name, Date Zeitpunkt) {
        this.Name = Name;
        this.Ident = Ident;
        Calendar c = Calendar.getInstance();
        c.setTime(Zeitpunkt);
        this.Zeitpunkt = c;
    }

    @Override
    public String toString() {
        return Ident + "|" + Name + "|" + Zeitpunkt.getTimeInMillis();
    }

    /**
     * Pattern.quote is needed because "|" means alternation in a regex. For example, "7|A|1000"
     * gives Ident "7", Name "A" and a time of 1000 ms.
     */
    public static ListMitarbeiter fromString(String str)
    {
        String[] splits = str.split(Pattern.quote("|"));
        Date date = new Date();
        date.setTime(Long.valueOf(splits[2]));
        return new ListMitarbeiter(splits[0], splits[1], date);
    }

    public static String GetIdentFromString(String str)
    {
        String[] splits = str.split(Pattern.quote("|"));
        return splits[0];
    }
}
