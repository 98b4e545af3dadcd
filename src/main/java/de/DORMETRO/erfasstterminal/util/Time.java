package de.DORMETRO.erfasstterminal.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Eine Uhrzeit ohne Datum (Stunde, Minute, Sekunde). Unveränderlich; toString() liefert
 * "HH:mm:ss", so the text sorts like the time in SQL and reads back through Time(String).
 */
public class Time implements Comparable<Time> {
	public static final Time ZERO = new Time();

	private final int hour;
	private final int minutes;
	private final int seconds;

	/**
	 * 00:00:00 Uhr
	 */
	public Time() {
		this.hour = 0;
		this.minutes = 0;
		this.seconds = 0;
	}

	public Time(int hour, int minutes) {
		this.hour = hour;
		this.minutes = minutes;
		this.seconds = 0;
	}

	public Time(Time other) {
		this.hour = other.hour;
		this.minutes = other.minutes;
		this.seconds = other.seconds;
	}

	/**
	 * Liest "HH:mm" oder "HH:mm:ss". Null gives 00:00:00, as database columns are passed in
	 * unchecked; any other text throws NumberFormatException.
	 */
	public Time(String value) {
		String[] parts = value == null ? new String[]{"0", "0"} : value.trim().split(":");
		if (parts.length < 2 || parts.length > 3) {
			throw new NumberFormatException("Keine Uhrzeit: " + value);
		}
		this.hour = Integer.parseInt(parts[0]);
		this.minutes = Integer.parseInt(parts[1]);
		this.seconds = parts.length == 3 ? Integer.parseInt(parts[2]) : 0;
	}

	/**
	 * Übernimmt Stunde, Minute und Sekunde des Date in der Standard-Zeitzone; the day is dropped.
	 */
	public Time(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		this.hour = calendar.get(Calendar.HOUR_OF_DAY);
		this.minutes = calendar.get(Calendar.MINUTE);
		this.seconds = calendar.get(Calendar.SECOND);
	}

	public int getHour() {
		return hour;
	}

	public int getMinutes() {
		return minutes;
	}

	public boolean isBefore(Time other) {
		return compareTo(other) < 0;
	}

	public boolean isAfter(Time other) {
		return compareTo(other) > 0;
	}

	public boolean isEqual(Time other) {
		return compareTo(other) == 0;
	}

	@Override
	public int compareTo(Time another) {
		int r1 = (hour * 60 + minutes) * 60 + seconds;
		int r2 = (another.hour * 60 + another.minutes) * 60 + another.seconds;
		if(r1 == r2)
			return 0;
		if(r1 > r2)
			return 1;
		return -1;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Time && compareTo((Time) o) == 0;
	}

	@Override
	public int hashCode() {
		return (hour * 60 + minutes) * 60 + seconds;
	}

	@Override
	public Time clone() {
		return new Time(this);
	}

	@Override
	public String toString() {
		return String.format(Locale.ROOT, "%02d:%02d:%02d", hour, minutes, seconds);
	}
}
