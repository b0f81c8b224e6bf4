/*
 * Handles the agent's side of sign-on, sign-off and the server's error and clear responses, mostly
 * by writing cookies and sending the browser on. logon reads the request, may reload
 * configuration, then goes to doNaSet on an error, doNaClear on mode "clear", or resolves a server
 * response and calls doLogonSuccess. doLogonSuccess sets the token, attribute and MFA cookies and
 * fills the AuthCheck with session value, user ID and attributes. logoff deletes the same cookies
 * and walks the encoded Urls chain one LOGOUT hop per request, using a self-submitting form. The
 * AuthCheck carries request, response, provider and site, and logon may replace its provider and
 * site.
 */
package nets.sso.agent.web.v2020.authcheck;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.v2020.common.bindings.HTTP;
import nets.sso.agent.web.v2020.common.bindings.HttpForm;
import nets.sso.agent.web.v2020.common.bindings.MoveUrl;
import nets.sso.agent.web.v2020.common.bindings.Url;
import nets.sso.agent.web.v2020.common.enums.AuthStatus;
import nets.sso.agent.web.v2020.common.enums.WebApplicationAuthnType;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.logging.SsoLogger;
import nets.sso.agent.web.common.util.ConvertUtil;
import nets.sso.agent.web.common.util.DateUtil;
import nets.sso.agent.web.common.util.Encode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.web.v2020.common.webservice.AgentServiceProxy;
import nets.sso.agent.web.v2020.common.webservice.ReceiveResponse;
import nets.sso.agent.web.v2020.conf.AgentConf;
import nets.sso.agent.web.v2020.conf.AttrConf;
import nets.sso.agent.web.v2020.conf.SSOConfig;
import nets.sso.agent.web.v2020.conf.TokenConf;

class AuthnProcessor {
	
