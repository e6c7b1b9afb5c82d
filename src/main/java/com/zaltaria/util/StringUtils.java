package com.zaltaria.util;

/**
 * String helpers.
 */
public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** Two hex digits per byte. */
	public static String encodeHex(byte[] bytes, boolean upperCase) {
		String digits = "0123456789abcdef";
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(digits.charAt((b >> 4) & 15)).append(digits.charAt(b & 15));
		}
		return sb.toString();
	}

	/** Reads what encodeHex wrote, in either case. */
	public static byte[] decodeHex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	/** The number of separated fields in s; an empty string has none. */
	public static int countFields(String s, char separator) {
		if (s.isEmpty()) {
			return 0;
		}
		int count = 1;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == separator) {
				count++;
			}
		}
		return count;
	}

	/** The field at the 0-based index, or "" when there is none. */
	public static String fieldIndex(String s, char separator, int index) {
		int start = 0;
		for (int i = 0; i < index; i++) {
			start = s.indexOf(separator, start) + 1;
			if (start == 0) {
				return "";
			}
		}
		int end = s.indexOf(separator, start);
		return end < 0 ? s.substring(start) : s.substring(start, end);
	}

	/** s cut to maxLength characters with the suffix appended, when it is longer. */
	public static String shortenStringIfLongerThan(String s, int maxLength, String suffix) {
		return s.length() <= maxLength ? s : s.substring(0, maxLength) + suffix;
	}

	/** Keeps letters, digits, '_', '-', '.' and spaces. */
	public static String stripNonFilenameSafeCharacters(String s) {
		return s.replaceAll("[^\\w. -]", "");
	}
}
