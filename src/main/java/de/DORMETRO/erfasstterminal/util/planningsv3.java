/*
 * Loads person, equipment and team plannings from the local database and turns them into planning
 * lists or day entry items. Fixed SQL fragments end in an open WHERE clause; one of the
 * getPlanningSql helpers completes each fragment with a date-range, planning-ident or person
 * filter. Each public method puts the completed queries into a map under fixed keys and passes it,
 * with the filter values, to newPlanningConverter.convert. getItemizedPlannings then expands each
 * team planning into one copy per non-excluded team member, using team and person data loaded
 * through MasterDao. Public methods that return day entries finally pass that list to
 * ToPlanningDayEntryItems.
 */
package de.DORMETRO.erfasstterminal.util;

import android.content.Context;

import de.DORMETRO.erfasstterminal.data.PlanningDayEntryItem;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.util.Plannings.Person;
import de.DORMETRO.erfasstterminal.util.Plannings.Planning;
import de.DORMETRO.erfasstterminal.util.Plannings.TeamPerson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class planningsv3 {

    private SQLiteAdapterBase adapter;
    /**
     * Handed to every newPlanningConverter.convert call and to the MasterDao created in
     * getItemizedPlannings.
     */
    private Context context;

    /**
     * Yields one row per planning and planned person. The inner joins drop plannings that have no
     * planned person. The left join to the excluded persons, together with the IS NULL test, keeps
     * a person only if the same planning does not also exclude them. Project, equipment and
     * project type are left-joined, so their columns are NULL when the planning has none. The text
     * ends in "AND ", so a condition must always be appended before it is valid SQL.
     */
    private final String getPersonPlanningsInDateRangeSql = ""
                                                            + " SELECT p.Ident, "
                                                            + "       p.DateFrom, "
                                                            + "       p.DateTo, "
                                                            + "       p.TimeType, "
                                                            + "       p.TimeStart, "
                                                            + "       p.TimeEnd, "
                                                            + "       p.Minutes, "
                                                            + "       p.Note, "
                                                            + "       b.Ident AS projectIdent, "
                                                            + "       b.ID AS projectID, "
                                                            + "       b.Name AS projectName, "
                                                            + "       b.Farbe AS projectColor, "
                                                            + "       b.Strasse AS projectStreet, "
                                                            + "       b.PLZ AS projectZipCode, "
                                                            + "       b.Ort AS projectCity, "
                                                            + "       b.GeoLat AS projectLat, "
                                                            + "       b.GeoLong AS projectLong, "
                                                            + "       b.GeoRadius AS projectRadius, "
                                                            + "       b.Betreff AS projectInformation, "
                                                            + "       b.RegionIdent AS projectRegionIdent, "
                                                            + "       e.Ident AS equipmentIdent, "
                                                            + "       e.ID AS equipmentID, "
                                                            + "       e.Name AS equipmentName, "
                                                            + "       k.Name AS projectType, "
                                                            + "       k.Color AS projectTypeColor, "
                                                            + "       person.Ident AS MitarbeiterIdent, "
                                                            + "       person.ID AS personID, "
                                                            + "       person.Vorname AS personFirstName, "
                                                            + "       person.Nachname AS personLastName "
                                                            + "FROM PL_Plannings AS p "
                                                            + "LEFT JOIN ST_Baustellen AS b ON b.Ident = p.ProjectIdent "
                                                            + "LEFT JOIN ST_Geraete AS e ON e.Ident = p.EquipmentIdent "
                                                            + "LEFT JOIN ST_BaustellenTypen AS k ON k.Ident = b.ProjectTypeIdent "
                                                            + "INNER JOIN PL_PlanningPersons AS pp ON pp.PlanningIdent = p.Ident "
                                                            + "LEFT JOIN PL_PlanningExcludedPersons AS pep ON pep.PlanningIdent = p.Ident AND pep.ExcludedPerson = pp.PlannedPersonIdent "
                                                            + "INNER JOIN ST_Personal AS person ON person.Ident = pp.PlannedPersonIdent "
                                                            + "WHERE pep.PlanningIdent IS NULL AND ";

    /**
     * Equipment counterpart of the person query: one row per planned equipment item, minus
     * equipment excluded on the same planning. The equipment columns come from the planned
     * equipment, not from p.EquipmentIdent. The text also ends in "AND " and needs an appended
     * condition.
     */
    private final String getEquipmentPlanningsInDateRangeSql = ""
                                                               + " SELECT p.Ident, "
                                                               + "       p.DateFrom, "
                                                               + "       p.DateTo, "
                                                               + "       p.TimeType, "
                                                               + "       p.TimeStart, "
                                                               + "       p.TimeEnd, "
                                                               + "       p.Minutes, "
                                                               + "       p.Note, "
                                                               + "       b.Ident AS projectIdent, "
                                                               + "       b.ID AS projectID, "
                                                               + "       b.Name AS projectName, "
                                                               + "       b.Farbe AS projectColor, "
                                                               + "       b.Strasse AS projectStreet, "
                                                               + "       b.PLZ AS projectZipCode, "
                                                               + "       b.Ort AS projectCity, "
                                                               + "       b.GeoLat AS projectLat, "
                                                               + "       b.GeoLong AS projectLong, "
                                                               + "       b.GeoRadius AS projectRadius, "
                                                               + "       b.Betreff AS projectInformation, "
                                                               + "       b.RegionIdent AS projectRegionIdent, "
                                                               + "       k.Name AS projectType, "
                                                               + "       k.Color AS projectTypeColor, "
                                                               + "       equipment.Ident AS equipmentIdent, "
                                                               + "       equipment.ID AS equipmentID, "
                                                               + "       equipment.Name AS equipmentName "
                                                               + "FROM PL_Plannings AS p "
                                                               + "LEFT JOIN ST_Baustellen AS b ON b.Ident = p.ProjectIdent "
                                                               + "LEFT JOIN ST_BaustellenTypen AS k ON k.Ident = b.ProjectTypeIdent "
                                                               + "INNER JOIN PL_PlanningEquipment AS pe ON pe.PlanningIdent = p.Ident "
                                                               + "LEFT JOIN PL_PlanningExcludedEquipment AS pee ON pee.PlanningIdent = p.Ident AND pee.ExcludedEquipment = pe.PlannedEquipmentIdent "
                                                               + "INNER JOIN ST_Geraete AS equipment ON equipment.Ident = pe.PlannedEquipmentIdent "
                                                               + "WHERE pee.PlanningIdent IS NULL AND ";

    /**
     * Yields one row per planning and planned team, carrying only the team ident and no person
     * columns. Team exclusions are not applied here; the two exclude queries below fetch them
     * separately. The text ends in a bare "WHERE ", so the appended condition must not start with
     * AND.
     */
    private final String getTeamPlanningsInDateRangeSql = ""
                                                          + " SELECT p.Ident, "
                                                          + "       p.DateFrom, "
                                                          + "       p.DateTo, "
                                                          + "       p.TimeType, "
                                                          + "       p.TimeStart, "
                                                          + "       p.TimeEnd, "
                                                          + "       p.Minutes, "
                                                          + "       p.Note, "
                                                          + "       b.Ident AS projectIdent, "
                                                          + "       b.ID AS projectID, "
                                                          + "       b.Name AS projectName, "
                                                          + "       b.Farbe AS projectColor, "
                                                          + "       b.Strasse AS projectStreet, "
                                                          + "       b.PLZ AS projectZipCode, "
                                                          + "       b.Ort AS projectCity, "
                                                          + "       b.GeoLat AS projectLat, "
                                                          + "       b.GeoLong AS projectLong, "
                                                          + "       b.GeoRadius AS projectRadius, "
                                                          + "       b.Betreff AS projectInformation, "
                                                          + "       b.RegionIdent AS projectRegionIdent, "
                                                          + "       e.Ident AS equipmentIdent, "
                                                          + "       e.ID AS equipmentID, "
                                                          + "       e.Name AS equipmentName, "
                                                          + "       k.Name AS projectType, "
                                                          + "       k.Color AS projectTypeColor, "
                                                          + "       pt.PlannedTeamIdent AS TeamIdent "
                                                          + "FROM PL_Plannings AS p "
                                                          + "LEFT JOIN ST_Baustellen AS b ON b.Ident = p.ProjectIdent "
                                                          + "LEFT JOIN ST_Geraete AS e ON e.Ident = p.EquipmentIdent "
                                                          + "LEFT JOIN ST_BaustellenTypen AS k ON k.Ident = b.ProjectTypeIdent "
                                                          + "INNER JOIN PL_PlanningTeams AS pt ON pt.PlanningIdent = p.Ident "
                                                          + "WHERE ";

    /**
     * Lists persons excluded from plannings that have at least one team. Because of the inner join
     * on PL_PlanningTeams, a planning with two teams returns each exclusion twice.
     */
    private final String getTeamPlanningPersonExcludesInDateRangeSql = ""
                                                                       + " SELECT ep.ExcludedPerson, "
                                                                       + "       p.Ident "
                                                                       + "FROM PL_Plannings AS p "
                                                                       + "INNER JOIN PL_PlanningTeams AS pt ON pt.PlanningIdent = p.Ident "
                                                                       + "INNER JOIN PL_PlanningExcludedPersons AS ep ON ep.PlanningIdent = p.Ident "
                                                                       + "WHERE ";

    /**
     * Same shape as the person exclude query, for excluded equipment, including the duplicate rows
     * per team.
     */
    private final String getTeamPlanningEquipmentExcludesInDateRangeSql = ""
                                                                          + " SELECT ee.ExcludedEquipment, "
                                                                          + "       p.Ident "
                                                                          + "FROM PL_Plannings AS p "
                                                                          + "INNER JOIN PL_PlanningTeams AS pt ON pt.PlanningIdent = p.Ident "
                                                                          + "INNER JOIN PL_PlanningExcludedEquipment AS ee ON ee.PlanningIdent = p.Ident "
                                                                          + "WHERE ";

    /**
     * Pairs each planning with the SuperiorPlanning recorded for it in PL_PlanningConflicts. A
     * planning with no conflict row returns nothing.
     */
    private final String getPlanningConflictsForPlannings = ""
                                                            + " SELECT pc.SuperiorPlanning, "
                                                            + "       p.Ident "
                                                            + "FROM PL_Plannings AS p "
                                                            + "INNER JOIN PL_PlanningConflicts AS pc ON pc.PlanningIdent = p.Ident "
                                                            + "WHERE ";

    /**
     * Returns calendar dates from the working-time calendars assigned to persons, only for
     * calendars whose Jahr equals the current local year. That WHERE test also drops persons whose
     * calendar row is missing, despite the LEFT JOIN. A calendar with no PL_AZPlan rows yields a
     * single row with a NULL Datum. The text ends in "IN " and is passed on unchanged, so its
     * consumer must append a parenthesised list of person idents.
     */
    private final String getAzKalenderBlocksForPersons = ""
                                                         + " SELECT kd.Datum, "
                                                         + "       kp.ArbeitszeitkalenderIdent, "
                                                         + "       kp.PersonalIdent "
                                                         + "FROM ST_PersonalArbeitszeitkalender AS kp "
                                                         + "LEFT JOIN PL_AZPlan AS kd ON kd.KalenderIdent = kp.ArbeitszeitkalenderIdent "
                                                         + "LEFT JOIN PL_AZKalender AS ka ON kp.ArbeitszeitkalenderIdent = ka.Ident "
                                                         + "WHERE ka.Jahr = strftime('%Y', date('now', 'localtime')) "
                                                         + " AND kp.PersonalIdent IN ";

    public planningsv3(final Context pContext) {
        this.adapter = SQLiteAdapterBase.getInstance(pContext);
        this.context = pContext;
    }

    /**
     * Selects plannings that overlap the requested range. It binds two values: the range start
     * first, then the range end. Example: a planning from the 3rd to the 5th with a range from the
     * 5th to the 10th passes, because 5 >= 5 and 3 <= 10.
     */
    private String getPlanningSqlByDateRange(final String pPartialPlanningSql) {
        return pPartialPlanningSql + " p.DateTo >= ? AND p.DateFrom <= ?";
    }

    /**
     * Binds a single value, the planning ident, so the query returns at most the rows of that one
     * planning.
     */
    private String getPlanningSqlByPlanningIdent(final String pPartialPlanningSql) {
        return pPartialPlanningSql + " p.Ident = ?";
    }

    /**
     * The column name is inserted into the SQL as given. With a column the query takes three bound
     * values (range start, range end, ident); with null it takes only the two dates.
     */
    private String getPlanningSqlByPersonIdent(final String pPartialPlanningSql, final String pPersonSql) {
        return pPartialPlanningSql + " p.DateTo >= ? AND p.DateFrom <= ? " + (pPersonSql == null ? "" : " AND " + pPersonSql + " = ?");
    }

    /**
     * Keeps only entries whose Type is exactly "P", in their original order. Entries of other
     * types are dropped.
     */
    public List<PlanningDayEntryItem> getTodaysProjectList(final String pPersonIdent) {
        List<PlanningDayEntryItem> tDayEntryList = getTodaysPlanningsByPersonIdent(pPersonIdent);
        List<PlanningDayEntryItem> tProjectEntryList = new ArrayList<>();
        for (PlanningDayEntryItem tEntry : tDayEntryList) {
            if (tEntry.Type.equals("P")) {
                tProjectEntryList.add(tEntry);
            }
        }
        return tProjectEntryList;
    }

    /**
     * Unlike the other two loaders, this map has no equipment planning or equipment exclude query.
     * Only the person ident is given to convert, yet every query here except getWorkinghourDates
     * has two date placeholders that convert must bind.
     */
    public List<PlanningDayEntryItem> getTodaysPlanningsByPersonIdent(final String pPersonIdent) {
        newPlanningConverter tPlanningConverter = new newPlanningConverter();
        // The double-brace initialiser creates an anonymous HashMap subclass. It can call the
        // private helpers because it holds a reference to this planningsv3 instance.
        List<Planning>       tPlanningList      = getItemizedPlannings(tPlanningConverter.convert(
                this.context, new HashMap<String, String>() {{

            put("getPersonPlanning", getPlanningSqlByPersonIdent(getPersonPlanningsInDateRangeSql, "pp.PlannedPersonIdent"));
            // Passing null leaves team plannings filtered only by date. getItemizedPlannings later
            // expands them to every team member, not just pPersonIdent.
            put("getTeamPlanning", getPlanningSqlByPersonIdent(getTeamPlanningsInDateRangeSql, null));

            // Only exclusions that name this person are fetched.
            put("getPersonExcludes", getPlanningSqlByPersonIdent(getTeamPlanningPersonExcludesInDateRangeSql, "ep.ExcludedPerson"));
            // Conflicts are filtered only by the date range, not by person.
            put("getConflicts", getPlanningSqlByPersonIdent(getPlanningConflictsForPlannings, null));
            put("getWorkinghourDates", getAzKalenderBlocksForPersons);
        }}, pPersonIdent));

        return tPlanningConverter.ToPlanningDayEntryItems(tPlanningList, pPersonIdent);
    }

    /**
     * Loads every person, equipment and team planning overlapping pFrom..pTo, passing null as the
     * ident to convert. pPersonIdent is used only in the final conversion to day entries.
     */
    public List<PlanningDayEntryItem> getList(final String pPersonIdent, Date pFrom, Date pTo) {

        newPlanningConverter tPlanningConverter = new newPlanningConverter();
        List<Planning>       tPlanningList      = getItemizedPlannings(tPlanningConverter.convert(
                this.context, new HashMap<String, String>() {{

            put("getPersonPlanning", getPlanningSqlByDateRange(getPersonPlanningsInDateRangeSql));
            put("getEquipmentPlanning", getPlanningSqlByDateRange(getEquipmentPlanningsInDateRangeSql));
            put("getTeamPlanning", getPlanningSqlByDateRange(getTeamPlanningsInDateRangeSql));

            put("getPersonExcludes", getPlanningSqlByDateRange(getTeamPlanningPersonExcludesInDateRangeSql));
            put("getEquipmentExcludes", getPlanningSqlByDateRange(getTeamPlanningEquipmentExcludesInDateRangeSql));
            put("getConflicts", getPlanningSqlByDateRange(getPlanningConflictsForPlannings));

            put("getWorkinghourDates", getAzKalenderBlocksForPersons);
        }}, pFrom, pTo, null));

        return tPlanningConverter.ToPlanningDayEntryItems(tPlanningList, pPersonIdent);
    }

    /**
     * Every query is narrowed to the single planning ident, and null dates are passed. The result
     * is a list because a team planning expands to one entry per member.
     */
    public List<Planning> getPlanning(String planningIdent) {
        newPlanningConverter tPlanningConverter = new newPlanningConverter();
        return getItemizedPlannings(tPlanningConverter.convert(
                this.context, new HashMap<String, String>() {{

            put("getPersonPlanning", getPlanningSqlByPlanningIdent(getPersonPlanningsInDateRangeSql));
            put("getEquipmentPlanning", getPlanningSqlByPlanningIdent(getEquipmentPlanningsInDateRangeSql));
            put("getTeamPlanning", getPlanningSqlByPlanningIdent(getTeamPlanningsInDateRangeSql));

            put("getPersonExcludes", getPlanningSqlByPlanningIdent(getTeamPlanningPersonExcludesInDateRangeSql));
            put("getEquipmentExcludes", getPlanningSqlByPlanningIdent(getTeamPlanningEquipmentExcludesInDateRangeSql));
            put("getConflicts", getPlanningSqlByPlanningIdent(getPlanningConflictsForPlannings));

            put("getWorkinghourDates", getAzKalenderBlocksForPersons);
        }}, null, null, planningIdent));
    }


    /**
     * TEAM SUPPORT
     */

    private List<Planning> getItemizedPlannings(List<Planning> pPlannings) {
        // Collects the team idents first, so team members and their persons load in two batched
        // lookups rather than one per planning. The list keeps duplicates when several plannings
        // share a team.
        List<String> tTeamIdents = getTeamIdentList(pPlannings);
        MasterDao tDao = new MasterDao(this.context);
        List<TeamPerson> tTeamPersons = tDao.findTeamPersonsByTeamIdent(tTeamIdents);
        // The person lookup covers members of every team involved, before any exclusion is
        // applied.
        List<Person>     tPersons     = tDao.findPersonsByIdents(getPersonIdents(tTeamPersons));

        List<Planning> tPlannings = new ArrayList<>();
        // Non-team plannings are copied through unchanged and keep their position. Each team
        // planning is replaced by its member copies, in tTeamPersons order. A team with no members
        // left after exclusions removes that planning from the result. Example: team T has A, B
        // and C, and the planning excludes B, so two copies appear, one for A and one for C.
        for (int i = 0; i < pPlannings.size(); i++) {
            Planning tPlanning = pPlannings.get(i);
            if (tPlanning.TeamIdent != null) {
                List<String> tPersonIdents = getPersonIdents(tTeamPersons, tPlanning);
                for (int j = 0; j < tPersonIdents.size(); j++) {
                    // A copy per member lets each entry carry its own PersonIdent and Person,
                    // while the shared fields come from the team planning.
                    Planning tClone = tPlanning.clone();
                    tClone.PersonIdent = tPersonIdents.get(j);
                    // Person is null when that ident was not found by findPersonsByIdents.
                    tClone.Person = getPerson(tPersons, tPersonIdents.get(j));
                    tPlannings.add(tClone);
                }
            } else {
                tPlannings.add(tPlanning);
            }
        }
        return tPlannings;
    }

    /**
     * Linear search that returns the first person whose Ident matches, or null when none does.
     * Each listed person must have a non-null Ident.
     */
    private Person getPerson(List<Person> pPersons, String pPersonIdent) {
        for (Person tPerson : pPersons) {
            if (tPerson.Ident.equals(pPersonIdent))
                return tPerson;
        }
        return null;
    }

    /**
     * Requires pPlanning.TeamIdent to be non-null, which the only caller checks. If tTeamPersons
     * holds the same membership twice, the person is returned twice and so gets two copies.
     */
    private List<String> getPersonIdents(List<TeamPerson> pTeamPersons, Planning pPlanning) {
        List<String> persons = new ArrayList<>();
        for (TeamPerson tTeamPerson : pTeamPersons) {
            if (pPlanning.TeamIdent.equals(tTeamPerson.TeamIdent)) {
                if (!isExcludedPerson(pPlanning.ExcludedPersons, tTeamPerson.PersonIdent))
                    persons.add(tTeamPerson.PersonIdent);
            }
        }
        return persons;
    }

    /**
     * A null exclusion list counts as no one being excluded.
     */
    private boolean isExcludedPerson(List<String> pExcludedPersons, String pPersonIdent) {
        return (pExcludedPersons != null && pExcludedPersons.contains(pPersonIdent));
    }

    /**
     * Returns every member ident with no exclusion check. A person in two teams appears twice.
     */
    private List<String> getPersonIdents(List<TeamPerson> pTeamPersons) {
        List<String> persons = new ArrayList<>();
        for (TeamPerson tTeamPerson : pTeamPersons) {
            persons.add(tTeamPerson.PersonIdent);
        }
        return persons;
    }

    /**
     * Returns an empty list when no planning has a team, and keeps one entry per team planning
     * even if team idents repeat.
     */
    private List<String> getTeamIdentList(List<Planning> pPlannings) {
        List<String> tTeamIdents = new ArrayList<>();
        for (Planning tPlanning : pPlannings) {
            if (tPlanning.TeamIdent != null)
                tTeamIdents.add(tPlanning.TeamIdent);
        }
        return tTeamIdents;
    }

}
