/*
 * Exposes to application code the SSO headers that NETSWebSSOFilter sets on its wrapped request.
 * Each getter reads one fixed header name and returns an empty string when the header is absent or
 * empty, so callers never receive null. The two is-methods yield true only for the exact,
 * case-sensitive value T. The filter hides client-sent headers starting with SSO- or SSO_, so the
 * values read here are the ones the filter set for the current request.
 */
package nets.sso.agent.web.v2020.filter;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.common.util.StrUtil;

public class AuthCheck {

    private HttpServletRequest request;

    public AuthCheck(HttpServletRequest pRequest) {
        request = pRequest;
    }

    /**
     * The filter sets T only after a successful logon check and F on first access, on failure or
     * on a configuration error; excluded pages and unexpected setup errors leave the header unset,
     * which yields false.
     */
    public boolean isAuth() {
        String pResult = request.getHeader("SSO-IS-AUTH");
        if(StrUtil.isNullOrEmpty(pResult)){
            return false;
        }
        return (pResult.equals("T")) ? true : false;
    }

    /**
     * True only for pages the site configuration excludes, where no logon check ran and isAuth is
     * therefore false.
     */
    public boolean isExclude(){
        String pResult = request.getHeader("SSO-IS-EXCLUDE");
        if(StrUtil.isNullOrEmpty(pResult)){
            return false;
        }
        return (pResult.equals("T")) ? true : false;
    }

    /**
     * Set only after a successful logon check, so an empty result also means the user is not
     * authenticated.
     */
    public String getSSOUserID(){
        String pResult = request.getHeader("SSO-USER-ID");
        if(StrUtil.isNullOrEmpty(pResult)){
            return "";
        }
        return pResult;
    }

    public String getSSOUrlThis(){
        String pResult = request.getHeader("SSO-URL-THIS");
        if(StrUtil.isNullOrEmpty(pResult)){
            return "";
        }
        return pResult;
    }

    /**
     * Set on first access and on failure, as the provider login URL followed by ?ssosite= and the
     * site code.
     */
    public String getSSOUrlLogon(){
        String pResult = request.getHeader("SSO-URL-LOGON");
        if(StrUtil.isNullOrEmpty(pResult)){
            return "";
        }
        return pResult;
    }

    /**
     * Set only after a successful logon check, from the provider logout URL.
     */
    public String getSSOUrlLogoff(){
        String pResult = request.getHeader("SSO-URL-LOGOFF");
        if(StrUtil.isNullOrEmpty(pResult)){
            return "";
        }
        return pResult;
    }

    public String getSSOUrlDefault(){
        String pResult = request.getHeader("SSO-URL-DEFAULT");
        if(StrUtil.isNullOrEmpty(pResult)){
            return "";
        }
        return pResult;
    }

    /**
     * On success this comes from the logon check; on failure it may instead be copied from the
     * dupIp query parameter.
     */
    public String getSSODuplicationIP() {
        String pResult = request.getHeader("SSO-DUP-IP");
        if (StrUtil.isNullOrEmpty(pResult)) {
            return "";
        }
        return pResult;
    }

    public String getSSODuplicationTime() {
        String pResult = request.getHeader("SSO-DUP-TIME");
        if (StrUtil.isNullOrEmpty(pResult)) {
            return "";
        }
        return pResult;
    }

    public String getSSODuplicationOption() {
        String pResult = request.getHeader("SSO-DUP-OPT");
        if (StrUtil.isNullOrEmpty(pResult)) {
            return "";
        }
        return pResult;
    }

    /**
     * Compares the error header with the enum constant's toString text; an empty header always
     * gives false.
     */
    public boolean isDuplicatedError() {
        String pResult = getSSOErrorCode();
        if (StrUtil.isNotEmpty(pResult) && pResult.equals(AgentExceptionCode.SessionDuplicationCheckedLastPriority.toString())) {
            return true;
        }
        return false;
    }

    public String getSSOErrorCode() {
        String pResult = request.getHeader("SSO-ERR-CODE");
        if (StrUtil.isNullOrEmpty(pResult)) {
            return "";
        }
        return pResult;
    }

    /**
     * The tag getters return the fixed form field names the filter sets (userID, password,
     * returnURL, credType, ssosite), so login forms can name their inputs to match.
     */
    public String getSSOTagnameUserID(){
        String pResult = request.getHeader("SSO-TAG-USERID");
        if (StrUtil.isNullOrEmpty(pResult)) {
            return "";
        }
        return pResult;
    }

    public String getSSOTagnameUserPW(){
        String pResult = request.getHeader("SSO-TAG-USERPW");
        if (StrUtil.isNullOrEmpty(pResult)) {
            return "";
        }
        return pResult;
    }

    public String getSSOTagnameReturnUrl(){
        String pResult = request.getHeader("SSO-TAG-RETURNURL");
        if (StrUtil.isNullOrEmpty(pResult)) {
            return "";
        }
        return pResult;
    }

    public String getSSOTagnameCredtype(){
        String pResult = request.getHeader("SSO-TAG-CREDTYPE");
        if (StrUtil.isNullOrEmpty(pResult)) {
            return "";
        }
        return pResult;
    }

    public String getSSOTagnameSSOSite(){
        String pResult = request.getHeader("SSO-TAG-SSOSITE");
        if (StrUtil.isNullOrEmpty(pResult)) {
            return "";
        }
        return pResult;
    }

    /**
     * Uses an underscore in the header name, unlike the other headers; holds the code of the site
     * resolved for the request's host.
     */
    public String getSiteID(){
        String pResult = request.getHeader("SSO_SITE_ID");
        if (StrUtil.isNullOrEmpty(pResult)) {
            return "";
        }
        return pResult;
    }

    /**
     * Always returns an empty string.
     */
    @Deprecated
    public String getCheckHijackingScript(){
        return "";
    }

}
