// Example web application for web.v9: the login form page the policy site's loginUrl names.
package example.v9;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.v9.SSOAuthn;
import nets.sso.agent.web.v9.SSOStatus;
import nets.sso.agent.web.v9.SSOUrl;

/**
 * The login form, posting the user's credentials to the SSO provider's login service. {@code authnLoginStay} tells
 * the page why the user is here (not signed in, or the provider's error) without sending the browser elsewhere.
 * With the init parameter {@code helper} the page calls instead {@code authnLogin} (a signed-in user goes on to
 * {@code returnURL}) or {@code authnLoginWA} (a user not signed in goes to the provider's Windows login).
 */
public class LoginPage extends HttpServlet {
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        SSOAuthn authn = SSOAuthn.get(request, response);
        String helper = getInitParameter("helper");
        if ("authnLoginWA".equals(helper)) {
            authn.authnLoginWA();
            return;
        }
        SSOStatus status = "authnLogin".equals(helper) ? authn.authnLogin() : authn.authnLoginStay();
        if (response.isCommitted()) {
            return;
        }
        SSOUrl url = authn.getUrl();
        String returnUrl = request.getParameter("returnURL");

        response.setContentType("text/html; charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<html><head><title>Sign in</title></head><body>");
        if (status.getCode() != 0) {
            out.println("<p>Error <span id=\"code\">" + status.getCode() + "</span>: <span id=\"message\">"
                    + Page.html(status.getMessage()) + "</span></p>");
        }
        if (url != null) {
            out.println("<form id=\"login\" method=\"post\" action=\"" + Page.html(url.getLoginUrl()) + "\">"
                    + "<input type=\"hidden\" name=\"ssosite\" value=\"" + Page.html(url.getAppCode()) + "\"/>"
                    + "<input type=\"hidden\" name=\"returnURL\" value=\""
                    + Page.html(returnUrl == null ? url.getAppUrl() : returnUrl) + "\"/>"
                    + "User ID <input type=\"text\" name=\"userID\" value=\"\"/> "
                    + "Password <input type=\"password\" name=\"password\" value=\"\"/> "
                    + "<input type=\"submit\" value=\"Sign in\"/></form>");
        }
        out.println("</body></html>");
    }
}
