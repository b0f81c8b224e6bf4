package nets.sso.agent.web.v9.core;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.common.SSOLogger;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.util.Encode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.web.common.util.Xml;
import nets.sso.agent.web.common.xml.Property;

/**
 * 서버 정보를 저장하고 있는 객체
 */
class SSOAppProxy extends SSOProxy {
	//--------------------------------------------------------------------------
	//private				Properties
	//--------------------------------------------------------------------------
	private String headerDns;
	private String headerIp;
	private String headerUrl;
	private String proxyPath;
	private String loginUrl;
	private String url;
	private SSOApp ssoApp;
	private SSOProviderProxy ssoProviderProxy;
	private String providerProxyId;

	//--------------------------------------------------------------------------
	//package				Functions
	//--------------------------------------------------------------------------
	/**
	 * 생성자
	 * 
	 * @param ssoApp 생성할 SSOApp
	 * @param property SSOApp의 Property
	 * @throws SSOException 초기화에 실패한 경우 발생
	 */
	SSOAppProxy(SSOApp ssoApp, Property property) throws SSOException {
		// Settings common to all proxies come from the "proxy" child node through SSOProxy. The
		// values below come from this node's children and default to "" when a child is absent.
		super(property.childProperty("proxy"));
		this.ssoApp = ssoApp;

		this.headerDns = (String)property.getChildPropertyValue("headerDns", "");
		this.headerIp = (String)property.getChildPropertyValue("headerIp", "");
		this.headerUrl = (String)property.getChildPropertyValue("headerUrl", "");
		this.proxyPath = (String)property.getChildPropertyValue("proxyPath", "");
		this.loginUrl = (String)property.getChildPropertyValue("loginUrl", "");
		this.url = (String)property.getChildPropertyValue("url", "");

		// ssoProviderProxy stays null when the id is empty, the provider has no proxies, or the id
		// is not in its map. Callers of getSsoProviderProxy need to handle null.
		providerProxyId = (String)property.getChildPropertyValue("providerProxyID", "");
		if (StrUtil.isNotEmpty(providerProxyId)) {
			Map<String, SSOProviderProxy> proxyMap = ssoApp.getSsoProvider().getProxyMap();
			if (!proxyMap.isEmpty()) {
				ssoProviderProxy = proxyMap.get(providerProxyId);
			}
		}
	}

	String getHeaderDns() {
		return headerDns;
	}

	String getHeaderIp() {
		return headerIp;
	}

	String getHeaderUrl() {
		return headerUrl;
	}

