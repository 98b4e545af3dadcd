/*
 * Holds one personnel time booking on a site or device, with its working span, job idents and
 * optional begin and end control info, and moves it between a database Cursor, Android Parcels and
 * comparisons. fromCursor builds an instance from one row and can fill a PersonalStruct from the
 * same row. writeToParcel and CREATOR must write and read fields in the same order.
 * PersonalZeitGroup bundles a list of bookings under one site or device and parcels them through
 * that same CREATOR. TimeComparator orders bookings, putting next-day bookings first.
 */
package de.DORMETRO.erfasstterminal.data;

import android.database.Cursor;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.DORMETRO.erfasstterminal.util.Time;
import de.DORMETRO.erfasstterminal.util.Timespan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class PersonalZeitAndroid implements Parcelable {
	
	public KontrollInfo BeginnKontrollInfo;
	public KontrollInfo EndeKontrollInfo;
	
	public long _id; //=Column: _id
	public String BaustellenIdent;
	public String BaustellenID;
	public String BaustellenName;
	public String GeraetIdent;
	/**
	 * Only Begin and End are reassigned, never the span itself, so getArbeitszeit hands out the
	 * live object.
	 */
	private Timespan mArbeitszeit = new Timespan();
	/**
	 * New bookings count as synced until set otherwise; fromCursor and CREATOR overwrite it from
	 * the stored value.
	 */
	public boolean Synced = true; //=Column: Synced
	public boolean FolgetagBuchung;
	public boolean Angemeldet = true;
	public String BauteilIdent;
	public String BaubereichIdent;
	public String TaetigkeitIdent;
	public String Text;
	public boolean Feierabend = false;
	
	public Timespan getArbeitszeit(){
		return mArbeitszeit;
	}
	
	public Time getBeginn(){ return mArbeitszeit.Begin; }
	/**
	 * Wraps value in a new Time rather than keeping the caller's reference; getBeginn, by
	 * contrast, returns the stored instance itself.
	 */
	public void setBeginn(Time value){
		mArbeitszeit.Begin = new Time(value); 
	}
	
	public Time getEnde(){ return mArbeitszeit.End; }
	
	/**
	 * Replaces any earlier begin control info with a fresh KontrollInfo built from the arguments;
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
		BeginnKontrollInfo = anlage;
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
		EndeKontrollInfo = anlage;
	}
	public void setEnde(Time value){
		mArbeitszeit.End = new Time(value); 
	}
	
	/**
	 * Takes over the time span and the job fields (Bauteil, Baubereich, Taetigkeit, Text) from
	 * value, leaving this booking's site, device, id and flags untouched.
	 */
	public void copyZeitLesitung(PersonalZeitAndroid value) {
		setBeginn(value.getBeginn());
		setEnde(value.getEnde());
				
		this.BauteilIdent = value.BauteilIdent;
		this.BaubereichIdent = value.BaubereichIdent;
		this.TaetigkeitIdent = value.TaetigkeitIdent;
		this.Text = value.Text;
	}
	
	/**
	 * Compares begin and end with Time.isEqual, so both spans need non-null Begin and End.
	 */
	public boolean isSameTime(PersonalZeitAndroid pPz){
		if (!mArbeitszeit.Begin.isEqual(pPz.mArbeitszeit.Begin)) return false;
		if (!mArbeitszeit.End.isEqual(pPz.mArbeitszeit.End)) return false;
		return true;
	}

	/**
	 * True when the site idents match ignoring case; if this site ident is empty or differs, the
	 * device idents decide. Example: "B1" against "b1" matches at once; empty site idents fall
	 * through to GeraetIdent, which is false if this device ident is empty too.
	 */
	public boolean isSameBaustelle(PersonalZeitAndroid another) {
		if (!TextUtils.isEmpty(this.BaustellenIdent) && this.BaustellenIdent.equalsIgnoreCase(another.BaustellenIdent)) {
			return true;
		}
		return !TextUtils.isEmpty(this.GeraetIdent) && this.GeraetIdent.equalsIgnoreCase(another.GeraetIdent);
	}
	
	/**
	 * This booking's Bauteil, Baubereich and Taetigkeit idents must be non-null, since
	 * equalsIgnoreCase is called on them. Text counts as equal when both are null or both match
	 * ignoring case; one null and one set gives false.
	 */
	public boolean isSameJob(PersonalZeitAndroid another) {
		if (!this.BauteilIdent.equalsIgnoreCase(another.BauteilIdent)) return false;
		if (!this.BaubereichIdent.equalsIgnoreCase(another.BaubereichIdent)) return false;
		if (!this.TaetigkeitIdent.equalsIgnoreCase(another.TaetigkeitIdent)) return false;
		if (this.Text == null != (another.Text == null)) return false;
		if (this.Text != null && another.Text != null) {
			if (!this.Text.equalsIgnoreCase(another.Text)) return false;
		}
		return true;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		PersonalZeitAndroid newObj = new PersonalZeitAndroid();
		newObj._id = this._id;
		newObj.BaustellenIdent = this.BaustellenIdent;
		newObj.BaustellenID = this.BaustellenID;
		newObj.BaustellenName = this.BaustellenName;
		newObj.GeraetIdent = this.GeraetIdent;
		newObj.setBeginn(this.getBeginn());
		newObj.setEnde(this.getEnde());
		newObj.Synced = this.Synced;
		newObj.FolgetagBuchung = this.FolgetagBuchung;
		newObj.Angemeldet = this.Angemeldet;
		newObj.BauteilIdent = this.BauteilIdent;
		newObj.BaubereichIdent = this.BaubereichIdent;
		newObj.TaetigkeitIdent = this.TaetigkeitIdent;
		newObj.Text = this.Text;
		return newObj;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads the row the cursor is positioned on and does not move the cursor. When outPersonal is
	 * non-null, the personnel columns of the same row are written into it, so a caller gets both
	 * from one query.
	 */
	public static PersonalZeitAndroid 
		fromCursor(Cursor cursor, PersonalStruct outPersonal) 
	{
		int indexerpersonalzeitenId = cursor.getColumnIndex("_id");
		int indexerBaustellenIdent = cursor.getColumnIndex("BaustelleIdent");
		
		int indexerpersonalId = cursor.getColumnIndex("_personalId");
		int indexerPersonalIdent = cursor.getColumnIndex("PersonalIdent");
		int indexerPersonalID = cursor.getColumnIndex("PersonalID");
		int indexerVorname = cursor.getColumnIndex("Vorname");
		int indexerNachname = cursor.getColumnIndex("Nachname");
		
		int indexerBeginn = cursor.getColumnIndex("Beginn");
		int indexerEnde = cursor.getColumnIndex("Ende");
		int indexerFolgetagBuchung = cursor.getColumnIndex("FolgetagBuchung");
		int indexerAngemeldet = cursor.getColumnIndex("Angemeldet");
		int indexerBauteilIdent = cursor.getColumnIndex("BauteilIdent");
		int indexerBaubereichIdent = cursor.getColumnIndex("BaubereichIdent");
		int indexerTaetigkeitIdent = cursor.getColumnIndex("TaetigkeitIdent");
		int indexerText = cursor.getColumnIndex("Text");
		int indexerSynced = cursor.getColumnIndex("Synced");
		int indexerFeierabend = cursor.getColumnIndex("Feierabend");
		
		PersonalZeitAndroid pz = new PersonalZeitAndroid();
		
		pz._id = cursor.getLong(indexerpersonalzeitenId);
		pz.BaustellenIdent = cursor.getString(indexerBaustellenIdent);
		pz.setBeginn(new Time(cursor.getString(indexerBeginn)));
		pz.setEnde(new Time(cursor.getString(indexerEnde)));
		// Flags are stored as integers; any non-zero value reads as true.
		pz.FolgetagBuchung = cursor.getInt(indexerFolgetagBuchung) != 0;		
		String indexerBauteilIdentText = cursor.getString(indexerBauteilIdent);
		// A stored literal text "null" counts as absent and leaves the field null; TaetigkeitIdent
		// gets no such check.
		if (!"null".equals(indexerBauteilIdentText)) pz.BauteilIdent = cursor.getString(indexerBauteilIdent);
		String indexerBaubereichIdentText = cursor.getString(indexerBaubereichIdent);
		if (!"null".equals(indexerBaubereichIdentText)) pz.BaubereichIdent = cursor.getString(indexerBaubereichIdent);
		pz.TaetigkeitIdent = cursor.getString(indexerTaetigkeitIdent);
		String indexerTextText = cursor.getString(indexerText);
		if (!"null".equals(indexerTextText)) pz.Text = indexerTextText;
		pz.Angemeldet = cursor.getInt(indexerAngemeldet) != 0;
		pz.Synced = cursor.getInt(indexerSynced) != 0;
		pz.Feierabend = cursor.getInt(indexerFeierabend) != 0;
		
		if (outPersonal != null) {
			outPersonal._id = cursor.getLong(indexerpersonalId);
			outPersonal.PersonalIdent = cursor.getString(indexerPersonalIdent);
			outPersonal.ID = cursor.getString(indexerPersonalID);
			outPersonal.Vorname = cursor.getString(indexerVorname);
			outPersonal.Nachname = cursor.getString(indexerNachname);
		}
		
		return pz;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this._id);
		dest.writeString(BaustellenIdent);
		dest.writeString(GeraetIdent);
		dest.writeString(getBeginn().toString());
		dest.writeString(getEnde().toString());
		dest.writeInt(FolgetagBuchung ? 1 : 0);
		dest.writeString(BauteilIdent);
		dest.writeString(BaubereichIdent);
		dest.writeString(TaetigkeitIdent);
		dest.writeString(Text);
		dest.writeInt(Synced ? 1 : 0);		
		dest.writeInt(Angemeldet ? 1 : 0);
	}
	
	public static class PersonalZeitGroup implements Parcelable{
		public ArrayList<PersonalZeitAndroid> Zeiten;
		public String GeraetIdent;
		public String BaustellenIdent;
		public String BaustellenName;
		public String BaustellenID;
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(GeraetIdent);
			dest.writeString(BaustellenIdent);
			dest.writeString(BaustellenName);
			dest.writeString(BaustellenID);
			// Written last so createFromParcel can read the four strings first and then the typed
			// list.
			dest.writeTypedList(Zeiten);
		}
		
		public static Parcelable.Creator<PersonalZeitGroup> CREATOR = 
				new Parcelable.Creator<PersonalZeitGroup>() {

		@Override
		public PersonalZeitGroup[] newArray(int size) {
			return new PersonalZeitGroup[size];
		}

		@Override
		public PersonalZeitGroup createFromParcel(Parcel source) {
			PersonalZeitGroup pzgroup = new PersonalZeitGroup();			
			pzgroup.GeraetIdent = source.readString();
			pzgroup.BaustellenIdent = source.readString();
			pzgroup.BaustellenName = source.readString();
			pzgroup.BaustellenID = source.readString();
						
			// readTypedList fills an existing list, so the list is created before reading.
			pzgroup.Zeiten = new ArrayList<PersonalZeitAndroid>();
			source.readTypedList(
					pzgroup.Zeiten, 
					PersonalZeitAndroid.CREATOR
					);
			
			return pzgroup;
		}
	};
	}
	
	public static Parcelable.Creator<PersonalZeitAndroid> CREATOR = 
			new Parcelable.Creator<PersonalZeitAndroid>() {

		@Override
		public PersonalZeitAndroid[] newArray(int size) {
			return new PersonalZeitAndroid[size];
		}

		@Override
		public PersonalZeitAndroid createFromParcel(Parcel source) {
			PersonalZeitAndroid pz = new PersonalZeitAndroid();
			pz._id = source.readLong();
			pz.BaustellenIdent = source.readString();
			pz.GeraetIdent = source.readString();
			pz.setBeginn(new Time(source.readString()));
			pz.setEnde(new Time(source.readString()));
			pz.FolgetagBuchung = source.readInt() != 0;
			pz.BauteilIdent = source.readString();
			pz.BaubereichIdent = source.readString();
			pz.TaetigkeitIdent = source.readString();
			String text = source.readString();
			// Mirrors fromCursor: a text "null" keeps Text null.
			if (!"null".equals(text)) pz.Text = text;
			pz.Synced = source.readInt() != 0;
			pz.Angemeldet = source.readInt() != 0;
			return pz;
		}
	};
	
	/**
	 * Bookings with FolgetagBuchung come before those without. Within the same flag they go by
	 * Beginn, then by Ende, and equal begin and end give 0. Example: same flag, both begin 08:00,
	 * ends 12:00 against 10:00: neither the earlier-begin nor the earlier-end branch applies, so
	 * the result is 1 and the 12:00 booking sorts after.
	 */
	public static class TimeComparator implements Comparator<PersonalZeitAndroid>{

		@Override
		public int compare(PersonalZeitAndroid lhs, PersonalZeitAndroid rhs) {
			if (!lhs.FolgetagBuchung && rhs.FolgetagBuchung) return 1;
			if (lhs.FolgetagBuchung && !rhs.FolgetagBuchung) return -1;
			if (lhs.getBeginn().isBefore(rhs.getBeginn()) && lhs.FolgetagBuchung == rhs.FolgetagBuchung) return -1;
			if (lhs.getBeginn().isEqual(rhs.getBeginn()) && lhs.FolgetagBuchung == rhs.FolgetagBuchung) {
				if (lhs.getEnde().isEqual(rhs.getEnde())) return 0;
				if (lhs.getEnde().isBefore(rhs.getEnde())) return -1;
			}
			return 1;
		}
		
	}

	
}
