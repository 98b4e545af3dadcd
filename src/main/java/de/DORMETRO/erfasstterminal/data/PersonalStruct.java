/*
 * Groups one employee's time entries and grouped entries, and can be passed between Android
 * components as a Parcelable. Total hours and the signed-off and finished flags are all derived
 * from Zeiten, and the two flags are cached on first request. The isSame methods compare two
 * structs position by position and require equal list sizes. Only _id, the identifiers, the names
 * and the two lists are parceled. The cached flags are not, so they are recomputed after
 * unparceling.
 */
package de.DORMETRO.erfasstterminal.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PersonalStruct implements Parcelable {
    public long _id;
    public String PersonalIdent;
    public String ID;
    public String Vorname;
    public String Nachname;
    public ArrayList<PersonalZeitAndroid> Zeiten = new ArrayList<PersonalZeitAndroid>();
    public ArrayList<PersonalZeitAndroid.PersonalZeitGroup> ZeitenGruppen = new ArrayList<PersonalZeitAndroid.PersonalZeitGroup>();

    /**
     * Null means not yet computed. These flags are set by isAbgemeldet and isFeierabend and are
     * not reset if Zeiten changes afterwards.
     */
    public Boolean mAbgemeldet = null;
    public Boolean mFeierabend = null;

    /**
     * Adds up each entry's getDuration and divides by 60. For example, entries of 90 and 150 give
     * 240 / 60 = 4.0; an empty list gives 0.
     */
    public float getStunden() {
        if (this.Zeiten != null) {
            int sum = 0;
            for (PersonalZeitAndroid zeit : this.Zeiten) {
                sum += zeit.getArbeitszeit().getDuration();
            }
            return sum / 60f;
        } else {
            return 0f;
        }
    }

    /**
     * Returns true when every entry has Feierabend set, and also for an empty list. The result is
     * cached in mFeierabend.
     */
    public boolean isFeierabend() {
        if (this.mFeierabend == null) {
            this.mFeierabend = true;
            for (PersonalZeitAndroid zeit : Zeiten) {
                this.mFeierabend = this.mFeierabend && zeit.Feierabend;
            }
        }
        return this.mFeierabend;
    }

    /**
     * An entry counts as signed off when it is not Angemeldet or has Feierabend. Every entry must
     * qualify, so an empty list gives true.
     */
    public boolean isAbgemeldet() {
        if (this.mAbgemeldet == null) {
            this.mAbgemeldet = true;
            for (PersonalZeitAndroid zeit : Zeiten) {
                this.mAbgemeldet = this.mAbgemeldet && (!zeit.Angemeldet || zeit.Feierabend);
            }
        }
        return this.mAbgemeldet;
    }

    /**
     * The comparison ignores case; PersonalIdent must not be null.
     */
    public boolean isSamePerson(String personalIdent) {
        if (this.PersonalIdent.equalsIgnoreCase(personalIdent)) return true;
        return false;
    }

    /**
     * Pairs entries by index and compares their times and Angemeldet flags. Different entry counts
     * fail at once.
     */
    public boolean isSameTime(PersonalStruct other) {
        if (Zeiten.size() != other.Zeiten.size()) return false;
        int i = 0;
        for (PersonalZeitAndroid p : Zeiten) {
            if (!p.isSameTime(other.Zeiten.get(i)) || p.Angemeldet != other.Zeiten.get(i).Angemeldet) return false;
            i++;
        }
        return true;
    }

    /**
     * Uses the same index-wise scheme as isSameTime, but checks each pair with isSameJob.
     */
    public boolean isSameJob(PersonalStruct other) {
        if (Zeiten.size() != other.Zeiten.size()) return false;
        int i = 0;
        for (PersonalZeitAndroid p : Zeiten) {
            if (!p.isSameJob(other.Zeiten.get(i)) || p.Angemeldet != other.Zeiten.get(i).Angemeldet) return false;
            i++;
        }
        return true;
    }

    /**
     * Uses the same index-wise scheme, but checks each pair with isSameBaustelle.
     */
    public boolean isSameBaustelle(PersonalStruct other) {
        if (Zeiten.size() != other.Zeiten.size()) return false;
        int i = 0;
        for (PersonalZeitAndroid p : Zeiten) {
            if (!p.isSameBaustelle(other.Zeiten.get(i)) || p.Angemeldet != other.Zeiten.get(i).Angemeldet) return false;
            i++;
        }
        return true;
    }

    /**
     * Passes only if entries at every position agree on site, time, job and Angemeldet together.
     * All three comparisons run for each pair before the decision is made.
     */
    public boolean isSameBlock(PersonalStruct other) {
        if (Zeiten.size() != other.Zeiten.size()) return false;
        int i = 0;
        for (PersonalZeitAndroid p : Zeiten) {
            PersonalZeitAndroid otherP = other.Zeiten.get(i);
            boolean sameBaustelle = p.isSameBaustelle(otherP);
            boolean sameTime = p.isSameTime(otherP);
            boolean sameJob = p.isSameJob(otherP);
            boolean sameAnmeldung = p.Angemeldet == otherP.Angemeldet;
            if ((sameBaustelle && sameTime && sameJob && sameAnmeldung)) {
                i++;
                continue;
            }
            return false;
        }
        return true;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in createFromParcel exactly, because a Parcel is
     * read back sequentially.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(_id);
        parcel.writeString(PersonalIdent);
        parcel.writeString(ID);
        parcel.writeString(Vorname);
        parcel.writeString(Nachname);
        parcel.writeTypedList(Zeiten);
        parcel.writeTypedList(ZeitenGruppen);
    }

    public static Parcelable.Creator<PersonalStruct> CREATOR =
            new Parcelable.Creator<PersonalStruct>() {
                @Override
                public PersonalStruct[] newArray(int size) {
                    return new PersonalStruct[size];
                }

                @Override
                public PersonalStruct createFromParcel(Parcel parcel) {
                    PersonalStruct mitarbeiter = new PersonalStruct();
                    mitarbeiter._id = parcel.readLong();
                    mitarbeiter.PersonalIdent = parcel.readString();
                    mitarbeiter.ID = parcel.readString();
                    mitarbeiter.Vorname = parcel.readString();
                    mitarbeiter.Nachname = parcel.readString();
                    // readTypedList fills the lists created by the field initialisers. It relies
                    // on the entry type and its group type each supplying a CREATOR.
                    parcel.readTypedList(mitarbeiter.Zeiten, PersonalZeitAndroid.CREATOR);
                    parcel.readTypedList(mitarbeiter.ZeitenGruppen, PersonalZeitAndroid.PersonalZeitGroup.CREATOR);
                    return mitarbeiter;
                }
            };

}
