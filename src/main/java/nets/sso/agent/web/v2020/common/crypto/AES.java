package nets.sso.agent.web.v2020.common.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import nets.sso.agent.web.common.util.Decode;
import nets.sso.agent.web.common.util.Encode;
import nets.sso.agent.web.common.util.StrUtil;

class AES extends ICryptoBase {

    private final String CHAR_SET               = "UTF-8";
    private final String CIPHER_TRANS           = "AES/CBC/NoPadding";
    private final String KEY_GEN_TRANS          = "AES";
    private final int KEY_LENGTH                = 16;
    private int _keySize                        = 0;

    /**
     * Constructor
     * @param encType (CryptEncType) AES128, AES192, AES256
     */
    protected AES(CryptEncType encType)
    {
        if ( encType.equals(CryptEncType.AES128) ) {
            _keySize = KEY_LENGTH;
        }
        else if ( encType.equals(CryptEncType.AES192) ) {
            _keySize = KEY_LENGTH + 8;
        }
        else if ( encType.equals(CryptEncType.AES256) ) {
            _keySize = KEY_LENGTH + 16;
        }
    }

    /**
     * 받은 문자열(cipher)을 복호화 해서 평문으로 만든다(기본 캐릭터셋으로).
     * @param sKey (String) 해석에 필요한 key와 iv
     * @param sValue (String) 해석할 데이터
     * @return 해석한 데이터
     */
    @Override
    protected String decrypt(String sKey, String sValue) throws IllegalAccessException, NoSuchPaddingException, NoSuchAlgorithmException, InstantiationException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidKeySpecException, ClassNotFoundException {
        return decrypt(sKey, sValue, CHAR_SET);
    }

