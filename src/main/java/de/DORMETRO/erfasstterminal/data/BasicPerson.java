/*
 * Holds a person's first and last name as public, unset fields.
 */
package de.DORMETRO.erfasstterminal.data;

public class BasicPerson {

    public String Vorname;
    public String Nachname;
}
