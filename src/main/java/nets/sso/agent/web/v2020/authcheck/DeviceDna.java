/*
 * Ties a browser to an SSO session through a cookie named after the token config plus "DNA".
 * issueDna stores SHA256 digests built from the session id and the User-Agent header. verifyDna
 * recomputes them from a later request and throws InvalidDeviceDNA when they differ, and disuseDna
 * deletes the cookie with the same path, domain and flags. All three derive the cookie name the
 * same way, so they must share one token config name.
 */
package nets.sso.agent.web.v2020.authcheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.v2020.common.crypto.CryptEncType;
import nets.sso.agent.web.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.web.v2020.conf.SSOSite;
import nets.sso.agent.web.v2020.conf.TokenConf;

class DeviceDna {

    /**
     * Headers whose values feed the digest, in order; changing this list changes every digest, so
     * cookies issued earlier stop verifying.
     */
    private static List<String> dnaHeaders = new ArrayList<>(Arrays.asList("User-Agent"));
    private static String ieCompatible = "compatible";

    static void issueDna(HttpServletRequest request, HttpServletResponse response, SSOSite ssoSite,
                         String sessionId) throws AgentException {

        TokenConf tokenConf = ssoSite.getTokenConfig();

        String cookieName = tokenConf.getName() + "DNA";
        String cookieValue;
        String headerValue = getHeaderValue(request, dnaHeaders);

        // A header containing "compatible" gets one digest of that constant, independent of the
        // rest of the header. Any other header gets "headerDigest|compatibleDigest", keeping a
        // second half that still verifies if a later request carries the marker.
        if (headerValue.contains(ieCompatible)) {
            cookieValue = digest(ieCompatible, sessionId);
        } else {
            cookieValue = digest(headerValue, sessionId) + "|" + digest(ieCompatible, sessionId);
        }

        WebUtil.setCookie(response, cookieName, cookieValue, "/", ssoSite.getFqdn(),
                tokenConf.getHttpOnly(), tokenConf.getSecure());
    }

    static void disuseDna(HttpServletResponse response, SSOSite ssoSite) throws AgentException {

        TokenConf tokenConf = ssoSite.getTokenConfig();

        String cookieName = tokenConf.getName() + "DNA";
        WebUtil.deleteCookie(response, cookieName, "/", ssoSite.getFqdn(),
                tokenConf.getHttpOnly(), tokenConf.getSecure());
    }

    static void verifyDna(HttpServletRequest request, TokenConf tokenConf, String sessionId) throws AgentException {

        String cookieName = tokenConf.getName() + "DNA";
        String cookieValue = WebUtil.getCookieValue(request.getCookies(), cookieName, "");

        if (StrUtil.isNullOrEmpty(cookieValue)) {
            throw new AgentException(AgentExceptionCode.InvalidDeviceDNA);
        }

        String headerValue = getHeaderValue(request, dnaHeaders);
        String digestValue = "";

        // Picks the cookie half matching how this request would have been issued. With the marker,
        // the part after "|" (or the whole value) is compared with the constant's digest; without
        // it, the part before "|" is compared with the header's digest.
        if (headerValue.contains(ieCompatible)) {
            digestValue = digest(ieCompatible, sessionId);
            if (cookieValue.contains("|")) {
                cookieValue = cookieValue.substring(cookieValue.indexOf("|") + 1);
            }
        } else {
            if (cookieValue.contains("|")) {
                cookieValue = cookieValue.substring(0, cookieValue.indexOf("|"));
                digestValue = digest(headerValue, sessionId);
            } else {
                digestValue = digest(headerValue, sessionId);
            }
        }
        if (!cookieValue.equals(digestValue)) {
            throw new AgentException(AgentExceptionCode.InvalidDeviceDNA);
        }
    }

    private static String digest(String headerValue, String sessionId) throws AgentException {
        return SSOCrypt.getInstance().encrypt(CryptEncType.SHA256, sessionId, headerValue, "UTF-8");
    }

    /**
     * Appends each header value plus "::", so "Mozilla/5.0" becomes "Mozilla/5.0::"; a missing
     * header becomes "null::" through string concatenation.
     */
    private static String getHeaderValue(HttpServletRequest request, List<String> headerList) {
        String headerValue = "";
        for (String name : headerList) {
            headerValue += request.getHeader(name) + "::";
        }
        return headerValue;
    }
}