	//###############################################################################################
	// Logon 
	//###############################################################################################
	static boolean logon(AuthCheck authCheck, boolean redirect) throws AgentException {
		// Every input is read with an empty-string default, so the checks below test for emptiness
		// rather than relying on null.
		String returnUrl = WebUtil.getRequestValue (authCheck.getRequest(), "returnURL", "");
		String site_id = WebUtil.getRequestValue(authCheck.getRequest(), "ssosite", "");
		String artifactID = WebUtil.getRequestValue (authCheck.getRequest(), "artifactID", "");
		String ssoResponse = WebUtil.getRequestValue (authCheck.getRequest(), "ssoResponse", "");
		String errorCode = WebUtil.getRequestValue (authCheck.getRequest(), "errorCode", "");
		String errorMessage = WebUtil.getRequestValue (authCheck.getRequest(), "errorMessage", "");
		String policyVersion = WebUtil.getRequestValue (authCheck.getRequest(), "policyVersion", "");
		String naMode = WebUtil.getRequestValue (authCheck.getRequest(), "mode", "");

		String nr_key = WebUtil.getRequestValue(authCheck.getRequest(), "nrkey", "");
		String nr_val = WebUtil.getRequestValue(authCheck.getRequest(), "nrval", "");

		// A header value of "SPA" in any case marks a single-page client; for it no redirect or
		// form is written, and only cookies and the return value report the outcome.
		String contentType = authCheck.getRequest().getHeader("SSOAgent-Type");
		boolean isSPA = (StrUtil.isNotEmpty(contentType) && contentType.equalsIgnoreCase("SPA"));

		// With this fallback, the missing-returnURL error below fires only when both the parameter
		// and the site URL are empty.
		if (StrUtil.isNullOrEmpty(returnUrl))
			returnUrl = authCheck.getSsoSite().getUrl();

		// In case of SPA, Skip Validation of returnURL
		if (!isSPA) {
			if (StrUtil.isNullOrEmpty(returnUrl))
			{
				SsoLogger.log(AgentConf.LogLevel.ERROR, "Missing param(returnURL). Params:" + getParameters(authCheck.getRequest()), authCheck.getRequest());
				throw new AgentException (AgentExceptionCode.MissingParam, "Missing param(returnURL).");
			}
			// Both checks run before the error and clear branches, so a response carrying an
			// errorCode with a bad returnURL is still rejected before any cookie is set.
			nets.sso.agent.web.v2020.common.util.WebUtil.checkUrl (returnUrl);
			authCheck.getSsoProvider().getAgentConf().checkNr (nr_key, nr_val, returnUrl, site_id);
		}
		
		// A newer numeric policy version reloads configuration; e.g. current version 5 and "7"
		// reloads, while "abc" parses to 0 and never does. The provider and site are then fetched
		// again by server name, so the code below, including doNaSet, uses the reloaded settings.
		if (StrUtil.isNotEmpty (policyVersion) && ConvertUtil.parseInt(policyVersion, 0) > authCheck.getSsoProvider().getPolicyVer())
		{
			SSOConfig.reload (policyVersion, authCheck.getSsoSite().getFqdn());
			authCheck.setSsoProvider (SSOConfig.getInstance().getCurrentSSOProvider (authCheck.getRequest().getServerName()));
			authCheck.setSsoSite (authCheck.getSsoProvider().getCurrentSSOSite (authCheck.getRequest().getServerName()));
		}
		
		// An errorCode takes precedence over mode=clear and over any artifact or ssoResponse in
		// the same request.
		if (StrUtil.isNotEmpty (errorCode))
		{
			doNaSet (authCheck, errorCode, errorMessage, returnUrl, isSPA);
			return false;
		}
		if (StrUtil.isNotEmpty (naMode) && naMode.equalsIgnoreCase("clear"))
		{
			doNaClear (authCheck, returnUrl, isSPA);
			return false;
		}
		
		ReceiveResponse receiveResponse = null;
		// The site's authn type decides the source: an artifact ID resolved through a service
		// call, or an ssoResponse value carried in the request itself.
		if (authCheck.getSsoSite().getAuthnType() == WebApplicationAuthnType.ArtifactResolve)
		{
			if (StrUtil.isNullOrEmpty (artifactID))
			{
				SsoLogger.log(AgentConf.LogLevel.ERROR, "Missing artifact-id. Params:" + getParameters(authCheck.getRequest()), authCheck.getRequest());
				throw new AgentException (AgentExceptionCode.LogonMissingArtifactID);
			}

			AgentServiceProxy service = new AgentServiceProxy (authCheck.getSsoProvider(), authCheck.getSsoProvider().isValidateSecureChannel());
			receiveResponse = service.logonWebApplication (artifactID, authCheck.getSsoSite().getCode());
		}
		else 
		{
			if (StrUtil.isNullOrEmpty (ssoResponse))
			{
				SsoLogger.log(AgentConf.LogLevel.ERROR, "Missing ssoResponse. Params:" + getParameters(authCheck.getRequest()), authCheck.getRequest());
				throw new AgentException (AgentExceptionCode.LogonMissingSSOResponse);
			}
			
			receiveResponse = new ReceiveResponse (authCheck.getSsoProvider(), ssoResponse, "");
		}
		
		// Only a status of "false" in any case takes the error path, passing the server's own code
		// and message to doNaSet; any other status is handled as success.
		if (receiveResponse.getData("status").equalsIgnoreCase("false"))
		{
			doNaSet (authCheck, receiveResponse.getData("errorCode"), receiveResponse.getData("errorMessage"), returnUrl, isSPA);
			return false;
		} 
		else
		{
			doLogonSuccess (authCheck, receiveResponse);
			
			// Cookies and AuthCheck state are already set by doLogonSuccess, so an SPA caller gets
			// true with no response body written.
			if (isSPA)
				return true;

			// The form alternative posts to returnUrl with no hidden fields and submits itself on
			// load, giving a POST in place of a redirect.
			if (redirect) {
				HTTP.redirect (authCheck.getRequest(), authCheck.getResponse(), returnUrl, null);
			}
			else {
				HttpForm httpForm = new HttpForm();
				httpForm.setActionURL (returnUrl);
				httpForm.addOnLoadScript ("document.forms.form.submit();");
				httpForm.write (authCheck.getRequest(), authCheck.getResponse());
			}
		}
		return true;
	}

	/**
	 * Builds a log string such as "[a=1],[b=2]"; for a multi-valued parameter, getParameter yields
	 * only its first value.
	 */
	private static String getParameters(HttpServletRequest request) {
		StringBuffer sb = new StringBuffer();

		@SuppressWarnings("unchecked")
		Enumeration<String> e = request.getParameterNames();

		while (e.hasMoreElements()) {
			String name = e.nextElement();

			if (sb.length() > 0)
				sb.append(",");

			sb.append("[").append(name).append("=").append(request.getParameter(name)).append("]");
		}

		return sb.toString();
	}


