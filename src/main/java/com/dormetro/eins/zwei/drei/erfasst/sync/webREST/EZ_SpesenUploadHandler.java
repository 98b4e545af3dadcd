/*
 * Builds the upload batch for the EZ_Spesen expense table: each pending row from getSyncDataCursor
 * becomes one JSON object with amount, cost type, ids and a nested capture block, with the batch
 * capped at MAX_UPLOAD_ITEMS. Dates go from SQLiteAdapterBase's stored format to the handler's
 * upload formats; Datum is passed on as stored, without the capture-time check used for
 * Personalzeiten.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class EZ_SpesenUploadHandler extends EZ_UploadHandler {

	@Override
	public String getTableName() {
		return "EZ_Spesen";
	}

	/**
	 * Returns null for an empty cursor and closes the cursor on every path; a Datum that fails to
	 * parse throws and ends the batch.
	 */
	@Override
	public JSONArray getUpdateItems(SQLiteDatabase db, boolean remoteDeleteAllBeforeUpload) throws Exception {
		Cursor cursor = getSyncDataCursor(db, remoteDeleteAllBeforeUpload);
		JSONArray arry;

		try {
			if (cursor.getCount() == 0)
				return null;

			int colID = cursor.getColumnIndex("rowid");
			int colIdent = cursor.getColumnIndex("Ident");
			int colDatum = cursor.getColumnIndex("Datum");
			int colBaustelleIdent = cursor.getColumnIndex("BaustelleIdent");
			int colErZeitpunkt    = cursor.getColumnIndex("ErZeitpunkt");
			int colErGeoLat       = cursor.getColumnIndex("ErGeoLat");
			int colErGeoLong      = cursor.getColumnIndex("ErGeoLong");
			int colErGeoRadius    = cursor.getColumnIndex("ErGeoRadius");
			int colPersonalIdent = cursor.getColumnIndex("PersonalIdent");
			int colKostentypIdent = cursor.getColumnIndex("KostentypIdent");
			int colBetrag = cursor.getColumnIndex("Betrag");
			int colText = cursor.getColumnIndex("Text");

			JSONObject objErfassung;
			
			Date datErZeitpunkt;
			Date datDatum;
			String strErZeitpunkt;
			String strDatum;
			
			arry = new JSONArray();
			// The count is tested after moveToNext, so a cap of N yields exactly N objects when
			// more rows exist.
			int datasetCount = 0;
			while (cursor.moveToNext()) {
				// höchstens 50 Datensätze pro Upload
				if (datasetCount++ >= MAX_UPLOAD_ITEMS) {
					return arry;
				}

				// Datum und Zeit
				datErZeitpunkt = new Date(cursor.getLong(colErZeitpunkt));
				datDatum = SQLiteAdapterBase.getDateFormatter().parse(cursor.getString(colDatum));

				strErZeitpunkt = getDateTimeFormatter().format(datErZeitpunkt);
				strDatum = getDateFormatter().format(datDatum);

				JSONObject obj = new JSONObject();
				obj.put("ClientReference", cursor.getLong(colID));
				// String columns go in as returned: a NULL column gives Java null, which
				// org.json's put treats as removing the key, and the text "null" is sent as an
				// ordinary string.
				obj.put("Ident", cursor.getString(colIdent));
				obj.put("Datum", strDatum);
				obj.put("BaustelleIdent", cursor.getString(colBaustelleIdent));
				obj.put("PersonalIdent", cursor.getString(colPersonalIdent));
				obj.put("KostentypIdent", cursor.getString(colKostentypIdent));
				obj.put("Betrag", cursor.getDouble(colBetrag));
				obj.put("Text", cursor.getString(colText));

				objErfassung = new JSONObject();
				objErfassung.put("Zeitpunkt", strErZeitpunkt);
				// Only the capture coordinates and radius map NULL to JSONObject.NULL, so these
				// keys are always present.
				objErfassung.put("GeoLong", cursor.isNull(colErGeoLong) ? JSONObject.NULL : cursor.getDouble(colErGeoLong));
				objErfassung.put("GeoLat", cursor.isNull(colErGeoLat) ? JSONObject.NULL : cursor.getDouble(colErGeoLat));
				objErfassung.put("GeoRadius", cursor.isNull(colErGeoRadius) ? JSONObject.NULL : cursor.getInt(colErGeoRadius));
				obj.put("Erfassung", objErfassung);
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
		return "erfassungsdaten/spesen";
	}

}
