/*
 * Shows one person's time entries for the capture date in a list and lets the user edit, delete
 * and add entries before saving them all at once. onCreate reads the entries from the database
 * into mPersonalZeiten and shows them through the ZeitItemsList adapter, which is rebuilt after
 * every change to that list. Edits and new entries go through ZeitenBearbeitenDetail with
 * startActivityForResult, and onActivityResult merges each returned entry back into the list.
 * Deletions wait in mPersonalZeitenToDelete. The database is written only in
 * onPositiveButtonClicked, after an overlap check, while the cancel paths ask for confirmation
 * whenever hasChanges reports pending work.
 */
package de.DORMETRO.erfasstterminal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.DORMETRO.erfasstterminal.data.PersonalStruct;
import de.DORMETRO.erfasstterminal.data.PersonalZeitAndroid;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapter;
import de.DORMETRO.erfasstterminal.util.BaustelleChangedListener;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.DORMETRO.erfasstterminal.util.DoubleTapChecker;
import de.DORMETRO.erfasstterminal.util.LeistungCollector;
import de.DORMETRO.erfasstterminal.util.SpinnerUtil;
import de.DORMETRO.erfasstterminal.util.Time;
import de.eins.zwei.drei.erfasst.terminal.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Uses mSqlAdapter, mErfassungsdatum, rights, personalIdent, isOwnActivity and the time-button
 * helpers, which this class does not declare and inherits from ZeitenActivity.
 */
public class ZeitenBearbeitenList extends ZeitenActivity {

	private ListView lv;
	private String mPersonalIdent = null;
	private Location location = null;
	/**
	 * Working copy of the entries that the list shows. An entry with _id -1 is not yet in the
	 * database and is inserted on save. An entry with Synced false is written back with an update
	 * on save.
	 */
	private ArrayList<PersonalZeitAndroid> mPersonalZeiten = null;
	/**
	 * Stays null until the first deletion. The rows of these entries are deleted by _id only when
	 * the user confirms.
	 */
	private ArrayList<PersonalZeitAndroid> mPersonalZeitenToDelete = null;
	/**
	 * Copied from the PersonalStruct filled while reading the cursor, so the adapter can build
	 * each row title without another query.
	 */
	private String mPersonalID = null, mVorname = null, mNachname = null;

