/*
 * Models one SSO-protected application as read from a policy Property node. The constructor fails
 * unless authnType, at least one token node and appConf are present. It then builds the token,
 * user attributes, app config and proxy sites, keyed by proxy id. Per request, getProxy picks the
 * first proxy site whose isProxy accepts the request. setInitData, getLoginUrl and
 * getProviderBaseUrl use that proxy's values in place of the app's own cookie domain, client IP
 * header, URLs and provider base URL. getAutoUrl rebuilds the URL of the current request,
 * optionally rewritten by appConf, and toXML serialises the app with its children.
 */
package nets.sso.agent.web.v9.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.common.SSOLogger;
import nets.sso.agent.web.common.constant.LiteralConst;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;
import nets.sso.agent.web.common.util.Encode;
import nets.sso.agent.web.common.util.Ref;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.web.common.xml.Property;

/**
 * <pre>
 * SSO적용대상(SSO App)에 설치된 Agent 환경을 정의한 클래스
 * </pre>
 */
public class SSOApp {
	private String code;
	private String fqdn;
	private AuthnType authnType;
	private BindingMethod bindingMethod;
	private PortType portType;

	private String loginEp;
	/**
	 * These URL fields default to "" when the policy omits them.
	 */
	private String logoutEp; // SSO Logout endpoint Path
	private String loginUrl; // SSO Login Page 또는 인증필요시 이동할 페이지
	private String tfaUrl; // TFA Page
	private String dupUrl; // 중복 로그인 Page
	private String failUrl; // 인증실패시 기본 경로
	private String url;

	private boolean aclYn;

	private SSOToken ssoToken;
	private SSOAttr ssoAttr;
	private SSOAppConf ssoAppConf;

	/**
	 * Keyed by proxy id; the first site with a given id is kept.
	 */
	private final Map<String, SSOAppProxy> proxyMap = new ConcurrentHashMap<>();

	private SSOProvider ssoProvider;

	SSOApp(SSOProvider ssoProvider, Property property) throws SSOException {
		this.ssoProvider = ssoProvider;

		this.fqdn = property.getString("fqdn", "");
		this.code = property.getString("code", "");
		// Read without a default, so a missing or unknown value can leave this null; the check
		// below then rejects the configuration.
		this.authnType = AuthnType.get(property.getString("authnType"));
		this.bindingMethod = BindingMethod.get(property.getString("bindingMethod"));
		this.portType = PortType.get(property.getString("portType", ""), PortType.HTTP);

		if (this.authnType == null) {
			throw new SSOException(SSOExceptionCode.InvalidConfigFileFormat, "Can not find the 'site/authnType' node in policyXML.");
		}

		this.loginEp = property.getString("loginEp", "");
		this.logoutEp = property.getString("logoutEp", "");
		this.loginUrl = property.getString("loginUrl", "");
		this.tfaUrl = property.getString("tfaUrl", "");
		this.dupUrl = property.getString("dupUrl", "");
		this.failUrl = property.getString("failUrl", "");
		this.url = property.getString("url", "");

		this.aclYn = property.getBoolean("aclYn", false);

		Property[] properties = property.childProperties("tokenList/token");
		if (properties == null || properties.length == 0) {
			throw new SSOException(SSOExceptionCode.InvalidConfigFileFormat, "Can not find the 'site/tokenList/token' node in policyXML.");
		}

		// Each iteration replaces ssoToken, so only the last token node is kept.
		for (int i = 0; i < properties.length; i++) {
			this.ssoToken = new SSOToken(properties[i]);
		}

		this.ssoAttr = new SSOAttr(property.childProperty("userAttr"));

		Property cProp = property.childProperty("appConf");
		if (cProp == null) {
			throw new SSOException(SSOExceptionCode.InvalidConfigFileFormat, "Can not find the 'domain/site/appConf' node in policyXML.");
		}

		// Built after the fields above are set, because it receives this partially built app.
		this.ssoAppConf = new SSOAppConf(this, cProp);

		properties = property.childProperties("proxyList/proxySite");
		if (properties != null && properties.length > 0) {
			for (Property p : properties) {
				addProxy(new SSOAppProxy(this, p));
			}
		}
	}

	public String getCode() {
		// Qualifies the code with the agent code when one is set, e.g. "APP1" and agent "AG01"
		// give "APP1::AG01"; otherwise the bare code is returned.
		if (ssoProvider.getSsoAgent() == null || StrUtil.isNullOrEmpty(ssoProvider.getSsoAgent().getAgentCode())) {
			return code;
		}

		return code + "::" + ssoProvider.getSsoAgent().getAgentCode();
	}

	AuthnType getAuthnType() {
		return authnType;
	}

	public BindingMethod getBindingMethod() {
		return bindingMethod;
	}

	String getFqdn() {
		return fqdn;
	}

