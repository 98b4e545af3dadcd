/*
 * Reads and writes work-time rows in EZ_Personalzeiten through databases supplied by a
 * SQLiteAdapterBase, and derives an employee's current status from them. getEZValues and
 * getKontrollInfoValues build column maps whose names are a mode prefix plus a suffix;
 * addPersonalZeitenEZ inserts a new row from them, and updatePersonalZeitenEZ rewrites one row by
 * rowid. When updatePersonalZeitenEZ is called with feierabend, it also closes every still-open
 * row of that day, plus recent rows of the previous day. getDailyOverview lists today's rows and
 * the previous day's rows that started within the configured threshold, and the duplicate helpers
 * flag repeated entries of that list as deleted. The static status checks and the cursor getters
 * only read.
 */
package de.DORMETRO.erfasstterminal.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.DORMETRO.erfasstterminal.util.GPSHelper;
import de.DORMETRO.erfasstterminal.util.GPSLocationHelper;
import de.DORMETRO.erfasstterminal.util.Timespan;
import de.DORMETRO.erfasstterminal.util.VersionControl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class SQLiteAdapter
{
	/**
	 * Every read and write goes through this adapter; the constructor stores it without checking
	 * it.
	 */
	private final SQLiteAdapterBase adapter;
    /**
     * Only consulted through getContext when deciding whether to write an Ident on insert; the
     * other methods use the Context passed to them.
     */
    private final Context context;
	
	public SQLiteAdapter(SQLiteAdapterBase adapter, Context context)
	{
		this.adapter = adapter;
        this.context = context;
	}
	
	/* ############# General ############### */
	
	public synchronized ContentValues getEZValues(SQLiteDatabase db, String baustelleIdent, String mode, String personalIdent, Location loc)
	{
		// Column names are mode plus a suffix, so mode "Ae" yields AeZeitpunkt, AeGeoLat,
		// AeGeoLong and AeGeoRadius; when merged with putAll, later maps overwrite shared keys
		// such as Synced and LstChg.
		ContentValues content = new ContentValues();
		if(null != baustelleIdent)
			content.put("BaustelleIdent", baustelleIdent);
		
		// A null mode falls back to "Er", and only that mode also records ErfasserIdent.
		if(null == mode)
			mode = "Er";

        //Use same timestamp for all values
        long now = (new Date()).getTime();
			
		if(mode.equals("Er"))
		{
			content.put("ErfasserIdent", personalIdent);
		}
		content.put(mode + "Zeitpunkt", now);
		
		if(null != loc)
		{
			content.put(mode + "GeoLat", loc.getLatitude());
			content.put(mode + "GeoLong", loc.getLongitude());
			// getAccuracy returns metres as a float; the int cast truncates, e.g. 12.7 becomes 12.
			content.put(mode + "GeoRadius", (int)loc.getAccuracy());
		}

        // Synced 0 marks the row as pending synchronisation, and LstChg uses the same instant as
        // the Zeitpunkt column.
        content.put("Synced", 0);
        content.put("LstChg", now);

		return content;
	}


	/**
	 * Same prefix scheme as getEZValues, defaulting to "Be"; ErfasserIdent, Zeitpunkt and Herkunft
	 * are read unconditionally, so Zeitpunkt and Herkunft must be non-null or the calls on them
	 * throw.
	 */
	public synchronized ContentValues getKontrollInfoValues(KontrollInfo kontrollInfo, String mode)
	{
		ContentValues content = new ContentValues();

		if(null == mode)
			mode = "Be";

        //Use same timestamp for all values
        long now = (new Date()).getTime();

        content.put(mode + "ErfasserIdent", kontrollInfo.ErfasserIdent);
		content.put(mode + "Zeitpunkt", kontrollInfo.Zeitpunkt.getTime());
		// Herkunft is stored as its enum ordinal, so reordering the enum constants changes the
		// meaning of rows already stored.
		content.put(mode + "Herkunft", kontrollInfo.Herkunft.ordinal());
		content.put(mode + "ImIntervall", kontrollInfo.ImIntervall);

        if(null != kontrollInfo.Ort)
		{
			content.put(mode + "GeoLat", kontrollInfo.Ort.getLatitude());
			content.put(mode + "GeoLong", kontrollInfo.Ort.getLongitude());
			content.put(mode + "GeoRadius", (int)kontrollInfo.Ort.getAccuracy());
		}

        content.put("Synced", 0);
        content.put("LstChg", now);

		return content;
	}

	
	/* ############# Neue Arbeitszeit ############## */
	
	public synchronized long addPersonalZeitenEZ(Personalzeit personalzeit, Context context, Location loc)
	{
		if(adapter == null) Log.v("Error", "adapter is null");
		SQLiteDatabase db = adapter.getWritableDatabase();

		// The "Er" prefix stamps creation time, creator and, if given, the creation location.
		ContentValues content = this.getEZValues(db, personalzeit.BaustelleIdent, "Er", personalzeit.PersonalIdent, loc);
		
		if(content== null)
			return -1;

		//log data at start
		if(null != personalzeit.BeginnKontrollInfo)
			content.putAll(getKontrollInfoValues(personalzeit.BeginnKontrollInfo, "Be"));

		//log data at end
		if(null != personalzeit.EndeKontrollInfo)
			content.putAll(getKontrollInfoValues(personalzeit.EndeKontrollInfo, "En"));

		// A missing Datum defaults to now, and that default is written back into the caller's
		// object before formatting.
		if(null == personalzeit.Datum)
			personalzeit.Datum = new Date();
		content.put("Datum", personalzeit.getFormattedDatum());
		content.put("Beginn", personalzeit.getFormattedBeginn());
		content.put("Ende", personalzeit.getFormattedEnde());
		content.put("PersonalIdent", personalzeit.PersonalIdent);
		content.put("TaetigkeitIdent", personalzeit.TaetigkeitIdent);
		// Absent idents are written as explicit NULLs rather than left out of the insert.
		if(personalzeit.BaubereichIdent != null)
			content.put("BaubereichIdent", personalzeit.BaubereichIdent);
		else
			content.putNull("BaubereichIdent");
		if(personalzeit.BauteilIdent != null)
			content.put("BauteilIdent", personalzeit.BauteilIdent);
		else
			content.putNull("BauteilIdent");
		// Empty or null text is stored as NULL, which getDailyOverview maps back to null.
		if (!TextUtils.isEmpty(personalzeit.Text))
			content.put("Text", personalzeit.Text);
		else
			content.putNull("Text");
		content.put("Synced", 0);
		content.put("Feierabend", personalzeit.Feierabend ? 1 : 0);
		content.put("Angemeldet", personalzeit.Angemeldet);
		content.put("Folgetag", personalzeit.Folgetag ? 1 : 0);

        // Ident is only written when VersionControl allows it, while ClientID always gets a fresh
        // random UUID.
        if(VersionControl.canPut(getContext()))
            content.put("Ident", UUID.randomUUID().toString());
        content.put("ClientID", UUID.randomUUID().toString());

		// insert returns the new rowid, or -1 on failure; either value is also stored in the
		// caller's Personalzeit.
		personalzeit._id = db.insert("EZ_Personalzeiten", null, content);
		return personalzeit._id;
	}

	/**
	 * Returns a Personalzeit with only default fields when no open, non-deleted row of today
	 * exists for this person; otherwise it fills the newest row by Datum, Beginn and Ende.
	 */
	public Personalzeit getLatestPersonalzeit(String personalIdent)
	{
		Personalzeit pz = new Personalzeit();
		SQLiteDatabase db = adapter.getReadableDatabase();
        Date today = new Date();
		// Date.getYear counts from 1900 and getMonth is zero-based, hence the +1900 and +1 when
		// building the yyyy-MM-dd value in local time.
		Cursor cursor = db.rawQuery(
				"SELECT Datum, Beginn, Ende, BaustelleIdent, TaetigkeitIdent, rowid as _id, Angemeldet, Pause " +
						"from EZ_Personalzeiten WHERE PersonalIdent = ? AND Feierabend = 0 AND Datum = ? AND Geloescht = 0 " +
						"ORDER BY Datum desc, Beginn desc, Ende desc LIMIT 1;"
				, new String[] {personalIdent, String.format("%04d-%02d-%02d", today.getYear() + 1900, today.getMonth() + 1, today.getDate())}
		);

		if(cursor.moveToFirst())
		{
			pz.setDatum(cursor.getString(0));
			pz.setBeginn(cursor.getString(1));
			pz.setEnde(cursor.getString(2));
			pz.BaustelleIdent = cursor.getString(3);
			pz.TaetigkeitIdent = cursor.getString(4);
			pz.PersonalIdent = personalIdent;
			pz._id = cursor.getLong(5);
            pz.Angemeldet = cursor.getInt(6) == 1;
            pz.Pause = cursor.getInt(7) == 1;
		}
		cursor.close();
		return pz;
	}

	/**
	 * Works on exactly the list getDailyOverview produces and soft-deletes each duplicate found
	 * there, returning how many were flagged.
	 */
	public synchronized int entferneDoppelteZeiten(String personalIdent, Context context)
    {
        Arbeitszeit[] arbeitszeiten = getDailyOverview(adapter, personalIdent, context);
        Long[] doppelteZeiten = getDoppelteIDs(arbeitszeiten);
        for(Long id : doppelteZeiten)
        {
            entfernePersonalzeit(id);
        }
        return doppelteZeiten.length;
    }

    /**
     * Same detection as entferneDoppelteZeiten, without changing any row.
     */
    public int getAnzahlDoppelteZeiten(String personalIdent, Context context)
    {
        Arbeitszeit[] arbeitszeiten = getDailyOverview(adapter, personalIdent, context);
        Long[] doppelteZeiten = getDoppelteIDs(arbeitszeiten);
        return doppelteZeiten.length;
    }

    /**
     * Compares every pair (i, k) with k after i and collects the later entry's rowid, so the first
     * of each equal group survives; for three equal entries A, B, C, the rowids of B and C are
     * returned, and contains keeps C from being added twice.
     */
    private synchronized Long[] getDoppelteIDs(Arbeitszeit[] arbeitszeiten)
    {
        List<Long> doppelteIds = new ArrayList<Long>();
        Arbeitszeit lastTime;
        Arbeitszeit currentTime;
        for(int i = 0; i < arbeitszeiten.length; i++)
        {
            lastTime = arbeitszeiten[i];
            for(int k = i + 1; k < arbeitszeiten.length; k++)
            {
                currentTime = arbeitszeiten[k];
                if(lastTime.isEqual(currentTime) && !doppelteIds.contains(currentTime.rowid))
                {
                    doppelteIds.add(currentTime.rowid);
                }
            }
        }
        return doppelteIds.toArray(new Long[doppelteIds.size()]);
    }

    /**
     * Flags the row instead of deleting it and resets Synced so the deletion is sent on the next
     * sync; queries here filter on Geloescht = 0.
     */
    private void entfernePersonalzeit(Long id)
    {
        ContentValues content = new ContentValues();
        content.put("Geloescht", 1);
        content.put("Synced", 0);
        SQLiteDatabase db = adapter.getWritableDatabase();
        db.update("EZ_Personalzeiten", content, "rowid = ?", new String[] { String.valueOf(id)});
    }

    /* ############# Anmelden/Abmelden ################ */
	public synchronized boolean updatePersonalZeitenEZ(Personalzeit personalzeit, Boolean feierabend, Context context, Location loc)
	{
		SQLiteDatabase db = adapter.getWritableDatabase();

		// The "Ae" prefix stamps the time and place of this change.
		ContentValues content = this.getEZValues(db, personalzeit.BaustelleIdent, "Ae", personalzeit.PersonalIdent, loc);

		// With feierabend, the "Fa" columns are stamped too; a null site ident keeps that map from
		// touching BaustelleIdent.
		if(feierabend)
			content.putAll(this.getEZValues(db, null, "Fa", personalzeit.PersonalIdent, loc));

		//log data at start
		if(null != personalzeit.BeginnKontrollInfo)
			content.putAll(getKontrollInfoValues(personalzeit.BeginnKontrollInfo, "Be"));

		//log data at end
		if(null != personalzeit.EndeKontrollInfo)
			content.putAll(getKontrollInfoValues(personalzeit.EndeKontrollInfo, "En"));

		getErGeoValues(db, context);

		//Log AE geo location
		if(null != loc)
		{
			content.put("AeGeoLong", loc.getLongitude());
			content.put("AeGeoLat", loc.getLatitude());
			content.put("AeGeoRadius", (int)loc.getAccuracy());
		}

		//Alle Zeiten
		content.put("Beginn", personalzeit.getFormattedBeginn());
		content.put("Ende", personalzeit.getFormattedEnde());
		content.put("TaetigkeitIdent", personalzeit.TaetigkeitIdent);
		// Unlike the insert path, null idents are passed straight to put, which also stores NULL.
		content.put("BaubereichIdent", personalzeit.BaubereichIdent);
		content.put("BauteilIdent", personalzeit.BauteilIdent);
		content.put("Feierabend", feierabend ? 1 : 0);
		content.put("BaustelleIdent", personalzeit.BaustelleIdent);
		content.put("Angemeldet", personalzeit.Angemeldet);
		content.put("Pause", personalzeit.Pause);
		if (!TextUtils.isEmpty(personalzeit.Text))
			content.put("Text", personalzeit.Text);
		else
			content.putNull("Text");

		// Only the row whose rowid is personalzeit._id is rewritten here.
		int result = db.update("EZ_Personalzeiten", content, "rowid = ?", new String[] { String.valueOf(personalzeit._id)});

		// Closing the day marks all still-open rows for this person as finished with the same
		// FaZeitpunkt and clears Pause.
		if(feierabend){
			content = new ContentValues();
			content.put("Feierabend", 1);
			content.put("Pause", 0);
			content.put("FaZeitpunkt", personalzeit.getFeierabendZeitpunkt());
			content.put("Synced", 0);

            // The previous day is taken as exactly 24 hours before Datum.
            Date yesterday = new Date(personalzeit.Datum.getTime() - 1000 * 60 * 60 * 24);
            // First branch: open rows on personalzeit's Datum. Second: open rows of the previous
            // day whose Beginn lies less than Schwellwert hours before now, compared in Unix
            // seconds; e.g. Schwellwert 6 gives 21600, so a 22:00 start checked at 03:00 (18000
            // seconds) is closed as well.
            db.update("EZ_Personalzeiten",
                    content,
                    "(Datum = ? AND PersonalIdent = ? AND Geloescht = 0 AND FaZeitpunkt IS NULL) OR (Datum = ? AND PersonalIdent = ? AND Geloescht = 0 AND FaZeitpunkt IS NULL AND strftime('%s', ?) - strftime('%s', Datum || ' ' || Beginn) < " + (CustomSettings.getSchwellwert(context) * 3600f) + ")",
                    new String[] { personalzeit.getFormattedDatum(), personalzeit.PersonalIdent, SQLiteAdapterBase.getDateFormatter().format(yesterday),  personalzeit.PersonalIdent, SQLiteAdapterBase.getSQLDateTimeFormatter().format(new Date())});

		}
		// true when the single-row update above changed zero rows or more than one.
		return 1 != result;
	}

	/**
	 * Returns null without location permission or when no best location is available; otherwise
	 * the "Er" geo columns of that fix.
	 */
	protected synchronized ContentValues getErGeoValues(SQLiteDatabase db, Context context)
	{
        Location loc = null;
        if(GPSHelper.hasLocationPermission(context))
        {
            loc = GPSLocationHelper.getBestLocation(context, false);
        }
		ContentValues content = null;
		if(null != loc)
		{
			content = new ContentValues();
			content.put("ErGeoLong", loc.getLongitude());
			content.put("ErGeoLat", loc.getLatitude());
			content.put("ErGeoRadius", (int)loc.getAccuracy());
		}
		return content;
	}
	
	/* ############# DailyOverview ############## */
	
	public static Arbeitszeit[] getDailyOverview(SQLiteAdapterBase adapter, String personalIdent, Context context)
	{
		ArrayList<Arbeitszeit> arbeitszeiten = new ArrayList<Arbeitszeit>();
		
		SQLiteDatabase db = adapter.getReadableDatabase();

        // setDate with day minus one is normalised by Date across month and year boundaries.
        Date today = new Date();
        Date yesterday = new Date();
        yesterday.setDate(yesterday.getDate() - 1);

		// Two branches joined by UNION: rows dated today, and rows dated yesterday whose Beginn is
		// less than Schwellwert hours before now. With ShowId on, the site name is prefixed as
		// "[ID] Name". Inner joins drop rows whose site, activity or person is missing from the
		// master tables; left joins keep rows without area or part.
		Cursor cursor = db.rawQuery
		(
			"SELECT pz.Beginn as Beginn, pz.Ende as Ende, ("+(CustomSettings.getShowId(context) ? "'[' || bs.ID || ']' || ' ' || " : "")+"bs.Name) AS Baustelle, tt.Name AS Taetigkeit, "+
			"pz.FaZeitpunkt as FaZeitpunkt, pz.Datum as Datum, baub.Name as Baubereich, baut.Name as Bauteil, pz.Folgetag as Folgetag, pz.Text as Text, pz.rowid as rowid " +
			"FROM EZ_Personalzeiten AS pz " +
			"INNER JOIN ST_Baustellen AS bs ON pz.BaustelleIdent = bs.Ident " +
			"INNER JOIN ST_Taetigkeiten AS tt ON tt.Ident = pz.TaetigkeitIdent " +
			"INNER JOIN ST_Personal AS ps ON ps.Ident = pz.PersonalIdent " +
			"LEFT JOIN ST_Baubereiche AS baub ON baub.Ident = pz.BaubereichIdent " +
			"LEFT JOIN ST_Bauteile AS baut ON baut.Ident = pz.BauteilIdent " +
			"where pz.Datum = ? AND pz.PersonalIdent = ? AND pz.Geloescht = 0 " +
			"UNION " +
			"SELECT pz.Beginn as Beginn, pz.Ende AS Ende, ("+(!CustomSettings.getShowId(context) ? "" : "'[' || bs.ID || ']' || ' ' || ")+"bs.Name) AS Baustelle, tt.Name AS Taetigkeit, "+
			"pz.FaZeitpunkt AS FaZeitpunkt, pz.Datum AS Datum, baub.Name as Baubereich, baut.Name as Bauteil, pz.Folgetag as Folgetag, pz.Text as Text, pz.rowid as rowid " +
			"FROM EZ_Personalzeiten AS pz " +
			"INNER JOIN ST_Baustellen AS bs ON pz.BaustelleIdent = bs.Ident " +
			"INNER JOIN ST_Taetigkeiten AS tt ON tt.Ident = pz.TaetigkeitIdent " +
			"INNER JOIN ST_Personal AS ps ON ps.Ident = pz.PersonalIdent " +
			"LEFT JOIN ST_Baubereiche AS baub ON baub.Ident = pz.BaubereichIdent " +
			"LEFT JOIN ST_Bauteile AS baut ON baut.Ident = pz.BauteilIdent " +
			"where pz.Datum = ? AND pz.PersonalIdent = ? AND pz.Geloescht = 0 AND strftime('%s', ?) - strftime('%s', Datum || ' ' || Beginn) < " + (CustomSettings.getSchwellwert(context) * 3600f) + " ORDER BY Datum ASC,Beginn ASC,Ende ASC",
			new String[] { SQLiteAdapterBase.getDateFormatter().format(today), personalIdent, SQLiteAdapterBase.getDateFormatter().format(yesterday), personalIdent, SQLiteAdapterBase.getSQLDateTimeFormatter().format(new Date()) }
		);
		Arbeitszeit arbeitszeit;
		// The total row count lets the loop recognise the last row in SQL order.
		int rowCount = cursor.getCount();
		int BeginnColumnIndex = cursor.getColumnIndex("Beginn");
		int EndeColumnIndex = cursor.getColumnIndex("Ende");
		int BaustelleColumnIndex = cursor.getColumnIndex("Baustelle");
		int TaetigkeitColumnIndex = cursor.getColumnIndex("Taetigkeit");
		int FaZeitpunktColumnIndex = cursor.getColumnIndex("FaZeitpunkt");
		int DatumColumnIndex = cursor.getColumnIndex("Datum");
		int BaubereichColumnIndex = cursor.getColumnIndex("Baubereich");
		int BauteilColumnIndex = cursor.getColumnIndex("Bauteil");
		int FolgetagColumnIndex = cursor.getColumnIndex("Folgetag");
		int TextColumnIndex = cursor.getColumnIndex("Text");
		int rowidColumnIndex = cursor.getColumnIndex("rowid");
		if (cursor.moveToFirst())
		{
			int processedRows = 0;
			do
			{
				processedRows++;
				String beginnString = cursor.getString(BeginnColumnIndex);
				String endeString = cursor.getString(EndeColumnIndex);
				// Only the last row in SQL order with Beginn equal to Ende and no FaZeitpunkt is
				// treated as still running and gets a null Ende; e.g. a final 08:00–08:00 row
				// without FaZeitpunkt becomes open-ended, while the same pattern earlier in the
				// list keeps its Ende.
				arbeitszeit = new Arbeitszeit(
					beginnString,
					beginnString.equals(endeString) && cursor.getString(FaZeitpunktColumnIndex) == null && rowCount == processedRows ? null : endeString, //endeString - Fix for Ende = Beginn & no FaZeitpunkt defined
					cursor.getString(BaustelleColumnIndex),
					cursor.getString(TaetigkeitColumnIndex),
					cursor.getString(BaubereichColumnIndex),
					cursor.getString(BauteilColumnIndex),
					cursor.getString(DatumColumnIndex),
					cursor.getInt(FolgetagColumnIndex) == 1,
					cursor.isNull(TextColumnIndex) || "null".equals(cursor.getString(TextColumnIndex)) ? null : cursor.getString(TextColumnIndex),
					cursor.getLong(rowidColumnIndex));

				arbeitszeiten.add(arbeitszeit);
			}
			while (cursor.moveToNext());
		}
		cursor.close();

		// Rows flagged Folgetag sort after all others; within each group, entries compare by their
		// Timespan, and an entry without an end is moved after one that has an end.
		Collections.sort(arbeitszeiten, new Comparator<Arbeitszeit>()
		{
			@Override
			public int compare(Arbeitszeit lhs, Arbeitszeit rhs)
			{
				if((lhs.Folgetag && rhs.Folgetag) || (!lhs.Folgetag && !rhs.Folgetag))
				{
					Timespan lTime = new Timespan(lhs.getBeginnTime(), lhs.getEndeTime());
					Timespan rTime = new Timespan(rhs.getBeginnTime(), rhs.getEndeTime());

					if(lTime.End == null)
						return 1;//schiebe NULL etwas nach unten
					if(rTime.End == null)
						return -1;

					return lTime.compareTo(rTime);
				}
				else if(lhs.Folgetag && !rhs.Folgetag)
					return 1;
				else if(rhs.Folgetag && !lhs.Folgetag)
					return -1;
				else
					return 0;
			}
		});

		return arbeitszeiten.toArray(new Arbeitszeit[arbeitszeiten.size()]);
	}

	/* ############## Check if andmelden/abmelden valid ############# */

	static class EZPZ
	{
		/**
		 * Beginn and Ende hold full parsed timestamps; Datum stays the raw date string so it can
		 * be compared against today's formatted date.
		 */
		public Date Beginn, Ende;
		public String Datum;

		public EZPZ(Date beginn, Date ende, String datum)
		{
			Beginn = beginn;
			Ende = ende;
			Datum = datum;
		}
	}

	/**
	 * Status rules, checked in SQL order with the first match returning: no open rows gives
	 * Abgemeldet; a row with Beginn equal to Ende gives Angemeldet; a previous-day row still
	 * ending after time, or a today row spanning time, gives Angemeldet; time before the first
	 * row's Beginn gives Abgemeldet; anything else gives Pause.
	 */
	public static MitarbeiterStatus getMitarbeiterStatus(SQLiteAdapterBase adapter, String personalIdent, ErfassungsModus erfassungsModus, Context context, Date time)
	{
		// Prüfe ob Person zwischen 0 Uhr morgens und Feierabend (falls noch keiner definiert, dann jetzt) in einem Intervall liegt
		String sql = "SELECT Datum || ' ' || Beginn, Datum || ' ' || Ende, Datum, AeZeitpunkt FROM EZ_Personalzeiten WHERE Geloescht = 0 AND PersonalIdent = ? AND Datum = DATE('now', 'localtime') AND FaZeitpunkt is null";
		// By default only today's open rows count, with the date taken from SQLite's local clock.
		String[] args = new String[]{ personalIdent };

		Calendar cal = Calendar.getInstance();
		long now = cal.getTimeInMillis();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Seconds since local midnight; e.g. at 02:30 this is 9000, and with Schwellwert 6 (21600)
		// the query below also takes in the previous day's open rows.
		long startDelta = (now - cal.getTimeInMillis()) / 1000;
		if((CustomSettings.getSchwellwert(context) * 3600f) > startDelta)
		{
			// Only the first three selected columns are read below.
			sql = "SELECT Datum || ' ' || Beginn, Datum || ' ' || Ende, Datum, Beginn, Ende, AeZeitpunkt FROM EZ_Personalzeiten where Datum = ? AND PersonalIdent = ? AND Geloescht = 0 AND FaZeitpunkt IS NULL UNION SELECT Datum || ' ' || Beginn, Datum || ' ' || Ende, Datum, Beginn, Ende, AeZeitpunkt FROM EZ_Personalzeiten where Datum = ? AND PersonalIdent = ? AND Geloescht = 0 AND FaZeitpunkt IS NULL AND strftime('%s', ?) - strftime('%s', Datum || ' ' || Beginn) < " + (CustomSettings.getSchwellwert(context) * 3600f) + " order by Datum ASC,Beginn ASC,Ende ASC";
			Date today = new Date();
			Date yesterday = new Date();
			yesterday.setDate(yesterday.getDate() - 1);
			args = new String[]{ SQLiteAdapterBase.getDateFormatter().format(today), personalIdent, SQLiteAdapterBase.getDateFormatter().format(yesterday), personalIdent, SQLiteAdapterBase.getSQLDateTimeFormatter().format(new Date())};
		}

		SQLiteDatabase db = adapter.getReadableDatabase();
		Cursor c = db.rawQuery(sql, args);

		List<EZPZ> zeiten = new ArrayList<EZPZ>();
		if (c.moveToFirst())
		{
			// Rows whose timestamps fail to parse are skipped after printing the stack trace.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			do
			{
				EZPZ zeit;
				try
				{
					zeit = new EZPZ(
						formatter.parse(c.getString(0)),
						formatter.parse(c.getString(1)),
						c.getString(2));
					zeiten.add(zeit);
				}
				catch (ParseException e1)
				{
					e1.printStackTrace();
				}
			}
			while (c.moveToNext());
		}
		c.close();
		// Wenn der Mitarbeiter nicht in einem Zeitfenster eingetragen ist, heißt das Abgemeldet
		if (zeiten.size() == 0)
			return MitarbeiterStatus.Abgemeldet;

		// Used to decide whether a row belongs to today or an earlier day.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		// Mutates the caller's Date: past half a minute it moves one minute forward, e.g. 10:14:45
		// becomes 10:15:45.
		if(time.getSeconds() > 30)//Overlappingfix (rounding)
			time.setMinutes(time.getMinutes() + 1);

		for (int i = 0; i < zeiten.size(); i++)
		{
			EZPZ zeit = zeiten.get(i);

			// Wenn der Beginn mit dem Ende dieser Zeile identisch ist, heißt dass der Mitarbeiter ist angemeldet
			if (zeit.Beginn.equals(zeit.Ende))
				return MitarbeiterStatus.Angemeldet;

            // Rows from the previous day may have begun before midnight, so only whether they
            // still end after time is checked.
            if(!zeit.Datum.equals(dateFormatter.format(new Date()))) {
                // Bei Einträgen, die nicht von heute sind, zählt nur das Ende
                if (zeit.Ende.compareTo(time) > 0)
                    return MitarbeiterStatus.Angemeldet;
            }
            else
            {
                // Strict comparisons: time exactly on Beginn or Ende does not count as inside the
                // row.
                if (zeit.Beginn.compareTo(time) < 0 && zeit.Ende.compareTo(time) > 0)
                    return MitarbeiterStatus.Angemeldet;
            }

			// Liegt die Zeit vor dem Beginn des ersten Eintrags, ist der Mitarbeiter abgemeldet
			if (i == 0 && zeit.Beginn.compareTo(time) > 0)
				return MitarbeiterStatus.Abgemeldet;
		}
		// Reached when time is after the first row's Beginn but inside none of the rows.
		return MitarbeiterStatus.Pause;
	}

    /**
     * True if any open row of today starts at or after time or is marked Folgetag; the zero-padded
     * HH:mm:ss text compares correctly as a string.
     */
    public static Boolean hasFollowingTimes(SQLiteAdapterBase adapter, String personalIdent, Date time) {
        String[] args = new String[]{personalIdent,
                new SimpleDateFormat("HH:mm:ss").format(time)};
        SQLiteDatabase db = adapter.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM EZ_Personalzeiten WHERE Geloescht = 0 AND PersonalIdent = ? AND Datum = DATE('now', 'localtime') AND FaZeitpunkt is null AND (Beginn >= ? OR Folgetag = 1)", args);
        Boolean hasFollowing = c.moveToFirst();
        c.close();
        return hasFollowing;
    }

    private Context getContext(){
        return this.context;
    }

	/**
	 * Returns an open cursor that the caller must close; names sort case-insensitively, and _id is
	 * aliased for adapters that need that column.
	 */
	public synchronized Cursor getBauteileCursor(String baustelleIdent)
	{
		SQLiteDatabase db = adapter.getReadableDatabase();
		return db.rawQuery("SELECT b.Name, b.Ident, b.rowid as _id FROM ST_BaustellenBauteile as bb inner join ST_Bauteile as b on b.Ident = bb.BauteilIdent WHERE bb.BaustelleIdent = ? ORDER BY b.Name COLLATE NOCASE ASC", new String[]{ baustelleIdent });
	}
	
	/**
	 * Same as getBauteileCursor, but for the areas linked to the site, with explicit Name and
	 * Ident aliases.
	 */
	public synchronized Cursor getBaubereicheCursor(String baustelleIdent)
	{
		SQLiteDatabase db = adapter.getReadableDatabase();
		return db.rawQuery("SELECT b.Name AS Name, b.Ident as Ident, b.rowid as _id FROM ST_BaustellenBaubereiche as bb inner join ST_Baubereiche as b on b.Ident = bb.BaubereichIdent WHERE bb.BaustelleIdent = ? ORDER BY b.Name COLLATE NOCASE ASC", new String[]{ baustelleIdent });
	}

	/**
	 * In machineMode, ident is a device ident and only non-special activities linked to it are
	 * listed; otherwise ident is a site ident, and every special activity plus those linked to
	 * that site are listed, sorted by Name without NOCASE.
	 */
	public synchronized Cursor getTaetigkeitenCursor(String ident, boolean machineMode)
	{
		SQLiteDatabase db = adapter.getReadableDatabase();
		if(machineMode) //Check if is linked machine sap id (maschinengenaue sap identen)
			return db.rawQuery(
					"SELECT t.Name AS Name, t.Ident AS Ident, t.Sondertaetigkeit AS Sondertaetigkeit, t.rowid as _id FROM ST_GeraeteTaetigkeiten as bt "+
					"INNER JOIN ST_Taetigkeiten as t on t.Ident = bt.TaetigkeitIdent WHERE bt.GeraetIdent = ? AND t.Sondertaetigkeit = 0 ORDER BY t.Name COLLATE NOCASE ASC",
					new String[]{ ident }
			);
		else //Baustellenbezogene sap identen
			return db.rawQuery(
					"SELECT DISTINCT t.Name AS Name, t.Ident AS Ident, t.Sondertaetigkeit AS Sondertaetigkeit, t.rowid as _id FROM ST_Taetigkeiten as t WHERE t.Sondertaetigkeit = 1 OR EXISTS(SELECT 1 FROM ST_BaustellenTaetigkeiten as bt WHERE bt.TaetigkeitIdent = t.Ident AND bt.BaustelleIdent = ? LIMIT 1) ORDER BY Name ASC",
					new String[]{ ident }
			);
	}
}
