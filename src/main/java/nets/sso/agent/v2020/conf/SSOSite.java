/*
 * Builds one site's single sign-on settings from a policy property tree, then uses them on each
 * request to produce the return URL, the provider URLs and the login cookies. The constructor
 * reads the domain, token list, site and appConf nodes in order, throwing AgentException as soon
 * as a required one is absent, and registers any proxy sites last. Request-time methods first ask
 * getProxy for a matching proxy; when one matches, its header and URL replace the values taken
 * directly from the request. setLoginCookies splits comma-separated name=value strings into
 * cookies whose Secure and HttpOnly flags come from the token and attribute configs.
 */
package nets.sso.agent.v2020.conf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.common.constant.LiteralConst;
import nets.sso.agent.v2020.common.enums.PortType;
import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.v2020.common.logging.SsoLogger;
import nets.sso.agent.web.common.util.Ref;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.v2020.common.util.Utility;
import nets.sso.agent.web.common.xml.Property;
import nets.sso.agent.v2020.conf.proxy.SsoProxyProvider;
import nets.sso.agent.v2020.conf.proxy.SsoProxySite;

public class SSOSite 
{
	private String code;
	private String domainFqdn;
	private PortType domainPortType;
	private String siteFqdn;
	private SSOProvider ssoProvider;
	private String ip;

	private String agentType;

	private String defaultReturnUrl;

	private String defaultLogonUrl;
	private boolean aclYn;
	private boolean proxyYn;

	/**
	 * Sorted by the constructor so that the highest generation sits at index 0; that entry alone
	 * is marked standard.
	 */
	private List<TokenConf> tokenConfConfigList = new ArrayList<TokenConf>();
	private AttrConf attrConfig;
	private AppConf appConf;
	/**
	 * Kept in insertion order; getProxy returns the first entry that matches, so order decides
	 * which proxy wins.
	 */
	private List<SsoProxySite> proxyList;

	/**
	 * Throws InvalidConfigFileFormat when the domain fqdn, the token list, the site node or its
	 * appConf node is missing; attrConf is built even when userAttr is absent.
	 */
	public SSOSite(SSOProvider ssoProvider, Property property) throws AgentException {
		proxyList = new ArrayList<SsoProxySite>();
		
		this.ssoProvider = ssoProvider;

		this.domainFqdn = property.getString("fqdn", "");
		// An empty or unknown portType falls back to HTTP.
		this.domainPortType = PortType.get(property.getString("portType", ""), PortType.HTTP);
		this.defaultReturnUrl = property.getString("url", "");

		if(StrUtil.isNullOrEmpty(this.domainFqdn))
		{
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "Can not find the 'ssoPolicy/domain' node in policyXML.");
		}

