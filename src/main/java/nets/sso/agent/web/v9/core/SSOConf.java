/*
 * Builds and caches one process-wide set of SSOProvider objects, keyed by provider FQDN, from an
 * XML agent configuration. Every build or rebuild goes through the private reload(boolean), which
 * holds a fair lock, so only one thread loads at a time. A rebuild happens when there is no
 * instance, when it is forced, or when the last load produced no providers. The file named by the
 * sso.config.file system property is read if that property is set, otherwise /agentconfig.xml from
 * the classpath. Each ssoProvider node becomes one provider and is marked live in SSOLive, whose
 * timer later calls checkLive to refresh those flags.
 */
package nets.sso.agent.web.v9.core;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.ParserConfigurationException;

import nets.sso.agent.web.common.SSOLogger;
import nets.sso.agent.web.common.constant.LiteralConst;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;
import nets.sso.agent.web.common.util.ConvertUtil;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.xml.Config;
import nets.sso.agent.web.common.xml.Property;

public class SSOConf {
	// reLoad시 Lock을 위해 사용중
	private static final ReentrantLock lock = new ReentrantLock(true);
	
	// SSOConf의 Singleton INSTANCE
	private static volatile SSOConf instance = null;
	
	// SSOProvider 컬렉션
	private final Map<String, SSOProvider> ssoProviders = new ConcurrentHashMap<String, SSOProvider>();
	
	private SSOConf() {}
	
	public static void reLoad() throws SSOException {
		// Forces a rebuild even when a populated instance exists, and logs the policy versions
		// from before and after.
		reload(true);
	}
	
	public static SSOConf getInstance() throws SSOException {
		// Loads only on first use or when the cached instance has no providers; otherwise it
		// returns the cached object.
		return reload(false);
	}
	
	public static SSOConf reload(String version, String fqdn) throws SSOException {
		lock.lock();
		
		try {
			// Example: version "7" for an app whose provider has policy version 5 forces a reload;
			// version "5", or a bad value such as "abc", keeps the cached instance.
			return reload(needToReload(version, fqdn));
		} finally {
			lock.unlock();
		}
	}
	
