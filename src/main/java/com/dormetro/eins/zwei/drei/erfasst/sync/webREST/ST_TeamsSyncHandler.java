/*
 * Syncs teams into ST_Teams and keeps their links in ST_TeamPersonal and ST_BaustellenTeams.
 * getValues builds the team row and, as a side effect, fills a map with the MitgliederIdents and
 * BaustellenIdents lists found in the JSON. handleUpdate upserts the row, clears the existing
 * links when the team already existed, and inserts the links from that map. handleDelete removes
 * the team and its links. Every path writes the item's change marker into the shared SyncRequest.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ST_TeamsSyncHandler extends ST_SyncHandler {

	@Override
	public boolean handleUpdate(JSONObject jsonItem, SyncRequest request,
			SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException {

		// Filled by getValues and read by addAssignments. It holds only the list keys present in
		// the JSON.
		HashMap<String, List<String>> assignmentValues = new HashMap<String, List<String>>();
		ContentValues cv = getValues(jsonItem, request, assignmentValues);
		if (cv != null) {
			String teamIdent = cv.getAsString("Ident");
			// Zero updated rows means a new team with no links to clear. Otherwise both link
			// tables are emptied for this team before the links are added again.
			if (db.update(	"ST_Teams", cv, "Ident = ?",
							new String[] { teamIdent }) == 0) {
				db.insert("ST_Teams", "", cv);
			} else {
				removeAssignments(teamIdent, db);
			}
			// Removal clears both link tables. So an update whose JSON lacks MitgliederIdents or
			// BaustellenIdents leaves the team with no links of that kind.
			addAssignments(assignmentValues, teamIdent, db);
			return true;
		} else {
			return false;
		}
	}
	
	protected void addAssignments(HashMap<String, List<String>> assignmentValues, 
			String teamIdent, SQLiteDatabase db) throws JSONException {
		ContentValues cv;
		// One ContentValues per list: TeamIdent stays fixed and each pass replaces the other
		// ident. Three MitgliederIdents therefore insert three ST_TeamPersonal rows.
		if (assignmentValues.containsKey("MitgliederIdents")) {
			List<String> mitgliederIdents = assignmentValues.get("MitgliederIdents");
			if (mitgliederIdents != null) {
				cv = new ContentValues();
				cv.put("TeamIdent", teamIdent);
				for (String ident : mitgliederIdents) {
					cv.put("PersonalIdent", ident);
					db.insert("ST_TeamPersonal", "", cv);
				}
			}
		}
		if (assignmentValues.containsKey("BaustellenIdents")) {
			List<String> baustellenIdents = assignmentValues.get("BaustellenIdents");
			if (baustellenIdents != null) {
				cv = new ContentValues();
				cv.put("TeamIdent", teamIdent);
				for (String ident : baustellenIdents) {
					cv.put("BaustelleIdent", ident);
					db.insert("ST_BaustellenTeams", "", cv);
				}
			}
		}
	}
	
	/**
	 * Shared by the update and delete paths. It deletes link rows by TeamIdent only and leaves
	 * ST_Teams alone.
	 */
	protected void removeAssignments(String teamIdent, SQLiteDatabase db) {
		db.delete("ST_BaustellenTeams", "TeamIdent = ?", 
				new String[] {teamIdent});
		
		db.delete("ST_TeamPersonal", "TeamIdent = ?", 
				new String[] {teamIdent});
	}
	
	/**
	 * listValues is an output parameter and gets an entry only for each list key present. Returns
	 * null for a null item.
	 */
	protected ContentValues getValues(JSONObject jsonItem, SyncRequest request,
			HashMap<String, List<String>> listValues) throws JSONException {		
		ContentValues cv = null;
		
		if (jsonItem != null) {
			cv = new ContentValues();
			cv.put("Ident", jsonItem.getString("Ident"));
			cv.put("Name", jsonItem.getString("Name"));
			// getJSONArray throws JSONException if the key holds null or a value that is not an
			// array.
			if (jsonItem.has("BaustellenIdents")) {
				listValues.put("BaustellenIdents", 
						getAssignmentValues(jsonItem.getJSONArray("BaustellenIdents")));
			}
			if (jsonItem.has("MitgliederIdents")) {
				listValues.put("MitgliederIdents", 
						getAssignmentValues(jsonItem.getJSONArray("MitgliederIdents")));			
			}
			getLstChg(jsonItem, request);
			cv.put("LstChg", request.LastChangeDate.getTime());
			cv.put("LstChgCnt", request.LastChangeCount);
		}
		
		return cv;
	}
	
	/**
	 * Copies each element as a string and keeps order and repeats, so a repeated ident becomes a
	 * repeated link row.
	 */
	protected List<String> getAssignmentValues(JSONArray jsonArray) throws JSONException {
		List<String> values = null;
		if (jsonArray != null) {
			values = new ArrayList<String>();
			int itemsCount = jsonArray.length();
			for (int i = 0; i < itemsCount; i++) {
				values.add(jsonArray.getString(i));
			}
		}
		return values;
	}
	
	@Override
	public boolean handleDelete(JSONObject jsonItem, SyncRequest request,
			SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException {
		// Ident is read first, so a missing Ident throws before any delete.
		String ident = jsonItem.getString("Ident");
		/**
		 * Löscht das Team aus ST_Teams samt seinen Zuordnungen.
		 */
		db.delete(	"ST_Teams", 
					"Ident = ?", 
					new String[] { ident });

		removeAssignments(ident, db);
		
		getLstChg(jsonItem, request);
		
		return true;
	}

	@Override
	public String getServiceUrl() {
		return "stammdaten/teams";
	}
}
