/*
 * Asks the SSO server for a public key through the request's provider proxy and returns the
 * "keyBox" field of the response.
 */
package nets.sso.agent.web.v9.core;

import nets.sso.agent.web.common.exception.SSOException;

public class SSOKeyTool {
    public static String getPublicKey(AuthnService authnService) throws SSOException {
        // SSO 서버에 public key를 요청한다.
        ConnProxy proxy = authnService.getSsoApp().getSsoProvider().getConnProxy();

        ConnReceiveResponse resp = proxy.getPublicKey(authnService);
        return resp.getData("keyBox");

    }
}
