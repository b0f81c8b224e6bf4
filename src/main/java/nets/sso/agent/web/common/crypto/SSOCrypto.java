/*
 * Single entry point for the package's symmetric ciphers, hashes and RSA. encrypt and decrypt
 * validate the key and value and return an empty value unchanged. getCryptString then builds a
 * fresh ICryptoBase implementation for the CryptoType and calls its three-argument method, and any
 * exception is wrapped in SSOException with FAILED_ENCRYPT or FAILED_DECRYPT. The RSA helpers are
 * static and delegate to RSA. Building the instance through getInstance registers a JCE provider
 * on older runtimes, and getDefaultConfigValue applies AES-128 with a fixed key.
 */
package nets.sso.agent.web.common.crypto;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import nets.sso.agent.web.common.SSOLogger;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.SysUtil;

public class SSOCrypto {

    /**
     * Shared instance, built on the first getInstance call and reused after that.
     */
    private static SSOCrypto crypto = null;

    private SSOCrypto() {
        // Runtimes above Java 9 skip registration. On older ones SunJCE is tried first, and IBMJCE
        // only if loading or instantiating SunJCE throws.
        if( 9 < SysUtil.getJavaVersion() )    // java 10 이상에서는 provider 등록을 생략
            return;
        
        try {
            Security.addProvider((Provider)Class.forName("com.sun.crypto.provider.SunJCE").newInstance());
        }
        catch(Exception e) {
            try {
                Security.addProvider((Provider)Class.forName("com.ibm.crypto.provider.IBMJCE").newInstance());
            }
            catch(Exception ex) {
                // When both attempts fail, the SunJCE exception is logged, not the IBMJCE one, and
                // the constructor still completes.
                SSOLogger.log(SSOLogger.LogLevel.ERROR, e.toString(), null);
            } 
        }
    }

    public static SSOCrypto getInstance() {
        if( crypto == null )
            crypto = new SSOCrypto();

        return crypto;
    }

    public static String encrypRSA(String text, String modulus, String exponent) throws SSOException { 
        return RSA.encrypt(text, modulus, exponent); 
    }

    public static String encrypRSA(String text, PublicKey publicKey) throws SSOException { 
        return RSA.encrypt(text, publicKey); 
    }

    /**
     * String을 입력받은 CryptoType의 종류에 따라서 해당 암호화 방식으로 암호화한 결과를 리턴
     * 
     * @param	type : 암호화 종류
     * CryptoType.DES : DES 암호화
     * CryptoType.TDES : TDES 암호화
     * CryptoType.AES128 : AES 128bit 암호화
     * CryptoType.AES192 : AES 192bit 암호화
     * CryptoType.AES256 : AES 256bit 암호화
     * 
     * @param 	sKey : 암호화 키
     * @param 	sValue : 암호화 대상이 되는 문자열
     * @param 	charSet : 문자셋
     * @return	암호화가 완료된 문자열
     */
    public String encrypt(CryptoType type, String sKey, String sValue, String charSet) throws SSOException {
        // Only null is rejected here: an empty key is passed through, whereas decrypt rejects
        // empty keys too. For digest types an empty key means no salt.
        if( sKey == null)
            throw new SSOException(SSOExceptionCode.FAILED_ENCRYPT, "Missing encryption key");

        if( sValue == null)
            throw new SSOException(SSOExceptionCode.FAILED_ENCRYPT, "Missing encryption value");

        // An empty value comes back as-is without any cipher being used, so encrypting "" yields
        // "" for every type, hashes included.
        if( sValue.equals("") || sValue.length() == 0 )
            return sValue;

        try {
            return getCryptString(true, type, sKey, sValue, charSet);
        }
        catch(Exception e) {
            throw new SSOException(SSOExceptionCode.FAILED_ENCRYPT, e);
        }
    }

    public String encrypt(CryptoType type, String sKey, String sValue) throws SSOException {
        return encrypt(type, sKey, sValue, "UTF-8");
    }
    
