package de.DORMETRO.erfasstterminal;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.util.Rights;
import de.DORMETRO.erfasstterminal.util.SpinnerUtil;
import de.DORMETRO.erfasstterminal.util.Time;
import de.DORMETRO.erfasstterminal.util.TimepickerButton;
import de.eins.zwei.drei.erfasst.terminal.R;

import java.util.Date;

/**
 * Basis der Bildschirme zum Bearbeiten von Zeiten: OK/Abbrechen-Leiste, Inlay-Bereich und
 * Baustellen-Kopf für das Personal aus dem Extra "personalIdent".
 */
public abstract class ZeitenActivity extends BaseActivity {

	protected SQLiteAdapterBase mSqlAdapter;
	protected Rights rights;
	protected String personalIdent;
	protected Date mErfassungsdatum;
	protected String mGeraetIdent = null;
	protected boolean mHasGeraetSelected = false;
	protected long mLastBaustelleId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, R.layout.common_activity_2);
	}

	protected void onCreate(Bundle savedInstanceState, int layoutRes) {
		super.onCreate(savedInstanceState);
		setContentView(layoutRes);
		setTitle(onSetTitle());

		mSqlAdapter = SQLiteAdapterBase.getInstance(this);
		mErfassungsdatum = new Date();
		personalIdent = getIntent().getStringExtra("personalIdent");
		rights = new Rights(personalIdent, this);

		((Button) findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPositiveButtonClicked();
			}
		});
		((Button) findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNegativeButtonClicked();
			}
		});
	}

	/**
	 * Fügt das Layout in den Inhaltsbereich ein.
	 *
	 * @param layoutRes einzufügendes Layout
	 * @param clear     true: vorher eingefügte Views entfernen
	 */
	protected void addInlayView(int layoutRes, boolean clear) {
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
		if (clear)
			layout.removeAllViews();
		layout.addView(getLayoutInflater().inflate(layoutRes, layout, false));
	}

	/**
	 * Zeigt den Baustellen-Kopf des Bildschirms an und füllt ihn.
	 *
	 * @param listen true: eine Auswahl wird an onBaustelleChanged gemeldet
	 */
	protected void setupBaustellenHeader(boolean listen) {
		setupBaustellenHeader(findViewById(android.R.id.content), listen, true);
	}

	/**
	 * Füllt den Baustellen-Spinner der View mit den Baustellen des Personals am Erfassungsdatum.
	 *
	 * @param v      View mit dem Spinner spin_baustelle
	 * @param listen true: eine Auswahl wird an onBaustelleChanged gemeldet
	 * @param header true: der Spinner ist der Kopf des Bildschirms und wird sichtbar
	 */
	protected void setupBaustellenHeader(View v, boolean listen, boolean header) {
		Spinner spin = (Spinner) v.findViewById(R.id.spin_baustelle);
		if (spin == null)
			return;

		SpinnerUtil.fillSpinnerData(mSqlAdapter.getBaustellenByPersonal(personalIdent, null, mErfassungsdatum), spin);

		if (listen) {
			spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (id == mLastBaustelleId)
						return;
					Cursor c = (Cursor) parent.getItemAtPosition(position);
					onBaustelleChanged(id, c.getString(c.getColumnIndex("Ident")), c.getString(c.getColumnIndex("Name")));
					mLastBaustelleId = id;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}

		if (header)
			spin.setVisibility(View.VISIBLE);
	}

	/**
	 * Wird aufgerufen, wenn im Baustellen-Kopf eine Baustelle gewählt wurde. mLastBaustelleId
	 * enthält dabei noch die vorherige Baustelle.
	 */
	public void onBaustelleChanged(long rowId, String ident, String name) {
	}

	/**
	 * Wählt die Baustelle mit der rowid im Baustellen-Kopf aus.
	 */
	protected void changeBaustelle(long rowId) {
		Spinner spin = (Spinner) findViewById(R.id.spin_baustelle);
		SpinnerAdapter adapter = spin.getAdapter();
		if (adapter == null)
			return;

		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItemId(i) == rowId) {
				spin.setSelection(i, false);
				Cursor c = (Cursor) adapter.getItem(i);
				onBaustelleChanged(rowId, c.getString(c.getColumnIndex("Ident")), c.getString(c.getColumnIndex("Name")));
				mLastBaustelleId = rowId;
				return;
			}
		}
	}

	/**
	 * @return Ident der im Baustellen-Kopf gewählten Baustelle oder null
	 */
	protected String getBaustellenIdent() {
		Spinner spin = (Spinner) findViewById(R.id.spin_baustelle);
		if (spin == null)
			return null;
		return SpinnerUtil.getSelectedValue(spin, "Ident");
	}

	protected void setTimeToButton(View v, int id, Time time) {
		((TimepickerButton) v.findViewById(id)).setTime(time);
	}

	protected Time getTimeFromButton(View v, int id) {
		return ((TimepickerButton) v.findViewById(id)).getTime();
	}

	protected void setActivityResult(int resultCode) {
		setResult(resultCode);
	}

	public abstract void onPositiveButtonClicked();

	public void onNegativeButtonClicked() {
		setActivityResult(RESULT_CANCELED);
		finish();
	}

	public abstract String onSetTitle();
}
