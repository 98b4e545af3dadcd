/*
 * Stores one balance object from the v2 balances service as a row of EZ_AccountBalances, keyed by
 * the pair of PersonIdent and AccountIdent. handleUpdate maps the item through getValues and
 * replaces the matching row, while deletions are not applied.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles updates of Work Account Ballances Objects ( Arbeitszeitguthaben )
 */
public class AC_WorkAccountBallancesV4SyncHandler extends ST_SyncHandler {
	
	private Context context;

	public AC_WorkAccountBallancesV4SyncHandler(Context context) {
		this.context = context;
	}

	/**
	 * All five keys are required, and a missing one makes the org.json getter throw JSONException.
	 * The request argument is not read here.
	 */
	private ContentValues getValues(JSONObject item, SyncRequest request) throws JSONException {
		ContentValues ret = null;
		if (item != null) {
			ret = new ContentValues();
			ret.put("AccountIdent", item.getString("AccountIdent"));
			ret.put("PersonIdent", item.getString("PersonIdent"));
			ret.put("CurrentValue", Double.valueOf(item.getDouble("CurrentValue")));
			ret.put("PreviousMonthValue", Double.valueOf(item.getDouble("PreviousMonthValue")));
			ret.put("CurrentMonthValue", Double.valueOf(item.getDouble("CurrentMonthValue")));
		}
		return ret;
	}

	@Override
	public boolean handleUpdate(JSONObject item, SyncRequest request, SQLiteDatabase db, RESTSyncFactory factory) throws JSONException {
		ContentValues change = getValues(item, request);
		if (change != null) {
			// Both idents are matched, so a second update for the same person and account replaces
			// the earlier row, while another account of the same person is kept.
			db.delete("EZ_AccountBalances", "PersonIdent = ? and AccountIdent = ?", new String[]{change.getAsString("PersonIdent"), change.getAsString("AccountIdent")});
			db.insert("EZ_AccountBalances", "", change);
			return true;
		}
		return false;
	}

	@Override
	public boolean handleDelete(JSONObject item, SyncRequest request, SQLiteDatabase db, RESTSyncFactory factory) throws JSONException {
		return false;
	}

	@Override
	public String getServiceUrl() {
		return "v2/collected/accounts/balances";
	}

}
