package nets.sso.agent.web.v2020.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.common.constant.LiteralConst;
import nets.sso.agent.web.v2020.common.enums.PortType;
import nets.sso.agent.web.v2020.common.enums.WebApplicationAuthnType;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.logging.SsoLogger;
import nets.sso.agent.web.common.util.Ref;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.web.common.xml.Property;
import nets.sso.agent.web.v2020.conf.proxy.SsoProxyProvider;
import nets.sso.agent.web.v2020.conf.proxy.SsoProxySite;

/**
 * Represents the data for the site level of domain/site/sso_site in the policy XML.
 */
public class SSOSite
{
	private String code;
	private WebApplicationAuthnType authnType;
	private String fqdn;
	private SSOProvider ssoProvider;
	private String ip;
	private PortType portType;
	private String agentType;
	private String loginEp;
	private String logoutEp;
	private String loginUrl;
	private String tfaUrl;
	private String dupUrl;
	private String url;
	private boolean aclYn;
	private boolean proxyYn;

	private TokenConf tokenConfig;
	private AttrConf attrConfig;
	private AppConf appConf;

	private final Map<String,SsoProxySite> siteProxyMap = new ConcurrentHashMap<String,SsoProxySite>();

	/**
	 * Creates a new instance with the specified parent provider data and node information.
	 * @param ssoProvider The parent provider node data object.
	 * @param property The node information.
	 * @throws AgentException Occurs when there is an error in the properties.
	 */
	public SSOSite(SSOProvider ssoProvider, Property property) throws AgentException
	{
		// Fields are read from the node in this order, and every required-value check throws
		// InvalidConfigFileFormat, so a bad node never yields a partly built site to callers.
		this.ssoProvider = ssoProvider;
		fqdn = property.getString("fqdn", "");
		code = property.getString("code", "");
		// authnType has no default, so an absent or unrecognised value arrives here as null and is
		// rejected below. portType instead falls back to HTTP.
		authnType = WebApplicationAuthnType.get(property.getString("authnType"));
		portType = PortType.get(property.getString("portType", ""), PortType.HTTP);

		if (authnType == null)
		{
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "Can not find the 'site/authnType' node in policyXML.");
		}

		aclYn = property.getBoolean("aclYn", false);
		loginEp = property.getString("loginEp", "");
		logoutEp = property.getString("logoutEp", "");
		loginUrl = property.getString("loginUrl", "");
		tfaUrl = property.getString("tfaUrl", "");
		dupUrl = property.getString("dupUrl", "");
		url = property.getString("url", "");

