/*
 * Holds the agent settings read from a Property node and applies them to requests. The constructor
 * copies each setting with its default, pushes the validate-cert and check-live flags into the
 * provider's connection proxy, configures SSOLogger, parses the two mobile header JSON maps, and
 * builds the XSS mark and word sets from the provider. Per request, the other methods use these
 * settings: client IP comparison, WebView detection, scheme resolution behind a proxy, NR digest
 * checks, XSS screening and the choice between an HTTP redirect and a script page. toXML
 * serialises the same settings back as one attribute-only element.
 */
package nets.sso.agent.web.v9.core;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.common.SSOLogger;
import nets.sso.agent.web.common.binding.HTTP;
import nets.sso.agent.web.common.crypto.CryptoType;
import nets.sso.agent.web.common.crypto.SSOCrypto;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;
import nets.sso.agent.web.common.util.Encode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.web.common.util.Xml;
import nets.sso.agent.web.common.util.json.JsonParser;
import nets.sso.agent.web.common.xml.Property;

/**
 * <pre>
 * SSO Agent 설치 정보를 정의한 클래스
 * </pre>
 */
class SSOAgent {
	private static final String ipv4Pattern = "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";

	/**
	 * Used when frameTopYn is true, so the redirect replaces the whole window rather than only the
	 * frame that received the response.
	 */
	private static final String htmlRedirectHeaderTop = "<html><head><script language='javascript' type='text/javascript'>function OnSubmit(){top.document.location='";
	private static final String htmlRedirectHeaderSelf = "<html><head><script language='javascript' type='text/javascript'>function OnSubmit(){document.location='";
	private static final String htmlRedirectBody = "';}</script></script></head><body onload='OnSubmit();'></body></html>";

	/**
	 * Every field below is set once in the constructor and only read afterwards.
	 */
	private String agentCode;
	private AgentType agentType;
	private String agentVer;
	private int timeout;
	private boolean deviceDnaYn;
	private boolean nrYn;
	/**
	 * Number of leading IPv4 octets compared by isSameClientIp; 0 turns the comparison off.
	 */
	private int ipCheck;
	/**
	 * Derived from navMethod: only "1", the default, selects an HTTP redirect; any other value
	 * selects the script page.
	 */
	private boolean navRedirectYn;
	/**
	 * Derived from windowPos: only "0", the default, targets the top window.
	 */
	private boolean frameTopYn;
	private int timeOffset;
	private SSOLogger.LogLevel logLevel;
	private String logPath;
	private boolean xssYn;

	private String mobileDeviceHeaderJson;
	private String mobileWebViewHeaderJson;
	/**
	 * Header name to set of substrings; null when the matching JSON setting is empty.
	 */
	private Map<String, Set<String>> mobileDeviceHeader;
	private Map<String, Set<String>> mobileWebViewHeader;
	private boolean checkMobileWebViewYn;
	private boolean proxyHttpsYn;
	private String proxyProtoHeader;

	/**
	 * Filled from the provider's comma-separated lists without trimming, so "a, b" yields "a" and
	 * " b".
	 */
	private Set<String> xssMarkSet = new HashSet<>();
	private Set<String> xssWordSet = new HashSet<>();

	private SSOProvider ssoProvider;

	SSOAgent(SSOProvider ssoProvider, Property property) {
		this.agentCode = property.getString("agentCode");
		this.agentVer = property.getString("agentVer");
		this.agentType = AgentType.get(property.getString("agentType"), AgentType.JAVA);
		this.timeout = property.getInt("timeout", 5000);
		ssoProvider.getConnProxy().setValidateSecureChannel(property.getBoolean("validateCertYn", true));
		this.deviceDnaYn = property.getBoolean("deviceDnaYn", false);
		this.nrYn = property.getBoolean("nrYn", false);
		this.ipCheck = property.getInt("ipCheck", 0);
		this.navRedirectYn = property.getString("navMethod", "1").equals("1");
		this.frameTopYn = property.getString("windowPos", "0").equals("0");
		this.timeOffset = property.getInt("timeOffset", 0);
		ssoProvider.getConnProxy().setCheckLive(property.getBoolean("checkLiveYn", true));
		this.logLevel = SSOLogger.LogLevel.get(property.getString("logLevel"), SSOLogger.LogLevel.OFF);
		this.logPath = property.getString("logPath", "");
		this.xssYn = property.getBoolean("xssYn", false);

		// Runs before the header JSON is parsed, so the logger is already configured if that
		// parsing throws.
		SSOLogger.setConfig(logLevel, logPath, this.agentCode);

		this.checkMobileWebViewYn = property.getBoolean("checkMobileWebViewYn", true);
		this.mobileDeviceHeaderJson = property.getString("mobileHeader", "");
		this.mobileDeviceHeader = getStringSetMap(mobileDeviceHeaderJson);

		this.mobileWebViewHeaderJson = property.getString("mobileWebViewHeader", "");
		this.mobileWebViewHeader = getStringSetMap(mobileWebViewHeaderJson);

		this.proxyHttpsYn = property.getBoolean("proxyHttpsYn", false);
		this.proxyProtoHeader = property.getString("proxyProtoHeader", "X-Forwarded-Proto");

		this.ssoProvider = ssoProvider;

		// Without a provider string both sets stay empty, and isXSSVulnerable can then never
		// throw.
		if (this.ssoProvider != null) {
			String xssMark = ssoProvider.getXssMark();
			String xssWord = ssoProvider.getXssWord();

			if (StrUtil.isNotEmpty(xssMark)) {
				this.xssMarkSet.clear();
				this.xssMarkSet.addAll(Arrays.asList(xssMark.split(",")));
			}

			if (StrUtil.isNotEmpty(xssWord)) {
				this.xssWordSet.clear();
				this.xssWordSet.addAll(Arrays.asList(xssWord.split(",")));
			}
		}
	}

