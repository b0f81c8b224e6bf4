package nets.sso.agent.web.v9;

import nets.sso.agent.web.common.exception.SSOException;

/**
 * Designed to run after success logout.
 */
public interface SSOLogoutHandler
{
    /**
     * Receives the user after logout has been processed. It may throw SSOException.
     */
    void run(SSOUser ssoUser) throws SSOException;
}
