/*
 * Hashes text with MD5 or SHA-1/256/384/512 and returns the digest as lowercase hex through
 * CryptUtil. An optional salt, passed as the key, is kept in the instance and fed to the digest
 * ahead of the data. It therefore affects this call and later ones until another non-empty key
 * replaces it. Decryption is refused, since a digest cannot be reversed.
 */
package nets.sso.agent.v2020.common.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.v2020.common.logging.SsoLogger;
import nets.sso.agent.v2020.common.util.Utility;
import nets.sso.agent.v2020.conf.AgentConf;

/**
 * 데이터 다이제스트를 생성하기 위한 클래스.
 * MD5, SHA1, SHA256, SHA384, SHA512 암호화 알고리즘 사용 가능.
 */
public class DigestProvider extends ICryptoBase {
  /**
   * Charset used to turn the value into bytes when the caller passes no charset.
   */
  private String charset = "UTF-8";
	private String algorithm;
	private String salt;
	
	protected DigestProvider(CryptEncType type) {
	  // Maps the type to a JCA algorithm name; any other type leaves algorithm null, and the
	  // digest step then fails.
	  if(type.equals(CryptEncType.SHA1))
      algorithm = "SHA-1";
	  else if(type.equals(CryptEncType.SHA256))
	    algorithm = "SHA-256";
	  else if(type.equals(CryptEncType.SHA384))
      algorithm = "SHA-384";
	  else if(type.equals(CryptEncType.SHA512))
      algorithm = "SHA-512";
	  else if(type.equals(CryptEncType.MD5))
	    algorithm = "MD5";
	}
	
	public String getCharset(){
    return charset;
  }
	
  public void setCharset(String charset){
    this.charset = charset;
  }

  /**
   * Both decrypt overloads always throw FailedToDecrypt with the message NotImplemented.
   */
  @Override
  protected String decrypt(String sKey, String sValue)
      throws UnsupportedEncodingException, IllegalBlockSizeException,
      BadPaddingException, InvalidKeyException,
      InvalidAlgorithmParameterException, NoSuchAlgorithmException,
      NoSuchPaddingException, InvalidKeySpecException, InstantiationException,
      IllegalAccessException, ClassNotFoundException, AgentException {
    throw new AgentException(AgentExceptionCode.FailedToDecrypt, "NotImplemented");
  }
  
  @Override
  protected String decrypt(String sKey, String sValue, String charset)
      throws UnsupportedEncodingException, IllegalBlockSizeException,
      BadPaddingException, InvalidKeyException,
      InvalidAlgorithmParameterException, NoSuchAlgorithmException,
      NoSuchPaddingException, InvalidKeySpecException, InstantiationException,
      IllegalAccessException, ClassNotFoundException, AgentException {
    throw new AgentException(AgentExceptionCode.FailedToDecrypt, "NotImplemented");
  }

  @Override
  protected String encrypt(String salt, String sValue)
      throws IllegalStateException, IllegalBlockSizeException,
      BadPaddingException, UnsupportedEncodingException, InvalidKeyException,
      InvalidAlgorithmParameterException, NoSuchAlgorithmException,
      NoSuchPaddingException, InvalidKeySpecException, InstantiationException,
      IllegalAccessException, ClassNotFoundException {
    return encrypt(salt, sValue, this.charset);
  }

  @Override
  protected String encrypt(String sKey, String sValue, String charset)
      throws IllegalStateException, IllegalBlockSizeException,
      BadPaddingException, UnsupportedEncodingException, InvalidKeyException,
      InvalidAlgorithmParameterException, NoSuchAlgorithmException,
      NoSuchPaddingException, InvalidKeySpecException, InstantiationException,
      IllegalAccessException, ClassNotFoundException {
    // An empty or null key keeps the salt from an earlier call rather than clearing it, so one
    // instance carries state between calls.
    if(false == Utility.isNullOrEmpty(sKey))
      this.salt = sKey;
    
    // The value is encoded in the given charset, so the same text can hash differently under UTF-8
    // and under another charset.
    return CryptUtil.getHexStringFromBytes(encrypt(sValue.getBytes(charset)));
  }
	
	protected byte[] encrypt(byte[] bytes) {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			md.reset();
			// With a salt, the result is the hash of the salt bytes followed by the data bytes.
			// The salt uses the platform default charset, not the charset argument.
			if (!(salt == null || salt.length() == 0)) {
				md.update(salt.getBytes());
				return md.digest(bytes);
			} else {
				md.update(bytes);
				return md.digest();
			}
		} catch (Exception e) {
		  // Any failure, such as an unknown algorithm, is logged and returns null instead of
		  // throwing.
		  SsoLogger.log(AgentConf.LogLevel.ERROR, e.toString(), null);
		  return null;
		}
	}
}