	/**
	 * Returns null for empty input, which containsHeader treats as "no header matches"; malformed
	 * JSON surfaces as an unchecked RuntimeException wrapping the IOException, so it aborts
	 * construction.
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

	String getAgentCode() {
		return agentCode;
	}

	AgentType getAgentType() {
		return agentType;
	}

	String getAgentVer() {
		return agentVer;
	}

	int getTimeout() {
		return timeout;
	}

	/**
	 * <pre>
	 * Device DNA 사용
	 * </pre>
	 * 
	 * @return 사용 유무
	 */
	boolean getDeviceDnaYn() {
		return deviceDnaYn;
	}

	boolean getNrYn() {
		return nrYn;
	}

	boolean getNavRedirectYn() {
		return navRedirectYn;
	}

	boolean getFrameTopYn() {
		return frameTopYn;
	}

	int getTimeOffset() {
		return timeOffset;
	}

	SSOLogger.LogLevel getLogLevel() {
		return logLevel;
	}

	String getLogPath() {
		return logPath;
	}

	SSOProvider getSsoProvider() {
		return ssoProvider;
	}

	/**
	 * <pre>
	 * 모바일 모드에서 사용자 유입이 클라이언트에 설치된 WebView인지 체크
	 * </pre>
	 *
	 * @param request
	 * @return WebView에서 사용자 유입 여부
	 */
	boolean isMobileWebView(HttpServletRequest request) {
		// With the check disabled, even a matching header does not count as a WebView.
		if (!this.checkMobileWebViewYn) {
			return false;
		}

		if (containsHeader(request, mobileWebViewHeader)) {
			return true;
		}

		return false;
	}

