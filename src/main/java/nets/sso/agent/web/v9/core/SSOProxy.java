/*
 * Turns one proxy element from the policy into an id, host name, proxy type, protocol header, port
 * type and two ports, and builds the scheme, host and port prefix for that proxy's URLs.
 * getUriHead takes the scheme from a fixed port type or, with BOTH, from the request through
 * getRequestScheme, and getPort drops the default ports. Instances compare equal by proxy id, and
 * toXML gives attribute text that subclasses wrap in their own element.
 */
package nets.sso.agent.web.v9.core;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.xml.Property;

class SSOProxy {

    private String proxyId;

    // fqdn;branch.example;fqdn name
    private String name;

    // proxyType, OUTER by default
    private ProxyType proxyType;

    /**
     * Name of a request header that carries the scheme; when empty, the scheme defaults to https.
     */
    private String headerProto;

    // portType, BOTH by default
    private PortType portType;

    // default is 80
    private int portHttp;

    // default is 443
    private int portHttps;

    /**
     * Constructor.
     *
     * @param property
     *            Configuration File Property Object
     * @throws SSOException
     */
    SSOProxy(final Property property) throws SSOException {
        // A missing node stops construction, so a subclass whose nested proxy element is absent
        // fails here.
        if (property == null) {
            throw new SSOException(SSOExceptionCode.MissingConfig, "<proxy> node is null.");
        }

        // Entries without proxyID all get "-1", so SSOProvider.addProxy keeps only the first of
        // them.
        this.proxyId = (String) property.getChildPropertyValue("proxyID", "-1");
        this.name = (String) property.getChildPropertyValue("name", "");
        // An unknown or missing proxyType or portType falls back to OUTER or BOTH.
        this.proxyType = ProxyType.get((String) property.getChildPropertyValue("proxyType", ""), ProxyType.OUTER);
        this.headerProto = (String) property.getChildPropertyValue("headerProto", "");
        this.portType = PortType.get((String) property.getChildPropertyValue("portType", ""), PortType.BOTH);
        // Ports go through Integer.parseInt, so a non-numeric value throws NumberFormatException
        // instead of SSOException.
        this.portHttp = Integer.parseInt((String) property.getChildPropertyValue("portHttp", "80"));
        this.portHttps = Integer.parseInt((String) property.getChildPropertyValue("portHttps", "443"));
    }

    /**
     * Get proxy ID.
     *
     * @return String
     */
    String getProxyId() {
        return this.proxyId;
    }

    /**
     * Changing the id also changes what equals reports.
     */
    void setProxyId(String proxyId) {
        this.proxyId = proxyId;
    }

    /**
     * Get server name.
     *
     * @return String
     */
    String getName() {
        return this.name;
    }

    void setName(String name) {
        this.name = name;
    }

    /**
     * Get proxy type(outer or inner)
     *
     * @return ProxyType
     */
    ProxyType getProxyType() {
        return this.proxyType;
    }

    /**
     * Get port type.
     *
     * @return PortType
     */
    PortType getPortType() {
        return this.portType;
    }

    /**
     * Get HTTPS port number.
     *
     * @return int
     */
    int getPortHttps() {
        return this.portHttps;
    }

    void setPortHttps(int port) {
        this.portHttps = port;
    }

    /**
     * Get HTTP port number.
     *
     * @return int
     */
    int getPortHttp() {
        return this.portHttp;
    }

    void setPortHttp(int port) {
        this.portHttp = port;
    }

    /**
     * Get URI head(protocol, name, port).
     *
     *
     * @param request
     *            HttpServletRequest
     * @return String
     */
    protected String getUriHead(final HttpServletRequest request) {
        if (this.getPortType() == PortType.HTTPS) {
            return "https://" + this.getName() + this.getPort(this.getPortHttps());
        }
        if (this.getPortType() == PortType.HTTP) {
            return "http://" + this.getName() + this.getPort(this.getPortHttp());
        }
        String scheme = this.getRequestScheme(request);
        if (scheme.equalsIgnoreCase("https")) {
            return "https://" + this.getName() + this.getPort(this.getPortHttps());
        } else {
            return "http://" + this.getName() + this.getPort(this.getPortHttp());
        }
    }

    private String getPort(int port) {
        // Both 80 and 443 are dropped whatever the scheme, so HTTPS on port 80 also shows no port.
        return (port == 80 || port == 443) ? "" : (":" + port);
    }

    private String getRequestScheme(HttpServletRequest request) {
        if (this.portType == PortType.HTTPS) {
            return "https";
        }
        if (this.portType == PortType.HTTP) {
            return "http";
        }

        String value;
        // With no header configured, or the header absent or empty, the result is "https"; any
        // other value is returned unchanged, and getUriHead treats everything except "https"
        // (ignoring case) as http.
        if (StrUtil.isNullOrEmpty(this.headerProto)) {
            value = "https";
        } else {
            value = request.getHeader(this.headerProto);
            if (StrUtil.isNullOrEmpty(value)) {
                value = "https";
            }
        }
        return value;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (null == object) {
            return false;
        }
        if (this.getClass() != object.getClass()) {
            return false;
        }

        SSOProxy other = (SSOProxy) object;
        // Equality needs the same concrete class and the same id, so an SSOProviderProxy never
        // equals a plain SSOProxy with a matching id.
        return this.proxyId.equals(other.getProxyId());
    }

    protected String toXML() {
        StringBuilder sb = new StringBuilder();
        // Each attribute starts with a space and no element name is written, so a caller appends
        // this after its own tag name; values are not escaped.
        sb.append(" proxyId=\"").append(this.proxyId).append("\"")
                .append(" name=\"").append(this.name).append("\"")
                .append(" proxyType=\"").append(this.proxyType.name()).append("\"")
                .append(" headerProto=\"").append(this.headerProto).append("\"")
                .append(" portType=\"").append(this.portType.name()).append("\"")
                .append(" portHttp=\"").append(this.portHttp).append("\"")
                .append(" portHttps=\"").append(this.portHttps).append("\"");
        return sb.toString();
    }
}
