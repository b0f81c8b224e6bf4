/*
 * Holds the settings of one SSO provider and checks incoming authentication tokens against them.
 * loadAgentConfig reads the url, timeout, flags, code and ip from the agent configuration. It then
 * asks the auth server through AgentServiceProxy for the current policy and hands the returned XML
 * to parseSsoPolicy, which fills the cookie, domain, IP-domain and web-app lists. verifyToken
 * matches against those lists, so it finds nothing until loading has run. It checks the token
 * locally and, when the verifyTokenFromServer flag is on, confirms it with the server as well.
 */
package nets.sso.agent.util.token.conf;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import nets.sso.agent.util.token.webservice.AgentServiceProxy;
import nets.sso.agent.util.token.webservice.ReceiveResponse;
import nets.sso.agent.web.v2020.common.crypto.CryptEncType;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.util.StrUtil;
import nets.sso.agent.web.v2020.common.util.SysUtil;
import nets.sso.agent.web.v2020.common.xml.Property;
import nets.sso.agent.web.v2020.common.xml.XmlConfig;

public class SsoProvider {

	private String serviceUrl = "";
	private String code = "";
	private String ip = "";
	/**
	 * Replaced in loadAgentConfig by the 'timeout' value, which falls back to the same 5000 when
	 * absent.
	 */
	private int connectTimeout = 5000;
	private boolean validateSecureChannel = false;
	/**
	 * When true, verifyToken follows the local check with a call to the auth server, whose answer
	 * overwrites the token fields.
	 */
	private boolean verifyTokenFromServer = false;
	private String fqdn = "";
	private CryptEncType cryptoType = CryptEncType.INVALID;
	private String cryptoKey = "";
	/**
	 * Stays -1 until loadAgentConfig parses the server's 'policyVersion'.
	 */
	private int policyVer = -1;
	/**
	 * The four lists are appended to by parseSsoPolicy and never cleared here, so each parse adds
	 * to whatever entries are already present.
	 */
	private List<SsoCookie> ssoCookieList = new ArrayList<SsoCookie>();
	private List<SsoWebApp> ssoWebAppList = new ArrayList<SsoWebApp>();
	private List<SsoDomain> ssoDomainList = new ArrayList<SsoDomain>();
	private List<SsoIpDomain> ssoIpDomainList = new ArrayList<SsoIpDomain>();

	/**
	 * Shared with the policy parse, which passes the parsed XML to its loadResouce.
	 */
	private SsoConfig ssoConfig;

	SsoProvider(SsoConfig ssoConfig) {
		this.ssoConfig = ssoConfig;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public String getCode() {
		return code;
	}

	public String getIp() {
		return ip;
	}

	public String getFqdn() {
		return fqdn;
	}

	public String getCryptoKey() {
		return cryptoKey;
	}

	public void setCryptoKey(String cryptoKey) {
		this.cryptoKey = cryptoKey;
	}

	public int getPolicyVer() {
		return policyVer;
	}

	protected void setPolicyVer(int policyVer) {
		this.policyVer = policyVer;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	boolean isValidateSecureChannel() {
		return validateSecureChannel;
	}

	public CryptEncType getCryptoType() {
		return cryptoType;
	}

	public void setCryptoType(CryptEncType cryptoType) {
		this.cryptoType = cryptoType;
	}

	protected SsoConfig getSsoConfig() {
		return this.ssoConfig;
	}

	/**
	 * Linear search with case-sensitive equals; the first cookie whose id matches wins, and null
	 * is returned when none does.
	 */
	SsoCookie getSsoCookie(String id) {
		for (SsoCookie ssoCookie : this.ssoCookieList) {
			if (ssoCookie.getCookieId().equals(id)) {
				return ssoCookie;
			}
		}

		return null;
	}

	protected void loadAgentConfig(Property agentConfig) throws AgentException {
		// The url gets an empty default and is then checked, so a missing node and an empty one
		// both end in MissingConfig; code and ip below are read without a default but pass the
		// same null-or-empty check.
		this.serviceUrl = agentConfig.getString("url", "");
		if (StrUtil.isNullOrEmpty(this.serviceUrl)) {
			throw new AgentException(AgentExceptionCode.MissingConfig, "Can not find the 'agentConfig/ssoProvider/url' node in agent-conf-file.");
		}

		this.connectTimeout = agentConfig.getInt("timeout", 5000);

		this.validateSecureChannel = agentConfig.getBoolean("validateSecureChannel", false);
		this.verifyTokenFromServer = agentConfig.getBoolean("verifyTokenFromServer", false);

		this.code = agentConfig.getString("code");
		if (StrUtil.isNullOrEmpty(this.code)) {
			throw new AgentException(AgentExceptionCode.MissingConfig, "Can not find the 'agentConfig/ssoProvider/code' node in agent-conf-file.");
		}

		this.ip = agentConfig.getString("ip");
		if (StrUtil.isNullOrEmpty(this.ip)) {
			throw new AgentException(AgentExceptionCode.MissingConfig, "Can not find the 'agentConfig/ssoProvider/ip' node in agent-conf-file.");
		}

		// The proxy receives this provider only after url, timeout, code and ip are set and
		// checked; the Java version string is sent with the request.
		ReceiveResponse receiveResponse = new AgentServiceProxy(this, this.validateSecureChannel).populateConfig(SysUtil.getJavaFullVersion());
		String errorCode = receiveResponse.getData("errorCode");
		// Any error code other than NoException's string aborts loading before the policy is
		// touched, carrying the server's code and message.
		if (!errorCode.equals(AgentExceptionCode.NoException.toString())) {
			throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "Received error code ('" + errorCode + "') and error message ('" + receiveResponse.getData("errorMessage") + "') from auth server.");
		}

		// A non-numeric 'policyVersion' makes Integer.parseInt throw NumberFormatException, which
		// leaves this method unchecked rather than as an AgentException.
		setPolicyVer(Integer.parseInt(receiveResponse.getData("policyVersion")));
		// The UTF-8 declaration is prepended so the text states the same encoding that
		// parseSsoPolicy uses to turn it into bytes.
		String policyXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + receiveResponse.getData("policyXml");
		parseSsoPolicy(policyXml);
	}

	protected void parseSsoPolicy(String policyXml) throws AgentException {
		XmlConfig policyConfig = null;
		try {
			// Any failure here, from encoding or parsing, becomes InvalidConfigFileFormat with the
			// original message.
			policyConfig = XmlConfig.getConfig(new ByteArrayInputStream(policyXml.getBytes("UTF-8")));
		} catch (Exception ex) {
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, ex.getMessage());
		}

		// Resources are loaded from the policy before the checks below, so a policy that then
		// fails on root, fqdn or cookies has already been passed to the config.
		this.ssoConfig.loadResouce(policyConfig);

		Property policyRoot = policyConfig.getProperty("/ssoPolicy");
		if (policyRoot == null) {
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "Can not find the 'ssoPolicy' node in policyXML.");
		}

