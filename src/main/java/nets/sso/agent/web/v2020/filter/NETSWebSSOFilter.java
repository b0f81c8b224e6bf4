/*
 * Servlet filter that runs an SSO logon check for each HTTP request and reports the result to the
 * application as SSO headers on a wrapped request. doFilter hides client-sent SSO headers, builds
 * the authcheck-package AuthCheck to resolve the provider and site for the host, and sets URL and
 * form-tag headers; excluded pages continue marked SSO-IS-EXCLUDE. Otherwise the checkLogon status
 * picks a handler: success adds user headers and continues, first access calls trySSO and stops,
 * failure either continues with error headers or redirects, and an unavailable provider redirects
 * to the provider login URL. Any other status, or a caught exception, continues the chain.
 */
package nets.sso.agent.web.v2020.filter;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.v2020.common.bindings.HTTP;
import nets.sso.agent.web.v2020.common.enums.AuthStatus;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.common.util.Encode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.v2020.filter.request.MutableHttpServletRequest;

public class NETSWebSSOFilter implements Filter {

    /**
     * Reads no filter configuration; all settings come from the site resolved per request.
     */
    public void init(FilterConfig filterConfig) {
    }

    public void doFilter(ServletRequest req, ServletResponse res,
            FilterChain chain) throws IOException, ServletException {

        HttpServletRequest request = (HttpServletRequest) req;
        // Every header below goes onto this wrapper, which is what the chain receives; the
        // original request is still used for the server name and the unavailable-provider
        // redirect.
        MutableHttpServletRequest mutableRequest = new MutableHttpServletRequest(request);
        HttpServletResponse response = (HttpServletResponse) res;
        // headers the client sent under the filter's names are hidden: only the filter sets them
        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames != null && headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            if (headerName.toUpperCase().startsWith("SSO-") || headerName.toUpperCase().startsWith("SSO_")) {
                mutableRequest.putHeader(headerName, null);
            }
        }

        //////////////////////////////////////////////////////////////
        // [1] 기본적인 세팅
        //////////////////////////////////////////////////////////////
        nets.sso.agent.web.v2020.authcheck.AuthCheck auth;
        // An AgentException here continues the chain marked unauthenticated with its error code;
        // any other exception continues with no auth headers at all, so isAuth reads false and the
        // error code reads empty.
        try {
            auth = new nets.sso.agent.web.v2020.authcheck.AuthCheck(mutableRequest, response);
            // Both provider and site must resolve, since every later step reads the site's URLs
            // and code.
            if (auth.getSsoProvider() == null) {
                throw new AgentException(AgentExceptionCode.MissingSSOSite, "Can't find configuration of SSO-PROVIDER. Check FQDN '" + request.getServerName() + "'.");
            }
            if (auth.getSsoSite() == null) {
                throw new AgentException(AgentExceptionCode.MissingSSOSite, "Can't find configuration of SSO-SITE. Check FQDN '" + request.getServerName() + "'.");
            }
            // 현재 주소를 알려줌
            mutableRequest.putHeader("SSO-URL-THIS", auth.getThisUrl());
            mutableRequest.putHeader("SSO-URL-DEFAULT", auth.getSsoSite().getUrl());
            // 인증 정보 태그 설정
            mutableRequest.putHeader("SSO-TAG-USERID", "userID");
            mutableRequest.putHeader("SSO-TAG-USERPW", "password");
            mutableRequest.putHeader("SSO-TAG-CREDTYPE", "credType");
            mutableRequest.putHeader("SSO-TAG-RETURNURL", "returnURL");
            mutableRequest.putHeader("SSO-TAG-SSOSITE", "ssosite");
            mutableRequest.putHeader("SSO_SITE_ID", auth.getSsoSite().getCode());
        } catch (AgentException e) {
            e.printStackTrace();
            mutableRequest.putHeader("SSO-IS-AUTH", "F");
            mutableRequest.putHeader("SSO-ERR-CODE", e.getExceptionCode().toString());
            chain.doFilter(mutableRequest, res);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            chain.doFilter(mutableRequest, res);
            return;
        }

        //////////////////////////////////////////////////////////////
        // [2] 제외 페이지 처리
        //////////////////////////////////////////////////////////////
        if (auth.getSsoSite().getAppConf().isExcludedFilter(mutableRequest)) {
            // Exclusion is checked before checkLogon, so excluded pages carry only the setup
            // headers and this flag.
            mutableRequest.putHeader("SSO-IS-EXCLUDE", "T");
            chain.doFilter(mutableRequest, res);
            return;
        }

