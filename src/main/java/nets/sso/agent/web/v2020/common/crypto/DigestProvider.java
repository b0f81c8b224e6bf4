/*
 * Produces hex-encoded message digests of strings, with an optional salt, behind the same
 * interface as the ciphers. The constructor fixes the algorithm name. The string encrypt methods
 * encode the input with a charset, possibly store a new salt, and hand the bytes to the byte-level
 * encrypt, which runs MessageDigest. The salt lives on the instance, so one call's salt carries
 * into later calls. Decryption is not supported.
 */
package nets.sso.agent.web.v2020.common.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import nets.sso.agent.web.v2020.common.logging.SsoLogger;
import nets.sso.agent.web.common.util.Encode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.v2020.conf.AgentConf;

/**
 * MD5, SHA-1, SHA-256, SHA-384, SHA512에 대한 해시 함수를 제공하는 클래스
 */
public class DigestProvider extends ICryptoBase {

    /**
     * Charset used by the two-argument encrypt; setCharset changes it for later calls.
     */
    private String  charset         = "UTF-8";
    /**
     * Stays null when the constructor gets a type other than the five digests.
     */
    private String  algorithm	    = null;
    /**
     * Set only when a non-empty key is passed, and never cleared. A later call with an empty key
     * reuses the last salt.
     */
    private String  salt            = null;

    protected DigestProvider(CryptEncType type) {
        // Maps the label to the JCA name. For example, SHA256 becomes "SHA-256". Other types such
        // as AES128 match no branch.
        if      ( type.equals(CryptEncType.SHA1) ) algorithm = "SHA-1";
        else if ( type.equals(CryptEncType.SHA256) ) algorithm = "SHA-256";
        else if ( type.equals(CryptEncType.SHA384) ) algorithm = "SHA-384";
        else if ( type.equals(CryptEncType.SHA512) ) algorithm = "SHA-512";
        else if ( type.equals(CryptEncType.MD5) ) algorithm = "MD5";
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    @Override
    protected String decrypt(String sKey, String sValue) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        // A digest is one-way, so both decrypt overloads always throw.
        throw new RuntimeException("NotImplemented");
	}

    @Override
    protected String decrypt(String sKey, String sValue, String charset) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        throw new RuntimeException("NotImplemented");
    }

    /**
     * 평문을 해시 함수 등으로 암호화한다
     * @param sKey (String) 적용할 솔트, 주어지지 않는 경우 이전에 설정된 솔트가 사용됨
     * @param sValue 암호화할 데이터
     */
    @Override
    protected String encrypt(String sKey, String sValue) throws IllegalStateException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        // Delegates with the instance charset, not a fixed UTF-8.
        return encrypt(sKey, sValue, charset);
    }

    @Override
    protected String encrypt(String sKey, String sValue, String charset) throws IllegalStateException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        // parameter로 전달되는 salt가 암호화에 사용됨
        if ( StrUtil.isNotEmpty(sKey) ) salt = sKey;
        // The digest is hex-encoded. For example, SHA-256 gives 32 bytes, which become 64 hex
        // characters.
        return Encode.hex(encrypt(sValue.getBytes(charset)));
    }

    /**
     * 솔트를 이용하여 해시 함수를 적용한다
     * @param bytes 암호화할 데이터
     * @return 암호화된 데이터
     */
    protected byte[] encrypt(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.reset();
            // An empty salt string is treated the same as no salt.
            if ( salt==null || salt.length()==0 ) {
                md.update(bytes);
                return md.digest();
            }
            // Salt값이 있는 경우
            else {
                // The salt bytes go in before the data, so the result is the digest of salt
                // followed by data. Here getBytes uses the platform default charset, not the
                // charset field.
                md.update(salt.getBytes());
                return md.digest(bytes);
            }
        } catch(Exception e) {
            // Any failure is logged at ERROR level and falls through to the null return.
            SsoLogger.log(AgentConf.LogLevel.ERROR, e.toString(), null);
	    }
        return null;
    }
}
