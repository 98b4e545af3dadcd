/*
 * Builds upload batches of pending EZ_Geraete rows for the erfassungsdaten/geraete service. Rows
 * come from the inherited getSyncDataCursor. Each row becomes a JSON item with the local rowid as
 * ClientReference, the reformatted date, the site, the device ident, the quantity, the text, and
 * an Erfassung block holding the capture time and an optional location. Handling of the server
 * response is inherited from EZ_UploadHandler.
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
 * Handles the upload of equipment (EZ_Geraete) data  
 */
public class EZ_GeraeteUploadHandler extends EZ_UploadHandler {

	@Override
	public String getTableName() {
		return "EZ_Geraete";
	}
	
	@Override
	public String getServiceUrl() {
		return "erfassungsdaten/geraete";
	}
	
	/**
	 * Returns null when no rows are pending. Otherwise it returns at most MAX_UPLOAD_ITEMS items,
	 * so with 120 pending rows only the first 50 are put into the array.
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
				
				int geraetIdentIndex = updateC.getColumnIndex("GeraetIdent");
				int anzahlIndex = updateC.getColumnIndex("Anzahl");
				int textIndex = updateC.getColumnIndex("Text");
				
				ret = new JSONArray();
	
				// The counter is tested after moveToNext, so the loop ends on the row after the
				// fiftieth without using that row.
				while (updateC.moveToNext() && count++ < AbstractUploadHandler.MAX_UPLOAD_ITEMS) {
					
						Date erZeit = new Date(updateC.getLong(erZeitIndex));
						// Datum is parsed from SQLiteAdapterBase's format and rewritten as
						// dd.MM.yyyy, and a value that does not parse throws ParseException.
						// ErZeitpunkt is read as epoch milliseconds.
						Date datum = SQLiteAdapterBase.getDateFormatter().parse(updateC.getString(datIndex));
						String erZeitStr = dtF.format(erZeit);
						String datStr = dF.format(datum);
						
						JSONObject item = new JSONObject();
						item.put("ClientReference", updateC.getLong(idIndex));
						item.put("Ident", updateC.getString(identIndex));
						item.put("Datum", datStr);
						item.put("BaustelleIdent", updateC.getString(bauIdentIndex));
						item.put("GeraetIdent", updateC.getString(geraetIdentIndex));
						// Anzahl is read as a float, so fractional quantities keep their fraction.
						item.put("Anzahl", updateC.getFloat(anzahlIndex));
						item.put("Text", updateC.getString(textIndex));
						
						JSONObject erfassung = new JSONObject();
						erfassung.put("Zeitpunkt", erZeitStr);
						// Location values that are missing are sent as an explicit JSON null
						// rather than leaving the key out.
						erfassung.put("GeoLong", updateC.isNull(erGeoLongIndex) ? JSONObject.NULL : Double.valueOf(updateC.getDouble(erGeoLongIndex)));
						erfassung.put("GeoLat", updateC.isNull(erGeoLatIndex) ? JSONObject.NULL : Double.valueOf(updateC.getDouble(erGeoLatIndex)));
						erfassung.put("GeoRadius", updateC.isNull(erGeoRadIndex) ? JSONObject.NULL : Integer.valueOf(updateC.getInt(erGeoRadIndex)));
						item.put("Erfassung", erfassung);
						
						ret.put(item);
					}
				}
			}
			finally {
				// Closes the cursor even when building an item throws.
				if (updateC != null)
					updateC.close();
			}
			return ret;
	}

}
