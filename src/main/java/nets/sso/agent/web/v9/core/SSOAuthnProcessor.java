/*
 * Carries out the agent side of SSO authentication for one servlet request, working through an
 * AuthnService controller that holds the request, the response and the app and provider settings.
 * It finishes a login from the auth server's reply, records and clears a not-authenticated state,
 * logs out across a chain of sites, and decides on first access whether to fail at once or go to
 * the SSO server. State between requests lives in browser cookies: the token cookie, the attribute
 * cookie, an optional MFA cookie, and two markers named from the token cookie name plus "AUTHCHK"
 * (not-authenticated flag or time) and "AUTHERR" (last error code). The public entry points read
 * request parameters and set or delete cookies. They then return early for SPA calls or move the
 * browser, mostly by writing an auto-submitting HTTP form.
 */
package nets.sso.agent.web.v9.core;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.common.SSOLogger;
import nets.sso.agent.web.common.binding.HTTPForm;
import nets.sso.agent.web.common.binding.MoveUrl;
import nets.sso.agent.web.common.binding.Url;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;
import nets.sso.agent.web.common.util.ConvertUtil;
import nets.sso.agent.web.common.util.DateUtil;
import nets.sso.agent.web.common.util.Encode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.web.v9.SSOUser;

/**
 * 사용자 인증을 수행하는 담당클래스
 */
public class SSOAuthnProcessor {
    /**
     * Deletes the session's cookies using the token cookie's path, domain, HttpOnly and Secure
     * settings for each one. The device DNA is dropped only when both the provider and the agent
     * enable it. The MFA cookie is deleted only when MFA is enabled. logout calls this after
     * running any logout handler.
     */
    static void removeCookies(AuthnService mainController) {
        HttpServletResponse response = mainController.getResponse();
        SSOApp ssoApp = mainController.getSsoApp();
        SSOProvider ssoProvider = ssoApp.getSsoProvider();
        String path = mainController.getCookiePath();
        String domain = mainController.getCookieDomain();

        SSOToken ssoToken = ssoApp.getSsoToken();
        boolean httpOnly = ssoToken.getHttpOnly();
        boolean secure = ssoToken.getSecure();

        String ssoCookieName = ssoToken.getName();

        WebUtil.deleteCookie(response, ssoCookieName, path, domain, httpOnly, secure);
        WebUtil.deleteCookie(response, ssoApp.getSsoAttr().getName(), path, domain, httpOnly, secure);
        // The AUTHERR and AUTHCHK names are built by suffixing the token cookie name, so they must
        // match the names used by setNotAuthn, doFirst and doFail.
        WebUtil.deleteCookie(response, ssoCookieName + "AUTHERR", path, domain, httpOnly, secure);
        WebUtil.deleteCookie(response, ssoCookieName + "AUTHCHK", path, domain, httpOnly, secure);
        if (ssoProvider.getDeviceDnaYn() && ssoProvider.getSsoAgent().getDeviceDnaYn()) {
            SSODna.disuse(response, ssoApp);
        }
        if (ssoProvider.getSsoMFA().getEnable()) {
            WebUtil.deleteCookie(response, ssoProvider.getSsoMFA().getCookieName(), path, domain, httpOnly, secure);
        }
    }

