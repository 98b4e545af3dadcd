/*
 * Pairs an SQL query string with the positional parameter values bound to it.
 */
package de.DORMETRO.erfasstterminal.util;

public class SqlHolder {
    public String Query;
    public String[] Params;

    public SqlHolder(final String query, final String... params) {
        Query = query;
        Params = params;
    }
}
