/*
 * Contract for sending a request body over HTTPS and returning the response text, failing with
 * SSOException.
 */
package nets.sso.agent.web.common.webservice.https;

import nets.sso.agent.web.common.exception.SSOException;

public interface HttpsHandler {

  public String request(
          String requestUrl, String method, String requestBody,
          int timeout, boolean validateSecureChannel) throws SSOException;

}
