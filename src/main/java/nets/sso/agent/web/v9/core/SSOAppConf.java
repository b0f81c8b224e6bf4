/*
 * Holds one application's agent settings read from a Property node: URL rewriting, the
 * logout-on-error and N/A access flags, the login, logout and ACL-denied URLs, and six
 * request-exclusion lists. The constructor parses everything once, and after that the fields are
 * only read, through the getters, isExcludedFilter and toXML. isExcludedFilter tests an incoming
 * request against the exclusion lists in a fixed order and stops at the first match. toXML renders
 * the same settings as one app_conf element.
 */
package nets.sso.agent.web.v9.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.web.common.util.Xml;
import nets.sso.agent.web.common.xml.Property;

class SSOAppConf {

	private boolean changeUrlYn;			// Url 변경여부
	private PortType portType;				// 변경대상 Port
	private String changePort;				// 변경 Port
	private String changeSource;			// 변경대상 호스트
	private String changeTarget;			// 변경대상 호스트

	private boolean errorLogoutYn;			// 에러가날때 로그인사이트에서 로그아웃 해줄지 여부
	private boolean naAccessYn;				// N/A 접근 허용여부

	private boolean loginUrlYn;
	private String loginUrl;				// 로그인 URL
	private String logoutUrl;				// 로그아웃(URL이동) 시킬 URL
	private String aclDeniedUrl;			// 사용자 권한 없을시 이동URL

	/**
	 * Exclusion conditions keyed by their 0-based position in the comma-separated setting; an
	 * empty map means isExcludedFilter skips that check.
	 */
	private Map<Integer, String> exPathMap;
	private Map<Integer, String> exExtentionMap;
	private Map<Integer, String> exFileNameMap;
	private Map<Integer, String> exIpMap;
	private Map<Integer, String> exUserAentMap;
	private Map<Integer, String> exMethodMap;

	private SSOApp ssoApp;

	SSOAppConf(SSOApp ssoApp, Property property) {
		this.ssoApp = ssoApp;

		changeUrlYn = property.getBoolean("changeUrlYn", false);
		// The four rewrite fields are read only when changeUrlYn is true; otherwise they stay
		// null.
		if (changeUrlYn) {
			portType = PortType.get(property.getString("changeScheme"));
			changePort = property.getString("changePort");
			changeSource = property.getString("changeSource");
			changeTarget = property.getString("changeTarget");
		}
		errorLogoutYn = property.getBoolean("errorLogoutYn");
		naAccessYn = property.getBoolean("naAccessYn");

		loginUrlYn = property.getBoolean("loginUrlYn");
		// loginUrl stays null unless loginUrlYn is true, while logoutUrl and aclDeniedUrl are
		// always read.
		if (loginUrlYn) {
			loginUrl = property.getString("loginUrl");
		}
		logoutUrl = property.getString("logoutUrl");
		aclDeniedUrl = property.getString("aclDeniedUrl");

		Property prop = property.childProperty("exclude");
		if (prop == null) {
			// Substituting an empty Property lets the six lookups below run with their "" default
			// instead of being called on null.
			prop = new Property(null);	// exclude 설정이 없으면 제외조건 없음
		}
		exPathMap = splitAndPut(prop.getString("path", ""));
		exExtentionMap = splitAndPut(prop.getString("extension", ""));
		exFileNameMap = splitAndPut(prop.getString("fileName", ""));
		exIpMap = splitAndPut(prop.getString("ip", ""));
		exUserAentMap = splitAndPut(prop.getString("userAgent", ""));
		exMethodMap = splitAndPut(prop.getString("method", ""));
	}

	/**
	 * Splits a comma-separated setting into position-keyed entries, e.g. "jpg,png" gives {0="jpg",
	 * 1="png"}. Entries are stored as written, without trimming, so "jpg, png" stores " png" with
	 * its leading space.
	 */
	private static ConcurrentHashMap<Integer, String> splitAndPut(String input) {
		ConcurrentHashMap<Integer, String> resultMap = new ConcurrentHashMap<Integer, String>();
		// 설정값이 비어있으면 제외조건 없음
		if (input.isEmpty()) {
			return resultMap;
		}
		String[] values = input.split(",");
		for (int i = 0; i < values.length; i++) {
			resultMap.put(i, values[i]);
		}
		return resultMap;
	}

	boolean getChangeUrlYn() {
		return changeUrlYn;
	}

	PortType getPortType() {
		return portType;
	}

	String getChangePort() {
		return changePort;
	}

	String getChangeSource() {
		return changeSource;
	}

	String getChangeTarget() {
		return changeTarget;
	}

	boolean getErrorLogoutYn() {
		return errorLogoutYn;
	}

	boolean getNaAccessYn() {
		return naAccessYn;
	}

	boolean getLoginUrlYn() {
		return loginUrlYn;
	}

	String getLoginUrl() {
		return loginUrl;
	}

	String getLogoutUrl() {
		return logoutUrl;
	}

	String getAclDeniedUrl() {
		return aclDeniedUrl;
	}

	Map<Integer, String> getExPathMap() {
		return exPathMap;
	}

	Map<Integer, String> getExExtentionMap() {
		return exExtentionMap;
	}

	Map<Integer, String> getExFileNameMap() {
		return exFileNameMap;
	}

	Map<Integer, String> getExIpMap() {
		return exIpMap;
	}

	Map<Integer, String> getExUserAentMap() {
		return exUserAentMap;
	}

	Map<Integer, String> getExMethodMap() {
		return exMethodMap;
	}

	SSOApp getSsoApp() {
		return ssoApp;
	}

