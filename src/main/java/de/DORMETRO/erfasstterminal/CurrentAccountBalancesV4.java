/*
 * Shows one staff member's current account balances (previous month, current month, total, last
 * change) and closes itself after a period of inactivity. The person comes from the personalIdent
 * extra, and the accounts come from PersonManager. The result intent carries "reset": false when
 * the back button is used and true when the inactivity timer fires. Tapping the layout or
 * scrolling restarts the timer.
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

import de.DORMETRO.erfasstterminal.data.CurrentAccountsV4;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.util.ChipScanLogger;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.DORMETRO.erfasstterminal.util.PersonManager;
import de.eins.zwei.drei.erfasst.terminal.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CurrentAccountBalancesV4 extends BaseActivity {
    /**
     * Replaced on every restart, because a cancelled Timer cannot schedule new tasks.
     */
    private Timer t;

    public CurrentAccountBalancesV4() {
        t = new Timer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Without personalIdent there is nothing to show, so the activity finishes before any
        // layout is set.
        if (!intent.hasExtra("personalIdent")) {
            this.finish();
            return;
        }

        setContentView(R.layout.activity_work_account_ballances_v4);

        String personalIdent = intent.getStringExtra("personalIdent");
        String personalName = intent.hasExtra("personalName") ? intent.getStringExtra("personalName") : "";

        List<CurrentAccountsV4> accounts = PersonManager.getV4CurrentAccounts(getContext(), personalIdent);

        // A null list closes the activity. An empty list just shows no rows.
        if (accounts == null) {
            this.finish();
            return;
        }

        // The optional logger records that this screen was opened for the given person.
        if (getIntent().hasExtra("logger")) {
            ChipScanLogger l = (ChipScanLogger) getIntent().getSerializableExtra("logger");

            l.ActivityOpened("CurrentAccountBalancesV4", personalIdent);

            l.Log(getContext());
        }

        LinearLayout ll = (LinearLayout) findViewById(R.id.lvTimeAccountList);

        for (CurrentAccountsV4 a : accounts) {
            View v = getLayoutInflater().inflate(R.layout.collected_account_balance_v4, null);

            ((TextView) v.findViewById(R.id.tvAccountName)).setText(a.getAccountName());
            ((TextView) v.findViewById(R.id.tvPreviousMonth)).setText(formatTime(a.getPreviousMonthValue(), a.getUnit()));
            ((TextView) v.findViewById(R.id.tvCurrentMonth)).setText(formatTime(a.getCurrentMonthValue(), a.getUnit()));
            ((TextView) v.findViewById(R.id.tvTotal)).setText(formatTime(a.getCurrentValue(), a.getUnit()));
            ((TextView) v.findViewById(R.id.lastUpdate)).setText(SQLiteAdapterBase.getDateTimeFormatterDE().format(a.getLastChange()));

            ll.addView(v);
        }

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
                // Cancelled first, so a pending timeout cannot fire later and overwrite the result
                // with reset true.
                t.cancel();

                Intent intent = new Intent();
                intent.putExtra("reset", false);

                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        startTimer(CustomSettings.getDefaultTimeout(getContext()));
    }

    private String formatTime(double d, String unit) {
        // Unit "D" is shown in days, and every other unit in hours. For example, 7.5 with "D"
        // becomes "7.50 Tage", using the default locale's decimal separator.
        if (unit.equals("D")) {
            return String.format("%.2f Tage", d);
        } else {
            return String.format("%.2f Stunden", d);
        }
    }

    // Restarts the inactivity timer; when it expires the activity closes with "reset" set
    private void startTimer(int millis) {
        // The old timer is cancelled and replaced before scheduling, since a cancelled Timer
        // rejects new tasks.
        t.cancel();

        t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's own thread and reports reset true to the caller.
                Intent intent = new Intent();
                intent.putExtra("reset", true);

                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }, millis);
    }

    @Override
    protected void onDestroy() {
        // Stops the timer's thread so that no timeout fires after the activity is gone.
        t.cancel();
        super.onDestroy();
    }

    private Context getContext() {
        return this;
    }
}
