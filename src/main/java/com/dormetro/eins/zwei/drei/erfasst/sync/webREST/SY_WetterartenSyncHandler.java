/*
 * Syncs rows of SY_Wetter. handleUpdate upserts by Ident the row that getValues builds, and
 * handleDelete removes the row with the item's Ident. getValues copies the change date and counter
 * into the SyncRequest itself, with the same parsing as getLstChg.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class SY_WetterartenSyncHandler extends ST_SyncHandler {
	
	@Override
	public boolean handleUpdate(JSONObject jsonItem, SyncRequest request,
			SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException {
		ContentValues cv = getValues(jsonItem, request);
		if (cv != null) {
			if (db.update("SY_Wetter", cv, "Ident = ?", 
					new String[] { cv.getAsString("Ident") }) == 0) {
				db.insert("SY_Wetter", "", cv);
			}
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean handleDelete(JSONObject jsonItem, SyncRequest request,
			SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException {
		// Returns false and deletes nothing when the item is null or has no Ident. Unlike the
		// update path, this path leaves request's change marker untouched.
		if (jsonItem != null && jsonItem.has("Ident")) {
			db.delete("SY_Wetter", "Ident = ?", 
					new String [] {jsonItem.getString("Ident")});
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
			cv.put("Name", jsonItem.getString("Name"));
			// On a ParseException the earlier request.LastChangeDate is kept, and that value is
			// stored in LstChg.
			try {
				request.LastChangeDate = AbstractUploadHandler.getDateTimeFormatter().parse(jsonItem.getString("LstChg"));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			cv.put("LstChg", request.LastChangeDate.getTime());
			// "0x10" loses its first two characters and parses as hex 16.
			request.LastChangeCount = Long.parseLong(jsonItem.getString("LstChgCnt").substring(2), 16);
			cv.put("LstChgCnt", request.LastChangeCount);
		}
		
		return cv;
	}

	@Override
	public String getServiceUrl() {
		return "stammdaten/wetterarten";
	}
}
