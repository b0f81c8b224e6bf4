/*
 * Runs the single sign-on check for one servlet request. The constructor resolves the provider and
 * site for the request's server name and lets the site fill the cookie domain, cookie path, user
 * IP and URL holders. checkLogon reads the token from a cookie (BASIC level), or from a cookie and
 * request header (other levels). It fills userID, sessionValue and the user attributes, and caches
 * the resulting AuthStatus in a request attribute so later calls on the same request reuse it.
 * Failures are kept as a numeric errCode that getErrMsg turns into text. The remaining public
 * methods redirect to the provider, delegate logon and logoff, or call the provider's web service.
 */
package nets.sso.agent.web.v2020.authcheck;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.v2020.common.bindings.HTTP;
import nets.sso.agent.web.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.web.v2020.common.enums.AuthStatus;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.logging.SsoLogger;
import nets.sso.agent.web.common.util.DateUtil;
import nets.sso.agent.web.common.util.Encode;
import nets.sso.agent.web.common.util.Ref;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.UUID;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.web.v2020.common.webservice.AgentServiceProxy;
import nets.sso.agent.web.v2020.common.webservice.ReceiveResponse;
import nets.sso.agent.web.v2020.conf.AgentConf;
import nets.sso.agent.web.v2020.conf.AppConf;
import nets.sso.agent.web.v2020.conf.ResourceConfig;
import nets.sso.agent.web.v2020.conf.SSOConfig;
import nets.sso.agent.web.v2020.conf.SSOProvider;
import nets.sso.agent.web.v2020.conf.SSOSite;

public class AuthCheck {

    private HttpServletRequest request;
    private HttpServletResponse response;
    private String serverName;
    /**
     * Holds an AgentExceptionCode value, with NoException meaning no error. It is set when the
     * constructor fails and by the check steps, and is read by getErrMsg and checkLogonJson.
     */
    private int errCode;
    private String userID = "";
    private String duplicationIP = "";
    private String duplicationTime = "";
    private String sessionValue = "";
    /**
     * Starts at the Date(Long.MIN_VALUE) sentinel and is replaced only by a successful
     * medium-level token validation, so BASIC checks leave the sentinel in place.
     */
    private Date whenSso;
    /**
     * These Ref holders are handed to ssoSite.setCurrentRequestInfo, which writes the
     * request-specific values into them; the getters read them afterwards.
     */
    private Ref<String> cookieDomain;
    private Ref<String> cookiePath;
    private Ref<String> userIP;
    private Ref<String> thisUrl;
    /**
     * Filled by the site's attribute config in doSsoSuccess; the getter returns this same map, not
     * a copy.
     */
    private Map<String, String> userInfoCollection;

    private SSOSite ssoSite;
    private SSOProvider ssoProvider;

    /**
     * Never lets an AgentException escape. A lookup failure is stored in errCode and logged,
     * leaving ssoProvider or ssoSite null for checkLogon to detect.
     */
    public AuthCheck(HttpServletRequest request, HttpServletResponse response) {
        this.errCode = AgentExceptionCode.NoException.getValue();
        this.whenSso = new Date(Long.MIN_VALUE);
        this.cookieDomain = new Ref<String>("");
        this.cookiePath = new Ref<String>("");
        this.userIP = new Ref<String>("");
        this.thisUrl = new Ref<String>("");
        this.userInfoCollection = new HashMap<String, String>();
        try {
            this.request = request;
            this.response = response;
            this.serverName = this.request.getServerName();

            // Set to "/" before initPolicy so the site's setCurrentRequestInfo can still override
            // it.
            this.cookiePath.set("/");

            // Assigned only when absent, so every AuthCheck built on the same request shares one
            // value.
            if (this.request.getAttribute("NSSO-HASH-CODE") == null) {
                this.request.setAttribute("NSSO-HASH-CODE", UUID.randomUUID().toString());
            }
            SsoLogger.setLoggingEnv(request);

            // print Request info.
            WebUtil.logHttpServletRequest(request);

            // Runs last so the logging environment is ready if the lookup throws.
            this.initPolicy();

        } catch (AgentException e) {
            this.errCode = e.getExceptionCode().getValue();
            SsoLogger.log(AgentConf.LogLevel.WARNING, this.getErrMsg(), request);
        }
    }

