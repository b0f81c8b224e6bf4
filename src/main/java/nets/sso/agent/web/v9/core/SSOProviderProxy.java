/*
 * Represents one reverse proxy listed under the SSO provider's policy. SSOProxy reads the nested
 * proxy element for id, name, scheme and ports, and this class adds the request header names and a
 * path. SSOProvider builds one per proxyPdr entry and keys it by id. isProxy and getUrl use the
 * request to recognise the proxy and to build its URL.
 */
package nets.sso.agent.web.v9.core;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.xml.Property;

/**
 * Proxy.
 */
class SSOProviderProxy extends SSOProxy {

    // header-dns;X-Forwarded-Host
    private String headerDns;

    // header-ip;X-Forwarded-For
    private String headerIp;

    // reverse proxypath;/ssodemo or none
    private String proxyPath;

    private SSOProvider ssoProvider;

    /**
     * Constructor.
     *
     * @param property
     *            Configuration File Property Object
     * @throws SSOException
     */
    SSOProviderProxy(SSOProvider ssoProvider, final Property property) throws SSOException {
        // The nested proxy element is required: when it is missing, the base constructor throws
        // MissingConfig. The defaults are X-Forwarded-Host, X-Forwarded-For and an empty path.
        super(property.childProperty("proxy"));

        this.headerDns = (String) property.getChildPropertyValue("headerDns", "X-Forwarded-Host");
        this.headerIp = (String) property.getChildPropertyValue("headerIp", "X-Forwarded-For");
        this.proxyPath = (String) property.getChildPropertyValue("proxyPath", "");
        this.ssoProvider = ssoProvider;
    }

    /**
     * Get DNS header value.
     *
     * @return String
     */
    String getHeaderDns() {
        return this.headerDns;
    }

    /**
     * Get IP header value.
     *
     * @return String
     */
    String getHeaderIp() {
        return this.headerIp;
    }

    /**
     * Get proxy path.
     *
     * @return String
     */
    String getProxyPath() {
        return this.proxyPath;
    }

    boolean isProxy(HttpServletRequest request) {
        // Matches the proxy name against the configured host header, ignoring case; a request
        // without that header gives false.
        return super.getName().equalsIgnoreCase(request.getHeader(this.headerDns));
    }

    /**
     * Get proxy URL.
     *
     * @param request
     *            HttpServletRequest
     *
     * @return String
     */
    String getUrl(HttpServletRequest request) {
        StringBuilder sb = new StringBuilder();
        sb.append(super.getUriHead(request));

        if (StrUtil.isNotEmpty(this.proxyPath) && !this.proxyPath.startsWith("/")) {
            sb.append("/");
        }
        sb.append(this.proxyPath);

        return sb.toString();
    }

    @Override
    protected String toXML() {
        StringBuilder sb = new StringBuilder();

        sb.append("<proxy_provider");

        // The base attributes come first, each with a leading space, so the output reads
        // <proxy_provider proxyId="..." ... />.
        sb.append(super.toXML())
                .append(" headerDns=\"").append(this.headerDns).append("\"")
                .append(" headerIp=\"").append(this.headerIp).append("\"")
                .append(" proxyPath=\"").append(this.proxyPath).append("\"");
        sb.append("/>");

        return sb.toString();
    }

}
