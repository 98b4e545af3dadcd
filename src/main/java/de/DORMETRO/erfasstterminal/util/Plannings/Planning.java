package de.DORMETRO.erfasstterminal.util.Plannings;

import java.util.Date;
import java.util.List;

/**
 * One planning of the v2 plannings (PL_Plannings), or one day of it once the converter has
 * expanded it.
 */
public class Planning implements Cloneable {
    public String Ident;
    public String PersonIdent;
    public String TeamIdent;
    public String ProjectIdent;
    public String ProjectRegionIdent;
    public String Text;
    public String ProjectType;
    public String ProjectTypeColor;
    public Date Date;
    public Date DateFrom;
    public Date DateTo;
    public Date TimeStart;
    public Date TimeEnd;
    public boolean IsTimeTypeTimeSpan;
    public boolean IsTimeTypeHours;
    public boolean IsTimeTypeDays;
    public Float TimeValue;
    public List<String> ExcludedPersons;
    public Project Project;
    public Equipment Equipment;
    public Person Person;

    /**
     * Shallow copy: the clone shares Project, Equipment, Person, ExcludedPersons and the Dates.
     */
    @Override
    public Planning clone() {
        try {
            return (Planning) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
