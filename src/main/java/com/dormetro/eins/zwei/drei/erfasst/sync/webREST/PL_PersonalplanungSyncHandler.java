/*
 * Applies server changes from the "planung" service to the local PL_Personalplanung table.
 * handleUpdate builds column values with getValues and upserts them by Ident. handleDelete removes
 * the row with that Ident. Both call the inherited getLstChg, so the SyncRequest's change markers
 * follow each item. Most JSON keys map to columns of the same name, and a missing or null key
 * becomes SQL NULL.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PL_PersonalplanungSyncHandler extends ST_SyncHandler {

    @Override
    public boolean handleUpdate(JSONObject item, SyncRequest req, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException {
        ContentValues values = getValues(item, req);
        if (values != null) {
            // Update comes first, and an insert happens only when no row has this Ident, so a
            // repeated Ident overwrites the row rather than adding one.
            int affected = db.update("PL_Personalplanung", values, "Ident = ?", new String[]{values.getAsString("Ident")});
            if (affected == 0)
                db.insert("PL_Personalplanung", "", values);
            return true;
        }
        // Reached only when item was null, because getValues returns null only then.
        return false;
    }

    protected ContentValues getValues(JSONObject item, SyncRequest req) throws JSONException {
        ContentValues ret = null;
        if (item != null) {
            ret = new ContentValues();
            // Ident is required: a missing key throws JSONException and nothing is written.
            ret.put("Ident", item.getString("Ident"));

            // The optional fields follow one rule: a missing key or a JSON null stores NULL, so an
            // update clears any column the server leaves out.
            if (item.has("Typ") && (!item.isNull("Typ")))
                ret.put("Typ", item.getString("Typ"));
            else
                ret.putNull("Typ");

            if (item.has("Datum") && (!item.isNull("Datum"))) {

                try
                {
                    // Datum arrives in German date format and is stored in ISO format. A Datum
                    // that cannot be parsed is stored as NULL and does not fail the item.
                    Date thisDate = SQLiteAdapterBase.getDateFormatterDE().parse(item.getString("Datum"));
                    String s = SQLiteAdapterBase.getDateFormatterISO().format(thisDate);

                    ret.put("Datum", s);
                }
                catch (ParseException ep){ret.putNull("Datum"); }
            }
            else
                ret.putNull("Datum");

            if (item.has("BaustelleIdent") && (!item.isNull("BaustelleIdent")))
            {
                ret.put("BaustelleIdent", item.getString("BaustelleIdent"));
            }
            else
                ret.putNull("BaustelleIdent");

            if (item.has("MitarbeiterIdent") && (!item.isNull("MitarbeiterIdent")))
            {
                // MitarbeiterIdent is the renamed key; its value goes into the PersonalIdent
                // column.
                ret.put("PersonalIdent", item.getString("MitarbeiterIdent"));
            }
            else
                ret.putNull("PersonalIdent");

            if (item.has("GeraetIdent") && (!item.isNull("GeraetIdent")))
            {
                ret.put("GeraetIdent", item.getString("GeraetIdent"));
            }
            else
                ret.putNull("GeraetIdent");

            if (item.has("TeamIdent") && (!item.isNull("TeamIdent")))
            {
                ret.put("TeamIdent", item.getString("TeamIdent"));
            }
            else
                ret.putNull("TeamIdent");

            // getLstChg runs before LastChangeDate and LastChangeCount are copied, so the row
            // stores whatever values it sets on req for this item.
            getLstChg(item,req);
            ret.put("LstChg", req.LastChangeDate.getTime());
            ret.put("LstChgCnt", req.LastChangeCount);

            if (item.has("Beginn") && (!item.isNull("Beginn")))
            {

                // Beginn and Ende are copied as strings with no format conversion, unlike Datum.
                ret.put("Beginn", item.getString("Beginn"));
            }
            else
                ret.putNull("Beginn");
            if (item.has("Ende") && (!item.isNull("Ende")))
            {

                ret.put("Ende", item.getString("Ende"));
            }
            else
                ret.putNull("Ende");
            if (item.has("ZeitTyp") && (!item.isNull("ZeitTyp")))
            {

                ret.put("ZeitTyp", item.getString("ZeitTyp"));
            }
            else
                ret.putNull("ZeitTyp");
            if (item.has("ZeitWert") && (!item.isNull("ZeitWert")))
            {
                // ZeitWert is the only numeric field; a non-numeric value throws JSONException
                // from getDouble.
                ret.put("ZeitWert", item.getDouble("ZeitWert"));
            }
            else
                ret.putNull("ZeitWert");

            if (item.has("LohnartIdent") && (!item.isNull("LohnartIdent")))
            {

                ret.put("LohnartIdent", item.getString("LohnartIdent"));
            }
            else
                ret.putNull("LohnartIdent");

            if (item.has("Text") && (!item.isNull("Text")))
            {
                ret.put("Text", item.getString("Text"));
            }
            else
                ret.putNull("Text");


        }
        return ret;
    }
    @Override
    public boolean handleDelete(JSONObject item, SyncRequest req, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException {
        // Deletes whether or not a matching row exists, then updates req's change markers; it
        // always returns true.
        db.delete("PL_Personalplanung" , "Ident = ?", new String[]{item.getString("Ident")});
        getLstChg(item,req);
        return true;
    }
    @Override
    public String getServiceUrl() {
        return "planung";
    }
}
