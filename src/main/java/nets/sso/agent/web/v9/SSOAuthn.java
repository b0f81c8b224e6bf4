package nets.sso.agent.web.v9;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.v9.core.AuthnOperation;
import nets.sso.agent.web.v9.core.AuthnService;
import nets.sso.agent.web.v9.core.ESSO;
import nets.sso.agent.web.v9.core.SSOApp;
import nets.sso.agent.web.v9.core.SSOArtifact;
import nets.sso.agent.web.v9.core.SSOKeyTool;

/**
 * This class provides an API for web application authentication process.<br>
 * You should call SSOAuthn.get(request, response) to obtain an instance of this class.
 * <pre class="code">
 * public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
 *     HttpServletRequest httpRequest = (HttpServletRequest)request;
 *     HttpServletResponse httpResponse = (HttpServletResponse)response;
 *
 *     SSOUser ssouser = SSOAuthn.get(httpRequest, httpResponse).onAuthn(new SSOAuthnHandler() {
 *         public void run(SSOUser user) throws SSOException {
 *             // authentication after login.
 *         }
 *     }).onFail(new SSOFailHandler() {
 *         public void run(SSOStatus status) {
 *             // authentication failure
 *         }
 *     }).authn();
 *
 *     if (!response.isCommitted()) {
 *         filterChain.doFilter(request, response);
 *     }
 * }
 * </pre>
 * @see SSOUser
 */
public class SSOAuthn
{
    /**
     * Each SSOAuthn has exactly one service. The handlers registered through the on* setters are
     * stored on it, so they only take effect for calls made on this same instance.
     */
    private final AuthnService authnService;

    /**
     * Every call builds a fresh service with no handlers set. Use get() to share one instance, and
     * its handlers, across a request.
     */
    public SSOAuthn(HttpServletRequest request, HttpServletResponse response) {
        authnService = new AuthnService(request, response);
    }

    /**
     * Returns the instance cached in the request, creating and caching one if absent.
     * @param request The request from user
     * @param response The response to user
     * @return SSOAuthn
     */
    public static SSOAuthn get(HttpServletRequest request, HttpServletResponse response) {
        // The instance is cached under the request attribute "NSSO-AUTHN". Later calls in the same
        // request get the cached instance, including its handlers and the response it was first
        // built with. The response passed to those later calls is ignored.
        if (request.getAttribute("NSSO-AUTHN") != null)
            return (SSOAuthn)request.getAttribute("NSSO-AUTHN");

        SSOAuthn ssoAuthn = new SSOAuthn(request, response);
        request.setAttribute("NSSO-AUTHN", ssoAuthn);
        return ssoAuthn;
    }

    /**
     * Authenticates and authorizes users simply in your servlet filter.
     * @param request The request from user
     * @param response The response to user
     * @return SSOUser if success
     */
    public static SSOUser authn(HttpServletRequest request, HttpServletResponse response) {
        return get(request, response).authn();
    }

    /**
     * Authenticates and authorizes users with return url simply in your servlet filter.
     * @param request The request from user
     * @param response The response to user
     * @param returnUrl The url to redirect when authentication passed
     * @return SSOUser if success
     */
    public static SSOUser authn(HttpServletRequest request, HttpServletResponse response, String returnUrl) {
        // This must be set before get() and authn(). The SSOUrl constructor reads
        // "NSSO-RETURN-URL" and, when it is non-empty, uses it in place of the current page URL.
        request.setAttribute("NSSO-RETURN-URL", returnUrl);
        return get(request, response).authn();
    }

    /**
     * Authenticates and authorizes users then process by browser type simply in your servlet filter.
     * @param request The request from user
     * @param response The response to user
     * @return SSOStatus
     */
    public static SSOStatus authnLogin(HttpServletRequest request, HttpServletResponse response) {
        return get(request, response).authnLogin();
    }

    /**
     * Authenticates and authorizes users then process by browser type simply in your servlet filter.
     * @param request The request from user
     * @param response The response to user
     * @param returnUrl The url to redirect when authentication passed
     * @return SSOStatus
     */
    public static SSOStatus authnLogin(HttpServletRequest request, HttpServletResponse response, String returnUrl) {
        request.setAttribute("NSSO-RETURN-URL", returnUrl);
        return get(request, response).authnLogin();
    }

