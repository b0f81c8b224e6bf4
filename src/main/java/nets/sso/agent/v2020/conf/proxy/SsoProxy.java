/*
 * Holds one reverse-proxy entry read from a <proxy> configuration node and builds the scheme, host
 * and port head of URLs that pass through that proxy. The constructor reads each child value with
 * a default. It maps the proxyType and portType text to enum constants through the setters and
 * parses the two port numbers. getUriHead, used by subclasses, takes the scheme from a fixed port
 * type or, for any other port type, from a configured forwarded-protocol header, then appends the
 * name and a port suffix. Equality rests on proxyId alone.
 */
package nets.sso.agent.v2020.conf.proxy;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.v2020.common.enums.PortType;
import nets.sso.agent.v2020.common.enums.ProxyType;
import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.xml.Property;

public class SsoProxy {

    private String  proxyId;
    private String  name;
    private ProxyType  proxyType;
    private String  headerProto;
    private PortType portType;
    private int portHttp;
    private int portHttps;

    public SsoProxy(Property ppProxy) throws AgentException {

        if( ppProxy == null ) throw new AgentException(AgentExceptionCode.MissingConfig, "<proxy> node is null.");

        // A missing proxyID defaults to "-1", and equals compares only this value, so two entries
        // without an ID compare equal.
        this.proxyId = (String) ppProxy.getChildPropertyValue ("proxyID", "-1");
        this.name = (String) ppProxy.getChildPropertyValue("name", "");
        this.setProxyType((String) ppProxy.getChildPropertyValue("proxyType", ""));
        this.headerProto = (String)ppProxy.getChildPropertyValue("headerProto", "");
        this.setPortType ((String) ppProxy.getChildPropertyValue("portType", "") );

        // Integer.parseInt throws NumberFormatException, not AgentException, when a port value is
        // not a number.
        this.portHttp  = Integer.parseInt( (String)ppProxy.getChildPropertyValue("portHttp" , "80") );
        this.portHttps = Integer.parseInt( (String)ppProxy.getChildPropertyValue("portHttps", "443") );
    }

    public String getProxyId()
    {
        return this.proxyId;
    }

    public void setProxyId( String proxyId)
    {
        this.proxyId = proxyId;
    }

    public String getName()
    {
        return this.name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public ProxyType getProxyType() { return this.proxyType; }

    /**
     * Starts from INNER and replaces it with the first constant whose value matches exactly or
     * whose name matches ignoring case; unknown, empty or null text keeps INNER.
     */
    public void setProxyType(String strProxyType) {
        this.proxyType = ProxyType.INNER;
        for( ProxyType val: ProxyType.values() ) {
            if( val.getValue().equals(strProxyType) || val.name().equalsIgnoreCase(strProxyType) ) {
                proxyType = val;
                break;
            }
        }
    }

    public PortType getPortType() { return this.portType; }

    /**
     * Same lookup as setProxyType with BOTH as the fallback, so an empty or unknown portType makes
     * the scheme depend on the request.
     */
    public void setPortType(String strPortType) {
        this.portType = PortType.BOTH;
        for( PortType val: PortType.values() ) {
            if( val.getValue().equals(strPortType) || val.name().equalsIgnoreCase(strPortType)) {
                portType = val;
                break;
            }
        }
    }

    public int getPortHttps() { return this.portHttps; }
    public void setPortHttps( int portHttps) { this.portHttps = portHttps; }
    public int getPortHttp() { return this.portHttp; }
    public void setPortHttp( int portHttp) { this.portHttp = portHttp; }

    protected String getUriHead(HttpServletRequest request) {

        if( getPortType() == PortType.HTTPS) return "https://" + getName() + getPort(getPortHttps());
        if( getPortType() == PortType.HTTP ) return "http://" + getName()  + getPort(getPortHttp());

        // Reached only when portType is neither HTTPS nor HTTP, so the same checks inside
        // getRequestScheme never fire on this path.
        String protocol = getRequestScheme(request);

        if( protocol.equalsIgnoreCase("https") ) return "https://" + getName() + getPort(getPortHttps());
        return "http://" + getName() + getPort(getPortHttp());
    }

    /**
     * Both 80 and 443 are dropped whatever the scheme, so http on 443 or https on 80 also gets no
     * port suffix.
     */
    private String getPort(int port) {
        return (port==80||port==443) ? "" : ":" + port;
    }

    private String getRequestScheme(HttpServletRequest request) {

        if( portType == PortType.HTTPS ) return "https";
        if( portType == PortType.HTTP  ) return "http";

        // With no header name configured, or with that header absent or empty, the scheme defaults
        // to https. Any other header value is returned as is, and getUriHead selects http for
        // everything except a case-insensitive "https".
        String  strProto;
        if( StrUtil.isNullOrEmpty(this.headerProto) )
            strProto = "https";
        else {
            String fdProto = request.getHeader(this.headerProto);
            if(StrUtil.isNullOrEmpty(fdProto)) strProto = "https";
            else strProto = fdProto;
        }
        return strProto;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }
        if (null == obj) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SsoProxy other = (SsoProxy) obj;
        // Instances are equal when their proxyId strings are equal, whatever their name, ports or
        // types.
        return proxyId.equals(other.getProxyId());
    }

}
