/*
 * Binds an SsoApp, built from the provider and its config node, to the IP domain that holds it, so
 * the site can reach back to that domain.
 */
package nets.sso.agent.util.token.conf;

import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.xml.Property;

/**
 * App settings of a site inside an IP domain.
 * <p/>
 */

@SuppressWarnings("unused")
class SsoIpSite extends SsoApp {
    private SsoIpDomain ssoIpDomain;

    SsoIpSite(SsoProvider ssoProvider, SsoIpDomain ssoIpDomain, Property property) throws AgentException {
        super(ssoProvider, property);
        this.ssoIpDomain = ssoIpDomain;
    }

    SsoIpDomain getSsoIpDomain() {
        return ssoIpDomain;
    }
}