    /**
     * Return the class that provides useful url.
     * @param request The request from user
     * @param response The response to user
     * @return SSOUrl
     * @see SSOUrl
     */
    public static SSOUrl getUrl(HttpServletRequest request, HttpServletResponse response) {
        return get(request, response).getUrl();
    }

    /**
     * Authenticates and authorizes users then set type correctly according to authentication request simply in your servlet filter.
     * SSOUser and SSOUrl will be set to the request attributes "ssoUser" and "ssoUrl" respectively.
     * @param request The request from user
     * @param response The response to user
     * @return boolean true if user continues processing
     */
    public static boolean authnAndSet(HttpServletRequest request, HttpServletResponse response) {
        return authnAndSet(request, response, "ssoUser", "ssoUrl");
    }

    /**
     * Authenticates and authorizes users then set type correctly according to authentication request simply in your servlet filter with return url.
     * SSOUser and SSOUrl will be set to the request attributes "ssoUser" and "ssoUrl" respectively.
     * @param request The request from user
     * @param response The response to user
     * @param returnUrl The url to redirect when authentication passed
     * @return boolean true if user continues processing
     */
    public static boolean authnAndSet(HttpServletRequest request, HttpServletResponse response, String returnUrl) {
        request.setAttribute("NSSO-RETURN-URL", returnUrl);
        return authnAndSet(request, response, "ssoUser", "ssoUrl");
    }

    /**
     * Authenticates and authorizes users then set type correctly according to authentication request simply in your servlet filter.
     * SSOUser and SSOUrl will be set to the name that you specified respectively.
     * @param request The request from user
     * @param response The response to user
     * @param userKey The name of a java object for SSOUser
     * @param urlKey The name of a java object for SSOUrl
     * @return boolean true if user continues processing
     */
    public static boolean authnAndSet(HttpServletRequest request, HttpServletResponse response, String userKey, String urlKey) {
        // Authentication always runs first, even for excluded requests, so handlers may already
        // have fired before the exclusion check below.
        SSOUser ssoUser = authn(request, response);

        // An excluded request continues no matter what authn() returned, including null.
        if (request.getAttribute("NSSO-EXCLUDED") != null)
            return true;

        // The user and URL attributes are set only if authentication succeeded and one of two
        // things holds. Either this is a LOGIN operation, or no "NSSO-MOVE-URL" attribute was set.
        if (ssoUser != null &&
                (AuthnOperation.get(request, AuthnOperation.AUTHN).equals(AuthnOperation.LOGIN)
                || request.getAttribute("NSSO-MOVE-URL") == null))
        {
            request.setAttribute(userKey, ssoUser);
            request.setAttribute(urlKey, get(request, response).getUrl());

            // This returns false when the response is already committed, for example after a
            // redirect was written. The attributes are still set in that case.
            return !response.isCommitted();
        }
        else if (ssoUser == null && request.getAttribute("NSSO-LOGIN-UI-YN") != null){
            return (Boolean)request.getAttribute("NSSO-LOGIN-UI-YN");
        }

        // Every other case, including a user plus a move URL outside LOGIN, tells the caller to
        // stop processing.
        return false;
    }

    /**
     * Set handler to run after authentication is passed
     * @param onAuthn SSOAuthnHandler
     * @return this
     */
    public SSOAuthn onAuthn(SSOAuthnHandler onAuthn) {
        // Returns this so the handler setters can be chained before authn().
        authnService.setAuthnHandler(onAuthn);

        return this;
    }

    /**
     * Set handler to run after the first time authentication is passed
     * @param onLogin SSOLoginHandler
     * @return this
     */
    public SSOAuthn onLogin(SSOLoginHandler onLogin) {
        authnService.setLoginHandler(onLogin);

        return this;
    }

    /**
     * Set handler to run after logout is processed
     * @param onLogout SSOLogoutHandler
     * @return this
     */
    public SSOAuthn onLogout(SSOLogoutHandler onLogout) {
        authnService.setLogoutHandler(onLogout);

        return this;
    }

    /**
     * Set handler to run after authentication is failed
     * @param onFail SSOFailHandler
     * @return this
     */
    public SSOAuthn onFail(SSOFailHandler onFail) {
        authnService.setFailHandler(onFail);

        return this;
    }

