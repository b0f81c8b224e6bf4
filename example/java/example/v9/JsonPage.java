// Example web application for web.v9: what a single-page application asks the agent for.
package example.v9;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.v9.SSOAuthn;

/**
 * Answers a single-page application (request header {@code SSOAgent-Type: SPA}, so the agent sends no redirects):
 * at {@code /api/user} the user as {@code getUserJson}, at {@code /api/conf} the SSO settings as {@code getConfJson}.
 */
public class JsonPage extends HttpServlet {
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        SSOAuthn authn = SSOAuthn.get(request, response);
        authn.authn();
        if (response.isCommitted()) {
            return;
        }
        response.setContentType("application/json; charset=UTF-8");
        response.getWriter().print("/api/conf".equals(request.getServletPath()) ? authn.getConfJson()
                : authn.getUserJson());
    }
}