	String getProxyPath() {
		return proxyPath;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	String getUrl() {
		return url;
	}

	SSOApp getSsoApp() {
		return ssoApp;
	}

	SSOProviderProxy getSsoProviderProxy() {
		return ssoProviderProxy;
	}

	/**
	 * 다른 서버에서 proxy역할을 수행한 것인지 알아본다.<br>
	 * headerDns설정을 참고하여 정보를 때려맞춘다.(proxe을 사용하지 않으나 proxy서버에서 proxy시키기 위해..)<br>
	 * 이 항목은 다른서버 즉, 프록시를 해주기 위해서 자신의 서버에 했던것처럼 agent구조를 만들어 놓아야 한다.<br>
	 * 예) 설정은 다음과 같다.<br>
	 * a.site.example|b.site.example - 각각의 서버에 setup하고 각각에 대한 headerDns설정을 해놓는다.<br>
	 * a.site.example은 미리 생성해놓고 b.site.example도 미리 생성해 놓는다.<br>
	 * b.site.example에서 proxy가 존재하도록 구성<br>
	 * b.site.example - proxy<br>
	 * +-- /selfsite/home : a.site.example<br>
	 * +-- /selfsite/help : a.site.example<br>
	 * 
	 * @param request HttpServletRequest
	 * @return Proxy 여부
	 */
	boolean isProxy(HttpServletRequest request) {
		// Compares this proxy's configured name, ignoring case, with the host sent in the header
		// named by headerDns. When that header is missing or empty, the server name of the request
		// is used instead.
		SSOLogger.log(SSOLogger.LogLevel.DEBUG, "(proxy check) headerDns:" + headerDns, request);
		//헤더에 실어보낸 host값이 존재하지 않는 경우는 정상처리가 되지 않아 이를 예외처리 하고 실제 host값을 사용하도록 한다.
		String proxyDns = request.getHeader(headerDns);
		if (StrUtil.isNullOrEmpty(proxyDns)) {
			SSOLogger.log(SSOLogger.LogLevel.DEBUG, "(proxy check) request.getHeader('" + headerDns + "') value is null or empty. So The '" + request.getServerName() + "' value is used instead." + headerDns, request);
			proxyDns = request.getServerName();
		}
		boolean isProxy = getName().equalsIgnoreCase(proxyDns);
		SSOLogger.log(SSOLogger.LogLevel.DEBUG, "(proxy check) '" + getName() + "' equalsIgnoreCase '" + proxyDns + "':" + isProxy, request);
		return isProxy;
	}

	/**
	 * Proxy의 url값을 가져온다.
	 * 
	 * @param request HttpServletRequest
	 * @return 해당 Proxy에 저장된 URL
	 */
	String getUrl(HttpServletRequest request) {
		SSOLogger.log(SSOLogger.LogLevel.DEBUG, "(proxy url) start =====", request);
		StringBuilder sb = new StringBuilder();
		// An exception anywhere in building the URL is logged at DEBUG, and whatever was appended
		// before it is still used.
		try {
			// uri heaper(host) 얻기
			sb.append(getUriHead(request));

			// uri path 얻기
			try {
				SSOLogger.log(SSOLogger.LogLevel.DEBUG, "(proxy url) headerUrl:'" + headerUrl + "'", request);
				if (StrUtil.isNotEmpty(headerUrl)) {
					SSOLogger.log(SSOLogger.LogLevel.DEBUG, "(proxy url) request.getHeader(headerUrl):'" + request.getHeader(headerUrl) + "'", request);
				} else {
					SSOLogger.log(SSOLogger.LogLevel.DEBUG, "(proxy url) headerUrl is null or empty.", request);
				}
				SSOLogger.log(SSOLogger.LogLevel.DEBUG, "(proxy url) request.getRequestURI():'" + request.getRequestURI() + "'", request);
			} catch (Exception e) {
			}

			String uri = "";
			// A path forwarded in the headerUrl header takes precedence over the local request
			// URI.
			if (StrUtil.isNotEmpty(headerUrl)) {
				uri = request.getHeader(headerUrl);
			}
			if (StrUtil.isNullOrEmpty(uri)) {
				uri = request.getRequestURI();
			}
			sb.append(uri);

			// query-string 얻기
			String queryString = WebUtil.getQueryString(request);
			if (StrUtil.isNotEmpty(queryString)) {
				sb.append("?").append(queryString);
			}
		} catch (Exception e) {
			SSOLogger.log(SSOLogger.LogLevel.DEBUG, e.toString(), request);
		}
		SSOLogger.log(SSOLogger.LogLevel.DEBUG, "(proxy url) end =====", request);
		String autoUrl = sb.toString();

		// URL에 returnURL파라미터가 없을 경우 추가해 준다.
		String paramReturnUrl = WebUtil.getRequestValue(request, "returnURL", "");
		if (!autoUrl.contains("returnURL=") && StrUtil.isNotEmpty(paramReturnUrl)) {
			autoUrl = autoUrl + (autoUrl.contains("?") ? "&" : "?") + "returnURL=" + Encode.url(paramReturnUrl);
		}

		return autoUrl;
	}

	/**
	 * xml 구조를 string으로 바꾼다.
	 * 
	 * @return Proxy xml객체
	 */
	@Override
	protected String toXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<proxy_site");
		sb.append(super.toXML())
				.append(" headerDns=\"").append(headerDns).append("\"")
				.append(" headerIp=\"").append(headerIp).append("\"")
				.append(" headerUrl=\"").append(headerUrl).append("\"")
				.append(" proxyPath=\"").append(proxyPath).append("\"")
				.append(" url=\"").append(Xml.toAttrValue(url)).append("\"")
				.append(" providerProxyId=\"").append(providerProxyId).append("\"")
		;
		sb.append("/>");
		return sb.toString();
	}

	/**
	 * 해당 SSOAppProxy의 proxyId값과 ssoApp값을 비교하여<br>
	 * 동일한 SSOAppProxy인지 비교하여 bool값을 돌려준다.
	 * 
	 * @param object Object
	 * @return 두 SSOAppProxy가 같은 객체인지 여부
	 */
	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (null == object) {
			return false;
		}
		if (getClass() != object.getClass()) {
			return false;
		}

		final SSOAppProxy other = (SSOAppProxy)object;
		// Equality depends only on the owning app's code and the proxy id. All other settings are
		// ignored.
		return (ssoApp.getCode() == other.getSsoApp().getCode() && getProxyId().equals(other.getProxyId()));
	}
}
