/*
 * Adapts this package's cipher interface to web.common's SSOCrypto. The constructor maps the
 * agent's CryptEncType to the CryptoType of the same name. Each encrypt or decrypt call passes
 * that type, the key, the value and a charset through, and any SSOException becomes an
 * AgentException.
 */
package nets.sso.agent.v2020.common.crypto;

import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.common.crypto.CryptoType;
import nets.sso.agent.web.common.crypto.SSOCrypto;
import nets.sso.agent.web.common.exception.SSOException;

/**
 * AES(CBC, 16진수 출력). web.common 의 SSOCrypto 에 같은 이름의 CryptoType 으로 맡기고, 그 예외를 이 패키지의 예외로
 * 감싼다. DES, TDES 도 이 클래스로 web.common 에 맡긴다.
 */
class AES extends ICryptoBase {
  private final CryptoType type;

  protected AES(CryptEncType encType) {
    // Matching is by constant name, so an encType with no same-named CryptoType makes valueOf
    // throw IllegalArgumentException at construction.
    type = CryptoType.valueOf(encType.toString());
  }

  @Override
  protected String decrypt(String sKey, String sValue) throws AgentException {
    // The two-argument forms fix the charset to UTF-8.
    return decrypt(sKey, sValue, "UTF-8");
  }

  @Override
  protected String decrypt(String sKey, String sValue, String charset) throws AgentException {
    try {
      return SSOCrypto.getInstance().decrypt(type, sKey, sValue, charset);
    } catch (SSOException e) {
      throw new AgentException(AgentExceptionCode.FailedToDecrypt, e);
    }
  }

  @Override
  protected String encrypt(String sKey, String sValue) throws AgentException {
    return encrypt(sKey, sValue, "UTF-8");
  }

  @Override
  protected String encrypt(String sKey, String sValue, String charset) throws AgentException {
    try {
      return SSOCrypto.getInstance().encrypt(type, sKey, sValue, charset);
    } catch (SSOException e) {
      throw new AgentException(AgentExceptionCode.FailedToEncrypt, e);
    }
  }
}
