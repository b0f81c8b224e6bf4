/*
 * Chooses one SSO action per request from a short code and runs it against an AuthnService. get
 * reads the code, and run sends AUTHN to the service's own authnMain and the other four operations
 * to SSOAuthnProcessor. AUTHN and LOGIN return whatever their call yields, while LOGOUT,
 * NOT_AUTHN_SET and NOT_AUTHN_CLEAR always return null.
 */
package nets.sso.agent.web.v9.core;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.v9.SSOUser;

public enum AuthnOperation {
  AUTHN("AU") {
    @Override public SSOUser run(AuthnService authnService) throws SSOException {
      // authnMain is called on the service and also receives that same service as its argument.
      return authnService.authnMain(authnService);
    }
  },
  LOGIN("LI") {
    @Override public SSOUser run(AuthnService authnService) throws SSOException {
      return SSOAuthnProcessor.login(authnService);
    }
  },
  LOGOUT("LO") {
    @Override public SSOUser run(AuthnService authnService) throws SSOException {
      SSOAuthnProcessor.logout(authnService);
      return null;
    }
  },
  NOT_AUTHN_SET("NS") {
    @Override public SSOUser run(AuthnService authnService) throws SSOException {
      SSOAuthnProcessor.setNotAuthn(authnService);
      return null;
    }
  },
  NOT_AUTHN_CLEAR("NC") {
    @Override public SSOUser run(AuthnService authnService) throws SSOException {
      SSOAuthnProcessor.clearNotAuthn(authnService);
      return null;
    }
  },
  ;

  private final String value;

  AuthnOperation(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public abstract SSOUser run(AuthnService authnService) throws SSOException;

  /**
   * A non-empty "op" parameter wins over the NSSO-OP header. Matching is exact and case-sensitive,
   * so "lo", an unknown code, or a request with neither source returns defaultOperation.
   */
  public static AuthnOperation get(HttpServletRequest request, AuthnOperation defaultOperation) {
    String value = request.getParameter("op");
    if (StrUtil.isNullOrEmpty(value)) {
      value = request.getHeader("NSSO-OP");
    }
    if (StrUtil.isNullOrEmpty(value)) {
      return defaultOperation;
    }

    for (AuthnOperation operation : values()) {
      if (operation.getValue().equals(value)) {
        return operation;
      }
    }
    return defaultOperation;
  }
}
