package nets.sso.agent.v2020.authcheck;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.v2020.common.crypto.CryptEncType;
import nets.sso.agent.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.v2020.common.util.Utility;
import nets.sso.agent.v2020.conf.SSOProvider;
import nets.sso.agent.v2020.conf.SSOSite;

/**
 * 서명 값을 검증한다.
 */
class TFACheck {

    /**
     * AuthToken.
     */
    AuthToken authToken;

    /**
     * 생성자.
     * @param ssoProvider sso provider
     * @param ssoSite sso site
     * @param authToken auth token
     * @param request HttpServletRequest
     */
    protected TFACheck(SSOProvider ssoProvider, SSOSite ssoSite, AuthToken authToken, HttpServletRequest request) {
        this.authToken = authToken;
        this.request = request;
        this.ssoProvider = ssoProvider;
        this.ssoSite = ssoSite;
    }

    /**
     * HttpServletRequest.
     */
    HttpServletRequest request;

    /**
     * SSOSite.
     */
    SSOSite ssoSite;

    /**
     * SSOProvider.
     */
    SSOProvider ssoProvider;

    /**
     * cookie 값을 체크하고 검증한다.
     * @throws AgentException 검증 오류시 발생
     */
    protected void validate() throws AgentException {

        // ## tfa 설정의 사용유무를 확인한다.
        if (!ssoProvider.getMfa().getEnable()) { return; }

        // ## tfa 쿠키을 사용할 때 확인 처리
        String cookie = "";
        try {
            // A lookup failure is rethrown as tfaNotExistCookie. A missing cookie becomes an empty
            // string, which then fails the comparison below.
            cookie = Utility.getCookieValue(request.getCookies(), ssoProvider.getMfa().getCookieName(), Utility.EMPTY_STRING);
        } catch (AgentException e) {
            throw new AgentException(AgentExceptionCode.tfaNotExistCookie);
        }

        // ## 설정 정보로 계산한 값과 쿠키 정보 일치여부를 확인한다.
        String computed = "";
        SSOCrypt ssoCrypt = SSOCrypt.getInstance();
        try {
            // The expected value is a SHA256 over the user id and a config value derived from the
            // session value. The cookie must have been issued from the same inputs.
            computed = ssoCrypt.encrypt(CryptEncType.SHA256, authToken.getUserID(), SSOCrypt.getInstance().getDefaultConfigValue(true, authToken.getSessionValue()));
        } catch (Exception e) {
            throw new AgentException(AgentExceptionCode.FailedToEncrypt);
        }

        // Any mismatch, including an empty cookie, raises tfaFailedValidate.
        if (!cookie.equals(computed)) {
            throw new AgentException(AgentExceptionCode.tfaFailedValidate);
        }
    }
}
