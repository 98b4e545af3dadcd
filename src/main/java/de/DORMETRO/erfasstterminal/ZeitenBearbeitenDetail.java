/*
 * Shows one recorded time block for correction and hands the edited record back to the calling
 * screen. onCreate loads the record either from the "item" extra or from the database by its "id".
 * It then fills the start and end pickers, the site header, the spinners and the note.
 * onPositiveButtonClicked validates the input, writes it into the same record and returns it as
 * the "result" extra with RESULT_OK. The static bindSpinnerEvents refills the part, area and
 * activity spinners when the site changes.
 */
package de.DORMETRO.erfasstterminal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.DORMETRO.erfasstterminal.data.KontrollInfo;
import de.DORMETRO.erfasstterminal.data.PersonalStruct;
import de.DORMETRO.erfasstterminal.data.PersonalZeitAndroid;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapter;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.util.BaustelleChangedListener;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.DORMETRO.erfasstterminal.util.LeistungCollector;
import de.DORMETRO.erfasstterminal.util.SpinnerUtil;
import de.DORMETRO.erfasstterminal.util.Time;
import de.DORMETRO.erfasstterminal.util.TimepickerButton;
import de.DORMETRO.erfasstterminal.util.VersionControl;
import de.eins.zwei.drei.erfasst.terminal.R;

import java.util.Date;

/**
 * Extends ZeitenActivity, whose inherited members such as rights, mSqlAdapter, mHasGeraetSelected
 * and mGeraetIdent are used throughout the checks below.
 */
public class ZeitenBearbeitenDetail extends ZeitenActivity {

	private boolean mDisableEditButton = false;

	/**
	 * The record being edited; it is set in onCreate and changed in place by
	 * onPositiveButtonClicked before being returned.
	 */
	private PersonalZeitAndroid pz = null;

	private TimepickerButton beginn;

	private TimepickerButton ende;

	/**
	 * Ident of the person making the correction; together with location it goes only into the
	 * control info written when a time changes.
	 */
	private String personalIdent = null;
	private Location location = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		personalIdent = intent.getStringExtra("personalIdent");
		
		// The location extra is optional; without it, location stays null and null is passed on to
		// the control info.
		if(intent.hasExtra("location")){
			location = intent.getParcelableExtra("location");
		}

		addInlayView(R.layout.zeiten_anmelden, false);
		setupBaustellenHeader(true);

		beginn = (TimepickerButton) findViewById(R.id.time);
		ende = (TimepickerButton) findViewById(R.id.time_end);

		// Both pickers use the same step size taken from the user's rights.
		beginn.setIntervall(rights.Intervall);
		ende.setIntervall(rights.Intervall);

		// Für diesen Dialog wird die Personalauswahl nicht benötigt
		findViewById(R.id.personalwahl).setVisibility(View.GONE);
		findViewById(R.id.addEnd).setVisibility(View.GONE);

		findViewById(R.id.llEnde).setVisibility(View.VISIBLE);

		Bundle extras = getIntent().getExtras();
		// Without an "id" extra there is nothing to edit, so the activity closes before any field
		// is filled.
		if (extras == null || !extras.containsKey("id")) {
			finish();
			return;
		}
		// A record passed as "item" takes precedence; only otherwise is it read from the database
		// by id, using the cursor's first row.
		if (extras.containsKey("item") && extras.getParcelable("item") != null) {
			pz = extras.getParcelable("item");
		} else {
			Cursor c = mSqlAdapter.getPersonalZeitEZ(extras.getLong("id"));
			if (c.moveToFirst()) {
				pz = PersonalZeitAndroid.fromCursor(c, null);
			}
			c.close();
		}

		if (!CustomSettings.getShowTextEingabe(getContext()))
			findViewById(R.id.notiz_layout).setVisibility(View.GONE);

		// vorhandene Zeit einsetzen.
		beginn.setTime(pz.getBeginn());
		ende.setTime(pz.getEnde());

		// The pickers stay editable only if the rights allow changing the time points; otherwise
		// only site, spinners and note can be corrected.
		beginn.setEnabled(rights.KorrekturZeitpunktAenderbar);
		ende.setEnabled(rights.KorrekturZeitpunktAenderbar);

