/*
 * Abstract contract for the package's crypto providers: each supplies encrypt and decrypt, with
 * and without an explicit charset. The package-private class and protected constructor keep
 * subclasses inside this package.
 */
package nets.sso.agent.v2020.common.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import nets.sso.agent.v2020.common.exception.AgentException;

/**
 * Crypto 들이 상속해야 할 추상 클래스
 */
abstract class ICryptoBase {
  protected ICryptoBase() {}
  
  /**
   * Decrypts sValue with sKey; the wide throws list lets implementations pass JCA, encoding and
   * instantiation errors through unwrapped.
   */
  protected abstract String decrypt(String sKey, String sValue) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, InstantiationException, IllegalAccessException, ClassNotFoundException, AgentException;
  
  /**
   * Same as the two-argument form, but the caller chooses the text charset.
   */
  protected abstract String decrypt(String sKey, String sValue, String charset) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, InstantiationException, IllegalAccessException, ClassNotFoundException, AgentException;

  /**
   * The meaning of the key argument is up to the subclass; DigestProvider treats it as a salt.
   */
  protected abstract String encrypt(String sKey, String sValue) throws IllegalStateException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, InstantiationException, IllegalAccessException, ClassNotFoundException, AgentException;
  
  /**
   * Charset variant of encrypt; DigestProvider's two-argument form delegates here with its default
   * charset.
   */
  protected abstract String encrypt(String sKey, String sValue, String charset) throws IllegalStateException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, InstantiationException, IllegalAccessException, ClassNotFoundException, AgentException;
}
