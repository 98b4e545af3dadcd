/*
 * Plain field holder for a person; a Planning refers to one.
 */
package de.DORMETRO.erfasstterminal.util.Plannings;

public class Person {
    public String Ident;
    public String Id;
    public String Firstname;
    public String Lastname;
}
