package nets.sso.agent.web.v2020.common.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import nets.sso.agent.web.common.util.Decode;
import nets.sso.agent.web.common.util.Encode;

/**
 * DES in CBC mode with PKCS5 padding. The key and the IV are both taken from the leading 8 bytes
 * of sKey. Encryption and decryption must therefore get the same sKey and the same charset,
 * because for non-ASCII keys the charset changes those bytes.
 */
class DES extends ICryptoBase {

    private final String CHAR_SET = "UTF-8";
    /**
     * PKCS5 padding always adds 1 to 8 bytes. For example, 5 plaintext bytes become 8 ciphertext
     * bytes and 8 become 16. The hex output is twice that length.
     */
    private final String CIPHER_TRANS = "DES/CBC/PKCS5Padding";
    private final String KEY_GEN_TRANS = "DES";

    /**
     * 받은 문자열(cipher)을 복호화 해서 평문으로 만든다(기본 캐릭터셋으로).
     * @param sKey (String) 해석에 필요한 key와 iv
     * @param sValue (String) 해석할 데이터
     * @return 해석한 데이터
     */
    @Override
    protected String decrypt(String sKey, String sValue)
            throws IllegalAccessException, NoSuchPaddingException, NoSuchAlgorithmException, InstantiationException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException, UnsupportedEncodingException, InvalidKeySpecException, ClassNotFoundException {
        return decrypt(sKey, sValue, CHAR_SET);
    }

