/*
 * Gives the agent one entry point for symmetric ciphers, digests and RSA. A caller picks an
 * algorithm as a CryptEncType, using getCryptEncType to map a config code or name to one, then
 * calls encrypt or decrypt on the instance from getInstance. Those methods check their inputs and
 * pass empty values straight back. Everything else goes to getCryptString, which builds a fresh
 * ICryptoBase implementation on every call, and any failure is wrapped in an AgentException. RSA
 * work skips the instance and goes through static helpers, while getDefaultConfigValue runs AES128
 * with a fixed built-in key.
 */
package nets.sso.agent.v2020.common.crypto;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.v2020.common.logging.SsoLogger;
import nets.sso.agent.v2020.common.util.Utility;
import nets.sso.agent.v2020.conf.AgentConf;

public class SSOCrypt {
	/**
	 * Single shared instance, created lazily by getInstance and null until the first call.
	 */
	private static SSOCrypt crypto = null;
	private SSOCrypt() {    
		// On Java versions above 9 no provider is registered. On older versions SunJCE is tried
		// first, and IBMJCE only if SunJCE cannot be loaded or instantiated. If both fail, the
		// first failure is logged at ERROR and construction still completes without throwing.
		if( 9 < Utility.getJavaVersion() ) return;
		try {
			Security.addProvider((Provider) Class.forName("com.sun.crypto.provider.SunJCE").newInstance());
		} catch (Exception e) {
			try {
				Security.addProvider((Provider) Class.forName("com.ibm.crypto.provider.IBMJCE").newInstance());    
			} catch (Exception ex) {
				SsoLogger.log(AgentConf.LogLevel.ERROR, e.toString(), null);
			}
		}
	}
	
	/**
	 * The constructor, and with it the provider registration, runs only while crypto is still
	 * null; later calls return the same object.
	 */
	public static SSOCrypt getInstance()
	{
		if( crypto == null )
			crypto = new SSOCrypt();
		
		return crypto;
	}
	
	/**
	 * Matches either the numeric code or the name, ignoring case, so "1003", "aes128" and "AES128"
	 * all give AES128. Anything unmatched, such as "ARIA", gives INVALID. The argument must not be
	 * null, because the first check calls a method on it.
	 */
	public static CryptEncType getCryptEncType(String type)
	{
		CryptEncType ret = CryptEncType.INVALID;
		if( type.equalsIgnoreCase("1001") || type.equalsIgnoreCase("DES") ) ret = CryptEncType.DES;
		else if( type.equalsIgnoreCase("1002") || type.equalsIgnoreCase("TDES") || type.equalsIgnoreCase("TripleDES") ) ret = CryptEncType.TDES;
		else if( type.equalsIgnoreCase("1003") || type.equalsIgnoreCase("AES128") ) ret = CryptEncType.AES128;
		else if( type.equalsIgnoreCase("1004") || type.equalsIgnoreCase("AES192") ) ret = CryptEncType.AES192;
		else if( type.equalsIgnoreCase("1005") || type.equalsIgnoreCase("AES256") ) ret = CryptEncType.AES256;
		else if( type.equalsIgnoreCase("1014") || type.equalsIgnoreCase("ARIA128") ) ret = CryptEncType.ARIA128;
		else if( type.equalsIgnoreCase("1015") || type.equalsIgnoreCase("ARIA192") ) ret = CryptEncType.ARIA192;
		else if( type.equalsIgnoreCase("1016") || type.equalsIgnoreCase("ARIA256") ) ret = CryptEncType.ARIA256;
		else if( type.equalsIgnoreCase("2001") || type.equalsIgnoreCase("MD5") ) ret = CryptEncType.MD5;
		else if( type.equalsIgnoreCase("2002") || type.equalsIgnoreCase("SHA1") ) ret = CryptEncType.SHA1;
		else if( type.equalsIgnoreCase("2003") || type.equalsIgnoreCase("SHA256") ) ret = CryptEncType.SHA256;
		else if( type.equalsIgnoreCase("2004") || type.equalsIgnoreCase("SHA384") ) ret = CryptEncType.SHA384;
		else if( type.equalsIgnoreCase("2005") || type.equalsIgnoreCase("SHA512") ) ret = CryptEncType.SHA512;
		else if( type.equalsIgnoreCase("3001") || type.equalsIgnoreCase("RSA") ) ret = CryptEncType.RSA;
		
		return ret;
	}
	
	/**
	 * Each RSA helper builds a new RSA object per call and uses no SSOCrypt state, so no
	 * getInstance call is needed first.
	 */
	public static String encrypRSA(String text, String modulus, String exponent) throws AgentException
	{
		RSA rsa = new RSA();

		return rsa.encrypt(text, modulus, exponent);
	}
	
	public static String encrypRSA(String text, PublicKey publicKey) throws AgentException
	{
		RSA rsa = new RSA();

		return rsa.encrypt(text, publicKey);
	}	
	
	// default charset = utf-8
	public String encrypt(CryptEncType type, String sKey, String sValue) throws AgentException
	{
		return encrypt(type, sKey, sValue, "UTF-8");
	}
	
