/*
 * Represents one recorded working period, with "HH:mm" start and end strings and site, activity
 * and area details. The constructor derives the duration in milliseconds, moving the end into the
 * next day when it falls before the start. It also sets Heute when the given "yyyy-MM-dd" date
 * matches today's calendar day. isEqual compares two entries field by field, and the getters turn
 * the time strings into Time values.
 */
package de.DORMETRO.erfasstterminal.data;

import de.DORMETRO.erfasstterminal.util.Time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Arbeitszeit {

    public String Beginn;
    public String Ende;
    public String Baustelle;
    public String Taetigkeit;
    public String Baubereich;
    public String Bauteil;
    public boolean Folgetag;
    public String Text;
    public Long Arbeitsdauer;
    public boolean Heute;

    public Long rowid;

    public Arbeitszeit(String Beginn, String Ende, String Baustelle, String Taetigkeit, String Baubereich, String Bauteil, String datum, boolean Folgetag, String Text, Long rowid) {
        this.Beginn = Beginn;
        this.Ende = Ende;
        this.Baustelle = Baustelle;
        this.Taetigkeit = Taetigkeit;
        this.Baubereich = Baubereich;
        this.Bauteil = Bauteil;
        this.Folgetag = Folgetag;
        this.Text = Text;
        this.rowid = rowid;
        Date start = null;
        Date end = null;
        // An entry with no end yet gets a null duration.
        if (Ende == null) {
            this.Arbeitsdauer = null;
        } else {
            // Both strings parse onto the same default date, so only hours and minutes differ. For
            // example, "22:00" to "02:00" yields an end earlier than the start.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            try {
                start = sdf.parse(this.Beginn);
                end = sdf.parse(this.Ende);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Ende vor Beginn: Arbeitszeit geht über Mitternacht
            if (end.getTime() < start.getTime()) {
                // Moves the end onto the following day. In the example above, the duration becomes
                // 4 hours, or 14,400,000 ms.
                end.setDate(start.getDate() + 1);
            }

            // The duration is in milliseconds, e.g. "08:00" to "12:30" gives 16,200,000.
            this.Arbeitsdauer = end.getTime() - start.getTime();
        }
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date now = new Date();
        // If datum cannot be parsed, this keeps the current time, so Heute comes out true.
        Date dateDate = new Date();
        try {
            dateDate = sdf2.parse(datum);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Only year, month and day of month are compared; the time of day is ignored.
        this.Heute = (now.getYear() == dateDate.getYear() && now.getMonth() == dateDate.getMonth() && now.getDate() == dateDate.getDate());
    }

    /**
     * Beginn, Baustelle and Taetigkeit must be non-null on this entry. Ende, Baubereich and
     * Bauteil match when both sides are null or both are equal.
     */
    public boolean isEqual(Arbeitszeit other) {
        boolean isequal = false;
        if (this.Folgetag == other.Folgetag &&
                this.Beginn.equals(other.Beginn) &&
                (this.Ende == null ? other.Ende == null : this.Ende.equals(other.Ende)) &&
                this.Baustelle.equals(other.Baustelle) &&
                this.Taetigkeit.equals(other.Taetigkeit))
        {
            isequal = true;
        }
        // Baubereich and Bauteil can only turn an already-true result false. A null on one side
        // and a value on the other makes the entries unequal.
        if (this.Baubereich != null && isequal) {
            isequal = this.Baubereich.equals(other.Baubereich);
        } else if (this.Baubereich == null && isequal && other.Baubereich != null) {
            isequal = false;
        }
        if (this.Bauteil != null && isequal) {
            isequal = this.Bauteil.equals(other.Bauteil);
        } else if (this.Bauteil == null && isequal && other.Bauteil != null) {
            isequal = false;
        }
        return isequal;
    }

    /**
     * Expects the hour in characters 0-1 and the minute in characters 3-4, so "07:45" or
     * "07:45:00" both give 7 and 45.
     */
    public Time getBeginnTime() {
        if (this.Beginn == null) return null;
        int hour = Integer.valueOf(this.Beginn.substring(0, 2));
        int minute = Integer.valueOf(this.Beginn.substring(3, 5));
        return new Time(hour, minute);
    }

    public Time getEndeTime() {
        if (this.Ende == null) return null;
        int hour = Integer.valueOf(this.Ende.substring(0, 2));
        int minute = Integer.valueOf(this.Ende.substring(3, 5));
        return new Time(hour, minute);
    }

    /**
     * Cuts a longer stored value such as "07:45:00" down to "07:45". Beginn must be at least five
     * characters long.
     */
    public String getShortBeginn() {
        return this.Beginn.substring(0, 5);
    }

    public String getShortEnde() {
        return this.Ende.substring(0, 5);
    }
}
