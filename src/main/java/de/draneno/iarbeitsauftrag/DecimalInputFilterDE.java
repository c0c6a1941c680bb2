package de.draneno.iarbeitsauftrag;

import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;

/**
 * An input filter for German decimal numbers that lets only digits and commas through. It builds
 * the text that would result from the edit and rejects the edit if that text holds more than one
 * comma. For example, typing "," into "3,5" gives "3,5,", so the comma is dropped.
 */
public class DecimalInputFilterDE implements InputFilter {

	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		Log.d("num", source.toString() + " " + dest.toString());
		// Deletions arrive with an empty source; returning "" lets the deletion go ahead.
		if (source.length() == 0) {
			Log.d("num", "backsp");
			return "";
		}

		// Input with any other character is rejected as a whole; a pasted "1.5", for example,
		// inserts nothing.
		if (source.toString().matches("[0-9,]+")) {
			// Dropped when the text would then hold more than one comma.
			String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
			if (result.indexOf(',') != result.lastIndexOf(',')) {
				Log.d("num", "match drop");
				return "";
			} else {
				Log.d("num", "match keep");
				return null; // accept the input unchanged
			}
		} else {
			Log.d("num", "del");
			return "";
		}

	}
}