    // 인증서버의 응답(artifactID 또는 ssoResponse)으로 로그인을 처리한다.
    public static SSOUser login(AuthnService mainController) throws SSOException {
        // 로컬 설정 변경 확인용 파라미터
        checkNewPolicy(mainController);

        SSOApp ssoApp = mainController.getSsoApp();
        SSOProvider ssoProvider = ssoApp.getSsoProvider();

        // The returnURL and request checks run before any exchange with the auth server and before
        // any cookie is written.
        String returnURL = mainController.getRequestValue("returnURL", "");
        mainController.checkReturnURL(returnURL);
        mainController.checkNr();
        mainController.isXSSVulnerable();

        ConnReceiveResponse recv = null;
        // In ArtifactResolve mode, the artifactID is sent back to the server through ConnProxy to
        // fetch the result. Otherwise the full reply arrives in the ssoResponse parameter and is
        // parsed locally. A missing value in either mode is logged with all request parameters and
        // raises its own exception code.
        if (ssoApp.getAuthnType() == AuthnType.ArtifactResolve) {
            String artifactID = mainController.getRequestValue("artifactID", "");
            if (StrUtil.isNullOrEmpty(artifactID)) {
                SSOLogger.log(SSOLogger.LogLevel.ERROR, "Missing artifact-id. Params:" + WebUtil.getParameters(mainController.getRequest()),
                        mainController.getRequest());
                throw new SSOException(SSOExceptionCode.LogonMissingArtifactID);
            }

            recv = ssoProvider.getConnProxy().login(mainController, artifactID);
        } else {
            String ssoResponse = mainController.getRequestValue("ssoResponse", "");
            if (StrUtil.isNullOrEmpty(ssoResponse)) {
                SSOLogger.log(SSOLogger.LogLevel.ERROR, "Missing ssoResponse. Params:" + WebUtil.getParameters(mainController.getRequest()),
                        mainController.getRequest());
                throw new SSOException(SSOExceptionCode.LogonMissingSSOResponse);
            }
            recv = ssoProvider.getConnProxy().parseReceiveResponse(ssoResponse);
        }

        // Only a status of "false" (any case) counts as failure; any other value goes to the
        // success path. A non-numeric errorCode falls back to NOT_DEFINED, and the server's
        // errorMessage is kept in the exception.
        if (recv.getData("status").equalsIgnoreCase("false")) {
            int errorCode = ConvertUtil.parseInt(recv.getData("errorCode"), SSOExceptionCode.NOT_DEFINED.getValue());
            throw new SSOException(new SSOExceptionCode(errorCode), recv.getData("errorMessage"));

        } else {
            SSOUser user = loginSuccess(mainController, recv);

            // handleLogin runs after the cookies and the stored token are in place. Each early
            // return below hands the user back without writing any further response body.
            mainController.handleLogin(user);

            // SPA 호출이면 이동 없이 사용자를 반환한다.
            if (mainController.isSPA()) {
                return user;
            }

            // 응답이 이미 커밋된 경우 더 이상 처리하지 않는다.
            if (mainController.getResponse().isCommitted()) {
                return user;
            }

            if (mainController.getLoginUI()) {
                return user;
            }

            // With failMove set, a GET form aimed at returnURL is written to the response.
            if (mainController.getFailMove()) {
                HTTPForm httpForm = new HTTPForm(mainController);
                httpForm.setActionURL(returnURL);
                httpForm.setMethod("GET");

                httpForm.write(mainController.getRequest(), mainController.getResponse());
            }
            return user;
        }
    }

    /**
     * Reloads the policy only when policyVersion is numeric and greater than the provider's
     * current version. For example, with current version 4, "5" triggers a reload, while "4" or
     * "abc" (parsed as -1) does nothing. Nothing is returned, so callers keep using the controller
     * they already hold.
     */
    private static void checkNewPolicy(AuthnService mainController) throws SSOException {
        String policyVersion = mainController.getRequestValue("policyVersion", "");
        if (StrUtil.isNotEmpty(policyVersion)) {
            if (ConvertUtil.parseInt(policyVersion, -1) > mainController.getSsoApp().getSsoProvider().getPolicyVer()) {
                // 정책 파일 다시 읽기
                SSOConf.reload(policyVersion, mainController.getSsoApp().getFqdn());

                // SSOProvider객체가 리로드 되었으므로 컨트롤러도 갱신 받은 정보로 갱신해줘야한다.
                mainController = new AuthnService(mainController.getRequest(), mainController.getResponse());
            }
        }
    }

    // Header의 값으로 로그인 처리
    static SSOUser loginTokenHeader(AuthnService mainController, String deviceCookie) throws SSOException {
        // Logs in from the device cookie through a header exchange with the server. Unlike login,
        // it needs status to equal "true" exactly (ignoring case); anything else fails, and a
        // non-numeric errorCode becomes 0.
        SSOApp ssoApp = mainController.getSsoApp();
        SSOProvider ssoProvider = ssoApp.getSsoProvider();

        ConnProxy connProxy = ssoProvider.getConnProxy();
        ConnReceiveResponse recv = connProxy.loginDeviceHeader(mainController, deviceCookie);

        if (recv.getData("status").equalsIgnoreCase("true")) {
            return loginSuccess(mainController, recv);

        } else {
            int errorCode = ConvertUtil.parseInt(recv.getData("errorCode"), 0);

            throw new SSOException(new SSOExceptionCode(errorCode));
        }
    }

