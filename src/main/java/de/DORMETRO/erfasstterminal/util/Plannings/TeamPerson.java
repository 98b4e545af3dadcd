/*
 * Links one person to one team by their Ident strings.
 */
package de.DORMETRO.erfasstterminal.util.Plannings;

public class TeamPerson {
    public String TeamIdent;
    public String PersonIdent;
}