    /**
     * Looks up the provider first and then the site within it, both by server name, throwing
     * MissingSSOSite when either is absent. It is also re-run from checkSsoAlive when the service
     * signals a configuration reload.
     */
    private void initPolicy() throws AgentException {

        this.ssoProvider = SSOConfig.getInstance().getCurrentSSOProvider(this.serverName);

        if (this.ssoProvider == null) {
            throw new AgentException(AgentExceptionCode.MissingSSOSite, "Can't find configuration of SSO-PROVIDER. Check FQDN '" + this.serverName + "'.");
        }

        this.ssoSite = this.ssoProvider.getCurrentSSOSite(this.serverName);

        if (this.ssoSite == null) {
            throw new AgentException(AgentExceptionCode.MissingSSOSite, "Can't find configuration of SSO-SITE. Check FQDN '" + this.serverName + "'.");
        }

        this.ssoSite.setCurrentRequestInfo(this.request, this.cookieDomain, this.cookiePath, this.userIP, this.thisUrl);
    }

    public String getUserID() {
        return this.userID;
    }

    /**
     * The package-private setters let collaborators in this package, such as AuthnProcessor,
     * update the state that checkLogon normally fills.
     */
    void setUserID(String userID) {
        this.userID = userID;
    }

    public String getDuplicationIP() {
        return this.duplicationIP;
    }

    public String getDuplicationTime() {
        return this.duplicationTime;
    }

    public String getSessionValue() {
        return this.sessionValue;
    }

    void setSessionValue(String value) {
        this.sessionValue = value;
    }

    public String getCookieDomain() {
        return this.cookieDomain.get();
    }

    public String getCookiePath() {
        return this.cookiePath.get();
    }

    public Date getWhenSso() {
        return this.whenSso;
    }

    public String getThisUrl() {
        return this.thisUrl.get();
    }

    public Map<String, String> getUserInfoCollection() {
        return this.userInfoCollection;
    }

    public HttpServletRequest getRequest() {
        return this.request;
    }

    public HttpServletResponse getResponse() {
        return this.response;
    }

    public int getErrCode() {
        return this.errCode;
    }

    void setErrCode(int value) {
        this.errCode = value;
    }

    public String getErrMsg() {
        return getErrMsg("");
    }

    /**
     * Returns an empty string when there is no error. Without a ResourceConfig it returns the code
     * as digits. Otherwise it picks the language from the request when languageCode is null or
     * empty, and uses the given code when it is not.
     */
    public String getErrMsg(String languageCode) {
        if (this.errCode == AgentExceptionCode.NoException.getValue()) {
            return "";
        }

        if (ResourceConfig.getInstance() == null) {
            return String.valueOf(this.errCode);
        } else {
            if (StrUtil.isNullOrEmpty(languageCode)) {
                return ResourceConfig.getInstance().getResource(this.request, this.errCode);
            } else {
                return ResourceConfig.getInstance().getResource(languageCode, this.errCode);
            }
        }
    }

    public SSOSite getSsoSite() {
        return this.ssoSite;
    }

    void setSsoSite(SSOSite site) {
        this.ssoSite = site;
    }

    public SSOProvider getSsoProvider() {
        return this.ssoProvider;
    }

    void setSsoProvider(SSOProvider provider) {
        this.ssoProvider = provider;
    }

    //region [ Methods - Public Check ]

    public AuthStatus checkLogon(String thisUrl) throws AgentException {
        // The URL is stored before the check so a later trySSO or getTrySSOUrl sends it as
        // returnURL.
        this.thisUrl.set(thisUrl);
        return this.checkLogon();
    }
    
