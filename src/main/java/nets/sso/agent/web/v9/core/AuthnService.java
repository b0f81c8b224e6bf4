/*
 * Runs single sign-on authentication for one servlet request against the site configured for the
 * request's host name. The constructor resolves that site, its cookie domain and path, its URLs
 * and its policy version. A setup failure is not thrown: it is stored in lastStatus and exception
 * for authn to report later. authn then skips excluded filter requests, detects whether the
 * current page is the login page, runs the operation the request selects, and calls the matching
 * handler. Errors pass through doException, which records a status, calls the fail handler and may
 * write an auto-submitting form to an error or unavailable page.
 */
package nets.sso.agent.web.v9.core;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.common.SSOLogger;
import nets.sso.agent.web.common.binding.HTTP;
import nets.sso.agent.web.common.binding.HTTPForm;
import nets.sso.agent.web.common.crypto.SSOCrypto;
import nets.sso.agent.web.common.exception.SSOAuthnException;
import nets.sso.agent.web.common.exception.SSODupException;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;
import nets.sso.agent.web.common.util.DateUtil;
import nets.sso.agent.web.common.util.Decode;
import nets.sso.agent.web.common.util.Encode;
import nets.sso.agent.web.common.util.ExceptionUtil;
import nets.sso.agent.web.common.util.Ref;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.SysUtil;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.web.v9.SSOAuthnHandler;
import nets.sso.agent.web.v9.SSOFailHandler;
import nets.sso.agent.web.v9.SSOLoginHandler;
import nets.sso.agent.web.v9.SSOLogoutHandler;
import nets.sso.agent.web.v9.SSOReqeuestArtifact;
import nets.sso.agent.web.v9.SSOStatus;
import nets.sso.agent.web.v9.SSOUrl;
import nets.sso.agent.web.v9.SSOUser;

/**
 * Holds state for a single request and response; the move and redirect methods write to that
 * response.
 */
public class AuthnService {
	
	/**
	 * Outcome of the latest step; it starts with a null status and the NO_EXCEPTION code, and
	 * authn runs an operation only while the code is still NO_EXCEPTION.
	 */
	private SSOStatus lastStatus;                  

	private SSOUser user;
	private SSOUrl url;
	
	private HttpServletRequest request;
	private HttpServletResponse response;
	private String appCode;
	private int policyVersion;
	/**
	 * Set by package code through setToken; getUserJson writes it only when it is non-empty.
	 */
	private String token;
	/**
	 * getSessionID joins sessionPrev and sessionPost in that order.
	 */
	private String sessionPrev;
	private String sessionPost;
	private Date whenIdl;
	private Date whenDup;
	/**
	 * encodedPolicy keeps the text as received, which getPersonalPolicy() returns; personalPolicy
	 * holds the decoded key/value pairs.
	 */
	private String encodedPolicy;
	private Map<String, String> personalPolicy;

	/**
	 * True by default; when false, moveUnavailable and moveError return without writing a page, so
	 * the caller handles the failure itself.
	 */
	private boolean failMove;
	private boolean loginUI;
	private SSOApp ssoApp;
	private String cookieDomain;
	private String cookiePath;
	/**
	 * Setup error kept so authn can pass it to doException when no site was found.
	 */
	private SSOException exception;
	
	private SSOAuthnHandler authnHandler;
	private SSOLoginHandler loginHandler;
	private SSOLogoutHandler logoutHandler;
	private SSOFailHandler failHandler;

