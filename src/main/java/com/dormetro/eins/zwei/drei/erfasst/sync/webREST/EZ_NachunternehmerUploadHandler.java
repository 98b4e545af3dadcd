/*
 * Builds the upload batch for the EZ_Nachunternehmer table and names its service path
 * "erfassungsdaten/nachunternehmer". getUpdateItems turns each row from the inherited
 * getSyncDataCursor into a JSON object. The object holds the Nachunternehmer, Personaltyp,
 * Bauteil, Baubereich and Taetigkeit identifiers, the counts, and a nested "Erfassung" object with
 * the capture time and location. At most 50 rows go into one call, and the cursor is closed in a
 * finally block.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class EZ_NachunternehmerUploadHandler extends EZ_UploadHandler {

	@Override
	public String getServiceUrl()
	{
		return "erfassungsdaten/nachunternehmer";
	}

	@Override
	public String getTableName()
	{
		return "EZ_Nachunternehmer";
	}

	@Override
	public JSONArray getUpdateItems(SQLiteDatabase database, boolean deferred_items) throws Exception {
		Cursor items = getSyncDataCursor(database, deferred_items);
		try
		{
			// No rows gives a null result rather than an empty array.
			if (items.getCount() == 0)
				return null;

			final int columnRowId = items.getColumnIndex("rowid");
			final int columnIdent = items.getColumnIndex("Ident");
			final int columnDatum = items.getColumnIndex("Datum");
			final int columnBaustelleIdent = items.getColumnIndex("BaustelleIdent");
			final int columnErZeitpunkt = items.getColumnIndex("ErZeitpunkt");
			final int columnErGeoLat = items.getColumnIndex("ErGeoLat");
			final int columnErGeoLong = items.getColumnIndex("ErGeoLong");
			final int columnErGeoRadius = items.getColumnIndex("ErGeoRadius");
			final int columnNachunternehmerIdent = items.getColumnIndex("NachunternehmerIdent");
			final int columnPersonalTypIdent = items.getColumnIndex("PersonalTypIdent");
			final int columnBauteilIdent = items.getColumnIndex("BauteilIdent");
			final int columnBaubereichIdent = items.getColumnIndex("BaubereichIdent");
			final int columnTaetigkeitIdent = items.getColumnIndex("TaetigkeitIdent");
			final int columnAnzahlMitarbeiter = items.getColumnIndex("AnzahlMitarbeiter");
			final int columnAnzahlStunden = items.getColumnIndex("AnzahlStunden");
			final int columnText = items.getColumnIndex("Text");

			JSONArray result = new JSONArray();
			final int MAX_ITEMS_TO_SYNC = 50;
			int loopCurrent = 0;
			// The counter is tested after moveToNext and caps the batch at 50 objects; any rows
			// past that are not read in this call.
			while (items.moveToNext() && loopCurrent++ <  MAX_ITEMS_TO_SYNC) {
				Date erzeugt = new Date(items.getLong(columnErZeitpunkt));
				// Datum text is parsed with the SQLiteAdapterBase format and reformatted with the
				// upload format; a parse error propagates as the declared Exception, and the
				// cursor is still closed.
				Date datum = SQLiteAdapterBase.getDateFormatter().parse(items.getString(columnDatum));

				String dateString = AbstractUploadHandler.getDateFormatter().format(datum);
				String erzeugt_string = AbstractUploadHandler.getDateTimeFormatter().format(erzeugt);

				JSONObject obj = new JSONObject();
				obj.put("ClientReference", items.getLong(columnRowId));
				obj.put("Ident", items.getString(columnIdent));
				obj.put("Datum", dateString);
				obj.put("BaustelleIdent", items.getString(columnBaustelleIdent));
				obj.put("NachunternehmerIdent", items.getString(columnNachunternehmerIdent));
				// Some JSON keys differ from the column names. PersonalTypIdent becomes
				// "PersonaltypIdent", AnzahlMitarbeiter becomes "Mitarbeiter" and AnzahlStunden
				// becomes "Stunden", so a rename must match the receiving side.
				obj.put("PersonaltypIdent", items.getString(columnPersonalTypIdent));
				// Bauteil and Baubereich may be unset. They are sent as JSONObject.NULL so the
				// keys are present with a null value.
				obj.put("BauteilIdent", items.isNull(columnBauteilIdent) ? JSONObject.NULL : items.getString(columnBauteilIdent));
				obj.put("BaubereichIdent", items.isNull(columnBaubereichIdent) ? JSONObject.NULL : items.getString(columnBaubereichIdent));
				obj.put("TaetigkeitIdent", items.getString(columnTaetigkeitIdent));
				// The worker count is read as an int and the hours as a double, so fractional
				// hours such as 7.5 keep their fraction.
				obj.put("Mitarbeiter", items.getInt(columnAnzahlMitarbeiter));
				obj.put("Stunden", items.getDouble(columnAnzahlStunden));
				obj.put("Text", items.getString(columnText));

				final JSONObject erfassung = new JSONObject();
				erfassung.put("Zeitpunkt", erzeugt_string);
				erfassung.put("GeoLong", items.isNull(columnErGeoLong) ? JSONObject.NULL : items.getDouble(columnErGeoLong));
				erfassung.put("GeoLat", items.isNull(columnErGeoLat) ? JSONObject.NULL : items.getDouble(columnErGeoLat));
				erfassung.put("GeoRadius", items.isNull(columnErGeoRadius) ? JSONObject.NULL : items.getInt(columnErGeoRadius));

				obj.put("Erfassung", erfassung);
				result.put(obj);
			}
			return result;
		}
		finally
		{
			if (items != null) items.close();
		}
	}

}
