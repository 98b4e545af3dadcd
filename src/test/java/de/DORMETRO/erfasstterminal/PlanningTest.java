/*
 * Drives the planning overview from the main screen. Extra rows go onto the stub server before
 * Terminal.setUp, a chip scan logs the employee in, and the planning button starts
 * PlanningOverviewActivity. The list adapter's rows are then walked to count week titles and
 * collect day cards. A second test opens the screen directly for an employee without the planning
 * right and expects a refusal toast and a finishing screen. The German locale comes from the
 * class's Config qualifier.
 */
package de.DORMETRO.erfasstterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import de.DORMETRO.erfasstterminal.util.PlanningDayEntryItemView;
import de.eins.zwei.drei.erfasst.terminal.R;
import stubserver.StubServer;

/** An employee's planning overview. The terminal runs in German, with ISO calendar weeks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class PlanningTest {

	private StubServer server;
	private Context context;

	@Before
	public void startServer() throws Exception {
		server = new StubServer().start();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void sixtyDaysOfPlanningsByWeekForThePeopleTheRightAllows() {
		// Anna has leave planned in 60 and in 61 days, besides today's site (PL-1, VP-1).
		leave("PL-60", 60);
		// Both leave rows are put on the server before Terminal.setUp runs.
		leave("PL-61", 61);
		Terminal.setUp(context, server);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Terminal.scanIn(main, "04A1B2C3");
		main.get().findViewById(R.id.bPlanung).performClick();
		// buildStarted builds the activity that the button click asked main to start.
		PlanningOverviewActivity planning = Terminal.buildStarted(main.get(), PlanningOverviewActivity.class);

		// Planung.Personal ALLE: all six employees of the stub service.
		assertEquals(6, ((Spinner) planning.findViewById(R.id.planning_personal_spinner)).getCount());
		ListView list = planning.findViewById(R.id.planning_overview_list);
		List<View> rows = new ArrayList<>();
		int weeks = 0;
		// getView with a null convertView inflates a separate row for each position, so every row
		// can be kept in the list.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(list.getAdapter().getView(i, null, list));
			// A row counts as one week when it contains a week title view.
			weeks += rows.get(i).findViewById(R.id.planning_week_title) != null ? 1 : 0;
		}
		assertTrue(rows.get(0).findViewById(R.id.planning_week_title) != null);
		// Today through day 61 is 62 days, and 8 weeks hold only 56, so at least 9 titles must
		// appear.
		assertTrue(weeks >= 9); // 61 days touch at least 9 weeks, each with its title
		List<PlanningDayEntryItemView> cards = new ArrayList<>();
		// cards walks each row's view tree depth first, so the cards come out in list order.
		rows.forEach(row -> cards(row, cards));
		PlanningDayEntryItemView first = cards.get(0);
		PlanningDayEntryItemView last = cards.get(cards.size() - 1);
		assertEquals("Neubau Schule Nord", text(first, R.id.planning_overview_day_list_name));
		// The last card is the 60-day leave, not the 61-day one, so the overview ends at day 60.
		assertEquals("Tag 60", text(last, R.id.planning_overview_day_list_text));
		// Each card keeps its own colour: the site's, and leave's.
		assertEquals(0xFF3F51B5, color(first));
		assertEquals(0xFFF6BF26, color(last));
	}

	@Test
	public void withoutThePlanningRightTheScreenCloses() {
		Terminal.setUp(context, server);

		PlanningOverviewActivity planning = Robolectric.buildActivity(PlanningOverviewActivity.class,
				new Intent(context, PlanningOverviewActivity.class).putExtra("personalIdent", "P-1002")).setup().get();

		assertEquals("Keine Rechte", ShadowToast.getTextOfLatestToast());
		assertTrue(planning.isFinishing());
	}

	/** Leave (Urlaub) planned for Anna the given number of days ahead, with the text "Tag n". */
	private void leave(String ident, int days) {
		// Takes the stub's PL-3 row as a template and rewrites its ident, employee, date and text.
		// The stream's get throws if PL-3 is absent.
		Map<String, Object> row = server.rows("planung").stream().filter(r -> "PL-3".equals(r.get("Ident"))).findFirst().get();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, days);
		row.put("Ident", ident);
		row.put("MitarbeiterIdent", "P-1001");
		// The date is formatted as dd.MM.yyyy, with day and month zero-padded.
		row.put("Datum", new SimpleDateFormat("dd.MM.yyyy").format(day.getTime()));
		row.put("Text", "Tag " + days);
		server.put("planung", row);
	}

	private static void cards(View view, List<PlanningDayEntryItemView> cards) {
		// A day card is added whole and its children are not searched. Every other ViewGroup is
		// searched child by child.
		if (view instanceof PlanningDayEntryItemView)
			cards.add((PlanningDayEntryItemView) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				cards(((ViewGroup) view).getChildAt(i), cards);
	}

	private static String text(View card, int id) {
		return ((TextView) card.findViewById(id)).getText().toString();
	}

	private static int color(View card) {
		// The cast expects the entry's background to be a GradientDrawable and throws
		// ClassCastException otherwise.
		return ((GradientDrawable) card.findViewById(R.id.planning_overview_day_entry_item).getBackground()).getColor().getDefaultColor();
	}
}