	public AuthnService(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
		this.failMove = true;
		// Starts with no error code so that authn will proceed unless setup below fails.
		setLastStatus(null, SSOExceptionCode.NO_EXCEPTION.getValue(), null);
		try {
			// Holders that setInitData fills as out-parameters; the initial values are used if it
			// leaves them unchanged.
			Ref<String> cookieDomain = new Ref<String>("");
			Ref<String> cookiePath = new Ref<String>("/");
			Ref<String> userIP = new Ref<String>("");
			Ref<String> thisUrl  = new Ref<String>("");

			SSOConf ssoConf = SSOConf.getInstance();
			if (ssoConf == null) throw new SSOException(SSOExceptionCode.MissingConfig, "The sso-policy is null.");

			ssoApp = ssoConf.getSSOApp(request.getServerName(), request);
			if (ssoApp == null)	throw new SSOException(SSOExceptionCode.MissingSSOSite,	
									"Can't find configuration of SSO-SITE. Check FQDN '" + request.getServerName() + "'."); 
			appCode = ssoApp.getCode();
			
			ssoApp.setInitData(request, cookieDomain, cookiePath, userIP, thisUrl);
			this.cookieDomain = cookieDomain.get();
			this.cookiePath = cookiePath.get(); 
			this.url = new SSOUrl(ssoApp, request, thisUrl.get());
			this.policyVersion = ssoApp.getSsoProvider().getPolicyVer();

		} catch (SSOException e) {
			// The error is not rethrown; ssoApp stays null if the site lookup failed, and authn
			// checks for that case.
			exception = e;
			setLastStatus(AuthnStatus.SSO_FAIL, e.getExceptionCode().getValue(), e.getMessage());
			SSOLogger.log(SSOLogger.LogLevel.ERROR, this.lastStatus.getMessage(), request);	
			
		} finally {
			// Runs whether setup succeeded or failed, so every request is logged.
			WebUtil.logHttpServletRequest(request); 
		}		
	}
	
	private void checkLoginUI() throws SSOException {
		if (loginUI) return;
		if (StrUtil.isNullOrEmpty(ssoApp.getLoginUrl())) return;
		try {
			URI uriThis = new URI(url.getThisUrl());			
			URI uriLogin = new URI(url.getAppLoginPageUrl());
			loginUI = uriThis.getHost().equalsIgnoreCase(uriLogin.getHost()) 
						&& uriThis.getPath().equalsIgnoreCase(uriLogin.getPath());
			
			request.setAttribute("NSSO-LOGIN-UI-YN", loginUI);
		} catch (URISyntaxException ex) {
			throw new SSOException(SSOExceptionCode.InvalidParam, 
							"The URL value(" + ssoApp.getLoginUrl() + ") of the login UI set in (" + ssoApp.getCode()
							+ ") is not valid.");
			
		}
	}
	
	public SSOStatus authnLogin() {
		// Forcing loginUI makes checkLoginUI return at once and makes moveLoginUI a no-op for this
		// call.
		loginUI = true;
		// Defaults are installed only when the caller has not set its own handlers.
		if (authnHandler == null) authnHandler = new DefaultAuthnHandler(this);
		if (loginHandler == null) loginHandler = new DefaultLoginHandler(this);
		
		authn();
		return getLastStatus();
	}
	
	public void authnLoginWA() {
		authnLogin();
		if (response.isCommitted() || getLastStatus().getStatus() == null) return;	// answered, or an excluded request
		AuthnStatus status = getLastStatus().getStatus();
		// Goes to the Kerberos URL only for not-authenticated, first-visit or failed statuses that
		// carry no error code; any other status goes to the site's login URL.
		if ((status.equals(AuthnStatus.SSO_NOT_AUTHN) || status.equals(AuthnStatus.SSO_FIRST) || status.equals(AuthnStatus.SSO_FAIL))
				&& (getLastStatus().getCode() == SSOExceptionCode.NO_EXCEPTION.getValue()))
			redirect(url.getKerberosFullUrl());
		else
			redirect(getSsoApp().getLoginUrl());
	}
	
	public SSOStatus authnLoginStay() {
		// Suppresses error and unavailable pages so this call only reports a status.
		this.failMove = false;
		return authnLogin();
	}
	
