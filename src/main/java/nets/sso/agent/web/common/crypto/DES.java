/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding, producing and reading hex
 * text. The key and the IV are both taken from the same key string: the first 8 bytes of its
 * encoding, padded with spaces when it is shorter. Each call builds its own Cipher, so calls share
 * no cipher state. The two-argument forms encode with UTF-8.
 */
package nets.sso.agent.web.common.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import nets.sso.agent.web.common.util.Decode;
import nets.sso.agent.web.common.util.Encode;

/**
 * DES Class
 */
class DES extends ICryptoBase {

	private final String CHAR_SET = "UTF-8";

	private final String CIPHER_TRANS = "DES/CBC/PKCS5Padding";

	private final String KEY_GEN_TRANS = "DES";

	@Override
	protected String decrypt(String sKey, String sValue)
			throws IllegalAccessException, NoSuchPaddingException, NoSuchAlgorithmException, InstantiationException,
			InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
			UnsupportedEncodingException, InvalidKeySpecException, ClassNotFoundException {
		return decrypt(sKey, sValue, CHAR_SET);
	}

	@Override
	protected String decrypt(String sKey, String sValue, String charset)
			throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException,
			InstantiationException, IllegalAccessException, ClassNotFoundException {

		// Key and IV both come from sKey, so the same string must be used to encrypt and to
		// decrypt. Equal plaintexts under one key always give equal hex output.
		SecretKey key = getDESKey(sKey, charset);
		IvParameterSpec iv = new IvParameterSpec(getIV(sKey, charset));

		Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
		cipher.init(Cipher.DECRYPT_MODE, key, iv);

		byte[] buffer = Decode.hex(sValue);
		// doFinal removes the PKCS5 padding. A wrong key or altered input usually fails here with
		// BadPaddingException. Hex that decodes to a byte count that is not a multiple of 8 gives
		// IllegalBlockSizeException.
		byte[] decrypted = cipher.doFinal(buffer);
		String out = new String(decrypted, charset);
		Arrays.fill(decrypted, (byte) 0); // free memory
		Arrays.fill(buffer, (byte) 0); // free memory
		return out;
	}

	@Override
	protected String encrypt(String sKey, String sValue)
			throws IllegalAccessException, NoSuchPaddingException, NoSuchAlgorithmException, InstantiationException,
			InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
			UnsupportedEncodingException, InvalidKeySpecException, ClassNotFoundException {
		return encrypt(sKey, sValue, CHAR_SET);
	}

	@Override
	protected String encrypt(String sKey, String sValue, String charset)
			throws IllegalStateException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException,
			InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeySpecException, InstantiationException, IllegalAccessException, ClassNotFoundException {

		SecretKey key = getDESKey(sKey, charset);
		IvParameterSpec iv = new IvParameterSpec(getIV(sKey, charset));

		Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);

		byte[] buffer = sValue.getBytes(charset);
		// PKCS5 always adds 1 to 8 bytes. A 5-byte value becomes 8 bytes, which is 16 hex
		// characters. An 8-byte value gains a full block and becomes 16 bytes, which is 32 hex
		// characters.
		byte[] encrypted = cipher.doFinal(buffer);
		String out = Encode.hex(encrypted);
		Arrays.fill(encrypted, (byte) 0); // free memory
		Arrays.fill(buffer, (byte) 0); // free memory
		return out;
	}

	private SecretKey getDESKey(String sValue, String charset)
			throws InvalidKeySpecException, NoSuchAlgorithmException, UnsupportedEncodingException, InvalidKeyException {

		byte rawkey[] = new byte[8];

		// The test counts characters, but the copy and the fill count bytes. For "abc", bytes 3 to
		// 7 become 0x20. A value under 8 characters that encodes to more than 8 bytes is cut to 8
		// by Math.min, and the fill loop does not run.
		if (sValue.length() < 8) {
			byte[] bTemp = sValue.getBytes(charset);
			System.arraycopy(bTemp, 0, rawkey, 0, Math.min(bTemp.length, 8));

			for (int i = bTemp.length; i < 8; i++) {
				rawkey[i] = (byte) 0x20;
			}
			Arrays.fill(bTemp, (byte) 0); // 메모리 삭제
		} else {
			byte[] bTemp = sValue.getBytes(charset);
			System.arraycopy(bTemp, 0, rawkey, 0, 8); // 앞의 8바이트만 사용
			Arrays.fill(bTemp, (byte) 0); // 메모리 삭제
		}

		// DES uses only the first 8 bytes and treats the low bit of each byte as parity, so key
		// strings differing only in those bits encrypt alike.
		DESKeySpec keyspec = new DESKeySpec(rawkey);
		SecretKeyFactory keyfactory = SecretKeyFactory.getInstance(KEY_GEN_TRANS);
		SecretKey key = keyfactory.generateSecret(keyspec);
		Arrays.fill(rawkey, (byte) 0); // 메모리 삭제

		return key;
	}

	/**
	 * Mirrors getDESKey byte for byte, so the IV equals the raw key bytes. CBC init needs exactly
	 * 8 IV bytes here, which this length guarantees.
	 */
	private byte[] getIV(String sValue, String charset) throws UnsupportedEncodingException {
		byte iv[] = new byte[8];

		if (sValue.length() < 8) {
			byte[] bTemp = sValue.getBytes(charset);
			for (int i = 0; i < bTemp.length && i < 8; i++) {
				iv[i] = bTemp[i];
			}

			for (int i = bTemp.length; i < 8; i++) {
				iv[i] = (byte) 0x20;
			}

			Arrays.fill(bTemp, (byte) 0); // 메모리 삭제
		} else {
			byte[] bTemp = sValue.getBytes(charset);
			for (int i = 0; i < 8; i++) {
				iv[i] = bTemp[i];
			}

			Arrays.fill(bTemp, (byte) 0); // 메모리 삭제
		}

		return iv;
	}
}
