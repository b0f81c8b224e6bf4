package nets.sso.agent.web.v9;

/**
 * Designed to run when failed at authentication and authorizating.
 */
public interface SSOFailHandler
{
    /**
     * Receives the status describing why authentication or authorization failed.
     */
    void run(SSOStatus ssoStatus);
}