    /**
     * Shared by both login paths once the server reports success. It writes the token and
     * attribute cookies, builds the SSOUser from the token, merges extra attributes into it,
     * issues the device DNA, clears the AUTHCHK marker, and records the token and SSO_SUCCESS on
     * the controller.
     */
    private static SSOUser loginSuccess(AuthnService mainController, ConnReceiveResponse recv) throws SSOException {
        // local 변수
        SSOApp ssoApp = mainController.getSsoApp();
        SSOProvider ssoProvider = ssoApp.getSsoProvider();
        SSOToken ssoToken = ssoApp.getSsoToken();
        SSOAttr ssoAttr = ssoApp.getSsoAttr();

        // 인증서버로 부터 받은 값(authToken, attribute, tfaCookie)
        String authToken = recv.getData("authToken");
        String attribute = recv.getData("attribute");
        String tfaCookie = recv.getData("tfaCookie");

        // 받은 값을 쿠키로 설정
        WebUtil.setCookie(mainController.getResponse(), ssoToken.getName(), authToken,
                mainController.getCookiePath(), mainController.getCookieDomain(),
                ssoToken.getHttpOnly(), ssoToken.getSecure());
        WebUtil.setCookie(mainController.getResponse(), ssoAttr.getName(), attribute,
                mainController.getCookiePath(), mainController.getCookieDomain(),
                ssoAttr.getHttpOnly(), ssoAttr.getSecure());
        // The MFA cookie is written only when MFA is enabled and the server actually sent a
        // tfaCookie value. It takes the token cookie's HttpOnly and Secure flags.
        if (ssoProvider.getSsoMFA().getEnable() && StrUtil.isNotEmpty(tfaCookie)) {
            WebUtil.setCookie(mainController.getResponse(), ssoProvider.getSsoMFA().getCookieName(), tfaCookie,
                    mainController.getCookiePath(), mainController.getCookieDomain(), ssoToken.getHttpOnly(),
                    ssoToken.getSecure());
        }

        // 토큰 값을 SSOUser 객체로 변환
        SSOUser user = ssoToken.initToken(mainController, authToken);

        // 추가적으로 사용할 Attribute 값을 Map에 설정되어지고
        // 그 값은 SSOUser 객체에 설정되어 진다.
        Map<String, String> attrMap = ssoAttr.getUserAttrs(mainController.getSessionID(), attribute);
        // The postIt pairs are split by StrUtil.toMap using "," and "=". putAll lets them override
        // same-named attributes, so a postIt of "dept=HR" replaces a dept value taken from the
        // attribute cookie.
        if (recv.getData("postIt") != null) {
            attrMap.putAll(StrUtil.toMap(recv.getData("postIt"), ",", "="));
        }

        user = new SSOUser(user, attrMap);

        // SSO DNA 발급
        SSODna.issue(mainController);

        // AUTHCHK 쿠키 삭제
        WebUtil.deleteCookie(mainController.getResponse(), ssoToken.getName() + "AUTHCHK",
                mainController.getCookiePath(), mainController.getCookieDomain(), ssoApp.getSsoToken().getHttpOnly(),
                ssoApp.getSsoToken().getSecure());

        // Store
        mainController.setToken(authToken);
        mainController.setLastStatus(AuthnStatus.SSO_SUCCESS);

        return user;
    }

    /**
     * Entry point for the not-authenticated reply. It runs the same policy and request checks as
     * login, then passes errorCode, errorMessage and returnURL to the private overload.
     */
    public static void setNotAuthn(AuthnService mainController) throws SSOException {
        // 로컬 설정 변경 확인용 파라미터
        checkNewPolicy(mainController);

        SSOApp ssoApp = mainController.getSsoApp();

        String returnURL = mainController.getRequestValue("returnURL", "");
        mainController.checkReturnURL(returnURL);
        mainController.checkNr();
        mainController.isXSSVulnerable();

        String errorCode = mainController.getRequestValue("errorCode", "");
        String errorMsg = mainController.getRequestValue("errorMessage", "");

        setNotAuthn(mainController, errorCode, errorMsg, returnURL);
    }

