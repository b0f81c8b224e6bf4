package nets.sso.agent.v2020.common.crypto;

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

/**
 * 3중 DES(CBC, PKCS5) 암호화 클래스.
 * 키 문자열의 앞 24 바이트를 키로, 앞 8 바이트를 IV 로 사용하며, 부족하면 공백으로 채운다.
 */
class TDES extends ICryptoBase {
  private static final String CHAR_SET = "UTF-8";
  private static final String CIPHER_TRANS = "DESede/CBC/PKCS5Padding";
  private static final String KEY_GEN_TRANS = "DESede";

  @Override
  protected String decrypt(String sKey, String sValue) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException {
    return decrypt(sKey, sValue, CHAR_SET);
  }

  @Override
  protected String decrypt(String sKey, String sValue, String charset) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException {
    Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
    cipher.init(Cipher.DECRYPT_MODE, getKey(sKey, charset), new IvParameterSpec(DES.fit(sKey, charset, 8)));
    byte[] decrypted = cipher.doFinal(CryptUtil.getBytesFromHexString(sValue));
    String ret = new String(decrypted, charset);
    Arrays.fill(decrypted, (byte) 0x00);
    return ret;
  }

  @Override
  protected String encrypt(String sKey, String sValue) throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException {
    return encrypt(sKey, sValue, CHAR_SET);
  }

  @Override
  protected String encrypt(String sKey, String sValue, String charset) throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException {
    Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
    cipher.init(Cipher.ENCRYPT_MODE, getKey(sKey, charset), new IvParameterSpec(DES.fit(sKey, charset, 8)));
    byte[] buffer = sValue.getBytes(charset);
    String ret = CryptUtil.getHexStringFromBytes(cipher.doFinal(buffer));
    Arrays.fill(buffer, (byte) 0x00);
    return ret;
  }

  private SecretKey getKey(String sKey, String charset) throws UnsupportedEncodingException, InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException {
    byte[] raw = DES.fit(sKey, charset, 24);
    SecretKey key = SecretKeyFactory.getInstance(KEY_GEN_TRANS).generateSecret(new DESedeKeySpec(raw));
    Arrays.fill(raw, (byte) 0x00);
    return key;
  }
}
