/*
 * Global screen scale and shift, starting at scale 1 and shift 0.
 */
package com.mitavan.grakk.breckbriekir;

public class Debug {
	public static float screenScale = 1;
	public static float screenShift = 0;
}