    /**
     * 받은 문자열(cipher)을 복호화 해서 평문으로 만든 다음
     * 입력받은 캐릭터셋에 해당하는 문자열로 리턴한다.
     * @param sKey (String) 해석에 필요한 key와 iv
     * @param sValue (String) 해석할 데이터
     * @param charset (String) 결과인 평문의 캐릭터셋(utf8일 경우 "UTF-8" or "utf8")
     * @return 해석한 데이터
     */
    @Override
    protected String decrypt(String sKey, String sValue, String charset) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        // 키 생성
        String sRet = null;
        Key key = getAESKey(sKey, charset);
        IvParameterSpec iv = new IvParameterSpec(getAESIV(sKey, charset));
        Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        byte[] pbCipher = Decode.hex(sValue);
        byte[] pbPlain = cipher.doFinal(pbCipher);
        /*
        복호화 된 데이터 역시 padding을 빼줘야 한다.
        마지막 바이트에 남으면 안되는 값이 남아있는데
        이것은 padding 정보로서 보통의 복호화 진행시에는 제거된다.
        NoPadding 사용시 이 정보가 보이기 때문에 제거해 줘야 한다.
         */
        int iPadding = pbPlain[pbPlain.length-1];
        if ( iPadding>0 && iPadding<KEY_LENGTH ) {
            // 마지막 iPadding 바이트가 모두 iPadding 값일 때만 padding으로 본다.
            for ( int i=pbPlain.length-iPadding; i<pbPlain.length; i++ ) {
                if ( pbPlain[i]!=pbPlain[pbPlain.length-1] ) iPadding = 0;
            }
        }
        else iPadding = 0;
        // 패딩만큼 버리고 리턴
        sRet = new String(pbPlain, 0, pbPlain.length-iPadding, charset);
        Arrays.fill(pbPlain, (byte) 0x00);
        // Returns
        return StrUtil.replaceAll(sRet, "\\u0000", "");
    }

    /**
     * 입력받은 평문 문자열값을 기본 캐릭터셋으로 암호화 한다.
     * sKey는 key와 iv의 생성에 사용된다.
     * @param sKey (String) 암호화에 필요한 key와 iv
     * @param sValue (String) 암호화할 데이터
     * @return (String) 암호화된 데이터
     * @throws IllegalStateException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws UnsupportedEncodingException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeySpecException
     */
    @Override
    protected String encrypt(String sKey, String sValue) throws IllegalAccessException, NoSuchPaddingException, NoSuchAlgorithmException, InstantiationException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidKeySpecException, ClassNotFoundException {
        return encrypt(sKey, sValue, CHAR_SET);
    }

    /**
     * 입력받은 평문 문자열값을 입력받은 캐릭터셋으로 암호화 한다.
     * sKey는 key와 iv값을 만들기 위해 사용된다.
     * @param sKey (String) 암호화에 필요한 key와 iv
     * @param sValue (String) 암호화할 데이터
     * @param charset (String) 암호화할 데이터의 캐릭터셋
     * @return (String) 암호화된 데이터
     * @throws IllegalStateException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws UnsupportedEncodingException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeySpecException
     */
    @Override
    protected String encrypt(String sKey, String sValue, String charset) throws IllegalStateException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        String sRet = "";
        // 키 생성
        Key key = getAESKey(sKey, charset);
        IvParameterSpec iv = new IvParameterSpec(getAESIV(sKey, charset));
        // 암호화 객체 생성
        Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        int iSizeBuffer = 0;
        byte[] pbData = sValue.getBytes(charset);
        if ( pbData.length%KEY_LENGTH==0 ) iSizeBuffer = pbData.length;
        else iSizeBuffer = (pbData.length/KEY_LENGTH + 1)*KEY_LENGTH;
        // 별도의 패딩 없이 AES를 진행해서 마지막에 16의 배수가 넘지 못하는 데이터는 추가로 채워서 암호화 진행
        byte[] pbDataResized = new byte[iSizeBuffer];
        for ( int i=0; i<iSizeBuffer; i++ ) {
            if ( i<pbData.length ) pbDataResized[i] = pbData[i];
            else {
                int iBlankData = iSizeBuffer-i;
                for ( int k=i; k<iSizeBuffer; i++,k++ ) pbDataResized[k] = (byte)iBlankData;
            }
        }
        /*
        입력된 평문 데이터의 마지막이 0x00인 경우를 검출하고
        해당 부분을 패딩값으로 채워 준다.
         */
        int cnt_blank = 0;
        if ( pbDataResized[iSizeBuffer-1]==0 ) {
            for ( int i=iSizeBuffer-1; i>0; i-- ) {
                if ( pbDataResized[i]==0 ) cnt_blank = i;
                else break;
            }
            // 빈공간이 맨끝에 존재하는 경우(일반 암호화 정책과 동일하게 처리)
            if ( cnt_blank>0 ) {
	            int iPaddingValue = iSizeBuffer-cnt_blank;
	            for ( int i=cnt_blank; i<iSizeBuffer; i++ ) pbDataResized[i] = (byte)iPaddingValue;
            }
        }
        byte[] encrypted = cipher.doFinal(pbDataResized);
        sRet = Encode.hex(encrypted);
        Arrays.fill(pbDataResized, (byte) 0x00);
        Arrays.fill(pbData, (byte) 0x00);
        return sRet;
    }

    /**
     * 입력받은 key값을 통해 AES키를 리턴한다.
     * @param sValue (String) key 생성에 사용될 값(이 값으로 생성한 키와 iv)
     * @return (Key) 생성된 key 객체
     */
    private Key getAESKey(String sValue, String charset) throws UnsupportedEncodingException {
        byte[] rawkey = new byte[_keySize];
        // sValue 길이가 _keySize보다 부족한 경우 _keySize 길이에 이 sValue가 들어가고 나머지 부분은 blank로 채워진다.
        if ( sValue.length()< _keySize ) {
            byte[] bTemp = sValue.getBytes(charset);
            System.arraycopy(bTemp, 0, rawkey, 0, Math.min(bTemp.length, _keySize));
            for ( int i=bTemp.length; i<_keySize; i++ ) rawkey[i] = (byte)' ';
            Arrays.fill(bTemp, (byte)0x00);
        }
        // sValue 길이가 _keySize보다 같거나 큰 경우 _keySize 자리가 키로 생성된다.
        else {
            byte[] bTemp = sValue.getBytes(charset);
            System.arraycopy(bTemp, 0, rawkey, 0, _keySize);
            Arrays.fill(bTemp, (byte)0x00);
        }
        SecretKeySpec keyspec = new SecretKeySpec(rawkey, KEY_GEN_TRANS);
        Arrays.fill(rawkey, (byte)0x00);
        // Returns
        return keyspec;
    }

    /**
     * 입력받은 key값을 통해 AES IV값을 리턴한다.
     * @param sValue (String) key 생성에 사용될 값(이 값으로 생성한 키와 iv)
     * @return (byte[]) iv 데이터(16bytes)
     * @throws UnsupportedEncodingException
     */
    private byte[] getAESIV(String sValue, String charset) throws UnsupportedEncodingException {
        byte[] iv = new byte[KEY_LENGTH];
        // sValue 길이가 16보다 부족한 경우 16자리 길이에 이 sValue가 들어가고 나머지 부분은 blank로 채워진다.
        if ( sValue.length()<KEY_LENGTH ) {
            byte[] bTemp = sValue.getBytes(charset);
            for ( int i=0; i<bTemp.length && i<KEY_LENGTH; i++ ) iv[i] = bTemp[i];
            for ( int i=bTemp.length; i<KEY_LENGTH; i++ ) iv[i] = (byte)' ';
            Arrays.fill(bTemp, (byte)0x00);
        }
        else {
            byte[] bTemp = sValue.getBytes(charset);
            for ( int i=0; i<KEY_LENGTH; i++ ) iv[i] = bTemp[i];
            Arrays.fill(bTemp, (byte)0x00);
        }
        return iv;
    }
}