    /**
     * Authenticates and authorizes users. According to the result,
     * it runs the appropriate handler among onAuthn, onLogin, onLogout and onFail of user defined.
     * @return SSOUser if success
     */
    public SSOUser authn() {
        // Runs whichever registered handlers apply to the result. Returns null when no user was
        // authenticated.
        return this.authnService.authn();
    }

    /**
     * Authenticates and authorizes users then process by browser type. According to the result,
     * it runs the appropriate handler among onAuthn, onLogin, onLogout and onFail of user defined.
     * @return SSOStatus
     */
    public SSOStatus authnLogin() {
        return this.authnService.authnLogin();
    }

    /**
     * Authenticates and authorizes users with kerberos simply in your servlet filter.
     */
    public void authnLoginWA() {
      // Unlike the other authn variants, this returns nothing. Read the result through
      // getLastStatus() or getUser().
      this.authnService.authnLoginWA();
    }

    /**
     * Authenticates and authorizes users without redirecting to a login page.
     * @return SSOStatus
     */
    public SSOStatus authnLoginStay() {
        return this.authnService.authnLoginStay();
    }

    /**
     * Return the class that provides useful url.
     * @return SSOUrl
     * @see SSOUrl
     */
    public SSOUrl getUrl() {
        return this.authnService.getUrl();
    }

    public SSOStatus getLastStatus() {
        return this.authnService.getLastStatus();
    }

    public SSOUser getUser() {
        return this.authnService.getUser();
    }

    public String getUserJson() {
        return this.authnService.getUserJson();
    }

    public String getConfJson() {
        return this.authnService.getConfJson();
    }

    /**
     * Encrypt the value
     * @param value The value for encrypt
     * @return String encrypted value
     * @throws SSOException
     */
    public String encrypt(String value) throws SSOException {
        return this.authnService.encrypt(value);
    }

    /**
     * Decrypt the value
     * @param value The value for decrypt
     * @return String decrypted value
     * @throws SSOException
     */
    public String decrypt(String value) throws SSOException {
        return this.authnService.decrypt(value);
    }

    /**
     * When user logged-in at multiple places, returns class to handle dup
     * @return SSODup
     * @throws SSOException
     */
    public SSODup getDup() throws SSOException {
        return this.authnService.getDup();
    }

    /**
     * Returns class to handle multi factor authentication
     * @return SSOMfa
     */
    public SSOMfa getMfa() {
        return this.authnService.getMfa();
    }

    /**
     * Returns the ESSO script for this request.
     * @return String
     */
    public String getESSOScript()  throws  SSOException
    {
        // The script is built from this whole instance, so it reflects the request, app and
        // handlers bound here.
        return ESSO.getScript(this);
    }
    /**
     * Requests an artifact.
     * @return SSOReqeuestArtifact
     **/
    public SSOReqeuestArtifact requestArtifact() throws SSOException {
              // Takes the values the artifact needs from this request, whereas the overload below
              // takes them from the caller.
              return authnService.requestArtifact();
    }
     /**
     * Requests an artifact for the given values.
     * @param userId user id
     * @param sessionValue session value
     * @param param parameter
     * @param target target
     * @return SSOReqeuestArtifact
     **/
    public SSOReqeuestArtifact requestArtifact(String userId, String sessionValue, String param, String target) throws SSOException
    {
        return authnService.requestArtifact(userId, sessionValue, param, target);
    }

    public SSOResponseArtifact responseArtifact()  throws SSOException
    {
        // Resolved through this instance's service, so it uses the same request and app
        // configuration as authn().
        return SSOArtifact.resolve(authnService);
    }
    /**
     * Returns the public key.
     * @return String
     **/
    public String getPublicKey()  throws SSOException
    {
        return SSOKeyTool.getPublicKey(authnService);
    }
    /**
     * get original HttpServletRequest
     * @return HttpServletRequest
     */
    public HttpServletRequest getRequest() 
    {
        return authnService.getRequest();
    }
    /**
     * get original HttpServletResponse
     * @return HttpServletResponse
     */
    public HttpServletResponse getResponse()
    {
        return authnService.getResponse();
    }
    /**
     * get app code.
     * @return String
     */
    public String getAppCode()
    {
        return  authnService.getAppCode();
    }

    public SSOApp getSsoApp()
    {
        return  authnService.getSsoApp();
    }
    /**
     * get cookie domain
     * @return String
     */
    public String getCookieDomain()
    {
        return  authnService.getCookieDomain();
    }

}
