/*
 * Checks VersionNumber.compare against an array of numbers: parts compare as numbers (3.10 is
 * above 3.8), and the result is -1, 0 or 1.
 */
package de.DORMETRO.erfasstterminal.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionNumberTest {

	// The server-version gates of VersionControl rest on this comparison.
	@Test
	public void comparesNumericPartsOfTheCommonPrefix() {
		assertEquals(0, new VersionNumber("4.27.0.000001").compare(new int[] { 4, 27, 0 }));
		assertEquals(1, new VersionNumber("3.10.0").compare(new int[] { 3, 8, 0 }));
		assertEquals(-1, new VersionNumber("4.23.9").compare(new int[] { 4, 24, 0 }));
		// Only the parts both sides have are compared, so 4.26 equals 4.26.7.
		assertEquals(0, new VersionNumber("4.26").compare(new int[] { 4, 26, 7 }));
		assertEquals(-1, new VersionNumber("").compare(new int[] { 2, 3, 7 }));
	}
}
