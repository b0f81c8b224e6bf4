/*
 * Models one IP-addressed domain from the agent XML config: the constructor requires a fqdn, then
 * collects cookies resolved through the owning provider and SsoIpSite entries that hold a back
 * reference to this domain. Setters let callers replace the id, fqdn, site list and provider after
 * construction, and verifyToken runs the domain's cookies against a header token.
 */
package nets.sso.agent.util.token.conf;

import java.util.ArrayList;
import java.util.List;

import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.util.StrUtil;
import nets.sso.agent.web.v2020.common.xml.Property;

/**
 * IP domain settings read from the agent XML config.
 * <p/>
 */

@SuppressWarnings("unused")
class SsoIpDomain {
  private String ipId;
  private String ipFqdn;
  private List<SsoIpSite> ssoIpSiteList = new ArrayList<>();
  private SsoProvider ssoProvider;
  private List<SsoCookie> ssoCookieList = new ArrayList<>();

  SsoIpDomain(){}

  SsoIpDomain(SsoProvider ssoProvider, Property property) throws AgentException {
    this.ssoProvider = ssoProvider;
    ipId = property.getString("ipID", "");
    ipFqdn = property.getString("fqdn", "");
    if (StrUtil.isNullOrEmpty(ipFqdn))
      throw new AgentException(AgentExceptionCode.MissingConfig,
              "'IP-FQDN is empty.");

    Property[] properties;
    //set cookie list
    properties = property.childProperties("cookieList/cookie");
    if (properties != null) {
      SsoCookie ssoCookie;
      for (Property p : properties) {
        // An unresolved cookieID yields null from the provider and is skipped.
        ssoCookie = ssoProvider.getSsoCookie(p.getString("cookieID"));
        if (ssoCookie != null) {
          addCookie(ssoCookie);
        }
      }
    }
    //set ipSite list
    properties = property.childProperties("ipSiteList/ipSite");
    if (properties != null) {
      // Sites are built while this constructor runs, so they see this domain with only ipId,
      // ipFqdn and the cookie list set.
      for (Property p : properties)
        addApp(new SsoIpSite(ssoProvider, this, p));
    }
  }

  String getIpId() {
    return ipId;
  }
  void setIpId(String ipId) {
    this.ipId = ipId;
  }

  String getIpFqdn() {
    return ipFqdn;
  }
  void setIpFqdn(String ipFqdn) {
    this.ipFqdn = ipFqdn;
  }

  List<SsoIpSite> getSsoIpSiteList() {
    return ssoIpSiteList;
  }
  void setSsoIpSiteList(List<SsoIpSite> ssoIpList) {
    // The given list replaces the held one outright, so later addApp calls change the caller's
    // list.
    this.ssoIpSiteList = ssoIpList;
  }

  SsoProvider getSsoProvider() {
    return ssoProvider;
  }
  void setSsoProvider(SsoProvider ssoProvider) {
    this.ssoProvider = ssoProvider;
  }

  List<SsoCookie> getSsoCookieList() { return ssoCookieList; }

  @Override
  public boolean equals(Object object) {
    if (this == object)
      return true;
    if (null == object)
      return false;
    if (getClass() != object.getClass())
      return false;

    SsoIpDomain other = (SsoIpDomain) object;
    // Equality rests only on an exact, case-sensitive ipFqdn match.
    return ipFqdn.equals(other.getIpFqdn());
  }

  void addApp(SsoIpSite app) {
    for (SsoIpSite ssoIpSite : ssoIpSiteList) {
      if (ssoIpSite.equals(app))
        return;
    }
    ssoIpSiteList.add(app);
  }

  SsoIpSite getApp(String id) {
    // Only codes are compared, case-insensitively; unlike a domain lookup there is no fallback to
    // a site fqdn.
    for (SsoIpSite ssoIpSite : ssoIpSiteList) {
      if (ssoIpSite.getCode().equalsIgnoreCase(id))
        return ssoIpSite;
    }
    return null;
  }

  void addCookie(SsoCookie ssoCookie) {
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
    // Every cookie is tried in turn with no early exit, and each AgentException is ignored, so a
    // failure on one cookie never stops the others or reaches the caller.
    for (SsoCookie ssoCookie : ssoCookieList) {
      try {
        ssoCookie.verifyToken(authToken, headerToken);
      } catch (AgentException exception) {
      }
    }
  }

}