	/**
	 * A null key or a null value is rejected here, but an empty key passes and is left to the
	 * algorithm class.
	 */
	public String encrypt(CryptEncType type, String sKey, String sValue, String charset) throws AgentException
	{
		if (sKey == null)
		    throw new AgentException(AgentExceptionCode.FailedToEncrypt, "Missing encryption value");
		
		if (sValue == null)
			throw new AgentException(AgentExceptionCode.FailedToEncrypt, "Missing encryption value");		

		// An empty value comes back unchanged, so no cipher runs for it.
		if (sValue.equals(Utility.EMPTY_STRING) || sValue.length() == 0)
		{
			return sValue;
		}
		
		// Every exception from the cipher path, including an AgentException thrown by the
		// algorithm, is wrapped as FailedToEncrypt with the cause kept.
		try {
			return getCryptString(true, type, sKey, sValue, charset);
		} catch (Exception e) {
			throw new AgentException(AgentExceptionCode.FailedToEncrypt, e);
		}
	}
	
	public String decrypt(CryptEncType type, String sKey, String sValue) throws AgentException
	{
		return decrypt(type, sKey, sValue, "UTF-8");
	}
	
	public String decrypt(CryptEncType type, String sKey, String sValue, String charset) throws AgentException
	{
		// Unlike encrypt, decrypt rejects an empty key as well as a null one, and does so before
		// looking at the value.
		if (Utility.isNullOrEmpty(sKey)) {
		    throw new AgentException(AgentExceptionCode.FailedToDecrypt, "Missing decryption key");
		}

		if (sValue == null)
			throw new AgentException(AgentExceptionCode.FailedToDecrypt, "Missing decryption value");

		if (sValue.equals(Utility.EMPTY_STRING) || sValue.length() == 0)
			return sValue;

		// Failures are wrapped as FailedToDecrypt with the cause kept, mirroring encrypt.
		try {
			return getCryptString(false, type, sKey, sValue, charset);
		} catch (Exception e) {
			throw new AgentException(AgentExceptionCode.FailedToDecrypt, e);
		}
	}
	
	public static String decryptRSA(String text, String privateKeyHexString) throws AgentException
	{
		RSA rsa = new RSA();
		
		return rsa.decrypt(text, privateKeyHexString);
	}
	
	public static String decryptRSA(String text, PrivateKey privateKey) throws AgentException
	{
		RSA rsa = new RSA();
		
		return rsa.decrypt(text, privateKey);
	}	
	/**
	 * Shared by encrypt and decrypt: isEnc selects the direction, and charset is passed straight
	 * through to the algorithm object.
	 */
	private String getCryptString(boolean isEnc, CryptEncType type, String sKey, String sValue, String charset) throws InvalidKeyException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, SecurityException, NoSuchMethodException, ClassNotFoundException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException, AgentException
	{
		String ret = "";
		
		ICryptoBase iCrypto = null;
		
		// Only DES, TDES, the three AES sizes and the five digest types are mapped to an
		// implementation here; RSA goes through the static helpers instead.
		if( type.equals(CryptEncType.DES) )					iCrypto = new DES();
		else if( type.equals(CryptEncType.TDES) )			iCrypto = new TDES();
		else if( type.equals(CryptEncType.AES128) )			iCrypto = new AES(CryptEncType.AES128);
		else if( type.equals(CryptEncType.AES192) )			iCrypto = new AES(CryptEncType.AES192);
		else if( type.equals(CryptEncType.AES256) )			iCrypto = new AES(CryptEncType.AES256);
		else if( type.equals(CryptEncType.MD5) )			iCrypto = new DigestProvider(CryptEncType.MD5);
		else if( type.equals(CryptEncType.SHA1) )			iCrypto = new DigestProvider(CryptEncType.SHA1);
		else if( type.equals(CryptEncType.SHA256) )			iCrypto = new DigestProvider(CryptEncType.SHA256);
		else if( type.equals(CryptEncType.SHA384) )			iCrypto = new DigestProvider(CryptEncType.SHA384);
		else if( type.equals(CryptEncType.SHA512) )			iCrypto = new DigestProvider(CryptEncType.SHA512);
		
	    
		if( isEnc )
			ret = iCrypto.encrypt(sKey, sValue, charset);
		else
			ret = iCrypto.decrypt(sKey, sValue, charset);
		
		return ret;
	}

    /**
     * When encType is true the value is encrypted, otherwise it is decrypted; a null or empty
     * value is returned as is. The two-argument encrypt and decrypt are called, so no charset is
     * passed from here.
     */
    public String getDefaultConfigValue(boolean encType, String sValue) throws InvalidKeyException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, IllegalStateException, InstantiationException, IllegalAccessException, ClassNotFoundException, AgentException
    {
    	if( Utility.isNullOrEmpty(sValue) ) return sValue;
    	
		ICryptoBase iCrypto = new AES(CryptEncType.AES128);
        if(encType)
        	return iCrypto.encrypt("<DEFAULT_CONFIG_KEY>", sValue);
        
    	return iCrypto.decrypt("<DEFAULT_CONFIG_KEY>", sValue);
    }
}
