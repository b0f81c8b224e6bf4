package nets.sso.agent.web.v2020.common.webservice;

import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.conf.SSOProvider;

/**
 * SSORequest from the SSO server carried by the browser, decrypted with the web-service key and checked.
 */
public class ReceiveRequest extends SSOFormat
{
    /**
     * @param ssoProvider SSO provider (web-service key)
     * @param encString encrypted SSORequest
     * @throws AgentException when it cannot be decrypted, parsed or validated
     */
    public ReceiveRequest(SSOProvider ssoProvider, String encString) throws AgentException
    {
        super(ssoProvider, encString);
        validate("");
    }
}