    private static void setNotAuthn(AuthnService mainController, String errorCode, String errorMsg, String returnURL)
        throws SSOException {

        SSOApp ssoApp = mainController.getSsoApp();
        SSOProvider ssoProvider = ssoApp.getSsoProvider();

        // errorCode must parse as an int. Integer.MIN_VALUE is the failure sentinel, so an empty
        // value, text, or the literal "-2147483648" are all rejected. The offending value is
        // URL-encoded before it goes into the message.
        if (ConvertUtil.parseInt(errorCode, Integer.MIN_VALUE) == Integer.MIN_VALUE) {
            throw new SSOException(SSOExceptionCode.InvalidParam,
                    "The error-code ('" + Encode.url(errorCode, "UTF-8") + "') is not valid.");
        }

        SSOToken ssoToken = ssoApp.getSsoToken();

        // In flag mode (naYn), AUTHCHK holds "F", and doFirst treats any non-empty value as a
        // failure. Otherwise it holds the UTC time naSec seconds ahead, formatted yyyyMMddHHmmss,
        // which doFirst compares against the current time.
        if (ssoProvider.getNaYn()) {
            WebUtil.setCookie(mainController.getResponse(), ssoToken.getName() + "AUTHCHK", "F",
                    mainController.getCookiePath(), mainController.getCookieDomain(), ssoToken.getHttpOnly(),
                    ssoToken.getSecure());
        } else {
            Date now = DateUtil.getUtcNow();
            Date nextTime = DateUtil.dateAdd(now, Calendar.SECOND, ssoProvider.getNaSec());
            WebUtil.setCookie(mainController.getResponse(), ssoToken.getName() + "AUTHCHK", DateUtil.format("yyyyMMddHHmmss", nextTime),
                    mainController.getCookiePath(), mainController.getCookieDomain(), ssoToken.getHttpOnly(),
                    ssoToken.getSecure());
        }
        // The raw error code is kept in AUTHERR so that doFail can raise it once on a later
        // request.
        WebUtil.setCookie(mainController.getResponse(), ssoToken.getName() + "AUTHERR", errorCode,
                mainController.getCookiePath(), mainController.getCookieDomain(), ssoToken.getHttpOnly(),
                ssoToken.getSecure());

        // - spa 호출일 때
        if (mainController.isSPA()) {
            return;
        }

        HTTPForm httpForm = new HTTPForm(mainController);

        // 로그인 페이지가 설정되어 있으면 로그인 페이지로, 없으면 returnURL로 이동한다.
        String targetUrl = StrUtil.isNotEmpty(ssoApp.getLoginUrl(mainController.getRequest()))
                ? WebUtil.addQueryParam(ssoApp.getLoginUrl(mainController.getRequest()), "returnURL", returnURL)
                : returnURL;

        httpForm.setActionURL(targetUrl);
        httpForm.setMethod("GET");
        // The onload script submits the written form, so the browser moves on without any user
        // action.
        httpForm.addOnLoadScript("document.forms.form.submit();");

        httpForm.write(mainController.getRequest(), mainController.getResponse());
    }

