/*
 * Stand-in for the outside Arabic reshaping library: reshape hands on to ICU's ArabicShaping,
 * which turns Arabic letters into their joined presentation forms and leaves other text as it is.
 */
package org.amr.arabic;

import android.icu.text.ArabicShaping;
import android.icu.text.ArabicShapingException;

public class ArabicUtilities {

	public static String reshape(String text) {
		if (text == null) {
			return null;
		}
		try {
			return new ArabicShaping(ArabicShaping.LETTERS_SHAPE | ArabicShaping.TEXT_DIRECTION_LOGICAL).shape(text);
		} catch (ArabicShapingException e) {
			return text;
		}
	}
}
