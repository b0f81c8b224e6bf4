/*
 * Models the proxy in front of a protected site and links it to the provider proxy named by
 * providerProxyID. isProxy decides whether a request came through this proxy by comparing a
 * forwarded-host header, or the server name, with the configured proxy name. getUrl rebuilds the
 * address the browser used from three parts. First comes the inherited scheme, host and port
 * prefix. Next comes the path from a configured header or the request URI. Last comes the query
 * string. Two site proxies are equal when both the site code and the proxy id match.
 */
package nets.sso.agent.web.v2020.conf.proxy;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.logging.SsoLogger;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.web.common.util.Xml;
import nets.sso.agent.web.common.xml.Property;
import nets.sso.agent.web.v2020.conf.AgentConf;
import nets.sso.agent.web.v2020.conf.SSOSite;

/**
 * Site Proxy
 *
 */
public class SsoProxySite extends SsoProxy {
	private SSOSite ssoSite;
	private String headerDns; // ""
	private String headerIp; // ""
	private String headerUrl;  // ""
	private String proxyPath; // ""
	private String url; // ""
	/**
	 * Filled in the constructor from providerProxyId. It stays null when no id is configured or no
	 * provider proxy has that id.
	 */
	private SsoProxyProvider ssoProxyProvider;
	private String providerProxyId; // ""

	public SsoProxySite(SSOSite ssoSite, Property property) throws AgentException {
		super(property.childProperty("proxy"));

		this.ssoSite = ssoSite;
		this.headerDns = (String)property.getChildPropertyValue("headerDns", "");
		this.headerIp = (String)property.getChildPropertyValue("headerIp", "");
		this.headerUrl = (String)property.getChildPropertyValue("headerUrl", "");
		this.proxyPath = (String)property.getChildPropertyValue("proxyPath", "");
		this.url = (String)property.getChildPropertyValue("url", "");
		this.providerProxyId = (String)property.getChildPropertyValue("providerProxyID", "");
		// The lookup reads the provider's proxy map as it stands at construction. An empty map, or
		// an id absent from it, leaves ssoProxyProvider null.
		if ( StrUtil.isNotEmpty(providerProxyId) ) {
			Map<String, SsoProxyProvider> proxyMap = ssoSite.getSsoProvider().getProxyMap();
			if ( !proxyMap.isEmpty() ) {
				ssoProxyProvider = proxyMap.get(providerProxyId); // Provider Proxy
			}
		}
	}


	public String getHeaderDns() {
		return headerDns;
	}

	public String getHeaderIp() {
		return headerIp;
	}

	public String getHeaderUrl() {
		return headerUrl;
	}

	public String getProxyPath() {
		return proxyPath;
	}

	public String getUrl() {
		return url;
	}

	public SSOSite getSsoSite() {
		return ssoSite;
	}

	public SsoProxyProvider getSsoProxyProvider() {
		return ssoProxyProvider;
	}

	/**
	 * request.header(headerDns), or the server name if it is empty, equals the proxy name
	 * @param request HttpServletRequest
	 * @return true : same, false : different
	 */
	public boolean isProxy(HttpServletRequest request) {
		SsoLogger.log(AgentConf.LogLevel.DEBUG, "(proxy check) headerDns:" + headerDns, request);
		String proxyDns = request.getHeader(headerDns);
		// If the forwarded-host header is missing or empty, the container's server name is used,
		// so a direct request can still match when its host equals the proxy name.
		if (StrUtil.isNullOrEmpty(proxyDns)) {
			SsoLogger.log(AgentConf.LogLevel.DEBUG, "(proxy check) request.getHeader('" + headerDns + "') value is null or empty. So The '" + request.getServerName() + "' value is used instead." + headerDns, request);
			proxyDns = request.getServerName();
		}
		// The comparison ignores case, so a name of GW.Local matches a header value of gw.local.
		boolean isProxy = this.getName().equalsIgnoreCase(proxyDns);
		SsoLogger.log(AgentConf.LogLevel.DEBUG, "(proxy check) '" + this.getName() + "' equalsIgnoreCase '"  +proxyDns + "':" + isProxy, request);
		return isProxy;
	}

	/**
	 * site proxy url
	 * @param request HttpServletRequest
	 * @return url 
	 * @throws nets.sso.agent.web.v2020.common.exception.AgentException
	 */
	public String getUrl(HttpServletRequest request) throws AgentException {
		SsoLogger.log(AgentConf.LogLevel.DEBUG, "(proxy url) start =====", request);
		StringBuilder sb = new StringBuilder();
		// Any exception while building is logged only at DEBUG, and whatever the builder already
		// holds is returned. The caller may therefore get just the scheme and host prefix, or an
		// empty string.
		try {
			sb.append(this.getUriHead(request));
			
			// Failures in the debug logging are swallowed so they cannot stop the URL from being
			// built.
			try {  // debug log
				SsoLogger.log(AgentConf.LogLevel.DEBUG, "(proxy url) headerUrl:'" + headerUrl + "'", request);
				if ( StrUtil.isNotEmpty( headerUrl ) ) {
					SsoLogger.log(AgentConf.LogLevel.DEBUG, "(proxy url) request.getHeader(headerUrl):'" + request.getHeader(headerUrl) + "'", request);
				} else {
					SsoLogger.log(AgentConf.LogLevel.DEBUG, "(proxy url) headerUrl is null or empty.", request);
				}
				SsoLogger.log(AgentConf.LogLevel.DEBUG, "(proxy url) request.getRequestURI():'" + request.getRequestURI() + "'", request);
			} catch (Exception e) {}
			
			String uri = "";
			if (StrUtil.isNotEmpty(headerUrl)) {
				uri = request.getHeader(headerUrl);
			}
			if ( StrUtil.isNullOrEmpty(uri) ) {
				uri = request.getRequestURI();
			}
			sb.append(uri);
			
			String queryString = WebUtil.getQueryString(request);
			// The "?" separator is added only for a non-empty query string, so a request without
			// parameters ends at the path.
			if (StrUtil.isNotEmpty(queryString)) {
				sb.append("?").append(queryString);
			}
			
		} catch (Exception e) {
			SsoLogger.log(AgentConf.LogLevel.DEBUG, e.toString(), request);
		}
		SsoLogger.log(AgentConf.LogLevel.DEBUG, "(proxy url) end =====", request);

		return sb.toString();
	}

	@Override
	public String toXML() {

		StringBuilder sb = new StringBuilder();
		// Of all the attributes, only url is passed through Xml.toAttrValue; the others are
		// appended as they are.
		sb.append("<proxy_site");
		sb.append(super.toXML())
				.append(" headerDns=\"").append(this.headerDns).append("\"")
				.append(" headerIp=\"").append(this.headerIp).append("\"")
				.append(" proxyPath=\"").append(this.proxyPath).append("\"")
				.append(" url=\"").append( Xml.toAttrValue(this.url) ).append("\"")
				.append(" providerProxyId=\"").append( this.providerProxyId ).append("\"");

		sb.append("/>");
		return sb.toString();
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) return true;
		if (null == object) return false;
		if (getClass() != object.getClass()) return false;

		final SsoProxySite other = (SsoProxySite) object;

		// This override replaces the base id-only check, so proxies with the same id on sites with
		// different codes are not equal.
		return this.ssoSite.getCode() == other.getSsoSite().getCode() 
			&& this.getProxyId().equals(other.getProxyId());
	}
}
