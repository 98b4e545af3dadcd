/*
 * Checks how PersonManager.getKalenderZeiten turns a day's work-time plan into blocks: the
 * person's ST_PersonalArbeitszeitkalender row leads to calendar K1, the PL_AZPlan row for the date
 * leads to block set Z1, and Z1's five begin/end slots in PL_AZBloecke become the blocks, with
 * unused slots dropped.
 */
package de.DORMETRO.erfasstterminal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import de.DORMETRO.erfasstterminal.data.AZKalender;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;

/**
 * PersonManager reads a person's work-time calendar for a day from the app's own database.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonManagerKalenderTest {

    @Test
    public void skipsEmptySlotsAndMarksBlocksAfterMidnight() {
        SQLiteAdapterBase adapter = new SQLiteAdapterBase(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = adapter.getWritableDatabase();
        // These inserts name no columns, so they follow the column order of the tables the
        // adapter's database opens with; a change to those tables breaks them.
        db.execSQL("INSERT INTO ST_PersonalArbeitszeitkalender VALUES ('P1', 'K1', 2024)");
        db.execSQL("INSERT INTO PL_AZPlan VALUES ('2024-03-04', 'K1', 'Z1')");
        // slot 2 and 5 are unused (both 00:00:00); slot 3 starts at midnight, after slot 1
        db.execSQL("INSERT INTO PL_AZBloecke (Ident, BlockID, KalenderIdent, Beginn01, Ende01, Beginn02, Ende02,"
                + " Beginn03, Ende03, Beginn04, Ende04, Beginn05, Ende05) VALUES ('Z1', 1, 'K1',"
                + " '18:00:00', '23:00:00', '00:00:00', '00:00:00', '00:00:00', '02:30:00',"
                + " '03:00:00', '05:00:00', '00:00:00', '00:00:00')");

        // GregorianCalendar counts months from 0, so month 2 is March and the day is 2024-03-04,
        // the date of the PL_AZPlan row.
        AZKalender.Block[] blocks = PersonManager.getKalenderZeiten("P1",
                new GregorianCalendar(2024, 2, 4).getTime(), adapter);

        // Five slots minus the two at 00:00:00-00:00:00; slot 3 stays because only its begin is
        // 00:00:00.
        assertEquals(3, blocks.length);
        assertEquals("18:00:00-23:00:00", new Timespan(blocks[0].Beginn, blocks[0].Ende).toString());
        assertFalse(blocks[0].Folgetag);
        assertEquals("00:00:00-02:30:00", new Timespan(blocks[1].Beginn, blocks[1].Ende).toString());
        assertTrue(blocks[1].Folgetag);

        AZKalender.Block same = new AZKalender.Block();
        same.Beginn = new Time("18:00");
        same.Ende = new Time(23, 0);
        assertEquals(same, blocks[0]);
    }
}
