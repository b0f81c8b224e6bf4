/*
 * Lists the cipher and hash algorithms, each with a four-digit code, and resolves a code or a name
 * back to its constant.
 */
package nets.sso.agent.web.common.crypto;

/**
 * Encryption/Decryption/Hash algorithm types and their codes
 */
public enum CryptoType {

	DES("1001"), TDES("1002"), AES128("1003"), AES192("1004"), AES256("1005"),

	AES128S("1023"), AES192S("1024"), AES256S("1025"),

	MD5("2001"), SHA1("2002"), SHA256("2003"), SHA384("2004"), SHA512("2005"),

	RSA("3001");

	private final String value;

	private CryptoType(String value) {
		this.value = value;
	}

	public static CryptoType get(String value) {
		return get(value, AES128);
	}

	/**
	 * Matches the code exactly or the constant name ignoring case, so "1023" and "aes128s" both
	 * give AES128S. Null or unmatched input returns defaultType, which the one-argument form sets
	 * to AES128.
	 */
	public static CryptoType get(String value, CryptoType defaultType) {
		for (CryptoType type : CryptoType.values()) {
			if (type.getValue().equals(value) || type.name().equalsIgnoreCase(value)) {
				return type;
			}
		}
		return defaultType;
	}

	public String getValue() {
		return this.value;
	}
}
