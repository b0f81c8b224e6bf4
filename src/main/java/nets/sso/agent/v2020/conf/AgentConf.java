/*
 * Turns one agent Property node into typed settings in the constructor, mapping coded strings to
 * enums and parsing JSON header maps, and then only reads them. Building an instance also calls
 * the static SsoLogger.setConfig with the log level, path and agent code. The per-request helpers
 * work from this state: isMobileWebView and isSameClientIp both go through containsHeader over the
 * parsed header maps, and getScheme reads the proxy settings.
 */
package nets.sso.agent.v2020.conf;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.util.json.JsonParser;
import nets.sso.agent.v2020.common.logging.SsoLogger;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.v2020.common.util.Utility;
import nets.sso.agent.web.common.xml.Property;

public class AgentConf {

	/**
	 * Each constant carries a numeric code, and setAgentType accepts either that code or the
	 * constant name in any case.
	 */
	public enum AgentType {
		JAVA("1104"),
		SERVLET_FILTER("1105"),
		IP_JAVA("1112"),
		SAP("1202");

		private final String value;
		AgentType(String value) {
			this.value = value;
		}
		public String getValue() { return value; }
	}
	public enum LogLevel {
		DEBUG("0"),
		WARNING("1"),
		ERROR("2"),
		SYSTEM("3"),
		OFF("4");

		private final String value;
		LogLevel(String value) {
			this.value = value;
		}
		/**
		 * Any value that matches nothing falls back to OFF, and so does null, because both
		 * equals(null) and equalsIgnoreCase(null) are false.
		 */
		public static LogLevel get(String value) {
			return get(value, OFF);
		}
		public static LogLevel get(String value, LogLevel defaultType) {
			for (LogLevel type : values()) {
				// Either form matches, so "2", "error" and "ERROR" all resolve to ERROR.
				if(type.getValue().equals(value) || type.name().equalsIgnoreCase(value)) {
					return type;
				}
			}
			return defaultType;
		}
		public String getValue() { return value; }
	}

	public enum SapIdType {
		TOKEN("0"),
		ATTR("1");

		private final String value;

		SapIdType(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}
	}

	/**
	 * Matches a dotted four-part IPv4 address with each part from 0 to 255, so isSameClientIp
	 * passes any address in another form without comparing it.
	 */
	private static String ipv4Pattern ="(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";

	private String agentCode;
	private AgentType agentType;
	private String agentVer;
	private int timeout;

	private boolean validateCertYn;
	private boolean deviceDnaYn;

	/**
	 * The number of leading octets that isSameClientIp compares. 0 turns the comparison off.
	 */
	private int ipCheck;
	private boolean navRedirectYn;
	private boolean frameTopYn;

	private int timeOffset;
	private boolean checkLiveYn;

	private LogLevel logLevel;
	private String logPath;

	//ipCheck ignore for mobile device
	private Map<String, Set<String>> mobileDeviceHeader;
	private boolean checkMobileWebViewYn;
	//mobile web view detection
	private Map<String, Set<String>> mobileWebViewHeader;

	private boolean proxyHttpsYn;
	private String proxyProtoHeader;

	private SapIdType sapIdType = SapIdType.TOKEN;
	private String sapIdAttr = "";

	private SSOProvider ssoProvider;

	public AgentConf(SSOProvider ssoProvider, Property agentProp) {
		this.ssoProvider = ssoProvider;
		this.agentCode = agentProp.getString("agentCode");
		// agentType stays null when the value matches no constant, because setAgentType assigns
		// only on a match.
		setAgentType(agentProp.getString("agentType"));
		this.agentVer = agentProp.getString("agentVer");
		this.timeout = agentProp.getInt("timeout", 5000);

		this.validateCertYn = agentProp.getBoolean("validateCertYn", false);
		this.deviceDnaYn = agentProp.getBoolean("deviceDnaYn", false);

		this.ipCheck = agentProp.getInt("ipCheck", 0);
		// Only navMethod "1", which is also the default, sets navRedirectYn. Likewise only
		// windowPos "0" sets frameTopYn.
		this.navRedirectYn = agentProp.getString("navMethod", "1").equals("1");
		this.frameTopYn = agentProp.getString("windowPos", "0").equals("0");

		this.timeOffset = agentProp.getInt("timeOffset", 0);
		this.checkLiveYn = agentProp.getBoolean("checkLiveYn", true);

		// An unrecognised or missing logLevel resolves to OFF.
		this.logLevel = LogLevel.get(agentProp.getString("logLevel", LogLevel.OFF.getValue()));
		this.logPath = agentProp.getString("logPath", "");
		SsoLogger.setConfig(logLevel, logPath, agentCode);

		this.checkMobileWebViewYn = agentProp.getBoolean("checkMobileWebViewYn", true);
		// Each value is a JSON object that maps a header name to a set of substrings. An empty or
		// missing value gives null, and containsHeader treats null as no match.
		this.mobileDeviceHeader = getStringSetMap(agentProp.getString("mobileHeader"));
		this.mobileWebViewHeader = getStringSetMap(agentProp.getString("mobileWebViewHeader"));

		this.proxyHttpsYn = agentProp.getBoolean("proxyHttpsYn", false);
		this.proxyProtoHeader = agentProp.getString("proxyProtoHeader", "X-Forwarded-Proto");

		Property sapProp = agentProp.childProperty("sapNetweaver");

		// Without a sapNetweaver child, sapIdType keeps TOKEN and sapIdAttr keeps "".
		if (sapProp == null) {
			return ;
		}

		setSapIdType(sapProp.getString("idType"));
		this.sapIdAttr = sapProp.getString("idAttr", "");
	}

