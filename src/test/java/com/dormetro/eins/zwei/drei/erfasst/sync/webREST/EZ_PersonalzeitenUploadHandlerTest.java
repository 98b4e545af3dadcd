/*
 * Robolectric test that writes two rows into EZ_Personalzeiten of a fresh database and checks the
 * JSON items that EZ_PersonalzeitenUploadHandler.getUpdateItems builds from them. The first row
 * checks the field mapping: ClientReference is the rowid, Ident is JSON null, dates are written as
 * dd.MM.yyyy and the capture time goes into a nested Erfassung object. Together the rows cover one
 * date that is replaced by the capture day and one that is kept.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;

/**
 * The JSON that erfassungsdaten/personalzeiten receives for an unsynced booking row. A terminal
 * row whose Datum lies an hour or more from its capture time (either way) gets the capture day.
 */
@RunWith(RobolectricTestRunner.class)
public class EZ_PersonalzeitenUploadHandlerTest {

    private SQLiteDatabase db;

    @Before
    public void setUp() {
        db = new SQLiteAdapterBase(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    private long insertBooking(String datum, GregorianCalendar erZeitpunkt) {
        ContentValues row = new ContentValues();
        row.put("Datum", datum);
        row.put("ErZeitpunkt", erZeitpunkt.getTimeInMillis());
        row.put("Beginn", "07:05:00");
        row.put("Ende", "15:30:00");
        row.put("PersonalIdent", "P1");
        row.put("ErfasserIdent", "P1");
        row.put("ClientID", "client-" + datum);
        row.put("LstChg", erZeitpunkt.getTimeInMillis());
        return db.insert("EZ_Personalzeiten", null, row);
    }

    @Test
    public void bookingRowBecomesUploadItem() throws Exception {
        // GregorianCalendar months start at 0, so month 2 is March: this row is captured 4 March
        // 2024 at 10:00 but booked on 1 March.
        long rowid = insertBooking("2024-03-01", new GregorianCalendar(2024, 2, 4, 10, 0));
        // Captured 4 March at 23:30 but booked on 5 March, only 30 minutes away, which is under
        // the one-hour limit.
        insertBooking("2024-03-05", new GregorianCalendar(2024, 2, 4, 23, 30));

        JSONArray items = new EZ_PersonalzeitenUploadHandler(RuntimeEnvironment.getApplication()).getUpdateItems(db, false);

        // The assertions below rely on items coming back in insert order.
        assertEquals(2, items.length());
        JSONObject item = items.getJSONObject(0);
        assertEquals(rowid, item.getLong("ClientReference"));
        assertEquals(JSONObject.NULL, item.get("Ident"));
        assertEquals("client-2024-03-01", item.getString("ClientID"));
        // three days before the capture: replaced by the capture day
        assertEquals("04.03.2024", item.getString("Datum"));
        assertEquals("07:05:00", item.getString("Beginn"));
        assertEquals("15:30:00", item.getString("Ende"));
        assertEquals(false, item.get("Folgetag"));
        assertEquals("04.03.2024 10:00:00", item.getJSONObject("Erfassung").getString("Zeitpunkt"));
        assertEquals("P1", item.getJSONObject("Erfassung").getString("BenutzerIdent"));
        // 30 minutes before midnight, rounded into the next day: kept
        assertEquals("05.03.2024", items.getJSONObject(1).getString("Datum"));
    }
}