    /**
     * Removes the AUTHCHK and AUTHERR markers, then walks the chain of sites encoded in the Urls
     * parameter. With no chain, it redirects to returnURL.
     */
    public static void clearNotAuthn(AuthnService mainController) throws SSOException {
        checkNewPolicy(mainController);

        SSOApp ssoApp = mainController.getSsoApp();

        String returnURL = mainController.getRequestValue("returnURL", "");
        mainController.checkReturnURL(returnURL);
        mainController.checkNr();
        mainController.isXSSVulnerable();

        WebUtil.deleteCookie(mainController.getResponse(), ssoApp.getSsoToken().getName() + "AUTHCHK",
                mainController.getCookiePath(), mainController.getCookieDomain(),
                ssoApp.getSsoToken().getHttpOnly(), ssoApp.getSsoToken().getSecure());
        WebUtil.deleteCookie(mainController.getResponse(), ssoApp.getSsoToken().getName() + "AUTHERR",
                mainController.getCookiePath(), mainController.getCookieDomain(),
                ssoApp.getSsoToken().getHttpOnly(), ssoApp.getSsoToken().getSecure());

        if (mainController.isSPA()) {
            return;
        }

        String urlEncoded = mainController.getRequestValue("Urls", "");
        if (StrUtil.isNullOrEmpty(urlEncoded)) {
            mainController.redirect(returnURL);
            return;
        }

        // The NA_CLEAR entry is taken from the chain, its URL is checked like a returnURL, and the
        // entry is removed. The shorter chain is then posted on, so each site clears its own
        // markers and forwards the rest until the chain is empty.
        MoveUrl moveUrl = new MoveUrl(urlEncoded);
        Url action = moveUrl.getUrl(Url.UrlType.NA_CLEAR);
        mainController.checkReturnURL(action.getUrl());
        moveUrl.remove(action);

        HTTPForm httpForm = new HTTPForm(mainController);

        httpForm.setActionURL(action.getUrl());
        httpForm.setMethod(action.getMethod());

        httpForm.addHiddenControl("ssosite", action.getSsoAppCode());
        httpForm.addHiddenControl("returnURL", returnURL);
        httpForm.addHiddenControl("Urls", moveUrl.toString());
        httpForm.addHiddenControl("op", "NC");
        httpForm.addHiddenControl("mode", "clear");

        httpForm.addOnLoadScript("document.forms.form.submit();");

        httpForm.write(mainController.getRequest(), mainController.getResponse());
    }

    /**
     * Builds the onward form from the current request. Every parameter except Urls and ssosite is
     * copied as a hidden field. "mode" is dropped only when the chain is now empty and the target
     * is not an NA_CLEAR entry. The target's app code and the remaining chain are then added.
     */
    private static void setAuthnData(HttpServletRequest request, MoveUrl moveUrl, Url url,
            HTTPForm httpForm) throws SSOException {
        httpForm.setActionURL(url.getUrl());
        Enumeration<String> en = request.getParameterNames();

        while (en.hasMoreElements()) {
            String name = en.nextElement();
            if (!name.equals("Urls") && !name.equals("ssosite")) {
                if (!moveUrl.getUrlList().isEmpty() || !name.equalsIgnoreCase("mode")
                        || url.getUrlType().equals(Url.UrlType.NA_CLEAR)) {
                    httpForm.addHiddenControl(name, request.getParameter(name));
                }
            }
        }
        httpForm.addHiddenControl("ssosite", url.getSsoAppCode());
        httpForm.addHiddenControl("Urls", moveUrl.toString());
    }

