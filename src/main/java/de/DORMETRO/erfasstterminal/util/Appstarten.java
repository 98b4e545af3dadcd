package de.DORMETRO.erfasstterminal.util;

import android.graphics.drawable.Drawable;

/**
 * Eine startbare App in der Liste "App starten".
 */
public class Appstarten {
	public Drawable icon;
	public String name;
	public String packageName;

	public Appstarten(Drawable icon, String name, String packageName) {
		this.icon = icon;
		this.name = name;
		this.packageName = packageName;
	}
}