	public SSOUser authn() {
		long start = System.currentTimeMillis(); 
		try {
			// Setup failed before a site was found, so no operation can run.
			if (this.ssoApp == null && this.exception != null) {
				doException(this.exception);
				return null;
			}
			
			// Filter agents let excluded requests pass; the status stays null, which authnLoginWA
			// uses to return without redirecting.
			if (ssoApp.getSsoProvider().getSsoAgent().getAgentType().equals(AgentType.FILTER) && 
					ssoApp.getSSOAppConf().isExcludedFilter(request)) {
				request.setAttribute("NSSO-EXCLUDED", true);
				return null;
			}

			// A setup error recorded after the site was found leaves user null, and no page is
			// written.
			if (lastStatus.getCode() == SSOExceptionCode.NO_EXCEPTION.getValue()) {
				try {
					checkLoginUI();
					// The request selects the operation, with AUTHN as the default.
					AuthnOperation oper = AuthnOperation.get(request, AuthnOperation.AUTHN); 
					user = oper.run(this);
					// The authn handler runs only for a plain AUTHN operation that produced a
					// user.
					if (oper.equals(AuthnOperation.AUTHN) && user != null) handleAuthn(user);
				} catch (SSOException e) {
					// Errors from the login-page check or the operation become a status, and
					// possibly a page; user keeps whatever value it already had.
					doException(e);
				}
			}
			return user;

		} finally {
			// Duration is logged on every exit path, including early returns.
			long time = System.currentTimeMillis() - start;
			SSOLogger.log(SSOLogger.LogLevel.DEBUG, String.format("[AuthnService:authn] took %d ms.", time), null);
		}
	}
	
	private void doException(SSOException e) {
		// Without a site, the first provider and the first of its sites taken from the
		// configuration supply the error page address; if either is missing, the unavailable page
		// is used.
		if (ssoApp == null) {
			SSOProvider suitProvider = null;
			SSOApp suitApp = null;
			try {
				SSOConf ssoConf = SSOConf.getInstance();
				if (ssoConf != null && !ssoConf.getSsoProviders().isEmpty()) suitProvider = ssoConf.getSsoProviders().values().iterator().next();
				if (suitProvider != null && !suitProvider.getSsoApps().isEmpty()) suitApp = suitProvider.getSsoApps().values().iterator().next();
			} catch (SSOException e2) {}
			
			if (suitProvider != null && suitApp != null) {
				moveError(e, suitProvider, suitApp);
			} else 
				moveUnavailable(e, suitProvider, suitApp);
			
			return;
		}

		SSOProvider provider = this.ssoApp.getSsoProvider();
		int errorCode = e.getExceptionCode().getValue();

		// Check Error Reaction
		if (provider.getSsoErrorReaction().isExist(ErrorBehavior.ABNORMAL, errorCode)) {
			this.setLastStatus(AuthnStatus.SSO_UNAVAILABLE, e.getExceptionCode().getValue(), e.getMessage());
			this.handleFail(this.getLastStatus());
			if (! isSPA() && ! isAjax()) 
				moveUnavailable(e, provider, ssoApp);
			
		} else {
			if (e instanceof SSODupException) {
				SSODupException dupEx = (SSODupException)e;
				this.setLastStatus(AuthnStatus.SSO_FAIL, dupEx.getExceptionCode().getValue(), dupEx.getMessage());
			} else {
				this.setLastStatus(AuthnStatus.SSO_FAIL, e.getExceptionCode().getValue(), e.getMessage());
			}			
			this.handleFail(this.getLastStatus());
			// Codes listed as NORMAL keep the fail status but write no page, leaving the response
			// to the caller.
			if (provider.getSsoErrorReaction().isExist(ErrorBehavior.NORMAL, errorCode)) return;
			if (! isSPA() && ! isAjax()) {
				moveError(e, provider, ssoApp);
			}
		}
	}
	
