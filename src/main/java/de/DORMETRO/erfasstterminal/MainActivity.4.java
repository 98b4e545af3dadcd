package de.DORMETRO.erfasstterminal;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.DORMETRO.erfasstterminal.data.AZKalender;
import de.DORMETRO.erfasstterminal.data.Arbeitszeit;
import de.DORMETRO.erfasstterminal.data.BaustellenErfassung;
import de.DORMETRO.erfasstterminal.data.MitarbeiterStatus;
import de.DORMETRO.erfasstterminal.data.Personalzeit;
import de.DORMETRO.erfasstterminal.data.PlanningDayEntryItem;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapter;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.util.AllocatedTimeHelper;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.DORMETRO.erfasstterminal.util.DateUtil;
import de.DORMETRO.erfasstterminal.util.Loading;
import de.DORMETRO.erfasstterminal.util.NetworkStateReceiver;
import de.DORMETRO.erfasstterminal.util.PersonManager;
import de.DORMETRO.erfasstterminal.util.Time;
import de.DORMETRO.erfasstterminal.util.Timespan;
import de.DORMETRO.erfasstterminal.util.VersionControl;
import de.DORMETRO.erfasstterminal.util.planningsv3;
import de.eins.zwei.drei.erfasst.terminal.R;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;

/*************************************************
 Mainactivity of the timereg App. Used for timerecording
 *************************************************/
public class MainActivity extends BaseActivity implements NetworkStateReceiver.NetworkStateReceiverListener {

    private Timer t = new Timer();
    private String currentBaustelle;
    private Location currentProjectLocation; //location of the currently selected project
    private Location lastProjectLocation;
    private String currentActualBaustelle = null;
    private String currentActualTaetigkeit = null;
    private String currentActualBaubereich = null;
    private String currentActualBauteil = null;
    private Loading l;
    private View llCheckIn;
    private planningsv3 planningsv3;

    /**
     * Checks if the timepoint and the two times of a personalzeit intersect.
     * @param t the period of the Personalzeit
     * @param zeitpunkt The current date time
     * @return True if the period intersects with the time point, false otherwise
     */
    private boolean zeitpunktInBlock(Personalzeit t, Date zeitpunkt) {
        Time b = new Time(t.Beginn);
        Time e = new Time(t.Ende);
        Timespan timespan = new Timespan(b, e);
        // Only hour and minute of zeitpunkt are compared. The date and the seconds are ignored.
        Time end = new Time(zeitpunkt.getHours(), zeitpunkt.getMinutes());
        return timespan.intersects(end);
    }

    /**
     * Returns the blocks for the current timeregistration
     * @param bl The blocks of the hourmodel
     * @param personalIdent The ident of the person
     * @param zeitpunkt The currently set time
     * @param equalDistribution Passed on to the AllocatedTimeHelper
     * @return The blocks to be used for the currently started timeregistration
     */
    private AZKalender.Block[] getRelevantBloecke(AZKalender.Block[] bl, String personalIdent, Date zeitpunkt, boolean equalDistribution) {
        // This changes the caller's Date as well. With seconds at zero, the clones below differ
        // from it only in hour and minute, so a time of 10:30:45 counts as 10:30.
        zeitpunkt.setSeconds(0);
        //Only blocks that have not ended yet at the given time are kept; the first kept block starts at that time
        List<AZKalender.Block> blocks = new ArrayList<>();
        Date beginDate = (Date) zeitpunkt.clone();
        Date endDate = (Date) zeitpunkt.clone();
        // The copy has to be taken before the loop, because the loop overwrites Beginn on the
        // first kept block of the caller's array. The helper below gets these untouched originals
        // alongside the trimmed blocks.
        AZKalender.Block[] origBloecke = CopyBloecke(bl);

        for (AZKalender.Block block : bl) {
            beginDate.setHours(block.Beginn.getHour());
            beginDate.setMinutes(block.Beginn.getMinutes());
            endDate.setHours(block.Ende.getHour());
            endDate.setMinutes(block.Ende.getMinutes());

            // Both tests together amount to "zeitpunkt is at or before the begin, or before the
            // end". Example: at 10:30 with blocks 08:00-12:00 and 13:00-17:00, both blocks are
            // kept and the first one becomes 10:30-12:00. A block ending exactly at 10:30 is
            // dropped.
            if (zeitpunkt.compareTo(beginDate) <= 0 || (zeitpunkt.compareTo(beginDate) > 0 && zeitpunkt.compareTo(endDate) < 0)) {
                if (blocks.size() == 0) {
                    // Only the first kept block is moved to start at zeitpunkt. Later blocks keep
                    // their planned begin.
                    block.Beginn = new Time(zeitpunkt);
                }
                blocks.add(block);
            } else if (block.Folgetag && VersionControl.isCorrectVersion(CustomSettings.getWebserviceVersion(getContext()), new int[]{3, 0, 8})) { //Folgetage can change over 24 o'clock (e.g. Day 1 9:00pm - Day 2 5:00am)
                if (blocks.size() == 0) {
                    block.Beginn = new Time(zeitpunkt);
                }
                blocks.add(block);
            }
        }

        AZKalender.Block[] bloecke = blocks.toArray(new AZKalender.Block[blocks.size()]);
        //Get already existing times and allocate them onto the blocks
        AllocatedTimeHelper helper = new AllocatedTimeHelper(equalDistribution, origBloecke);
        return helper.Process(GetExistingTimes(personalIdent), bloecke);
    }

