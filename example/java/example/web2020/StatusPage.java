// Example web application for web.v2020: the sign-in status a single-page application asks for.
package example.web2020;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.v2020.authcheck.AuthCheck;

/**
 * Answers {@code authcheck.AuthCheck.checkLogonJson()}: the status ({@code SSOSuccess}, {@code SSOFirstAccess},
 * {@code SSOFail}, ...), the error code and, when signed in, the user ID and attributes. The page is on a path the
 * policy excludes from the filter, so a browser that is not signed in gets the status rather than a redirect.
 */
public class StatusPage extends HttpServlet {
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String json = new AuthCheck(request, response).checkLogonJson();
        response.setContentType("application/json; charset=UTF-8");
        response.getWriter().print(json);
    }
}
