/*
 * Shows a person's V4 work-time accounts as one inflated row per account and closes itself when
 * left idle. The intent must carry "personalIdent", and PersonManager must return a list,
 * otherwise the screen finishes at once. The field t holds the single running inactivity
 * countdown: onCreate starts it, taps on the container and scrolling restart it through
 * startTimer, and the back button and onDestroy cancel it. The back button and the countdown both
 * finish with RESULT_OK and differ only in the "reset" extra.
 */
package de.DORMETRO.erfasstterminal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.DORMETRO.erfasstterminal.data.AccountsV4;
import de.DORMETRO.erfasstterminal.util.ChipScanLogger;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.DORMETRO.erfasstterminal.util.PersonManager;
import de.eins.zwei.drei.erfasst.terminal.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Zeigt die Arbeitszeitkonten (V4) einer Person. Zurück schließt mit "reset" = false, der
 * Inaktivitäts-Timer mit "reset" = true.
 */
public class WorkAccountBalancesV4 extends BaseActivity {
	/**
	 * The one pending inactivity countdown; startTimer replaces it, because a java.util.Timer
	 * cannot schedule again once cancelled.
	 */
	private Timer t;

	/**
	 * Creating a timer here gives onDestroy something to cancel even when onCreate finishes early,
	 * before any countdown starts.
	 */
	public WorkAccountBalancesV4() {
		t = new Timer();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// Without an ident nothing is looked up or shown, and the return keeps the rest of
		// onCreate from running.
		if (!intent.hasExtra("personalIdent")) {
			this.finish();
			return;
		}

		setContentView(R.layout.activity_work_account_ballances_v4);

		String personalIdent = intent.getStringExtra("personalIdent");
		String personalName = intent.hasExtra("personalName") ? intent.getStringExtra("personalName") : "";

		List<AccountsV4> accounts = PersonManager.getV4Accounts(getContext(), personalIdent);

		// A null list closes the screen; an empty list still shows the screen, with no rows.
		if (accounts == null) {
			this.finish();
			return;
		}

		// The logger extra is optional; when present it records this screen and the ident, then
		// writes the entry.
		if (getIntent().hasExtra("logger")) {
			ChipScanLogger l = (ChipScanLogger) getIntent().getSerializableExtra("logger");

			l.ActivityOpened("WorkAccountBalancesV4", personalIdent);

			l.Log(getContext());
		}

		// Die Kontostände haben kein eigenes Datum, angezeigt wird die letzte Kontensynchronisation.
		String lastUpdate = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(CustomSettings.getLastAZKSync(getContext()));

		LinearLayout ll = (LinearLayout) findViewById(R.id.lvTimeAccountList);

		for (AccountsV4 a : accounts) {
			View v = getLayoutInflater().inflate(R.layout.collected_account_balance_v4, null);

			((TextView) v.findViewById(R.id.tvAccountName)).setText(a.getName());
			((TextView) v.findViewById(R.id.tvPreviousMonth)).setText(formatTime(a.getPreviousMonthValue()));
			((TextView) v.findViewById(R.id.tvCurrentMonth)).setText(formatTime(a.getCurrentMonthValue()));
			((TextView) v.findViewById(R.id.tvTotal)).setText(formatTime(a.getCurrentValue()));
			((TextView) v.findViewById(R.id.lastUpdate)).setText(lastUpdate);

			// Rows are appended in the order PersonManager returns the accounts.
			ll.addView(v);
		}

		// A tap on the container or a scroll counts as activity and restarts the countdown with
		// the default timeout.
		findViewById(R.id.llAZKontov4).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startTimer(CustomSettings.getDefaultTimeout(getContext()));
			}
		});

		findViewById(R.id.svAZKontoV4).getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				startTimer(CustomSettings.getDefaultTimeout(getContext()));
			}
		});

		((TextView) findViewById(R.id.tvAZKv4StatusName)).setText(personalName);

		findViewById(R.id.bAZKv4StatusBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling first keeps a pending countdown from finishing again with reset =
				// true after the user has left.
				t.cancel();

				Intent intent = new Intent();
				intent.putExtra("reset", false);

				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		// The first countdown starts only after all rows and listeners are in place.
		startTimer(CustomSettings.getDefaultTimeout(getContext()));
	}

	/**
	 * Die Konten werden in Stunden geführt, z. B. 7.5 als "7,50 Stunden".
	 */
	private String formatTime(double d) {
		// The decimal separator follows the device's default locale, so an English locale gives
		// "7.50 Stunden" and a negative balance such as -1.25 gives "-1,25 Stunden" under German.
		return String.format("%.2f Stunden", d);
	}

	/**
	 * Each call cancels the old timer and schedules a fresh one, so only the latest activity
	 * counts; the task then runs on the timer's own thread after millis milliseconds.
	 */
	private void startTimer(int millis) {
		t.cancel();

		t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.putExtra("reset", true);

				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}, millis);
	}

	@Override
	protected void onDestroy() {
		// Stops a pending countdown so it cannot fire after the activity is destroyed.
		t.cancel();
		super.onDestroy();
	}

	/**
	 * Lets the anonymous listeners and the timer task reach the activity, where "this" would be
	 * the listener itself.
	 */
	private Context getContext() {
		return this;
	}
}
