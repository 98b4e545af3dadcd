/*
 * Turns pending rows of the EZ_Personalzeiten table into a JSON array for upload, one object per
 * row with nested capture, change, Feierabend and begin/end control-info objects. getUpdateItems
 * walks the cursor from the inherited getSyncDataCursor, reformats stored dates and times into the
 * handler's upload formats and caps each batch at MAX_UPLOAD_ITEMS. Before Datum is written,
 * GetValidatedDate asks NeedsFix, which combines IsFromTerminal, IsSameDay and
 * mightBeRoundedToNextDay, and swaps in the capture time when all of them agree, logging the swap
 * through GoogleLog with the stored Context.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.util.DateUtil;
import de.DORMETRO.erfasstterminal.util.GoogleLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class EZ_PersonalzeitenUploadHandler extends EZ_UploadHandler {

	/**
	 * Kept only so GetValidatedDate can hand it to GoogleLog.error; the upload loop itself never
	 * reads it.
	 */
	private Context context;
	public EZ_PersonalzeitenUploadHandler(Context context) {
		this.context = context;
	}

	@Override
	public String getTableName() {
		return "EZ_Personalzeiten";
	}

	// Ersetzt das Datum durch den Erfassungszeitpunkt, wenn der Datensatz vom Terminal stammt, kein Folgetag ist,
	// nicht am gleichen Tag wie der Erfassungszeitpunkt liegt und weniger nah als 60 min am Erfassungszeitpunkt liegt
	protected Date GetValidatedDate(Date datum, boolean folgetag, Date erZeitpunkt, String clientId,
			String ident) {
		
		// Starts as the stored date, so the value passes through unchanged unless every condition
		// in NeedsFix holds.
		Date fixedDate = datum;
		if (NeedsFix(clientId, ident, folgetag, datum, erZeitpunkt)) {
			// %tc prints each Date with both date and time, so the log shows when the swap
			// happened next to both conflicting values and the two ids that made the record count
			// as coming from a terminal.
			String userReportText = String.format("%tc: Datum weicht stark vom Erfassungszeitpunkt ab! Datum wird mit Erfassungszeitpunkt überschriben! erZeitpunkt: \"%tc\", datum: \"%tc\", clientId: %s, Ident: %s", new Date(), erZeitpunkt, datum, clientId, ident);
			GoogleLog.error(context, userReportText);
			
			// The whole capture timestamp is returned; getUpdateItems then formats it with
			// getDateFormatter before sending.
			fixedDate = erZeitpunkt;
		}

		return fixedDate;
	}
	
	/**
	 * All four checks must agree: the record comes from a terminal, it is not flagged as next-day,
	 * it lies on another calendar day than the capture, and DateUtil does not report under 60
	 * minutes between them. Example: clientId "T1", ident "P7", folgeTag false, a date one day off
	 * and a reported difference of 1440 give true, true, false, false, so the result is true.
	 */
	private boolean NeedsFix(String clientId, String ident, boolean folgeTag, Date datum, Date erZeitpunkt ) {
		boolean isFromTerminal = IsFromTerminal(clientId, ident);
		boolean isNextDayException = folgeTag;
		boolean isSameDay = IsSameDay(datum, erZeitpunkt);
		boolean mightBeRoundedToNextDay = mightBeRoundedToNextDay(datum,erZeitpunkt);
		
		return  (isFromTerminal && !isNextDayException && !isSameDay && !mightBeRoundedToNextDay);
	}

	/**
	 * A reported difference of 30 gives true and blocks the fix; 60 or more gives false.
	 */
	private boolean mightBeRoundedToNextDay(Date fielddate,	Date time) {
		long diff = DateUtil.differenceInMinutes(fielddate, time);
		return diff < 60;
	}

	/**
	 * A record without a client id never counts as from a terminal; with one, it counts when it
	 * has no ident or the ident differs. Example: clientId "A" with ident "A" gives false, with
	 * ident "B" or null gives true.
	 */
	private boolean IsFromTerminal(String clientId, String ident) {
		if (clientId == null)
			return false;
			
		return ((ident == null) || !clientId.equals(ident));
	}
	
	/**
	 * Compares both instants as yyyyMMdd strings in the default time zone, so any two times on the
	 * same calendar day match regardless of hour. A new formatter is built on every call because
	 * SimpleDateFormat keeps mutable state.
	 */
	private boolean IsSameDay(Date fielddate,	Date time) {
		SimpleDateFormat sm = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		String date1 = sm.format(fielddate);
		String date2 = sm.format(time);
		if (date1.equals(date2))
			return true;
		else
			return false;
	}

	/**
	 * Returns null when the sync cursor has no rows, otherwise an array holding at most
	 * MAX_UPLOAD_ITEMS objects. The finally block closes the cursor on every path, including both
	 * early returns and any parse or JSON exception, which propagates to the caller.
	 */
	@Override
	public JSONArray getUpdateItems(SQLiteDatabase db, boolean remoteDeleteAllBeforeUpload) throws Exception {
		
		Cursor cursor = getSyncDataCursor(db, remoteDeleteAllBeforeUpload);
		JSONArray arry;

		try {
			if (cursor.getCount() == 0)
				return null;

			// Indexes are looked up once by name before the loop; getColumnIndex yields -1 for a
			// name the cursor lacks.
			int colID = cursor.getColumnIndex("rowid");
			int colIdent = cursor.getColumnIndex("Ident");
			int colDatum = cursor.getColumnIndex("Datum");
			int colBaustelleIdent = cursor.getColumnIndex("BaustelleIdent");
			int colErZeitpunkt = cursor.getColumnIndex("ErZeitpunkt");
			int colErGeoLat = cursor.getColumnIndex("ErGeoLat");
			int colErGeoLong = cursor.getColumnIndex("ErGeoLong");
			int colErGeoRadius = cursor.getColumnIndex("ErGeoRadius");
			int colAeZeitpunkt = cursor.getColumnIndex("AeZeitpunkt");
			int colAeGeoLat = cursor.getColumnIndex("AeGeoLat");
			int colAeGeoLong = cursor.getColumnIndex("AeGeoLong");
			int colAeGeoRadius = cursor.getColumnIndex("AeGeoRadius");
			int colFaZeitpunkt = cursor.getColumnIndex("FaZeitpunkt");
			int colFaGeoLat = cursor.getColumnIndex("FaGeoLat");
			int colFaGeoLong = cursor.getColumnIndex("FaGeoLong");
			int colFaGeoRadius = cursor.getColumnIndex("FaGeoRadius");
			int colPersonalIdent = cursor.getColumnIndex("PersonalIdent");
			int colBeginn = cursor.getColumnIndex("Beginn");
			int colEnde = cursor.getColumnIndex("Ende");
			int colText = cursor.getColumnIndex("Text");
			int colBauteilIdent = cursor.getColumnIndex("BauteilIdent");
			int colBaubereichIdent = cursor.getColumnIndex("BaubereichIdent");
			int colTaetigkeitIdent = cursor.getColumnIndex("TaetigkeitIdent");
			int colErfasserIdent = cursor.getColumnIndex("ErfasserIdent");
			int colUngenauigkeit = cursor.getColumnIndex("Ungenauigkeit");
			int colFolgetag = cursor.getColumnIndex("Folgetag");
			int colClientID = cursor.getColumnIndex("ClientID");
			int colFeierabend = cursor.getColumnIndex("Feierabend");

			cursor.getColumnIndex("BeErfasserIdent");
			int colBeZeitpunkt = cursor.getColumnIndex("BeZeitpunkt");
			int colBeGeoLat = cursor.getColumnIndex("BeGeoLat");
			int colBeGeoLong = cursor.getColumnIndex("BeGeoLong");
			int colBeGeoRadius = cursor.getColumnIndex("BeGeoRadius");
			int colBeImIntervall = cursor.getColumnIndex("BeImIntervall");
			int colBeHerkunft = cursor.getColumnIndex("BeHerkunft");
			
			cursor.getColumnIndex("EnErfasserIdent");
			int colEnZeitpunkt = cursor.getColumnIndex("EnZeitpunkt");
			int colEnGeoLat = cursor.getColumnIndex("EnGeoLat");
			int colEnGeoLong = cursor.getColumnIndex("EnGeoLong");
			int colEnGeoRadius = cursor.getColumnIndex("EnGeoRadius");
			int colEnImIntervall = cursor.getColumnIndex("EnImIntervall");
			int colEnHerkunft = cursor.getColumnIndex("EnHerkunft");

			JSONObject objErfassung;
			JSONObject objAenderung;
			JSONObject objFeierabend;
			JSONObject objBeginnKI;
			JSONObject objEndeKI;
			
			Date datErZeitpunkt;
			Date datDatum;
			String strErZeitpunkt;
			String strDatum;
			String strAeZeitpunkt;
			String strFaZeitpunkt;
			String strBeZeitpunkt;
			String strEnZeitpunkt;
			String strZeitBeginn;
			String strZeitEnde;
			
			Object objErfasserIdent;
			
			// datasetCount is tested after moveToNext, so with a cap of N the rows 1 to N are
			// added and the method returns on reaching row N+1.
			arry = new JSONArray();
			int datasetCount = 0;
			while (cursor.moveToNext()) {
				// höchstens 50 Datensätze pro Upload
				if (datasetCount++ >= MAX_UPLOAD_ITEMS) {
					return arry;
				}

				// Datum und Zeit
				datErZeitpunkt = new Date(cursor.getLong(colErZeitpunkt));
				
				// Datum is stored as text in SQLiteAdapterBase's date format; a value that fails
				// to parse throws ParseException and aborts the whole batch.
				String strDatum2 = cursor.getString(colDatum);
				datDatum = SQLiteAdapterBase.getDateFormatter().parse(strDatum2);
				
				strErZeitpunkt = getDateTimeFormatter().format(datErZeitpunkt);

				// Folgetag counts only when it holds 1, and a ClientID or Ident stored as SQL NULL
				// or as the text "null" arrives as Java null, so IsFromTerminal treats both kinds
				// of absence alike.
				strDatum = getDateFormatter().format(GetValidatedDate(datDatum,
						(!cursor.isNull(colFolgetag)) && (cursor.getInt(colFolgetag) == 1),	datErZeitpunkt, 
						!cursor.isNull(colClientID) ? (cursor.getString(colClientID).equals("null") ? null : cursor.getString(colClientID)) : null,
						!cursor.isNull(colIdent) ?	(cursor.getString(colIdent).equals("null") ? null : cursor.getString(colIdent)) : null));
				
				JSONObject obj = new JSONObject();
				obj.put("ClientReference", cursor.getLong(colID));
				// For every string column the text "null" is handled like SQL NULL and sent as
				// JSONObject.NULL, which keeps the key present in the JSON rather than dropping
				// it.
				obj.put("Ident", !cursor.isNull(colIdent)
						&& !cursor.getString(colIdent).equals("null") ? cursor
						.getString(colIdent) : JSONObject.NULL);
				obj.put("Datum", strDatum);
				obj.put("BaustelleIdent", !cursor.isNull(colBaustelleIdent)
						&& !cursor.getString(colBaustelleIdent).equals("null") ? cursor
						.getString(colBaustelleIdent) : JSONObject.NULL);
				obj.put("PersonalIdent", !cursor.isNull(colPersonalIdent)
						&& !cursor.getString(colPersonalIdent).equals("null") ? cursor
						.getString(colPersonalIdent) : JSONObject.NULL);
				obj.put("BauteilIdent", !cursor.isNull(colBauteilIdent)
						&& !cursor.getString(colBauteilIdent).equals("null") ? cursor
						.getString(colBauteilIdent) : JSONObject.NULL);
				obj.put("BaubereichIdent", !cursor.isNull(colBaubereichIdent)
						&& !cursor.getString(colBaubereichIdent).equals("null") ? cursor
						.getString(colBaubereichIdent) : JSONObject.NULL);
				obj.put("TaetigkeitIdent", !cursor.isNull(colTaetigkeitIdent)
						&& !cursor.getString(colTaetigkeitIdent).equals("null") ? cursor
						.getString(colTaetigkeitIdent) : JSONObject.NULL);
				obj.put("Text", !cursor.isNull(colText)
						&& !cursor.getString(colText).equals("null") ? cursor
						.getString(colText) : JSONObject.NULL);
				obj.put("Ungenauigkeit",
						cursor.isNull(colUngenauigkeit) ? JSONObject.NULL : cursor.getInt(colUngenauigkeit));
				obj.put("ClientID", !cursor.isNull(colClientID)
						&& !cursor.getString(colClientID).equals("null") ? cursor
						.getString(colClientID) : JSONObject.NULL);
				// These send Boolean false when the column is NULL but the stored integer
				// otherwise, so the JSON value is either false or a number.
				obj.put("Folgetag",
						cursor.isNull(colFolgetag) ? (Object)Boolean.FALSE : cursor
								.getInt(colFolgetag));
				obj.put("FeierabendGesetzt",
						cursor.isNull(colFeierabend) ? (Object)Boolean.FALSE : cursor
								.getInt(colFeierabend));
				
				// Beginn and Ende go from SQLiteAdapterBase's stored time format to this handler's
				// time format. If either one fails to parse, the catch rewrites both keys with the
				// raw strings, so a parsable Beginn is then sent unformatted too.
				try {
					Date time = SQLiteAdapterBase.getTimeFormatter().parse(cursor.getString(colBeginn));
					strZeitBeginn = getTimeFormatter().format(time);

					time = SQLiteAdapterBase.getTimeFormatter().parse(cursor.getString(colEnde));
					strZeitEnde = getTimeFormatter().format(time);
					
					obj.put("Beginn", strZeitBeginn);
					obj.put("Ende", strZeitEnde);
				} catch (Exception e) {
					obj.put("Beginn", !cursor.isNull(colBeginn) &&
							!cursor.getString(colBeginn).equals("null")
							? cursor.getString(colBeginn) : JSONObject.NULL);
					obj.put("Ende", !cursor.isNull(colEnde) &&
							!cursor.getString(colEnde).equals("null")
							? cursor.getString(colEnde) : JSONObject.NULL);
				}

				
				// The same capturer ident is reused in every nested block, and in the capture
				// block also as BenutzerIdent.
				objErfasserIdent = !cursor.isNull(colErfasserIdent)
						&& !cursor.getString(colErfasserIdent).equals("null") ? cursor
						.getString(colErfasserIdent) : JSONObject.NULL;
				
				// The capture block is always present; its coordinates and radius become JSON null
				// when their columns are NULL.
				objErfassung = new JSONObject();
				objErfassung.put("Zeitpunkt", strErZeitpunkt);
				objErfassung.put("GeoLong", cursor.isNull(colErGeoLong) ? JSONObject.NULL : cursor.getDouble(colErGeoLong));
				objErfassung.put("GeoLat", cursor.isNull(colErGeoLat) ? JSONObject.NULL : cursor.getDouble(colErGeoLat));
				objErfassung.put("GeoRadius", cursor.isNull(colErGeoRadius) ? JSONObject.NULL : cursor.getInt(colErGeoRadius));
				objErfassung.put("ErfasserIdent", objErfasserIdent);
				objErfassung.put("BenutzerIdent", objErfasserIdent);
				obj.put("Erfassung", objErfassung);
				
				// The change, Feierabend and control-info blocks are added only when their
				// timestamp column is set, otherwise their key is absent. datErZeitpunkt is reused
				// as scratch here, after strErZeitpunkt has already been formatted from it.
				if (!cursor.isNull(colAeZeitpunkt)) {
					datErZeitpunkt = new Date(cursor.getLong(colAeZeitpunkt));
					strAeZeitpunkt = getDateTimeFormatter().format(datErZeitpunkt);

					objAenderung = new JSONObject();
					objAenderung.put("Zeitpunkt", strAeZeitpunkt);
					objAenderung.put("GeoLong", cursor.isNull(colAeGeoLong) ? JSONObject.NULL : cursor.getDouble(colAeGeoLong));
					objAenderung.put("GeoLat", cursor.isNull(colAeGeoLat) ? JSONObject.NULL : cursor.getDouble(colAeGeoLat));
					objAenderung.put("GeoRadius", cursor.isNull(colAeGeoRadius) ? JSONObject.NULL : cursor.getInt(colAeGeoRadius));
					objAenderung.put("ErfasserIdent", objErfasserIdent);
					obj.put("Aenderung", objAenderung);
				}

				if (!cursor.isNull(colFaZeitpunkt)) {
					datErZeitpunkt = new Date(cursor.getLong(colFaZeitpunkt));
					strFaZeitpunkt = getDateTimeFormatter().format(datErZeitpunkt);

					objFeierabend = new JSONObject();
					objFeierabend.put("Zeitpunkt", strFaZeitpunkt);
					objFeierabend.put("GeoLong", cursor.isNull(colFaGeoLong) ? JSONObject.NULL : cursor.getDouble(colFaGeoLong));
					objFeierabend.put("GeoLat", cursor.isNull(colFaGeoLat) ? JSONObject.NULL : cursor.getDouble(colFaGeoLat));
					objFeierabend.put("GeoRadius", cursor.isNull(colFaGeoRadius) ? JSONObject.NULL : cursor.getInt(colFaGeoRadius));
					objFeierabend.put("ErfasserIdent", objErfasserIdent);
					obj.put("Feierabend", objFeierabend);
				}
				
				// Both control-info blocks also carry ImIntervall and Herkunft as integers or JSON
				// null.
				if (!cursor.isNull(colBeZeitpunkt)) {
					datErZeitpunkt = new Date(cursor.getLong(colBeZeitpunkt));
					strBeZeitpunkt = getDateTimeFormatter().format(datErZeitpunkt);

					objBeginnKI = new JSONObject();
					objBeginnKI.put("ErfasserIdent", objErfasserIdent);
					objBeginnKI.put("Zeitpunkt", strBeZeitpunkt);
					objBeginnKI.put("GeoLong", cursor.isNull(colBeGeoLong) ? JSONObject.NULL : cursor.getDouble(colBeGeoLong));
					objBeginnKI.put("GeoLat", cursor.isNull(colBeGeoLat) ? JSONObject.NULL : cursor.getDouble(colBeGeoLat));
					objBeginnKI.put("GeoRadius", cursor.isNull(colBeGeoRadius) ? JSONObject.NULL : cursor.getInt(colBeGeoRadius));
					objBeginnKI.put("ImIntervall", cursor.isNull(colBeImIntervall) ? JSONObject.NULL : cursor.getInt(colBeImIntervall));
					objBeginnKI.put("Herkunft", cursor.isNull(colBeHerkunft) ? JSONObject.NULL : cursor.getInt(colBeHerkunft));
					obj.put("BeginnKontrollInfo", objBeginnKI);
				}
				
				if (!cursor.isNull(colEnZeitpunkt)) {
					datErZeitpunkt = new Date(cursor.getLong(colEnZeitpunkt));
					strEnZeitpunkt = getDateTimeFormatter().format(datErZeitpunkt);

					objEndeKI = new JSONObject();
					objEndeKI.put("ErfasserIdent", objErfasserIdent);
					objEndeKI.put("Zeitpunkt", strEnZeitpunkt);
					objEndeKI.put("GeoLong", cursor.isNull(colEnGeoLong) ? JSONObject.NULL : cursor.getDouble(colEnGeoLong));
					objEndeKI.put("GeoLat", cursor.isNull(colEnGeoLat) ? JSONObject.NULL : cursor.getDouble(colEnGeoLat));
					objEndeKI.put("GeoRadius", cursor.isNull(colEnGeoRadius) ? JSONObject.NULL : cursor.getInt(colEnGeoRadius));
					objEndeKI.put("ImIntervall", cursor.isNull(colEnImIntervall) ? JSONObject.NULL : cursor.getInt(colEnImIntervall));
					objEndeKI.put("Herkunft", cursor.isNull(colEnHerkunft) ? JSONObject.NULL : cursor.getInt(colEnHerkunft));
					obj.put("EndeKontrollInfo", objEndeKI);
				}
				
				// An object is appended only after every step for its row succeeded; any earlier
				// exception ends the method without it.
				arry.put(obj);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return arry;
	}

	@Override
	public String getServiceUrl() {
		return "erfassungsdaten/personalzeiten";
	}

	@Override
	public boolean isMultiUpload() {
		return true;
	}

}
