package com.selravo.salattimes.arabicfont;

import android.icu.text.ArabicShaping;
import android.icu.text.ArabicShapingException;

public class ArabicUtilities {

	/**
	 * Arabic letters in their joined presentation forms, for displays that do not join them;
	 * other text is unchanged.
	 */
	public static String reshape(String text) {
		try {
			return new ArabicShaping(ArabicShaping.LETTERS_SHAPE).shape(text);
		} catch (ArabicShapingException e) {
			return text;
		}
	}
}
