package nets.sso.agent.web.v9.core;

import nets.sso.agent.web.v9.SSOAuthnHandler;
import nets.sso.agent.web.v9.SSOUser;

/**
 * An authentication handler whose run ignores the user and returns at once, writing nothing.
 */
public class EmptyAuthnHandler implements SSOAuthnHandler {

    public EmptyAuthnHandler() {
        
    }
    
    @Override
    public void run(SSOUser user) {
        
    }
}
