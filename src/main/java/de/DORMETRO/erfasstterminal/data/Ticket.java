/*
 * Represents one request ticket stored in the TS_Tickets table and builds on the list fields of
 * TicketListItem. Tickets come in from JSON through fromJSON and are written with save. They are
 * read back either singly by ident or as a per-person list of tickets that have not yet ended, and
 * both reads join ST_Lohnarten to fill Title with the wage-type name. The private synced flag is
 * set true only by fromJSON and is stored with each save, and every database access goes through
 * the writable database of the shared SQLiteAdapterBase instance.
 */
package de.DORMETRO.erfasstterminal.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.DORMETRO.erfasstterminal.util.PersonManager;
import de.DORMETRO.erfasstterminal.util.Time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Ticket extends TicketListItem {
	public String PersonalIdent;
    public String AeVorname;
    public String AeNachname;
    /**
     * 'U' is the type written when nothing else sets it.
     */
    public char Typ = 'U';
    public String LohnartIdent;
    public String Comment;
    /**
     * Change counter parsed from a hex string in the JSON and stored as LstChgCnt.
     */
    public long lstChgCnt;
    
    private boolean synced;
    
    /**
     * Upserts by Ident: an update is tried first, and an insert follows only when no row matched,
     * so a ticket with an existing Ident is overwritten rather than duplicated. Returns true when
     * a row was updated or when insert returned a non-negative row id.
     */
    public boolean save(Context context){
    	boolean success = false;
    	SQLiteDatabase database = getDatabase(context);
    	int rows_affected = database.update("TS_Tickets", this.toContentValues(context), "Ident = ?", new String[] {Ident});
    	if(rows_affected == 0){
    		// toContentValues runs again here; the name lookup it may do already filled AeVorname
    		// and AeNachname on the first call, so it is skipped now.
    		long insert_id = database.insert("TS_Tickets", "", this.toContentValues(context));
    		if(insert_id > -1){
    			success = true;
    		}
    	} else {
    		success = true;
    	}
    	return success;
    }
    
    /**
     * Maps the fields to TS_Tickets columns. As a side effect it fills the changer's first and
     * last name from PersonManager when either is missing. DateBegin, DateEnd and Status must be
     * non-null.
     */
    private ContentValues toContentValues(Context context){
    	ContentValues contentValues = new ContentValues();
    	
        if(AeVorname == null || AeNachname == null){
        	final de.DORMETRO.erfasstterminal.data.BasicPerson person = PersonManager.getBasicPersonByIdent(context, PersonalIdent);
        	AeVorname = person.Vorname;
        	AeNachname = person.Nachname;
        }
        
        contentValues.put("Ident", this.Ident);
        final Calendar now = Calendar.getInstance();
        final SimpleDateFormat sdf= SQLiteAdapterBase.getSQLDateTimeFormatter();
        // Datum is the time of writing, not a ticket field, so it changes on every save.
        contentValues.put("Datum", sdf.format(now.getTime()));
    	contentValues.put("PersonalIdent", this.PersonalIdent);
    	contentValues.put("AeVorname", this.AeVorname);
    	contentValues.put("AeNachname", this.AeNachname);
    	contentValues.put("Typ", String.valueOf(this.Typ));
    	contentValues.put("Status", String.valueOf(this.Status.shortcut()));
    	contentValues.put("DatumVon", sdf.format(this.DateBegin.getTime()));
    	contentValues.put("DatumBis", sdf.format(this.DateEnd.getTime()));
    	contentValues.put("Beginn", this.TimeBegin == null ? null : this.TimeBegin.toString());
        contentValues.put("Ende", this.TimeEnd == null ? null : this.TimeEnd.toString());
        // The person the ticket belongs to is also recorded as ErfasserIdent.
        contentValues.put("ErfasserIdent", this.PersonalIdent);
        contentValues.put("Text", this.Text);
        contentValues.put("Kommentar", this.Comment);
        // When LastChange is unset, the current time is stored instead.
        final Calendar lstChg = (LastChange == null) ? Calendar.getInstance() :LastChange;
        contentValues.put("LstChg", sdf.format(lstChg.getTime()) );
        if(this.LohnartIdent == null){
        	contentValues.putNull("LohnartIdent");
        } else {
        		contentValues.put("LohnartIdent", this.LohnartIdent);
        }
        contentValues.put("Geloescht", this.IsDeleted);
        contentValues.put("LstChgCnt", this.lstChgCnt);
        contentValues.put("Synced", this.synced);
        return contentValues;
    }
    
    /**
     * Returns null when no row has the ident. Only the selected columns are filled, so dates,
     * times and PersonalIdent stay unset. Title is null when the LohnartIdent has no matching
     * ST_Lohnarten row, because of the left join.
     */
    public static Ticket loadTicketByIdent(Context context, final String ident) {
    	Ticket returnValue = null;
    	SQLiteDatabase database = getDatabase(context);
    	Cursor resultSet = database.rawQuery("SELECT t.Kommentar, t.LstChg, t.Status, t.AeVorname, t.AeNachname, t.Geloescht, t.LohnartIdent, l.Name, t.Typ, t.Text FROM TS_Tickets AS t LEFT JOIN ST_Lohnarten AS l ON l.Ident = t.LohnartIdent WHERE t.Ident = ?", new String[] { ident  });
		if(resultSet.moveToFirst()){
			Ticket ticket = new Ticket();
			ticket.Comment = resultSet.getString(0);
			ticket.Status =  TicketStatus.fromChar(resultSet.getString(2).charAt(0));
            ticket.AeVorname = resultSet.getString(3);
            ticket.AeNachname = resultSet.getString(4);
            ticket.IsDeleted = resultSet.getInt(5) == 1;
            ticket.LohnartIdent = resultSet.getString(6);
            ticket.Title = resultSet.getString(7);
            ticket.Typ = resultSet.getString(8).charAt(0);
            ticket.Text = resultSet.getString(9);

            // The deleted flag overrides the stored status, so a deleted ticket always shows as
            // Removed.
            if(ticket.IsDeleted){
                ticket.Status = TicketStatus.Removed;
            }

            SimpleDateFormat sdf= SQLiteAdapterBase.getSQLDateTimeFormatter();
            Calendar cal;
            // If LstChg cannot be parsed, the trace is printed and LastChange stays null.
            try {
                cal = Calendar.getInstance();
                cal.setTime(sdf.parse(resultSet.getString(1)));
                ticket.LastChange = cal;
            } catch (ParseException e) {
                e.printStackTrace();
            }
            returnValue = ticket;
		}
		resultSet.close();
    	return returnValue;
    }
    
    /**
     * Returns null, not an empty list, when the query yields no rows.
     */
    public static List<TicketListItem> loadPersonalTicketOverview(Context context, final String personalIdent){
    	List<TicketListItem> returnValue = null;
    	Cursor resultSet = getPersonalTicketOverviewCursor(context, personalIdent);
    	if(cursorHasResults(resultSet)){
    		returnValue = getTicketOverviewFromCursor(resultSet);
    	}
    	resultSet.close();
    	return returnValue;
    }
    

    /**
     * Column positions are looked up by name once, before the loop. The cursor starts before the
     * first row, so moveToNext visits every row from the first one.
     */
    private static List<TicketListItem> getTicketOverviewFromCursor(Cursor resultSet){
    	ArrayList<TicketListItem> returnValue = new ArrayList<TicketListItem>();
    	final int stateColumnPosition       = resultSet.getColumnIndex("Status");
    	final int identColumnPosition       = resultSet.getColumnIndex("Ident");
    	final int fromDateColumnPosition    = resultSet.getColumnIndex("DatumVon");
    	final int toDateColumnPosition      = resultSet.getColumnIndex("DatumBis");
    	final int startTimeColumnPosition   = resultSet.getColumnIndex("Beginn");
    	final int endTimeColumnPosition     = resultSet.getColumnIndex("Ende");
    	final int lastChangeColumnPosition  = resultSet.getColumnIndex("LstChg");
        final int isDeletedColumnPosition   = resultSet.getColumnIndex("Geloescht");
        final int lohnartIdentColumnPosition = resultSet.getColumnIndex("LohnartIdent");
        final int lohnartNameColumnPosition = resultSet.getColumnIndex("Name");
        final int typePosition = resultSet.getColumnIndex("Typ");
        final int textPosition = resultSet.getColumnIndex("Text");

        Ticket ticket;
        while (resultSet.moveToNext()) {
            ticket = new Ticket();
            // The Status and Typ columns must be non-empty, since charAt(0) is read from them.
            ticket.Status = TicketStatus.fromChar(resultSet.getString(stateColumnPosition).charAt(0));
            ticket.Ident = resultSet.getString(identColumnPosition);
            ticket.DateBegin = getCalendarFromString(resultSet.getString(fromDateColumnPosition));
            ticket.DateEnd = getCalendarFromString(resultSet.getString(toDateColumnPosition));
            ticket.LastChange = getCalendarFromString(resultSet.getString(lastChangeColumnPosition));
            ticket.IsDeleted = resultSet.getInt(isDeletedColumnPosition) == 1;
            ticket.LohnartIdent = resultSet.getString(lohnartIdentColumnPosition);
            ticket.Title = resultSet.getString(lohnartNameColumnPosition);
            ticket.Typ = resultSet.getString(typePosition).charAt(0);
            ticket.Text = resultSet.getString(textPosition);

            if(ticket.IsDeleted){
                ticket.Status = TicketStatus.Removed;
            }

            returnValue.add(ticket);
        }
    	return returnValue;
    }
    
    /**
     * On a parse failure the current time is returned instead of the stored value.
     */
    private static Calendar getCalendarFromString(String calendar){
    	Calendar returnValue = Calendar.getInstance();
    	SimpleDateFormat sdf= SQLiteAdapterBase.getSQLDateTimeFormatter();
    	try {
			returnValue.setTime(sdf.parse(calendar));
		} catch (ParseException e) {
			e.printStackTrace();
		}
    	return returnValue;
    }
    
    /**
     * A null cursor counts as having no results.
     */
    private static boolean cursorHasResults(Cursor resultSet){
    	return resultSet != null && resultSet.getCount() > 0;
    }
    
    /**
     * Selects a person's tickets whose DatumBis, compared as text, is not before today's date as
     * formatted by the date formatter.
     */
    private static Cursor getPersonalTicketOverviewCursor(Context context, final String personalIdent){
    	SQLiteDatabase database = getDatabase(context);
    	return  database.rawQuery(
    			"SELECT t.Status, t.Ident, t.DatumVon, t.DatumBis, t.Beginn, t.Ende, t.LstChg, t.LstChgCnt, t.Geloescht, t.LohnartIdent, l.Name, t.Typ, t.Text FROM TS_Tickets AS t LEFT JOIN ST_Lohnarten AS l ON l.Ident = t.LohnartIdent WHERE t.PersonalIdent = ? AND t.DatumBis >= ?", 
    			new String[] { personalIdent, SQLiteAdapterBase.getDateFormatter().format(Calendar.getInstance().getTime()) }
    		);
    }
    
    private static SQLiteDatabase getDatabase(Context context){
    	return SQLiteAdapterBase.getInstance(context).getWritableDatabase();
    }

    /**
     * Builds a ticket from a JSON object and marks it synced; any missing key or unparseable date
     * yields null rather than a partial ticket. DatumVon and DatumBis use the German date format
     * and LstChg the German date-time format, while Beginn and Ende may be JSON null.
     */
    public static Ticket fromJSON(final JSONObject data)
	{
		Ticket retVal = null;
		try {
			retVal = new Ticket();
			retVal.Ident = data.getString("FID");
			retVal.PersonalIdent = data.getString("PersonalIdent");
			retVal.Status = TicketStatus.fromChar(data.getString("Status").charAt(0));

			Calendar cal = Calendar.getInstance();
			cal.setTime(SQLiteAdapterBase.getDateFormatterDE().parse(data.getString("DatumVon")));
			retVal.DateBegin = cal;

			cal = Calendar.getInstance();
			cal.setTime(SQLiteAdapterBase.getDateFormatterDE().parse(data.getString("DatumBis")));
			retVal.DateEnd = cal;

			retVal.TimeBegin = data.isNull("Beginn") ? null : new Time(SQLiteAdapterBase.getTimeFormatter().parse(data.getString("Beginn")));
			retVal.TimeEnd = data.isNull("Ende") ? null : new Time(SQLiteAdapterBase.getTimeFormatter().parse(data.getString("Ende")));

			cal = Calendar.getInstance();
			cal.setTime(SQLiteAdapterBase.getDateTimeFormatterDE().parse(data.getString("LstChg")));
			retVal.LastChange = cal;
			// The first two characters are dropped and the rest is read as hexadecimal, so
			// "0x00FF" becomes 255.
			retVal.lstChgCnt = Long.parseLong(data.getString("LstChgCnt").substring(2),16);
			retVal.Comment = data.isNull("Kommentar") ? null : data.getString("Kommentar");
			retVal.Text = data.isNull("Text") ? null : data.getString("Text");
			retVal.Typ = data.getString("Typ").charAt(0);
			// Incoming tickets are always treated as not deleted.
			retVal.IsDeleted = false;
			retVal.LohnartIdent = data.isNull("LohnartIdent") ? null : data.getString("LohnartIdent");
			
			// getJSONObject throws when "Aenderung" is missing, which ends in the null result.
			JSONObject aenderung = data.getJSONObject("Aenderung");
			if(aenderung != null){
                retVal.AeVorname = aenderung.getString("Vorname");
                retVal.AeNachname = aenderung.getString("Nachname");
            }

			retVal.synced = true;
		} catch (JSONException e) {
			retVal = null;
			e.printStackTrace();
		} catch (ParseException e) {
			retVal = null;
			e.printStackTrace();
		}
		return retVal;
	}

}