	//###############################################################################################
	// Token-Header Authn
	//###############################################################################################
	static AuthStatus logonTokenHeader (AuthCheck authCheck, String tokenHeader) throws AgentException
	{
		// Unlike logon, this path writes no redirect and sets no error cookies; it reports the
		// result through the returned AuthStatus.
		AgentServiceProxy service = new AgentServiceProxy (authCheck.getSsoProvider(), authCheck.getSsoProvider().isValidateSecureChannel());
		ReceiveResponse receiveResponse = service.logonWebApplicationUsingDeviceHeader(tokenHeader, authCheck.getSsoSite().getCode());
		if (receiveResponse.getData("status").equalsIgnoreCase("true")){

			doLogonSuccess (authCheck, receiveResponse);
			return AuthStatus.SSOSuccess;

		}
		else
		{
			// A missing or non-numeric error code is recorded as 0.
			authCheck.setErrCode (ConvertUtil.parseInt(receiveResponse.getData("errorCode"), 0));
			return AuthStatus.SSOFail;
		}
	}

	
	//###############################################################################################
	// Logoff 
	//###############################################################################################
	static void logoff (AuthCheck authCheck) throws AgentException {
		String returnUrl = WebUtil.getRequestValue (authCheck.getRequest(), "returnURL", "");
		String site_id = WebUtil.getRequestValue (authCheck.getRequest(), "ssosite", "");
		String urlEncoded = WebUtil.getRequestValue (authCheck.getRequest(), "Urls", "");

		String nr_key = WebUtil.getRequestValue(authCheck.getRequest(), "nrkey", "");
		String nr_val = WebUtil.getRequestValue(authCheck.getRequest(), "nrval", "");

		// Cookies are removed before returnURL is validated, so they are deleted even when the URL
		// check below throws.
		removeCookies (authCheck);
		
		if (StrUtil.isNullOrEmpty(returnUrl))
			returnUrl = authCheck.getSsoSite().getUrl();

		nets.sso.agent.web.v2020.common.util.WebUtil.checkUrl(returnUrl);
		authCheck.getSsoProvider().getAgentConf().checkNr (nr_key, nr_val, returnUrl, site_id);

		SsoLogger.log(AgentConf.LogLevel.DEBUG, "(logoff) returnURL:" + returnUrl, authCheck.getRequest());
		SsoLogger.log(AgentConf.LogLevel.DEBUG, "(logoff) Urls:" + urlEncoded, authCheck.getRequest());

		// With no Urls chain, or none of LOGOUT type, the sign-off ends with a plain redirect to
		// returnUrl.
		if (StrUtil.isNullOrEmpty(urlEncoded)) {
			HTTP.redirect (authCheck.getRequest(), authCheck.getResponse(), returnUrl, null);
			return;
		}

		MoveUrl moveUrl = new MoveUrl (urlEncoded);
		Url url = moveUrl.getUrl(Url.UrlType.LOGOUT);
		if (url == null) {
			HTTP.redirect (authCheck.getRequest(), authCheck.getResponse(), returnUrl, null);
			return;
		}
		
		// The chosen LOGOUT entry is taken out before the rest is re-encoded, so each hop shortens
		// the chain; e.g. three LOGOUT URLs take three form posts and then a redirect to returnUrl
		// at the last site.
		moveUrl.remove (url);
		
		HttpForm httpForm = new HttpForm();
		httpForm.setActionURL (url.getUrl());
		httpForm.addHiddenControl("ssosite", url.getSsoSite());  
		httpForm.addHiddenControl("returnURL", returnUrl);
		httpForm.addHiddenControl("Urls", moveUrl.toString());
		// The form carries the target's ssosite, the unchanged returnURL, the shortened chain and
		// op=LO to the next site.
		httpForm.addHiddenControl("op", "LO");
		httpForm.addOnLoadScript("document.forms.form.submit();");
		httpForm.write (authCheck.getRequest(), authCheck.getResponse());
	}

