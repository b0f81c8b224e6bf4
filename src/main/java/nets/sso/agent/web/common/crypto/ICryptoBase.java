/*
 * Defines the contract that the package's cipher and digest implementations follow: encrypt and
 * decrypt each take a key and a value, with an overload that also takes a charset. SSOCrypto picks
 * a subclass per CryptoType and calls the three-argument forms, while the two-argument forms let
 * each subclass supply its own default charset.
 */
package nets.sso.agent.web.common.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

abstract class ICryptoBase {
    /**
     * Protected, so only classes in this package and subclasses create implementations.
     */
    protected ICryptoBase() {}

    protected abstract String decrypt(String key, String value) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, InstantiationException, IllegalAccessException, ClassNotFoundException;
    protected abstract String decrypt(String key, String value, String charSet) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, InstantiationException, IllegalAccessException, ClassNotFoundException;
    /**
     * Subclasses differ in what the key means: TDES derives a cipher key and IV from it, while
     * DigestProvider treats it as a salt.
     */
    protected abstract String encrypt(String key, String value) throws IllegalStateException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, InstantiationException, IllegalAccessException, ClassNotFoundException;
    protected abstract String encrypt(String key, String value, String charSet) throws IllegalStateException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, InstantiationException, IllegalAccessException, ClassNotFoundException;
}
