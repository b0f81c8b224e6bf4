package nets.sso.agent.web.common.util;

import java.net.URLDecoder;

/** Decoding Utility */
public class Decode {

	/** hex (대소문자 무시) → bytes. */
	public static byte[] hex(String hex) {
		if (hex.length() % 2 != 0)
			throw new IllegalArgumentException("Invalid hex length.");

		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex.charAt(i * 2), 16);
			int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0)
				throw new IllegalArgumentException("Invalid hex character.");
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	/** base64 (줄바꿈 등 공백 무시) → bytes. */
	public static byte[] base64(String value) {
		return java.util.Base64.getMimeDecoder().decode(value);
	}

	/** URL decoding (UTF-8). */
	public static String url(String value) {
		return url(value, "UTF-8");
	}

	/** URL decoding; null 이거나 디코딩할 수 없으면 그대로 반환. */
	public static String url(String value, String charset) {
		if (value == null)
			return null;
		try {
			return URLDecoder.decode(value, charset);
		} catch (Exception e) {
			return value;
		}
	}
}
