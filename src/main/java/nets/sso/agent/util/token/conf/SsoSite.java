/*
 * Describes one site under an SSO domain: the shared SsoApp setup is built from the policy node,
 * then the parent domain is kept and the node's 'fqdn' is required, so a missing or empty FQDN
 * fails construction with MissingConfig. SsoProvider matches a header code without '::' against
 * this FQDN.
 */
package nets.sso.agent.util.token.conf;

import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.util.StrUtil;
import nets.sso.agent.web.v2020.common.xml.Property;

class SsoSite extends SsoApp {
	private String siteFqdn;
	private SsoDomain ssoDomain;

	String getSiteFqdn() {
		return siteFqdn;
	}

	SsoDomain getSsoDomain() {
		return ssoDomain;
	}

	SsoSite(SsoProvider ssoProvider, SsoDomain ssoDomain, Property property) throws AgentException {
		super(ssoProvider, property);
		this.ssoDomain = ssoDomain;
		this.siteFqdn = property.getString("fqdn", "");
		if (StrUtil.isNullOrEmpty(this.siteFqdn)) {
			throw new AgentException(AgentExceptionCode.MissingConfig, "Site-FQDN is empty.");
		}
	}
}
