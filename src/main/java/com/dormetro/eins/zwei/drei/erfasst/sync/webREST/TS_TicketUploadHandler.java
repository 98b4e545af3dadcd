/*
 * Builds the JSON batch of TS_Tickets rows for upload. getUpdateItems reads rows from the cursor
 * returned by getSyncDataCursor and turns each row into a JSON object, with its three dates
 * reformatted by the upload date-time formatter. It stops after MAX_UPLOAD_ITEMS rows.
 * getServiceUrl and getTableName return the endpoint and the table name.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class TS_TicketUploadHandler extends EZ_UploadHandler {

	@Override
	public JSONArray getUpdateItems(SQLiteDatabase db, boolean resetSyncStatus)
			throws Exception {
		JSONArray items = null;
		// resetSyncStatus is passed straight to getSyncDataCursor. The finally block closes the
		// cursor on every path, including the early null return and a parse failure.
		Cursor c = getSyncDataCursor(db, resetSyncStatus);
		try {
			// An empty result returns null rather than an empty array.
			if (c.getCount() == 0) {
				return null;
			}
			// Column indexes are looked up once, before the loop, rather than for each row.
			int rowidCol = c.getColumnIndex("rowid");
			int identCol = c.getColumnIndex("Ident");
			int datumCol = c.getColumnIndex("Datum");
			int personalIdentCol = c.getColumnIndex("PersonalIdent");
			int typCol = c.getColumnIndex("Typ");
			int statusCol = c.getColumnIndex("Status");
			int datumVonCol = c.getColumnIndex("DatumVon");
			int datumBisCol = c.getColumnIndex("DatumBis");
			int beginnCol = c.getColumnIndex("Beginn");
			int endeCol = c.getColumnIndex("Ende");
			int kommentarCol = c.getColumnIndex("Kommentar");
			int erfasserIdentCol = c.getColumnIndex("ErfasserIdent");
			int aeVornameCol = c.getColumnIndex("AeVorname");
			int aeNachnameCol = c.getColumnIndex("AeNachname");
			int textCol = c.getColumnIndex("Text");
			int lohnartIdentCol = c.getColumnIndex("LohnartIdent");

			items = new JSONArray();
			String locId;
			JSONObject jsonItem;
			// höchstens 50 Einträge je Upload
			for (int count = 0; c.moveToNext() && count < MAX_UPLOAD_ITEMS; count++) {
				// Dates are read in the SQLiteAdapterBase date format and written in the upload
				// date-time format. A ParseException leaves the method, so no partial batch is
				// returned. moveToNext runs before the count check, so at the limit the cursor
				// moves one more row, which is then not read.
				Date datum = SQLiteAdapterBase.getDateFormatter().parse(c.getString(datumCol));
				Date von = SQLiteAdapterBase.getDateFormatter().parse(c.getString(datumVonCol));
				Date bis = SQLiteAdapterBase.getDateFormatter().parse(c.getString(datumBisCol));
				locId = c.getString(identCol);
				jsonItem = new JSONObject();
				// ClientReference is the SQLite rowid, and the local Ident is sent both as FID and
				// as Ident.
				jsonItem.put("ClientReference",
						c.getLong(rowidCol));
				jsonItem.put("FID", locId);
				jsonItem.put("Ident", locId);
				jsonItem.put("Datum",
						AbstractUploadHandler.getDateTimeFormatter().format(datum));
				jsonItem.put("PersonalIdent", 
						c.getString(personalIdentCol));
				jsonItem.put("Typ", c.getString(typCol));
				jsonItem.put("Status", c.getString(statusCol));
				jsonItem.put("DatumVon",
						AbstractUploadHandler.getDateTimeFormatter().format(von));
				jsonItem.put("DatumBis",
						AbstractUploadHandler.getDateTimeFormatter().format(bis));
				jsonItem.put("Beginn", c.getString(beginnCol));
				jsonItem.put("Ende", c.getString(endeCol));
				jsonItem.put("Kommentar",
						c.getString(kommentarCol));
				jsonItem.put("ErfasserIdent",
						c.getString(erfasserIdentCol));
				jsonItem.put("AeVorname", c.getString(aeVornameCol));
				jsonItem.put("AeNachname",
						c.getString(aeNachnameCol));
				jsonItem.put("Text", c.getString(textCol));
				jsonItem.put("LohnartIdent", c.getString(lohnartIdentCol));
				items.put(jsonItem);
			}
		} finally {
			if (c != null) {
				c.close();	
			}
		}

		return items;
	}

	@Override
	public String getServiceUrl() {
		return "lohndaten/tickets?referByFID=true";
	}

	@Override
	public String getTableName() {
		return "TS_Tickets";
	}
}
