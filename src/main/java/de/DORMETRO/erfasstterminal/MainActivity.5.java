package de.DORMETRO.erfasstterminal;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.view.View;
import android.widget.Button;

import de.DORMETRO.erfasstterminal.data.AZKalender;
import de.DORMETRO.erfasstterminal.data.KontrollInfo;
import de.DORMETRO.erfasstterminal.data.MitarbeiterStatus;
import de.DORMETRO.erfasstterminal.data.Personalzeit;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.data.Taetigkeit;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.DORMETRO.erfasstterminal.util.Loading;
import de.DORMETRO.erfasstterminal.util.NetworkStateReceiver;
import de.eins.zwei.drei.erfasst.terminal.R;
import java.util.Date;
import java.util.Timer;

public class MainActivity extends BaseActivity implements NetworkStateReceiver.NetworkStateReceiverListener {
    private String currentTaetigkeit;
    private String currentBaubereich;
    private String currentBauteil;
    private View llCheckIn;
    private Timer t = new Timer();
    private Loading l;
    private Taetigkeit taetigkeit;

    /**
     * Returns the display name of a Taetigkeit with Zeiterfassung = 1, or the prompt "Tätigkeit
     * wählen" when none matches. With IDs shown, ID 12 and Name "Maurer" give "[12] Maurer".
     */
    private String getTaetigkeitName(String selectedT) {
        String neededFields = "Name";
        // Name
        if (CustomSettings.getShowId((getContext()))) {
            //ID und Name
            neededFields = "'[' || ID || ']' || ' ' || Name";
        }
        String query = "SELECT (" + neededFields + ") AS Name FROM ST_Taetigkeiten where Ident = ? AND Zeiterfassung = 1 ";

        Cursor cursor = SQLiteAdapterBase.getInstance(getContext()).getReadableDatabase().rawQuery(query, new String[]{selectedT});

        if (cursor.moveToFirst()) {
            String tname = cursor.getString(0);
            cursor.close();
            return tname;
        }
        cursor.close();
        return "Tätigkeit wählen";
    }

    /**
     * Same lookup as getTaetigkeitName, but returns null when nothing matches. A nonzero
     * Sondertaetigkeit or Ausnahmetaetigkeit becomes true.
     */
    private Taetigkeit getTaetigkeit(String selectedT) {
        String neededFields = "Name";
        // Name
        if (CustomSettings.getShowId((getContext()))) {
            //ID und Name
            neededFields = "'[' || ID || ']' || ' ' || Name";
        }
        String query = "SELECT (" + neededFields + ") AS Name, Sondertaetigkeit AS Special, Ausnahmetaetigkeit AS Extraordinary FROM ST_Taetigkeiten where Ident = ? AND Zeiterfassung = 1 ";

        Cursor cursor = SQLiteAdapterBase.getInstance(getContext()).getReadableDatabase().rawQuery(query, new String[]{selectedT});

        if (cursor.moveToFirst()) {
            String tname = cursor.getString(0);
            Boolean isSpecial = cursor.getInt(1) != 0;
            Boolean isExtraordinary = cursor.getInt(2) != 0;
            Taetigkeit taetigkeit = new Taetigkeit(tname, selectedT, isSpecial, isExtraordinary);
            cursor.close();
            return taetigkeit;
        }
        cursor.close();
        return null;
    }

    /**
     * Returns the prompt "Baustelle wählen" when the Ident is unknown. There is no Zeiterfassung
     * filter here.
     */
    private String getBaustellenName(String selectedPB) {
        String neededFields = "Name";
        // Name
        if (CustomSettings.getShowId((getContext()))) {
            //ID und Name
            neededFields = "'[' || ID || ']' || ' ' || Name";
        }
        String query = "SELECT (" + neededFields + ") AS Name FROM ST_Baustellen where Ident = ?";

        Cursor cursor = SQLiteAdapterBase.getInstance(getContext()).getReadableDatabase().rawQuery(query, new String[]{selectedPB});
        if (cursor.moveToFirst()) {
            String bsname = cursor.getString(0);
            cursor.close();
            return bsname;
        }
        cursor.close();
        return "Baustelle wählen";
    }

