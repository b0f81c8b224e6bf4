/*
 * Triple DES in CBC mode with PKCS5 padding, reached through ICryptoBase. Encryption turns the
 * text into bytes in the given charset and returns the ciphertext as hex, and decryption reverses
 * those steps. Both directions derive a 24-byte key and an 8-byte IV from the same key string on
 * every call, so encrypt and decrypt match only when given the same key string and charset. The
 * temporary arrays for text, ciphertext and raw key bytes are zeroed after use.
 */
package nets.sso.agent.web.v2020.common.crypto;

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
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import nets.sso.agent.web.common.util.Decode;
import nets.sso.agent.web.common.util.Encode;

class TDES extends ICryptoBase {
	/**
	 * Used only by the two-argument overloads; the three-argument ones take their charset from the
	 * caller.
	 */
	private final String CHAR_SET = "UTF-8";
	private final String CIPHER_TRANS = "DESede/CBC/PKCS5Padding";
	private final String KEY_GEN_TRANS = "DESede";
	@Override
	protected String decrypt(String sKey, String sValue) throws IllegalAccessException, NoSuchPaddingException, NoSuchAlgorithmException, InstantiationException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidKeySpecException, ClassNotFoundException {
		return decrypt(sKey, sValue, CHAR_SET);
	}
	@Override
	protected String decrypt(String sKey, String sValue, String charset) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		String out = null;
		SecretKey key = getKey(sKey, charset);
		// The IV comes from the key string itself, so the same key and text always produce the
		// same ciphertext.
		IvParameterSpec iv = new IvParameterSpec(getIV(sKey, charset));
		Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
		cipher.init(Cipher.DECRYPT_MODE, key, iv);
		// The hex input must decode to a multiple of 8 bytes, the DESede block size, or doFinal
		// fails. A wrong key usually shows up as a BadPaddingException.
		byte[] buffer = Decode.hex(sValue);
		byte[] decrypted = cipher.doFinal(buffer);
		out = new String(decrypted, charset);
		// Zeroing happens after the String is built, because the String keeps its own copy of the
		// characters.
		java.util.Arrays.fill(decrypted , (byte)0);
		java.util.Arrays.fill(buffer , (byte)0);
		return out;
	}
	@Override
	protected String encrypt(String sKey, String sValue) throws IllegalAccessException, NoSuchPaddingException, NoSuchAlgorithmException, InstantiationException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidKeySpecException, ClassNotFoundException {
		return encrypt(sKey, sValue, CHAR_SET);
	}
	@Override
	protected String encrypt(String sKey, String sValue, String charset) throws IllegalStateException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		SecretKey key = getKey(sKey, charset);
		IvParameterSpec iv = new IvParameterSpec(getIV(sKey, charset));
		Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		// PKCS5 padding always adds 1 to 8 bytes. For example, "hello" in UTF-8 is 5 bytes, padded
		// to 8, which gives 16 hex characters.
		byte[] buffer = sValue.getBytes(charset);
		byte[] encrypted = cipher.doFinal(buffer);
		String out = Encode.hex(encrypted);
		java.util.Arrays.fill(encrypted , (byte)0);
		java.util.Arrays.fill(buffer , (byte)0);
		return out;
	}
	
	// 24-byte key from the key string, space-padded when shorter
	private SecretKey getKey(String sValue, String charset) throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, UnsupportedEncodingException
	{
		// With key "abc", the bytes are 61 62 63 followed by 21 spaces. The length test counts
		// characters but the copy counts encoded bytes. A short string whose multi-byte characters
		// encode to more than 24 bytes is therefore cut to 24 by Math.min, and the pad loop does
		// not run.
		byte[] rawkey = new byte[24];
		if(sValue.length() < 24) {
			byte[] bTemp = sValue.getBytes(charset);
			System.arraycopy(bTemp, 0, rawkey, 0, Math.min(bTemp.length, 24));
			for(int i = bTemp.length; i < 24; i++)
				rawkey[i] = (byte)0x20;
			Arrays.fill(bTemp , (byte)0);
		}else {
			byte[] bTemp = sValue.getBytes(charset);
			// Only the first 24 encoded bytes are used, so any characters beyond them have no
			// effect on the key.
			System.arraycopy(bTemp, 0, rawkey, 0, 24);
			Arrays.fill(bTemp , (byte)0);
		}
		// DESedeKeySpec reads the 24 bytes as three 8-byte DES keys, and the raw array is cleared
		// once the SecretKey exists.
		DESedeKeySpec keyspec = new DESedeKeySpec(rawkey);
		SecretKeyFactory keyfactory = SecretKeyFactory.getInstance(KEY_GEN_TRANS);
		SecretKey key = keyfactory.generateSecret(keyspec);
		java.util.Arrays.fill(rawkey , (byte)0);
		return key;
	}
	
	// 8-byte IV from the key string, space-padded when shorter
	private byte[] getIV(String sValue, String charset) throws UnsupportedEncodingException
	{
		// Follows the same rule as getKey, but with 8 bytes. Key "abc" gives 61 62 63 and then
		// five spaces. A longer key contributes only its first 8 encoded bytes, which are also the
		// first 8 bytes of the cipher key.
		byte[] iv = new byte[8];
		if(sValue.length() < 8) {
			byte[] bTemp = sValue.getBytes(charset);
			for(int i = 0; i < bTemp.length && i < 8; i++) 
				iv[i] = bTemp[i];
			for(int i = bTemp.length; i < 8; i++)
				iv[i] = (byte)0x20;
			Arrays.fill(bTemp , (byte)0);
		}else {
			byte[] bTemp = sValue.getBytes(charset);
			for(int i = 0; i < 8; i++) 
				iv[i] = bTemp[i];
			Arrays.fill(bTemp , (byte)0);
		}
		return iv;
	}
}
