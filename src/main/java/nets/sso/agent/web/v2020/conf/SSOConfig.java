/*
 * Loads the agent configuration XML and keeps one SSOProvider per ssoProvider node, keyed by FQDN,
 * in a process-wide instance. Every load runs under one fair ReentrantLock: getInstance loads
 * lazily, reLoad forces a fresh load, and reload(version, fqdn) reloads only when the policy
 * version reported for that host differs from the loaded one. Lookups walk the providers to find
 * the one, or the site, serving a host name, and toXML renders all providers and passes the result
 * through SSOCrypt.
 */
package nets.sso.agent.web.v2020.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.ParserConfigurationException;

import nets.sso.agent.web.common.constant.LiteralConst;
import nets.sso.agent.web.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.logging.SsoLogger;
import nets.sso.agent.web.common.util.ConvertUtil;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.xml.Property;
import nets.sso.agent.web.common.xml.XmlConf;

public class SSOConfig {
	/**
	 * The lock must stay reentrant, because reload(version, fqdn) calls the private reload while
	 * already holding it.
	 */
	private static final ReentrantLock lock = new ReentrantLock(true);
	private volatile static SSOConfig instance = null;

	private final Map<String, SSOProvider> providerMap = new ConcurrentHashMap<String, SSOProvider>();

	private SSOConfig() {

	}

	public static void reLoad() throws AgentException {
		reload(true);
	}

	public static SSOConfig getInstance() throws AgentException {
		return reload(false);
	}

	public static SSOConfig reload(String version, String fqdn) throws AgentException {
		lock.lock();
		try {
			// needToReload reads instance while the lock is held, so a concurrent forced reload
			// cannot swap it between the check and the load.
			return reload(needToReload(version, fqdn));
		} finally {
			lock.unlock();
		}
	}

	private static SSOConfig reload(boolean force) throws AgentException {
		lock.lock();
		try {
			if ((instance == null) || force) {
				if (force) {
					SsoLogger.log(AgentConf.LogLevel.SYSTEM, "Prev-Policy:" + getVersion() + LiteralConst.NEW_LINE, null);
				}
				// If load throws, the assignment never happens and the previous instance stays in
				// place while the exception reaches the caller.
				instance = new SSOConfig().load();
				SsoLogger.log(AgentConf.LogLevel.SYSTEM, "Post-Policy:" + getVersion() + LiteralConst.NEW_LINE, null);
			}

			if (instance == null) {
				throw new AgentException(AgentExceptionCode.MissingConfig);
			}

			return instance;
		} finally {
			lock.unlock();
		}
	}

	private static boolean needToReload(String version, String fqdn) throws AgentException {
		boolean needToReload = false;
		SSOProvider provider = null;
		if (instance != null && !StrUtil.isNullOrEmpty(version) && !StrUtil.isNullOrEmpty(fqdn)) {
			provider = instance.getCurrentSSOProvider(fqdn);
		}

		if (provider != null) {
			int ver = ConvertUtil.parseInt(version, -1);
			// A version of "12" against a loaded policy version 11 forces a reload; a version
			// parsed as -1, an unknown host or an empty argument never does.
			needToReload = (ver > -1 && ver != provider.getPolicyVer());
		}

		return needToReload;
	}

	public static String getVersion() {
		if (instance == null) {
			// With nothing loaded the marker has no braces; otherwise the result looks like
			// {"fqdn1":3,"fqdn2":5}.
			return "\"null\":0";
		}

		if (instance.providerMap.isEmpty()) {
			return "\"null\":0";
		}

		SSOProvider ssoProvider = null;
		StringBuilder sb = new StringBuilder();
		for (String key : instance.providerMap.keySet()) {
			ssoProvider = instance.providerMap.get(key);
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append("\"").append(ssoProvider.getFqdn()).append("\":").append(ssoProvider.getPolicyVer());
		}

		return "{" + sb.toString() + "}";
	}