    /**
     * Always returns true. Hides the button when the Baustelle has neither a last-used nor a
     * linked Baubereich.
     */
    private boolean setBaubereichButton(String pID, String bID, MitarbeiterStatus pStatus, Date dZeit) {
        String baubereichIdent = getLastBaubereich(bID, pID, pStatus, dZeit);
        SQLiteDatabase dbReadable = SQLiteAdapterBase.getInstance(getContext()).getReadableDatabase();
        Cursor bbCursor;
        if(baubereichIdent != null) {
            // Baubereich finden über Ident
            String neededFields = "Name";
            // Name
            if (CustomSettings.getShowId((getContext()))) {
                //ID und Name
                neededFields = "'[' || ID || ']' || ' ' || Name";
            }

            bbCursor = dbReadable.rawQuery("SELECT (" + neededFields + ") as Name, Ident FROM ST_Baubereiche WHERE Ident = ?", new String[]{baubereichIdent});

        }
        else {
            // Fallback: Baubereich irgendein von der Baustelle
            // Hole alle Baubereiche der Auswahl
            String neededFields = "bb.Name";
            // Name
            if (CustomSettings.getShowId((getContext()))) {
                //ID und Name
                neededFields = "'[' || bb.ID || ']' || ' ' || bb.Name";
            }
            // The LEFT JOIN keeps a link whose Baubereich row is missing. Name and Ident then come
            // back null, and currentBaubereich becomes null even though the button stays visible.
            bbCursor = dbReadable.rawQuery("SELECT (" + neededFields + ") as Name, bb.Ident AS Ident FROM ST_BaustellenBaubereiche AS bsbb LEFT JOIN ST_Baubereiche AS bb ON bsbb.BaubereichIdent = bb.Ident WHERE bsbb.BaustelleIdent = ? ORDER BY bb.Ident LIMIT 1", new String[]{bID});
        }
        // Button fetchen für Listener und Text
        Button bBaubereich = llCheckIn.findViewById(R.id.bBaubereiche);
        // Baubereiche gefunden
        if (bbCursor.moveToFirst()) {
            String bText = bbCursor.getString(0);
            // The listener reads currentBaubereich when clicked, so it sends the latest selection
            // rather than the one from when the listener was set.
            bBaubereich.setOnClickListener(new View.OnClickListener() {
                // Oeffnen der Auswahl
                public void onClick(View view) {
                    Intent intent = new Intent(MainActivity.this, SelectBaustelleTaetigkeit.class);
                    intent.putExtra("pID", bID);
                    // Mode 4 with request code 6 selects a Baubereich, and result handling must
                    // use the same code. Bauteil uses Mode 3 with code 5, Taetigkeit Mode 2 with
                    // code 2.
                    intent.putExtra("Mode", 4);
                    intent.putExtra("btID", currentBaubereich);
                    l.show();
                    // java.util.Timer cannot be restarted once cancel() has run. Any later
                    // scheduling on t throws IllegalStateException, so t must be replaced with a
                    // new Timer before it is used again. The same holds for the Bauteil and
                    // Taetigkeit listeners.
                    t.cancel();
                    startActivityForResult(intent, 6);
                }
            });
            currentBaubereich = bbCursor.getString(1);
            bbCursor.close();
            // Änderung auf dem Button vor zeichnen
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    bBaubereich.setText(bText);
                    bBaubereich.setVisibility(View.VISIBLE);
                }
            };
            startRunnableOnUiThread(runnable);
        } else {
            bbCursor.close();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    bBaubereich.setVisibility(View.GONE);
                    // Unlike the Bauteil case, currentBaubereich is cleared only when this runs on
                    // the UI thread, not before the method returns.
                    currentBaubereich = null;
                }
            };
            startRunnableOnUiThread(runnable);
        }
        return true;
    }

    /**
     * Returns the Baubereich of this person's newest non-deleted Personalzeit on the Baustelle at
     * or before dZeit, newest by Datum and then ErZeitpunkt. It returns null when there is no such
     * row or its BaubereichIdent is NULL. A null dZeit means now, and the clone leaves the
     * caller's Date untouched.
     */
    private String getLastBaubereich(String bID, String pID, MitarbeiterStatus pStatus, Date dZeit) {
        SQLiteDatabase dbReadable = SQLiteAdapterBase.getInstance(getContext()).getReadableDatabase();
        Cursor bbCursor;
        if(dZeit == null)
            dZeit = new Date();
        else
            dZeit = (Date)dZeit.clone();
        // When Angemeldet, any Baubereich last used on the Baustelle counts. Otherwise only
        // Baubereiche still linked to it in ST_BaustellenBaubereiche count.
        if(pStatus != null && pStatus == MitarbeiterStatus.Angemeldet) {
            // Datum and Beginn are compared as the formatted strings. The result is only
            // chronological if the date and time formats sort as text in time order. An entry
            // counts if it is on the same day with Beginn <= the time of dZeit, or on any earlier
            // day.
            bbCursor = dbReadable.rawQuery("SELECT BaubereichIdent FROM EZ_Personalzeiten WHERE BaustelleIdent = ? AND PersonalIdent = ? AND Geloescht = 0 AND ((Datum = ? AND Beginn <= ?) OR Datum < ?) ORDER BY Datum DESC, ErZeitpunkt DESC",
                    new String[]{bID, pID, SQLiteAdapterBase.getDateFormatter().format(dZeit), SQLiteAdapterBase.getTimeFormatter().format(dZeit), SQLiteAdapterBase.getDateFormatter().format(dZeit)});
        }
        else {
            // Hole den letzten Baubereich mit zugehörigkeit der Baustelle
            bbCursor = dbReadable.rawQuery("SELECT BaubereichIdent FROM EZ_Personalzeiten WHERE BaustelleIdent = ? AND (BaubereichIdent in (SELECT BaubereichIdent FROM ST_BaustellenBaubereiche WHERE BaustelleIdent = ?)) AND PersonalIdent = ? AND Geloescht = 0 AND ((Datum = ? AND Beginn <= ?) OR Datum < ?) ORDER BY Datum DESC, ErZeitpunkt DESC",
                    new String[]{bID, bID, pID, SQLiteAdapterBase.getDateFormatter().format(dZeit), SQLiteAdapterBase.getTimeFormatter().format(dZeit), SQLiteAdapterBase.getDateFormatter().format(dZeit)});
        }
        // Top weil sortiert nach Erstellzeitpunkt
        if (bbCursor.moveToFirst()) {
            // last used
            String baubereichIdent = bbCursor.getString(0);
            bbCursor.close();
            return baubereichIdent;
        } else
            bbCursor.close();
        return null;
    }

    /**
     * Works like setBaubereichButton, but the fallback picks by name instead of by Ident, and
     * currentBauteil is cleared immediately. Always returns true.
     */
    private boolean setBauteilButton(String pID, String bID, MitarbeiterStatus pStatus, Date dZeit) {
        String bauteilIdent = getLastBauteil(bID, pID, pStatus, dZeit);
        SQLiteDatabase dbReadable = SQLiteAdapterBase.getInstance(getContext()).getReadableDatabase();
        Cursor bbCursor;
        if(bauteilIdent != null) {
            // Bauteile finden
            String neededFields = "Name";
            // Name
            if (CustomSettings.getShowId((getContext()))) {
                //ID und Name
                neededFields = "'[' || ID || ']' || ' ' || Name";
            }
            bbCursor = dbReadable.rawQuery("SELECT (" + neededFields+ ") as Name, Ident FROM ST_Bauteile WHERE Ident = ?", new String[]{bauteilIdent});

        }
        else {
            // Fallback: Bauteil irgendeines von der Baustelle
            // Hole alle Bauteil der Auswahl
            String neededFields = "bt.Name";
            // Name
            if (CustomSettings.getShowId((getContext()))) {
                //ID und Name
                neededFields = "'[' || bt.ID || ']' || ' ' || bt.Name";
            }
            // ORDER BY Name refers to the computed result alias. With IDs shown it sorts the "[ID]
            // Name" text, so "[10] Decke" comes before "[9] Wand".
            bbCursor = dbReadable.rawQuery("SELECT (" + neededFields + ") as Name, bt.Ident AS Ident FROM ST_BaustellenBauteile AS btt LEFT JOIN ST_Bauteile AS bt ON btt.BauteilIdent = bt.Ident WHERE btt.BaustelleIdent = ? ORDER BY Name LIMIT 1", new String[]{bID});
        }
        // Button fetchen für Listener und Text
        Button bBauteil = llCheckIn.findViewById(R.id.bBauteile);
        // Bauteile gefunden
        if (bbCursor.moveToFirst()) {
            String bText = bbCursor.getString(0);
            bBauteil.setOnClickListener(new View.OnClickListener() {
                // Öffnen der Auswahl
                public void onClick(View view) {
                    Intent intent = new Intent(MainActivity.this, SelectBaustelleTaetigkeit.class);
                    intent.putExtra("pID", bID);
                    intent.putExtra("Mode", 3);
                    intent.putExtra("btID", currentBauteil);
                    l.show();
                    t.cancel();
                    startActivityForResult(intent, 5);
                }
            });
            currentBauteil = bbCursor.getString(1);
            bbCursor.close();
            // Änderung auf dem Button vor zeichnen
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    bBauteil.setText(bText);
                    bBauteil.setVisibility(View.VISIBLE);
                }
            };
            startRunnableOnUiThread(runnable);
        } else {
            currentBauteil = null;
            bbCursor.close();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    bBauteil.setVisibility(View.GONE);
                }
            };
            startRunnableOnUiThread(runnable);
        }
        return true;
    }

    /**
     * Same rules as getLastBaubereich, applied to BauteilIdent and ST_BaustellenBauteile.
     */
    private String getLastBauteil(String bID, String pID, MitarbeiterStatus pStatus, Date dZeit) {
        SQLiteDatabase dbReadable = SQLiteAdapterBase.getInstance(getContext()).getReadableDatabase();
        Cursor btCursor;
        if(dZeit == null)
            dZeit = new Date();
        else
            dZeit = (Date)dZeit.clone();
        if(pStatus != null && pStatus == MitarbeiterStatus.Angemeldet) {
            // Hole alle dem MA letzten Bauteile
            btCursor = dbReadable.rawQuery("SELECT BauteilIdent FROM EZ_Personalzeiten WHERE BaustelleIdent = ? AND PersonalIdent = ? AND Geloescht = 0 AND ((Datum = ? AND Beginn <= ?) OR Datum < ?) ORDER BY Datum DESC, ErZeitpunkt DESC",
                    new String[]{bID, pID, SQLiteAdapterBase.getDateFormatter().format(dZeit), SQLiteAdapterBase.getTimeFormatter().format(dZeit), SQLiteAdapterBase.getDateFormatter().format(dZeit)});
        }
        else {
            // Hole das letzte Bauteil mit zugehörigkeit der Baustelle
            btCursor = dbReadable.rawQuery("SELECT BauteilIdent FROM EZ_Personalzeiten WHERE BaustelleIdent = ? AND (BauteilIdent in (SELECT BauteilIdent FROM ST_BaustellenBauteile WHERE BaustelleIdent = ?)) AND PersonalIdent = ? AND Geloescht = 0 AND ((Datum = ? AND Beginn <= ?) OR Datum < ?) ORDER BY Datum DESC, ErZeitpunkt DESC",
                    new String[]{bID, bID, pID, SQLiteAdapterBase.getDateFormatter().format(dZeit), SQLiteAdapterBase.getTimeFormatter().format(dZeit), SQLiteAdapterBase.getDateFormatter().format(dZeit)});
        }
        // Top weil sortiert nach Erstellzeitpunkt
        if (btCursor.moveToFirst()) {
            // last used
            String bauteilIdent = btCursor.getString(0);
            btCursor.close();
            return bauteilIdent;
        } else
            btCursor.close();
        return null;
    }

    /**
     * Returns false only when no Taetigkeit qualifies. In that case taetigkeit is null, while the
     * button text and currentTaetigkeit keep their previous values.
     */
    private boolean setTaetigkeitenButton(String pID, String bID, MitarbeiterStatus pStatus, Date dZeit) {
        String taetigkeitIdent = getLastTaetigkeit(bID, pID, pStatus, dZeit);
        SQLiteDatabase dbReadable = SQLiteAdapterBase.getInstance(getContext()).getReadableDatabase();
        Cursor tCursor;
        if(taetigkeitIdent != null) {
            // Tätigkeit finden über Ident
            String neededFields = "Name";
            // Name
            if (CustomSettings.getShowId((getContext()))) {
                //ID und Name
                neededFields = "'[' || ID || ']' || ' ' || Name";
            }

            tCursor = dbReadable.rawQuery("SELECT (" + neededFields+ ") as Name, Ident from ST_Taetigkeiten where Ident = ? AND Zeiterfassung = 1 ", new String[]{taetigkeitIdent});

        }
        else {
            // Fallback: Es wird irgendeine Tätigkeit von der Baustelle draufgesetzt.
            String neededFields = "t.Name";
            // Name
            if (CustomSettings.getShowId((getContext()))) {
                //ID und Name
                neededFields = "'[' || t.ID || ']' || ' ' || t.Name";
            }
            // Sondertaetigkeiten qualify on any Baustelle, even without a link in
            // ST_BaustellenTaetigkeiten. Only Taetigkeiten with Zeiterfassung = 1 are offered.
            tCursor = dbReadable.rawQuery("SELECT (" + neededFields+ ") as Name, t.Ident AS Ident FROM ST_Taetigkeiten as t LEFT JOIN ST_BaustellenTaetigkeiten as bt on bt.TaetigkeitIdent = t.Ident where (bt.BaustelleIdent = ? OR t.Sondertaetigkeit = 1) AND t.Zeiterfassung = 1 ORDER by Name LIMIT 1", new String[]{bID});
        }
        // Tätigkeit nicht gefunden, Fallback: nehme irgendeine Tätigkeit von der Baustelle
        if(!tCursor.moveToFirst()) {
            // Hole alle Tätigkeiten der Auswahl
            String neededFields = "t.Name";
            // Name
            if (CustomSettings.getShowId((getContext()))) {
                //ID und Name
                neededFields = "'[' || t.ID || ']' || ' ' || t.Name";
            }

            tCursor = dbReadable.rawQuery("SELECT (" + neededFields+ ") as Name, t.Ident AS Ident FROM ST_BaustellenTaetigkeiten as bt INNER JOIN ST_Taetigkeiten as t on bt.TaetigkeitIdent = t.Ident where (bt.BaustelleIdent = ? OR t.Sondertaetigkeit = 1) AND t.Zeiterfassung = 1 ORDER by Name LIMIT 1", new String[]{bID});
        }
        // Tätigkeiten gefunden
        if (tCursor.moveToFirst()) {
            Button bTaetigkeit = llCheckIn.findViewById(R.id.bTaetigkeit);
            String bText = tCursor.getString(0);
            currentTaetigkeit = tCursor.getString(1);
            // Oeffnen der Auswahl
            bTaetigkeit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(MainActivity.this, SelectBaustelleTaetigkeit.class);
                    intent.putExtra("pID", bID);
                    intent.putExtra("Mode", 2);
                    intent.putExtra("btID", currentTaetigkeit);
                    l.show();
                    t.cancel();
                    startActivityForResult(intent, 2);
                }
            });
            tCursor.close();
            // Änderung auf dem Button vor zeichnen
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    bTaetigkeit.setText(bText);
                }
            };
            startRunnableOnUiThread(runnable);
            // Loads the Sondertaetigkeit and Ausnahmetaetigkeit flags of the chosen Taetigkeit.
            // Stays null if no row with Zeiterfassung = 1 matches currentTaetigkeit.
            this.taetigkeit = getTaetigkeit(currentTaetigkeit);
        } else {
            tCursor.close();
            this.taetigkeit = null;
            return false;
        }
        return true;
    }

    /**
     * Same rules as getLastBaubereich, applied to TaetigkeitIdent and ST_BaustellenTaetigkeiten.
     */
    private String getLastTaetigkeit(String bID, String pID, MitarbeiterStatus pStatus, Date dZeit) {
        SQLiteDatabase dbReadable = SQLiteAdapterBase.getInstance(getContext()).getReadableDatabase();
        Cursor tCursor;
        if(dZeit == null)
            dZeit = new Date();
        else
            dZeit = (Date)dZeit.clone();
        if(pStatus != null && pStatus == MitarbeiterStatus.Angemeldet) {
            // Hole die letzte genutzte Tätigkeit
            tCursor = dbReadable.rawQuery("SELECT TaetigkeitIdent FROM EZ_Personalzeiten WHERE BaustelleIdent = ? AND PersonalIdent = ? AND Geloescht = 0 AND ((Datum = ? AND Beginn <= ?) OR Datum < ?) ORDER BY Datum DESC, ErZeitpunkt DESC",
                    new String[]{bID, pID, SQLiteAdapterBase.getDateFormatter().format(dZeit), SQLiteAdapterBase.getTimeFormatter().format(dZeit), SQLiteAdapterBase.getDateFormatter().format(dZeit)});
        }
        else {
            tCursor = dbReadable.rawQuery("SELECT TaetigkeitIdent FROM EZ_Personalzeiten WHERE BaustelleIdent = ? AND (TaetigkeitIdent in (SELECT TaetigkeitIdent FROM ST_BaustellenTaetigkeiten WHERE BaustelleIdent = ?)) AND PersonalIdent = ? AND Geloescht = 0 AND ((Datum = ? AND Beginn <= ?) OR Datum < ?) ORDER BY Datum DESC, ErZeitpunkt DESC",
                    new String[]{bID, bID, pID, SQLiteAdapterBase.getDateFormatter().format(dZeit), SQLiteAdapterBase.getTimeFormatter().format(dZeit), SQLiteAdapterBase.getDateFormatter().format(dZeit)});
        }
        // Top weil sortiert nach Erstellzeitpunkt
        if (tCursor.moveToFirst()) {
            // last used
            String taetigkeitIdent = tCursor.getString(0);
            tCursor.close();
            return taetigkeitIdent;
        } else
            tCursor.close();
        return null;
    }

    /*
    Hole von dem Block den die PB an seinen AZK hat die jeweiligen Anmelde- und Abmelde Zeiten
    */
    private Personalzeit getPersonalzeitBlock(String personalIdent, String baustelleIdent, String taetigkeitIdent, String baubereichIdent, String bauteilIdent, AZKalender.Block block, boolean mitKolonne, String komment, Location lastLocation) {
        // Datum is always today, and both control infos carry the current time with origin
        // ARBEITSZEITKALENDER, whatever day the block belongs to. Folgetag is taken over from the
        // block.
        Personalzeit pzBlock = new Personalzeit();
        pzBlock.setBeginn(block.Beginn.toString());
        pzBlock.setEnde(block.Ende.toString());
        pzBlock.Folgetag = block.Folgetag;
        pzBlock.Datum = new Date();
        pzBlock.BaustelleIdent = baustelleIdent;
        pzBlock.BaubereichIdent = baubereichIdent;
        pzBlock.BauteilIdent = bauteilIdent;
        pzBlock.TaetigkeitIdent = taetigkeitIdent;
        pzBlock.PersonalIdent = personalIdent;
        pzBlock.Feierabend = false;
        pzBlock.Angemeldet = mitKolonne;
        pzBlock.Pause = false;
        pzBlock.Text = komment;
        pzBlock.setBeginnKontrollInfo(personalIdent, new Date(), lastLocation, false, KontrollInfo.HerkunftTyp.ARBEITSZEITKALENDER);
        pzBlock.setEndeKontrollInfo(personalIdent, new Date(), lastLocation, false, KontrollInfo.HerkunftTyp.ARBEITSZEITKALENDER);

        return pzBlock;
    }
}