	/**
	 * Deletes what doLogonSuccess sets: the token and attribute cookies, the DeviceDna state when
	 * both provider and agent flags are on, and the MFA cookie when MFA is enabled.
	 */
	static void removeCookies (AuthCheck authCheck) throws AgentException
	{
		TokenConf tokenConf = authCheck.getSsoSite().getTokenConfig();
		AttrConf attrConf = authCheck.getSsoSite().getAttrConfig();
		
		WebUtil.deleteCookie (authCheck.getResponse(), tokenConf.getName(), authCheck.getCookiePath(), authCheck.getCookieDomain(), tokenConf.getHttpOnly(), tokenConf.getSecure());
		WebUtil.deleteCookie (authCheck.getResponse(), attrConf.getName(), authCheck.getCookiePath(), authCheck.getCookieDomain(), attrConf.getHttpOnly(), attrConf.getSecure());
		
		if (authCheck.getSsoProvider().getDeviceDnaYn() && authCheck.getSsoProvider().getAgentConf().getDeviceDnaYn())
		{
			DeviceDna.disuseDna (authCheck.getResponse(), authCheck.getSsoSite());
		}
		
		if (authCheck.getSsoProvider().getMfa().getEnable())
		{
			// The MFA cookie is deleted with the token config's HttpOnly and Secure flags, the
			// same ones used when doLogonSuccess set it.
			WebUtil.deleteCookie (authCheck.getResponse(), authCheck.getSsoProvider().getMfa().getCookieName(), authCheck.getCookiePath(), authCheck.getCookieDomain(), tokenConf.getHttpOnly(), tokenConf.getSecure());
		}
	}
	
	/**
	 * The token string is parsed here directly, not read back from the cookie, so session value,
	 * user ID and attributes are available in this same request.
	 */
	private static void doLogonSuccess (AuthCheck authCheck, ReceiveResponse receiveResponse) throws AgentException
	{
		String tokenString = receiveResponse.getData("authToken");
		String attributeString = receiveResponse.getData("attribute");
		String tfaCookie = receiveResponse.getData("tfaCookie");

		TokenConf tokenConfig = authCheck.getSsoSite().getTokenConfig();
		AttrConf attributeConfig = authCheck.getSsoSite().getAttrConfig();

		WebUtil.setCookie (authCheck.getResponse(), tokenConfig.getName(), tokenString, authCheck.getCookiePath(), authCheck.getCookieDomain(), tokenConfig.getHttpOnly(), tokenConfig.getSecure());
		WebUtil.setCookie (authCheck.getResponse(), attributeConfig.getName(), attributeString, authCheck.getCookiePath(), authCheck.getCookieDomain(), attributeConfig.getHttpOnly(), attributeConfig.getSecure());

		// The MFA cookie is written only when MFA is enabled and the server sent a non-empty
		// tfaCookie value.
		if (authCheck.getSsoProvider().getMfa().getEnable() && StrUtil.isNotEmpty(tfaCookie))
		{
			WebUtil.setCookie (authCheck.getResponse(), authCheck.getSsoProvider().getMfa().getCookieName(), tfaCookie, authCheck.getCookiePath(), authCheck.getCookieDomain(), tokenConfig.getHttpOnly(), tokenConfig.getSecure());
		}

		// Sets the Session Value, UserId to the current authCheck object.
		AuthToken authToken = new AuthToken (authCheck.getSsoProvider(), authCheck.getSsoSite(), authCheck.getCookiePath(), authCheck.getCookieDomain());
		authToken.initialize (tokenString);
		authCheck.setSessionValue (authToken.getSessionValue());
		authCheck.setUserID (authToken.getUserID());

		// Sets the user Attributes.
		authCheck.getSsoSite().getAttrConfig().setUserAttr (attributeString, authCheck.getUserInfoCollection(), authToken.getSessionValue());
		
		// postIt such as "k1=v1,k2=v2" is split on "," and "=" and merged after setUserAttr, so
		// its entries replace attributes with the same key.
		if (receiveResponse.getData("postIt") != null)
		{
			Map<String, String> postIt = StrUtil.toMap(receiveResponse.getData("postIt"), ",", "=");
			authCheck.getUserInfoCollection().putAll (postIt);
		}
		
		if (authCheck.getSsoProvider().getDeviceDnaYn() && authCheck.getSsoProvider().getAgentConf().getDeviceDnaYn())
		{
			DeviceDna.issueDna (authCheck.getRequest(), authCheck.getResponse(), authCheck.getSsoSite(), authToken.getSessionValue());
		}
		
		// Removes the AUTHCHK cookie that doNaSet may have left, so a successful logon clears the
		// earlier failure marker.
		WebUtil.deleteCookie (authCheck.getResponse(), tokenConfig.getName() + "AUTHCHK", authCheck.getCookiePath(), authCheck.getCookieDomain(), tokenConfig.getHttpOnly(), tokenConfig.getSecure());
	}
	
