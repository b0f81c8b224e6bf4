/*
 * Converts strings to numbers or booleans, returning the caller's default value instead of
 * throwing.
 */
package nets.sso.agent.web.common.util;

/** 형 변환 Utility (변환할 수 없으면 기본값) */
public class ConvertUtil {

	/**
	 * Surrounding spaces are trimmed. Null, empty or non-numeric text, or a value outside int
	 * range, gives the default: " 42 " gives 42, and "4.2" gives the default.
	 */
	public static int parseInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static long parseLong(String value, long defaultValue) {
		try {
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/** "true"/"false", "Y"/"N", "1"/"0" (대소문자 무시). */
	public static boolean parseBoolean(String value, boolean defaultValue) {
		if (value == null)
			return defaultValue;

		// Matching ignores case except for "1" and "0"; any other text, such as "yes", falls back
		// to the default.
		String v = value.trim();
		if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("Y") || v.equals("1"))
			return true;
		if (v.equalsIgnoreCase("false") || v.equalsIgnoreCase("N") || v.equals("0"))
			return false;

		return defaultValue;
	}
}
