/*
 * Saves current-account balance records from a REST sync response into the local
 * WC_CurrentAccountBalances table. handleUpdate turns each JSON object into ContentValues through
 * getValues, updates the row whose Ident matches and inserts the record when no row was changed.
 * getValues also writes the parsed change count onto the SyncRequest, so the request holds the
 * count of the last record it processed. Delete requests are rejected, and getServiceUrl gives the
 * relative endpoint path.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class WC_CurrentAccountSyncHandler extends ST_SyncHandler {

	@Override
	public boolean handleUpdate(JSONObject jo, SyncRequest request, SQLiteDatabase writeableDb, RESTSyncFactory factory) throws JSONException {
		ContentValues cv = getValues(jo, request);
		if (cv != null) {
			int affected = writeableDb.update("WC_CurrentAccountBalances ", cv, "Ident = ?", new String[]{cv.getAsString("Ident")});
			// Zero affected rows means no row with this Ident exists yet, so the record is
			// inserted. The method returns true once values were built, whichever branch ran.
			if (affected == 0)
				writeableDb.insert("WC_CurrentAccountBalances", "", cv);
			return true;
		}
		else
			return false;
	}

	protected ContentValues getValues(JSONObject jo, SyncRequest rq) throws JSONException {
		ContentValues cv = null;
		// A null object gives null, which handleUpdate reports as false. A missing key, or a value
		// that cannot be read as a double, makes org.json throw JSONException before anything is
		// written.
		if (jo != null) {
			cv = new ContentValues();
			cv.put("Ident", jo.getString("Ident"));
			cv.put("AccountIdent", jo.getString("AccountIdent"));
			cv.put("PersonIdent", jo.getString("PersonIdent"));
			cv.put("CurrentValue", jo.getDouble("CurrentValue"));
			cv.put("PreviousMonthValue", jo.getDouble("PreviousMonthValue"));
			cv.put("CurrentMonthValue", jo.getDouble("CurrentMonthValue"));
			cv.put("Unit", jo.getString("Unit"));
			cv.put("LstChg", jo.getString("LstChg"));
			cv.put("Year", jo.getString("Year"));
			cv.put("Month", jo.getString("Month"));

			// Change count arrives as hex with a two-character prefix (e.g. "0x..."), which is stripped before parsing
			rq.LastChangeCount = Long.parseLong(jo.getString("LstChgCnt").substring(2), 16);
			cv.put("LstChgCnt", rq.LastChangeCount);
		}
		return cv;
	}

	@Override
	public boolean handleDelete(JSONObject jo, SyncRequest request, SQLiteDatabase writeableDb, RESTSyncFactory factory) throws JSONException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getServiceUrl() {
		return "v2/collected/currentaccounts/balances";
	}
	
}
