/*
 * Keeps three dependent spinners for Bauteil, Baubereich and Taetigkeit in step with the Baustelle
 * chosen in the spinner this listens to. onItemSelected reads the Ident column of the selected
 * cursor row and calls changeBaustelle, which refills the three spinners through SpinnerUtil and
 * then applies any selections queued by setSelection once. The constructors take the spinners from
 * an activity, from a dialog view, or as arguments.
 */
package de.DORMETRO.erfasstterminal.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapter;
import de.eins.zwei.drei.erfasst.terminal.R;

public class BaustelleChangedListener implements AdapterView.OnItemSelectedListener
{
	private View mParentView = null;
	private Spinner mSpinBauteil = null;
	private Spinner mSpinBaubereich = null;
	private Spinner mSpinTaetigkeit = null;
	private SQLiteAdapter mSqlAdapter = null;
	private Context mContext = null;

	/**
	 * Selections queued by setSelection; each is applied on the next changeBaustelle and then
	 * cleared.
	 */
	private String mSelBauteil = null;
	private String mSelBaubereich = null;
	private String mSelTaetigkeit = null;
	
	/**
	 * Leaves mContext null, which the bind calls then receive.
	 */
	public BaustelleChangedListener(Activity activityScan, SQLiteAdapter sqlAdpt)
	{
		if(activityScan != null)
		{
			mSpinBauteil = (Spinner) activityScan.findViewById(R.id.spin_bauteil);
			mSpinBaubereich = (Spinner) activityScan.findViewById(R.id.spin_baubereich);
			mSpinTaetigkeit = (Spinner) activityScan.findViewById(R.id.spin_taetigkeit);
			mParentView = activityScan.findViewById(android.R.id.content);
		}
		mSqlAdapter = sqlAdpt;		
	}

	public BaustelleChangedListener(View dialogView, SQLiteAdapter sqlAdpt, Context ctx)
	{
		if(dialogView != null)
		{
			mSpinBauteil = (Spinner) dialogView.findViewById(R.id.spin_bauteil);
			mSpinBaubereich = (Spinner) dialogView.findViewById(R.id.spin_baubereich);
			mSpinTaetigkeit = (Spinner) dialogView.findViewById(R.id.spin_taetigkeit);
			mParentView = dialogView;
		}
		mContext = ctx;
		mSqlAdapter = sqlAdpt;
	}

	/**
	 * Sets no parent view, so changeBaustelle always takes the fill path.
	 */
	public BaustelleChangedListener(Spinner spinBauteil, Spinner spinBaubereich, Spinner spinTaetigkeit, SQLiteAdapter sqlAdpt)
	{
		mSpinBauteil = spinBauteil;
		mSpinBaubereich = spinBaubereich;
		mSpinTaetigkeit = spinTaetigkeit;
		mSqlAdapter = sqlAdpt;
	}
	
	public void setSelection(String selBauteil, String selBaubereich, String selTaetigkeit)
	{
		mSelBauteil = selBauteil;
		mSelBaubereich = selBaubereich;
		mSelTaetigkeit = selTaetigkeit;
	}
	
	public void changeBaustelle(String baustellenIdent, boolean bind)
	{
		// An empty ident clears all three spinners; the spinner fields must be set, as this runs
		// outside the try.
		if(baustellenIdent == null || baustellenIdent.length() == 0)
		{
			mSpinBauteil.setAdapter(null);
			mSpinBaubereich.setAdapter(null);
			mSpinTaetigkeit.setAdapter(null);
			return;
		}
		
		try 
		{			
			// Binding needs a parent view and bind true; otherwise entries are filled straight
			// into the spinner, and Taetigkeiten are always filled.
			if(mParentView != null && bind)
			{
				SpinnerUtil.bindBaustellenBauteile(baustellenIdent, mParentView, mSqlAdapter, mContext);
			}
			else
			{
				SpinnerUtil.fillBaustellenBauteile(baustellenIdent, mSpinBauteil, mSqlAdapter);
			}

			if(mParentView != null && bind)
			{
				SpinnerUtil.bindBaustellenBaubereiche(baustellenIdent, mParentView, mSqlAdapter, mContext);
			}
			else
			{
				SpinnerUtil.fillBaustellenBaubereiche(baustellenIdent, mSpinBaubereich, mSqlAdapter);
			}
			
			SpinnerUtil.fillBaustellenTaetigkeiten(baustellenIdent, mSpinTaetigkeit, mSqlAdapter);
			
			// Selections are applied after filling, since they must match an Ident in the new
			// entries, and cleared so a later Baustelle change does not reapply them.
			if(mSelBauteil != null)
			{
				SpinnerUtil.setSpinnerSelection(mSpinBauteil, "Ident", mSelBauteil);
				mSelBauteil = null;
			}
			
			if(mSelBaubereich != null)
			{
				SpinnerUtil.setSpinnerSelection(mSpinBaubereich, "Ident", mSelBaubereich);
				mSelBaubereich = null;
			}
			
			if(mSelTaetigkeit != null)
			{
				SpinnerUtil.setSpinnerSelection(mSpinTaetigkeit, "Ident", mSelTaetigkeit);
				mSelTaetigkeit = null;
			}
		}
		catch (Exception ex) 
		{
			// Any failure is printed and swallowed; spinners filled before it keep their new
			// entries.
			ex.printStackTrace();
		}
	}

	/**
	 * Spinner-OnItemSelectedListener implementation
	 */
	@Override
	public void onItemSelected(AdapterView<?> av, View v, int pos, long id)
	{
		// Assumes the adapter's items are Cursors with an Ident column and always asks to bind.
		Cursor data = (Cursor)av.getItemAtPosition(pos);
		changeBaustelle(data.getString(data.getColumnIndex("Ident")), true);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0)
	{
		// nothing happens here
	}
}
