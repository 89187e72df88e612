package com.evvitro.games.lib.interop;

/**
 * The conversions to and from bool that C makes implicitly.
 */
public class A {
	public static int BtoI(boolean b) {
		return b ? 1 : 0;
	}

	public static boolean ItoB(int i) {
		return i != 0;
	}

	/**
	 * A string as a condition: true when there is one, as C tests a string pointer.
	 */
	public static boolean StoB(String s) {
		return s != null;
	}
}
