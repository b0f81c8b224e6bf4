/*
 * Package-private hex helpers for the crypto classes: they convert between hex text and byte
 * arrays, and include a literal substring replacer used to normalise separators before parsing.
 * Input to getBytesFromHexString may be plain digit pairs or '+'-separated tokens.
 * getHexStringFromBytes emits lowercase pairs with no separator.
 */
package nets.sso.agent.v2020.common.crypto;

import nets.sso.agent.v2020.common.logging.SsoLogger;
import nets.sso.agent.v2020.common.util.Utility;
import nets.sso.agent.v2020.conf.AgentConf;

class CryptUtil {	
	/**
	 * Reads at most two hex digits, case-insensitive: "7F" gives 7*16+15 = 127 and "FF" wraps to
	 * -1. A third character resets the result to 0.
	 */
	protected static byte getByteFromHexString(String sHex) {
		char[]	cTemp;
		byte	bTemp = 0;
		
		cTemp = sHex.toUpperCase().toCharArray();
		
		for (int k = 0; k < cTemp.length; k++) {
			switch (k) {
			case 0:
				if (cTemp[k] >= 'A')
					bTemp += (byte)((cTemp[k] - 'A' + 10) * 16);
				else
					bTemp += (byte)((cTemp[k] - '0') * 16);
				break;
			case 1:
				if (cTemp[k] >= 'A')
					bTemp += (byte)(cTemp[k] - 'A' + 10);
				else
					bTemp += (byte)(cTemp[k] - '0');
				break;
			default:
				bTemp = 0;
				break;				
			}
		}
		
		return bTemp;
	}
	
	protected static byte[] getBytesFromHexString(String sOrg) {
		byte[]		bArray = null;
		String[]	sArray;
		
		// ' ' 와 "%2B" 도 '+' 구분자로 취급
		String sNormalized = replaceAll(sOrg.toUpperCase().replace(' ', '+'), "%2B", "+");
		// Spaces and %2B both count as '+', but a '+' found only at index 0 does not select the
		// token branch. Otherwise the original string is read in pairs and an odd last character
		// is dropped: "0A1B" and "0A+1B" both give {10, 27}.
		if (sNormalized.indexOf("+") > 0) {
			sArray = Utility.split(sNormalized, "+");
			bArray = new byte[sArray.length];
			for (int i = 0; i < sArray.length; i++) {
				bArray[i] = getByteFromHexString(sArray[i]);
			}
		} else {
			int len = sOrg.length() / 2;
			bArray = new byte[len];
			for (int i = 0; i < len; i++) {
				bArray[i] = getByteFromHexString(sOrg.substring(i * 2, i * 2 + 2));
			}
		}
		
		return bArray;
	}
	
	protected static String getHexStringFromBytes(byte[] bBytes) {
		StringBuffer sb;
		String		 sTemp;
		
		sb = new StringBuffer(bBytes.length * 3);
		
		for (int i = 0; i < bBytes.length; i++) {
			sTemp = null;
			// Negative bytes are shifted by 256 and single digits padded, so {10, -1} becomes
			// "0aff".
			if (bBytes[i] < 0) {
				sTemp = Integer.toHexString(256 + bBytes[i]).toLowerCase();
			} else {
				sTemp = Integer.toHexString(bBytes[i]).toLowerCase();
			}
				
			if (sTemp.length() < 2) {
				sb.append("0" + sTemp);
			} else {
				sb.append(sTemp);
			}
		}
		return sb.toString();
	}

	// 정규식을 쓰지 않는 단순 문자열 치환
	private static String replaceAll(String str, String strRegEx, String strReplacement) {
		
		if( str == null || strRegEx == null || strReplacement == null) return null;
		
		String retString = str;
		int nFromIndex = 0;
		int i = 0;

		for ( i = 0; i < retString.length(); ) {
			nFromIndex = indexOf( retString, strRegEx, i);

			if ( nFromIndex != -1 ) {
				retString = replaceData(retString, nFromIndex, strRegEx.length(), strReplacement);
				if ( retString == null ) {
					return null;
				}

				// Scanning resumes after the inserted text, so a replacement is never rescanned;
				// "A%2BB" becomes "A+B". Null comes back if any argument is null.
				i = nFromIndex + strReplacement.length();
			} else {
				break;
			}
		}

		return retString;
	}
	private static int indexOf( String str , String strSub , int nFrom ) {
		
		if( (str != null) ) {
			int retValue;
			try {
				retValue  = str.indexOf(strSub , nFrom);
			} catch(java.lang.NullPointerException ex) {
				return -1;
			}
			return retValue;
		} else {
			return -1;
		}
	}
	private static String replaceData( String str , int nOffset , 
			int nLength , String strReplacement ) {

		if( str == null ) return null;

		return substring( str, 0, nOffset ) + strReplacement
		+ substring( str, nOffset + nLength, str.length() );
	}

	private static String substring(String str, int nBeginIndex, int nEndIndex) {
		String result = null;

		if ( str != null ) {
			try {
				result = str.substring(nBeginIndex, nEndIndex);
			} catch ( Exception ex ) {
				SsoLogger.log(AgentConf.LogLevel.WARNING, ex.toString(), null);
				result = null;
			}
		}
		return result;
	}
}
