/*
 * Wraps web.common's static RSA encrypt and decrypt methods for this package. Keys come as modulus
 * and exponent strings, a hex private key string, or java.security key objects. Each SSOException
 * becomes an AgentException coded FailedToEncrypt or FailedToDecrypt, with the original as its
 * cause.
 */
package nets.sso.agent.v2020.common.crypto;

import java.security.PrivateKey;
import java.security.PublicKey;

import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.common.exception.SSOException;

/**
 * RSA(PKCS#1 v1.5, 16진수 출력). web.common 의 RSA 를 이 패키지의 예외로 감싼다.
 */
class RSA {

  /**
   * The class has no fields, and each method only delegates, so one instance can serve any number
   * of calls.
   */
  String encrypt(String text, String modulus, String exponent) throws AgentException {
    try {
      return nets.sso.agent.web.common.crypto.RSA.encrypt(text, modulus, exponent);
    } catch (SSOException e) {
      throw new AgentException(AgentExceptionCode.FailedToEncrypt, e);
    }
  }

  String encrypt(String text, PublicKey key) throws AgentException {
    try {
      return nets.sso.agent.web.common.crypto.RSA.encrypt(text, key);
    } catch (SSOException e) {
      throw new AgentException(AgentExceptionCode.FailedToEncrypt, e);
    }
  }

  String decrypt(String text, String privateKeyHexString) throws AgentException {
    try {
      return nets.sso.agent.web.common.crypto.RSA.decrypt(text, privateKeyHexString);
    } catch (SSOException e) {
      throw new AgentException(AgentExceptionCode.FailedToDecrypt, e);
    }
  }

  String decrypt(String text, PrivateKey key) throws AgentException {
    try {
      return nets.sso.agent.web.common.crypto.RSA.decrypt(text, key);
    } catch (SSOException e) {
      throw new AgentException(AgentExceptionCode.FailedToDecrypt, e);
    }
  }
}
