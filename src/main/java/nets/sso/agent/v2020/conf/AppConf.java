/*
 * Reads one application's policy from a Property: authentication level, optional URL-change
 * settings, login, logout and ACL-denied URLs, and comma-separated exclusion lists.
 * isExcludedFilter tests a request against those lists in a fixed order and returns true on the
 * first match.
 */
package nets.sso.agent.v2020.conf;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.v2020.common.enums.PortType;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.v2020.common.util.Utility;
import nets.sso.agent.web.common.xml.Property;

public class AppConf {

	/**
	 * The constructor's default code "1" selects MEDIUM.
	 */
	public enum AuthnLevel {
		BASIC("0"),			//기본 인증
		MEDIUM("1");		//중요도 인증

		private final String value;
		AuthnLevel(String value) {
			this.value = value;
		}
		public String getValue() { return value; }
	}

	private AuthnLevel authnLevel;

	private boolean changeUrlYn;
	private PortType changeScheme;  //http, https, both
	private String changePort;
	private String changeSource;
	private String changeTarget;

	private boolean errorLogoutYn;
	private boolean naAccessYn;
    private boolean loginUrlYn;

    private String loginUrl;
    private String logoutUrl;
    private String aclDeniedUrl;

    private List<String> exPathList;
    private List<String> exExtentionList;
    private List<String> exFileNameList;
    private List<String> exIpList;
    private List<String> exUserAentList;
    private List<String> exMethodList;

    private SSOSite ssoSite;

	public AppConf(SSOSite ssoSite, Property appProp) {
		this.ssoSite = ssoSite;

		// A value that matches no constant leaves authnLevel null.
		setAuthnLevel(appProp.getString("authnLevel", "1"));

		this.changeUrlYn = appProp.getBoolean("changeUrlYn", false);
		// The change* fields are read only when changeUrlYn is set, and stay null otherwise.
		if (this.changeUrlYn) {
			setChangeScheme(appProp.getString("changeScheme"));
			this.changePort = appProp.getString("changePort");
			this.changeSource = appProp.getString("changeSource");
			this.changeTarget = appProp.getString("changeTarget");
		}

	   	this.errorLogoutYn = appProp.getBoolean("errorLogoutYn");
	   	this.naAccessYn = appProp.getBoolean("naAccessYn");
	   	this.loginUrlYn = appProp.getBoolean("loginUrlYn");
	   	// loginUrl is read only when loginUrlYn is set, so it is null otherwise.
	   	if (this.loginUrlYn)
	   		this.loginUrl = appProp.getString("loginUrl");
    	this.logoutUrl = appProp.getString("logoutUrl");
    	this.aclDeniedUrl = appProp.getString("aclDeniedUrl");

	   	// Without an exclude child every exclusion list stays null, and isExcludedFilter skips
	   	// each null list.
	   	Property prop = appProp.childProperty("exclude");
		if (prop == null) {
			return ;
		}
    	this.exPathList = StrUtil.splitToList(prop.getString("path", ""), ",");
    	this.exExtentionList = StrUtil.splitToList(prop.getString("extention", ""), ",");
    	this.exFileNameList = StrUtil.splitToList(prop.getString("filename", ""), ",");
    	this.exIpList = StrUtil.splitToList(prop.getString("ip", ""), ",");
    	this.exUserAentList = StrUtil.splitToList(prop.getString("userAgent", ""), ",");
		this.exMethodList = StrUtil.splitToList(prop.getString("method", ""), ",");
	}


	public AuthnLevel getAuthnLevel() {
		return authnLevel;
	}

	public boolean getChangeUrlYn() {
		return changeUrlYn;
	}

	public PortType getChangeScheme() {
		return changeScheme;
	}

