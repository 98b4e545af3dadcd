package de.DORMETRO.erfasstterminal.util;

/**
 * Ordered by duration only, so two different spans of equal length compare as 0 even though
 * isEqual is false.
 */
public class Timespan implements Comparable<Timespan> {
	public Time Begin = null;
	public Time End = null;
	
	
	/**
	 * Einen neuen Timespan erstellen, bei denen Anfang und Ende auf 00:00 Uhr stehen
	 */
	public Timespan () {
		Begin = new Time();
		End = new Time();
	}
	
	/**
	 * Erstelle einen neuen Timespan gegeben von Anfang und Ende.
	 * @param begin Beginn-Zeit
	 * @param end End-Zeit
	 */
	public Timespan (Time begin, Time end) {
		// Stores the given Time objects without copying them.
		Begin = begin;
		End = end;
	}
	
	/**
	 * 
	 * @return Dauer in Minuten
	 */
	public int getDuration () {
		// Handles one wrap past midnight: 22:30 to 01:15 gives (1+24-22)*60 + (15-30) = 165. A
		// span whose Begin equals End gives 0.
		if (End.isBefore(Begin)) {
			return (End.getHour() + 24 - Begin.getHour()) * 60 + (End.getMinutes() - Begin.getMinutes());	
		} else {
			return (End.getHour() - Begin.getHour()) * 60 + (End.getMinutes() - Begin.getMinutes());
		}
	}
	
	/**
	 * Prüft, ob sich zwei Zeitspannen überschneiden
	 * @param other 
	 * @return true wenn Überschneidung vorhanden. false wenn nicht
	 */
	public boolean intersects(Timespan other) {
		// Wenn der eigene Timespan null ist.
		if(Begin.equals(End) && !other.Begin.equals(other.End)) {
			// A zero-length span counts only when it lies strictly inside the other span; both
			// ends are excluded.
			return other.Begin.compareTo(Begin) < 0 && other.End.compareTo(Begin) > 0;
		}
		// Wenn der andere Timespan null ist.
		if(!Begin.equals(End) && other.Begin.equals(other.End)) {
			return Begin.compareTo(other.Begin) < 0 && End.compareTo(other.Begin) > 0;
		}
		// Wenn beide Timespans null sind.
		if(Begin.equals(End) && other.Begin.equals(other.End)) {
			return false;
		}		
		// Sonst: Wenn Anfang oder Ende des anderen Timespans im eigenen Timespan liegen UND nicht gleich dem Ende bzw. Anfang des eigenen Timespans
		if(intersects(other.Begin) && !other.Begin.isEqual(End))
			return true;
		// Touching ends do not count, so 08:00-10:00 and 10:00-12:00 do not intersect.
		if(intersects(other.End) && !other.End.isEqual(Begin))
			return true;

		// Wenn Anfang oder Ende des eigenen Timespans im anderen Timespan liegen UND nicht gleich dem Ende bzw. Anfang des anderen Timespans
		if(other.intersects(Begin) && !Begin.isEqual(other.End))
			return true;
		if(other.intersects(End) && !End.isEqual(other.Begin))
			return true;
		
		return false;
	}

	/**
	 * Prüft, ob eine Uhrzeit innerhalb des Timespans liegt
	 * @param time Zu prüfende Zeitpunkt
	 * @return true wenn Zeit innerhalb false wenn außerhalb
	 */
	public boolean intersects(Time time){
		// Both ends are inclusive. Plain times are compared without wrapping, so when End is
		// before Begin no time matches.
		return Begin.compareTo(time) <= 0 && End.compareTo(time) >= 0;
	}
	
	@Override
	public int compareTo(Timespan another) {
		int r1 = getDuration();
		int r2 = another.getDuration();
		if(r1 == r2)
			return 0;
		if(r1 > r2)
			return 1;
		return -1;
	}
	
	public boolean isEqual(Timespan t2) {
		return Begin.isEqual(t2.Begin) && End.isEqual(t2.End);
	}
	
	@Override
	public String toString() {
		return String.format("%s-%s", Begin.toString(), End.toString());
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// The copy shares the same Begin and End objects.
		return new Timespan(this.Begin, this.End);
	}
}
