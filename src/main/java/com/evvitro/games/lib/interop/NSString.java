/*
 * A property-list object whose serialized form is the raw text in value. It adds helpers for
 * trimming paths, counting characters, parsing ints, numeric-aware comparison and substring
 * search.
 */
package com.evvitro.games.lib.interop;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;

import java.util.Locale;

public class NSString extends PropertyListObject {
	
	public NSString(String value) {
		this.value = value;
	}

	public static String stringWithFormat(String format, Object... params) {
		return String.format(Locale.US, format, params);
	}

	/**
	 * Keeps everything before the last slash, so "a/b/c" becomes "a/b". A value with no slash
	 * makes substring get -1 and throw StringIndexOutOfBoundsException.
	 */
	public NSString stringByDeletingLastPathComponent() {
		return new NSString(value.substring(0, value.lastIndexOf("/")));
	}
	
	public NSString stringByAppendingString(String val) {
		return new NSString(value + val);
	}
	
	@Override
	public String getHeader() {
		return "NSString";
	}

	@Override
	public String serialize() {
		return value;
	}

	@Override
	public void deserialize(String data) {
		value = data;
	}

	public String value;
	
	public int occurrenceCountOfCharacter(char character) {
		int result = 0;
		for (int i = 0; i<value.length(); ++i) {
			if (value.charAt(i) == character) {
				++result;
			}
		}
		return result;
	}
	
	/**
	 * Writes to v only when parsing succeeds. On a NumberFormatException, v keeps its old value
	 * and the method returns false.
	 */
	public static boolean tryParseInt(String s, IntRef v) {
		boolean result = true;
		try {
			v.value = Integer.parseInt(s);
		}
		catch (NumberFormatException c) {
			result = false;
		}
		return result;
	}
	
	public enum NSStringCompareOption {
		NSNumericSearch,
	}
	
	/**
	 * Any option other than NSNumericSearch falls back to plain compareTo. The sign of the int
	 * result is mapped onto the three F.NSComparisonResult values.
	 */
	public F.NSComparisonResult compare(String otherString, NSStringCompareOption options) {
		int comparisonResult = 0;
		
		if (options == NSStringCompareOption.NSNumericSearch) {
			// Splits where a non-digit is followed by a digit, so "level10" becomes "level" and
			// "10". Parts are compared in step while both parse as ints, so "10" against "9" gives
			// 1, which maps to descending. The first part that fails to parse switches to
			// compareTo on the whole strings, and any nonzero result ends the loop.
			String[] s1Parts = value.split("(?<=\\D)(?=\\d)");
			String[] s2Parts = otherString.split("(?<=\\D)(?=\\d)");
			for (int i = 0; i < M.MIN(s1Parts.length, s2Parts.length); ++i)	{				
				IntRef v1 = new IntRef();
				IntRef v2 = new IntRef();
				if (tryParseInt(s1Parts[i], v1) && tryParseInt(s2Parts[i], v2)) {
					if (v2.value > v1.value) {
						comparisonResult= -1;
					} else if (v2.value < v1.value) {
						comparisonResult = 1;
					}
				} else {
					comparisonResult = value.compareTo(otherString);
				}
				if (comparisonResult != 0) {
					break;
				}
			}
		} else {
			comparisonResult = value.compareTo(otherString);
		}
		
		return comparisonResult == 0 ? F.NSComparisonResult.NSOrderedSame : (comparisonResult < 0 ? F.NSComparisonResult.NSOrderedAscending : F.NSComparisonResult.NSOrderedDescending);
	}
	
	public String substringToIndex(int i) {
		return value.substring(0, i);
	}
	
	public enum NSStringOptions {
		NSForwardSearch, 
		NSBackwardsSearch,		
	}
	
	/**
	 * location is -1 when str is absent, because indexOf and lastIndexOf return -1, but length is
	 * still str.length().
	 */
	public NSRange rangeOfString(String str, NSStringOptions options) {
		NSRange rng = new NSRange();
		if (options == NSStringOptions.NSBackwardsSearch) {
			rng.location = value.lastIndexOf(str);
		} else {
			rng.location = value.indexOf(str);
		}
		rng.length = str.length();
		return rng;
	}
}
