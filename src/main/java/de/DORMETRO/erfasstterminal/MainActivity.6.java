package de.DORMETRO.erfasstterminal;

import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.RESTSyncFactory;

import de.DORMETRO.erfasstterminal.data.AZKalender;
import de.DORMETRO.erfasstterminal.data.ErfassungsModus;
import de.DORMETRO.erfasstterminal.data.KontrollInfo;
import de.DORMETRO.erfasstterminal.data.MitarbeiterStatus;
import de.DORMETRO.erfasstterminal.data.Personalzeit;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapter;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.DORMETRO.erfasstterminal.util.GPSTracker;
import de.DORMETRO.erfasstterminal.util.Loading;
import de.DORMETRO.erfasstterminal.util.NetworkStateReceiver;
import de.DORMETRO.erfasstterminal.util.PersonManager;
import de.DORMETRO.erfasstterminal.util.Rights;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseActivity implements NetworkStateReceiver.NetworkStateReceiverListener {

    private GPSTracker tracker;
    private TextView tv;
    private RESTSyncFactory factory;
    private SQLiteAdapter mSQLiteAdapter;
    private LinearLayout ll;
    private View llChip;
    private View llCheckIn;

    private Loading l;

    private String currentBaustelle;
    private String currentTaetigkeit;
    private String currentBaubereich;
    private String currentBauteil;
    private String currentActualBaustelle = null;
    private String currentActualTaetigkeit = null;
    private String currentActualBauteil = null;
    private String currentActualBaubereich = null;
    private Rights rights;
    private String currentText = null;

    private boolean isSameTime(final Date d1, final Date d2)
    {
        Calendar innerBeginn = Calendar.getInstance();
        innerBeginn.setTime(d1);
        Calendar beginn = Calendar.getInstance();
        beginn.setTime(d2);
        // Compares only Calendar.HOUR (0 to 11), minute and second, so the date and AM/PM are
        // ignored. For example, 09:15:00 and 21:15:00, or the same time on two different days,
        // count as equal.
        return (innerBeginn.get(Calendar.HOUR) == beginn.get(Calendar.HOUR) && innerBeginn.get(Calendar.MINUTE) == beginn.get(Calendar.MINUTE) && innerBeginn.get(Calendar.SECOND) == beginn.get(Calendar.SECOND));

    }

    /**
     *
     * @param employeeId Mitarbeiter ID
     * @param taetigkeitsIdent Taetigkeiten ID
     * @param baustellenIdent Baustelle ID
     * @param baubereich Baubereich (can be null)
     * @param bauteil Bauteil (can be null)
     * @param timeStamp Startzeitpunkt
     * @param status Mitarbeiterstatus
     * @param mode Erfassungsmodus
     * @param text Text der Personalzeit (can be null)
     * @param sollzeitNachKalender Flag to honor given sollzeit or to enforce sollzeit from kalender
     * @param employeeName Name des Mitarbeiter
     */
    private void setBeginn(final String employeeId, final String taetigkeitsIdent, final String baustellenIdent, final String baubereich, final String bauteil, final Date timeStamp, final MitarbeiterStatus status, final ErfassungsModus mode, final String text, final Boolean sollzeitNachKalender, final String employeeName) {
        String d = SQLiteAdapterBase.getDateFormatter().format(timeStamp);
        String t = SQLiteAdapterBase.getTimeFormatter().format(timeStamp);
        // The date and time strings both come from timeStamp, so the lookup finds the record
        // current at that moment, not at the present time.
        Personalzeit lastActual = PersonManager.getCurrentPersonalzeit(employeeId, d, t, SQLiteAdapterBase.getInstance(getContext()), getContext());

        Boolean tru = true;

        // A new record is started when none is current at this time or when the employee is logged
        // off. Otherwise the current record is split, retargeted or closed.
        if (lastActual == null || status == MitarbeiterStatus.Abgemeldet) {
            Personalzeit pz = new Personalzeit();
            pz.Text = text;
            pz.BaustelleIdent = baustellenIdent;
            pz.TaetigkeitIdent = taetigkeitsIdent;
            pz.PersonalIdent = employeeId;
            pz.BaubereichIdent = baubereich;
            pz.BauteilIdent = bauteil;
            pz.Datum = timeStamp;
            pz.Beginn = timeStamp;
            pz.Ende = timeStamp;
            // Bei der Vorgabe wird die Endzeit direkt aus der Sollzeit bestimmt
            if (mode == ErfassungsModus.Vorgabe) {
                float sollZeit = CustomSettings.getDefaultHoursOfWork(getContext());

                // Bestimme das Vorgabeende: Startzeit plus Sollzeit (*60 minuten)
                Calendar cEnd = Calendar.getInstance();
                cEnd.setTime(pz.Ende);
                // The cast truncates fractional minutes. 7.5 h gives 450 minutes, and 7.99 h gives
                // 479.4, which becomes 479.
                int minutes = (int) (sollZeit * 60f);
                cEnd.add(Calendar.MINUTE, minutes);
                Date endTime = cEnd.getTime();
                pz.Ende = endTime;

                pz.setEndeKontrollInfo(employeeId, new Date(), tracker.getLocation(this.rights.GpsMode),tru , KontrollInfo.HerkunftTyp.ANMELDEN);
            }
            // The flag is false only in Kalender mode, and only then is the end origin
            // ARBEITSZEITKALENDER.
            pz.setBeginnKontrollInfo(employeeId, new Date(), tracker.getLocation(this.rights.GpsMode), mode != ErfassungsModus.Kalender, KontrollInfo.HerkunftTyp.ANMELDEN);
            pz.setEndeKontrollInfo(employeeId, new Date(), tracker.getLocation(this.rights.GpsMode), mode != ErfassungsModus.Kalender, mode == ErfassungsModus.Kalender ? KontrollInfo.HerkunftTyp.ARBEITSZEITKALENDER : KontrollInfo.HerkunftTyp.ANMELDEN);
            pz.Angemeldet = true;
            pz.Feierabend = false;
            pz.Pause = false;
            this.mSQLiteAdapter.addPersonalZeitenEZ(pz, getContext(), tracker.getLocation(this.rights.GpsMode));

        } else {

            Personalzeit pz = new Personalzeit();
            // Fetched before any branch changes lastActual, so its Beginn is still the original
            // one when the subsequent records are looked up.
            Personalzeit[] subs = PersonManager.getSubsequentPersonalzeiten(lastActual, SQLiteAdapterBase.getInstance(getContext()));
            boolean doUpdate = true;
            // Zeitpunkt entspricht dem Beginn der letzten Personalzeit: nur deren Bezug wird aktualisiert
            if (isSameTime(lastActual.Beginn, timeStamp))
            {
                lastActual.BaustelleIdent = this.currentBaustelle;
                lastActual.TaetigkeitIdent = this.currentTaetigkeit;
                lastActual.BaubereichIdent = this.currentBaubereich;
                lastActual.BauteilIdent = this.currentBauteil;
                lastActual.Text = this.currentText != null ? this.currentText : lastActual.Text;
                // A null pz marks that only lastActual changed, so the add step below is skipped.
                pz = null;

            }
            else if (zeitpunktInBlock(lastActual, timeStamp)) {
                pz.Beginn = timeStamp;
                pz.Datum = timeStamp;
                // Wenn zuvor eine Endzeit gesetzt war, so wird diese uebernommen
                pz.Ende = mode == ErfassungsModus.Standard ? timeStamp : lastActual.Ende;
                pz.Angemeldet = tru;
                pz.Feierabend = false;
                pz.Pause = false;
                pz.Text = this.currentText;
                pz.PersonalIdent = employeeId;
                pz.BaustelleIdent = this.currentBaustelle;
                pz.TaetigkeitIdent = this.currentTaetigkeit;
                pz.BaubereichIdent = this.currentBaubereich;
                pz.BauteilIdent = this.currentBauteil;
                pz.setBeginnKontrollInfo(employeeId, new Date(), tracker.getLocation(this.rights.GpsMode), tru, KontrollInfo.HerkunftTyp.WECHSEL);

                // The old record ends exactly where the new one begins, so the two stay
                // contiguous.
                lastActual.Ende = timeStamp;
                lastActual.Angemeldet = false;
                lastActual.setEndeKontrollInfo(employeeId, new Date(), tracker.getLocation(this.rights.GpsMode), tru, KontrollInfo.HerkunftTyp.WECHSEL);
            }
            else {

                // Zeitstempel liegt nicht zwischen dem Beginn und Ende der letzten Personalzeit UND es existieren bereits Folgebuchungen
                if (subs.length != 0) {

                    if (mode != ErfassungsModus.Standard) {
                        // Erfasste Zeit ist nacheinander in Tätigkeiten aufteilbar, sofern es sich nicht um die Basisvariante handelt

                        if (subs.length > 0 && (mode == ErfassungsModus.Kalender || mode == ErfassungsModus.Baustelle || mode == ErfassungsModus.BaustelleVorKalender))
                        {
                            if(sollzeitNachKalender)
                            {
                                // Existing subsequent records from this date and time are removed
                                // before the calendar blocks are written, so the rebuilt blocks do
                                // not sit alongside the old ones.
                                PersonManager.removeSubsequentPersonalzeiten(d, t, employeeId, SQLiteAdapterBase.getInstance(getContext()));
                                AZKalender.Block[] aztagesplan = this.GetAzKalender(mode, employeeId, timeStamp);
                                aztagesplan = this.getRelevantBloecke(aztagesplan, employeeId, timeStamp, true);

                                if(aztagesplan.length > 0)
                                {

                                    Location l = tracker.getLocation(this.rights.GpsMode);

                                    for(int i = 0; i < aztagesplan.length; i++)
                                    {
                                        AZKalender.Block block = aztagesplan[i];
                                        // Only the first block gets true for the i == 0 argument.
                                        // All blocks share the current selection and the one
                                        // location fetched above.
                                        Personalzeit neu = this.getPersonalzeitBlock(employeeId, this.currentBaustelle, this.currentTaetigkeit, this.currentBaubereich, this.currentBauteil, block, i == 0, this.currentText, l);

                                        this.mSQLiteAdapter.addPersonalZeitenEZ(neu, getContext(), l);
                                    }

                                    addPersonToMitarbeiterList(employeeId, employeeName, timeStamp);
                                }
                                else
                                {
                                    // When no relevant calendar block remains, it falls back to a
                                    // fresh setBeginn with the current selection and the rights'
                                    // SollzeitNachKalender flag.
                                    setBeginn(employeeId, this.currentTaetigkeit, this.currentBaustelle, this.currentBaubereich, this.currentBauteil, timeStamp, status, mode, this.currentText, rights.SollzeitNachKalender, employeeName);
                                    addPersonToMitarbeiterList(employeeId, employeeName, timeStamp);
                                }

                            }
                            else
                            {
                                // Die frueheste Folgebuchung beginnt zum erfassten Zeitpunkt
                                Personalzeit first = null;
                                for (Personalzeit pze : subs) {
                                    // Picks same-day entries over Folgetag entries, and within the
                                    // same Folgetag value picks the earliest Beginn. Ties keep the
                                    // entry found first.
                                    if(first == null || (first.Folgetag && !pze.Folgetag) || (first.Beginn.after(pze.Beginn) && pze.Folgetag == first.Folgetag))
                                    {
                                        first = pze;
                                    }
                                }
                                if(first != null)
                                {
                                    first.Beginn = timeStamp;
                                    first.setBeginnKontrollInfo(employeeId, new Date(), tracker.getLocation(this.rights.GpsMode), tru, KontrollInfo.HerkunftTyp.ANMELDEN);
                                }

                            }
                        }

                        // In every non-Standard mode with subsequent records, lastActual is not
                        // rewritten and no new record is added. Only the loop over subs below
                        // still runs.
                        doUpdate = false;
                    }

                }


                if (doUpdate) {

                    // An open record (Beginn equal to Ende by isSameTime) is closed at the
                    // timestamp. In non-Standard modes it is always closed there. In Standard mode
                    // an end that was already set is kept.
                    if(isSameTime(lastActual.Beginn, lastActual.Ende) || mode != ErfassungsModus.Standard)
                    {
                        lastActual.Ende = timeStamp;
                        lastActual.setEndeKontrollInfo(employeeId, new Date(), tracker.getLocation(this.rights.GpsMode), tru, KontrollInfo.HerkunftTyp.ABMELDEN);
                    }

                    pz.Beginn = timeStamp;
                    pz.Datum = timeStamp;
                    pz.Ende = timeStamp;
                    pz.Angemeldet = tru;
                    pz.Feierabend = false;
                    pz.Pause = false;
                    pz.Text = this.currentText;
                    pz.PersonalIdent = employeeId;
                    pz.BaustelleIdent = this.currentBaustelle;
                    pz.TaetigkeitIdent = this.currentTaetigkeit;
                    pz.BaubereichIdent = this.currentBaubereich;
                    pz.BauteilIdent = this.currentBauteil;
                    pz.setBeginnKontrollInfo(employeeId, new Date(), tracker.getLocation(this.rights.GpsMode), tru, KontrollInfo.HerkunftTyp.ANMELDEN);
                    pz.setEndeKontrollInfo(employeeId, new Date(), tracker.getLocation(this.rights.GpsMode), tru, KontrollInfo.HerkunftTyp.ANMELDEN);
                }

            }

            Location l = tracker.getLocation(this.rights.GpsMode);
            if(doUpdate)
            {
                // In Standard mode a Pause status leaves lastActual unwritten, although a new
                // record is still added.
                if(status != MitarbeiterStatus.Pause || mode != ErfassungsModus.Standard)
                {
                    this.mSQLiteAdapter.updatePersonalZeitenEZ(lastActual, false, getContext(), l);
                }

                // Eine neue Personalzeit wird nur angelegt, wenn die letzte nicht selbst aktualisiert wurde
                if (pz != null) {
                    this.mSQLiteAdapter.addPersonalZeitenEZ(pz, getContext(), l);
                }
            }

            // subs was read before any change above, so every record that followed lastActual
            // takes the current Baustelle, Taetigkeit and Text.
            for (Personalzeit zeit : subs) {
                zeit.TaetigkeitIdent = this.currentTaetigkeit;
                zeit.BaustelleIdent = this.currentBaustelle;
                zeit.Text = this.currentText;
                // Baubereich and Bauteil are only overwritten when their display setting is on.
                // Otherwise each record keeps its own value.
                if(CustomSettings.getShowBaubereiche(getContext())){ zeit.BaubereichIdent = this.currentBaubereich;}
                if(CustomSettings.getShowBauteile(getContext())){ zeit.BauteilIdent = this.currentBauteil;}
                this.mSQLiteAdapter.updatePersonalZeitenEZ(zeit, false, getContext(),l);
            }

        }

        checkNetworkAndUpload();

    }

    /**
     *
     * @param erfassungsModus Aktueller Erfassungsmodus
     * @param employeeId Mitarbeiter ID (nur im Fall von Mitarbeiterkalender)
     * @param zeitPunkt Zeitpunkt der Personalzeiterfassung
     * @return Arbeitszeitkalenderbloecke
     */
    private AZKalender.Block[] GetAzKalender(ErfassungsModus erfassungsModus, String employeeId, Date zeitPunkt) {
        // Stays null for any mode not listed, such as Standard or Vorgabe.
        AZKalender.Block[] kalenderBlocks = null;

        switch (erfassungsModus) {
            case Kalender:
                kalenderBlocks = PersonManager.getKalenderZeiten(employeeId, zeitPunkt, SQLiteAdapterBase.getInstance(getContext()));
                break;
            case Baustelle:
                kalenderBlocks = PersonManager.getBaustellenZeiten(this.currentBaustelle, zeitPunkt, SQLiteAdapterBase.getInstance(getContext()));
                break;
            case BaustelleVorKalender:
                kalenderBlocks = PersonManager.getBaustellenZeiten(this.currentBaustelle, zeitPunkt, SQLiteAdapterBase.getInstance(getContext()));
                // Sofern im Baustellen-Kalender nichts vorgesehen sind, wird auf den Mitarbeiter-Kalender umgeschaltet
                if (kalenderBlocks.length == 0) {
                    kalenderBlocks = PersonManager.getKalenderZeiten(employeeId, zeitPunkt, SQLiteAdapterBase.getInstance(getContext()));
                }
                break;
        }
        return kalenderBlocks;
    }

    /**
     * Setzt eine Pause mit entsprechendem Ende und speichert das Ergebnis
     *
     * @param employeeId Mitarbeiter ID
     * @param timeStamp Zeitpunkt des Pausenbeginns
     * @param runden Aufrundungs-Mechanismus für den Endzeitpunkt
     * @param runstep Minuten Aufrundungsschritte
     */
    private void setPause(final String employeeId, final Date timeStamp, final Rights.Runden runden, final int runstep)
    {
        String d = SQLiteAdapterBase.getDateFormatter().format(new Date());
        String t = SQLiteAdapterBase.getTimeFormatter().format(timeStamp);
        Personalzeit lastActual = PersonManager.getCurrentPersonalzeit(employeeId, d, t, SQLiteAdapterBase.getInstance(getContext()), getContext());
        Boolean fale = false;
        lastActual.setEndeKontrollInfo(lastActual.PersonalIdent,new Date(), this.tracker.getLocation(this.rights.GpsMode), fale, KontrollInfo.HerkunftTyp.PAUSE);

        // Ende is set from the formatted time string. The rounding check below then compares it
        // against Beginn.
        lastActual.setEnde(t);

        // Bei arbeitgeberfreundlicher Rundung auf den Folgetag wird das Ende auf den Beginn gesetzt
        if(this.isRoundedToNextDayByEmployerFriendlyRounding(lastActual.Beginn, lastActual.Ende, runden, runstep))
        {
            // Collapses the record to zero length by setting Ende back to Beginn.
            lastActual.setEnde(lastActual.getFormattedBeginn());
        }


        lastActual.Pause = true;
        lastActual.Angemeldet = fale;
        // Clears the current selection so nothing from before the pause carries over to the next
        // booking.
        this.currentActualBaustelle = null;
        this.currentActualTaetigkeit = null;
        this.currentActualBaubereich = null;
        this.currentActualBauteil = null;

        this.mSQLiteAdapter.updatePersonalZeitenEZ(lastActual, fale, getContext(), this.tracker.getLocation(this.rights.GpsMode));
        checkNetworkAndUpload();
    }

    private void setStempeluhrInPauseEnde(final String employeeId, final Date timeStamp) {
        String d = SQLiteAdapterBase.getDateFormatter().format(timeStamp);
        String t = SQLiteAdapterBase.getTimeFormatter().format(timeStamp);
        Personalzeit lastActual = PersonManager.getCurrentPersonalzeit(employeeId, d, t, SQLiteAdapterBase.getInstance(getContext()), getContext());
        // Only clears the current selection and writes the record back. Its times are not changed
        // here.
        this.currentActualBaustelle = null;
        this.currentActualTaetigkeit = null;
        this.currentActualBaubereich = null;
        this.currentActualBauteil = null;
        this.mSQLiteAdapter.updatePersonalZeitenEZ(lastActual, true, getContext(), this.tracker.getLocation(this.rights.GpsMode));
        checkNetworkAndUpload();
    }

    private boolean isRoundedToNextDayByEmployerFriendlyRounding(final Date newDate, final Date oldDate, final Rights.Runden runden, final int runstep)
    {
        // Arbeitgeberfreundliche Rundung, bei der die Differenz in Minuten genau dem Rundungsschritt entspricht
        boolean extendedRounding = runden == Rights.Runden.ARBEITGEBERFREUNDLICH;
        // The difference is Beginn minus Ende, truncated toward zero to whole minutes, so 14 min
        // 59 s counts as 14. With runstep 15, a Beginn of 10:15 and an Ende of 10:00 gives exactly
        // 15 and returns true. Any other rounding mode always returns false.
        return extendedRounding && TimeUnit.MINUTES.convert(newDate.getTime() - oldDate.getTime(), TimeUnit.MILLISECONDS) == runstep;

    }

    private void setEnde(final String employeeId, final Date timeStamp, final Rights.Runden runden, final int runstep) {
        String d = SQLiteAdapterBase.getDateFormatter().format(timeStamp);
        String t = SQLiteAdapterBase.getTimeFormatter().format(timeStamp);
        Personalzeit pz = PersonManager.getCurrentPersonalzeit(employeeId, d, t, SQLiteAdapterBase.getInstance(getContext()), getContext());
        this.currentActualBaustelle = null;
        this.currentActualTaetigkeit = null;
        this.currentActualBaubereich = null;
        this.currentActualBauteil = null;
        pz.setEnde(t);

        // Same rounding rule as for a pause: if it applies, Ende is set back to Beginn.
        if(this.isRoundedToNextDayByEmployerFriendlyRounding(pz.Beginn, pz.Ende, runden, runstep))
        {
            pz.setEnde(pz.getFormattedBeginn());
        }

        pz.setEndeKontrollInfo(pz.PersonalIdent, new Date(), this.tracker.getLocation(this.rights.GpsMode), false, KontrollInfo.HerkunftTyp.FEIERABEND);

        this.mSQLiteAdapter.updatePersonalZeitenEZ(pz, true, getContext(), this.tracker.getLocation(this.rights.GpsMode));

        // Removal starts from the record's own date and Beginn, so everything booked after the
        // closing record is dropped.
        PersonManager.removeSubsequentPersonalzeiten(pz.getFormattedDatum(), pz.getFormattedBeginn(), pz.PersonalIdent, SQLiteAdapterBase.getInstance(getContext()));

        checkNetworkAndUpload();
    }

    private void showConfirmation(MitarbeiterStatus ms, String employeeId, String employeeName) {
        // The loading indicator is shown before DailyOverview starts. Its result arrives with
        // request code 4.
        l.show();
        Intent i = new Intent(this, DailyOverview.class);
        i.putExtra("pID", employeeId);
        i.putExtra("pName", employeeName);
        i.putExtra("pStatus", ms);
        i.putExtra("location", tracker.getLocation(this.rights.GpsMode));
        startActivityForResult(i, 4);
    }

    private void reset() {

        // The view changes must run on the UI thread, while cancelling the sync below runs on the
        // calling thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                ll.removeView(llCheckIn);
                ll.removeView(llChip);
                MainActivity.this.tv.setText("Willkommen");

                MainActivity.this.tv.setVisibility(View.VISIBLE);

                setUpNfcButton();
                showViews(true);
            }

        });

        // factory may be null when no sync has been set up.
        if (factory != null) {
            factory.cancelBlock();
        }

    }

}