	//###############################################################################################
	// NA
	//###############################################################################################
	private static void doNaSet (AuthCheck authCheck, String errorCode, String errorMessage, String returnUrl, boolean isSPA) throws AgentException
	{
		// The error code must parse as an int; Integer.MIN_VALUE serves as the parse-failure
		// marker, so the literal "-2147483648" is rejected too. The code is URL-encoded before it
		// goes into the message.
		if (ConvertUtil.parseInt(errorCode, Integer.MIN_VALUE) == Integer.MIN_VALUE)
			throw new AgentException (AgentExceptionCode.InvalidParam, "The error-code ('" + Encode.url (errorCode, "UTF-8") + "') is not valid.");
		
		TokenConf tokenConf = authCheck.getSsoSite().getTokenConfig();
		
		// With the provider's NA flag on, AUTHCHK holds "F"; otherwise it holds UTC now plus the
		// NA seconds, e.g. 300 s at 12:00:00 gives a value ending "120500".
		if (authCheck.getSsoProvider().getNaYn()) 
		{
			WebUtil.setCookie (authCheck.getResponse(), tokenConf.getName() + "AUTHCHK", "F", authCheck.getCookiePath(), authCheck.getCookieDomain(), tokenConf.getHttpOnly(), tokenConf.getSecure());
		}
		else
		{
			Date naDate = DateUtil.dateAdd(DateUtil.getUtcNow(), Calendar.SECOND, authCheck.getSsoProvider().getNaSec());
			WebUtil.setCookie (authCheck.getResponse(), tokenConf.getName() + "AUTHCHK", DateUtil.format("yyyyMMddHHmmss", naDate), authCheck.getCookiePath(), authCheck.getCookieDomain(), tokenConf.getHttpOnly(), tokenConf.getSecure());
		}
		
		WebUtil.setCookie (authCheck.getResponse(), tokenConf.getName() + "AUTHERR", errorCode, authCheck.getCookiePath(), authCheck.getCookieDomain(), tokenConf.getHttpOnly(), tokenConf.getSecure());

		if (isSPA) { // In case of SPA, Return
			return;
		}

		// With a login URL set, the browser goes there with returnURL and the error code and
		// message as parameters; without one, it goes back to returnUrl with no parameters added.
		String baseUrl = StrUtil.isNotEmpty(authCheck.getSsoSite().getLoginUrl()) ? authCheck.getSsoSite().getLoginUrl() : returnUrl;

		Map<String, String> map = new LinkedHashMap <String, String>();

		if (StrUtil.isNotEmpty(authCheck.getSsoSite().getLoginUrl())) {
			map.put("returnURL", returnUrl);

			map.put("nsso_error_code", errorCode);
			map.put ("nsso_error_message", errorMessage);
		}

		HTTP.redirect (authCheck.getRequest(), authCheck.getResponse(), baseUrl, map, authCheck.getSsoProvider().getAgentConf());
	}