        try {
            //////////////////////////////////////////////////////////////
            // [3] 인증 체크 시작
            //////////////////////////////////////////////////////////////
            AuthStatus status = auth.checkLogon();

            // Each branch returns; a status matching none of the four falls through to the final
            // chain call.
            if (status == AuthStatus.SSOSuccess) {
                ///////////////////////////////////////////////////////////
                // SSO 인증 성공
                ///////////////////////////////////////////////////////////
                doSsoSuccess(mutableRequest, auth);

                // 헤더 세팅 후 페이지 진행
                chain.doFilter(mutableRequest, response);

                return;
            } else if (status == AuthStatus.SSOFirstAccess) {
                ///////////////////////////////////////////////////////////
                // SSO 인증 처음 방문
                ///////////////////////////////////////////////////////////
                doSsoFirstAccess(mutableRequest, response, auth);
                // The chain is not called here, so the response is left to trySSO.
                return;
            } else if (status == AuthStatus.SSOFail) {
                ///////////////////////////////////////////////////////////
                // SSO 인증 실패
                ///////////////////////////////////////////////////////////
                boolean continueFilter = doSsoFail(mutableRequest, response, auth);
                // doSsoFail returns false when it has already sent a redirect, so the chain must
                // not run as well.
                if (continueFilter) {
                    chain.doFilter(mutableRequest, response);
                }
                return;
            } else if (status == AuthStatus.SSOUnAvailable) {
                ///////////////////////////////////////////////////////////
                // Provider Server 접속 불가
                ///////////////////////////////////////////////////////////
                HTTP.redirect(request, response, auth.getSsoSite().getProviderLoginUrl(request), null, auth.getSsoProvider().getAgentConf());
                return;
            }
        } catch (AgentException e) {
            // Exceptions from the handlers are printed and the request still continues below,
            // carrying whatever headers were set before the error.
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // necessary part without filter.
        chain.doFilter(mutableRequest, response);
    }

    /**
     * Marks the request authenticated and adds the user id, logoff URL, any duplicate-login
     * details and one header per user attribute.
     */
    private void doSsoSuccess(MutableHttpServletRequest request, nets.sso.agent.web.v2020.authcheck.AuthCheck auth)
            throws AgentException {
        request.putHeader("SSO-IS-AUTH", "T");
        request.putHeader("SSO-USER-ID", auth.getUserID());

        String logoffPage = auth.getSsoSite().getProviderLogoutUrl(request);
        request.putHeader("SSO-URL-LOGOFF", logoffPage);

        // 중복 로그인 정보
        if (StrUtil.isNotEmpty(auth.getDuplicationIP())) {
            request.putHeader("SSO-DUP-IP", auth.getDuplicationIP());
        }
        if (StrUtil.isNotEmpty(auth.getDuplicationTime())) {
            request.putHeader("SSO-DUP-TIME", auth.getDuplicationTime());
        }

        if (auth.getUserInfoCollection() != null) {
            for (String key : auth.getUserInfoCollection().keySet()) {
                // A key such as name becomes header SSO-ATTR-NAME; values are URL-encoded as UTF-8
                // so any character fits in a header value.
                request.putHeader("SSO-ATTR-" + key.toUpperCase(),
                        Encode.url(auth.getUserInfoCollection().get(key), "UTF-8"));
            }
        }
    }

    /**
     * Sets the unauthenticated headers and logon URL, then starts SSO with the returnURL query
     * parameter when present, else the current URL.
     */
    private void doSsoFirstAccess(MutableHttpServletRequest request, HttpServletResponse response,
            nets.sso.agent.web.v2020.authcheck.AuthCheck auth) throws AgentException {
        request.putHeader("SSO-IS-AUTH", "F");
        request.putHeader("SSO-ERR-CODE", String.valueOf(auth.getErrCode()));
        request.putHeader("SSO-URL-LOGON", auth.getSsoSite().getProviderLoginUrl(request)
                + "?" + "ssosite" + "=" + auth.getSsoSite().getCode());
        String returnUrl = request.getParameter("returnURL");
        if (StrUtil.isNullOrEmpty(returnUrl)) {
            returnUrl = auth.getThisUrl();
        }
        auth.trySSO(returnUrl);
    }