	/**
	 * Returns true when the request matches any configured exclusion. It checks extension, path,
	 * client IP, file name, user agent and method in that order and returns at the first hit; with
	 * no exclusions configured the result is false.
	 */
	boolean isExcludedFilter(HttpServletRequest request) {

		//-- url string 읽음
		String url = request.getRequestURI().trim();

		//-- Extension 체크
		if (!exExtentionMap.isEmpty()) {
			for (int key : exExtentionMap.keySet()) {
				String condition = exExtentionMap.get(key);
				// Case-insensitive suffix test on the whole URI, e.g. condition "js" excludes
				// "/app/lib/Main.JS".
				if (url.toUpperCase().endsWith(condition.toUpperCase())) {
					return true;
				}
			}
		}

		//-- Path 포함여부
		if (!exPathMap.isEmpty()) {

			int pos = url.lastIndexOf("/");
			// Only the directory part before the last slash is compared, so a URI with a single
			// leading slash such as "/index.jsp" (pos 0) never matches any path condition.
			if (url.lastIndexOf("/") > 0) {

				String path = url.substring(0, pos);
				for (int key : exPathMap.keySet()) {
					String condition = exPathMap.get(key);
					// Conditions are given a leading slash, e.g. "app/img" becomes "/app/img" and
					// matches the path "/app/img" of "/app/img/logo.png".
					if (!condition.startsWith("/")) {
						condition = "/" + condition;
					}
					if (path.startsWith(condition)) {
						return true;
					}
				}
			}
		}

		//-- ip 포함여부
		if (!exIpMap.isEmpty()) {
			// The client address from WebUtil.getClientIP must equal a condition exactly; no
			// ranges or masks are applied here.
			String clientIp = WebUtil.getClientIP(request);
			for (int key : exIpMap.keySet()) {
				String condition = exIpMap.get(key);
				if (clientIp.equals(condition)) {
					return true;
				}
			}
		}

		//-- 파일명에 포함하고있는지 체크
		if (!exFileNameMap.isEmpty()) {
			for (int key : exFileNameMap.keySet()) {
				String condition = exFileNameMap.get(key);
				// Case-sensitive substring search anywhere in the URI, not only in its last
				// segment.
				if (url.indexOf(condition) > -1) {
					return true;
				}
			}
		}

		//-- UserAgent
		if (!exUserAentMap.isEmpty()) {
			// A missing or empty User-Agent header becomes "", and a present one is lowercased
			// before the substring search against each condition.
			String userAgent = StrUtil.isNullOrEmpty(request.getHeader("USER-AGENT")) ? "" : request.getHeader("USER-AGENT").toLowerCase();
			for (int key : exUserAentMap.keySet()) {
				String condition = exUserAentMap.get(key);
				if (userAgent.indexOf(condition) >= 0) {
					return true;
				}
			}
		}

		//-- Method
		if (!exMethodMap.isEmpty()) {
			String method = request.getMethod();
			for (int key : exMethodMap.keySet()) {
				String condition = exMethodMap.get(key);
				// The HTTP method is compared case-insensitively, so "get" in the settings matches
				// GET requests.
				if (method.equalsIgnoreCase(condition)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Serialises the settings as one self-closing app_conf element. Each exclusion map is
	 * re-joined with commas and written only when it is non-empty, so an attribute such as
	 * exIpList is absent when no IPs are configured.
	 */
	String toXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<app_conf")
				.append(" changeUrlYn=\"").append(changeUrlYn).append("\"")
				.append(" changeScheme=\"").append(portType == null ? "" : portType.name()).append("\"")
				.append(" changePort=\"").append(Xml.toAttrValue(changePort)).append("\"")
				.append(" changeSource=\"").append(Xml.toAttrValue(changeSource)).append("\"")
				.append(" changeTarget=\"").append(Xml.toAttrValue(changeTarget)).append("\"")
				.append(" errorLogoutYn=\"").append(errorLogoutYn).append("\"")
				.append(" naAccessYn=\"").append(naAccessYn).append("\"")
				.append(" loginUrlYn=\"").append(loginUrlYn).append("\"")
				.append(" loginUrl=\"").append(Xml.toAttrValue(loginUrl)).append("\"")
				.append(" logoutUrl=\"").append(Xml.toAttrValue(logoutUrl)).append("\"")
				.append(" aclDeniedUrl=\"").append(Xml.toAttrValue(aclDeniedUrl)).append("\"")
		;

		if (!exPathMap.isEmpty()) {
			sb.append(" exPathList=\"").append(Xml.toAttrValue(StrUtil.join(exPathMap.values(), ","))).append("\"");
		}

		if (!exExtentionMap.isEmpty()) {
			sb.append(" exExtentionList=\"").append(Xml.toAttrValue(StrUtil.join(exExtentionMap.values(), ","))).append("\"");
		}

		if (!exFileNameMap.isEmpty()) {
			sb.append(" exFileNameList=\"").append(Xml.toAttrValue(StrUtil.join(exFileNameMap.values(), ","))).append("\"");
		}

		if (!exIpMap.isEmpty()) {
			sb.append(" exIpList=\"").append(Xml.toAttrValue(StrUtil.join(exIpMap.values(), ","))).append("\"");
		}

		if (!exUserAentMap.isEmpty()) {
			sb.append(" exUserAentList=\"").append(Xml.toAttrValue(StrUtil.join(exUserAentMap.values(), ","))).append("\"");
		}

		if (!exMethodMap.isEmpty()) {
			sb.append(" exMethodList=\"").append(Xml.toAttrValue(StrUtil.join(exMethodMap.values(), ","))).append("\"");
		}

		sb.append("/>");
		return sb.toString();
	}

}