	/**
	 * Deletes the AUTHCHK and AUTHERR cookies set by doNaSet, then forwards to the next hop in the
	 * Urls chain, or to returnURL when there is none.
	 */
	private static void doNaClear (AuthCheck authCheck, String returnURL, boolean isSPA) throws AgentException
	{
		TokenConf tokenConf = authCheck.getSsoSite().getTokenConfig();

		WebUtil.deleteCookie (authCheck.getResponse(), tokenConf.getName() + "AUTHCHK", authCheck.getCookiePath(), authCheck.getCookieDomain(), tokenConf.getHttpOnly(), tokenConf.getSecure());
		WebUtil.deleteCookie (authCheck.getResponse(), tokenConf.getName() + "AUTHERR", authCheck.getCookiePath(), authCheck.getCookieDomain(), tokenConf.getHttpOnly(), tokenConf.getSecure());

		if (isSPA) { // In case of SPA, Return
			return;
		}
		
		HttpForm httpForm = new HttpForm();

		String urlEncoded = WebUtil.getRequestValue (authCheck.getRequest(), "Urls", "");
		if (StrUtil.isNullOrEmpty(urlEncoded))
		{
			httpForm.setActionURL (returnURL);
		}
		else
		{
			MoveUrl moveUrl = new MoveUrl (urlEncoded);

			// Only the first type found, checked in this order, is consumed: NA_CLEAR,
			// LOGON_WEBAPP, LOGIN_DOMAIN, LOGIN_IP, LOGOUT. The rest of the chain travels on in
			// the hidden Urls field.
			if (moveUrl.isExistUrl (Url.UrlType.NA_CLEAR))
			{
				Url url = moveUrl.getUrl (Url.UrlType.NA_CLEAR);
				moveUrl.remove (url);
				setAuthnData (authCheck.getRequest(), moveUrl, url, httpForm);
			}
			else if (moveUrl.isExistUrl (Url.UrlType.LOGON_WEBAPP))
			{
				Url url = moveUrl.getUrl (Url.UrlType.LOGON_WEBAPP);
				moveUrl.remove (url);
				setAuthnData (authCheck.getRequest(), moveUrl, url, httpForm);
			}
			else if (moveUrl.isExistUrl (Url.UrlType.LOGIN_DOMAIN))
			{
				Url url = moveUrl.getUrl (Url.UrlType.LOGIN_DOMAIN);
				moveUrl.remove (url);
				setAuthnData (authCheck.getRequest(), moveUrl, url, httpForm);
			}
			else if (moveUrl.isExistUrl (Url.UrlType.LOGIN_IP))
			{
				Url url = moveUrl.getUrl (Url.UrlType.LOGIN_IP);
				moveUrl.remove (url);
				setAuthnData (authCheck.getRequest(), moveUrl, url, httpForm);
			}
			else if (moveUrl.isExistUrl (Url.UrlType.LOGOUT))
			{
				Url url = moveUrl.getUrl (Url.UrlType.LOGOUT);
				moveUrl.remove (url);
				setAuthnData (authCheck.getRequest(), moveUrl, url, httpForm);
			}

			else {
				httpForm.setActionURL (returnURL);
			}
		}

		// The returnURL field and the auto-submit script are added on every branch, so even with
		// no chain the clear ends in a POST to returnURL.
		httpForm.addHiddenControl("returnURL", returnURL);
		httpForm.addOnLoadScript("document.forms.form.submit();");
		httpForm.write(authCheck.getRequest(), authCheck.getResponse());
	}

	/**
	 * Sets the data to be posted to the next url. The loop iterates on the parameters received by the current request and posts them to the next url. Provides the list of Urls again, without the 
	 * one being used.
	 * @param request
	 * @param moveUrl
	 * @param url
	 * @param httpForm
	 * @throws AgentException
	 */
	private static void setAuthnData (HttpServletRequest request, MoveUrl moveUrl, Url url, HttpForm httpForm) throws AgentException
	{
		httpForm.setActionURL (url.getUrl());
		
		@SuppressWarnings("unchecked")
		Enumeration<String> ps = request.getParameterNames();
		while (ps.hasMoreElements())
		{
			// For example, when the consumed URL is LOGOUT and the chain is now empty,
			// "mode=clear" is not forwarded but every other parameter is; for an NA_CLEAR target,
			// mode is forwarded even at the last hop.
			String parameterName = ps.nextElement();
			
			// Urls and ssosite are skipped here because they are replaced below with the remaining
			// chain and the target's own site.
			if (parameterName.equals ("Urls"))
				continue;
			else if (parameterName.equals ("ssosite"))
				continue;
			
			// The mode parameter is dropped only for the last url, unless that url is an NA-clear one.
			else if (!moveUrl.getUrlList().isEmpty() || !parameterName.equalsIgnoreCase ("mode") || url.getUrlType().equals (Url.UrlType.NA_CLEAR))
				httpForm.addHiddenControl (parameterName, request.getParameter (parameterName));
		}
		httpForm.addHiddenControl("ssosite", url.getSsoSite());
		httpForm.addHiddenControl("Urls", moveUrl.toString());
	}


}
