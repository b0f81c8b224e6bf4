// Example web application for v2020: the login form page the policy's appConf@loginUrl names.
package example.v2020;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.v2020.filter.AuthCheck;

/**
 * The login form, posting the user's credentials to the SSO provider's login service ({@code SSO-URL-LOGON}) with
 * the field names the filter gives ({@code SSO-TAG-*}). The provider sets the SSO cookies on the shared domain and
 * sends the browser back to {@code returnURL}.
 */
public class LoginPage extends HttpServlet {
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        AuthCheck auth = new AuthCheck(request);
        String returnUrl = request.getParameter("returnURL");

        response.setContentType("text/html; charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<html><head><title>Sign in</title></head><body>");
        out.println("<p>Error code: <span id=\"errorCode\">" + Page.html(auth.getSSOErrorCode()) + "</span></p>");
        out.println("<form id=\"login\" method=\"post\" action=\"" + Page.html(auth.getSSOUrlLogon()) + "\">"
                + "<input type=\"hidden\" name=\"" + Page.html(auth.getSSOTagnameSSOSite()) + "\" value=\""
                + Page.html(auth.getSiteID()) + "\"/>"
                + "<input type=\"hidden\" name=\"" + Page.html(auth.getSSOTagnameReturnUrl()) + "\" value=\""
                + Page.html(returnUrl == null ? auth.getSSOUrlDefault() : returnUrl) + "\"/>"
                + "User ID <input type=\"text\" name=\"" + Page.html(auth.getSSOTagnameUserID()) + "\" value=\"\"/> "
                + "Password <input type=\"password\" name=\"" + Page.html(auth.getSSOTagnameUserPW())
                + "\" value=\"\"/> <input type=\"submit\" value=\"Sign in\"/></form>");
        out.println("</body></html>");
    }
}