		if (StrUtil.isNullOrEmpty(loginEp))
		{
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "Can not find the 'site/loginEp' node in policyXML.");
		}
		if (StrUtil.isNullOrEmpty(logoutEp))
		{
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "Can not find the 'site/logoutEp' node in policyXML.");
		}

		// At least one token node is required. Every token is still parsed by TokenConf, so an
		// invalid earlier token fails construction even though only the last one is kept.
		Property[] properties = property.childProperties("tokenList/token");
		if (properties == null || properties.length == 0)
		{
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "Can not find the 'site/tokenList/token' node in policyXML.");
		}
		else
		{
			for (int i = 0; i < properties.length; i++)
			{
				// If multiple tokens exist, the last one will be used.
				tokenConfig = new TokenConf(properties[i]);
			}
			// Unlike appConf, no presence check is made here for userAttr; the child node is
			// passed on as found.
			attrConfig = new AttrConf(property.childProperty("userAttr"));
			Property cProp = property.childProperty("appConf");
			if (cProp == null)
			{
				throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "Can not find the 'domain/site/appConf' node in policyXML.");
			}
			// AppConf receives this site before the proxy list below is loaded, so during its
			// construction the proxy map is still empty.
			appConf = new AppConf(this, cProp);

			// Data for the setting of the proxy.
			properties = property.childProperties("proxyList/proxySite");
			if (properties != null && properties.length > 0)
			{
				for (Property p : properties)
				{
					// Attempting to add to the list.
					addProxy(new SsoProxySite(this, p));
				}
			}
		}
	}

	/**
	 * Returns the unique code value from the agent settings set in sso_site of the policy XML.
	 * Not the domain-site code value.
	 * @return The unique code value.
	 */
	public String getCode()
	{
		// When an agent-code is configured, it is appended to the original code, separated by "::".
		if (ssoProvider.getAgentConf() != null && !StrUtil.isNullOrEmpty(ssoProvider.getAgentConf().getAgentCode()))
		{
			// Example: code "S01" with agent code "A1" gives "S01::A1". toXML writes the raw code
			// field, not this combined value.
			return code + "::" + ssoProvider.getAgentConf().getAgentCode();
		}
		return code;
	}

	/**
	 * Returns the authentication method of the site (sso_site) set in the policy XML.
	 * @return The authentication method.
	 */
	public WebApplicationAuthnType getAuthnType()
	{
		return authnType;
	}

	/**
	 * Returns the FQDN value from the agent settings set in sso_site of the policy XML.
	 * @return The FQDN value.
	 */
	public String getFqdn()
	{
		return fqdn;
	}

	/**
	 * Returns the reference to the parent provider node in the policy XML.
	 * @return The parent provider node data object.
	 */
	public SSOProvider getSsoProvider()
	{
		return ssoProvider;
	}

	/**
	 * Returns the IP value of the site.
	 * @return The IP value.
	 */
	public String getIp()
	{
		return ip;
	}

	/**
	 * Returns the port type (portType) of the site (sso_site) set in the policy XML.
	 * @return The port type.
	 */
	public PortType getPortType()
	{
		return portType;
	}

	/**
	 * Returns the agent type (agentType) of the site.
	 * @return The agent type.
	 */
	public String getAgentType()
	{
		return agentType;
	}

	/**
	 * Returns whether to use authorization flags (aclYn).
	 * @return The boolean value for using authorization: TRUE=Apply authorization.
	 */
	public boolean getAclYn()
	{
		return aclYn;
	}

	/**
	 * Returns the reference to the application configuration (appConf) node in the policy XML.
	 * @return The application configuration (appConf) node data object.
	 */
	public AppConf getAppConf()
	{
		return appConf;
	}

	/**
	 * Parses and retrieves the value of this site that corresponds to the current request.
	 * @param request The HttpServletRequest instance.
	 * @param cookieDomain (referenced) The domain value of the cookie corresponding to the current site.
	 * @param cookiePath (referenced) The path value of the cookie corresponding to the current site.
	 * @param userIP The user's IP value corresponding to the current request.
	 * @param autoUrl The URL value corresponding to the current request.
	 * @throws AgentException This may occur when an exception occurs while parsing the site.
	 */
	public void setCurrentRequestInfo(HttpServletRequest request, Ref<String> cookieDomain, Ref<String> cookiePath, Ref<String> userIP, Ref<String> autoUrl) throws AgentException
	{
		try
		{
			// These defaults hold for a non-proxy request. cookiePath is set only for a proxy, so
			// otherwise it keeps whatever the caller put in it.
			userIP.set(WebUtil.getClientIP(request));
			autoUrl.set(getAutoUrl(request));
			cookieDomain.set(fqdn);

			SsoProxySite proxy = getProxy(request);

			if (proxy == null)
			{
				// Returning inside try still runs the finally block, so the debug summary is
				// logged on both paths and also when an exception escapes.
				return;
			}

			cookieDomain.set(proxy.getName());
			cookiePath.set(proxy.getProxyPath());
			// For a proxied request the client IP comes only from the proxy's configured header.
			// If that header is absent, getHeader returns null and userIP becomes null.
			userIP.set(request.getHeader(proxy.getHeaderIp()));
			autoUrl.set(proxy.getUrl(request));
		}
		finally
		{
			// Logs whatever values the Refs hold at this point, which may be partly updated if an
			// exception was thrown above.
			StringBuffer sb = new StringBuffer();
			sb.append(LiteralConst.NEW_LINE).append("userIP:").append(userIP.get())
				.append(LiteralConst.NEW_LINE).append("cookieDomain:").append(cookieDomain.get())
				.append(LiteralConst.NEW_LINE).append("cookiePath:").append(cookiePath.get())
				.append(LiteralConst.NEW_LINE).append("autoUrl:").append(autoUrl.get());
			SsoLogger.log(AgentConf.LogLevel.DEBUG, sb.toString(), request);
		}
	}

	/**
	 * Parses and retrieves the URL corresponding to the current site and request.
	 * @param request The HttpServletRequest instance.
	 * @return Returns the URL value.
	 */
	private String getAutoUrl(HttpServletRequest request)
	{
		String scheme;
		String port;
		String urlPath = request.getRequestURI();

		SsoLogger.log(AgentConf.LogLevel.DEBUG, "request.getRequestURI():" + urlPath, request);
		SsoLogger.log(AgentConf.LogLevel.DEBUG, "request.getServerPort():" + request.getServerPort(), request);
		// With changeUrl on, scheme, port and path come from appConf rather than the request. The
		// host is still taken from request.getServerName() below.
		if(getAppConf().getChangeUrlYn())
		{
			SsoLogger.log(AgentConf.LogLevel.DEBUG, "appConf:changeUrl=true", request);

			// Any change scheme other than PortType.HTTP yields "https".
			if (getAppConf().getChangeScheme().equals(PortType.HTTP))
			{
				scheme = "http";
			}
			else
			{
				scheme = "https";
			}

			port = getAppConf().getChangePort();
			// The path is rewritten only when a change source is configured.
			if(StrUtil.isNotEmpty(getAppConf().getChangeSource()))
			{
				urlPath = StrUtil.replaceAll(urlPath, getAppConf().getChangeSource(), getAppConf().getChangeTarget());
			}

			SsoLogger.log(AgentConf.LogLevel.DEBUG, "scheme:" + scheme, request);
			SsoLogger.log(AgentConf.LogLevel.DEBUG, "port:" + port, request);
			SsoLogger.log(AgentConf.LogLevel.DEBUG, "urlPath:" + urlPath, request);
		}
		else
		{
			SsoLogger.log(AgentConf.LogLevel.DEBUG, "appConf:changeUrl=false", request);
			// Without changeUrl, the scheme comes from the agent settings and the port from the
			// request as received.
			scheme = ssoProvider.getAgentConf().getScheme(request);
			port = String.valueOf(request.getServerPort());
			SsoLogger.log(AgentConf.LogLevel.DEBUG, "scheme:" + scheme, request);
			SsoLogger.log(AgentConf.LogLevel.DEBUG, "port:" + port, request);
		}

		// Implementation of getRequestURL().
		StringBuilder url = new StringBuilder();
		url.append(scheme).append("://").append(request.getServerName());

		if (!port.equals("80") && !port.equals("443"))
		{
			url.append(':');
			url.append(port);
		}
		url.append(urlPath);
		String queryString = WebUtil.getQueryString(request);
		// The "?" is added only for a non-empty query string, so no trailing "?" appears on a URL
		// without one.
		if (StrUtil.isNotEmpty(queryString))
		{
			url.append("?").append(queryString);
		}
		return url.toString();
	}

	/**
	 * Checks whether the current request is a proxy request.
	 * @param request The HttpServletRequest instance.
	 * @return Returns the corresponding 'sso_proxy' node object if it is a proxy.
	 *         If it is not a proxy, returns null.
	 */
	public SsoProxySite getProxy(HttpServletRequest request)
	{
		// If there are no proxy settings,
		// SSO site settings are valid, and it is judged that it is not a proxy, so return null.
		if (siteProxyMap.isEmpty())
		{
			SsoLogger.log(AgentConf.LogLevel.DEBUG, "The proxyList is empty. So It's not a proxy.", request);
			return null;
		}

		// The first proxy whose isProxy matches wins. ConcurrentHashMap iteration order does not
		// follow the XML order, so with overlapping proxies the chosen one does not depend on list
		// position.
		for (String key : siteProxyMap.keySet())
		{
			SsoProxySite proxy = siteProxyMap.get(key);
			if(proxy.isProxy(request))
			{
				return proxy;
			}
		}

		// If there is no matching proxy, return null.
		SsoLogger.log(AgentConf.LogLevel.DEBUG, "No proxy matching the request exists. So It's not a proxy.", request);
		return null;
	}

	/**
	 * Returns the URL value set in sso_site of the policy XML.
	 * @return The URL value.
	 */
	public String getUrl()
	{
		return url;
	}

	/**
	 * Returns the login endpoint (loginEp) set in sso_site of the policy XML.
	 * @return The login endpoint value.
	 */
	public String getLoginEp()
	{
		return loginEp;
	}

	/**
	 * Returns the logout endpoint (logoutEp) set in sso_site of the policy XML.
	 * @return The logout endpoint value.
	 */
	public String getLogoutEp()
	{
		return logoutEp;
	}

	/**
	 * Returns the login URL value set in sso_site of the policy XML.
	 * @return The login URL value.
	 */
	public String getLoginUrl()
	{
		return loginUrl;
	}

	/**
	 * Returns the full SSO service URL value set in the provider of the policy XML.
	 * @return The full SSO service URL value.
	 * @param request The HttpServletRequest instance is needed to provide an additional check for proxy mapping.
	 * @throws AgentException Something goes wrong. It may be an improperly configured XML.
	 */
	public String getProviderSsoUrl(HttpServletRequest request) throws AgentException
	{
		// Return the URL for SSO Service which includes either the IP address or the domain. The domain might be a custom domain that is set up with a proxy.
		return getProviderBaseUrl(request) + ssoProvider.getSsoServicePage();
	}

	/**
	 * Returns the full login service URL value set in the provider of the policy XML.
	 * @return The full login service URL value.
	 * @param request The HttpServletRequest instance is needed to provide an additional check for proxy mapping.
	 * @throws AgentException Something goes wrong. It may be an improperly configured XML.
	 */
	public String getProviderLoginUrl(HttpServletRequest request) throws AgentException
	{
		// Return the URL for SSO Service which includes either the IP address or the domain. The domain might be a custom domain that is set up with a proxy.
		return getProviderBaseUrl(request) + ssoProvider.getLoginServicePage();
	}

	/**
	 * Returns the full login WA service URL value set in the provider of the policy XML.
	 * @return The full login WA service URL value.
	 * @param request The HttpServletRequest instance is needed to provide an additional check for proxy mapping.
	 * @throws AgentException Something goes wrong. It may be an improperly configured XML.
	 */
	public String getProviderLoginWaUrl(HttpServletRequest request) throws AgentException
	{
		// Return the URL for SSO Service which includes either the IP address or the domain. The domain might be a custom domain that is set up with a proxy.
		return getProviderBaseUrl(request) + ssoProvider.getLoginWaServicePage();
	}

	/**
	 * Returns the full logout service URL value set in the provider of the policy XML.
	 * @return The full logout service URL value.
	 * @param request The HttpServletRequest instance is needed to provide an additional check for proxy mapping.
	 * @throws AgentException Something goes wrong. It may be an improperly configured XML.
	 */
	public String getProviderLogoutUrl(HttpServletRequest request) throws AgentException
	{
		// Return the URL for SSO Service which includes either the IP address or the domain. The domain might be a custom domain that is set up with a proxy.
		return getProviderBaseUrl(request) + ssoProvider.getLogoutServicePage();
	}

	/**
	 * Returns either the SSO-Provider URL used as base in the default SSO configuration or if this is a proxy the URL specified in the proxy.
	 * @param request The HttpServletRequest instance is needed to provide an additional check for proxy mapping.
	 * @return The full URL of the SSO-Provider service.
	 * @throws AgentException Something goes wrong. It may be an improperly configured XML.
	 */
	private String getProviderBaseUrl(HttpServletRequest request) throws AgentException
	{
		// The proxy is resolved again on every call, so each of the four provider URL getters
		// matches the request independently.
		SsoProxySite proxy = getProxy(request);
		if (proxy == null)
		{
			// Use the base IP or Domain name to access the SSO Service.
			return ssoProvider.getBaseUrl(request);
		}

		// Find the SSO-Provider configuration for this proxy.
		SsoProxyProvider proxyProvider = proxy.getSsoProxyProvider();
		// A matched proxy without provider settings is an error. It does not fall back to the
		// provider's base URL.
		if (proxyProvider == null)
		{
			throw new AgentException(AgentExceptionCode.MissingConfig, "Could not find SSO-Provider proxy settings for site '" + proxy.getName() + "'.");
		}

		return proxyProvider.getUrl(request);
	}

	/**
	 * Adds a proxy setup to the site.
	 * @param proxySite The proxy setup.
	 */
	private void addProxy(SsoProxySite proxySite)
	{
		// Proxies are keyed by proxy id and the first one with a given id is kept; later
		// duplicates are dropped without notice. ConcurrentHashMap rejects a null id with
		// NullPointerException.
		if(siteProxyMap.containsKey(proxySite.getProxyId()))
		{
			return;
		}
		siteProxyMap.put(proxySite.getProxyId(), proxySite);
	}

	/**
	 * Returns the instance holding the token settings of the site.
	 * @return The TokenConf instance.
	 * @throws AgentException Occurs when there is an exception in the token configuration.
	 */
	public TokenConf getTokenConfig() throws AgentException
	{
		return tokenConfig;
	}

	/**
	 * Returns the instance holding the attribute settings of the site.
	 * @return The AttrConf instance.
	 * @throws AgentException Occurs when there is an exception in the attribute configuration.
	 */
	public AttrConf getAttrConfig() throws AgentException
	{
		return attrConfig;
	}

	/**
	 * Sets the login cookies for the token, the attributes, additional values and TFA.
	 * @param request The HttpServletRequest instance.
	 * @param response The HttpServletResponse instance.
	 * @param cookiePath The path of the cookie to be set.
	 * @param cookieDomain The domain of the cookie to be set.
	 * @param tokenString The cookie string of the token. Format: name=value
	 * @param attributeString The cookie string of the attributes. Format: name=value, comma-separated
	 * @param domainAddCookie The additional cookie string. Format: name=value, comma-separated
	 * @param tfaCookie The value of the TFA cookie.
	 * @param mainToken (referenced) The value of the token cookie.
	 * @param mainAttr (referenced) The value of the main attribute cookie.
	 * @throws AgentException Occurs when there is an exception in the cookie settings.
	 */
	public void setLoginCookies(HttpServletRequest request, HttpServletResponse response, String cookiePath, String cookieDomain, String tokenString, String attributeString, String domainAddCookie, String tfaCookie, Ref<String> mainToken, Ref<String> mainAttr) throws AgentException
	{
		TokenConf tokenConfConfig = getTokenConfig();

		// Cookie for storing the token.
		if (!tokenString.contains(","))
		{
			String[] token = StrUtil.split(tokenString, "=");
			WebUtil.setCookie(response, token[0], token[1], cookiePath.toString(), cookieDomain.toString(), tokenConfConfig.getHttpOnly(), tokenConfConfig.getSecure());
			mainToken.set(token[1]);
		}

		// Cookie for storing the attribute.
		AttrConf attrConf = getAttrConfig();
		// Attribute cookies use the AttrConf Secure/HttpOnly flags, not the token flags.
		if (StrUtil.isNotEmpty(attributeString))
		{
			// With a single pair its value becomes mainAttr whatever its name. With several pairs
			// only a name matching attrConf's name, ignoring case, sets mainAttr. Example:
			// "A=1,B=2" with attribute name "b" gives "2". If none match, mainAttr is left
			// unchanged; if several match, the last one wins.
			if (!attributeString.contains(","))
			{
				String[] attr = StrUtil.split(attributeString, "=");
				WebUtil.setCookie(response, attr[0], attr[1], cookiePath.toString(), cookieDomain.toString(), attrConf.getHttpOnly(), attrConf.getSecure());
				mainAttr.set(attr[1]);
			}
			else
			{
				String[] attrs = StrUtil.split(attributeString, ",");
				for (int i = 0; i < attrs.length; i++)
				{
					String[] attr = StrUtil.split(attrs[i], "=");
					WebUtil.setCookie(response, attr[0], attr[1], cookiePath.toString(), cookieDomain.toString(), attrConf.getHttpOnly(), attrConf.getSecure());
					if (attr[0].equalsIgnoreCase(attrConf.getName()))
					{
						mainAttr.set(attr[1]);
					}
				}
			}
		}

		// Cookie for storing additional information.
		if (StrUtil.isNotEmpty(domainAddCookie))
		{
			if (!domainAddCookie.contains(","))
			{
				String[] attr = StrUtil.split(domainAddCookie, "=");
				WebUtil.setCookie(response, attr[0], attr[1], cookiePath.toString(), cookieDomain.toString(), attrConf.getHttpOnly(), attrConf.getSecure());
			}
			else
			{
				String[] addCookies = StrUtil.split(domainAddCookie, ",");
				for (int i = 0; i < addCookies.length; i++)
				{
					String[] addCookie = StrUtil.split(addCookies[i], "=");
					WebUtil.setCookie(response, addCookie[0], addCookie[1], cookiePath.toString(), cookieDomain.toString(), attrConf.getHttpOnly(), attrConf.getSecure());
				}
			}
		}

		// Cookie for storing TFA information.
		if (ssoProvider.getMfa().getEnable())
		{
			if (StrUtil.isNotEmpty(tfaCookie))
			{
				WebUtil.setCookie(response, ssoProvider.getMfa().getCookieName(), tfaCookie, cookiePath.toString(), cookieDomain.toString(), tokenConfConfig.getHttpOnly(), tokenConfConfig.getSecure());
			}
		}
	}

	/**
	 * Returns the XML string of this instance and the nodes it has.
	 * @return The XML string.
	 */
	public String toXML()
	{
		StringBuilder sb = new StringBuilder();
		// authnType is never null here because the constructor rejects it. ip and agentType are
		// not written.
		sb.append("<sso_site")
			.append(" code=\"").append(code).append("\"")
			.append(" fqdn=\"").append(fqdn).append("\"")
			.append(" authnType=\"").append(authnType.name()).append("\"")
			.append(" portType=\"").append(portType.name()).append("\"")
			.append(" loginEp=\"").append(loginEp).append("\"")
			.append(" logoutEp=\"").append(logoutEp).append("\"")
			.append(" loginUrl=\"").append(loginUrl).append("\"")
			.append(" tfaUrl=\"").append(tfaUrl).append("\"")
			.append(" dupUrl=\"").append(dupUrl).append("\"")
			.append(" url=\"").append(url).append("\"")
			.append(" aclYn=\"").append(aclYn).append("\"")
			.append(" proxyYn=\"").append(proxyYn).append("\"")
			.append(">");

		if(tokenConfig != null)
		{
			sb.append(tokenConfig.toXML());
		}
		if(attrConfig != null)
		{
			sb.append(attrConfig.toXML());
		}
		if(appConf != null)
		{
			sb.append(appConf.toXML());
		}

		// The proxy_list element is written only when at least one proxy exists, in map iteration
		// order.
		if (!siteProxyMap.isEmpty())
		{
			sb.append("<proxy_list>");
			for (SsoProxySite proxySite : siteProxyMap.values())
			{
				sb.append(proxySite.toXML());
			}
			sb.append("</proxy_list>");
		}

		sb.append("</sso_site>");

		return sb.toString();
	}
}