    /**
     * Builds the JSON by hand, escaping every string value. A non-empty userID skips the check and
     * reports SSOSuccess directly. If checkLogon itself throws, status stays null and authStatus
     * is left out of the error object, which carries "result": false.
     */
    public String checkLogonJson() {
        StringBuilder sb = new StringBuilder();
        AuthStatus status = null;
        try {
            if (StrUtil.isNotEmpty(this.userID)) {
                status = AuthStatus.SSOSuccess;
            } else {
                status = this.checkLogon();
            }
            
            sb.append("{");
            sb.append("\"result\": true,").append("\"authStatus\": \"").append(status.name()).append("\",")
                    .append("\"errorCode\": ").append(this.errCode).append(",");
            // On success, userAttribute is an array of {"key","value"} objects in HashMap
            // iteration order; the counter i only controls the commas between them.
            if (status == AuthStatus.SSOSuccess) {
                sb.append("\"userId\": \"").append(Encode.escapeJson(this.userID)).append("\",").append("\"userAttribute\": [");
                int i=0;
                for (Iterator<String> keys = this.userInfoCollection.keySet().iterator(); keys.hasNext();) {
                    String key = keys.next();
                    if (i>0) {
                        sb.append(",");
                    }
                    sb.append("{\"key\":\"").append(Encode.escapeJson(key)).append("\", \"value\":\"").append(Encode.escapeJson(this.userInfoCollection.get(key))).append("\"}");
                    i++;
                }
                sb.append("]");
            } else {
                // The duplicate IP and time are only added for the last-priority session
                // duplication code, since only then does checkMedium fill them.
                if (this.errCode == AgentExceptionCode.SessionDuplicationCheckedLastPriority.getValue()) {
                    sb.append("\"dupIP\": \"").append(Encode.escapeJson(this.duplicationIP)).append("\",").append("\"dupTime\": \"")
                            .append(Encode.escapeJson(this.duplicationTime)).append("\",");
                }
                sb.append("\"errorMessage\": \"").append(Encode.escapeJson(this.getErrMsg())).append("\"");
            }
            sb.append("}");
        } catch (AgentException e) {
            this.errCode = e.getExceptionCode().getValue();
            sb.append("{").append("\"result\": false,");
            if (status != null) {
                sb.append("\"authStatus\": \"").append(status.name()).append("\",");
            }
            sb.append("\"errorCode\": ").append(this.errCode).append(",")
                    .append("\"errorMessage\": \"").append(Encode.escapeJson(this.getErrMsg())).append("\"")
                    .append("}");
        }
        return sb.toString();
    }

    /**
     * The first call on a request does the full check; the finally block stores the status as a
     * request attribute. A later call with SSOSuccess cached re-reads the token through checkBasic
     * whatever the auth level. A cached SSOFail re-runs doSsoFail, and any other cached status is
     * returned as is. If an exception is thrown, the cached value is the last status assigned,
     * initially SSOFail.
     */
    public AuthStatus checkLogon() throws AgentException {
        long start = System.currentTimeMillis();
        AuthStatus status = AuthStatus.SSOFail;

        try {
            //# check logon status
            Object checkLogonStatus = this.request.getAttribute("NSSO-AUTH-STATUS");
            if (checkLogonStatus != null) {
                status = (AuthStatus) checkLogonStatus;
                if (status == AuthStatus.SSOSuccess) {
                    return this.checkBasic();
                }

                // doSsoFail
                if (status == AuthStatus.SSOFail) {
                    return this.doSsoFail();
                } else {
                    return status;
                }
            }

            // prevent browser caching of Set-Cookie responses
            this.response.addHeader("Cache-Control", "no-cache=\"Set-Cookie\"");

            // check sso-provider
            if (this.ssoProvider == null) {
                // These two codes come from a failed constructor lookup, so the call reports
                // SSOUnAvailable instead of throwing; any other cause of a null provider throws.
                if (this.errCode == AgentExceptionCode.FailedToCallSSOService.getValue()
                        || this.errCode == AgentExceptionCode.MissingSSOSite.getValue()) {

                    status = AuthStatus.SSOUnAvailable;
                    return status;
                } else {
                    throw new AgentException(AgentExceptionCode.MissingSSOSite, "Can't find configuration of SSO-PROVIDER. Check FQDN '" + this.serverName + "'.");
                }
            }

            // check sso site
            if (this.ssoSite == null) {
                throw new AgentException(AgentExceptionCode.MissingSSOSite, "Can't find configuration of SSO-SITE. Check FQDN '" + this.serverName + "'.");
            }

            // check DNSType
            if (StrUtil.isNullOrEmpty(this.ssoProvider.getFqdn())) {
                this.errCode = AgentExceptionCode.NotSupportAccessDNSType.getValue();
                status = AuthStatus.SSOFail;
                return status;
            }

            // check task by AuthLevel
            if (this.ssoSite.getAppConf().getAuthnLevel() == AppConf.AuthnLevel.BASIC) {
                status = this.checkBasic();
            } else {
                status = this.checkMedium();
            }

            // do Task by AuthStatus
            if (status == AuthStatus.SSOFirstAccess) {
                status = doSsoFirstAccess();
            } else if (status == AuthStatus.SSOFail) {
                status = doSsoFail();
            } else if (status == AuthStatus.SSOSuccess) {
                this.doSsoSuccess();
                this.doAccessLog();
            }

            return status;
        } finally {
            // AuthStatus 를 Attribute로 저장
            this.request.setAttribute("NSSO-AUTH-STATUS", status);

            // log time.
            long time = System.currentTimeMillis() - start;
            SsoLogger.log(AgentConf.LogLevel.DEBUG, String.format("[nsso-agent:checkLogon] took %d ms.", time), this.request);
        }
    }

