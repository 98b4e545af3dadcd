/*
 * Syncs roles into ST_Rollen and keeps only roles that carry Rechte.Mobil settings. getRolle reads
 * the Ident, the change marker and the mobile flags. handleUpdate upserts that row and then resets
 * ErfassungsmodusSync on every ST_Personal row. handleDelete first sets RolleIdent to null on the
 * personnel that reference the role, then deletes the role.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ST_RollenSyncHandler extends ST_SyncHandler {

	@Override
	public boolean handleUpdate(JSONObject jsonItem, SyncRequest request,
			SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException {
		
		ContentValues cv = getRolle(jsonItem, request);
		// A null from getRolle means there is no Mobil object: nothing is written, personnel are
		// not reset, and false is returned.
		if (cv != null) {
			if (db.update(	"ST_Rollen", cv, "Ident = ?",
					new String[] { (String) cv.get("Ident") }) == 0) {
				db.insert("ST_Rollen", "", cv);
			}
			
			/**
			 * Das Feld "ErfassungsmodusSync" wird für alle Personal-Datensätze auf 0 gesetzt,
			 * sodass die Daten erneut synchronisiert werden.
			 */
			db.execSQL("UPDATE ST_Personal SET ErfassungsmodusSync = 0");

			
			
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Liest die Rolle samt mobiler Rechte aus; liefert null, wenn keine mobilen Rechte vorliegen.
	 */
	protected ContentValues getRolle(JSONObject jsonItem, SyncRequest request) throws JSONException {
		ContentValues cv = null;
		if (jsonItem != null) {
			ContentValues rolle = new ContentValues();
			rolle.put("Ident", jsonItem.getString("Ident"));

			// Runs before the Rechte check, so request's change marker advances even for a role
			// that getRolle then discards.
			getLstChg(jsonItem, request);
			rolle.put("LstChg", request.LastChangeDate.getTime());
			rolle.put("LstChgCnt", request.LastChangeCount);
			
			// optJSONObject returns null when Rechte or Mobil is missing or not an object, which
			// leaves cv null. Inside Mobil both fields are required, and getBoolean or getString
			// throws if either is absent.
			JSONObject rechte = jsonItem.optJSONObject("Rechte");
			if (rechte != null) {
				JSONObject objMobil = rechte.optJSONObject("Mobil");
				if (objMobil != null) {
					rolle.put("NurBeginnEndeWechsel", 
							objMobil.getBoolean("NurBeginnEndeWechsel"));
					rolle.put("Arbeitszeitvorgabe", objMobil.getString("Arbeitszeitvorgabe"));
					cv = rolle;
				}
			}
		}

		return cv;
	}
	
	@Override
	public boolean handleDelete(JSONObject jsonItem, SyncRequest request,
			SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException {
		String[] ident = new String[] { jsonItem
				.getString("Ident") };
		ContentValues cv = new ContentValues();
		cv.putNull("RolleIdent");
		// Personnel with this role keep their rows but get RolleIdent set to null, the same value
		// a null RolleIdent stores in the personnel sync.
		db.update("ST_Personal", cv, "RolleIdent = ?", ident);
		db.delete("ST_Rollen", "Ident = ?",
				ident);

		getLstChg(jsonItem, request);
		
		return true;
	}

	@Override
	public String getServiceUrl() {
		return "rollen";
	}

}