	public HttpServletRequest getRequest() { return this.request; }
	public HttpServletResponse getResponse() { return this.response; }
	public SSOApp getSsoApp() { return this.ssoApp; }
	public String getAppCode() { return this.appCode; }
	public int getPolicyVersion() { return this.policyVersion; }
	public String getCookieDomain() { return this.cookieDomain; }
	public String getCookiePath() { return this.cookiePath; }
	public boolean getLoginUI() { return this.loginUI; }
	public boolean getFailMove() { return this.failMove; }

	void setToken(String token) { this.token = token; }

	public String getSessionID() { return this.sessionPrev + this.sessionPost; }
	public String getSessionPrev() { return this.sessionPrev; }
	public AuthnService setSessionPrev(String sessionPrev) { 
		this.sessionPrev = sessionPrev;
		return this;
	}
	
	public String getSessionPost() { return this.sessionPost; }
	public AuthnService setSessionPost(String sessionPost) {
		this.sessionPost = sessionPost;
		return this;
	}
	
	public Date getWhenIdl() { return this.whenIdl; }
	public AuthnService setWhenIdl(Date whenIdl) {
		this.whenIdl = whenIdl;
		return this;
	}
	
	public Date getWhenDup() { return this.whenDup; }
	public AuthnService setWhenDup(Date whenDup) { 
		this.whenDup = whenDup;
		return this;
	}
	
	/**
	 * Returns a suffix such as ",pp=a%3D1" built from the raw text, or "" when no policy was set.
	 */
	public String getPersonalPolicy() { 
		if (this.personalPolicy == null) return ""; 
		return ",pp=" + this.encodedPolicy;
	}
	
	public AuthnService setPersonalPolicy(String personalPolicy) {
		this.encodedPolicy = personalPolicy;
		// URL-decodes as UTF-8, then splits into pairs on "," and splits each pair on "="; for
		// example "a%3D1%2Cb%3D2" decodes to "a=1,b=2" and gives a=1 and b=2.
		this.personalPolicy = StrUtil.toMap(Decode.url(personalPolicy, "UTF-8"), ",", "=");
		return this;
	}
	
	/**
	 * Returns "" both when no policy is set and when the key is absent.
	 */
	public String getPersonalPolicy(String key) {
		if (this.personalPolicy == null) return ""; 
		String val = this.personalPolicy.get(key);
		return val == null ? "" : val;
	}
	
	/**
	 * Checks the SSO token; an SSOAuthnException means the user is not yet authenticated, so the
	 * first-visit processing runs and null is returned.
	 */
	public SSOUser authnMain(AuthnService authnService) throws SSOException {
		try {
			return ssoApp.getSsoToken().authn(this);
			
		} catch (SSOAuthnException ex) {
			SSOAuthnProcessor.doFirst(this);
		}
		return null;
	}
	
	/**
	 * An empty returnURL falls back to the site URL; SPA requests skip the check, while others
	 * need a non-empty value that WebUtil.checkUrl accepts.
	 */
	public void checkReturnURL(String returnUrl) throws SSOException {
		boolean isSPA = isSPA();
		if (StrUtil.isNullOrEmpty(returnUrl)) returnUrl = ssoApp.getUrl();
		
		if (! isSPA) {
			if (StrUtil.isNullOrEmpty(returnUrl)) {
				SSOLogger.log(SSOLogger.LogLevel.ERROR, 
							"Missing param(returnURL). Params:" + WebUtil.getParameters(request), request);	
				throw new SSOException(SSOExceptionCode.MissingParam, "Missing param(returnURL).");
			}

			WebUtil.checkUrl(returnUrl);
		}
	}	
	
