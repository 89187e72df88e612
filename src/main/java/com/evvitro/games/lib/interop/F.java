package com.evvitro.games.lib.interop;

import com.badlogic.gdx.math.Vector2;
import com.evvitro.games.engine.core.BooleanRef;
import com.evvitro.games.engine.core.FloatRef;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.STVector3;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatPoint3D;
import com.evvitro.games.lib.util.FloatRect;

import java.lang.reflect.Array;
import java.util.Random;

/**
 * C and Foundation functions the code calls, as statics.
 */
public class F {
	public static final float MAXFLOAT = Float.MAX_VALUE;

	private static final Random random = new Random();

	public enum NSComparisonResult {
		NSOrderedAscending((byte)-1),
		NSOrderedSame((byte)0),
		NSOrderedDescending((byte)1);

		private final byte value;

		NSComparisonResult(byte value) {
			this.value = value;
		}

		public byte getValue() {
			return value;
		}
	}

	/**
	 * The number of bytes NSMutableData writes for the value: a boxed primitive, a type name
	 * ("int", "float", "FloatPoint"), a class, an array (length times its elements) or one of the
	 * value types that save themselves. Enums are stored as one byte.
	 */
	public static int sizeof(Object value) {
		if (value == null) return 0;
		if (value instanceof String) return sizeofName((String)value);
		if (value instanceof Class) return sizeofClass((Class<?>)value);
		if (value.getClass().isArray()) {
			int n = Array.getLength(value);
			int size = 0;
			for (int i = 0; i < n; i++) {
				Object e = Array.get(value, i);
				size += e != null ? sizeof(e) : sizeofClass(value.getClass().getComponentType());
			}
			return size;
		}
		return sizeofClass(value.getClass());
	}

	private static int sizeofName(String name) {
		switch (name) {
			case "int": case "float":
				return 4;
			case "FloatPoint":
				return 8;
		}
		throw new IllegalArgumentException("sizeof: unknown type " + name);
	}

	private static int sizeofClass(Class<?> c) {
		if (c == Boolean.class || c == boolean.class || c == Byte.class || c == byte.class) return 1;
		if (c == Short.class || c == short.class || c == Character.class || c == char.class) return 2;
		if (c == Integer.class || c == int.class || c == Float.class || c == float.class) return 4;
		if (c == Long.class || c == long.class || c == Double.class || c == double.class) return 8;
		if (c == IntRef.class || c == FloatRef.class) return 4;
		if (c == FixedPoint.class || c == FloatPoint.class || c == Vector2.class || c == CGPoint.class) return 8;
		if (c == FloatPoint3D.class || c == STVector3.class) return 12;
		if (c == FixedRect.class || c == FloatRect.class || c == FloatColor.class || c == CGRect.class) return 16;
		if (c == BooleanRef.class || c.isEnum() || NSEnum.class.isAssignableFrom(c)) return 1;
		if (c.getSuperclass() != null && c.getSuperclass().isEnum()) return 1;
		throw new IllegalArgumentException("sizeof: unknown type " + c.getName());
	}

	/**
	 * Memory is garbage collected; nothing to release.
	 */
	public static void free(Object pointer) {
	}

	/**
	 * Never negative, so "arc4random() % n" stays a valid index as with the unsigned C result.
	 */
	public static int arc4random() {
		return random.nextInt() & 0x7fffffff;
	}

	/**
	 * Runs block.callback() the first time it is given an unset token. The token is set first, so a
	 * block that reaches the same call again does not run twice.
	 */
	public static void dispatch_once(BooleanRef onceToken, ExtendedRunnable<?> block) {
		synchronized (onceToken) {
			if (onceToken.value) return;
			onceToken.value = true;
			block.callback();
		}
	}

	public static NSRange NSMakeRange(int location, int length) {
		return new NSRange(location, length);
	}
}