    public void trySSO(String thisUrl) throws AgentException {
        this.thisUrl.set(thisUrl);
        this.trySSO();
    }

    /**
     * Redirects the browser to the provider's SSO URL with returnURL and ssosite parameters. It
     * needs a non-null ssoSite and ssoProvider, so it relies on the constructor lookup having
     * succeeded.
     */
    public void trySSO() throws AgentException {
        Map<String, String> map = new HashMap<String, String>();

        map.put("returnURL", this.thisUrl.get());
        map.put("ssosite", this.ssoSite.getCode());

        HTTP.redirect(this.request, this.response, this.ssoSite.getProviderSsoUrl(this.request), map, this.ssoProvider.getAgentConf());
    }

    public String getTrySSOUrl(String thisUrl) throws AgentException {
        this.thisUrl.set(thisUrl);
        return this.getTrySSOUrl();
    }

    /**
     * Uses the same two parameters as trySSO but returns the URL instead of redirecting.
     */
    public String getTrySSOUrl() throws AgentException {
        Map<String, String> map = new HashMap<String, String>();

        map.put("returnURL", this.thisUrl.get());
        map.put("ssosite", this.ssoSite.getCode());

        return HTTP.createURL(this.request, this.ssoSite.getProviderSsoUrl(this.request), map);
    }

    public String getTrySSOScript(String thisUrl) throws AgentException {
        this.thisUrl.set(thisUrl);
        return getTrySSOScript();
    }

    /**
     * Returns an empty string only when checkLogon already ran on this request with a status other
     * than SSOFirstAccess. If no check has run yet, the redirect script is always produced.
     */
    public String getTrySSOScript() throws AgentException {
        Object checkLogonStatus = this.request.getAttribute("NSSO-AUTH-STATUS");
        if (checkLogonStatus != null) {
            AuthStatus status = (AuthStatus) checkLogonStatus;
            if (status != AuthStatus.SSOFirstAccess) {
                return "";
            }
        }

        return "<script type=\"text/javascript\">location.href=\"" + this.getTrySSOUrl() + "\";</script>";
    }

    public String getUserInfo(String infoName) throws AgentException {
        // A null or empty map gives an empty string; a missing key in a non-empty map gives
        // whatever HashMap.get returns, which is null.
        if (this.userInfoCollection == null || this.userInfoCollection.size() <= 0) {
            return "";
        }

        try {
            return this.userInfoCollection.get(infoName);
        } catch (Exception e) {
            e.printStackTrace();
            throw new AgentException(AgentExceptionCode.NoSupplyUserInfoName, "There is no user-info named'" + infoName + "' at this site.");
        }
    }

    //endregion

    //region [ Methods - Sso Task ]