		this.fqdn = policyRoot.getString("fqdn", "");
		if (StrUtil.isNullOrEmpty(this.fqdn)) {
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "The 'fqdn' value is missing from the SSO policy.");
		}

		// The cookie list is mandatory and throws when the path is absent, while domains, IP
		// domains and web apps below are optional and skipped when null. Cookies are filled first,
		// so any lookup through getSsoCookie while the entries given this provider are built
		// already sees them.
		Property[] cookies = policyConfig.getProperties("/ssoPolicy/cookieList/cookie");
		if (cookies == null) {
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "Can not find the 'ssoPolicy/cookieList/cookie' node in policyXML.");
		}

		for (Property cookie : cookies) {
			this.ssoCookieList.add(new SsoCookie(cookie));
		}

		Property[] domains = policyConfig.getProperties("/ssoPolicy/domainList/domain");
		if (domains != null) {
			for (Property domain : domains) {
				this.ssoDomainList.add(new SsoDomain(this, domain));
			}
		}

		Property[] ipDomains = policyConfig.getProperties("/ssoPolicy/ipDomainList/ipDomain");
		if (ipDomains != null) {
			for (Property ipDomain : ipDomains) {
				this.ssoIpDomainList.add(new SsoIpDomain(this, ipDomain));
			}
		}

		Property[] webApps = policyConfig.getProperties("/ssoPolicy/webAppList/ssoApp");
		if (webApps != null) {
			for (Property webApp : webApps) {
				this.ssoWebAppList.add(new SsoWebApp(this, webApp));
			}
		}
	}

	/**
	 * The local check always runs first, and any exception from it stops before the server is
	 * asked; with the server flag on, the server's values then replace what the local check set.
	 */
	void verifyToken(AuthToken authToken, String headerCode, String headerToken) throws AgentException {
		this.verifyTokenFromLocal(authToken, headerCode, headerToken);

		if (this.verifyTokenFromServer) {
			this.verifyTokenFromServer(authToken, headerCode, headerToken);
		}
	}

	/**
	 * A header code containing '::' is read as 'app code::agent code' and compared, ignoring case,
	 * against web apps, then domain sites, then IP sites; for example web app 'portal' with agent
	 * 'a1' matches 'PORTAL::A1'. Without '::' it is compared against domain site FQDNs, then IP
	 * site codes, then web app codes. A disabled match throws NoJoinSSO at once. After each match
	 * the owner verifies the token, and the search returns only once a user id is set, otherwise
	 * it keeps looking. If nothing matches, the method returns without error and sets nothing
	 * itself.
	 */
	void verifyTokenFromLocal(AuthToken authToken, String headerCode, String headerToken) throws AgentException {
		if (headerCode.contains("::")) {
			for (SsoWebApp ssoWebApp : this.ssoWebAppList) {
				for (SsoAgent ssoAgent : ssoWebApp.getSsoAgentList()) {
					String code = ssoWebApp.getCode() + "::" + ssoAgent.getCode();

					if (code.equalsIgnoreCase(headerCode)) {
						if (ssoWebApp.getStatus() == ApplicationStatus.disabled) {
							throw new AgentException(AgentExceptionCode.NoJoinSSO, "Application(" + headerCode + ") is disabled.");
						}
						ssoWebApp.verifyToken(authToken, headerToken);
						if (StrUtil.isNotEmpty(authToken.getUserId())) {
							return;
						}
					}
				}
			}

			for (SsoDomain ssoDomain : this.ssoDomainList) {
				for (SsoSite ssoSite : ssoDomain.getSsoSiteList()) {
					for (SsoAgent ssoAgent : ssoSite.getSsoAgentList()) {
						String code = ssoSite.getCode() + "::" + ssoAgent.getCode();

						if (code.equalsIgnoreCase(headerCode)) {
							if (ssoSite.getStatus() == ApplicationStatus.disabled) {
								throw new AgentException(AgentExceptionCode.NoJoinSSO, "Application(" + headerCode + ") is disabled.");
							}
							// Status is checked on the site, but verification is delegated to the
							// enclosing domain.
							ssoDomain.verifyToken(authToken, headerToken);
							if (StrUtil.isNotEmpty(authToken.getUserId())) {
								return;
							}
						}
					}
				}
			}

			for (SsoIpDomain ssoIpDomain : this.ssoIpDomainList) {
				for (SsoIpSite siteIp : ssoIpDomain.getSsoIpSiteList()) {
					for (SsoAgent ssoAgent : siteIp.getSsoAgentList()) {
						String code = siteIp.getCode() + "::" + ssoAgent.getCode();

						if (code.equalsIgnoreCase(headerCode)) {
							if (siteIp.getStatus() == ApplicationStatus.disabled) {
								throw new AgentException(AgentExceptionCode.NoJoinSSO, "Application(" + headerCode + ") is disabled.");
							}
							ssoIpDomain.verifyToken(authToken, headerToken);
							if (StrUtil.isNotEmpty(authToken.getUserId())) {
								return;
							}
						}
					}
				}
			}
		} else {
			for (SsoDomain ssoDomain : this.ssoDomainList) {
				for (SsoSite ssoSite : ssoDomain.getSsoSiteList()) {
					if (ssoSite.getSiteFqdn().equalsIgnoreCase(headerCode)) {
						if (ssoSite.getStatus() == ApplicationStatus.disabled) {
							throw new AgentException(AgentExceptionCode.NoJoinSSO, "Application(" + headerCode + ") is disabled.");
						}
						ssoDomain.verifyToken(authToken, headerToken);
						if (StrUtil.isNotEmpty(authToken.getUserId())) {
							return;
						}
					}
				}
			}

			for (SsoIpDomain ssoIpDomain : this.ssoIpDomainList) {
				for (SsoIpSite siteIp : ssoIpDomain.getSsoIpSiteList()) {
					if (siteIp.getCode().equalsIgnoreCase(headerCode)) {
						if (siteIp.getStatus() == ApplicationStatus.disabled) {
							throw new AgentException(AgentExceptionCode.NoJoinSSO, "Application(" + headerCode + ") is disabled.");
						}
						ssoIpDomain.verifyToken(authToken, headerToken);
						if (StrUtil.isNotEmpty(authToken.getUserId())) {
							return;
						}
					}
				}
			}

			for (SsoWebApp ssoWebApp : this.ssoWebAppList) {
				if (ssoWebApp.getCode().equalsIgnoreCase(headerCode)) {
					if (ssoWebApp.getStatus() == ApplicationStatus.disabled) {
						throw new AgentException(AgentExceptionCode.NoJoinSSO, "Application(" + headerCode + ") is disabled.");
					}
					ssoWebApp.verifyToken(authToken, headerToken);
					if (StrUtil.isNotEmpty(authToken.getUserId())) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Sends the header code and token to the auth server; on NoException the id, ip, ver, prv,
	 * idl, dup, sso and session values from the response are copied into the token, and any other
	 * code throws FailedToCallSSOService with the server's code and message.
	 */
	private void verifyTokenFromServer(AuthToken authToken, String headerCode, String headerToken) throws AgentException {
		ReceiveResponse receiveResponse = new AgentServiceProxy(this, this.validateSecureChannel).verifyToken(headerCode, headerToken);

		String errorCode = receiveResponse.getData("errorCode");

		if (errorCode.equals(AgentExceptionCode.NoException.toString())) {
			authToken.setUserId(receiveResponse.getData("id"));
			authToken.setUserIp(receiveResponse.getData("ip"));
			authToken.setVersion(receiveResponse.getData("ver"));
			authToken.setWhenPrv(receiveResponse.getData("prv"));
			authToken.setWhenIdl(receiveResponse.getData("idl"));
			authToken.setWhenDup(receiveResponse.getData("dup"));
			authToken.setWhenSso(receiveResponse.getData("sso"));
			authToken.setSessionId(receiveResponse.getData("session"));
		} else {
			throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "Received error code ('" + errorCode + "') and error message ('" + receiveResponse.getData("errorMessage") + "') from auth server.");
		}
	}
}
