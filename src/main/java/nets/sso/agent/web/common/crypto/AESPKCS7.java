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
 * AESPKCS7 Class
 */
class AESPKCS7 extends ICryptoBase {

	private final String CHAR_SET = "UTF-8";

	private final String CIPHER_TRANS = "AES/CBC/NoPadding";

	private final String KEY_GEN_TRANS = "AES";

	private final int KEY_LENGTH = 16;

	private int _keySize = 0;

	protected AESPKCS7(CryptoType cryptoType) {
		if (cryptoType.equals(CryptoType.AES128S)) {
			this._keySize = 16;
		} else if (cryptoType.equals(CryptoType.AES192S)) {
			this._keySize = 24;
		} else if (cryptoType.equals(CryptoType.AES256S)) {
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
		byte pbPlain[] = cipher.doFinal(pbCipher); // 복호화

		int iPadding = pbPlain[pbPlain.length - 1];

		// nPadding 처리
		if (iPadding > 0 && iPadding <= 16) {
			// 끝부분의 패딩 바이트를 0으로 클리어
			for (int i = pbPlain.length - 1; i >= pbPlain.length - iPadding; i--) {
				if (pbPlain[i] > 0 && pbPlain[i] <= 16) {
					pbPlain[i] = 0;
				} else
					break;
			}
		} else
			iPadding = 0;

		sRet = new String(pbPlain, charset);
		sRet = sRet.substring(0, sRet.length() - iPadding); // nPadding 데이터 스트림의 제거
		Arrays.fill(pbPlain, (byte) 0); // 메모리 삭제
		// 남은 NUL 문자 제거
		return StrUtil.replaceAll(sRet, "\\u0000", "");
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

		String sRet = "";

		Key key = getAESKey(sKey, charset);

		IvParameterSpec iv = new IvParameterSpec(getAESIV(sKey, charset));
		Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);

		int iSizeBuffer = 0;
		byte[] pbData = sValue.getBytes(charset);

		if (pbData.length % 16 == 0) {
			// 데이터 길이가 16의 배수일 때, 16byte 패딩 블록을 추가
			iSizeBuffer = pbData.length + 16;
		} else // 데이터 길이가 16의 배수가 아닐때 16 배수로 채워주기 위한 채움량 계산
		{
			iSizeBuffer = (pbData.length / 16 + 1) * 16; // pbData 길이가 17일 경우 iSizeBuffer를 32 byte로 계산
		}

		byte[] pbDataResized = new byte[iSizeBuffer]; // 블록사이즈 단위를 저장하기 위해 적절한 배열크기로 resizing

		for (int i = 0; i < iSizeBuffer; i++) {
			if (i < pbData.length) {
				pbDataResized[i] = pbData[i]; // 입력값의 바이트 복사후 연속된 스트림을 저장
			} else {
				int iBlankData = iSizeBuffer - i; // iSizeBuffer 보다 입력값의 길이가 작을경우 nPadding수를 저장
				for (int k = i; k < iSizeBuffer; k++) {
					pbDataResized[k] = (byte) iBlankData;
					i++;
				}
			}
		}

		byte[] encrypted = cipher.doFinal(pbDataResized); // 암호화

		sRet = Encode.hex(encrypted);

		Arrays.fill(pbDataResized, (byte) 0); // free memory
		Arrays.fill(pbData, (byte) 0);

		return sRet;
	}

	/**
	 * 키패딩이 아닌, ' '공백으로 키를 채우는 방법으로 한다.
	 */
	private Key getAESKey(String sValue, String charset) throws UnsupportedEncodingException {
		byte rawkey[] = new byte[_keySize];

		if (sValue.length() < _keySize) {
			byte[] bTemp = sValue.getBytes(charset);
			System.arraycopy(bTemp, 0, rawkey, 0, Math.min(bTemp.length, _keySize));

			for (int i = bTemp.length; i < _keySize; i++) {
				rawkey[i] = (byte) 0x20;
			}
			Arrays.fill(bTemp, (byte) 0); // 메모리 삭제
		} else {
			byte[] bTemp = sValue.getBytes(charset);
			System.arraycopy(bTemp, 0, rawkey, 0, _keySize); // _keySize 길이만큼 값을
																// 복사한다.
			Arrays.fill(bTemp, (byte) 0); // 메모리 삭제
		}

		Key key = new SecretKeySpec(rawkey, KEY_GEN_TRANS);
		Arrays.fill(rawkey, (byte) 0); // 메모리 삭제

		return key;
	}

	/**
	 * 키패딩이 아닌, ' '공백으로 키를 채우는 방법으로 한다. iv key 생성은 key 생성과 똑같은 방법으로...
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

			Arrays.fill(bTemp, (byte) 0); // 메모리 삭제
		} else {
			byte[] bTemp = sValue.getBytes(charset);
			for (int i = 0; i < KEY_LENGTH; i++) {
				iv[i] = bTemp[i];
			}

			Arrays.fill(bTemp, (byte) 0); // 메모리 삭제
		}

		return iv;
	}
}