		// Selects the record's site in the header by looking up its database _id; an empty site
		// ident leaves the header as it is.
		if (!TextUtils.isEmpty(pz.BaustellenIdent)) {
			Cursor baustellenCursor = mSqlAdapter
					.getBaustelle(pz.BaustellenIdent);
			if (baustellenCursor.moveToFirst()) {
				changeBaustelle(baustellenCursor.getLong(baustellenCursor
						.getColumnIndex("_id")));
			}
			baustellenCursor.close();
		}

		Button btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setText("Übernehmen");

		// Spinner and note values are taken from the record only on first creation; after
		// recreation the restored state is kept, so the user's edits are not overwritten.
		if (savedInstanceState == null) {

			if (!TextUtils.isEmpty(pz.BaustellenIdent)) {
				Cursor baustellenCursor = mSqlAdapter
						.getBaustelle(pz.BaustellenIdent);
				if (baustellenCursor.moveToFirst()) {
					changeBaustelle(baustellenCursor.getLong(baustellenCursor
							.getColumnIndex("_id")));
				}
				baustellenCursor.close();
			}

			SpinnerUtil.setSpinnerSelection(
					(Spinner) findViewById(R.id.spin_bauteil), "Ident",
					pz.BauteilIdent);
			SpinnerUtil.setSpinnerSelection(
					(Spinner) findViewById(R.id.spin_baubereich), "Ident",
					pz.BaubereichIdent);
			SpinnerUtil.setSpinnerSelection(
					(Spinner) findViewById(R.id.spin_taetigkeit), "Ident",
					pz.TaetigkeitIdent);
			((EditText) findViewById(R.id.txt_notiz)).setText(pz.Text);
		}
		// wenn zweiter Aufruf, sind die Restore daten bereits gesetzt

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onBaustelleChanged(long prev_id, String newId, String newName) {
		// Rebinds the spinners only when mLastBaustelleId differs from prev_id, using the
		// site-specific activity list (all = false).
		if (mLastBaustelleId != prev_id) {
			bindSpinnerEvents(this, getBaustellenIdent(), false);
		}
	}