	/**
	 * Sends the browser to the SSO check service with a GET form that submits itself on load.
	 */
	public void moveSSO()  {
		String lastUrl = this.url.getThisUrl();
		String returnUrl = WebUtil.getRequestValue(this.getRequest(), "returnURL", "");
		if (! lastUrl.contains("returnURL=") && StrUtil.isNotEmpty(returnUrl)) 
            lastUrl += (lastUrl.contains("?") ? "&" : "?") + "returnURL=" + Encode.url(returnUrl);

		HTTPForm httpForm = new HTTPForm(this);
		httpForm.setActionURL(this.url.getSsoUrl());
		httpForm.addHiddenControl("returnURL", lastUrl);
		httpForm.addHiddenControl("ssosite", this.ssoApp.getCode());
		httpForm.setMethod("GET");
		httpForm.addOnLoadScript("document.forms.form.submit();");
		httpForm.write(request, response);
	}	
	
	/**
	 * Returns when already on the login page, which keeps that page from redirecting to itself; a
	 * missing login page URL raises MissingConfig.
	 */
	public void moveLoginUI() throws SSOException {
		if (loginUI) return;
		if (StrUtil.isNullOrEmpty(url.getAppLoginPageUrl())) 
			throw new SSOException(SSOExceptionCode.MissingConfig, 
					"The login URL is not set where the user can enter credential.(" + appCode + ")"); 
		
		HTTPForm httpForm = new HTTPForm(this);
		httpForm.setActionURL(url.getAppLoginPageUrl());
		httpForm.addHiddenControl("returnURL", url.getThisUrl());
		httpForm.addHiddenControl("ssosite", this.ssoApp.getCode());
		httpForm.setMethod("GET");
		httpForm.addOnLoadScript("document.forms.form.submit();");
		httpForm.write(request, response);
	}			
	/**
	 * Picks the fail page from the site, then the provider, then the "fail" config property, then
	 * a fixed local address, and submits the error code and message to it.
	 */
	public void moveUnavailable(SSOException e, SSOProvider suitProvider, SSOApp suitApp) {
		if (! failMove) return;

		String failUrl = "";
		if (suitApp != null) failUrl = suitApp.getFailUrl();				
		if (StrUtil.isNullOrEmpty(failUrl) && suitProvider != null) failUrl = suitProvider.getFailUrl();
		if (StrUtil.isNullOrEmpty(failUrl)) failUrl = SSOConf.getConfigXmlProperty("fail");
		
		// Uses the known current URL, else the site's automatic URL, else the raw request URL, so
		// the page works even when setup failed.
		String thisUrl = this.url != null ? this.url.getThisUrl() : 
						(suitApp != null ? suitApp.getAutoUrl(this.request) : 
									WebUtil.getCurrentUrl(request));
		String appCode = suitApp != null ? suitApp.getCode() : SSOConf.getConfigXmlProperty("code");
		// Prefers the recorded status message over the exception's message.
		String errMsg = StrUtil.isNullOrEmpty(lastStatus.getMessage()) ? e.getMessage() : lastStatus.getMessage();
		
		if (StrUtil.isNullOrEmpty(failUrl)) failUrl = "http://localhost/failure";						

		HTTPForm httpForm = new HTTPForm(this);
		httpForm.setActionURL(failUrl);
		httpForm.addHiddenControl("returnURL", thisUrl);
		httpForm.addHiddenControl("ssosite", appCode);
		httpForm.addHiddenControl("errorCode", String.valueOf(e.getExceptionCode().getValue()));
		httpForm.addHiddenControl("errorMessage", errMsg);

		httpForm.addOnLoadScript("document.forms.form.submit();");
		httpForm.setMethod("GET");
		httpForm.write(request, response);
	}
	