    private String getCryptString(boolean isEnc, CryptoType type, String sKey, String sValue, String charSet) throws InvalidKeyException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, SecurityException, NoSuchMethodException, ClassNotFoundException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException, SSOException {
        String ret = "";
        ICryptoBase iCrypto = null;
        // A new implementation is built on each call, so no state, such as a DigestProvider salt,
        // carries over between calls. A type with no branch here leaves iCrypto null, so the call
        // below throws NullPointerException, which encrypt and decrypt wrap in SSOException.
        if(type.equals(CryptoType.DES))
            iCrypto = new DES();
        else if(type.equals(CryptoType.TDES))
            iCrypto = new TDES();
        else if(type.equals(CryptoType.AES128))
            iCrypto = new AES(CryptoType.AES128);
        else if(type.equals(CryptoType.AES192))
            iCrypto = new AES(CryptoType.AES192);
        else if(type.equals(CryptoType.AES256))
            iCrypto = new AES(CryptoType.AES256);
        else if(type.equals(CryptoType.AES128S))
            iCrypto = new AESPKCS7(CryptoType.AES128S);
        else if(type.equals(CryptoType.AES192S))
            iCrypto = new AESPKCS7(CryptoType.AES192S);
        else if(type.equals(CryptoType.AES256S))
            iCrypto = new AESPKCS7(CryptoType.AES256S);
        else if(type.equals(CryptoType.MD5))
            iCrypto = new DigestProvider(CryptoType.MD5);
        else if(type.equals(CryptoType.SHA1))
            iCrypto = new DigestProvider(CryptoType.SHA1);
        else if(type.equals(CryptoType.SHA256))
            iCrypto = new DigestProvider(CryptoType.SHA256);
        else if(type.equals(CryptoType.SHA384))
            iCrypto = new DigestProvider(CryptoType.SHA384);
        else if(type.equals(CryptoType.SHA512))
            iCrypto = new DigestProvider(CryptoType.SHA512);

        if( isEnc )
            ret = iCrypto.encrypt(sKey, sValue, charSet);
        else
            ret = iCrypto.decrypt(sKey, sValue, charSet);
        return ret;
    }

    /**
     * String을 입력받은 CryptoType의 종류에 따라서 해당 복호화 방식으로 복호화한 결과를 리턴
     * 
     * @param	type : 복호화 종류
     * CryptoType.DES : DES 복호화
     * CryptoType.TDES : TDES 복호화
     * CryptoType.AES128 : AES 128bit 복호화
     * CryptoType.AES192 : AES 192bit 복호화
     * CryptoType.AES256 : AES 256bit 복호화
     * 
     * @param 	sKey : 복호화 키
     * @param 	sValue : 복호화 대상이 되는 문자열
     * @return	복호화가 완료된 문자열
     */
    public String decrypt(CryptoType type, String sKey, String sValue) throws SSOException {
        return decrypt(type, sKey, sValue, "UTF-8");
    }

    public String decrypt(CryptoType type, String sKey, String sValue, String charSet) throws SSOException {
        // Unlike encrypt, this rejects an empty key as well as null.
        if( StrUtil.isNullOrEmpty(sKey) )
            throw new SSOException(SSOExceptionCode.FAILED_DECRYPT, "Missing decryption key");

        if( sValue == null)
            throw new SSOException(SSOExceptionCode.FAILED_DECRYPT, "Missing decryption value");

        if( sValue.equals("") || sValue.length() == 0 )
            return sValue;

        try {
            return getCryptString(false, type, sKey, sValue, charSet);
        }
        catch(Exception e) {
            throw new SSOException(SSOExceptionCode.FAILED_DECRYPT, e);
        }
    }

    public String getDefaultConfigValue(boolean encType, String sValue) throws InvalidKeyException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, IllegalStateException, InstantiationException, IllegalAccessException, ClassNotFoundException, SSOException {
        // Null or empty values are returned unchanged.
        if( StrUtil.isNullOrEmpty(sValue) )
            return sValue;
        // Uses the two-argument overloads, so the charset comes from AES's own default. Exceptions
        // here are not wrapped in SSOException; they propagate with their original types. The key
        // is a fixed literal, so values encrypted here decrypt only with the same literal.
        ICryptoBase iCrypto = new AES(CryptoType.AES128);
        if(encType)
            return iCrypto.encrypt("PLACEHOLDER_KEY_", sValue);
        return iCrypto.decrypt("PLACEHOLDER_KEY_", sValue);
    }
}