	/**
	 * Binded die Spinnerevents. (Bauteile, Baubereiche, Taetigkeiten)
	 * 
	 * @param context
	 */
	public static void bindSpinnerEvents(Activity context, String baustellenIdent,
			boolean all) {

		Spinner spinner_taetigkeit = (Spinner) context
				.findViewById(R.id.spin_taetigkeit);
		// Builds its own SQLiteAdapter over SQLiteAdapterBase.getInstance, so the method can be
		// called statically from any Activity showing these spinners.
		Cursor c = null;
		SQLiteAdapterBase sql = SQLiteAdapterBase.getInstance(context);
		SQLiteAdapter sqlAdapter = new SQLiteAdapter(sql, context);
		try {
			SpinnerUtil.bindBaustellenBauteile(baustellenIdent,
					context.findViewById(android.R.id.content), sqlAdapter, context);
			SpinnerUtil.bindBaustellenBaubereiche(baustellenIdent,
					context.findViewById(android.R.id.content), sqlAdapter, context);
			// With all set, the activity spinner is filled from getTaetigkeitenCursor(..., true);
			// otherwise fillBaustellenTaetigkeiten picks the activities for the site.
			if (all) {
				c = sqlAdapter.getTaetigkeitenCursor(baustellenIdent, true);
				SpinnerUtil.fillSpinnerData(c, spinner_taetigkeit);
			} else
				SpinnerUtil.fillBaustellenTaetigkeiten(baustellenIdent,
						spinner_taetigkeit, sqlAdapter);

			// After the three spinners are refilled, the collector's defaults are restored on top
			// of them.
			new LeistungCollector(context).restoreDefaults();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Fills an inflated block view from a record and a person. The title shows begin, end and full
	 * name. Each time button gets a Date of today with hour and minute taken from the record. Part
	 * and area are preselected only when the settings show them.
	 */
	private void setupView(View view, PersonalZeitAndroid pz,
			PersonalStruct personalStruct) {
		TextView title = (TextView) view.findViewById(R.id.txt_title);
		title.setText(String.format("%s - %s - %s %s",
				pz.getBeginn().toString(), pz.getEnde()
						.toString(), personalStruct.Vorname,
				personalStruct.Nachname));
		Date d = new Date();
		d.setHours(pz.getBeginn().getHour());
		d.setMinutes(pz.getBeginn().getMinutes());
		setTimeToButton(view, R.id.time_begin, new Time(d));

		d.setHours(pz.getEnde().getHour());
		d.setMinutes(pz.getEnde().getMinutes());
		setTimeToButton(view, R.id.time_ende, new Time(d));
		setupBaustellenHeader(view, false, false);
		if (CustomSettings.getShowBauteile(getContext()))
			SpinnerUtil.setSpinnerSelection(
					(Spinner) view.findViewById(R.id.spin_bauteil), "Ident",
					pz.BauteilIdent);
		if (CustomSettings.getShowBaubereiche(getContext()))
			SpinnerUtil.setSpinnerSelection(
					(Spinner) view.findViewById(R.id.spin_baubereich), "Ident",
					pz.BaubereichIdent);

		((EditText) view.findViewById(R.id.txt_notiz)).setText(pz.Text);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		LeistungCollector leistung = new LeistungCollector(this);
		// The picker texts are saved as the displayed strings and written back as text in
		// onRestoreInstanceState, so recreating the screen keeps unsaved time edits.
		outState.putBundle("leistung", leistung.getStateBundle(true));
		outState.putString("time_begin",
				((Button) findViewById(R.id.time)).getText().toString());
		outState.putString("time_end",
				((Button) findViewById(R.id.time_end)).getText().toString());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		LeistungCollector leistung = new LeistungCollector(this);

		((Button) findViewById(R.id.time)).setText(savedInstanceState
				.getString("time_begin"));
		((Button) findViewById(R.id.time_end)).setText(savedInstanceState
				.getString("time_end"));

	}

	@Override
	public void onPositiveButtonClicked() {

		// Either a site or a device must be chosen; a device selection alone passes this check.
		if ((getBaustellenIdent() == null || getBaustellenIdent().length() == 0)
				&& !mHasGeraetSelected) {
			Toast.makeText(this, "Wählen sie eine Baustelle!",
					Toast.LENGTH_SHORT).show();
			return;
		}

		LeistungCollector left = new LeistungCollector((Activity) getContext());

		// An activity is required; part, area and note may stay empty.
		if (left.getTaetigkeitIdent() == null
				|| left.getTaetigkeitIdent().length() == 0) {
			Toast.makeText(this, "Wählen sie eine Tätigkeit!",
					Toast.LENGTH_SHORT).show();
			return;
		}

		Time time_begin = beginn.getTime();
		Time time_end = ende.getTime();

		// An end earlier than the beginning is accepted only as a block ending at midnight. With
		// the feature enabled, begin 22:00 and end 00:00 passes, while end 00:15 is after
		// Time.ZERO and is rejected.
		if (time_end.compareTo(time_begin) < 0) {
			// Ende vor Beginn ist nur bis genau 00:00 Uhr erlaubt, wenn freigeschaltet
			if (!VersionControl.allowTimeAfterMidnight(getContext())) {
				Toast.makeText(getContext(),
						"Das Ende ist kleiner als/gleich Beginn! Bitte korrigieren!", Toast.LENGTH_LONG)
						.show();
				return;
			}
			
			if(time_end.isAfter(Time.ZERO)){
				Toast.makeText(getContext(),
						"Das Ende darf nur bis 00:00 Uhr gehen! Bitte korrigieren!", Toast.LENGTH_LONG)
						.show();
				return;
			}
		}

		// Site and device exclude each other: the one not selected is cleared, so the record never
		// carries both.
		if (mHasGeraetSelected) {
			pz.GeraetIdent = mGeraetIdent;
			pz.BaustellenIdent = null;
		} else {
			pz.BaustellenIdent = getBaustellenIdent();
			pz.GeraetIdent = null;
		}

		// Control info is written only for a time that actually changed, marked as a correction
		// with the user, the current date and the location. This must run before setBeginn and
		// setEnde, which would otherwise make both comparisons equal.
		if (pz.getBeginn().compareTo(time_begin) != 0)
			pz.setBeginnKontrollInfo(personalIdent, new Date(), location, false, KontrollInfo.HerkunftTyp.KORREKTUR);
		if (pz.getEnde().compareTo(time_end) != 0)
			pz.setEndeKontrollInfo(personalIdent, new Date(), location, false, KontrollInfo.HerkunftTyp.KORREKTUR);
		pz.setBeginn(time_begin);
		pz.setEnde(time_end);

		// Part, area, activity and note come from the current spinner and text state read by
		// LeistungCollector.
		pz.BauteilIdent = left.getBauteilIdent();
		pz.BaubereichIdent = left.getBaubereichIdent();
		pz.TaetigkeitIdent = left.getTaetigkeitIdent();
		pz.Text = left.getText();

		// The same record object goes back to the caller under "result"; nothing is written to the
		// database here.
		Intent it = new Intent();
		it.putExtra("result", pz);

		setResult(RESULT_OK, it);
		finish();
	}

	/**
	 * Builds a standalone edit block with its own site spinner listing the person's sites for
	 * mErfassungsdatum, with a BaustelleChangedListener attached. On first creation the selections
	 * come from the record; otherwise they come from the "bauteil", "baubereich", "taetigkeit" and
	 * "baustelle" keys of the saved state.
	 */
	private View createEditView(PersonalZeitAndroid pz,
			PersonalStruct personalStruct, Bundle savedInstanceState) {
		View view = getLayoutInflater().inflate(R.layout.zeiten_block, null);
		TextView title = (TextView) view.findViewById(R.id.txt_title);
		title.setText(String.format("%s - %s - %s %s",
				pz.getBeginn().toString(), pz.getEnde()
						.toString(), personalStruct.Vorname,
				personalStruct.Nachname));
		Date d = new Date();
		d.setHours(pz.getBeginn().getHour());
		d.setMinutes(pz.getBeginn().getMinutes());
		setTimeToButton(view, R.id.time_begin, new Time(d));

		d.setHours(pz.getEnde().getHour());
		d.setMinutes(pz.getEnde().getMinutes());
		setTimeToButton(view, R.id.time_ende, new Time(d));

		setupBaustellenHeader(view, false, false);

		Spinner spinBaust = (Spinner) view.findViewById(R.id.spin_baustelle);
		SQLiteAdapter adapter = new SQLiteAdapter(mSqlAdapter, getContext());
		BaustelleChangedListener baustselect = new BaustelleChangedListener(
				view, adapter, getContext());
		spinBaust.setOnItemSelectedListener(baustselect);
		SpinnerUtil.fillSpinnerData(mSqlAdapter.getBaustellenByPersonal(
				personalIdent, null, mErfassungsdatum), spinBaust);

		if (savedInstanceState == null) {
			baustselect.setSelection(pz.BauteilIdent, pz.BaubereichIdent,
					pz.TaetigkeitIdent);
			SpinnerUtil.setSpinnerSelection(spinBaust, "Ident",
					pz.BaustellenIdent);
		} else {
			baustselect.setSelection(
					savedInstanceState.getString("bauteil"),
					savedInstanceState.getString("baubereich"),
					savedInstanceState.getString("taetigkeit"));
			SpinnerUtil.setSpinnerSelection(spinBaust, "Ident",
					savedInstanceState.getString("baustelle"));
			LeistungCollector lv = new LeistungCollector(view);
		}

		if (mDisableEditButton) {
			View btn_begin = view.findViewById(R.id.time_begin);
			View btn_end = view.findViewById(R.id.time_ende);

			btn_begin.setEnabled(false);
			btn_end.setEnabled(false);

		}

		return view;
	}

	/**
	 * Reads a new record from a block view; only times, site, part, area, activity and note are
	 * set here, and the device and control info are left untouched.
	 */
	private PersonalZeitAndroid collectDataFromView(View view) {
		LeistungCollector left = new LeistungCollector(view);
		PersonalZeitAndroid z = new PersonalZeitAndroid();
		z.setBeginn(getTimeFromButton(view, R.id.time_begin));
		z.setEnde(getTimeFromButton(view, R.id.time_ende));
		z.BaustellenIdent = left.getBaustelleIdent();
		z.BauteilIdent = left.getBauteilIdent();
		z.BaubereichIdent = left.getBaubereichIdent();
		z.TaetigkeitIdent = left.getTaetigkeitIdent();
		z.Text = left.getText();
		return z;
	}

	/**
	 * Returns the activity itself, which the helpers here use as their Context.
	 */
	public Context getContext() {
		return this;
	}

	/**
	 * Title shown for this screen.
	 */
	public String onSetTitle() {
		return "Zeitblock Bearbeiten";
	}

}
