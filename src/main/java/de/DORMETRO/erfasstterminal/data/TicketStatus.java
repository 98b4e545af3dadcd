/*
 * Lists the ticket states, each with an icon resource, a German label and a one-character code
 * used for storage.
 */
package de.DORMETRO.erfasstterminal.data;

import de.eins.zwei.drei.erfasst.terminal.R;

public enum TicketStatus {
	Accepted (R.drawable.circle_green, "Genehmigt", 'A'),
	Declined (R.drawable.circle_red, "Abgelehnt", 'D'),
	Pending (R.drawable.circle_orange, "In Bearbeitung", 'P'),
	Removed (R.drawable.cross, "Antrag Gelöscht", 'R');

	private final int resource;
	private final String text;
	private final char shortcut;
	
	TicketStatus(int r, String t, char ch){
		resource = r;
		text = t;
		shortcut = ch;
	}
	
	public int resource(){
		return resource;
	}
	
	public String text(){
		return text;
	}
	
	public char shortcut(){
		return shortcut;
	}
	
	/**
	 * Maps a stored code back to a state. 'P' and every unknown character give Pending, so
	 * fromChar(s.shortcut()) returns s for each state.
	 */
	public static TicketStatus fromChar(char ch){
		switch(ch){
		case 'A':
			return Accepted;
		case 'D':
			return Declined;
		case 'R':
			return Removed;
		default:
			return Pending;
		}
	}
}
