/*
 * Deletes synced EZ_Personalzeiten rows dated two days ago or earlier, at most once per calendar
 * day. Cleanup first compares the stored last cleanup date with today, then runs one parameterised
 * DELETE on the writable database, and finally stores the current date so that later calls on the
 * same day do nothing. For each person, the newest row that has an ident is kept whatever its
 * date.
 */
package de.DORMETRO.erfasstterminal.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;

import java.util.Calendar;
import java.util.Date;

public class PersonalzeitenCleanup {

    private Context context;

    public PersonalzeitenCleanup(Context context){
        this.context = context;
    }

    public void Cleanup(){
        if(ShouldCleanup())
        {
            RemoveIrrelevantTimes();
        }
    }

    private boolean ShouldCleanup(){
        Date lastCleanup = CustomSettings.getLastCleanup(context);
        Date now = Calendar.getInstance().getTime();
        // A last cleanup date on the same day as now suppresses the run.
        return !DateUtil.isSameDay(lastCleanup, now);
    }

    private void RemoveIrrelevantTimes(){
        GetDatabase().execSQL(GetSQL(), GetParameters());
        // The date is stored only after execSQL returns, so a failing delete leaves the old date
        // in place and the next call tries again.
        CustomSettings.setLastCleanup(context, new Date());
    }

    private String GetSQL(){
        // The date filter is bound as the single parameter from GetParameters, and the keep-latest
        // filter is appended after it.
        return "DELETE FROM EZ_Personalzeiten WHERE Synced = 1 AND Datum <= ?" + GetLastDataFilterSQL();
    }

    private String[] GetParameters(){
        return new String[]{ SQLiteAdapterBase.getDateFormatter().format(GetEreyesterday())};
    }

    private Date GetEreyesterday(){
        Calendar cal = Calendar.getInstance();
        // Run on the 10th of a month, this gives the 8th, so rows dated the 8th or earlier are
        // deleted.
        cal.add(Calendar.DATE, -2);
        return cal.getTime();
    }

    private SQLiteDatabase GetDatabase(){
        return SQLiteAdapterBase.getInstance(context).getWritableDatabase();
    }

    private String GetLastDataFilterSQL(){
        // For each PersonalIdent, the inner query picks the Ident of the row with the latest
        // Datum, and Beginn breaks ties; those idents are excluded from the delete.
        return " AND Ident NOT IN (SELECT (SELECT q.Ident FROM EZ_Personalzeiten q WHERE q.PersonalIdent = p.PersonalIdent AND q.Ident IS NOT NULL ORDER BY q.Datum DESC, q.Beginn DESC LIMIT 1) FROM EZ_Personalzeiten p WHERE p.Ident IS NOT NULL GROUP BY p.PersonalIdent)";
    }
}