		Property[] properties = property.childProperties("tokenList/token");
		if(properties == null || properties.length == 0)
		{
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "Can not find the 'domain/tokenList/token' node in policyXML.");
		}
		
		for(int i=0; i<properties.length; i++)
		{
			this.tokenConfConfigList.add(new TokenConf(properties[i]));
		}
		// TokenConf.compareTo orders by descending generation, e.g. generations 5 and 6 become [6,
		// 5], so get(0) below marks generation 6 as standard.
		Collections.sort(tokenConfConfigList);

		this.tokenConfConfigList.get(0).setStandard(true);
		this.attrConfig = new AttrConf(property.childProperty("userAttr"));
		
		Property sProp = property.childProperty("site");
		if(sProp == null)
		{
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "Can not find the 'domain/site' node in policyXML.");
		}

		this.code = sProp.getString("code", "");
		this.siteFqdn = sProp.getString("fqdn", "");
		this.aclYn = sProp.getBoolean("aclYn", false);

		// A site-level url overrides the domain-level url; an empty one leaves the domain value as
		// the default return URL.
		String url = sProp.getString("url", "");
		if(StrUtil.isNotEmpty(url))
		{
			this.defaultReturnUrl = url;
		}

		Property cProp = sProp.childProperty("appConf");
		if(cProp == null)
		{
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "Can not find the 'domain/site/appConf' node in policyXML.");
		}

		// AppConf receives this site before any proxy is added, so proxyList is still empty at
		// that point.
		this.appConf = new AppConf(this, cProp);

		// The proxy list is optional; its absence is not an error.
		properties = sProp.childProperties("proxyList/proxySite");
		if(properties != null && properties.length > 0)
		{
			for(Property p: properties)
			{
				addProxy(new SsoProxySite(this, p));
			}
		}
	}
	/**
	 * With an agent code configured, the result joins both codes, e.g. site "S1" and agent "A1"
	 * give "S1::A1"; otherwise it is the bare site code.
	 */
	public String getCode()
	{
		if( ssoProvider.getAgentConf() != null &&
				StrUtil.isNullOrEmpty(ssoProvider.getAgentConf().getAgentCode()) == false ) {
			return code + "::" + ssoProvider.getAgentConf().getAgentCode();
		} else {
			return code;
		}

	}
	public String getDomainFqdn() { return domainFqdn; }
	public PortType getDomainPortType() { return domainPortType; }
	public String getSiteFqdn() { return siteFqdn; }

	public SSOProvider getSsoProvider() { return ssoProvider; }
	
	public String getIp() { return ip; }
	
	public String getAgentType() { return agentType; }
	
	public boolean getAclYn()
	{
		return this.aclYn;
	}
	
	
	public List<TokenConf> getTokenConfConfigList()
	{
		return tokenConfConfigList;
	}
	
	public AppConf getAppConf()
	{
		return appConf;
	}

	/**
	 * Fills the out-parameters for the current request: client IP, auto URL and cookie domain,
	 * with proxy values overriding IP and URL. cookiePath is never set here, only logged.
	 */
	public void setCurrentRequestInfo(HttpServletRequest request, 
			Ref<String> cookieDomain, Ref<String> cookiePath, 
			Ref<String> userIP, Ref<String> autoUrl) throws AgentException 
	{
		try
		{
			userIP.set(Utility.getClientIP(request));
			autoUrl.set(getAutoUrl(request));
			cookieDomain.set(this.domainFqdn);

			// Without a matching proxy the direct values set above are final.
			SsoProxySite proxy = getProxy(request);
			if(proxy == null)
			{
				return;
			}

			// Behind a proxy the client IP is read from the header the proxy names, replacing the
			// socket address.
			userIP.set(request.getHeader(proxy.getHeaderIp()));
			autoUrl.set(proxy.getUrl(request));
		}
		finally
		{
			// Runs in finally, so the values are logged even when building them throws, showing
			// whatever was set before the failure.
			StringBuffer sb = new StringBuffer();
			sb.append(LiteralConst.NEW_LINE);
			sb.append("userIP:").append(userIP.get()).append(LiteralConst.NEW_LINE);
			sb.append("cookieDomain:").append(cookieDomain.get()).append(LiteralConst.NEW_LINE);
			sb.append("cookiePath:").append(cookiePath.get()).append(LiteralConst.NEW_LINE);
			sb.append("autoUrl:").append(autoUrl.get());

			SsoLogger.log(AgentConf.LogLevel.DEBUG, sb.toString(), request);
		}
	}

	private String getAutoUrl(HttpServletRequest request) throws AgentException 
	{
		String scheme;
		String port;

		String urlPath = request.getRequestURI();

		// /manager/bbs/list.xml?foo=boo

		if(getAppConf().getChangeUrlYn())
		{
			// Any change scheme other than HTTP yields https.
			if(getAppConf().getChangeScheme().equals(PortType.HTTP))
			{
				scheme = "http";
			}
			else
			{
				scheme = "https";
			}

			port = getAppConf().getChangePort();			

			// The configured source text is replaced by the target throughout the request path
			// only; the host is untouched.
			if(StrUtil.isNotEmpty(getAppConf().getChangeSource()) )
			{
				urlPath = Utility.replaceAll(urlPath, getAppConf().getChangeSource(), getAppConf().getChangeTarget());
			}
		}
		else 
		{
			// Without a URL change, scheme comes from the agent config and port from the server
			// port the request reached.
			scheme = ssoProvider.getAgentConf().getScheme(request);
			port = String.valueOf(request.getServerPort());
		}

		StringBuilder url = new StringBuilder();
		url.append(scheme).append("://").append(request.getServerName());
		// Ports 80 and 443 are omitted whatever the scheme, so http on 443 also prints no port.
		if( !(port.equals("80") || port.equals("443")) )
		{
			url.append(':');
			url.append(port);
		}
		url.append(urlPath);

		// The query string is appended only when non-empty, so no stray "?" appears.
		String queryString = Utility.getQueryString(request);
		if(!Utility.isNullOrEmpty(queryString) ) {
			url.append("?").append(queryString);
		}

		return url.toString();
	}


	/** 프록시 반환 , null일 수 있다. */
	public SsoProxySite getProxy(HttpServletRequest request)
	{
		// Returns null when no proxy is configured or none matches.
		if(proxyList == null || proxyList.size() == 0)
		{
			return null;
		}

		for (SsoProxySite proxy : proxyList)
		{
			if(proxy.isProxy(request))
			{
				return proxy;
			}
		}

		return null;
	}

	public String getDefaultReturnUrl()
	{
		return defaultReturnUrl;
	}

	public String getDefaultLogonUrl()
	{
		return appConf.getLoginUrl();

	}

	/** SSO Control URL을 반환 */
	public String getSSOServiceUrl(HttpServletRequest request) throws AgentException
	{
		return getBaseUrlOfProvider(request) + ssoProvider.getSsoServicePage();
	}
	/** Login URL을 반환 */
	public String getLogonUrl(HttpServletRequest request) throws AgentException
	{
		return getBaseUrlOfProvider(request) + ssoProvider.getLoginServicePage();
	}
	/** WA Login URL을 반환 */
	public String getLogonWaUrl(HttpServletRequest request) throws AgentException 
	{
		return getBaseUrlOfProvider(request) + ssoProvider.getLoginWaServicePage();
	}
	/** Logout URL을 반환 */
	public String getLogoffUrl(HttpServletRequest request) throws AgentException 
	{
		return getBaseUrlOfProvider(request) + ssoProvider.getLogoutServicePage();
	}
	
	/** 프록시 적용 또는 설정정책을 바탕으로 baseURL을 반환 */
	public String getBaseUrlOfProvider(HttpServletRequest request) throws AgentException
	{
		// Without a proxy the provider's own base URL is used; the page paths are appended by the
		// URL getters above.
		SsoProxySite proxy = getProxy(request);

		if(proxy == null)
		{
			return ssoProvider.getBaseUrl(request);
		}

		// A matching proxy without a provider setting is a configuration error, not a fallback to
		// the direct URL.
		SsoProxyProvider proxyProvider = proxy.getSsoProxyProvider();
		if(proxyProvider == null)
		{
			throw new AgentException(AgentExceptionCode.MissingConfig, 
					"Could not find SSO-Provider proxy settings for site '" + proxy.getName() + "'.");
		}

		return proxyProvider.getUrl(request);
	}


	/** 프록시 추가 */
	private void addProxy(SsoProxySite proxySite) 
	{
		// A proxy equal to one already listed, as judged by contains, is ignored.
		if(this.proxyList.contains(proxySite))
		{
			return;
		}

		this.proxyList.add(proxySite);
	}
	
	/**
	 * Returns the token config flagged standard, which the constructor sets on the highest
	 * generation.
	 */
	public TokenConf getTokenConfig() throws AgentException 
	{
		if(null != this.tokenConfConfigList || this.tokenConfConfigList.size() != 0)
		{
			for (int i=0; i<this.tokenConfConfigList.size(); i++) 
			{
				TokenConf config = this.tokenConfConfigList.get(i);
				if(config.getStandard() == true)
				{
					return config;
				}
			}
		}
		
		throw new AgentException(AgentExceptionCode.NotDefinedException, "There is no standard token configuration.");
	}
	
	public AttrConf getAttrConfig() throws AgentException
	{
		return this.attrConfig;
	}
	
	/**
	 * Each string holds name=value pairs separated by commas; the outputs receive the standard
	 * token value and the main attribute value.
	 */
	public void setLoginCookies(HttpServletRequest request, HttpServletResponse response, String cookiePath,String cookieDomain,String tokenString, String attributeString, String domainAddCookie, String tfaCookie, Ref<String> mainToken, Ref<String> mainAttr)	throws AgentException
	{

		String scheme = this.ssoProvider.getAgentConf().getScheme(request);
		
		TokenConf tokenConfConfig = getTokenConfig();
		AttrConf attrConf = null;

		// A single pair is written with the standard token's flags whatever its name, and its
		// value becomes the main token.
		if(!tokenString.contains(","))// 토큰 하나
		{
			String[] token = Utility.split(tokenString, "=");
			Utility.setCookie(scheme, response, token[0], token[1], cookiePath.toString(), cookieDomain.toString(),tokenConfConfig.getSecure(), tokenConfConfig.getHttpOnly());

			mainToken.set(token[1]);
		}
		else // 토큰이 여러개
		{
			// With several pairs only names matching a configured token (case-insensitive) are
			// written, each with that token's flags; e.g. "T6=abc,T5=def" with T6 standard sets
			// both cookies and mainToken "abc".
			String[] tokens = Utility.split(tokenString, ",");
			for (int i = 0; i < tokens.length; i++)
			{
				String[] token = Utility.split(tokens[i], "=");
				for (int j=0; j<getTokenConfConfigList().size(); j++) 
				{
					TokenConf tokenConf = getTokenConfConfigList().get(j);
					if(token[0].equalsIgnoreCase(tokenConf.getName()) == true)
					{
						Utility.setCookie(scheme, response, token[0], token[1], cookiePath.toString(), cookieDomain.toString(), tokenConf.getSecure(), tokenConf.getHttpOnly());

						if(tokenConf.getStandard() == true)
						{
							mainToken.set(token[1]);
						}
					}
				}
			}
		}

		//분산 쿠키 설정 사용시
		if(null != this.attrConfig)
		{
			// attrConf stays null when no attribute config exists; the attribute and extra-cookie
			// branches below read its flags.
			attrConf = getAttrConfig();
		}

		//분산 쿠키 
		if(Utility.isNotEmpty(attributeString))
		{
			// A lone attribute becomes the main attribute; among several, the one named like
			// attrConf does.
			if(!attributeString.contains(",")) //속성이 하나
			{
				String[] attr = Utility.split(attributeString, "=");
				Utility.setCookie(scheme, response, attr[0], attr[1], cookiePath.toString(), cookieDomain.toString(), attrConf.getSecure(), attrConf.getHttpOnly());

				mainAttr.set(attr[1]);
			}
			else //속성이 여러개
			{
				String[] attrs = Utility.split(attributeString, ",");
				for (int i = 0; i < attrs.length; i++)
				{
					String[] attr = Utility.split(attrs[i], "=");
					Utility.setCookie(scheme, response, attr[0], attr[1], cookiePath.toString(), cookieDomain.toString(), attrConf.getSecure(), attrConf.getHttpOnly());

					if(attr[0].equalsIgnoreCase(attrConf.getName()) == true)
					{
						mainAttr.set(attr[1]);
					}
				}
			}
		}

		// Extra domain cookies reuse the attribute config's Secure and HttpOnly flags and set no
		// output value.
		if(Utility.isNotEmpty(domainAddCookie))
		{
			if(!domainAddCookie.contains(",")) //속성이 하나
			{
				String[] attr = Utility.split(domainAddCookie, "=");
				Utility.setCookie(scheme, response, attr[0], attr[1], cookiePath.toString(), cookieDomain.toString(), attrConf.getSecure(), attrConf.getHttpOnly());
			}
			else //속성이 여러개
			{
				String[] addCookies = Utility.split(domainAddCookie, ",");
				for (int i = 0; i < addCookies.length; i++)
				{
					String[] addCookie = Utility.split(addCookies[i], "=");
					Utility.setCookie(scheme, response, addCookie[0], addCookie[1], cookiePath.toString(), cookieDomain.toString(), attrConf.getSecure(), attrConf.getHttpOnly());
				}
			}
		}

		// The MFA cookie is written only when MFA is enabled and a value was given, using the
		// standard token's flags.
		if(ssoProvider.getMfa().getEnable() == true && Utility.isNullOrEmpty(tfaCookie) == false)
		{
			Utility.setCookie(scheme, response, ssoProvider.getMfa().getCookieName(), tfaCookie, cookiePath.toString(), cookieDomain.toString(), tokenConfConfig.getSecure(), tokenConfConfig.getHttpOnly());
		}
	}


}
