/*
 * Turns a JSON working-time calendar into an AZKalender and mirrors it into three SQLite tables:
 * the header in PL_AZKalender, its time blocks in PL_AZBloecke and per-day block assignments in
 * PL_AZPlan. handleUpdate parses through getKalender, upserts the header by Ident, and for an
 * existing calendar clears its old blocks and day rows before writing new ones. Blocks get a fresh
 * random Ident at parse time, and day rows find their block by matching the JSON Index.
 * handleDelete removes every row tied to a calendar Ident, including personnel links.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import de.DORMETRO.erfasstterminal.data.AZKalender;
import de.DORMETRO.erfasstterminal.util.Time;

import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ST_ArbeitszeitkalenderSyncHandler extends ST_SyncHandler {

    /**
     * Returns null only when json is null; a missing required key such as Ident, Name, Jahr,
     * LstChgCnt or a block's Index makes getString/getInt throw JSONException.
     */
    protected AZKalender getKalender(JSONObject json) throws JSONException {
        AZKalender kal = null;
        if (json != null) {
            kal = new AZKalender();
            kal.Ident = json.getString("Ident");
            kal.Name = json.getString("Name");
            kal.Jahr = json.getInt("Jahr");
            // A LstChg that fails to parse is only printed, and parsing goes on with the other
            // fields.
            try {
                kal.LstChg = AbstractUploadHandler.getDateTimeFormatter().parse(json.getString("LstChg"));
            } catch (ParseException e) {
                // Right after this catch, LstChgCnt drops its first two characters and reads the
                // rest as hexadecimal, so "0x1F" gives 31; a string shorter than two characters
                // throws.
                e.printStackTrace();
            }         kal.LstChgCnt = Long.parseLong(json.getString("LstChgCnt").substring(2), 16);

            // isNull is true for a missing key as well as a JSON null, so either case leaves the
            // calendar without blocks.
            if (!json.isNull("Zeitbloecke")) {
                JSONArray blocks = json.getJSONArray("Zeitbloecke");

                AZKalender.Block block;
                AZKalender.Zeitblock zeitblock;
                JSONObject jsonBlock;
                for(int i = 0; i < blocks.length(); ++i) {
                    jsonBlock = blocks.getJSONObject(i);
                    zeitblock = new AZKalender.Zeitblock();
                    // Both bounds are optional; when absent or null the field is not set here, and
                    // addZeitbloecke writes SQL NULL for a null value.
                    if (jsonBlock.has("FruehesterBeginn") && !jsonBlock.isNull("FruehesterBeginn")) {
                        zeitblock.FruehesterBeginn = new Time(jsonBlock.getString("FruehesterBeginn"));
                    }
                    if (jsonBlock.has("SpaetestesEnde") && !jsonBlock.isNull("SpaetestesEnde")) {
                        zeitblock.SpaetestesEnde = new Time(jsonBlock.getString("SpaetestesEnde"));
                    }
                    // Index becomes BlockID, the number that the month entries in "Kalender" use
                    // to refer to this block.
                    zeitblock.BlockID = jsonBlock.getInt("Index");
                    zeitblock.KalenderIdent = kal.Ident;
                    // A new random UUID is made on every parse, so the same block gets a different
                    // Ident each sync; this is why handleUpdate deletes the old block rows first.
                    zeitblock.Ident = UUID.randomUUID().toString();
                    // Block01 to Block05 are all required, each with Beginn and Ende; the key is
                    // built as "Block0" + j.
                    for(int j = 1; j <= 5; ++j) {
                        block = new AZKalender.Block();
                        JSONObject value = jsonBlock.getJSONObject("Block0" + j);
                        block.Beginn = new Time(value.getString("Beginn"));
                        block.Ende = new Time(value.getString("Ende"));
                        switch(j) {
                            case 1:
                                zeitblock.Block01 = block;
                                break;
                            case 2:
                                zeitblock.Block02 = block;
                                break;
                            case 3:
                                zeitblock.Block03 = block;
                                break;
                            case 4:
                                zeitblock.Block04 = block;
                                break;
                            case 5:
                                zeitblock.Block05 = block;
                                break;
                        }
                    }

                    kal.Zeitbloecke.add(zeitblock);
                }
            }

            if (!json.isNull("Kalender")) {
                JSONArray array = json.getJSONArray("Kalender");
                AZKalender.Kalender k;
                JSONObject jsonK;
                int j;

                for(int i = 0; i < array.length(); ++i) {
                    jsonK = array.getJSONObject(i);
                    k = new AZKalender.Kalender();
                    k.Monat = jsonK.getInt("Monat");
                    JSONArray az = jsonK.getJSONArray("Zeiten");
                    for(j = 0; j < az.length(); ++j) {
                        // org.json's JSONObject.NULL equals null, so a JSON null becomes a Java
                        // null, meaning no block for that day; other entries are read as int block
                        // indexes.
                        k.Zeiten.add(az.get(j).equals(null) ? null : az.getInt(j));
                    }
                    kal.Kalender.add(k);
                }
            }
        }
        return kal;
    }

    /**
     * Copies the calendar's change stamp into req, upserts the header row, then writes blocks
     * before day rows.
     */
    @Override
    public boolean handleUpdate(JSONObject json, SyncRequest req, SQLiteDatabase db, RESTSyncFactory factory) throws JSONException {
        AZKalender kal = getKalender(json);
        if (kal == null) {
            return false;
        } else {
            req.LastChangeDate = kal.LstChg;
            req.LastChangeCount = kal.LstChgCnt;
            ContentValues val = new ContentValues();
            val.put("Ident", kal.Ident);
            val.put("Name", kal.Name);
            val.put("Jahr", kal.Jahr);
            val.put("LstChg", kal.LstChg.getTime());
            val.put("LstChgCnt", kal.LstChgCnt);

            // update returns the number of changed rows; 0 means the calendar is new and is
            // inserted, otherwise its old day rows and blocks are removed so re-added ones do not
            // duplicate.
            if (db.update("PL_AZKalender", val, "Ident = ?", new String[] {kal.Ident}) == 0) {
                db.insert("PL_AZKalender", "", val);
            } else {
                removeAssignments(kal.Ident, db);
            }
            addZeitbloecke(kal, db);
            addKalender(kal, db);
        }
        return true;
    }

    /**
     * Inserts one PL_AZBloecke row per parsed block, with the five Beginn/Ende pairs stored as
     * Time.toString() text.
     */
    private void addZeitbloecke(AZKalender kal, SQLiteDatabase db) {
        ContentValues val;
        for (AZKalender.Zeitblock zeitblock : kal.Zeitbloecke) {
            val = new ContentValues();
            if (zeitblock.FruehesterBeginn != null) {
                val.put("FruehesterBeginn", zeitblock.FruehesterBeginn.toString());
            } else {
                val.putNull("FruehesterBeginn");
            }
            if (zeitblock.SpaetestesEnde != null) {
                val.put("SpaetestesEnde", zeitblock.SpaetestesEnde.toString());
            } else {
                val.putNull("SpaetestesEnde");
            }
            val.put("Ident", zeitblock.Ident);
            val.put("BlockID", zeitblock.BlockID);
            val.put("KalenderIdent", zeitblock.KalenderIdent);
            val.put("Beginn01", zeitblock.Block01.Beginn.toString());
            val.put("Ende01", zeitblock.Block01.Ende.toString());
            val.put("Beginn02", zeitblock.Block02.Beginn.toString());
            val.put("Ende02", zeitblock.Block02.Ende.toString());
            val.put("Beginn03", zeitblock.Block03.Beginn.toString());
            val.put("Ende03", zeitblock.Block03.Ende.toString());
            val.put("Beginn04", zeitblock.Block04.Beginn.toString());
            val.put("Ende04", zeitblock.Block04.Ende.toString());
            val.put("Beginn05", zeitblock.Block05.Beginn.toString());
            val.put("Ende05", zeitblock.Block05.Ende.toString());
            db.insert("PL_AZBloecke", "", val);
        }
    }

    private void addKalender(AZKalender kal, SQLiteDatabase db) {
        // One ContentValues is reused: KalenderIdent is set once, while ZeitblockIdent and Datum
        // are overwritten before each insert.
        ContentValues val = new ContentValues();
        val.put("KalenderIdent", kal.Ident);
        Iterator<AZKalender.Kalender> iter = kal.Kalender.iterator();
        AZKalender.Kalender month;
        int day;
        while (iter.hasNext()) {
            month = iter.next();

            // List position is the day of month minus one, and null entries produce no row.
            for (day = 0; day < month.Zeiten.size(); ++day) {
                if (month.Zeiten.get(day) != null) {
                    val.put("ZeitblockIdent", getZeitblockIdent(kal.Zeitbloecke, month.Zeiten.get(day)));
                    // Year padded to four digits, month and day to two; position 0 becomes day 01
                    // of the month.
                    val.put("Datum", String.format("%04d-%02d-%02d", kal.Jahr, month.Monat, day+1));
                    db.insert("PL_AZPlan", "", val);
                }
            }

        }

    }

    /**
     * Linear search returning the first block whose BlockID equals the index, or null if none
     * matches, in which case the day row gets a null ZeitblockIdent.
     */
    private String getZeitblockIdent(List<AZKalender.Zeitblock> list, Integer blockID) {
        Iterator<AZKalender.Zeitblock> iter = list.iterator();
        while(iter.hasNext()) {
            AZKalender.Zeitblock block = iter.next();
            if (block.BlockID == blockID) {
                return block.Ident;
            }
        }
        return null;
    }

    /**
     * Deletes day rows and blocks of one calendar; the header row is left in place.
     */
    private void removeAssignments(String kalenderIdent, SQLiteDatabase db) {
        String[] query = new String[] {kalenderIdent};
        db.delete("PL_AZPlan", "KalenderIdent = ?", query);
        db.delete("PL_AZBloecke", "KalenderIdent = ?", query);
    }

    /**
     * Clears the calendar's blocks and day rows, its header and its personnel links in
     * ST_PersonalArbeitszeitkalender, then records the change stamp from json in req.
     */
    @Override
    public boolean handleDelete(JSONObject json, SyncRequest req, SQLiteDatabase db, RESTSyncFactory factory) throws JSONException {
        String ident = json.getString("Ident");
        String[] query = new String[] {ident};
        removeAssignments(ident, db);
        db.delete("PL_AZKalender", "Ident = ?", query);
        db.delete("ST_PersonalArbeitszeitkalender", "ArbeitszeitkalenderIdent = ?", query);
        getLstChg(json, req);
        return true;
    }

    @Override
    public String getServiceUrl() {
        return "stammdaten/arbeitszeitkalender";
    }
}