    /**
     * Clones each of the blocks
     * @param arr The blocks to be cloned
     * @return The cloned blocks
     */
    public AZKalender.Block[] CopyBloecke(AZKalender.Block[] arr) {
        // Each Block is copied by its own clone(), so changes to a copy's Beginn don't reach the
        // source. An empty array gives an empty copy.
        AZKalender.Block[] retVal = new AZKalender.Block[arr.length];

        for (int i = 0; i < arr.length; ++i) {
            retVal[i] = arr[i].clone();
        }

        return retVal;
    }

    /**
     * Returns the already set times for the blocks query
     * @param personalIdent The ident of the person
     * @return The already set times for the blocks query
     */
    private AZKalender.Block[] GetExistingTimes(String personalIdent) {
        // Only begin and end of the recorded entries are carried over. The other block fields stay
        // at their defaults.
        Arbeitszeit[] data = SQLiteAdapter.getDailyOverview(SQLiteAdapterBase.getInstance(getContext()), personalIdent, getContext());
        AZKalender.Block[] alreadySetBlocks = new AZKalender.Block[data.length];

        for (int i = 0; i < data.length; ++i) {
            alreadySetBlocks[i] = new AZKalender.Block();
            alreadySetBlocks[i].Beginn = data[i].getBeginnTime();
            alreadySetBlocks[i].Ende = data[i].getEndeTime();
        }

        return alreadySetBlocks;
    }

    /**
     * Sets the default Baustelleninfo, if the user is not allocated to any project.
     * @param personalIdent The ident of the person
     * @param zeitpunkt The Datetime for which ProjectDay should be selected
     * @return true if setting was successful, false if one of the buttons could not be set.
     */
    private boolean setDefaultBaustelleInfo(final String personalIdent, final Date zeitpunkt) {
        // UI changes go through the UI thread. The database work in this method does not.
        startRunnableOnUiThread(new Runnable() {
            @Override
            public void run() {
                llCheckIn.findViewById(R.id.bBaustelle).setVisibility(View.GONE);
            }
        });
        final TextView info = (TextView) llCheckIn.findViewById(R.id.tvBaustellenInfo);

        String defaultBaustelle = CustomSettings.getDefaultBaustelle(getContext());
        currentBaustelle = defaultBaustelle;

        currentProjectLocation = getBaustellenLocation(defaultBaustelle);

        // Returning early leaves the project button hidden and the info text unchanged. The
        // Baubereich and Bauteil buttons are only required when they are shown.
        boolean success = setTaetigkeitenButton(personalIdent, currentBaustelle, null, zeitpunkt);
        //noinspection RedundantIfStatement
        if (!success) {
            return false;
        }

        if (CustomSettings.getShowBaubereiche(getContext())) {
            success = setBaubereichButton(personalIdent, currentBaustelle, null, zeitpunkt);
            if (!success) {
                return false;
            }
        }
        if (CustomSettings.getShowBauteile(getContext())) {
            success = setBauteilButton(personalIdent, currentBaustelle, null, zeitpunkt);
            if (!success) {
                return false;
            }
        }

        SQLiteDatabase db = SQLiteAdapterBase.getInstance(getContext()).getReadableDatabase();
        String query = "SELECT (";
        if (CustomSettings.getShowId(getContext())) {
            // With IDs shown, the label reads "[ID] Name". The same pattern is used by the other
            // name queries.
            query += "'[' || ID || ']' || ' ' || ";
        }
        query += "Name) AS Name" +
                " FROM ST_Baustellen where Ident = ?";

        Cursor cursor = db.rawQuery(query, new String[]{defaultBaustelle});
        String out;
        if (cursor.moveToFirst()) {
            out = "Achtung, Sie sind keinen Projekten zugewiesen, Ihre Zeiten werden auf folgendes Projekt gebucht:\r\n" + cursor.getString(0);
        } else {
            // This is shown when the default project ident has no row in ST_Baustellen.
            out = "Fehler";
        }

        cursor.close();

        final String infoText = out;
        startRunnableOnUiThread(new Runnable() {
            @Override
            public void run() {
                info.setText(infoText);
            }
        });
        return true;
    }

