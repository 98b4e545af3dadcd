/*
 * Extends the name fields with an identifier, card number, recording mode, element identifier and
 * working-time calendar.
 */
package de.DORMETRO.erfasstterminal.data;

public class Person extends BasicPerson {

    public final String Ident;
    public String Name = null;
    public String Ausweisnummer = null;
    public ErfassungsModus ErfassungsModus;
    public String ElementIdent;
    public AZKalender AZKalender;

    /**
     * Because Ident is final, this constructor leaves it null permanently.
     */
    public Person()
    {
        this.Ident = null;
    }

    public Person(String Ident, String Vorname, String Nachname, String Ausweis, String ElementIdent) {
        this.Ident = Ident;
        this.Vorname = Vorname;
        this.Ausweisnummer = Ausweis;
        this.Nachname = Nachname;
        // Joins the names with one space; a null part appears as "null", e.g. "Vorname null".
        this.Name = this.Vorname + " " + this.Nachname;
        this.ElementIdent = ElementIdent;
    }
}
