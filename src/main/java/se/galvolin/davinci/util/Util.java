/*
 * Static helpers: the last element of an array, and conversion of an int to Roman numerals.
 */
package se.galvolin.davinci.util;

public final class Util {

	/**
	 * The two arrays run in parallel, largest value first, and include the subtractive pairs such
	 * as 900 = CM and 4 = IV.
	 */
	private static final int[] ROMAN_VALUES = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
	private static final String[] ROMAN_DIGITS = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };

	private Util() {
	}

	/**
	 * An empty array throws ArrayIndexOutOfBoundsException.
	 */
	public static <T> T getLastItem(T[] array) {
		return array[array.length - 1];
	}

	/**
	 * For example 4 gives "IV" and 1994 gives "MCMXCIV"; 0 gives "".
	 */
	public static String intToRoman(int number) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < ROMAN_VALUES.length; i++) {
			// Greedy: 49 is below 50, so XL takes 40 and leaves 9, then IX takes the 9. A negative
			// number never meets any value, so it gives "".
			for(; number >= ROMAN_VALUES[i]; number -= ROMAN_VALUES[i])
				sb.append(ROMAN_DIGITS[i]);
		}
		return sb.toString();
	}
}