	/**
	 * Starts from BOTH so that an unmatched or missing value still yields a scheme. A match is
	 * accepted by toString or by name in any case.
	 */
	private void setChangeScheme(String portType) {
		changeScheme = PortType.BOTH;
		for (PortType type : PortType.values()) {
			if(type.toString().equals(portType) || type.name().equalsIgnoreCase(portType)) {
				changeScheme = type;
				break;
			}
		}
	}

	public String getChangePort() {
		return changePort;
	}

	public String getChangeSource() {
		return changeSource;
	}

	public String getChangeTarget() {
		return changeTarget;
	}

	public boolean getErrorLogoutYn() {
		return errorLogoutYn;
	}

	public boolean getNaAccessYn() {
		return naAccessYn;
	}

	public boolean getLoginUrlYn() {
		return loginUrlYn;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public String getLogoutUrl() {
		return logoutUrl;
	}

	public String getAclDeniedUrl() {
		return aclDeniedUrl;
	}

	public List<String> getExPathList() {
		return exPathList;
	}

	public List<String> getExExtentionList() {
		return exExtentionList;
	}

	public List<String> getExFileNameList() {
		return exFileNameList;
	}

	public List<String> getExIpList() {
		return exIpList;
	}

	public List<String> getExUserAentList() {
		return exUserAentList;
	}

	public List<String> getExMethodList() {
		return exMethodList;
	}

	public SSOSite getSsoSite() {
		return ssoSite;
	}

	/**
	 * The checks run in this order: extension, path, client IP, file name, user agent, method. Any
	 * single match excludes the request.
	 */
	public boolean isExcludedFilter(HttpServletRequest request) {
		String url = request.getRequestURI().trim();

		if (exExtentionList != null) {
			for (String condition : exExtentionList) {
				// This is a case-insensitive suffix test, so "/a/logo.JPG" matches the condition
				// ".jpg".
				if (url.toUpperCase().endsWith(condition.toUpperCase()))
					return true;
			}
		}

		if (exPathList != null) {
			// path is the URI before its last slash, so "/app/img/logo.png" gives "/app/img", and
			// condition "app" becomes "/app" and matches as a prefix. A URI whose only slash is
			// the leading one, such as "/index.jsp", skips the path check.
			int pos = url.lastIndexOf("/");
			if (url.lastIndexOf("/") > 0) {
			    String path = url.substring(0, pos);
			    for (String condition : exPathList) {
			    	if (!condition.startsWith("/")) {
			    		condition = "/" + condition;
			    	}
			        if (path.startsWith(condition))
			            return true;
			    }
			}
		}

		if (exIpList != null) {
			// The client IP must equal a listed entry exactly. No ranges or wildcards apply.
			String clientIp = Utility.getClientIP(request);
			for (String condition : exIpList) {
				if (clientIp.equals(condition))
					return true;
			}
		}

		if (exFileNameList != null) {
			for (String condition : exFileNameList) {
				// A plain substring test anywhere in the URI, including the directories.
				if (url.indexOf(condition) > -1)
					return true;
			}
		}

		String userAgentHeader = request.getHeader("USER-AGENT");
		if (exUserAentList != null && userAgentHeader != null) {
			// Only the header is lowercased, so just conditions written in lowercase can match.
			String userAgent = userAgentHeader.toLowerCase();
			for (String condition : exUserAentList) {
				if (userAgent.indexOf(condition) >= 0)
					return true;
			}
		}

		if (exMethodList != null) {
			String method = request.getMethod();
			for (String condition : exMethodList) {
				// The HTTP method is compared ignoring case, so "post" matches POST.
				if (method.equalsIgnoreCase(condition))
					return true;
			}
		}

		return false;
	}

	/**
	 * Leaves authnLevel null when nothing matches.
	 */
	private void setAuthnLevel(String authnLevel) {
		for (AuthnLevel type : AuthnLevel.values()) {
			if(type.getValue().equals(authnLevel) || type.name().equalsIgnoreCase(authnLevel)) {
				this.authnLevel = type;
				break;
			}
		}
	}

}