    private AuthStatus doSsoFirstAccess() throws AgentException {
        //# check SSO-Provider Alive
        AuthStatus status = this.checkSsoAlive();
        // An unreachable provider ends the check here, before any cookie is read, so no redirect
        // is attempted.
        if (status.equals(AuthStatus.SSOUnAvailable)) {
            return status;
        }

        //# check previous sso try
        String naCookie = "";
        naCookie = WebUtil.getCookieValue(this.request.getCookies(), this.ssoSite.getTokenConfig().getName() + "AUTHCHK", "");

        if (this.ssoProvider.getNaYn()) {
            if (StrUtil.isNotEmpty(naCookie)) {
                return this.doSsoFail();
            }
        } else {
            if (StrUtil.isNotEmpty(naCookie)) {
                try {
                    // fail if the previous try is within the configured interval
                    Date whenPrv = DateUtil.parse("yyyyMMddHHmmss", naCookie);
                    if (Math.abs(DateUtil.getDateDiff(whenPrv, DateUtil.getUtcNow(), Calendar.SECOND)) <= this.ssoProvider.getNaSec()) {
                        return this.doSsoFail();
                    }
                } catch (ParseException e) {
                }

                // delete obsoleted cookie
                WebUtil.deleteCookie(this.response, this.ssoSite.getTokenConfig().getName() + "AUTHCHK", this.cookiePath.get(), this.cookieDomain.get(),
                        this.ssoSite.getTokenConfig().getHttpOnly(), this.ssoSite.getTokenConfig().getSecure());
            }
        }

        // return SSO-FirstAccess
        return AuthStatus.SSOFirstAccess;
    }

    /**
     * An error already recorded wins. Otherwise the {token}AUTHERR cookie, set by the provider
     * side, carries a numeric code: it is deleted before parsing so a bad value cannot persist.
     * UserAccessDenied maps to SSOAccessDenied, and any other code, or a non-numeric value that
     * leaves errCode at NoException, gives SSOFail.
     */
    private AuthStatus doSsoFail() throws AgentException {
        //# if AgentException is occurred.
        if (this.errCode != AgentExceptionCode.NoException.getValue()) {
            return AuthStatus.SSOFail;
        }

        //# if not failed by occurring of AgentException
        String errCookie = "";
        errCookie = WebUtil.getCookieValue(this.request.getCookies(), this.ssoSite.getTokenConfig().getName() + "AUTHERR", "");

        if (StrUtil.isNullOrEmpty(errCookie)) {
            this.errCode = AgentExceptionCode.NoException.getValue();
            return AuthStatus.SSOFail;
        }

        try {
            // clear Auth-Err cookie
            WebUtil.deleteCookie(this.response, this.ssoSite.getTokenConfig().getName() + "AUTHERR", this.cookiePath.get(), this.cookieDomain.get(),
                    this.ssoSite.getTokenConfig().getHttpOnly(), this.ssoSite.getTokenConfig().getSecure());

            this.errCode = Integer.parseInt(errCookie);
            if (this.errCode == AgentExceptionCode.UserAccessDenied.getValue()) {
                return AuthStatus.SSOAccessDenied;
            }
        } catch (NumberFormatException e) {
        }

        return AuthStatus.SSOFail;
    }

    /**
     * Fills userInfoCollection from the request and the current session value through the site's
     * attribute config.
     */
    private void doSsoSuccess() throws AgentException {
        this.ssoSite.getAttrConfig().setUserAttr(this.request, this.userInfoCollection, this.sessionValue);
    }

