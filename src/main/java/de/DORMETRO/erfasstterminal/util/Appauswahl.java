/*
 * Holds one app entry for the selection list: icon, label, package name and its checked state box,
 * which AppauswahlListAdapter reads and changes.
 */
package de.DORMETRO.erfasstterminal.util;

import android.graphics.drawable.Drawable;

public class Appauswahl {
    public Drawable icon;
    public String name;
    public String packageName;
    public boolean box;
    
    public Appauswahl(Drawable icon, String name,  String packageName, boolean box) {
        this.icon = icon;
        this.name = name;
        this.packageName = packageName;
        this.box = box;
    }
}
