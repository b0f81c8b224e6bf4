// Example web application for web.v2020: the site's loginEp, where the provider sends the browser back.
package example.web2020;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.v2020.authcheck.AuthCheck;
import nets.sso.agent.web.v2020.common.exception.AgentException;

/**
 * The login endpoint (policy {@code site@loginEp}, excluded from the filter): {@code logon(true)} sets the SSO cookies
 * from the provider's {@code ssoResponse} and redirects to {@code returnURL}, or, for the provider's
 * {@code errorCode}, sets the not-authenticated cookies and redirects to the login page.
 */
public class LogonPage extends HttpServlet {
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            new AuthCheck(request, response).logon(true);
        } catch (AgentException e) {
            throw new ServletException(e);
        }
    }
}
