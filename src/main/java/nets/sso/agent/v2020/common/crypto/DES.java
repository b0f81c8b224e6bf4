package nets.sso.agent.v2020.common.crypto;

/**
 * DES(CBC, PKCS5, 16진수 출력). AES 와 같이 web.common 의 SSOCrypto 에 맡긴다.
 */
class DES extends AES {
  protected DES() {
    super(CryptEncType.DES);
  }
}
