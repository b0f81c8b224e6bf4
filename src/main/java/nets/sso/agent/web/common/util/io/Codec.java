package nets.sso.agent.web.common.util.io;

import nets.sso.agent.web.common.util.Decode;

/** 변환 Utility */
public class Codec {

	/** hex 문자열 → bytes. */
	public static byte[] fromHex(String hex) {
		// Handling of odd-length or non-hex input is that of Decode.hex.
		return Decode.hex(hex);
	}
}
