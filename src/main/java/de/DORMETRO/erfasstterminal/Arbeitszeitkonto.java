/*
 * Shows one person's working-time account and closes itself after a period without interaction.
 * onCreate reads the person's ident from the starting intent and finishes at once if the ident is
 * missing or no account is found. Otherwise it fills the layout from the account's key/value map
 * and shows the last-change date and the name. A single inactivity timer is restarted on every
 * click or scroll. The screen returns RESULT_OK with "reset" false when the user presses back, or
 * with "reset" true when the timer expires.
 */
package de.DORMETRO.erfasstterminal;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.DORMETRO.erfasstterminal.data.AZKonto;
import de.DORMETRO.erfasstterminal.util.ChipScanLogger;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.DORMETRO.erfasstterminal.util.PersonManager;
import de.eins.zwei.drei.erfasst.terminal.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Arbeitszeitkonto extends BaseActivity {

    /**
     * Replaced rather than reused in startTimer, because a cancelled Timer rejects further
     * schedule calls.
     */
    private Timer timeoutTimer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent myIntent = getIntent();
        // Without the ident no account can be looked up, so the screen closes before any layout is
        // inflated.
        if (!myIntent.hasExtra("personalIdent")) {
            finish();
            return;
        }

        setContentView(R.layout.activity_arbeitszeitkonto);

        String personalIdent = myIntent.getStringExtra("personalIdent");
        // A missing name shows as an empty label instead of null.
        String personalName = myIntent.hasExtra("personalName") ? myIntent.getStringExtra("personalName") : "";

        // Nutzer-Logger starten
        if (getIntent().hasExtra("logger")) {
            ChipScanLogger logger = (ChipScanLogger) getIntent().getSerializableExtra("logger");
            logger.ActivityOpened("Arbeitszeitkonto", personalIdent);
            logger.Log(getContext());
        }

        // A null account also closes the screen; the caller gets no result set here.
        AZKonto temp = PersonManager.getAZKonto(getContext(), personalIdent);
        if (temp == null) {
            finish();
            return;
        }

        Resources r = getResources();
        // Each map key k is turned into the view id "tv" + k at runtime, so key "Saldo" fills
        // R.id.tvSaldo. The layout must hold a TextView for every key, because getIdentifier
        // returns 0 for an unknown name.
        for (Map.Entry<String, String> e : temp.getAsHashMap().entrySet()) {
            String k = e.getKey();
            String v = e.getValue();
            TextView target = (TextView) findViewById(r.getIdentifier("tv" + k, "id", getPackageName()));
            target.setText(v);
        }
        Date d = temp.LastChange;
        SimpleDateFormat sd = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        TextView date = (TextView) findViewById(R.id.tvDatumAZKSync);
        date.setText(sd.format(d));

        // Clicks and scrolls both restart the countdown, so the timeout counts from the last
        // interaction rather than from opening.
        LinearLayout ll = (LinearLayout) findViewById(R.id.llAZKonto);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTimer(CustomSettings.getDefaultTimeout(getContext()));
            }
        });

        ScrollView sv = (ScrollView) findViewById(R.id.svAZKonto);
        ViewTreeObserver obs = sv.getViewTreeObserver();
        obs.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                startTimer(CustomSettings.getDefaultTimeout(getContext()));
            }
        });

        TextView name = (TextView) findViewById(R.id.tvAZKStatusName);
        name.setText(personalName);

        Button btnBack = (Button) findViewById(R.id.bAZKStatusBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling first keeps a pending timeout from finishing again and replacing this
                // result with reset=true.
                timeoutTimer.cancel();
                Intent returnIntent = new Intent();
                returnIntent.putExtra("reset", false);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        startTimer(CustomSettings.getDefaultTimeout(getContext()));
    }

    /**
     * time is a delay in milliseconds. The task runs on the Timer's background thread and calls
     * setResult and finish from there.
     */
    private void startTimer(int time) {
        timeoutTimer.cancel();
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("reset", true);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }, time);
    }

    @Override
    protected void onDestroy() {
        // Stops a pending timeout from firing after the activity is gone.
        timeoutTimer.cancel();
        super.onDestroy();
    }

    private Context getContext() {
        return this;
    }
}
