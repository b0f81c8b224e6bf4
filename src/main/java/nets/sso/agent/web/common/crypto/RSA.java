/*
 * Wraps JCE RSA encryption and decryption of strings, with ciphertext exchanged as hex. Public
 * keys come from a hex modulus and exponent, from base64 X.509 text through getPublicKey, or from
 * a Key object. Private keys come from hex or base64 PKCS#8 bytes. The Key-based encrypt and
 * decrypt choose a cipher the same way: the BouncyCastle provider with explicit PKCS#1 padding on
 * non-IBM runtimes older than Java 8, otherwise the default "RSA" transformation. Failures are
 * logged or printed and rethrown as SSOException.
 */
package nets.sso.agent.web.common.crypto;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import nets.sso.agent.web.common.SSOLogger;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;
import nets.sso.agent.web.common.util.Decode;
import nets.sso.agent.web.common.util.Encode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.SysUtil;

public class RSA {
    private static final String RSA = "RSA";
    private static final String BC_PROVIDER = "BC";    // BouncyCastle
    private static final String BC_ENC_SPEC = "RSA/None/PKCS1Padding";

    public static String encrypt(String text, String modulus, String exponent) throws SSOException {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(RSA);
            // Both parts are parsed as base-16 digits with no prefix, so exponent "10001" is
            // 65537.
            RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(new BigInteger(modulus, 16), new BigInteger(exponent, 16));
            RSAPublicKey key = (RSAPublicKey) keyFactory.generatePublic(pubKeySpec);
            Cipher cipher = Cipher.getInstance(RSA);
            cipher.init(Cipher.ENCRYPT_MODE, key);

            byte[] cipherData = cipher.doFinal(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for(byte b : cipherData) {
                // Masking with 0xff stops negative bytes from sign-extending, so byte -1 prints as
                // "ff" rather than "ffffffff". Every byte therefore gives exactly two lowercase
                // digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        }
        catch(Exception e) {
            SSOLogger.log(SSOLogger.LogLevel.ERROR, e.toString(), null);
            throw new SSOException(SSOExceptionCode.FAILED_ENCRYPT, e);
        }
    }

    /**
     * @param text 암호화 할 문자열
     * @param key    java.security.Key(PrivateKey or PublicKey)
     * @return String RSA 암호화 된 16진수 문자열
     * @throws SSOException
     */
    public static String encrypt(String text, Key key) throws SSOException {
        try {
            Cipher ch = null;
            // The SSOException thrown when BouncyCastle is unavailable is caught by the catch
            // below and wrapped in a second FAILED_ENCRYPT SSOException.
            if( SysUtil.getJavaVersion() < 8 && !SysUtil.isJavaIBM() ) {
                if( BouncyCastle.usableProviderBC() )
                    ch = Cipher.getInstance(BC_ENC_SPEC, BC_PROVIDER);
                else
                    throw new SSOException(SSOExceptionCode.FAILED_ENCRYPT, "'" + BC_PROVIDER + "' security provider is not exist.");
            }
            else
                ch = Cipher.getInstance(RSA);
            ch.init(Cipher.ENCRYPT_MODE, key);
            // Text is encoded as UTF-8 before encryption, matching the UTF-8 decoding in decrypt.
            byte[] bytePlain = ch.doFinal(text.getBytes("UTF-8"));
            return Encode.hex(bytePlain);
        }
        catch(Exception e) {
            SSOLogger.log(SSOLogger.LogLevel.ERROR, e.toString(), null);
            throw new SSOException(SSOExceptionCode.FAILED_ENCRYPT, e);
        }
    }

    public static String decrypt(String text, String privateKeyHexString) throws SSOException {
        try {
            byte[] privateKeyBytes = Decode.hex(privateKeyHexString);    // 16진수 문자열의 private key 값을 byte 배열로 변환
            KeyFactory kf = KeyFactory.getInstance(RSA);
            // The hex must decode to a PKCS#8-encoded private key; otherwise generatePrivate
            // throws, and the exception is wrapped as FAILED_DECRYPT.
            PrivateKey privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));

            return decrypt(text, privateKey);
        }
        catch(Exception e) {
            // SSOException from decrypt(text, key) is rethrown unchanged so that it is not wrapped
            // twice.
            if( e instanceof SSOException )
                throw (SSOException) e;

            e.printStackTrace();
            throw new SSOException(SSOExceptionCode.FAILED_DECRYPT, e);
        }
    }

    public static String decrypt(String text, Key key) throws SSOException {
        try {
            Cipher ch = null;
            // Uses the same provider choice as encrypt(text, Key), so both sides agree on padding.
            // A missing provider raises a FAILED_ENCRYPT exception, which the catch below rewraps
            // as FAILED_DECRYPT.
            if( SysUtil.getJavaVersion() < 8 && !SysUtil.isJavaIBM() ) {
                if( BouncyCastle.usableProviderBC() )
                    ch = Cipher.getInstance(BC_ENC_SPEC, BC_PROVIDER);
                else
                    throw new SSOException(SSOExceptionCode.FAILED_ENCRYPT, "'" + BC_PROVIDER + "' security provider is not exist.");
            }
            else
                ch = Cipher.getInstance(RSA);
            byte[] byteEncrypted = Decode.hex(text);

            ch.init(Cipher.DECRYPT_MODE, key);
            final byte[] bytePlain = ch.doFinal(byteEncrypted);
            // Plaintext bytes are read as UTF-8, the encoding that both encrypt methods use.
            return new String(bytePlain, "UTF-8");
        }
        catch(Exception e) {
            e.printStackTrace();
            throw new SSOException(SSOExceptionCode.FAILED_DECRYPT, e);
        }
    }

    public static PublicKey getPublicKey(String x509CertStr) {
        // Null or empty input, and any decode or key error, give null rather than an exception, so
        // callers must check the result.
        if( StrUtil.isNullOrEmpty(x509CertStr) )
            return null;

        try {
            byte[] publicKeyBytes = Decode.base64(x509CertStr);    // base64로 인코딩 된 x509 문자열 값을 디코딩
            // 공개키 생성
            return KeyFactory.getInstance(RSA).generatePublic(new X509EncodedKeySpec(publicKeyBytes));
        }
        catch(Exception e) {
            SSOLogger.log(SSOLogger.LogLevel.ERROR, e, null);
        }

        return null;
    }

    public static PrivateKey getPrivateKey(String privateKeyStr) {
        if( StrUtil.isNullOrEmpty(privateKeyStr) )
            return null;

        try {
            byte[] privateKeyBytes = Decode.base64(privateKeyStr);    // base64로 인코딩 된 private key 값을 디코딩
            // Expects base64 of PKCS#8 bytes, whereas decrypt(text, String) takes the same bytes
            // as hex.
            return KeyFactory.getInstance(RSA).generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
        }
        catch(Exception e) {
            SSOLogger.log(SSOLogger.LogLevel.ERROR, e, null);
        }

        return null;
    }
}
