/*
 * Models the proxy in front of the SSO provider and builds the provider's address as seen through
 * it. Base settings come from the node's <proxy> child. The forwarded-host header name,
 * client-address header name and path are read from the node itself, with X-Forwarded-Host and
 * X-Forwarded-For as defaults. getUrl appends the path to the inherited scheme, host and port
 * prefix.
 */
package nets.sso.agent.web.v2020.conf.proxy;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.xml.Property;
import nets.sso.agent.web.v2020.conf.SSOProvider;

/**
 * Provider Proxy
 *
 */
public class SsoProxyProvider extends SsoProxy {
	private SSOProvider ssoProvider;
	private String headerDns; // X-Forwarded-Host
	private String headerIp; // X-Forwarded-For
	private String proxyPath; // ""

	public SsoProxyProvider(SSOProvider ssoProvider, Property property) throws AgentException {
		// The base settings come from the <proxy> child. If childProperty yields null, the
		// SsoProxy constructor throws MissingConfig.
		super(property.childProperty("proxy"));

		this.headerDns = (String)property.getChildPropertyValue("headerDns", "X-Forwarded-Host");
		this.headerIp = (String)property.getChildPropertyValue("headerIp", "X-Forwarded-For");
		this.proxyPath = (String)property.getChildPropertyValue("proxyPath", "");
		this.ssoProvider = ssoProvider;
	}


	public String getHeaderDns() {
		return headerDns;
	}

	public String getHeaderIp() {
		return headerIp;
	}

	public String getProxyPath() {
		return proxyPath;
	}

	/**
	 * http(s)://proxyDns(:port)/proxyPath
	 *   proxyPath == ""
	 *     http(s)://proxyDns(:port)
	 *   proxyPath == "/xyz" or "xyz"
	 *     http(s)://proxyDns(:port)/xyz
	 * @param request HttpServletRequest
	 * @return provider proxy url
	 */
	public String getUrl(HttpServletRequest request) {

		StringBuilder sb = new StringBuilder();
		sb.append(this.getUriHead(request));
		if (StrUtil.isNotEmpty(proxyPath) && !proxyPath.startsWith("/")) {
			sb.append("/");
		}
		sb.append(proxyPath);

		return sb.toString();
	}

	@Override
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		// Writes the element name, then the base attributes, then this class's three header and
		// path attributes, and closes it as an empty element.
		sb.append("<proxy_provider");
		sb.append(super.toXML())
				.append(" headerDns=\"").append(this.headerDns).append("\"")
				.append(" headerIp=\"").append(this.headerIp).append("\"")
				.append(" proxyPath=\"").append(this.proxyPath).append("\"");

		sb.append("/>");
		return sb.toString();
	}
}
