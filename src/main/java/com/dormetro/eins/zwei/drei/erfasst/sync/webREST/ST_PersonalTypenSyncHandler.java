/*
 * Syncs personnel types into ST_PersonalTypen. handleUpdate upserts by Ident the row that
 * getValues builds, and getValues also writes the item's change date and counter into the
 * SyncRequest. handleDelete removes the type and its rows in ST_NachunternehmerPersonalTypen.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class ST_PersonalTypenSyncHandler extends ST_SyncHandler {
	
	
	@Override
	public boolean handleUpdate(JSONObject jsonItem, SyncRequest request,
			SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException {
		ContentValues cv = getValues(jsonItem, request);
		if (cv != null) {
			if (db.update("ST_PersonalTypen", cv, "Ident = ?", 
					new String[] { cv.getAsString("Ident") }) == 0) {
				db.insert("ST_PersonalTypen", "", cv);
			}
			return true;
		} else {
			return false;
		}
	}
	
	protected ContentValues getValues(JSONObject jsonItem, SyncRequest request) throws JSONException {
		// cv starts as an empty ContentValues, so a null item yields an empty object rather than
		// null.
		ContentValues cv = new ContentValues();
		
		if (jsonItem != null) {
			cv = new ContentValues();
			cv.put("Ident", jsonItem.getString("Ident"));
			cv.put("ID", jsonItem.getString("ID"));
			cv.put("Name", jsonItem.getString("Name"));
			try {
				// Same steps as getLstChg: if parsing fails, the stack trace is printed and the
				// earlier request.LastChangeDate is kept and stored.
				request.LastChangeDate = AbstractUploadHandler.getDateTimeFormatter().parse(jsonItem.getString("LstChg"));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			cv.put("LstChg", request.LastChangeDate.getTime());
			// Drops the first two characters and parses the rest as hex, so "0x1F" becomes 31.
			request.LastChangeCount = Long.parseLong(jsonItem.getString("LstChgCnt").substring(2), 16);
			cv.put("LstChgCnt", request.LastChangeCount);
		}
		
		return cv;
	}
	
	@Override
	public boolean handleDelete(JSONObject jsonItem, SyncRequest request, SQLiteDatabase db,
			RESTSyncFactory syncFactory) throws JSONException {
		// Returns false without deleting anything when the item is null or lacks Ident.
		if (jsonItem != null && jsonItem.has("Ident")) {
			String [] ident = new String [] {jsonItem.getString("Ident")};
			db.delete("ST_PersonalTypen", "Ident = ?", ident);
			db.delete("ST_NachunternehmerPersonalTypen", 
					"PersonalTypIdent = ?", ident);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getServiceUrl() {
		return "stammdaten/personaltypen";
	}
}