	private static SSOConf reload(boolean force) throws SSOException {
		lock.lock();
		
		try {
			// The new SSOConf replaces the old one only after load() returns, so if load throws,
			// the previous instance stays in use and the exception reaches the caller.
			if(instance == null || force || instance.ssoProviders.isEmpty()) {
				if(force) {
					SSOLogger.log(SSOLogger.LogLevel.SYSTEM, "Prev-Policy:" + getVersion() + LiteralConst.NEW_LINE, null);
				}
				else {
					// On the unforced path, meaning a first load or an empty map, the logger is
					// set to DEBUG before loading.
					SSOLogger.setConfig(SSOLogger.LogLevel.DEBUG, "", "");
				}
				
				instance = (new SSOConf()).load();
				
				SSOLogger.log(SSOLogger.LogLevel.SYSTEM, "Post-Policy:" + getVersion() + LiteralConst.NEW_LINE, null);
			}
			
			if(instance == null) {
				throw new SSOException(SSOExceptionCode.MissingConfig);
			}
			return instance;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Returns true only when an instance exists, both arguments are non-empty, the FQDN matches an
	 * app, and the version is non-negative and differs from that app's provider policy version;
	 * every other case returns false, so no reload happens.
	 */
	private static boolean needToReload(String version, String fqdn) throws SSOException {
		if(instance == null) {
			return false;
		}
		if(StrUtil.isNullOrEmpty(version)) {
			return false;
		}
		if(StrUtil.isNullOrEmpty(fqdn)) {
			return false;
		}
		
		// The app is looked up by server name only, with no request.
		SSOApp app = instance.getSSOApp(fqdn, null);
		if(app == null) {
			return false;
		}
		
		SSOProvider provider = app.getSsoProvider();
		// The -1 default and any negative value both end the check here with no reload.
		int ver = ConvertUtil.parseInt(version, -1);
		if(ver < 0) {
			return false;
		}
		
		return ver != provider.getPolicyVer();
	}
	
	/**
	 * Builds one object mapping each provider FQDN to its policy version, e.g.
	 * {"fqdnA":3,"fqdnB":5}; with no instance or no providers it returns "null":0 without braces.
	 * The order follows the map's iteration order.
	 */
	public static String getVersion() {
		if(instance == null) {
			return "\"null\":0";
		}
		if(instance.ssoProviders.isEmpty()) {
			return "\"null\":0";
		}
		
		StringBuilder sb = new StringBuilder();
		for(String key : instance.ssoProviders.keySet()) {
			SSOProvider ssoProvider = instance.ssoProviders.get(key);
			
			if(sb.length() > 0) {
				sb.append(",");
			}
			
			sb
				.append("\"").append(ssoProvider.getFqdn()).append("\":")
				.append(ssoProvider.getPolicyVer())
			;
		}
		
		return "{" + sb.toString() + "}";
	}
	
	/**
	 * Triggers a first load if needed, then wraps each provider's XML in a root element. Any
	 * exception is returned as its message text in place of XML.
	 */
	public static String toXML() {
		try {
			if(SSOConf.instance == null) {
				SSOConf.getInstance();
			}
			
			if(SSOConf.instance == null) {
				return "";
			}
			
			StringBuilder sb = new StringBuilder();
			sb.append("<root>");
			
			for(String key : SSOConf.instance.ssoProviders.keySet()) {
				SSOProvider provider = SSOConf.instance.ssoProviders.get(key);
				sb.append(provider.toXML());
			}
			
			sb.append("</root>");
			return sb.toString();
		} catch(SSOException e) {
			return e.getMessage();
		} catch(Exception e) {
			return e.getMessage();
		}
	}
	
	/**
	 * Reads straight from the parsed Config rather than from the loaded providers. Returns the
	 * first non-empty value for key across the ssoProvider nodes, or "" if none has one.
	 */
	public static String getConfigXmlProperty(String key) {
		Property[] providers = Config.getProperties("/agentConfig/ssoProvider");
		
		if(providers == null || providers.length == 0) {
			return "";
		}
		
		for(Property provider : providers) {
			String value = provider.getString(key, "");
			if(StrUtil.isNotEmpty(value)) {
				return value;
			}
		}
		
		return "";
	}
	
	/**
	 * Any failure while opening or parsing, including the SSOExceptions thrown inside this try, is
	 * rethrown as a new SSOException. A parser configuration problem becomes
	 * InvalidConfigFileFormat; everything else becomes IncorrectConfigFilePath.
	 */
	private SSOConf load() throws SSOException {
		Property[] pProvider;
	
		try {
			String ssoConfigFilepath = "";
			try {
				ssoConfigFilepath = System.getProperty("sso.config.file");
			} catch(Exception ex) {
				// A security manager can refuse the property lookup; the path then stays "" and
				// the classpath file is used.
				SSOLogger.log(SSOLogger.LogLevel.DEBUG, ex.toString(), null);
				/* ex) java.security.AccessControlException: Prevent looking up system property while security manager is active
				 * SecurityManager 관련하여 특정 환경에서 예외가 발생할 수 있다.
				 * 이 경우 예외처리해주고 그 다음 처리로 넘겨준다.
				 * */
			}
		
			InputStream input = null;
			if(StrUtil.isNotEmpty(ssoConfigFilepath)) {
				input = new FileInputStream(ssoConfigFilepath);
				
				if(input == null) {
					throw new SSOException(SSOExceptionCode.IncorrectConfigFilePath, "Please check if the '" + ssoConfigFilepath + "' file set in the environment variable (sso.config.file) exists.");
				}
			}
			else {
				input = getClass().getResourceAsStream("/agentconfig.xml");
				if(input == null) {
					throw new SSOException(SSOExceptionCode.IncorrectConfigFilePath, "The agentconfig.xml file could not be found in the classpath.");
				}
			}
			Config.init(input);
			
		} catch(ParserConfigurationException ex) {
			throw new SSOException(SSOExceptionCode.InvalidConfigFileFormat, ex);
		} catch(Exception ex) {
			throw new SSOException(SSOExceptionCode.IncorrectConfigFilePath, ex);
		}

		pProvider = Config.getProperties("/agentConfig/ssoProvider");
		if(pProvider == null || pProvider.length == 0) {
			throw new SSOException(SSOExceptionCode.MissingConfig, "Can not find the 'agentConfig/ssoProvider' node in agent-conf-file.");
		}
		for(int i=0; i<pProvider.length; i++) {
			// Each provider is given a reference to this SSOConf before it is added to the map.
			SSOProvider provider = new SSOProvider(this);
			provider.loadAgentConfig(pProvider[i]);
			ssoProviders.put(provider.getFqdn(), provider);
			// The first call here also creates SSOLive and starts its timer; later calls reset the
			// timer only when the live state changes.
			SSOLive.getInstance().setLive(provider.getFqdn(), true);
		}
		
		return this;
	}
	
	/**
	 * Asks each provider in map iteration order and returns the first non-null app, or null if no
	 * provider matches or none are loaded.
	 */
	public SSOApp getSSOApp(String serverName, HttpServletRequest request) throws SSOException {
		if(ssoProviders.isEmpty())
			return null;
	 
		for(String key : ssoProviders.keySet()) {
			SSOProvider provider = ssoProviders.get(key);
			SSOApp ssoApp = provider.getSSOApp(serverName, request);
			if(ssoApp != null) {
				return ssoApp;
			}
		}
		return null;
	}
	
	/**
	 * Returns the live map itself, so callers see and can change the same map.
	 */
	Map<String, SSOProvider> getSsoProviders() {
		return ssoProviders;
	}
	
	/**
	 * Runs from the live-check timer. When no providers are loaded it clears SSOLive's map, so
	 * every isLive returns false. Otherwise it probes each provider's proxy and stores the result,
	 * which changes the polling interval when a provider's state flips.
	 */
	void checkLive() throws SSOException {
		if(ssoProviders.isEmpty()) {
			SSOConf.reLoad();
		}
		if(ssoProviders.isEmpty()) {
			SSOLive.getInstance().setMapLive(null);
			return;
		}
		
		for(String key : ssoProviders.keySet()) {
			SSOProvider ssoProvider = ssoProviders.get(key);
			SSOLive.getInstance().setLive(ssoProvider.getFqdn(), ssoProvider.getConnProxy().checkLive());
		}
	}
}