	/**
	 * Read only in createEditView, where true disables the begin and end time buttons.
	 */
	private boolean mDisableEditButton = false;
	/**
	 * Lets btn_add_time_onClick ignore a second tap that would otherwise open the detail screen
	 * twice.
	 */
	private DoubleTapChecker mAddButton = new DoubleTapChecker();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.common_activity_2);
		LinearLayout layout = (LinearLayout)findViewById(R.id.layout);
		// Empties the layout container before any entry is loaded.
		layout.removeAllViews();

		final Bundle extras = getIntent().getExtras();

		// Without extras there is no person to load, so the activity closes.
		if( extras == null )
			finish();
		else {

			mPersonalIdent = extras.getString("personalIdent");
			// The person ident from the extras and the capture date select the rows.
			final Cursor cursor = mSqlAdapter.getPersonalZeitenEZ( mPersonalIdent, null, mErfassungsdatum);
			location = extras.getParcelable("location");

			// An empty result closes the cursor and finishes the activity with a message.
			if( cursor.getCount() == 0 )
			{
				cursor.close();
				Toast.makeText(getContext(), "Ungültiges Personal oder Personal hat keine Zeiten!", Toast.LENGTH_LONG).show();
				finish();
			}


			int n = 0;
			if(savedInstanceState!=null) savedInstanceState.getInt("cnt_children");
			PersonalStruct personal = new PersonalStruct();
			mPersonalZeiten = new ArrayList<PersonalZeitAndroid>();

			// The same PersonalStruct is passed to every fromCursor call and is read after the
			// loop for the person's ID and names.
			while( cursor.moveToNext() ) {
				PersonalZeitAndroid pzli = PersonalZeitAndroid.fromCursor(cursor, personal);
				mPersonalZeiten.add(pzli);

				Bundle state = null;
				if(n<0) state = savedInstanceState.getBundle("state_"+n);

				View v = createEditView(pzli, personal, state);
				++n;
				setupView(v, pzli, personal);
			}
			cursor.close();
			mPersonalID = personal.ID;
			mNachname = personal.Nachname;
			mVorname = personal.Vorname;

			// Replace the scroll view with a list view at the same position
			final ScrollView sv = (ScrollView)findViewById(R.id.scrollView1);
			ViewGroup parent = (ViewGroup) sv.getParent();
			int i = parent.indexOfChild(sv);
			parent.removeView(sv);

			this.lv = new ListView(this);
			// A height of 0 with weight 1 lets the list take whatever vertical space the other
			// children of the parent leave, in the slot the scroll view held.
			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
			lp.weight = 1;
			parent.addView(this.lv, i, lp);

			final ZeitItemsList listAdapter = new ZeitItemsList(this, mPersonalZeiten);
			lv.setAdapter(listAdapter);


			// A plain tap opens the detail screen only with the edit right. Without it the tap is
			// ignored.
			this.lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long _id) {
					if( !rights.KorrekturZeitenBearbeiten )
						return;
					Intent i = new Intent(getContext(), ZeitenBearbeitenDetail.class);
					PersonalZeitAndroid item = (PersonalZeitAndroid) parent.getItemAtPosition(position);
					i.putExtra("id", item._id);
					i.putExtra("item", item);
					i.putExtra("personalIdent", ZeitenBearbeitenList.this.personalIdent);
					i.putExtra("location", ZeitenBearbeitenList.this.location);

					// The position is used as the request code. onActivityResult matches edited
					// entries by _id.
					startActivityForResult(i, position);
				}
			});


			
			// The long-press menu is registered only when at least one of the edit or delete
			// rights is present.
			if (rights.KorrekturZeitenBearbeiten || rights.KorrekturZeitenLoeschen ) {
				lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(final AdapterView<?> adapter, View v, final int position, long _id) {
						String [] items = null;
						// With both rights the menu is Bearbeiten, Löschen. With only one right it
						// holds that single item, so the index of Löschen depends on the rights.
						if( rights.KorrekturZeitenBearbeiten && rights.KorrekturZeitenLoeschen ) {
							items = new String[] {"Bearbeiten", "Löschen"};
						}
						else if( rights.KorrekturZeitenBearbeiten ) {
							items = new String[] {"Bearbeiten"};
						}
						else {
							items = new String[] {"Löschen"};
						}

						// isOwnActivity stays true while the dialog is open and is cleared by the
						// dismiss listener below.
						isOwnActivity = true;
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// With only the delete right, index 0 is "Löschen"
								if( which != 1 && ( !rights.KorrekturZeitenLoeschen || rights.KorrekturZeitenBearbeiten ) ) {
									// For example, with only the edit right, which 0 passes the
									// outer check and opens the editor. With only the delete
									// right, which 0 fails it and falls through to deletion.
									if( which == 0 ) {
										Intent i = new Intent(getContext(), ZeitenBearbeitenDetail.class);
										PersonalZeitAndroid item = (PersonalZeitAndroid) adapter.getItemAtPosition(position);
										i.putExtra("id", item._id);
										i.putExtra("item", item);
										i.putExtra("personalIdent", ZeitenBearbeitenList.this.personalIdent);
										i.putExtra("location", ZeitenBearbeitenList.this.location);
										startActivityForResult(i, position);
									}
								}
								else {
									// Deletion only moves the entry from the shown list to the
									// pending list and rebuilds the adapter. The database is
									// untouched until onPositiveButtonClicked.
									if( mPersonalZeitenToDelete == null )
										mPersonalZeitenToDelete = new ArrayList<PersonalZeitAndroid>();
									PersonalZeitAndroid zeit = mPersonalZeiten.remove(position);
									mPersonalZeitenToDelete.add(zeit);

									ZeitItemsList l = new ZeitItemsList(getContext(), mPersonalZeiten);
									lv.setAdapter(l);
								}
							}
						});
						AlertDialog dialog = builder.create();
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {
								isOwnActivity = false;
							}
						});
						dialog.show();

						// Returning true consumes the long press, so the plain item click does not
						// also fire.
						return true;
					}
				});
			}

			ImageButton button = (ImageButton)findViewById(R.id.btn_add_time);
			// The add button is visible only with the right to add entries.
			if( !rights.KorrekturZeitenHinzufuegen ) {
				button.setVisibility(View.GONE);
			}
			else {
				button.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Builds a title of the form begin - end, then [ID] when an ID exists and the show-ID setting
	 * is on, then first and last name. It then sets the time buttons, the header and the Bauteil
	 * and Baubereich spinners from the entry.
	 */
	private void setupView(View v, PersonalZeitAndroid pzli, PersonalStruct personal) {

		TextView title = (TextView)v.findViewById(R.id.txt_title);
		StringBuilder txt = new StringBuilder();
		txt.append( String.format("%s - %s ", pzli.getBeginn().toString(), pzli.getEnde().toString()) );
		if( !TextUtils.isEmpty(personal.ID) && CustomSettings.getShowId(getContext())) {
			txt.append( String.format("[%s] ", personal.ID) );
		}
		txt.append( String.format("%s %s", personal.Vorname, personal.Nachname) );

		title.setText(txt);
		
		// The Date only carries hour and minutes into a Time. The same Date is set to the end
		// values after the begin Time has been built from it.
		Date d = new Date();
		d.setHours(pzli.getBeginn().getHour());
		d.setMinutes(pzli.getBeginn().getMinutes());
		setTimeToButton(v, R.id.time_begin, new Time(d));
		d.setHours(pzli.getEnde().getHour());
		d.setMinutes(pzli.getEnde().getMinutes());
		setTimeToButton(v, R.id.time_ende, new Time(d));
		setupBaustellenHeader(v, true, false);

		// SpinnerUtil selects the spinner item whose "Ident" column matches the entry's ident.
		final Spinner spin = (Spinner)v.findViewById(R.id.spin_bauteil);
		SpinnerUtil.setSpinnerSelection(spin, "Ident", pzli.BauteilIdent);
		final Spinner spinBU = (Spinner)v.findViewById(R.id.spin_baubereich);
		SpinnerUtil.setSpinnerSelection(spinBU, "Ident", pzli.BaubereichIdent);
		((EditText)v.findViewById(R.id.txt_notiz)).setText(pzli.Text);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled results and results without extras leave the list unchanged.
		if( resultCode == RESULT_OK && data != null && data.getExtras() != null ) {

			// A result carrying "cIntent" is passed unchanged to this activity's caller, and this
			// screen closes without saving.
			if( data.hasExtra("cIntent"))
			{
				setResult(RESULT_OK, data);
				finish();
				return;
			}

			final PersonalZeitAndroid zeit = data.getParcelableExtra("result");

			for(PersonalZeitAndroid z : mPersonalZeiten ) {
				// Edited entries are matched by _id, unsaved ones (_id -1) by their position. A result
				// from addNewTime, or a returned item with no match, is appended as a new entry.
				if( requestCode != 1337 && (zeit._id == -1 ? z == mPersonalZeiten.get(requestCode) : z._id == zeit._id) ) {
					// The fields are copied into the existing object, so the same instance stays
					// in the list and its position does not change.
					z.BaustellenIdent = zeit.BaustellenIdent;
					z.GeraetIdent = zeit.GeraetIdent;
					z.setBeginn(zeit.getBeginn());
					z.setEnde(zeit.getEnde());
					z.BauteilIdent = zeit.BauteilIdent;
					z.FolgetagBuchung = zeit.FolgetagBuchung;
					z.BaubereichIdent = zeit.BaubereichIdent;
					z.TaetigkeitIdent = zeit.TaetigkeitIdent;
					z.Text = zeit.Text;
					// Setting Synced to false makes hasChanges report a change. It also makes
					// onPositiveButtonClicked update the row when _id is not -1.
					z.Synced = false;
					ZeitItemsList l = new ZeitItemsList(this, mPersonalZeiten);
					lv.setAdapter(l);
					// Only the first match is updated. Returning here skips the append below.
					return;
				}
			}

			// An entry from addNewTime, which used request code 1337, and any unmatched entry end
			// up here at the end of the list.
			mPersonalZeiten.add(zeit);
			ZeitItemsList l = new ZeitItemsList(this, mPersonalZeiten);
			lv.setAdapter(l);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves both lists so that pending edits, additions and deletions survive recreation. The
		// delete list may be null.
		outState.putParcelableArrayList("zeiten", mPersonalZeiten);
		outState.putParcelableArrayList("zeiten_delete", mPersonalZeitenToDelete);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Replaces the entries that onCreate just reloaded from the database with the saved
		// working copy. Android calls this after onCreate, so lv already exists.
		mPersonalZeitenToDelete = savedInstanceState.getParcelableArrayList("zeiten_delete");
		mPersonalZeiten = savedInstanceState.getParcelableArrayList("zeiten");
		ZeitItemsList l = new ZeitItemsList(this, mPersonalZeiten);
		lv.setAdapter(l);
	}
	
	@Override
	public void onPositiveButtonClicked() {

		// Check für Zeitüberschneidungen
		for(PersonalZeitAndroid zeit : mPersonalZeiten) {			
			for(PersonalZeitAndroid innerZeit : mPersonalZeiten ) {
				if( innerZeit == zeit )
					continue;
				if( zeit.getArbeitszeit().intersects(innerZeit.getArbeitszeit()) ){
					Toast.makeText(this, "Es sind Zeitüberschneidungen vorhanden!", Toast.LENGTH_LONG).show();
					return;
				}
			}
		}

		// Rows that already exist and were changed are updated. Entries with _id -1 are left for
		// the insert loop below.
		for (PersonalZeitAndroid iterator : mPersonalZeiten) {
			if (!iterator.Synced ) {
				if( iterator._id != -1 ) {
					mSqlAdapter.updatePersonalZeitenEZ (iterator, this.personalIdent );
				}
			}
		}
		if(mPersonalZeitenToDelete != null)
		{
			for( PersonalZeitAndroid p : mPersonalZeitenToDelete ) {
				mSqlAdapter.deletePersonalZeitEZ(p._id);
			}
		}

		// New entries are inserted last, and the returned row id is stored on the entry with the
		// current time.
		for(PersonalZeitAndroid p : mPersonalZeiten) {
			if( p._id == -1 ) {
				p._id = mSqlAdapter.addPersonalZeitenEZ(p, p.BaustellenIdent, this.personalIdent, new Date());
			}
		}
		setActivityResult (RESULT_OK);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		
		// With pending changes a confirmation dialog opens. "Ja" discards the changes with
		// RESULT_CANCELED. "Nein" only closes the dialog.
		if( hasChanges() ) {
			isOwnActivity = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage("Es sind Änderungen vorhanden. Wollen Sie trotzdem abbrechen?");
			builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setActivityResult (RESULT_CANCELED);
					finish();
				}
			});
			
			builder.setNegativeButton("Nein", null);
			AlertDialog dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					isOwnActivity = false;
				}
			});
			
			dialog.show();	
		}
		else {
			// Without changes the default back handling applies.
			super.onBackPressed();
		}
	}

	@Override
	public void onNegativeButtonClicked() {
		// Same confirmation as onBackPressed, but without changes it still sets RESULT_CANCELED
		// before finishing.
		if( hasChanges() ) {
			isOwnActivity = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage("Es sind Änderungen vorhanden. Wollen Sie trotzdem abbrechen?");
			builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setActivityResult (RESULT_CANCELED);
					finish();
				}
			});
			
			builder.setNegativeButton("Nein", null);
			AlertDialog dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					isOwnActivity = false;
				}
			});
			
			dialog.show();	
		}
		else {
			setActivityResult (RESULT_CANCELED);
			finish();
		}
	}
	
	/**
	 * Returns true if any entry is not Synced or if at least one deletion is pending. A null list
	 * counts as having no entries.
	 */
	protected boolean hasChanges() {
		if( mPersonalZeiten != null ) {
			for(PersonalZeitAndroid zeit : mPersonalZeiten) {
				if (!zeit.Synced)
					return true;
			}
		}

		return mPersonalZeitenToDelete != null && mPersonalZeitenToDelete.size() > 0;
	}
		
	/**
	 * Inflates zeiten_block and fills its title and time buttons the same way setupView does. It
	 * then attaches a BaustelleChangedListener that gets its own SQLiteAdapter built from
	 * mSqlAdapter.
	 */
	private View createEditView( PersonalZeitAndroid pzli, PersonalStruct personal, Bundle savedInstanceState ) {
		View convertView = getLayoutInflater().inflate(R.layout.zeiten_block, null);

		TextView title = (TextView)convertView.findViewById(R.id.txt_title);
		StringBuilder txt = new StringBuilder();
		txt.append( String.format("%s - %s ", pzli.getBeginn().toString(), pzli.getEnde().toString()) );
		if( !TextUtils.isEmpty(personal.ID) && CustomSettings.getShowId(getContext())) {
			txt.append( String.format("[%s] ", personal.ID) );
		}
		txt.append( String.format("%s %s", personal.Vorname, personal.Nachname) );

		title.setText(txt.toString());
		
		Date d = new Date();
		d.setHours(pzli.getBeginn().getHour());
		d.setMinutes(pzli.getBeginn().getMinutes());
		setTimeToButton(convertView, R.id.time_begin, new Time(d));
		d.setHours(pzli.getEnde().getHour());
		d.setMinutes(pzli.getEnde().getMinutes());
		setTimeToButton(convertView, R.id.time_ende, new Time(d));

		setupBaustellenHeader(convertView, true, false);

		final SQLiteAdapter ad = new SQLiteAdapter(mSqlAdapter, getContext());
		new BaustelleChangedListener(convertView, ad, getContext());

		final View mStart = convertView.findViewById(R.id.time_begin);
		final View mEnde = convertView.findViewById(R.id.time_ende);

		if(mDisableEditButton) {
			mStart.setEnabled(false);
			mEnde.setEnabled(false);
		}
		
		
		return convertView;
	}

	/**
	 * Reads the form values of a zeiten_block view into a new PersonalZeitAndroid through
	 * LeistungCollector. Fields not set here keep the defaults of the new object.
	 */
	private PersonalZeitAndroid collectDataFromView(View convertView) {
		final PersonalZeitAndroid tmp = new PersonalZeitAndroid();

		final LeistungCollector collector = new LeistungCollector(convertView);
		
		tmp.setBeginn(getTimeFromButton(convertView, R.id.time_begin ));
		tmp.setEnde(getTimeFromButton(convertView, R.id.time_ende ));
		tmp.BaustellenIdent = collector.getBaustelleIdent();
		tmp.BauteilIdent = collector.getBauteilIdent();
		tmp.BaubereichIdent = collector.getBaubereichIdent();
		tmp.TaetigkeitIdent = collector.getTaetigkeitIdent();
		tmp.Text = collector.getText();

		return tmp;
	}
	
	/**
	 * Prefills the new entry from the last one in the list, cloned, with _id set to -1 and the
	 * begin moved to the old end. For example, a last entry of 08:00-12:00 gives 12:00-12:00.
	 */
	private void addNewTime() {

		Intent i = new Intent(getContext(), ZeitenBearbeitenDetail.class);

		PersonalZeitAndroid zeit = new PersonalZeitAndroid();
		if( mPersonalZeiten.size() > 0 ) {
			try {
				zeit = (PersonalZeitAndroid)mPersonalZeiten.get(mPersonalZeiten.size()-1).clone();
				zeit._id = -1;
			}
			catch( CloneNotSupportedException ex ) {
				zeit.setEnde(new Time(1,0));
				zeit.setBeginn(new Time(0, 0));
			}
			zeit.setBeginn( zeit.getEnde() );
		}
		else {
			// With no entries yet, the new entry runs from Time(0, 0) to Time(1, 0).
			zeit.setEnde( new Time(1,0) );
			zeit.setBeginn(new Time(0, 0 ));
		}

		// An id of -1 marks the entry as unsaved.
		i.putExtra("id", -1);
		i.putExtra("item", zeit);
		i.putExtra("personalIdent", ZeitenBearbeitenList.this.personalIdent);
		i.putExtra("location", ZeitenBearbeitenList.this.location);
		// onActivityResult appends the result for this request code as a new entry.
		startActivityForResult(i, 1337);
	}

	/**
	 * The public (View) signature is the form a layout's android:onClick needs. A rejected tap is
	 * only logged.
	 */
	public void btn_add_time_onClick(View v) {
		/***
		 * Avoid double tap!
		 */
		if( mAddButton.isValidTap() ) 
			addNewTime();
		else
			Log.v("123", "Double Tap detected. (add button)");
	}

	public String onSetTitle() {
		return "Zeiten Bearbeiten";
	}

	/**
	 * Inside the anonymous listeners, getContext() resolves to this method and therefore to the
	 * activity.
	 */
	private Context getContext() {
		return this;
	}	
	
	/**
	 * Passing -1 as the text view id has no effect because getView is overridden and binds every
	 * field itself. The callers build a new adapter after each list change.
	 */
	protected class ZeitItemsList extends ArrayAdapter<PersonalZeitAndroid> {
		public ZeitItemsList(Context context, List<PersonalZeitAndroid> zeiten) {
			super(context, R.layout.zeiten_block_view, -1, zeiten);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, which is why getView resets colours and sets every field
			// or visibility each time.
			View v = null;
			if( convertView == null )
				v = getLayoutInflater().inflate(R.layout.zeiten_block_view, null);
			else
				v = convertView;

			TextView t = (TextView) v.findViewById(androidx.media.R.id.title);
			TextView baustelle = (TextView)v.findViewById(R.id.baustelle);
			TextView bauteil = (TextView)v.findViewById(R.id.bauteil);
			TextView bereich = (TextView)v.findViewById(R.id.baubereich);
			TextView taetigkeit = (TextView)v.findViewById(R.id.taetigkeit);
			TextView text = (TextView)v.findViewById(androidx.media.R.id.text);

			PersonalZeitAndroid zeit = getItem(position);
			resetTextColor(t, baustelle, bauteil, bereich, taetigkeit, text);
			// Entries with Feierabend set are greyed out. All other rows get their original
			// colours back from resetTextColor.
			if(zeit.Feierabend) {
				t.setTextColor(Color.GRAY);
				baustelle.setTextColor(Color.GRAY);
				bauteil.setTextColor(Color.GRAY);
				bereich.setTextColor(Color.GRAY);
				taetigkeit.setTextColor(Color.GRAY);
				text.setTextColor(Color.GRAY);
			}

			StringBuilder txt = new StringBuilder();

			// Only the first five characters of each time string are shown.
			txt.append( String.format("%s - %s - ", zeit.getBeginn().toString().substring(0, 5), zeit.getEnde().toString().substring(0, 5)) );
			if( !TextUtils.isEmpty(mPersonalID) && CustomSettings.getShowId(getContext())) {
				txt.append( String.format("[%s] ", mPersonalID) );
			}
			txt.append( String.format("%s %s", mVorname, mNachname) );
			t.setText(txt);

			baustelle.setText("");
			Cursor c = null;
			try {
				// The construction site is looked up only when the entry has no device ident and
				// has a construction-site ident. In every other case the field stays blank.
				if (TextUtils.isEmpty(zeit.GeraetIdent) && !TextUtils.isEmpty(zeit.BaustellenIdent))
					c = mSqlAdapter.getBaustelle(zeit.BaustellenIdent);

				if (c != null && c.moveToFirst()) {
					txt = new StringBuilder();
					// Shown as "[ID] Name", with the bracket part only when an ID exists and the
					// show-ID setting is on.
					if( !TextUtils.isEmpty(c.getString(c.getColumnIndex("ID"))) && CustomSettings.getShowId(getContext())) {
						txt.append( "[" + c.getString(c.getColumnIndex("ID")) + "] ");
					}
					txt.append(c.getString(c.getColumnIndex("Name")));

					baustelle.setText(txt.toString());
				}
			}
			finally {
				if(c!= null)
					c.close();
			}
			// Bauteil, Baubereich and Taetigkeit each follow the same pattern: the view is hidden
			// when the ident is empty, otherwise the name is looked up and the cursor closed.
			if( TextUtils.isEmpty(zeit.BauteilIdent)) {
				bauteil.setVisibility(View.GONE);
			}
			else {
				bauteil.setVisibility(View.VISIBLE);
				c = mSqlAdapter.getBauteil(zeit.BauteilIdent);
				if( c.moveToFirst() ) {
					bauteil.setText(c.getString(c.getColumnIndex("Name")));
				}
				c.close();
			}

			if (TextUtils.isEmpty(zeit.BaubereichIdent)) {
				bereich.setVisibility(View.GONE);
			} else {
				bereich.setVisibility(View.VISIBLE);
				c = mSqlAdapter.getBaubereich(zeit.BaubereichIdent);
				if (c.moveToFirst()) {
					bereich.setText(c.getString(c.getColumnIndex("Name")));
				}
				c.close();
			}

			if (TextUtils.isEmpty(zeit.TaetigkeitIdent)) {
				taetigkeit.setVisibility(View.GONE);
			} else {
				taetigkeit.setVisibility(View.VISIBLE);
				c = mSqlAdapter.getTaetigkeit(zeit.TaetigkeitIdent);
				if (c.moveToFirst()) {
					taetigkeit.setText(c.getString(c.getColumnIndex("Name")));
				}
				c.close();
			}

			if( TextUtils.isEmpty(zeit.Text)) {
				text.setVisibility( View.GONE );
			}
			else {
				text.setVisibility( View.VISIBLE );
				text.setText(zeit.Text);
			}

			return v;
		}

		/**
		 * On the first call the view's original colours are stored in its tag. Later calls restore
		 * them, undoing the grey set for a Feierabend row.
		 */
		private void resetTextColor(TextView... views) {
			for (TextView view : views) {
				if (!(view.getTag() instanceof ColorStateList))
					view.setTag(view.getTextColors());
				view.setTextColor((ColorStateList) view.getTag());
			}
		}
	}
}
