/*
 * Base class of the master-data sync handlers. getLstChg copies an item's LstChg and LstChgCnt
 * into the SyncRequest for the subclasses to store.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ST_SyncHandler implements ISyncHandler {

	protected void getLstChg(JSONObject jsonItem, SyncRequest request) throws JSONException {
		try {
			// A ParseException is only printed, which leaves request.LastChangeDate unchanged.
			request.LastChangeDate = AbstractUploadHandler.getDateTimeFormatter().parse(jsonItem.getString("LstChg"));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Skips two leading characters and reads the rest as hex, so "0x0A" gives 10.
		request.LastChangeCount = Long.parseLong(jsonItem.getString("LstChgCnt").substring(2), 16);
	}
}
