/*
 * Shows one person's recorded work times as rows of text with a summed duration, then closes
 * itself after ten seconds without touches and reports back to the caller through a result intent.
 * onCreate reads the person, an optional status, location, rights and logger from the launching
 * intent, fills the list, and offers a correction screen when rights allow. onResume rebuilds the
 * list each time. The buttons, the back press and the NFC paths cancel the shared closeTimer
 * before finishing with RESULT_OK, carrying a "reset" flag or, after a scan, the scan intent under
 * "cIntent". startTimer replaces closeTimer on each touch, so the countdown restarts from the full
 * time.
 */
package de.DORMETRO.erfasstterminal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.DORMETRO.erfasstterminal.data.Arbeitszeit;
import de.DORMETRO.erfasstterminal.data.MitarbeiterStatus;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapter;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.util.ChipScanLogger;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.DORMETRO.erfasstterminal.util.Rights;
import de.eins.zwei.drei.erfasst.terminal.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class DailyOverview extends BaseActivity{
	/**
	 * Replaced rather than reused by startTimer, because a cancelled java.util.Timer cannot
	 * schedule again.
	 */
	private Timer closeTimer = new Timer();
	/**
	 * Inactivity time in milliseconds before the screen closes itself: 10000 ms, i.e. ten seconds.
	 */
	private final static int TIMER_TIME = 10000;
	private SQLiteAdapterBase mAdapter;
	/**
	 * Set to true only when a status extra arrived; sent back as the "reset" extra by the close
	 * button and the timer.
	 */
	private boolean finish = false;
	private Rights rights;
	private String personalIdent;
	private Location location = null;
	private LinearLayout llOverview;
	/**
	 * Request code for the correction list; onActivityResult acts only on results carrying it.
	 */
	private final int requestCorrect = 1;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_daily_overview);
		
		mAdapter = SQLiteAdapterBase.getInstance(getContext());
		
		Intent i = getIntent();
		personalIdent = i.getStringExtra("pID");
		String personName = i.getStringExtra("pName");
		// A non-null status switches the heading to a confirmation of the clock action and sets
		// finish.
		MitarbeiterStatus personStatus = (MitarbeiterStatus)i.getSerializableExtra("pStatus");
		if(i.hasExtra("location"))
			location = (Location)i.getParcelableExtra("location");
		
		// Rights passed as a parcel are used as they are; otherwise they are built from the person
		// ident.
		if(i.hasExtra("right")){
			rights = i.getParcelableExtra("right");
		} else {
			rights = new Rights(personalIdent, getContext());
		}
		if(getIntent().hasExtra("logger")) {
			ChipScanLogger cl = (ChipScanLogger)getIntent().getSerializableExtra("logger");
			cl.ActivityOpened("DailyOverview", personalIdent);
			cl.Log(getContext());
		}
		
		llOverview = (LinearLayout)findViewById(R.id.llOverviewMain);
		TextView tOverviewHead = ((TextView)findViewById(R.id.tvOverviewInfo));
		if(personStatus != null) {
			finish = true;
			switch (personStatus) {
			case Angemeldet:
		        tOverviewHead.setText("Sie haben sich angemeldet.");
				break;
			case Pause:
				tOverviewHead.setText("Sie machen jetzt Pause.");
				break;
			case Abgemeldet:
				tOverviewHead.setText("Sie haben sich abgemeldet.");
				break;
			default:
				break;
			}
		} else {
			// Without a status the heading names the person and today's date in the pattern
			// dd.MM.yyyy.
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US );
			Date currentDate = new Date();
		    tOverviewHead.setText("Übersicht für " + personName + " am " + sdf.format(currentDate));
		}
		
		startTimer(TIMER_TIME);
		// Must run before the correction button check below, which reads the child count this
		// fills.
		fillLayoutWithOverview(llOverview, mAdapter, personalIdent, getContext());

		((LinearLayout)findViewById(R.id.llDailyOverview)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any tap on the outer layout restarts the ten-second countdown.
				startTimer(TIMER_TIME);
			}
		});
		
		((ScrollView)findViewById(R.id.svOverviewMain)).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				startTimer(TIMER_TIME);
				// Returning false lets the ScrollView still handle the touch, so scrolling keeps
				// working while the countdown restarts.
				return false;
			}
		});
		
		((Button)findViewById(R.id.bOverviewMain)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancelling first keeps the pending task from calling setResult and finish a
				// second time.
				closeTimer.cancel();
				
				Intent result = new Intent();
				result.putExtra("reset", finish);
				setResult(RESULT_OK, result);
				finish();
			}
		});
		
		Button bCorrect = (Button)findViewById(R.id.bKorrektur);
		// Correction is offered only with the Korrektur right and at least one listed entry; with
		// no entries the button is hidden.
		if(rights.Korrektur && llOverview.getChildCount() > 0){
			bCorrect.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The countdown stops while the correction list is open; onResume restarts it
					// on return.
					closeTimer.cancel();
					Intent i = new Intent(getContext(), ZeitenBearbeitenList.class);
					i.putExtra("personalIdent", personalIdent);
					i.putExtra("location", location);
					startActivityForResult(i,requestCorrect);
				}
			});
			bCorrect.setVisibility(View.VISIBLE);
		} else {
			bCorrect.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * lädt die Übersicht neu
	 */
	private void reloadOverview(){
		// Guards against a call before onCreate has found the layout; clearing first keeps rows
		// from doubling when onResume follows onCreate's own fill.
		if(llOverview != null){
			llOverview.removeAllViews();
			fillLayoutWithOverview(llOverview, mAdapter, personalIdent, getContext());
		}
	}
	
	/**
	 * Füllt das übergebene Layout mit den erfassten Zeiten des aktuellen Tages
	 * @param llOverview Layout
	 * @param mAdapter DB
	 * @param personalIdent PersonalIdent
	 * @param context Context
	 */
	private void fillLayoutWithOverview(final LinearLayout llOverview, final SQLiteAdapterBase mAdapter, final String personalIdent, final Context context){
		// Sum in milliseconds of the durations of finished entries.
		Long GesamtDauer = 0L;
		// Rows are collected here and added to the layout only after the total is set.
		List<TextView> result = new ArrayList<TextView>();
		for(Arbeitszeit a : SQLiteAdapter.getDailyOverview(mAdapter, personalIdent, context)){
			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			TextView tvCurTime = new TextView(context);
			tvCurTime.setLayoutParams(lparams);
			tvCurTime.setTextSize(30.0f);
			// Entries with Heute set are black, all others gray.
			if(a.Heute)
				tvCurTime.setTextColor(Color.BLACK);
			else 
				tvCurTime.setTextColor(Color.GRAY);
			tvCurTime.setTypeface(null, Typeface.BOLD);
			// Open entries, with no Ende, show only the short start time.
			tvCurTime.setText(a.getShortBeginn() + (a.Ende == null ? "" : (" - " + a.getShortEnde())));
			
			TextView tvCurTaetigkeit = new TextView(context);
			tvCurTaetigkeit.setLayoutParams(lparams);
			tvCurTaetigkeit.setTextSize(30.0f);
			if(a.Heute)
				tvCurTaetigkeit.setTextColor(Color.BLACK);
			else
				tvCurTaetigkeit.setTextColor(Color.GRAY);
			// Site and activity go on separate lines; optional lines follow, each only when its
			// setting is on and the value is present.
			tvCurTaetigkeit.setText(a.Baustelle + "\r\n" + a.Taetigkeit);
			if (CustomSettings.getShowBaubereiche(getContext()) && a.Baubereich != null)
				tvCurTaetigkeit.setText(tvCurTaetigkeit.getText() + "\r\n" + a.Baubereich);
			if (CustomSettings.getShowBauteile(getContext()) && a.Bauteil != null)
				tvCurTaetigkeit.setText(tvCurTaetigkeit.getText() + "\r\n" + a.Bauteil);
			// Text is skipped when empty or when it holds the literal string "null".
			if (CustomSettings.getShowTextEingabe(getContext()) && !TextUtils.isEmpty(a.Text) && !a.Text.equals("null"))
				tvCurTaetigkeit.setText(tvCurTaetigkeit.getText() + "\r\n" + "Text: \"" + a.Text + "\"");
			// The trailing line break leaves a gap before the next entry's time row.
			tvCurTaetigkeit.setText(tvCurTaetigkeit.getText() + "\r\n");

			result.add(tvCurTime);
			result.add(tvCurTaetigkeit);
			
			// Only entries with an Ende count towards the total, which is shown as hh:mm; e.g.
			// 9,000,000 ms is 2 hours and 150 − 120 = 30 minutes, giving "02:30".
			if(a.Ende != null)
				GesamtDauer += a.Arbeitsdauer;
		}
		
		((TextView)findViewById(R.id.tvDailyOverviewGesamt)).setText(String.format("%02d:%02d", 
		    TimeUnit.MILLISECONDS.toHours(GesamtDauer),
		    TimeUnit.MILLISECONDS.toMinutes(GesamtDauer) - 
		    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(GesamtDauer))));
		
		// Rows appear in the order getDailyOverview returned them, each time row before its
		// activity row.
		for(TextView tv: result)
			llOverview.addView(tv);
	}
	
	/**
	 * regelt den Timer
	 * @param timerTime Zeit bis zum Schließen der Activity
	 */
	private void startTimer(int timerTime){
		// Cancels the old countdown and starts a fresh one, so each call pushes the close back to
		// the full timerTime.
		closeTimer.cancel();
		closeTimer = new Timer();
		closeTimer.schedule(new TimerTask() {
		
			@Override
			public void run() {
				// Runs on the timer's thread; returns the finish flag as "reset" like the close
				// button does.
				Intent result = new Intent();
				result.putExtra("reset", finish);
				setResult(RESULT_OK, result);
				finish();			
			}
		}, timerTime);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.daily_overview, menu);
		return true;
	}
	
	@Override
	public void onBackPressed() {
		closeTimer.cancel();
		Intent result = new Intent();
		// Back always asks the caller to reset, regardless of the finish flag.
		result.putExtra("reset", true);
		setResult(RESULT_OK, result);
		finish();
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Rebuilds the list, picking up edits made in the correction screen, and restarts the
	    // countdown.
	    reloadOverview();
	    startTimer(TIMER_TIME);
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		// An NFC chip scan while this screen is open closes it and hands the scan intent back
		// under "cIntent".
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
			closeTimer.cancel();
			Intent i = new Intent();
			i.putExtra("cIntent", intent);
			setResult(RESULT_OK, i);
			finish();
		} else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
			closeTimer.cancel();
			Intent i = new Intent();
			i.putExtra("cIntent", intent);
			setResult(RESULT_OK, i);
			finish();
		}
	}
	
	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        // Only a correction result carrying a scan intent is forwarded unchanged to the
	        // caller, closing this screen too; other results leave it open.
	        if(requestCode == requestCorrect && data != null && data.hasExtra("cIntent")){
	        	setResult(RESULT_OK, data);
				finish();
	        }
	    }
	
	@Override
	protected void onDestroy() {
		// Stops a pending countdown so it cannot call finish after destruction.
		closeTimer.cancel();
		super.onDestroy();
	}

	private Context getContext(){
		return this;
	}
}
