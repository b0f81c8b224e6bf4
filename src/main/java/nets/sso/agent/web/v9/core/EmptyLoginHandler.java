package nets.sso.agent.web.v9.core;

import nets.sso.agent.web.v9.SSOLoginHandler;
import nets.sso.agent.web.v9.SSOUser;

/**
 * A login handler whose run ignores the user and returns at once, writing nothing.
 */
public class EmptyLoginHandler implements SSOLoginHandler {

    public EmptyLoginHandler() {
        
    }
    
    @Override
    public void run(SSOUser user) {
        
    }
}
