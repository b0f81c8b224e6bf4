// Example web application for web.v9: the servlet filter of SSOAuthn's Javadoc, as a user writes it.
package example.v9;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.v9.SSOAuthn;
import nets.sso.agent.web.v9.SSOAuthnHandler;
import nets.sso.agent.web.v9.SSOFailHandler;
import nets.sso.agent.web.v9.SSOLogoutHandler;
import nets.sso.agent.web.v9.SSOStatus;
import nets.sso.agent.web.v9.SSOUser;

/**
 * Authenticates each request with {@link SSOAuthn}, then passes it on unless the agent has answered it (a redirect
 * to the SSO provider or the login page, an error page). On the provider's sign-out call the agent runs onLogout.
 */
public class SSOFilter implements Filter {
    public void init(FilterConfig filterConfig) {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        SSOUser ssouser = SSOAuthn.get(httpRequest, httpResponse).onAuthn(new SSOAuthnHandler() {
            public void run(SSOUser user) throws SSOException {
                httpRequest.getServletContext().log("SSO user " + user.getUserID());
            }
        }).onLogout(new SSOLogoutHandler() {
            public void run(SSOUser user) throws SSOException {
                // the application ends its own state of the user here; the example only tells it
                httpResponse.setHeader("X-SSO-Logout", user.getUserID());
            }
        }).onFail(new SSOFailHandler() {
            public void run(SSOStatus status) {
                httpRequest.getServletContext().log("SSO failure " + status.getCode() + ": " + status.getMessage());
            }
        }).authn();

        if (!response.isCommitted()) {
            filterChain.doFilter(request, response);
        }
    }

    public void destroy() {
    }
}
