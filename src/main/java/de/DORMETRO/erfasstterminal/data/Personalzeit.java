/*
 * Holds one personnel time record with date, begin and end as separate Date values, plus site, job
 * idents, sync data and control info. The String setters parse the formats in which date and times
 * are stored, and the formatted getters turn them back into text, falling back to the current time
 * when a field is null.
 */
package de.DORMETRO.erfasstterminal.data;

import android.location.Location;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Personalzeit {
	public String Ident;
	public Long _id;
	public String PersonalIdent;
	
	/**
	 * Each record owns its formatters, both using the device's default locale.
	 */
	private SimpleDateFormat DateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	private SimpleDateFormat TimeFormatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
	
	public Date Datum;
	public Date Beginn;
	public Date Ende;
	
	public Boolean Feierabend;
	public Boolean Pause = false;
	public Boolean Angemeldet = false;
	public boolean Folgetag = false;
	
	public String BaustelleIdent;
	public String BauteilIdent;
	public String BaubereichIdent;
	public String TaetigkeitIdent;
	public String Text;
	
	public Date FaZeitpunkt;
	public String ClientID;
	
	public KontrollInfo BeginnKontrollInfo;
	public KontrollInfo EndeKontrollInfo;
	
	public String ErfasserIdent;
	public Long LstChgCnt;
	
	/**
	 * Combines the calendar day of Datum with the hour and minute of Ende, seconds set to zero, in
	 * the local time zone, and returns epoch milliseconds. Example: Ende 17:45:30 gives 17:45:00
	 * on Datum's day. Datum and Ende must be non-null.
	 */
	public Long getFeierabendZeitpunkt(){
		Date d = new Date(Datum.getYear(), Datum.getMonth(), Datum.getDate());
		//set values
		d.setDate(Datum.getDate());
		d.setMonth(Datum.getMonth());
		d.setYear(Datum.getYear());
		d.setHours(Ende.getHours());
		d.setMinutes(Ende.getMinutes());
		d.setSeconds(0);
		return d.getTime();
	}
	
	public String getFormattedDatum(){
		return DateFormatter.format(Datum == null ? new Date() : Datum);
	}
	
	public String getFormattedBeginn(){
		return TimeFormatter.format(Beginn == null ? new Date() : Beginn);
	}
	
	public String getFormattedEnde(){
		return TimeFormatter.format(Ende == null ? new Date() : Ende);
	}
	
	/**
	 * Parses "HH:mm:ss", so only the time of day in the resulting Date is meaningful; on a parse
	 * error the stack trace is printed and the old value stays.
	 */
	public void setBeginn(String value){
		try {
			Beginn = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).parse(value);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	public void setEnde(String value){
		try {
			Ende = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).parse(value);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	public void setDatum(String value){
		try {
			Datum = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Like setDatum, but for the dotted day.month.year form; a parse error likewise keeps the old
	 * Datum.
	 */
	public void setDatumSync(String value){
		try {
			Datum = new SimpleDateFormat("dd.MM.yyyy", Locale.US).parse(value);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each call replaces the previous begin control info with a new KontrollInfo;
	 * setEndeKontrollInfo does the same for the end.
	 */
	public void setBeginnKontrollInfo(
			String pErfasserIdent,
			Date pZeitpunkt,
			Location pOrt,
			Boolean pImIntervall,
			KontrollInfo.HerkunftTyp pHerkunft
	){
		KontrollInfo anlage = new KontrollInfo();
		anlage.ErfasserIdent = pErfasserIdent;
		anlage.Zeitpunkt = pZeitpunkt;
		anlage.Ort = pOrt;
		anlage.ImIntervall = pImIntervall;
		anlage.Herkunft = pHerkunft;
		this.BeginnKontrollInfo = anlage;
	}
	
	public void setEndeKontrollInfo(
			String pErfasserIdent,
			Date pZeitpunkt,
			Location pOrt,
			Boolean pImIntervall,
			KontrollInfo.HerkunftTyp pHerkunft
	){
		KontrollInfo anlage = new KontrollInfo();
		anlage.ErfasserIdent = pErfasserIdent;
		anlage.Zeitpunkt = pZeitpunkt;
		anlage.Ort = pOrt;
		anlage.ImIntervall = pImIntervall;
		anlage.Herkunft = pHerkunft;
		this.EndeKontrollInfo = anlage;
	}
	

	
}
