/*
 * Holds an immutable snapshot of a named account: its current total and its values for the current
 * and previous month, read through getters.
 */
package de.DORMETRO.erfasstterminal.data;

public class AccountsV4 {
    private final double currentMonthValue;
    private final double previousMonthValue;
    private final String name;
    private final double currentValue;

    /**
     * The arguments take previousMonthValue before currentMonthValue, the reverse of the field
     * order, so callers must pass the previous month first.
     */
    public AccountsV4(String name, double currentValue, double previousMonthValue, double currentMonthValue) {
        this.name = name;
        this.currentValue = currentValue;
        this.currentMonthValue = currentMonthValue;
        this.previousMonthValue = previousMonthValue;
    }

    public double getPreviousMonthValue() {
        return this.previousMonthValue;
    }

    public String getName() {
        return name;
    }

    public double getCurrentValue() {
        return currentValue;
    }

    public double getCurrentMonthValue() {
        return currentMonthValue;
    }
}
