/*
 * Defines a closed set of algorithm labels for choosing a cipher or digest implementation. The
 * private constructor means only the fifteen constants below can exist, so callers compare them as
 * fixed instances, as the AES and digest constructors do with equals.
 */
package nets.sso.agent.web.v2020.common.crypto;

/**
 * <pre>
 * 지원되는 알고리즘 정보
 * </pre>
 */
public class CryptEncType {

    public static final CryptEncType DES        = new CryptEncType("DES");
    public static final CryptEncType TDES       = new CryptEncType("TDES");
    public static final CryptEncType AES128     = new CryptEncType("AES128");
    public static final CryptEncType AES192     = new CryptEncType("AES192");
    public static final CryptEncType AES256     = new CryptEncType("AES256");
    public static final CryptEncType ARIA128    = new CryptEncType("ARIA128");
    public static final CryptEncType ARIA192    = new CryptEncType("ARIA192");
    public static final CryptEncType ARIA256    = new CryptEncType("ARIA256");
    public static final CryptEncType MD5        = new CryptEncType("MD5");
    public static final CryptEncType SHA1       = new CryptEncType("SHA1");
    public static final CryptEncType SHA256     = new CryptEncType("SHA256");
    public static final CryptEncType SHA384     = new CryptEncType("SHA384");
    public static final CryptEncType SHA512     = new CryptEncType("SHA512");
    public static final CryptEncType RSA        = new CryptEncType("RSA");
    public static final CryptEncType INVALID    = new CryptEncType("INVALID");

    /**
     * The label given at construction, returned unchanged by toString.
     */
    private final String encType;

    private CryptEncType(String encType) {
        this.encType = encType;
    }

    /**
     * Returns the label, for example AES256.toString() yields "AES256".
     */
    @Override
    public String toString() {
        return encType;
    }
}
