package nets.sso.agent.v2020.common.crypto;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.common.exception.AgentExceptionCode;

/**
 * RSA(PKCS#1 v1.5) 암호화 클래스. 암호문은 16진수 문자열로 주고받는다.
 */
class RSA {
  private static final String RSA = "RSA";

  /**
   * 16진수 modulus/exponent 로 만든 공개키로 암호화한다.
   */
  protected String encrypt(String text, String modulus, String exponent) throws AgentException {
    try {
      PublicKey key = KeyFactory.getInstance(RSA).generatePublic(
          new RSAPublicKeySpec(new BigInteger(modulus, 16), new BigInteger(exponent, 16)));
      return encrypt(text, key);
    } catch (AgentException e) {
      throw e;
    } catch (Exception e) {
      throw new AgentException(AgentExceptionCode.FailedToEncrypt, e);
    }
  }

  protected String encrypt(String text, Key key) throws AgentException {
    try {
      Cipher cipher = Cipher.getInstance(RSA);
      cipher.init(Cipher.ENCRYPT_MODE, key);
      return CryptUtil.getHexStringFromBytes(cipher.doFinal(text.getBytes("UTF-8")));
    } catch (Exception e) {
      throw new AgentException(AgentExceptionCode.FailedToEncrypt, e);
    }
  }

  /**
   * 16진수 PKCS#8 개인키로 복호화한다.
   */
  protected String decrypt(String text, String privateKeyHexString) throws AgentException {
    try {
      PrivateKey key = KeyFactory.getInstance(RSA).generatePrivate(
          new PKCS8EncodedKeySpec(CryptUtil.getBytesFromHexString(privateKeyHexString)));
      return decrypt(text, key);
    } catch (AgentException e) {
      throw e;
    } catch (Exception e) {
      throw new AgentException(AgentExceptionCode.FailedToDecrypt, e);
    }
  }

  protected String decrypt(String text, Key key) throws AgentException {
    try {
      Cipher cipher = Cipher.getInstance(RSA);
      cipher.init(Cipher.DECRYPT_MODE, key);
      return new String(cipher.doFinal(CryptUtil.getBytesFromHexString(text)), "UTF-8");
    } catch (Exception e) {
      throw new AgentException(AgentExceptionCode.FailedToDecrypt, e);
    }
  }
}
