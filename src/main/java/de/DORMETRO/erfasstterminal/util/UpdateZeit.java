/*
 * Holds one person's entry, with a begin time and a date parsed from strings, and turns them into
 * absolute timestamps. needsUpdate measures the time since Beginn on Datum against a limit, and
 * updateEnde sets Ende to Beginn plus a duration. getFeierabendZeitpunkt puts Ende's clock time
 * onto Datum and needs updateEnde to have run first.
 */
package de.DORMETRO.erfasstterminal.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// used for zeitenupdate
class UpdateZeit {
    public String Person;
    public Integer ID;
    private Date Beginn;
    private Date Ende;
    private Date Datum;


    public UpdateZeit(String beginnStr, String datumStr, Integer id, String person) {
        Beginn = stringToBeginn(beginnStr);
        ID = id;
        Person = person;
        Datum = stringToDatum(datumStr);
    }

    /**
     * Needs updateEnde first, since a null Ende throws NullPointerException.
     */
    public Long getFeierabendZeitpunkt() {
        // Starts at midnight local time on Datum; the deprecated constructor takes year minus 1900
        // and a zero-based month, which getYear and getMonth already return.
        Date datetime = new Date(Datum.getYear(), Datum.getMonth(), Datum.getDate());
        datetime.setDate(Datum.getDate());
        datetime.setMonth(Datum.getMonth());
        datetime.setYear(Datum.getYear());
        // Only hours, minutes and seconds are copied from Ende, so the result's milliseconds stay
        // 0.
        datetime.setHours(Ende.getHours());
        datetime.setMinutes(Ende.getMinutes());
        datetime.setSeconds(Ende.getSeconds());

        return datetime.getTime();
    }

    private Date stringToBeginn(String beginn) {

        // This default is kept if parsing fails, so a malformed string yields the current moment.
        // A parsed "HH:mm:ss" value lies on the epoch day in local time.
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "HH:mm:ss", Locale.getDefault());
        try {
            date = dateFormat.parse(beginn);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return (date);
    }

    private Date stringToDatum(String datum) {

        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd", Locale.getDefault());
        try {
            date = dateFormat.parse(datum);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return (date);
    }

    /**
     * True once more than differenz milliseconds have passed since Beginn on Datum.
     */
    public boolean needsUpdate(Long differenz) {
        Date beginnDate = new Date(Datum.getYear(), Datum.getMonth(), Datum.getDate());
        beginnDate.setYear(Datum.getYear());
        beginnDate.setMonth(Datum.getMonth());
        beginnDate.setDate(Datum.getDate());
        beginnDate.setHours(Beginn.getHours());
        beginnDate.setMinutes(Beginn.getMinutes());
        beginnDate.setSeconds(Beginn.getSeconds());
        Date now = new Date();
        // A begin time later than now gives a negative difference, so the method returns false.
        Long zeitDifferenz = now.getTime() - beginnDate.getTime();

        return zeitDifferenz > differenz;
    }

    public void updateEnde(Long differenzMillis) {
        Long bl = Beginn.getTime();
        // Ende stays on Beginn's day, e.g. Beginn 08:00:00 plus 30600000 ms gives 16:30:00.
        Ende = new Date(bl + differenzMillis);
    }

    public String getDatum() {
        return new SimpleDateFormat("yyyy-MM-dd").format(Datum).toString();
    }
    public String getEnde() {
        // Before updateEnde has run, the current time is formatted instead.
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Ende == null ? new Date(): Ende).toString();
    }

}
