/*
 * Runs a single sign-on check on each HTTP request and passes the results to downstream code as
 * request headers set on a MutableHttpServletRequest wrapper. It first clears any client-sent SSO
 * headers. It then builds an AuthCheck, sets headers about the site and the form field names, and
 * skips SSO for requests the site configuration excludes. Next it branches on the status from
 * checkLogon: success adds user headers and continues, and first access lets trySSO answer.
 * Failure either redirects or continues with error headers, and an unavailable service redirects
 * to the logon URL. Configuration or lookup errors are logged and the request continues without
 * authentication.
 */
package nets.sso.agent.v2020.filter;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.v2020.authcheck.AuthCheck;
import nets.sso.agent.v2020.common.enums.AuthStatus;
import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.v2020.common.logging.SsoLogger;
import nets.sso.agent.v2020.common.util.Utility;
import nets.sso.agent.v2020.conf.AgentConf;
import nets.sso.agent.web.v2020.filter.request.MutableHttpServletRequest;

/**
 * Servlet Filter implementation class NETSWebSsoFilter
 */
public class NETSWebSSOFilter implements Filter {

	/* (non-Java-doc)
	 * Default constructor.
	 */
	public NETSWebSSOFilter() {
	}

	/* (non-Java-doc)
	 * @see javax.servlet.Filter#init(FilterConfig config)
	 */
	public void init(FilterConfig config) {
	}

