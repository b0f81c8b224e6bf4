/*
 * Models one domain from the agent XML config: the constructor requires fqdn and host, then fills
 * a cookie list resolved through the owning provider and an app list whose entries keep a back
 * reference to this domain. Both lists drop duplicates on insert, and verifyToken tries the
 * cookies in order until one yields a user ID.
 */
package nets.sso.agent.util.token.conf;

import java.util.ArrayList;
import java.util.List;

import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.util.StrUtil;
import nets.sso.agent.web.v2020.common.xml.Property;

/**
 * Domain settings read from the agent XML config.
 * <p/>
 */

@SuppressWarnings("unused")
class SsoDomain {
  private String domainId;
  private String domainFqdn;
  private String providerHost;
  private SsoProvider ssoProvider;
  private List<SsoSite> ssoSiteList = new ArrayList<>();
  private List<SsoCookie> ssoCookieList = new ArrayList<>();

  SsoDomain(){}

  SsoDomain(SsoProvider ssoProvider, Property property) throws AgentException {
    this.ssoProvider = ssoProvider;
    domainId = property.getString("domainID", "");
    domainFqdn = property.getString("fqdn", "");
    if (StrUtil.isNullOrEmpty(domainFqdn))
      throw new AgentException(AgentExceptionCode.MissingConfig,
              "'Domain-FQDN is empty.");

    providerHost = property.getString("host", "");
    if (StrUtil.isNullOrEmpty(providerHost))
      throw new AgentException(AgentExceptionCode.MissingConfig,
              "'Provider-Host is empty.");

    Property[] properties;
    //set cookie list
    properties = property.childProperties("cookieList/cookie");
    if (properties != null) {
      SsoCookie ssoCookie;
      for (Property p : properties) {
        // A cookieID the provider can't resolve comes back null and is skipped without error.
        ssoCookie = ssoProvider.getSsoCookie(p.getString("cookieID"));
        if (ssoCookie != null) {
          addCookie(ssoCookie);
        }
      }
    }
    //set apps
    properties = property.childProperties("appList/ssoApp");
    if (properties != null) {
      // Each SsoSite gets this domain before the constructor ends, so at that point only the id,
      // fqdn, host and cookie list are set.
      for (Property p : properties)
        addApp(new SsoSite(ssoProvider, this, p));
    }
  }

  String getDomainId() {
    return domainId;
  }

  String getDomainFqdn() {
    return domainFqdn;
  }

  String getProviderHost() {
    return providerHost;
  }

  SsoProvider getSsoProvider() {
    return ssoProvider;
  }

  List<SsoSite> getSsoSiteList() {
    return ssoSiteList;
  }

  List<SsoCookie> getSsoCookieList() {
    return ssoCookieList;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object)
      return true;
    if (null == object)
      return false;
    if (getClass() != object.getClass())
      return false;

    SsoDomain other = (SsoDomain) object;
    // Only an exact, case-sensitive fqdn match counts; id and host are ignored.
    return domainFqdn.equals(other.getDomainFqdn());
  }

  private void addApp(SsoSite app) {
    for (SsoSite ssoSite : ssoSiteList) {
      if (ssoSite.equals(app))
        return;
    }
    ssoSiteList.add(app);
  }

  /**
   * All codes are checked before any site fqdn, so a code match on one app beats an fqdn match on
   * an earlier one; both comparisons ignore case.
   */
  SsoSite getApp(String id) {
    for (SsoSite ssoSite : ssoSiteList) {
      if (ssoSite.getCode().equalsIgnoreCase(id))
        return ssoSite;
    }

    for (SsoSite ssoSite : ssoSiteList) {
      if (ssoSite.getSiteFqdn().equalsIgnoreCase(id))
        return ssoSite;
    }
    return null;
  }

  private void addCookie(SsoCookie ssoCookie) {
    for (SsoCookie cookie : ssoCookieList) {
      if (cookie.equals(ssoCookie))
        return;
    }
    ssoCookieList.add(ssoCookie);
  }

  /**
   * token departure and validate.
   * @param authToken departed authToken
   * @param headerToken token string at nsso header
   */
  void verifyToken(AuthToken authToken, String headerToken) {
    // An AgentException from one cookie is swallowed so the next is tried; the loop ends once the
    // user ID is non-empty, and if none succeeds the method returns without error.
    for (SsoCookie ssoCookie : ssoCookieList) {
      try {
        ssoCookie.verifyToken(authToken, headerToken);
        if (StrUtil.isNotEmpty(authToken.getUserId()))
          return;
      } catch (AgentException exception) {
      }
    }
  }

}
