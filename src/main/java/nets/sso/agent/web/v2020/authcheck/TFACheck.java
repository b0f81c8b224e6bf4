/*
 * Checks the second-factor cookie for an authenticated token when the provider enables MFA, and
 * does nothing otherwise.
 */
package nets.sso.agent.web.v2020.authcheck;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.v2020.common.crypto.CryptEncType;
import nets.sso.agent.web.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.web.v2020.conf.SSOProvider;
import nets.sso.agent.web.v2020.conf.SSOSite;

class TFACheck {

    AuthToken authToken;
    HttpServletRequest request;
    SSOProvider ssoProvider;
    SSOSite ssoSite;

    protected TFACheck(SSOProvider ssoProvider, SSOSite ssoSite, AuthToken authToken, HttpServletRequest request) {
        this.authToken = authToken;
        this.request = request;
        this.ssoProvider = ssoProvider;
        this.ssoSite = ssoSite;
    }

    /**
     * The expected cookie value is a SHA256 digest built from the user id and a config value
     * derived from the token's session value. An absent cookie is compared as "", and any
     * exception while computing becomes FailedToEncrypt.
     */
    protected void validate() throws AgentException {

        if(!ssoProvider.getMfa().getEnable())
            return;

        String cookie =
                WebUtil.getCookieValue(request.getCookies(), ssoProvider.getMfa().getCookieName(), "");
        String computed = "";

        SSOCrypt ssoCrypt = SSOCrypt.getInstance();
        try {
            computed = ssoCrypt.encrypt(CryptEncType.SHA256, authToken.getUserID(),
                    SSOCrypt.getInstance().getDefaultConfigValue(true, authToken.getSessionValue()));
        }
        catch (Exception e) {
           throw new AgentException(AgentExceptionCode.FailedToEncrypt);
        }
        
        if(!cookie.equals(computed)) {
            throw new AgentException(AgentExceptionCode.tfaFailedValidate);
        }
    }
}