	public SSOProvider getSsoProvider() {
		return ssoProvider;
	}

	PortType getPortType() {
		return portType;
	}

	boolean getAclYn() {
		return aclYn;
	}

	SSOAppConf getSSOAppConf() {
		return ssoAppConf;
	}

	/**
	 * <pre>
	 * Set the initial properties of current application.(UserIP, Cookie domain, Cookie
	 * path, Full redirect URL)
	 * </pre>
	 * 
	 * @param request The servlet request.
	 */
	public void setInitData(HttpServletRequest request, Ref<String> cookieDomain, Ref<String> cookiePath, Ref<String> userIP, Ref<String> autoUrl) {
		// Sets the non-proxy values first: client IP, the rebuilt request URL and the app FQDN as
		// cookie domain. cookiePath is left untouched in that case.
		try {
			userIP.set(WebUtil.getClientIP(request));
			autoUrl.set(getAutoUrl(request));

			cookieDomain.set(fqdn);

			SSOAppProxy proxy = getProxy(request);
			if (proxy == null) {
				return;
			}

			// A matching proxy overrides all four values. The client IP comes from the proxy's
			// configured header and is null when that header is missing.
			cookieDomain.set(proxy.getName());
			cookiePath.set(proxy.getProxyPath());
			userIP.set(request.getHeader(proxy.getHeaderIp()));

			autoUrl.set(proxy.getUrl(request));
		} finally {
			// The finally block logs the resulting values on both the early return and the proxy
			// path.
			if (SSOLogger.isLoggable(SSOLogger.LogLevel.DEBUG)) {
				StringBuffer sb = new StringBuffer();
				sb.append(LiteralConst.NEW_LINE).append("userIP:").append(userIP.get()).append(LiteralConst.NEW_LINE).append("cookieDomain:")
						.append(cookieDomain.get()).append(LiteralConst.NEW_LINE).append("cookiePath:").append(cookiePath.get()).append(LiteralConst.NEW_LINE)
						.append("autoUrl:").append(autoUrl.get());

				SSOLogger.log(SSOLogger.LogLevel.DEBUG, sb.toString(), request);
			}
		}
	}

	/**
	 * <pre>
	 * Build auto-url using the SSOApp.AppConf.
	 * When changeUrl is set in appConf, the scheme, port and path come from appConf.
	 * </pre>
	 * 
	 * @param request The servlet request.
	 * @return autoUrl
	 */
	protected String getAutoUrl(HttpServletRequest request) {
		String urlPath = request.getRequestURI();

		SSOLogger.LogLevel debug = SSOLogger.LogLevel.DEBUG;

		if (SSOLogger.isLoggable(debug)) {
			SSOLogger.log(debug, "request.getRequestURI():" + urlPath, request);
			SSOLogger.log(debug, "request.getServerPort():" + request.getServerPort(), request);
		}

		String scheme;
		String port;

		// With changeUrl on, the scheme comes only from appConf's port type, not the request: HTTP
		// gives "http" and every other type gives "https". The port and an optional path substring
		// replacement also come from appConf.
		if (this.ssoAppConf.getChangeUrlYn()) {
			if (this.ssoAppConf.getPortType().equals(PortType.HTTP)) {
				scheme = "http";
			} else {
				scheme = "https";
			}
			port = this.ssoAppConf.getChangePort();

			if (StrUtil.isNotEmpty(this.ssoAppConf.getChangeSource())) {
				urlPath = StrUtil.replaceAll(urlPath, this.ssoAppConf.getChangeSource(), this.ssoAppConf.getChangeTarget());
			}

			if (SSOLogger.isLoggable(debug)) {
				SSOLogger.log(debug, "appConf:changeUrl=true", request);
				SSOLogger.log(debug, "scheme:" + scheme, request);
				SSOLogger.log(debug, "port:" + port, request);
				SSOLogger.log(debug, "urlPath:" + urlPath, request);
			}
		} else {
			// Otherwise the agent's getScheme is used when available, so a forwarded protocol
			// header can apply.
			scheme = (ssoProvider == null || ssoProvider.getSsoAgent() == null) ? request.getScheme() : ssoProvider.getSsoAgent().getScheme(request);
			port = String.valueOf(request.getServerPort());

			if (SSOLogger.isLoggable(debug)) {
				SSOLogger.log(debug, "appConf:changeUrl=false", request);
				SSOLogger.log(debug, "scheme:" + scheme, request);
				SSOLogger.log(debug, "port:" + port, request);
			}
		}

		StringBuilder url = new StringBuilder();
		url.append(scheme).append("://").append(request.getServerName());
		// Port "80" or "443" is dropped whatever the scheme; any other port, such as "8443", is
		// written as ":8443" after the server name.
		if (!port.equals("80") && !port.equals("443")) {
			url.append(':');
			url.append(port);
		}
		url.append(urlPath);

		String queryString = WebUtil.getQueryString(request);
		if (StrUtil.isNotEmpty(queryString)) {
			url.append("?").append(queryString);
		}
		String autoUrl = url.toString();
		String paramReturnUrl = WebUtil.getRequestValue(request, "returnURL", "");

		// Carries a returnURL request parameter into the rebuilt URL, URL-encoded, unless the URL
		// already holds "returnURL=". It is joined with "&" if a query exists, else "?".
		if (!autoUrl.contains("returnURL=") && StrUtil.isNotEmpty(paramReturnUrl)) {
			autoUrl = autoUrl + (autoUrl.contains("?") ? "&" : "?") + "returnURL=" + Encode.url(paramReturnUrl);
		}

		return autoUrl;
	}

