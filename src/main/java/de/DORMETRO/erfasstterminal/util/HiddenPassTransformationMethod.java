/*
 * Masks a password field by returning a view of the source text in which every character reads as
 * a bullet, so even the last typed character never shows in clear.
 */
package de.DORMETRO.erfasstterminal.util;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import java.util.Arrays;

/**
 * Verdeckt jedes Zeichen eines Passwortfeldes, auch das zuletzt eingegebene.
 */
public class HiddenPassTransformationMethod implements TransformationMethod {

	private static final char DOT = '\u2022';

	@Override
	public CharSequence getTransformation(final CharSequence source, View view) {
		return new CharSequence() {
			@Override
			public int length() {
				// Read from the live source, so the mask grows and shrinks as the user types.
				return source.length();
			}

			@Override
			public char charAt(int index) {
				return DOT;
			}

			@Override
			public CharSequence subSequence(int start, int end) {
				char[] dots = new char[end - start];
				Arrays.fill(dots, DOT);
				return new String(dots);
			}

			@Override
			public String toString() {
				return subSequence(0, length()).toString();
			}
		};
	}

	@Override
	public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
	}
}
