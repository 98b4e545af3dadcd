/*
 * Plain holder for an activity's name, ident and two flags.
 */
package de.DORMETRO.erfasstterminal.data;

public class Taetigkeit {
    public String Name;
    public String Ident;
    public Boolean Special;
    public Boolean Extraordinary;

    /**
     * The flags start as false rather than null, so callers can unbox them without a null check.
     */
    public Taetigkeit(){
        Name = null;
        Ident = null;
        Special = false;
        Extraordinary = false;
    }

    public Taetigkeit(String name, String identity, Boolean special, Boolean extraordinary){
        Name = name;
        Ident = identity;
        Special = special;
        Extraordinary = extraordinary;
    }

}
