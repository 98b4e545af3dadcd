package de.DORMETRO.erfasstterminal.util.Plannings;

/**
 * Values of TimeType in the v2 plannings, the same letters as ZeitTyp of the older
 * Personalplanung.
 */
public class PlanningTimeType {
    public static final String TIME_SPAN = "Z";
    public static final String HOURS = "H";
    public static final String DAYS = "D";
}
