// Stand-in for the NETS SSO provider server, used by tests and the example (not part of the agent library).
package nets.sso.stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The ciphers the agents use, written with the JDK's own classes: the agents' AES (key and IV taken from the key
 * string, space-padded; no padding block for block-aligned data), salted SHA-256, RSA with PKCS#1 v1.5, and hex.
 */
final class StubCrypto {
    private static final SecureRandom RANDOM = new SecureRandom();

    private StubCrypto() {
    }

    /** Key length in bytes of an AES type given by name or code (AES128/1003, AES192/1004, AES256/1005). */
    static int aesKeySize(String type) {
        switch (type == null ? "" : type.toUpperCase()) {
            case "AES128": case "1003": case "": return 16;
            case "AES192": case "1004": return 24;
            case "AES256": case "1005": return 32;
            default: throw new IllegalArgumentException("The stand-in supports AES128/192/256 only, not '" + type + "'.");
        }
    }

    /** AES/CBC as the agents do it; the result in hex. */
    static String encrypt(String type, String key, String plain) {
        if (plain.isEmpty()) {
            return plain;
        }
        byte[] data = plain.getBytes(StandardCharsets.UTF_8);
        try {
            // a block-aligned plaintext gets no padding block, any other gets PKCS#7
            Cipher cipher = Cipher.getInstance(data.length % 16 == 0 ? "AES/CBC/NoPadding" : "AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey(type, key), new IvParameterSpec(padded(key, 16)));
            return hex(cipher.doFinal(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reverse of {@link #encrypt}: a last byte of 1..15 counts the padding bytes to cut. */
    static String decrypt(String type, String key, String hex) throws GeneralSecurityException {
        if (hex.isEmpty()) {
            return hex;
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, aesKey(type, key), new IvParameterSpec(padded(key, 16)));
        byte[] plain = cipher.doFinal(unhex(hex));
        int pad = plain[plain.length - 1];
        if (pad < 1 || pad > 15) {
            pad = 0;
        }
        return new String(plain, 0, plain.length - pad, StandardCharsets.UTF_8);
    }

    /** hex(SHA-256(salt bytes followed by value bytes)), the agents' signature and digest. */
    static String sha256(String salt, String value) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt.getBytes());
            return hex(md.digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** RSA (PKCS#1 v1.5) with either half of a key pair; the result in hex. */
    static String rsaEncrypt(Key key, String plain) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return hex(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    static String rsaDecrypt(Key key, String hex) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(unhex(hex)), StandardCharsets.UTF_8);
    }

    /** A random string of letters and digits (session keys, IDs). */
    static String randomText(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    static byte[] unhex(String hex) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(hex.length() / 2);
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            out.write(Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return out.toByteArray();
    }

    private static SecretKeySpec aesKey(String type, String key) {
        return new SecretKeySpec(padded(key, aesKeySize(type)), "AES");
    }

    /** The first n bytes of the key string, right-padded with spaces. */
    private static byte[] padded(String key, int n) {
        byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
        byte[] out = Arrays.copyOf(bytes, n);
        for (int i = bytes.length; i < n; i++) {
            out[i] = ' ';
        }
        return out;
    }
}
