package nets.sso.agent.util.token.conf;

import java.io.Serializable;

import nets.sso.agent.web.v2020.common.crypto.CryptEncType;
import nets.sso.agent.web.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.xml.Property;

/**
 * SSO cookie settings read from the agent XML config.
 * <p/>
 */

@SuppressWarnings("unused")
class SsoCookie implements Serializable, Cloneable{
  /**
   * Two cookies are equal when their cookieId values match exactly, which is case-sensitive.
   */
  private String cookieId; //config setting value, not cookie name
  private int generation;  //config setting value
  private CryptEncType encType; //config setting value
  private String encKey;  //config setting value
  private String charset; //config setting value
  private boolean utcYn; //config setting value

  SsoCookie(Property property) throws AgentException {
    if (property == null)
      throw new AgentException(AgentExceptionCode.MissingConfig,
              "Cookie-Template node is null.");
    cookieId = property.getString("cookieID", "");
    // A non-numeric generation throws NumberFormatException, not AgentException.
    generation = Integer.parseInt(property.getString("generation", "0"));

    //config setting value
    encType = SSOCrypt.getCryptEncType(
            property.getString("encType", ""));
    // The key is the element's text content, or empty if there is none.
    encKey = property.getValue("");
    charset = property.getString("charset", "UTF-8");
    //config setting value
    utcYn = property.getString("time", "UTC").equalsIgnoreCase("UTC");
  }

  /**
   * Every field keeps its default: null references, zero and false.
   */
  SsoCookie(){}

  String getCookieId() {
    return cookieId;
  }

  int getGeneration() {
    return generation;
  }

  CryptEncType getEncType() {
    return encType;
  }

  String getEncKey() {
    return encKey;
  }

  String getCharset() {
    return charset;
  }

  boolean getUtcYn() {
    return utcYn;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object)
      return true;
    if (null == object)
      return false;
    if (getClass() != object.getClass())
      return false;

    SsoCookie other = (SsoCookie) object;
    return cookieId.equals(other.getCookieId());
  }

  /**
   * token departure and validate.
   * @param authToken authToken
   * @param headerToken token string at nsso header
   * @throws AgentException internal algorithm exception.
   */
  void verifyToken(AuthToken authToken, String headerToken)
          throws AgentException {
    TokenCompatible.verifyToken(authToken, headerToken, this);
  }

}
