package de.DORMETRO.erfasstterminal.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.web.JsonRESTHandler;
import com.dormetro.eins.zwei.drei.erfasst.sync.web.WebserviceHandler;
import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.RESTSyncFactory;

import de.DORMETRO.erfasstterminal.util.Base64;
import de.DORMETRO.erfasstterminal.util.CustomSettings;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-time repair of time entries recorded by app version 3.8.1. It runs in a background thread
 * and is guarded by a flag in CustomSettings.
 */
public class Personalzeiten381Fixer {
	private final String faulty_version = "3.8.1";
	private SQLiteAdapterBase adapter;
	private Context context;
	
	public Personalzeiten381Fixer(SQLiteAdapterBase pAdapter, Context pContext) {
		adapter = pAdapter;
		context = pContext;
	}

	public void FixIt() {
		// The flag is set only after every step finishes. Any exception is swallowed, the flag
		// stays unset, and the repair runs again on the next call.
		boolean alreadyfixed = CustomSettings.getVersion381Fixed(context);
		if (alreadyfixed) return;
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The local AeAnwendung must first be set from the server, because
					// GetEntriesThatNeedUpdate selects entries by that value.
					List<ErAnwendungInfo> er_infos = GetAnwendungInfos();
					UpdateErAnwendung(er_infos);
					List<Eintrag> zuAktualisieren = GetEntriesThatNeedUpdate();
					correctEntriesThatNeedUpdate(zuAktualisieren);
					updateEntries(zuAktualisieren);
					uploadEntries();
					CustomSettings.setVersion381Fixed(context, true);
				} catch (Exception e) {
					
				}
			}
		});
		t.start();		
	}
	
	private void uploadEntries() {
		new RESTSyncFactory(context).performUpload(adapter);
	}

	/**
	 * Writes only Ende, and marks each row unsynced so that the following upload sends it.
	 */
	private void updateEntries(List<Eintrag> pLst) {
		SQLiteDatabase db = adapter.getWritableDatabase();
		
		for (Eintrag eintrag : pLst) {
			ContentValues values = new ContentValues();			
			values.put("Synced",false);
			SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
			values.put("Ende", f.format(eintrag.Ende));
			
			String selection = " Ident = ? ";
			db.update("EZ_Personalzeiten", values, selection, new String[] { eintrag.Ident });
		}		
	}
	
	/**
	 * pLst holds one employee's entries for one day, sorted by begin, and is changed in place. A
	 * zero-length entry takes its AeZeitpunkt as end, or is skipped and does not become prev. An
	 * overlapping previous entry is cut at this begin: with prev at 08:00-12:00 and this entry
	 * starting at 10:00, prev ends at 10:00.
	 */
	private List<Eintrag> correctDailyEntries(List<Eintrag> pLst){
		Eintrag prev = null;
		for (Eintrag eintrag : pLst) {
			// A zero-length entry does not shorten the entry before it.
			if (eintrag.Beginn.getTime() == eintrag.Ende.getTime()) {
				//if there is an AeZeitpunkt use this as Ende
				if (eintrag.AeZeitpunkt != null)
					eintrag.Ende = eintrag.AeZeitpunkt;
				else
					continue;
			}else if (prev != null) {
				//if the previous ende is after our beginn
				if (prev.Ende.getTime() > eintrag.Beginn.getTime()) {									
					prev.Ende = eintrag.Beginn;
				} 
				//if the previous has also an AeZeitpunkt use that as ende, but not past our beginn
				else if (prev.AeZeitpunkt != null) {
					prev.Ende = prev.AeZeitpunkt.getTime() > eintrag.Beginn.getTime() ? eintrag.Beginn : prev.AeZeitpunkt;
				}
			}
			prev = eintrag;						
		}
		
		
		// The last kept entry takes its AeZeitpunkt as end only when that differs from the
		// previous entry's AeZeitpunkt and is not before its begin. An entry with none before it
		// takes it unconditionally.
		if (prev == null) return pLst;
		//if entry is the last entry, use the aeZeitpunkt
		if (prev.AeZeitpunkt != null) {
			if (pLst.indexOf(prev) > 0) {
				//check if the aeZeitpunkt is equal to the one of the entry before
				Eintrag entry_new_to_old = pLst.get(pLst.indexOf(prev) - 1);
				if (entry_new_to_old.AeZeitpunkt == null ||
						prev.AeZeitpunkt.getTime() != entry_new_to_old.AeZeitpunkt.getTime()) {
					//if the aezeitpunkt is after our beginn use that aeZeitpunkt
					if (prev.AeZeitpunkt.getTime() >= prev.Beginn.getTime())
						prev.Ende = prev.AeZeitpunkt;
				}	
			} else {
				prev.Ende = prev.AeZeitpunkt;
			}
		}
		
		
		
		return pLst;
	}

	/**
	 * Splits the list into runs of the same day and employee. This relies on the query ordering by
	 * PersonalIdent, Datum and Beginn. The first call receives an empty list and changes nothing.
	 */
	private void correctEntriesThatNeedUpdate(List<Eintrag> pLstZuAktualisieren) {		
		List<Eintrag> oldestToNewest = new ArrayList<Personalzeiten381Fixer.Eintrag>();		
		
		Eintrag prev = null;
		for (Eintrag item : pLstZuAktualisieren) {
			//new day or new employee
			if (prev == null || !prev.Datum.equals(item.Datum) || !prev.MitarbeiterIdent.equals(item.MitarbeiterIdent)) {
				correctDailyEntries(oldestToNewest);
				oldestToNewest = new ArrayList<Eintrag>();
			}
			
			oldestToNewest.add(item);
			prev = item;
		}
		
		correctDailyEntries(oldestToNewest);
	}

	private List<Eintrag> GetEntriesThatNeedUpdate() {
		// Joining Datum and Beginn gives "yyyy-MM-dd HH:mm:ss", which the formatter below parses.
		// AeZeitpunkt is stored as epoch milliseconds in text form. Deleted rows are left out.
		String sql = "select Datum || ' ' || Beginn, Datum || ' ' || Ende, Datum, PersonalIdent, AeZeitpunkt, Ident FROM EZ_Personalzeiten where AeAnwendung = 'Terminal/" + faulty_version + " (WS)' AND Geloescht = 0 order by PersonalIdent, Datum, Beginn, Ende";
		Cursor c = adapter
				.getReadableDatabase()
				.rawQuery(sql, null);
		
		List<Eintrag> entries = new ArrayList<Eintrag>();
		
 		if (c.moveToFirst()) {
 			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
 			do {
 				Eintrag eintrag = null;
				try {
					eintrag = new Eintrag();
					eintrag.Beginn = f.parse(c.getString(0));
					eintrag.Ende = f.parse(c.getString(1));
					eintrag.Datum = c.getString(2);
					eintrag.MitarbeiterIdent = c.getString(3);
					if (c.getString(4) != null) {
						eintrag.AeZeitpunkt = new Date(Long.valueOf(c.getString(4)));
					}
					eintrag.Ident = c.getString(5);
					entries.add(eintrag);
				} catch (ParseException e) {
					e.printStackTrace();
				}
 			} while (c.moveToNext());
 		}
 		c.close();
 		
 		return entries;
	}

	/**
	 * If the fetch failed, infos is null. The loop then throws, which ends the run before the flag
	 * is set.
	 */
	private void UpdateErAnwendung(List<ErAnwendungInfo> infos){
		SQLiteDatabase db = adapter.getWritableDatabase();
		
		for (ErAnwendungInfo info : infos) {
			ContentValues values = new ContentValues();			
			values.put("AeAnwendung", info.ErAnwendung);
			
			String selection = " Ident = ? ";
			db.update("EZ_Personalzeiten", values, selection, new String[] { info.Ident });
		}		
	}
	
	/**
	 * Asks the server for the entries it has recorded under the faulty version. The result is
	 * empty on an empty body, and null on an unsuccessful response or any exception.
	 */
	private List<ErAnwendungInfo> GetAnwendungInfos(){
		List<ErAnwendungInfo> result = new ArrayList<ErAnwendungInfo>();

		String m_url = CustomSettings.getServiceURL(context);
		// The URL-encoded filter reads ErAnwendung eq 'Terminal/3.8.1 (WS)'. Only Ident and the
		// Erfassung.Anwendung value are requested.
		m_url += "/erfassungsdaten/personalzeiten?$filter=ErAnwendung%20eq%20%27Terminal/" + faulty_version + "%20(WS)%27&cols=Ident;Erfassung;Anwendung";
				
		JSONArray json = new JSONArray();

		try {
			HttpGet m_get = new HttpGet(m_url);

			m_get.setHeader("User-Agent", "Terminal/");
			// HTTP Basic authentication with the stored username and password. getBytes uses the
			// platform default charset.
			m_get.setHeader(
					"Authorization",
					"Basic "
							+ Base64
							.encodeBytes(
									(CustomSettings
									.getUsername(context) + ":" + CustomSettings.getPassword(context))
									.getBytes()));
			m_get.addHeader("Content-Type", WebserviceHandler.JSON_UTF8);

			BasicHttpParams httpParameters = new BasicHttpParams();

			// Set the timeout in milliseconds until a connection is
			// established.
			// The default value is zero, that means the timeout is
			// not used.
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 90000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient m_httpClient = new DefaultHttpClient(httpParameters);

			HttpResponse m_response = m_httpClient.execute(m_get);

			JsonRESTHandler.RESTResponse m_restresponse = new JsonRESTHandler.RESTResponse(m_response);

			if (m_restresponse.isSuccess()) {
				json = m_restresponse.getAsJSONArray();
				
				if (json == null) return result;
				
				for (int i = 0; i < json.length(); i++) {
					JSONObject o = json.getJSONObject(i);
					
					ErAnwendungInfo info = new ErAnwendungInfo();
					info.Ident = o.getString("Ident");					
					info.ErAnwendung = o.getJSONObject("Erfassung").getString("Anwendung");
					result.add(info);
				}
				
			} else {
				result = null;
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			result = null;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} catch (JSONException e) {
			e.printStackTrace();
			result = null;
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	public class ErAnwendungInfo{
		public String Ident;
		public String ErAnwendung;
	}
	
	public class Eintrag{
		public String Ident;
		public String MitarbeiterIdent;
		public Date Beginn;
		public Date Ende;
		public String Datum;
		public Date AeZeitpunkt;
	}
}
