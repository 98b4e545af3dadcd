/*
 * Robolectric test that feeds one page of calendar JSON into
 * ST_ArbeitszeitkalenderSyncHandler.handleUpdate and reads PL_AZBloecke and PL_AZPlan back. It
 * checks that times given as HH:mm are stored as HH:mm:ss and that a null latest end stays NULL.
 * It also checks that the LstChgCnt hex string lands in the request's LastChangeCount, and that
 * each day of the month that names a time block gets one plan row.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * One page of stammdaten/arbeitszeitkalender, handed item by item to the handler as
 * RESTSyncFactory does, lands in PL_AZKalender, PL_AZBloecke and PL_AZPlan.
 */
@RunWith(RobolectricTestRunner.class)
public class ST_ArbeitszeitkalenderSyncHandlerTest {

    private static final String BLOCK = "{Beginn:'00:00:00', Ende:'00:00:00'}";
    /**
     * Kalender covers February 2024 with Zeiten [7, null, 7]: days 1 and 3 use the block with
     * Index 7 and day 2 has none, so two plan rows are expected.
     */
    private static final String PAGE = "[{Ident:'K1', Name:'Standard', Jahr:2024,"
            + " LstChg:'01.02.2024 10:00:00', LstChgCnt:'0x1A',"
            + " Zeitbloecke:[{Index:7, FruehesterBeginn:'06:00', SpaetestesEnde:null,"
            + " Block01:{Beginn:'07:30', Ende:'12:00:00'}, Block02:{Beginn:'12:30:00', Ende:'16:00'},"
            + " Block03:" + BLOCK + ", Block04:" + BLOCK + ", Block05:" + BLOCK + "}],"
            + " Kalender:[{Monat:2, Zeiten:[7, null, 7]}]}]";

    @Test
    public void storesTimesAsHHmmssAndOnePlanRowPerDay() throws Exception {
        SQLiteDatabase db = new SQLiteAdapterBase(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ST_ArbeitszeitkalenderSyncHandler handler = new ST_ArbeitszeitkalenderSyncHandler();
        SyncRequest request = new SyncRequest();
        JSONArray page = new JSONArray(PAGE);
        for (int i = 0; i < page.length(); i++) {
            assertTrue(handler.handleUpdate(page.getJSONObject(i), request, db, null));
        }
        // LstChgCnt '0x1A' in the page is read as the number 26.
        assertEquals(0x1A, request.LastChangeCount);

        Cursor blocks = db.rawQuery("SELECT Ident, FruehesterBeginn, SpaetestesEnde, Beginn01, Ende01, Beginn02, Ende02, Beginn03"
                + " FROM PL_AZBloecke WHERE KalenderIdent = 'K1'", null);
        assertEquals(1, blocks.getCount());
        blocks.moveToFirst();
        String blockIdent = blocks.getString(0);
        assertEquals("06:00:00", blocks.getString(1));
        assertTrue(blocks.isNull(2));
        // The times are joined into one string so a single assertion shows all five; Beginn03
        // comes from BLOCK as 00:00:00.
        assertEquals("07:30:00 12:00:00 12:30:00 16:00:00 00:00:00", blocks.getString(3) + " " + blocks.getString(4)
                + " " + blocks.getString(5) + " " + blocks.getString(6) + " " + blocks.getString(7));
        blocks.close();

        Cursor plan = db.rawQuery("SELECT Datum FROM PL_AZPlan WHERE KalenderIdent = 'K1' AND ZeitblockIdent = ? ORDER BY Datum",
                new String[]{blockIdent});
        assertEquals(2, plan.getCount());
        plan.moveToFirst();
        assertEquals("2024-02-01", plan.getString(0));
        plan.moveToNext();
        assertEquals("2024-02-03", plan.getString(0));
        plan.close();
    }
}
