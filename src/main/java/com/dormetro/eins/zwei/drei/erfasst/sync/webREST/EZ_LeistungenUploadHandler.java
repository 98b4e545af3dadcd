/*
 * Builds upload batches of pending EZ_Leistungen rows for the erfassungsdaten/leistungen service.
 * Rows come from the inherited getSyncDataCursor. Each row becomes a JSON item with the local
 * rowid as ClientReference, the reformatted date, the site, the optional part and area idents, the
 * activity ident, the text, and an Erfassung block holding the capture time and an optional
 * location. Marking rows as synced after the server responds is left to the inherited
 * EZ_UploadHandler methods.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only the table name, service path and item layout are defined here, so the rest of the upload
 * cycle behaves as in EZ_UploadHandler.
 */
public class EZ_LeistungenUploadHandler extends EZ_UploadHandler {
	@Override
	public String getTableName() {
		return "EZ_Leistungen";
	}
	
	@Override
	public String getServiceUrl() {
		return "erfassungsdaten/leistungen";
	}
	
	/**
	 * Returns null when no rows are pending, which the caller reads as nothing to sync. Otherwise
	 * it returns a batch of at most MAX_UPLOAD_ITEMS items.
	 */
	@Override
	public JSONArray getUpdateItems(SQLiteDatabase db, boolean newOnly)
				throws Exception {
		
		JSONArray ret = null;
		Cursor updateC = getSyncDataCursor(db, newOnly);
		
		try {			
			if (updateC.getCount() > 0) {
				SimpleDateFormat dtF = AbstractUploadHandler.getDateTimeFormatter();
				SimpleDateFormat dF = AbstractUploadHandler.getDateFormatter();
				int count = 0;
				int idIndex = updateC.getColumnIndex("rowid");
				int identIndex = updateC.getColumnIndex("Ident");
				int datIndex = updateC.getColumnIndex("Datum");
				int bauIdentIndex = updateC.getColumnIndex("BaustelleIdent");
				
				int erZeitIndex = updateC.getColumnIndex("ErZeitpunkt");
				int erGeoLatIndex = updateC.getColumnIndex("ErGeoLat");
				int erGeoLongIndex = updateC.getColumnIndex("ErGeoLong");
				int erGeoRadIndex = updateC.getColumnIndex("ErGeoRadius");
				
				int bautIdentIndex = updateC.getColumnIndex("BauteilIdent");
				int basbIdentIndex = updateC.getColumnIndex("BaubereichIdent");
				int taetIdentIndex = updateC.getColumnIndex("TaetigkeitIdent");
				int textIndex = updateC.getColumnIndex("Text");
				
				ret = new JSONArray();
	
				// The cursor moves before count is compared. With 70 pending rows, items are built
				// for rows 1 to 50, and the loop ends on row 51 without using it.
				while (updateC.moveToNext() && count++ < AbstractUploadHandler.MAX_UPLOAD_ITEMS) {
					
						Date erZeit = new Date(updateC.getLong(erZeitIndex));
						// Datum comes back from the database as a string in SQLiteAdapterBase's
						// format and is sent as dd.MM.yyyy. A value that does not parse throws
						// ParseException out of this method.
						Date datum = SQLiteAdapterBase.getDateFormatter().parse(updateC.getString(datIndex));
						String erZeitStr = dtF.format(erZeit);
						String datStr = dF.format(datum);
						
						JSONObject item = new JSONObject();
						item.put("ClientReference", updateC.getLong(idIndex));
						item.put("Ident", updateC.getString(identIndex));
						item.put("Datum", datStr);
						item.put("BaustelleIdent", updateC.getString(bauIdentIndex));
						// BauteilIdent and BaubereichIdent may be NULL in the table.
						// JSONObject.NULL keeps these keys with an explicit null, where a Java
						// null would remove them.
						item.put("BauteilIdent", updateC.isNull(bautIdentIndex) ? JSONObject.NULL : updateC.getString(bautIdentIndex));
						item.put("BaubereichIdent", updateC.isNull(basbIdentIndex) ? JSONObject.NULL : updateC.getString(basbIdentIndex));
						// TaetigkeitIdent and Text are copied as read, without a null check.
						item.put("TaetigkeitIdent", updateC.getString(taetIdentIndex));
						item.put("Text", updateC.getString(textIndex));
						
						JSONObject erfassung = new JSONObject();
						erfassung.put("Zeitpunkt", erZeitStr);
						// The capture location is optional, so each of the three values is sent as
						// a JSON null when its column is NULL.
						erfassung.put("GeoLong", updateC.isNull(erGeoLongIndex) ? JSONObject.NULL : Double.valueOf(updateC.getDouble(erGeoLongIndex)));
						erfassung.put("GeoLat", updateC.isNull(erGeoLatIndex) ? JSONObject.NULL : Double.valueOf(updateC.getDouble(erGeoLatIndex)));
						erfassung.put("GeoRadius", updateC.isNull(erGeoRadIndex) ? JSONObject.NULL : Integer.valueOf(updateC.getInt(erGeoRadIndex)));
						item.put("Erfassung", erfassung);
						
						ret.put(item);
					}
				}
			}
			finally {
				// Closes the cursor even when parsing or building an item throws.
				if (updateC != null)
					updateC.close();
			}
			return ret;
	}
}
