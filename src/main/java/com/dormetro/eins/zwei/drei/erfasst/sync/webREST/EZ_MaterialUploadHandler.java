/*
 * Builds the upload batch for the EZ_Material table and names its service path
 * "erfassungsdaten/material" and its table. getUpdateItems reads rows through the inherited
 * getSyncDataCursor and turns each row into a JSON object. Each object holds the material columns
 * and a nested "Erfassung" object with the capture time and location. The method stops after 50
 * rows and closes the cursor on every exit.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class EZ_MaterialUploadHandler extends EZ_UploadHandler {

	@Override
	public String getServiceUrl()
	{
		return "erfassungsdaten/material";
	}

	@Override
	public String getTableName()
	{
		return "EZ_Material";
	}

	@Override
	public JSONArray getUpdateItems(SQLiteDatabase database, boolean deferred_items) throws Exception {
		Cursor items = getSyncDataCursor(database, deferred_items);
		try
		{
			// An empty cursor gives null, not an empty array, so callers must treat null as
			// nothing to send; the finally block still closes the cursor.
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
			final int columnLieferantIdent = items.getColumnIndex("LieferantIdent");
			final int columnMaterialGruppeIdent = items.getColumnIndex("MaterialgruppeIdent");
			final int columnMaterialIdent = items.getColumnIndex("MaterialIdent");
			final int columnMenge = items.getColumnIndex("Menge");
			final int columnEinheitIdent = items.getColumnIndex("EinheitIdent");
			final int columnText = items.getColumnIndex("Text");

			JSONArray result = new JSONArray();
			final int MAX_ITEMS_TO_SYNC = 50;
			int loopCurrent = 0;
			// moveToNext runs before the counter test. With 60 rows, the counter passes 0 through
			// 49, so 50 objects are built. On the 51st row the test 50 < 50 fails and the loop
			// ends, leaving the remaining rows for a later call.
			while (items.moveToNext() && loopCurrent++ <  MAX_ITEMS_TO_SYNC) {
				Date erzeugt = new Date(items.getLong(columnErZeitpunkt));
				// Datum is stored as text in the SQLiteAdapterBase date format. It is parsed here
				// and reformatted for upload, and a parse failure throws out of the method.
				// ErZeitpunkt holds epoch milliseconds.
				Date datum = SQLiteAdapterBase.getDateFormatter().parse(items.getString(columnDatum));

				String dateString = AbstractUploadHandler.getDateFormatter().format(datum);
				String erzeugt_string = AbstractUploadHandler.getDateTimeFormatter().format(erzeugt);

				JSONObject obj = new JSONObject();
				// ClientReference carries the local SQLite rowid of the row.
				obj.put("ClientReference", items.getLong(columnRowId));
				obj.put("Ident", items.getString(columnIdent));
				obj.put("Datum", dateString);
				obj.put("BaustelleIdent", items.getString(columnBaustelleIdent));
				obj.put("LieferantIdent", items.getString(columnLieferantIdent));
				obj.put("MaterialgruppeIdent", items.getString(columnMaterialGruppeIdent));
				obj.put("MaterialIdent", items.getString(columnMaterialIdent));
				obj.put("Menge", items.getDouble(columnMenge));
				obj.put("EinheitIdent", items.getString(columnEinheitIdent));
				obj.put("Text", items.getString(columnText));

				final JSONObject erfassung = new JSONObject();
				erfassung.put("Zeitpunkt", erzeugt_string);
				// Null location columns become JSONObject.NULL so the key stays in the object;
				// putting a Java null would remove the key.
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
