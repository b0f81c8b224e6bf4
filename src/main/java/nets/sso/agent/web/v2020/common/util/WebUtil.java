package nets.sso.agent.web.v2020.common.util;

import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;

/**
 * The members of web.common's WebUtil that throw this family's exception.
 */
public class WebUtil {

    /**
     * Checks a URL to move to (web.common's rule).
     * @param url URL
     * @throws AgentException when the URL is not valid
     */
    public static void checkUrl(String url) throws AgentException {
        try {
            nets.sso.agent.web.common.util.WebUtil.checkUrl(url);
        } catch (SSOException e) {
            throw new AgentException(AgentExceptionCode.InvalidParam, e);
        }
    }
}
