/*
 * Groups SQL helper values; WHERE.Schwellwert returns a fixed string constant.
 */
package de.DORMETRO.erfasstterminal.util;

public class SQLHelper {
    public static class WHERE{
        public static String Schwellwert(){
            return "Hallomoin";
        }
    }
}
