package nets.sso.agent.v2020.common.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import nets.sso.agent.v2020.common.util.Utility;

/**
 * AES(CBC) 암호화 클래스.
 * 키 문자열의 앞부분을 키(16/24/32 바이트)와 IV(16 바이트)로 사용하며, 부족하면 공백으로 채운다.
 * 평문 길이가 16의 배수가 아니면 n 바이트를 값 n 으로 채우고, 16의 배수이면 채우지 않는다.
 */
class AES extends ICryptoBase {
  private static final String CHAR_SET = "UTF-8";
  private static final String CIPHER_TRANS = "AES/CBC/NoPadding";
  private static final String KEY_GEN_TRANS = "AES";
  private static final int BLOCK_SIZE = 16;

  private int keySize = 0;

  protected AES(CryptEncType encType) {
    if (encType.equals(CryptEncType.AES128))
      keySize = BLOCK_SIZE;
    else if (encType.equals(CryptEncType.AES192))
      keySize = BLOCK_SIZE + 8;
    else if (encType.equals(CryptEncType.AES256))
      keySize = BLOCK_SIZE + 16;
  }

  @Override
  protected String decrypt(String sKey, String sValue) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException {
    return decrypt(sKey, sValue, CHAR_SET);
  }

  @Override
  protected String decrypt(String sKey, String sValue, String charset) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException {
    Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
    cipher.init(Cipher.DECRYPT_MODE, getKey(sKey, charset), new IvParameterSpec(getIV(sKey, charset)));
    byte[] plain = cipher.doFinal(CryptUtil.getBytesFromHexString(sValue));

    // NoPadding 이므로 채워진 값(1~15)을 직접 제거한다.
    int padding = plain[plain.length - 1];
    if (padding > 0 && padding < BLOCK_SIZE) {
      for (int i = plain.length - 1; i > 0; i--) {
        if (plain[i] > 0 && plain[i] < BLOCK_SIZE)
          plain[i] = '\0';
        else
          break;
      }
    } else {
      padding = 0;
    }
    String ret = new String(plain, charset);
    ret = ret.substring(0, ret.length() - padding);
    Arrays.fill(plain, (byte) 0x00);

    return Utility.replaceAll(ret, "\u0000", "");
  }

  @Override
  protected String encrypt(String sKey, String sValue) throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException {
    return encrypt(sKey, sValue, CHAR_SET);
  }

  @Override
  protected String encrypt(String sKey, String sValue, String charset) throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException {
    Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
    cipher.init(Cipher.ENCRYPT_MODE, getKey(sKey, charset), new IvParameterSpec(getIV(sKey, charset)));

    byte[] data = sValue.getBytes(charset);
    int size = (data.length % BLOCK_SIZE == 0) ? data.length : (data.length / BLOCK_SIZE + 1) * BLOCK_SIZE;
    byte[] resized = Arrays.copyOf(data, size);
    for (int i = data.length; i < size; i++)
      resized[i] = (byte) (size - data.length);

    // 평문 끝의 0x00 은 패딩 값으로 채운다.
    if (resized[size - 1] == 0) {
      int blank = 0;
      for (int i = size - 1; i > 0 && resized[i] == 0; i--)
        blank = i;
      if (blank > 0)
        Arrays.fill(resized, blank, size, (byte) (size - blank));
    }

    String ret = CryptUtil.getHexStringFromBytes(cipher.doFinal(resized));
    Arrays.fill(resized, (byte) 0x00);
    Arrays.fill(data, (byte) 0x00);

    return ret;
  }

  private Key getKey(String sKey, String charset) throws UnsupportedEncodingException {
    byte[] raw = DES.fit(sKey, charset, keySize);
    SecretKeySpec keySpec = new SecretKeySpec(raw, KEY_GEN_TRANS);
    Arrays.fill(raw, (byte) 0x00);
    return keySpec;
  }

  private byte[] getIV(String sKey, String charset) throws UnsupportedEncodingException {
    return DES.fit(sKey, charset, BLOCK_SIZE);
  }
}