    /**
     * Logs out this site, then forwards the logout through the Urls chain in the same way that
     * clearNotAuthn forwards the clear step.
     */
    public static void logout(AuthnService mainController) throws SSOException {
        String returnURL = mainController.getRequestValue("returnURL", "");
        String urlEncoded = mainController.getRequestValue("Urls", "");

        SSOLogger.log(SSOLogger.LogLevel.DEBUG, "(logoff) returnURL:" + returnURL, mainController.getRequest());
        SSOLogger.log(SSOLogger.LogLevel.DEBUG, "(logoff) Urls:" + urlEncoded, mainController.getRequest());

        SSOToken token = mainController.getSsoApp().getSsoToken();

        // 세션 있는지 확인한다.
        String tokenCookie = mainController.getCookie(token.getName(), "");
        // With no token cookie there is nothing to remove here, so the request goes to logoutAgain
        // instead of running the handler.
        if (StrUtil.isNullOrEmpty(tokenCookie)) {
            // 세션이 없으면 로그아웃을 재시도한다.
            mainController.checkReturnURL(returnURL);
            logoutAgain(mainController, returnURL, urlEncoded);
            return;
        } else {
            // 1. 로그아웃 핸들러가 있으면 핸들러를 실행시킨다
            if (mainController.existLogoutHandler()) {
                // The logout handler receives a user rebuilt from the token cookie before the
                // cookies are deleted.
                SSOUser user = token.initToken(mainController, tokenCookie);
                mainController.handleLogout(user);
            }
            removeCookies(mainController);
        }

        mainController.checkReturnURL(returnURL);
        mainController.checkNr();
        mainController.isXSSVulnerable();

        // With no chain left, the browser is sent by GET to returnURL.
        if (StrUtil.isNullOrEmpty(urlEncoded)) {
            HTTPForm httpForm = new HTTPForm(mainController);
            httpForm.setActionURL(returnURL);
            httpForm.setMethod("GET");
            httpForm.addOnLoadScript("document.forms.form.submit();");
            httpForm.write(mainController.getRequest(), mainController.getResponse());
            return;
        }

        // Takes the LOGOUT entry, checks its URL and removes it from the chain. It then posts op
        // LOGOUT with the remaining chain to that site.
        MoveUrl moveUrl = new MoveUrl(urlEncoded);
        Url action = moveUrl.getUrl(Url.UrlType.LOGOUT);
        mainController.checkReturnURL(action.getUrl());
        moveUrl.remove(action);

        HTTPForm httpForm = new HTTPForm(mainController);

        httpForm.setActionURL(action.getUrl());
        httpForm.setMethod(action.getMethod());

        httpForm.addHiddenControl("ssosite", action.getSsoAppCode());
        httpForm.addHiddenControl("returnURL", returnURL);
        httpForm.addHiddenControl("Urls", moveUrl.toString());
        httpForm.addHiddenControl("op", AuthnOperation.LOGOUT.getValue());

        httpForm.addOnLoadScript("document.forms.form.submit();");

        httpForm.write(mainController.getRequest(), mainController.getResponse());
    }

    /**
     * Handles a logout request that arrives without a session. On the first pass (no retryYN), it
     * posts the same logout back to the current URL with the original method and retryYN=T. On the
     * second pass, retryYN is present, so it goes to returnURL; this caps the retries at one.
     */
    private static void logoutAgain(AuthnService mainController, String returnURL, String urlEncoded) {
        HTTPForm httpForm = new HTTPForm(mainController);

        // 로그아웃 재시도 여부(retryYN)는 Request 로 들어온다.
        // 값이 없으면 현재 url로 로그아웃을 재시도하고, 있으면 returnURL로 이동한다.
        boolean retry = StrUtil.isNullOrEmpty(mainController.getRequestValue("retryYN", ""));

        if (retry) {
            httpForm.setActionURL(mainController.getUrl().getThisUrl()); // 현재 url로 다시.
            httpForm.setMethod(mainController.getRequest().getMethod().toUpperCase());
            httpForm.addHiddenControl("ssosite", mainController.getSsoApp().getCode());
            httpForm.addHiddenControl("returnURL", returnURL);
            httpForm.addHiddenControl("Urls", urlEncoded);
            httpForm.addHiddenControl("op", AuthnOperation.LOGOUT.getValue());
            httpForm.addHiddenControl("retryYN", "T");
        } else {
            httpForm.setActionURL(returnURL);
            httpForm.setMethod("GET");
        }

        httpForm.addOnLoadScript("document.forms.form.submit();");

        httpForm.write(mainController.getRequest(), mainController.getResponse());
    }

