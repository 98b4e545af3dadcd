/*
 * Syncs rows of ST_Taetigkeiten. getValues turns the JSON into a row: it converts the
 * AktivZeitraum list into a bit mask, fills defaults for null flags, and copies the change marker
 * into the SyncRequest. handleUpdate upserts that row by Ident. handleDelete removes the row
 * together with its rows in ST_NachunternehmerTaetigkeiten and ST_BaustellenTaetigkeiten.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ST_TaetigkeitenSyncHandler extends ST_SyncHandler {

	@Override
	public boolean handleUpdate(JSONObject jsonItem, SyncRequest request,
			SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException {

		ContentValues cv = getValues(jsonItem, request);
		if (cv != null) {
			if (db.update(	"ST_Taetigkeiten", cv, "Ident = ?",
							new String[] { cv.getAsString("Ident") }) == 0) {
				db.insert("ST_Taetigkeiten", "", cv);
			}
			return true;
		} else {
			return false;
		}
	}
	
	protected ContentValues getValues(JSONObject jsonItem, SyncRequest request) throws JSONException {
		ContentValues cv = null;
		
		if (jsonItem != null) {
			cv = new ContentValues();
			cv.put("Ident", jsonItem.getString("Ident"));
			cv.put("ID", jsonItem.getString("ID"));
			cv.put("Name", jsonItem.getString("Name"));
						
			// isNull is also true when the key is absent, so a missing or null Sondertaetigkeit is
			// stored as false.
			boolean sondertaetigkeit = jsonItem.isNull("Sondertaetigkeit") ?
					false : jsonItem.getBoolean("Sondertaetigkeit");
			cv.put("Sondertaetigkeit", sondertaetigkeit);
			
			/**
			 * Ausnahme-Tätigkeiten und Zeiterfassung
			 */
			if (jsonItem.has("Ausnahmetaetigkeit")) {
				// Written only when the key exists, so an update without it keeps the stored
				// value; an explicit null stores false.
				cv.put("Ausnahmetaetigkeit", jsonItem.isNull("Ausnahmetaetigkeit") ?
						false : jsonItem.getBoolean("Ausnahmetaetigkeit"));
			}
			if (jsonItem.has("Zeiterfassung")) {
				cv.put("Zeiterfassung", jsonItem.isNull("Zeiterfassung") ?
						false : jsonItem.getBoolean("Zeiterfassung"));
			}
			
			// Each entry n sets bit n-1, so 0xFFF, with bits 0 to 11 set, covers entries 1 to 12.
			if (jsonItem.isNull("AktivZeitraum")) {
				/**
				 * Wenn (noch) keiner bei AktivZeitraum angegeben wurde, gelten alle 
				 * (AktivZeitraum = 0xFFF)
				 */
				cv.put("AktivZeitraum", 0xFFF);
			} else {
				JSONArray aktivZeitraum = jsonItem.getJSONArray("AktivZeitraum");
				
				// For [1, 3, 12] the mask is 1 | 4 | 2048 = 2053. A repeated entry sets the same
				// bit again, and an empty array gives 0.
				int azBitValue = 0;
				int azCount = aktivZeitraum.length();
				for (int i = 0; i < azCount; i++) {
					int monat = aktivZeitraum.getInt(i);
					int bitValue = 1 << (monat-1);
					azBitValue = azBitValue | bitValue;
				}
				cv.put("AktivZeitraum", azBitValue);									
			}
			/**
			 * Leistungserfassung
			 */
			if (jsonItem.isNull("Verfuegbarkeit")) {
				// A missing or null Verfuegbarkeit stores true. When Verfuegbarkeit is present, it
				// must hold a Leistungserfassung boolean or getBoolean throws.
				cv.put("Leistungserfassung", true);
			} else {
				cv.put("Leistungserfassung", jsonItem.getJSONObject("Verfuegbarkeit").
						getBoolean("Leistungserfassung"));
			}
			
			// Must run before the two puts below, which read the values it writes into request.
			getLstChg(jsonItem, request);
			cv.put("LstChg", request.LastChangeDate.getTime());
			cv.put("LstChgCnt", request.LastChangeCount);
		}

		return cv;
	}
	
	@Override
	public boolean handleDelete(JSONObject jsonItem, SyncRequest request,
			SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException {
		// Ident is read first, so a missing Ident throws before anything is deleted. The row and
		// its links in both link tables go, then the change marker is recorded.
		String[] ident = new String[] { jsonItem
				.getString("Ident") };
		db.delete(	"ST_Taetigkeiten",
				"Ident = ?", ident);
		db.delete("ST_NachunternehmerTaetigkeiten",
					"TaetigkeitIdent = ?", ident);
		db.delete("ST_BaustellenTaetigkeiten",
				"TaetigkeitIdent = ?", ident);

		getLstChg(jsonItem, request);
		
		return true;
	}

	@Override
	public String getServiceUrl() {
		return "stammdaten/taetigkeiten";
	}
}