	/**
	 * Posts diagnostics to the error page as one hidden "data" field; any failure while building
	 * or writing it is only logged.
	 */
	public void moveError(SSOException e, SSOProvider suitProvider, SSOApp suitApp) {
		if (! failMove) return;

		try {
			String stacktrace = ExceptionUtil.getStackTrace(e);
			String headers = WebUtil.getHeaders(request);
			String params = WebUtil.getParameters(request);
			String serverInfo = SysUtil.serverName() + "|" + SysUtil.serverIp();
			String userAgent = request.getHeader("User-Agent");
			
			Map<String,String> map = new HashMap<String,String>();
			// Each value is URL-encoded before the map is joined with "," and "=", so commas or
			// equals signs inside values cannot break the pairs.
			map.put("ssosite", Encode.url(suitApp.getCode()));
			map.put("errorCode", Encode.url(String.valueOf(e.getExceptionCode().getValue())));
			// The message is left empty when the status carries no error code.
			map.put("errorMessage", Encode.url(lastStatus.getCode() == SSOExceptionCode.NO_EXCEPTION.getValue() ? "" : lastStatus.getMessage()));
			map.put("errorStack", Encode.url(stacktrace));
			// Timestamp in UTC, formatted as yyyyMMddHHmmss.
			map.put("errorDate", Encode.url(DateUtil.format("yyyyMMddHHmmss", DateUtil.getUtcNow())));
			map.put("returnURL", Encode.url(this.url != null ? this.url.getThisUrl() : suitApp.getAutoUrl(request)));
			map.put("headers", Encode.url(headers));
			map.put("userAgent", Encode.url(userAgent));
			map.put("params", Encode.url(params));
			map.put("serverInfo", Encode.url(serverInfo));
			map.put("userIP", Encode.url(WebUtil.getClientIP(request)));
			
			HTTPForm httpForm = new HTTPForm(this);
			// Uses the resolved error URL, or the provider base URL plus its error page when setup
			// never built the URLs.
			httpForm.setActionURL(this.url != null ? this.url.getErrorUrl() :                    
									suitApp.getProviderBaseUrl(request) + suitProvider.getPageError());
			// The joined pairs are passed through SSOCrypto before being placed in the form.
			httpForm.addHiddenControl("data", SSOCrypto.getInstance().getDefaultConfigValue(true, StrUtil.join(map, ",", "=")));
			httpForm.setMethod("POST");
			httpForm.addOnLoadScript("document.forms.form.submit();");
			httpForm.write(request, response);
		} catch (Exception ex) {
			SSOLogger.log(SSOLogger.LogLevel.ERROR, ex, request);
		}			
	}
	
	/**
	 * True only when the SSOAgent-Type header equals SPA, ignoring case.
	 */
	public boolean isSPA() {
		String agentType = request.getHeader("SSOAgent-Type");
		return StrUtil.isNotEmpty(agentType) && agentType.equalsIgnoreCase("SPA");
	}
	
	/**
	 * True only when X-Requested-With equals XMLHttpRequest, ignoring case; a null request gives
	 * false.
	 */
	public boolean isAjax() {
		if (request == null) return false;
		String requestedWith = request.getHeader("X-Requested-With"); 
		if (StrUtil.isNullOrEmpty(requestedWith)) return false;
		return requestedWith.equalsIgnoreCase("XMLHttpRequest");
	}


	/**
	 * Both encrypt and decrypt go through the provider's connection proxy and need a resolved
	 * site.
	 */
	public String encrypt(String value) throws SSOException { 
		return ssoApp.getSsoProvider().getConnProxy().encrypt(value); 
	}
	
	public String decrypt(String value) throws SSOException { 
		return ssoApp.getSsoProvider().getConnProxy().decrypt(value);  
	}

	public nets.sso.agent.web.v9.SSODup getDup() throws SSOException { 
		return new nets.sso.agent.web.v9.SSODup(ssoApp.getSsoProvider().getConnProxy(), request, url.getLoginUrl(), appCode);
	}