    // - AUTHCHK 쿠키를 확인하여 최근 인증 실패가 있으면 실패 처리한다.
    // - 그렇지 않으면 SSO 인증을 위해 인증서버로 이동한다.
    public static void doFirst(AuthnService mainController) throws SSOException {
        // If the SSO server for this provider's FQDN is not live, an exception is thrown before
        // any cookie is read.
        if (SSOLive.getInstance().isLive(mainController.getSsoApp().getSsoProvider().getFqdn()) == false) {
            throw new SSOException(SSOExceptionCode.SSO_UNAVAILABLE);
        }

        SSOApp ssoApp = mainController.getSsoApp();
        SSOProvider ssoProvider = ssoApp.getSsoProvider();

        // AUTHCHK 쿠키 값
        String naCookie = mainController.getCookie(ssoApp.getSsoToken().getName() + "AUTHCHK", "");
        // In flag mode, any non-empty AUTHCHK fails the request at once.
        if (ssoProvider.getNaYn() && StrUtil.isNotEmpty(naCookie)) {
            doFail(mainController); // 사용자에게는 로그인 할 수 없음 알림.
            return;
        } else if (!ssoProvider.getNaYn() && StrUtil.isNotEmpty(naCookie)) {
            // AUTHCHK 쿠키에 저장된 시각이 NA 유지 시간 안이면 실패 처리한다.
            try {
                // In time mode, the stored time is about naSec ahead of when it was set. The check
                // |stored - now| <= naSec therefore holds for roughly twice naSec. For example,
                // with naSec 300 and the cookie set at T, a request at T+100 gives 200 and fails,
                // while one at T+650 gives 350 and passes.
                Date authChkDate = DateUtil.parse("yyyyMMddHHmmss", naCookie);
                double naSec = DateUtil.getDateDiff(authChkDate, DateUtil.getUtcNow(), Calendar.SECOND);

                if (Math.abs(naSec) <= ssoProvider.getNaSec()) {
                    doFail(mainController); // 사용자에게는 로그인 할 수 없음 알림.
                    return;
                }
            } catch (ParseException ex) { // AUTHCHK에 넣은 시간 정보값이 형식에 맞지않는 경우
            }
            // Reached when the time is outside the window or the value did not parse. The stale
            // AUTHCHK is deleted and normal SSO proceeds.
            WebUtil.deleteCookie(mainController.getResponse(), ssoApp.getSsoToken().getName() + "AUTHCHK",
                    mainController.getCookiePath(), mainController.getCookieDomain(),
                    ssoApp.getSsoToken().getHttpOnly(), ssoApp.getSsoToken().getSecure());
        }

        // SSO_FIRST is recorded even for SPA and Ajax calls. Only other requests are moved to the
        // SSO server.
        mainController.setLastStatus(AuthnStatus.SSO_FIRST);

        // SPA, Ajax 요청이 아닌 경우 SSO로 이동
        if (!mainController.isSPA() && !mainController.isAjax()) {
            mainController.moveSSO();
        }
    }

    // 인증 실패를 처리하고 로그인 페이지로 이동한다.
    static void doFail(AuthnService mainController) throws SSOException {
        SSOApp ssoApp = mainController.getSsoApp();

        // AUTHERR 쿠키가 있으면 삭제하고, 오류 코드가 있으면 예외를 던진다.
        String errCookieValue = mainController.getCookie(ssoApp.getSsoToken().getName() + "AUTHERR", "");
        // AUTHERR is used only once: it is deleted first, then any code other than NO_EXCEPTION is
        // thrown. A non-numeric value becomes 0 before that comparison.
        if (StrUtil.isNotEmpty(errCookieValue)) {
            WebUtil.deleteCookie(mainController.getResponse(), ssoApp.getSsoToken().getName() + "AUTHERR",
                    mainController.getCookiePath(), mainController.getCookieDomain(),
                    ssoApp.getSsoToken().getHttpOnly(), ssoApp.getSsoToken().getSecure());
            int errCode = ConvertUtil.parseInt(errCookieValue, 0);
            if (errCode != SSOExceptionCode.NO_EXCEPTION.getValue()) {
                throw new SSOException(new SSOExceptionCode(errCode));
            }
        }

        mainController.setLastStatus(AuthnStatus.SSO_NOT_AUTHN);

        // SPA, Ajax 요청이 아닌 경우 로그인 UI로 이동
        if (!mainController.isSPA() && !mainController.isAjax()) {
            // In time mode, if the current URL and the app's login page are not on the same
            // system, AUTHCHK is deleted before the browser moves to the login UI.
            if (!mainController.getSsoApp().getSsoProvider().getNaYn()) {
                if (!WebUtil.isSameSystem(mainController.getUrl().getThisUrl(),
                        mainController.getUrl().getAppLoginPageUrl())) {
                    WebUtil.deleteCookie(mainController.getResponse(), ssoApp.getSsoToken().getName() + "AUTHCHK",
                            mainController.getCookiePath(), mainController.getCookieDomain(),
                            ssoApp.getSsoToken().getHttpOnly(), ssoApp.getSsoToken().getSecure());
                }
            }
            mainController.moveLoginUI();
        }
    }
}
