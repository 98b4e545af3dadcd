/*
 * Reads the form's spinner selections, note text and time inputs below one root view, packs them
 * into a Bundle and writes them back, and resets spinners to fixed defaults. The Activity
 * constructor also keeps the Context that the Bauteil, Baubereich and text getters pass to
 * CustomSettings; the View constructor leaves it null.
 */
package de.DORMETRO.erfasstterminal.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.eins.zwei.drei.erfasst.terminal.R;

import java.text.ParseException;
import java.util.Date;

public class LeistungCollector {

	private View _context = null;
	private Context mContext = null;
	
	public LeistungCollector(View context) {
		_context = context;
	}
	
	public LeistungCollector(Activity context) {
		// This is the activity's content frame, so every lookup searches its whole layout.
		_context = context.findViewById(android.R.id.content);
		mContext = context;
	}

	@Override
	protected void finalize() throws Throwable {
		_context = null;
		super.finalize();
	}
	
	/**
	 * The spinner's selected item is cast to Cursor and its "Ident" column is read, so the spinner
	 * must be backed by cursor rows; the result is null when the spinner is absent or nothing is
	 * selected.
	 */
	public String getItemIdent(int id) {
		
		Spinner spin = (Spinner) _context.findViewById(id);
		
		if(spin == null)
			return null;
		
		Cursor selected = (Cursor) spin.getSelectedItem();
		return selected != null ? selected.getString(selected.getColumnIndex("Ident")) : null;
	}
	
	public String getBaustelleIdent()
	{
        return getItemIdent(R.id.spin_baustelle);
	}
	
	/**
	 * Null whenever Bauteile are switched off in the settings, even if the spinner exists, so
	 * saved state then holds null.
	 */
	public String getBauteilIdent() {
        if(!CustomSettings.getShowBauteile(mContext)) {
            return null;
        }
        return getItemIdent(R.id.spin_bauteil);
	}

    public String getBaubereichIdent() {
        if(!CustomSettings.getShowBaubereiche(mContext)) {
            return null;
        }
        return getItemIdent(R.id.spin_baubereich);
    }
	
	public String getTaetigkeitIdent() {
		return getItemIdent(R.id.spin_taetigkeit);
	}

    public String getText(int id)
    {
        EditText view = (EditText) _context.findViewById(id);
        // Null when the field is absent or text entry is switched off.
        if (view == null || !CustomSettings.getShowTextEingabe(mContext))
            return null;
        return view.getText().toString();
    }
	
	public String getText() {
        return getText(R.id.txt_notiz);
	}

    public Time getTime(int id) {
        TimePicker tp = ((TimePicker) _context.findViewById(id));
        // Null when the layout has no TimePicker with this id.
        return tp != null ? new Time(tp.getCurrentHour(), tp.getCurrentMinute()) : null;
    }

    public Time getTimeFromButton(int id) {
        Button tp = ((Button) _context.findViewById(id));
        if (tp != null) {
            try {
                // The button label is parsed with the shared time format; an unparsable label
                // yields null, so that time is left out of the bundle.
                Date date = SQLiteAdapterBase.getTimeFormatter().parse(tp.getText().toString());
                return new Time(date);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * The keys bauteil, baubereich, taetigkeit and text are always put, possibly as null, while
     * time, begin and end are put as [hour, minute] only when read. The flag picks button labels
     * over TimePickers. The Baustelle selection is not stored.
     */
    public Bundle getStateBundle(boolean zeitManuellErlaubt)
    {
        Bundle returnBundle = new Bundle();
        returnBundle.putString("bauteil", getBauteilIdent());
        returnBundle.putString("baubereich",getBaubereichIdent());
        returnBundle.putString("taetigkeit", getTaetigkeitIdent());
        returnBundle.putString("text", getText());

        Time time = zeitManuellErlaubt ? getTimeFromButton(R.id.time) : getTime(R.id.time);
        if (time != null){
            returnBundle.putIntArray("time", new int[]{time.getHour(),time.getMinutes()});
        }
        time = zeitManuellErlaubt ? getTimeFromButton(R.id.time_begin) : getTime(R.id.time_begin);
        if (time != null){
            returnBundle.putIntArray("begin", new int[]{time.getHour(),time.getMinutes()});
        }
        time = zeitManuellErlaubt ? getTimeFromButton(R.id.time_end) : getTime(R.id.time_end);
        if (time != null){
            returnBundle.putIntArray("end", new int[]{time.getHour(),time.getMinutes()});
        }
        return returnBundle;
    }

    /**
     * @param zeitEingabeManuell true heißt, das Feld 'time' wird nicht wiederhergestellt
     */
    public void restoreStateFromBundle(Bundle bundle, boolean zeitEingabeManuell)
    {
        // Each field is restored only when its view exists in the current layout.
        Spinner spBauteil = (Spinner) _context.findViewById(R.id.spin_bauteil);
        if (spBauteil != null){
            SpinnerUtil.setSpinnerSelection(spBauteil,"Ident", bundle.getString("bauteil"));
        }
        Spinner spBaubereich = (Spinner) _context.findViewById(R.id.spin_baubereich);
        if (spBaubereich != null)
        {
            SpinnerUtil.setSpinnerSelection(spBaubereich, "Ident", bundle.getString("baubereich"));
        }
        Spinner spTaetigkeit = (Spinner) _context.findViewById(R.id.spin_taetigkeit);
        if (spTaetigkeit != null)
        {
            SpinnerUtil.setSpinnerSelection(spTaetigkeit, "Ident", bundle.getString("taetigkeit"));
        }
        EditText txtNotiz = (EditText) _context.findViewById(R.id.txt_notiz);
        if (txtNotiz != null){
            txtNotiz.setText(bundle.getString("text"));
        }
        // Only time is restored, and only into a TimePicker; begin and end are stored but not read
        // back here.
        if (!zeitEingabeManuell) {
            TimePicker time = (TimePicker) _context.findViewById(R.id.time);
            // Null when time was absent while saving, which leaves the picker as it is.
            int[] timeInts = bundle.getIntArray("time");

            if (time != null && timeInts != null) {
                time.setCurrentHour(timeInts[0]);
                time.setCurrentMinute(timeInts[1]);
            }
        }
    }

	/**
	 * Matches on the Name column, not Ident: Allgemein for Bauteil and Baubereich, Sonstiges for
	 * Taetigkeit.
	 */
	public void restoreDefaults() {

        Spinner spin = (Spinner) _context.findViewById(R.id.spin_bauteil);
        if (spin != null) {
            SpinnerUtil.setSpinnerSelection(spin, "Name", "Allgemein");
        }

        spin = (Spinner) _context.findViewById(R.id.spin_baubereich);
        if (spin != null) {
            SpinnerUtil.setSpinnerSelection(spin, "Name", "Allgemein");
        }

        spin = (Spinner) _context.findViewById(R.id.spin_taetigkeit);
        if (spin != null) {
            SpinnerUtil.setSpinnerSelection(spin, "Name", "Sonstiges");
        }
	}
	
	public void saveAsDefault(){
	}
	
}
