/*
 * Reads team memberships, persons and equipment from the local SQLite database for a given list of
 * idents. Each finder builds a quoted IN list with joinIdents and runs a raw query on the readable
 * database of the shared adapter. It then maps every row into a new Plannings object through
 * SqlUtils.getString, closes the cursor and returns the rows in cursor order.
 */
package de.DORMETRO.erfasstterminal.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.util.Plannings.Equipment;
import de.DORMETRO.erfasstterminal.util.Plannings.Person;
import de.DORMETRO.erfasstterminal.util.Plannings.TeamPerson;

import java.util.ArrayList;
import java.util.List;

public class MasterDao {
    /**
     * Obtained once in the constructor from SQLiteAdapterBase.getInstance and reused by every
     * finder.
     */
    private SQLiteAdapterBase adapter;

    public MasterDao(Context context) {
        adapter = SQLiteAdapterBase.getInstance(context);
    }

    public List<TeamPerson> findTeamPersonsByTeamIdent(List<String> ids) {
        // An empty ids list yields IN (''), so only rows whose TeamIdent is the empty string can
        // match and the result is usually empty.
        String sql = "SELECT TeamIdent, PersonalIdent FROM ST_TeamPersonal WHERE TeamIdent IN ('" + joinIdents(ids) + "')";
        SQLiteDatabase database = adapter.getReadableDatabase();
        Cursor cursor = database.rawQuery(sql, null);

        List<TeamPerson> list = new ArrayList<>();
        TeamPerson teamPerson;

        while (cursor.moveToNext()) {
            teamPerson = new TeamPerson();
            // The entity field PersonIdent is filled from the table column PersonalIdent.
            teamPerson.PersonIdent = SqlUtils.getString(cursor, "PersonalIdent");
            teamPerson.TeamIdent = SqlUtils.getString(cursor, "TeamIdent");
            list.add(teamPerson);
        }
        cursor.close();
        return list;
    }

    public List<Person> findPersonsByIdents(List<String> ids) {
        // The column ID is kept apart from Ident, which is the join key used by the IN filter.
        String sql = "SELECT Ident, ID, Vorname, Nachname FROM ST_Personal WHERE Ident IN ('" + joinIdents(ids) + "')";
        SQLiteDatabase database = adapter.getReadableDatabase();
        Cursor cursor = database.rawQuery(sql, null);

        List<Person> list = new ArrayList<>();
        Person person;

        while (cursor.moveToNext()) {
            person = new Person();
            person.Ident = SqlUtils.getString(cursor, "Ident");
            person.Id = SqlUtils.getString(cursor, "ID");
            person.Firstname = SqlUtils.getString(cursor, "Vorname");
            person.Lastname = SqlUtils.getString(cursor, "Nachname");
            list.add(person);
        }
        cursor.close();
        return list;
    }

    public List<Equipment> findEquipmentsByIdents(List<String> ids) {
        String sql = "SELECT Ident, ID, Name FROM ST_Geraete WHERE Ident IN ('" + joinIdents(ids) + "')";
        SQLiteDatabase database = adapter.getReadableDatabase();
        Cursor cursor = database.rawQuery(sql, null);

        List<Equipment> list = new ArrayList<>();
        Equipment equipment;

        while (cursor.moveToNext()) {
            equipment = new Equipment();
            equipment.Ident = SqlUtils.getString(cursor, "Ident");
            equipment.Id = SqlUtils.getString(cursor, "ID");
            equipment.Name = SqlUtils.getString(cursor, "Name");
            list.add(equipment);
        }
        cursor.close();
        return list;
    }

    // Joins the idents for a quoted IN list, doubling single quotes so they stay literal
    private static String joinIdents(List<String> ids) {
        List<String> escaped = new ArrayList<>();
        for (String id : ids) {
            escaped.add(String.valueOf(id).replace("'", "''"));
        }
        // For ["A", "O'B"] the join gives A', 'O''B, and the callers wrap it in quotes to form IN
        // ('A', 'O''B'); a null ident becomes the text null through String.valueOf.
        return TextUtils.join("', '", escaped);
    }
}
