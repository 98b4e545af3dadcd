/*
 * Builds the upload batch for the EZ_Notizen table and names its service path
 * "erfassungsdaten/notizen". getUpdateItems turns each row from the inherited getSyncDataCursor
 * into a JSON object. The object holds the note's title and text and a nested "Erfassung" object
 * with the capture time and location. The method returns at most 50 objects, or null when there
 * are no rows.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class EZ_NotizenUploadHandler extends EZ_UploadHandler {

	@Override
	public String getServiceUrl()
	{
		return "erfassungsdaten/notizen";
	}

	@Override
	public String getTableName()
	{
		return "EZ_Notizen";
	}

	@Override
	public JSONArray getUpdateItems(SQLiteDatabase database, boolean deferred_items) throws Exception {
		Cursor items = getSyncDataCursor(database, deferred_items);
		try
		{
			// The null return on an empty cursor skips building an array; the cursor is closed by
			// the finally block.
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
			final int columnTitle = items.getColumnIndex("Title");
			final int columnText = items.getColumnIndex("Text");

			JSONArray result = new JSONArray();
			final int MAX_ITEMS_TO_SYNC = 50;
			int loopCurrent = 0;
			// With 51 or more rows the counter reaches 50 and stops the loop after 50 objects.
			while (items.moveToNext() && loopCurrent++ <  MAX_ITEMS_TO_SYNC) {
				Date erzeugt = new Date(items.getLong(columnErZeitpunkt));
				Date datum = SQLiteAdapterBase.getDateFormatter().parse(items.getString(columnDatum));

				String dateString = AbstractUploadHandler.getDateFormatter().format(datum);
				String erzeugt_string = AbstractUploadHandler.getDateTimeFormatter().format(erzeugt);

				JSONObject obj = new JSONObject();
				obj.put("ClientReference", items.getLong(columnRowId));
				obj.put("Ident", items.getString(columnIdent));
				obj.put("Datum", dateString);
				obj.put("BaustelleIdent", items.getString(columnBaustelleIdent));
				// The Title column is sent under the key "Titel".
				obj.put("Titel", items.getString(columnTitle));
				obj.put("Text", items.getString(columnText));

				final JSONObject erfassung = new JSONObject();

				erfassung.put("Zeitpunkt", erzeugt_string);
				// Missing location values become JSONObject.NULL, so GeoLong, GeoLat and GeoRadius
				// are always present in "Erfassung".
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
