/*
 * Shows a paged, searchable grid of entries loaded from the local SQLite store and returns the
 * picked entry's name and ident to the calling activity. onCreate loads the items and a reference
 * location on a background runnable, then builds the layout on the UI thread, sorts the items
 * through UpdateItems and fills the grid through rebuildGridview and setGridViewContent. Paging,
 * search and sort mode all work on the shared items list through currentPosition, currentPage,
 * searchValue and itemMode. Each of these actions restarts the inactivity timer, whose expiry ends
 * the screen with RESULT_CANCELED and a "timeout" extra, and an NFC tag seen in the foreground
 * ends the screen with that tag's intent as the result.
 */
package de.DORMETRO.erfasstterminal;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;

import de.DORMETRO.erfasstterminal.data.BaustellenErfassung;
import de.DORMETRO.erfasstterminal.data.PlanningDayEntryItem;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.DORMETRO.erfasstterminal.util.DateUtil;
import de.DORMETRO.erfasstterminal.util.GPSHelper;
import de.DORMETRO.erfasstterminal.util.GridViewAdapter;
import de.DORMETRO.erfasstterminal.util.Loading;
import de.DORMETRO.erfasstterminal.util.planningsv3;
import de.eins.zwei.drei.erfasst.terminal.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SelectBaustelleTaetigkeit extends BaseActivity{

	/**
	 * Chooses which query loadItems runs: 1 for ST_Baustellen, 2 for ST_Taetigkeiten, 3 for
	 * ST_Bauteile and 4 for ST_Baubereiche, with 1 as the default when the extra is missing.
	 */
	private Integer Mode;
	/**
	 * Ident of the currently active entry, used to open the grid on the page that contains it.
	 */
	private String btID;
	/**
	 * In mode 1 this is the person's ident; in modes 2 to 4 it is bound as the BaustelleIdent
	 * query parameter, and it is always passed back as "personIdent".
	 */
	private String pID;
	private List<Item> items;
	private SQLiteAdapterBase adapter;
	/**
	 * Index in the filtered list of the first cell shown on the current page; it is always a
	 * multiple of itemsPerPage.
	 */
	private Integer currentPosition = 0;

	private ArrayAdapter<String> dataAdapter;
	private GridView gv;
	private Timer t = new Timer();
	private int currentPage = 1;
	private Loading l = new Loading(this, "Lädt", "Bitte warten");

	private static final Integer itemsPerPage = 9;
	private NfcAdapter mNfcAdapter;

	private String searchValue;

	private boolean alleBaustellen;
	/**
	 * Optional date; when it is set, mode 1 also adds the entries from PL_Personalplanung for this
	 * date.
	 */
	private String datum;
	private planningsv3 planningsv3;
	private Timer onTextChangeTimer = new Timer();

	private ItemMode itemMode;
	private Button bSwitchMode;
	private Location refLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();

		// Lade die Daten
		Mode = i.getIntExtra("Mode",1);
		pID = i.getStringExtra("pID");
		btID = i.getStringExtra("btID");

		alleBaustellen = CustomSettings.getMitarbeiterOhneBaustelle(getContext()) == BaustellenErfassung.Alle;
		if(i.hasExtra("Datum")) {
			datum = i.getStringExtra("Datum");
		}

		// Stelle die Daten bereit
		adapter = SQLiteAdapterBase.getInstance(this);
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this); // Get NFC Adapter
		planningsv3 = new planningsv3(this);

		// Lade Daten und zeige diese dann an
		startNewRunnable(new Runnable() {

			@Override
			public void run() {
				l.show();

				// Lade Daten
				items = loadItems();
				// A null location here turns off distance sorting and hides the sort-mode button.
				refLocation = GPSHelper.getInstance(getContext()).GetGoogleAPILocation();

				// Update GUI
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						setContentView(R.layout.activity_select_baustelle_taetigkeit);
						gv = findViewById(R.id.gvBST);
						bSwitchMode = findViewById(R.id.bSwapSortOrder);

						if(isLocationModeActive()){
							setLocationMode();
						}
						else {
							setDefaultMode();
						}

						// Sorts the items before the first page is built, so the page slices
						// follow the chosen order.
						UpdateItems();

						// Füllt das GridView
						rebuildGridview();

						// OnClickListener das die Buttons "Vor" und "Zurück" betätigt
						final ImageButton buttonNext = findViewById(R.id.ibSelectVor);
						final ImageButton buttonPrevious = findViewById(R.id.ibSelectZurueck);

						// Wenn es mehr als 9 Items gibt, dann wird die Vor und Zurück Buttons erstellt
						if(items.size() > itemsPerPage) {
							buttonNext.setVisibility(View.VISIBLE);
							buttonNext.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									selectNextGridViewPage(btID,false);
								}

							});

							buttonPrevious.setVisibility(View.VISIBLE);
							buttonPrevious.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									selectPreviousGridViewPage(btID,false);
								}

							});
						}
						else {
							buttonNext.setVisibility(View.GONE);
							buttonPrevious.setVisibility(View.GONE);
						}


						// Button OnClickListener für das "Abbrechen"
						findViewById(R.id.bAbbrechen).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								t.cancel();
								finish();
							}
						});

						// Uses the same conditions as isLocationModeActive, so the button appears
						// only when distance sorting is possible.
						if (Mode == 1 && CustomSettings.getProjectSortByDistance(getContext()) && refLocation != null){
							bSwitchMode.setOnClickListener(new View.OnClickListener() {
								@Override public void onClick(View view) {
									if(itemMode == ItemMode.Default){
										setLocationMode();
									} else {
										setDefaultMode();
									}

									// Starts from the first slice again, because the old offset
									// would point into a list in a different order.
									currentPage = 0;
									currentPosition = 0;

									UpdateItems();
									rebuildGridview();

									startTimer();
								}
							});
						}
						else{
							bSwitchMode.setVisibility(View.GONE);
						}

						gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parentView, View itemView, int pos, long itemId) {
								t.cancel();
								Intent returnIntent = new Intent();
								// The grid shows only one page, so the tapped cell's index is
								// offset by currentPosition into the filtered list.
								returnIntent.putExtra("bsName",GetFilteredItems().get(currentPosition + pos).Name);
								returnIntent.putExtra("bsID",GetFilteredItems().get(pos + currentPosition).Ident);
								returnIntent.putExtra("personIdent",pID);
								setResult(RESULT_OK,returnIntent);
								finish();
							}

						});

						// Setzt den TextChangeListener, damit wenn sich der Suchtext ändert er die Grid View Items filtert
						final EditText searchText = findViewById(R.id.etSearchSelection);
						searchText.addTextChangedListener(new TextWatcher(){
							public void afterTextChanged(Editable s) {}

							public void beforeTextChanged(CharSequence s, int start,
														  int count, int after) {}

							public void onTextChanged(CharSequence s, int start,
													  int before, int count) {
								onTextChange(s.toString());
							}

						});

						l.hide();
						startTimer();
					}
				});
			}
		});
	}

	private void onTextChange(final String text){
		// Debounces typing: each keystroke cancels the pending task and schedules a new one after
		// 400 ms. For example, typing "abc" quickly applies only "abc". A cancelled Timer cannot
		// be reused, so a new one is created.
		onTextChangeTimer.cancel();
		onTextChangeTimer = new Timer();
		onTextChangeTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Filtering happens in memory through GetFilteredItems; the query is not
						// run again.
						searchValue = text;
						currentPage = 0;
						currentPosition = 0;
						startTimer();
						rebuildGridview();
					}
				});
			}
		}, 400);
	}

	private void setLocationMode(){
		itemMode = ItemMode.Location;
		bSwitchMode.setText("Sortierung:\nDistanz");
	}

	private void setDefaultMode(){
		itemMode = ItemMode.Default;
		bSwitchMode.setText("Sortierung:\nName");
	}

	private boolean isLocationModeActive(){
		return Mode == 1 && refLocation != null && CustomSettings.getProjectSortByDistance(getContext());
	}

	private void UpdateItems(){
		// Distance sorting needs both the mode and the setting, so turning the setting off falls
		// back to name order.
		if(itemMode == ItemMode.Location && CustomSettings.getProjectSortByDistance(getContext())) {
			for(Item item: items){
				if(item.Location != null && refLocation != null){
					item.Distance = GPSHelper.GetDistance(item.Location, refLocation);
				}
				else{
					item.Distance = null;
				}
			}

			Collections.sort(items, new Comparator<Item>() {
				@Override
				public int compare(Item lhs, Item rhs) {
					// Entries without a distance go after all located ones, and among themselves
					// they are ordered by name.
					if(lhs.Distance == null && rhs.Distance == null){
						return compareName(lhs.Name, rhs.Name);
					}

					if(lhs.Distance == null){
						return 1;
					}

					if(rhs.Distance == null){
						return -1;
					}

					return lhs.Distance.compareTo(rhs.Distance);
				}
			});
		}
		else{
			// Clears distances so that GetDistanceString shows nothing in name mode.
			for(Item item: items){
				item.Distance = null;
			}

			Collections.sort(items, new Comparator<Item>() {
				@Override
				public int compare(Item lhs, Item rhs) {
					return compareName(lhs.Name, rhs.Name);
				}
			});
		}
	}

	private int compareName(String lhs, String rhs){
		// Entries with a leading underscore sort before all others; when both names have one, it
		// is stripped and the comparison repeats. For example, "_B" comes before "A", and "__a"
		// against "_b" becomes "_a" against "b", which gives -1. The final compareTo is
		// case-sensitive.
		if(lhs.startsWith("_") && rhs.startsWith("_")) {
			return compareName(lhs.substring(1), rhs.substring(1));
		}

		if(lhs.startsWith("_")) {
			return -1;
		}

		if(rhs.startsWith("_")){
			return 1;
		}

		return lhs.compareTo(rhs);
	}

	private List<Item> GetFilteredItems(){
		List<Item> newItems = new ArrayList<Item>();
		for(Item item: items){
			// Case-insensitive substring match; a null or empty search keeps every item.
			if(searchValue == null || "".equals(searchValue) || item.Name.toLowerCase().contains(searchValue.toLowerCase())){
				newItems.add(item);
			}
		}

		return newItems;
	}

	/**
	 * Lädt die Daten aus dem Localem Speicher und gibt sie als Liste zurück
	 * @return Liste der Items
	 */
	private List<Item> loadItems(){
		String sql = "";
		String[] params = null;
		SQLiteDatabase db = adapter.getReadableDatabase();

		switch(Mode){
			case 1:
				if(alleBaustellen){
					// Lists every ST_Baustellen row with Status 0, provided any row in
					// ST_Taetigkeiten has Sondertaetigkeit = 1 or the row is linked in
					// ST_BaustellenTaetigkeiten.
					sql = "SELECT DISTINCT (" + (CustomSettings.getShowId(getContext()) == true ? "'[' || b.ID || '] ' || " : "") + "b.Name) AS IDName," +
							" b.Ident AS Ident, b.GeoLat, b.GeoLong, b.GeoRadius from ST_Baustellen as b where b.Status = 0" +
							" AND (EXISTS(SELECT 1 FROM ST_Taetigkeiten where Sondertaetigkeit = 1) OR " +
							"b.Ident in (Select BaustelleIdent from ST_BaustellenTaetigkeiten)) ";
					sql = AppendSearchSql(sql);
					sql += "order by IDName COLLATE NOCASE";
				}
				else {
					String sql0 = "";

					if (datum != null) {
						sql0 = "'[' || b.ID || ']' || ' ' || ";

						// Adds the rows planned for this person on datum through a UNION. The
						// values are escaped and written into the text because the two positional
						// parameters are already used by the main query. With a UNION there is no
						// ORDER BY here; the order comes from the sort after the planning merge.
						sql0 = "UNION SELECT DISTINCT (" + (CustomSettings.getShowId(getContext()) == true ? sql0 : "") + "b.Name) as IDName," + " b.Ident as Ident, b.GeoLat, b.GeoLong, b.GeoRadius FROM ST_Baustellen AS b" + " INNER JOIN PL_Personalplanung AS pp ON pp.BaustelleIdent = b.Ident AND pp.Datum = '" + escapeSqlString(datum) + "'" + " INNER JOIN ST_TeamPersonal AS tp ON tp.TeamIdent = pp.TeamIdent WHERE b.Status = 0 AND pp.PersonalIdent = '" + escapeSqlString(pID) + "' AND tp.PersonalIdent = '" + escapeSqlString(pID) + "' ";
						sql0 = AppendSearchSql(sql0);
					}

					sql = "'[' || b.ID || ']' || ' ' || ";

					// Keeps rows linked to the person directly or through one of their teams, and
					// only when an activity applies to the row.
					sql = "SELECT DISTINCT (" + (CustomSettings.getShowId(getContext()) == true ? sql : "") + "b.Name) AS IDName," +
							" b.Ident AS Ident, b.GeoLat, b.GeoLong, b.GeoRadius FROM ST_Baustellen as b " +
							"LEFT JOIN ST_BaustellenPersonal as bp on bp.BaustelleIdent = b.Ident " +
							"LEFT JOIN ST_BaustellenTeams as bt on bt.BaustelleIdent = b.Ident where b.Status = 0 " +
							"AND (bp.PersonalIdent = ? OR EXISTS (SELECT 1 FROM st_teampersonal AS tp WHERE bt.teamident = tp.teamident AND tp.personalident = ?)) " +
							"AND (EXISTS(SELECT 1 FROM ST_Taetigkeiten where Sondertaetigkeit = 1) OR " +
							"EXISTS (SELECT 1 FROM st_baustellentaetigkeiten AS taetigkeit" +
							" WHERE taetigkeit.baustelleident = b.ident)) ";

					sql = AppendSearchSql(sql);
					sql += sql0;

					params = new String[]{
							pID,
							pID
					};
				}
				break;
			case 2:
				sql = "'[' || t.ID || ']' || ' ' || ";

				// pID serves as the BaustelleIdent. The query keeps activities with Zeiterfassung
				// = 1 that are either linked to that row or have Sondertaetigkeit = 1.
				sql = "SELECT DISTINCT (" + (CustomSettings.getShowId(getContext()) == true ? sql : "") + "t.Name) AS IDName," + " t.Ident AS Ident FROM ST_Taetigkeiten as t" + " LEFT JOIN ST_BaustellenTaetigkeiten as bt on bt.TaetigkeitIdent = t.Ident AND bt.BaustelleIdent = ?" + " where (bt.TaetigkeitIdent IS NOT NULL OR t.Sondertaetigkeit = 1) " + "AND t.Zeiterfassung = 1 ";

				sql = AppendSearchSql(sql);
				sql += "ORDER by IDName COLLATE NOCASE";
				params = new String[]{pID};
				break;
			case 3:
				sql = "'[' || b.ID || ']' || ' ' || ";

				// Lists the ST_Bauteile linked to the row whose ident is pID.
				sql = "SELECT DISTINCT (" + (CustomSettings.getShowId(getContext()) == true ? sql : "") + "b.Name) AS IDName," + " b.Ident AS Ident FROM ST_BaustellenBauteile as bt" + " LEFT JOIN ST_Bauteile AS b ON bt.BauteilIdent = b.Ident " + "WHERE bt.BaustelleIdent = ? ";
				sql = AppendSearchSql(sql);
				sql += "ORDER BY IDName COLLATE NOCASE";
				params = new String[]{pID};
				break;
			case 4:
				sql = "'[' || b.ID || ']' || ' ' || ";

				// Lists the ST_Baubereiche linked to the row whose ident is pID.
				sql = "SELECT DISTINCT (" + (CustomSettings.getShowId(getContext()) == true ? sql : "") + "b.Name) AS IDName," + " b.Ident AS Ident FROM ST_BaustellenBaubereiche AS bb" + " LEFT JOIN ST_Baubereiche AS b ON bb.BaubereichIdent = b.Ident " + "WHERE bb.BaustelleIdent = ?";
				sql = AppendSearchSql(sql);
				sql += "ORDER BY IDName COLLATE NOCASE";
				params = new String[]{pID};
				break;
		}
		Cursor cr = db.rawQuery(sql, params);

		final List<Item> strings = new ArrayList<>();
		final List<String> allStrings = new ArrayList<>();

		while(cr.moveToNext()){
			if(Mode == 1) {
				Item item = new Item() {{
					Name = cr.getString(0);
					Ident = cr.getString(1);
				}};

				// A latitude and longitude of exactly 0 and 0 are treated as "no location", so
				// such entries count as having no distance.
				if (!cr.isNull(2) && !cr.isNull(3)){
					Double lat = cr.getDouble(2);
					Double lon = cr.getDouble(3);

					if(lat != 0 || lon != 0){
						Location loc = new Location("ProjectLocation");
						loc.setLatitude(lat);
						loc.setLongitude(lon);
						item.Location = loc;
					}
				}

				if(!cr.isNull(4)){
					item.Range = cr.getDouble(4);
				}

				strings.add(item);
			}
			else{
				strings.add(new Item(){{
					Name = cr.getString(0);
					Ident = cr.getString(1);
				}});
			}
			// Collects the idents that have been added so far, so that planning entries cannot add
			// the same entry twice.
			allStrings.add(cr.getString(1));

		}

		if(Mode == 1){
			List<PlanningDayEntryItem> planningItems = planningsv3.getTodaysProjectList(pID);
			for(PlanningDayEntryItem pitem : planningItems){
				// Only today's planning entries whose ident is not already listed are added; they
				// use the same "[ID] " prefix rule as the SQL.
				if(DateUtil.isSameDay(pitem.Datum.getTime(), new Date())){
					if(allStrings.indexOf(pitem.ProjectIdent) == -1){
						String projectName = ((CustomSettings.getShowId(getContext()) == true && pitem.ProjectId != null && !pitem.ProjectId.equals("") ? "[" + pitem.ProjectId + "] " : "") + pitem.ProjectName);
						Item item = new Item();
						item.Name = projectName;
						item.Ident = pitem.ProjectIdent;

						if(pitem.GeoLat != null && pitem.GeoLong != null) {
							try {
								Double lat = Double.parseDouble(pitem.GeoLat);
								Double lon = Double.parseDouble(pitem.GeoLong);

								if(lat != 0 || lon != 0){
									Location loc = new Location("ProjectLocation");
									loc.setLatitude(lat);
									loc.setLongitude(lon);
									item.Location = loc;
								}
							}
							catch(Exception e){

							}
						}

						if(pitem.ProjectRadius != null){
							item.Range = pitem.ProjectRadius;
						}
						
						allStrings.add(pitem.ProjectIdent);
						strings.add(item);
					}
				}
			}

			// Sorts again because the planning entries are appended at the end, and the UNION
			// query has no ORDER BY.
			Collections.sort(strings, new Comparator<Item>() {
				@Override
				public int compare(Item a, Item b) {
					return compareName(a.Name, b.Name);
				}
			});
		}

		cr.close();

		return strings;

	}

	/**
	 * One grid cell: display name, ident, and optional location, distance and radius; Distance is
	 * set only by UpdateItems.
	 */
	public class Item{
		public String Name;
		public String Ident;
		public Location Location;
		public Double Distance;
		public Double Range;

		public String GetDistanceString(){
			if(Distance == null){
				return "";
			}

			// Formats by size. For example, 150000 gives "150 km", 25000 gives "25.0 km" and 500
			// gives "500.0 m". The decimal separator follows the device locale.
			if(Distance > 100000){
				return Math.round(Distance / 1000) + " km";
			}

			if(Distance > 10000){
				return String.format(Locale.getDefault(), "%.1f km", Distance / 1000);
			}

			return String.format(Locale.getDefault(), "%.1f m", Distance);
		}
	}

	/**
	 * Default sorts by name, and Location sorts by distance from refLocation.
	 */
	private static enum ItemMode{
		Default, Location
	}

	/**
	 * Erstellt das GridView und zeigt die Items an
	 */
	private void rebuildGridview(){
		// Setzt die Items in die GridView Liste
		dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);

		// Starts the search for the page holding btID, using the current currentPosition.
		setGridViewContent(btID, true);
	}

	/**
	 * Applied only inside loadItems, which runs from onCreate before the search listener exists,
	 * so searchValue is still null there.
	 */
	private String AppendSearchSql(String oldSql){
		if(searchValue == null || "".equals(searchValue)){
			return oldSql;
		}

		return oldSql + " AND (IDName LIKE '%" + escapeSqlString(searchValue) + "%') ";
	}

	// Verdoppelt Hochkommas, damit der Wert sicher in ein SQL-Stringliteral eingesetzt werden kann
	private static String escapeSqlString(String value){
		if(value == null){
			return null;
		}

		return value.replace("'", "''");
	}

	/**
	 * Advances one page and wraps to the first one at the end. For example, with 20 items at
	 * position 18, 18 + 9 ≥ 20, so it resets to position 0 and page 1. With 9 or fewer items it
	 * changes nothing except restarting the timer.
	 */
	public void selectNextGridViewPage(String activeItem, Boolean selectNextItemIfActiveIsNotAvailable) {
		startTimer();

		List<Item> filteredItems = GetFilteredItems();
		if(filteredItems.size() > itemsPerPage) {
			if (currentPosition + itemsPerPage >= filteredItems.size()) {
				currentPosition = 0;
				currentPage = 1;
			} else {
				currentPosition += itemsPerPage;
				currentPage++;
			}


			setGridViewContent(activeItem, selectNextItemIfActiveIsNotAvailable);
		}

	}

	public void selectPreviousGridViewPage(String activeItem, Boolean selectPreviousItemIfActiveIsNotAvailable) {
		startTimer();

		List<Item> filteredItems = GetFilteredItems();
		if(filteredItems.size() > itemsPerPage) {
			// Wraps from the first page to the last one. With 20 items, 20 % 9 = 2 gives position
			// 18 and page ceil(20/9) = 3; with 18 items it gives position 9 and page 2.
			if (currentPosition == 0) {
				if (filteredItems.size() % itemsPerPage == 0) {
					currentPosition = filteredItems.size() - itemsPerPage;
				} else {
					currentPosition = filteredItems.size() - (filteredItems.size() % itemsPerPage);
				}
				currentPage = (int) Math.ceil(1.0d * filteredItems.size() / itemsPerPage);
			} else {
				currentPosition -= itemsPerPage;
				currentPage--;
			}



			setGridViewContent(activeItem, selectPreviousItemIfActiveIsNotAvailable);
		}

	}

	private void setGridViewContent(String activeItem, Boolean nextItemIfActiveIsNaN){
		Boolean containsSelected = false;
		List<Item> filteredItems = GetFilteredItems();
		List<Item> pageItems = new ArrayList<Item>();

		// Takes at most itemsPerPage items starting at currentPosition, and notes whether the
		// active ident is among them.
		for(int tmpSwitchPosition = currentPosition; (tmpSwitchPosition < filteredItems.size()) && (tmpSwitchPosition < (currentPosition + itemsPerPage)); tmpSwitchPosition++){
			Item item = filteredItems.get(tmpSwitchPosition);
			pageItems.add(item);
			if(item.Ident.equals(activeItem)) {
				containsSelected = true;
			}
		}

		// Looks for the active entry page by page through mutual recursion with
		// selectNextGridViewPage. On the last page the flag becomes false, so the wrap to page 1
		// ends the search. For example, with 20 items and the active entry absent, pages 1, 2 and
		// 3 are checked, and then page 1 is shown. Distance mode skips the search.
		if(nextItemIfActiveIsNaN && !containsSelected && itemMode != ItemMode.Location){
			if(filteredItems.size() > itemsPerPage){
				selectNextGridViewPage(activeItem,currentPage != (int) Math.ceil(1.0d * filteredItems.size() / itemsPerPage) ? true : false);
				return;
			}
		}

		// The custom adapter receives the page's Item objects; the names are also added to it as
		// strings.
		dataAdapter = new GridViewAdapter<>(this, R.layout.grid_layout,pageItems);
		for(Item item: pageItems){
			dataAdapter.add(item.Name);
		}

		gv.setSelection(0);
		gv.setAdapter(dataAdapter);
	}

	public void startTimer(){
		TimerTask tt = new TimerTask() {

			@Override
			public void run() {

				Intent returnIntent = new Intent();
				returnIntent.putExtra("timeout",true);
				setResult(RESULT_CANCELED,returnIntent);
				finish();
			}
		};

		// Restarts the countdown from zero. Timer cannot schedule again after cancel, so a new one
		// replaces it.
		t.cancel();
		t = new Timer();

		// When the configured timeout runs out, the screen closes with RESULT_CANCELED and
		// "timeout" = true.
		t.schedule(tt, CustomSettings.getDefaultTimeout(getContext()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.select_baustelle_taetigkeit, menu);
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mNfcAdapter != null){
			// Foreground dispatch has to be turned off while the activity is not in the
			// foreground.
			mNfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(mNfcAdapter != null){
			// Sends NFC intents to this same instance through onNewIntent; SINGLE_TOP prevents a
			// new copy of the activity from starting.
			mNfcAdapter.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0,
					new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0), new IntentFilter[]{},
					new String[0][0]);
		}
	}

	@Override
	public void onNewIntent(Intent intent){
		// The timeout is stopped first, so it cannot overwrite the result that is set below.
		t.cancel();

		if(NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())
				|| NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {

			Intent resultIntent = new Intent();
			// Passes the whole NFC intent back, so the caller can read the tag.
			resultIntent.putExtra("cIntent", intent);
			setResult(RESULT_OK, resultIntent);

			finish();
		}
		else{
			// Any other intent closes the screen without setting a result here.
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels both timers, so no timeout or search task runs after the activity is gone.
		t.cancel();
		onTextChangeTimer.cancel();
		super.onDestroy();
	}

	private Context getContext(){
		return this;
	}
}
