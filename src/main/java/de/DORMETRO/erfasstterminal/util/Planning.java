/*
 * Loads one person's planning for a date range, and the list of people who share a planning entry.
 * Load reads rows from PL_Personalplanung joined with project, equipment, wage type and project
 * type data, adds the entries from planningsv3, and sorts everything by date. It then groups runs
 * of equal dates into PlanningDayItem objects. GetPlanningPersonList lists the people planned on
 * the same day and project as a given planning ident, and it falls back to planningsv3 only when
 * the database returns nobody. Both constructors create their own planningsv3 instance, and the
 * second one takes the adapter from the caller.
 */
package de.DORMETRO.erfasstterminal.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.DORMETRO.erfasstterminal.data.BasicPerson;
import de.DORMETRO.erfasstterminal.data.PlanningDayEntryItem;
import de.DORMETRO.erfasstterminal.data.PlanningDayItem;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Planning {
    private SQLiteAdapterBase adapter;
    private Context context;
    /**
     * Second source of planning entries and persons, merged with or used in place of the database
     * rows.
     */
    private planningsv3 planningsv3;

    public Planning(Context context) {
        this.adapter = SQLiteAdapterBase.getInstance(context);
        this.context = context;
        this.planningsv3 = new planningsv3(context);
    }

    public Planning(Context context, SQLiteAdapterBase adapter) {
        this.adapter = adapter;
        this.context = context;
        this.planningsv3 = new planningsv3(context);
    }

    /**
     * mergeEntries only groups neighbouring entries with equal dates, so it relies on the date
     * sort done in getEntries.
     */
    public PlanningDayItem[] Load(String personIdent, Date startDate, Date endDate) {
        PlanningDayEntryItem[] entries = getEntries(personIdent, startDate, endDate);

        return mergeEntries(entries);
    }

    public PlanningPerson[] GetPlanningPersonList(String planningIdent) {
        return getPersonList(planningIdent);
    }

    private PlanningDayEntryItem[] getEntries(String personIdent, Date startDate, Date endDate) {
        // Rows match when they belong to the person or when their wage type Typ is 'F', whatever
        // the person. PersonCount counts the rows on the same date and project that have a
        // non-empty PersonalIdent.
        String query = "SELECT p.Ident,p.Datum,p.Typ,p.Beginn,p.Ende,p.ZeitTyp,p.ZeitWert,p.Text,p.BaustelleIdent," +
                "b.ID AS projectID,b.Name AS projectName,b.Farbe AS projectColor,b.Strasse AS projectStreet," +
                "b.PLZ AS projectZipCode,b.Ort AS projectCity,b.GeoLat AS projectLat,b.GeoLong AS projectLong,p.GeraetIdent," +
                "e.ID AS equipmentID,e.Name AS equipmentName,p.PersonalIdent,p.LohnartIdent,l.Name AS wageTypeName," +
                "l.AbwesenheitTyp AS wageTypeType, b.ProjectTypeIdent AS ProjectTypeIdent, pt.Color AS projectTypeColor, pt.Name AS projectType, " +
                "(SELECT COUNT(PersonalIdent) FROM PL_Personalplanung AS x WHERE x.Datum = p.Datum AND x.BaustelleIdent = p.BaustelleIdent AND x.PersonalIdent != '' AND x.PersonalIdent IS NOT NULL) AS PersonCount " +
                "FROM PL_Personalplanung AS p " +
                "LEFT JOIN ST_Baustellen AS b ON b.Ident = p.BaustelleIdent " +
                "LEFT JOIN ST_Geraete AS e ON e.Ident = p.GeraetIdent " +
                "LEFT JOIN ST_Lohnarten AS l ON l.Ident = p.LohnartIdent " +
                "LEFT JOIN ST_BaustellenTypen AS pt ON pt.Ident = b.ProjectTypeIdent " +
                "WHERE (p.PersonalIdent = ? OR l.Typ = 'F') AND p.Datum >= ? AND p.Datum <= ?";

        // The range runs from the start of startDate's day to the end of endDate's day, so both
        // boundary days are fully included.
        String[] params = {personIdent, SQLiteAdapterBase.getDateFormatterISO().format(DateUtil.getStartOfDay(startDate)), SQLiteAdapterBase.getDateFormatterISO().format(DateUtil.getEndOfDay(endDate))};
        SQLiteDatabase database = adapter.getReadableDatabase();
        Cursor cursor = database.rawQuery(query, params);

        List<PlanningDayEntryItem> list = new ArrayList<>();

        while (cursor.moveToNext()) {
            list.add(getPlanningFromCursor(cursor));
        }
        cursor.close();
        // planningsv3 entries are appended after the database rows, before the common sort.
        list.addAll(planningsv3.getList(personIdent, startDate, endDate));
        // Collections.sort is stable, so entries with equal timestamps keep their order, with
        // database rows ahead of planningsv3 entries.
        Collections.sort(list, new Comparator<PlanningDayEntryItem>() {
            @Override
            public int compare(final PlanningDayEntryItem object1, final PlanningDayEntryItem object2) {
                return compare(object1.Datum.getTimeInMillis(), object2.Datum.getTimeInMillis());
            }

            private int compare(final long a, final long b) {
                // Returns the sign directly instead of subtracting, because a long difference cast
                // to int could flip its sign.
                return a < b ? -1 : a > b ? 1 : 0;
            }
        });
        return list.toArray(new PlanningDayEntryItem[list.size()]);
    }

    /**
     * A new day starts whenever an entry's Datum differs from the previous one by
     * Calendar.compareTo. For example, dates 1, 1, 2 give two days holding two entries and one
     * entry. The first day object is a placeholder that is never added to the list, and an empty
     * input returns an empty array.
     */
    private PlanningDayItem[] mergeEntries(PlanningDayEntryItem[] entries) {
        List<PlanningDayItem> list = new ArrayList<>();
        PlanningDayItem day;
        Calendar datum = null;
        day = new PlanningDayItem();
        for (PlanningDayEntryItem entry : entries) {
            if (datum == null || datum.compareTo(entry.Datum) != 0) {
                // Sorts the day that has just been finished before starting the next one; the last
                // day is sorted after the loop.
                Collections.sort(day.Entries);
                day = new PlanningDayItem(entry.Datum);
                list.add(day);
            }

            day.Entries.add(entry);
            datum = entry.Datum;
        }
        Collections.sort(day.Entries);

        return list.toArray(new PlanningDayItem[list.size()]);
    }

    /**
     * Name, Type and Color come from the first non-null of project name, equipment name and wage
     * type name. When all three are null, these fields stay unset.
     */
    private PlanningDayEntryItem getPlanningFromCursor(Cursor cursor) {

        PlanningDayEntryItem planning = new PlanningDayEntryItem();
        planning.Ident = cursor.getString(cursor.getColumnIndex("Ident"));

        if (!cursor.isNull(cursor.getColumnIndex("projectName"))) {
            planning.Name = cursor.getString(cursor.getColumnIndex("projectName"));
            if(!cursor.isNull(cursor.getColumnIndex("projectType"))) {
                planning.TypeName = cursor.getString(cursor.getColumnIndex("projectType"));
            }

            if (!cursor.isNull(cursor.getColumnIndex("projectStreet"))) {
                planning.Street = cursor.getString(cursor.getColumnIndex("projectStreet"));
            }
            if (!cursor.isNull(cursor.getColumnIndex("projectZipCode"))) {
                planning.ZipCode = cursor.getString(cursor.getColumnIndex("projectZipCode"));
            }
            if (!cursor.isNull(cursor.getColumnIndex("projectCity"))) {
                planning.City = cursor.getString(cursor.getColumnIndex("projectCity"));
            }
            if (!cursor.isNull(cursor.getColumnIndex("projectLat"))) {
                planning.GeoLat = cursor.getString(cursor.getColumnIndex("projectLat"));
            }
            if (!cursor.isNull(cursor.getColumnIndex("projectLong"))) {
                planning.GeoLong = cursor.getString(cursor.getColumnIndex("projectLong"));
            }
            // The colour is taken from the project itself, then from its project type, then from a
            // fixed default.
            if (!cursor.isNull(cursor.getColumnIndex("projectColor"))) {
                planning.Color = cursor.getString(cursor.getColumnIndex("projectColor"));
            } else if (!cursor.isNull(cursor.getColumnIndex("projectTypeColor"))) {
                planning.Color = cursor.getString(cursor.getColumnIndex("projectTypeColor"));
            } else {
                planning.Color = "#4285f4";
            }

            planning.Type = "P";

        } else if (!cursor.isNull(cursor.getColumnIndex("equipmentName"))) {
            planning.Name = cursor.getString(cursor.getColumnIndex("equipmentName"));
            planning.Type = "E";
            planning.Color = "#7986cb";
        } else if (!cursor.isNull(cursor.getColumnIndex("wageTypeName"))) {
            planning.Name = cursor.getString(cursor.getColumnIndex("wageTypeName"));

            // A null wage type letter is treated as "S". Unknown letters get the same colour as
            // "S" but keep their own letter as Type.
            String type = cursor.isNull(cursor.getColumnIndex("wageTypeType")) ? "S" : cursor.getString(cursor.getColumnIndex("wageTypeType"));

            switch (type) {
                case "F":
                    planning.Color = "#009688";
                    break;
                case "K":
                    planning.Color = "#e67c73";
                    break;
                case "U":
                    planning.Color = "#f6bf26";
                    break;
                case "S":
                    planning.Color = "#33b679";
                    break;
                case "B":
                    planning.Color = "#fb8c00";
                    break;
                case "W":
                    planning.Color = "#aa7ae2";
                    break;
                default:
                    planning.Color = "#33b679";
                    break;
            }

            planning.Type = type;
        }

        try {
            // A null Beginn leaves TimeStart unset, while an unparseable value is replaced by the
            // current time.
            if (cursor.isNull(cursor.getColumnIndex("Beginn")) == false) {
                planning.TimeStart = SQLiteAdapterBase.getTimeFormatter().parse(cursor.getString(cursor.getColumnIndex("Beginn")));
            }
        } catch (ParseException exception) {
            planning.TimeStart = new Date();
        }

        try {
            if (cursor.isNull(cursor.getColumnIndex("Ende")) == false) {
                planning.TimeEnd = SQLiteAdapterBase.getTimeFormatter().parse(cursor.getString(cursor.getColumnIndex("Ende")));
            }

        } catch (ParseException exception) {
            planning.TimeEnd = new Date();
        }

        if (cursor.isNull(cursor.getColumnIndex("ZeitWert")) == false) {
            planning.TimeValue = cursor.getDouble(cursor.getColumnIndex("ZeitWert"));
        }

        String timeType = cursor.getString(cursor.getColumnIndex("ZeitTyp"));

        // H, D and Z map to hours, days and time span; O and every other letter map to Without.
        switch (timeType) {
            case "H":
                planning.TimeType = PlanningDayEntryItem.PlanningTimeType.Hours;
                break;
            case "D":
                planning.TimeType = PlanningDayEntryItem.PlanningTimeType.Days;
                break;
            case "Z":
                planning.TimeType = PlanningDayEntryItem.PlanningTimeType.TimeSpan;
                break;
            case "O":
            default:
                planning.TimeType = PlanningDayEntryItem.PlanningTimeType.Without;
                break;
        }

        if (!cursor.isNull(cursor.getColumnIndex("PersonCount"))) {
            // PersonCount comes from the correlated subquery in getEntries.
            planning.PersonCount = cursor.getInt(cursor.getColumnIndex("PersonCount"));
        }
        // Falls back to the current date when the stored date cannot be parsed
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(SQLiteAdapterBase.getDateFormatterISO().parse(cursor.getString(cursor.getColumnIndex("Datum"))));
        } catch (ParseException exception) {
        }
        planning.Datum = calendar;

        if (cursor.isNull(cursor.getColumnIndex("Text")) == false) {
            planning.Text = cursor.getString(cursor.getColumnIndex("Text"));
        }

        return planning;
    }

    /**
     * The date and project are resolved through subqueries on the given ident. An unknown ident
     * makes both NULL, so no row matches and the planningsv3 fallback runs. Database results are
     * ordered case-insensitively by first name, then last name.
     */
    private PlanningPerson[] getPersonList(String planningIdent) {
        String query = "SELECT p.Vorname, p.Nachname, p.ID FROM PL_Personalplanung AS pl " +
                "INNER JOIN ST_Personal AS p ON pl.PersonalIdent = p.Ident " +
                "WHERE pl.Datum = (SELECT Datum FROM PL_Personalplanung WHERE Ident = ?)" +
                "AND pl.BaustelleIdent = (SELECT BaustelleIdent FROM PL_Personalplanung WHERE Ident = ?) ORDER BY LOWER(p.Vorname), LOWER(p.Nachname)";

        String[] params = {planningIdent, planningIdent};

        SQLiteDatabase database = adapter.getReadableDatabase();
        Cursor cursor = database.rawQuery(query, params);

        List<PlanningPerson> list = new ArrayList<>();

        while (cursor.moveToNext()) {
            list.add(getPersonFromCursor(cursor));
        }
        cursor.close();

        if(list.size() == 0) {
            // Reached only when the database returned no person for this ident.
            List<de.DORMETRO.erfasstterminal.util.Plannings.Planning> planningsv3People = planningsv3.getPlanning(planningIdent);
            Date datum = null;
            for (de.DORMETRO.erfasstterminal.util.Plannings.Planning planningv3 : planningsv3People) {
                // Collects from the start of the list and stops at the first entry whose Date
                // value differs from the one before it.
                if(datum != null && !datum.equals(planningv3.Date))
                    break;

                // An anonymous subclass with an instance initializer copies the person's id and
                // names from the planningsv3 entry.
                list.add(new PlanningPerson() {
                    {
                        ID = planningv3.Person.Id;
                        Vorname = planningv3.Person.Firstname;
                        Nachname = planningv3.Person.Lastname;
                    }
                });

                datum = planningv3.Date;
            }
            // This comparison is case-sensitive, unlike the LOWER ordering of the SQL path, so
            // "anna" sorts after "Bert" here.
            Collections.sort(list, new Comparator<PlanningPerson>() {
                @Override
                public int compare(final PlanningPerson object1, final PlanningPerson object2) {
                    int result = object1.Vorname.compareTo(object2.Vorname);
                    if(result == 0){
                        result = object1.Nachname.compareTo(object2.Nachname);
                    }

                    return result;
                }
            });
        }

        return list.toArray(new PlanningPerson[list.size()]);
    }

    private PlanningPerson getPersonFromCursor(Cursor cursor) {
        PlanningPerson person = new PlanningPerson();
        person.Vorname = cursor.getString(cursor.getColumnIndex("Vorname"));
        person.Nachname = cursor.getString(cursor.getColumnIndex("Nachname"));

        // Names are read directly, while ID is set only when the column is non-null.
        if (cursor.isNull(cursor.getColumnIndex("ID")) == false) {
            person.ID = cursor.getString(cursor.getColumnIndex("ID"));
        }

        return person;
    }

    /**
     * A non-static inner class, so creating an instance needs an enclosing Planning; it adds an ID
     * to the names inherited from BasicPerson.
     */
    public class PlanningPerson extends BasicPerson {
        public String ID;
    }
}
