/*
 * Reads one named column from the cursor's current row as a nullable Java value, so SQL NULL comes
 * back as null rather than as a primitive default such as 0.
 */
package de.DORMETRO.erfasstterminal.util;

import android.database.Cursor;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;

import java.text.ParseException;
import java.util.Date;

public class SqlUtils {

    /**
     * A column absent from the result (index -1) and a SQL NULL both yield null.
     */
    public static String getString(final Cursor c, final String key) {
        final int columnIndex = c.getColumnIndex(key);
        if (columnIndex == -1 || c.isNull(columnIndex)) {
            return null;
        }
        return c.getString(columnIndex);
    }

    /**
     * The stored text is parsed with the ISO formatter from SQLiteAdapterBase; unparseable text
     * prints its stack trace and also yields null.
     */
    public static Date getDate(final Cursor c, final String key) {
        final int columnIndex = c.getColumnIndex(key);
        if (c.isNull(columnIndex)) {
            return null;
        }

        try {
            return SQLiteAdapterBase.getDateFormatterISO().parse(c.getString(columnIndex));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike getString, the key must name an existing column, since the index goes unchecked into
     * isNull.
     */
    public static Float getFloat(final Cursor c, final String key) {
        final int columnIndex = c.getColumnIndex(key);
        return c.isNull(columnIndex) ? null : c.getFloat(columnIndex);
    }

    public static Long getLong(final Cursor c, final String key) {
        final int columnIndex = c.getColumnIndex(key);
        return c.isNull(columnIndex) ? null : c.getLong(columnIndex);
    }

    public static Double getDouble(final Cursor c, final String key) {
        final int columnIndex = c.getColumnIndex(key);
        return c.isNull(columnIndex) ? null : c.getDouble(columnIndex);
    }
}
