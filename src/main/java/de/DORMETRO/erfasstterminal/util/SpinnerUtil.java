package de.DORMETRO.erfasstterminal.util;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapter;
import de.eins.zwei.drei.erfasst.terminal.R;

/**
 * Stellt einige Hilfsfunktionen für die UI-Komponente Spinner zur Verfügung
 *
 */
public class SpinnerUtil {

    /**
     * Setzt den Cursor auf ein bestimmtes Element
     *
     * @param spinner     Spinner, in dessen Cursor navigiert werden soll
     * @param targetValue Wert des Feldes, auf das navigiert werden soll
     * @param targetField Spaltenkopf, in dem der zu suchende Wert steht
     * @return Position, auf die positioniert wurde
     */
    public static int setSpinnerSelection(Spinner spinner, String targetField, String targetValue) {

        // Returns the position in cursor order, which is also the adapter position. Returns -1 if
        // there is no adapter, no rows, no such column or no match.
        CursorAdapter adapter = (CursorAdapter) spinner.getAdapter();
        // Wenn mind. ein Element im Adapter
        if (adapter != null && adapter.getCount() > 0) {

            Cursor c = adapter.getCursor();
            // Versuchen, Spaltenkopf des Zielfeldes zu finden
            int idxField = c.getColumnIndex(targetField);
            if (idxField == -1)
                return -1;

            // Cursor vor das erste Element positionieren
            c.moveToPosition(-1);
            // Solange noch ein weiteres Element existiert
            int pos = 0;
            while (c.moveToNext()) {

                // Wenn wert gefunden: auf das entsprechende Element navigieren
                if (c.getString(idxField).equalsIgnoreCase(targetValue)) {
                    // Sets the selection without animation. The selection listener is left as it
                    // is.
                    spinner.setSelection(pos, false);
                    return pos;
                }
                pos++;
            }

        }
        return -1;
    }

    /**
     * Setzt den Cursor auf ein bestimmtes Element und weist die eingegebene Methode
     * dem Listener zu
     *
     * @param spinner        Spinner, in dessen Cursor navigiert werden soll
     * @param targetField    Spaltenkopf, in dem der zu suchende Wert steht
     * @param targetValue    Wert des Feldes, auf das navigiert werden soll
     * @param itemSelected   Listener, der zugewiesen werden soll
     * @return Position, auf die positioniert wurde
     */
    public static int setSpinnerSelection(final Spinner spinner,
                                          String targetField,
                                          String targetValue,
                                          final AdapterView.OnItemSelectedListener itemSelected) {

        // The previously assigned listener is also called.
        return setSpinnerSelection(spinner, targetField, targetValue, true, itemSelected);

    }

