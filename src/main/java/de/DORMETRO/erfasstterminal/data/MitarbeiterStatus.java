/*
 * Ties each employee status to a drawable resource id, which resource() returns.
 */
package de.DORMETRO.erfasstterminal.data;

import de.eins.zwei.drei.erfasst.terminal.R;

public enum MitarbeiterStatus
{
    Abgemeldet(R.drawable.rot),
    Angemeldet(R.drawable.gruen),
    Pause(R.drawable.gelb);

    private final int resource;
    private MitarbeiterStatus(int resource) {
        this.resource = resource;
    }
    public int resource() {
        return resource;
    }
}
