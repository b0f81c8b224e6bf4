/*
 * Encrypts and decrypts strings with Triple DES in CBC mode with PKCS5 padding, with ciphertext
 * exchanged as hex. The 24-byte DESede key and the 8-byte IV both come from the same key string:
 * getKey takes its first 24 encoded bytes and getIV its first 8, padding short keys with spaces
 * (0x20). Because the IV depends only on the key, a given key and plaintext always produce the
 * same hex. Plaintext, ciphertext and raw key byte arrays are zero-filled after use.
 */
package nets.sso.agent.web.common.crypto;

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
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import nets.sso.agent.web.common.util.Decode;
import nets.sso.agent.web.common.util.Encode;

class TDES extends ICryptoBase {

    /**
     * Charset used by the two-argument overloads.
     */
    private final String CHAR_SET  = "UTF-8";
    private final String CIPHER_TRANS = "DESede/CBC/PKCS5Padding";  // transformation
    private final String KEY_GEN_TRANS = "DESede";    // key algorithm

    //  ====================
    //  = decryption       =
    //  ====================
    @Override
    protected String decrypt(String sKey, String sValue) throws IllegalAccessException, NoSuchPaddingException, NoSuchAlgorithmException, InstantiationException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidKeySpecException, ClassNotFoundException  {
        return this.decrypt(sKey, sValue, CHAR_SET);
    }
    @Override
    protected String decrypt(String sKey, String sValue, String charSet) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, InstantiationException, IllegalAccessException, ClassNotFoundException  {
        String out = null;

        // providing key
        SecretKey key = getKey(sKey, charSet);
        // providing initial vector
        IvParameterSpec iv = new IvParameterSpec(getIV(sKey, charSet));
        Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
        // Decryption must rebuild the key and IV from the same key string and charset used for
        // encryption; otherwise doFinal fails on padding or returns different bytes.
        cipher.init(Cipher.DECRYPT_MODE, key, iv);

        byte buffer[] = Decode.hex(sValue);    // hex(16진수)값을 byte형 배열로 바꾸어 저장.

        byte[] decrypted = cipher.doFinal(buffer);
        // Decrypted bytes are decoded with charSet, which must match the charset used when
        // encrypting.
        out = new String(decrypted, charSet);

        // 메모리 초기화.
        Arrays.fill(decrypted, (byte)0);
        Arrays.fill(buffer, (byte)0);

        return out;
    }


    //  ====================
    //  = encryption       =
    //  ====================
    @Override
    protected String encrypt(String sKey, String sValue) throws IllegalAccessException, NoSuchPaddingException, NoSuchAlgorithmException, InstantiationException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidKeySpecException, ClassNotFoundException {
        return this.encrypt(sKey, sValue, CHAR_SET);
    }

    @Override
    protected String encrypt(String sKey, String sValue, String charSet) throws IllegalStateException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        // providing key
        SecretKey key = getKey(sKey, charSet);
        // providing initial vector
        IvParameterSpec iv = new IvParameterSpec(getIV(sKey, charSet));
        Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);

        byte[] buffer = sValue.getBytes(charSet);
        // PKCS5 padding always adds 1 to 8 bytes, so the output is a whole number of 8-byte
        // blocks; a 5-byte value becomes 8 bytes and an 8-byte value becomes 16.
        byte[] encrypted = cipher.doFinal(buffer);
        String out = Encode.hex(encrypted);

        // 메모리 초기화.
        Arrays.fill(encrypted, (byte)0);
        Arrays.fill(buffer, (byte)0);

        return out;
    }

    // 키 문자열을 24byte로 맞추어 DESede 키 생성 (부족한 부분은 공백으로 채움)
    private SecretKey getKey(String sValue, String charSet) throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, UnsupportedEncodingException  {

        // For example, key "abc" in UTF-8 gives bytes 61 62 63 followed by 21 spaces, while a
        // 30-character ASCII key keeps only its first 24 bytes.
        byte[] rawkey = new byte[24];
        int i;
        // The branch tests the character count, not the byte count. A short key with multi-byte
        // characters can encode to more than 24 bytes; then the copy is capped at 24 and the
        // padding loop does not run.
        if(sValue.length() < 24){
            byte[] bTemp = sValue.getBytes(charSet);
            System.arraycopy(bTemp, 0, rawkey, 0, Math.min(bTemp.length, 24));
            for (i=bTemp.length;i<24;i++) rawkey[i] = 0x20;
            Arrays.fill(bTemp, (byte)0);
        }
        else{
            byte[] bTemp = sValue.getBytes(charSet);
            System.arraycopy(bTemp, 0, rawkey, 0, Math.min(bTemp.length, 24));
            Arrays.fill(bTemp, (byte)0);
        }

        // The 24 bytes become the DESede key material; rawkey is zero-filled once the key has been
        // generated.
        DESedeKeySpec keyspec = new DESedeKeySpec(rawkey);
        SecretKeyFactory keyfactory = SecretKeyFactory.getInstance(KEY_GEN_TRANS);

        SecretKey key = keyfactory.generateSecret(keyspec);

        //메모리 초기화
        Arrays.fill(rawkey, (byte)0);

        return key;
    }

    private byte[] getIV(String sValue, String charSet) throws UnsupportedEncodingException {

        // Same scheme as getKey with 8 bytes: key "abc" gives 61 62 63 plus five spaces, and
        // "abcdefghij" gives the bytes of "abcdefgh".
        byte[] iv = new byte[8];
        int i;
        if(sValue.length() < 8){
            byte[] bTemp = sValue.getBytes(charSet);

            for(i=0; i < bTemp.length && i < 8; i++){
                iv[i] = bTemp[i];
            }
            for (i=bTemp.length; i<8; i++){
                iv[i] = 0x20;
            }
            Arrays.fill(bTemp, (byte) 0);
        }
        else{
            // Eight or more characters encode to at least 8 bytes in charsets where every
            // character takes one byte or more, such as UTF-8, so reading indexes 0 to 7 stays
            // within bTemp.
            byte[] bTemp = sValue.getBytes(charSet);
            for (i=0; i<8; i++){
                iv[i] = bTemp[i];
            }
            Arrays.fill(bTemp, (byte)0);
        }

        return iv;
    }
}
