/*
 * Extends the proxy entry with header names and a path used on the SSO provider side. It
 * recognises requests that came through this proxy by a forwarded-host header and builds the
 * proxy's base URL. The shared proxy fields come from the nested <proxy> child and the rest from
 * the surrounding node.
 */
package nets.sso.agent.v2020.conf.proxy;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.xml.Property;
import nets.sso.agent.v2020.conf.SSOProvider;

public class SsoProxyProvider extends SsoProxy {

    private String         headerDns;
    private String         headerIp;
    private String         proxyPath;
    private SSOProvider    ssoProvider;


    public SsoProxyProvider( SSOProvider ssoProvider, Property ppProxy ) throws AgentException {

        // ppProxy is dereferenced before the superclass null check, so a null node raises
        // NullPointerException rather than AgentException.
        super( ppProxy.childProperty("proxy"));

        // Unlike SsoProxySite, the header names default to X-Forwarded-Host and X-Forwarded-For.
        this.headerDns     = (String)ppProxy.getChildPropertyValue("headerDns"   , "X-Forwarded-Host");
        this.headerIp      = (String)ppProxy.getChildPropertyValue("headerIp"    , "X-Forwarded-For");
        this.proxyPath     = (String)ppProxy.getChildPropertyValue("proxyPath"   , "");
        this.ssoProvider   = ssoProvider;
    }

    public String getHeaderDns()         { return this.headerDns;        }
    public String getHeaderIp()          { return this.headerIp;         }
    public String getProxyPath()         { return this.proxyPath;        }

    /**
     * True only when the forwarded-host header is present and equals the proxy name ignoring case;
     * there is no fallback to the server name.
     */
    public boolean isProxy(HttpServletRequest request) {
        String dns = request.getHeader(this.headerDns);
        return (dns != null && dns.equalsIgnoreCase(super.getName()));
    }

    public String getUrl(HttpServletRequest request) {

        StringBuilder sb = new StringBuilder();
        String uriHead = this.getUriHead(request);
        sb.append(uriHead);
        if (StrUtil.isNotEmpty(this.proxyPath) && !this.proxyPath.startsWith("/")) sb.append("/");
        sb.append(this.proxyPath);
        return sb.toString();
    }


}
