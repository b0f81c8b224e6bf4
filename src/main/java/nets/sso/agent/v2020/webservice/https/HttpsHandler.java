package nets.sso.agent.v2020.webservice.https;

import nets.sso.agent.v2020.common.exception.AgentException;

/**
 * Use the security communication module to communicate with NetSSO SSO Server
 */

public interface HttpsHandler {
 
    /**
     * Failures surface as AgentException rather than unchecked exceptions.
     */
    public String request(String requestUrl, String method, String requestBody, 
					int timeout, boolean validateSecureChannel) throws AgentException;
}
