package nets.sso.agent.web.v2020.common.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Common contract for the cipher and digest classes in this package. The class is package-private,
 * so only this package can subclass it or call these methods. In the implementations here, the
 * two-argument forms call the three-argument forms with UTF-8 or the instance charset.
 */
abstract class ICryptoBase {

    /**
     * Protected, so instances come only from subclasses. AES and DigestProvider choose their
     * algorithm in their own constructors.
     */
    protected ICryptoBase() {}

    /**
     * 암호화된 문자열을 Decrypt 한다.
     * @param sKey (String) 복호화할 키(Key, IV)
     * @param sValue (String) 복호화할 데이터
     * @return 복호화된 문자열
     */
    protected abstract String decrypt(String sKey, String sValue)
            throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException,
            InstantiationException, IllegalAccessException, ClassNotFoundException;
    
    /**
     * 암호화된 문자열을 Decrypt 한다.
     * @param sKey (String) 복호화할 키(Key, IV)
     * @param sValue (String) 복호화할 데이터
     * @param charset 복호화된 문자열이 다시 만들어질 때 적용될 기본 캐릭터셋
     * @return 복호화된 문자열
     */
    protected abstract String decrypt(String sKey, String sValue, String charset)
            throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException,
            InstantiationException, IllegalAccessException, ClassNotFoundException;

    /**
     * 입력받은 평문문자열값을 알고리즘에 따라서 암호화한다
     * @param sKey (String) 암호화에 필요한 키(key and iv)
     * @param sValue (String) 암호화할 데이터
     * @return (String) 암호화된 문자열
     */
    protected abstract String encrypt(String sKey, String sValue)
            throws IllegalStateException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException,
            InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeySpecException, InstantiationException, IllegalAccessException, ClassNotFoundException;
    
    /**
     * 입력받은 평문문자열값을 알고리즘에 따라서 암호화한다
     * @param sKey (String) 암호화에 필요한 키(key and iv)
     * @param sValue (String) 암호화할 데이터
     * @param charset (String) 입력문자열의 기본 캐릭터셋
     * @return (String) 암호화된 문자열
     */
    protected abstract String encrypt(String sKey, String sValue, String charset)
            throws IllegalStateException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException,
            InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeySpecException, InstantiationException, IllegalAccessException, ClassNotFoundException;
}
