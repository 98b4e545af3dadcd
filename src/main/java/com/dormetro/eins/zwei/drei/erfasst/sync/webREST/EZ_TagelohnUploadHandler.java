/*
 * Turns pending rows of the EZ_Tagelohn table into a JSON array for the "erfassungsdaten/tagelohn"
 * upload service. getUpdateItems reads rows through the inherited getSyncDataCursor and converts
 * each row to an object. Each object carries the row's rowid as ClientReference, and the capture
 * time and location are nested under "Erfassung". The base class later uses that ClientReference
 * to mark the same rows synced. An empty cursor yields null, not an empty array.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class EZ_TagelohnUploadHandler extends EZ_UploadHandler {
    @Override
    public JSONArray getUpdateItems(SQLiteDatabase db, boolean loeschen) throws Exception {

        Cursor c = getSyncDataCursor(db, loeschen);
        try {
            if (c.getCount() == 0)
                return null;

            // The starting index values are all overwritten by the lookups below, which find
            // columns by name because the query selects "*,rowid".
            int count = 0, idxRowId =0, idxIdent = 1, idxDatum = 2, idxBaustIdent=3, idxErZeitpunkt=4, idxErGeoLong=5, idxErGeoLat=6, idxErGeoRadius =7,
                    idxPersIdent =8, idxText = 9, idxStunden =10, idxTaet =11;

            idxRowId  = c.getColumnIndex("rowid" );
            idxIdent  = c.getColumnIndex("Ident" );
            idxDatum  = c.getColumnIndex("Datum");
            idxBaustIdent = c.getColumnIndex("BaustelleIdent");
            idxErZeitpunkt =c.getColumnIndex("ErZeitpunkt");
            idxErGeoLong =c.getColumnIndex("ErGeoLong");
            idxErGeoLat =c.getColumnIndex("ErGeoLat");
            idxErGeoRadius =c.getColumnIndex("ErGeoRadius");


            idxPersIdent = c.getColumnIndex("PersonalIdent");
            idxText = c.getColumnIndex("Text");
            idxStunden = c.getColumnIndex("AnzahlStunden");
            idxTaet = c.getColumnIndex("TaetigkeitIdent");

            JSONArray root = new JSONArray();

            // at most 50 items per upload
            while ((c.moveToNext()) && (count++ < MAX_UPLOAD_ITEMS)) {

                // ErZeitpunkt is stored as epoch milliseconds; it becomes a Date and then a string
                // in the handler's date-time format for "Zeitpunkt".
                long erfZ = c.getLong(idxErZeitpunkt);
                Date erfZD = new Date(erfZ);

                // Datum is stored as text in SQLiteAdapterBase's date format and is reformatted
                // into the handler's format. A ParseException here leaves the method through its
                // throws clause, and the finally block still closes the cursor.
                Date datum = SQLiteAdapterBase.getDateFormatter().parse(c.getString(idxDatum));

                String erfDate = getDateTimeFormatter().format(erfZD);
                String datumStr = getDateFormatter().format(datum);

                JSONObject item = new JSONObject();
                item.put("ClientReference", c.getLong(idxRowId));

                item.put("Ident", c.getString(idxIdent));
                item.put("Datum", datumStr);
                item.put("BaustelleIdent", c.getString(idxBaustIdent));
                item.put("PersonalIdent", c.getString(idxPersIdent));
                String temp = c.getString(idxText);
                // A missing Text is sent as explicit JSON null, because putting a Java null into a
                // JSONObject drops the key instead.
                item.put("Text",(temp !=null)?temp: JSONObject.NULL);
                item.put("Stunden", c.getDouble(idxStunden));
                item.put("TaetigkeitIdent", c.getString(idxTaet));

                JSONObject owner = new JSONObject();
                owner.put("Zeitpunkt", erfDate);
                // The geo columns are checked with isNull, so a missing location is sent as JSON
                // null instead of a number.
                owner.put("GeoLong", c.isNull(idxErGeoLong) ? JSONObject.NULL : c.getDouble(idxErGeoLong));
                owner.put("GeoLat", c.isNull(idxErGeoLat) ? JSONObject.NULL : c.getDouble(idxErGeoLat));
                owner.put("GeoRadius", c.isNull(idxErGeoRadius) ? JSONObject.NULL : c.getInt(idxErGeoRadius));

                item.put("Erfassung", owner);

                root.put(item);
            }
            return root;
        } finally {
            if (c != null)
                c.close();
        }

    }

    @Override
    public String getServiceUrl() {
        return "erfassungsdaten/tagelohn";
    }

    @Override
    public String getTableName() {
        return "EZ_Tagelohn";
    }
}