	/**
	 * On failure, either writes the error page or records a fail status for SPA and Ajax callers;
	 * null is returned in both cases.
	 */
	public nets.sso.agent.web.v9.SSOMfa getMfa() {
		try {
			return new nets.sso.agent.web.v9.SSOMfa(ssoApp.getSsoProvider().getConnProxy(), request, url.getLoginUrl(), ssoApp.getCode());
			
		} catch (SSOException e) {
			if (! isSPA() && ! isAjax())	moveError(e, ssoApp.getSsoProvider(), ssoApp);
			else this.setLastStatus(AuthnStatus.SSO_FAIL, e.getExceptionCode().getValue(), e.getMessage());	
		}
		return null;
	}
	
	
	// Methods for Artifact
	
	public SSOReqeuestArtifact requestArtifact() throws SSOException {
		// Authenticates first; only a success stores the user, and any other status raises
		// ArtifactRequiredLogon.
		SSOUser user = authnMain(this);
		if (this.getLastStatus().getStatus().equals(AuthnStatus.SSO_SUCCESS))
			this.user = user;
		else throw new SSOException(SSOExceptionCode.ArtifactRequiredLogon);		
		return SSOArtifact.request(this);
	}

	/**
	 * Uses the values given by the caller and does not authenticate here.
	 */
	public SSOReqeuestArtifact requestArtifact(String userId, String sessionValue, String param, String target) 
									throws SSOException { 
		return SSOArtifact.request(this, userId, sessionValue, param, target);
	}

	public SSOUrl getUrl() { return this.url; }

	public SSOStatus getLastStatus() {
		return this.lastStatus;
	}	
	
	public void setLastStatus(AuthnStatus status) {
		setLastStatus(status, SSOExceptionCode.NO_EXCEPTION.getValue(), null);
	}
	
	/**
	 * Replaces the status with a new SSOStatus bound to this request, rather than changing the
	 * current one.
	 */
	public void setLastStatus(AuthnStatus status, int code, String msg) {
		lastStatus = new SSOStatus(status, code, msg, this.request);		
	}	

	public SSOUser getUser() { 
		return this.user; 
	}
	
	/**
	 * On success, writes result, status, escaped user and session IDs, the attributes appended by
	 * the user object, and the token or "". Otherwise it writes the status name, or "" when the
	 * status is null, along with the code and the escaped message.
	 */
	public String getUserJson() {
		StringBuilder sb = new StringBuilder();
		if (lastStatus.getStatus() == AuthnStatus.SSO_SUCCESS) {
			sb.append("{\"result\": true,")
				.append("\"authStatus\": \"").append(lastStatus.getStatus().name()).append("\",")
				.append("\"userId\": \"").append(Encode.escapeJson(user.getUserID())).append("\",")
				.append("\"sessionId\": \"").append(Encode.escapeJson(user.getSessionID())).append("\",")
				.append("\"userAttribute\": [");
			user.appendAttrs(sb);
			sb.append("],")
				.append("\"token\":\"").append(StrUtil.isNotEmpty(token) ? token : "").append("\"")
			.append("}");
					
		} else {
			sb.append("{\"result\": false,")
				.append("\"authStatus\": \"").append(lastStatus.getStatus() == null ? "" : lastStatus.getStatus().name()).append("\",")
				.append("\"errorCode\": ").append(lastStatus.getCode()).append(",")
				.append("\"errorMessage\": \"").append(Encode.escapeJson(lastStatus.getMessage())).append("\"")
			.append("}");
		}
		return sb.toString();
	}
	
	public String getConfJson() {
		SSOUrl url = this.getUrl();
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		// The result is true whenever no error code is recorded, even if authentication itself
		// never ran.
		if (this.getLastStatus().getCode() == SSOExceptionCode.NO_EXCEPTION.getValue()) {
			sb.append("\"result\": true,")
				.append("\"ssosite\": \"").append(this.getAppCode()).append("\",")
				.append("\"defaultUrl\": \"").append(url.getAppUrl()).append("\",")
				.append("\"urlSSOLogonService\": \"").append(url.getLoginUrl()).append("\",")
				.append("\"urlSSOCheckService\": \"").append(url.getSsoUrl()).append("\",")
				.append("\"urlSSOLogoffService\": \"").append(url.getLogoutUrl()).append("\"");
		} else {
			sb.append("\"result\": false,")
			.append("\"errorCode\": ").append(this.getLastStatus().getCode()).append(",")
			.append("\"errorMessage\": \"").append(Encode.escapeJson(this.getLastStatus().getMessage())).append("\"");
		}
		sb.append("}");
		return sb.toString();
	}
	
