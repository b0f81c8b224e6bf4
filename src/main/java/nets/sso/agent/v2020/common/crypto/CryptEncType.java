package nets.sso.agent.v2020.common.crypto;

/**
 * 암호화 알고리즘 타입을 나열해 둔 클래스.
 */
public class CryptEncType {
  /**
   * DES 암호화 타입.
   */
  public static final CryptEncType DES   = new CryptEncType("DES");
  /**
   * 3중 DES 암호화 타입.
   */
  public static final CryptEncType TDES  = new CryptEncType("TDES");
  /**
   * AES 128 비트 암호화 타입.
   */
  public static final CryptEncType AES128 = new CryptEncType("AES128");
  /**
   * AES 192 비트 암호화 타입.
   */
  public static final CryptEncType AES192 = new CryptEncType("AES192");
  /**
   * AES 256 비트 암호화 타입.
   */
  public static final CryptEncType AES256 = new CryptEncType("AES256");
  /**
   * ARIA 128 비트 암호화 타입.
   */
  public static final CryptEncType ARIA128 = new CryptEncType("ARIA128");
  /**
   * ARIA 192 비트 암호화 타입.
   */
  public static final CryptEncType ARIA192 = new CryptEncType("ARIA192");
  /**
   * ARIA 256 비트 암호화 타입.
   */
  public static final CryptEncType ARIA256 = new CryptEncType("ARIA256");
  /**
   * MD5 해시 타입.
   */
  public static final CryptEncType MD5 = new CryptEncType("MD5");
  /**
   * SHA1 해시 타입.
   */
  public static final CryptEncType SHA1 = new CryptEncType("SHA1");
  /**
   * SHA256 해시 타입.
   */
  public static final CryptEncType SHA256 = new CryptEncType("SHA256");
  /**
   * SHA384 해시 타입.
   */
  public static final CryptEncType SHA384 = new CryptEncType("SHA384");
  /**
   * SHA512 해시 타입.
   */
  public static final CryptEncType SHA512 = new CryptEncType("SHA512");
  /**
   * RSA 암호화 타입.
   */
  public static final CryptEncType RSA    = new CryptEncType("RSA");
  /**
   * 무효한 값.
   */
  public static final CryptEncType INVALID = new CryptEncType("INVALID");
  
  /**
   * This holds the name passed to the constructor, and toString returns it unchanged, for example
   * "AES256".
   */
  private final String encType;
  
  /**
   * The constructor is private, so the constants above are the only instances. equals is not
   * overridden, so comparisons such as those in DigestProvider only match these exact objects.
   */
  private CryptEncType(String encType) {
    this.encType = encType;
  }
  
  @Override
  public String toString() {
    return this.encType;
  }
}
