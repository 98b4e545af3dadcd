package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns pending rows of the EZ_Wetter table into a JSON array for the "erfassungsdaten/wetter"
 * upload service. It follows the same path as the other capture handlers: rows come from the
 * inherited getSyncDataCursor, each is sent with its rowid as ClientReference, and the base class
 * marks them synced from the response. Weather rows also carry a time of day, a weather ident and
 * a temperature. An empty cursor yields null.
 */
public class EZ_WetterUploadHandler extends EZ_UploadHandler {
    @Override
    public JSONArray getUpdateItems(SQLiteDatabase db, boolean loeschen) throws Exception {

        Cursor c = getSyncDataCursor(db, loeschen);
        try {
            if (c.getCount() == 0)
                return null;

            // The starting index values are replaced by the name lookups below, since the query
            // selects "*,rowid".
            int count = 0, idxRowId =0, idxIdent = 1, idxDatum = 2, idxBaustIdent=3, idxErZeitpunkt=4, idxErGeoLong=5, idxErGeoLat=6, idxErGeoRadius =7,
                    idxWetterIdent = 8, idxTemperatur = 9,idxZeit=10;

            idxRowId  = c.getColumnIndex("rowid" );
            idxIdent  = c.getColumnIndex("Ident");
            idxDatum  = c.getColumnIndex("Datum");
            idxZeit = c.getColumnIndex("Zeit");
            idxBaustIdent = c.getColumnIndex("BaustelleIdent");
            idxErZeitpunkt =(idxErZeitpunkt = c.getColumnIndex("ErZeitpunkt"));
            idxErGeoLong =c.getColumnIndex("ErGeoLong");
            idxErGeoLat =c.getColumnIndex("ErGeoLat");
            idxErGeoRadius =c.getColumnIndex("ErGeoRadius");


            idxWetterIdent = c.getColumnIndex("WetterIdent");
            idxTemperatur = c.getColumnIndex("Temperatur");

            JSONArray root = new JSONArray();

            // at most 50 items per upload
            while ((c.moveToNext()) && (count++ < MAX_UPLOAD_ITEMS)) {

                // ErZeitpunkt holds epoch milliseconds and is sent as a date-time string.
                long erfZ = c.getLong(idxErZeitpunkt);
                Date erfZD = new Date(erfZ);

                // Datum is converted from SQLiteAdapterBase's stored date format to the handler's
                // format. A parse failure ends the whole call with an exception.
                Date datum = SQLiteAdapterBase.getDateFormatter().parse(c.getString(idxDatum));

                String erfDate = getDateTimeFormatter().format(erfZD);
                String datumStr = getDateFormatter().format(datum);


                // Zeit is stored as text in SQLiteAdapterBase's time format and is reformatted
                // into the handler's time format for the service.
                Date Zeit = SQLiteAdapterBase.getTimeFormatter().parse(c.getString(idxZeit));

                String  zeitStr = getTimeFormatter().format(Zeit);

                JSONObject item = new JSONObject();
                item.put("ClientReference", c.getLong(idxRowId));

                item.put("Ident", c.getString(idxIdent));
                item.put("Datum", datumStr);
                item.put("Zeit", zeitStr);
                item.put("BaustelleIdent", c.getString(idxBaustIdent));
                item.put("WetterIdent", c.getString(idxWetterIdent));
                // Temperatur is read as a float, so fractional values keep float precision.
                item.put("Temperatur", c.getFloat(idxTemperatur));

                JSONObject owner = new JSONObject();
                owner.put("Zeitpunkt", erfDate);
                // A null geo column is sent as JSON null instead of a number.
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
        return "erfassungsdaten/wetter";
    }

    @Override
    public String getTableName() {
        return "EZ_Wetter";
    }
}
