package nets.sso.agent.web.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Encoding Utility */
public class Encode {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/** bytes → hex (lower case). */
	public static String hex(byte[] bytes) {
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// Masking after the shift drops the sign bits of negative bytes, so -1 gives "ff".
			out[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
			out[i * 2 + 1] = HEX[bytes[i] & 0x0F];
		}
		return new String(out);
	}

	public static String base64(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	/** URL encoding (UTF-8). */
	public static String url(String value) {
		return url(value, "UTF-8");
	}

	/** URL encoding, null → "". */
	public static String url(String value, String charset) {
		// Null becomes ""; form encoding, so a space becomes "+", not "%20".
		if (value == null)
			return "";
		try {
			return URLEncoder.encode(value, charset);
		} catch (UnsupportedEncodingException e) {
			// An unknown charset is a caller error, thrown unchecked.
			throw new IllegalArgumentException(e);
		}
	}

	/** escapes a value for use inside a JSON string literal */
	public static String escapeJson(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/** escapes a value for use inside a quoted script string in an HTML page */
	public static String escapeScriptString(String value) {
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			// Quotes and backslash cannot end the string, <, > and & cannot close the script
			// element, and U+2028/U+2029 are line terminators in script string literals.
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20
					|| c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04X", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