    /**
     * Setzt den Cursor auf ein bestimmtes Element und weist die eingegebene Methode
     * dem Listener zu
     *
     * @param spinner                Spinner, in dessen Cursor navigiert werden soll
     * @param targetField            Spaltenkopf, in dem der zu suchende Wert steht
     * @param targetValue            Wert des Feldes, auf das navigiert werden soll
     * @param callAssignedListener   Bestimmt, ob der aktuell zugewiesene Listener vor der neuen zugewiesenen Methode aufgerufen werden soll
     * @param itemSelector           Listener, der nach der Navigation aufgerufen werden soll
     * @return Position, auf die positioniert wurde
     */
    public static int setSpinnerSelection(final Spinner spinner,
                                          String targetField,
                                          String targetValue,
                                          final boolean callAssignedListener,
                                          final AdapterView.OnItemSelectedListener itemSelector) {

        // The spinner must hold a CursorAdapter with an adapter already set.
        CursorAdapter adapter = (CursorAdapter) spinner.getAdapter();

        // Wenn keine elemente im Adapter, abbrechen
        if(adapter.getCount() <= 0)
            return -1;

        Cursor c = adapter.getCursor();
        // Versuchen, Spaltenkopf des Zielfeldes zu finden
        int idxField = c.getColumnIndex(targetField);
        if (idxField == -1)
            return -1;

        // Cursor vor das erste Element positionieren
        c.moveToPosition(-1);

        // Solange noch ein weiteres Element existiert
        int pos = 0;
        while (c.moveToNext()) {

            // Wenn Wert gefunden: auf das entsprechende Element navigieren
            if (c.getString(idxField).equalsIgnoreCase(targetValue)) {

                // Wenn kein Listener gegeben: keine erneute Zuweisung
                // Ansonsten das neue Feld an den Listener weiterreichen
                if(itemSelector != null) {
                    // The temporary listener is installed only when the selection actually
                    // changes, because the spinner reports a selection only on a change. Otherwise
                    // it would stay installed and catch the next user selection.
                    if (pos != spinner.getSelectedItemPosition()) {

                        final AdapterView.OnItemSelectedListener oldSelector = spinner.getOnItemSelectedListener();

                        // Wraps the given listener so the new selection is passed on. With
                        // callAssignedListener set, the previously assigned listener runs first.
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            /**
                             * Ruft die neue gegebene Zuweisungsmethode auf und stellt danach
                             * den alten Listener wieder her
                             */
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                if(callAssignedListener && oldSelector != null) {

                                    // Den bisher zugewiesenen Listener zuerst ausführen lassen
                                    oldSelector.onItemSelected(parent, view, position, id);
                                }

                                itemSelector.onItemSelected(parent, view, position, id);
                                // Putting the previous listener back after the first callback
                                // makes the replacement fire only once.
                                spinner.setOnItemSelectedListener(oldSelector);
                            }

                            // The temporary listener ignores this event and stays installed until
                            // an item is actually selected.
                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    } else {
                        // Wenn das Element bereits selektiert ist, den Listener
                        // direkt aufrufen
                        itemSelector.onItemSelected(spinner, spinner.getSelectedView(), spinner.getSelectedItemPosition(), spinner.getSelectedItemId());
                    }
                }

                // The selection is set only after the listener swap, so the swap is in place when
                // the spinner delivers the callback.
                spinner.setSelection(pos);
                return pos;
            }
            pos++;
        }
        return -1;
    }

    /**
     * Erzeugt einen Spinneradatper aus einem Cursor
     *
     * @param context     Context der Applikation
     * @param spinner     Spinner, das erzeugt werden soll
     * @param c           Cursor, der als Datenquelle für den Adapter fungieren soll
     * @param targetField Spaltenkopf, in dem die gesuchten Daten stehen
     */
    public static void setSpinnerAdapter(Context context, Spinner spinner,
                                         Cursor c, String targetField) {

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(context,
                android.R.layout.simple_spinner_item, c,
                new String[]{targetField}, new int[]{android.R.id.text1});
        adapter.setDropDownViewResource(android.R.layout
                .simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
    }

    /**
     * Erzeugt einen Spinneradatper aus einem Cursor
     *
     * @param context      Context der Applikation
     * @param spinner      Spinner, das erzeugt werden soll
     * @param c            Cursor, der als Datenquelle für den Adapter fungieren soll
     * @param targetField  Spaltenkopf, in dem die gesuchten Daten stehen
     * @param itemSelected Wird aufgerufen, wenn ein Element ausgewählt wurde
     */
    public static void setSpinnerAdapter(Context context, Spinner spinner,
                                         Cursor c, String targetField,
                                         AdapterView.OnItemSelectedListener itemSelected) {

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(context,
                android.R.layout.simple_spinner_item, c,
                new String[]{targetField}, new int[]{android.R.id.text1});
        adapter.setDropDownViewResource(android.R.layout
                .simple_spinner_dropdown_item);

        // The listener is assigned before the adapter, so it is already in place when the spinner
        // reports its initial selection.
        spinner.setOnItemSelectedListener(itemSelected);
        spinner.setAdapter(adapter);
    }

    /**
     * Liest den Wert aus dem ausgewählten Feld des Spinners aus
     *
     * @param spinner     Spinner, in dessen Selektion das Feld ausgelesen werden soll
     * @param targetField Spaltenkopf des auszulesenden Feldes
     * @return Inhalt des ausgewählten Feldes
     */
    public static String getSelectedValue(Spinner spinner, String targetField) {
        // With a CursorAdapter, the selected item is the adapter's cursor positioned on the
        // selected row.
        Cursor dropDownItem = (Cursor) spinner.getSelectedItem();
        // Returns null when nothing is selected, for example with an empty cursor.
        if (dropDownItem == null)
            return null;

        return dropDownItem.getString(
                dropDownItem.getColumnIndex(targetField));
    }

    /**
     * Füllt einen Spinner mit den Bauteilen der gemerkten Baustelle
     * @param cons                  Verbindung zur DB
     * @param dataView              Layout
     * @param currentBaustelle      Baustellennummer
     */
    public static void bindBaustellenBauteile(String currentBaustelle, View dataView, SQLiteAdapter cons, Context context){
        Spinner spinner = (Spinner) dataView.findViewById(R.id.spin_bauteil);
        View spinnerLabel = dataView.findViewById(R.id.txt_bauteil_lbl);
        // Ownership of this cursor passes to the spinner's adapter.
        Cursor c = cons.getBauteileCursor(currentBaustelle);

        int cnt = fillSpinnerData(c, spinner);
        // The spinner and its label are shown only with at least two entries and the setting
        // enabled. With one entry there is nothing to choose.
        boolean useBauteil = (cnt > 1 && CustomSettings.getShowBauteile(context));
        spinner.setVisibility(useBauteil ? View.VISIBLE : View.GONE);
        spinnerLabel.setVisibility(useBauteil ? View.VISIBLE : View.GONE);
    }

    /**
     * Füllt einen Spinner mit den Baubereichen der gemerkten Baustelle
     * @param cons                  Verbindung zur DB
     * @param dataView              Layout
     * @param currentBaustelle      Baustellennummer
     */
    public static void bindBaustellenBaubereiche(String currentBaustelle, View dataView, SQLiteAdapter cons, Context context){
        Spinner spinner = (Spinner) dataView.findViewById(R.id.spin_baubereich);
        View spinnerLabel = dataView.findViewById(R.id.txt_baubereich_lbl);
        Cursor c = cons.getBaubereicheCursor(currentBaustelle);

        int cnt = fillSpinnerData(c, spinner) ;
        boolean useBaubereich = (cnt > 1 && CustomSettings.getShowBaubereiche(context));
        spinner.setVisibility(useBaubereich ? View.VISIBLE : View.GONE);
        spinnerLabel.setVisibility(useBaubereich ? View.VISIBLE : View.GONE);
    }

    /**
     * Füttert einen Spinner mit den Daten für die Bauteile zur angegebenen Baustelle
     *
     * @param baustelle die Baustelle für die die Bauteile geladen werden sollen
     * @param spinner den zu füllenden Spinner
     */
    public static int fillBaustellenBauteile(String baustelle, Spinner spinner, SQLiteAdapter cons){

        return fillSpinnerData(cons.getBauteileCursor(baustelle), spinner);
    }

    /**
     * Füttert den Spinner mit den Daten für die Baubereiche zur angegebenen Baustelle
     *
     * @param baustelle die Baustelle für die die Baubereiche geladen werden sollen
     * @param spinner den zu füllenden Spinner
     */
    public static int fillBaustellenBaubereiche(String baustelle, Spinner spinner,SQLiteAdapter cons){

        return fillSpinnerData(cons.getBaubereicheCursor(baustelle), spinner);
    }

    /**
     * Füttert den Spinner mit den Daten für die Tätigkeiten zur angegebenen Baustelle
     *
     * @param baustelle die Baustelle für die die Tätigkeiten geladen werden sollen
     * @param spinner den zu füllenden Spinner
     */
    public static int fillBaustellenTaetigkeiten(String baustelle, Spinner spinner, SQLiteAdapter cons){

        return fillSpinnerData(cons.getTaetigkeitenCursor(baustelle,false), spinner);
    }

    /**
     * Replaces the spinner's adapter with one over c that shows column "Name", and closes the
     * previous cursor. The adapter now owns c, which is closed on the next call. Returns the row
     * count of c, for example 0 for an empty result.
     */
    public static int fillSpinnerData(Cursor c, Spinner spinner){

        Cursor oldCursor;
        // Merke das aktuelle Element
        Cursor dropDownItem = (Cursor) spinner.getSelectedItem();
        String lastSelectedBauabschnitt = null;
        if(dropDownItem != null) {
            // The selected value has to be read before the old cursor is closed below. The row it
            // points to is unreadable after closing.
            lastSelectedBauabschnitt = dropDownItem.getString(
                    dropDownItem.getColumnIndex("Ident"));
        }

        // Schließe den alten Cursor
        SpinnerAdapter oldAdapter = spinner.getAdapter();
        if(oldAdapter != null) {
            final Class<?> oldClass = oldAdapter.getClass();
            // The check is for the exact class, so cursors behind subclasses or other adapter
            // types are left open here.
            if(oldClass == SimpleCursorAdapter.class) {
                oldCursor = ((SimpleCursorAdapter)oldAdapter).getCursor();
                if(oldCursor != null) {
                    oldCursor.close();
                }
            }
        }

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(spinner.getContext(),
                android.R.layout.simple_spinner_item, c,
                new String[]{"Name"}, new int[]{android.R.id.text1});
        adapter.setDropDownViewResource(android.R.layout
                .simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);

        // Suche nach letztem gemerkten Bauabschnitt
        if(lastSelectedBauabschnitt != null) {
            // Restores the previous entry by its "Ident" value if the new cursor still contains
            // it. Otherwise the spinner keeps the adapter's default selection.
            setSpinnerSelection(spinner, "Ident", lastSelectedBauabschnitt);
        }
        return c.getCount();

    }

}
