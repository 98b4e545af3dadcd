/*
 * Reads plannings from the local SQLite database, using SQL texts looked up by key in a map the
 * caller supplies, and turns them into per-day Planning objects or grouped display entries. Both
 * convert overloads follow the same steps. They load a person's plannings and keep only the days
 * allowed by each person's working-hour calendar rows. They then add every day of the team
 * plannings, with excluded persons attached, and finally drop plannings that collide with a
 * superior planning on the same day. Date ranges are walked one calendar day at a time through
 * addDay, and each day gets its own clone of the source planning. ToOldPlannings and
 * ToPlanningDayEntryItems group such per-day plannings by date and ident, build one entry per
 * group through ToPlanningDayEntryItem and count the group's members.
 */
package de.DORMETRO.erfasstterminal.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import de.DORMETRO.erfasstterminal.data.PlanningDayEntryItem;
import de.DORMETRO.erfasstterminal.data.PlanningDayItem;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.util.Plannings.AZCalendar;
import de.DORMETRO.erfasstterminal.util.Plannings.Equipment;
import de.DORMETRO.erfasstterminal.util.Plannings.GeoLatLng;
import de.DORMETRO.erfasstterminal.util.Plannings.Person;
import de.DORMETRO.erfasstterminal.util.Plannings.Planning;
import de.DORMETRO.erfasstterminal.util.Plannings.PlanningTimeType;
import de.DORMETRO.erfasstterminal.util.Plannings.Project;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class newPlanningConverter {
    /**
     * Each call returns a new formatter, so no parse state is shared between calls; it reads plain
     * yyyy-MM-dd dates in the default time zone, giving local midnight of that day.
     */
    private SimpleDateFormat getDateFormatter() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    }

    /**
     * Builds one PlanningDayItem per date that has at least one entry involving personIdent.
     * Plannings are bucketed by exact Date value and then by Ident, and each bucket becomes a
     * single entry whose PersonCount is the bucket size. personIdent is dereferenced for every
     * planning, so it must not be null when the list is non-empty. The result follows HashMap
     * iteration, so days and entries come in no fixed order.
     */
    public List<PlanningDayItem> ToOldPlannings(List<Planning> plannings, String personIdent) {
        // Date keys compare by millisecond value, so two plannings on the same day but with
        // different times of day land in separate buckets.
        Map<Date, Map<String, List<Planning>>> dList = new HashMap<>();
        for (Planning p : plannings) {
            if (!dList.containsKey(p.Date))
                dList.put(p.Date, new HashMap<String, List<Planning>>());
            Map<String, List<Planning>> identEntries = dList.get(p.Date);
            if (!identEntries.containsKey(p.Ident))
                identEntries.put(p.Ident, new ArrayList<Planning>());

            identEntries.get(p.Ident).add(p);
        }
        List<PlanningDayItem> r = new ArrayList<>();
        for (Date d : dList.keySet()) {
            PlanningDayItem pdi = new PlanningDayItem();

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(d);
            pdi.Day = calendar;
            pdi.Entries = new ArrayList<>();
            Map<String, List<Planning>> identEntries = dList.get(d);
            for (String ident : identEntries.keySet()) {
                boolean containsCurrentPerson = false;
                List<Planning> planningsOfEntries = identEntries.get(ident);
                PlanningDayEntryItem pdei = null;
                for (Planning planning : planningsOfEntries) {
                    // The first planning of a bucket supplies all displayed fields; the others
                    // only add to the count.
                    if (pdei == null)
                        pdei = ToPlanningDayEntryItem(planning);

                    if (personIdent.equals(planning.PersonIdent))
                        containsCurrentPerson = true;

                    // Example: ident X planned for persons A, B and C on one day, called with
                    // personIdent B, gives one entry with PersonCount 3; called with D it gives no
                    // entry for that day.
                    pdei.PersonCount++;
                }
                if (containsCurrentPerson)
                    pdi.Entries.add(pdei);
            }
            // Days where personIdent takes part in no bucket are left out entirely rather than
            // returned with an empty entry list.
            if (pdi.Entries.size() > 0)
                r.add(pdi);
        }
        return r;
    }

    /**
     * Same grouping as ToOldPlannings, but returns the entries flat without the per-day wrapper. A
     * null personIdent keeps every bucket, so all plannings are summarized; otherwise only buckets
     * containing that person survive.
     */
    public List<PlanningDayEntryItem> ToPlanningDayEntryItems(List<Planning> plannings, String personIdent) {
        Map<Date, Map<String, List<Planning>>> dateToIdentMap = new HashMap<>();
        for (Planning p : plannings) {
            if (!dateToIdentMap.containsKey(p.Date))
                dateToIdentMap.put(p.Date, new HashMap<String, List<Planning>>());
            Map<String, List<Planning>> identEntries = dateToIdentMap.get(p.Date);
            if (!identEntries.containsKey(p.Ident))
                identEntries.put(p.Ident, new ArrayList<Planning>());

            identEntries.get(p.Ident).add(p);
        }

        List<PlanningDayEntryItem> allPlanningDayEntries = new ArrayList<>();
        for (Date date : dateToIdentMap.keySet()) {
            Map<String, List<Planning>> identEntries = dateToIdentMap.get(date);
            for (String ident : identEntries.keySet()) {
                boolean containsCurrentPerson = false;
                List<Planning> planningsOfEntries = identEntries.get(ident);
                PlanningDayEntryItem tempEntry = null;
                for (Planning planning : planningsOfEntries) {
                    if (tempEntry == null)
                        tempEntry = ToPlanningDayEntryItem(planning);

                    if (personIdent == null || personIdent.equals(planning.PersonIdent))
                        containsCurrentPerson = true;

                    tempEntry.PersonCount++;
                }
                if (containsCurrentPerson)
                    allPlanningDayEntries.add(tempEntry);
            }
        }
        return allPlanningDayEntries;
    }

    /**
     * Copies one planning into a display entry. A planning with a Project is typed P and takes its
     * address, coordinates, radius and identifiers from the project. One without a project is
     * typed E, named after its Equipment and given empty address strings and null project fields,
     * so Equipment must be set in that case. PersonCount starts at 0 because the callers increment
     * it once per bucket member, including this first one.
     */
    private PlanningDayEntryItem ToPlanningDayEntryItem(Planning p) {
        PlanningDayEntryItem pdei = new PlanningDayEntryItem();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(p.Date);
        pdei.Ident = p.Ident;
        // Colour choice: with a project, the project's own colour, else the project-type colour,
        // else #11aaff; without a project always #7986cb.
        pdei.Color = p.Project != null ? p.Project.Color != null ? p.Project.Color : p.ProjectTypeColor != null ? p.ProjectTypeColor : "#11aaff" : "#7986cb";
        pdei.Name = p.Project != null ? p.Project.Name : p.Equipment.Name;
        pdei.Text = p.Text;
        pdei.Street = p.Project != null ? p.Project.Street : "";
        pdei.ZipCode = p.Project != null ? p.Project.ZipCode : "";
        pdei.City = p.Project != null ? p.Project.City : "";
        // Coordinates become strings only when present; a missing project, GeoLatLng or coordinate
        // value yields null.
        pdei.GeoLat = p.Project != null && p.Project.GeoLatLng != null && p.Project.GeoLatLng.Latitude != null ? p.Project.GeoLatLng.Latitude.toString() : null;
        pdei.GeoLong = p.Project != null && p.Project.GeoLatLng != null && p.Project.GeoLatLng.Longitude != null ? p.Project.GeoLatLng.Longitude.toString() : null;
        pdei.ProjectRadius = p.Project != null ? p.Project.GeoRadius : null;
        pdei.Datum = calendar;
        // The flags are tested in the order days, hours, time span, so days would win if several
        // were set; none set gives Without.
        pdei.TimeType = p.IsTimeTypeDays ? PlanningDayEntryItem.PlanningTimeType.Days : p.IsTimeTypeHours ? PlanningDayEntryItem.PlanningTimeType.Hours : p.IsTimeTypeTimeSpan ? PlanningDayEntryItem.PlanningTimeType.TimeSpan : PlanningDayEntryItem.PlanningTimeType.Without;
        pdei.Type = p.Project != null ? "P" : "E";
        pdei.TimeStart = p.TimeStart;
        pdei.TimeEnd = p.TimeEnd;
        // TimeValue is always 0.0 here, whatever the planning's own TimeValue holds.
        pdei.TimeValue = 0.0;
        pdei.TypeName = p.Project != null ? p.Project.Type : "";
        pdei.ProjectIdent = p.Project != null ? p.ProjectIdent : null;
        pdei.ProjectName = p.Project != null ? p.Project.Name : null;
        pdei.ProjectId = p.Project != null ? p.Project.Id : null;
        pdei.PersonCount = 0;
        return pdei;
    }

    /**
     * Loads plannings with queries bound to today's date. The person and excludes queries get
     * today's date twice plus personIdent, and the team and conflict queries get today's date
     * twice only. The steps must run in this order: the calendar lookup needs the person idents
     * collected first, and conflicts are applied to the complete combined list.
     */
    public List<Planning> convert(Context context, Map<String, String> PlanningQueries, String personIdent) {
        List<Planning> res = new ArrayList<>();
        SQLiteDatabase db = SQLiteAdapterBase.getInstance(context).getReadableDatabase();

        // Collects the distinct person idents in first-seen order; they drive the working-hour
        // lookup below.
        Cursor c = getCursor(db, PlanningQueries.get("getPersonPlanning"), personIdent);
        List<String> personIdents = new ArrayList<>();
        List<Planning> personPlannings = new ArrayList<>();
        while (c.moveToNext()) {
            Planning planning = getPlanningFromReader(c);
            if (!personIdents.contains(planning.PersonIdent))
                personIdents.add(planning.PersonIdent);
            personPlannings.add(planning);
        }
        c.close();

        Map<String, AZCalendar> calendars = new HashMap<>();
        // With no person plannings the calendar query is skipped, so no ident list has to be built
        // for an empty set.
        if (personIdents.size() > 0) {
            // The query text is concatenated with a quoted ident list such as ('A', 'B'), so the
            // stored getWorkinghourDates SQL must end where that list fits; it runs without bound
            // arguments.
            c = getCursor(db, PlanningQueries.get("getWorkinghourDates") + getAdditionalWhereClause(personIdents));
            while (c.moveToNext()) {
                Date date = null;
                try {
                    // A Datum that fails to parse is logged and then added as null, which matches
                    // no planning day.
                    date = getDateFormatter().parse(SqlUtils.getString(c, "Datum"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                String ArbeitszeitkalenderIdent = SqlUtils.getString(c, "ArbeitszeitkalenderIdent");
                String PersonalIdent = SqlUtils.getString(c, "PersonalIdent");
                if (!calendars.containsKey(PersonalIdent))
                    calendars.put(PersonalIdent, new AZCalendar());

                AZCalendar calendar = calendars.get(PersonalIdent);
                // Each row overwrites CalendarIdent, so the last row read for a person wins, while
                // BlockDates accumulates every row's date.
                calendar.CalendarIdent = ArbeitszeitkalenderIdent;
                calendar.BlockDates.add(date);
            }
            c.close();
        }

        for (int index = 0; index < personPlannings.size(); index++) {
            Planning p = personPlannings.get(index);

            Date from = p.DateFrom;
            Date to = p.DateTo;
            String planningpersonIdent = p.PersonIdent;

            // TimeUnit truncates the day count toward zero, so the loop runs while from is less
            // than one full day past to. With DateFrom and DateTo on the same midnight it yields
            // exactly that one day; a Monday-to-Wednesday range at midnight yields three clones.
            while (TimeUnit.DAYS.convert(to.getTime() - from.getTime(), TimeUnit.MILLISECONDS) >= 0) {
                // A day is kept when the person has no calendar rows at all, or when that exact
                // Date is in BlockDates. A match needs identical milliseconds, so DateFrom must
                // fall on the same local midnight the formatter produces.
                if (!calendars.containsKey(planningpersonIdent) || calendars.get(planningpersonIdent).BlockDates.contains(from)) {
                    Planning cloned = p.clone();
                    cloned.Date = from;
                    res.add(cloned);
                }
                from = addDay(from);
            }
        }

        HashMap<String, List<String>> excludedPersons = new HashMap<>();
        Map<String, List<String>> projectRegionExcludes = new HashMap<>();

        // Builds a map from planning Ident to the ExcludedPerson values listed for it; one
        // planning may collect several.
        c = getCursor(db, PlanningQueries.get("getPersonExcludes"), personIdent);
        while (c.moveToNext()) {
            String key = SqlUtils.getString(c, "ExcludedPerson");
            String value = SqlUtils.getString(c, "Ident");
            if (!excludedPersons.containsKey(value))
                excludedPersons.put(value, new ArrayList<String>());

            excludedPersons.get(value).add(key);
        }
        c.close();

        // Team plannings bypass the calendar filter: every day from DateFrom to DateTo is added,
        // using the same day-count loop as above.
        c = getCursor(db, PlanningQueries.get("getTeamPlanning"), null);
        while (c.moveToNext()) {
            Date from = SqlUtils.getDate(c, "DateFrom");
            Date to = SqlUtils.getDate(c, "DateTo");

            Planning p = getPlanningFromReader(c);

            // The exclusion list is attached to the source planning before the per-day clones are
            // made from it.
            if (excludedPersons.containsKey(p.Ident))
                p.ExcludedPersons = excludedPersons.get(p.Ident);

            while (TimeUnit.DAYS.convert(to.getTime() - from.getTime(), TimeUnit.MILLISECONDS) >= 0) {
                Planning cloned = p.clone();
                cloned.TeamIdent = p.TeamIdent;
                cloned.Date = from;
                res.add(cloned);
                from = addDay(from);
            }
        }
        c.close();

        // Maps a planning Ident to the idents of plannings that take precedence over it.
        Map<String, List<String>> conflicts = new HashMap<>();

        c = getCursor(db, PlanningQueries.get("getConflicts"), null);
        while (c.moveToNext()) {
            String ident = SqlUtils.getString(c, "Ident");
            if (!conflicts.containsKey(ident))
                conflicts.put(ident, new ArrayList<String>());
            conflicts.get(ident).add(SqlUtils.getString(c, "SuperiorPlanning"));
        }
        c.close();

        return applyConflicts(res, conflicts);
    }

    /**
     * Same pipeline as the other convert, but for a range given by the caller. getCursor binds
     * only personIdent when it is non-null and only from and to when it is null, so the range
     * reaches the queries only in the null case; the calendar query still runs unbound.
     */
    public List<Planning> convert(Context context, Map<String, String> PlanningQueries, Date from, Date to, String personIdent) {
        List<Planning> res = new ArrayList<>();
        SQLiteDatabase db = SQLiteAdapterBase.getInstance(context).getReadableDatabase();

        Cursor c = getCursor(db, PlanningQueries.get("getPersonPlanning"), from, to, personIdent);
        List<String> personIdents = new ArrayList<>();
        List<Planning> personPlannings = new ArrayList<>();
        while (c.moveToNext()) {
            Planning planning = getPlanningFromReader(c);
            if (!personIdents.contains(planning.PersonIdent))
                personIdents.add(planning.PersonIdent);
            personPlannings.add(planning);
        }
        c.close();

        Map<String, AZCalendar> calendars = new HashMap<>();
        if (personIdents.size() > 0) {
            c = getCursor(db, PlanningQueries.get("getWorkinghourDates") + getAdditionalWhereClause(personIdents));
            while (c.moveToNext()) {
                Date date = null;
                try {
                    date = getDateFormatter().parse(SqlUtils.getString(c, "Datum"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                String ArbeitszeitkalenderIdent = SqlUtils.getString(c, "ArbeitszeitkalenderIdent");
                String PersonalIdent = SqlUtils.getString(c, "PersonalIdent");
                if (!calendars.containsKey(PersonalIdent))
                    calendars.put(PersonalIdent, new AZCalendar());

                AZCalendar calendar = calendars.get(PersonalIdent);
                calendar.CalendarIdent = ArbeitszeitkalenderIdent;
                calendar.BlockDates.add(date);
            }
            c.close();
        }

        for (int index = 0; index < personPlannings.size(); index++) {
            Planning p = personPlannings.get(index);

            Date pfrom = p.DateFrom;
            Date pto = p.DateTo;
            String planningpersonIdent = p.PersonIdent;

            while (TimeUnit.DAYS.convert(pto.getTime() - pfrom.getTime(), TimeUnit.MILLISECONDS) >= 0) {
                if (!calendars.containsKey(planningpersonIdent) || calendars.get(planningpersonIdent).BlockDates.contains(pfrom)) {
                    Planning cloned = p.clone();
                    cloned.Date = pfrom;
                    res.add(cloned);
                }
                pfrom = addDay(pfrom);
            }
        }

        HashMap<String, List<String>> excludedPersons = new HashMap<>();
        Map<String, List<String>> projectRegionExcludes = new HashMap<>();

        c = getCursor(db, PlanningQueries.get("getPersonExcludes"), from, to, personIdent);
        while (c.moveToNext()) {
            String key = SqlUtils.getString(c, "ExcludedPerson");
            String value = SqlUtils.getString(c, "Ident");
            if (!excludedPersons.containsKey(value))
                excludedPersons.put(value, new ArrayList<String>());

            excludedPersons.get(value).add(key);
        }
        c.close();

        // Unlike the today-based overload, the team and conflict queries here also receive
        // personIdent when it is set.
        c = getCursor(db, PlanningQueries.get("getTeamPlanning"), from, to, personIdent);
        while (c.moveToNext()) {
            Date pfrom = SqlUtils.getDate(c, "DateFrom");
            Date pto = SqlUtils.getDate(c, "DateTo");

            Planning p = getPlanningFromReader(c);

            if (excludedPersons.containsKey(p.Ident))
                p.ExcludedPersons = excludedPersons.get(p.Ident);

            while (TimeUnit.DAYS.convert(pto.getTime() - pfrom.getTime(), TimeUnit.MILLISECONDS) >= 0) {
                Planning cloned = p.clone();
                cloned.TeamIdent = p.TeamIdent;
                cloned.Date = pfrom;
                res.add(cloned);
                pfrom = addDay(pfrom);
            }
        }
        c.close();

        Map<String, List<String>> conflicts = new HashMap<>();

        c = getCursor(db, PlanningQueries.get("getConflicts"), from, to, personIdent);
        while (c.moveToNext()) {
            String ident = SqlUtils.getString(c, "Ident");
            if (!conflicts.containsKey(ident))
                conflicts.put(ident, new ArrayList<String>());
            conflicts.get(ident).add(SqlUtils.getString(c, "SuperiorPlanning"));
        }
        c.close();

        return applyConflicts(res, conflicts);
    }

    /**
     * Removes each planning that has a superior planning on the same Date sharing its non-null
     * PersonIdent or non-null TeamIdent; input order is kept. Example: if B is superior to A, A is
     * planned for person P on Monday and Tuesday, and B only on Monday, then A's Monday clone is
     * dropped and its Tuesday clone stays. Superior plannings remain unless they have superiors of
     * their own.
     */
    private List<Planning> applyConflicts(List<Planning> res, Map<String, List<String>> conflicts) {
        List<Planning> moddedRes = new ArrayList<>();
        // Index from Ident to every position holding a per-day clone of that planning, so all days
        // of a superior can be checked without scanning the whole list.
        Map<String, List<Integer>> resJoiner = new HashMap<>();

        for (int index = 0; index < res.size(); index++) {
            Planning p = res.get(index);
            if (!resJoiner.containsKey(p.Ident))
                resJoiner.put(p.Ident, new ArrayList<Integer>());

            resJoiner.get(p.Ident).add(index);
        }

        for (Planning p : res) {
            boolean isInConflict = false;
            if (conflicts.containsKey(p.Ident)) {
                for (String superiorPlanning : conflicts.get(p.Ident)) {
                    if (isInConflict)
                        break;

                    // A superior that does not appear in the results cannot cause a conflict.
                    if (!resJoiner.containsKey(superiorPlanning))
                        continue;

                    for (Integer index : resJoiner.get(superiorPlanning)) {
                        Planning resNew = res.get(index);
                        if (resNew == null)
                            continue;

                        // Matches are looked up in the original list rather than moddedRes, so a
                        // superior that is itself removed still suppresses this planning.
                        if (p.Date.equals(resNew.Date))
                            if ((p.PersonIdent != null && p.PersonIdent.equals(resNew.PersonIdent)) || p.TeamIdent != null && p.TeamIdent.equals(resNew.TeamIdent)) {
                                isInConflict = true;
                                break;
                            }
                    }
                }
            }

            if (!isInConflict)
                moddedRes.add(p);
        }
        return moddedRes;
    }

    /**
     * Adds one calendar day in the default time zone; across a daylight-saving change this keeps
     * the time of day instead of adding exactly 24 hours.
     */
    private Date addDay(Date d) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * Binds personIdent alone when it is non-null, otherwise the from and to dates formatted by
     * SQLiteAdapterBase. Each query text must therefore expect one or two arguments, to match the
     * case it is called in.
     */
    private Cursor getCursor(SQLiteDatabase db, String query, Date from, Date to, String PersonIdent) {
        if (PersonIdent != null)
            return db.rawQuery(query, new String[]{PersonIdent});
        else
            return db.rawQuery(query, new String[]{SQLiteAdapterBase.getDateFormatter().format(from), SQLiteAdapterBase.getDateFormatter().format(to)});
    }

    /**
     * Binds today's date twice and, if given, the personIdent as query arguments.
     */
    private Cursor getCursor(SQLiteDatabase db, String query, String personIdent) {
        // The two dates come from separate new Date() calls and always fill the first
        // placeholders, with personIdent as the third argument.
        return db.rawQuery(query, personIdent == null ? new String[]{SQLiteAdapterBase.getDateFormatter().format(new Date()), SQLiteAdapterBase.getDateFormatter().format(new Date())} : new String[]{SQLiteAdapterBase.getDateFormatter().format(new Date()), SQLiteAdapterBase.getDateFormatter().format(new Date()), personIdent});
    }

    /**
     * Runs the query without arguments.
     */
    private Cursor getCursor(SQLiteDatabase db, String query) {
        return db.rawQuery(query, null);
    }

    /**
     * Returns a parenthesised, comma-separated list of quoted literals; for A and O'B it yields
     * ('A', 'O''B').
     */
    private String getAdditionalWhereClause(List<String> personIdents) {
        // Escape single quotes so the idents stay inside their SQL string literals
        List<String> escapedIdents = new ArrayList<>();
        for (String ident : personIdents)
            escapedIdents.add(ident == null ? null : ident.replace("'", "''"));
        return "('" + TextUtils.join("', '", escapedIdents) + "')";
    }

    /**
     * Maps one cursor row to a Planning and leaves Date unset; the convert methods fill it in per
     * day. Each time-type flag compares TimeType with one PlanningTimeType value, so an unknown or
     * null type leaves all three false.
     */
    private Planning getPlanningFromReader(Cursor c) {
        String type = SqlUtils.getString(c, "TimeType");
        Planning p = new Planning();
        p.Ident = SqlUtils.getString(c, "Ident");
        p.DateFrom = SqlUtils.getDate(c, "DateFrom");
        p.DateTo = SqlUtils.getDate(c, "DateTo");
        p.IsTimeTypeTimeSpan = PlanningTimeType.TIME_SPAN.equals(type);
        p.IsTimeTypeHours = PlanningTimeType.HOURS.equals(type);
        p.IsTimeTypeDays = PlanningTimeType.DAYS.equals(type);
        p.TimeStart = SqlUtils.getDate(c, "TimeStart");
        p.TimeEnd = SqlUtils.getDate(c, "TimeEnd");
        p.TimeValue = SqlUtils.getFloat(c, "Minutes");
        p.Text = SqlUtils.getString(c, "Note");
        p.PersonIdent = SqlUtils.getString(c, "MitarbeiterIdent");
        p.ProjectIdent = SqlUtils.getString(c, "projectIdent");
        p.ProjectRegionIdent = SqlUtils.getString(c, "projectRegionIdent");
        p.TeamIdent = SqlUtils.getString(c, "TeamIdent");
        // Project and Person are null when their ident column is null, while Equipment is always
        // created, possibly with all fields null.
        p.Project = getPlanningProjectFromReader(c);
        p.Equipment = getPlanningEquipmentFromReader(c);
        p.Person = getPlanningPersonFromReader(c);
        p.ProjectType = SqlUtils.getString(c, "projectType");
        p.ProjectTypeColor = SqlUtils.getString(c, "projectTypeColor");
        return p;
    }

    /**
     * Returns null when the row has no projectIdent; ToPlanningDayEntryItem then treats the
     * planning as type E.
     */
    private Project getPlanningProjectFromReader(final Cursor cur) {
        String ident = SqlUtils.getString(cur, "projectIdent");
        if (ident == null) return null;

        Project project = new Project();
        project.Ident = ident;
        project.Id = SqlUtils.getString(cur, "projectID");
        project.Name = SqlUtils.getString(cur, "projectName");
        project.Color = SqlUtils.getString(cur, "projectColor");
        project.Street = SqlUtils.getString(cur, "projectStreet");
        project.ZipCode = SqlUtils.getString(cur, "projectZipCode");
        project.City = SqlUtils.getString(cur, "projectCity");
        project.Information = SqlUtils.getString(cur, "projectInformation");
        // An anonymous GeoLatLng subclass whose initializer block reads the coordinates, which is
        // why the cursor parameter is final; both coordinates are read as long values.
        project.GeoLatLng = new GeoLatLng() {
            {
                Latitude = SqlUtils.getLong(cur, "projectLat");
                Longitude = SqlUtils.getLong(cur, "projectLong");
            }
        };
        project.GeoRadius = SqlUtils.getDouble(cur, "projectRadius");
        project.Type = SqlUtils.getString(cur, "projectType");
        project.TypeColor = SqlUtils.getString(cur, "projectTypeColor");
        return project;
    }

    private Equipment getPlanningEquipmentFromReader(Cursor c) {
        Equipment e = new Equipment();
        e.Ident = SqlUtils.getString(c, "equipmentIdent");
        e.Id = SqlUtils.getString(c, "equipmentID");
        e.Name = SqlUtils.getString(c, "equipmentName");
        return e;
    }

    /**
     * Reads the person's name and ID only when MitarbeiterIdent is present, the same column that
     * fills Planning.PersonIdent.
     */
    private Person getPlanningPersonFromReader(Cursor c) {
        String ident = SqlUtils.getString(c, "MitarbeiterIdent");
        if (ident == null) return null;

        Person p = new Person();
        p.Ident = ident;
        p.Firstname = SqlUtils.getString(c, "personFirstName");
        p.Lastname = SqlUtils.getString(c, "personLastName");
        p.Id = SqlUtils.getString(c, "personID");
        return p;
    }
}