	/**
	 * <pre>
	 * 토큰과 동일한 클라이언트인지 체크
	 * </pre>
	 * 
	 * @param request
	 * @param tokenIp 토큰에 설정된 클라이언트 IP
	 * @return 동일한 클라이언트 체크 결과
	 */
	boolean isSameClientIp(HttpServletRequest request, String tokenIp) {
		// The checks below each return true, so only a well-formed IPv4 pair from a non-mobile
		// client can fail the comparison.
		if (ipCheck == 0) {
			return true;
		}

		// ipv4 형식에 맞지 않으면 검사 제외
		if (!Pattern.matches(ipv4Pattern, tokenIp)) {
			return true;
		}

		String clientIp = WebUtil.getClientIP(request);

		// ipv4 형식에 맞지 않으면 검사 제외
		if (!Pattern.matches(ipv4Pattern, clientIp)) {
			return true;
		}

		// MOBILE 접속
		if (containsHeader(request, mobileDeviceHeader)) {
			return true;
		}

		String[] clientIps = StrUtil.split(clientIp, ".");
		String[] tokenIps = StrUtil.split(tokenIp, ".");

		for (int startIndex = 0; startIndex < this.ipCheck; startIndex++) {
			if (!clientIps[startIndex].equals(tokenIps[startIndex])) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Reports true as soon as any configured header is present and contains any of its listed
	 * substrings. The match is a plain case-sensitive contains, not a full-value comparison.
	 */
	protected boolean containsHeader(HttpServletRequest request, Map<String, Set<String>> map) {
		if (map == null) {
			return false;
		}

		String header;

		for (Map.Entry<String, Set<String>> e : map.entrySet()) {
			header = request.getHeader(e.getKey());

			if (StrUtil.isNotEmpty(header)) {
				Iterator<String> keys = e.getValue().iterator();
				String key;

				while (keys.hasNext()) {
					key = keys.next();

					if (header.contains(key)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * <pre>
	 * 현재 request의 scheme을 반환
	 * </pre>
	 *
	 * @param request
	 * @return scheme
	 */
	String getScheme(HttpServletRequest request) {
		if (!proxyHttpsYn) {
			return request.getScheme();
		}

		// When proxyHttpsYn is on, the forwarded header's value is returned as sent; the servlet
		// scheme is the fallback when that header is unnamed or absent.
		if (StrUtil.isNotEmpty(proxyProtoHeader)) {
			String protoHeader = request.getHeader(proxyProtoHeader);
			if (StrUtil.isNotEmpty(protoHeader)) {
				return protoHeader;
			}
		}

		return request.getScheme();
	}

	/**
	 * <pre>
	 * 현재 Agent 설정정보를 XML 형식으로 리턴한다.
	 * </pre>
	 * 
	 * @return xml 정보
	 */
	String toXML() {
		StringBuilder sb = new StringBuilder();

		// Values are written unescaped except the two header JSON strings, which go through
		// Xml.toAttrValue because they contain quotes.
		sb.append("<agent_conf").append(" agentCode=\"").append(agentCode).append("\"").append(" agentType=\"").append(agentType.name()).append("\"")
				.append(" agentVer=\"").append(agentVer).append("\"").append(" timeout=\"").append(timeout).append("\"").append(" deviceDnaYn=\"")
				.append(deviceDnaYn).append("\"").append(" ipCheck=\"").append(ipCheck).append("\"").append(" navRedirectYn=\"").append(navRedirectYn)
				.append("\"").append(" frameTopYn=\"").append(frameTopYn).append("\"").append(" timeOffset=\"").append(timeOffset).append("\"")
				.append(" logLevel=\"").append(logLevel).append("\"").append(" logPath=\"").append(logPath).append("\"").append(" mobileDeviceHeader=\"")
				.append(Xml.toAttrValue(mobileDeviceHeaderJson)).append("\"").append(" mobileWebViewHeader=\"").append(Xml.toAttrValue(mobileWebViewHeaderJson))
				.append("\"").append(" checkMobileWebViewYn=\"").append(checkMobileWebViewYn).append("\"").append(" proxyHttpsYn=\"").append(proxyHttpsYn)
				.append("\"").append(" proxyProtoHeader=\"").append(proxyProtoHeader).append("\"");

		sb.append("/>");

		return sb.toString();
	}

	/**
	 * <pre>
	 * NR값을 체크한다.(sha256 해쉬값)
	 * </pre>
	 * 
	 * @param nrKey     NR키
	 * @param nrVal     NR암호화 값
	 * @param returnUrl 대상 URL
	 * @param siteId    사이트ID
	 * @throws SSOException
	 */
	public void checkNr(String nrKey, String nrVal, String returnUrl, String siteId) throws SSOException {
		if (!nrYn) {
			return;
		}

		// The literal text "null" is treated as empty.
		if ("null".equals(nrKey)) {
			nrKey = "";
		}

		if ("null".equals(nrVal)) {
			nrVal = "";
		}

		// Missing key and value both means the caller sent no NR pair, so the check passes; only
		// one of them missing still goes on to the digest comparison.
		if (StrUtil.isNullOrEmpty(nrKey) && StrUtil.isNullOrEmpty(nrVal)) {
			return;
		}

		// The expected value is the SHA256-typed output of SSOCrypto over returnUrl followed
		// directly by siteId, using nrKey. It is compared case-insensitively, so upper- and
		// lower-case hex both pass.
		String digest = SSOCrypto.getInstance().encrypt(CryptoType.SHA256, nrKey, returnUrl + siteId);
		if (!nrVal.equalsIgnoreCase(digest)) {
			throw new SSOException(SSOExceptionCode.ForgedParam);
		}
	}

	/**
	 * <pre>
	 * XSS 공격을 체크한다.
	 * </pre>
	 * 
	 * @param name
	 * @param value
	 * @throws SSOException
	 */
	public void isXSSVulnerable(String name, String value) throws SSOException {
		// Provider의 xssYn이 false이면 체크 제외
		if (ssoProvider.getXssYn() == false) {
			return;
		}

		// Agent의 xssYn이 false이면 체크 제외
		if (xssYn == false) {
			return;
		}

		// Both a mark and a word must appear in the value: with marks "<" and words "script",
		// "<script>" is blocked but "a<b" passes.
		boolean condMark = false;
		boolean condWord = false;

		for (String xss : xssMarkSet) {
			if (value.contains(xss)) {
				condMark = true;
				break;
			}
		}

		for (String xss : xssWordSet) {
			if (value.contains(xss)) {
				condWord = true;
				break;
			}
		}

		if (condMark && condWord) {
			throw new SSOException(SSOExceptionCode.InvalidParam, "Agent has detected and blocked XSS attacks. Check the [" + name + "] parameter.");
		}
	}

	public void redirect(HttpServletRequest request, HttpServletResponse response, String url) {
		// HTTP.redirect is used when navMethod chose it; otherwise an HTML page navigates from its
		// onload handler.
		if (navRedirectYn) {
			HTTP.redirect(request, response, url, null);
		} else {
			String html;

			if (frameTopYn) {
				// The URL is escaped for a JavaScript string because it is placed inside the
				// single-quoted location assignment.
				html = htmlRedirectHeaderTop + Encode.escapeScriptString(url) + htmlRedirectBody;
			} else {
				html = htmlRedirectHeaderSelf + Encode.escapeScriptString(url) + htmlRedirectBody;
			}

			// The page is written as the response body, so it replaces a 3xx redirect.
			WebUtil.write(request, response, html);
		}
	}
}