	/**
	 * An IOException from parsing is rethrown unchecked, so malformed header JSON makes the
	 * constructor fail.
	 */
	protected Map<String, Set<String>> getStringSetMap(String json) {
		if (StrUtil.isNotEmpty(json)) {
			try {
				return new JsonParser(new StringReader(json)).parse(false).toStringSetMap();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return null;
	}


	public String getAgentCode() {
		return agentCode;
	}
	public AgentType getAgentType() {
		return agentType;
	}
	private void setAgentType(String agentType) {
		for (AgentType type : AgentType.values()) {
			if(type.getValue().equals(agentType) || type.name().equalsIgnoreCase(agentType)) {
				this.agentType = type;
				break;
			}
		}
	}
	public String getAgentVer() {
		return agentVer;
	}
	public int getTimeout() {
		return timeout;
	}
	public boolean getValidateCertYn() {
		return validateCertYn;
	}
	public boolean getDeviceDnaYn() {
		return deviceDnaYn;
	}
	public boolean getNavRedirectYn() {
		return navRedirectYn;
	}

	public boolean getFrameTopYn() {
		return frameTopYn;
	}

	public int getTimeOffset() {
		return timeOffset;
	}

	public boolean getCheckLiveYn() {
		return checkLiveYn;
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}

	public String getLogPath() {
		return logPath;
	}

	public SapIdType getSapIdType() {
		return this.sapIdType;
	}

	/**
	 * Leaves the TOKEN default when the value matches neither the code nor the name.
	 */
	private void setSapIdType(String sapIdType) {
		for (SapIdType type : SapIdType.values()) {
			if(type.getValue().equals(sapIdType) || type.name().equalsIgnoreCase(sapIdType)) {
				this.sapIdType = type;
				break;
			}
		}
	}

	public String getSapIdAttr() {
		return sapIdAttr;
	}

	public SSOProvider getSsoProvider() {
		return ssoProvider;
	}

	/**
	 * Returns true only when the check is enabled and one configured header contains one of its
	 * configured substrings.
	 */
	public boolean isMobileWebView(HttpServletRequest request) {
		if (!this.checkMobileWebViewYn) {
			return false;
		} else if (containsHeader(request, this.mobileWebViewHeader)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true whenever the comparison cannot apply: ipCheck is 0, either address is not IPv4,
	 * or a mobile device header matches. Otherwise the first ipCheck octets must be equal.
	 */
	public boolean isSameClientIp(HttpServletRequest request, String tokenIp) {
		if (this.ipCheck == 0)
			return true;

		if (!Pattern.matches(ipv4Pattern, tokenIp)) {
			return true;
		}

		String clientIp = Utility.getClientIP(request);
		if (!Pattern.matches(ipv4Pattern, clientIp)) {
			return true;
		}
		// mobieDeviceHeader있으면 인증성공.
		if (containsHeader(request, this.mobileDeviceHeader))
			return true;
		String[] clientIps = Utility.split(clientIp, ".");
		String[] tokenIps = Utility.split(tokenIp, ".");
		int startIndex = 0;
		while (startIndex < this.ipCheck) {
			if (!clientIps[startIndex].equals(tokenIps[startIndex]))
				return false;
			startIndex++;
		}
		return true;
    }

	/**
	 * The test is a case-sensitive substring test on the header value, and the first hit in any
	 * entry returns true.
	 */
	protected boolean containsHeader(HttpServletRequest request, Map<String, Set<String>> map) {
		if (map == null) {
			return false;
		}
		for (Map.Entry<String, Set<String>> e : map.entrySet()) {
			String header = request.getHeader(e.getKey());
			if (StrUtil.isNotEmpty(header)) {
				Iterator<String> keys = e.getValue().iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					if (header.contains(key)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * With proxyHttpsYn on, the forwarded header value (for example "https") is returned as is.
	 * The request's own scheme is used when the header name is empty or the request lacks that
	 * header.
	 */
	public String getScheme(HttpServletRequest request) {
		if (!this.proxyHttpsYn) {
			return request.getScheme();
		} else if (Utility.isNotEmpty(this.proxyProtoHeader)) {
			String protoHeader = request.getHeader(this.proxyProtoHeader);
			if (Utility.isNotEmpty(protoHeader)) {
				return protoHeader;
			}
		}
		return request.getScheme();
	}

}
