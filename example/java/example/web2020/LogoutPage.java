// Example web application for web.v2020: the site's logoutEp, where the provider sends the browser on sign-out.
package example.web2020;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.v2020.authcheck.AuthCheck;
import nets.sso.agent.web.v2020.common.exception.AgentException;

/**
 * The logout endpoint (policy {@code site@logoutEp}, excluded from the filter): {@code logoff()} deletes the SSO
 * cookies and redirects to {@code returnURL}, or on to the next site's logout endpoint.
 */
public class LogoutPage extends HttpServlet {
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            new AuthCheck(request, response).logoff();
        } catch (AgentException e) {
            throw new ServletException(e);
        }
    }
}