    /**
     * Sets the project menu button based on the selected project.
     * @param personalIdent The ident of the person
     * @param allLed Whether all projects may be selected
     * @param helper The status of the person
     * @param zeitpunkt The timepoint for the timerecording
     * @return true, if project field was set, false otherwise.
     */
    private boolean setBaustellenButton(final String personalIdent, final Boolean allLed, final MitarbeiterStatus helper, final Date zeitpunkt) {
        //First we get the last selected project of the user.
        String prevProject = getLastBaustelle(personalIdent, helper, zeitpunkt);

        SQLiteDatabase db = SQLiteAdapterBase.getInstance(getContext()).getReadableDatabase();
        // This value is replaced further down when a project is found.
        currentProjectLocation = getBaustellenLocation(personalIdent);

        String planningUnion = "";
        String[] planningParams = new String[0];

        // The planning union is only added when a date is known. Its parameters are the date first
        // and then the person, as in the SQL.
        if (zeitpunkt != null) {
            String datum = SQLiteAdapterBase.getDateFormatterISO().format(zeitpunkt);
            planningParams = new String[]{datum, personalIdent};
            planningUnion = "UNION SELECT (";

            if(CustomSettings.getShowId(getContext())){
                planningUnion += "'[' || b.ID || ']' || ' ' || ";
            }
            planningUnion += "b.Name) as Name, b.Ident as Ident" +
                    " FROM ST_Baustellen AS b INNER JOIN PL_Personalplanung AS pp ON pp.BaustelleIdent = b.Ident AND pp.Datum = ?" +
                    " WHERE b.Status = 0" +
                    " AND pp.PersonalIdent = ? ";
        }

        String query = "SELECT (";
        String args1 = personalIdent;
        String[] queryParams = {personalIdent};
        if (allLed) {
            if (prevProject != null) {
                if (CustomSettings.getShowId(getContext())) {
                    query += "'[' || ID || ']' || ' ' || ";
                }
                query += "Name) AS Name, Ident from ST_Baustellen where Ident = ?";
                queryParams = new String[]{prevProject};
            } else {
                if (CustomSettings.getShowId(getContext())) {
                    query += "'[' || b.ID || ']' || ' ' || ";
                }
                query += "b.Name) AS Name, b.Ident AS Ident" +
                        " FROM ST_Baustellen as b " +
                        "WHERE b.Status = 0 " + planningUnion + " ORDER BY Name LIMIT 1";
                // Without zeitpunkt this query has no placeholders, so no arguments are bound.
                queryParams = planningParams.length > 0 ? planningParams : null;
            }
        } else {
            if (prevProject != null) {
                if (CustomSettings.getShowId(getContext())) {
                    query += "'[' || ID || ']' || ' ' || ";
                }
                query += "Name) AS Name, Ident from ST_Baustellen where Ident = ?";
                queryParams = new String[]{prevProject};
            } else {
                query = "SELECT DISTINCT (";
                if (CustomSettings.getShowId(getContext())) {
                    query += "'[' || b.ID || ']' || ' ' || ";
                }
                query += "b.Name) AS Name, b.Ident AS Ident" +
                        " FROM ST_Baustellen as b " +
                        "LEFT JOIN ST_BaustellenPersonal as bp on bp.BaustelleIdent = b.Ident " +
                        "LEFT JOIN ST_BaustellenTeams as bt on bt.BaustelleIdent = b.Ident " +
                        "where b.Status = 0 AND (bp.PersonalIdent = ? OR bt.TeamIdent in (select TeamIdent from ST_TeamPersonal where PersonalIdent = ?)) AND " +
                        "(b.Ident in (Select BaustelleIdent from ST_BaustellenTaetigkeiten) OR EXISTS(SELECT 1 FROM ST_Taetigkeiten where Sondertaetigkeit = 1)) " +
                        planningUnion + " " +
                        "ORDER BY Name COLLATE NOCASE LIMIT 1";
                // The first two placeholders are the person for the assignment and team checks.
                // The planning date and person follow, in the order of the union's placeholders.
                queryParams = new String[2 + planningParams.length];
                queryParams[0] = args1;
                queryParams[1] = args1;
                System.arraycopy(planningParams, 0, queryParams, 2, planningParams.length);
            }
        }

        Cursor cursor = db.rawQuery(query, queryParams);

        boolean success = false;
        String project = null;
        String projectName = null;

        if (cursor.moveToFirst()) {
            project = cursor.getString(1);
            projectName = cursor.getString(0);
        }

        cursor.close();

        // If no project was found in the database, the first of today's planned projects is taken,
        // in order of its displayed label ("[ID] Name" when IDs are shown). The comparison is case
        // sensitive.
        if (project == null) {
            List<PlanningDayEntryItem> projects = planningsv3.getTodaysProjectList(personalIdent);
            Collections.sort(projects, new Comparator<PlanningDayEntryItem>() {
                @Override
                public int compare(PlanningDayEntryItem o1, PlanningDayEntryItem o2) {

                    String projectId1 = "";
                    String projectId2 = "";

                    if (CustomSettings.getShowId(getContext()) && o1.ProjectId != null && !o1.ProjectId.equals("")) {
                        projectId1 = "[" + o1.ProjectId + "] ";
                    }
                    if (CustomSettings.getShowId(getContext()) && o2.ProjectId != null && !o2.ProjectId.equals("")) {
                        projectId2 = "[" + o2.ProjectId + "] ";
                    }

                    return ((projectId1 + o1.ProjectName).compareTo(projectId2 + o2.ProjectName));
                }
            });

            for (PlanningDayEntryItem h : projects) {
                if (DateUtil.isSameDay(h.Datum.getTime(), new Date())) {
                    project = h.ProjectIdent;
                    projectName = "";
                    if (CustomSettings.getShowId(getContext()) && h.ProjectId != null && !h.ProjectId.equals("")) {
                        projectName += "[" + h.ProjectId + "] ";
                    }
                    projectName += h.ProjectName;
                    break;
                }
            }
        }

        if (project != null) {
            success = true;

            final Button bBaustelle = (Button) llCheckIn.findViewById(R.id.bBaustelle);
            currentBaustelle = project;
            currentProjectLocation = getBaustellenLocation(project);

            final Boolean finalAllLed = allLed;
            final Date finalZeitpunkt = zeitpunkt;
            bBaustelle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(MainActivity.this, SelectBaustelleTaetigkeit.class);
                    myIntent.putExtra("Datum", SQLiteAdapterBase.getDateFormatterISO().format(finalZeitpunkt));
                    myIntent.putExtra("pID", personalIdent);
                    myIntent.putExtra("Mode", 1);
                    myIntent.putExtra("alleBaustellen", finalAllLed);
                    // currentBaustelle is read when the button is clicked, so it reflects any
                    // later change of the selection.
                    myIntent.putExtra("btID", currentBaustelle);
                    myIntent.putExtra("ZeitpunktTime", finalZeitpunkt.getTime());
                    l.show();
                    // A cancelled java.util.Timer accepts no further tasks.
                    t.cancel();
                    MainActivity.this.startActivityForResult(myIntent, 1);
                }
            });
            final String bText = projectName;
            startRunnableOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bBaustelle.setVisibility(View.VISIBLE);
                    bBaustelle.setText(bText);
                }
            });

            // It stays null when no project could be determined.
            lastProjectLocation = getBaustellenLocation(currentBaustelle);
        } else {
            lastProjectLocation = null;
        }

        return success;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match those read in onRestoreInstanceState.
        outState.putString("taetigkeit", currentActualTaetigkeit);
        outState.putString("baustelle", currentActualBaustelle);
        outState.putString("baubereich", currentActualBaubereich);
        outState.putString("bauteil", currentActualBauteil);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        currentActualTaetigkeit = inState.getString("taetigkeit");
        currentActualBaustelle = inState.getString("baustelle");
        currentActualBaubereich = inState.getString("baubereich");
        currentActualBauteil = inState.getString("bauteil");
    }

    /**
     * This Method gets the last selected project for the given person from the time entries in EZ_Personalzeiten.
     * @param personalIdent The ident of the person
     * @param zeitpunkt The reference time, the current date if null
     * @return The ident of the last project, or null if none was found
     */
    private String getLastBaustelle(String personalIdent, MitarbeiterStatus helper, Date zeitpunkt) {
        // With this setting the stored last project is returned as is, without looking at
        // zeitpunkt, assignments or project status.
        if (CustomSettings.getAlwaysShowLastProject(getContext())) {
            String projectIdent = PersonManager.getLastProjectIdent(getContext(), personalIdent);
            return projectIdent;
        }

        Date refDate = null;

        // use the given time if there is one, otherwise the current Date
        if (zeitpunkt != null) {
            refDate = (Date) zeitpunkt.clone();
        } else {
            refDate = new Date();
        }

        SQLiteDatabase db = SQLiteAdapterBase.getInstance(getContext()).getReadableDatabase();

        //Projects the person is planned for on that date
        String query = "UNION SELECT * FROM (SELECT b.Ident as BaustelleIdent FROM ST_Baustellen AS b INNER JOIN PL_Personalplanung AS pp ON pp.BaustelleIdent = b.Ident AND pp.Datum = ?" +
                " WHERE b.Status = 0" +
                " AND pp.PersonalIdent = ?)";

        // Projects planned for today are included as literal idents. This uses the device date,
        // even when zeitpunkt lies on another day.
        List<String> planningProjects = getPlanningProjects(personalIdent);
        List<String> args = new ArrayList<>();
        args.add(personalIdent);
        args.add(personalIdent);
        args.add(personalIdent);
        args.add(SQLiteAdapterBase.getDateFormatter().format(refDate));
        args.add(personalIdent);
        args.addAll(planningProjects);
        args.add(SQLiteAdapterBase.getSQLDateTimeFormatter().format(refDate));

        // The order of args must match the placeholders: three personalIdent, then the date and
        // personalIdent of the planning union, then one ident per planned project, then the
        // reference datetime. Only entries that are not deleted, start no later than refDate and
        // belong to an active project qualify. The newest one by Datum, Beginn and Ende wins.
        Cursor cursor = db.rawQuery("SELECT * FROM (SELECT BaustelleIdent FROM EZ_Personalzeiten WHERE PersonalIdent = ? " +
                "AND " +
                "( BaustelleIdent IN (SELECT * FROM (SELECT BaustelleIdent FROM ST_BaustellenPersonal WHERE PersonalIdent = ?) " +
                "UNION " +
                "SELECT * FROM (SELECT BaustelleIdent FROM ST_BaustellenTeams WHERE TeamIdent IN (SELECT TeamIdent FROM ST_TeamPersonal WHERE PersonalIdent = ?)) " + query + getUnionPlanningProjectString(planningProjects) + "))" +
                " AND Geloescht = 0 AND strftime('%s', Datum || ' ' || Beginn) <= strftime('%s', ?) ORDER BY Datum DESC, Beginn DESC,  Ende DESC) AS data INNER JOIN ST_Baustellen AS bs ON data.BaustelleIdent = bs.Ident " +
                "WHERE bs.Status = 0 " +
                "LIMIT 1", args.toArray(new String[args.size()]));

        if (cursor.moveToFirst()) {
            String projectIdent = cursor.getString(0);
            cursor.close();
            return projectIdent;
        } else {
            cursor.close();

            if (CustomSettings.getMitarbeiterOhneBaustelle(getContext()) == BaustellenErfassung.Alle) {
                // This is the fallback when no entry matches an assigned or planned project. In
                // mode Alle the newest entry on any active project is used, whatever the
                // assignment.
                cursor = db.rawQuery("SELECT ez.BaustelleIdent" +
                        " FROM EZ_Personalzeiten as ez" +
                        " INNER JOIN ST_Baustellen AS b ON b.Ident = ez.BaustelleIdent AND b.Status = 0" +
                        " WHERE ez.Geloescht = 0 AND ez.PersonalIdent = ? AND strftime('%s', ez.Datum || ' ' || ez.Beginn) <= strftime('%s', ?)" +
                        " ORDER BY ez.Datum DESC, ez.Beginn DESC, ez.Ende DESC" +
                        " LIMIT 1", new String[]{personalIdent, SQLiteAdapterBase.getSQLDateTimeFormatter().format(refDate)});

                if (cursor.moveToFirst()) {
                    String projectIdent = cursor.getString(0);
                    cursor.close();
                    return projectIdent;
                }
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Get all projects where this person is planned for today
     * @param personalIdent The personal ident of the person
     * @return Returns the project list
     */
    private List<String> getPlanningProjects(String personalIdent) {
        List<PlanningDayEntryItem> now = planningsv3.getTodaysPlanningsByPersonIdent(personalIdent);
        List<String> l = new ArrayList<>();

        for (PlanningDayEntryItem k : now) {
            if (DateUtil.isSameDay(k.Datum.getTime(), new Date())) {
                // Duplicates are skipped, so every planned project binds only one placeholder.
                if (l.indexOf(k.ProjectIdent) == -1) {
                    l.add(k.ProjectIdent);
                }
            }
        }

        return l;
    }

    /**
     * Create the sql union query for todays planning projects
     * @param personalIdent The personal ident of the person
     *
     * @return The union part of the sql statement.
     */
    private String getUnionPlanningProjectString(String personalIdent) {
        List<String> projectIdents = getPlanningProjects(personalIdent);

        return getUnionPlanningProjectString(projectIdents);
    }

    private String getUnionPlanningProjectString(List<String> projectIdents) {
        String s = "";
        for (int i = 0; i < projectIdents.size(); ++i) {
            // Each placeholder here needs one bound ident, in list order. An empty list yields an
            // empty string and no extra arguments.
            s += " UNION SELECT ? ";
        }

        return s;
    }

    /**
     * Returns the name of the Baubereich for an ident
     * @param baubereichIdent The ident of the Baubereich
     * @return The name, or a prompt text if none was found
     */
    private String getBaubereichName(String baubereichIdent) {
        SQLiteDatabase db = SQLiteAdapterBase.getInstance(getContext()).getReadableDatabase();
        String query = "SELECT (";
        if (CustomSettings.getShowId(getContext())) {
            query += "'[' || ID || ']' || ' ' || ";
        }
        query += "Name) AS Name" +
                " FROM ST_Baubereiche WHERE Ident = ?";
        Cursor cursor = db.rawQuery(query, new String[]{baubereichIdent});
        if (cursor.moveToFirst()) {
            String baubereichName = cursor.getString(0);
            cursor.close();
            return baubereichName;
        } else {
            cursor.close();
        }
        // This prompt is returned when the ident has no matching Baubereich.
        return "Baubereich wählen";
    }

    /**
     * Returns the name of the Bauteil for an ident
     * @param bauteilIdent The ident of the Bauteil
     * @return The name, or a prompt text if none was found
     */
    private String getBauteilName(String bauteilIdent) {
        SQLiteDatabase db = SQLiteAdapterBase.getInstance(getContext()).getReadableDatabase();
        String query = "SELECT (";
        if (CustomSettings.getShowId(getContext())) {
            query += "'[' || ID || ']' || ' ' || ";
        }
        query += "Name) AS Name" +
                " FROM ST_Bauteile WHERE Ident = ?";
        Cursor cursor = db.rawQuery(query, new String[]{bauteilIdent});
        if (cursor.moveToFirst()) {
            String bauteilName = cursor.getString(0);
            cursor.close();
            return bauteilName;
        } else {
            cursor.close();
        }
        // This prompt is returned when the ident has no matching Bauteil.
        return "Bauteil wählen";
    }
}
