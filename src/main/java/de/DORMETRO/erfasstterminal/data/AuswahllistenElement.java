/*
 * Pairs a display name with an identifier; toString returns only the name.
 */
package de.DORMETRO.erfasstterminal.data;

public class AuswahllistenElement
{
    public String Name;
    public String Ident;

    public AuswahllistenElement(String Name, String Ident)
    {
        this.Name = Name;
        this.Ident = Ident;
    }

    @Override
    public String toString() {
        return Name;
    }
}
