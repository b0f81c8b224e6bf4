package nets.sso.agent.web.common.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import nets.sso.agent.web.common.util.Decode;
import nets.sso.agent.web.common.util.Encode;
import nets.sso.agent.web.common.util.StrUtil;

/**
 * AES Class
 */
class AES extends ICryptoBase {

	private final String CHAR_SET = "UTF-8";

	private final String CIPHER_TRANS = "AES/CBC/NoPadding";

	private final String KEY_GEN_TRANS = "AES";

	private final int KEY_LENGTH = 16;

	private int _keySize = 0;

	protected AES(CryptoType cryptoType) {
		if (cryptoType.equals(CryptoType.AES128)) {
			this._keySize = 16;
		} else if (cryptoType.equals(CryptoType.AES192)) {
			this._keySize = 24;
		} else if (cryptoType.equals(CryptoType.AES256)) {
			this._keySize = 32;
		}
	}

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

		String sRet = null;

		Key key = getAESKey(sKey, charset);
		IvParameterSpec iv = new IvParameterSpec(getAESIV(sKey, charset));

		Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
		cipher.init(Cipher.DECRYPT_MODE, key, iv);

		byte pbCipher[] = Decode.hex(sValue);
		byte pbPlain[] = cipher.doFinal(pbCipher);
		int iPadding = pbPlain[pbPlain.length - 1];

		// Processing of nPadding
		if (iPadding > 0 && iPadding < 16) {
			// Zero out the trailing padding bytes
			for (int i = pbPlain.length - 1; i >= pbPlain.length - iPadding; i--) {
				if (pbPlain[i] > 0 && pbPlain[i] < 16) {
					pbPlain[i] = 0;
				} else {
					break;
				}
			}
		} else {
			iPadding = 0;
		}

		// Removal of nPadding byte stream
		sRet = new String(pbPlain, charset);
		sRet = sRet.substring(0, sRet.length() - iPadding);
		Arrays.fill(pbPlain, (byte) 0); // deletion memory
		// Remove remaining NUL characters
		return StrUtil.replaceAll(sRet, "\\u0000", "");
	}

	@Override
	protected String encrypt(String sKey, String sValue) throws IllegalAccessException, NoSuchPaddingException,
			NoSuchAlgorithmException, InstantiationException, InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidKeySpecException,
			ClassNotFoundException {
		return encrypt(sKey, sValue, CHAR_SET);
	}

	@Override
	protected String encrypt(String sKey, String sValue, String charset)
			throws IllegalStateException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException,
			InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeySpecException, InstantiationException, IllegalAccessException, ClassNotFoundException {

		String sRet = "";
		Key key = getAESKey(sKey, charset);
		IvParameterSpec iv = new IvParameterSpec(getAESIV(sKey, charset));

		Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);

		int iSizeBuffer = 0;
		byte[] pbData = sValue.getBytes(charset);

		if (pbData.length % 16 == 0) {
			// When the length of Data is a multiple of 16, no padding block is added
			iSizeBuffer = pbData.length;
		} else {
			// Calculation of filling amount to raise up to a multiple of 16 when the length of Data is not a multiple of 16
			iSizeBuffer = (pbData.length / 16 + 1) * 16; // iSizeBuffer is calculated to 32 bytes when the length of Data is 17
		}

		// Resizing with a proper array size to save block size unit
		byte[] pbDataResized = new byte[iSizeBuffer];

		// Resizing of array for encryption in order to be multiplied in block size unit of 16 bytes
		for (int i = 0; i < iSizeBuffer; i++) {
			if (i < pbData.length) {
				// Storing continuous streams after copying bytes of input values
				pbDataResized[i] = pbData[i];
			} else {
				// Storing number of nPadding if input value is smaller than iSizeBuffer
				int iBlankData = iSizeBuffer - i;
				for (int k = i; k < iSizeBuffer; k++) {
					pbDataResized[k] = (byte) iBlankData;
					i++;
				}
			}
		}

		// If the data ends with zero bytes, replace them with the count of those bytes
		int cnt_blank = 0;
		if (pbDataResized[iSizeBuffer - 1] == (byte) 0) {
			for (int i = iSizeBuffer - 1; i > 0; i--) {
				if (pbDataResized[i] == (byte) 0) {
					cnt_blank = i;
				} else {
					break;
				}
			}
			if (cnt_blank > 0) {
				int iPaddingValue = iSizeBuffer - cnt_blank;
				for (int i = cnt_blank; i < iSizeBuffer; i++) {
					pbDataResized[i] = (byte) iPaddingValue;
				}
			}
		}

		byte[] encrypted = cipher.doFinal(pbDataResized);
		sRet = Encode.hex(encrypted);

		Arrays.fill(pbDataResized, (byte) 0); // Clearing memory
		Arrays.fill(pbData, (byte) 0); // Clearing memory

		return sRet;
	}

	/**
	 * Fill the key with ' ' instead of key padding.
	 * 
	 * @param sValue
	 *            Value String to be made as Secret Key
	 * @param charset
	 *            Set Character Encoding
	 * @return Secret Key which is generated per value
	 * @throws UnsupportedEncodingException
	 *             Exception not supporting Character Encoding
	 */
	private Key getAESKey(String sValue, String charset) throws UnsupportedEncodingException {
		byte rawkey[] = new byte[_keySize];

		if (sValue.length() < _keySize) {
			byte[] bTemp = sValue.getBytes(charset);
			System.arraycopy(bTemp, 0, rawkey, 0, Math.min(bTemp.length, _keySize));
			for (int i = bTemp.length; i < _keySize; i++) {
				rawkey[i] = (byte) 0x20;
			}
			Arrays.fill(bTemp, (byte) 0); // Deletion memory
		} else {
			byte[] bTemp = sValue.getBytes(charset);
			System.arraycopy(bTemp, 0, rawkey, 0, _keySize); // Copying value with _keySize length
			Arrays.fill(bTemp, (byte) 0); // Deletion memory
		}

		Key key = new SecretKeySpec(rawkey, KEY_GEN_TRANS);
		Arrays.fill(rawkey, (byte) 0); // Deletion memory

		return key;
	}

	/**
	 * Fill the iv key with ' ' instead of key padding. The iv key is
	 * generated in the same fashion as the key generation process.
	 * 
	 * @param sValue
	 *            Value String to be made as I.V Key
	 * @param charset
	 *            Set Character Encoding
	 * @return I.V Key which is generated per value
	 * @throws UnsupportedEncodingException
	 *             Exception not supporting Character Encoding
	 */
	private byte[] getAESIV(String sValue, String charset) throws UnsupportedEncodingException {
		byte iv[] = new byte[KEY_LENGTH];

		if (sValue.length() < KEY_LENGTH) {
			byte[] bTemp = sValue.getBytes(charset);
			for (int i = 0; i < bTemp.length && i < KEY_LENGTH; i++) {
				iv[i] = bTemp[i];
			}
			for (int i = bTemp.length; i < KEY_LENGTH; i++) {
				iv[i] = (byte) 0x20;
			}
			Arrays.fill(bTemp, (byte) 0); // Deletion memory
		} else {
			byte[] bTemp = sValue.getBytes(charset);
			for (int i = 0; i < KEY_LENGTH; i++) {
				iv[i] = bTemp[i];
			}
			Arrays.fill(bTemp, (byte) 0); // Deletion memory
		}

		return iv;
	}
}