    /**
     * Returns true when the chain should continue with error headers, false when a redirect has
     * been sent.
     */
    private boolean doSsoFail(MutableHttpServletRequest request, HttpServletResponse response,
            nets.sso.agent.web.v2020.authcheck.AuthCheck auth) throws AgentException, URISyntaxException {
        // SSO 실패한 경우 접근 가능하도록 처리
        request.putHeader("SSO-IS-AUTH", "F");
        request.putHeader("SSO-ERR-CODE", String.valueOf(auth.getErrCode()));
        request.putHeader("SSO-URL-LOGON", auth.getSsoSite().getProviderLoginUrl(request)
                + "?" + "ssosite" + "=" + auth.getSsoSite().getCode());
        String returnUrl = request.getParameter("returnURL");
        if (StrUtil.isNullOrEmpty(returnUrl)) {
            returnUrl = auth.getThisUrl();
        }

        String url = request.getRequestURI().toString().trim();
        // With no question mark in the URI, path runs from its first slash to the end, for example
        // /app/login.jsp, which is then compared with the site's login endpoint.
        String path = url.substring(url.indexOf("/"), (!url.contains("?") ? url.length() : url.indexOf("?") - 1));

        // On the site's own login endpoint no redirect is sent; the errorCode, dupIp and dupTime
        // query parameters, the names the logout return address below uses, become headers and the
        // page is served.
        if (path.equalsIgnoreCase(auth.getSsoSite().getLoginEp())) {
            request.putHeader("SSO-ERR-CODE", request.getParameter("errorCode"));
            request.putHeader("SSO-DUP-IP", request.getParameter("dupIp"));
            request.putHeader("SSO-DUP-TIME", request.getParameter("dupTime"));
            return true;
        }

        // No error code means the user is simply not logged on, so the user goes to the site login
        // page with returnURL set to where to come back.
        if (auth.getErrCode() == AgentExceptionCode.NoException.getValue()) {
            Map<String, String> map = new LinkedHashMap<String, String>();
            map.put("returnURL", returnUrl);
            HTTP.redirect(request, response, auth.getSsoSite().getLoginUrl(), map, auth.getSsoProvider().getAgentConf());
            return false;
        } else {
            // With error logout enabled, the user is logged out at the provider, passing ssosite
            // and a returnURL that points at the login endpoint with the error details.
            if (auth.getSsoSite().getAppConf().getErrorLogoutYn()) {
                // 오류 발생 시 로그아웃 후 로그인 페이지로 이동
                String returnLogon = "";
                if (auth.getErrCode() == AgentExceptionCode.SessionDuplicationCheckedLastPriority.getValue()) {
                    // For login endpoint /login this yields
                    // /login?errorCode=<code>&dupIp=<ip>&dupTime=<time>, URL-encoded as a whole
                    // because it travels as a single parameter value.
                    returnLogon = auth.getSsoSite().getLoginEp()
                            + "?errorCode=" + auth.getErrCode()
                            + "&dupIp=" + auth.getDuplicationIP()
                            + "&dupTime=" + auth.getDuplicationTime();
                    returnLogon = Encode.url(returnLogon, "UTF-8");
                } else if (auth.getErrCode() != AgentExceptionCode.NoException.getValue()) {
                    returnLogon = auth.getSsoSite().getLoginEp()
                            + "?errorCode=" + auth.getErrCode();
                    returnLogon = Encode.url(returnLogon, "UTF-8");
                }
                Map<String, String> map = new LinkedHashMap<String, String>();
                map.put("ssosite", auth.getSsoSite().getCode());
                map.put("returnURL", returnLogon);
                HTTP.redirect(request, response, auth.getSsoSite().getProviderLogoutUrl(request),
                        map, auth.getSsoProvider().getAgentConf());
                return false;
            } else {
                // Without error logout, query values replace the headers only when non-empty, so
                // the code from checkLogon stays otherwise, and the page is served.
                if (StrUtil.isNotEmpty(request.getParameter("errorCode"))) {
                    request.putHeader("SSO-ERR-CODE", request.getParameter("errorCode"));
                }
                if (StrUtil.isNotEmpty(request.getParameter("dupIp"))) {
                    request.putHeader("SSO-DUP-IP", request.getParameter("dupIp"));
                }
                if (StrUtil.isNotEmpty(request.getParameter("dupTime"))) {
                    request.putHeader("SSO-DUP-TIME", request.getParameter("dupTime"));
                }
                return true;
            }
        }
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    public void destroy() {
    }
}
