/*
 * Holds an immutable snapshot of one account: its name, current total, current-month and
 * previous-month values, archive date and unit string.
 */
package de.DORMETRO.erfasstterminal.data;

import java.util.Date;

public class CurrentAccountsV4 {
    private final String accountName;
    private final double currentValue;
    private final double currentMonthValue;
    private final double previousMonthValue;
    private final Date lastChange;
    private final String unit;

    /**
     * As in AccountsV4, previousMonthValue comes before currentMonthValue. archivedate is stored
     * as lastChange, keeping the same Date reference.
     */
    public CurrentAccountsV4(String name, double currentValue, double previousMonthValue, double currentMonthValue,
                             Date archivedate, String unit) {
        this.accountName = name;
        this.currentValue = currentValue;
        this.currentMonthValue = currentMonthValue;
        this.previousMonthValue = previousMonthValue;
        this.lastChange = archivedate;
        this.unit = unit;
    }

    public double getPreviousMonthValue() {
        return this.previousMonthValue;
    }

    public String getAccountName() {
        return accountName;
    }

    public double getCurrentValue() {
        return currentValue;
    }

    public Date getLastChange() {
        return lastChange;
    }

    public double getCurrentMonthValue() {
        return currentMonthValue;
    }

    public String getUnit() {
        return unit;
    }
}
