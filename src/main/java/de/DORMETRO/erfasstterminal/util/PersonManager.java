package de.DORMETRO.erfasstterminal.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;
import com.dormetro.eins.zwei.drei.erfasst.sync.web.JsonRESTHandler;
import com.dormetro.eins.zwei.drei.erfasst.sync.web.WebserviceHandler;
import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.EZ_PersonalzeitenUploadHandler;
import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.EZ_UploadHandler;
import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.RESTSyncFactory;
import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.ST_PersonalSyncHandler;
import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.ST_SyncHandler;

import de.DORMETRO.erfasstterminal.data.AZKalender;
import de.DORMETRO.erfasstterminal.data.AZKonto;
import de.DORMETRO.erfasstterminal.data.AccountsV4;
import de.DORMETRO.erfasstterminal.data.AuswahllistenElement;
import de.DORMETRO.erfasstterminal.data.BasicPerson;
import de.DORMETRO.erfasstterminal.data.CurrentAccountsV4;
import de.DORMETRO.erfasstterminal.data.ErfassungsModus;
import de.DORMETRO.erfasstterminal.data.Person;
import de.DORMETRO.erfasstterminal.data.Personalzeit;
import de.DORMETRO.erfasstterminal.data.PlanningDayEntryItem;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A holder of static methods only: it has no fields, so every call gets its context, database
 * adapter and idents as parameters and keeps no state between calls.
 */
public class PersonManager {
	
