/*
 * Converts between hex text and byte arrays. getBytesFromHexString first turns spaces and "%2B"
 * into '+' using the private replace helpers. It then hands each one- or two-character piece to
 * getByteFromHexString. getHexStringFromBytes does the reverse, writing lowercase pairs with no
 * separators. All members are static and share no state.
 */
package nets.sso.agent.web.v2020.common.crypto;

import nets.sso.agent.web.v2020.common.logging.SsoLogger;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.v2020.conf.AgentConf;

/**
 * 複合化用の共有ユーティリティ
 */
class CryptUtil {

	/**
	 * 16 進文字列からバイトへの変換
	 *
	 * @param hexString
	 *            16進文字列 (例："3a")
	 * @return バイト (例：58)
	 */
	protected static byte getByteFromHexString(String hexString) {
		// Upper-casing lets 'a'-'f' use the same arithmetic as 'A'-'F'; e.g. "3a" gives (51-48)*16
		// + (65-65+10) = 48 + 10 = 58.
		char[] chars = hexString.toUpperCase().toCharArray();
		byte result = 0;
		for (int i = 0; i < chars.length; i++) {
			switch (i) {
			// A single character is always taken as the high digit, so "3" yields 48, not 3.
			case 0:
				if (chars[i] >= 'A')
					result += (byte) (((chars[i] - 65) + 10) * 16);
				else
					result += (byte) ((chars[i] - 48) * 16);
				break;
			case 1:
				if (chars[i] >= 'A')
					result += (byte) ((chars[i] - 65) + 10);
				else
					result += (byte) (chars[i] - 48);
				break;
			// A third character sets the result to 0 and any later ones keep it 0, so only one- or
			// two-character inputs convert.
			default:
				result = 0;
				break;
			}
		}
		return result;
	}

	/**
	 * 16 進文字列からバイト配列への変換
	 *
	 * @param original
	 *            16進文字列 (例："3A2B4D7E")
	 * @return バイト配列 (例：58 43 77 126)
	 */
	protected static byte[] getBytesFromHexString(String original) {
		byte[] bytes = null;

		// Spaces and "%2B" both become '+', so "3A 2B" and "3A%2B2B" each split into two pieces; a
		// '+' found only at the first character does not select this branch.
		if (replaceAll(original.toUpperCase().replace(' ', '+'), "%2B", "+").indexOf("+") > 0) {
			String[] parts = StrUtil.split(replaceAll(original.toUpperCase().replace(' ', '+'), "%2B", "+"), "+");
			bytes = new byte[parts.length];
			for (int i = 0; i < parts.length; i++) {
				bytes[i] = getByteFromHexString(parts[i]);
			}
		} else {
			// Without separators the text is read as fixed pairs, and an odd trailing character is
			// dropped, e.g. "3A2B4" gives two bytes.
			int len = original.length() / 2;
			bytes = new byte[len];
			for (int i = 0; i < len; i++) {
				bytes[i] = getByteFromHexString(original.substring(i * 2, i * 2 + 2));
			}
		}
		return bytes;
	}

	/**
	 * バイト配列から16 進数文字列へ変換
	 *
	 * @param bytes
	 *            バイト配列
	 * @return 16 進数文字列
	 */
	protected static String getHexStringFromBytes(byte[] bytes) {

		StringBuffer sb = new StringBuffer(bytes.length * 3);
		for (int i = 0; i < bytes.length; i++) {
			String hex = null;
			// Negative bytes are shifted into 0–255, e.g. -1 becomes 255 and prints "ff".
			if (bytes[i] < 0)
				hex = Integer.toHexString(256 + bytes[i]).toLowerCase();
			else
				hex = Integer.toHexString(bytes[i]).toLowerCase();
			// Single-digit values are zero-padded so each byte takes two characters, e.g. 5
			// becomes "05".
			if (hex.length() < 2)
				sb.append("" + "0" + hex);
			else
				sb.append(hex);
		}
		return sb.toString();
	}

	/**
	 * 文字列の一致するすべてを入れ替え
	 *
	 * @param str
	 *            対象文字列
	 * @param regex
	 *            置き換え対象文字列
	 * @param replacement
	 *            置き換え後の文字列
	 * @return 置き換え後の文字列
	 */
	private static String replaceAll(String str, String regex, String replacement) {
		// regex is matched as literal text, not as a regular expression; any null argument returns
		// null.
		if (str == null || regex == null || replacement == null)
			return null;

		int offset = 0;

		String result = str;

		for (int i = 0; i < result.length();) {
			if ((offset = indexOf(result, regex, i)) == -1)
				return result;

			if ((result = replaceData(result, offset, regex.length(), replacement)) == null)
				return null;

			// Scanning resumes after the inserted replacement, so text produced by a replacement
			// is not searched again.
			i = offset + replacement.length();
		}
		return result;
	}

	/**
	 * 文字列の一致する場所の検索
	 *
	 * @param str
	 *            対象文字列
	 * @param subStr
	 *            検索対象文字列
	 * @param fromIndex
	 *            検索対象開始場所
	 * @return 一致する場所(無ければ「-1」)
	 */
	private static int indexOf(String str, String subStr, int fromIndex) {
		if (str == null)
			return -1;

		try {
			return str.indexOf(subStr, fromIndex);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * 文字列置き換え
	 *
	 * @param str
	 *            対象文字列
	 * @param offset
	 *            置き換え対象開始場所
	 * @param length
	 *            置き換え対象文字列の長さ
	 * @param replacement
	 *            置き換え後の文字列
	 * @return 置き換え後の文字列
	 */
	private static String replaceData(String str, int offset, int length, String replacement) {
		if (str == null)
			return null;
		return substring(str, 0, offset) + replacement + substring(str, offset + length, str.length());
	}

	/**
	 * 文字列の切り出し
	 *
	 * @param str
	 *            対象文字列
	 * @param start
	 *            インデックス
	 * @param end
	 *            インデックス
	 * @return 切り出し後の文字列
	 */
	private static String substring(String str, int start, int end) {
		if (str == null)
			return null;

		try {
			return str.substring(start, end);
		} catch (Exception e) {
			// Out-of-range indices are logged as a warning and yield null instead of throwing.
			SsoLogger.log(AgentConf.LogLevel.WARNING, e.toString(), null);
		}
		return null;
	}
}
