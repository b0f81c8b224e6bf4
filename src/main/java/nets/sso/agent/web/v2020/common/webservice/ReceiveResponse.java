package nets.sso.agent.web.v2020.common.webservice;

import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.conf.SSOProvider;

/**
 * SSOResponse from the SSO server, decrypted with the web-service key and checked.
 */
public class ReceiveResponse extends SSOFormat
{
    /**
     * @param ssoProvider SSO provider (web-service key)
     * @param encString encrypted SSOResponse
     * @param requestId id of the request it answers, or "" for a response carried by the browser
     * @throws AgentException when it cannot be decrypted, parsed or validated
     */
    public ReceiveResponse(SSOProvider ssoProvider, String encString, String requestId) throws AgentException
    {
        super(ssoProvider, encString);
        validate(requestId);
    }
}