	/**
	 * Returns false straight away when there is no network, when the download step gives back
	 * null, or when writing any row throws. Otherwise it returns the result of storing the change
	 * counter, or true when nothing new arrived. When a row fails, the catch returns false, but
	 * the finally block still stores the counter reached so far. That is the counter of the last
	 * row written, or 0 when no row was written.
	 */
	public static boolean updatePeronalzeiten(Context context, SQLiteAdapterBase dbAdapter, String personalIdent) {
		if(SyncUtil.isNetworkAvailable(context) == false) {
			return false;
		}
		
		// Holds the LstChgCnt of the last row written, in the order the server sent the rows; this
		// is the value saved at the end.
		Long lstChgCnt = 0L;
		boolean success = true;
				
		RESTSyncFactory syncFactory = new RESTSyncFactory(context);
		
		// The stop watch covers only the upload and the download; it is stopped before any local
		// rows are written.
		GoogleLogStopWatch watch = new GoogleLogStopWatch(context, 3000, personalIdent, "updatePersonalzeiten");
		watch.Start();
		
		// The upload runs first. The writes below only replace local rows that have Synced = 1, so
		// rows still waiting to be sent are left as they are.
		syncFactory.performUpload(dbAdapter);
		
		List<Personalzeit> personalzeitenList = getNewPersonalzeiten(context, dbAdapter, personalIdent);
		watch.Stop();
		
		// A null list means the request itself failed, which is different from an empty list.
		// Returning here leaves the stored counter unchanged.
		if(personalzeitenList == null) {
			return false;
		}
		
		try {
			for(Personalzeit personalzeit : personalzeitenList) {
				SQLiteDatabase db = dbAdapter.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("Beginn", personalzeit.getFormattedBeginn());
				values.put("Ende", personalzeit.getFormattedEnde());
				values.put("Datum", personalzeit.getFormattedDatum());
				values.put("BaustelleIdent", personalzeit.BaustelleIdent);
				values.put("TaetigkeitIdent", personalzeit.TaetigkeitIdent);
				values.put("PersonalIdent", personalzeit.PersonalIdent);
				if(personalzeit.BaubereichIdent != null)
					values.put("BaubereichIdent", personalzeit.BaubereichIdent);
				else
					values.putNull("BaubereichIdent");
				if(personalzeit.BauteilIdent != null)
					values.put("BauteilIdent", personalzeit.BauteilIdent);
				else
					values.putNull("BauteilIdent");
				
				// The Date is changed in place, so the Personalzeit object also loses its seconds.
				// For example, 14:32:47 is stored as "dd.MM.yyyy 14:32:00".
				if (personalzeit.FaZeitpunkt != null) {
					Date date = personalzeit.FaZeitpunkt;
					date.setSeconds(0);
					SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
					values.put("FaZeitpunkt", sdf.format(date));
				}
				
				if(personalzeit.Text != null)
					values.put("Text", personalzeit.Text);
				else
					values.putNull("Text");
				
				if(personalzeit.ClientID != null)
					values.put("ClientID", personalzeit.ClientID);
				
				values.put("ErfasserIdent", personalzeit.ErfasserIdent);
				values.put("Ident", personalzeit.Ident);
				values.put("Angemeldet", personalzeit.Angemeldet);
				values.put("Pause", personalzeit.Pause);
				values.put("Feierabend", personalzeit.Feierabend);
				// Downloaded rows mirror the server, so they are marked as not deleted and already
				// synced.
				values.put("Geloescht", 0);
				values.put("Synced", 1);
				
				// A row is matched by ClientID when the server sent one, otherwise by Ident. The
				// update only touches rows with Synced = 1. An insert happens only when no row
				// with that key exists at all. So a matching local row with Synced = 0 is neither
				// overwritten nor duplicated.
				if (personalzeit.ClientID != null) {
					String[] clientId = {personalzeit.ClientID};
					int result = db.update("EZ_Personalzeiten", values, "ClientID = ? AND Synced = 1", clientId);
					if(result == 0 && personalzeitExists("ClientID", personalzeit.ClientID, db) == false) {
						db.insert("EZ_Personalzeiten", "", values);
					}
				} else {
					String[] ident = {personalzeit.Ident};
					int result = db.update("EZ_Personalzeiten", values, "Ident = ? AND Synced = 1", ident);
					if(result == 0 && personalzeitExists("Ident", personalzeit.Ident, db) == false) {
						db.insert("EZ_Personalzeiten", "", values);
					}
				}
				// The counter is taken after the row has been written, so a failed row does not
				// move it forward.
				lstChgCnt = personalzeit.LstChgCnt;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// The counter is only written when the server sent rows. A null personalIdent is
			// stored under the key "alle", the same key getNewPersonalzeiten reads for the
			// all-staff download.
			if(personalzeitenList.size() > 0) {
				success = setLstChgCnt(dbAdapter, personalIdent == null ? "alle" : personalIdent, lstChgCnt);
			}
		}
		
		return success;
	}
	
	/**
	 * The column name is pasted into the SQL text, while the value is bound. The shown callers
	 * pass only "ClientID" or "Ident".
	 */
	private static boolean personalzeitExists(String idSpalte, String id, SQLiteDatabase db) {
		String query = "SELECT 1 FROM EZ_Personalzeiten WHERE " + idSpalte + " = ?";
		String[] params = {id};
		
		Cursor cursor = db.rawQuery(query, params);
		boolean istVorhanden = cursor.moveToFirst();
		cursor.close();
		
		return istVorhanden;
	}
	/**
	 * Wenn im Einstellungsmenü nach Elementen synchronisiert wird,
	 * muss die ElementIdent des Benutzers ermittelt werden.
	 */
	private static String getElementIdent(Context context)
	{
		// Calls the benutzerinfo endpoint with the stored credentials and reads ElementIdent from
		// the first object in the returned array.
		JsonRESTHandler restHandler = new JsonRESTHandler(context, CustomSettings.getUsername(context), CustomSettings.getPassword(context));
		String url = CustomSettings.getServiceURL(context) + "benutzerinfo/";
		
		String result = null;
		
		try {
			JsonRESTHandler.RESTResponse response = restHandler.getJson(url);
			
			if(response.isSuccess())
			{
				JSONArray resultJson = response.getAsJSONArray();
				// Any failure is swallowed and null is returned: no network, an empty array, a
				// missing key or a value that is not a string. Callers then build their OData
				// filter with a null element.
				result = (String)resultJson.getJSONObject(0).get("ElementIdent");
			}
		} catch (Exception e) {
		}
    	
		return result;
	}
	
	/**
	 * Runs two paging loops one after the other: first changed staff rows, then deleted ones. Each
	 * loop has its own persisted SyncRequest ("ST_Personal" and "ST_Personal_deletes"). Network
	 * and JSON exceptions are not caught here; they go to the caller.
	 */
	public static void updatePersonal(Context context, SQLiteAdapterBase dbAdapter) throws IOException, JSONException {
			ST_SyncHandler personalSyncHandler = new ST_PersonalSyncHandler();
			
			String elementIdent = null;
			// Element filtering only happens when that setting is on. Even then, elementIdent
			// stays null if the lookup fails.
			if(CustomSettings.getSyncByElement(context))
			{
				elementIdent = getElementIdent(context);
			}
			
			JsonRESTHandler restHandler = new JsonRESTHandler(context, CustomSettings.getUsername(context), CustomSettings.getPassword(context));
			SQLiteDatabase db = dbAdapter.getWritableDatabase();
			
			String constURL = CustomSettings.getServiceURL(context) + personalSyncHandler.getServiceUrl(); 
			
			boolean hasMore = false;
			
			// Normale Sync
			SyncRequest request = dbAdapter.getSyncState("ST_Personal");
			// Each pass asks for rows newer than the stored count, sent as hex with a 0x prefix: a
			// LastChangeCount of 255 gives "?lstChgCnt=0xff". The loop ends on a failed response,
			// an empty array, or a batch in which no handler call returned true.
			do {
				hasMore = false;
				JsonRESTHandler.RESTResponse response = restHandler.getJson(constURL + "?lstChgCnt=0x" + Long.toHexString(request.LastChangeCount) + RESTSyncFactory.getODataFilterSyncByElement(context, elementIdent, personalSyncHandler.getServiceUrl()));
				if(response.isSuccess()) {
					JSONArray result = response.getAsJSONArray();
					if(result != null && result.length() > 0) {
						db.beginTransaction();
						try {
							int count = result.length();
							for (int i = 0; i < count; i++) {
								JSONObject j = result.getJSONObject(i);
								// Because of |=, once one row returns true, hasMore stays true for
								// the rest of the batch. The sync state is then saved after that
								// row and after every later row. The next URL is built from
								// whatever count the request holds after the batch.
								hasMore |= personalSyncHandler.handleUpdate(j, request, db, null);
								if(hasMore) {
									dbAdapter.updateSyncState(request);
								}
							}
							db.setTransactionSuccessful();
						} finally {
							// endTransaction without setTransactionSuccessful rolls the batch
							// back. An exception from any row therefore undoes every row of that
							// batch.
							db.endTransaction();
						}
					}
				}
			} while(hasMore);
			
			// Deletes Sync
			SyncRequest deletesRequest = dbAdapter.getSyncState("ST_Personal_deletes");
			// The same paging pattern against the "/deleted" sub-path. Here each row goes to
			// handleDelete and the separate deletes state is used.
			do {
				hasMore = false;
				JsonRESTHandler.RESTResponse response = restHandler.getJson(constURL + "/deleted?lstChgCnt=0x" + Long.toHexString(deletesRequest.LastChangeCount) + RESTSyncFactory.getODataFilterSyncByElement(context, elementIdent, personalSyncHandler.getServiceUrl()));
				if(response.isSuccess()) {
					JSONArray result = response.getAsJSONArray();
					if(result != null && result.length() > 0) {
						db.beginTransaction();
						try {
							int count = result.length();
							for (int i = 0; i < count; i++) {
								JSONObject j = result.getJSONObject(i);
								hasMore |= personalSyncHandler.handleDelete(j, deletesRequest, db, null);
								if(hasMore) {
									dbAdapter.updateSyncState(deletesRequest);
								}
							}
							db.setTransactionSuccessful();
						} finally {
							db.endTransaction();
						}
					}
				}
			} while(hasMore);
	}
	
	//TODO: eigene PersonalKlasse?
	public static Person getPersonFromChipId(Context context, String chipId, SQLiteAdapterBase adapter) {
		// Finds the first staff row whose Ausweisnummer equals the scanned chip id and attaches
		// its booking mode. Returns null when there is no match or when anything throws.
		Person result = null;
		try {
			Cursor cursor = adapter.getReadableDatabase().rawQuery("select p.Ident, p.Vorname, p.Nachname, p.Ausweisnummer, p.ElementIdent from ST_Personal as p where Ausweisnummer = ?", new String[]{chipId});
			Person found = null;
			if (cursor.moveToFirst()) { 
				found = new Person(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4));
				found.ErfassungsModus = getErfassungsModus(cursor.getString(0), adapter, context);
	        }
			cursor.close();
			result = found;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	//TODO: eigene PersonalKlasse?
	public static Person getPersonByIdent(Context context, String ident, SQLiteAdapterBase adapter) {
		// Same lookup as getPersonFromChipId, but keyed by Ident. It also returns null when there
		// is no match or on any exception.
		Person result = null;
		try {
			Cursor cursor = adapter.getReadableDatabase().rawQuery("select p.Ident, p.Vorname, p.Nachname, p.Ausweisnummer, p.ElementIdent from ST_Personal as p where Ident = ?", new String[]{ident});
			Person found = null;
			if (cursor.moveToFirst()) { 
				found = new Person(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4));
				found.ErfassungsModus = getErfassungsModus(cursor.getString(0), adapter, context);
	        }
			cursor.close();
			result = found;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/** Ermittelt alle Personalzeiten desselben Einsatztages, die ab dem Ende der übergebenen
	 * <code>Personalzeit</code> beginnen oder am Folgetag liegen.
	 * 
	 * @param personalzeit
	 */
	public static Personalzeit[] getSubsequentPersonalzeiten(Personalzeit personalzeit, SQLiteAdapterBase dbAdapter) {
		// Works on the same person and same Datum as the given entry. It leaves out deleted rows
		// and the entry itself, which is matched by rowid, so personalzeit._id must be set.
		List<Personalzeit> personalzeiten = new ArrayList<Personalzeit>();
		
		SQLiteDatabase db = dbAdapter.getReadableDatabase();
		
		// Rows flagged Folgetag are always included, whatever their Beginn, because they belong to
		// the same working day but lie after midnight.
		String query = "SELECT Ident, Beginn, Ende, BaustelleIdent, TaetigkeitIdent, PersonalIdent, rowid, BaubereichIdent, BauteilIdent FROM EZ_Personalzeiten where Datum = ? AND Geloescht = 0 AND (Beginn >= ? OR Folgetag = 1) AND rowid != ? AND PersonalIdent = ?";
		
		String date = personalzeit.getFormattedDatum();
		
		// The returned entries carry only the selected columns. Datum is not set on them, and
		// Angemeldet, Pause and Feierabend are all false.
		String[] queryParams = {date, personalzeit.getFormattedEnde(), personalzeit._id.toString(),  personalzeit.PersonalIdent};
		Cursor cursor = db.rawQuery(query, queryParams);
		if (cursor.moveToFirst()) { 
	        do {
	        	Personalzeit p = new Personalzeit();
	        	p.Angemeldet = false;
	        	p.Pause = false;
	        	p.Feierabend = false;
	        	
	        	p.Ident = cursor.getString(0);
	        	p.setBeginn(cursor.getString(1));
	        	p.setEnde(cursor.getString(2));
	        	p.BaustelleIdent = cursor.getString(3);
	        	p.TaetigkeitIdent = cursor.getString(4);
	        	p.PersonalIdent = cursor.getString(5);
	        	p._id = cursor.getLong(6);
	        	p.BaubereichIdent = cursor.getString(7);
	        	p.BauteilIdent = cursor.getString(8);
	        	personalzeiten.add(p);
	        } while (cursor.moveToNext());
		}
		cursor.close();
		return personalzeiten.toArray(new Personalzeit[personalzeiten.size()]);
	}
	
	/** Ermittelt das erzwungene Ende
	 * 
	 * @param personalIdent
	 * @param uhrzeit
	 * @return null wenn keins erzwungen wird, ansonsten Date mit erzwungenem Datum
	 */
	public static Date getForcedEnd(String personalIdent, Date uhrzeit, int arbeitsZeitErzwingen, SQLiteAdapterBase dbAdapter, Context context) {
		// Uses the unbroken chain of entries ending at uhrzeit, newest first. Returns null while
		// the total is below arbeitsZeitErzwingen minutes. Otherwise the end is the newest entry's
		// Beginn plus the minutes still allowed. Example: limit 600, older entries summing to 480
		// minutes, newest entry began 14:00, so the forced end is 16:00. An empty chain throws,
		// because the duration helper reads element 0.
		List<Personalzeit> personalzeiten = getLastConsecutiveTimes(personalIdent, SQLiteAdapterBase.getDateFormatter().format(uhrzeit), SQLiteAdapterBase.getTimeFormatter().format(uhrzeit), dbAdapter, context);
	
		if(getTimeDurationInMinutes(personalzeiten, uhrzeit) < arbeitsZeitErzwingen) {
			return null;
		} else {
			// Index 0 is left out: it is the entry that is still running, and its length is what
			// the forced end decides.
			int timeSpan = 0;
			for (int i = 1; i < personalzeiten.size(); i++) {
				Personalzeit p = personalzeiten.get(i);
				timeSpan += getMinutesBetweenDates(p.Beginn, p.Ende);
			}
			
			Calendar c = Calendar.getInstance();
			c.setTime(personalzeiten.get(0).Beginn);
			
			long start = c.getTimeInMillis();
			// The product is computed in int and then added to a long, so large limits stay within
			// int range only up to about 35,791 minutes.
			long newEnd = start + (arbeitsZeitErzwingen - timeSpan) * 60 * 1000;
			
			return new Date(newEnd);
		}
	}
	
	/** Berechnet die Anzahl Minuten zwischen zwei Datumsobjekten
	 * 
	 * @param start
	 * @param end
	 */
	private static int getMinutesBetweenDates(Date start, Date end) {
		// When start is later than end on the same day of the month, end is treated as past
		// midnight and moved one day ahead. This changes the caller's Date. Example: 22:00 to
		// 02:00 gives 240 minutes. Both values are cut down to whole minutes before subtracting,
		// so 10:00:59 to 10:01:00 counts as 1.
		if(start.getTime() > end.getTime() && start.getDate() == end.getDate()) {
			end.setDate(end.getDate() + 1);
		}
		// Nur Minuten nehmen, Sekunden sind hier nicht interessant
		return (int) (end.getTime() / 60000L - start.getTime() / 60000L);
	}
	
	/** Berechnet die Dauer der Personalzeiten bis zum übergebenen Ende in Minuten
	 * 
	 * @param personalzeiten
	 */
	private static int getTimeDurationInMinutes(List<Personalzeit> personalzeiten, Date endDate) {
		// Summe der Zeiten berechnen
		int timeSpan = 0;
		// Only the completed, older entries add their own Beginn to Ende. The first entry is
		// measured up to endDate instead.
		for (int i = 1; i < personalzeiten.size(); i++) {
			Personalzeit p = personalzeiten.get(i);
			timeSpan += getMinutesBetweenDates(p.Beginn, p.Ende);
		}
		
		// The start of the running entry is built from its Datum plus the hour and minute of its
		// Beginn. This changes that entry's Datum object, and lets the span to endDate cross
		// midnight correctly.
		Date startDate = personalzeiten.get(0).Datum;
		startDate.setHours(personalzeiten.get(0).Beginn.getHours());
		startDate.setMinutes(personalzeiten.get(0).Beginn.getMinutes());
		timeSpan += getMinutesBetweenDates(startDate, endDate);
		return timeSpan;
	}
	
	/**
	 * Returns the entries that run back without a gap from the most recent one, newest first. Only
	 * Beginn, Ende and Datum are filled in. Candidates are today's entries plus yesterday's
	 * entries that began within the threshold before the given moment. Deleted entries and entries
	 * that carry a FaZeitpunkt are left out.
	 */
	private static List<Personalzeit> getLastConsecutiveTimes(String personalIdent, String aktuellesDatum, String aktuelleZeit, SQLiteAdapterBase dbAdapter, Context context) {
		Date today = new Date();
		Date yesterday = new Date();
		yesterday.setDate(yesterday.getDate() - 1);
		
		//Abfrage der Buchungen innerhalb einer Stunde/Grenze vor der akuellen Buchung, die lückenlos aufeinander folgen
		String query = "SELECT Ident, Beginn, Ende, rowid, BaustelleIdent, TaetigkeitIdent, Datum, BaubereichIdent, BauteilIdent, Text FROM EZ_Personalzeiten where Datum = ? AND PersonalIdent = ? AND Geloescht = 0 AND FaZeitpunkt IS NULL " +
					   "UNION " +
					   "SELECT Ident, Beginn, Ende, rowid, BaustelleIdent, TaetigkeitIdent, Datum, BaubereichIdent, BauteilIdent, Text FROM EZ_Personalzeiten where Datum = ? AND PersonalIdent = ? AND Geloescht = 0 AND FaZeitpunkt IS NULL " +
					   "AND strftime('%s', ?) - strftime('%s', Datum || ' ' || Beginn) < " + CustomSettings.getSchwellwert(context) * 3600.0F  + " " +
					   "order by Datum desc, Beginn desc";
		// The first date is the device's today rather than aktuellesDatum. The fifth parameter
		// joins date and time into the string that strftime('%s') turns into epoch seconds.
		String[] queryParams = {SQLiteAdapterBase.getDateFormatter().format(today), personalIdent, SQLiteAdapterBase.getDateFormatter().format(yesterday), personalIdent, aktuellesDatum + " " + aktuelleZeit};
		Cursor cursor = dbAdapter.getReadableDatabase().rawQuery(query, queryParams);
		List<Personalzeit> personalzeiten = new ArrayList<Personalzeit>();
		Personalzeit last = null;
		
		if (cursor.moveToFirst()) { 
	        do {
	        	Personalzeit p = new Personalzeit();
	        	
	        	p.setBeginn(cursor.getString(1));
	        	p.setEnde(cursor.getString(2));
	        	p.setDatum(cursor.getString(6));
	        	
	        	// An entry is kept only if it ends exactly where the previously kept, later entry
	        	// begins. Example: 12:00–14:00 and 08:00–12:00 are kept. 06:00–07:30 then breaks
	        	// the chain, because 07:30 is not 08:00.
	        	if(last != null && last.Beginn.getTime() != p.Ende.getTime()) {
	        		// Jumping to the last row makes the following moveToNext return false, so the
	        		// first gap ends the loop.
	        		cursor.moveToLast();
	        	} else {
	        		personalzeiten.add(p);
	        		last = p;
	        	}
	        } while (cursor.moveToNext());
		}
		
		cursor.close();
		return personalzeiten;
	}
	/**
	 * Gibt die derzeit angemeldete Personalzeit innerhalb des Schwellwertes zurück oder null,
	 * wenn keine innerhalb des Schwellwertes existiert
	 * @param personalIdent
	 */
	public static Personalzeit getCurrentPersonalzeit(String personalIdent, String aktuellesDatum, String aktuelleZeit, SQLiteAdapterBase dbAdapter, Context context) {
		// Reads the same candidate rows as getLastConsecutiveTimes, newest first, and compares
		// each with the current time. Entries that begin after the current time are skipped. The
		// search stops at the first entry from another day of the month, at one that contains the
		// current time, or at one that lies wholly before it.
		Date today = new Date();
		Date yesterday = new Date();
		yesterday.setDate(yesterday.getDate() - 1);
		
		//Abfrage der Buchungen innerhalb einer Stunde/Grenze vor der akuellen Buchung
		String query = "SELECT Ident, Beginn, Ende, rowid, BaustelleIdent, TaetigkeitIdent, Datum, BaubereichIdent, BauteilIdent, Text FROM EZ_Personalzeiten where Datum = ? AND PersonalIdent = ? AND Geloescht = 0 AND FaZeitpunkt IS NULL " +
					   "UNION " +
					   "SELECT Ident, Beginn, Ende, rowid, BaustelleIdent, TaetigkeitIdent, Datum, BaubereichIdent, BauteilIdent, Text FROM EZ_Personalzeiten where Datum = ? AND PersonalIdent = ? AND Geloescht = 0 AND FaZeitpunkt IS NULL " +
					   "AND strftime('%s', ?) - strftime('%s', Datum || ' ' || Beginn) < " + CustomSettings.getSchwellwert(context) * 3600.0F  + " " +
					   "order by Datum desc, Beginn desc";
		String[] queryParams = {SQLiteAdapterBase.getDateFormatter().format(today), personalIdent, SQLiteAdapterBase.getDateFormatter().format(yesterday), personalIdent, aktuellesDatum + " " + aktuelleZeit};
		Cursor cursor = dbAdapter.getReadableDatabase().rawQuery(query, queryParams);
		
		Personalzeit current = new Personalzeit();
		// Only the time of day is set here, so the comparisons below use Beginn and Ende values
		// built the same way by setBeginn and setEnde.
		current.setBeginn(aktuelleZeit);
		Personalzeit p = null;
		
		if (cursor.moveToFirst()) { 
	        do {
	        	p = new Personalzeit();
	        	
	        	p.Ident = cursor.getString(0);
	        	p.setBeginn(cursor.getString(1));
	        	p.setEnde(cursor.getString(2));
	        	p._id = cursor.getLong(3);
	        	p.PersonalIdent = personalIdent;
	        	p.BaustelleIdent = cursor.getString(4);
	        	p.TaetigkeitIdent = cursor.getString(5);
	        	p.setDatum(cursor.getString(6));
	        	p.BaubereichIdent = cursor.isNull(7) ? null : cursor.getString(7);
	        	p.BauteilIdent = cursor.isNull(8) ? null : cursor.getString(8);
	        	// A Text stored as the literal string "null" is treated the same as a SQL NULL.
	        	p.Text = cursor.isNull(9) || "null".equals(cursor.getString(9)) ? null : cursor.getString(9);
	        	
	        	// Die erste passende Buchung beendet die Suche
	        	if(p.Datum.getDate() != new Date().getDate() ||
	        			(current.Beginn.compareTo(p.Beginn) >= 0 && current.Beginn.compareTo(p.Ende) <= 0) ||
	        			(current.Beginn.compareTo(p.Beginn) > 0 && current.Beginn.compareTo(p.Ende) > 0)) {
	        		// p is left holding the entry where the search stopped. If no entry stops it,
	        		// p is the last, oldest row read. Only a query with no rows returns null.
	        		cursor.moveToLast();
	        	}
	        } while (cursor.moveToNext());
		}
		
		cursor.close();
		
		return p;
	}
	
	/**
	 * Entfernt alle Personalzeiten nach der übergebenen Zeit. 
	 * Liegen diese auch nach Mitternacht entfernt er diese trotzdem!
	 * 
	 * @param datum
	 * @param aktuelleUhrzeit
	 * @param personalIdent
	 * @param dbAdapter
	 */
	public static void removeSubsequentPersonalzeiten(String datum, String aktuelleUhrzeit, String personalIdent, SQLiteAdapterBase dbAdapter) {
		// Soft-deletes the person's entries on the given date that begin strictly after
		// aktuelleUhrzeit, or that carry the Folgetag flag. Entries starting exactly at that time
		// are kept.
		Personalzeit toCompare = new Personalzeit();
		toCompare.setDatum(datum);
		toCompare.setBeginn(aktuelleUhrzeit);
		String query = "SELECT Ident, Beginn, Folgetag FROM EZ_Personalzeiten where Datum = ? AND Geloescht = 0 AND PersonalIdent = ?";
		String[] queryParams = {toCompare.getFormattedDatum(), personalIdent};
		Cursor cursor = dbAdapter.getReadableDatabase().rawQuery(query, queryParams);
		
		if(cursor.moveToFirst()) {
			SQLiteDatabase db = null;
        	Personalzeit p = new Personalzeit();
			
			do {
				String ident = cursor.getString(0);
				p.setBeginn(cursor.getString(1));
				// One Personalzeit object is reused for every row, so nothing read in an earlier
				// pass may be kept from it.
				p.Folgetag = cursor.getInt(2) == 1;
	        	
	        	if(p.Beginn.compareTo(toCompare.Beginn) > 0 || p.Folgetag) {
	        		// The writable database is opened only once a row actually has to be marked.
	        		if(db == null){
	        			db = dbAdapter.getWritableDatabase();
	        		}
	        		
	        		String[] identArgs = {ident};
	        		ContentValues contentValues = new ContentValues();
	        		// Geloescht = 1 together with Synced = 0 keeps the row in place as a pending
	        		// deletion. hasUnsyncedData counts such rows, and the write loop in
	        		// updatePeronalzeiten does not overwrite them.
	        		contentValues.put("Geloescht", 1);
	        		contentValues.put("Synced", 0);
	        		db.update("EZ_Personalzeiten", contentValues, "Ident = ?", identArgs);
	        	}
			} while (cursor.moveToNext());
		}
		cursor.close();
	}
	
	/**
	 * Returns the date, as a day without time, of the earliest non-deleted entry. The search
	 * covers today plus yesterday's entries that began within the threshold of now. Returns null
	 * when there is none or the date cannot be parsed. getCorrectUhrzeit uses it to tell whether
	 * the working day started yesterday.
	 */
	private static Date getFirstErfassungDate(Date now, String personalIdent, SQLiteAdapterBase dbAdapter, Context context) {
		SQLiteDatabase db = dbAdapter.getReadableDatabase();
		
		Date today = new Date();
		Date yesterday = new Date();
		yesterday.setDate(yesterday.getDate() - 1);

		// Sorting ascending with LIMIT 1 picks the oldest row, the reverse of the newest-first
		// order used by the chain queries.
		String query = "SELECT Datum, Beginn, Ende FROM EZ_Personalzeiten where Datum = ? AND PersonalIdent = ? AND Geloescht = 0 AND FaZeitpunkt IS NULL " +
					   "UNION " +
					   "SELECT Datum, Beginn, Ende FROM EZ_Personalzeiten where Datum = ? AND PersonalIdent = ? AND Geloescht = 0 AND FaZeitpunkt IS NULL " +
					   "AND strftime('%s', ?) - strftime('%s', Datum || ' ' || Beginn) < " + CustomSettings.getSchwellwert(context).floatValue() * 3600.0F  + " " +
					   "order by Datum, Beginn, Ende LIMIT 1";
		String[] queryParams = {SQLiteAdapterBase.getDateFormatter().format(today), personalIdent, SQLiteAdapterBase.getDateFormatter().format(yesterday), personalIdent, SQLiteAdapterBase.getSQLDateTimeFormatter().format(now)};
		
		Cursor cursor = db.rawQuery(query, queryParams);
		
		Date firstDate = null;
		if(cursor.moveToFirst()) {
			String strFirstDate = cursor.getString(0);
			try
			{
				firstDate = SQLiteAdapterBase.getDateFormatter().parse(strFirstDate);
			} catch(ParseException pe) {
				pe.printStackTrace();
			}
		}
		
		cursor.close();
		
		return firstDate;
	}
	
	/**
	 * Prüft ob die übergebenen Date Objekte am gleichen Tag sind (Stunden/Minuten ignoriert)
	 * 
	 * @param first
	 * @param last
	 */
	private static boolean isSameDay(Date first, Date last) {
		// Compares year and day of year in the default calendar and time zone. So 23:59 and 00:01
		// on the next day count as different days.
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		cal1.setTime(first);
		cal2.setTime(last);
		return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
				cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
	}
	
	/**
	 * Prüft ob bei Folgetagen das späteste Ende am gleichen Tag wie der Beginn ist. 
	 * Dann muss beim Abgleich Beginn zu Beginn und Ende zu Ende verglichen werden. 
	 */
	private static boolean istSpaetestesEndeAmGleichenTagWieDerBeginn(Cursor cursor) {
		// Returns true when there is no latest end. Without an earliest begin, Beginn01 is used
		// instead, and an all-zero Beginn01/Ende01 pair also returns true. Otherwise the result is
		// whether the end lies after the begin on the clock: 06:00–18:00 gives true, 22:00–06:00
		// gives false, meaning the end falls on the next day.
		boolean result = true;
		
		String spaetestesBeginn = cursor.getString(cursor.getColumnIndex("FruehesterBeginn"));
		String spaetestesEnde = cursor.getString(cursor.getColumnIndex("SpaetestesEnde"));
		
		Time spaetestesE = null;
		Time spaetestesB = null;
		
		if(spaetestesEnde != null) {
			spaetestesE = new Time(spaetestesEnde);
		}
		else
			return result;
		
		if(spaetestesBeginn != null) {
			spaetestesB = new Time(spaetestesBeginn);
		} else {
			String beginn = cursor.getString(cursor.getColumnIndex("Beginn01"));
			String ende = cursor.getString(cursor.getColumnIndex("Ende01"));
			
			// A block with both times at 00:00:00 has no working hours to compare against.
			if("00:00:00".equals(beginn) && "00:00:00".equals(ende)) {
				return result;
			}
			
			spaetestesB = new Time(beginn);
		}
		
		result = (spaetestesE.compareTo(spaetestesB) > 0);
		
		return result;
	}
	
	/**
	 * Clamps now into the day's FruehesterBeginn/SpaetestesEnde window of the calendar row under
	 * the cursor. The cursor must expose those columns plus Beginn01 and Ende01. Example, with
	 * nothing booked yet and a 07:00–17:00 window: 06:40 becomes 07:00, and 17:20 becomes 17:00.
	 */
	private static Date getCorrectUhrzeit(Cursor cursor, Date now, String personalIdent, SQLiteAdapterBase dbAdapter, Context context) {
		String frueherBeginn = cursor.getString(cursor.getColumnIndex("FruehesterBeginn"));
		String spaeterEnde = cursor.getString(cursor.getColumnIndex("SpaetestesEnde"));
		
		Time frueherB = null;
		Time spaeterE = null;
		
		if(frueherBeginn != null)
			frueherB = new Time(frueherBeginn);
		if(spaeterEnde != null)
			spaeterE = new Time(spaeterEnde);
		
		// Gibt es keine Grenzen, wird die aktuelle Zeit verwendet
		if(frueherB == null && spaeterE == null) {
			// With no bounds, only the seconds are dropped. This is the only branch that changes
			// the caller's Date; every other branch returns it unchanged or returns a changed
			// clone.
			now.setSeconds(0);
			return now;
		}
		
		// The first entry within the threshold shows whether the working day began today or the
		// day before.
		Date firstErfassungDate = getFirstErfassungDate(now, personalIdent, dbAdapter, context);
		
		if(firstErfassungDate != null) {
			if (spaeterE != null ) {
				// The first entry lies on another day, so the shift began yesterday.
				if(isSameDay(now, firstErfassungDate) == false) {
					// The window ends on the day it began, so the end is taken on the first
					// entry's date, whatever the current time is. An earliest begin is not applied
					// in this case.
					if(istSpaetestesEndeAmGleichenTagWieDerBeginn(cursor)) {
						Date latestDate = (Date)firstErfassungDate.clone();
						latestDate.setHours(spaeterE.getHour());
						latestDate.setMinutes(spaeterE.getMinutes());
						latestDate.setSeconds(0);
						
						return latestDate;
					} else {
						// The window runs past midnight, so the latest end is set on today's date
						// and only caps a later current time.
						Date latestDate = (Date)now.clone();
						latestDate.setHours(spaeterE.getHour());
						latestDate.setMinutes(spaeterE.getMinutes());
						latestDate.setSeconds(0);
						
						if(now.compareTo(latestDate) > 0) {
							return latestDate;
						} else {
							return now;
						}
					}
				} else {
					// The shift began today, so a booking before the earliest begin is raised to
					// it.
					if(frueherB != null) {
						Date earliestDate = (Date)now.clone();
						earliestDate.setHours(frueherB.getHour());
						earliestDate.setMinutes(frueherB.getMinutes());
						earliestDate.setSeconds(0);
						
						if(now.compareTo(earliestDate) < 0) {
							return earliestDate;
						}
					}
					
					// The latest end is applied only when it falls on the same day as the begin. A
					// window crossing midnight leaves the current time as it is.
					if(istSpaetestesEndeAmGleichenTagWieDerBeginn(cursor)) {
						Date latestDate = (Date)now.clone();
						latestDate.setHours(spaeterE.getHour());
						latestDate.setMinutes(spaeterE.getMinutes());
						latestDate.setSeconds(0);
						
						if(now.compareTo(latestDate) > 0) {
							return latestDate;
						} else {
							return now;
						}
					} else {
						return now;
					}
				}
			} else {
				// With only an earliest begin, a shift carried over from yesterday keeps the
				// current time.
				if(isSameDay(now, firstErfassungDate) == false) {
					return now;
				} else {
					if(frueherB != null) {
						Date earliestDate = (Date)now.clone();
						earliestDate.setHours(frueherB.getHour());
						earliestDate.setMinutes(frueherB.getMinutes());
						earliestDate.setSeconds(0);
						
						if(now.compareTo(earliestDate) < 0) {
							return earliestDate;
						}
					}
					
					return now;
				}
			}
		} else {
			// Nothing booked yet: raise the time to the earliest begin first, then cap it at a
			// same-day latest end.
			if(frueherB != null) {
				Date earliestDate = (Date)now.clone();
				earliestDate.setHours(frueherB.getHour());
				earliestDate.setMinutes(frueherB.getMinutes());
				earliestDate.setSeconds(0);
				
				if(now.compareTo(earliestDate) < 0) {
					return earliestDate;
				}
			}
			
			if (spaeterE != null && istSpaetestesEndeAmGleichenTagWieDerBeginn(cursor)) {
				Date latestDate = (Date)now.clone();
				latestDate.setHours(spaeterE.getHour());
				latestDate.setMinutes(spaeterE.getMinutes());
				latestDate.setSeconds(0);
				
				if(now.compareTo(latestDate) > 0) {
					return latestDate;
				}
			}
			
			return now;
		}
	}
	
	/**
	 * Reads only the first and last name through the shared adapter instance. Returns null when no
	 * staff row has that ident.
	 */
	public static BasicPerson getBasicPersonByIdent(Context context, String ident) {
		Cursor cursor = SQLiteAdapterBase.getInstance(context).getReadableDatabase().rawQuery("SELECT Vorname, Nachname FROM ST_Personal WHERE Ident = ?", new String[]{ident});
		if(cursor.moveToFirst()) {
			BasicPerson person = new BasicPerson();
			person.Vorname = cursor.getString(0);
			person.Nachname = cursor.getString(1);
			cursor.close();
			return person;
		}
		cursor.close();
		
		return null;
	}
	
	
	/**
	 * Liefert die Uhrzeit unter Berücksichtigung der Arbeitszeitkalender Vorgaben von Person oder Element. 
	 * Wenn es nicht weiter in der Hierarchie nach oben keine gibt wird als letztes die aktuelle Zeit verwendet
	 */
	public static Date GetUhrzeit(String personalIdent, SQLiteAdapterBase dbAdapter, Context context) {
		// The person's own calendar for the current year comes first. When it has no block planned
		// for today, the element hierarchy is tried. When there is no element, the current time is
		// kept. In every case the seconds are zeroed before returning.
		Date now = new Date();
		SQLiteDatabase db = dbAdapter.getReadableDatabase();
		
		String query = "SELECT b.FruehesterBeginn as FruehesterBeginn, "
								+ "b.SpaetestesEnde as SpaetestesEnde, "
								+ "b.Beginn01 as Beginn01, "
								+ "b.Ende01 as Ende01" +
						   " FROM PL_AZBloecke AS b " +
						   "LEFT JOIN PL_AZPlan AS p ON p.ZeitblockIdent = b.Ident " +
						   "WHERE p.Datum = ? AND b.KalenderIdent = " +
						   			"(SELECT ArbeitszeitkalenderIdent FROM ST_PersonalArbeitszeitkalender WHERE " +
						   			"PersonalIdent = ? AND Jahr = ?)";
		
		// Date.getYear counts from 1900, hence the +1900. The WHERE on p.Datum also drops block
		// rows that have no plan entry for today, despite the LEFT JOIN.
		String[] queryParams = {SQLiteAdapterBase.getDateFormatter().format(now), personalIdent, String.valueOf(now.getYear() + 1900)};
		
		Cursor cursor = db.rawQuery(query, queryParams);

		if (cursor.moveToFirst()) {
			now = getCorrectUhrzeit(cursor, now, personalIdent, dbAdapter, context);
		} else {
			String elementQuery = "SELECT ElementIdent FROM ST_Personal WHERE Ident = ?";
			String[] elementQueryParams = {personalIdent};
			Cursor elementCursor = db.rawQuery(elementQuery, elementQueryParams);
			
			String elementIdent = null;
			if (elementCursor.moveToFirst()) {
				elementIdent = elementCursor.getString(0);
			}
			elementCursor.close();
			
			if(elementIdent != null) {
				now = getElementUhrzeit(elementIdent, personalIdent, now, dbAdapter, context);
			}
		}
		
		cursor.close();
		
		now.setSeconds(0);
		return now;
	}
	
	/**
	 * Uses the element's own calendar for the current year if one is linked. Otherwise it recurses
	 * to ParentIdent until a calendar or the top of the chain is found. If a linked calendar has
	 * no block for today, the time stays as it is and parents are not asked.
	 */
	private static Date getElementUhrzeit(String elementIdent, String personalIdent, Date now, SQLiteAdapterBase dbAdapter, Context context) {
		SQLiteDatabase db = dbAdapter.getReadableDatabase();
		
		String elementenQuery = "SELECT e.ParentIdent, " +
									"k.PersonalKalenderIdent " +
							    "FROM ST_Elemente as e " +
							    "LEFT JOIN ST_ElementeKalender as k ON e.Ident = k.ElementIdent " + 
								"AND k.Jahr = ? " +  
							    "WHERE e.Ident = ?";
		
		Calendar c = Calendar.getInstance();		
		String[] elementenQueryParams = {String.valueOf(c.get(Calendar.YEAR)), elementIdent};
		Cursor elementenCursor = db.rawQuery(elementenQuery, elementenQueryParams);
		
		if(elementenCursor.moveToFirst()) {
			String parentId = elementenCursor.getString(0);
			String personalKalenderId = elementenCursor.getString(1);
			
			if(personalKalenderId != null) {
				String personalKalenderQuery = "SELECT b.FruehesterBeginn as FruehesterBeginn, "
											  + "b.SpaetestesEnde as SpaetestesEnde, "
											  + "b.Beginn01 as Beginn01, "
											  + "b.Ende01 as Ende01"
										   + " FROM PL_AZBloecke AS b "
										   + "LEFT JOIN PL_AZPlan AS p ON p.ZeitblockIdent = b.Ident "
										   + "WHERE p.Datum = ? AND b.KalenderIdent = ?";
				String[] personalKalenderQueryParams = {SQLiteAdapterBase.getDateFormatter().format(now), personalKalenderId};
				
				Cursor personalkalenderCursor = db.rawQuery(personalKalenderQuery, personalKalenderQueryParams);
				
				if(personalkalenderCursor.moveToFirst()) {
					now = getCorrectUhrzeit(personalkalenderCursor, now, personalIdent, dbAdapter, context);
				}
				personalkalenderCursor.close();
			} else {
				if(parentId != null) {
					now = getElementUhrzeit(parentId, personalIdent, now, dbAdapter, context);
				}
			}
		}
		elementenCursor.close();
		
		return now;
	}
	

	/**
	 * Findet alle Arbeitswerte fuer eine Person an einem bestimmten Tag
	 * 
	 * @param personalIdent
	 * @param day
	 */
	public static AZKalender.Block[] getKalenderZeiten(String personalIdent, Date day, SQLiteAdapterBase dbAdapter) {
		// Reads the first calendar block planned for the given day and turns its five Beginn/Ende
		// column pairs into blocks. A pair where both times are zero is skipped. Example:
		// 07:00–12:00, 12:30–16:00 and three 00:00 pairs give two blocks. Without a personal
		// calendar, the element hierarchy is used.
		List<AZKalender.Block> result = new ArrayList<AZKalender.Block>();
		SQLiteDatabase db = dbAdapter.getReadableDatabase();
		
		String query = "SELECT b.Beginn01 as Beginn01, "
								+ "b.Ende01 as Ende01, "
								+ "b.Beginn02 as Beginn02, "
								+ "b.Ende02 as Ende02, "
								+ "b.Beginn03 as Beginn03, "
								+ "b.Ende03 as Ende03, "
								+ "b.Beginn04 as Beginn04, "
								+ "b.Ende04 as Ende04, "
								+ "b.Beginn05 as Beginn05, "
								+ "b.Ende05 as Ende05" +
					    " FROM PL_AZBloecke as b " +
					    "INNER JOIN PL_AZPlan as p " +
					    			"on p.ZeitblockIdent = b.Ident" +
					    " WHERE p.Datum = ? AND " +
					    			"b.KalenderIdent = " +
					    			"(SELECT ArbeitszeitkalenderIdent FROM ST_PersonalArbeitszeitkalender WHERE " +
					    			"PersonalIdent = ? AND Jahr = ?)";
		
		String[] queryParams = {SQLiteAdapterBase.getDateFormatter().format(day), personalIdent, String.valueOf(day.getYear() + 1900)};
	
		Cursor cursor = db.rawQuery(query, queryParams);

		if (cursor.moveToFirst()) {
			AZKalender.Block temp = null;
			for(int i = 0; i < 10; i += 2) {
				Time beginn = new Time(cursor.getString(i));
				Time ende = new Time(cursor.getString(i+1));
				
				if(beginn.isEqual(Time.ZERO) == false || ende.isEqual(Time.ZERO) == false) {
					AZKalender.Block block = new AZKalender.Block();
					block.Beginn = new Time(beginn);
					block.Ende = new Time(ende);
					
					// Folgetag is set when block.isFolgetag accepts the previous kept block. Pairs
					// that were skipped do not count as previous.
					if(temp != null && block.isFolgetag(temp)) {
						block.Folgetag = true;
					}
					temp = block;
					result.add(block);
				}
			}
		} else {
			String elementenQuery = "SELECT ElementIdent FROM ST_Personal WHERE Ident = ?";
			String[] elementenQueryParams = {personalIdent};
			Cursor elementenCursor = db.rawQuery(elementenQuery, elementenQueryParams);
			
			String elementIdent = null;
			if (elementenCursor.moveToFirst()) {
				elementIdent = elementenCursor.getString(0);
			}
			elementenCursor.close();
			
			if(elementIdent != null) {
				result = getElementKalender(elementIdent, day, dbAdapter);
			}
		}
		
		cursor.close();
		return result.toArray(new AZKalender.Block[result.size()]);
	}

	/**
	 * Does the same walk up ParentIdent links as getElementUhrzeit, but collects the day's blocks.
	 * The element calendar year comes from the current date, while the plan date is the given day.
	 * An element whose linked calendar has no plan for that day returns an empty list.
	 */
	private static List<AZKalender.Block> getElementKalender(String elementIdent, Date day, SQLiteAdapterBase dbAdapter) {
		List<AZKalender.Block> result = new ArrayList<AZKalender.Block>();
		SQLiteDatabase db = dbAdapter.getReadableDatabase();
		
		String elementenQuery = "SELECT e.ParentIdent as ParentIdent, " +
								       "k.PersonalKalenderIdent as PersonalKalenderIdent " +
								"FROM ST_Elemente as e " +
								"LEFT JOIN ST_ElementeKalender as k ON e.Ident = k.ElementIdent " +
								"AND k.Jahr = ? " +
								"WHERE e.Ident = ?";
		
		Calendar c = Calendar.getInstance();		
		String[] queryParams = {String.valueOf(c.get(Calendar.YEAR)), elementIdent};
		Cursor cursor = db.rawQuery(elementenQuery, queryParams);
		
		if(cursor.moveToFirst()) {
			String parentId = cursor.getString(0);
			String personalKalenderId = cursor.getString(1);
			
			if(personalKalenderId != null) {
				String personalKalenderQuery = "SELECT b.Beginn01 as Beginn01, "
											   + "b.Ende01 as Ende01, "
											   + "b.Beginn02 as Beginn02, "
											   + "b.Ende02 as Ende02, "
											   + "b.Beginn03 as Beginn03, "
											   + "b.Ende03 as Ende03, "
											   + "b.Beginn04 as Beginn04, "
											   + "b.Ende04 as Ende04, "
											   + "b.Beginn05 as Beginn05, "
											   + "b.Ende05 as Ende05 "
										   + "FROM PL_AZBloecke AS b "
										   + "LEFT JOIN PL_AZPlan AS p ON p.ZeitblockIdent = b.Ident "
										   + "WHERE p.Datum = ? AND b.KalenderIdent = ?";
				
				String[] personalKalenderQueryParams = {SQLiteAdapterBase.getDateFormatter().format(day), personalKalenderId};
				Cursor personalKalenderCursor = db.rawQuery(personalKalenderQuery, personalKalenderQueryParams);
				
				if(personalKalenderCursor.moveToFirst()) {
					AZKalender.Block temp = null;
					for(int i = 0; i < 10; i += 2) {
						Time beginn = new Time(personalKalenderCursor.getString(i));
						Time ende = new Time(personalKalenderCursor.getString(i+1));
						
						if(beginn.isEqual(Time.ZERO) == false || ende.isEqual(Time.ZERO) == false) {
							AZKalender.Block block = new AZKalender.Block();
							block.Beginn = new Time(beginn);
							block.Ende = new Time(ende);
							
							if(temp != null && block.isFolgetag(temp)) {
								block.Folgetag = true;
							}
							temp = block;
							result.add(block);
						}
					}
				}
				personalKalenderCursor.close();
			} else {
				if(parentId != null) {
					result = getElementKalender(parentId, day, dbAdapter);
				}
			}
		}
		
		cursor.close();
		
		return result;
	}
	
	/**
	 * Findet alle Arbeitswerte einer Baustelle
	 * 
	 * @param baustelleIdent
	 * @param day
	 */
	public static AZKalender.Block[] getBaustellenZeiten(String baustelleIdent, Date day, SQLiteAdapterBase dbAdapter) {
		// Reads the site's working hours for the day's weekday, ordered by Beginn. Unlike the
		// calendar readers, Folgetag is never set here. If the site has no hours for that day, the
		// array is empty.
		List<AZKalender.Block> result = new ArrayList<AZKalender.Block>();
		SQLiteDatabase db = dbAdapter.getReadableDatabase();
		
		String query = "SELECT Beginn, Ende" +
					   " FROM ST_BaustellenArbeitszeiten " +
					   "WHERE BaustelleIdent = ? AND Wochentag = ? ORDER BY Beginn";
		
		String[] queryParams = {baustelleIdent, String.valueOf(getDayOfWeek(day))};
		Cursor cursor = db.rawQuery(query, queryParams);
		
		
		if(cursor.moveToFirst()) {
			do {
				AZKalender.Block block = new AZKalender.Block();
				block.Beginn = new Time(cursor.getString(0));
				block.Ende = new Time(cursor.getString(1));
				result.add(block);
			} while(cursor.moveToNext());
		}
		
		cursor.close();
		return result.toArray(new AZKalender.Block[result.size()]);
	}
	
	/**
	 * Liefert den Wochentag (java hat Sonntag als ersten Wochentag, wir Montag)
	 * 
	 * @param date
	 */
	private static int getDayOfWeek(Date date) {
		// Maps Date.getDay, where Sunday is 0, to a week starting on Monday. Monday 1 becomes 0,
		// Saturday 6 becomes 5, and Sunday 0 becomes -1, which is moved to 6.
		int result = date.getDay() - 1;
		if(result < 0) {
			result = 6;
		}
		
		return result;
	}
	
	/**
	 * Chooses one of three sources. The new rights model is used if enabled. Otherwise, when
	 * VersionControl.isCorrectVersion accepts the configured service version against 3.0.7, the
	 * person's own ST_Personal flags decide. Otherwise the person's role in ST_Rollen decides.
	 * Baustelle or Kalender is returned only when NurBeginnEndeWechsel is above 0; every other
	 * path gives Standard.
	 */
	private static ErfassungsModus getErfassungsModus(String personalIdent, SQLiteAdapterBase dbAdapter, Context context) {
		if(VersionControl.useNewRights(context)) {
			return ErfassungsModus.fromRights(new Rights(personalIdent, context));
		}

		if(VersionControl.isCorrectVersion(CustomSettings.getWebserviceVersion(context), new int[]{3, 0, 7})) {
			if(personalIdent == null)
			{
				return ErfassungsModus.Standard;
			}
			else
			{
				SQLiteDatabase db = dbAdapter.getReadableDatabase();
				Cursor cursor = db.rawQuery("SELECT NurBeginnEndeWechsel, Erfassungsmodus FROM ST_Personal WHERE Ident = ?", new String[]{personalIdent});
				if(cursor.moveToFirst()) {
					if(cursor.getInt(cursor.getColumnIndex("NurBeginnEndeWechsel")) > 0) {
						String modus = cursor.getString(cursor.getColumnIndex("Erfassungsmodus"));
						// This branch compares the mode text exactly and in upper case. Any value
						// other than BAUSTELLE or KALENDER falls through to Standard.
						if(modus.equals("BAUSTELLE")) {
							cursor.close();
							return ErfassungsModus.Baustelle;
						} else if(modus.equals("KALENDER")) {
							cursor.close();
							return ErfassungsModus.Kalender;
						}
					}
				}
				cursor.close();
			}
			
			return ErfassungsModus.Standard;
		} else {
			SQLiteDatabase db = dbAdapter.getReadableDatabase();
			
			String query = "SELECT RolleIdent FROM ST_Personal WHERE Ident = ?";
			
			String[] queryParams = { personalIdent };
			
			Cursor cursor = db.rawQuery(query, queryParams);
			if(cursor.moveToFirst())
			{
				String rolleIdent = cursor.getString(cursor.getColumnIndex("RolleIdent"));
				
				query = "SELECT NurBeginnEndeWechsel, Arbeitszeitvorgabe FROM ST_Rollen " +
						"WHERE Ident = ?";
				String[] queryParam = {rolleIdent};
				Cursor c = db.rawQuery(query, queryParam);
				
				if(c.moveToFirst())
				{
					boolean nurBeginnEnde = c.getInt(0) > 0 ? true : false;
					if(nurBeginnEnde)
					{
						// This branch lowercases the role setting. Anything other than "baustelle"
						// gives Kalender here, not Standard.
						String arbeitszeitvorgabe = c.getString(1).toLowerCase(Locale.getDefault());
						c.close();
						cursor.close();
						
						if(arbeitszeitvorgabe.equals("baustelle"))
						{
							return ErfassungsModus.Baustelle;
						}
						else
						{
							return ErfassungsModus.Kalender;
						}
					}
					else
					{
						c.close();
						cursor.close();
						return ErfassungsModus.Standard;
					}
				}
				c.close();
			}
			cursor.close();
			
			return ErfassungsModus.Standard;
		}
	}
	
	/**
	 * Picks which reader to ask from the two flags. The V4 readers return null for an empty
	 * result, so true means at least one account row exists.
	 */
	public static boolean hasAZKonto(Context context, String personalIdent, boolean isV4, boolean isRestV4) {
		if (isV4) {
			if (isRestV4) {
				return getV4CurrentAccounts(context, personalIdent) != null;
			}
			return getV4Accounts(context, personalIdent) != null;
		}
		else {
			return getAZKonto(context, personalIdent) != null;
		}
	}
	
	/**
	 * The WHERE on b.PersonIdent drops accounts without a balance row for the person, despite the
	 * LEFT JOIN. An empty result is returned as null, not as an empty list.
	 */
	public static List<AccountsV4> getV4Accounts(Context context, String personalIdent)
	{
		SQLiteAdapterBase adapter = SQLiteAdapterBase.getInstance(context);
		Cursor cursor = adapter.getReadableDatabase().rawQuery("SELECT a.Name, b.CurrentValue, b.PreviousMonthValue, b.CurrentMonthValue FROM ST_Accounts a LEFT JOIN EZ_AccountBalances b ON b.AccountIdent = a.Ident WHERE b.PersonIdent = ?", new String[]{personalIdent});
		List<AccountsV4> accounts = new ArrayList<AccountsV4>();
		while(cursor.moveToNext()){
			accounts.add(new AccountsV4(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getDouble(3)));
		}
		cursor.close();
		if(accounts.isEmpty()) {
			return null;
		}
		return accounts;
	}
	
	public static List<CurrentAccountsV4> getV4CurrentAccounts(Context context, String personalIdent)
	{
		SQLiteAdapterBase adapter = SQLiteAdapterBase.getInstance(context);
		SQLiteDatabase db = adapter.getReadableDatabase();
		// Calendar.MONTH counts from 0, so the query adds 1: March is 2 + 1 = 3.
		Calendar calendar = Calendar.getInstance();
		Cursor cursor = db.rawQuery("SELECT a.Name, b.CurrentValue, b.PreviousMonthValue, b.CurrentMonthValue, b.LstChg, b.Unit "
								  + "FROM WC_CurrentAccountBalances b "
								  + "LEFT JOIN ST_Accounts a ON b.AccountIdent = a.Ident "
								  + "WHERE b.PersonIdent = ? AND b.Year = ? AND b.Month = ?"
								  , new String[]{personalIdent, Integer.toString(calendar.get(Calendar.YEAR)), Integer.toString(calendar.get(Calendar.MONTH) + 1)});
		List<CurrentAccountsV4> accounts = new ArrayList<CurrentAccountsV4>();
		while(cursor.moveToNext()){
			// If LstChg cannot be parsed, the error is logged and the account is still added, with
			// the epoch as its last change.
			Date lastChange = new Date(0);
			try
			{
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
				lastChange = dateFormat.parse(cursor.getString(4));
			}
			catch(ParseException e)
			{
				Log.e("Fehler", e.toString());
			}
			accounts.add(new CurrentAccountsV4(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getDouble(3), lastChange, cursor.getString(5)));
		}
		cursor.close();
		if(accounts.isEmpty()) {
			return null;
		}
		return accounts;
	}
	
	/**
	 * Reads the first working-time account row for the person, or returns null when there is none.
	 */
	public static AZKonto getAZKonto(Context context, String personalIdent) {
		SQLiteAdapterBase adapter = SQLiteAdapterBase.getInstance(context);
		
		Cursor cursor = adapter.getReadableDatabase().rawQuery("SELECT UrlaubVorjahr, "
																		+ "UrlaubAktuellesJahr, "
																		+ "UrlaubGesamt, "
																		+ "UrlaubEingeloest, "
																		+ "UrlaubRest, "
																		+ "UrlaubPlanbar, "
																		+ "UrlaubZeitTyp, "
																		+ "UeberstundenAktuell, "
																		+ "UeberstundenVormonat, "
																		+ "UeberstundenGesamt, "
																		+ "LastChange"
										+ " FROM AC_Arbeitszeitkonto WHERE PersonalIdent = ?"
										, new String[]{personalIdent});
		
		if(cursor.moveToFirst()) {
			AZKonto result =  new AZKonto(cursor.getDouble(0)
					, cursor.getDouble(1)
					, cursor.getDouble(2)
					, cursor.getDouble(3)
					, cursor.getDouble(4)
					, cursor.getDouble(5)
					, cursor.getInt(6)
					, cursor.getDouble(7)
					, cursor.getDouble(8)
					, cursor.getDouble(9));
			
			// The stored LastChange is only used when VersionControl.zeitkontoViaLstChgCnt allows
			// it. Otherwise, or when the column is empty or unparsable, the time of the last
			// account sync from the settings is used.
			if(VersionControl.zeitkontoViaLstChgCnt(context)) {
				try {
					if(cursor.getString(10) != null) {
						result.LastChange = SQLiteAdapterBase.getDateTimeFormatterDE().parse(cursor.getString(10));
					}
				} catch(ParseException pe) {
					Log.e("Fehler", pe.toString());
				}
			}
			
			//TODO: ToDo LastChange irgendwie einpflegen wenn man die Sync API verwendet
			if (result.LastChange == null)
			{
				result.LastChange = CustomSettings.getLastAZKSync(context);
			}
			cursor.close();
			return result;
		}
		
		cursor.close();
		return null;
		
	}
	
	public static boolean setAusweisnummer(Context context, String personalIdent, String ausweisnummer, SQLiteAdapterBase adapter) throws ClientProtocolException, IOException {
		// An empty ident returns false before any network call.
		if(personalIdent.isEmpty()) return false; 

		String credentials = CustomSettings.getUsername(context) + ":" + CustomSettings.getPassword(context);
		String serviceURL = CustomSettings.getServiceURL(context) + "stammdaten/personal/" + personalIdent;
		HttpPost method = new HttpPost(serviceURL);
    	method.setHeader("User-Agent", "Terminal/");
    	// Sends HTTP Basic authentication: "user:password" encoded with Base64. The JSON body
    	// holds only Ausweisnummer, sent as JSON null to clear it.
    	method.setHeader("Authorization", "Basic " + Base64.encodeBytes(credentials.getBytes()));
    	method.addHeader("Content-Type", WebserviceHandler.JSON_UTF8);
		
    	JSONObject postData = new JSONObject();
    	try {
    		if(ausweisnummer == null) {
    			postData.put("Ausweisnummer", JSONObject.NULL);
    		} else {
    			postData.put("Ausweisnummer", ausweisnummer);
    		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	StringEntity se = new StringEntity(postData.toString(), "utf8");
    	method.setEntity(se);
		
    	BasicHttpParams httpParams = new BasicHttpParams();
    	// Allows 30 s to connect and 90 s to wait for data.
    	HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
    	HttpConnectionParams.setSoTimeout(httpParams, 90000);
    	
    	HttpClient httpClient = (HttpClient) JsonRESTHandler.getHttpClient(CustomSettings.getServiceURL(context), httpParams);
		
		HttpResponse response = httpClient.execute(method);
		
		// A 301 or 302 answer is reported as an exception, not followed.
		if(response != null && response.getStatusLine() != null) {
		   int status = response.getStatusLine().getStatusCode();
		   if(status == HttpStatus.SC_MOVED_PERMANENTLY
		      || status == HttpStatus.SC_MOVED_TEMPORARILY) {
		      throw new HttpResponseException(status, "Webservice moved!");
		   }
		}
		
		// Any non-success answer throws with the status code and body. Reaching the return below
		// therefore always means true.
		JsonRESTHandler.RESTResponse responseObj = new JsonRESTHandler.RESTResponse(response);
		boolean result = responseObj.isSuccess();
		if(responseObj.isSuccess() == false) {
			responseObj = new JsonRESTHandler.RESTResponse(response);
			throw new HttpResponseException(responseObj.getStatusCode(), responseObj.getAsString());
		} else {
			// The local row is changed only after the server accepted the new number, so the two
			// do not drift apart on a failed call.
			SQLiteDatabase db = adapter.getWritableDatabase();
			ContentValues values = new ContentValues();
			if (ausweisnummer == null) {
				values.putNull("Ausweisnummer");
			} else {
				values.put("Ausweisnummer", ausweisnummer);
			}
			db.update("ST_Personal", values, "Ident = ?", new String[]{personalIdent});
		}
		
		return result;
	}
	
	/**
	 * Upserts the counter row for one key in ST_PersonalSync. Update runs first. When no row
	 * changed, it inserts and counts success by the new rowid, because insert returns -1 on
	 * failure. So either a changed-row count or a rowid above 0 means true.
	 */
	private static boolean setLstChgCnt(SQLiteAdapterBase dbAdapter, String personalIdent, Long lstChgCnt) {
		boolean success = false;
		
		SQLiteDatabase db = dbAdapter.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("PersonalIdent", personalIdent);
		contentValues.put("LstChgCnt", lstChgCnt);
		int result = db.update("ST_PersonalSync", contentValues, "PersonalIdent = ?", new String[]{personalIdent});
		if (result == 0) {
			result = (int) db.insert("ST_PersonalSync", "", contentValues);
		}
		success = result > 0;
			
		return success;
	}
	
	/**
	 * Downloads up to 500 deletions for yesterday and today, optionally for one person, and passes
	 * each to handleDeleteSync. The sync state is saved afterwards even when the request did not
	 * succeed.
	 */
	private static void updateDeletedPersonalzeiten(Context context, SQLiteAdapterBase dbAdapter, String personalIdent) throws JSONException, IOException {
		EZ_UploadHandler uploadHandler = new EZ_PersonalzeitenUploadHandler(context);
		SyncRequest syncRequest = dbAdapter.getSyncState(uploadHandler.getTableName() + "_deletes");
		
		Uri.Builder uriBuilder = new Uri.Builder()
		.path(CustomSettings.getServiceURL(context))
		.appendEncodedPath(uploadHandler.getServiceUrl())
		.appendEncodedPath("deleted")
		.appendQueryParameter("lstChgCnt", "0x" + Long.toHexString(syncRequest.LastChangeCount))
		.appendQueryParameter("cols", "Ident;LstChg;LstChgCnt")
		.appendQueryParameter("$filter", getODataFilter(personalIdent))
		.appendQueryParameter("$top", "500");
		
		// The builder encodes the already-escaped filter a second time: "%20" becomes "%2520" and
		// "$filter" becomes "%24filter". Decoding once restores "%20" and "$filter".
		String url = Uri.decode(uriBuilder.toString());
		// The extra argument is 1000 when the call is for one person and 30000 when it is for all
		// staff.
		JsonRESTHandler jsonHandler = new JsonRESTHandler(context, CustomSettings.getUsername(context), CustomSettings.getPassword(context), Integer.valueOf(personalIdent != null ? 1000 : 30000));
		JsonRESTHandler.RESTResponse jsonResult = jsonHandler.getJson(url);
		if(jsonResult.isSuccess()) {
			JSONArray result = jsonResult.getAsJSONArray();
			if (result.length() > 0) {
				SQLiteDatabase db = dbAdapter.getWritableDatabase();
				for (int i = 0; i < result.length(); i++) {
					JSONObject j = result.getJSONObject(i);
					uploadHandler.handleDeleteSync(j, db, syncRequest);
				}
			}
		}
		
		dbAdapter.updateSyncState(syncRequest);
	}
	
	/**
	 * Builds an OData date window from yesterday inclusive to tomorrow exclusive, which covers
	 * yesterday and today. Example: on the 10th it gives "Datum ge <9th> and Datum lt <11th>",
	 * with %20 for spaces. A person filter in single quotes is put in front when an ident is
	 * given.
	 */
	private static String getODataFilter(String personalIdent) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		
		Date dateTimePlus1 = calendar.getTime();
		calendar.add(Calendar.DAY_OF_MONTH, -2);
		Date dayBefore = calendar.getTime();
		
		final String datumFilter = "Datum%20ge%20" + SQLiteAdapterBase.getDateFormatter().format(dayBefore) + "%20and%20Datum%20lt%20" + SQLiteAdapterBase.getDateFormatter().format(dateTimePlus1);
		return (personalIdent != null ? "PersonalIdent%20eq%20'" + personalIdent + "'%20and%20" : "") + datumFilter; 
	}
	
	/**
	 * Both branches build the same URL and differ only in which stored counter they read. "alle"
	 * is the key used when no person is given. Unlike the hex counters of the other syncs, the
	 * counter is sent as a plain decimal number.
	 */
	private static List<Personalzeit> getNewPersonalzeiten(Context context, SQLiteAdapterBase dbAdapter, String personalIdent) {
		GoogleLogStopWatch watch = new GoogleLogStopWatch(context, 3000, personalIdent, "getNewPersonalzeiten");
		watch.Start();
		
		List<Personalzeit> result = new ArrayList<Personalzeit>();
		long lstChgCnt;
		String url;
		
		if(personalIdent != null) {
			lstChgCnt = getLstChgCnt(context, dbAdapter, personalIdent);
			// $top=500 caps each call at 500 rows. Later calls pick up from the counter that
			// updatePeronalzeiten saves.
			url = CustomSettings.getServiceURL(context) + getServiceUrlPath() + "?LstChgCnt=" + lstChgCnt + "&$filter=" + getODataFilter(personalIdent) + "&$top=500";
		} else {
			lstChgCnt = getLstChgCnt(context, dbAdapter, "alle");
			url = CustomSettings.getServiceURL(context) + getServiceUrlPath() + "?LstChgCnt=" + lstChgCnt + "&$filter=" + getODataFilter(personalIdent) + "&$top=500";
		}
		
		JSONArray resultJson = new JSONArray();
		try {
	    	HttpGet method = new HttpGet(url);
	    	method.setHeader("User-Agent", "Terminal/");
	    	
	    	String credentials = CustomSettings.getUsername(context) + ":" + CustomSettings.getPassword(context);
	    	Log.i("URL", url);
	    	method.setHeader("Authorization", "Basic " + Base64.encodeBytes(credentials.getBytes()));
	    	method.addHeader("Content-Type", WebserviceHandler.JSON_UTF8);
	    	
	    	BasicHttpParams httpParams = new BasicHttpParams();
	    	// A single-person refresh gets only one second to connect and one second to read; the
	    	// all-staff download gets 30 s and 90 s.
	    	HttpConnectionParams.setConnectionTimeout(httpParams, personalIdent != null ? 1000 : 30000);
	    	HttpConnectionParams.setSoTimeout(httpParams, personalIdent != null ? 1000 : 90000);

	    	HttpClient httpClient = (HttpClient) JsonRESTHandler.getHttpClient(CustomSettings.getServiceURL(context), httpParams);

    		HttpResponse response = httpClient.execute(method);
			JsonRESTHandler.RESTResponse responseObj = new JsonRESTHandler.RESTResponse(response);
			if(responseObj.isSuccess()) {
				resultJson = responseObj.getAsJSONArray();
				if(resultJson != null) {
                    for(int i = 0; i < resultJson.length(); i++) {
                    	Personalzeit personalzeit = getPersonalzeitFromJSONObject(resultJson.getJSONObject(i));
                    	// Objects that fail to parse are skipped. A failed response or a null
                    	// array gives an empty list, not null.
                    	if(personalzeit != null) result.add(personalzeit);
                    }
				}
			}
        } catch (ClientProtocolException e) {
			e.printStackTrace();
			// Every exception gives null, which tells updatePeronalzeiten to keep its counter and
			// report failure.
			result = null;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
        } catch (JSONException e) {
			e.printStackTrace();
			result = null;
        } catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		
		watch.Stop();
		return result;
	}

	private static boolean getAngemeldet(Date beginn, Date ende)
	{
		// An entry counts as logged in when it has no length yet (begin equals end) or when its
		// end still lies in the future.
		return beginn.getTime() == ende.getTime() || (ende.getTime() > new Date().getTime());
	}
	
	private static boolean getPause(Date beginn, Date ende, Boolean feierabend)
	{
		// An entry counts as a break unless it has no length or it closes the day.
		return !(beginn.getTime() == ende.getTime() || feierabend);
	}
	
	/**
	 * Maps one server object to a Personalzeit. Any missing required key raises JSONException and
	 * returns null. The area fields map JSON null to null, while Text is read with getString and
	 * has no such check.
	 */
	private static Personalzeit getPersonalzeitFromJSONObject(JSONObject object) {
		Personalzeit result = new Personalzeit();
		
		try { 
			result.setBeginn(object.getString("Beginn"));
			result.setEnde(object.getString("Ende"));
			result.BaustelleIdent = object.getString("BaustelleIdent");
			result.TaetigkeitIdent = object.getString("TaetigkeitIdent");
			result.PersonalIdent = object.getString("PersonalIdent");
			result.BaubereichIdent = object.get("BaubereichIdent") == JSONObject.NULL ? null : object.getString("BaubereichIdent");
			result.BauteilIdent = object.get("BauteilIdent") == JSONObject.NULL ? null : object.getString("BauteilIdent");
			result.ErfasserIdent = object.getString("ErfasserIdent");
			result.setDatumSync(object.getString("Datum"));
			result.Ident = object.getString("Ident");
			result.Text = object.getString("Text");
			// The presence of a Feierabend object marks the entry as closing the day and supplies
			// its FaZeitpunkt. An unparsable time leaves FaZeitpunkt null but keeps the flag.
			if(object.has("Feierabend") && !object.isNull("Feierabend")) {
				JSONObject feierabend = object.getJSONObject("Feierabend");
				try {
					result.FaZeitpunkt = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse(feierabend.getString("Zeitpunkt"));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			result.ClientID = object.isNull("ClientID") ? null : object.getString("ClientID");
			result.Feierabend = object.isNull("Feierabend") ? false : true;
			result.Angemeldet = getAngemeldet(result.Beginn, result.Ende);
			result.Pause = getPause(result.Beginn, result.Ende, result.Feierabend);
			// The server sends the counter as hex with a two-character prefix: "0x1a" becomes 26.
			result.LstChgCnt = Long.parseLong(object.getString("LstChgCnt").substring(2), 16);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return result;
	}
	
	private static String getServiceUrlPath() {
		return "erfassungsdaten/personalzeiten";
	}
	
	/**
	 * Returns the site of the most recent non-deleted entry that began at or before now and whose
	 * site has Status 0. Returns null when there is none.
	 */
	public static String getLastProjectIdent(Context context, String personalIdent)
	{
		SQLiteAdapterBase adapter = SQLiteAdapterBase.getInstance(context);
		SQLiteDatabase db = adapter.getReadableDatabase();
		String qry = "SELECT ez.BaustelleIdent FROM EZ_Personalzeiten as ez "
				   + "INNER JOIN ST_Baustellen AS b ON b.Ident = ez.BaustelleIdent AND b.Status = 0 "
				   + "WHERE ez.Geloescht = 0 AND ez.PersonalIdent = ? AND strftime('%s', ez.Datum || ' ' || ez.Beginn) <= strftime('%s', ?) "
				   + "ORDER BY ez.Datum DESC, ez.Beginn DESC, ez.Ende DESC LIMIT 1";
		
		Cursor cursor = db.rawQuery(qry, new String[] { personalIdent, SQLiteAdapterBase.getSQLDateTimeFormatter().format(new Date()) });
		if(cursor.moveToFirst())
		{
			String result = cursor.getString(0);
			cursor.close();
			
			return result;
		}
		
		cursor.close();
		return null;
	}
	
	private static long getLstChgCnt(Context context, SQLiteAdapterBase dbAdapter, String personalIdent) {
		SQLiteDatabase db = dbAdapter.getReadableDatabase();
		// If several rows share the key, ORDER BY with LIMIT 1 returns the smallest counter.
		String query = "SELECT LstChgCnt FROM ST_PersonalSync WHERE PersonalIdent = ? ORDER BY LstChgCnt LIMIT 1;";
		String[] queryParams = {personalIdent} ;
		Cursor cursor = db.rawQuery(query, queryParams);
		if(cursor.moveToFirst()) {
			long lstChgCnt = cursor.getLong(0);
			cursor.close();
			return lstChgCnt;
		} else {
			cursor.close();
			// No stored counter means 0, so the first download asks for every entry in the date
			// window.
			return 0;
		}
	}
	
	/**
	 * True as soon as any entry has Synced = 0, for example one soft-deleted by
	 * removeSubsequentPersonalzeiten.
	 */
	public static boolean hasUnsyncedData(SQLiteAdapterBase dbAdapter) {
		String qry = "SELECT 1 FROM EZ_Personalzeiten WHERE Synced = 0";
		SQLiteDatabase db = dbAdapter.getReadableDatabase();
		Cursor cursor = db.rawQuery(qry, null);
		if (cursor.moveToFirst()) {
			cursor.close();
			return true;
		}
		cursor.close();
		return false;
	}
	
	/**
	 * True when the person has a site reached directly or through a team, and that site has
	 * activities or any special activity exists. It is also true when the person is planned on an
	 * active site today. The planning list for today is asked only when both are missing.
	 */
	public static boolean checkBaustellenAvailable(Context context, String personalIdent, SQLiteAdapterBase adapter) {
		String plSelect = "UNION "
				+ "SELECT b.Name as Name FROM ST_Baustellen AS b "
				+ "INNER JOIN PL_Personalplanung AS pp ON pp.BaustelleIdent = b.Ident AND pp.Datum = '" + SQLiteAdapterBase.getDateFormatterISO().format(new Date()) + "' "
				+ "WHERE b.Status = 0 AND pp.PersonalIdent = ? ";
		String query = "SELECT b.Name as Name FROM ST_Baustellen as b "
				 + "LEFT JOIN ST_BaustellenPersonal as bp on bp.BaustelleIdent = b.Ident "
				 + "LEFT JOIN ST_BaustellenTeams as bt on bt.BaustelleIdent = b.Ident "
				 + "where (bp.PersonalIdent = ? OR bt.TeamIdent in (select TeamIdent from ST_TeamPersonal as team where team.PersonalIdent = ?)) "
				 + "AND (b.Ident in (Select BaustelleIdent from ST_BaustellenTaetigkeiten) OR EXISTS(SELECT 1 FROM ST_Taetigkeiten where Sondertaetigkeit = 1)) "
				 + plSelect;
		
		SQLiteDatabase db = adapter.getReadableDatabase();
		// The same ident is bound three times: for the direct assignment, for the team lookup and
		// for today's planning.
		Cursor cursor = db.rawQuery(query, new String[]{personalIdent, personalIdent, personalIdent});
		boolean hasEntries = cursor.moveToFirst();
		cursor.close(); 
		
		if(hasEntries == false) {
			planningsv3 plan = new planningsv3(context);
			List<PlanningDayEntryItem> entries = plan.getTodaysProjectList(personalIdent);
			
			Date today = new Date();
			
			for(PlanningDayEntryItem entry :entries) {
				// An entry counts only if its date is today by year and day of year.
				if(isSameDay(entry.Datum.getTime(), today)) {
					hasEntries = true;
					break;
				}
			}
		}
		return hasEntries;
	}
	
	/**
	 * Lists active staff sorted by lowercase first name and then last name. Each element gets the
	 * display name and the ident. When no rights are passed, they are built for personalIdent.
	 */
	public static AuswahllistenElement[] GetPersonListByRight(Context context, String personalIdent, Rights rights)
	{
		SQLiteAdapterBase dbAdapter = SQLiteAdapterBase.getInstance(context);
		if (rights == null)
			rights = new Rights(personalIdent, context, dbAdapter);
		// %s is either empty or an ID prefix, so a name shows as "[42] First Last" when IDs are
		// switched on.
		String  queryPersonen = "SELECT p.Ident, %s p.Vorname || ' ' || p.Nachname AS Name FROM ST_Personal AS p WHERE p.Aktiv  = 1 ",
				orderBy = " ORDER BY LOWER(Vorname), LOWER(Nachname)";
		// PK Anzeige
		if (CustomSettings.getShowId(context) == true)
			queryPersonen = String.format(queryPersonen, "'[' || p.ID || ']' || ' ' || ");
		else
			queryPersonen = String.format(queryPersonen, "");
		String[] args = null;
		// SELBST limits the list to the person. TEAM allows members of any team the person belongs
		// to, plus the person. Any other visibility leaves every active person in the list and
		// binds no arguments.
		if (rights.PlanungSichtbarkeit == Rights.Sichtbarkeit.SELBST) {
			queryPersonen += "AND p.Ident = ?";
			args = new String[]{personalIdent};
		} else if (rights.PlanungSichtbarkeit == Rights.Sichtbarkeit.TEAM) {
			queryPersonen += "AND (p.Ident IN (SELECT PersonalIdent FROM ST_TeamPersonal WHERE TeamIdent IN (SELECT TeamIdent FROM ST_TeamPersonal WHERE PersonalIdent = ?)) OR p.Ident = ?)";
			args = new String[]{personalIdent, personalIdent};
		}
		queryPersonen += orderBy;
		
		Cursor crsPersNamen = dbAdapter.getReadableDatabase().rawQuery(queryPersonen, args);
		List<AuswahllistenElement> param = new ArrayList<AuswahllistenElement>();
		while (crsPersNamen.moveToNext()) {
			param.add(new AuswahllistenElement(crsPersNamen.getString(1), crsPersNamen.getString(0)));
		}

		crsPersNamen.close();
		
		return param.toArray(new AuswahllistenElement[param.size()]);
	}
}
