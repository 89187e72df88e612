package com.evvitro.games.lib.interop;

/**
 * Conversions between bool, int and string values as C code makes them implicitly.
 */
public class A {
	public static int BtoI(boolean b) {
		return b ? 1 : 0;
	}

	public static boolean ItoB(int i) {
		return i != 0;
	}

	/**
	 * Like boolValue on an NSString: true for "YES", "true", "y", "t" or a nonzero number.
	 */
	public static boolean StoB(String s) {
		if (s == null) return false;
		s = s.trim();
		if (s.length() == 0) return false;
		char c = Character.toLowerCase(s.charAt(0));
		if (c == 'y' || c == 't') return true;
		try {
			return Double.parseDouble(s) != 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