	/* (non-Java-doc)
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {

		HttpServletRequest request = (HttpServletRequest) req;
		// The wrapper is what every later step and each chain.doFilter call receives, so headers
		// put here are the ones downstream code reads.
		MutableHttpServletRequest mutableRequest = new MutableHttpServletRequest(request);
		// headers the client sent under the filter's names are hidden: only the filter sets them
		Enumeration<String> headerNames = request.getHeaderNames();
		while (headerNames != null && headerNames.hasMoreElements()) {
			String headerName = headerNames.nextElement();
			// The match ignores case and covers both separators, so a client-sent "sso_site_id" is
			// cleared before the filter sets SSO_SITE_ID itself.
			if (headerName.toUpperCase().startsWith("SSO-") || headerName.toUpperCase().startsWith("SSO_")) {
				mutableRequest.putHeader(headerName, null);
			}
		}

		HttpServletResponse response = (HttpServletResponse) res;

		AuthCheck auth;
		try {
			// If this constructor throws, auth stays unassigned; both catch blocks return, so the
			// exclusion check below only runs with a built AuthCheck.
			auth = new AuthCheck(mutableRequest, response);
		
			if (auth.getSsoProvider() == null) {
				throw new AgentException(AgentExceptionCode.MissingSSOSite, "Can't find configuration of SSO-PROVIDER. Check FQDN '" + request.getServerName() + "'.");
			}
			
			if (auth.getSsoSite() == null) {
				throw new AgentException(AgentExceptionCode.MissingSSOSite, "Can't find configuration of SSO-SITE. Check FQDN '" + request.getServerName() + "'.");
			}
			
			mutableRequest.putHeader("SSO-URL-THIS", auth.getThisUrl());
			mutableRequest.putHeader("SSO-URL-DEFAULT", auth.getSsoSite().getDefaultReturnUrl());
			
			// These tell the downstream page which form field names the SSO logon expects, as
			// fixed values.
			mutableRequest.putHeader("SSO-TAG-USERID", "userID");
			mutableRequest.putHeader("SSO-TAG-USERPW", "password");
			mutableRequest.putHeader("SSO-TAG-CREDTYPE", "credType");
			mutableRequest.putHeader("SSO-TAG-RETURNURL", "returnURL");
			mutableRequest.putHeader("SSO-TAG-SSOSITE", "ssosite");
			mutableRequest.putHeader("SSO_SITE_ID", auth.getSsoSite().getCode());

		} catch (AgentException e) {
			// A configuration error does not block the request: it continues, marked
			// unauthenticated and carrying the exception code.
			SsoLogger.log(AgentConf.LogLevel.WARNING, e.getMessage(), mutableRequest);
			
			// set header
			mutableRequest.putHeader("SSO-IS-AUTH", "F");
			mutableRequest.putHeader("SSO-ERR-CODE", e.getExceptionCode().toString());
			
			// call next filter
			chain.doFilter(mutableRequest, res);
			
			return;
			
		} catch (Exception e) {
			// Unlike the AgentException path, no SSO-IS-AUTH or error-code header is set here.
			SsoLogger.log(AgentConf.LogLevel.WARNING, e.toString(), mutableRequest);
			chain.doFilter(mutableRequest, res);
			return;
		}

		// requests excluded by the application configuration skip SSO
		boolean isExcluded = auth.getSsoSite().getAppConf().isExcludedFilter(mutableRequest);
		if(isExcluded == true)
		{
			// Excluded requests never reach checkLogon, so they carry no SSO-IS-AUTH header.
			mutableRequest.putHeader("SSO-IS-EXCLUDE", "T");
			chain.doFilter(mutableRequest, res);
			return;
		}

		try {
			AuthStatus status = auth.checkLogon();
			
			if (status == AuthStatus.SSOSuccess) {
				doSsoSuccess(mutableRequest, auth);
				
				chain.doFilter(mutableRequest, response);
				return;
				
			} else if (status == AuthStatus.SSOFirstAccess) {
				// The chain is not called, because trySSO produces the response itself.
				doSsoFirstAccess(mutableRequest, response, auth);
				// auth.trySSO() will process response
				return;
				
			} else if (status == AuthStatus.SSOFail) {
				// False means doSsoFail has already sent a redirect, so calling the chain would
				// write a second response.
				boolean continueFilter = doSsoFail(mutableRequest, response, auth);
				
				if (continueFilter) {
					chain.doFilter(mutableRequest, response);
				}
				
				return;
				
			} else if (status == AuthStatus.SSOUnAvailable) {
				// The logon URL is taken from the original request, not from the wrapper with its
				// added headers.
				Utility.submitNextUrl(request, response,
				    		 auth.getSsoSite().getLogonUrl(request),
				    		 auth.getSsoProvider().getAgentConf().getNavRedirectYn(),
				    		 auth.getSsoProvider().getAgentConf().getFrameTopYn());
				return;
			}
		}
		catch (AgentException e)
		{
			// Errors from checkLogon or the helpers are logged, and the request falls through to
			// the chain with whatever headers were set before the error.
			SsoLogger.log(AgentConf.LogLevel.WARNING, e.getMessage(), mutableRequest);
		}
		catch (URISyntaxException e)
		{
			SsoLogger.log(AgentConf.LogLevel.WARNING, e.toString(), mutableRequest);
		}
		// Also reached when checkLogon returns a status none of the four branches handles.
		chain.doFilter(mutableRequest, response);
	}

	private void doSsoSuccess(MutableHttpServletRequest request, AuthCheck auth) throws AgentException {
		// set header
		request.putHeader("SSO-IS-AUTH", "T");
		request.putHeader("SSO-USER-ID", auth.getUserID());
		
		String logoffPage = auth.getSsoSite().getLogoffUrl(request);
		request.putHeader("SSO-URL-LOGOFF", logoffPage);
		
		// The duplicate-session headers are added only when AuthCheck reports a value, so their
		// absence means no duplicate was recorded.
		if (Utility.isNotEmpty(auth.getDuplicationIP())) {
			request.putHeader("SSO-DUP-IP", auth.getDuplicationIP());
		}
		
		if (Utility.isNotEmpty(auth.getDuplicationTime())) {
			request.putHeader("SSO-DUP-TIME", auth.getDuplicationTime());
		}
		
		// add attributes
		if (auth.getUserInfoCollection() != null) {
			// Each user attribute becomes one header. For example, key "dept" yields
			// SSO-ATTR-DEPT, with its value URL-encoded as UTF-8 so that non-ASCII text fits in a
			// header.
			for (String key : auth.getUserInfoCollection().keySet()) {
				request.putHeader("SSO-ATTR-" + key.toUpperCase(), 
					Utility.encodeUrl(auth.getUserInfoCollection().get(key), "UTF-8"));
			}
		}
	}

	private void doSsoFirstAccess(MutableHttpServletRequest request, HttpServletResponse response, AuthCheck auth) throws AgentException {
		// set header
		request.putHeader("SSO-IS-AUTH", "F");
		request.putHeader("SSO-ERR-CODE", String.valueOf(auth.getErrCode()));
		// With a logon URL "/logon" and site code "S1", this header becomes "/logon?ssosite=S1".
		request.putHeader("SSO-URL-LOGON", auth.getSsoSite().getLogonUrl(request) + "?" + "ssosite" + "=" + auth.getSsoSite().getCode());
		
		// A returnURL parameter on the request takes precedence over the current URL as the place
		// to come back to after SSO.
		String returnUrl = request.getParameter("returnURL");
		if (Utility.isNullOrEmpty(returnUrl)) {
			returnUrl = auth.getThisUrl();
		}
		
		// Do TrySSO
		auth.trySSO(returnUrl);
	}

	/**
	 * Returns true when the caller should continue the filter chain and false when a redirect has
	 * already been sent.
	 */
	private boolean doSsoFail(MutableHttpServletRequest request, HttpServletResponse response, AuthCheck auth) throws AgentException, URISyntaxException {
		// set header
		request.putHeader("SSO-IS-AUTH", "F");
		request.putHeader("SSO-ERR-CODE", String.valueOf(auth.getErrCode()));
		request.putHeader("SSO-URL-LOGON", auth.getSsoSite().getLogonUrl(request) + "?" + "ssosite" + "=" + auth.getSsoSite().getCode());

		String returnUrl = request.getParameter("returnURL");
		if (Utility.isNullOrEmpty(returnUrl)) {
			returnUrl = auth.getThisUrl();
		}

		// compare url: the default logon page itself is not redirected again
		String url = request.getRequestURI().trim();
		String path = url.substring(url.indexOf("/"), !url.contains("?") ? url.length() : url.indexOf("?") - 1);
		// When the request is for the default logon page itself, the error details passed in its
		// query are copied into headers and the chain continues, so that page is not redirected to
		// itself again.
		if (path.equalsIgnoreCase(auth.getSsoSite().getDefaultLogonUrl())) {
			request.putHeader("SSO-ERR-CODE", request.getParameter("errorCode"));
			request.putHeader("SSO-DUP-IP", request.getParameter("dupIp"));
			request.putHeader("SSO-DUP-TIME", request.getParameter("dupTime"));
			return true;
		}

		// This stays empty if building the logoff URL throws, and the redirect below then carries
		// only returnLogon.
		String logoffPage = "";
		try {
			logoffPage = auth.getSsoSite().getLogoffUrl(request) + "?"
						+ "ssosite" + "=" + auth.getSsoSite().getCode() + "&" 
						+ "returnURL" + "=";
		} catch (Exception e) {
			SsoLogger.log(AgentConf.LogLevel.WARNING, e.toString(), request);
		}

		// DisposeError
		if (auth.getErrCode() == AgentExceptionCode.NoException.getValue()) {
			String logonPage = auth.getSsoSite().getDefaultLogonUrl() + "?" + "returnURL" + "=";
			
			Utility.submitNextUrl(request, response,
				logonPage + Utility.encodeUrl(returnUrl, "UTF-8"),
				auth.getSsoProvider().getAgentConf().getNavRedirectYn(), 
				auth.getSsoProvider().getAgentConf().getFrameTopYn());
			
			return false;
		}
		
		// ErrorLogoffYn
		if (auth.getSsoSite().getAppConf().getErrorLogoutYn()) {

			// The no-error case has already returned above, so one of the two branches below
			// always fills this value.
			String returnLogon = "";
			// DuplicatedLogonFailError
			if (auth.getErrCode() == AgentExceptionCode.SessionDuplicationCheckedLastPriority.getValue()) {
				// The whole logon URL is encoded because it becomes the value of the returnURL
				// parameter on the logoff URL: the redirect logs off first and then lands on the
				// logon page showing the error.
				returnLogon = auth.getSsoSite().getDefaultLogonUrl() + "?"
						+ "errorCode" + "=" + auth.getErrCode() + "&"
						+ "dupIp" + "=" + auth.getDuplicationIP() + "&"
						+ "dupTime" + "=" + auth.getDuplicationTime();
				returnLogon = Utility.encodeUrl(returnLogon, "UTF-8");
				
			} else if (auth.getErrCode() != AgentExceptionCode.NoException.getValue()){
				returnLogon = auth.getSsoSite().getDefaultLogonUrl() + "?" + "errorCode" + "=" + auth.getErrCode();
				returnLogon = Utility.encodeUrl(returnLogon, "UTF-8");
			}

			// logoff -> logon...
			Utility.submitNextUrl(request, response,
	            logoffPage + returnLogon, 
				auth.getSsoProvider().getAgentConf().getNavRedirectYn(), 
				auth.getSsoProvider().getAgentConf().getFrameTopYn() );
				// Filter Breaks

			return false;
		}

		// Recognizes Duplicated Session if duplicated ip and time exists.
		// set header
		if (Utility.isNotEmpty(request.getParameter("errorCode"))) {
			// With error logout turned off, the chain continues, and any error code or duplicate
			// details that arrived as query parameters are passed on as headers.
			request.putHeader("SSO-ERR-CODE", request.getParameter("errorCode"));
		}
		
		if (Utility.isNotEmpty(request.getParameter("dupIp"))) {
			request.putHeader("SSO-DUP-IP", request.getParameter("dupIp"));
		}
		
		if (Utility.isNotEmpty(request.getParameter("dupTime"))) {
			request.putHeader("SSO-DUP-TIME", request.getParameter("dupTime"));
		}
		return true;
	}

    public void destroy() {}
}
