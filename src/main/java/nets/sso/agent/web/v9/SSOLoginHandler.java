package nets.sso.agent.web.v9;

import nets.sso.agent.web.common.exception.SSOException;

/**
 * Designed to run after success authentication for the first time.
 */
public interface SSOLoginHandler
{
    /**
     * Receives the user only on the first successful authentication. It may throw SSOException.
     */
    void run(SSOUser ssoUser) throws SSOException;
}
