package nets.sso.agent.web.common.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The ciphers take the first bytes of the key string as key and IV, space-padded.
 */
class SSOCryptoTest {

    @Test
    void aShortKeyOfMoreBytesThanTheKeySizeEncryptsAndDecrypts() throws Exception {
        SSOCrypto crypto = SSOCrypto.getInstance();
        // 7 characters, 21 bytes in UTF-8
        String key = "가나다라마바사";
        // A 21-byte key is longer than DES's 8 bytes and AES-128's 16 bytes, so each type must cut
        // it to its own size.
        for (CryptoType type : new CryptoType[] { CryptoType.DES, CryptoType.AES128, CryptoType.AES128S }) {
            assertEquals("hello", crypto.decrypt(type, key, crypto.encrypt(type, key, "hello")), type.name());
        }
    }
}
