/*
 * Stores personnel records from the REST sync in ST_Personal and keeps each person's per-year
 * links in ST_PersonalArbeitszeitkalender. handleUpdate builds the row with getValues and upserts
 * it by Ident. It clears the old year links only when an existing row was updated, then inserts
 * one link per year found in the JSON. handleDelete removes the person and their rows in
 * ST_BaustellenPersonal and ST_TeamPersonal. Both paths call getLstChg, which writes the item's
 * change date and counter into the shared SyncRequest.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ST_PersonalSyncHandler extends ST_SyncHandler {
	
	@Override
	public boolean handleUpdate(JSONObject jsonItem, SyncRequest request,
			SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException {
		ContentValues cv = getValues(jsonItem, request);
		if (cv != null) {
			String ident = cv.getAsString("Ident");
			// update returns the number of changed rows, so zero means no row with this Ident
			// exists yet and the row is inserted. Only an updated row can have old links, so
			// removeAssignments runs only in that branch.
			if (db.update("ST_Personal", cv, "Ident = ?",
					new String[] { ident }) == 0) {
				db.insert("ST_Personal", "", cv);
			} else {
				removeAssignments(ident, db);
			}
			
			// One ContentValues is reused for every link row: PersonalIdent stays set, and each
			// pass overwrites ArbeitszeitkalenderIdent and Jahr. So {"a":"K1","b":"K2"} inserts
			// the two rows (a, K1) and (b, K2).
			cv = new ContentValues();
			cv.put("PersonalIdent", ident);
			for (Map.Entry<String, String> e : getArbeitszeitkalender(jsonItem).entrySet()) {
				String year = e.getKey();
				cv.put("ArbeitszeitkalenderIdent", e.getValue());
				cv.put("Jahr", year);
				db.insert("ST_PersonalArbeitszeitkalender", "", cv);
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Entfernt die Zuordnungen aus ST_PersonalArbeitszeitkalender für gegebene Person.
	 */
	private void removeAssignments(String ident, SQLiteDatabase db)  {
		db.delete("ST_PersonalArbeitszeitkalender", "PersonalIdent = ?", 
				new String[] {ident});
	}
	
	/**
	 * Liest Arbeitszeitkalender-Zuordnungen für gegebene Person aus und liefert diese
	 * als Zuordnung Jahr -> Arbeitszeitkalender-Ident.
	 */
	private HashMap<String, String> getArbeitszeitkalender(JSONObject jsonItem) throws JSONException {
		// Returns an empty map when the item is null or has no Arbeitszeitkalender key, and
		// handleUpdate then inserts no links.
		HashMap<String, String> years = new HashMap<String, String>();
		
		if (jsonItem != null) {
			if (jsonItem.has("Arbeitszeitkalender")) {
					JSONObject jsonArbkal = jsonItem.getJSONObject("Arbeitszeitkalender");
					for (Iterator<String> it = jsonArbkal.keys(); it.hasNext();) {
						String y = it.next();
						years.put(y, jsonArbkal.getString(y));
					}
			}
		}
		
		return years;
	}
	
	/**
	 * Returns null only for a null item; getString throws JSONException if Ident, ID, Vorname,
	 * Nachname, Einstellungsdatum or PersonaltypIdent is missing.
	 */
	protected ContentValues getValues(JSONObject jsonItem, SyncRequest request)  throws JSONException {
		ContentValues cv = null;
		
		if (jsonItem != null) {
			cv = new ContentValues();
			cv.put("Ident", jsonItem.getString("Ident"));
			cv.put("ID", jsonItem.getString("ID"));
			cv.put("Vorname", jsonItem.getString("Vorname"));
			cv.put("Nachname", jsonItem.getString("Nachname"));
			// When the key is absent, Ausweisnummer is left out of cv, so an update keeps the
			// locally stored value.
			if (jsonItem.has("Ausweisnummer") && !jsonItem.isNull("Ausweisnummer")) {
				cv.put("Ausweisnummer", jsonItem.getString("Ausweisnummer"));				
			} else if (jsonItem.has("Ausweisnummer") && jsonItem.isNull("Ausweisnummer")) {
				// Ein null überschreibt eine lokal vorhandene Ausweisnummer.
				cv.putNull("Ausweisnummer");
			}
			
			/**
			 * Wenn das Feld Aktiv in der JSON nicht existiert, wird true als Default genommen.
			 */
			
			if (jsonItem.has("Aktiv")) {
				cv.put("Aktiv", jsonItem.getBoolean("Aktiv"));
			} else {
				cv.put("Aktiv", true);
			}			
			
			cv.put("Einstellungsdatum", jsonItem.getString("Einstellungsdatum"));
			// The JSON key is PersonaltypIdent with a lower-case t, while the column is
			// PersonalTypIdent.
			cv.put("PersonalTypIdent", jsonItem.getString("PersonaltypIdent"));
			// Unlike Ausweisnummer, an absent key here clears the column just as an explicit null
			// does.
			if (jsonItem.has("ElementIdent") && !jsonItem.isNull("ElementIdent")) {
				cv.put("ElementIdent", jsonItem.getString("ElementIdent"));
			} else {
				cv.putNull("ElementIdent");
			}
			if (jsonItem.has("RolleIdent") && !jsonItem.isNull("RolleIdent")) {
				cv.put("RolleIdent", jsonItem.getString("RolleIdent"));
			} else {
				cv.putNull("RolleIdent");
			}
			// This call must come before the two puts below, which read the date and counter it
			// has just written into request.
			getLstChg(jsonItem, request);
			cv.put("LstChg", request.LastChangeDate.getTime());
			cv.put("LstChgCnt", request.LastChangeCount);
			
			/**
			 * Setzt das Personal auf "nicht synchron" bezüglich des Erfassungsmodus.
			 */
			cv.put("ErfassungsmodusSync", false);
		}
		
		return cv;
	}

	@Override
	public boolean handleDelete(JSONObject jsonItem, SyncRequest request,
			SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException {
		// Ident is read first, so a missing Ident throws before any row is deleted.
		String[] ident = new String[] { jsonItem.getString("Ident") };
		db.delete("ST_Personal", "Ident = ?", ident);
		db.delete("ST_BaustellenPersonal", "PersonalIdent = ?", ident);
		db.delete("ST_TeamPersonal", "PersonalIdent = ?", ident);
		
		// Records this item's change marker in request after the deletes, as the update path does
		// through getValues.
		getLstChg(jsonItem, request);		
		
		return true;
	}

	@Override
	public String getServiceUrl() {
		return "stammdaten/personal";
	}
}
