package nets.sso.agent.v2020.authcheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.v2020.common.crypto.CryptEncType;
import nets.sso.agent.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.v2020.conf.SSOProvider;
import nets.sso.agent.v2020.conf.SSOSite;

/**
 * DNA를 발급하거나 검사하는 클래스.
 */
class DeviceDna {

    /**
     * dna 정보에 들어가는 기본 헤더 키 값을 설정한다.
     */
    private static List<String> dnaHeaders = new ArrayList<String>(Arrays.asList(new String[] {
        "User-Agent"
    }));

    /**
     * IE일 경우 분기 처리를 위해 문자열 체크를 한다.
     */
    private static String ieCompatible = "compatible";

    /**
     * dna 값을 구하여 쿠키에 세팅한다.
     *
     * @param authCheck
     * @throws AgentException
     */
    static void issue(AuthCheck authCheck) throws AgentException {

        // 환경 정보를 가져온다.
        SSOSite ssoSite = authCheck.getSsoSite();
        SSOProvider ssoProvider = authCheck.getSsoProvider();

        // dna 쿠키 이름을 설정한다.
        String cookieName = StrUtil.replaceAll(ssoSite.getDomainFqdn(), ".", "") + "DNA";

        // dna 쿠키 값을 구한다.
        String headerValue = getHeaderValue(authCheck.getRequest(), dnaHeaders);
        // The cookie layout depends on the User-Agent. A header containing "compatible" stores
        // only the digest of the word "compatible". Any other header stores "<header
        // digest>|<compatible digest>", so a later request whose header contains "compatible" can
        // still match the second half.
        String cookieValue;
        if (headerValue.contains(ieCompatible)) {
            cookieValue = digest(ieCompatible, authCheck.getSessionValue());
        } else {
            cookieValue = digest(headerValue, authCheck.getSessionValue()) + "|" + digest(ieCompatible, authCheck.getSessionValue());
        }

        // 쿠키를 세팅한다.
        WebUtil.setCookie(ssoProvider.getAgentConf().getScheme(authCheck.getRequest()), authCheck.getResponse(), cookieName, cookieValue, "/",
            ssoSite.getDomainFqdn(), true, false);
    }

    /**
     * dna 쿠키 값을 비교한다.
     *
     * @param request HttpservletRequest
     * @param domainFqdn Domain FQDN
     * @param sessionId session id
     * @throws AgentException
     */
    static void verify(HttpServletRequest request, String domainFqdn, String sessionId) throws AgentException {

        // dna 쿠키를 가져온다.
        String cookieName = StrUtil.replaceAll(domainFqdn, ".", "") + "DNA";
        // The name must be built the same way as in issue, e.g. "a.b.c" becomes "abcDNA". A
        // missing or empty cookie fails before any digest is computed.
        String cookieValue = WebUtil.getCookieValue(request.getCookies(), cookieName, "");
        if (StrUtil.isNullOrEmpty(cookieValue)) {
            throw new AgentException(AgentExceptionCode.InvalidDeviceDNA);
        }

        // 가져온 쿠키값과 비교할 dna 값을을 설정한다.
        String headerValue = getHeaderValue(request, dnaHeaders);
        String digestValue = "";
        // A "compatible" request checks only the part after the first "|". A cookie without "|" is
        // compared whole.
        if (headerValue.contains(ieCompatible)) {
            digestValue = digest(ieCompatible, sessionId);
            if (cookieValue.contains("|")) {
                cookieValue = cookieValue.substring(cookieValue.indexOf("|") + 1);
            }
        } else if (cookieValue.contains("|")) { // IE에서 아닌데 IE값이 들어가 있을 때
            // A non-compatible request with a two-part cookie checks only the first part, against
            // the full header digest.
            cookieValue = cookieValue.substring(0, cookieValue.indexOf("|"));
            digestValue = digest(headerValue, sessionId);
        } else { // IE가 아닌데 dna쿠키에 IE값만 있을때
            digestValue = digest(headerValue, sessionId); // 브라우저 값과 비교한다 (IE값만으로는 통과하지 않는다).
        }

        // dna값을 비교한다.
        if (!cookieValue.equals(digestValue)) {
            // A mismatch throws the same code as a missing cookie.
            throw new AgentException(AgentExceptionCode.InvalidDeviceDNA);
        }
    }

    /**
     * 암호화 객체를 이용하여 입력 값을 암호화한 값을 되돌린다.
     *
     * @param headerValue 헤더에서 가져온 값
     * @param sessionId session id
     * @return 암호화한 값
     * @throws AgentException 암호화 에러시 오류가 발생할 수 있다.
     */
    private static String digest(String headerValue, String sessionId) throws AgentException {
        // Both issue and verify go through here. Changing the arguments or the charset makes every
        // DNA cookie already issued fail verification.
        return SSOCrypt.getInstance().encrypt(CryptEncType.SHA256, sessionId, headerValue, "UTF-8");
    }

    /**
     * dna값을 구하기 위해 Header 값들을 가져와서 하나의 문자열로 되돌린다. ::으로 독립적으로 orderling한다.
     *
     * @param request HttpservletRequest
     * @param headerList Header Value Name List
     * @return 모든 Header Value값을 :: 구분자로 붙인 문자열
     */
    private static String getHeaderValue(HttpServletRequest request, List<String> headerList) {

        // 헤더에 있는 값을 모아 문자열로 만든다.
        String headerValue = "";
        for (String name : headerList) {
            // With only "User-Agent" in the list the result is "<value>::". An absent header gives
            // null and so "null::". Adding headers or reordering them changes every digest.
            headerValue += request.getHeader(name) + "::"; // 헤더 값들의 구분자는 :: 이다.
        }
        return headerValue;
    }
}
