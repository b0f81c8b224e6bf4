package nets.sso.agent.web.v9.core;

import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.v9.SSOLoginHandler;
import nets.sso.agent.web.v9.SSOUser;

public class DefaultLoginHandler implements SSOLoginHandler {

    private AuthnService authnService;

    /**
     * Stores the authn service. run ignores the user and returns without writing a response.
     */
    public DefaultLoginHandler(AuthnService authnService) {
        this.authnService = authnService;
    }

    @Override
    public void run(SSOUser user) throws SSOException {
        
    }
}