    /**
     * 받은 문자열(cipher)을 복호화 해서 평문으로 만든다.
     * @param sKey (String) 해석에 필요한 key와 iv
     * @param sValue (String) 해석할 데이터
     * @param charset (String) 데이터를 문자열로 만들 때 사용할 기본 캐릭터셋
     * @return 해석한 데이터
     */
    @Override
    protected String decrypt(String sKey, String sValue, String charset) throws UnsupportedEncodingException, IllegalBlockSizeException,
            BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeySpecException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        // 키 생성
        SecretKey key = getDESKey(sKey, charset);
        IvParameterSpec iv = new IvParameterSpec(getIV(sKey, charset));
        Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        byte[] buffer = Decode.hex(sValue);
        // Throws BadPaddingException when the padding check fails. This is the usual outcome of a
        // wrong sKey or altered input.
        byte[] decrypted = cipher.doFinal(buffer);
        String out = new String(decrypted, charset);
        // Clear the byte copies once the String has been built. The returned String itself cannot
        // be cleared.
        Arrays.fill(decrypted, (byte) 0x00);
        Arrays.fill(buffer, (byte) 0x00);
        // Returns
        return out;
    }


    /**
     * 입력받은 평문문자열값을 DES로 암호화 한다
     * sKey를 사용하여 key와 iv를 만들어 암호화 한다.
     * @param sKey (String) 암호화에 사용할 키(key and iv)
     * @param sValue (String) 암호화 할 데이터
     * @return (String) 암호화된 문자열
     */
    @Override
    protected String encrypt(String sKey, String sValue)
            throws IllegalAccessException, NoSuchPaddingException, NoSuchAlgorithmException, InstantiationException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException, InvalidKeySpecException, ClassNotFoundException {
        return encrypt(sKey, sValue, CHAR_SET);
    }

    /**
     * 입력받은 평문문자열값을 DES로 암호화 한다
     * sKey를 사용하여 key와 iv를 만들어 암호화 한다.
     * @param sKey (String) 암호화에 사용할 키(key and iv)
     * @param sValue (String) 암호화 할 데이터
     * @param charset (String) 데이터를 암호화 할 때 사용할 기본 캐릭터셋
     * @return (String) 암호화된 문자열
     */
    @Override
    protected String encrypt(String sKey, String sValue, String charset) throws IllegalStateException, IllegalBlockSizeException,
            BadPaddingException, UnsupportedEncodingException, InvalidKeyException, InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        // 키 생성
        SecretKey key = getDESKey(sKey, charset);
        IvParameterSpec iv = new IvParameterSpec(getIV(sKey, charset));
        // 암호화 객체 생성
        Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        byte[] buffer = sValue.getBytes(charset);
        byte[] encrypted = cipher.doFinal(buffer);
        String out = Encode.hex(encrypted);
        Arrays.fill(encrypted, (byte) 0x00);
        Arrays.fill(buffer, (byte) 0x00);
        // Return
        return out;
    }

    /**
     * 입력받은 문자열에 대해 key를 생성해 주는 Method
     * @param sValue (String) key 생성에 사용될 값
     * @param charset (String) sValue의 캐릭터셋
     * @return SecretKey the secret key
     */
    private SecretKey getDESKey(String sValue, String charset) throws InvalidKeySpecException, NoSuchAlgorithmException, UnsupportedEncodingException, InvalidKeyException {
        // DES takes exactly 8 key bytes. For example, sKey "abc" becomes the bytes of "abc"
        // followed by five spaces, and "abcdefghij" is cut to "abcdefgh".
        byte[] rawkey = new byte[8];
        // sValue 길이가 8보다 부족한 경우 8자리 길이에 이 sValue가 들어가고 나머지 부분은 blank로 채워진다.
        if ( sValue.length()<8 ) {
            // The length test counts characters, but the copy counts bytes. A short key with
            // multi-byte characters is cut at 8 bytes, and the space fill then adds nothing.
            byte[] bTemp = sValue.getBytes(charset);
            System.arraycopy(bTemp, 0, rawkey, 0, Math.min(bTemp.length, 8));
            for ( int i=bTemp.length; i<8; i++ ) rawkey[i] = (byte)' ';
            Arrays.fill(bTemp, (byte)0x00);
        }
        // sValue 길이가 8보다 같거나 큰 경우 8자리가 키로 생성된다.
        else {
            // Every character encodes to at least one byte, so 8 or more characters give at least
            // 8 bytes to copy.
            byte[] bTemp = sValue.getBytes(charset);
            System.arraycopy(bTemp, 0, rawkey, 0, 8);
            Arrays.fill(bTemp, (byte)0x00);
        }
        // DESKeySpec reads the first 8 bytes. The low bit of each byte is DES parity and does not
        // change the key.
        DESKeySpec keyspec = new DESKeySpec(rawkey);
        SecretKeyFactory keyfactory = SecretKeyFactory.getInstance(KEY_GEN_TRANS);
        SecretKey key = keyfactory.generateSecret(keyspec);
        Arrays.fill(rawkey, (byte)0x00);
        // Returns
        return key;
    }

    /**
     * 입력받은 key값을 통해 DES IV값을 리턴한다.
     * @param sValue (String) key 생성에 사용될 값(이 값으로 생성한 키와 iv)
     * @return (byte[]) IV data(8bytes)
     * @throws UnsupportedEncodingException
     */
    private byte[] getIV(String sValue, String charset) throws UnsupportedEncodingException {
        // Built by the same rule as the raw key: the first 8 bytes of sKey, padded with spaces.
        byte[] iv = new byte[8];
        // sValue 길이가 8보다 부족한 경우 8자리 길이에 이 sValue가 들어가고 나머지 부분은 blank로 채워진다.
        if ( sValue.length()<8 ) {
            byte[] bTemp = sValue.getBytes(charset);
            for ( int i=0; i<bTemp.length && i<8; i++ ) iv[i] = bTemp[i];
            for ( int i=bTemp.length; i<8; i++ ) iv[i] = (byte)' ';
            Arrays.fill(bTemp, (byte)0x00);
        }
        else {
            byte[] bTemp = sValue.getBytes(charset);
            for ( int i=0; i<8; i++ ) iv[i] = bTemp[i];
            Arrays.fill(bTemp, (byte)0x00);
        }
        return iv;
    }
}