	SSOAppProxy getProxy(HttpServletRequest request) {
		if (this.proxyMap.isEmpty()) {
			SSOLogger.log(SSOLogger.LogLevel.DEBUG, "The proxyList is empty. So It's not a proxy.", request);
			return null;
		}

		// ConcurrentHashMap iteration order is not defined, so when several sites accept the same
		// request the one returned is not fixed.
		for (String key : this.proxyMap.keySet()) {
			SSOAppProxy proxy = this.proxyMap.get(key);
			if (proxy.isProxy(request)) {
				return proxy;
			}
		}

		SSOLogger.log(SSOLogger.LogLevel.DEBUG, "No proxy matching the request exists. So It's not a proxy.", request);

		return null;
	}

	public String getUrl() {
		return this.url;
	}

	String getLoginEp() {
		return loginEp;
	}

	String getLogoutEp() {
		return logoutEp;
	}

	public String getLoginUrl() {
		return getLoginUrl(null);
	}

	public String getLoginUrl(HttpServletRequest request) {
		// Without a request no proxy can be selected, so the configured loginUrl is returned.
		if (request == null) {
			return loginUrl;
		}

		SSOAppProxy proxy = getProxy(request);

		return proxy == null ? loginUrl : proxy.getLoginUrl();
	}

	public String getFailUrl() {
		return failUrl;
	}

	public String getProviderBaseUrl(HttpServletRequest request) {
		SSOAppProxy proxy = getProxy(request);
		if (proxy == null) {
			return ssoProvider.getBaseUrl(request);
		}

		// A proxy site without provider proxy settings is logged as an error and falls back to the
		// provider's own base URL.
		SSOProviderProxy proxyProvider = proxy.getSsoProviderProxy();
		if (proxyProvider == null) {
			SSOLogger.log(SSOLogger.LogLevel.ERROR, "Could not find SSO-Provider proxy settings for site '" + proxy.getName() + "'.", request);
			return ssoProvider.getBaseUrl(request);
		}

		return proxyProvider.getUrl(request);
	}

	private void addProxy(SSOAppProxy proxySite) {
		if (this.proxyMap.containsKey(proxySite.getProxyId())) {
			return;
		}

		this.proxyMap.put(proxySite.getProxyId(), proxySite);
	}

	public SSOToken getSsoToken() {
		return ssoToken;
	}

	public SSOAttr getSsoAttr() {
		return ssoAttr;
	}

	String toXML() {
		StringBuilder sb = new StringBuilder();

		sb.append("<sso_app").append(" code=\"").append(code).append("\"").append(" fqdn=\"").append(fqdn).append("\"").append(" authnType=\"")
				.append(authnType.name()).append("\"").append(" portType=\"").append(portType.name()).append("\"").append(" loginEp=\"").append(loginEp)
				.append("\"").append(" logoutEp=\"").append(logoutEp).append("\"").append(" loginUrl=\"").append(loginUrl).append("\"").append(" tfaUrl=\"")
				.append(tfaUrl).append("\"").append(" dupUrl=\"").append(dupUrl).append("\"").append(" failUrl=\"").append(failUrl).append("\"")
				.append(" url=\"").append(url).append("\"").append(" aclYn=\"").append(aclYn).append("\"");

		sb.append(">");

		if (this.ssoToken != null) {
			sb.append(this.ssoToken.toXML());
		}

		if (this.ssoAttr != null) {
			sb.append(this.ssoAttr.toXML());
		}

		if (this.ssoAppConf != null) {
			sb.append(this.ssoAppConf.toXML());
		}

		// The proxy_list wrapper is written only when at least one proxy site exists; the child
		// elements follow in map iteration order.
		if (!this.proxyMap.isEmpty()) {
			sb.append("<proxy_list>");

			for (String key : this.proxyMap.keySet()) {
				sb.append(this.proxyMap.get(key).toXML());
			}

			sb.append("</proxy_list>");
		}

		sb.append("</sso_app>");

		return sb.toString();
	}
}
