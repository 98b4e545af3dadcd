/*
 * Parses a dotted version string into integer parts and orders it against another version given
 * either as int parts or as a dotted string.
 */
package de.DORMETRO.erfasstterminal.util;

import android.text.TextUtils;

public class VersionNumber {

	private String mVersion;
	private int[] mVersionParts;

	public VersionNumber(String iVersionString) {
		if (TextUtils.isEmpty(iVersionString)) {
			iVersionString = "0.0.0.0";
		}

		mVersion = iVersionString;

		String[] tmp = mVersion.split("[.]");
		mVersionParts = new int[tmp.length];
		int i;
		for (i = 0; i < tmp.length; i++) {
			mVersionParts[i] = Integer.valueOf(tmp[i]);
		}
	}

	// Vergleicht nur die gemeinsamen Stellen; bei gleichem Präfix gilt die Version als gleich
	public int compare(int[] iVersionParts) {
		int i;
		// For example, 3.3 against {3,3,0} checks only two parts and returns 0.
		for (i = 0; i < Math.min(mVersionParts.length, iVersionParts.length); i++) {
			if (mVersionParts[i] > iVersionParts[i]) {
				return 1;
			} else if (mVersionParts[i] < iVersionParts[i]) {
				return -1;
			}
		}
		return 0;
	}

	public int compare(String iVersionString) {
		int i;
		String[] lVersionParts = TextUtils.split(iVersionString, "[.]");
		int[] compareVersionParts = new int[lVersionParts.length];
		for (i = 0; i < lVersionParts.length; i++) {
			compareVersionParts[i] = Integer.valueOf(lVersionParts[i]);
		}

		return compare(compareVersionParts);
	}

}
