/*
 * Reads one proxy's settings from a configuration node and builds the scheme, host and port prefix
 * of URLs that pass through that proxy. The constructor fills every field from child values with
 * defaults, and maps proxy and port type strings onto enum constants. getUriHead takes the scheme
 * from a fixed port type or, otherwise, from a request header, then appends the configured port
 * unless it is 80 or 443. Subclasses reuse getUriHead and toXML to build their own URLs and XML
 * elements, and equality rests on the proxy id alone.
 */
package nets.sso.agent.web.v2020.conf.proxy;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.v2020.common.enums.PortType;
import nets.sso.agent.web.v2020.common.enums.ProxyType;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.xml.Property;

/**
 * Proxy
 *
 */
public class SsoProxy {
	private String proxyId; // -1
	private String name; // ""
	private ProxyType proxyType; // INNER
	private String headerProto; // ""
	private PortType portType; // BOTH
	private int portHttp; // 80
	private int portHttps; // 443

	public SsoProxy(Property property) throws AgentException {
		// A missing node fails at once with MissingConfig, so no SsoProxy exists with unset
		// fields.
		if (property==null) throw new AgentException(AgentExceptionCode.MissingConfig, "<proxy> node is null.");

		proxyId     = (String)property.getChildPropertyValue("proxyID", "-1");
		name        = (String)property.getChildPropertyValue("name", "");
		setProxyType((String)property.getChildPropertyValue("proxyType", ""));
		headerProto = (String)property.getChildPropertyValue("headerProto", "");
		setPortType((String)property.getChildPropertyValue("portType", ""));
		// A non-numeric port value makes Integer.parseInt throw NumberFormatException out of the
		// constructor, not an AgentException.
		portHttp    = Integer.parseInt((String)property.getChildPropertyValue("portHttp", "80"));
		portHttps   = Integer.parseInt((String)property.getChildPropertyValue("portHttps", "443"));

	}


	public String getProxyId() {
		return proxyId;
	}

	public void setProxyId(String proxyId) {
		this.proxyId = proxyId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ProxyType getProxyType() {
		return proxyType;
	}

	/**
	 * Picks the first ProxyType whose value equals the string exactly or whose constant name
	 * matches ignoring case. A string that matches nothing, including null, keeps INNER.
	 */
	public void setProxyType(String proxyType) {
		this.proxyType = ProxyType.INNER;
		for (ProxyType type : ProxyType.values()) {
			if ( type.getValue().equals(proxyType) || type.name().equalsIgnoreCase(proxyType) ) {
				this.proxyType = type;
				break;
			}
		}
	}


	public PortType getPortType() {
		return portType;
	}

	/**
	 * Same matching as setProxyType. Any string that matches no PortType, including null, keeps
	 * BOTH.
	 */
	public void setPortType(String portType) {
		this.portType = PortType.BOTH;
		for (PortType type : PortType.values()) {
			if ( type.getValue().equals(portType) || type.name().equalsIgnoreCase(portType) ) {
				this.portType = type;
				break;
			}
		}
	}


	public int getPortHttps() {
		return portHttps;
	}

	public void setPortHttps(int portHttps) {
		this.portHttps = portHttps;
	}


	public int getPortHttp() {
		return portHttp;
	}

	public void setPortHttp(int portHttp) {
		this.portHttp = portHttp;
	}

	/**
	 * http(s)://proxy DNS(:port)
	 * @param request HttpServletRequest
	 * @return scheme, proxy name and port
	 */
	protected String getUriHead(HttpServletRequest request) {
		if (this.getPortType() == PortType.HTTPS) {
			return "https://" + getName() + getPort(getPortHttps());
		} else if (this.getPortType() == PortType.HTTP) {
			return "http://" + getName() + getPort(getPortHttp());
		} else {
			// Only a scheme equal to "https", ignoring case, selects the HTTPS port. Any other
			// header value, such as "http" or something unexpected, falls to http with portHttp.
			String scheme = getRequestScheme(request);
			if (scheme.equalsIgnoreCase("https")) {
				return "https://" + getName() + getPort(getPortHttps());
			} else {
				return "http://" + getName() + getPort(getPortHttp());
			}
		}
	}

	private String getPort(int portNumber) {
		// Both well-known ports are dropped whatever the scheme, so http with 443 or https with 80
		// also get no suffix.
		if (portNumber == 80 || portNumber == 443) {
			return "";
		}
		return ":" + portNumber;
	}

	/**
	 * request scheme
	 * @param request HttpServletRequest
	 * @return scheme
	 */
	private String getRequestScheme(HttpServletRequest request) {
		if (this.portType == PortType.HTTPS) {
			return "https";
		} else if (this.portType == PortType.HTTP) {
			return "http";
		} else {
			String scheme;
			// If headerProto is not configured, https is assumed
			if (StrUtil.isNullOrEmpty(headerProto)) {
				scheme = "https";
			} else {
				// A missing or empty header also yields https. Otherwise the raw header value is
				// returned unchanged, and getUriHead compares it ignoring case.
				String headerValue = request.getHeader(headerProto);
				if (StrUtil.isNullOrEmpty(headerValue)) {
					scheme = "https";
				} else {
					scheme = headerValue;
				}
			}
			return scheme;
		}
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) return true;
		if (null == object) return false;
		if (getClass() != object.getClass()) return false;

		final SsoProxy other = (SsoProxy) object;

		// Only proxyId decides equality; name, ports and types are not compared.
		return proxyId.equals(other.getProxyId());
	}

	/**
	 * Returns attributes only, each with a leading space and no element name, so subclasses can
	 * wrap them in their own element.
	 */
	protected String toXML() {
		StringBuilder sb = new StringBuilder();
		sb.append(" proxyId=\"").append(proxyId).append("\"")
				.append(" name=\"").append(name).append("\"")
				.append(" proxyType=\"").append(proxyType.name()).append("\"")
				.append(" headerProto=\"").append(headerProto).append("\"")
				.append(" portType=\"").append(portType.name()).append("\"")
				.append(" portHttp=\"").append(portHttp).append("\"");
		return sb.toString();
	}
}
