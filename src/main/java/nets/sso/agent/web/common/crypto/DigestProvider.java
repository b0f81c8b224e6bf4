/*
 * Turns a string into a hex-encoded hash with the MessageDigest algorithm picked at construction,
 * optionally prefixed by a salt. The three-argument encrypt stores a non-empty key in the salt
 * field, encodes the value in the given charset and hands the bytes to the byte-array encrypt.
 * That method hashes the salt bytes followed by the value bytes and returns the digest. Hashing is
 * one-way, so both decrypt overloads throw NoSuchAlgorithmException.
 */
package nets.sso.agent.web.common.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import nets.sso.agent.web.common.SSOLogger;
import nets.sso.agent.web.common.util.Encode;
import nets.sso.agent.web.common.util.StrUtil;

class DigestProvider extends ICryptoBase {
    private String charset = "UTF-8";
    /**
     * Standard MessageDigest name set by the constructor; it stays null for any CryptoType without
     * a branch there.
     */
    private String algorithm;
    /**
     * Set only by the three-argument encrypt and never cleared, so a salt given once keeps
     * applying to later calls on the same instance that pass an empty key.
     */
    private String salt;

    protected DigestProvider(CryptoType type) {
        if( type.equals(CryptoType.SHA1) )
            algorithm = "SHA-1";
        else if( type.equals(CryptoType.SHA256) )
            algorithm = "SHA-256";
        else if( type.equals(CryptoType.SHA384) )
            algorithm = "SHA-384";
        else if( type.equals(CryptoType.SHA512) )
            algorithm = "SHA-512";
        else if( type.equals(CryptoType.MD5) )
            algorithm = "MD5";
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }
    
    @Override
    protected String decrypt(String sKey, String sValue) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        // dummy method (not support)
        throw new NoSuchAlgorithmException("Not Support");
    }

    @Override
    protected String decrypt(String sKey, String sValue, String charset) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        // dummy method (not support)
        throw new NoSuchAlgorithmException("Not Support");
    }

    @Override
    protected String encrypt(String salt, String sValue) throws IllegalStateException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        // Uses the instance charset, which is UTF-8 unless setCharset changed it.
        return encrypt(salt, sValue, this.charset);
    }

    @Override
    protected String encrypt(String sKey, String sValue, String charset) throws IllegalStateException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        // A null or empty key leaves the salt field as it was, which gives an unsalted hash on a
        // fresh instance.
        if( StrUtil.isNotEmpty(sKey) )
            this.salt = sKey;

        // If the byte-array encrypt failed, it returned null, and that null is what Encode.hex
        // receives.
        return Encode.hex(encrypt(sValue.getBytes(charset)));
    }

    protected byte[] encrypt(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance(this.algorithm);
            md.reset();
            if( salt == null || salt.length() == 0 ) {
                md.update(bytes);
                return md.digest();
            }
            // Salt bytes use the platform default charset, not the charset field. update followed
            // by digest(bytes) hashes the salt and then the value, so salt "s" with value "v"
            // hashes the bytes of "sv".
            md.update(this.salt.getBytes());
            return md.digest(bytes);
        }
        catch(Exception e) {
            // Any failure, such as an unknown algorithm name, is logged and becomes a null return
            // instead of an exception.
            SSOLogger.log(SSOLogger.LogLevel.ERROR, e.toString(), null);
        }

        return null;
    }
}