    /**
     * The {token}ACSLOG cookie holds the session value already reported, compared
     * case-insensitively, so the site connect is reported once per session. A failed report is
     * only logged and the cookie is still updated, so the same session is not retried.
     */
    private void doAccessLog() throws AgentException {
        //# check cookie {token-name}ACSLOG (session value에 해당)
        String logStatus = "";
        logStatus = WebUtil.getCookieValue(this.request.getCookies(), this.ssoSite.getTokenConfig().getName() + "ACSLOG", "");

        //# return if log status == session value
        if (logStatus.equalsIgnoreCase(this.sessionValue)) {
            return;
        }

        //# Report site connect
        String token = null;
        token = WebUtil.getCookieValue(this.request.getCookies(), this.ssoSite.getTokenConfig().getName(), "");
        try {
            AgentServiceProxy proxy = new AgentServiceProxy(this.ssoProvider, this.ssoProvider.getAgentConf().getValidateCertYn());
            proxy.logConnect(token, this.ssoSite.getCode());
        } catch (AgentException e) {
            SsoLogger.log(AgentConf.LogLevel.ERROR, "Fail to call log-ssoSiteConnect. [Caused]" + e.getMessage(), this.request);
        }

        //# Update cookie {token-name}ACSLOG
        WebUtil.setCookie(this.response, this.ssoSite.getTokenConfig().getName() + "ACSLOG", this.sessionValue, this.cookiePath.get(), this.ssoSite.getFqdn(),
                this.ssoSite.getTokenConfig().getHttpOnly(), this.ssoSite.getTokenConfig().getSecure());
    }

    /**
     * Uses SSOFirstAccess to mean "alive" and SSOUnAvailable for down. An exception thrown before
     * checkLive returns leaves bLive false. A reload flag from the service re-runs initPolicy, so
     * ssoProvider and ssoSite may be replaced.
     */
    private AuthStatus checkSsoAlive() {
        boolean bLive = false;

        try {
            Ref<Boolean> refReload = new Ref<Boolean>(false);

            // reference SVR : web-service - Check Live
            AgentServiceProxy proxy = new AgentServiceProxy(this.ssoProvider, this.ssoProvider.getAgentConf().getValidateCertYn());
            bLive = proxy.checkLive(refReload);

            if (refReload.get()) {
                this.initPolicy();
            }
        } catch (Exception e) {
        }

        if (!bLive) {
            return AuthStatus.SSOUnAvailable;
        }

        return AuthStatus.SSOFirstAccess;
    }

    /**
     * A missing cookie means a first visit. Any AgentException from parsing the token propagates
     * out of checkLogon. On success it sets sessionValue and userID and fills the user attributes
     * at once.
     */
    private AuthStatus checkBasic() throws AgentException {
        String tokenString = WebUtil.getCookieValue(this.request.getCookies(), this.ssoSite.getTokenConfig().getName(), "");

        //# check token existing
        if (StrUtil.isNullOrEmpty(tokenString)) {
            return AuthStatus.SSOFirstAccess;
        }

        //# parse & validate Basic Token
        AuthToken token = new AuthToken(this.ssoProvider, this.ssoSite, this.cookiePath.toString(), this.cookieDomain.toString());
        token.initialize(tokenString);

        this.sessionValue = token.getSessionValue();
        this.userID = token.getUserID();

        this.doSsoSuccess();
        return AuthStatus.SSOSuccess;
    }