	public void setAuthnHandler(SSOAuthnHandler authnHandler) { this.authnHandler = authnHandler; }
	public void setLoginHandler(SSOLoginHandler loginHandler) { this.loginHandler = loginHandler; }
	public void setLogoutHandler(SSOLogoutHandler logoutHandler) { this.logoutHandler = logoutHandler; }
	public void setFailHandler(SSOFailHandler failHandler) { this.failHandler = failHandler; }
	/**
	 * Each handle method is a no-op when its handler is unset; only handleFail declares no
	 * SSOException.
	 */
	public void handleAuthn(SSOUser user) throws SSOException { if (authnHandler != null) authnHandler.run(user); }
	public void handleLogin(SSOUser user) throws SSOException { if (loginHandler != null) loginHandler.run(user); }
	public void handleLogout(SSOUser user) throws SSOException { if (logoutHandler != null) logoutHandler.run(user); }
	public void handleFail(SSOStatus status) { if (failHandler != null) failHandler.run(status); }
	public boolean existLogoutHandler() { return logoutHandler != null; }

	public String getCookie(String name, String defaultValue) { return WebUtil.getCookie(this.getRequest().getCookies(), name, defaultValue); }
	public String getRequestValue(String name, String defaultValue) { return WebUtil.getRequestValue(this.getRequest(), name, defaultValue); }
	
	/**
	 * Skipped for SPA requests or when naRemoved is "T"; otherwise the four request values, each
	 * defaulting to "", go to the agent's check.
	 */
	public void checkNr() throws SSOException {
		if (isSPA()) return;
		String naRemove = WebUtil.getRequestValue(request, "naRemoved", "");
		if ("T".equals(naRemove)) return;
		
		String nrKey = WebUtil.getRequestValue(request, "nrkey", "");
		String nrVal = WebUtil.getRequestValue(request, "nrval", "");
		String returnUrl = WebUtil.getRequestValue(request, "returnURL", "");
		String siteId = WebUtil.getRequestValue(request, "ssosite", "");
		
		ssoApp.getSsoProvider().getSsoAgent().checkNr(nrKey, nrVal, returnUrl, siteId);
	}

	public void isXSSVulnerable() throws SSOException {
		if (isSPA()) return;
		
		Enumeration<String> parameterNames = request.getParameterNames();
		while (parameterNames.hasMoreElements()) {
			String name = parameterNames.nextElement();
			// The password parameter is never inspected.
			if (name.equals("password")) continue;
			String value = getRequestValue(name, "");
			if (StrUtil.isNullOrEmpty(value)) continue;
			// decode repeatedly until the value no longer changes
			while(! value.equals(Decode.url(value))) value = Decode.url(value);
			// For example "%253Cscript" decodes to "%3Cscript", then to "<script", and is
			// lower-cased before the agent's check.
			value = value.toLowerCase();
			ssoApp.getSsoProvider().getSsoAgent().isXSSVulnerable(name, value);
		}
	}
	
	/**
	 * Uses the agent's redirect when the whole chain is available, for example after a failed
	 * setup, and falls back to the plain HTTP redirect otherwise.
	 */
	public void redirect(String url) {
		if (ssoApp != null && ssoApp.getSsoProvider() != null && ssoApp.getSsoProvider().getSsoAgent() != null) {
			ssoApp.getSsoProvider().getSsoAgent().redirect(request, response, url);;
		} else {
			HTTP.redirect(request, response, url, null);
		}
	}

}