	private SSOConfig load() throws AgentException {
		XmlConf xmlConfig = null;
		String ssoConfigFilepath;
		File ssoConfigFile;

		try {
			ssoConfigFilepath = "";
			try {
				// sso.800.file takes precedence over sso.2020.file; with neither set, the class
				// path is searched for agentconfig_v800.xml, then agentconfig_v2020.xml, then
				// agentconfig.xml.
				ssoConfigFilepath = System.getProperty("sso.800.file");
				if (StrUtil.isNullOrEmpty(ssoConfigFilepath)) {
					ssoConfigFilepath = System.getProperty("sso.2020.file");
				}
			} catch (Exception ex) {
				SsoLogger.log(AgentConf.LogLevel.DEBUG, ex.toString(), null);
			}

			InputStream input = null;
			if (ssoConfigFilepath == null || ssoConfigFilepath.length() == 0) {
				input = getClass().getResourceAsStream("/agentconfig_v800.xml");
				if (input == null) {
					input = getClass().getResourceAsStream("/agentconfig_v2020.xml");
				}
				if (input == null) {
					input = getClass().getResourceAsStream("/agentconfig.xml");
				}
				if (input == null) {
					throw new AgentException(AgentExceptionCode.IncorrectConfigFilePath,
							"Configuration file 'agentconfig_v800.xml' or 'agentconfig_v2020.xml' or 'agentconfig.xml' must exist in the class-pass.");
				}
			} else {
				ssoConfigFile = new File(ssoConfigFilepath);
				if (ssoConfigFile.exists() == false) {
					throw new AgentException(AgentExceptionCode.IncorrectConfigFilePath,
							"The file does not exist at the specified path '" + ssoConfigFilepath + "'.");
				}
				if (ssoConfigFile.isFile() == false) {
					throw new AgentException(AgentExceptionCode.IncorrectConfigFilePath,
							"'" + ssoConfigFilepath + "' is not a file.");
				}
				input = new FileInputStream(ssoConfigFile);
				if (input == null) {
					throw new AgentException(AgentExceptionCode.IncorrectConfigFilePath,
							"Can not read file '" + ssoConfigFilepath + "'.");
				}
			}

			xmlConfig = XmlConf.init(input);
		} catch (ParserConfigurationException ex) {
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, ex);
		} catch (Exception ex) {
			throw new AgentException(AgentExceptionCode.IncorrectConfigFilePath, ex);
		}

		Property[] pProvider = xmlConfig.getProperties("/agentConfig/ssoProvider");
		if (pProvider == null || pProvider.length == 0) {
			throw new AgentException(AgentExceptionCode.MissingConfig,
					"Can not find the 'agentConfig/ssoProvider' node in agent-conf-file.");
		}

		SSOProvider provider;
		for (int i = 0; i < pProvider.length; i++) {
			provider = new SSOProvider(this);
			provider.loadAgentConfig(pProvider[i]);
			// Nodes sharing an FQDN overwrite each other, so only the last one survives.
			providerMap.put(provider.getFqdn(), provider);
		}
		return this;
	}

	/**
	 * Looks up by exact FQDN, unlike the overload below, which asks each provider whether it
	 * serves the host.
	 */
	public SSOProvider getCurrentSSOProvider(SSOProvider ssoProvider) throws AgentException {
		return providerMap.get(ssoProvider.getFqdn());
	}

	public SSOProvider getCurrentSSOProvider(String fqdn) throws AgentException {
		SSOProvider ssoProvider = null;
		try {
			SsoLogger.log(AgentConf.LogLevel.DEBUG, "serverName:" + fqdn, null);

			String key;
			// The first matching provider in the map's iteration order wins, and that order is
			// unspecified for a ConcurrentHashMap, so providers with overlapping sites give no
			// fixed choice.
			for (Iterator iterator = this.providerMap.keySet().iterator(); iterator.hasNext();) {
				key = (String) iterator.next();
				SSOProvider provider = this.providerMap.get(key);
				if (provider.isExistSsoSite(fqdn)) {
					ssoProvider = provider;
					break;
				}
			}

			return ssoProvider;
		} finally {
			// The outcome is logged at DEBUG whether or not a provider was found.
			if (ssoProvider == null) {
				SsoLogger.log(AgentConf.LogLevel.DEBUG, fqdn + " was not found in the SSO policy.", null);
			} else {
				SsoLogger.log(AgentConf.LogLevel.DEBUG, fqdn + " was found in the SSO policy.", null);
			}
		}
	}

	public SSOSite getCurrentSSOSite(String siteDNS) throws AgentException {
		for (String key : this.providerMap.keySet()) {
			SSOProvider provider = this.providerMap.get(key);
			SSOSite ssoSite = provider.getCurrentSSOSite(siteDNS);
			if (ssoSite != null) {
				return ssoSite;
			}
		}
		return null;
	}

	public String getResource(String languageCode, int errCode) {
		// Returns "" rather than the error key when ResourceConfig has not been loaded or its last
		// reload failed.
		return ResourceConfig.getInstance() != null ? ResourceConfig.getInstance().getResource(languageCode, errCode)
				: "";
	}

	public String toXML() throws AgentException {
		// An empty provider map gives "" without calling SSOCrypt; otherwise any SSOCrypt failure
		// is reported as FailedToEncrypt.
		if (this.providerMap.isEmpty()) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		sb.append("<root>");

		for (String key : this.providerMap.keySet()) {
			sb.append(this.providerMap.get(key).toXML());
		}

		sb.append("</root>");
		try {
			return SSOCrypt.getInstance().getDefaultConfigValue(true, sb.toString());
		} catch (Exception e) {
			throw new AgentException(AgentExceptionCode.FailedToEncrypt, e);
		}
	}
}
