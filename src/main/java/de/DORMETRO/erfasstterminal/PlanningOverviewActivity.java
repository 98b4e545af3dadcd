/*
 * Shows the planned days of one person for the next 60 days, grouped under week headings, and
 * closes itself after a configurable timeout without user interaction. onCreate finishes when the
 * personalIdent extra is missing or the Planung right is absent, then fills a person spinner with
 * the people those rights allow, loads planning for the selected person and arms the close
 * handler. Loaded days are bucketed by week and year, sorted, gaps filled with empty weeks, and
 * fed into a MergeAdapter as a header view followed by a PlanningDayAdapter per week. Choosing
 * another person in the spinner reloads and rebuilds the whole list.
 */
package de.DORMETRO.erfasstterminal;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.merge.MergeAdapter;

import de.DORMETRO.erfasstterminal.data.AuswahllistenElement;
import de.DORMETRO.erfasstterminal.data.PlanningDayItem;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.DORMETRO.erfasstterminal.util.DateUtil;
import de.DORMETRO.erfasstterminal.util.PersonManager;
import de.DORMETRO.erfasstterminal.util.Planning;
import de.DORMETRO.erfasstterminal.util.PlanningDayAdapter;
import de.DORMETRO.erfasstterminal.util.PlanningDayEntryItemView;
import de.DORMETRO.erfasstterminal.util.Rights;
import de.eins.zwei.drei.erfasst.terminal.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PlanningOverviewActivity extends BaseActivity {

	/**
	 * Length of the loaded range in days, counted from now.
	 */
	private final int planning_days = 60;
	private Spinner personalSpinner;
	private ListView planningOverviewList;
	private View noPlanningView;
	private String personalIdent;
	private Rights rights;
	private Planning planningLoader;
	/**
	 * resetHandler and resetRunnable form the inactivity timeout: the runnable finishes the
	 * activity after resetTime milliseconds.
	 */
	private Handler resetHandler;
	private Runnable resetRunnable;
	private int resetTime;
	private LayoutInflater inflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_planning_overview);

		Bundle extras = getIntent().getExtras();
		// Without an ident nothing can be loaded, so the screen closes at once.
		if (extras == null || !extras.containsKey("personalIdent")) {
			this.finish();
			return;
		}
		personalIdent = extras.getString("personalIdent");
		this.rights = new Rights(personalIdent, getContext());
		if (!this.rights.Planung) {
			Toast.makeText(getContext(), "Keine Rechte", Toast.LENGTH_SHORT).show();
			this.finish();
		}
		
		planningLoader = new Planning(getContext());
		findViewById(R.id.bPlanningBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The spinner must be set up before initializeList, which reads the selected person from
		// it.
		initializeSpinner();
		initializeList();
		initializeCloseHandler();
	}

	@Override
	public void onUserInteraction() {
		// Each touch or key removes the pending close and posts it again, restarting the full
		// timeout.
		resetHandler.removeCallbacks(resetRunnable);
		resetHandler.postDelayed(resetRunnable, resetTime);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Posts the timeout again on return; onPause removes it so it does not fire while the
		// screen is hidden.
		resetHandler.postDelayed(resetRunnable, resetTime);
	}

	@Override
	public void onPause() {
		super.onPause();
		resetHandler.removeCallbacks(resetRunnable);
	}

	private void initializeCloseHandler() {
		// Timeout in milliseconds, read from CustomSettings.
		resetTime = CustomSettings.getDefaultTimeout(this.getContext());
		resetHandler = new Handler();
		resetRunnable = new Runnable() {

			@Override
			public void run() {
				finish();
			}
		};

		resetHandler.postDelayed(resetRunnable, resetTime);
	}

	private void initializeSpinner() {
		personalSpinner = (Spinner) findViewById(R.id.planning_personal_spinner);

		ArrayAdapter<AuswahllistenElement> adapter = new ArrayAdapter<AuswahllistenElement>(
				getContext(),
				android.R.layout.simple_spinner_item,
				PersonManager.GetPersonListByRight(this.getContext(), this.personalIdent, this.rights));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The spinner is hidden when the rights allow at most one person to choose from.
		if (adapter.getCount() <= 1)
			personalSpinner.setVisibility(Spinner.GONE);
		else
			personalSpinner.setVisibility(Spinner.VISIBLE);
		personalSpinner.setAdapter(adapter);

		// Preselects the launching person; if that ident is not in the list the spinner keeps its
		// default first item.
		int pos = getIndexOfIdent(adapter, personalIdent);
		if (pos > -1)
			personalSpinner.setSelection(pos);

		personalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Each selection reloads the list for the chosen person.
				loadAndFillPlanningForPerson(getSelectedPersonIdent());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	private int getIndexOfIdent(ArrayAdapter<AuswahllistenElement> adapter, String ident) {
		int pos = -1;
		for (int i = 0; i < adapter.getCount(); i++) {
            // Linear search comparing Ident by equals; returns the first match or -1.
            if (adapter.getItem(i).Ident.equals(ident)) {
                pos = i;
                break;
            }
        }
		return pos;
	}

	private void loadAndFillPlanningForPerson(String ident) {
		// Loads days from now until planning_days later, i.e. 60 days ahead.
		PlanningDayItem[] planningDays = planningLoader.Load(ident, new Date(), DateUtil.addDays(new Date(), planning_days));
		setAdapter(planningDays);
		setPlanningVisibility();
	}

	private void setPlanningVisibility() {
		// With no rows at all, not even week headers, the empty-state view replaces the list.
		if (planningOverviewList.getAdapter().getCount() == 0) {
			noPlanningView.setVisibility(LinearLayout.VISIBLE);
			planningOverviewList.setVisibility(ListView.GONE);
		} else {
			noPlanningView.setVisibility(LinearLayout.GONE);
			planningOverviewList.setVisibility(ListView.VISIBLE);
		}
	}

	private String getSelectedPersonIdent() {
		AuswahllistenElement selected = (AuswahllistenElement) personalSpinner.getSelectedItem();
		// Falls back to the launching person's ident when the spinner has no selection, e.g. when
		// its list is empty.
		return selected != null ? selected.Ident : personalIdent;
	}

	private void initializeList() {
		planningOverviewList = (ListView) findViewById(R.id.planning_overview_list);
		noPlanningView = findViewById(R.id.no_plannings);

		loadAndFillPlanningForPerson(getSelectedPersonIdent());
	}

	private void setAdapter(PlanningDayItem[] planningDays) {
		PlanningWeek[] weeks = splitDaysIntoWeeks(planningDays);
		MergeAdapter adapter = getMergeAdapter(weeks);
		planningOverviewList.setAdapter(adapter);
	}

	private MergeAdapter getMergeAdapter(PlanningWeek[] weeks) {
		MergeAdapter adapter = new MergeAdapter();
		for (PlanningWeek planningWeek : weeks) {
			// Each week adds one header row followed by its day rows; an empty week contributes
			// only the header.
			adapter.addView(getListHeaderView(planningWeek.WeekTitle));
			adapter.addAdapter(new PlanningDayAdapter(getContext(), R.layout.planning_overview, planningWeek.Days, new PlanningDayEntryItemView.PlanningPersonDialog() {
					@Override
					public void ShowDialog(String baustellenIdent) {
						// Tapping a site in a day row lists the persons planned there in a simple
						// dialog.
						new AlertDialog.Builder(PlanningOverviewActivity.this.getContext())
							.setMessage(getDialogText(planningLoader.GetPlanningPersonList(baustellenIdent)))
				           	.setTitle("Personal")
				           	.setPositiveButton("OK", null)
				           	.show();
					}
			}));
		}
		return adapter;
	}


    private String getDialogText(Planning.PlanningPerson[] planningPersons) {
        // Builds one line per person as "- [ID] Vorname Nachname", leaving out the bracket when ID
        // is null; e.g. ID 7 gives "- [7] " before the names.
        String message = "";
        for (Planning.PlanningPerson planningPerson : planningPersons) {
            message += "- ";
            if (planningPerson.ID != null)
                message += "[" + planningPerson.ID + "] ";
            message += planningPerson.Vorname + " " + planningPerson.Nachname;
            message += "\r\n";
        }
        return message;
    }

    private PlanningWeek[] splitDaysIntoWeeks(PlanningDayItem[] planningDays) {
		// Days are grouped by week key; equal keys rely on WeekOfYearReference.equals and
		// hashCode.
		HashMap<WeekOfYearReference, List<PlanningDayItem>> weekMap = new HashMap<WeekOfYearReference, List<PlanningDayItem>>();
		for (PlanningDayItem planningDay : planningDays) {
			WeekOfYearReference week = getWeekOfYearReference(planningDay.Day);
			if (!weekMap.containsKey(week)) {
				weekMap.put(week, new ArrayList<PlanningDayItem>());
			}
			weekMap.get(week).add(planningDay);
		}
		return getPlanningWeekArrayFromHashMap(weekMap);
    }

	private WeekOfYearReference getWeekOfYearReference(Calendar day) {
		int weekOfYear = day.get(Calendar.WEEK_OF_YEAR);
		int year = day.get(Calendar.YEAR);

		// Early-January days still counted in the previous year's week 52 or 53 are keyed to that
		// previous year, so they group with its last days.
		if ((weekOfYear == 52 || weekOfYear == 53) && day.get(Calendar.DAY_OF_YEAR) < 7) {
			year--;
		}
		// Late-December days that already fall in week 1 are keyed to the next year.
		if (weekOfYear == 1 && day.get(Calendar.MONTH) == Calendar.DECEMBER) {
			year++;
		}
		
		return new WeekOfYearReference(weekOfYear, year);
	}

	private PlanningWeek[] getPlanningWeekArrayFromHashMap(HashMap<WeekOfYearReference, List<PlanningDayItem>> weekMap) {
		List<PlanningWeek> weekList = new ArrayList<PlanningWeek>();
		// HashMap order is arbitrary, so the keys are sorted by year, then week, before the list
		// is built.
		WeekOfYearReference[] keys = weekMap.keySet().toArray(new WeekOfYearReference[weekMap.keySet().size()]);
		Arrays.sort(keys);
		
		WeekOfYearReference lastKey = null;
		for (WeekOfYearReference key : keys) {
			
			// Since the sorted keys are distinct, lastKey is always earlier here and is advanced
			// one week; the loop then adds an empty week for each gap, e.g. keys 10 and 13 of one
			// year give 10, empty 11, empty 12, 13.
			if (lastKey != null) {
				
				//If lastKey is before this key, find first week after current
				if (lastKey.compareTo(key) < 0)
					lastKey = lastKey.getNextWeek();
				
				//Fill in weeks, in which no plannings exist
				while (lastKey.compareTo(key) < 0) {
					weekList.add(getEmptyWeek(lastKey));
					lastKey = lastKey.getNextWeek();
				}
			}
			
			PlanningWeek week = new PlanningWeek();
			week.WeekTitle = getWeekOfYearTitle(key);

			List<PlanningDayItem> list = weekMap.get(key);
			// Day order within a week is the order Load returned them in.
			week.Days = list.toArray(new PlanningDayItem[list.size()]);

			weekList.add(week);
			lastKey = key;
		}
		return weekList.toArray(new PlanningWeek[weekList.size()]);
    }

	private PlanningWeek getEmptyWeek(WeekOfYearReference key) {
		PlanningWeek week = new PlanningWeek();
		week.WeekTitle = getWeekOfYearTitle(key);
		week.Days = new PlanningDayItem[0];
		
		return week;
	}

	private String getWeekOfYearTitle(WeekOfYearReference weekOfYearReference) {
		// The current year is read before clear(), which wipes every field.
		Calendar firstCal = Calendar.getInstance();
		int currentYear = firstCal.get(Calendar.YEAR);
        firstCal.clear();
        // With the fields cleared, setting week and year yields the first day of that week under
        // the calendar's locale week start.
        firstCal.set(Calendar.WEEK_OF_YEAR, weekOfYearReference.Week);
        firstCal.set(Calendar.YEAR, weekOfYearReference.Year);
        
        Date from = firstCal.getTime();
        // Six days later is the last day of the week.
        firstCal.add(Calendar.DAY_OF_MONTH, 6);
        Date until = firstCal.getTime();

        String year = "";
        // The year is appended only when the week's last day falls outside the current year.
        if (firstCal.get(Calendar.YEAR) != currentYear)
        	year = " " + firstCal.get(Calendar.YEAR);
        
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MMM", Locale.getDefault());
        // A week spanning two months shows both month names; otherwise only the end shows one, as
        // in pattern "dd. - dd.MMM".
        if (from.getMonth() != until.getMonth())
        	return sdf.format(from) + " - " + sdf.format(until) + year;
		return new SimpleDateFormat("dd.", Locale.getDefault()).format(from) + " - " + sdf.format(until) + year;
	}

	private View getListHeaderView(String weekTitle) {
		if (inflater == null)
			inflater = getLayoutInflater();
		// Inflated without a parent; the MergeAdapter shows it as a standalone header row.
		View weekView = inflater.inflate(R.layout.planning_week_title, null);
		((TextView) weekView.findViewById(R.id.planning_week_title)).setText(weekTitle);
		return weekView;
	}

	private Context getContext() {
		return this;
	}

	/**
	 * Key of a week: week number plus the year it belongs to, ordered by year, then week.
	 */
	private class WeekOfYearReference implements Comparable<WeekOfYearReference> {
		public int Week;
		public int Year;
		
		public WeekOfYearReference(int week, int year) {
			this.Week = week;
			this.Year = year;
		}
		
		@Override
		public int compareTo(WeekOfYearReference other) {
			if (this.Year > other.Year)
				return 1;
			if (this.Year < other.Year)
				return -1;
			
			if (this.Week > other.Week)
				return 1;
			if (this.Week < other.Week)
				return -1;
			
			return 0;
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			
			WeekOfYearReference that = (WeekOfYearReference) o;
			
			if (Week != that.Week) return false;
			if (Year != that.Year) return false;
			
			return true;
		}
		
		@Override
		public int hashCode() {
			// Combines both fields, so equal keys give equal hashes, as HashMap needs.
			return Week * 31 + Year;
		}
		
		public WeekOfYearReference getNextWeek() {
			// After the last week of a year, counted by getWeekCount, comes week 1 of the next
			// year; e.g. week 52 in a 52-week year becomes week 1 of Year + 1.
			if (Week >= getWeekCount())
				return new WeekOfYearReference(1, Year + 1);
			return new WeekOfYearReference(Week + 1, Year);
		}
		
		private int getWeekCount() {
			// Years with 53 weeks
			Integer[] specificYears = new Integer[] { 2004, 2009, 2015, 2020, 2026, 2032, 2037, 2043, 2048};
			// 53 for the listed years, 52 for all others.
			return (Arrays.asList(specificYears).contains(Year)) ? 53 : 52;
		}
	}

	/**
	 * One list section: its heading text and the days planned in that week, possibly none.
	 */
	private class PlanningWeek {
		public String WeekTitle;
		public PlanningDayItem[] Days;
	}
}
