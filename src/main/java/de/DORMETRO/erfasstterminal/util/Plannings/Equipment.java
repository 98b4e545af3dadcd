/*
 * Plain field holder for equipment data; a Planning refers to one.
 */
package de.DORMETRO.erfasstterminal.util.Plannings;

public class Equipment {
    public String Ident;
    public String Id;
    public String Name;
}