    /**
     * Combines the cookie with the NSSO-TOKEN header, where "NULL" in any case counts as an empty
     * header. Both empty gives a first visit. A cookie with a header that is present but empty
     * clears the cookies and starts over. A header with no cookie is logged on through
     * AuthnProcessor. A cookie with an absent or non-empty header is validated against the user
     * IP.
     */
    private AuthStatus checkMedium() throws AgentException {
        //# Get Token data from cookie
        String tokenCookie = WebUtil.getCookieValue(this.request.getCookies(), this.ssoSite.getTokenConfig().getName(), "");

        //# Get Token data from request header
        String tokenHeader = this.request.getHeader("NSSO-TOKEN");
        if (tokenHeader != null && tokenHeader.equalsIgnoreCase("NULL")) {
            tokenHeader = "";
        }

        //# check NSSO-User status
        if (StrUtil.isNullOrEmpty(tokenCookie) && StrUtil.isNullOrEmpty(tokenHeader)) {
            // if not-logoned user
            return AuthStatus.SSOFirstAccess;
        } else if (StrUtil.isNotEmpty(tokenCookie) && tokenHeader != null && tokenHeader.length() == 0) {
            // if not-logoned user
            AuthnProcessor.removeCookies(this);
            return AuthStatus.SSOFirstAccess;
        } else if (StrUtil.isNullOrEmpty(tokenCookie) && StrUtil.isNotEmpty(tokenHeader)) {
            return AuthnProcessor.logonTokenHeader(this, tokenHeader);
        } else {
            // if logon status

            //# validate Token & check duplication
            AuthToken token = new AuthToken(this.ssoProvider, this.ssoSite, this.cookiePath.toString(), this.cookieDomain.toString());

            AuthStatus status = AuthStatus.SSOSuccess;

            try {
                // Validation must succeed before the identity fields are copied; update then
                // writes the refreshed token to the response.
                token.validate(this.request, this.response, tokenCookie, this.userIP.toString());

                this.userID = token.getUserID();
                this.sessionValue = token.getSessionValue();
                this.whenSso = token.getWhenSSO();

                token.update(this.response);
            } catch (AgentException aex) {
                // Access denied and service failure get their own statuses; every other validation
                // error becomes SSOFail.
                this.errCode = aex.getExceptionCode().getValue();
                if (this.errCode == AgentExceptionCode.UserAccessDenied.getValue()) {
                    status = AuthStatus.SSOAccessDenied;
                } else if (this.errCode == AgentExceptionCode.FailedToCallSSOService.getValue()) {
                    status = AuthStatus.SSOUnAvailable;
                } else {
                    status = AuthStatus.SSOFail;
                }

                if (this.errCode == AgentExceptionCode.SessionDuplicationCheckedLastPriority.getValue()) {
                    this.duplicationIP = token.getDuplicationIP();

                    // duplication time 정보의 TimeZone(UTC->local) 변환 작업
                    Date localTime = DateUtil.getLocalDateFromUtcString(token.getDuplicationTime());
                    this.duplicationTime = DateUtil.format("yyyyMMddHHmmss", localTime);
                }

                SsoLogger.log(AgentConf.LogLevel.ERROR, aex.getMessage(), this.request);
                return status;
            }

            //# perform two-factor-authentication if needed
            try {
                // Runs only after a valid token. A failure turns the result into SSOFail but keeps
                // the userID and sessionValue already set.
                TFACheck tfaCheck = new TFACheck(this.ssoProvider, this.ssoSite, token, this.request);
                tfaCheck.validate();
            } catch (AgentException e) {
                this.errCode = e.getExceptionCode().getValue();
                status = AuthStatus.SSOFail;
            }

            return status;
        }
    }

    //endregion

    //region [ Methods - Public Process ]

    public boolean logon(boolean redirect) throws AgentException {
        // AuthnProcessor receives this instance and can use the package-private setters.
        return AuthnProcessor.logon(this, redirect);
    }

    public void logoff() throws AgentException {
        AuthnProcessor.logoff(this);
    }

    public ReceiveResponse requestArtifact(String targetID, String artifactParam) throws AgentException {
        // The service call carries the current userID and sessionValue, so it is meant for use
        // after a successful checkLogon. This proxy takes isValidateSecureChannel, while the
        // liveness and log proxies use getValidateCertYn.
        AgentServiceProxy proxy = new AgentServiceProxy(this.ssoProvider, this.ssoProvider.isValidateSecureChannel());
        return proxy.requestArtifact(this.userID, this.sessionValue, artifactParam, this.ssoSite.getCode(), targetID);
    }

    public ReceiveResponse resolveArtifact(String artifactId) throws AgentException {
        AgentServiceProxy proxy = new AgentServiceProxy(this.ssoProvider, this.ssoProvider.isValidateSecureChannel());
        return proxy.resolveArtifact(artifactId, this.ssoSite.getCode());
    }

    public String encryptREST(String value) throws AgentException {
        // The liveness result is ignored; the call matters for its reload side effect, which can
        // refresh the provider's crypto type and key before they are read.
        this.checkSsoAlive();
        return SSOCrypt.getInstance().encrypt(this.ssoProvider.getCryptoType(), this.ssoProvider.getCryptoKey(), value);
    }

    public String decryptREST(String value) throws AgentException {
        this.checkSsoAlive();
        return SSOCrypt.getInstance().decrypt(this.ssoProvider.getCryptoType(), this.ssoProvider.getCryptoKey(), value);
    }

    //endregion
}
