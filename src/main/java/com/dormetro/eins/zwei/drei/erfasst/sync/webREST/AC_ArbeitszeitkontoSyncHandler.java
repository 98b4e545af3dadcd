/*
 * Converts one working-time account record from the arbeitszeitkonto service into a row of
 * AC_Arbeitszeitkonto, replacing any existing row for the same PersonalIdent. handleUpdate gets
 * the column mapping from getValues and then swaps the row, while delete messages are ignored. The
 * stored context is read only to decide whether the item's change data is also passed to the
 * inherited getLstChg.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import de.DORMETRO.erfasstterminal.util.VersionControl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles updates of Arbeitszeitkonto objects (AC_Arbeitszeitkonto)
 */
public class AC_ArbeitszeitkontoSyncHandler extends ST_SyncHandler {
	
	private Context context;

	public AC_ArbeitszeitkontoSyncHandler(Context context) {
		this.context = context;
	}

	/**
	 * Returns null only for a null item. Otherwise every listed key must be present, because the
	 * org.json getters throw JSONException on a missing key or an unconvertible value. The JSON
	 * key UrlaubAktuell is stored in the column UrlaubAktuellesJahr.
	 */
	private ContentValues getValues(JSONObject item, SyncRequest request) throws JSONException {
		ContentValues ret = null;
		
		if (item != null) {
			ret = new ContentValues();
			ret.put("PersonalIdent", item.getString("PersonalIdent"));
			ret.put("UrlaubVorjahr", item.getDouble("UrlaubVorjahr"));
			ret.put("UrlaubAktuellesJahr", item.getDouble("UrlaubAktuell"));
			ret.put("UrlaubGesamt", item.getDouble("UrlaubGesamt"));
			ret.put("UrlaubEingeloest", item.getDouble("UrlaubEingeloest"));
			ret.put("UrlaubRest", item.getDouble("UrlaubRest"));
			ret.put("UrlaubPlanbar", item.getDouble("UrlaubPlanbar"));
			ret.put("UrlaubZeitTyp", item.getInt("UrlaubZeitTyp"));
			ret.put("UeberstundenAktuell", item.getDouble("UeberstundenAktuell"));
			ret.put("UeberstundenVormonat", item.getDouble("UeberstundenVormonat"));
			ret.put("UeberstundenGesamt", item.getDouble("UeberstundenGesamt"));
			// The change timestamp is taken from Zeitpunkt when the item has it. Otherwise it
			// comes from LstChg, which must then be present.
			if (item.has("Zeitpunkt"))
				ret.put("LastChange", item.getString("Zeitpunkt"));
			else
				ret.put("lastChange", item.getString("LstChg"));

			if (VersionControl.zeitkontoViaLstChgCnt(context))
				getLstChg(item, request);
		}

		return ret;
	}

	@Override
	public boolean handleUpdate(JSONObject item, SyncRequest request, SQLiteDatabase db, RESTSyncFactory factory) throws JSONException {
		ContentValues change = getValues(item, request);
		if (change != null) {
			// Deleting before inserting turns the update into a replace keyed by PersonalIdent, so
			// a repeated update for one person does not add a second row.
			db.delete("AC_Arbeitszeitkonto", "PersonalIdent = ?", new String[]{ change.getAsString("PersonalIdent") });
			db.insert("AC_Arbeitszeitkonto", "", change);
			return true;
		}
		return false;
	}

	@Override
	public boolean handleDelete(JSONObject item, SyncRequest request, SQLiteDatabase db, RESTSyncFactory factory) throws JSONException {
		// Server-side deletions leave the local row untouched.
		return false;
	}

	@Override
	public String getServiceUrl() {
		return "arbeitszeitkonto";
	}

}
