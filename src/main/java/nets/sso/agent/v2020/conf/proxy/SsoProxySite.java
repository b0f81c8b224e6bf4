/*
 * Proxy entry on the protected-site side, read from the XML sketched below. It decides whether a
 * request arrived through this proxy and rebuilds that request's full public URL. The constructor
 * links the entry to the provider-side proxy whose ID matches providerProxyID, searching the proxy
 * list of the site's SSO provider, so that list must be loaded before site proxies are built.
 * isProxy and getUrl read only request headers and the settings held here.
 */
package nets.sso.agent.v2020.conf.proxy;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.v2020.common.util.Utility;
import nets.sso.agent.web.common.xml.Property;
import nets.sso.agent.v2020.conf.SSOSite;

/*
<proxy>
    <proxyID>1</proxyID>
    <name></name>
    <proxyType>inner</proxyType>
    <headerProto>x-f-p</headerProto>
    <portType>both</portType>
    <portHttp>8090</portHttp>
    <portHttps>18090</portHttps>
  </proxy>
  <headerDns></headerDns>
  <headerIp></headerIp>
  <headerUrl></headerUrl>
  <proxyPath></proxyPath>
  <url></url>
  <providerProxyID>1</providerProxyID>
*/
public class SsoProxySite extends SsoProxy {

    private String         headerDns;
    private String         headerIp;
    private String         headerUrl;
    private String         proxyPath;
    private String         url;
    private SSOSite        ssoSite;
    private SsoProxyProvider ssoProxyProvider;


    public SsoProxySite( SSOSite ssoSite, Property ppProxy ) throws AgentException {

        // The shared proxy fields come from the nested <proxy> child, and the remaining fields
        // from this node, each defaulting to "".
        super( ppProxy.childProperty("proxy"));

        this.ssoSite = ssoSite;
        this.headerDns     = (String)ppProxy.getChildPropertyValue("headerDns"   , "");
        this.headerIp      = (String)ppProxy.getChildPropertyValue("headerIp"    , "");
        this.headerUrl     = (String)ppProxy.getChildPropertyValue("headerUrl"   , "");
        this.proxyPath     = (String)ppProxy.getChildPropertyValue("proxyPath"   , "");
        this.url           = (String)ppProxy.getChildPropertyValue("url"         , "");

        String proxyProviderId = (String) ppProxy.getChildPropertyValue("providerProxyID", "");

        // An empty providerProxyID, or one that matches no provider entry, leaves ssoProxyProvider
        // null; if IDs repeat, the first match wins.
        if( StrUtil.isNotEmpty( proxyProviderId) ) {
            List<SsoProxyProvider> proxyProviderList =  ssoSite.getSsoProvider().getProxyList();
            for( int ii=0; ii<proxyProviderList.size(); ii++ ) {
                if( proxyProviderList.get(ii).getProxyId().equals(proxyProviderId) ) {
                    this.ssoProxyProvider = proxyProviderList.get(ii);
                    break;
                }
            }
        }
    }


    public String getHeaderDns() { return this.headerDns; }
    public String getHeaderIp()  { return this.headerIp; }
    public String getHeaderUrl() { return this.headerUrl; }
    public String getProxyPath() { return this.proxyPath; }
    public String getUrl()       { return this.url; }

    public SSOSite getSsoSite() { return this.ssoSite; }
    public SsoProxyProvider getSsoProxyProvider() { return this.ssoProxyProvider; }

    /**
     * Falls back to the server name when the host header is unset or empty, so a direct request
     * also matches when its own host equals the proxy name, compared ignoring case.
     */
    public boolean isProxy(HttpServletRequest request) {

        String host = request.getHeader( this.headerDns );
        if( StrUtil.isNullOrEmpty(host) ) host = request.getServerName();


        return (getName().equalsIgnoreCase(host));
    }

    public String getUrl( HttpServletRequest request ) throws AgentException{

        StringBuilder sb = new StringBuilder();
        sb.append( this.getUriHead(request) );
        if( StrUtil.isNullOrEmpty(headerUrl) || StrUtil.isNullOrEmpty( request.getHeader(headerUrl)) )
            sb.append( request.getRequestURI() );
        else sb.append( request.getHeader(headerUrl) );

        String queryString = Utility.getQueryString(request);
        if(StrUtil.isNotEmpty(queryString) ) sb.append("?").append( queryString );

        return sb.toString();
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
        SsoProxySite other = (SsoProxySite) obj;
        // Equal only when both the owning site code and the proxy ID match, so the same proxy ID
        // under two sites gives distinct entries.
        return ((ssoSite.getCode() == other.getSsoSite().getCode()) && getProxyId().equals(other.getProxyId()) );
    }
}
