/*
 * Screen for entering a new request (ticket) for the person whose ident arrives as the
 * personalIdent intent extra. onCreate reads the holidayInHours setting, wires the date and time
 * pickers, the hours checkbox, the save and abort buttons and a spinner of ticket wage types
 * loaded from ST_Lohnarten, and then sets which time rows are visible. The date listeners keep
 * begin from falling after end. The checkbox and the setting decide which times are shown and
 * copied into the ticket. Saving validates the input, builds a Ticket with a random UUID and
 * Pending status, and closes the screen on success.
 */
package de.DORMETRO.erfasstterminal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import de.DORMETRO.erfasstterminal.data.AuswahllistenElement;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.data.Ticket;
import de.DORMETRO.erfasstterminal.data.TicketStatus;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.DORMETRO.erfasstterminal.util.DatepickerButton;
import de.DORMETRO.erfasstterminal.util.Time;
import de.DORMETRO.erfasstterminal.util.TimepickerButton;
import de.DORMETRO.erfasstterminal.util.UiFunctions;
import de.eins.zwei.drei.erfasst.terminal.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class Antrag extends BaseActivity {
    private DatepickerButton ticketDateBegin;
    private DatepickerButton ticketDateEnd;
    private TimepickerButton ticketTimeBegin;
    private TimepickerButton ticketTimeEnd;
    private CheckBox ticketWithHours;
    private View viewTimeBegin;
    private View viewTimeEnd;
    private EditText textInput;
    private Spinner ticketLohnart;
    private View ticketLohnartInfo;
    private String personalIdent;
    private boolean holidayInHours;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_antrag);

        personalIdent = getIntent().getStringExtra("personalIdent");
        // Read before setupControls because showOrHideTimeButtons, createTicket and validate all
        // branch on this flag.
        holidayInHours = CustomSettings.getHolidayInHours(getContext());

        setupControls();
        // Sets the starting visibility. It needs ticketWithHours and the two time views, which
        // setupControls has assigned by this point.
        showOrHideTimeButtons();
    }

    private void setupControls() {
        setupDateButtons();
        setupTimeButtons();
        setupCheckbox();
        setupSaveAndAbortButton();
        setupLohnarten();
        
        textInput = (EditText) findViewById(R.id.etTicketText);
    }

    private void setupLohnarten() {
        ticketLohnart = (Spinner)findViewById(R.id.spinnerTicketType);
        ticketLohnartInfo = findViewById(R.id.tvTicketType);
        
        ArrayAdapter<Lohnart> spinnerAdapter = new ArrayAdapter<Lohnart>(getContext(), android.R.layout.simple_spinner_item, getTicketLohnarten());
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // With no ticket wage types, both the spinner and its label are hidden. getLohnartIdent
        // and getLohnartTyp then fall back to null and 'U'.
        if (spinnerAdapter.getCount() == 0) {
            ticketLohnart.setVisibility(View.GONE);
            ticketLohnartInfo.setVisibility(View.GONE);
        } else {
            ticketLohnart.setVisibility(View.VISIBLE);
            ticketLohnartInfo.setVisibility(View.VISIBLE);
        }
        ticketLohnart.setAdapter(spinnerAdapter);
    }

    private List<Lohnart> getTicketLohnarten() {
        SQLiteAdapterBase adapter = SQLiteAdapterBase.getInstance(getContext());
        SQLiteDatabase readableDatabase = adapter.getReadableDatabase();
        StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append("SELECT ");
        // When ShowId is on, the first column becomes the ID in brackets followed by the name,
        // e.g. ID 12 and name Name give "[12] Name". The column order name, ident, type stays the
        // same either way, so the cursor indexes below still hold.
        cmdBuilder.append(CustomSettings.getShowId(getContext()) ? "'[' || ID || ']' || ' ' || " : ""); 
        cmdBuilder.append("Name, Ident, Typ FROM ST_Lohnarten WHERE IsTicket = 1 ORDER BY Name COLLATE NOCASE");
        Cursor cursor = readableDatabase.rawQuery(cmdBuilder.toString(), null);
        List<Lohnart> result = new ArrayList<Lohnart>();
        // The finally block closes the cursor even if reading a row throws.
        try {
            while (cursor.moveToNext()) {
                result.add(new Lohnart(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        
        return result;
    }

    private void setupSaveAndAbortButton() {
        Button save = (Button)findViewById(R.id.bSaveTicket);
        Button abort = (Button)findViewById(R.id.bAbortTicket);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled while saving and enabled again afterwards. Only a
                // successful save closes the screen. validate fails only when the end time is
                // before the begin time on the same day, which is what the dialog text reports.
                if (validate()) {
                    Ticket ticket = createTicket();
                    v.setEnabled(false);
                    boolean isSaved = ticket.save(getContext());
                    if (isSaved) {
                        UiFunctions.Toast(getContext(), "Erfolgreich gespeichert");
                        v.setEnabled(true);
                        finish();
                    }
                    else {
                        UiFunctions.Toast(getContext(), "Nicht gespeichert");
                        v.setEnabled(true);
                    }
                }
                else {
                    UiFunctions.AlertDialog(getContext(), "Falsche Eingabe", "Ende darf nicht vor dem Beginn liegen");
                }
            }
        });

        abort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setupCheckbox() {
        ticketWithHours = (CheckBox) findViewById(R.id.cbTicketWithHours);
        ticketWithHours.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showOrHideTimeButtons();
            }
        });
    }

    private void setupDateButtons() {
        ticketDateBegin = (DatepickerButton) findViewById(R.id.bTicketDateBegin);
        ticketDateEnd = (DatepickerButton) findViewById(R.id.bTicketDateEnd);

        ticketDateBegin.setOnChangeListener(new DatepickerButton.OnChangeListener() {
            @Override
            public void onChange(DatepickerButton source, Calendar newCalendar) {
                // Moving begin past end pulls end along to the same date, e.g. setting begin to
                // the 10th while end is the 8th makes end the 10th.
                if (ticketDateEnd.getCalendar().compareTo(newCalendar) < 0)
                    ticketDateEnd.setCalendar(newCalendar);
                showOrHideTimeButtons();
            }
        });
        ticketDateEnd.setOnChangeListener(new DatepickerButton.OnChangeListener() {
            @Override
            public void onChange(DatepickerButton source, Calendar newCalendar) {
                // The reverse rule: choosing an end before begin moves begin back to that end
                // date, so begin never lies after end.
                if (ticketDateBegin.getCalendar().compareTo(newCalendar) > 0)
                    ticketDateBegin.setCalendar(newCalendar);
                showOrHideTimeButtons();
            }
        });
    }

    private void showOrHideTimeButtons() {
        // The end time is shown only when holidayInHours is set. Otherwise an hours ticket has
        // only a begin time.
        if (ticketWithHours.isChecked()) {
            viewTimeBegin.setVisibility(View.VISIBLE);

            if (holidayInHours)
                viewTimeEnd.setVisibility(View.VISIBLE);
            else
                viewTimeEnd.setVisibility(View.GONE);
        }
        else {
            viewTimeBegin.setVisibility(View.GONE);
            viewTimeEnd.setVisibility(View.GONE);
        }
    }

    private void setupTimeButtons() {
        viewTimeBegin = findViewById(R.id.vTicketTimeBegin);
        viewTimeEnd = findViewById(R.id.vTicketTimeEnd);
        ticketTimeBegin = (TimepickerButton) findViewById(R.id.bTicketTimeBegin);
        ticketTimeEnd = (TimepickerButton) findViewById(R.id.bTicketTimeEnd);
        // Default times are 08:00 to 17:00 until the user picks others.
        ticketTimeBegin.setTime(new Time(8, 0));
        ticketTimeEnd.setTime(new Time(17, 0));
    }

    private Ticket createTicket() {
        Ticket ticket = new Ticket();
        ticket.PersonalIdent = personalIdent;
        ticket.Text = textInput.getText().toString();
        ticket.DateBegin = ticketDateBegin.getCalendar();
        ticket.DateEnd = ticketDateEnd.getCalendar();

        // Without holidayInHours only TimeBegin is copied, and TimeEnd is not set here. When the
        // box is unchecked, both times are cleared to null.
        if (ticketWithHours.isChecked()) {
            ticket.TimeBegin = ticketTimeBegin.getTime();
            if (holidayInHours)
                ticket.TimeEnd = ticketTimeEnd.getTime();
        }
        else {
            ticket.TimeBegin = null;
            ticket.TimeEnd = null;
        }

        ticket.Status = TicketStatus.Pending;
        // A random UUID becomes the new ticket's ident.
        ticket.Ident = UUID.randomUUID().toString();
        ticket.LohnartIdent = getLohnartIdent();
        ticket.Typ = getLohnartTyp();

        return ticket;
    }

    private String getLohnartIdent() {
        // An empty spinner has no selected item, so the ticket gets no wage type ident.
        if (ticketLohnart.getCount() == 0) {
            return null;
        } else {
            Lohnart l = (Lohnart)ticketLohnart.getSelectedItem();
            return l.Ident;
        }
    }

    private char getLohnartTyp() {
        if (ticketLohnart.getCount() == 0) {
            return 'U';
        } else {
            Lohnart l = (Lohnart)ticketLohnart.getSelectedItem();
            // Only the first character of the wage type's Typ is stored on the ticket.
            return l.Typ.charAt(0);
        }
    }

    private boolean validate() {
        // Only one case fails: hours mode with holidayInHours on, begin and end calendars equal,
        // and a begin time later than the end time, e.g. 17:00 to 08:00. Equal times pass, and
        // every other case returns true.
        if (!ticketWithHours.isChecked())
            return true;

        if (!holidayInHours)
            return true;

        Calendar begin = ticketDateBegin.getCalendar();
        Calendar end = ticketDateEnd.getCalendar();

        if (!begin.equals(end))
            return true;

        Time timeBegin = ticketTimeBegin.getTime();
        Time timeEnd = ticketTimeEnd.getTime();

        if (timeBegin.compareTo(timeEnd) > 0)
            return false;

        return true;
    }

    /**
     * Returns the activity itself, so the anonymous listeners can reach a Context without naming
     * the outer class.
     */
    private Context getContext() {
        return this;
    }

    /**
     * Spinner entry that adds the wage type's Typ column to the name and ident passed to
     * AuswahllistenElement.
     */
    private class Lohnart extends AuswahllistenElement {
        public String Typ;

        public Lohnart(String name, String ident, String typ) {
            super(name, ident);
            Typ = typ;
        }
    }
}
